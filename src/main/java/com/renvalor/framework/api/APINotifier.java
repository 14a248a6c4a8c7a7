/*
 * Emails a report link, or a notice that the log could not be analyzed, to the addresses given in
 * a request's "email" parameter. The public method splits that parameter and hands the array to
 * the private method. The private method builds one body and sends it to each address in turn.
 */
package com.renvalor.framework.api;

import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APINotifier {
    /**
     * The logger is registered under EmailSender's class name, so these messages appear under that
     * logger rather than APINotifier.
     */
    public static final Logger s_logger = LogManager.getLogger(EmailSender.class);
    public static final String EMAIL = "email";
    public static final String DELIMITER = ";";

    /**
     * Sends notification e-mails to the addresses passed in the request.
     *
     * @param graphURL - URL of the report
     * @param request - HttpServletRequest
     */
    public static void notifyEmail(String graphURL, HttpServletRequest request) {
        String emails = request.getParameter(EMAIL);
        if(!StringUtil.isValid(emails)) {
            s_logger.info("Email Ids aren't found. Notification email will not be sent");
            return;
        }

        // Example: "one; two;" splits into "one" and " two". String.split drops the trailing empty
        // element, and the leading space is trimmed before sending.
        String[] emailIds = emails.split(DELIMITER);
        notifyEmail(graphURL, emailIds);
    }

    /**
     * Sends notification e-mails to the given addresses.
     *
     * @param graphURL - URL of the report
     * @param toEmailIds - recipient addresses
     */
    private static void notifyEmail(String graphURL, String[] toEmailIds) {
        try {
            if(toEmailIds == null || toEmailIds.length == 0) {
                s_logger.error("Email Ids aren't found. Notification email will not be sent");
                return;
            }

            // The failure body is the default. It is replaced by the report-link body only when
            // graphURL passes StringUtil.isValid.
            String body = "Hello User!\n Your GC Log couldn't be analyzed.\nCheers,\nExample Team";
            if(StringUtil.isValid(graphURL)) {
                body = "Hello User!\n Your GCeasy report can be found here: $URL$.\nCheers,\nExample Team";
                body = body.replace("$URL$", graphURL);
            }

            for (String toEmail : toEmailIds) {
                // Each send has its own try, so a failing address is logged and the loop goes on
                // with the remaining recipients.
                try {
                    EmailSender.send("Example Team<team@mail.example>", toEmail.trim(), "GCeasy API report", body);
                } catch (Exception e) {
                    s_logger.error("Failed to send API Notification email to: " + toEmail + ", because: "+ ExceptionUtil.getDetails(e));
                }

            }


        }catch (Exception e) {
            s_logger.error("Failed in notifyEmail: " + ExceptionUtil.getDetails(e));
        }

    }
}
