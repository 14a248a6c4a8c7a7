/*
 * Builds a MimeMessage on the SMTP session of EmailSenderSMTP and sends it with Transport.send;
 * the shorter send passes null for cc and bcc. Failures surface as IOException in two ways: a
 * missing mail.xml before any message is built, or a MessagingException from address parsing or
 * sending, which is kept as the cause.
 */
package com.renvalor.framework.notification;

import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends HTML mails through the SMTP server of mail.xml (the session of EmailSenderSMTP).
 * Address lists (to, cc, bcc) are comma separated.
 */
public class EmailSender {
	private static final Logger s_logger = LogManager.getLogger(EmailSender.class);

	public static String buildEmailSignature(String name) {
		// A null name throws NullPointerException from the StringBuilder constructor.
		return new StringBuilder(name).append("<br/>").append(EmailConfig.supportEmail()).toString();
	}

	public static void send(String from, String to, String subject, String body) throws IOException {
		send(from, to, subject, body, null, null);
	}

	public static void send(String from, String to, String subject, String body, String bcc, String cc) throws IOException {
		if (!EmailSenderSMTP.isMailConfigPresent()) {
			throw new IOException("No mail.xml is configured; mail '" + subject + "' to " + to + " is not sent");
		}
		try {
			Message msg = new MimeMessage(EmailSenderSMTP.getSmtpSession());
			msg.setFrom(new InternetAddress(from));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			// Blank or null cc and bcc are left off, while to is parsed without such a check; a
			// list with bad address syntax fails as a MessagingException.
			if (StringUtil.isValid(cc)) {
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			}
			if (StringUtil.isValid(bcc)) {
				msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
			}
			msg.setSubject(subject);
			msg.setContent(body, "text/html; charset=UTF-8");
			Transport.send(msg);
			s_logger.info("Mail '" + subject + "' sent to " + to);
		} catch (MessagingException e) {
			throw new IOException("Failed to send mail '" + subject + "' to " + to, e);
		}
	}
}
