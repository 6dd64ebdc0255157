/* Stand-in server part: the playable-ad API, its materials and Kinesis. */
package standin;

import com.sun.net.httpserver.HttpServer;

class AdplayService {

	static void register(HttpServer server, String base) {
	}
}
