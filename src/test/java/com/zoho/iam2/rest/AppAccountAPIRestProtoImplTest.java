package com.zoho.iam2.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.adventnet.iam.internal.Util;
import com.adventnet.mfw.Starter;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails;
import com.zoho.accounts.handler.ZIDGenerationHandler;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;

/** A user's default app account is read for that user, whichever app account id is given beside. */
class AppAccountAPIRestProtoImplTest {

	@Test
	void theDefaultAppAccountIsTheGivenUsersOwn() throws Exception {
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", new File(".").getCanonicalPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		String zaid = String.valueOf(System.currentTimeMillis() % 100000000L);
		String zuid = String.valueOf(System.nanoTime() % 100000000L);
		ZIDGenerationHandler.setSuspension(true);
		try {
			Accounts.getAccountURI(zaid).POST(AccountsProto.Account.newBuilder().setZaid(zaid).build());
			Accounts.getUserURI(zaid, zuid).POST(AccountsProto.Account.User.newBuilder().setZuid(zuid).build());
		} finally {
			ZIDGenerationHandler.setSuspension(false);
		}
		String key = Util.getDefaultOrgKey(AccountsConstants.Environment.PRODUCTION.getasInt());
		RestProtoUtil.POST(Accounts.getUserServiceDetailsURI(zaid, zuid), UserServiceDetails.newBuilder().setAppId(String.valueOf(ProtoUtil.getServiceId("AaaServer")))
			.addUserServicePreference(UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue("4242")).build());

		assertEquals(4242L, Util.appAccountAPI.getDefaultZaaid(Long.parseLong(zuid), 777L, "AaaServer"));
	}
}
