// Stand-in for the ZohoDB ZDBMailUtil: sends a mail through the SMTP host of "mail.smtp.host".
package com.adventnet.zoho.db.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one multipart mail through JavaMail, with the system properties as session settings; a
 * failure is rethrown when isErrorNeedToThrow is set, else logged as a warning.
 */
public class ZDBMailUtil {
    public static void send(String subject, String message, String toAddress, String replyTo, String fromAddress,
                            boolean isHTML, boolean isErrorNeedToThrow, File[] attachments) throws Exception {
        try {
            MimeMessage mail = new MimeMessage(Session.getInstance(System.getProperties()));
            mail.setFrom(new InternetAddress(fromAddress));
            mail.setReplyTo(InternetAddress.parse(replyTo));
            mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
            mail.setSubject(subject);
            MimeMultipart body = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(message, isHTML ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
            body.addBodyPart(text);
            if (attachments != null) {
                for (File f : attachments) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.attachFile(f);
                    body.addBodyPart(part);
                }
            }
            mail.setContent(body);
            Transport.send(mail);
        } catch (Exception e) {
            if (isErrorNeedToThrow) {
                throw e;
            }
            Logger.getLogger(ZDBMailUtil.class.getName()).log(Level.WARNING, "Mail not sent: " + subject, e);
        }
    }
}
