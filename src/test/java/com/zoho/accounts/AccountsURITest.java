/*
 * Tests of the accounts resource URIs against a started accounts web application. They write a
 * user through its URI and read it back, parse a URI string back into its resource type,
 * identifier and criteria, and convert the ticket expiry to milliseconds. Id generation is
 * suspended around each test, so accounts and users are stored under the ids the test gives them.
 */
package com.zoho.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.ResourceProto.ResourceMetaData;
import com.zoho.resource.URI;

class AccountsURITest {

	@org.junit.jupiter.api.BeforeAll
	static void loadTheAccountsConfiguration() throws Exception {
		// Runs once before any test of the class; a BeforeAll method must be static, and every URI
		// and metadata lookup below runs after it.
		com.zoho.accounts.onpremise.IAMServletsWebAppTest.start();
	}

	/** The accounts and users are written with the ids they are given, as install data is (no id is generated). */
	@org.junit.jupiter.api.BeforeEach
	void keepGivenIds() {
		// Suspension is switched on before every test, not once, because the AfterEach method
		// below switches it off again.
		com.zoho.accounts.handler.ZIDGenerationHandler.setSuspension(true);
	}

	@org.junit.jupiter.api.AfterEach
	void generateIdsAgain() {
		// Restores id generation after each test, so code that runs later in the same JVM gets
		// generated ids again.
		com.zoho.accounts.handler.ZIDGenerationHandler.setSuspension(false);
	}

	/** The round trip runs through the local storage transferer, once that is in the build. */
	static boolean localStorageInBuild() {
		// Looking the class up by name through reflection lets this test class compile and run
		// without it; when it is absent, EnabledIf skips the round-trip test instead of failing
		// it.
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
		// The current time in milliseconds gives a zaid that an earlier run has most likely not
		// used; the account is deleted again at the end of the test.
		String zaid = String.valueOf(System.currentTimeMillis());
		Accounts.getAccountURI(zaid).POST(AccountsProto.Account.newBuilder().setZaid(zaid).build());
		Accounts.UserURI uri = Accounts.getUserURI(zaid, 2002L);
		uri.POST(AccountsProto.Account.User.newBuilder().setZuid("2002").setFirstName("Ada").build());
		AccountsProto.Account.User back = Accounts.getUserURI(zaid, 2002L).GET();
		assertEquals("Ada", back.getFirstName());
		assertEquals("2002", Accounts.getUserURI(zaid, 2002L).getZuid());
		Accounts.getAccountURI(zaid).DELETE();
	}

	/** The 30-day ticket expiry in milliseconds, which an int cannot hold. */
	@Test
	void ticketExpiryDaysInMilliseconds() {
		// The long literal makes the product a long: for 30 days that is 30 × 86,400,000 =
		// 2,592,000,000 ms, above Integer.MAX_VALUE of 2,147,483,647.
		assertEquals(AccountsConfiguration.TICKET_EXPIRY_DAYS.toIntValue() * 86400000L, AccountsConfiguration.TICKET_EXPIRY_DAYS.daysToMillSeconds());
	}

	@Test
	void uriAndTableColumnsNameTheRegisteredResourceAndItsAttributes() {
		Accounts.UserEmailURI uri = Accounts.getUserEmailURI("1001", "2002");
		uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, true));
		// The URI, with the criteria set on its query string, is turned into a string and parsed
		// back; the asserts below check what survives that round trip.
		URI back = URI.getInstance(Accounts.CONTEXT, uri.toURIString(false, true));

		assertEquals("2002", back.getIdentifier("user"));
		ResourceMetaData rmd = ResourceMetaDataUtil.getInstance(back.getResourceType());
		assertEquals("IAMUserEmail", rmd.getTableName());
		assertEquals("User", rmd.getParentResourceName());
		Criteria c = back.getQueryString().getCriteria();
		assertEquals(Boolean.TRUE, c.getValue());
		// The criteria's attribute name must be a field of the UserEmail message, which ties the
		// resource column constant to the proto descriptor.
		assertNotNull(AccountsProto.Account.User.UserEmail.getDescriptor().findFieldByName(c.getAttr()));
		assertTrue(Accounts.getTokenPairAuthTokenURI("1001", "2002", "_@DOUBLE_SLASH@", "t").getType().isJoin());
	}
}
