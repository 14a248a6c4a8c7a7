/*
 * Matches a newly stored incident against the saved notification rules and emails the recipients
 * of each rule that matches. The request-only entry point rebuilds the incident and its metadata
 * from the storage directory the request points to. The incident overload then picks active rules
 * whose app and host both match and sends a templated subject and body to each address. Failures
 * are logged, not thrown; the entry points return null when nothing matched or something failed,
 * and otherwise return the matched rules.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.notification.EmailSenderManager;
import com.renvalor.framework.text.TextBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.storage.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationEngine {
    private static final Logger s_logger = LogManager
            .getLogger(NotificationEngine.class);

    /**
     * The @{name} placeholders are filled by buildContent with appName, hostName and reportURL.
     */
    public static final String SUBJECT = "ycrash incident - @{appName} in @{hostName}!";
    public static final String BODY = "Hello!\n\n New ycrash incident has been reported!\n\n  App name: @{appName}\n  Host name: @{hostName}\n  Analysis report: @{reportURL}\n\nRegards,\nFriends @ ycrash";


    public static List<NotificationRule> processIncident(HttpServletRequest request) {
        try {
            // build incident
            StringBuilder dirPath = StorageUtil.computeStorageDir(request);
            Incident incident = StorageUtil.transformToIncident(dirPath.toString());
            MetaData metadata = StorageUtil.readMetaData(dirPath.toString());
            // Only metadata is attached on this path, and notes are not read; an incident without
            // metadata matches no rule.
            incident.setMetaData(metadata);

            return processIncident(incident, request);
        }
        catch (Exception e) {
            s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static List<NotificationRule> processIncident(Incident incident,
                                                         HttpServletRequest request) {
        try {


            // Search notification
            List<NotificationRule> notifications = findMatchingNotificationObjects(incident);

            // No match returns null, not an empty list, the same as a failure does.
            if(notifications == null || notifications.size() == 0) {
                s_logger.info("No Matching notifications are found");
                return null;
            }

            s_logger.info(notifications.size() + " - notification requests matched!");

            // inform customer
            for(NotificationRule notificationRule : notifications) {
                // notify catches its own errors, so one failing rule does not stop the others.
                notify(notificationRule, incident, request);
            }

            return notifications;

        }
        catch (Exception e) {
            s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(e));
            return null;
        }

    }

    /**
     * Build content by filling the incident's placeholders into the raw text
     */
    public static String buildContent(String rawText,
                                      HttpServletRequest request,
                                      Incident incident) {
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("appName", incident.appName());
        inputMap.put("hostName", incident.hostName());
        // The report link is the request's URL prefix, then a slash, then the incident's URL.
        inputMap.put("reportURL", ShareURLUtil.urlPrefix(request) + "/" + incident.getIncidentURL());

        return TextBuilder.buildText(rawText, inputMap);
    }

    private static void notify(NotificationRule notification,
                               Incident incident,
                               HttpServletRequest request) {
        try {
            List<String> emails = notification.getEmails();
            // The try wraps the whole loop, so a send that throws skips the rest of this rule's
            // addresses; the subject and body are rebuilt for each address.
            for(String email : emails) {
                // In test mode we are not sending emails
                if(!TContext.isTest()) {
                    EmailSenderManager.send("Support Team<team@support.example>",
                            email, buildContent(SUBJECT, request, incident), buildContent(BODY, request, incident));
                }
            }


        } catch (Exception e) {
            s_logger.error("Failed to notify customer: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Find matching active notifications
     */
    protected static List<NotificationRule> findMatchingNotificationObjects(Incident incident) {
        if(incident == null || incident.getMetaData() == null) {
            return new ArrayList<>(1);
        }

        NotificationLSDAO dao = new NotificationLSDAO();
        // All rules are loaded on every call and filtered here.
        List<NotificationRule> dbNotifications = dao.selectAll();
        if(dbNotifications == null) {
            return new ArrayList<>(1);
        }

        List<NotificationRule> matchingNotifications = new ArrayList<>();
        for(NotificationRule dbNotification : dbNotifications) {
            if(!dbNotification.isActive()) {
                continue;
            }

            boolean isAppMatch = (isMatch(dbNotification.getApp(), incident.appName()))
                    ? Boolean.TRUE : Boolean.FALSE;

            boolean isHostMatch = (isHostMatch(dbNotification.getHost(), incident.hostName()))
                    ? Boolean.TRUE : Boolean.FALSE;

            // A rule applies only when both its app and its host match.
            if(isAppMatch && isHostMatch) {
                matchingNotifications.add(dbNotification);
            }
        }
        return matchingNotifications;
    }

    /**
     * Null means anything
     */
    private static boolean isMatch(String ruleValue, String incidentValue) {
        // A rule with no app matches every app, and an incident without an app name matches every
        // rule; otherwise the names compare case-insensitively.
        try {
            // not specified, thus anything
            if (!StringUtil.isValid(ruleValue)
                    || !StringUtil.isValid(incidentValue)) {
                return Boolean.TRUE;
            }

            if (!StringUtil.isValid(ruleValue) || !StringUtil.isValid(incidentValue)) {
                return Boolean.FALSE;
            }

            return ruleValue.equalsIgnoreCase(incidentValue);
        } catch (Exception e) {
            // Any exception counts as no match.
            s_logger.error("Failed to do isMatch: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Null means anything
     */
    private static boolean isHostMatch(String ruleValue, String incidentValue) {
        try {
            // exact match
            // not specified, thus anything
            if(isMatch(ruleValue, incidentValue)) {
                return Boolean.TRUE;
            }

            // Both values are non-blank here, since isMatch accepts any blank side. The substring
            // checks run in both directions and are case-sensitive: rule web matches host web-01,
            // and rule web-01 matches host web, but rule Web does not match web-01.
            if(incidentValue.contains(ruleValue)) {
                return Boolean.TRUE;
            }

            if(ruleValue.contains(incidentValue)) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            s_logger.error("Failed to do isHostMatch: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

}
