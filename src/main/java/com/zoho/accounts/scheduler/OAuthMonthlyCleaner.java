/*
 * Scheduled job that deletes inactive OAuth refresh tokens and API tokens created more than ten
 * minutes before the run. run calls the refresh-token cleaner and then the API-token cleaner, each
 * in its own try block, and any failure is logged and mailed to the configured alert address. Each
 * cleaner reads a join of its token table with the client table in windows of up to 1000 rows. It
 * collects token-to-client-ID pairs into maps of at most 300 entries and deletes each token
 * through its resource URI. Only deletes that report success are counted.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.mail.SendMail;
import com.zoho.data.DBUtil;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuthMonthlyCleaner extends SchedulerSetUp {

    private static final Logger LOGGER = Logger.getLogger(OAuthMonthlyCleaner.class.getName());

	@Override
	public void run(long id) throws Exception {
		LOGGER.log(Level.INFO, "@@@@OAuthMonthlyCleaner: Scheduler started. Id - {0}, Current time - {1}", new Object[]{id, new Date()});
		try {
			// The offset is 10 × 60 × 1000 = 600000 ms, so tokens created within the last ten
			// minutes are left alone.
			long setOffTime = 10L * 60 * 1000;
			int count = cleanInactiveRefreshTokens(setOffTime);
			LOGGER.log(Level.INFO, "@@@@OAuthMonthlyCleaner: cleanInactiveRefreshTokens Scheduler finished. Id - {0}, Current time - {1},  completed - {2}", new Object[]{id, new Date(),count});
		}
		catch(Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@OAuthMonthlyCleaner: cleanInactiveRefreshTokens Scheduler exception. Id - {0}, Current time - {1}, Exception - {2}", new Object[]{id, new Date(), ex});
			// The mail body is only the exception message, and the subject adds the domain taken
			// from the IAM URL.
			String subject = "Exception at InactiveOAuthTokenCleaner scheduler ("+IAMUtil.getDomain(Util.getIAMURL())+")";
			SendMail.sendMAIL((String) AccountsConfiguration.MAIL_SMTP_FROM.getValue(), (String) AccountsConfiguration.ALERT_PICKER.getValue(), subject, ex.getMessage());
		}
		// Runs even when the refresh-token pass threw, because that exception was caught above.
		try {
			long setOffTime = 10L * 60 * 1000;
			int count = cleanInactiveApiTokens(setOffTime);
			LOGGER.log(Level.INFO, "@@@@OAuthMonthlyCleaner: cleanInactiveApiTokens Scheduler finished. Id - {0}, Current time - {1},  completed - {2}", new Object[]{id, new Date(),count});
		}
		catch(Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@OAuthMonthlyCleaner: cleanInactiveApiTokens Scheduler exception. Id - {0}, Current time - {1}, Exception - {2}", new Object[]{id, new Date(), ex});
			String subject = "Exception at InactiveApiTokenCleaner scheduler ("+IAMUtil.getDomain(Util.getIAMURL())+")";
			SendMail.sendMAIL((String) AccountsConfiguration.MAIL_SMTP_FROM.getValue(), (String) AccountsConfiguration.ALERT_PICKER.getValue(), subject, ex.getMessage());
		}
	}


	/**
	 * Returns the number of refresh tokens whose DELETE succeeded. A ResourceException from a
	 * delete ends the whole pass and reaches run's catch block.
	 */
	private int cleanInactiveRefreshTokens(long setOffTime) throws Exception{
		int limit = 1000;
		int count = 0;
		int start = 0;
		int end = limit;

    	// The cutoff is fixed once, so every page in this pass uses the same time bound.
    	long currentTime = System.currentTimeMillis() - setOffTime;
    	//Select Query
		List<String> selectTableNames = new ArrayList<String>();
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.sqlname());
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname());
		String processtable = OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.sqlname();
		// Matches only rows whose IS_ACTIVE equals 4 and whose CREATED_TIME is earlier than the
		// cutoff.
		Criteria cr1 = new Criteria(
				Column.getColumn(processtable, OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.IS_ACTIVE.column()),
				4,
				com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType());
		Criteria cr2 = cr1.and(new Criteria(
				Column.getColumn(processtable, OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.CREATED_TIME.column()),
				currentTime,
				com.zoho.resource.Criteria.Comparator.LESS_THAN.getOperatorType()));

		// Both tables are joined so each token row has a client row to read the client ID from.
		SelectQuery selectQuery = QueryConstructor.get(selectTableNames, cr2);

		while(true) {
			selectQuery.setRange(new Range(start, end));

			DataObject dataObject = DBUtil.getDataObjectForScheduler(selectQuery);
			// A null or empty window means no matching rows are left, and the running total is
			// returned.
			if(dataObject == null || dataObject.isEmpty()) return count;

			Iterator<Row> rows = dataObject.getRows(processtable);
			Map<String, String> tokens = new HashMap<String, String>();
			int size = dataObject.size(processtable);
			int deletedCount = 0;

			while(rows.hasNext()) {
				Row row = rows.next();
				// Looks up the client row that dataObject links to this token row.
				Row oauthclient = dataObject.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);
				// The map is keyed by token, so a repeated token value is deleted once with the
				// last client ID seen for it.
				tokens.put((String) row.get(OAuthResource.RESOURCE.OAUTHREFRESHTOKEN.REFRESH_TOKEN.column()), (String) oauthclient.get(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_ID.column()));
				// Tokens are deleted in batches of 300, and a fresh map starts each batch.
				if(tokens.size() == 300) {
					deletedCount += deleteInactiveRefreshToken(tokens);
					tokens = new HashMap<String, String>();
				}
			}
			// Deletes the last partial batch, for example the final 100 of 700 rows.
			if(!tokens.isEmpty()) {
				deletedCount += deleteInactiveRefreshToken(tokens);
			}

			count += deletedCount;
			// A window shorter than 1000 rows is the last page.
			if(size < limit) break;
			// Deleted rows no longer match the query, so only the rows left behind are skipped. If
			// 1000 rows come back and 950 are deleted, the next window is start 50, end 1050.
			start += (limit - deletedCount);
			end = start + limit;
		}
		
		return count;
	}

	/**
	 * Resolves the OAuth group from each client ID and calls DELETE on that token's URI. A null
	 * map yields 0.
	 */
	private static int deleteInactiveRefreshToken(Map<String, String> tokens) throws ResourceException {
		int deletedcc = 0; 
		if (tokens != null) 
		{
			for(String refreshtoken : tokens.keySet()) {
				String clientID = tokens.get(refreshtoken);
				// A false result is just not counted, so the caller's paging offset moves past
				// that token.
				if (OAuthResource.getOAuthRefreshTokenURI( OAuth2Util.getOAuthGroupForClientID(clientID), clientID, refreshtoken).DELETE()) {
					deletedcc++;
				}
			}
		}
		return deletedcc;
	}


	/**
	 * Same paging and batching as the refresh-token cleaner, but it reads the API token table. It
	 * matches IS_ACTIVE equal to 2 and keys each batch by API_KEY.
	 */
	private int cleanInactiveApiTokens(long setOffTime) throws Exception{
		int limit = 1000;
		int count = 0;
		int start = 0;
		int end = limit;

    	long currentTime = System.currentTimeMillis() - setOffTime;
    	//Select Query
		List<String> selectTableNames = new ArrayList<String>();
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHAPITOKEN.sqlname());
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname());
		String processtable = OAuthResource.RESOURCE.OAUTHAPITOKEN.sqlname();
		Criteria cr1 = new Criteria(
				Column.getColumn(processtable, OAuthResource.RESOURCE.OAUTHAPITOKEN.IS_ACTIVE.column()),
				2,
				com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType());
		Criteria cr2 = cr1.and(new Criteria(
				Column.getColumn(processtable, OAuthResource.RESOURCE.OAUTHAPITOKEN.CREATED_TIME.column()),
				currentTime,
				com.zoho.resource.Criteria.Comparator.LESS_THAN.getOperatorType()));

		SelectQuery selectQuery = QueryConstructor.get(selectTableNames, cr2);

		while(true) {
			selectQuery.setRange(new Range(start, end));

			DataObject dataObject = DBUtil.getDataObjectForScheduler(selectQuery);
			if(dataObject == null || dataObject.isEmpty()) return count;

			Iterator<Row> rows = dataObject.getRows(processtable);
			Map<String, String> tokens = new HashMap<String, String>();
			int size = dataObject.size(processtable);
			int deletedCount = 0;

			while(rows.hasNext()) {
				Row row = rows.next();
				Row oauthclient = dataObject.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);
				tokens.put((String) row.get(OAuthResource.RESOURCE.OAUTHAPITOKEN.API_KEY.column()), (String) oauthclient.get(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_ID.column()));
				if(tokens.size() == 300) {
					deletedCount += deleteInactiveApiToken(tokens);
					tokens = new HashMap<String, String>();
				}
			}
			if(!tokens.isEmpty()) {
				deletedCount += deleteInactiveApiToken(tokens);
			}

			count += deletedCount;
			if(size < limit) break;
			// With 1000 rows read and 990 deleted, the next window is start 10, end 1010.
			start += (limit - deletedCount);
			end = start + limit;
		}
		
		return count;
	}

	/**
	 * Counts only API tokens whose DELETE returned true. A ResourceException stops the loop and
	 * propagates to cleanInactiveApiTokens.
	 */
	private static int deleteInactiveApiToken(Map<String, String> tokens) throws ResourceException {
		int deletedcc = 0; 
		if (tokens != null) 
		{
			for(String apitoken : tokens.keySet()) {
				String clientID = tokens.get(apitoken);
				if (OAuthResource.getOAuthApiTokenURI( OAuth2Util.getOAuthGroupForClientID(clientID), clientID, apitoken).DELETE()) {
					deletedcc++;
				}
			}
		}
		return deletedcc;
	}

}
