/*
 * Renders one HTML card per notification rule for the dashboard, returning the concatenated
 * markup, or an empty string when the list is null or empty. Each card has a status toggle, host
 * and app lines, up to two recipients with a '+ N more' link, and edit and delete links. The
 * onclick handlers of these links receive the Base64-encoded rule id and the rule's values. Rule
 * text is escaped per context: HTML content for visible text, JavaScript-attribute escaping for
 * handler arguments, and forHtmlAttribute for data attributes. Any exception while building, for
 * example a null status, discards all output and returns ''.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.NotificationType;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardNotificationHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(DashboardNotificationHTMLBuilder.class);

    public static String buildNotificationPanels(final List<NotificationRule> notificationDetails) {
        final StringBuilder builder;
        try{
            if(notificationDetails == null || notificationDetails.size() == 0){
                return "";
            }
            builder = new StringBuilder();
            int count = 1;
            for(int i=0;i< notificationDetails.size();i++) {
                // The id is Base64-encoded before it goes into every handler call of this card.
                String encodedId = CodecUtil.base64Encode(notificationDetails.get(i).getId().toString());

                // Only a status of exactly 'true' renders the toggled-on button. The element id
                // isActive plus the index is unique per card, and its selector is passed to
                // performCRUD so the handler can find the button.
                final String isActive = notificationDetails.get(i).getStatus().equals("true") ?
                        "<button class=\"btn-toggle btn-toggled-on\" id=\"isActive" + i + "\" data-report-id=\"false\" aria-hidden=\"true\" onclick=\"performCRUD('STATUS', '" + encodedId + "', '#isActive" + i + "')\" ></button>" :
                        "<button class=\"btn-toggle\" id=\"isActive" + i + "\" data-report-id=\"true\" aria-hidden=\"true\" onclick=\"performCRUD('STATUS', '" + encodedId + "', '#isActive" + i + "')\"></button>";

                // Blur applies only to a status of exactly 'false', so any other value that is not
                // 'true' shows an off toggle without blur.
                final String blurClass = notificationDetails.get(i).getStatus().equals("false") ?  "disabledBlur" : "";

                final boolean hasAppName = StringUtil.isValid(notificationDetails.get(i).getApp());
                final String appName = hasAppName ? SecurityUtil.forHtmlContent(notificationDetails.get(i).getApp()) : "";
                final String appNameJSAttr = hasAppName ? SecurityUtil.forJavaScriptAttribute(notificationDetails.get(i).getApp()) : "";

                final boolean hasHostName = StringUtil.isValid(notificationDetails.get(i).getHost());
                final String host =  hasHostName ? SecurityUtil.forHtmlContent(notificationDetails.get(i).getHost()) : "";
                final String hostJSAttr = hasHostName ? SecurityUtil.forJavaScriptAttribute(notificationDetails.get(i).getHost()) : "";

                // The whole endpoint list is turned into text once with String.valueOf. That text
                // is escaped two ways and reused by the 'more' link and the edit link.
                final String endPointsText = String.valueOf(notificationDetails.get(i).getEndPoints());
                final String endPointsAttr = forHtmlAttribute(endPointsText);
                final String endPointsJSAttr = SecurityUtil.forJavaScriptAttribute(endPointsText);

                builder.append("<div class=\"box box-notification "+ blurClass +"\" id='" + i + "'>\n")
                        .append(isActive)
                        .append("	<div class=\"info\">\n")
                        .append("		<p class=\"host tooltip-trigger"+ (!hasHostName ? " empty" : "") +"\">\n")
                        .append("		<span class=\"icon-container\"></span>\n")
                        .append(host)
                        .append("		</p>\n")
                        .append("		<span class=\"tooltip\" data-p=\"bottom-start\" data-o-s=\"-28\" data-theme=\"tooltip-notification\">Device IP address</span>\n")
                        .append("		<p class=\"app tooltip-trigger" + (!hasAppName   ? " empty" : "") +"\">\n")
                        .append("		<span class=\"icon-container\"></span>\n")
                        .append(appName)
                        .append("		</p>\n")
                        .append("		<span class=\"tooltip\" data-p=\"bottom-start\" data-o-s=\"-28\" data-theme=\"tooltip-notification\">Application name</span>\n")
                        .append("	</div>\n")
                        .append("	<div class=\"people\">\n")
                        .append("	    <p>People who will get notified:</p>\n")
                        .append("			<ul class=\"notification-list\">\n");

                // Show at most two end points; the rest are summarised as "+ N more"
                for(int j=0;j< notificationDetails.get(i).getEndPoints().size();j++){
                    // A comma follows every shown entry except the second, and there is none when
                    // only one entry exists. For [a, b, c, d, e] the list shows 'a,' and 'b', then
                    // '+ 3 more', and the loop stops at j == 1.
                    builder.append("			<li>").append(SecurityUtil.forHtmlContent((String) notificationDetails.get(i).getEndPoints().get(j))
                            + (notificationDetails.get(i).getEndPoints().size() > 1 && j !=1 ? "," : "")).append("				</li>\n");
                    // The 'more' item appears only when more than two endpoints exist; with
                    // exactly two, the loop ends without it.
                    if(j==1 && (notificationDetails.get(i).getEndPoints().size()-2) != 0){
                        builder.append("			<li class=\"more\">").append("					+ <a href=\"#modal-notification-list\" id=\"emails"+ j
                                +"\" rel=\"modal:open\" data-notification-list=\""+ endPointsAttr+"\" onclick=\"createEmails('"+endPointsJSAttr+"')\">"+ (notificationDetails.get(i).getEndPoints().size() -2) +" more</a>").append("				</li>\n");
                        break;
                    }

                }

                // A non-null type other than Email opens the webhook edit modal, and a null type
                // or Email opens the notification modal. The type is written into both handler
                // calls through its string form.
                builder.append("			</ul>\n")
                        .append("	</div>\n")
                        .append("	<div class=\"options\">\n")
                        .append("	    <a class=\"btn-edit\" href=\"#"+ ((notificationDetails.get(i).getNotificationType() != null &&  notificationDetails.get(i).getNotificationType() != NotificationType.Email) ?  "modal-edit-webhook" : "modal-edit-notification" ) +"\" rel=\"modal:open\" data-notification-list=\""+ endPointsAttr+"\" onclick=\"editNotification('" + encodedId + "', '"+hostJSAttr+"', '"+ appNameJSAttr + "', '"+endPointsJSAttr + "', '#isActive"+ i +"', '"+ notificationDetails.get(i).getNotificationType()+"')\"></a>\n")
                        .append("	    <a class=\"btn-delete\" href=\"#modal-delete-notification\" rel=\"modal:open\" onclick=\"deleteNotification('" + encodedId + "', '"+ notificationDetails.get(i).getNotificationType()+"')\"></a>\n")
                        .append("	</div>\n")
                        .append("</div>\n");
            }
        }catch (final Exception e) {
            s_logger.error("Failed to build Notification Panels: " + ExceptionUtil.getDetails(e));
            return "";
        }
        return builder.toString();
    }

    /**
     * Applies HTML-content escaping, then turns double and single quotes into numeric entities, so
     * the value cannot end the quoted attribute it is placed in.
     */
    private static String forHtmlAttribute(final String value) {
        return SecurityUtil.forHtmlContent(value).replace("\"", "&#34;").replace("'", "&#39;");
    }
}
