/*
 * Builds an IAM mail from subject, sender and bodies as JSON and hands it to the accounts mail
 * sender.
 */
package com.adventnet.zoho;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants;
import com.zoho.resource.task.TaskExecutor;

import org.json.JSONObject;

public class SendMail {

	public static void DO(String from, String to, String subject, String message, String language) {
	
		// The short form sends an IAM alert with no plain-text body, no logo and no account type.
		DO(from, to, subject, message, null, language, false, com.zoho.accounts.mail.SendMail.MailType.IAM_ALERT,null);

	}
	
	public static void DO(String from, String to, String subject, String message, String plainTxt, String language, boolean isLogo, com.zoho.accounts.mail.SendMail.MailType mailType,AccountsConstants.AccountType accountType) {
		// In read-only mode, nothing is sent and no error is raised.
		if(Util.isReadOnlyMode()) return;
		
		JSONObject jsonData = new JSONObject();
		jsonData.put("subject",subject);
                jsonData.put("sender",from);
                jsonData.put("message",message);
                jsonData.put("plainText",plainTxt);
                jsonData.put("useLogo",isLogo);
		com.zoho.accounts.mail.SendMail sendmail = com.zoho.accounts.mail.SendMail.getNewInstance(mailType, to, accountType,jsonData);
		sendmail.setLanguage(language);
		sendmail.sendIAM2Mail();
        }

	/** Mails waiting to be sent: MailQueue hands each mail to the notification executor. */
	public static long getQueueSize() {
		return TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.NotificationExecutor).getQueueSize();
	}
}
