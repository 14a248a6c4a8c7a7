/*
 * Converts notification rules to and from UniversalObject records by placing fields in fixed list
 * slots: 0 app, 1 host, 2 joined endpoints, 3 status, 4 notification type name. Both directions
 * must keep the same slot order, and endpoint lists travel as one string joined with DELIMITER.
 */
package com.renvalor.ycrash.dao.transformer;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.NotificationType;
import com.renvalor.ycrash.entity.UniversalObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationRuleTransformer {

    private static final Logger s_logger = LogManager.getLogger(NotificationRuleTransformer.class);

    public static final String DELIMITER = "=1=";

    /**
     * Returns null, not an empty list, for null or empty input, and transformToNotifications does
     * the same.
     */
    public static List<UniversalObject> transformToUniversalObjects(List<NotificationRule> notifications) {

        if (notifications == null || notifications.size() == 0) {
            return null;
        }

        List<UniversalObject> uos = new ArrayList<>();
        for (NotificationRule notification : notifications) {
            uos.add(transformToUniversalObject(notification));
        }

        return uos;
    }


    public static UniversalObject transformToUniversalObject(NotificationRule notification) {

        UniversalObject uo = new UniversalObject();

        uo.setId(notification.getId());
        uo.addListValue(0, notification.getApp());
        uo.addListValue(1, notification.getHost());
        uo.addListValue(2, transformEmailsToList(notification.getEndPoints()));
        uo.addListValue(3, notification.getStatus());
        // Stores the enum name so transformToNotification can restore it with valueOf; a missing
        // type is stored as an empty string.
        String notificationType = notification.getNotificationType() != null ? notification.getNotificationType().name() : "";
        uo.addListValue(4, notificationType);
        return uo;
    }

    public static List<NotificationRule> transformToNotifications(List<UniversalObject> uos) {

        if (uos == null || uos.size() == 0) {
            return null;
        }

        List<NotificationRule> notifications = new ArrayList<>();
        for (UniversalObject universalObject : uos) {
            notifications.add(transformToNotification(universalObject));
        }

        return notifications;
    }


    public static NotificationRule transformToNotification(UniversalObject uo) {

        NotificationRule notification = new NotificationRule();
        // Any failure is logged and the partly filled rule is returned; for example an unknown
        // type name makes valueOf throw after slots 0 to 3 are already set.
        try {
            notification.setId(uo.getId());
            notification.setApp(uo.getListValue(0));
            notification.setHost(uo.getListValue(1));
            notification.setEndPoints(transformStringToList(uo.getListValue(2)));
            notification.setStatus(uo.getListValue(3));
            String notificationTypeValue = uo.getListValue(4);
            if (StringUtil.isValid(notificationTypeValue)) {
                notification.setNotificationType(NotificationType.valueOf(notificationTypeValue));
            }
        } catch (Exception e) {
            s_logger.error("Failed in transformToNotification: " + ExceptionUtil.getDetails(e));
        }
        return notification;
    }

    private static List<String> transformStringToList(String stringValue) {

        if (stringValue == null) {
            return null;
        }

        // split takes a regular expression, but "=1=" has no special characters so it splits
        // literally; trailing empty tokens are dropped and the returned list is fixed-size.
        String[] tokens = stringValue.split(DELIMITER);

        return Arrays.asList(tokens);
    }

    /**
     * Trims each entry, appends DELIMITER after it, then cuts off the last delimiter: ["a@x", "
     * b@y "] gives "a@x=1=b@y". An empty list becomes null, so it comes back as a null endpoint
     * list.
     */
    public static String transformEmailsToList(List<String> list) {

        if (list == null || list.size() == 0) {
            return null;
        }

        StringBuilder stringValue = new StringBuilder();
        for (String email : list) {
            stringValue.append(email.trim()).append(DELIMITER);
        }
        return stringValue.substring(0, stringValue.length() - DELIMITER.length());
    }
}
