package com.zoho.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AccountsURITest {

	@Test
	void userWrittenThroughItsURIIsReadBack() throws Exception {
		Accounts.UserURI uri = Accounts.getUserURI("1001", 2002L);
		uri.POST(AccountsProto.Account.User.newBuilder().setZuid("2002").setFirstName("Ada").build());
		AccountsProto.Account.User back = Accounts.getUserURI("1001", 2002L).GET();
		assertEquals("Ada", back.getFirstName());
	}
}
