/*
 * Stand-in server part: the playable-ad API (GET /v3/campaigns, /v3/campaigns/{id}, POST
 * /v3/trial, checked with the Sig-v1 headers), its materials (GET /v1/common/{version}), the
 * files both name (/adplay/files/{name}) and Kinesis PutRecord (POST /kinesis/). Answers come from
 * stubs/data/adplay/campaigns.json and materials.json. Kinesis keeps the records it is sent; a GET
 * on /kinesis/ lists them, and the property standin.kinesis.down=true makes it answer 503.
 * Settings: vm5.adplay.url (API and materials hosts) and vm5.kinesis.url.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

class AdplayService {

	private static final List<JSONObject> records = new ArrayList<>();

	static void register(HttpServer server, String base) {
		String files = base + "/adplay/files/";
		server.createContext("/v3/campaigns", ex -> handle(ex, () -> campaigns(ex, files)));
		server.createContext("/v3/trial", ex -> handle(ex, () -> trial(ex, base)));
		server.createContext("/v1/common/", ex -> handle(ex, () -> materials(files)));
		server.createContext("/adplay/files/", AdplayService::file);
		server.createContext("/kinesis/", ex -> handle(ex, () -> kinesis(ex)));
		System.setProperty("vm5.adplay.url", base);
		System.setProperty("vm5.kinesis.url", base + "/kinesis/");
	}

	/** An answer: HTTP status and JSON body. */
	private static final class Answer {
		final int code;
		final String body;

		Answer(int code, Object body) {
			this.code = code;
			this.body = body.toString();
		}
	}

	private interface Handler {
		Answer run() throws Exception;
	}

	private static void handle(HttpExchange ex, Handler handler) throws IOException {
		Answer answer;
		try {
			answer = handler.run();
		} catch (Exception e) {
			answer = new Answer(500, JSONObject.quote("stand-in: " + e));
		}
		String type = ex.getRequestURI().getPath().startsWith("/kinesis/") ? "application/x-amz-json-1.1" : "application/json";
		StandInServer.reply(ex, answer.code, type, answer.body);
	}

	private static Answer error(int code, String message) throws JSONException {
		return new Answer(code, new JSONObject().put("message", message));
	}

	private static JSONObject data() throws IOException, JSONException {
		return new JSONObject(StandInServer.readData("adplay/campaigns.json"));
	}

	/** Sig-v1: VM5-Signature is md5(key + VM5-Timestamp + VM5-Cid) with the user's key. Null when it holds. */
	private static Answer checkAuth(HttpExchange ex, JSONObject data) throws Exception {
		String uid = ex.getRequestHeaders().getFirst("VM5-User-Id");
		String key = uid == null ? null : data.getJSONObject("apps").optString(uid, null);
		if (key == null) {
			return error(403, "Sig-v1 auth failed: invalid user id. refuse to generate trial");
		}
		String expected = md5(key + ex.getRequestHeaders().getFirst("VM5-Timestamp") + ex.getRequestHeaders().getFirst("VM5-Cid"));
		if (!expected.equals(ex.getRequestHeaders().getFirst("VM5-Signature"))) {
			return error(403, "Sig-v1 auth failed: invalid signature. refuse to generate trial");
		}
		return null;
	}

	private static JSONObject campaign(JSONObject data, String adId) throws JSONException {
		JSONArray all = data.getJSONArray("campaigns");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("ad_id").equals(adId)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** Null when the campaign can be had, else the error answer. */
	private static Answer checkCampaign(JSONObject campaign) throws JSONException {
		if (campaign == null) {
			return error(404, "you do not have this ad");
		}
		return campaign.optBoolean("expired") ? error(410, "this ad is expired") : null;
	}

	private static Answer campaigns(HttpExchange ex, String files) throws Exception {
		JSONObject data = data();
		Answer refused = checkAuth(ex, data);
		if (refused != null) {
			return refused;
		}
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/v3/campaigns/")) {
			JSONObject campaign = campaign(data, path.substring("/v3/campaigns/".length()));
			Answer missing = checkCampaign(campaign);
			return missing != null ? missing : new Answer(200, new JSONObject()
					.put("ad_id", campaign.getString("ad_id"))
					.putOpt("icon", fileUrl(files, campaign, "icon"))
					.putOpt("background", fileUrl(files, campaign, "background")));
		}
		JSONArray list = new JSONArray();
		JSONArray all = data.getJSONArray("campaigns");
		for (int i = 0; i < all.length(); i++) {
			JSONObject campaign = all.getJSONObject(i);
			if (!campaign.optBoolean("expired")) {
				list.put(new JSONObject().put("ad_id", campaign.getString("ad_id"))
						.putOpt("icon", fileUrl(files, campaign, "icon"))
						.putOpt("background", fileUrl(files, campaign, "background")));
			}
		}
		return new Answer(200, list);
	}

	/** The URL of the campaign's file under key; null, so the answer leaves the field out, when it names none. */
	private static String fileUrl(String files, JSONObject campaign, String key) {
		return campaign.has(key) ? files + campaign.optString(key) : null;
	}

	private static Answer trial(HttpExchange ex, String base) throws Exception {
		JSONObject data = data();
		Answer refused = checkAuth(ex, data);
		if (refused != null) {
			return refused;
		}
		JSONObject request = new JSONObject(new String(StandInServer.readBody(ex), StandardCharsets.UTF_8));
		JSONObject campaign = campaign(data, request.optString("ad_id"));
		Answer missing = checkCampaign(campaign);
		if (missing != null) {
			return missing;
		}
		if (campaign.optInt("vms") < 1) {
			return error(503, "fail to request vm");
		}
		String vm = base.replace("http://", "ws://") + "/vm/" + request.optString("sid") + "/";
		return new Answer(200, new JSONObject()
				.put("lang", campaign.getString("lang"))
				.put("apk_id", campaign.getString("apk_id"))
				.put("campaign_id", campaign.getString("campaign_id"))
				.put("title", campaign.getString("title"))
				.put("time_limit", campaign.getInt("time_limit"))
				.put("orientation", campaign.getInt("orientation"))
				.put("vm_width", campaign.getInt("vm_width"))
				.put("vm_height", campaign.getInt("vm_height"))
				.put("video_stream", vm + "video")
				.put("audio_stream", vm + "audio")
				.put("ctrl_stream", vm + "control"));
	}

	/** The common files: the wording and each image under "type_orientation.png" (orientation 3 for either). */
	private static Answer materials(String files) throws Exception {
		JSONObject materials = new JSONObject(StandInServer.readData("adplay/materials.json"));
		JSONArray list = new JSONArray();
		list.put(new JSONObject().put("name", "adplay_wording.json").put("url", files + materials.getString("wording")));
		JSONArray images = materials.getJSONArray("images");
		for (int i = 0; i < images.length(); i++) {
			JSONObject image = images.getJSONObject(i);
			int[] orientations = image.optBoolean("any_orientation") ? new int[] {3} : new int[] {1, 2};
			for (int orientation : orientations) {
				list.put(new JSONObject().put("name", image.getInt("type") + "_" + orientation + ".png")
						.put("url", files + image.getString("file")));
			}
		}
		return new Answer(200, new JSONObject().put("files", list));
	}

	private static void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/adplay/files/".length());
		java.io.File file = StandInServer.dataFile("adplay/" + name);
		if (name.contains("/") || !file.isFile()) {
			StandInServer.reply(ex, 404, "text/plain", "not found");
			return;
		}
		StandInServer.reply(ex, 200, name.endsWith(".png") ? "image/png" : "application/json", Files.readAllBytes(file.toPath()));
	}

	/**
	 * PutRecord: a gzipped JSON body {"StreamName","PartitionKey","Data": base64}, signed (an
	 * Authorization header). Kept with Data decoded from base64. GET lists the kept records.
	 */
	private static Answer kinesis(HttpExchange ex) throws Exception {
		synchronized (records) {
			if (ex.getRequestMethod().equals("GET")) {
				return new Answer(200, new JSONArray(records));
			}
			if (Boolean.getBoolean("standin.kinesis.down")) {
				return new Answer(503, new JSONObject().put("__type", "ServiceUnavailableException"));
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Only the header's prefix is checked and the signature itself is never verified,
			// unlike Kinesis, which rejects a request whose SigV4 signature does not match.
			if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=")) {
				return new Answer(400, new JSONObject().put("__type", "MissingAuthenticationTokenException"));
			}
			byte[] body = StandInServer.readBody(ex);
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
			}
			JSONObject record = new JSONObject(new String(body, StandardCharsets.UTF_8));
			String decoded = new String(Base64.getMimeDecoder().decode(record.getString("Data")), StandardCharsets.UTF_8);
			// Any StreamName is accepted, whereas Kinesis answers ResourceNotFoundException for a
			// stream that does not exist.
			records.add(new JSONObject().put("StreamName", record.getString("StreamName"))
					.put("PartitionKey", record.getString("PartitionKey")).put("Data", decoded));
			// Every record goes to the same shard, and its sequence number is the running count of
			// kept records (1 for the first). Kinesis instead picks the shard from a hash of the
			// partition key and returns a long opaque sequence number.
			return new Answer(200, new JSONObject().put("ShardId", "shardId-000000000000")
					.put("SequenceNumber", String.valueOf(records.size())));
		}
	}

	private static byte[] readAll(java.io.InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
