/*
 * Each constant implements send for one transport, and transmit drives it over a rule's end points
 * in list order. send reports failure by throwing, and transmit catches per end point, so delivery
 * is attempted for each one. EMAIL builds subject and body from the notification engine and does
 * not use the payload builder, while HTTPS asks the builder for the body.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.framework.notification.EmailSenderManager;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.orchestrator.NotificationEngine;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * How a notification reaches its end points: EMAIL mails each address, HTTPS posts the payload
 * as JSON to each URL. A failing end point is logged and the others are still tried.
 */
public enum NotificationProtocol {
	EMAIL {
		@Override
		protected void send(String endPoint, Incident incident, HttpServletRequest req, NotificationPayloadBuilder payloadBuilder) {
			EmailSenderManager.send(FROM, endPoint, NotificationEngine.buildContent(NotificationEngine.SUBJECT, req, incident),
					NotificationEngine.buildContent(NotificationEngine.BODY, req, incident));
		}
	},
	HTTPS {
		@Override
		protected void send(String endPoint, Incident incident, HttpServletRequest req, NotificationPayloadBuilder payloadBuilder) throws Exception {
			// Encoded as UTF-8 to match the charset declared in the Content-Type header.
			byte[] payload = payloadBuilder.buildPayload(incident, req).getBytes(StandardCharsets.UTF_8);
			HttpURLConnection connection = (HttpURLConnection) new URL(endPoint).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// TIMEOUT is in milliseconds, so connecting and reading each wait up to 10 seconds.
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			int status;
			// The stream is closed before the status is read, and finally disconnects even when
			// writing or reading throws.
			try {
				try (OutputStream out = connection.getOutputStream()) {
					out.write(payload);
				}
				status = connection.getResponseCode();
			} finally {
				connection.disconnect();
			}
			// Example: 200 or 204 pass; 302 or 500 throw, and transmit logs the failure.
			if (status >= 300) {
				throw new IllegalStateException("Webhook answered " + status);
			}
		}
	};

	private static final Logger s_logger = LogManager.getLogger(NotificationProtocol.class);

	public static final String FROM = "Support Team<team@support.example>";
	public static final int TIMEOUT = 10000;

	protected abstract void send(String endPoint, Incident incident, HttpServletRequest req, NotificationPayloadBuilder payloadBuilder) throws Exception;

	public void transmit(Incident incident, HttpServletRequest req, NotificationRule rule, NotificationPayloadBuilder payloadBuilder) {
		// A null end point list sends nothing; an empty one loops zero times.
		if (rule.getEndPoints() == null) {
			return;
		}
		for (String endPoint : rule.getEndPoints()) {
			try {
				send(endPoint, incident, req, payloadBuilder);
			} catch (Exception e) {
				s_logger.error("Failed to notify " + endPoint + " by " + this + ": " + ExceptionUtil.getDetails(e));
			}
		}
	}
}
