/*
 * Lists the notification channels, each bound to the protocol it is sent over, and picks the
 * payload builder that formats its message. Email maps to EMAIL, and WebHook and GOOGLE_CHAT map
 * to HTTPS.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.orchestrator.notification.GoogleWebhookPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.NotificationPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.NotificationProtocol;
import com.renvalor.ycrash.orchestrator.notification.WebhookPayloadBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum NotificationType {
    Email(NotificationProtocol.EMAIL),
    WebHook(NotificationProtocol.HTTPS),
    GOOGLE_CHAT(NotificationProtocol.HTTPS);


    private NotificationProtocol protocolType;
    private static final Logger s_logger = LogManager.getLogger(NotificationType.class);

    NotificationType(NotificationProtocol protocolType) {
        this.protocolType = protocolType;
    }

    /**
     * GOOGLE_CHAT gets a Google builder and WebHook a plain webhook builder. Email breaks out of
     * the switch, so, like any exception, it falls through to the final WebhookPayloadBuilder.
     */
    public NotificationPayloadBuilder getPayloadBuilder() {
        try {
            switch (this) {
                case GOOGLE_CHAT:
                    return new GoogleWebhookPayloadBuilder();
                case Email:
                    break;
                case WebHook:
                    WebhookPayloadBuilder builder = new WebhookPayloadBuilder();
                    return builder;
                default:
                    break;
            }
        } catch (Exception e) {
            s_logger.error("Failed to choose webhook payload builder: " + ExceptionUtil.getDetails(e));
        }
        return new WebhookPayloadBuilder();
    }

    public NotificationProtocol getProtocolType() {
        return protocolType;
    }
}
