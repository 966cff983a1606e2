/*
 * Reads one field of the user returned by IAMUtil.getCurrentUser. Each constant selects the email,
 * display name or first name, and an empty string is returned when there is no current user.
 */
package com.zoho.nlp.raz.conversation.chitchat;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

public enum UserDetails {
	USER_FIRSTNAME, USER_FULLNAME, USER_EMAIL;

	public String getValue() {
		User user = IAMUtil.getCurrentUser();
		if (user != null) {
			switch (this) {
				case USER_EMAIL:
					return user.getContactEmail();
				case USER_FULLNAME:
					return user.getDisplayName();
				case USER_FIRSTNAME:
					return user.getFirstName();
			}
		}
		return "";
	}
}
