package com.zoho.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

class AccountsURITest {

	/** The round trip runs through the local storage transferer, once that is in the build. */
	static boolean localStorageInBuild() {
		try {
			Class.forName("com.zoho.resource.internal.LocalTransferer");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Test
	@EnabledIf("localStorageInBuild")
	void userWrittenThroughItsURIIsReadBack() throws Exception {
		String zaid = String.valueOf(System.currentTimeMillis());
		Accounts.getAccountURI(zaid).POST(AccountsProto.Account.newBuilder().setZaid(zaid).build());
		Accounts.UserURI uri = Accounts.getUserURI(zaid, 2002L);
		uri.POST(AccountsProto.Account.User.newBuilder().setZuid("2002").setFirstName("Ada").build());
		AccountsProto.Account.User back = Accounts.getUserURI(zaid, 2002L).GET();
		assertEquals("Ada", back.getFirstName());
		assertEquals("2002", Accounts.getUserURI(zaid, 2002L).getZuid());
		Accounts.getAccountURI(zaid).DELETE();
	}
}
