package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

/**
 * STAND-IN for the reCAPTCHA verification service (POST /recaptcha/api/siteverify with secret,
 * response, remoteip). Any token passes except "invalid-token".
 */
public class CaptchaStandIn {

	public static final int PORT = 9101;
	public static final String INVALID_TOKEN = "invalid-token";

	public static HttpServer start() throws IOException {
		return StandIns.serve(PORT, exchange -> {
			String token = StandIns.params(exchange).get("response");
			boolean success = token != null && !token.isEmpty() && !INVALID_TOKEN.equals(token);
			StandIns.reply(exchange, 200, "application/json", "{\"success\": " + success + "}");
		});
	}
}
