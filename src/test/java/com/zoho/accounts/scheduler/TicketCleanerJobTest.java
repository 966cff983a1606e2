package com.zoho.accounts.scheduler;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.handler.ZIDGenerationHandler;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;

/** The ticket cleaner keeps temp tokens that are still within their validity. */
public class TicketCleanerJobTest {

	/** Starts the accounts service and makes an account with one user: their zaid and zuid. */
	public static String[] aStartedServiceWithAUser() throws Exception {
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", new File(".").getCanonicalPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		// Short ids, so that the token "<zaid>.<zuid>.<sha512 hex>" fits its column.
		String zaid = String.valueOf(System.currentTimeMillis() % 100000000L);
		String zuid = String.valueOf(System.nanoTime() % 100000000L);
		ZIDGenerationHandler.setSuspension(true);
		try {
			Accounts.getAccountURI(zaid).POST(AccountsProto.Account.newBuilder().setZaid(zaid).build());
			Accounts.getUserURI(zaid, zuid).POST(AccountsProto.Account.User.newBuilder().setZuid(zuid).build());
		} finally {
			ZIDGenerationHandler.setSuspension(false);
		}
		return new String[] { zaid, zuid };
	}

	@Test
	void aRunKeepsAnActiveRefreshTokenMadeASecondAgo() throws Exception {
		String[] ids = aStartedServiceWithAUser();
		String zaid = ids[0], zuid = ids[1];
		Accounts.AuthTokenURI token = Accounts.getAuthTokenURI(zaid, zuid).POST(AccountsProto.Account.User.AuthToken.newBuilder()
			.setTokenType(AccountsConstants.TokenType.actrefToken.name()).setIpAddress("127.0.0.1").setUserAgent("test").build());
		Thread.sleep(1000);

		new TicketCleanerJob().run(1L);

		assertNotNull(token.GET());
	}
}
