package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the Stripe billing API as stripe-java 4.x calls it (POST /v1/customers, POST
 * /v1/subscriptions, GET /v1/customers/{id}). It answers unpaid: the card is declined (HTTP 402,
 * card_error). Only test code may switch it to paid with setPaid(true). A plain socket server, so
 * that the "Request-Id" header keeps the spelling stripe-java looks up.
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

	public static void start() throws IOException {
		ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					answer(socket);
				} catch (IOException | RuntimeException e) {
					// a client that sends nothing or fails otherwise: the next client is served
				}
			}
		}, "stripe-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	static void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String path = in.readLine().split(" ")[1];
		int length = 0;
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		in.skip(length);
		int status = 200;
		String body = path.startsWith("/v1/subscriptions") ? SUBSCRIPTION : CUSTOMER;
		if (!s_paid) {
			status = 402;
			body = DECLINED;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Payment Required") + "\r\nContent-Type: application/json\r\nRequest-Id: req_standin\r\n"
				+ "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}
}
