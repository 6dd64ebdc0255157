/* Stand-in server part: Facebook's sign-in and Graph answers. */
package standin;

import com.sun.net.httpserver.HttpServer;

class SignInService {

	static void register(HttpServer server, String base) {
	}
}
