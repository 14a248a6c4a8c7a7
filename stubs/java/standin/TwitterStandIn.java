package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

/**
 * STAND-IN for Twitter's OAuth 1.0a sign-in and the verify_credentials call as twitter4j makes
 * them (twitter4j.properties points here). It signs in one fixed user and checks no signature; its
 * authenticate page sends the browser straight back to the callback of the last request token.
 */
public class TwitterStandIn {

	public static final int PORT = 9102;
	public static final long USER_ID = 4242L;
	public static final String EMAIL = "twitter.user@standin.example";
	private static volatile String s_callback;

	public static HttpServer start() throws IOException {
		return StandIns.serve(PORT, exchange -> {
			Map<String, String> params = StandIns.params(exchange);
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/oauth/request_token")) {
				s_callback = params.get("oauth_callback");
				StandIns.reply(exchange, 200, "text/plain", "oauth_token=rt_standin&oauth_token_secret=rts_standin&oauth_callback_confirmed=true");
			} else if (path.endsWith("/oauth/authenticate")) {
				exchange.getResponseHeaders().set("Location", s_callback + "?oauth_token=" + params.get("oauth_token") + "&oauth_verifier=verifier_standin");
				StandIns.reply(exchange, 302, "text/plain", "");
			} else if (path.endsWith("/oauth/access_token")) {
				StandIns.reply(exchange, 200, "text/plain", "oauth_token=" + USER_ID + "-at_standin&oauth_token_secret=ats_standin&user_id=" + USER_ID + "&screen_name=standin");
			} else if (path.endsWith("/account/verify_credentials.json")) {
				StandIns.reply(exchange, 200, "application/json", "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":\"stand in\","
						+ "\"screen_name\":\"standin\",\"email\":\"" + EMAIL + "\",\"created_at\":\"Wed Aug 29 17:12:58 +0000 2012\","
						+ "\"profile_image_url\":\"http://127.0.0.1:" + PORT + "/img/standin_normal.png\"}");
			} else {
				StandIns.reply(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"not found\"}]}");
			}
		});
	}
}
