/*
 * Deletes user system roles whose expiry time has passed, then emails each user who still holds a
 * role expiring within a configured number of days, at most once per user per run. Inactive users
 * found in the second step lose all their system roles instead of getting a mail. Failures are
 * logged and rethrown by run.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.resource.Criteria;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RoleCleaner extends SchedulerSetUp {


	private static final Logger LOGGER = Logger.getLogger(RoleCleaner.class.getName());

	@Override
	public void run(long id) throws Exception {
		LOGGER.log(Level.INFO,"@@@@ROLECLEANER: Scheduler started. Id - {0}",id);
		try {
			cleanPrivileges();
			LOGGER.log(Level.INFO,"@@@@ROLECLEANER: Scheduler finished. ID - {0}", id);
		}
		catch (Exception ex) {
			LOGGER.log(Level.WARNING,"@@@@ROLECLEANER: Scheduler exception. Id - {0}, Exception - {1}",new Object[]{id, ex});
			LOGGER.log(Level.WARNING,"@@@@ROLECLEANER: Exception trace" , ex);
			throw ex;
		}
	}

	private void cleanPrivileges() throws Exception {

		/*
		1. Clean expired privileges.
		2. Check for privileges that will be expired in the configured # of days. 
		3. Send alert for the above #2
		 */
		long currentTime = System.currentTimeMillis();

		//Deleting expired privileges
		Criteria criteria = new Criteria(AppResource.RESOURCE.USERSYSTEMROLES.EXPIRY_TIME, Criteria.Comparator.LESS_THAN, currentTime);
		// Deletes every user system role whose expiry time is before now, passing
		// "_@DOUBLE_SLASH@" for both path parts of the URI.
		AppResource.getUserSystemRolesURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").
                getQueryString().setCriteria(criteria).build().DELETE();

		// The reminder window in days is 10 unless configured otherwise.
		int reminderDays = AccountsConfiguration.getConfigurationTyped("no.of.days.reminder.for.role.expiry", 10);
		HashSet<String> zuidSet = new HashSet<String>();

		//Alerting for expiring privileges
		Criteria criteria1 = new Criteria(AppResource.RESOURCE.USERSYSTEMROLES.EXPIRY_TIME, Criteria.Comparator.LESS_THAN, (currentTime + TimeUnit.DAYS.toMillis(reminderDays)));
		AppResource.UserSystemRolesURI userSystemRolesURI = AppResource.getUserSystemRolesURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(criteria1).build();

		while(userSystemRolesURI.hasNext()) {
			AppResourceProto.App.AppSystemRole.UserSystemRoles[] userSystemRoles = userSystemRolesURI.next();
			if (userSystemRoles != null && userSystemRoles.length>0) {
				for(AppResourceProto.App.AppSystemRole.UserSystemRoles userSystemRole : userSystemRoles) {
					String zuid = userSystemRole.getZuid();
					// zuidSet makes sure a user holding several expiring roles is looked up and
					// handled only once per run.
					if(!zuidSet.contains(zuid))	{ 
						zuidSet.add(zuid);
						User user = Util.USERAPI.getUser(IAMUtil.getLong(zuid));
						String email  = user.getPrimaryEmail();
						// An inactive user gets no mail; all their system roles are deleted
						// instead.
						if(!user.isActive()) {
							AppResource.getUserSystemRolesURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", zuid).DELETE();
							continue;
						}
						// Users without a valid primary email get no mail.
						if(IAMUtil.isValidEmailId(email))	{
							String supportEmailID = (String)AccountsConfiguration.SUPPORT_EMAILID.getValue();
							//the below line is for mail template
							JSONObject dataJson = new JSONObject();
							dataJson.put(MailUtil.MailConstants.FIRST_NAME.toString(),user.getFirstName());
							dataJson.put("SUPPORT_EMAIL_ID",supportEmailID);
							String language = user.getLanguage();

							// The template data is filled before the address is rewritten, so
							// EMAIL_ID and the reset link keep the original address.
							String url = Util.getRoleExpiryResetLink(zuid, email);
							dataJson.put("URL", url);
							dataJson.put("EMAIL_ID", email);
							email = email.replaceFirst("@internal-relay.*", "@corp.example");//the mail should not go to the internal relay domain
							SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.NOTIFY_ROLE_EXPIRY, email, dataJson);
							// The mail is sent in the user's own language.
							sendMail.setLanguage(language);

							sendMail.send();
						}
					}
				}
			}
		}
	}
}
