/*
 * Deletes domains that stay unverified past a grace period. run passes the current time to
 * clearUnverifiedDomains, which reads unverified domains joined with their accounts, 1000 rows per
 * page, and deletes them through each account's domain resource. A domain is kept if it matches
 * the exclude pattern or if a parent domain is verified for the same account; the verified domains
 * come from a second query for the page's accounts. Any exception is logged, and the count reached
 * so far is returned.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.DBUtil;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnverifiedDomainCleaner extends SchedulerSetUp
{

	public static final Logger LOGGER = Logger.getLogger(UnverifiedDomainCleaner.class.getName());

	@Override
	public void run(long jobid) throws Exception
	{
		long totalDomainsDeleted = 0l;
		LOGGER.log(Level.INFO, "@@@@ Job :: scheduleId - {0}, clearing Unverified Domains started ",new Object[]{jobid});
		totalDomainsDeleted = clearUnverifiedDomains(System.currentTimeMillis());
		LOGGER.log(Level.INFO, "@@@@ Job :: scheduleId - {0}, clearing Unverified Domains ended, TotalDomainsDeleted - {1}",new Object[]{jobid,totalDomainsDeleted});
	}

	/**
	 * Domains created on or before time minus the grace period are candidates.
	 */
	public static long clearUnverifiedDomains(long time)
	{
		long totalDomainsDeleted = 0l;
		List<String> tableNames = new ArrayList<String>(2);
		tableNames.add(Accounts.RESOURCE.DOMAIN.sqlname());
		tableNames.add(Accounts.RESOURCE.ACCOUNT.sqlname());

		try
		{
			// The grace period comes from unverified.domain.grace.period, default 90 days:
			// 90*24*60*60*1000 = 7,776,000,000 ms before time.
			long expiry = (time - (IAMUtil.getInt(AccountsConfiguration.getConfiguration("unverified.domain.grace.period", "90")) * 24 * 60 * 60 * 1000L));
			Criteria criteria = new Criteria(
					Column.getColumn(Accounts.RESOURCE.DOMAIN.sqlname(),
							Accounts.RESOURCE.DOMAIN.CREATED_TIME.column().toUpperCase()), expiry,
					com.zoho.resource.Criteria.Comparator.LESS_EQUALS.getOperatorType())
							.and(new Criteria(
									Column.getColumn(Accounts.RESOURCE.DOMAIN.sqlname(),
											Accounts.RESOURCE.DOMAIN.IS_VERIFIED.column().toUpperCase()),
									false, com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType()));

			SelectQuery selectQuery = QueryConstructor.get(tableNames, criteria);
			int start = 1;
			int limit = 1000;
			// The loop ends only when a page is empty or an exception is thrown.
			while (true) 
			{
				selectQuery.setRange(new Range(start, limit));
				LOGGER.log(Level.FINE, "Query: {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
				DataObject unVerfiedDomainsDO = DBUtil.getDataObjectFromSlaveForSheduler(selectQuery);

				if ((unVerfiedDomainsDO == null) || unVerfiedDomainsDO.isEmpty())
				{
					// An empty page means no candidates remain, so the running total is returned.
					return totalDomainsDeleted;
				}

				// ZAIDs of every account on this page, used to fetch all their verified domains in
				// one query.
				List<String> zaids = new ArrayList<>();
				Iterator<Row> accountRows = unVerfiedDomainsDO.getRows(Accounts.RESOURCE.ACCOUNT.sqlname());
				while (accountRows.hasNext())
				{
					Row accountRow = accountRows.next();
					zaids.add((String) accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column().toUpperCase()));
				}

				// The first pass exhausted the iterator, so a fresh one is taken for the
				// per-account loop.
				accountRows = unVerfiedDomainsDO.getRows(Accounts.RESOURCE.ACCOUNT.sqlname());
				Criteria criteriaForVerifiedDomains = new Criteria(
						Column.getColumn(Accounts.RESOURCE.DOMAIN.sqlname(),
								Accounts.RESOURCE.DOMAIN.IS_VERIFIED.column().toUpperCase()),
						true, com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType())
								.and(new Criteria(
										Column.getColumn(Accounts.RESOURCE.ACCOUNT.sqlname(),
												Accounts.RESOURCE.ACCOUNT.ZAID.column().toUpperCase()),
										zaids.toArray(), com.zoho.resource.Criteria.Comparator.IN.getOperatorType()));

				SelectQuery selectVerifiedDomains = QueryConstructor.get(tableNames, criteriaForVerifiedDomains);
				LOGGER.log(Level.FINE, "QueryForVerfiedDomains: {0}", RelationalAPI.getInstance().getSelectSQL(selectVerifiedDomains));
				DataObject verifiedDomainsDO = DBUtil.getDataObjectFromSlaveForSheduler(selectVerifiedDomains);
				int deletedDomainsCount = 0;
				while (accountRows.hasNext())
				{
					Row accountRow = accountRows.next();
					String zaid = (String) accountRow.get(Accounts.RESOURCE.ACCOUNT.ZAID.column().toUpperCase());

					List<String> verifiedDomains = new ArrayList<>();
					// Verified domains of this account, used to test whether an unverified domain
					// sits under one of them.
					Iterator<Row> verifiedDomainRows = verifiedDomainsDO
							.getRows(Accounts.RESOURCE.DOMAIN.sqlname(), accountRow);
					while (verifiedDomainRows.hasNext())
					{
						Row domainRow = verifiedDomainRows.next();
						verifiedDomains
								.add((String) domainRow.get(Accounts.RESOURCE.DOMAIN.DOMAIN.column().toUpperCase()));
					}

					List<Object> unVerfiedDomainList = new ArrayList<>();
					Iterator<Row> unVerifiedDomainRows = unVerfiedDomainsDO.getRows(Accounts.RESOURCE.DOMAIN.sqlname(),
							accountRow);
					while (unVerifiedDomainRows.hasNext())
					{
						Row domainRow = unVerifiedDomainRows.next();
						String domainName = (String) domainRow
								.get(Accounts.RESOURCE.DOMAIN.DOMAIN.column().toUpperCase());
						// Domains matching the exclude pattern and subdomains of a verified parent
						// are kept; only the rest are deleted.
						if (!Util.isDomainMatchingWithExcludePattern(domainName)
								&& !Util.isParentDomainVerified(domainName, verifiedDomains))
						{
							unVerfiedDomainList.add(domainName);
						}
					}
					if ((unVerfiedDomainList != null && !unVerfiedDomainList.isEmpty()))
					{
						// The account's remaining domains are deleted in one request filtered by
						// DOMAIN IN the list. Only the number of deleted messages is tallied.
						URI uri = Accounts.getDomainURI(zaid).getQueryString().setCriteria(new com.zoho.resource.Criteria(
								Accounts.RESOURCE.DOMAIN.DOMAIN,
								com.zoho.resource.Criteria.Comparator.IN, unVerfiedDomainList)).build();
						if (uri.DELETE() && uri.getDeletedMessages() != null && uri.getDeletedMessages().size() > 0)
						{
							deletedDomainsCount += uri.getDeletedMessages().size();
						}
					}
				}
				totalDomainsDeleted += deletedDomainsCount;
				// Deleted rows no longer match the query, so the next offset is pulled back by the
				// number deleted. This avoids skipping rows that moved up.
				start = start + limit - deletedDomainsCount ;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while deleting unverified Domains :: {0} ", e);
		}
		return totalDomainsDeleted;
	}
}
