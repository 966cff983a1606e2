/*
 * Sends the email form of a security alert to a user's contact address. For suspicious-login,
 * suspicious-mail-fetch and org-admin new-login mail types it fills a JSON object with the user's
 * name, support and help URLs, the event's IP, location, browser and device, and a login time
 * formatted in the user's locale and time zone, then hands it to SendMail. Other mail types, a
 * null data map or an invalid contact email send nothing. Exceptions are caught and logged as
 * warnings, so they do not propagate to the SendAlert task that runs this method.
 */
package com.adventnet.iam.internal.alert;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AlertMailSubscriber implements AlertSubscriberInterface
{
	private static final Logger LOGGER = Logger.getLogger(AlertMailSubscriber.class.getName());
	
	@Override
	public void sendSubscriberAlert(SendMail.MailType mType, User user,
			Map<String, String> data, AccountsInternalConst.Services service) 
	{
		try 
		{
			String contactEmail;
			// The contact email is the recipient, and for non-admin types it is also the EMAIL_ID
			// shown in the body.
			if(Util.isValid((contactEmail = user.getContactEmail())))
			{
				JSONObject jsonMessage = null;
				
				// Only these three mail types get a body; for any other type jsonMessage stays
				// null and the send at the end is skipped.
				if(data != null && (mType == SendMail.MailType.SUSPICIOUS_LOGIN_ALERT || mType == SendMail.MailType.SUSPICIOUS_MAIL_FETCH_ALERT || mType == SendMail.MailType.NEW_LOGIN_ALERT_ORG_ADMIN))	
				{
					jsonMessage = new JSONObject();
					jsonMessage.put(MailUtil.MailConstants.FIRST_NAME.toString(), user.getDisplayName());
					jsonMessage.put("CONTACT_ID", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
					jsonMessage.put("RESET_PWD_URL", Util.AccountsUIURLs.RESET_PWD_PAGE.getURL());
					jsonMessage.put("LEARN_MORE_URL", AccountsConfiguration.SECURITY_MEASURES_BLOG_URL.toStringValue());
					jsonMessage.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome()+ File.separator +".."+ File.separator +"images");
					
					long time;
					// TIME is read as epoch milliseconds; when Util.getLong returns -1, both
					// LOGIN_TIME and LANGUAGE are left out of the message.
					if((time = Util.getLong(data.get("TIME")) )!= -1)
					{
						String ulang = (Util.isValid(user.getLanguage())) ? user.getLanguage() : Util.getDefaultLanguage();

						String utz = (Util.isValid(user.getTimezone())) ? user.getTimezone() : Util.getDefaultTimeZone(); 

						TimeZone tz = (Util.isValid(utz)) ? TimeZone.getTimeZone(utz) : TimeZone.getDefault(); 
						
						// The locale combines the chosen language with the user's country, or an
						// empty country, so language "fr" with no country gives the bare French
						// locale.
						Locale locale = (ulang != null) ?  new Locale(ulang,(user.getCountry() != null) ? user.getCountry() : "") : Locale.getDefault();

						// The pattern gives full weekday and month names in the locale, a 12-hour
						// clock with AM/PM, and the zone name of tz.
						DateFormat dateFormat=new SimpleDateFormat("EEEE, MMMM dd yyyy hh:mm:ss a z",locale);

						dateFormat.setTimeZone(tz);

						jsonMessage.put("LOGIN_TIME", dateFormat.format(new Date(time)));
						jsonMessage.put("LANGUAGE", ulang);
					}
					
					jsonMessage.put("IP_ADDRESS", data.get("IP_ADDRESS"));
					jsonMessage.put("LOCATION", data.get("LOCATION"));
					jsonMessage.put("BROWSER", data.get("BROWSER"));
					jsonMessage.put("DEVICE", data.get("DEVICE"));
					// Org-admin alerts name the affected org user instead of linking to the
					// recipient's own activity page.
					if(mType == SendMail.MailType.NEW_LOGIN_ALERT_ORG_ADMIN)
					{
						jsonMessage.put("ORG_USER_EMAIL", data.get("ORG_USER_EMAIL"));
					}
					else
					{
						jsonMessage.put("CHECK_ACTIVITY_URL", Util.AccountsUIURLs.DEVICE_LOGINS_PAGE.getURL());
						jsonMessage.put("EMAIL_ID", contactEmail);
					}
					
					if(mType == SendMail.MailType.SUSPICIOUS_MAIL_FETCH_ALERT) 
					{
						// Missing flags read as false, since Boolean.parseBoolean returns false
						// for null.
						jsonMessage.put("IS_MAIL_CLIENT", Boolean.parseBoolean(data.get("IS_MAIL_CLIENT")));
						jsonMessage.put("PROTOCOL", data.get("PROTOCOL"));
						jsonMessage.put("IS_APP_PWD", Boolean.parseBoolean(data.get("IS_APP_PWD")));
						jsonMessage.put("APP_PWD_URL", Util.AccountsUIURLs.APP_PWD_PAGE.getURL());
						jsonMessage.put("APP_PWD_HELP_URL", AccountsConfiguration.APP_PASSWORD_HELP_URL.toStringValue());					
					}
				}

				if(jsonMessage != null)
				{
					SendMail sendMail = SendMail.getNewInstance(mType, contactEmail, jsonMessage, service);
					// The mail language comes from the user's own setting, not the
					// default-language fallback used to format the time.
					sendMail.setLanguage(user.getLanguage());
					sendMail.send();
				}
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Exception while constructing mail subscriber for alerttype - {0}, user - {1}, exception - {2}" , new Object[]{mType.name(), user, e});
		}
	}

}
