/*
 * Purges stale sign-in data in two passes run in order. The first removes user agents whose last
 * access is older than the trusted-device validity period; the second removes sign-in locations
 * left without any user agent, so locations emptied by the first pass go in the same run. Each
 * pass reads 1000-row pages of a four-table join, groups rows by account (and, for locations, by
 * user), deletes through the resource URIs, and shifts the next page start back by the number of
 * records deleted. Each pass logs and swallows its own exceptions, so a failure in the first does
 * not stop the second.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.data.DBUtil;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SuspiciousLocationCleaner extends SchedulerSetUp{

	public static final Logger LOGGER = Logger.getLogger(SuspiciousLocationCleaner.class.getName());

	@Override
	public void run(long jobid) throws Exception {
		// One timestamp serves as the cutoff base and is logged in all four messages, so the
		// "ended" logs show the start time, not the finish time.
		long time = System.currentTimeMillis();
		LOGGER.log(Level.INFO,"@@@@ Job :: clearing ExpiredUserAgents started time :: scheduleId - {0}, ExpiredUserAgentsToBeDeletedTime - {1}",new Object[]{jobid,time});
		clearExpiredUserAgents(time);
		LOGGER.log(Level.INFO,"@@@@ Job :: clearing ExpiredUserAgents ended time :: scheduleId - {0}, ExpiredUserAgentsDeletedTime - {1}",new Object[]{jobid,time});
		LOGGER.log(Level.INFO,"@@@@ Job :: clearing ExpiredLocations started time :: scheduleId - {0}, ExpiredLocationsToBeDeletedTime - {1}",new Object[]{jobid,time});
		clearLocations();
		LOGGER.log(Level.INFO,"@@@@ Job :: clearing ExpiredLocations ended time :: scheduleId - {0}, ExpiredLocationsDeletedTime - {1}",new Object[]{jobid,time});
	}

	public static void clearExpiredUserAgents(long time) {
		try {
			List<String> tableNames = new ArrayList<>(4);
			tableNames.add(Accounts.RESOURCE.USERSIGNINUSERAGENT.sqlname());
			tableNames.add(Accounts.RESOURCE.USERSIGNINLOCATION.sqlname());
			tableNames.add(Accounts.RESOURCE.USER.sqlname());
			tableNames.add(Accounts.RESOURCE.ACCOUNT.sqlname());
			// An agent qualifies when its last access is at or before time minus the
			// trusted-device validity.
			Criteria criteria = new Criteria(Column.getColumn(Accounts.RESOURCE.USERSIGNINUSERAGENT.sqlname(), Accounts.RESOURCE.USERSIGNINUSERAGENT.LAST_ACCESSED_TIME.column().toUpperCase()) , time - SigninUtil.getTrustedDeviceValidityTime(),Comparator.LESS_EQUALS.getOperatorType());
			SelectQuery selectQuery = QueryConstructor.get(tableNames, criteria);
			int start = 1;
			int limit = 1000;
			while(true) {
				selectQuery.setRange(new Range(start,limit));
				LOGGER.log(Level.FINE, "Query: {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
				DataObject dO = DBUtil.getDataObjectFromSlaveForSheduler(selectQuery);
				int deletedUserAgentCount = 0;
				if(dO != null && !dO.isEmpty()) {
					Iterator<Row> accountRows = dO.getRows(Accounts.RESOURCE.ACCOUNT.sqlname());
					while(accountRows.hasNext()) {
						Row accountRow = accountRows.next();
						Object zaid = accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column().toUpperCase());
						// getRows with a parent row returns only the child rows joined to that
						// parent, so agent ids are gathered per account across all its users and
						// locations.
						Iterator<Row> userRows = dO.getRows(Accounts.RESOURCE.USER.sqlname(), accountRow);
						List<Object> userAgentIds = new ArrayList<>();
						while(userRows.hasNext()) {
							Row userRow = userRows.next();
							Iterator<Row> locationRows = dO.getRows(Accounts.RESOURCE.USERSIGNINLOCATION.sqlname(), userRow);
							while(locationRows.hasNext()) {
								Row locationRow = locationRows.next();
								Iterator<Row> userSigninUserAgents = dO.getRows(Accounts.RESOURCE.USERSIGNINUSERAGENT.sqlname(), locationRow);
								while(userSigninUserAgents.hasNext()) {
									Row userSiginUserAgent = userSigninUserAgents.next();
									userAgentIds.add(userSiginUserAgent.get(Accounts.RESOURCE.USERSIGNINUSERAGENT.USER_AGENT_ID.column().toUpperCase()));
								}
							}
						}
						// One delete per account removes all its collected agent ids with an IN
						// criteria, with "_@DOUBLE_SLASH@" in the two remaining path arguments.
						URI uri = Accounts.getUserSigninUserAgentURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(new com.zoho.resource.Criteria(Accounts.RESOURCE.USERSIGNINUSERAGENT.USER_AGENT_ID, Comparator.IN, userAgentIds)).build();
						if(uri.DELETE()) {
							if(uri.getDeletedMessages() != null && uri.getDeletedMessages().size() > 0) {
								// Only deletes that report deleted messages count toward the page
								// shift.
								deletedUserAgentCount += uri.getDeletedMessages().size();
							}
						}
					}
					// Deleted rows no longer match, so later rows move up. For example, start 1
					// with 400 of 1000 deleted gives 1 + 1000 - 400 = 601, skipping the 600
					// survivors. The loop ends only when a page comes back empty.
					start = start + limit - deletedUserAgentCount;
				}else {
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting user agents :: {0} ",e);
		}
	}

	public static void clearLocations() {
		try {
			List<String> tableNames = new ArrayList<>(4);
			tableNames.add(Accounts.RESOURCE.USERSIGNINLOCATION.sqlname());
			tableNames.add(Accounts.RESOURCE.USERSIGNINUSERAGENT.sqlname());
			tableNames.add(Accounts.RESOURCE.USER.sqlname());
			tableNames.add(Accounts.RESOURCE.ACCOUNT.sqlname());
			int start = 1;
			int limit = 1000;
			// locations that have no user agent left
			Criteria criteria = new Criteria(Column.getColumn(Accounts.RESOURCE.USERSIGNINUSERAGENT.sqlname(), Accounts.RESOURCE.USERSIGNINUSERAGENT.USER_AGENT_ID.column().toUpperCase()),null,Comparator.EQUALS.getOperatorType());
			SelectQuery selectQuery = QueryConstructor.get(tableNames, new boolean[] {false, true, false, false}, criteria);
			while(true) {
				selectQuery.setRange(new Range(start, limit));
				LOGGER.log(Level.FINE, "Query: {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
				DataObject dO = DBUtil.getDataObjectFromSlaveForSheduler(selectQuery);
				if(dO != null && !dO.isEmpty()) {
					Iterator<Row> accountRows = dO.getRows(Accounts.RESOURCE.ACCOUNT.sqlname());
					// The deletion count is reset for each page and shifts only that page's
					// successor.
					int deletedUserSigninLocations = 0;
					while(accountRows.hasNext()) {
						Row accountRow = accountRows.next();
						Object zaid = accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column().toUpperCase());
						Iterator<Row> userRows = dO.getRows(Accounts.RESOURCE.USER.sqlname(), accountRow);
						while(userRows.hasNext()) {
							// Locations are collected and deleted per user, because the location
							// URI takes both the account and the user id.
							List<Object> userSigninLocations = new ArrayList<>();
							Row userRow = userRows.next();
							Object zuid = userRow.get(Accounts.RESOURCE.USER.ZUID.column().toUpperCase());
							Iterator<Row> locationRows = dO.getRows(Accounts.RESOURCE.USERSIGNINLOCATION.sqlname(), userRow);
							while(locationRows.hasNext()) {
								Row locationRow = locationRows.next();
								userSigninLocations.add(locationRow.get(Accounts.RESOURCE.USERSIGNINLOCATION.LOCATION.column().toUpperCase()));
							}
							URI userSigninLocationURI = Accounts.getUserSigninLocationURI(zaid, zuid).getQueryString().setCriteria(new com.zoho.resource.Criteria(Accounts.RESOURCE.USERSIGNINLOCATION.LOCATION, Comparator.IN, userSigninLocations)).build();
							if(userSigninLocationURI.DELETE()) {
								if(userSigninLocationURI.getDeletedMessages() != null && userSigninLocationURI.getDeletedMessages().size() > 0) {
									deletedUserSigninLocations += userSigninLocationURI.getDeletedMessages().size();
								}
							}
						}
					}
					// The page start shifts the same way as in the user-agent pass.
					start = start + limit - deletedUserSigninLocations;
				}else {
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting locations :: {0} ",e);
		}
	}
}
