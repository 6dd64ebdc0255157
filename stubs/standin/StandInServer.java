/*
 * Stand-in server: one small HTTP server on 127.0.0.1 that takes the place of every outside
 * server the app and its SDKs call (the app's web service, the ad server, the playable-ad API,
 * its materials and Kinesis, the S3 store, Facebook's Graph, media files). Each area registers
 * its own paths and points its setting (a system property read in one place by the code) at
 * this server. Answers are computed from the data files under stubs/data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Serves plain HTTP on the loopback address, where the real services use HTTPS, and every area
 * shares one host, so their path contexts must not overlap.
 */
public class StandInServer {

	/** Starts the server once in this process, on the given port (0: a free one); returns its base URL. */
	public static synchronized String start(int port) throws IOException {
		String running = System.getProperty("standin.url");
		if (running != null) {
			return running;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		}));
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		AppService.register(server, base);
		AdService.register(server, base);
		AdplayService.register(server, base);
		SignInService.register(server, base);
		S3Service.register(server, base);
		server.start();
		System.setProperty("standin.url", base);
		return base;
	}

	public static String start() throws IOException {
		return start(0);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
		Thread.currentThread().join();
	}

	/** A data file under stubs/data (or the folder named by -Dstandin.data). */
	public static File dataFile(String name) {
		return new File(System.getProperty("standin.data", "stubs/data"), name);
	}

	public static String readData(String name) throws IOException {
		return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
	}

	public static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		reply(exchange, code, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
