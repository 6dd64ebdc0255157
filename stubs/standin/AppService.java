/*
 * Stand-in server part: the app's own web service (GlobalParams URLs, all POST, under
 * base + "/api/", the setting app.service), its thumbnails, and the Parse server that takes the
 * app's installation (base + "/parse/", the setting parse.server). Categories and videos come
 * from data/app/videos.json;
 * likes and watches per video, stars per e-mail, bought lock videos per e-mail, GCM registrations
 * and Parse installations are counted in memory from what the app sends.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AppService {
	static final Map<String, Integer> likes = new HashMap<>();
	static final Map<String, Integer> watches = new HashMap<>();
	static final Map<String, Integer> stars = new HashMap<>();
	static final Map<String, Set<String>> bought = new HashMap<>();
	/** udid to GCM registration id. */
	static final Map<String, String> gcm = new HashMap<>();
	static final List<JsonObject> installations = new ArrayList<>();
	private static String api;

	static void register(HttpServer server, String base) throws IOException {
		api = base + "/api/";
		JsonObject data = data();
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("stars").entrySet()) {
			stars.put(e.getKey(), e.getValue().getAsInt());
		}
		server.createContext("/api/", AppService::handle);
		server.createContext("/parse/", AppService::parse);
		System.setProperty("app.service", api);
		System.setProperty("parse.server", base + "/parse/");
	}

	private static JsonObject data() throws IOException {
		return JsonParser.parseString(StandInServer.readData("app/videos.json")).getAsJsonObject();
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		StandInServer.readBody(exchange);
		String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/", -1);
		String arg = path.length > 1 ? path[1] : "";
		JsonArray categories = data().getAsJsonArray("categories");
		switch (path[0]) {
		case "thumb":
			StandInServer.reply(exchange, 200, "image/png", Files.readAllBytes(StandInServer.dataFile("app/" + arg).toPath()));
			return;
		case "hotVideo":
		case "video":
			for (JsonElement c : categories) {
				for (JsonElement v : c.getAsJsonObject().getAsJsonArray("contentsArray")) {
					counted(v.getAsJsonObject());
				}
			}
			json(exchange, categories);
			return;
		case "search": {
			Map<String, JsonObject> found = new java.util.LinkedHashMap<>();
			for (JsonObject v : videos(categories)) {
				if (!arg.isEmpty() && v.get("titleString").getAsString().toLowerCase().contains(arg.toLowerCase())) {
					found.putIfAbsent(v.get("youtubeIDString").getAsString(), v);
				}
			}
			json(exchange, category("search", "#FF37474F", found.values()));
			return;
		}
		case "buyedLockVideo": {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject v : videos(categories)) {
				if (bought.getOrDefault(arg, new LinkedHashSet<>()).contains(v.get("youtubeIDString").getAsString())) {
					list.add(v);
				}
			}
			json(exchange, category("lock", "#FF4E342E", new LinkedHashSet<>(list)));
			return;
		}
		case "buyLockVideo": {
			String videoId = path.length > 2 ? path[2] : "";
			Set<String> owned = bought.computeIfAbsent(arg, k -> new LinkedHashSet<>());
			JsonObject video = null;
			for (JsonObject v : videos(categories)) {
				if (v.get("youtubeIDString").getAsString().equals(videoId)) {
					video = v;
				}
			}
			int price = video != null && video.has("stars") ? video.get("stars").getAsInt() : 0;
			int have = stars.getOrDefault(arg, 0);
			if (video == null) {
				text(exchange, 404, "no such video");
			} else if (owned.contains(videoId)) {
				text(exchange, 200, String.valueOf(have));
			} else if (have < price) {
				text(exchange, 403, "not enough stars");
			} else {
				stars.put(arg, have - price);
				owned.add(videoId);
				text(exchange, 200, String.valueOf(have - price));
			}
			return;
		}
		case "addLike":
			likes.merge(arg, 1, Integer::sum);
			text(exchange, 200, String.valueOf(likes.get(arg)));
			return;
		case "addWatch":
			watches.merge(arg, 1, Integer::sum);
			text(exchange, 200, String.valueOf(watches.get(arg)));
			return;
		case "movieLike":
			text(exchange, 200, String.valueOf(likes.getOrDefault(arg, 0)));
			return;
		case "addStar":
			stars.merge(arg, path.length > 2 ? Integer.parseInt(path[2]) : 1, Integer::sum);
			text(exchange, 200, String.valueOf(stars.get(arg)));
			return;
		case "star":
			text(exchange, 200, String.valueOf(stars.getOrDefault(arg, 0)));
			return;
		case "gcmRegister":
			gcm.put(arg, path.length > 2 ? path[2] : "");
			text(exchange, 200, "OK");
			return;
		default:
			text(exchange, 404, "unknown function " + path[0]);
		}
	}

	/** Parse's REST API: an object saved to a class gets an id. */
	private static synchronized void parse(HttpExchange exchange) throws IOException {
		JsonObject object = JsonParser.parseString(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
		// Ids count up from inst1, not Parse's random ten-character ids. Every request on this
		// path is stored as a new object whatever class or method it names, where Parse routes by
		// class and method.
		object.addProperty("objectId", "inst" + (installations.size() + 1));
		installations.add(object);
		JsonObject reply = new JsonObject();
		reply.addProperty("objectId", object.get("objectId").getAsString());
		// A fixed createdAt rather than the time of saving that Parse reports.
		reply.addProperty("createdAt", "2016-01-01T00:00:00.000Z");
		// No Location header is sent, unlike Parse's 201 answer, which gives the new object's URL
		// there.
		StandInServer.reply(exchange, 201, "application/json", reply.toString());
	}

	private static List<JsonObject> videos(JsonArray categories) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement c : categories) {
			for (JsonElement v : c.getAsJsonObject().getAsJsonArray("contentsArray")) {
				list.add(counted(v.getAsJsonObject()));
			}
		}
		return list;
	}

	/** The video as the app gets it: its thumbnail's full URL, and its likes and watches so far. */
	private static JsonObject counted(JsonObject v) {
		String id = v.get("youtubeIDString").getAsString();
		v.addProperty("imgURL", api + v.get("imgURL").getAsString());
		v.addProperty("likes", String.valueOf(likes.getOrDefault(id, 0)));
		v.addProperty("views", String.valueOf(watches.getOrDefault(id, 0)));
		return v;
	}

	private static JsonArray category(String key, String color, Iterable<JsonObject> videos) {
		JsonObject c = new JsonObject();
		c.addProperty("categoryString", key);
		c.addProperty("backgroundColorString", color);
		JsonArray contents = new JsonArray();
		for (JsonObject v : videos) {
			contents.add(v);
		}
		c.add("contentsArray", contents);
		JsonArray reply = new JsonArray();
		reply.add(c);
		return reply;
	}

	private static void json(HttpExchange exchange, JsonArray body) throws IOException {
		StandInServer.reply(exchange, 200, "application/json", body.toString());
	}

	private static void text(HttpExchange exchange, int code, String body) throws IOException {
		StandInServer.reply(exchange, code, "text/plain", body);
	}
}
