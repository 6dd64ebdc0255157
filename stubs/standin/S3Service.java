/*
 * Stand-in server part: the S3 object store that the lessons are downloaded from. It answers the
 * S3 client's GetObject, path-style (GET /<bucket>/<key>), with the file data/s3/<bucket>/<key>,
 * and points the S3 endpoint (the setting s3.endpoint) at this server. A missing key answers 404
 * with S3's XML error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Unlike S3, any HTTP method returns the object, with no request-signature check and no Range
 * support, and Content-Type is always video/mp4 rather than the type stored with the object.
 */
class S3Service {

	static void register(HttpServer server, String base) {
		server.createContext("/", S3Service::handle);
		System.setProperty("s3.endpoint", base);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		StandInServer.readBody(exchange);
		String key = exchange.getRequestURI().getPath().substring(1);
		File file = StandInServer.dataFile("s3/" + key);
		if (!file.isFile()) {
			StandInServer.reply(exchange, 404, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><Key>"
					+ key.substring(key.indexOf('/') + 1) + "</Key><RequestId>standin</RequestId></Error>");
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		try {
			exchange.getResponseHeaders().set("ETag", String.format("\"%032x\"", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body))));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		StandInServer.reply(exchange, 200, "video/mp4", body);
	}
}
