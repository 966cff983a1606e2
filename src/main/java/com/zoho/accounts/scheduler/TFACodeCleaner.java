/*
 * Scheduled cleanup that removes expired two-factor data in two passes: user verification codes
 * created at or before a cutoff, then unverified user secret keys created at or before a cutoff.
 * run derives the cutoff from the configured token validity and calls the two static cleaners in
 * sequence. Each cleaner pages through a query joining account, user and the target table in
 * blocks of 10000 and groups the matching values per account. It then issues one DELETE per
 * account through a resource URI keyed by that account's ZAID. Neither cleaner rethrows, so a
 * failure in the first pass is logged and the second pass still runs.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.data.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class TFACodeCleaner extends SchedulerSetUp
{
	/**
	 * Named after TicketCleanerJob rather than this class, so this job's records appear under that
	 * logger name.
	 */
	public static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(com.zoho.accounts.scheduler.TicketCleanerJob.class.getName());

	/**
	 * Deletes every verification code whose CREATED_TIME is at or before toBeDeletedTime, walking
	 * account, user and code rows from each fetched page.
	 */
	public static void clearVerificationCodes(long toBeDeletedTime) {
		String tableName = Accounts.RESOURCE.USERVERIFICATIONCODE.sqlname();
		com.adventnet.ds.query.Criteria ccMain = new Criteria(Column.getColumn(tableName, Accounts.RESOURCE.USERVERIFICATIONCODE.CREATED_TIME.column().toUpperCase()), toBeDeletedTime, com.zoho.resource.Criteria.Comparator.LESS_EQUALS.getOperatorType());
		List<String> tables = new ArrayList<String>(3);
		tables.add(Accounts.RESOURCE.ACCOUNT.sqlname());
		tables.add(Accounts.RESOURCE.USER.sqlname());
		tables.add(tableName);
		// Paging state: the first page passes Range(0, 10000) and each further page shifts both
		// values by count.
		int count = 10000;
		int sno = 0;
		int eno = count;
		try {
			SelectQuery query = QueryConstructor.get(tables, ccMain);
			while (true)
			{
				query.setRange(new Range(sno, eno));
				DataObject dataObject = DBUtil.getDataObjectForScheduler(query);
				if (dataObject != null && !dataObject.isEmpty()) {
					// Counts only verification-code rows in this page, and this count alone
					// decides whether another page is fetched.
					int noOfRows = dataObject.size(Accounts.RESOURCE.USERVERIFICATIONCODE.sqlname());
					if (dataObject != null && !dataObject.isEmpty()) {
						Iterator<Row> accountrows = dataObject.getRows(Accounts.RESOURCE.ACCOUNT.sqlname());
						while (accountrows.hasNext()) {
							Row accountRow = accountrows.next();
							// Users are read through their relation to the current account, and
							// codes through their user, so only codes reachable from an account
							// row are collected.
							Iterator<Row> userRows = dataObject.getRows(Accounts.RESOURCE.USER.sqlname(), accountRow);
							List<String> verificationcodes = new ArrayList<>();
							while (userRows.hasNext()) {
								Row userRow = userRows.next();
								Iterator<Row> userVerificationCodeRow = dataObject.getRows(Accounts.RESOURCE.USERVERIFICATIONCODE.sqlname(), userRow);
								while (userVerificationCodeRow.hasNext()) {
									Row row = userVerificationCodeRow.next();
									verificationcodes.add((String)row.get(Accounts.RESOURCE.USERVERIFICATIONCODE.VCID.column()));
								}
							}
							// Accounts whose users have no matching codes send no DELETE.
							if(!verificationcodes.isEmpty()) {
								Object zaid = accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column());
								com.zoho.resource.URI uri = Accounts.getUserVerificationCodeURI(zaid,"_@DOUBLE_SLASH@");
								// The delete is scoped to this account's URI and limited by an IN
								// filter over the VCIDs gathered from all of its users.
								uri.getQueryString().setCriteria(new com.zoho.resource.Criteria(Accounts.RESOURCE.USERVERIFICATIONCODE.VCID, com.zoho.resource.Criteria.Comparator.IN, verificationcodes));
								uri.DELETE();
							}
						}
					}
					// A full page of 10000 code rows fetches the next page (sno 10000, eno 20000).
					// A shorter page, for example 420 rows, ends the loop.
					if (noOfRows >= count) {
						sno = sno + count;
						eno = sno + count;
						continue;
					}
					break;
				}
				// A null or empty result means nothing more matched, which stops paging.
				break;
			}
		}
		catch (Exception ex) {
			// Errors from the query or any DELETE end this pass. They are logged, not thrown.
			LOGGER.log(Level.SEVERE, "Exception in cleaning UserVerificationCodes :: {0}", ex);
		}
	}

	/**
	 * Deletes secret keys that are still unverified and were created at or before toBeDeletedTime,
	 * using the same paging and per-account grouping as clearVerificationCodes.
	 */
	public static void clearUnverifiedUserSecretKeys(long toBeDeletedTime) {
		String tablename = Accounts.RESOURCE.USERSECRETKEY.sqlname();
		// Both conditions must hold, so verified keys are kept regardless of age.
		Criteria criteria = new Criteria(Column.getColumn(tablename, Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED.column().toUpperCase()),Boolean.valueOf(false), com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType(), false).and(new Criteria(Column.getColumn(tablename, Accounts.RESOURCE.USERSECRETKEY.CREATED_TIME.column().toUpperCase()),toBeDeletedTime, com.zoho.resource.Criteria.Comparator.LESS_EQUALS.getOperatorType()));
		List<String> tables = new ArrayList<>(3);
		tables.add(tablename);
		tables.add(Accounts.RESOURCE.ACCOUNT.sqlname());
		tables.add(Accounts.RESOURCE.USER.sqlname());

		int count = 10000;
		int sno = 0;
		int eno = count;
		try {
			SelectQuery query = QueryConstructor.get(tables, criteria);
			while (true) {
				query.setRange(new Range(sno, eno));
				DataObject dobj = DBUtil.getDataObjectForScheduler(query);
				if (dobj != null && !dobj.isEmpty()) {
					int noOfRows = dobj.size(Accounts.RESOURCE.USERSECRETKEY.sqlname());
					if (dobj != null && !dobj.isEmpty()) {
						Iterator<Row> accountrows = dobj.getRows(Accounts.RESOURCE.ACCOUNT.sqlname());
						while (accountrows.hasNext()) {							
							Row accountRow = accountrows.next();
							Iterator<Row> userRows = dobj.getRows(Accounts.RESOURCE.USER.sqlname(), accountRow);
							// ZAID is read once per account and selects the URI used for that
							// account's delete.
							Object zaid = accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column());
							List<String> secretKeys = new ArrayList<>();
							while (userRows.hasNext()) {
								Row userRow = userRows.next();
								Iterator<Row> userSecretKeyRow = dobj.getRows(Accounts.RESOURCE.USERSECRETKEY.sqlname(), userRow);
								while (userSecretKeyRow.hasNext()) {
									Row row = userSecretKeyRow.next();
									// The key values themselves are collected and later matched
									// with IN on SECRET_KEY.
									secretKeys.add((String)row.get(Accounts.RESOURCE.USERSECRETKEY.SECRET_KEY.column()));
								}
							}
							if(!secretKeys.isEmpty()) {
								com.zoho.resource.URI uri = Accounts.getUserSecretKeyURI(zaid,"_@DOUBLE_SLASH@");
								uri.getQueryString().setCriteria(new com.zoho.resource.Criteria(Accounts.RESOURCE.USERSECRETKEY.SECRET_KEY, com.zoho.resource.Criteria.Comparator.IN, secretKeys));
								uri.DELETE();
							}
						}
					}
					if (noOfRows >= count) {
						sno = sno + count;
						eno = sno + count;
						continue;
					}
					break;
				}
				break;
			}
			
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in cleaning UserSecretKeys :: {0}", ex);
		}
	}

	@Override
	public void run(long scheduleId) throws Exception {

		// Validity is configured in minutes and converted to milliseconds, e.g. 10 gives 600000
		// ms.
		long expirationTime = (AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()) * 60 * 1000l;

		long deleteDataFromTime = System.currentTimeMillis() - expirationTime;

		LOGGER.log(Level.INFO,"@@@@ Job :: clearing VerificationCodes started time :: scheduleId - {0}, VerificationCodes:Datas deleted from {1} to {2}", new Object[] {scheduleId,deleteDataFromTime,System.currentTimeMillis()});
		clearVerificationCodes(deleteDataFromTime);
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing VerificationCodes Complete :: scheduleId - {0}", scheduleId);

		// The cutoff is recomputed after the first pass, so it reflects the time the second pass
		// starts.
		deleteDataFromTime = System.currentTimeMillis() - expirationTime;
		LOGGER.log(Level.INFO,"@@@@ Job :: clearing UnVerifiedUserSecretKeys started time :: scheduleId - {0}, UserSecretKeys:Datas deleted from {1} to {2}", new Object[] {scheduleId,deleteDataFromTime,System.currentTimeMillis()});
		clearUnverifiedUserSecretKeys(deleteDataFromTime);
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing UnVerifiedUserSecretKeys Complete :: scheduleId - {0}", scheduleId);
	}

}
