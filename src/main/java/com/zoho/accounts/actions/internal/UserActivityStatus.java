/*
 * Decides whether a user, or anyone sharing an organization with them, has been active within the
 * last six months. It runs stored queries against the IAM database and against each service-org
 * space. isUserAndOrgMemberActive first checks the org of the given zaid. It then walks every
 * service-org type, lists the user's service orgs of that type, and checks each member with
 * isUserActive. It stops at the first active member it finds.
 */
package com.zoho.accounts.actions.internal;

import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.DBUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.internal.ResultTableHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserActivityStatus {

    public static final Logger LOGGER = Logger.getLogger(UserActivityStatus.class.getName());

    /**
     * Runs max.activetime.user for the ZUID and returns true as soon as any row's greatest value,
     * compared as epoch milliseconds, is at or after the cutoff. No rows, or only older rows, give
     * false. Exceptions are logged and rethrown.
     */
    public static boolean isUserActive(String zuid) throws Exception {
        try {
            // a user counts as active if seen within the last six months
            Calendar cal = Calendar.getInstance();
            // The cutoff keeps the current time of day. When the target month is shorter than the
            // current day number, Calendar clamps the day to that month's last day.
            cal.add(Calendar.MONTH, -6);
            String query = CSUtil.getStatement("max.activetime.user");
            ResultTableHandler rtHandler = DBUtil.getQueryResult(AccountsService.Space.IAMDB.getValue(), query, new Object[] {zuid});

            if (rtHandler == null || rtHandler.isEmpty()) {
                return false;
            }
            for (Object[] rows : rtHandler.rows) {
                JSONObject rowObject = new JSONObject(rtHandler.convertToMap(rows));
                // A row without a greatest column counts as 0, which is never at or after the
                // cutoff.
                long mostActivePeroid = rowObject.optLong("greatest", 0);
                if (cal.getTimeInMillis() <= mostActivePeroid) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "@UserActivityStatus : Exception while checking status of ZUID " + zuid, e);
            throw e;
        }
        return false;
    }

    /**
     * Exceptions are logged and rethrown here. Most lookup failures, however, are caught inside
     * the private helpers and reported as false or null, so a failing lookup makes that org count
     * as inactive.
     */
    public static boolean isUserAndOrgMemberActive(String zuid, String zaid) throws Exception {
        try {
            if (isOrgMemberActive(zaid)) {
                return true;
            }

            // Only OrgType values flagged as service orgs are searched, and each one is searched
            // in its own resource space.
            AccountsConstants.OrgType[] soTypes = AccountsConstants.OrgType.values();
            for (AccountsConstants.OrgType sotype : soTypes) {
                if (sotype.isServiceOrg()) {
                    List<String> serviceOrgList = getAllServiceOrg(sotype.getType(), ServiceOrgUtil.getResourceSpace(sotype.getType()), zuid);
                    if (serviceOrgList != null) {
                        for (String eachSOrg : serviceOrgList) {
                            if (isServiceOrgMemberActive(sotype.getType(), ServiceOrgUtil.getResourceSpace(sotype.getType()), eachSOrg)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "@UserActivityStatus : Exception while checking user and org member status", e);
            throw e;
        }

        return false;
    }

    /**
     * Applies the same six-month test as isUserActive, but over max.activetime.orgusers for the
     * account id. Errors are logged and give false instead of throwing.
     */
    private static boolean isOrgMemberActive(String zaid) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -6);

            String query = CSUtil.getStatement("max.activetime.orgusers");
            ResultTableHandler omHandler = DBUtil.getQueryResult(AccountsService.Space.IAMDB.getValue(), query, new Object[] {zaid});
            if (omHandler == null || omHandler.isEmpty()) {
                return false;
            }
            for (Object[] row : omHandler.rows) {
                JSONObject rowObject = new JSONObject(omHandler.convertToMap(row));
                long mostActivePeroid = rowObject.optLong("greatest", 0);
                if (cal.getTimeInMillis() <= mostActivePeroid) {
                    return true;
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "@UserActivityStatus : Exception while searching for zaid " + zaid + " in space " + AccountsService.Space.IAMDB.getValue(), e);
        }
        return false;
    }

    /**
     * Returns null when there are no rows or when an error occurs, and the caller treats null as
     * having no service orgs. A row without ZSOID contributes "-1".
     */
    private static List<String> getAllServiceOrg(int orgtype, String space, String zuid) {
        try {
            String query = CSUtil.getStatement("search.sorgid.byuser");
            ResultTableHandler soHandler = DBUtil.getQueryResult(space, query, new Object[] {orgtype, zuid});
            if (soHandler == null || soHandler.isEmpty()) {
                return null;
            }

            List<String> sorgids = new ArrayList<String>();
            for (Object[] row : soHandler.rows) {
                JSONObject temp = new JSONObject(soHandler.convertToMap(row));
                sorgids.add(temp.optString("ZSOID", "-1"));
            }
            return sorgids;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "@UserActivityStatus : Exception while fetching service org list of zuid " + zuid + " in space " + space, e);
            return null;
        }

    }

    /**
     * Lists the members of one service org and returns true at the first member that isUserActive
     * accepts. An exception from that check is logged and ends the scan with false.
     */
    private static boolean isServiceOrgMemberActive(int type, String space, String zsoid) {

        try {
            String query = CSUtil.getStatement("search.user.bysorgid");
            ResultTableHandler somHandler = DBUtil.getQueryResult(space, query, new Object[] {type, zsoid});
            if (somHandler == null || somHandler.isEmpty()) {
                return false;
            }

            for (Object[] row : somHandler.rows) {
                JSONObject temp = new JSONObject(somHandler.convertToMap(row));
                // A row without ZUID yields "-1", and that value is still passed to isUserActive.
                String memZuid = temp.optString("ZUID", "-1");
                if (isUserActive(memZuid)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "@UserActivityStatus : Exception while fetching service org members of zsoid " + zsoid + " in space " + space, e);
        }
        return false;
    }
}
