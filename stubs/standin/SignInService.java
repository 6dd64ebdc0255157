/*
 * Stand-in server part: Facebook's sign-in and Graph answers, under base + "/graph" (the setting
 * facebook.graph). data/signin/users.json names the user that signs in to each app id; an app id
 * without a user is refused a token. Tokens, wall posts and other posts are kept in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike Facebook, the oauth call ignores client_secret, code and redirect_uri, and a token stays
 * valid until it is removed here, whatever expires_in says.
 */
class SignInService {
	private static final Map<String, JsonObject> users = new HashMap<>();
	/** Posts per user id and edge ("feed", "photos", ...), newest last. */
	private static final Map<String, JsonArray> posts = new HashMap<>();

	static void register(HttpServer server, String base) {
		server.createContext("/graph/", SignInService::handle);
		System.setProperty("facebook.graph", base + "/graph");
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		params.putAll(params(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8)));
		String[] path = exchange.getRequestURI().getPath().substring("/graph/".length()).split("/");
		// This answers 200 with the PNG itself, where Facebook by default answers with a redirect
		// to the image.
		if (path.length == 2 && path[1].equals("picture") && !path[0].equals("me")) {
			StandInServer.reply(exchange, 200, "image/png", Files.readAllBytes(StandInServer.dataFile("signin/picture.png").toPath()));
			return;
		}
		if (path[0].equals("oauth")) {
			JsonObject user = JsonParser.parseString(StandInServer.readData("signin/users.json")).getAsJsonObject()
					.getAsJsonObject(String.valueOf(params.get("client_id")));
			if (user == null) {
				error(exchange, "No user signs in to app " + params.get("client_id"));
				return;
			}
			String token = UUID.randomUUID().toString();
			users.put(token, user);
			JsonObject reply = new JsonObject();
			reply.addProperty("access_token", token);
			reply.addProperty("expires_in", 5184000);
			StandInServer.reply(exchange, 200, "application/json", reply.toString());
			return;
		}
		JsonObject user = users.get(params.get("access_token"));
		if (user == null) {
			error(exchange, "Invalid OAuth access token");
		} else if (path[0].equals("auth")) {
			users.remove(params.get("access_token"));
			StandInServer.reply(exchange, 200, "application/json", "true");
		} else if (path.length == 1 && path[0].equals("me")) {
			// Every field of the user's entry is returned and the fields parameter is ignored,
			// unlike Graph, which by default gives only id and name.
			StandInServer.reply(exchange, 200, "application/json", user.toString());
		} else if (path.length == 2 && path[0].equals("me")) {
			String key = user.get("id").getAsString() + "/" + path[1];
			JsonArray edge = posts.computeIfAbsent(key, k -> new JsonArray());
			JsonObject reply = new JsonObject();
			if (exchange.getRequestMethod().equals("POST")) {
				JsonObject post = new JsonObject();
				params.remove("access_token");
				params.forEach(post::addProperty);
				post.addProperty("id", user.get("id").getAsString() + "_" + (edge.size() + 1));
				edge.add(post);
				reply.addProperty("id", post.get("id").getAsString());
			} else {
				reply.add("data", edge);
			}
			StandInServer.reply(exchange, 200, "application/json", reply.toString());
		} else {
			error(exchange, "Unknown path " + exchange.getRequestURI().getPath());
		}
	}

	private static void error(HttpExchange exchange, String message) throws IOException {
		JsonObject error = new JsonObject();
		// The error has no numeric code field, which Facebook's error objects carry.
		error.addProperty("message", message);
		error.addProperty("type", "OAuthException");
		JsonObject reply = new JsonObject();
		reply.add("error", error);
		StandInServer.reply(exchange, 400, "application/json", reply.toString());
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
