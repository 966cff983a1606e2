/*
 * Starts a service with a user through TicketCleanerJobTest's helper and posts a user service
 * preference for AaaServer. The preference sits under the production default-org key with value
 * 4242. getDefaultZaaid must then return 4242 for that user even though a different app account
 * id, 777, is passed.
 */
package com.zoho.iam2.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails;
import com.zoho.accounts.scheduler.TicketCleanerJobTest;

/** A user's default app account is read for that user, whichever app account id is given beside. */
class AppAccountAPIRestProtoImplTest {

	@Test
	void theDefaultAppAccountIsTheGivenUsersOwn() throws Exception {
		String[] ids = TicketCleanerJobTest.aStartedServiceWithAUser();
		String zaid = ids[0], zuid = ids[1];
		String key = Util.getDefaultOrgKey(AccountsConstants.Environment.PRODUCTION.getasInt());
		// The preference goes to the user service details of this zaid and zuid, tagged with
		// AaaServer's service id, which is the service getDefaultZaaid is asked about.
		RestProtoUtil.POST(Accounts.getUserServiceDetailsURI(zaid, zuid), UserServiceDetails.newBuilder().setAppId(String.valueOf(ProtoUtil.getServiceId("AaaServer")))
			.addUserServicePreference(UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue("4242")).build());

		assertEquals(4242L, Util.appAccountAPI.getDefaultZaaid(Long.parseLong(zuid), 777L, "AaaServer"));
	}
}
