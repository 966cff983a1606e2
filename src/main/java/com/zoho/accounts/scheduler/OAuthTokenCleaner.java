/*
 * Scheduled job that purges stale tokens in four passes run in fixed order: queued auth-token
 * deletions, expired OAuth access tokens, grant tokens past expiry by ten minutes, and device
 * tokens created over twenty minutes ago. Each pass pages through matching rows 1000 at a time and
 * joins each token row to its client row for the client id. It deletes tokens through resource
 * URIs in batches of at most 300. Each pass is wrapped in its own try/catch in run, so one failing
 * pass logs, raises an alarm and still lets the later passes run.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.data.DBUtil;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler task whose only entry point is run; the cleanup and delete helpers keep no state
 * between calls, since every counter and query is local.
 */
public class OAuthTokenCleaner extends SchedulerSetUp
{
	private static final Logger LOGGER = Logger.getLogger(OAuthTokenCleaner.class.getName());
	public OAuthTokenCleaner(){}

	/**
	 * Calls the four cleanup passes in sequence and logs how many tokens each removed; id is used
	 * only in log lines.
	 */
	@Override
	public void run(long id) throws Exception
	{
		LOGGER.log(
			Level.INFO,
			"@@@@OAuthTokenCleaner: Scheduler started. Id - {0}, Current time - {1}",
			new Object[]
			{
				id,
				new Date()
			}
		);

		try
		{
			int count = cleanAuthToken();
			LOGGER.log(
				Level.INFO,
				"@@@@AuthTokenCleaner: Scheduler finished. Id - {0}, Current time - {1},  completed - {2}",
				new Object[]
				{
					id,
					new Date(),
					count
				}
			);
		}
		catch(Exception ex)
		{
			LOGGER.log(
				Level.WARNING,
				"@@@@AuthTokenCleaner: Scheduler exception. Id - {0}, Current time - {1}, Exception - {2}",
				new Object []
				{
					id,
					new Date(),
					ex
				}
			);
			// The alarm subject carries the domain taken from the IAM URL, and the body is only
			// the exception message, so an exception with a null message sends an empty body.
			String subject = "Exception at AuthTokenCleaner scheduler (" + IAMUtil.getDomain(Util.getIAMURL()) + ")";
			com.zoho.accounts.internal.util.Util.sendAlarm(subject, ex.getMessage());
		}

		try
		{
			int count = cleanOAuthAccessToken();

			LOGGER.log(
				Level.INFO,
				"@@@@OAuthTokenCleaner: cleanOAuthAccessToken Scheduler finished. Id - {0}, Current time - {1},  completed - {2}",
				new Object[]
				{
					id,
					new Date(),
					count
				}
			);
		}
		catch(Exception ex)
		{
			LOGGER.log(
				Level.WARNING,
				"@@@@OAuthTokenCleaner: cleanOAuthAccessToken Scheduler exception. Id - {0}, Current time - {1}, Exception - {2}",
				new Object []
				{
					id,
					new Date(),
					ex
				}
			);
			String subject = "Exception at OAuthTokenCleaner scheduler (" + IAMUtil.getDomain(Util.getIAMURL()) + ")";
			com.zoho.accounts.internal.util.Util.sendAlarm(subject, ex.getMessage());
		}

		try
		{
			// 600000 ms is ten minutes; grant tokens are removed only once their expiry is more
			// than ten minutes in the past.
			long setOffTime = 600000l;
			int count = cleanOAuthGrantToken(setOffTime);

			LOGGER.log(
				Level.INFO,
				"@@@@OAuthTokenCleaner: cleanOAuthGrantToken Scheduler finished. Id - {0}, Current time - {1},  completed - {2}",
				new Object[]
				{
					id,
					new Date(),
					count
				}
			);
		}
		catch(Exception ex)
		{
			LOGGER.log(
				Level.WARNING,
				"@@@@OAuthTokenCleaner: cleanOAuthGrantToken Scheduler exception. Id - {0}, Current time - {1}, Exception - {2}",
				new Object []
				{
					id,
					new Date(),
					ex
				}
			);
			String subject = "Exception at OAuthTokenCleaner scheduler (" + IAMUtil.getDomain(Util.getIAMURL()) + ")";
			com.zoho.accounts.internal.util.Util.sendAlarm(subject, ex.getMessage());
		}

		try
		{
			// 1200000 ms is twenty minutes; for device tokens this offset is measured from
			// creation time, not from expiry.
			long setOffTime = 1200000l;
			int count = cleanOAuthDeviceToken(setOffTime);

			LOGGER.log(
				Level.INFO,
				"@@@@OAuthTokenCleaner: cleanOAuthDeviceToken Scheduler finished. Id - {0}, Current time - {1},  completed - {2}",
				new Object[]
				{
					id,
					new Date(),
					count
				}
			);
		}
		catch(Exception ex)
		{
			LOGGER.log(
				Level.WARNING,
				"@@@@OAuthTokenCleaner: cleanOAuthDeviceToken Scheduler exception. Id - {0}, Current time - {1}, Exception - {2}",
				new Object []
				{
					id,
					new Date(),
					ex
				}
			);
			String subject = "Exception at OAuthTokenCleaner scheduler (" + IAMUtil.getDomain(Util.getIAMURL()) + ")";
			com.zoho.accounts.internal.util.Util.sendAlarm(subject, ex.getMessage());
		}
	}

	/**
	 * Deletes access tokens whose expiry time is before now, excluding rows whose expiry is -1,
	 * and returns how many DELETE calls succeeded. An exception from any delete leaves this
	 * method, so the count gathered so far is never returned.
	 */
	private int cleanOAuthAccessToken() throws Exception
	{
		int start = 0;
		int limit = 1000;
		int end = limit;

		int count = 0;
		long currentTime = System.currentTimeMillis();

		List<String> selectTableNames = new ArrayList<String>();
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.sqlname());
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname());

		String utTableName = OAuthResource.RESOURCE.OAUTHACCESSTOKEN.sqlname();

		Criteria expiredCriteria =  new Criteria(
			Column.getColumn(utTableName, OAuthResource.RESOURCE.OAUTHACCESSTOKEN.EXPIRY_TIME.column().toUpperCase()),
			currentTime,
			Comparator.LESS_THAN.getOperatorType()
		);

		// The -1 exclusion keeps tokens without an expiry out of the result; without it they would
		// always match, because -1 is less than any current time.
		Criteria criteria = expiredCriteria.and(
			new Criteria(
				Column.getColumn(utTableName, OAuthResource.RESOURCE.OAUTHACCESSTOKEN.EXPIRY_TIME.column().toUpperCase()),
				-1,
				Comparator.NOT_EQUALS.getOperatorType()
			)
		);

		// The query joins the access-token table with the client table so each token row can be
		// paired with its client row.
		SelectQuery selectQuery = QueryConstructor.get(selectTableNames, criteria);

		while(true)
        {
			// The same query object is reused and only its range changes from page to page.
			selectQuery.setRange(new Range(start, end));
            DataObject dataObject = DBUtil.getDataObjectForScheduler(selectQuery);
			if(dataObject != null && !dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows(utTableName);
				int size = dataObject.size(utTableName);

				Map<String, Object[]> tokens = new HashMap<String, Object[]>();

				int deletedCount = 0;

				while(rows.hasNext())
				{
					Row row = rows.next();
					// Looks up the client row joined to this token row; its CLIENT_ID is needed to
					// resolve the group and URI for the delete.
					Row oauthrow = dataObject.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);

					Object[] details = {oauthrow.get(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_ID.column()), row.get(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.EXPIRY_TIME.column())};
					// Tokens are map keys, so a token value repeated within a batch keeps only its
					// last client/expiry pair and is deleted once.
					tokens.put((String) row.get(OAuthResource.RESOURCE.OAUTHACCESSTOKEN.ACCESS_TOKEN.column()), details);
					// Deletes in chunks of 300 and starts a new map after each flush, so at most
					// 300 tokens are held between deletes.
					if(tokens.size() == 300)
					{
						deletedCount = deletedCount + deleteAccessToken(tokens);
						tokens = new HashMap<String, Object[]>();
					}
				}

				if(!tokens.isEmpty())
				{
					deletedCount = deletedCount + deleteAccessToken(tokens);
				}

				count = count + deletedCount;

				// A page holding fewer than 1000 token rows is taken as the last one; a null or
				// empty result also ends the loop.
				if(size < limit)
				{
                    break;
                }
				// Deleted rows no longer match when the query is re-run, so the offset moves only
				// past rows that were kept. Example: 1000 rows fetched, 994 deleted, start becomes
				// 0 + 6 = 6 and end becomes 1006.
				start = start + (limit-deletedCount);
				end = start + limit;
			}
			else
			{
				break;
			}
		}

		return count;
	}

	/**
	 * Deletes each token through its URI, built from the client's OAuth group, client id and
	 * token. Entries whose second element is -1 are skipped and not counted. A null map returns 0.
	 */
	private static int deleteAccessToken(Map<String, Object[]> tokens) throws ResourceException
	{
		int deletedcc = 0;
		if(tokens != null)
		{
			for(String accesstoken : tokens.keySet())
			{
				Object[] cIDAndExpiryTime = tokens.get(accesstoken);
				String clientID =  (String) cIDAndExpiryTime[0];
				// Unboxes the stored value as Long, so a null or non-Long expiry throws rather
				// than being skipped.
				if(((Long) cIDAndExpiryTime[1]) != -1l)
				{
					OAuthResource.getOAuthAccessTokenURI(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, accesstoken).DELETE();
					deletedcc++;
				}
			}
		}

		return deletedcc;
   }

	/**
	 * Same paging and batching as the access-token pass, applied to grant tokens whose expiry is
	 * before now minus setOffTime.
	 */
	private int cleanOAuthGrantToken(long setOffTime) throws Exception
	{
		int start = 0;
		int limit = 1000;
		int end = limit;

		int count = 0;
		long currentTime = System.currentTimeMillis() - setOffTime;

		List<String> selectTableNames = new ArrayList<String>();
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.sqlname());
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname());

		String utTableName = OAuthResource.RESOURCE.OAUTHGRANTTOKEN.sqlname();

		// Unlike the access-token query, there is no -1 exclusion here; such rows match, are
		// skipped by deleteGrantToken and count as kept, so the offset moves past them.
		Criteria c = new Criteria(
			Column.getColumn(utTableName, OAuthResource.RESOURCE.OAUTHGRANTTOKEN.EXPIRY_TIME.column().toUpperCase()),
			currentTime,
			Comparator.LESS_THAN.getOperatorType()
		);

		SelectQuery selectQuery = QueryConstructor.get(selectTableNames, c);

		while(true)
		{
			selectQuery.setRange(new Range(start, end));
			DataObject dataObject = DBUtil.getDataObjectForScheduler(selectQuery);
			if(dataObject != null && !dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows(utTableName);
				int size = dataObject.size(utTableName);

				Map<String, Object[]> tokens = new HashMap<String, Object[]>();

				int deletedCount = 0;

				while(rows.hasNext())
				{
					Row row = rows.next();
					Row oauthRow = dataObject.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);

					Object[] details = {oauthRow.get(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_ID.column()), row.get(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.EXPIRY_TIME.column())};
					tokens.put((String) row.get(OAuthResource.RESOURCE.OAUTHGRANTTOKEN.GRANT_TOKEN.column()), details);
					if(tokens.size() == 300)
					{
						deletedCount = deletedCount + deleteGrantToken(tokens);
						tokens = new HashMap<String, Object[]>();
					}
				}

				if(!tokens.isEmpty())
				{
					deletedCount = deletedCount + deleteGrantToken(tokens);
				}

				count = count + deletedCount;

				if(size < limit)
				{
					break;
				}
				// Example: a full page holding 40 rows with expiry -1 and 960 deleted rows gives
				// start = 40, so the 40 kept rows are not fetched again.
				start = start + (limit-deletedCount);
				end = start + limit;
			}
			else
			{
				break;
			}
		}

		return count;
	}

	/**
	 * Deletes each grant token through its client-scoped URI, skipping entries whose second
	 * element is -1 and returning how many deletes were made.
	 */
	private static int deleteGrantToken(Map<String, Object[]> tokens) throws ResourceException
	{
		int deletedcc = 0;
		if(tokens != null)
		{
			for(String grantToken : tokens.keySet())
			{
				Object[] cIDAndExpiryTime = tokens.get(grantToken);
				String clientID =  (String) cIDAndExpiryTime[0];
				if(((Long) cIDAndExpiryTime[1]) != -1l)
				{
					OAuthResource.getOAuthGrantTokenURI(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, grantToken).DELETE();
					deletedcc++;
				}
			}
		}

		return deletedcc;
	}

	/**
	 * Selects device tokens by CREATED_TIME earlier than now minus setOffTime, then pages, batches
	 * and advances the offset as the grant-token pass does.
	 */
	private int cleanOAuthDeviceToken(long setOffTime) throws Exception
	{
		int start = 0;
		int limit = 1000;
		int end = limit;

		int count = 0;
		long currentTime = System.currentTimeMillis() - setOffTime;

		List<String> selectTableNames = new ArrayList<String>();
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.sqlname());
		selectTableNames.add(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname());

		String utTableName = OAuthResource.RESOURCE.OAUTHDEVICETOKEN.sqlname();

		Criteria c = new Criteria(
			Column.getColumn(utTableName, OAuthResource.RESOURCE.OAUTHDEVICETOKEN.CREATED_TIME.column().toUpperCase()), 
			currentTime, 
			Comparator.LESS_THAN.getOperatorType()
		);	

		SelectQuery selectQuery = QueryConstructor.get(selectTableNames, c);

		while(true)
		{
			selectQuery.setRange(new Range(start, end));
			DataObject dataObject = DBUtil.getDataObjectForScheduler(selectQuery);
			if(dataObject != null && !dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows(utTableName);
				int size = dataObject.size(utTableName);

				Map<String, Object[]> tokens = new HashMap<String, Object[]>();

				int deletedCount = 0;

				while(rows.hasNext())
				{
					Row row = rows.next();
					Row oauthRow = dataObject.getRow(OAuthResource.RESOURCE.OAUTHCLIENT.sqlname(), row);

					// The second element stored here is the creation time, so in deleteDeviceToken
					// the -1 check applies to CREATED_TIME.
					Object[] details = {oauthRow.get(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_ID.column()), row.get(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.CREATED_TIME.column())};
					tokens.put((String) row.get(OAuthResource.RESOURCE.OAUTHDEVICETOKEN.DEVICE_TOKEN.column()), details);
					if(tokens.size() == 300)
					{
						deletedCount = deletedCount + deleteDeviceToken(tokens);
						tokens = new HashMap<String, Object[]>();
					}
				}

				if(!tokens.isEmpty())
				{
					deletedCount = deletedCount + deleteDeviceToken(tokens);
				}

				count = count + deletedCount;

				if(size < limit)
				{
					break;
				}
				start = start + (limit-deletedCount);
				end = start + limit;
			}
			else
			{
				break;
			}
		}

		return count;
	}

	/**
	 * Deletes each device token through its client-scoped URI; the loop variable is named
	 * grantToken, but it holds a device token.
	 */
	private static int deleteDeviceToken(Map<String, Object[]> tokens) throws ResourceException
	{
		int deletedcc = 0;
		if(tokens != null)
		{
			for(String grantToken : tokens.keySet())
			{
				Object[] cIDAndExpiryTime = tokens.get(grantToken);
				String clientID =  (String) cIDAndExpiryTime[0];
				if(((Long) cIDAndExpiryTime[1]) != -1l)
				{
					OAuthResource.getOAuthDeviceTokenURI(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, grantToken).DELETE();
					deletedcc++;
				}
			}
		}

		return deletedcc;
	}

	/**
	 * Reads every column of the auth-token deletion table for rows whose expiry is before now, and
	 * removes each listed ticket. Rows are not joined to any other table, and a List is used, so
	 * repeated values are each deleted.
	 */
	private int cleanAuthToken() throws Exception
	{
		int start = 0;
		int limit = 1000;
		int end = limit;

		int count = 0;

		long currentTime = System.currentTimeMillis();

		SelectQuery sq = new SelectQueryImpl(Table.getTable(OAuthResource.RESOURCE.AUTHTOKENDELETION.sqlname()));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria cr = new Criteria(
			Column.getColumn(OAuthResource.RESOURCE.AUTHTOKENDELETION.sqlname(), OAuthResource.RESOURCE.AUTHTOKENDELETION.EXPIRY_TIME.column()),
			currentTime,
			Comparator.LESS_THAN.getOperatorType()
		);
		sq.setCriteria(cr);

		String processtable = OAuthResource.RESOURCE.AUTHTOKENDELETION.sqlname();

		while(true)
		{
			sq.setRange(new Range(start, end));
			DataObject dataObject = DBUtil.getDataObjectForScheduler(sq);
			if(dataObject != null && !dataObject.isEmpty())
			{
				Iterator<Row> rows = dataObject.getRows(processtable);
				int size = dataObject.size(processtable);

				List<String> tokens = new ArrayList<String>();

				int deletedCount = 0;

				while(rows.hasNext())
				{
					Row row = rows.next();
					// The ticket value is read using the ISC ticket column name from
					// AgentResource, even though the rows come from the deletion table.
					tokens.add((String) row.get(AgentResource.RESOURCE.ISCTICKET.ISC_TICKET.column()));
					if(tokens.size() == 300)
					{
						deletedCount = deletedCount + deleteAuthToken(tokens);
						tokens = new ArrayList<String>();
					}
				}

				if(!tokens.isEmpty())
				{
					deletedCount = deletedCount + deleteAuthToken(tokens);
				}

				count = count + deletedCount;

				if(size < limit)
				{
					break;
				}
				// Every listed token counts as deleted, so after a full page start usually stays
				// at 0 and the next query begins again at the top.
				start = start + (limit-deletedCount);
				end = start + limit;
			}
			else
			{
				break;
			}
		}

		return count;
	}

	/**
	 * For each token, deletes the ISC ticket first and then its record in the deletion table,
	 * counting every token. If the first delete throws, the deletion record stays and the token
	 * matches again on the next run.
	 */
	private static int deleteAuthToken(List<String> tokens) throws ResourceException
	{
		int deletedcc = 0;
		if(tokens != null)
		{
			for(String authToken : tokens)
			{
				// The same constant is passed for both of the first two URI arguments, so only the
				// token varies between calls.
				AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", authToken).DELETE();
				OAuthResource.getAuthTokenDeletionURI(authToken).DELETE();
				deletedcc++;
			}
		}

		return deletedcc;
	}
}
