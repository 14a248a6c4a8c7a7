/*
 * Sends a notification email by trying SMTP first, but only when mail properties load, and
 * otherwise falling back to EmailSender unless the enterprise offering is active. Returns which
 * channel delivered the mail, or null in enterprise mode or after any exception.
 */
package com.renvalor.framework.notification;

import com.renvalor.framework.entity.EmailSenderType;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailSenderManager {

    public static final Logger s_logger = LogManager.getLogger(EmailSenderManager.class);
    public static EmailSenderType send(String from, String to, String subjectLine, String textMessage) {

        try {
            boolean isSuccess = Boolean.FALSE;
            // email via smtp
            if(EmailSenderSMTP.isMailConfigPresent()){
                isSuccess = EmailSenderSMTP.send(from, to, subjectLine, textMessage);
                // Only a true result returns here; a false result falls through to the enterprise
                // check below.
                if(isSuccess) {
                    s_logger.info("Mail successfully sent through SMTP host");
                    return EmailSenderType.SMTP;
                }
            }

            // email via AWS
            if(AppOffering.isEnterprise()) {
                s_logger.error("No mail.xml is configured. Tool is running in Enterprise Edition mode. No notification will be triggered");
                return null;
            } else {
                // No result is checked here, so any exception goes to the catch and the method
                // returns null.
                EmailSender.send(from, to, subjectLine, textMessage);
                s_logger.info("Mail successfully sent through AWS");
                return EmailSenderType.AWS;
            }

        } catch (Exception e) {
            // Failures are logged, not rethrown.
            s_logger.error("Failed to send email: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
}
