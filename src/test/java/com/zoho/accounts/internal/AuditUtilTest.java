/*
 * Starts the accounts service with the on-premise setup, posts an account as a fresh user, then
 * polls the database until the audit table has a row for that user and the listener matching
 * account_POST has a last-updated time.
 */
package com.zoho.accounts.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.DataSourceBean;
import com.adventnet.mfw.Starter;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;
import com.zoho.resource.AuthHeader;

/** A user's change is audited under the user, and stamps the listeners of its resource type (the install data's statement). */
class AuditUtilTest {

	@Test
	void userChangeLeavesAnAuditRowAndStampsItsListener() throws Exception {
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", new File(".").getCanonicalPath());
		Starter.main(new String[] { AccountsService.class.getName() });
		com.zoho.accounts.internal.util.Util.populateData(new File("conf/Accounts/data"));
		// A nanoTime-based id keeps rows of earlier runs from satisfying the query.
		String zuid = "au" + System.nanoTime();
		SystemResource.getListenerURI(zuid).POST(SystemResourceProto.Listener.newBuilder().setName(zuid).setResourceTypePattern("^account_POST$").build());

		// The account is posted under this user's auth header; the finally clears it so the thread
		// does not carry it into later work.
		AuthHeader.setCurrentAuthHeader(new AuthHeader().setZuid(zuid));
		try {
			Accounts.getAccountURI(zuid).POST(AccountsProto.Account.newBuilder().setZaid(zuid).build());
		} finally {
			AuthHeader.setCurrentAuthHeader(null);
		}

		String sql = "SELECT (SELECT COUNT(*) FROM IAMResourceAuditTemplate WHERE ZUID = ?), (SELECT LAST_UPDATED_TIME FROM IAMListener WHERE NAME = ?)";
		boolean audited = false;
		// Up to 50 tries 200 ms apart, about 10 s, because the test does not expect both writes to
		// exist when POST returns.
		for (int i = 0; i < 50 && !audited; i++) {
			Thread.sleep(200);
			try (Connection con = new DataSourceBean().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, zuid);
				ps.setString(2, zuid);
				try (ResultSet rs = ps.executeQuery()) {
					// Both must hold; a NULL LAST_UPDATED_TIME reads as 0 through getLong and
					// fails.
					audited = rs.next() && rs.getInt(1) > 0 && rs.getLong(2) > 0;
				}
			}
		}
		assertTrue(audited);
	}
}
