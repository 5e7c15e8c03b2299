// Stand-in for the Minebase hub web service: answers the plug-in's GET requests from state kept in memory.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Hub {
	public static class User {
		public String name, email, password;
		public int kills, deaths;
		public final List<String> statuses = new ArrayList<String>();
	}

	public static class Page {
		public String name, description;
		public int admin;
		public final List<Integer> players = new ArrayList<Integer>();
	}

	/** User n has id n + 1. */
	public final List<User> users = new ArrayList<User>();
	public final Map<String, Page> pages = new HashMap<String, Page>();
	public final Map<String, Map<String, String>> stats = new HashMap<String, Map<String, String>>();
	public final HttpServer server;

	public Hub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.out.println("Hub listening on port " + server.getAddress().getPort());
	}

	public static void main(String[] args) throws IOException {
		new Hub(Integer.parseInt(args[0]));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/') + 1);
		String answer;
		synchronized (this) {
			answer = answer(script, query, exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String script, Map<String, String> query, String caller) {
		User user = user(query.get("username"));
		String uri = query.containsKey("serveruri") ? query.get("serveruri") : query.containsKey("uri") ? query.get("uri") : query.get("guri");
		Page page = pages.get(uri);
		switch (script) {
		case "FindIP.html":
			return said("FindIP: " + caller, caller + "<br>");
		case "UserExists.php":
			return said("UserExists " + query.get("username") + ": " + (user != null), "" + (user != null));
		case "UserID.php":
			return user == null ? refused("UserID: no user " + query.get("username")) : said("UserID " + user.name + ": " + (users.indexOf(user) + 1), "" + (users.indexOf(user) + 1));
		case "MakeUser.php":
			if (user != null) {
				return said("MakeUser refused: " + user.name + " is taken", "Username taken");
			}
			user = new User();
			user.name = query.get("username");
			user.email = query.get("email");
			user.password = query.get("password");
			users.add(user);
			return said("MakeUser user " + users.size() + " (" + user.name + ")", "Account Made");
		case "ServerExists.php":
			return said("ServerExists " + uri + ": " + (page != null), page != null ? "TRUE" : "FALSE");
		case "create":
			page = new Page();
			pages.put(uri, page);
			// and fill it in as UpdateServer does
		case "UpdateServer.php":
			if (page == null) {
				return refused("UpdateServer: no server " + uri);
			}
			page.name = query.get("name");
			page.description = query.get("description");
			return said("Server page " + uri + ": " + page.name + ", " + page.description, "Operation success");
		case "UpdateServerStats.php":
			if (!stats.containsKey(uri)) {
				return refused("UpdateServerStats: no stats for " + uri);
			}
			// else as MakeServerStats
		case "MakeServerStats.php":
			query.remove("uri");
			stats.put(uri, query);
			return said(script + " " + uri + ": " + query, "Stats saved");
		}
		String id = query.containsKey("userID") ? query.get("userID") : query.containsKey("playerid") ? query.get("playerid") : query.containsKey("uid") ? query.get("uid") : query.get("id");
		user = id != null && id.matches("[1-9]\\d{0,8}") && Integer.parseInt(id) <= users.size() ? users.get(Integer.parseInt(id) - 1) : null;
		if (user == null) {
			return refused(script + ": no user " + id);
		}
		String who = "user " + id + " (" + user.name + ")";
		if (script.equals("PostStatus.php")) {
			user.statuses.add(query.get("message"));
			return said("PostStatus " + who + ": " + query.get("message"), "Status posted");
		} else if (script.equals("IncrementKills.php")) {
			return said("IncrementKills " + who + ": " + ++user.kills, "Kills: " + user.kills);
		} else if (script.equals("IncrementDeaths.php")) {
			return said("IncrementDeaths " + who + ": " + ++user.deaths, "Deaths: " + user.deaths);
		} else if (page == null) {
			return refused(script + ": no server " + uri);
		} else if (script.equals("AddPlayerToServer.php")) {
			if (!page.players.contains(Integer.valueOf(id))) {
				page.players.add(Integer.valueOf(id));
			}
			return said("AddPlayerToServer " + who + " to " + uri, "Player added");
		} else if (script.equals("UpdateServerAdmin.php")) {
			page.admin = Integer.parseInt(id);
			return said("UpdateServerAdmin " + uri + ": " + who, "Admin updated");
		}
		return refused("Unknown script " + script);
	}

	private User user(String name) {
		for (User user : users) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	private String refused(String line) {
		return said(line + ": refused", "Error: " + line);
	}

	private String said(String line, String answer) {
		System.out.println(line);
		return answer;
	}
}
