/*
 * Deletes stale records from several stores on each scheduled run, working out each cutoff time
 * from configured day counts or the current time. run is the entry point and calls the cleaners in
 * a fixed order: digests, operations, captchas, expired shortened URLs, orphaned personal and org
 * accounts, then the cache data store. Each cleaner catches and logs its own failures, so one
 * failing step does not stop the later ones, except for non-resource errors in the shortened URL
 * step. The class keeps no state between calls apart from its logger.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.DBUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBJunkDataCleaner extends SchedulerSetUp {

    public static final Logger LOGGER = Logger.getLogger(DBJunkDataCleaner.class.getName());

    /**
     * Deletes every system digest whose EXPIRY_TIME is at or before the cutoff in one bulk DELETE
     * on the filtered URI, rather than fetching rows first.
     */
    public void cleanDigest(long toBeDeletedTime) {
        try {

            com.zoho.accounts.Accounts.DigestURI dgntUri = com.zoho.accounts.Accounts.getDigestURI("system");
            Criteria delCrit = new Criteria(com.zoho.accounts.Accounts.RESOURCE.DIGEST.EXPIRY_TIME, Criteria.Comparator.LESS_EQUALS, toBeDeletedTime);
            dgntUri.getQueryString().setCriteria(delCrit);
            dgntUri.addAttribute("exclude.audit", "true");
            dgntUri.DELETE();
        } catch (ResourceException ex) {
            LOGGER.log(Level.SEVERE, "ResourceException in cleaning Digest :: {0}", ex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in cleaning Digest :: {0}", ex);
        }
    }

    /**
     * Unlike the digest and captcha cleaners, this fetches matching operations page by page and
     * deletes each one by its operation id. The first page comes from GETS and later pages from
     * hasNext/next; a null later page is skipped. If the first GETS returns null, no further pages
     * are read.
     */
    public void cleanOperations(long toBeDeletedTime) {
        try {
            AppResource.OperationURI operURI = AppResource.getOperationURI();
            Criteria delCrit = new Criteria(AppResource.RESOURCE.OPERATION.CREATED_TIME, Criteria.Comparator.LESS_EQUALS, toBeDeletedTime);
            operURI.getQueryString().setCriteria(delCrit);
            AppResourceProto.Operation operation[] = operURI.GETS();
            if (operation != null) {
                for (AppResourceProto.Operation op : operation) {
                    AppResource.OperationURI uri = AppResource.getOperationURI(op.getOperationId());
                    uri.DELETE();
                }
                while (operURI.hasNext()) {
                    operation = operURI.next();
                    if (operation != null) {
                        for (AppResourceProto.Operation op : operation) {
                            AppResource.OperationURI uri = AppResource.getOperationURI(op.getOperationId());
                            uri.DELETE();
                        }
                    }
                }
            }
        } catch (ResourceException ex) {
            LOGGER.log(Level.SEVERE, "ResourceException in cleaning Opeartion :: {0}", ex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in cleaning OPeration :: {0}", ex);
        }
    }
    
    /**
     * Filters captchas on CREATED_TIME rather than an expiry time, so the cutoff is their age. The
     * log messages reuse the digest wording.
     */
    public void cleanCaptchDigest(long toBeDeletedTime) {
        try {

            com.zoho.accounts.Accounts.CaptchaURI captchaUri = com.zoho.accounts.Accounts.getCaptchaURI("system");
            Criteria delCrit = new Criteria(com.zoho.accounts.Accounts.RESOURCE.CAPTCHA.CREATED_TIME, Criteria.Comparator.LESS_EQUALS, toBeDeletedTime);
            captchaUri.getQueryString().setCriteria(delCrit);
            captchaUri.DELETE();
        } catch (ResourceException ex) {
            LOGGER.log(Level.SEVERE, "ResourceException in cleaning Digest :: {0}", ex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in cleaning Digest :: {0}", ex);
        }
    }

    /**
     * Only ResourceException is caught here, so any other exception leaves run and skips the
     * account and cache steps that follow.
     */
    public void cleanExpiredShortenUrl(long currentTime) {
        try {
            SystemResource.ShortenURLURI  uri = SystemResource.getShortenURLURI();
            uri.getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.SHORTENURL.EXPIRY_TIME, Criteria.Comparator.LESS_EQUALS, currentTime));
            uri.DELETE();
        } catch (ResourceException re) {
            LOGGER.log(Level.SEVERE, "ResourceException in cleaning ShortenUrls :: {0}", re);
        }
    }

    @Override
    public void run(long jobID) throws Exception {
        LOGGER.log(Level.INFO, "Job ID :: {0}", jobID);
        // The day count is multiplied as an int up to seconds, then by a long 1000 into
        // milliseconds. For example, 30 days gives 30*86400 = 2,592,000, times 1000 =
        // 2,592,000,000 ms.
        long digestAterexpiryTime = AccountsConfiguration.DIGEST_CLEAN_AFTER_EXPIRY_DAYS.toIntValue()* 24 * 60 * 60 * 1000l;
        long digestExpireTime = System.currentTimeMillis() - digestAterexpiryTime;
        LOGGER.log(Level.INFO, "@@@@ Job :: Digest Cleaning  started  time :: {0}, ExpiryTime {1}", new Object[]{new Date(System.currentTimeMillis()), digestExpireTime});
        cleanDigest(digestExpireTime);
        LOGGER.log(Level.INFO, "@@@@ Job :: Digest Cleaning  ended time :: {0}", new Date(System.currentTimeMillis()));

        long operationAfterExpiryTime = AccountsConfiguration.OPERATION_CLEANER_DAYS.toIntValue()* 24 * 60 * 60 * 1000l;
        long operationExpireTime = System.currentTimeMillis() - operationAfterExpiryTime;
        LOGGER.log(Level.INFO, "@@@@ Job :: Operation Cleaning  started  time :: {0}, ExpiryTime {1}", new Object[]{new Date(System.currentTimeMillis()), operationExpireTime});
        cleanOperations(operationExpireTime);
        LOGGER.log(Level.INFO, "@@@@ Job :: Operation Cleaning  ended time :: {0}", new Date(System.currentTimeMillis()));
		
	// Works the same way as the digest cutoff, but uses the captcha day setting.
	long captchaAfterExpiryTime = AccountsConfiguration.CAPTCHA_CLEANER_DAYS.toIntValue()* 24 * 60 * 60 * 1000l;
        long captchaExpireTime = System.currentTimeMillis() - captchaAfterExpiryTime;
        LOGGER.log(Level.INFO, "@@@@ Job :: Captcha Cleaning  started  time :: {0}, ExpiryTime {1}", new Object[]{new Date(System.currentTimeMillis()), captchaExpireTime});
        cleanCaptchDigest(captchaExpireTime);
        LOGGER.log(Level.INFO, "@@@@ Job :: Captcha Cleaning  ended time :: {0}", new Date(System.currentTimeMillis()));
		
	// Shortened URLs carry their own expiry, so the cutoff is simply now. The same value is later
	// passed to clearCacheDataStore as its expiry bound.
	long currentTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "@@@@ Job :: ExpiredShortenURL Cleaning  started  time :: {0}", new Date(currentTime));
        cleanExpiredShortenUrl(currentTime);
        LOGGER.log(Level.INFO, "@@@@ Job :: ExpiredShortenURL Cleaning  ended time :: {0}", new Date(System.currentTimeMillis()));
        
        // Takes no time argument; it reads its own enable flags and interval settings.
        cleanOrphanedAccounts();
        LOGGER.log(Level.INFO,"@@@@ Job :: clearCacheDataStore Cleaning  started  ");
        clearCacheDataStore(currentTime);
        LOGGER.log(Level.INFO, "@@@@ Job :: clearCacheDataStore Cleaning  ended ");
    }

    private void cleanOrphanedAccounts() {
	// Personal and org cleaning are toggled separately, and both default to enabled.
	if ((boolean) com.zoho.accounts.AccountsConfiguration.getConfigurationTyped("personalaccount.cleaner.enable",true)) {

	    // The interval defaults to 90 days, which is 7,776,000,000 ms; the org default of 180 days
	    // below gives 15,552,000,000 ms.
	    long accountValidity = (int) com.zoho.accounts.AccountsConfiguration.getConfigurationTyped("personalaccount.cleaner.interval.days",90) * 24 * 60 * 60 * 1000l;
	    long accountExpiryTime = System.currentTimeMillis() - accountValidity;
	    LOGGER.log(Level.INFO, "@@@@ Job :: Personal Account Cleaning  started  time :: {0}, ExpiryTime {1}", new Object[]{new Date(System.currentTimeMillis()), accountExpiryTime});
	    cleanOrphanedAccountData(accountExpiryTime, AccountsConstants.AccountType.PERSONAL);
	    LOGGER.log(Level.INFO, "@@@@ Job :: Personal Account Cleaning  ended time :: {0}", new Date(System.currentTimeMillis()));
	}

        if ((boolean)com.zoho.accounts.AccountsConfiguration.getConfigurationTyped("orgaccount.cleaner.enable",true)) {

	    long accountValidity = (int) com.zoho.accounts.AccountsConfiguration.getConfigurationTyped("orgaccount.cleaner.interval.days",180) * 24 * 60 * 60 * 1000l;
	    long accountExpiryTime = System.currentTimeMillis() - accountValidity;
	    LOGGER.log(Level.INFO, "@@@@ Job :: Org Account Cleaning  started  time :: {0} ", new Date(System.currentTimeMillis()));
	    cleanOrphanedAccountData(accountExpiryTime, AccountsConstants.AccountType.ORG);
	    LOGGER.log(Level.INFO, "@@@@ Job :: Org Account Cleaning  ended time :: {0}", new Date(System.currentTimeMillis()));
	}
	
    }
    /**
     * Finds accounts of the given type that have been untouched since the cutoff and have no user
     * row, then deletes them through the account URI in pages of up to 1000. It returns nothing
     * and only logs the total it deleted.
     */
    private void cleanOrphanedAccountData(long accountExpiryTime, AccountsConstants.AccountType type) {

        try {
	    String accountTableName=com.zoho.accounts.Accounts.RESOURCE.ACCOUNT.sqlname();
	    String userTableName=com.zoho.accounts.Accounts.RESOURCE.USER.sqlname();
	    // This branch covers accounts that were never modified, so their age is judged by
	    // CREATED_TIME.
	    com.adventnet.ds.query.Criteria timeLeftCritria = new com.adventnet.ds.query.Criteria(Column.getColumn(accountTableName, com.zoho.accounts.Accounts.RESOURCE.ACCOUNT.MODIFIED_TIME.column().toUpperCase()), null, Criteria.Comparator.EQUALS.getOperatorType());
	    timeLeftCritria = timeLeftCritria.and(Column.getColumn(accountTableName, com.zoho.accounts.Accounts.RESOURCE.ACCOUNT.CREATED_TIME.column().toUpperCase()), accountExpiryTime, Criteria.Comparator.LESS_EQUALS.getOperatorType());


	    // This branch covers accounts that have been modified, so their age is judged by
	    // MODIFIED_TIME instead.
	    com.adventnet.ds.query.Criteria timeRightCritria = new com.adventnet.ds.query.Criteria(Column.getColumn(accountTableName, com.zoho.accounts.Accounts.RESOURCE.ACCOUNT.MODIFIED_TIME.column().toUpperCase()), null, Criteria.Comparator.NOT_EQUALS.getOperatorType());
	    timeRightCritria = timeRightCritria.and(Column.getColumn(accountTableName, com.zoho.accounts.Accounts.RESOURCE.ACCOUNT.MODIFIED_TIME.column().toUpperCase()), accountExpiryTime, Criteria.Comparator.LESS_EQUALS.getOperatorType());

	    com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(Column.getColumn(accountTableName,com.zoho.accounts.Accounts.RESOURCE.ACCOUNT.ACCOUNT_TYPE.column().toUpperCase()),type.name(), Criteria.Comparator.EQUALS.getOperatorType());
	    // The result is: type matches AND (last modified, or created if never modified, is at or
	    // before the cutoff).
	    c = c.and(timeLeftCritria.or(timeRightCritria));
	    SelectQuery selectQuery = QueryConstructor.get(accountTableName, c);
	    com.adventnet.ds.query.Criteria jc = new com.adventnet.ds.query.Criteria(Column.getColumn(accountTableName, "ACCOUNT_AUTO_ID"), Column.getColumn(userTableName, "ACCOUNT_AUTO_ID"), Criteria.Comparator.EQUALS.getOperatorType());
	    // left join, so accounts without any user row are kept
	    Join j = new Join(accountTableName, userTableName, jc, 1);
	    selectQuery.addJoin(j);
	    // Together with the left join, a null user ZUID keeps only accounts that no user row joins
	    // to.
	    com.adventnet.ds.query.Criteria nc = new com.adventnet.ds.query.Criteria(Column.getColumn(userTableName, com.zoho.accounts.Accounts.RESOURCE.USER.ZUID.column().toUpperCase()), null, Criteria.Comparator.EQUALS.getOperatorType());
	    nc = selectQuery.getCriteria().and(nc);
	    selectQuery.setCriteria(nc);
	    int limit=1000;
	    int count=0;
	    int start=0;
	    int end=limit;
	    // Each pass reads one page from the scheduler DB; a null or empty page ends the loop.
	    while(true) {
		    selectQuery.setRange(new Range(start, end));
		    DataObject dataObject = com.zoho.data.DBUtil.getDataObjectForScheduler(selectQuery);
		    if(dataObject == null || dataObject.isEmpty()) {
			        break;
		    }
		    Iterator<Row> rows = dataObject.getRows(accountTableName);
			// The page size is taken before deleting, so it reflects rows read, not rows removed.
			int size = dataObject.size(accountTableName);
		    int deletedCount =0;
		     while(rows.hasNext()) {
			 Row row = rows.next();
			 AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(row);
			 try {
				// Rows whose zaid converts to -1 are skipped, and only DELETE calls that return
				// true are counted.
				long zaid = IAMUtil.getLong(account.getZaid());
				if(zaid != -1 &&  com.zoho.accounts.Accounts.getAccountURI(account.getZaid()).DELETE()) {
						deletedCount++;
			    }
			 } catch(ResourceException e) {
			    // A failure on one account is logged and the loop moves on to the next row.
			    LOGGER.log(Level.WARNING,"@@@@ Job :: Exception in deleting Orphan Account row data ",e);
			 }
		     }
		     count+=deletedCount;
		     // A page shorter than the limit means no more matching rows remain.
		     if(size < limit) {
			 break;
		     }
		     // Deleted rows no longer match, so the window advances only past the rows that
		     // survived. For example, if 990 of 1000 are deleted, the next start is 0 + (1000 -
		     // 990) = 10.
		     start = start  + ((limit) - deletedCount);
		     end = start + limit;
	    }
            LOGGER.log(Level.INFO, "@@@@ Job :: clearing {0} Account data {1}", new Object[]{type.name(),count});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in deleting Orphan Account Data :: ",ex);
        }
    }
    /**
     * Runs only when BeanProxy reports the cache as disabled; otherwise it just logs. While the
     * URI still returns an entry expiring at or before the given time, it runs a delete of up to
     * 1000 rows expiring at or before the time taken when the query was built. The loop ends when
     * GET returns null.
     */
    private void clearCacheDataStore(long time){
		try {
                    if(!BeanProxy.isCacheEnabled()) {
                        String tablename = AccountsInternal.RESOURCE.CACHEDATASTORE.sqlname();
                        com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(Column.getColumn(tablename, AccountsInternal.RESOURCE.CACHEDATASTORE.EXPIRY_TIME.column().toUpperCase()),
                                System.currentTimeMillis(), Criteria.Comparator.LESS_EQUALS.getOperatorType());

                        int limit = 1000;
                        // The same limited delete query is reused on every pass, so each pass
                        // removes at most one batch.
                        DeleteQuery deleteQuery = new DeleteQueryImpl(tablename);
                        deleteQuery.setLimit(limit);
                        deleteQuery.setCriteria(c);
                        Criteria criteria = new Criteria(AccountsInternal.RESOURCE.CACHEDATASTORE.EXPIRY_TIME,
                                Criteria.Comparator.LESS_EQUALS, time);
                        AccountsInternal.CacheDataStoreURI uri = AccountsInternal.getCacheDataStoreURI().getQueryString().setCriteria(criteria).build();
                        
                        while (true) {
                                AccountsInternalProto.CacheDataStore beans = uri.GET();
                                if (beans == null) {
                                        break;
                                } else {
                                    // The delete goes through the persistence bean of the IAMSUB
                                    // space's default value.
                                    DBUtil.getPersistenceBean(AccountsService.Space.IAMSUB.getDefaultValue()).delete(deleteQuery);  	
                                }
                        }
                    }else{
                        LOGGER.log(Level.INFO, "Redis Cache Enabled");
                        
                    }
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while deleting CacheDataStore :: {0} ",e);
		}
      }
}
