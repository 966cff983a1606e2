package com.adventnet.iam.internal.alert;

import com.adventnet.iam.User;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.SendMail;

import java.util.Map;

/**
 * Each alert channel implements this, and SendAlert runs it on that channel's executor.
 */
public interface AlertSubscriberInterface 
{
	/**
	 * To send alerts to user
	 * @param mType Type of the mail to be notified
	 * @param user User to be notified
	 * @param data Additional data to update in mail
	 * @param service Service for which the alert to be sent
	 */
	public void sendSubscriberAlert(SendMail.MailType mType,User user,Map<String, String> data,AccountsInternalConst.Services service);
}
