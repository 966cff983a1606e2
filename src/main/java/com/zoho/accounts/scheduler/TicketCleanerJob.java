/*
 * Deletes expired rows from the AUTHTOKEN resource, one token type at a time, on a schedule. run
 * works out a cut-off for each type, which is the current time minus that type's validity, and
 * passes it to a per-type method. That method builds a criteria of "token type equals X and
 * created time at or before the cut-off" and hands it to clearTickets. clearTickets pages through
 * the matching tokens together with their ACCOUNT and USER rows, then deletes them per user
 * through the authtoken URI. The methods share no fields, so each type is cleaned on its own, in
 * the order run calls them.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.AuthenticationUtil;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.data.DBUtil;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplies run(long) for SchedulerSetUp; the schedule id it receives is used only in log lines.
 */
public class TicketCleanerJob extends SchedulerSetUp
{
	public static final Logger LOGGER = Logger.getLogger( TicketCleanerJob.class.getName() );
	/**
	 * Matches the literal type "ticket" rather than a TokenType constant. LESS_EQUALS makes the
	 * cut-off inclusive, so a token created exactly at toBeDeletedTime is also removed.
	 */
	public static void clearIAM3Tickets(long toBeDeletedTime)
	{
		String atTableName = Accounts.RESOURCE.AUTHTOKEN.sqlname();
		Criteria c = new Criteria(Column.getColumn(atTableName,
				Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE.column().toUpperCase()), "ticket",
				com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType(), false);
		c = c.and(new Criteria(Column.getColumn(atTableName,
				Accounts.RESOURCE.AUTHTOKEN.CREATED_TIME.column().toUpperCase()), toBeDeletedTime,
				com.zoho.resource.Criteria.Comparator.LESS_EQUALS.getOperatorType(), false));
		clearTickets(c);
	}

	/**
	 * Same shape as clearIAM3Tickets, for the tfaticket type; run derives its cut-off from
	 * TFA_TRUSTED_DAYS with no extra day added.
	 */
	public static void clearTFATickets(long toBeDeletedTime)
	{
		String atTableName = Accounts.RESOURCE.AUTHTOKEN.sqlname();
		Criteria c = new Criteria(Column.getColumn(atTableName,
				Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE.column().toUpperCase()), AccountsConstants.TokenType.tfaticket.name(),
				com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType(), false)
				.and(new Criteria(Column.getColumn(atTableName,
						Accounts.RESOURCE.AUTHTOKEN.CREATED_TIME.column().toUpperCase()), toBeDeletedTime,
						com.zoho.resource.Criteria.Comparator.LESS_EQUALS.getOperatorType(), false));
		clearTickets(c);
	}

	/**
	 * Targets the reauth type; run passes now minus PASSWORD_TOKEN_VALIDITY converted from seconds
	 * to milliseconds.
	 */
	public static void clearPWDTokens(long toBeDeletedTime)
	{
		String atTableName = Accounts.RESOURCE.AUTHTOKEN.sqlname();
		Criteria c = new Criteria(Column.getColumn(atTableName,
				Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE.column().toUpperCase()), AccountsConstants.TokenType.reauth.name(),
				com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType(), false)
				.and(new Criteria(Column.getColumn(atTableName,
						Accounts.RESOURCE.AUTHTOKEN.CREATED_TIME.column().toUpperCase()), toBeDeletedTime,
						com.zoho.resource.Criteria.Comparator.LESS_EQUALS.getOperatorType(), false));
		clearTickets(c);
		
	}
	
	/**
	 * Targets the td type, with a cut-off taken from SigninUtil's cookie validity.
	 */
	public static void clearTDCookies(long toBeDeletedTime)
	{
		String atTableName = Accounts.RESOURCE.AUTHTOKEN.sqlname();
		Criteria c = new Criteria(Column.getColumn(atTableName,
				Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE.column().toUpperCase()), AccountsConstants.TokenType.td.name(),
				com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType(), false)
				.and(new Criteria(Column.getColumn(atTableName,
						Accounts.RESOURCE.AUTHTOKEN.CREATED_TIME.column().toUpperCase()), toBeDeletedTime,
						com.zoho.resource.Criteria.Comparator.LESS_EQUALS.getOperatorType(), false));
		clearTickets(c);
		
	}
	
	/**
	 * Unlike the fixed-type methods, this one first checks a configurable disable list and logs
	 * the elapsed time, so run can call it once per temporary type.
	 */
	public static void clearTempToken(long toBeDeletedTime,String tokenName,long schedulerID) 
	{
		// A disabled type is skipped entirely: no query runs and no log line is written.
		if(isTempTokenDisbled(tokenName))
		{
			return;
		}
		// The duration logged below covers both the paged query and every DELETE call made for
		// this type.
		long startTime = System.currentTimeMillis();
		String tableName = Accounts.RESOURCE.AUTHTOKEN.sqlname();
		Criteria c = new Criteria(
				Column.getColumn(tableName, Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE.column().toUpperCase()), tokenName,
				com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType(), false)
				.and(new Criteria(
						Column.getColumn(tableName, Accounts.RESOURCE.AUTHTOKEN.CREATED_TIME.column().toUpperCase()),
						toBeDeletedTime, com.zoho.resource.Criteria.Comparator.LESS_EQUALS.getOperatorType(), false));
		clearTickets(c);
		LOGGER.log(Level.INFO, "@@@@ Job :: Cleared {0} temp tokens :: Duration - {1}, TokenToBeDeletedTime - {2} , Scheduler id - {3}", new Object[]{tokenName, (System.currentTimeMillis()-startTime),toBeDeletedTime, schedulerID});
	}
	
	/**
	 * True when tokenName appears in the comma-separated DISABLED_SCHEDULER_TEMP_TOKEN_LIST
	 * configuration value.
	 */
	public static boolean isTempTokenDisbled(String tokenName) {
		return AccountsConfiguration.DISABLED_SCHEDULER_TEMP_TOKEN_LIST.checkCommaSpearatedList(tokenName, false);
	}
	
	/**
	 * Any failure is caught and logged here, so run still goes on to the next token type. Batches
	 * deleted before the failure stay deleted.
	 */
	public static void clearTickets(Criteria c) 
	{
		String atTableName = Accounts.RESOURCE.AUTHTOKEN.sqlname();
		
		// ACCOUNT and USER are fetched with the tokens because each delete is addressed by the
		// owner's ZAID and ZUID.
		List<String> tableNames = new ArrayList<String>(3);
		tableNames.add(atTableName);
		tableNames.add(Accounts.RESOURCE.ACCOUNT.sqlname());
		tableNames.add(Accounts.RESOURCE.USER.sqlname());
		try {
			// Page size of 1000 token rows. start and end form the window passed to Range.
			int limit = 1000;
			int count = 0;
			int start=0;
			int end =limit;
			// The query is built once; only its range changes from page to page.
			SelectQuery sq = QueryConstructor.get(tableNames, c);
			while(true) {
				sq.setRange(new Range(start, end));
				LOGGER.log(Level.FINE, "Query: ", RelationalAPI.getInstance().getSelectSQL(sq));
				DataObject dataObject = DBUtil.getDataObjectForScheduler(sq);
				// A null or empty page means nothing is left to match, so the loop stops.
				if(dataObject != null && !dataObject.isEmpty()) {
					// Walks users rather than tokens, so all of one user's tokens in the page can
					// be deleted through a single URI.
					Iterator<Row> rows = dataObject.getRows(Accounts.RESOURCE.USER.sqlname());
					// Counts the token rows in this page, not the users; this count decides
					// whether another page is fetched.
					int size = dataObject.size(atTableName);
					int count1 = 0;
					while(rows.hasNext()) {
						Row userRow = rows.next();
						// The account row tied to this user supplies the ZAID needed to build the
						// URI.
						Row accountRow = dataObject.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(),userRow);
						Object zaid = accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column());
						Object zuid = userRow.get(Accounts.RESOURCE.USER.ZUID.column());
						// Only this user's matching tokens that fall within the current page.
						Iterator<Row> authTokenRows = dataObject.getRows(Accounts.RESOURCE.AUTHTOKEN.sqlname(),userRow);
						List<String> tokens = new ArrayList<String>();
						while(authTokenRows.hasNext()) {
							Row row = authTokenRows.next();
							tokens.add((String) row.get(Accounts.RESOURCE.AUTHTOKEN.TOKEN.column()));
							// Deletes in IN-criteria batches of 300. For example, a user with 650
							// tokens in the page gets three DELETE calls of 300, 300 and 50.
							if(tokens.size() == 300) {
								URI authtokenURI = Accounts.getAuthTokenURI(zaid, zuid);
								com.zoho.resource.Criteria cr = new com.zoho.resource.Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN, com.zoho.resource.Criteria.Comparator.IN, tokens);
								authtokenURI.getQueryString().setCriteria(cr);
								authtokenURI.DELETE();
								count1+= tokens.size();
								tokens = new ArrayList<String>();
							}
						}
						// Sends whatever is left after the last full batch; this is skipped when
						// the count was an exact multiple of 300.
						if(!tokens.isEmpty()) {
							URI authtokenURI = Accounts.getAuthTokenURI(zaid, zuid);
							com.zoho.resource.Criteria cr = new com.zoho.resource.Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN, com.zoho.resource.Criteria.Comparator.IN, tokens);
							authtokenURI.getQueryString().setCriteria(cr);
							authtokenURI.DELETE();
							count1+= tokens.size();
						}
					}

					// count1 holds only this page's deletions; count keeps the total for the final
					// log line.
					count += count1;
					// A page shorter than the limit is the last one. With 1000 rows fetched and
					// 940 deleted, start moves forward by 60, so the next window is 60 to 1060.
					if(size < limit) {
						break;
					}else {
						// deleted rows drop out of the result set, so the window only moves past the rows that were kept
						start += (limit-count1);
						end = (start+limit);
					}
				}else {
					break;
				}
			}
			LOGGER.log(Level.INFO, "@@@@ Job :: clearing IAM3 normal and service specific Tickets count {0}",count);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in cleaning IAM3 normal and service specific tickets :: {0}",ex);
		}
	}

	/**
	 * Runs each cleanup in a fixed order. currentTimeMillis is read again for each cut-off, so
	 * later cut-offs sit slightly later than earlier ones.
	 */
	@Override
	public void run(long scheduleId) throws Exception {
		
		//Ticket clean up.
		long expiryTime =(AccountsConfiguration.TICKET_EXPIRY_DAYS.toIntValue()+1)*24*60*60*1000L;
		// One extra day is added to TICKET_EXPIRY_DAYS. With 7 days, expiryTime is 8 × 86,400,000
		// = 691,200,000 ms, so tickets created eight or more days ago are removed.
		long toBeDeletedTime = System.currentTimeMillis() - expiryTime;
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing IAM3 Tickets started time :: scheduleId - {0}, TicketsToBeDeletedTime - {1}, CurrentTime - {2}", new Object[]{scheduleId, toBeDeletedTime, System.currentTimeMillis()});
		clearIAM3Tickets(toBeDeletedTime);
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing IAM3 Tickets ended time :: scheduleId - {0}, TicketsToBeDeletedTime - {1}, CurrentTime - {2}", new Object[]{scheduleId, toBeDeletedTime, System.currentTimeMillis()});

		//clean up for trusted devices
		long tfaexpirytime = (AccountsConfiguration.TFA_TRUSTED_DAYS.toIntValue())*24*60*60*1000L;
		// With 30 trusted days, the cut-off is now minus 2,592,000,000 ms.
		long expiredtime = System.currentTimeMillis() - tfaexpirytime;
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing TFA Tickets started time :: scheduleId - {0}, TFATicketsToBeDeletedTime - {1}, CurrentTime - {2}", new Object[]{scheduleId, expiredtime, System.currentTimeMillis()});
		clearTFATickets(expiredtime);
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing TFA Tickets ended time :: scheduleId - {0}, TFATicketsToBeDeletedTime - {1}, CurrentTime - {2}", new Object[]{scheduleId, expiredtime, System.currentTimeMillis()});
		
		//clean up for password tokens
		long pwdTokenExpirytime = AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue()*1000;
		// PASSWORD_TOKEN_VALIDITY is read in seconds and multiplied by 1000. A value of 600 gives
		// a cut-off of ten minutes ago.
		long tokenexpirytime = System.currentTimeMillis() - (pwdTokenExpirytime);
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing PWT Tokens started time :: scheduleId - {0}, PWDTokenToBeDeletedTime - {1}, CurrentTime - {2}", new Object[]{scheduleId, tokenexpirytime, System.currentTimeMillis()});
		clearPWDTokens(tokenexpirytime);
		LOGGER.log(Level.INFO, "@@@@ Job :: Cleaning PWT Tokens ended time :: scheduleId -{0}, PWDTokenToBeDeletedTime - {1} , CurrentTime - {2}", new Object[]{scheduleId, tokenexpirytime, System.currentTimeMillis()});
		
		
		//clean up for TD cookies
		long tdCookieValidityTime = SigninUtil.getCookieValidityTime();
		// The cookie validity is subtracted as is, so it is used as a millisecond value.
		long tdCookieExpiryTime = System.currentTimeMillis() - (tdCookieValidityTime);
		LOGGER.log(Level.INFO, "@@@@ Job :: clearing TD Cookies started time :: scheduleId - {0}, TDCookieToBeDeletedTime - {1}, CurrentTime - {2}", new Object[]{scheduleId, tdCookieExpiryTime, System.currentTimeMillis()});
		clearTDCookies(tdCookieExpiryTime);
		LOGGER.log(Level.INFO, "@@@@ Job :: Cleaning TD Cookies ended time :: scheduleId -{0}, TDCookieToBeDeletedTime - {1} , CurrentTime - {2}", new Object[]{scheduleId, tdCookieExpiryTime, System.currentTimeMillis()});
		
		//clean up for temp ticket tokens
		long tempTokenValidityTime = Util.getTempTokenValidity();
		// One cut-off, from Util's temp token validity, is shared by every type in the list below.
		// Each call still checks the disable list on its own.
		long defaultTempTokenExpiryTime = System.currentTimeMillis() - tempTokenValidityTime;
		
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.fp.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.customauth.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.mfaauth.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.ms.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.pa.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.passexp.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.primary.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.extension.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.mreauth.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.signup.name(),scheduleId);
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.fs.name(),scheduleId); 
		clearTempToken(defaultTempTokenExpiryTime,AccountsConstants.TokenType.invite.name(),scheduleId); 
		// These types are passed as plain strings, not TokenType constants, so their spelling must
		// match the stored token type exactly.
		clearTempToken(defaultTempTokenExpiryTime,"smartsignin",scheduleId); 
		clearTempToken(defaultTempTokenExpiryTime,"pwdauth",scheduleId); 
		clearTempToken(defaultTempTokenExpiryTime,"ssticket",scheduleId); 
		clearTempToken(defaultTempTokenExpiryTime,"mobleLogin",scheduleId); 
		clearTempToken(defaultTempTokenExpiryTime,"inviticket",scheduleId); 
		
		long tempTicketTokenValidityTime = AuthenticationUtil.TEMP_TOKEN_VALIDITY_IN_MILLI_SECONDS;
		// tmpticket uses the AuthenticationUtil constant, which is already in milliseconds,
		// instead of Util's validity.
		long tempTicketTokenExpiryTime = System.currentTimeMillis() - tempTicketTokenValidityTime;
		
		clearTempToken(tempTicketTokenExpiryTime,AccountsConstants.TokenType.tmpticket.name(),scheduleId);

		// 300 × 1000 = 300,000 ms, so active refresh and scope enhancement tokens older than five
		// minutes are removed.
		long activerefreshTokenValidityTime = 300L * 1000L;
		long activerefreshTokenExpiryTime = System.currentTimeMillis() - activerefreshTokenValidityTime;
		
		clearTempToken(activerefreshTokenExpiryTime,AccountsConstants.TokenType.actrefToken.name(),scheduleId);
		clearTempToken(activerefreshTokenExpiryTime,AccountsConstants.TokenType.scopeenhancement.name(),scheduleId);
		
		// 60,000 ms: mobileLogin tokens expire after one minute.
		long mobileLoginTokenValidityTime = 60L * 1000L;
		long mobileLoginTokenExpiryTime = System.currentTimeMillis() - mobileLoginTokenValidityTime;
		clearTempToken(mobileLoginTokenExpiryTime,AccountsConstants.TokenType.mobileLogin.name(),scheduleId);
		
		// 300,000 ms: unconfirmed mobile tokens expire after five minutes.
		long mobileUnconfirmedTokenValidityTime = 300000L;
		long mobileUnconfirmedTokenExpiryTime = System.currentTimeMillis() - mobileUnconfirmedTokenValidityTime;
		clearTempToken(mobileUnconfirmedTokenExpiryTime,AccountsConstants.TokenType.mobile_uncomfirmed.name(),scheduleId);
		
		
		// Five minutes, the same window as the active refresh tokens.
		long remoteLoginTokenValidityTime = 300L * 1000L;
		long remoteLoginTokenExpiryTime = System.currentTimeMillis() - remoteLoginTokenValidityTime;
		clearTempToken(remoteLoginTokenExpiryTime,AccountsConstants.TokenType.remotelogin.name(),scheduleId);
		
		// Same seconds-to-milliseconds conversion as the password tokens, so reauthtemp shares
		// their validity.
		long reauthTempTokenValidityTime = AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue()*1000;
		long reauthTempTokenExpiryTime = System.currentTimeMillis() - reauthTempTokenValidityTime;
		clearTempToken(reauthTempTokenExpiryTime,AccountsConstants.TokenType.reauthtemp.name(),scheduleId);
		
		// fs_native tokens expire after five minutes.
		long fsNativeTokenValidityTime = 300L * 1000L;
		long fsNativeTokenExpiryTime = System.currentTimeMillis() - fsNativeTokenValidityTime;
		clearTempToken(fsNativeTokenExpiryTime,AccountsConstants.TokenType.fs_native.name(),scheduleId);
		
		// 120,000 ms: mobilesso tokens expire after two minutes.
		long mobilessoTokenValidityTime = 120000L;
		long mobilessTokenExpiryTime = System.currentTimeMillis() - mobilessoTokenValidityTime;
		clearTempToken(mobilessTokenExpiryTime,AccountsConstants.TokenType.mobilesso.name(),scheduleId);
		
	}
}
