/*
 * Scheduled job that finds user-expiry records whose expiry time is already past, sets each
 * matching user's status to 8 through the user resource, and then deletes that user's expiry
 * record. run wraps the work with start, finish and failure logging. The records come page by page
 * through the URI's hasNext/next iteration and are handled one user at a time.
 */
package com.zoho.accounts.scheduler;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateExpiredUserStatus extends SchedulerSetUp
{
    private static final Logger LOGGER = Logger.getLogger(UpdateExpiredUserStatus.class.getName());

    @Override
    public void run(long id) throws Exception
    {
        LOGGER.log(Level.INFO, "@@@@UPDATEEXPIREDUSERSTATUS: Scheduler started. Id - {0}", id );
        try {
            expireUser();
            LOGGER.log(Level.INFO, "@@@@UPDATEEXPIREDUSERSTATUS: Scheduler finished. ID - {0}", id );
        }
        catch(Exception ex) {
            LOGGER.log(Level.WARNING, "@@@@UPDATEEXPIREDUSERSTATUS: Scheduler exception. Id - {0}, Exception - {1}", new Object[]{id,ex});
            LOGGER.log(Level.WARNING, "@@@@UPDATEEXPIREDUSERSTATUS: Exception trace", ex);
            // Rethrown after logging so the failure reaches the caller of run instead of being
            // swallowed here.
            throw ex;
        }
    }

    private void expireUser() throws Exception
    {
        // The cutoff is taken once, so records that expire while the loop is running are left for
        // a later run.
        long currentTime = System.currentTimeMillis();
        Criteria criteria = new Criteria(SystemResource.RESOURCE.USEREXPIRY.EXPIRY_TIME, Criteria.Comparator.LESS_THAN, currentTime);
        SystemResource.UserExpiryURI uExURI = SystemResource.getUserExpiryURI().getQueryString().setCriteria(criteria).build();
        // One builder carrying only the status field serves every user, so each build() yields the
        // same update body.
        AccountsProto.Account.User.Builder ub = AccountsProto.Account.User.newBuilder();
        ub.setUserStatus(8);
        while(uExURI.hasNext())
        {
            SystemResourceProto.UserExpiry[] uEx = uExURI.next();
            for(SystemResourceProto.UserExpiry userExpiry : uEx)
            {
                String zuid = userExpiry.getZuid();
                String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
                // The status update goes out before the expiry record is deleted; if the PUT
                // throws, the DELETE is skipped, the record still matches the criteria, and the
                // exception ends the whole run.
                Accounts.getUserURI(zaid, zuid).PUT(ub.build());
                SystemResource.getUserExpiryURI(zuid).DELETE();
            }
        }
    }
}
