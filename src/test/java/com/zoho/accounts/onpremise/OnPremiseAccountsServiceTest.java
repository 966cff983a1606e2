package com.zoho.accounts.onpremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.adventnet.mfw.Starter;
import com.zoho.accounts.internal.AccountsSetup;

/** The accounts server started as the host starts it, with the on-premise setup, over the local MariaDB. */
class OnPremiseAccountsServiceTest {

	@Test
	void startReachesTheOnPremiseSetup() throws Exception {
		File home = new File(".").getCanonicalFile();
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", home.getPath());

		Starter.main(new String[] { AccountsService.class.getName() });

		assertTrue(AccountsSetup.getInstance() instanceof OnPremiseAccountsSetup);
		assertEquals(home.getPath() + "/conf", System.getProperty("conf.dir"));
		assertEquals(new File(home, "webapps/iam/WEB-INF").getPath(), com.zoho.accounts.internal.util.Util.getServerHome());
		assertTrue(AccountsService.isReadyToServe());
	}
}
