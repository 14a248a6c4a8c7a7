/*
 * Renders a list of notification rules as HTML panels for a dashboard. Each panel shows the host,
 * an optional application name, a status checkbox, and edit and delete buttons. These controls
 * call client-side functions with the rule id base64-encoded, and the panel ends with one tag per
 * email entry. Rule text placed in HTML goes through escapeHtml. Values passed as JavaScript
 * string arguments go through escapeJs first and then escapeHtml, because they sit inside an
 * onclick attribute.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.CodecUtil;
import com.renvalor.ycrash.entity.NotificationRule;

import java.util.List;

public class DashboardNotificationHTMLBuilder {

    public static String buildNotificationPanels (List<NotificationRule> notificationDetails) {
        // A null or empty list yields an empty string, so the page gets no panels and no wrapper.
        if (notificationDetails == null || notificationDetails.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // 1-based panel number, used for the panel's id and for the checkbox id "isActive<n>" that
        // the status, edit and delete handlers reference.
        int counter = 0;
        for (NotificationRule object : notificationDetails) {
            String encodedId = CodecUtil.base64Encode(object.getId().toString());
            // Status is compared as text, so any value other than "true" or "false" gives an
            // unchecked box with no blur class.
            String isActive = object.getStatus().equals("true") ? "checked" : "";
            String blurClass = object.getStatus().equals("false") ? "disabledBlur" : "";
            // An empty application name omits the info icon and label entirely.
            String appName = (object.getApp().length() != 0) ? "<i class=\"fa fa-info-circle\" aria-hidden=\"true\" title=\"Application name\"></i> "
                    + escapeHtml(object.getApp()) : "";
            // The pre-increment of counter happens in the panel div's id, before every later use
            // in this chain, so the div, the checkbox id and the handler arguments all share the
            // same number. The emails argument of editNotification is String.valueOf of the whole
            // list, not the individual addresses.
            builder.append("<figure class=\"u-block-hover\"> \n")
                    .append("<div class=\"media g-brd-bottom g-brd-3 g-brd-gray-light-v4 g-bg-black g-brd-primary--hover g-rounded-4 g-transition-0_3 g-pa-15 " + blurClass + "\" id='" + ++counter + "'>\n")
                    .append("\t<div class=\"d-flex g-mt-2 g-mr-15\">\n")
                    .append("\t\t<span class=\"u-icon-v2 g-color-white g-bg-primary rounded-circle\">\n")
                    .append("\t\t\t<i class=\"fa fa-bell\" aria-hidden=\"true\"></i>\n")
                    .append("\t\t</span>\n")
                    .append("\t</div>\n")
                    .append("\t<div class=\"media-body\">\n")
                    .append("<div class=\"row\">\n")
                    .append("\t<div class=\"col-md-8\">")
                    .append("\t\t<h5 class=\"h4 g-font-weight-600 g-color-white disp-inline\">" + escapeHtml(object.getHost()) + "</h5>\n")
                    .append("\t\t<p class=\"g-color-white disp-inline g-pl-10\">" + appName + "</p>\n")
                    .append("\t</div>")
                    .append("\t<div class =\"col-md-4\">")
                    .append("\t\t<div style =\"float:right; display:inline; margin-top:5px;\" >")
                    .append("\t\t\t\t<label class=\"form-check-inline u-check mx-0\" >\n")
                    .append("\t\t\t\t<input class=\"g-hidden-xs-up g-pos-abs g-top-0 g-right-0\" id=\"isActive" + counter + "\" name=\"ycNotification\" type=\"checkbox\" " + isActive
                            + " onclick=\"performCRUD('STATUS', '" + encodedId + "', '#isActive" + counter + "')\">\n")
                    .append("\t\t\t\t\t\t<div class=\"u-check-icon-radio-v7\">\n")
                    .append("\t\t\t\t\t\t\t<i class=\"d-inline-block\"></i>\n")
                    .append("\t\t\t\t\t\t</div>\n")
                    .append("\t\t\t\t</label>\n")
                    .append("\t\t</div>")
                    .append("\t\t<div style =\"float:right; display:inline; padding:4px;\">")
                    .append("\t\t\t<a class=\" bg-color-edit-icon btn u-btn-outline-bluegray g-rounded-20\" href=\"#\" onclick=\"editNotification('" + encodedId + "', '" + escapeHtml(escapeJs(object.getHost())) + "', '"
                            + escapeHtml(escapeJs(object.getApp())) + "', '" + escapeHtml(escapeJs(String.valueOf(object.getEmails()))) + "', '#isActive" + counter + "')\">\n")
                    .append("\t\t\t\t<i class=\"fa fa-pencil-square-o\" aria-hidden=\"true\"></i>\n").append("\t\t\t</a>\n")
                    .append("\t\t\t<a class=\"bg-color-delete-icon btn u-btn-outline-red g-rounded-20\" href=\"#\" onclick=\"deleteNotification('" + encodedId + "')\">\n")
                    .append("\t\t\t\t<i class=\"fa fa-trash-o\" aria-hidden=\"true\"></i>\n").append("\t\t\t</a>\n")
                    .append("\t</div>").append("\t</div>").append("</div>")
                    .append("\t\t\t<ul class=\"u-list-inline\">\n");
            // One stored entry can hold several addresses joined by "$"; the regex escapes "$"
            // because a bare "$" would mean end-of-input. For example, "p$q" becomes two tags.
            for (String emails : object.getEmails()) {
                String allEmail[] = emails.split("\\$");
                for (String email : allEmail) {
                    builder.append("\t\t\t<li class=\"list-inline-item g-mb-8\">\n")
                            .append("\t\t\t\t\t<span class=\"u-tags-v1 g-color-main g-bg-gray-light-v4 g-rounded-50 g-py-1 g-px-10\">"
                                    + escapeHtml(email) + "</span>\n")
                            .append("\t\t\t\t</li>\n");
                }

            }
            builder.append("\t\t\t</ul>\n").append("\t\t</div>\n").append("\t</div>\n").append("\t</figure><br/>\n");
        }

        return builder.toString();
    }

    /**
     * String.valueOf turns null into the text "null", so this never throws. It replaces the five
     * characters that are special in HTML text and quoted attributes; for example, "a<b" becomes
     * "a&lt;b".
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Backslash-escapes backslashes, both quote kinds, CR and LF, so the value stays inside a
     * quoted JavaScript string; for example, O'x becomes O\'x. The result is then HTML-escaped by
     * the caller, and the browser decodes the attribute back to this JavaScript text.
     */
    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
