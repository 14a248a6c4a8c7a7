/*
 * Decides which stored notification rules apply to an incident and sends each one. The
 * request-only entry point loads the incident, its metadata and notes from the RCA storage
 * directory, then hands off to the incident overload. That overload filters the rules read through
 * NotificationLSDAO and transmits each match. A rule's NotificationType supplies both the payload
 * builder and the protocol that sends it. Failures are logged and end in a null result rather than
 * being thrown.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.NotificationType;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationEngine {

    private static final Logger s_logger = LogManager.getLogger(NotificationEngine.class);

    public static List<NotificationRule> processIncident(HttpServletRequest req) {

        try {

            // All three reads use the one directory computed for the RCA workflow, so incident,
            // metadata and notes come from the same stored capture.
            StoreMan storeMan = StoreMan.getInstance(req);
            StringBuilder dirPath = storeMan.computeStorageDir(req, Workflow.RCA);

            Incident incident = storeMan.transformToIncident(dirPath.toString());
            MetaData metadata = storeMan.readMetaData(dirPath.toString());

            // Metadata must be attached before matching, because findMatchingNotificationObjects
            // returns an empty list when it is missing and nothing is sent.
            incident.setMetaData(metadata);

            incident.setNotes(storeMan.readNotes(dirPath.toString()));

            return processIncident(incident, req);
        } catch (Exception ie) {
            s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(ie));
        }

        // Reached only when loading or delegating threw, and callers cannot tell this null apart
        // from the no-match null.
        return null;
    }

    /**
     * Returns null when no rule matches or when matching throws. Otherwise it returns the matched
     * rules.
     */
    public static List<NotificationRule> processIncident(Incident incident, HttpServletRequest req) {

        try {
            List<NotificationRule> notifications = findMatchingNotificationObjects(incident, req);

            if (notifications == null || notifications.size() == 0) {
                s_logger.info("No Matching notifications are found");
                return null;
            } else {
                s_logger.info(notifications.size() + " - notification requests matched!");
            }

            // Rules are sent one after another. An exception from one transmit is logged and the
            // remaining rules are still sent.
            for (NotificationRule notificationRule : notifications) {

                NotificationType notificationType = notificationRule.getNotificationType();

                // A rule without a type is handled as email, so it gets the Email payload builder
                // and transport.
                if (notificationType == null) {
                    notificationType = NotificationType.Email;
                }

                NotificationPayloadBuilder payloadBuilder = notificationType.getPayloadBuilder();

                try {
                    notificationType.getProtocolType().transmit(incident, req, notificationRule, payloadBuilder);
                } catch (Exception te) {
                    s_logger.error("Failed to notify rule: " + ExceptionUtil.getDetails(te));
                }
            }

            return notifications;
        } catch (Exception ie) {
            s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(ie));
        }

        return null;
    }

    protected static List<NotificationRule> findMatchingNotificationObjects(Incident incident, HttpServletRequest req) {

        // An empty list rather than null is returned here, and the caller treats both the same
        // way, as no match.
        if (incident == null || incident.getMetaData() == null) {
            return new ArrayList<>(1);
        }
        NotificationLSDAO dao = new NotificationLSDAO();
        List<NotificationRule> dbNotifications = dao.selectAll(req);

        if (dbNotifications == null) {
            return new ArrayList<>(1);
        }

        List<NotificationRule> matchingNotifications = new ArrayList<>();

        for (NotificationRule dbNotification: dbNotifications) {

            if (!dbNotification.isActive()) {
                continue;
            }

            // A rule naming neither app nor host is a catch-all and matches any incident that has
            // metadata.
            if ((StringUtil.isValid(dbNotification.getApp()) == false
                    && StringUtil.isValid(dbNotification.getHost()) == false)) {

                matchingNotifications.add(dbNotification);
                continue;
            }

            // Otherwise both tests must pass. For example, a rule with app 'billing' and host
            // 'web' against an incident with app 'Billing' on host 'web01' matches: the app
            // matches ignoring case and the host matches by substring. With an empty rule app, the
            // app test passes only if the incident's app name is also not valid.
            boolean isAppMatch = isMatch(dbNotification.getApp(), incident.appName()) ? Boolean.TRUE : Boolean.FALSE;
            boolean isHostMatch = isHostMatch(dbNotification.getHost(), incident.hostName()) ? Boolean.TRUE : Boolean.FALSE;

            if (isAppMatch && isHostMatch) {
                matchingNotifications.add(dbNotification);
            }
        }

        return matchingNotifications;
    }

    private static boolean isMatch(String s1, String s2) {

        try {
            // Two invalid values count as a match, while one valid and one invalid value falls
            // through to false.
            if (StringUtil.isValid(s1) == false && StringUtil.isValid(s2) == false) {
                return Boolean.TRUE;
            }

            if (StringUtil.isValid(s1) == true && StringUtil.isValid(s2) == true) {
                return s1.equalsIgnoreCase(s2);
            }
        } catch (Exception ie) {
            s_logger.error("Failed to do isMatch: " + ExceptionUtil.getDetails(ie));
        }

        return Boolean.FALSE;
    }

    private static boolean isHostMatch(String s1, String s2) {

        try {
            // equals check
            if (isMatch(s1, s2) == Boolean.TRUE) {
                return Boolean.TRUE;
            }

            // is s1 substring of s2?
            if (s2.contains(s1)) {
                return Boolean.TRUE;
            }

            // is s2 substring of s1?
            if (s1.contains(s2)) {
                return Boolean.TRUE;
            }
        } catch (Exception ie) {
            s_logger.error("Failed to do isHostMatch: " + ExceptionUtil.getDetails(ie));
        }

        return Boolean.FALSE;
    }
}
