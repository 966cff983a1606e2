/*
 * Checks that TFACodeCleaner deletes expired verification codes and keeps fresh ones, in two ways.
 * Each test seeds a new user with an "old" code created an hour ago and a "new" one created now.
 * The first test runs the cleaner directly from a TaskEngine_Task row through SchedulerSetUp. The
 * second loads the accounts schedule file, keeps only the cleaner's rows with a shortened period,
 * and hands them to the Scheduler, then polls. Both expect codesLeft to hold only the "new" vcid.
 */
package com.zoho.accounts.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.DataSourceBean;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.TaskContext;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.handler.ZIDGenerationHandler;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.onpremise.AccountsService;
import com.zoho.accounts.onpremise.OnPremiseAccountsSetup;

/** The cleaner run as the task engine runs it: SchedulerSetUp loads the class its task row names. */
class TFACodeCleanerTest {

	@BeforeAll
	static void startAccountsServer() throws Exception {
		System.setProperty("accounts.setup.class", OnPremiseAccountsSetup.class.getName());
		System.setProperty("server.home", new File(".").getCanonicalPath());
		Starter.main(new String[] { AccountsService.class.getName() });
	}

	@Test
	void taskRowRunsTheCleanerWhichDeletesOnlyExpiredVerificationCodes() throws Exception {
		String zuid = addOldAndNewCodes();

		WritableDataObject taskInput = new WritableDataObject();
		Row task = new Row("TaskEngine_Task");
		task.set("CLASS_NAME", TFACodeCleaner.class.getName());
		taskInput.addRow(task);
		new SchedulerSetUp().executeTask(new TaskContext(1L, taskInput));

		assertEquals(Collections.singletonList("new" + zuid), codesLeft(zuid));
	}

	/** The task engine runs the cleaner that the accounts schedule data names at its period (here cut to a second). */
	@Test
	void taskEngineRunsTheScheduledCleaner() throws Exception {
		String zuid = addOldAndNewCodes();
		// Reads every TaskEngine_Task row from the schedules file, so this test runs the cleaner
		// with the schedule data that is actually configured, apart from the period.
		Iterator<?> rows = Xml2DoConverter.transform(new File("conf/Accounts/schedules.xml").toURI().toURL(), false).getRows("TaskEngine_Task");
		WritableDataObject schedule = new WritableDataObject();
		while (rows.hasNext()) {
			Row task = (Row) rows.next();
			// Only the cleaner's rows are kept. If the file names no such class, the schedule is
			// empty, the poll below times out and the assertion fails.
			if (TFACodeCleaner.class.getName().equals(task.get("CLASS_NAME"))) {
				task.set("TIME_PERIOD", "1");
				schedule.addRow(task);
			}
		}
		Scheduler.schedule(schedule);

		// Polls for up to 50 × 200 ms = 10 s, and stops early once at most one of the two codes is
		// left.
		for (int i = 0; i < 50 && codesLeft(zuid).size() > 1; i++) {
			Thread.sleep(200);
		}
		assertEquals(Collections.singletonList("new" + zuid), codesLeft(zuid));
	}

	/** The account and user are written with the ids they are given (no id is generated), as install data is. */
	private static String addOldAndNewCodes() throws Exception {
		// The suspension is undone in finally, so a failing POST still leaves id generation
		// switched back on for later tests.
		ZIDGenerationHandler.setSuspension(true);
		try {
			return addCodes();
		} finally {
			ZIDGenerationHandler.setSuspension(false);
		}
	}

	private static String addCodes() throws Exception {
		String zaid = String.valueOf(System.currentTimeMillis());
		String zuid = String.valueOf(System.nanoTime() % 1000000000L);
		Accounts.getAccountURI(zaid).POST(AccountsProto.Account.newBuilder().setZaid(zaid).build());
		Accounts.getUserURI(zaid, zuid).POST(AccountsProto.Account.User.newBuilder().setZuid(zuid).build());
		long now = System.currentTimeMillis();
		// Created 60 × 60 × 1000 = 3,600,000 ms (one hour) ago, so the cleaner should treat it as
		// expired, while the "new" code made at now is kept.
		Accounts.getUserVerificationCodeURI(zaid, zuid).POST(AccountsProto.Account.User.UserVerificationCode.newBuilder()
			.setVcid("old" + zuid).setVerificationCode("111111").setCreatedTime(now - 60 * 60 * 1000L).build());
		Accounts.getUserVerificationCodeURI(zaid, zuid).POST(AccountsProto.Account.User.UserVerificationCode.newBuilder()
			.setVcid("new" + zuid).setVerificationCode("222222").setCreatedTime(now).build());
		return zuid;
	}

	/**
	 * Looks up only this user's two vcids, so codes from other runs are ignored. It returns the
	 * ones still stored, and an empty list if both are gone.
	 */
	private static List<String> codesLeft(String zuid) throws Exception {
		String table = Accounts.RESOURCE.USERVERIFICATIONCODE.sqlname();
		String vcid = Accounts.RESOURCE.USERVERIFICATIONCODE.VCID.column().toUpperCase();
		List<String> left = new ArrayList<>();
		try (Connection con = new DataSourceBean().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT " + vcid + " FROM " + table + " WHERE " + vcid + " IN (?, ?)")) {
			ps.setString(1, "old" + zuid);
			ps.setString(2, "new" + zuid);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					left.add(rs.getString(1));
				}
			}
		}
		return left;
	}
}
