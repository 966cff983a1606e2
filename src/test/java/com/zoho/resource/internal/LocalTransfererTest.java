package com.zoho.resource.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.Group;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.URI;

import org.junit.jupiter.api.Test;

/** Resources written through their URIs are stored in the local MariaDB and read back by the local transferer. */
class LocalTransfererTest {

	@Test
	void groupsAreStoredFoundByCriteriaChangedAndDeleted() throws Exception {
		String zaid = "lt" + System.nanoTime();
		Accounts.getAccountURI(zaid).POST(Account.newBuilder().setZaid(zaid).setAccountName("Acme").build());
		try {
			assertEquals("Acme", Accounts.getAccountURI(zaid).GET().getAccountName());
			Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("1").setGroupName("admins").setGroupType(1).build());
			Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("2").setGroupName("readers").setGroupType(2).build());

			Accounts.GroupURI readers = Accounts.getGroupURI(zaid);
			readers.getQueryString().setCriteria(new Criteria("group", "group_type", Criteria.Comparator.EQUALS, 2));
			Group[] found = readers.GETS();
			assertEquals(1, found.length);
			assertEquals("readers", found[0].getGroupName());
			assertEquals(zaid, found[0].getParent().getZaid());
			assertEquals(2, Accounts.getGroupURI(zaid).GETS().length);

			Accounts.getGroupURI(zaid, "2").PUT(Group.newBuilder().setGroupName("writers").build());
			assertEquals("writers", Accounts.getGroupURI(zaid, "2").GET().getGroupName());
			assertEquals("admins", Accounts.getGroupURI(zaid, "1").GET().getGroupName());

			Accounts.getGroupURI(zaid, "1").DELETE();
			assertNull(Accounts.getGroupURI(zaid, "1").GET());
			assertEquals(1, Accounts.getGroupURI(zaid).GETS().length);
		} finally {
			Accounts.getAccountURI(zaid).DELETE();
		}
		// the account's groups went with it
		assertNull(Accounts.getGroupURI(zaid, "2").GET());
	}

	@Test
	void writesUnderAMissingParentOrToAnUnknownResourceAreRefused() {
		// the group takes its account's key from the account's row, which is not there
		ResourceException noAccount = assertThrows(ResourceException.class, () -> Accounts.getGroupURI("no-such-account").POST(Group.newBuilder().setZgid("9").build()));
		assertEquals(ResourceErrorCode.Z103, noAccount.getErrorCodeObj());

		ResourceException unknown = assertThrows(ResourceException.class, () -> URI.getInstance(Accounts.CONTEXT, "nosuchresource/1").DELETE());
		assertEquals(ResourceErrorCode.R101, unknown.getErrorCodeObj());
	}
}
