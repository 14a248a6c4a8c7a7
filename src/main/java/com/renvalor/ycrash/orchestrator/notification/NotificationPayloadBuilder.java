package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.ycrash.entity.Incident;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the body a webhook notification posts for an incident.
 */
public interface NotificationPayloadBuilder {

	String buildPayload(Incident incident, HttpServletRequest req);
}
