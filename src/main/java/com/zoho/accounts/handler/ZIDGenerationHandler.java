/*
 * Supplies values for id columns when rows are added: plain long ids, zids for accounts, groups
 * and app accounts, and zuids for users. Each handler method reads the incoming column value.
 * Depending on migration checks, it keeps that value or takes a new number from UniqueIDGenerator.
 * A per-thread suspend flag, set through setSuspension, makes every generator return a supplied
 * non-null value unchanged. generateZUID and generateZAAID also POST the resulting id to the agent
 * resource under the account's zaid.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.internal.UniqueIDGenerator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This resource handler is used to generate zid/zuid and other ids.
 * </p>
 * 
 *
 */

public class ZIDGenerationHandler {

    /**
     * Starts as false for each thread and keeps whatever setSuspension stored until that thread
     * sets it again.
     */
    private static ThreadLocal<Boolean> suspend = new ThreadLocal<Boolean>() {
        protected synchronized Boolean initialValue() {
            return false;
        }
    };

    /**
     * The generators unbox the stored value inside a condition, so callers pass true or false.
     */
    public static void setSuspension(Boolean suspendValue) {
        suspend.set(suspendValue);
    }

    /**
     * In migration mode a supplied value is kept. Otherwise generateStringId keeps it only while
     * this thread is suspended.
     */
    public static String handleStringIdWithMigCheck(HandlerInfo handlerInfo) throws Exception {
        String exValue = (String) handlerInfo.getColumnValue();
        if (exValue != null && HandlerUtil.isMigrationMode(handlerInfo.getURI())) {
            return exValue;
        }
        return generateStringId(exValue);
    }

    /**
     * The column value may be any object; it is turned into text and parsed, so a non-numeric
     * supplied value throws NumberFormatException.
     */
    public static Long handleLongIdWithMigCheck(HandlerInfo handlerInfo) throws Exception {
        Object columnValue = handlerInfo.getColumnValue();
        String exValue = columnValue == null ? null : String.valueOf(columnValue);
        if (exValue != null && HandlerUtil.isMigrationMode(handlerInfo.getURI())) {
            return Long.parseLong(exValue);
        }
        return generateLongId(exValue);
    }

    /**
     * The first test uses the current URI's migration flag and needs a supplied value.
     * Close-account or service migration returns the supplied value even when it is null.
     */
    public static String generateZIDWithMigCheck(HandlerInfo handlerInfo) throws Exception {
        String exValue = (String) handlerInfo.getColumnValue();
        if ((URI.getCurrentURI() != null && exValue != null && URI.getCurrentURI().isMigrationMode())
                || HandlerUtil.isCloseAccountMigration(handlerInfo.getURI()) || HandlerUtil.isServiceMigrationMigration(handlerInfo.getURI())) {
            return exValue;
        }
        return generateZID(exValue, handlerInfo);
    }

    /**
     * There is no migration check here; a supplied value survives only while generation is
     * suspended on this thread.
     */
    public static String handleStringId(HandlerInfo handlerInfo) throws Exception {
        return generateStringId((String) handlerInfo.getColumnValue());
    }

    public static Long handleLongId(HandlerInfo handlerInfo) throws Exception {
        Object columnValue = handlerInfo.getColumnValue();
        return generateLongId(columnValue == null ? null : String.valueOf(columnValue));
    }

    public static String handleGenerateZID(HandlerInfo handlerInfo) throws Exception {
        return generateZID((String) handlerInfo.getColumnValue(), handlerInfo);
    }

    /**
     * <p>
     * this handler method used to generate ZUID for the newly added User
     * </p>
     *
     * @return zuid
     */
    public static String generateZUID(HandlerInfo handlerInfo) throws Exception {

        // The account row is looked up through the new user row; its zaid is used for the
        // service-org check and for the final POST.
        String exValue = (String) handlerInfo.getColumnValue();
        Row row = handlerInfo.getRow();
        DataObject dO = handlerInfo.getDataObject();
        Row accountRow = dO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
        String zaid = account.getZaid();
        String zuid = null;
        String primaryZuid = null;
        com.zoho.resource.URI uri = handlerInfo.getURI();
        AccountsConstants.OrgType sot;
        // A supplied zuid is judged in this order. User migration returns it at once, skipping
        // auth-type handling and the POST. Close-account or current-URI migration accepts it as it
        // is. For a service-org account, it must exist as a service org or Z101 is thrown.
        // Otherwise it is accepted only if it already exists as a ZGID or ZAAID. If none of these
        // match, zuid stays null and a new one is generated below.
        if (exValue != null) {
            if (HandlerUtil.isUserMigration(uri)) {
                return exValue;
            } else if (HandlerUtil.isCloseAccountMigration(uri) || (URI.getCurrentURI() != null && URI.getCurrentURI().isMigrationMode())) {
                // supplied id is taken without validation during migrations
                zuid = exValue;
            } else if ((sot = AccountsInternalConst.OrgTypeDetail.getServiceOrgTypeByZAID(zaid)) != null) {
                if (AccountsInternal.getServiceOrgURI(sot.getType(), exValue).GET() == null) {
                    throw new IAMException(IAMException.IAMErrorCode.Z101, "Non ZSOID passed to add as User");
                }
                zuid = exValue;
            } else if (AgentResource.getZGIDURI("_@DOUBLE_SLASH@", exValue).GET() != null) {
                zuid = exValue;
            } else if (AgentResource.getZAAIDURI("_@DOUBLE_SLASH@", exValue).GET() != null) {
                zuid = exValue;
            }
        }

        // Client accounts are forced to PORTAL auth. Any auth type other than ZOHO also becomes
        // PORTAL. For ZOHO users, existing ZOHO zuids that share any of the new user's emails are
        // searched to find the primary account.
        if (!HandlerUtil.isCloseAccountMigration(uri)) {
            if (AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())) {
                row.set(Accounts.RESOURCE.USER.AUTH_TYPE.column(), "PORTAL");
            }
            if ("ZOHO".equalsIgnoreCase((String) row.get(Accounts.RESOURCE.USER.AUTH_TYPE.column()))) {
                Iterator<Row> rows = dO.getRows(Accounts.RESOURCE.USEREMAIL.sqlname(), row);
                if (rows != null) {
                    AgentResource.ZUIDURI zuidURI = AgentResource.getZUIDURI("_@DOUBLE_SLASH@");
                    zuidURI.addSubResource(AgentResource.RESOURCE.EMAIL.table());
                    List<String> list = new ArrayList<String>(5);
                    while (rows.hasNext()) {
                        Row emailRow = rows.next();
                        list.add((String) emailRow.get(Accounts.RESOURCE.USEREMAIL.EMAIL_ID.column()));
                    }
                    Criteria c = new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID, Criteria.Comparator.IN, list.toArray());
                    c = c.and(AgentResource.RESOURCE.ZUID.AUTH_TYPE, "ZOHO");
                    AgentResourceProto.ZAID.ZUID[] zuids = zuidURI.getQueryString().setCriteria(c).build().GETS();
                    if (zuids != null && zuids.length > 0) {
                        List<AgentResourceProto.ZAID.ZUID> zuidList = new ArrayList<>(zuids.length);
                        for (AgentResourceProto.ZAID.ZUID zuidEntry : zuids) {
                            // A zuid is counted as primary when its primary zuid is empty or
                            // equals itself. Example: matches A (primary A) and B (primary A) keep
                            // only A, so primaryZuid becomes A. Matches A and C that are both
                            // self-primary give two entries and throw. Matches with no primary
                            // give zero entries and also throw.
                            if (zuidEntry.getPrimaryZuid() == null || zuidEntry.getPrimaryZuid().isEmpty() || zuidEntry.getPrimaryZuid().equals(zuidEntry.getZuid())) {
                                zuidList.add(zuidEntry);
                            }
                        }
                        if (zuidList.size() != 1) {
                            throw new UnsupportedOperationException("Conflicting account. User is added with different set of primary accounts !");
                        }
                        // The single primary kept in zuidList is used.
                        primaryZuid = zuidList.get(0).getZuid();
                    }
                }
            } else {
                row.set(Accounts.RESOURCE.USER.AUTH_TYPE.column(), "PORTAL");
            }
        }

        // generateZID returns the supplied value only while suspended; otherwise it draws a new
        // id.
        if (zuid == null) {
            zuid = generateZID(exValue, handlerInfo);
        }
        // With no matching email, the user is its own primary.
        if (primaryZuid == null) {
            primaryZuid = zuid;
        }
        // Registers the zuid under the zaid with its primary and auth type. During close-account
        // migration the entry is stamped as deleted at the current time.
        AgentResourceProto.ZAID.ZUID.Builder builder = AgentResourceProto.ZAID.ZUID.newBuilder().setZuid(zuid).setZaid(zaid).setPrimaryZuid(primaryZuid).setAuthType((String) row.get(Accounts.RESOURCE.USER.AUTH_TYPE.column()));
        if (HandlerUtil.isCloseAccountMigration(uri)) {
            builder.setUserDeletedTime(System.currentTimeMillis());
        }
        AgentResource.getZUIDURI(zaid).POST(builder.build());
        // The new zuid's URI is stored on the handler so later steps can reach the created record.
        handlerInfo.setURIAttribute(AgentResource.getZUIDURI(zaid, zuid));
        return zuid;
    }

    /**
     * <p>
     * this handler method used to generate ZAAID for the newly added AppAccount
     * </p>
     *
     * @return the app account row
     */
    public static Row generateZAAID(HandlerInfo handlerInfo) throws Exception {
        // If the data object holds the account and the app name equals the APP table name, the
        // zaaid is the account's zaid. Otherwise, in migration mode a supplied zaaid is kept.
        // Outside it, a supplied zaaid is kept only during user or close-account migration; in any
        // other case one is generated.
        AccountsDataObject ado =(AccountsDataObject) handlerInfo.getDataObject();
        AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(handlerInfo.getRow());
        if (ado.containsIAMAccount() && AppResource.RESOURCE.APP.table().equalsIgnoreCase(aa.getAppName())) {
            aa.setZaaid(ado.getIAMAccount().getZaid());
        } else if (aa.getZaaid() == null || URI.getCurrentURI() == null || !URI.getCurrentURI().isMigrationMode()) {
            String zaaid = aa.getZaaid() != null && (HandlerUtil.isUserMigration(handlerInfo.getURI()) || HandlerUtil.isCloseAccountMigration(handlerInfo.getURI())) ? aa.getZaaid() : generateZID(aa.getZaaid(), handlerInfo);
            aa.setZaaid(zaaid);
        }
        // The POST reads the account from the data object on every path, so the data object must
        // contain the account.
        AgentResource.getZAAIDURI(ado.getIAMAccount().getZaid()).POST(AgentResourceProto.ZAID.ZAAID.newBuilder().setZaaid(aa.getZaaid()).setZaid(ado.getIAMAccount().getZaid()).build());
        return aa.getRow();
    }

    public static String generateZGID(HandlerInfo handlerInfo) throws Exception {
        AccountsDataObject.IAMGroup gp = new AccountsDataObject.IAMGroup(handlerInfo.getRow());
        // Outside migration mode, or with no supplied zgid, the supplied value is kept only during
        // user migration. In migration mode a supplied zgid is returned as it is.
        if (gp.getZgid() == null || URI.getCurrentURI() == null || !URI.getCurrentURI().isMigrationMode()) {
            return gp.getZgid() != null && HandlerUtil.isUserMigration(handlerInfo.getURI()) ? gp.getZgid() : generateZID(gp.getZgid(), handlerInfo);
        }
        return gp.getZgid();
    }

    public static String generateZID(String exValue, HandlerInfo hInfo) throws InterruptedException, DataAccessException {
        // while generation is suspended, a supplied id is used as it is
        if (suspend.get() && exValue != null) {
            return exValue;
        }

        AccountsDataObject ado = (AccountsDataObject) hInfo.getDataObject();
        AccountsDataObject.IAMAccount account = ado.getIAMAccount();

        // Client accounts draw from the client id sequence. Any other type, a missing type, or a
        // missing account row draws the next zid.
        if (account != null && account.getRow() != null) {
            String type = account.getAccountType();
            if (type != null && type.equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.toString())) {
                return String.valueOf(UniqueIDGenerator.getNextClientID());
            }
            return String.valueOf(UniqueIDGenerator.getNextZID());
        }

        return String.valueOf(UniqueIDGenerator.getNextZID());
    }

    private static String generateStringId(String exValue) throws InterruptedException {
        if (suspend.get() && exValue != null) {
            return exValue;
        }
        return String.valueOf(UniqueIDGenerator.getNextLongID());
    }

    /**
     * A supplied value is returned parsed while suspended, so it must be numeric.
     */
    private static Long generateLongId(String exValue) throws InterruptedException {
        if (suspend.get() && exValue != null) {
            return Long.parseLong(exValue);
        }
        return UniqueIDGenerator.getNextLongID();
    }
}
