package com.zoho.accounts.internal.announcement;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.adventnet.iam.User;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;

/** Announcement asks each handler in the form (request, user, announcement); the handler's own rule must answer. */
class AnnouncementInterfaceTest {

	@Test
	void handlerRuleAnswersTheFormAnnouncementCalls() {
		// registered long before the announcement: the default rule of AnnouncementInterface would show it
		User personalUser = new User(7L, -1L, "Ann User", "Ann", "IN", "en", "Asia/Kolkata", null, null, "127.0.0.1", null);
		personalUser.setRegisteredTime(0L);
		// Created now, after the registered time of 0, so a false answer can only come from the
		// handler's own rule.
		AppAnnouncement announcement = AppAnnouncement.newBuilder().setName("add_mobile_screenname").setCreatedTime(System.currentTimeMillis()).build();

		// a user outside any org is never asked to add a mobile screen name
		assertFalse(new AddMobileScreenNamePostAnnouncement().isAnnouncementRequired(null, personalUser, announcement));
	}
}
