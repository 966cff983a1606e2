/*
 * Asks for an announcement when the user has at least one entry that is an email id and not yet
 * confirmed; a null user or null list entries are skipped.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class EmailConfirmationAnnouncement extends AnnouncementInterface {
	
	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user,
			com.zoho.accounts.AppResourceProto.App.AppAnnouncement appannouncement)
	{
		if(user != null)
		{
			List<UserEmail> email=user.getEmails();
			for(UserEmail ue : email) 
			{
				if(ue!=null && ue.isEmailId() && !ue.isConfirmed()) 
				{
					return true;
				}
			}
		}
		return false;
	}

}
