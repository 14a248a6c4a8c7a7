/*
 * Builds a javax.mail Session from mail properties that FileUtil loads and static fields cache,
 * then sends one plain-text message. Properties, username and password are each cached lazily on
 * first successful lookup. getSmtpSession attaches an Authenticator only when both username and
 * password pass StringUtil.isValid. send reports a MessagingException as false instead of
 * propagating it.
 */
package com.renvalor.framework.notification;

import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailSenderSMTP {
    public static final Logger s_logger = LogManager.getLogger(EmailSender.class);
    /**
     * A null value means the properties were not yet loaded or were reset, so getProperties tries
     * loading again on each call while it stays null.
     */
    public static Properties s_properties;
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /**
     * A null result is not cached, so the lookup repeats on every call until the property yields a
     * value.
     */
    private static String s_userName;
    private static String s_password;

    public static Session getSmtpSession() {
        Properties properties = getProperties();

        // initialize Session
        if (isAuthenticationRequired()) {
            s_logger.info("Authenticating with smtp server");
            // The Authenticator fetches credentials through the getters when the session asks, not
            // when the session is built.
            return Session.getInstance(properties, new Authenticator() {

                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(getUsername(), getPassword());
                }
            });
        } else {
            return Session.getInstance(properties);
        }
    }

    private static boolean isAuthenticationRequired() {
        if (StringUtil.isValid(getUsername()) && StringUtil.isValid(getPassword())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Only the properties are cleared; s_userName and s_password stay cached, so a reload keeps
     * the earlier credentials.
     */
    public static void resetProperties() {
        s_properties = null;
    }

    /**
     * Calling this triggers the load as a side effect, which fills the cache later used by send.
     */
    public static boolean isMailConfigPresent() {
        if (getProperties() != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    public static Properties getProperties() {
        if (s_properties != null) {
            return s_properties;
        }
        s_properties = FileUtil.loadMailProperties();
        return s_properties;
    }

    public static String getUsername() {
        if (s_userName != null) {
            return s_userName;

        }
        Properties properties = getProperties();
        if (properties != null) {
            s_userName = properties.getProperty(USERNAME);
        }
        return s_userName;
    }

    public static String getPassword() {
        if (s_password != null) {
            return s_password;
        }
        Properties properties = getProperties();
        if (properties != null) {
            s_password = properties.getProperty(PASSWORD);

        }
        return s_password;
    }

    public static Boolean send(String from, String to, String subject, String messageText) {

        // get the mail Session
        try {
            Session session = getSmtpSession();
            // Session debug output is enabled for every message sent.
            session.setDebug(true);

            // create a message
            Message msg = new MimeMessage(session);
            // set the from and to address
            InternetAddress addressFrom = new InternetAddress(from);
            // A malformed address throws AddressException, a MessagingException subtype, so it
            // ends in the false return.
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));

            msg.setFrom(addressFrom);
            msg.setSubject(subject);
            msg.setText(messageText);
            // Send message
            Transport.send(msg);
            s_logger.info("Sent message successfully....");
            return true;
        } catch (MessagingException mex) {
            mex.printStackTrace();
            return false;
        }
    }
}
