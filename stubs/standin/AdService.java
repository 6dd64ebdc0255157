/* Stand-in server part: the ad server (api/ads/fetch, connect, track) and the ads' media. */
package standin;

import com.sun.net.httpserver.HttpServer;

class AdService {

	static void register(HttpServer server, String base) {
	}
}
