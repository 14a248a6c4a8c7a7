package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN servers for the outside services of sign-up and payment, all on 127.0.0.1: the
 * reCAPTCHA verification service (CaptchaStandIn, port 9101), Twitter's OAuth and REST API
 * (TwitterStandIn, 9102), a SAML identity provider (SamlIdpStandIn, 9103) and the Stripe billing
 * API (StripeStandIn, 12111), and the academy price service (PriceServiceStandIn, 9104). captcha.xml, twitter4j.properties, saml.xml, payment.xml and academy.xml point
 * the application at them. main starts all five; tests start the ones they need.
 */
public class StandIns {

	public static void main(String[] args) throws IOException {
		CaptchaStandIn.start();
		TwitterStandIn.start();
		SamlIdpStandIn.start();
		StripeStandIn.start();
		PriceServiceStandIn.start();
		System.out.println("Stand-ins running: captcha " + CaptchaStandIn.PORT + ", twitter " + TwitterStandIn.PORT + ", saml idp " + SamlIdpStandIn.PORT + ", stripe " + StripeStandIn.PORT + ", price " + PriceServiceStandIn.PORT);
	}

	/** Starts a server on 127.0.0.1:port whose every request goes to handler. */
	static HttpServer serve(int port, Handler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handler.handle(exchange);
			} catch (Exception e) {
				reply(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Form fields of the query string and of an url-encoded body. */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body;
		try (InputStream is = exchange.getRequestBody()) {
			body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
