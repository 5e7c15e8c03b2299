/*
 * Runs the compiled plug-in inside BukkitServer, feeds it the lines a player or the console would
 * type, and checks what reaches the Hub and what the server prints. Each test gets a fresh Hub on
 * a free port and a fresh temporary server folder. The JVM's proxy settings route the plug-in's
 * HTTP requests to the hub. Tests restart the server by typing stop and calling start again on the
 * same folder, so the saved config.yml and the hub's state carry over.
 */
package sss.RjSowden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.BukkitServer;
import stubs.Hub;

/** Drives the plug-in in the stand-in server with the typed lines a player uses, against the hub stand-in. */
class MinebaseTest {
	/**
	 * JUnit makes a new empty folder for each test, and plugins/Minebase/config.yml is written
	 * under it.
	 */
	@TempDir
	File folder;
	Hub hub;
	BukkitServer server;
	/**
	 * Collects every message the server prints, to the console and to players, as UTF-8.
	 */
	ByteArrayOutputStream said = new ByteArrayOutputStream();

	@BeforeEach
	void startHubAndServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through hub.server.
		hub = new Hub(0);
		// The plug-in's HTTP requests go through the hub as a proxy. The hub reads only the last
		// path segment and the query, so the host named in the URL does not matter.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + hub.server.getAddress().getPort());
		start(50000);
	}

	@AfterEach
	void stopHub() {
		hub.server.stop(0);
	}

	/**
	 * Builds a new BukkitServer on the same folder, so a second call restarts with the saved
	 * config. tickMicros sets how long each tick of a scheduled delay or period lasts.
	 */
	void start(long tickMicros) throws Exception {
		server = new BukkitServer(folder, new PrintStream(said, true, "UTF-8"));
		server.tickMicros = tickMicros;
		// Loads the plug-in from the build's classes folder, which must contain plugin.yml, and
		// enables it.
		server.load(new File("target/classes"));
	}

	void type(String... lines) {
		for (String line : lines) {
			server.type(line);
		}
	}

	void member(String name) {
		// Joining first is required, because the /JoinMCB line is sent as this player. The first
		// member gets hub id 1.
		type("join " + name, name + " /JoinMCB " + name + "@example.org secret");
	}

	String said() {
		return said.toString(StandardCharsets.UTF_8);
	}

	String uid() throws Exception {
		// The UID must be exactly 20 capital letters at the end of a line in config.yml, and no
		// match fails the test.
		Matcher uid = Pattern.compile("ServerUID: ([A-Z]{20})\n").matcher(Files.readString(config().toPath()));
		assertTrue(uid.find());
		return uid.group(1);
	}

	File config() {
		return new File(folder, "plugins/Minebase/config.yml");
	}

	Map<String, String> stats() throws Exception {
		// The hub writes stats inside synchronized(this) on its HTTP thread, so locking the same
		// object sees its latest writes. The result is null until the plug-in has sent stats.
		synchronized (hub) {
			return hub.stats.get(uid());
		}
	}

	@Test
	void firstStartMakesUidStatsAndPageAndLaterStartUpdatesThem() throws Exception {
		String uid = uid();
		assertTrue(Files.readString(config().toPath()).contains("Description: ENTER SERVER DESCRIPTION HERE! NO MORE THAN 140 LETTERS!"));
		// The list holds each JavaPlugin's toString, which is the name and version from
		// plugin.yml.
		assertEquals("[Minebase v1.0]", stats().get("plugins"));
		Hub.Page page = hub.pages.get(uid);
		assertEquals(hub.server.getAddress().getAddress().getHostAddress(), page.name);
		assertEquals("ENTER SERVER DESCRIPTION HERE! NO MORE THAN 140 LETTERS!", page.description);

		type("stop");
		// Changing the description between runs checks that a restart sends the new text to the
		// existing page.
		Files.writeString(config().toPath(), Files.readString(config().toPath()).replace("ENTER SERVER DESCRIPTION HERE! NO MORE THAN 140 LETTERS!", "Friendly survival"));
		start(50000);
		assertEquals(uid, uid());
		assertEquals(1, hub.pages.size());
		// The page is the same object, so the restart updated it instead of creating another.
		assertSame(page, hub.pages.get(uid));
		assertEquals("Friendly survival", page.description);
		assertEquals("1", stats().get("online"));
	}

	@Test
	void statsAreSentAgainEvery6000Ticks() throws Exception {
		type("stop");
		// With 10 µs ticks, 6000 ticks take 60 ms, so repeated sends come quickly.
		start(10);
		type("join alice");
		Map<String, String> stats = stats();
		// Polls every 50 ms, for about 5 s at most, until a send made after alice joined reports
		// one player.
		for (int wait = 0; wait < 100 && !"1".equals(stats.get("playersonline")); wait++) {
			Thread.sleep(50);
			stats = stats();
		}
		// The hub stores a new map for each request, so the map held here still has online 1 after
		// stop reports the server offline.
		type("stop");
		assertEquals(List.of("1", "1"), List.of(stats.get("online"), stats.get("playersonline")));
	}

	@Test
	void stopSaysTheServerIsOffline() throws Exception {
		type("stop");
		assertEquals("0", stats().get("online"));
	}

	@Test
	void userExistsAnswersForMembersAndOthers() {
		member("alice");
		type("/MBUserExists alice", "/MBUserExists nobody");
		assertTrue(said().contains("[to CONSOLE] The MB user alice Exists!"));
		assertTrue(said().contains("[to CONSOLE] Minebase does not have a user called nobody"));
	}

	@Test
	void joinMcbMakesTheUserOnce() {
		member("alice");
		// The lower-case label still reaches the command, because commands are matched without
		// regard to case. This second call must not create a second account.
		type("alice /joinmcb other@example.org other");
		assertEquals(1, hub.users.size());
		Hub.User alice = hub.users.get(0);
		// The stored password is the value the plug-in sent, not the typed word.
		assertEquals(List.of("alice", "alice@example.org", "5eb65d433a752f20d1da4eb86c784c8a"), List.of(alice.name, alice.email, alice.password));
		assertEquals(List.of("logged in"), alice.statuses);
		assertTrue(said().contains("[to alice] You already have an MCBase Account!"));
	}

	@Test
	void setServerAdminTakesOnlyMembers() throws Exception {
		member("alice");
		// bob is online but has no hub account, so only alice, with id 1, can become admin.
		type("join bob", "/SetServerAdmin alice", "/SetServerAdmin bob");
		assertEquals(1, hub.pages.get(uid()).admin);
		assertTrue(said().contains("[to CONSOLE] \u00A7cThe person you selected does not have an MCBase account."));
	}

	@Test
	void loginLogsMembersInAndPromptsOthers() {
		member("alice");
		type("quit alice");
		said.reset();
		type("join alice", "join bob");
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
		// occurrences. One join by alice must send the message twice.
		assertEquals(2, said().split("\\[to alice\\] \u00A79Logged into minebase account", -1).length - 1);
		assertTrue(said().contains("[to bob] \u00A79HEY! NEW MINECRAFT SOCIAL NETWORK!"));
	}

	@Test
	void joinPostsStatusAndListsMembersAndPromptsOthers() throws Exception {
		member("alice");
		type("quit alice", "join alice", "join bob");
		assertEquals(List.of("logged in", "Left the server", "Joined the server"), hub.users.get(0).statuses);
		// Only id 1 is listed even after two joins, because the hub ignores a player it already
		// has.
		assertEquals(List.of(1), hub.pages.get(uid()).players);
		assertTrue(said().contains("[to bob] \u00A79Join the brand new minecraft"));
		assertEquals(1, hub.users.size());
	}

	@Test
	void portalPostsStatus() {
		member("alice");
		type("portal alice");
		assertEquals(List.of("logged in", "Travelled through a portal"), hub.users.get(0).statuses);
	}

	@Test
	void levelChangePostsUpOrDown() {
		member("alice");
		type("level alice 3", "level alice 1");
		assertEquals(List.of("logged in", "Just leveled up to level 3!", "Just leveled DOWN back to level 1 :("), hub.users.get(0).statuses);
	}

	@Test
	void quitPostsStatus() {
		member("alice");
		type("quit alice");
		assertEquals(List.of("logged in", "Left the server"), hub.users.get(0).statuses);
	}

	@Test
	void mobKillsCountOnlyHostileOnesAndOnlyForLoggedInPlayers() throws Exception {
		member("alice");
		type("join bob");
		// Creates bob's hub account directly instead of through /JoinMCB, so the plug-in never
		// logged him in and his kill must post nothing.
		new URL("http://localhost:" + hub.server.getAddress().getPort() + "/MinebaseScripts/MakeUser.php?username=bob&email=b&password=p").openStream().close();
		type("kill alice zombie", "kill alice pig", "kill bob zombie");
		// The pig kill is posted as a status but does not raise kills. Only the zombie counts.
		assertEquals(List.of("logged in", "Jusk killed an attacking zombie", "Jusk killed a PIG"), hub.users.get(0).statuses);
		assertEquals(1, hub.users.get(0).kills);
		assertEquals(List.of(), hub.users.get(1).statuses);
		assertEquals(0, hub.users.get(1).kills);
	}

	@Test
	void deathPostsItsCauseAndAMembersMeleeKill() {
		member("alice");
		member("bob");
		// Each die line deals the player's full health, and the hit of 25 is more than bob's 20.
		type("die alice fall", "die alice drowning", "hit bob 25 alice");
		assertEquals(List.of("logged in", "Forgot gravity and fell to death", "Drowned", "Just killed <a href=u/bob>bob</a>"), hub.users.get(0).statuses);
		assertEquals(2, hub.users.get(0).deaths);
		assertEquals(1, hub.users.get(0).kills);
		assertTrue(hub.users.get(1).statuses.contains("Just got killed by <a href=u/alice>alice</a>"));
		assertEquals(1, hub.users.get(1).deaths);
	}

	@Test
	void fatalHitsNameTheKiller() {
		member("alice");
		member("bob");
		// The zombie's 5 takes bob from 20 to 15 and he survives. The arrow's 25 then takes him to
		// -10 and kills him.
		type("hit alice 25 zombie", "hit alice 25 enderman", "hit alice 25 arrow:skeleton", "hit bob 5 zombie", "hit bob 25 arrow:alice");
		assertEquals(List.of("logged in", "Was killed by a zombie", "Was killed by an enderman", "Was killed by an arrow shot by a skeleton", "Just killed <a href=u/bob>bob</a> with an arrow"), hub.users.get(0).statuses);
		assertEquals(1, hub.users.get(0).kills);
		assertEquals(List.of("logged in", "Just got killed by <a href=u/alice>alice</a> with an arrow", "Was killed by an arrow"), hub.users.get(1).statuses);
	}
}
