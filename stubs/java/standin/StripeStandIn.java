package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

/**
 * STAND-IN for the Stripe billing API as stripe-java 4.x calls it (POST /v1/customers, POST
 * /v1/subscriptions, GET /v1/customers/{id}). It answers unpaid: the card is declined (HTTP 402,
 * card_error). Only test code may switch it to paid with setPaid(true).
 */
public class StripeStandIn {

	public static final int PORT = 12111;
	private static volatile boolean s_paid = false;

	public static void setPaid(boolean paid) {
		s_paid = paid;
	}

	static final String CUSTOMER = "{\"id\":\"cus_standin\",\"object\":\"customer\",\"sources\":{\"object\":\"list\",\"data\":"
			+ "[{\"id\":\"card_standin\",\"object\":\"card\",\"name\":\"stand in\"}]}}";
	static final String SUBSCRIPTION = "{\"id\":\"sub_standin\",\"object\":\"subscription\",\"items\":{\"object\":\"list\",\"data\":"
			+ "[{\"id\":\"si_standin\",\"object\":\"subscription_item\",\"plan\":{\"id\":\"plan\",\"object\":\"plan\",\"amount\":5000,\"name\":\"Basic plan\"}}]}}";
	static final String DECLINED = "{\"error\":{\"type\":\"card_error\",\"code\":\"card_declined\",\"message\":\"Your card was declined.\"}}";

	public static HttpServer start() throws IOException {
		return StandIns.serve(PORT, exchange -> {
			StandIns.params(exchange);
			exchange.getResponseHeaders().set("Request-Id", "req_standin");
			String path = exchange.getRequestURI().getPath();
			if (!s_paid) {
				StandIns.reply(exchange, 402, "application/json", DECLINED);
			} else if (path.startsWith("/v1/subscriptions")) {
				StandIns.reply(exchange, 200, "application/json", SUBSCRIPTION);
			} else if (path.startsWith("/v1/customers")) {
				StandIns.reply(exchange, 200, "application/json", CUSTOMER);
			} else {
				StandIns.reply(exchange, 404, "application/json", "{\"error\":{\"type\":\"invalid_request_error\",\"message\":\"unknown\"}}");
			}
		});
	}
}
