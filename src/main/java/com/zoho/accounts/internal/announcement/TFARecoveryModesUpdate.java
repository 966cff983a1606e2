/*
 * Reminds users with two-factor enabled, on non-mobile agents, to review their recovery modes. The
 * decision rests on a per-user property that holds the last update time in epoch milliseconds. No
 * property means the reminder shows; otherwise it repeats once the configured number of days has
 * passed.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TFARecoveryModesUpdate extends AnnouncementInterface
{
	private static final Logger LOGGER = Logger.getLogger(TFARecoveryModesUpdate.class.getName());

	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user, com.zoho.accounts.AppResourceProto.App.AppAnnouncement appAnnouncement) 
	{
		try 
		{
			if (!Util.isMobileUserAgent(req) && Util.isTFAEnabled(user)) 
			{
				AccountsProto.Account.User.Properties recoveryUpdateProperty = Accounts.getPropertiesURI(user.getZaid(), Long.valueOf(user.getZUID()), Util.appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).GET();
				// A user who has never updated recovery modes has no property and is always
				// prompted.
				if(recoveryUpdateProperty==null) 
				{
					return true;
				}
				// With the default of 7 days the threshold is 604,800,000 ms. A config value or
				// stored time that fails to parse lands in the catch and returns false.
				int days = Integer.parseInt(AccountsConfiguration.getConfiguration("tfaupdatemodes.repeat.after.edit.days", "7"));
				// one day in milliseconds, computed as long to avoid overflow
				return System.currentTimeMillis() - Long.valueOf(recoveryUpdateProperty.getPropValue()) >= 86400000L * days;
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "@@@@TFARecoveryModeUpdate exception : ZUID : {0}, Exception : {1} ", new Object[] {Long.valueOf(user.getZUID()), e});
		}
		return false;
	}
}
