/* Stand-in server part: the S3 object store that the lessons are downloaded from. */
package standin;

import com.sun.net.httpserver.HttpServer;

class S3Service {

	static void register(HttpServer server, String base) {
	}
}
