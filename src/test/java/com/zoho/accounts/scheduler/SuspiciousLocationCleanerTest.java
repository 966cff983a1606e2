/*
 * Starts the on-premise accounts server once, then seeds a fresh account and user with two sign-in
 * locations that each hold one user agent: the "old" one last accessed at time 0 and the "new" one
 * at the current time. The test builds a TaskEngine_Task row that names SuspiciousLocationCleaner
 * and runs it through SchedulerSetUp.executeTask, the same path the task engine takes. It then
 * reads both tables directly over JDBC through column. Id generation is suspended before each test
 * so the POSTs keep the zaid and zuid they are given, and it is switched back on after each test.
 */
package com.zoho.accounts.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.DataSourceBean;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.TaskContext;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.User;
import com.zoho.accounts.AccountsProto.Account.User.UserSigninLocation;
import com.zoho.accounts.handler.ZIDGenerationHandler;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;

/** The cleaner run from its task row: expired user agents go, then the locations left without one. */
class SuspiciousLocationCleanerTest {

	@BeforeAll
	static void startAccountsServer() throws Exception {
		// The properties are set before Starter.main so that the server reads this setup class and
		// home when it boots.
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", new File(".").getCanonicalPath());
		Starter.main(new String[] { AccountsService.class.getName() });
	}

	/** The account and user are written with the ids they are given (no id is generated), as install data is. */
	@BeforeEach
	void keepGivenIds() {
		ZIDGenerationHandler.setSuspension(true);
	}

	@AfterEach
	void generateIdsAgain() {
		ZIDGenerationHandler.setSuspension(false);
	}

	@Test
	void expiredAgentsAndTheLocationsTheyLeaveEmptyAreDeleted() throws Exception {
		// Fresh ids on each run keep rows from earlier runs out of the way; the modulo keeps zuid
		// to at most nine digits, e.g. a nanoTime of 123456789012345 gives 789012345.
		String zaid = String.valueOf(System.currentTimeMillis());
		String zuid = String.valueOf(System.nanoTime() % 1000000000L);
		Accounts.getAccountURI(zaid).POST(com.zoho.accounts.AccountsProto.Account.newBuilder().setZaid(zaid).build());
		Accounts.getUserURI(zaid, zuid).POST(User.newBuilder().setZuid(zuid).build());
		long now = System.currentTimeMillis();
		// The agent ids are handed out in loop order, so the "old" agent gets id and the "new" one
		// gets id + 1. After the loop id has moved on by two, which is why the assertions use id -
		// 2 for the old agent and id - 1 for the new one.
		long id = System.nanoTime();
		for (String location : new String[] { "old" + zuid, "new" + zuid }) {
			Accounts.getUserSigninLocationURI(zaid, zuid).POST(UserSigninLocation.newBuilder().setLocation(location).build());
			// A last access time of 0 is as old as a time can be, so any expiry cutoff counts this
			// agent as expired; the "new" agent at now is inside any cutoff.
			Accounts.getUserSigninUserAgentURI(zaid, zuid, location).POST(UserSigninLocation.UserSigninUserAgent.newBuilder()
				.setUserAgentId(id++).setLastAccessedTime(location.startsWith("old") ? 0L : now).build());
		}

		WritableDataObject taskInput = new WritableDataObject();
		Row task = new Row("TaskEngine_Task");
		task.set("CLASS_NAME", SuspiciousLocationCleaner.class.getName());
		taskInput.addRow(task);
		// Only CLASS_NAME is set on the row, which is what SchedulerSetUp needs to load the
		// cleaner; the 1 is the schedule id of the context.
		new SchedulerSetUp().executeTask(new TaskContext(1L, taskInput));

		// Only "new" survives: "old" lost its only agent, so nothing was left under it.
		assertEquals(List.of("new" + zuid), column(Accounts.RESOURCE.USERSIGNINLOCATION.sqlname(),
			Accounts.RESOURCE.USERSIGNINLOCATION.LOCATION.column().toUpperCase(), "old" + zuid, "new" + zuid));
		assertEquals(List.of(String.valueOf(id - 1)), column(Accounts.RESOURCE.USERSIGNINUSERAGENT.sqlname(),
			Accounts.RESOURCE.USERSIGNINUSERAGENT.USER_AGENT_ID.column().toUpperCase(), String.valueOf(id - 2), String.valueOf(id - 1)));
	}

	/**
	 * Selects only the two given values, so rows written by other tests in the same database don't
	 * count, and returns the ones still present; it returns an empty list when neither remains.
	 * Table and column names are concatenated into the SQL, while the values are bound as
	 * parameters.
	 */
	private static List<String> column(String table, String column, String a, String b) throws Exception {
		List<String> left = new ArrayList<>();
		try (Connection con = new DataSourceBean().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM " + table + " WHERE " + column + " IN (?, ?)")) {
			ps.setString(1, a);
			ps.setString(2, b);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					left.add(rs.getString(1));
				}
			}
		}
		return left;
	}
}
