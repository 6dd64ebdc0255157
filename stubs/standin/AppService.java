/* Stand-in server part: the app's own web service (GlobalParams URLs). */
package standin;

import com.sun.net.httpserver.HttpServer;

class AppService {

	static void register(HttpServer server, String base) {
	}
}
