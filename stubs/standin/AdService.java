/*
 * Stand-in server part: the ad server (api/ads/fetch, connect, track, analytics) and the ads' media.
 * Fetch answers with the ads of stubs/data/adn/ads.json that serve the request's placement ("plm"),
 * type ("t") and features ("rfs"), at most "cnt" of them; a placement listed under "errors" gets
 * that error, with the HTTP status "status" when it names one. Fetch keeps the requests, and track
 * and analytics every event they are sent; a GET on them lists them. Media come from
 * stubs/data/adn/media; under media/cut/ a file breaks off halfway, under media/slow/ its second
 * half comes a second later. Sets the setting adn.server to this server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

class AdService {

	private static final JSONArray fetched = new JSONArray();
	private static final JSONArray tracked = new JSONArray();
	private static final JSONArray analytics = new JSONArray();
	private static final AtomicInteger sessions = new AtomicInteger();

	static void register(HttpServer server, String base) {
		System.setProperty("adn.server", base);
		server.createContext("/api/ads/fetch", exchange -> json(() -> fetch(exchange, base)));
		server.createContext("/api/ads/connect", exchange -> json(() -> {
			JSONObject body = new JSONObject(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
			JSONObject answer = new JSONObject().put("sid", "s" + sessions.incrementAndGet())
					.put("cookie", body.optString("cookie", "")).put("file_url", base + "/adn/media/{id}");
			StandInServer.reply(exchange, 200, "application/json", answer.toString());
		}));
		server.createContext("/api/ads/track", exchange -> json(() -> record(exchange, tracked, "events")));
		server.createContext("/api/ads/analytics", exchange -> json(() -> record(exchange, analytics, null)));
		server.createContext("/adn/media/", exchange -> {
			File file = StandInServer.dataFile("adn/media/" + new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile()) {
				StandInServer.reply(exchange, 404, "text/plain", "no such media");
				return;
			}
			String name = file.getName();
			String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
			String path = exchange.getRequestURI().getPath();
			if (path.contains("/cut/") || path.contains("/slow/")) {
				halves(exchange, type, Files.readAllBytes(file.toPath()), path.contains("/cut/"));
				return;
			}
			StandInServer.reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
		});
	}

	private interface JsonWork {
		void run() throws IOException, JSONException;
	}

	private static void json(JsonWork work) throws IOException {
		try {
			work.run();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Sends the first half of the body; then breaks off, or sends the rest a second later. */
	private static void halves(HttpExchange exchange, String type, byte[] body, boolean cut) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		out.write(body, 0, body.length / 2);
		out.flush();
		if (cut) {
			throw new IOException("cut off");
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		out.write(body, body.length / 2, body.length - body.length / 2);
		out.close();
	}

	private static void fetch(HttpExchange exchange, String base) throws IOException, JSONException {
		if ("GET".equals(exchange.getRequestMethod())) {
			synchronized (fetched) {
				StandInServer.reply(exchange, 200, "application/json", fetched.toString());
			}
			return;
		}
		JSONObject request = new JSONObject(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
		synchronized (fetched) {
			fetched.put(request);
		}
		JSONObject data = new JSONObject(StandInServer.readData("adn/ads.json").replace("{base}", base));
		String placement = request.optString("plm");
		JSONObject error = data.optJSONObject("errors").optJSONObject(placement);
		if (error != null) {
			StandInServer.reply(exchange, error.optInt("status", 200), "application/json", new JSONObject().put("error", error).toString());
			return;
		}
		String type = request.optString("t");
		JSONArray features = request.optJSONArray("rfs");
		int count = request.optInt("cnt", 1);
		JSONArray entries = data.getJSONArray("ads");
		JSONArray ads = new JSONArray();
		for (int i = 0; i < entries.length() && ads.length() < count; i++) {
			JSONObject entry = entries.getJSONObject(i);
			JSONArray placements = entry.optJSONArray("plm");
			if (contains(entry.getJSONArray("t"), type)
					&& (placements == null || contains(placements, placement))
					&& serves(entry.getJSONObject("ad"), features)) {
				ads.put(entry.getJSONObject("ad"));
			}
		}
		String cookie = request.optString("cookie", "");
		JSONObject answer = new JSONObject().put("cookie", cookie.isEmpty() ? "c" + sessions.incrementAndGet() : cookie)
				.put("ac", "").put("ads", ads);
		StandInServer.reply(exchange, 200, "application/json", answer.toString());
	}

	/** Each requested feature must be there ("video": a video, "adplay": a playable); every slot's caps take playables. */
	private static boolean serves(JSONObject ad, JSONArray features) throws JSONException {
		boolean playable = "playable".equals(ad.getJSONObject("cmp").optString("t"));
		boolean wantsPlayable = false;
		for (int i = 0; features != null && i < features.length(); i++) {
			String feature = features.optString(i);
			if (feature.equals("video") && !ad.has("video")) {
				return false;
			}
			if (feature.equals("adplay")) {
				wantsPlayable = true;
			}
		}
		return playable || !wantsPlayable;
	}

	private static boolean contains(JSONArray values, String value) {
		for (int i = 0; i < values.length(); i++) {
			if (value.equals(values.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static void record(HttpExchange exchange, JSONArray store, String listKey) throws IOException, JSONException {
		if ("GET".equals(exchange.getRequestMethod())) {
			synchronized (store) {
				StandInServer.reply(exchange, 200, "application/json", store.toString());
			}
			return;
		}
		JSONObject body = new JSONObject(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
		JSONArray events = listKey != null ? body.optJSONArray(listKey) : new JSONArray().put(body);
		synchronized (store) {
			for (int i = 0; events != null && i < events.length(); i++) {
				store.put(events.get(i));
			}
		}
		StandInServer.reply(exchange, 200, "application/json", "{}");
	}
}
