/*
 * Exercises the local transferer end to end through the Accounts URIs against a local database.
 * Each test creates an account under a zaid made unique by System.nanoTime and writes groups and
 * members beneath it. It then deletes the account in a finally block, so its rows do not carry
 * over into later runs. The accounts configuration is loaded once for the class, and id generation
 * is suspended around each test so the zgid values set in the builders are the ones stored and
 * looked up. One test also reads handler definitions from a temporary conf directory before
 * reinitializing the service.
 */
package com.zoho.resource.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.Group;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.URI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Resources written through their URIs are stored in the local MariaDB and read back by the local transferer. */
class LocalTransfererTest {

	@org.junit.jupiter.api.BeforeAll
	static void loadTheAccountsConfiguration() throws Exception {
		com.zoho.accounts.onpremise.IAMServletsWebAppTest.start();
	}

	/** The accounts and users are written with the ids they are given, as install data is (no id is generated). */
	@org.junit.jupiter.api.BeforeEach
	void keepGivenIds() {
		com.zoho.accounts.handler.ZIDGenerationHandler.setSuspension(true);
	}

	@org.junit.jupiter.api.AfterEach
	void generateIdsAgain() {
		// The suspension is static state of the JVM, so it is lifted after each test to leave
		// later tests and classes with generated ids.
		com.zoho.accounts.handler.ZIDGenerationHandler.setSuspension(false);
	}

	@Test
	void groupsAreStoredFoundByCriteriaChangedAndDeleted() throws Exception {
		String zaid = "lt" + System.nanoTime();
		Accounts.getAccountURI(zaid).POST(Account.newBuilder().setZaid(zaid).setAccountName("Acme").build());
		try {
			assertEquals("Acme", Accounts.getAccountURI(zaid).GET().getAccountName());
			// POST answers the URI of the stored resource, as callers read its identifier or GET it
			Accounts.GroupURI admins = Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("1").setGroupName("admins").setGroupType(1).build());
			// getResourceInstance is the identifier part of the answered URI, here the zgid "1"
			// given in the builder.
			assertEquals("1", admins.getResourceInstance());
			assertEquals("admins", admins.GET().getGroupName());
			Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("2").setGroupName("readers").setGroupType(2).build());

			Accounts.GroupURI readers = Accounts.getGroupURI(zaid);
			// The criterion names the resource "group" and its column group_type; of the groups
			// typed 1 and 2, only readers matches.
			readers.getQueryString().setCriteria(new Criteria("group", "group_type", Criteria.Comparator.EQUALS, 2));
			Group[] found = readers.GETS();
			assertEquals(1, found.length);
			assertEquals("readers", found[0].getGroupName());
			// Each group found carries its parent account, whose zaid is the one the URI was built
			// from.
			assertEquals(zaid, found[0].getParent().getZaid());
			// A fresh URI is taken because readers now holds a criterion; with none, both groups
			// come back.
			assertEquals(2, Accounts.getGroupURI(zaid).GETS().length);

			// a value is compared as it is, quotes and all
			Accounts.GroupURI quoted = Accounts.getGroupURI(zaid);
			// Neither group bears this exact text as its name, so zero rows shows the whole text,
			// escaped quote included, was matched as one value.
			quoted.getQueryString().setCriteria(new Criteria("group", "group_name", Criteria.Comparator.EQUALS, "x\\' OR '1'='1"));
			assertEquals(0, quoted.GETS().length);

			// PUT addresses one group by its instance id; the next two asserts check that the
			// change landed on group 2 and not on group 1.
			Accounts.getGroupURI(zaid, "2").PUT(Group.newBuilder().setGroupName("writers").build());
			assertEquals("writers", Accounts.getGroupURI(zaid, "2").GET().getGroupName());
			assertEquals("admins", Accounts.getGroupURI(zaid, "1").GET().getGroupName());

			Accounts.getGroupURI(zaid, "1").DELETE();
			// GET of a deleted instance answers null rather than throwing.
			assertNull(Accounts.getGroupURI(zaid, "1").GET());
			// Of the two groups only group 2 is left.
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

		// Both the URI build and the DELETE sit inside the lambda, so the R101 may come from
		// either step.
		ResourceException unknown = assertThrows(ResourceException.class, () -> URI.getInstance(Accounts.CONTEXT, "nosuchresource/1").DELETE());
		assertEquals(ResourceErrorCode.R101, unknown.getErrorCodeObj());
	}

	@Test
	void subResourcesComeNestedAndAPageCountsTheirParents() throws Exception {
		String zaid = "ls" + System.nanoTime();
		Accounts.getAccountURI(zaid).POST(Account.newBuilder().setZaid(zaid).build());
		try {
			// Group g gets members u1 to ug, so groups 1, 2 and 3 hold 1, 2 and 3 members: 3
			// groups and 1+2+3 = 6 members in all.
			for (int g = 1; g <= 3; g++) {
				Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("" + g).setGroupName("g" + g).build());
				for (int m = 1; m <= g; m++) {
					Accounts.getGroupMemberURI(zaid, "" + g).POST(Group.GroupMember.newBuilder().setZuid("u" + m).setType(1).build());
				}
			}
			assertEquals(3, Accounts.getGroupURI(zaid).COUNT());
			// With an empty group instance the member URI spans every group of the account, so the
			// count is all 6 members.
			assertEquals(6, Accounts.getGroupMemberURI(zaid, "").COUNT());
			Accounts.GroupURI withMembers = Accounts.getGroupURI(zaid, "3");
			// addSubResource has GET return the group with its GroupMember entries nested inside,
			// so group 3 reports its 3 members.
			withMembers.addSubResource("GroupMember");
			assertEquals(3, withMembers.GET().getGroupMemberCount());

			Accounts.GroupURI page = Accounts.getGroupURI(zaid);
			page.addSubResource("GroupMember");
			// The limit pages the groups and leaves the nested members whole: two groups come
			// back, each with all of its members.
			page.getQueryString().setLimit(1, 2);
			Group[] groups = page.GETS();
			assertEquals(2, groups.length);
			for (Group g : groups) {
				// As group g holds g members, its zgid read as a number equals its nested member
				// count, whichever two groups the page holds.
				assertEquals(Integer.parseInt(g.getZgid()), g.getGroupMemberCount());
			}
		} finally {
			Accounts.getAccountURI(zaid).DELETE();
		}
	}

	@Test
	void defaultCriteriaLimitCollectionsUnlessTheQueryNamesTheirColumns() throws Exception {
		String zaid = "ld" + System.nanoTime();
		Accounts.getAccountURI(zaid).POST(Account.newBuilder().setZaid(zaid).build());
		RESTProperties rp = RESTProperties.getInstance(Accounts.CONTEXT);
		// The default criterion is written against the table column IAMGroup.IS_ACTIVE and set on
		// the shared RESTProperties instance, so the finally block must clear it.
		rp.setResourceProperty("default.criteria.group", "IAMGroup.IS_ACTIVE = true");
		try {
			Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("1").setGroupName("on").setIsActive(true).build());
			Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("2").setGroupName("off").setIsActive(false).build());
			// No criteria are given, so the default applies and only the active group is returned.
			Group[] active = Accounts.getGroupURI(zaid).GETS();
			assertEquals(1, active.length);
			assertEquals("on", active[0].getGroupName());

			Accounts.GroupURI inactive = Accounts.getGroupURI(zaid);
			// Naming is_active in the query's own criteria sets the default aside, so the inactive
			// group is found.
			inactive.getQueryString().setCriteria(new Criteria("group", "is_active", Criteria.Comparator.EQUALS, false));
			assertEquals("off", inactive.GETS()[0].getGroupName());
		} finally {
			// Setting the property to null removes the default before later tests read groups.
			rp.setResourceProperty("default.criteria.group", null);
			Accounts.getAccountURI(zaid).DELETE();
		}
	}

	/**
	 * JUnit creates a fresh temporary directory and injects it into this field before the test
	 * runs.
	 */
	@TempDir
	Path conf;

	@Test
	void handlersOfHandlersYmlRunOnWrites() throws Exception {
		Files.createDirectories(conf.resolve(Accounts.CONTEXT));
		// The YAML names the handler class, then for PRE_ACTION on Group binds POST to
		// upperCaseName and PUT to refuseInactive.
		Files.writeString(conf.resolve(Accounts.CONTEXT).resolve("handlers.yml"), "classes: [" + GroupHandlers.class.getName() + "]\nhandlers:\n  PRE_ACTION:\n    Group:\n      POST: [GroupHandlers.upperCaseName]\n      PUT: [GroupHandlers.refuseInactive]\n");
		String zaid = "lh" + System.nanoTime();
		// conf.dir is set before RESTService.init, so that init reads handlers.yml from the
		// temporary directory.
		System.setProperty("conf.dir", conf.toString());
		try {
			RESTService.init(Accounts.CONTEXT);
			Accounts.getAccountURI(zaid).POST(Account.newBuilder().setZaid(zaid).build());
			Accounts.getGroupURI(zaid).POST(Group.newBuilder().setZgid("3").setGroupName("ops").build());
			// The POST handler ran before the write, so the stored name is upper-cased.
			assertEquals("OPS", Accounts.getGroupURI(zaid, "3").GET().getGroupName());

			ResourceException refused = assertThrows(ResourceException.class, () -> Accounts.getGroupURI(zaid, "3").PUT(Group.newBuilder().setIsActive(false).build()));
			assertEquals(ResourceErrorCode.R105, refused.getErrorCodeObj());
			// The refused PUT left the stored group active.
			assertEquals(true, Accounts.getGroupURI(zaid, "3").GET().getIsActive());
		} finally {
			System.clearProperty("conf.dir");
			// Running init again after clearing conf.dir reloads the handlers without this YAML,
			// so later writes run without them.
			RESTService.init(Accounts.CONTEXT);
			Accounts.getAccountURI(zaid).DELETE();
		}
	}
}
