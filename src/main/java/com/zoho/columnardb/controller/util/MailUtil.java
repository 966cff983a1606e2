/*
 * Sends a fixed alert mail about the sync queue size, attempting at most one send per ten-minute
 * window. Subject, recipient and addresses are static fields set once at class load, and a failed
 * send is only logged.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtil {

    private static final Logger LOGGER = Logger.getLogger(MailUtil.class.getName());
    private static long mailSentTime = 0;
    /**
     * Host and recipient are read from ChangeDataController when this class is first loaded, so
     * later changes to those values are not picked up here.
     */
    private static String subject = "Vectorwise syncQueue size " + ChangeDataController.colDBHost;
    private static String message = "Dear Team, \n\n The vectorwise Queue size is critical .Please check the setup immediately. \n\n Regards,\n Vectorwise Team.";
    private static String toAddress = ChangeDataController.email;
    private static String replyto = "support@mailer.example";
    private static String fromAddress = "support@mailer.example";
    private static boolean isHTML = false;
    private static boolean isErrorNeedToThrow = false;

    static {
        // Sets the JVM-wide SMTP host system property once, before any send can happen.
        System.setProperty("mail.smtp.host", "smtp");
    }

    public static void sendMail() {
        // The first call always sends; after that 10 * 60 * 1000 = 600000 ms must pass, so a call
        // 9 minutes after the last send is skipped.
        if (mailSentTime == 0 || ((System.currentTimeMillis() - mailSentTime) > (10 * 60 * 1000)) ) {
            // The timestamp is stored before sending, so a failed send still starts a new
            // ten-minute window.
            mailSentTime = System.currentTimeMillis();
            try {
                ZDBMailUtil.send(subject, message, toAddress, replyto, fromAddress, isHTML, isErrorNeedToThrow, null);
            } catch (Exception e) {
                log(e);
            }
        }
    }

    public static void log(Exception e) {
        LOGGER.log(Level.SEVERE, "Exception Caught on MailUtil", e);
    }
}
