/*
 * Runs an incident end to end through the servlets and checks which notification rules fire. An
 * email rule is created through the notification servlet, and webhook and chat rules are inserted
 * through the DAO, all for one host and app. The receiver servlet then stores a meta artifact and
 * a note artifact, and the fin servlet closes the incident. A local HTTP server records each
 * request body by path, and mail delivery is checked by polling a local mail catcher's HTTP API.
 */
package com.renvalor.ycrash.orchestrator.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.NotificationType;
import com.renvalor.ycrash.ui.NotificationServlet;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Rules saved for a host and app fire when an agent finishes an incident there: mail to maildev,
 * the generic webhook and the Google chat payload to a receiver on this machine.
 */
class NotificationJobTest {

	static {
		// The servlets store incidents under uploadDir, so a fresh directory per run keeps earlier
		// runs out of the way. A value already set from outside is kept.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/ycrash-test-" + System.nanoTime());
		}
	}

	/**
	 * A host name unique to each test instance, so rules and incidents left by other runs in the
	 * shared store cannot match.
	 */
	final String host = "h" + System.nanoTime();

	/**
	 * Builds a receiver request for this test's host and app. A null dataType gives the bare
	 * request used to finish the incident.
	 */
	MockHttpServletRequest incident(String dataType, String content) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		// The key after the at sign in the apiKey parameter matches the key placed in the session.
		request.setParameter("apiKey", "acme@k1");
		request.getSession().setAttribute("apiKey", "k1");
		request.setParameter("de", host);
		request.setParameter("app", "shop");
		request.setParameter("ts", "2026-12-17T03-10-00");
		if (dataType != null) {
			request.setParameter("dt", dataType);
			request.setContent(content.getBytes(StandardCharsets.UTF_8));
		}
		return request;
	}

	@Test
	void matchingRulesFireOnFin() throws Exception {
		Map<String, LinkedBlockingQueue<String>> received = new ConcurrentHashMap<>();
		// Port 0 lets the system pick a free port, which is read back below to build the hook
		// URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Bodies are queued per request path, so the test can wait on each rule's endpoint
			// separately.
			received.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new LinkedBlockingQueue<>())
					.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A response length of -1 sends the 200 status with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String hooks = "http://127.0.0.1:" + server.getAddress().getPort();
			String email = "ops" + System.nanoTime() + "@acme-example.com";
			MockHttpServletRequest create = new MockHttpServletRequest("POST", "/notification");
			create.setParameter("operation", "CREATE");
			create.setParameter("host", host);
			create.setParameter("app", "shop");
			create.setParameter("emails", email);
			MockHttpServletResponse created = new MockHttpServletResponse();
			new NotificationServlet().doPost(create, created);
			assertEquals("success", created.getContentAsString());
			NotificationLSDAO dao = new NotificationLSDAO();
			// Each rule holds a list of target URLs. The other-app rule shares the host but not
			// the app, so it must not fire.
			dao.insert(new NotificationRule(host, "shop", List.of(hooks + "/hook"), "true", NotificationType.WebHook));
			dao.insert(new NotificationRule(host, "shop", List.of(hooks + "/chat"), "true", NotificationType.GOOGLE_CHAT));
			dao.insert(new NotificationRule(host, "other-app", List.of(hooks + "/other"), "true", NotificationType.WebHook));

			// The meta artifact names the host, app and process, and the note carries tags. Each
			// upload must answer true.
			for (String[] artifact : new String[][] {{"meta", "hostName=" + host + "\nappName=shop\nprocessId=4242\n"}, {"note", "tags=slow\n"}}) {
				MockHttpServletResponse response = new MockHttpServletResponse();
				new YCReceiverServlet().doPost(incident(artifact[0], artifact[1]), response);
				assertEquals("true", response.getContentAsString());
			}
			MockHttpServletResponse fin = new MockHttpServletResponse();
			// Finishing the incident is what triggers the rules, and the polling waits below give
			// delivery time to complete after fin returns.
			new YCFinServlet().doPost(incident(null, null), fin);
			assertEquals("true", fin.getContentAsString());

			String hook = received.computeIfAbsent("/hook", k -> new LinkedBlockingQueue<>()).poll(20, TimeUnit.SECONDS);
			assertNotNull(hook);
			JSONObject payload = new JSONObject(hook);
			assertEquals("shop", payload.getString("app"));
			assertEquals(host, payload.getString("device"));
			// The webhook JSON carries the app, the device, and an incident report URL that
			// identifies the host through its de parameter.
			assertTrue(payload.getString("incidentReportURL").contains("de=" + host));
			String chat = received.computeIfAbsent("/chat", k -> new LinkedBlockingQueue<>()).poll(20, TimeUnit.SECONDS);
			assertNotNull(chat);
			assertTrue(chat.contains(host), chat);
			assertTrue(mailArrived(email));
			// Using get instead of computeIfAbsent leaves the map unchanged, so null here means no
			// request ever reached the other-app path.
			assertEquals(null, received.get("/other"));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Polls the mail API up to 50 times, 200 ms apart, which is about ten seconds in all. It
	 * returns true as soon as the listing text contains the address.
	 */
	static boolean mailArrived(String email) throws Exception {
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		for (int i = 0; i < 50; i++) {
			String mails = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:1080/api/email")).build(), HttpResponse.BodyHandlers.ofString()).body();
			if (mails.contains(email)) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}
}
