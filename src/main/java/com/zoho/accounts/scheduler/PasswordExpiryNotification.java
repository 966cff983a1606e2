/*
 * Sends password-expiry reminder emails to users of organization accounts that have turned the
 * reminder policy on. run wraps sendPasswordExpiryNotificationToUsers with logging and an alarm.
 * That method pages through the matching accounts and walks each account's active users with
 * verified emails. For each user it asks isNotifiableDay whether today is a reminder day, and
 * isNotifiableDay picks, by configuration, either a fixed window or isNotifiableDayUsingAlgo. The
 * returned count is the number of alerts sent.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy.Policy;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.UserURI;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.AccountType;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.PasswordPolicy;
import com.zoho.accounts.AccountsProto.Account.User;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.internal.alert.AlertUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.data.AccountsDataObject.IAMAccount;
import com.zoho.data.DBUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.resource.Criteria.Comparator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordExpiryNotification extends SchedulerSetUp {

    private static final Logger LOGGER = Logger.getLogger(PasswordExpiryNotification.class.getName());

    /**
     * On failure the exception is logged, an alarm carrying its message is raised, and the
     * exception is rethrown so the scheduler still sees the run as failed.
     */
    @Override
    public void run(long id) throws Exception {

        LOGGER.log(Level.INFO, "@@@@PASSWORDEXPIRYNOTIFICATION: Scheduler started. Id - {0}, Current time - {1}", new Object[]{id, new Date()});
        try {
            int count = sendPasswordExpiryNotificationToUsers();
            LOGGER.log(Level.INFO, "@@@@PASSWORDEXPIRYNOTIFICATION: Scheduler finished. Id - {0}, Current time - {1}, No of users sent - {2}", new Object[]{id, new Date(), count});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "@@@@PASSWORDEXPIRYNOTIFICATION: Scheduler exception. Id - {0}, Current time - {1}, Exception - {2}", new Object[]{id, new Date(), ex});
            LOGGER.log(Level.WARNING, "@@@@PASSWORDEXPIRYNOTIFICATION:Exception trace", ex);
            String subject = "Exception at Password Expiry Notification scheduler";
            Util.sendAlarm(subject, ex.getMessage());
            throw ex;
        }
    }

    public static int sendPasswordExpiryNotificationToUsers() throws Exception {
        List<String> tableNames = new ArrayList<String>();
        tableNames.add(Accounts.RESOURCE.ACCOUNT.sqlname());
        tableNames.add(Accounts.RESOURCE.POLICY.sqlname());

        // An account qualifies only when its type is ORG or CENTRALORG and it has a policy row
        // whose key is the reminder policy and whose value equals "true".
        Criteria criteria = new Criteria(Column.getColumn(Accounts.RESOURCE.ACCOUNT.sqlname(), Accounts.RESOURCE.ACCOUNT.ACCOUNT_TYPE.column().toUpperCase()), new String[]{AccountType.ORG.name(), AccountType.CENTRALORG.name()}, Comparator.IN.getOperatorType(), false);
        criteria = criteria.and(Column.getColumn(Accounts.RESOURCE.POLICY.sqlname(), Accounts.RESOURCE.POLICY.POLICY_KEY.column().toUpperCase()), Policy.ENABLE_PASSWORD_EXPIRY_REMINDER_NOTIFICATION.getName(), Comparator.EQUALS.getOperatorType(), false);
        criteria = criteria.and(Column.getColumn(Accounts.RESOURCE.POLICY.sqlname(), Accounts.RESOURCE.POLICY.POLICY_VALUE.column().toUpperCase()), Boolean.TRUE.toString(), Comparator.EQUALS.getOperatorType(), false);
        SelectQuery sq = QueryConstructor.get(tableNames, criteria);

        // startIdx is the offset of the next page, limit is the page size of 1000, and
        // totalMailSentCount is the running result.
        int startIdx = 0;
        int limit = 1000;
        int totalMailSentCount = 0;

        while (true) {
            sq.setRange(new Range(startIdx, limit));
            DataObject dataObject = DBUtil.getDataObjectForScheduler(sq);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows(Accounts.RESOURCE.ACCOUNT.sqlname());
                // count tallies the ACCOUNT rows of this page; it drives the next offset and also
                // decides whether this was the last page.
                int count = 0;
                while (rows.hasNext()) {
                    ++count;
                    Row row = rows.next();
                    IAMAccount account = new IAMAccount(row);
                    long zoid = IAMUtil.getLong(account.getZaid());
                    
                    //check if orgusers are normal status and verified email account
                    com.zoho.resource.Criteria ueCriteria = new com.zoho.resource.Criteria(Accounts.RESOURCE.USEREMAIL.IS_VERIFIED, true);
                    // Only users whose USER_STATUS is 1 and who have a verified email are kept.
                    // The same email criteria is reused on the USEREMAIL sub-resource so that only
                    // verified addresses come back.
                    com.zoho.resource.Criteria userCriteria = new com.zoho.resource.Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1).and(ueCriteria);
                    UserURI userURI = Accounts.getUserURI(account.getZaid()).getQueryString().setCriteria(userCriteria).build();
                    userURI.addSubResource(Accounts.RESOURCE.PASSWORD.table()).addSubResource(Accounts.RESOURCE.USEREMAIL.table(), ueCriteria).addSubResource(Accounts.RESOURCE.PREFERENCE.table());

                    User[] users;
                    // next() hands back users in batches and returns null once the account's users
                    // are exhausted.
                    while ((users = userURI.next()) != null) {
                        for (User user : users) {
                            if (user.hasPassword() ) {
                                boolean sendNotify = true;
                                // A user without a preference is notified by default; a user with
                                // one follows its password-expiry notification flag.
                                if (user.hasPreference()) {
                                    sendNotify = user.getPreference().getPasswordExpiryNotification();
                                }
                                if (sendNotify) {
                                    User.Password password = user.getPassword();
                                    // One-time passwords get no expiry reminder.
                                    if (!password.getIsOneTimePassword()) {
                                        //fetch password modified time but default take user created time
                                        long lastAccessedTime = (password.getModifiedTime() > 0) ? password.getModifiedTime() : user.getCreatedTime();
                                        long zuid = IAMUtil.getLong(user.getZuid());
                                        // Only the first policy of the ordered list for this org
                                        // and user decides. A null or empty list sends nothing,
                                        // and a non-positive expiry means no reminder.
                                        ArrayList<PasswordPolicy> pps = CSPersistenceAPIImpl.getAllPasswordPoliciesInOrder(zoid, zuid);
                                        PasswordPolicy passwordPolicy = null;
                                        if (pps != null && pps.size() > 0) {
                                            passwordPolicy = pps.get(0);
                                            if (passwordPolicy.getPassExpiry() > 0 && isNotifiableDay(lastAccessedTime, passwordPolicy.getPassExpiry())) {
                                                String accountName = Util.isValid(account.getDisplayName()) ? account.getDisplayName() : account.getAccountName();
                                                // Days left are the policy expiry minus the whole
                                                // days elapsed since the change. For example, an
                                                // expiry of 90 with the change 84.9 days ago gives
                                                // 90 - 84 = 6.
                                                long remaining_days = passwordPolicy.getPassExpiry() - TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastAccessedTime);
                                                AlertUtil.sendPasswordExpiryAlert(ProtoToZliteUtil.toUser(user), accountName, passwordPolicy.getPassExpiry(), remaining_days);
                                                totalMailSentCount++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A page with fewer account rows than limit is taken as the last one; otherwise
                // the next page starts right after the rows just read.
                if (count < limit) {
                    //all records processed
                    break;
                }
                startIdx += count;
            } else {
                // An empty or null page also ends the loop.
                break;
            }
        }
        return totalMailSentCount;
    }

    /**
     * When "passexpiry.enable.algo" is "true" in any case (the default), the algorithm runs with
     * 25 percent and a 10-day cap; otherwise a fixed window applies.
     */
    private static boolean isNotifiableDay(long lastAccessedTime, int passwordExpiryDays) {

        boolean isAlgoEnabled = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("passexpiry.enable.algo", "true"));
        if (isAlgoEnabled) {
            return isNotifiableDayUsingAlgo(lastAccessedTime, passwordExpiryDays, 25, 10);
        } else {
            // The fixed window notifies while 1 to "passexpiry.notify.days" (default 3) whole days
            // remain. For example, expiry 90 with 88 days elapsed leaves 2, which is inside. The
            // expiry day itself, with 0 left, is excluded here, unlike in the algorithm.
            int lastModifiedTimeDiffInDays = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastAccessedTime);
            int remainDaysToExpire = passwordExpiryDays - lastModifiedTimeDiffInDays;
            return (remainDaysToExpire > 0 && remainDaysToExpire <= Integer.parseInt(AccountsConfiguration.getConfiguration("passexpiry.notify.days", "3")));
        }
    }

    /**
     * Returns whether this day is notifiable for password expiry
     *
     * @param lastAccessedTime     - password updated time
     * @param passwordExpiryDays   - no of days after which password will be expired
     * @param percentage           - percentage value of passwordExpiryDays
     * @param lowerThreshold       - upper limit of notification days if the percentage value exceeds it
     * @return boolean             - Returns whether this day is notifiable for password expiry
     */
    public static boolean isNotifiableDayUsingAlgo(long lastAccessedTime, int passwordExpiryDays, int percentage, int lowerThreshold) {

        int lastAccessedTimeDiffInDays = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastAccessedTime);
        int remainDaysToExpire = passwordExpiryDays - lastAccessedTimeDiffInDays;

        // The product is divided as integers before rounding, so 25 percent of 90 days gives 2250
        // / 100 = 22, which the cap below lowers to 10.
        double thresholdDaysToNotifyBeforeExpiry = Math.round((double) (percentage * passwordExpiryDays / 100));
        //the notification window never exceeds lowerThreshold days
        if (lowerThreshold < thresholdDaysToNotifyBeforeExpiry)
            thresholdDaysToNotifyBeforeExpiry = lowerThreshold;

        // Only days from the expiry day (0 left) up to the window size pass; earlier days and
        // already expired passwords return false.
        if (remainDaysToExpire >= 0 && remainDaysToExpire <= thresholdDaysToNotifyBeforeExpiry) {
            // Remaining days become a percentage of the window; for example, 6 of 10 gives 60.
            long remainPercentage = Math.round((remainDaysToExpire * 100) / thresholdDaysToNotifyBeforeExpiry);

            // The window is cut into intervalPeriodMax bands (default 3, with bounds 33, 66 and
            // 100 after integer division). The first band whose bound reaches remainPercentage
            // sets step i, and the day is notifiable when the remaining days are a multiple of i.
            int intervalPeriodMax = Integer.parseInt(AccountsConfiguration.getConfiguration("intervalperiod.maxdays", "3"));
            for (int i = 1; i <= intervalPeriodMax; i++) {
                long indexPercentRange = Math.round((double) (i * 100 / intervalPeriodMax));
                if (indexPercentRange >= remainPercentage) {
                    // With 3 bands and a 10-day window: 0 to 3 days left fall in band 1 and always
                    // notify. 6 left is 60 percent, band 2, and 6 % 2 == 0, so it notifies. 10
                    // left is 100 percent, band 3, and 10 % 3 != 0, so it does not.
                    return remainDaysToExpire % i == 0;
                }
            }
        }
        return false;

    }
}
