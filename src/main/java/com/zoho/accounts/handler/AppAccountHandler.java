/*
 * Request hooks for app accounts, their services, members, member roles, policies and portal
 * mappings. Each public method takes the HandlerInfo of one resource operation and reads from it
 * the affected row, the surrounding data object, the proto message, the URI and the operation
 * type. Validation hooks either return the row or column value, sometimes adjusted, or throw an
 * IAMException or ResourceException. Post-operation hooks push the change elsewhere: they delete
 * dependent user and agent records, queue cache updates and ticket clears, copy members into
 * parent, directory and auto-provisioned app accounts, keep member roles in step, and enqueue
 * audit events. Most hooks reach related records by walking up the data object from member to
 * service, app account and account with getRow(table, childRow). Many hooks skip their checks when
 * HandlerUtil.isUserMigration reports the URI as a migration request.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.ParentAccountUtil;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.TaskQueue;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.tasks.ZIDAuditTask;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;
import com.zoho.resource.util.RESTConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless holder of static hook methods; the only shared state is the logger and the URI
 * attribute key below.
 */
public class AppAccountHandler
{

    private static final Logger      LOGGER                                               = Logger.getLogger(AppAccountHandler.class.getName());
    /**
     * URI attribute key read by handleAssociatedParentAppAccount; when the request URI carries the
     * value "true" under it, clearing an existing parent link is allowed instead of failing with
     * AA109.
     */
    public static final String ATTR_DISASSOCIATE_PARENTAPPACCOUNT = "aa.disassociate.parentappaccount";

    /**
     * Pre-insert hook for an app account row that allows at most one "AaaServer" app account per
     * account and defaults the screen name. It returns the same row with any change applied.
     */
    public static Row setAppAccountScreenName(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        
        AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(row);
        if("AaaServer".equalsIgnoreCase(aa.getAppName())) {
            // No child row is passed, so this picks the account row held by the data object by
            // table name alone.
            AccountsDataObject.IAMAccount ac = new AccountsDataObject.IAMAccount(handlerInfo.getDataObject().getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
            // A count-only query with criteria on APP_NAME, so existing app accounts are counted
            // without being fetched; any count above zero means one already exists.
            long appAccount = Accounts.getAppAccountURI(ac.getZaid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, "AaaServer")).build().COUNT();
            if(appAccount > 0) {
                
                // The error names the APP_NAME column so the caller can tell which field caused
                // the clash.
                throw new ResourceException(ResourceException.ResourceErrorCode.Z102, "Duplicate AppAccount for 'AaaServer'").setErrorColumn(Arrays.asList(Accounts.RESOURCE.APPACCOUNT.APP_NAME.name()));
                
            }
           
        }
        // Only a missing screen name is filled; for example app name "A" with no screen name gets
        // screen name "A", while a given screen name is kept.
        if(aa.getScreenName() == null) {         
        aa.setScreenName(aa.getAppName());
        }
       
        return aa.getRow();
        
    }

    /**
     * Post-delete hook for an app account that reads the deleted app account from the message and
     * removes the records that share its zaaid.
     */
    public static void deleteAppAccount(HandlerInfo handlerInfo) throws Exception
    {
        AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) handlerInfo.getMessage();
        // The agent record and the user record are both keyed by this zaaid; the user record sits
        // under the parent zaid with the zaaid as its id.
        AgentResource.getZAAIDURI(aa.getParent().getZaid(), aa.getZaaid()).DELETE();
        // The user delete carries the USER_MIGRATION_MODE header set to "true", which marks this
        // as an internal delete rather than a normal user request.
        Accounts.getUserURI(aa.getParent().getZaid(), aa.getZaaid()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").DELETE();
        // Outside user migration the deletion is also queued to the user database and, except for
        // "AaaServer" app accounts, to the ZID audit task.
        if (!HandlerUtil.isUserMigration(handlerInfo.getURI()))
        {
            // Control query passed to the dispatcher so the queued update is handled as an app
            // account delete against the user database.
            String controlQueryString = "&userdb=DELETE&type=appaccountdelete";
            UserUpdateDispatcher.enQ(aa.getZaaid(), controlQueryString, aa.getAppName());
            if (!"AaaServer".equalsIgnoreCase(aa.getAppName())) {
                ZIDAuditTask.enqueue(aa.getZaaid(), AccountsInternalConst.ZIDEntities.APPACCOUNT);
            }
        }

    }

    /**
     * Keeps the user record that shares the app account's zaaid in step with the app account: it
     * is updated only if it already exists, so a missing user record is not created here.
     */
    public static void updateUserObject(HandlerInfo handlerInfo) throws Exception
    {
        AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) handlerInfo.getMessage();
        if (Accounts.getUserURI(aa.getParent().getZaid(), aa.getZaaid()).GET() != null)
        {
            // For example screen name S and app name A give display name S, first name S and
            // about-me text "APP : A".
            AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder().setDisplayName(aa.getScreenName()).setFirstName(aa.getScreenName()).setAboutMe("APP : " + aa.getAppName());
            // Sent with the migration-mode header, as in deleteAppAccount.
            Accounts.getUserURI(aa.getParent().getZaid(), aa.getZaaid()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").PUT(uB.build());
        }

    }

    /**
     * Guard on user writes that rejects with AA104 any user whose zuid is also the zaaid of an app
     * account under the same zaid, so app-account users cannot be changed through the user
     * resource.
     */
    public static Row checkisAppAccount(HandlerInfo handlerInfo) throws Exception
    {

        Row row = handlerInfo.getRow();
        String zaid;
        String zuid;
        // On DELETE both ids come from the message; for other operations they come from the user
        // row and the data object's account.
        if (handlerInfo.getOperationType() == Transferer.Method.DELETE)
        {
            AccountsProto.Account.User user = (AccountsProto.Account.User) handlerInfo.getMessage();
            zaid = user.getParent().getZaid();
            zuid = user.getZuid();
        }
        else
        {
            DataObject dO = handlerInfo.getDataObject();
            AccountsDataObject ado = (AccountsDataObject) dO;
            AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(row);
            AccountsDataObject.IAMAccount account = ado.getIAMAccount();
            zaid = account.getZaid();
            zuid = userRow.getZuid();
        }

        // The check is skipped during user migration; the app account URI is built from the zaid
        // and the user's zuid, matching how deleteAppAccount keys the user record.
        if (!HandlerUtil.isUserMigration(handlerInfo.getURI()) && Accounts.getAppAccountURI(zaid, zuid).GET() != null)
        {
            throw new IAMException(IAMException.IAMErrorCode.AA104);
        }

        return row;
    }

    /**
     * Post-delete hook for an app account logo that removes the stored photo file of type
     * APPACCOUNT for the parent zaaid.
     */
    public static void deleteAppAccountLogo(HandlerInfo handlerInfo) throws Exception
    {
        AccountsProto.Account.AppAccount.AppAccountLogo logo = (AccountsProto.Account.AppAccount.AppAccountLogo) handlerInfo.getMessage();
        // Declared outside the try so the warning below can include the zaaid.
        String zaaid = null;
        try
        {
            zaaid = logo.getParent().getZaaid();
            SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(zaaid, PhotoUtil.Type.APPACCOUNT));
        }
        catch (ResourceException e)
        {
            // A ResourceException from the file delete is logged and swallowed, so the logo delete
            // itself goes through even if the stored file cannot be removed; other exceptions
            // still propagate.
            LOGGER.log(Level.WARNING, "@@@@Delete AppAccountLogo from ZFS Error. ZAAID :: " + zaaid + ", Exception :: " , e);
        }
    }

    /**
     * Pre-hook for an app account service row: unless the request is a user migration or has no
     * URI, the service's app name must resolve through Util.getApp, otherwise AA100 is thrown. The
     * row is returned unchanged.
     */
    public static Row checkAppAccountPermission(HandlerInfo handlerInfo) throws Exception
    {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMAppAccountService aa = new AccountsDataObject.IAMAppAccountService(row);
        if (handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI())) {
             
              if( aa == null || Util.getApp(aa.getAppName()) == null) {
                 throw new IAMException(IAMException.IAMErrorCode.AA100);
               }
        }
        return row;
    }
    
    /**
     * Pre-hook for an account member row that requires the member's zid to be an existing user of
     * the owning account, otherwise AA101.
     */
    public static Row checkParentAccount(HandlerInfo handlerInfo) throws Exception
    {

        Row appAccountMemberRow = handlerInfo.getRow();
        if (appAccountMemberRow != null && handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI()))
        {
            AccountsDataObject.IAMAccountMember appAccountMember = new AccountsDataObject.IAMAccountMember(appAccountMemberRow);
            AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
            // Walks up from the member row to its app account row and from there to the account
            // row to get the zaid.
            Row appAccountRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), appAccountMemberRow);
            Row accountRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccountRow);
            AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
            // The lookup sends the IGNORE_REDISCACHE header set to "true", so the user check is
            // not answered from the Redis cache.
            AccountsProto.Account.User user = (AccountsProto.Account.User) Accounts.getUserURI(account.getZaid(), appAccountMember.getZid()).addHeader(RESTConstants.HTTPHeader.IGNORE_REDISCACHE, "true").GET();
            if (user == null)
            {
                // Both debug logs are off unless their configuration flags are set to true; they
                // only add detail before the AA101 error.
                if (AccountsConfiguration.getConfigurationTyped("debug.aa101.status", false)) {
                    LOGGER.log(Level.WARNING, "@@DEBUGAA101 ::  zaid :: "+account.getZaid()+" :: zuid"+appAccountMember.getZid());    
                }
                if (AccountsConfiguration.getConfigurationTyped("debug.aa101.status.account", false)) {
                    LOGGER.log(Level.WARNING, "@@DEBUGAA101 :: account DO :: {0} account :: {1} user {2}" ,new Object[] {adO,account, user});    
                }
                throw new IAMException(IAMException.IAMErrorCode.AA101);
            }
        }
        return appAccountMemberRow;
    }

    /**
     * Column hook for a member's zarid that checks the role exists for the member's service and
     * returns the zarid to store, which may be filled in from the member role row.
     */
    public static Object checkZARID(HandlerInfo handlerInfo) throws Exception
    {
        Object object = handlerInfo.getColumnValue();
        String zarid = (String) object;

        if (handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI()))
        {

            AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
            Row accountMemberRow = handlerInfo.getRow();
            // A null zarid on PUT is returned as null, which leaves the stored value as it is; on
            // other operations the zarid is taken from the member role row in the same data
            // object, and AA105 is thrown if there is none.
            if (zarid == null)
            {
                if (handlerInfo.getOperationType() == Transferer.Method.PUT) {
                    return zarid;
                }
                Row memberRoleRow = adO.getRow(Accounts.RESOURCE.ACCOUNTMEMBERROLE.sqlname(), accountMemberRow);
                if (memberRoleRow != null)
                {
                    AccountsDataObject.IAMAccountMemberRole memberRole = new AccountsDataObject.IAMAccountMemberRole(memberRoleRow);
                    zarid = memberRole.getZarid();
                }
                if (zarid == null)
                {
                    throw new IAMException(IAMException.IAMErrorCode.AA105);
                }
            }
            // When the hook runs on a member role row, step up to its member row first, because
            // the service row hangs off the member row.
            if (accountMemberRow.getTableName().equals(Accounts.RESOURCE.ACCOUNTMEMBERROLE.sqlname()))
            {
                accountMemberRow = adO.getRow(Accounts.RESOURCE.ACCOUNTMEMBER.sqlname(), accountMemberRow);
            }

            Row accServiceRow = adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), accountMemberRow);

            AccountsDataObject.IAMAppAccountService accountService = new AccountsDataObject.IAMAppAccountService(accServiceRow);

            String appName = null;
            // For sub-service types other than BC, DEFAULT and INTERNAL, roles are looked up under
            // the service name mapped from the type; for those three types the service's own app
            // name is used.
            if (accountService.getSubServiceType().intValue() != AccountsConstants.OrgType.BCOrgType.getType() && accountService.getSubServiceType().intValue() != AccountsConstants.OrgType.DEFAULT.getType()
                    && accountService.getSubServiceType().intValue() != AccountsConstants.OrgType.INTERNAL.getType())
            {
                appName = ProtoUtil.getServiceNameByType(accountService.getSubServiceType());
            }
            else
            {
                appName = accountService.getAppName();
            }
            // If the role is unknown under the first name, the lookup is retried with the
            // service's app name, and only a miss under both gives AA105.
            String roleName = ProtoUtil.getRoleName(appName, zarid);
            if (roleName == null)
            {
                appName = accountService.getAppName();
                roleName = ProtoUtil.getRoleName(appName, zarid);
                if (roleName == null)
                {
                    throw new IAMException(IAMException.IAMErrorCode.AA105);
                }
            }

        }
        return zarid;
    }

    /**
     * Keeps a member's zarid column and its member role rows consistent in both directions. It
     * runs when there is a row and either a zarid value or a DELETE.
     */
    public static void populateZARID(HandlerInfo handlerInfo) throws Exception
    {

        String zarid = (String) handlerInfo.getColumnValue();
        Row accountMemberRow = handlerInfo.getRow();
        if (accountMemberRow != null && (zarid != null || handlerInfo.getOperationType() == Transferer.Method.DELETE))
        {
            // Every write issued below carries the "skip.populate.zarid" attribute, so the hooks
            // it triggers return here instead of writing back again in a loop.
            if (handlerInfo.getURI().getAttribute("skip.populate.zarid") != null)
            {
                return;
            }
            AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
            // Decides the direction: a change on the member resource is copied into its role row,
            // and a change on a member role is copied into the member's zarid.
            boolean isAccountMemberRes = handlerInfo.getURI().getResourceType().equalsIgnoreCase(Accounts.RESOURCE.ACCOUNTMEMBER.table());
            if (isAccountMemberRes)
            {
                // If the same request already carries a member role row, that row supplies the
                // role and nothing is copied.
                if (adO.getRow(Accounts.RESOURCE.ACCOUNTMEMBERROLE.sqlname(), accountMemberRow) != null)
                {
                    return;
                }
            }
            else
            {
                // On the member role resource, the row is replaced by its member row so the walk
                // up to service, app account and account starts from the member.
                accountMemberRow = adO.getRow(Accounts.RESOURCE.ACCOUNTMEMBER.sqlname(), accountMemberRow);
            }
            Row accServiceRow = adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), accountMemberRow);
            Row app_accountRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), accServiceRow);
            Row accountRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), app_accountRow);

            AccountsDataObject.IAMAppAccountService accountService = new AccountsDataObject.IAMAppAccountService(accServiceRow);
            AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(app_accountRow);
            AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
            AccountsDataObject.IAMAccountMember accountMember = new AccountsDataObject.IAMAccountMember(accountMemberRow);

            if (isAccountMemberRes)
            {
                // On update the old message's zarid is used, so the URI points at the existing
                // role being replaced; for example a change from R1 to R2 targets role R1 with a
                // body carrying R2. Without an old message the member's current zarid is used.
                String zarId = handlerInfo.getOldMessage() != null ? ((AccountsProto.Account.AppAccount.AppAccountService.AccountMember) handlerInfo.getOldMessage()).getZarid()
                        : accountMember.getZarid();
                RestProtoUtil.POSTonPUT(
                        Accounts.getAccountMemberRoleURI(account.getZaid(), appAccount.getZaaid(), accountService.getSubServiceType(), accountMember.getZid(),
                                zarId).addAttribute("skip.populate.zarid", true), AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(accountMember.getZarid()).build());
            }
            else
            {
                // Deleting a role only matters when it is the role recorded on the member;
                // otherwise the member's zarid stays as it is.
                if (handlerInfo.getOperationType() == Transferer.Method.DELETE) 
				{
					// The deleted role row is taken from the data object by table name alone.
					AccountsDataObject.IAMAccountMemberRole accountMemberRole = new AccountsDataObject.IAMAccountMemberRole(adO.getRow(Accounts.RESOURCE.ACCOUNTMEMBERROLE.sqlname()));
					if(!accountMemberRole.getZarid().equals(accountMember.getZarid())) {
						return;
					}
					// Fetches a remaining role of the member, with no zarid in the URI; if none is
					// left the member is not updated, otherwise the member's zarid becomes that
					// role's zarid.
					AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole accMemberRole = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole) RestProtoUtil.GET(Accounts.getAccountMemberRoleURI(account.getZaid(),
									appAccount.getZaaid(), accountService.getSubServiceType(), accountMember.getZid()));
					if (accMemberRole == null)
					{
						return;
					}
					zarid = accMemberRole.getZarid();
					accountMember.setZarid(zarid);
				}
				// Writes the zarid onto the member: the new role's zarid after a role insert or
				// update, or the remaining role's zarid after a delete.
				RestProtoUtil.PUT(Accounts.getAccountMemberURI(account.getZaid(), appAccount.getZaaid(), accountService.getSubServiceType(),
								accountMember.getZid()).addAttribute("skip.populate.zarid", true),
									AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZarid(zarid).build());
            }
        }
    }

    /**
     * Sends a ticket-clear notice for the member's zid on any change; on DELETE the zid is read
     * from the deleted message, otherwise from the row.
     */
    public static void clearServiceCacheForAccountMember(HandlerInfo handlerInfo) throws Exception{
        if (handlerInfo.getOperationType() == Transferer.Method.DELETE) {
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember appMem = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) handlerInfo.getMessage();
            RedisMessageInterface.notifyUserTicketClear( appMem.getZid());
        }else {
            Row row = handlerInfo.getRow();
            AccountsDataObject.IAMAccountMember appAccountMember = new AccountsDataObject.IAMAccountMember(row);
            RedisMessageInterface.notifyUserTicketClear(appAccountMember.getZid());
        }
        
    }
    
    /**
     * On app account delete, sends a ticket-clear notice for every member of every service listed
     * in the deleted message. On PUT, queues an APPACCOUNT_UPDATE task for each service type the
     * app account has; other operations do nothing.
     */
    public static void clearServiceCacheForAppAccount(HandlerInfo handlerInfo) throws Exception{
        if (handlerInfo.getOperationType() == Transferer.Method.DELETE) {
            AccountsProto.Account.AppAccount appAcc = (AccountsProto.Account.AppAccount) handlerInfo.getMessage();
            // The count checks skip messages that list no services or no members, so an app
            // account without members sends no notices.
            if(appAcc.getAppAccountServiceList() != null && appAcc.getAppAccountServiceCount() > 0) {
                for(AccountsProto.Account.AppAccount.AppAccountService appSer : appAcc.getAppAccountServiceList()) {
                    if(appSer.getAccountMemberList() != null && appSer.getAccountMemberCount() > 0) {
                        for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember appMem : appSer.getAccountMemberList()) {
                            RedisMessageInterface.notifyUserTicketClear(appMem.getZid());
                        }
                    }
                }
            }
           
        }else {
            Row row = handlerInfo.getRow();
            AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(row);
            
            if(handlerInfo.getOperationType() == Transferer.Method.PUT) {
                AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
                // The account row is found from the app account row to get the zaid needed for the
                // service listing.
                Row accountRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
                AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
                AccountsProto.Account.AppAccount.AppAccountService[] appServices = Accounts.getAppAccountServiceURI(account.getZaid(), appAccount.getZaaid()).GETS();
                if(appServices != null) {
                    for(AccountsProto.Account.AppAccount.AppAccountService appserv : appServices) {
                        TaskQueue.enqueue(TaskQueue.OPERATION.APPACCOUNT_UPDATE, account.getZaid(), appAccount.getZaaid(),appserv.getSubServiceType());
                    }
                }
                
            }
        }
    }
    /**
     * Same pattern for a single app account service: a delete clears tickets for its listed
     * members, a PUT queues one APPACCOUNT_UPDATE task for this service's type, and other
     * operations do nothing.
     */
    public static void clearServiceCacheForAppAccountService(HandlerInfo handlerInfo) throws Exception{
        if (handlerInfo.getOperationType() == Transferer.Method.DELETE) {
            AccountsProto.Account.AppAccount.AppAccountService appSer = (AccountsProto.Account.AppAccount.AppAccountService) handlerInfo.getMessage();
            if(appSer.getAccountMemberList() != null && appSer.getAccountMemberCount() > 0) {
                for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember appMem : appSer.getAccountMemberList()) {
                    RedisMessageInterface.notifyUserTicketClear(appMem.getZid());
                }
            }
        }else {
            Row row = handlerInfo.getRow();
            AccountsDataObject.IAMAppAccountService appAccountService = new AccountsDataObject.IAMAppAccountService(row);
            if(handlerInfo.getOperationType() == Transferer.Method.PUT) {
                AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
                Row appAccRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), row);
                AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(appAccRow);
                Row accountRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccRow);
                AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
                TaskQueue.enqueue(TaskQueue.OPERATION.APPACCOUNT_UPDATE, account.getZaid(), appAccount.getZaaid(),appAccountService.getSubServiceType());
            }
        }
    }
    /**
     * After any change to an app account policy, queues an APPACCOUNT_UPDATE task for each service
     * of the owning app account. The ids come from the message on DELETE and from the data object
     * otherwise.
     */
    public static void clearServiceCacheForAppAccountPolicy(HandlerInfo handlerInfo) throws Exception{
        String zaaid;
        String zaid;
        if (handlerInfo.getOperationType() == Transferer.Method.DELETE) {
            AccountsProto.Account.AppAccount.AppAccountPolicy appPol = (AccountsProto.Account.AppAccount.AppAccountPolicy) handlerInfo.getMessage();
            zaaid = appPol.getParent().getZaaid();
            zaid = appPol.getParent().getZaid();
        }else {
            Row row = handlerInfo.getRow();
            AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
            Row appAccRow = adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), row);
            AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(appAccRow);
            Row accountRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccRow);
            AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
            zaaid =appAccount.getZaaid();
            zaid = account.getZaid();
        }
        // A null result from the service listing means there is nothing to queue.
        AccountsProto.Account.AppAccount.AppAccountService[] aps = Accounts.getAppAccountServiceURI(zaid, zaaid).GETS();
        if(aps != null) {
            for(AccountsProto.Account.AppAccount.AppAccountService ap : aps) {
                TaskQueue.enqueue(TaskQueue.OPERATION.APPACCOUNT_UPDATE, zaid, zaaid, ap.getSubServiceType());
            }
        }
    }
    
    /**
     * Pre-hook for an account member row that, when the app account has a parent, makes sure the
     * member also belongs to the parent, and then checks the app account's directory. Both checks
     * are skipped during user migration, when there is no URI or when there is no row.
     */
    public static Row checkParentAppAccount(HandlerInfo handlerInfo) throws Exception
    {

        Row memberRow = handlerInfo.getRow();
        if (memberRow != null && handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI()))
        {
            AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
            AccountsDataObject.IAMAppAccountService accountService = new AccountsDataObject.IAMAppAccountService(adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), memberRow));
            AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), accountService.getRow()));
            AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccount.getRow()));
            String parentZaaidStr = appAccount.getParentZaaid();
            // The parent and directory ids are compared against -1, which the code treats as
            // having no parent or no directory.
            long parentZaaid = IAMUtil.getLong(parentZaaidStr);
            String directoryIDStr = appAccount.getDirectoryZaaid();
            long directoryID = IAMUtil.getLong(directoryIDStr);
            AccountsDataObject.IAMAccountMember appAccountMember = new AccountsDataObject.IAMAccountMember(memberRow);
            if(parentZaaid != -1) {
            AppAccountVOAPI aaAPI = IAMProxy.getInstance().getAppAccountVOAPI();
            // The parent is looked up under the service's parent org type, or the BC type when
            // none is set; if that finds nothing, CSUtil.getAppAccountSkippedType looks it up
            // without a type.
            int parentType = accountService.getParentOrgType() != null ? accountService.getParentOrgType(): AccountsConstants.OrgType.BCOrgType.getType() ;
            AppAccount parentAppAccount = aaAPI.getAppAccount(parentType, parentZaaid);
            if (parentAppAccount == null)
            {
                parentAppAccount = CSUtil.getAppAccountSkippedType(parentZaaid);
                if (parentAppAccount != null)
                {
                    if (parentType != AccountsConstants.OrgType.DEFAULT.getType())
                    {
                        // An INFO line is written when the fallback was needed although a
                        // non-DEFAULT type had been given, showing the given and the found type.
                        LOGGER.log(Level.INFO, "Non default type {0}, {1}", new Object[]
                        { parentType, parentAppAccount.getOrgType() });
                    }
                    parentType = parentAppAccount.getOrgType();
                }
            }
            AccountMember members = aaAPI.getMember(parentAppAccount.getOrgType(), parentZaaid, IAMUtil.getLong(appAccountMember.getZid()));
            if (members == null)
            {
                // A member missing from the parent is rejected with AA106 when
                // ParentAccountUtil.canRestrictNewMemberAddition allows it; otherwise the member
                // is added to the parent with the parent app's "User" role.
                boolean restrictMemberAddition = ParentAccountUtil.canRestrictNewMemberAddition(account.getZaid(), parentZaaidStr);
                if (restrictMemberAddition)
                {
                    throw new IAMException(IAMException.IAMErrorCode.AA106);
                }
                List<String> zarids = new ArrayList<>();
                zarids.add(ProtoUtil.getZarid(parentAppAccount.getAppName(), "User"));
                AccountMember accountMemberB = new AccountMember(appAccountMember.getZid(), zarids);
                aaAPI.addMember(parentAppAccount.getOrgType(), parentZaaid, accountMemberB);
            }
        }
            // This runs for every member row that passes the outer check, whether or not there is
            // a parent.
            checkAndNotifyNewUsersToDirectory(handlerInfo, appAccountMember, directoryID);
            
        }
        return memberRow;
    }

    /**
     * Adds the member's user through ParentAccountUtil.addUserToURI when the app account has a
     * directory and the user is not yet a member of that directory app account; a directory id of
     * -1 means there is nothing to check.
     */
    private static void checkAndNotifyNewUsersToDirectory(HandlerInfo handlerInfo, AccountsDataObject.IAMAccountMember appAccountMember, long directoryZaaid)
            throws IAMException
    {
        if (directoryZaaid == -1)
        {
            return;
        }
        AccountMember members = com.adventnet.iam.internal.Util.appAccountVOAPI.getMember(AccountsConstants.OrgType.DIRECTORY.getType(), directoryZaaid, IAMUtil.getLong(appAccountMember.getZid()));
        if (members == null)
        {
            ParentAccountUtil.addUserToURI(handlerInfo.getURI(), appAccountMember.getZid(),false);
        }
    }

    /**
     * Column hook for the parent zaaid column; see handleAssociatedParentAppAccount.
     */
    public static Object handleParentAppAccount(HandlerInfo handlerInfo) throws Exception
    {
       return handleAssociatedParentAppAccount(handlerInfo,false);
    }

    /**
     * Column hook for the directory zaaid column; see handleAssociatedParentAppAccount.
     */
    public static Object handleDirectoryAppAccount(HandlerInfo handlerInfo) throws Exception {
        return handleAssociatedParentAppAccount(handlerInfo, true);
    }
    /**
     * Validates a change to an app account's parent or directory link and, when a new link is
     * made, copies the app account's members into the linked app account. It returns the column
     * value unchanged; a null value and migration-mode requests are passed through without checks.
     */
    private static Object handleAssociatedParentAppAccount(HandlerInfo handlerInfo,boolean isDirectory) throws Exception
    {
        String parentZaaidStr = (String) handlerInfo.getColumnValue();
        if (parentZaaidStr == null)
        {
            return parentZaaidStr;
        }
        URI uri = handlerInfo.getURI();
        boolean isMigrationMode = uri != null && uri.isMigrationMode();
        if (!isMigrationMode && !HandlerUtil.isUserMigration(uri))
        {

            long parentZaaid = IAMUtil.getLong(parentZaaidStr);

            AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
            AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(handlerInfo.getRow());
            AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccount.getRow()));
            long existingParentZaaid = -1;
            String zaid = account.getZaid();
            // Only a PUT can have an existing link, read from the stored app account; on POST the
            // existing value stays -1.
            if (handlerInfo.getOperationType() == Transferer.Method.PUT)
            {
                AccountsProto.Account.AppAccount aa = Accounts.getAppAccountURI(zaid, appAccount.getZaaid()).GET();
                if (isDirectory) {
                    existingParentZaaid = aa.hasDirectoryZaaid() ? IAMUtil.getLong(aa.getDirectoryZaaid()) : -1;

                }else {
                    existingParentZaaid = aa.hasParentZaaid() ? IAMUtil.getLong(aa.getParentZaaid()) : -1;
                }
            }
            // A directory link cannot be set while one already exists: for example existing 5 and
            // new 5 throw SORG120 here before the equality check below is reached.
            if (isDirectory && existingParentZaaid != -1 && parentZaaid != -1) {
                throw new IAMException(IAMException.IAMErrorCode.SORG120);
            }
                boolean isDisAssociateAppAccount = uri != null && "true".equals(uri.getAttribute(ATTR_DISASSOCIATE_PARENTAPPACCOUNT));
                // Existing parent links: the same value returns at once; clearing to -1 needs the
                // disassociate attribute or throws AA109; any other new parent throws AA107. So a
                // parent can be set once and only removed on request.
                if (existingParentZaaid != -1)
                {
                    if (existingParentZaaid == parentZaaid)
                    {
                        return parentZaaidStr;
                    }

                    if (parentZaaid == -1 && !isDisAssociateAppAccount)
                    {
                        throw new IAMException(IAMException.IAMErrorCode.AA109);
                    }

                    if (parentZaaid != -1)
                    {
                        throw new IAMException(IAMException.IAMErrorCode.AA107);
                    }

                }

                // Removing a link, or setting none, ends here with nothing to copy.
                if (parentZaaid == -1)
                {
                    return parentZaaidStr;
                }

                // The target app account must exist and belong to the same zaid, otherwise AA108.
                AccountsProto.Account.AppAccount parentAA = Accounts.getAppAccountURI(zaid, Long.valueOf(parentZaaid)).GET();
            if (parentAA == null || !zaid.equals(parentAA.getParent().getZaid()))
                {
                    throw new IAMException(IAMException.IAMErrorCode.AA108);
            }
            // When "update.parent.appaccountype" is set to something other than "true", the
            // target's service type must equal the stored parent org type, otherwise AA112;
            // directory links skip this check.
            if (!isDirectory && !"true".equals(AccountsConfiguration.getConfiguration("update.parent.appaccountype", "true"))
                        && parentAA.getServiceType() != appAccount.getParentOrgType().intValue())
                {
                    throw new IAMException(IAMException.IAMErrorCode.AA112);
                }
                // A missing service type falls back to the BC type before the members are copied.
                int serviceType = appAccount.getServiceType() != null ? appAccount.getServiceType() : AccountsConstants.OrgType.BCOrgType.getType();
                copyMembersToParentAppAccount(zaid, IAMUtil.getLong(appAccount.getZaaid()), serviceType, appAccount.getAppName(), parentAA);
            }
            return parentZaaidStr;
        }

    /**
     * Adds to the parent app account every member of the given app account that the parent does
     * not yet have, each as a "user" with the parent app's User role. For example parent members
     * {1, 2} and child members {2, 3} lead to a single POST adding 3.
     */
    public static void copyMembersToParentAppAccount(String zaid, long zaaid, int type, String appName, AccountsProto.Account.AppAccount parentAA)
            throws Exception
    {
        if (parentAA == null)
        {
            // A null parent is rejected with IllegalArgumentException before any lookup.
            throw new IllegalArgumentException("Invalid zaaid or Parent AppAccount. ZAAID : " + zaaid + ", Parent AppAccount : " + parentAA);
        }

        long parentZaaid = IAMUtil.getLong(parentAA.getZaaid());

        // Parent member zuids are collected first so the child members can be filtered against
        // them; null entries from the iterator are skipped.
        List<Long> parentAppAccountMembers = new ArrayList<>();
        Iterator<AccountMember> parentMemIt = IAMProxy.getInstance().getAppAccountVOAPI().getMembersIterator(parentAA.getServiceType(), parentZaaid);
        if (parentMemIt != null)
        {
            while (parentMemIt.hasNext())
            {
                AccountMember member = parentMemIt.next();
                if (member != null)
                {
                    parentAppAccountMembers.add(Long.valueOf(member.getZUID()));
                }
            }
        }

        // The User role zarid is resolved once for the parent app and reused for every new member.
        String userZarid = ProtoUtil.getZarid(parentAA.getAppName(), "User", true);
        List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> newMembers = new ArrayList<>();
        // The child app account is fetched by type and zaaid to learn its org type, which the
        // member iterator needs.
        AppAccount ap = com.adventnet.iam.internal.Util.appAccountVOAPI.getAppAccount(type,zaaid);
        Iterator<AccountMember> memIt = IAMProxy.getInstance().getAppAccountVOAPI().getMembersIterator(ap.getOrgType(), zaaid);
        if (memIt != null)
        {
            while (memIt.hasNext())
            {
                AccountMember member = memIt.next();
                if (member != null)
                {
                    Long zid = member.getZUID();
                    if (!parentAppAccountMembers.contains(zid))
                    {
                        newMembers.add(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(String.valueOf(zid)).setZidType("user")
                                .addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(userZarid)).build());
                    }
                }
            }
        }

        LOGGER.log(Level.FINE, "Gonna copy {0} users from AppAccount ({1}) to Parent AppAccount ({2})",
                new Object[]
                { newMembers.size(), zaaid, parentZaaid });

        LOGGER.log(Level.FINER, "Gonna copy {0} users from AppAccount ({1}) to Parent AppAccount ({2}). New Member : {3}",
                new Object[]
                { newMembers.size(), zaaid, parentZaaid, newMembers });

        // All new members are posted in one call to the parent's member URI; nothing is posted
        // when every child member is already in the parent.
        if (!newMembers.isEmpty())
        {
            Accounts.getAccountMemberURI(zaid, Long.valueOf(parentZaaid), Integer.valueOf(parentAA.getServiceType())).POST(newMembers.toArray(new AccountsProto.Account.AppAccount.AppAccountService.AccountMember[newMembers.size()]));
        }
    }

    /**
     * Post hook that, when the member's service has an "auto_provision_id" configuration, adds the
     * member with its roles to the app accounts named in that configuration via
     * CSUtil.addAccountMemberToAppAccount. Every exception is logged as a warning and not
     * rethrown, so the triggering write is not failed by the sync.
     */
    public static void syncMembersToAppAccount(HandlerInfo handlerInfo)
    {
        Row row = handlerInfo.getRow();
        try
        {
            AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
            Row appMember = row;
            // The hook may run on a member role row; the member row is then taken from the data
            // object so the walk up starts from the member.
            if (row.getTableName().equals(Accounts.RESOURCE.ACCOUNTMEMBERROLE.sqlname()))
            {
                appMember = ado.getRow(Accounts.RESOURCE.ACCOUNTMEMBER.sqlname(), row);
            }
            AccountsDataObject.IAMAccountMember accMember = new AccountsDataObject.IAMAccountMember(appMember);
            Row appSerRow = ado.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), appMember);
            AccountsDataObject.IAMAppAccountService appSer = new AccountsDataObject.IAMAppAccountService(appSerRow);
            Row appAccRow = ado.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), appSerRow);
            AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(appAccRow);
            Row accountRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccRow);
            AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
            String zaid = account.getZaid();
            AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = Accounts.getAppAccountConfigurationURI(zaid, appAccount.getZaaid(), appSer.getSubServiceType(), "auto_provision_id")
                    .GET();
            if (conf != null)
            {
                String[] zairds = null;
                // Role zarids come from the member role rows under the triggering row; when there
                // are none the member's own zarid is sent as a single role.
                Iterator<Row> rows = ado.getRows(Accounts.RESOURCE.ACCOUNTMEMBERROLE.sqlname(), row);
                if (rows != null)
                {
                    List<String> roles = new ArrayList<>();
                    while (rows.hasNext())
                    {
                        Row roleRow = rows.next();
                        roles.add((String) roleRow.get(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID.column()));
                    }
                    zairds = roles.toArray(new String[roles.size()]);
                }
                else
                {
                    zairds = new String[]
                    { accMember.getZarid() };
                }

                CSUtil.addAccountMemberToAppAccount(conf.getConfigValue(), zairds, appSer.getAppName(), zaid, accMember.getZid());

            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Error While Syncing user Account", e);
        }
    }

    /**
     * Post hook on a member role row that mirrors the role change into each auto-provisioned app
     * account listed in the "auto_provision_id" configuration whose app needs role updates: a
     * delete removes the same role there, and an insert or update adds it only if the member
     * already exists there and lacks the role.
     */
    public static void updateRoleToAccountMember(HandlerInfo handlerInfo)
    {
        Row row = handlerInfo.getRow();
        try
        {
            if (row != null)
            {

                AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
                AccountsDataObject.IAMAccountMemberRole accMemberRole = new AccountsDataObject.IAMAccountMemberRole(row);
                Row appMemberRow = ado.getRow(Accounts.RESOURCE.ACCOUNTMEMBER.sqlname(), row);
                AccountsDataObject.IAMAccountMember accMember = new AccountsDataObject.IAMAccountMember(appMemberRow);
                Row appSerRow = ado.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), appMemberRow);
                AccountsDataObject.IAMAppAccountService appSer = new AccountsDataObject.IAMAppAccountService(appSerRow);
                Row appAccRow = ado.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), appSerRow);
                AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(appAccRow);
                Row accountRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccRow);
                AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(accountRow);
                String zaid = account.getZaid();

                AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = Accounts.getAppAccountConfigurationURI(zaid, appAccount.getZaaid(), appSer.getSubServiceType(),
                        "auto_provision_id").GET();

                if (conf != null)
                {
                    // The configuration value is a comma-separated list of "zaaid--appName"
                    // entries; for example "111--A,222--B" gives targets 111 for app A and 222 for
                    // app B. An entry without "--" throws at index 1, which the outer catch logs,
                    // ending the loop.
                    String[] apps = conf.getConfigValue().split(",");
                    for (String app : apps)
                    {
                        String[] appDetails = app.split("--");
                        String zaaid = appDetails[0];
                        String appName = appDetails[1];
                        if (Util.isAppAccountRoleUpdateNeeded(appName))
                        {
                            // Each target has its own try, so a failure on one target is logged
                            // and the remaining targets are still processed.
                            try
                            {
                                if (handlerInfo.getOperationType() == Transferer.Method.DELETE)
                                {
                                    // The target's org type comes from its app name, falling back
                                    // to INTERNAL when the app name maps to no app account org
                                    // type.
                                    RestProtoUtil.DELETE(Accounts.getAccountMemberRoleURI(zaid, zaaid,
                                            AccountsConstants.OrgType.getAppAccountOrgType(appName) != null ? AccountsConstants.OrgType.getAppAccountOrgType(appName).getType()
                                                    : AccountsConstants.OrgType.INTERNAL.getType(),
                                            accMember.getZid(), accMemberRole.getZarid()));
                                }
                                else
                                {
                                    AccountsProto.Account.AppAccount.AppAccountService.AccountMember accountMember = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid,
                                            AccountsConstants.OrgType.getAppAccountOrgType(appName) != null ? AccountsConstants.OrgType.getAppAccountOrgType(appName).getType()
                                                    : AccountsConstants.OrgType.INTERNAL.getType(),
                                            accMember.getZid()));
                                    // A member missing from the target is not created here; only a
                                    // missing role for an existing member is posted.
                                    if (accountMember != null)
                                    {
                                        AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole memberRole = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole) RestProtoUtil.GET(
                                                Accounts.getAccountMemberRoleURI(zaid, zaaid,
                                                        AccountsConstants.OrgType.getAppAccountOrgType(appName) != null
                                                                ? AccountsConstants.OrgType.getAppAccountOrgType(appName).getType()
                                                                : AccountsConstants.OrgType.INTERNAL.getType(),
                                                        accMember.getZid(), accMemberRole.getZarid()));
                                        if (memberRole == null)
                                        {
                                            memberRole = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(accMemberRole.getZarid()).build();
                                            RestProtoUtil.POST(Accounts.getAccountMemberRoleURI(zaid, zaaid,
                                                    AccountsConstants.OrgType.getAppAccountOrgType(appName) != null ? AccountsConstants.OrgType.getAppAccountOrgType(appName).getType()
                                                            : AccountsConstants.OrgType.INTERNAL.getType(),
                                                    accMember.getZid(), accMemberRole.getZarid()), memberRole);
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                LOGGER.log(Level.WARNING, "Exception while syncing user role", e);
                            }
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Error While Syncing user Account", e);
        }
    }

    /**
     * Post-delete hook that removes the member from every auto-provisioned app account that needs
     * role updates. The entries are parsed as in updateRoleToAccountMember. As there, each
     * target's org type comes from its app name. Errors are logged only.
     */
    public static void deleteInSyncAccountMember(HandlerInfo handlerInfo)
    {

        try
        {
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember am = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) handlerInfo.getMessage();
            String zaid = am.getParent().getZaid();
            AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = Accounts.getAppAccountConfigurationURI(zaid, am.getParent().getZaaid(), am.getParent().getSubServiceType(),
                    "auto_provision_id").GET();
            if (conf != null)
            {
                String polVal = conf.getConfigValue();
                // A DELETE that throws for one target is caught by the single outer try, so later
                // targets are then skipped.
                String[] apps = polVal.split(",");
                for (String app : apps)
                {
                    String[] appDetails = app.split("--");
                    String zaaid = appDetails[0];
                    String appName = appDetails[1];
                    if (Util.isAppAccountRoleUpdateNeeded(appName))
                    {
                        Accounts.getAccountMemberURI(zaid, zaaid,
                                AccountsConstants.OrgType.getAppAccountOrgType(appName) != null ? AccountsConstants.OrgType.getAppAccountOrgType(appName).getType()
                                        : AccountsConstants.OrgType.INTERNAL.getType(),
                                am.getZid()).DELETE();
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Error While Syncing user Account", e);
        }
    }

    /**
     * Delegates to HandlerUtil.notifyDirectoryAccountUsers with false.
     */
    public static void notifyDirectoryAccountUsers(HandlerInfo handlerInfo) {
       HandlerUtil.notifyDirectoryAccountUsers(handlerInfo, false);
    }

    /**
     * Column hook for a member's user type that keeps it in line with the same user's type in the
     * parent app account. The value is returned unchanged; it passes when the value is null, there
     * is no parent, or the user has no membership or type in the parent.
     */
    public static Object verifyMemberUserType(HandlerInfo handlerInfo) throws Exception {
        Object object = handlerInfo.getColumnValue();
        Integer userTypeInt = (Integer) object;
        if (userTypeInt == null) {
            return object;
        }

        // Fetch parent appaccount id
        Row memberRow = handlerInfo.getRow();
        AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
        AccountsDataObject.IAMAppAccountService accountService = new AccountsDataObject.IAMAppAccountService(
                adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), memberRow));
        AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), accountService.getRow()));
        String parentZaaidStr = appAccount.getParentZaaid();
        long parentZaaid = IAMUtil.getLong(parentZaaidStr);
        if (parentZaaid == -1) {
            return object;
        }

        AccountsDataObject.IAMAccountMember accountMember = new AccountsDataObject.IAMAccountMember(memberRow);
        // The member zid must be numeric; Long.parseLong throws NumberFormatException otherwise.
        long memberZuid = Long.parseLong(accountMember.getZid());

        Integer userTypeInParent = null;
        AppAccountVOAPI aaAPI = IAMProxy.getInstance().getAppAccountVOAPI();
        // The parent is resolved as in checkParentAppAccount, but from the app account's parent
        // org type instead of the service's.
        int parentType = appAccount.getParentOrgType() != null ? appAccount.getParentOrgType() : AccountsConstants.OrgType.BCOrgType.getType();
        AppAccount parentAppAccount = aaAPI.getAppAccount(parentType, parentZaaid);
        if (parentAppAccount == null)
        {
            parentAppAccount = CSUtil.getAppAccountSkippedType(parentZaaid);
            if (parentAppAccount != null)
            {
                if (parentType != AccountsConstants.OrgType.DEFAULT.getType())
                {
                    LOGGER.log(Level.INFO, "Non default type {0}, {1}", new Object[] { parentType, parentAppAccount.getOrgType() });
                }
                parentType = parentAppAccount.getOrgType();
            }
        }
        AccountMember members = aaAPI.getMember(parentAppAccount.getOrgType(), parentZaaid, memberZuid);
        if (members != null) {
            userTypeInParent = members.getUserType();
        }
        if (userTypeInParent == null) {
            return object;
        }

        // A member of type 2 in the parent app account must stay type 2 here
        if (userTypeInt != 2 && userTypeInParent == 2) {
            throw new IAMException(IAMException.IAMErrorCode.SORG125);
        }

        return object;
    }

    /**
     * Column hook for a member's active flag that only checks activation: a null or false value
     * passes, so deactivating is never blocked here.
     */
    public static Object verifyMemberStatus(HandlerInfo handlerInfo) throws Exception
    {
        Object object = handlerInfo.getColumnValue();
        Boolean userStatusBool = (Boolean) object;
        if (userStatusBool == null || userStatusBool == false)
        {
            return object;
        }

        // Fetch parent appaccount id
        Row memberRow = handlerInfo.getRow();
        AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
        AccountsDataObject.IAMAppAccountService accountService = new AccountsDataObject.IAMAppAccountService(adO.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), memberRow));
        AccountsDataObject.IAMAppAccount appAccount = new AccountsDataObject.IAMAppAccount(adO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), accountService.getRow()));
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), appAccount.getRow()));
        String parentZaaidStr = appAccount.getParentZaaid();
        long parentZaaid = IAMUtil.getLong(parentZaaidStr);
        if (parentZaaid == -1) {
            return object;
        }

        AccountsDataObject.IAMAccountMember accountMember = new AccountsDataObject.IAMAccountMember(memberRow);
        long memberZuid = Long.parseLong(accountMember.getZid());
        
        Boolean isActiveInParent = null;
        AppAccountVOAPI aaAPI = IAMProxy.getInstance().getAppAccountVOAPI();
        int parentType = appAccount.getParentOrgType() != null ? appAccount.getParentOrgType() : AccountsConstants.OrgType.BCOrgType.getType();
        AppAccount parentAppAccount = aaAPI.getAppAccount(parentType, parentZaaid);
        // Parent lookup with the untyped fallback, as in verifyMemberUserType.
        if (parentAppAccount == null)
        {
            parentAppAccount = CSUtil.getAppAccountSkippedType(parentZaaid);
            if (parentAppAccount != null)
            {
                if (parentType != AccountsConstants.OrgType.DEFAULT.getType())
                {
                    LOGGER.log(Level.INFO, "Non default type {0}, {1}", new Object[] { parentType, parentAppAccount.getOrgType() });
                }
                parentType = parentAppAccount.getOrgType();
            }
        }
        AccountMember members = aaAPI.getMember(parentAppAccount.getOrgType(), parentZaaid, memberZuid);
        if (members != null) {
            // A user status of 0 in the parent counts as inactive, any other value as active.
            isActiveInParent = members.getUserStatus() != 0;
        }
        if (isActiveInParent == null) {
            return object;
        }
        
        // Activation is refused with SORG126 only when the user is inactive in the parent and
        // ParentAccountUtil.canRestrictNewMemberAddition allows the restriction for this account
        // and parent; a user active in the parent always passes.
        if (userStatusBool && !isActiveInParent && ParentAccountUtil.canRestrictNewMemberAddition(account.getZaid(), parentZaaidStr)) {
            throw new IAMException(IAMException.IAMErrorCode.SORG126);
        }

        return object;
    }

    /**
     * Enqueues a member-creation audit event with the total and active member counts, the acting
     * user's zuid, the service name and the member's role name. Any exception is logged at INFO,
     * so auditing never fails the request.
     */
    public static void auditAccountMemberAddition(HandlerInfo handlerInfo) {
        try {
            AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
            Row row = handlerInfo.getRow();
            Row aasRow = ado.getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname(), row);
            Row aaRow = ado.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname(), aasRow);
            Row aRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), aaRow);
            AccountsDataObject.IAMAccountMember iam = new AccountsDataObject.IAMAccountMember(row);
            AccountsDataObject.IAMAppAccountService iaas = new AccountsDataObject.IAMAppAccountService(aasRow);
            AccountsDataObject.IAMAppAccount iaa = new AccountsDataObject.IAMAppAccount(aaRow);
            AccountsDataObject.IAMAccount ia = new AccountsDataObject.IAMAccount(aRow);
            Long orgSize = Accounts.getAccountMemberURI(ia.getZaid(), iaa.getZaaid(), iaas.getSubServiceType()).COUNT();
            // A second URI is built for the active count so that the criteria set on it do not
            // touch the query used for the total count; active means IS_ACTIVE equals 1.
            Accounts.AccountMemberURI amURI = Accounts.getAccountMemberURI(ia.getZaid(), iaa.getZaaid(), iaas.getSubServiceType());
            Criteria activeUserCriteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, 1);
            Long activeOrgSize = amURI.setQueryString(amURI.getQueryString().setCriteria(activeUserCriteria)).COUNT();
            User u = IAMUtil.getCurrentUser();
            // The actor zuid is -1 when there is no valid current user.
            long zuid = IAMUtil.isValid(u) ? u.getZUID() : -1;
            Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(iaas.getAppName());
            String serviceName = iaas.getAppName();
            // The service's registered name is used when available, otherwise the app name; the
            // role name is looked up under that name.
            if (service != null && service.getServiceName() != null) {
                serviceName = service.getServiceName();
            }
            String roleName = null;
            Row memberRoleRow = ado.getRow(Accounts.RESOURCE.ACCOUNTMEMBERROLE.sqlname(), row);
            if (memberRoleRow != null){
                AccountsDataObject.IAMAccountMemberRole memberRole = new AccountsDataObject.IAMAccountMemberRole(memberRoleRow);
                if(memberRole != null) {
                    roleName = ProtoUtil.getRoleName(serviceName, memberRole.getZarid());
                }
            }
            
            WriteAuditToKafka.enqAccountMemberAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation.APPACC_MEMBER_CREATION, iaa.getZaaid(), ia.getZaid(),
                    serviceName, iam.getZid(), iam.getUserType(), roleName, iam.getIsActive(), iam.getCreatedTime(), orgSize, activeOrgSize,
                    String.valueOf(zuid) );
        } catch (Exception e) {
            LOGGER.log(Level.INFO,
                    "Excepttion while auditing account member addition into kafka", e);
        }
    }
    
    /**
     * Enqueues a member-deletion audit event built from the deleted message, with exceptions
     * logged at INFO as for creation.
     */
    public static void auditAccountMemberDeletion(HandlerInfo handlerInfo) {
        try {
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember iam = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) handlerInfo.getMessage();
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Parent iaas = iam.getParent();
            Long orgSize = Accounts.getAccountMemberURI(iaas.getZaid(), iaas.getZaaid(), iaas.getSubServiceType()).COUNT();
            Accounts.AccountMemberURI amURI = Accounts.getAccountMemberURI(iaas.getZaid(), iaas.getZaaid(), iaas.getSubServiceType());
            Criteria activeUserCriteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, 1);
            Long activeOrgSize = amURI.setQueryString(amURI.getQueryString().setCriteria(activeUserCriteria)).COUNT();
            User u = IAMUtil.getCurrentUser();
            long zuid = IAMUtil.isValid(u) ? u.getZUID() : -1;
            
            // The service name comes from the sub-service type here, because there is no service
            // row to read the app name from.
            String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(iaas.getSubServiceType(), true);
            String roleName = null;
            // Only the first role listed in the message is audited; a member with no roles is
            // audited with a null role name.
            if(iam.getAccountMemberRoleCount() > 0){
                AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole memberRole =  iam.getAccountMemberRole(0);
                roleName = ProtoUtil.getRoleName(serviceName, memberRole.getZarid());
            }
            WriteAuditToKafka.enqAccountMemberAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation.APPACC_MEMBER_DELETION, iaas.getZaaid(), iaas.getZaid(),
                    serviceName, iam.getZid(), iam.getUserType(), roleName, iam.getIsActive(), iam.getCreatedTime(), orgSize, activeOrgSize,
                    String.valueOf(zuid) );
        } catch (Exception e) {
            LOGGER.log(Level.INFO,
                    "Excepttion while auditing account member deletion into kafka", e);
        }
    }

    /**
     * Enqueues an app-account-creation audit event; the two size fields are sent as 0 because no
     * member counts are taken for app accounts.
     */
    public static void auditAppAccountAddition(HandlerInfo handlerInfo) {
        try {
            AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
            Row row = handlerInfo.getRow();
            Row aRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
            AccountsDataObject.IAMAppAccount iaa = new AccountsDataObject.IAMAppAccount(row);
            AccountsDataObject.IAMAccount ia = new AccountsDataObject.IAMAccount(aRow);
            User u = IAMUtil.getCurrentUser();
            long zuid = IAMUtil.isValid(u) ? u.getZUID() : -1;
            Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(iaa.getAppName());
            String serviceName = iaa.getAppName();
            if (service != null && service.getServiceName() != null) {
                serviceName = service.getServiceName();
            }
            WriteAuditToKafka.enqAppAccountAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation.APPACC_CREATION, iaa.getZaaid(), ia.getZaid(),
                    serviceName, iaa.getAccountStatus(), iaa.getCreatedTime(), 0L, 0L, String.valueOf(zuid) );
        } catch (Exception e) {
            LOGGER.log(Level.INFO,
                    "Excepttion while auditing app account addition into kafka", e);
        }
    } 


    /**
     * Enqueues an app-account-deletion audit event from the deleted message, with the same
     * service-name fallback and zero sizes as on creation.
     */
    public static void auditAppAccountDeletion(HandlerInfo handlerInfo) {
        try {
            AccountsProto.Account.AppAccount iaa = (AccountsProto.Account.AppAccount) handlerInfo.getMessage();
            AccountsProto.Account.AppAccount.Parent ia = iaa.getParent();
            User u = IAMUtil.getCurrentUser();
            long zuid = IAMUtil.isValid(u) ? u.getZUID() : -1;
            Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(iaa.getAppName());
            String serviceName = iaa.getAppName();
            if (service != null && service.getServiceName() != null) {
                serviceName = service.getServiceName();
            }
            WriteAuditToKafka.enqAppAccountAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation.APPACC_DELETION, iaa.getZaaid(), ia.getZaid(),
                    serviceName, iaa.getAccountStatus(), iaa.getCreatedTime(), 0L, 0L, String.valueOf(zuid) );
        } catch (Exception e) {
            LOGGER.log(Level.INFO,
                    "Excepttion while auditing app account deletion into kafka", e);
        }
    }

    /**
     * Pre-hook that makes an app account's service type valid for its account kind and, when a
     * parent is set, repairs the parent org type. It returns the adjusted row.
     */
    public static Row checkForServiceType(HandlerInfo handlerInfo) throws Exception
    {

        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(row);
        Integer intType = aa.getServiceType();
        // A missing service type is checked as -1.
        int type = intType != null ? intType : -1;
        DataObject dO = handlerInfo.getDataObject();
        AccountsDataObject ado = (AccountsDataObject) dO;
        AccountsDataObject.IAMAccount account = ado.getIAMAccount();
        // CLIENT accounts are checked against the client-portal type rules; all other accounts
        // against the general app account type rules.
        if (account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name()))
        {
            if (!CSUtil.isValidAppAccountTypeForClientPortal(type))
            {
                // When "update.appaccountype" is not "true", an invalid type is rejected with
                // AA112 instead of being corrected.
                if (!"true".equals(AccountsConfiguration.getConfiguration("update.appaccountype", "true")))
                {
                    throw new IAMException(IAMException.IAMErrorCode.AA112);
                }
                type = CSUtil.getAppAccountTypeForClientPortalByServiceName(aa.getAppName());
                // For client portals a type that cannot be derived from the app name comes back as
                // -1; it is rejected only when "block.invalidupdate.appaccountype" is "true",
                // otherwise -1 is stored.
                if(type == -1 && "true".equals(AccountsConfiguration.getConfiguration("block.invalidupdate.appaccountype", "false"))) {
                    LOGGER.log(Level.WARNING, "Blocked appaccount craete for "+aa.getAppName());
                    throw new IAMException(IAMException.IAMErrorCode.AA112);
                }
                LOGGER.log(Level.INFO, "Updated Client portal Type for "+aa.getAppName());
                aa.setServiceType(type);
            }
        }
        else
        {
            if (!CSUtil.isValidAppAccountType(type))
            {
                if (!"true".equals(AccountsConfiguration.getConfiguration("update.appaccountype", "true")))
                {
                    throw new IAMException(IAMException.IAMErrorCode.AA112);
                }
                type = CSUtil.getAppAccountTypeByServiceName(aa.getAppName());
                LOGGER.log(Level.INFO, "Updated Type for "+aa.getAppName());
                aa.setServiceType(type);
            }
        }
        // The parent type repair is wrapped so that any failure is only logged and the row is
        // still returned.
        try {
        Integer parentType = aa.getParentOrgType();
        int ptype = parentType != null ? parentType : -1;
        // The repair runs only for a set parent other than "-1" whose stored type is invalid, and
        // only while "update.parent.appaccountype" is "true"; the parent's service type is copied,
        // or -1 if the parent cannot be found.
        if (aa.getParentZaaid() != null && !"-1".equals(aa.getParentZaaid()) && !CSUtil.isValidAppAccountType(ptype))
        {
            if ("true".equals(AccountsConfiguration.getConfiguration("update.parent.appaccountype", "true")))
            {
                LOGGER.log(Level.INFO, "Updated Parent Type for "+aa.getAppName());
                AccountsProto.Account.AppAccount parAp = com.adventnet.iam.internal.Util.appAccountAPI.getAppAccountInternal(IAMUtil.getLong(aa.getParentZaaid()));
                ptype = parAp != null ? parAp.getServiceType() : -1;
                aa.setParentOrgType(ptype);
            }
            
        }
        }catch(Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return aa.getRow();
    }

    /**
     * Pre-hook that requires an account member's zid to be an existing user that is not a group,
     * otherwise AA118.
     */
    public static Row checkUserType(HandlerInfo handlerInfo) throws Exception
    {

        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMAccountMember am = new AccountsDataObject.IAMAccountMember(row);
        String zuid = am.getZid();
        User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(zuid));
        if (user == null || user.isGroup())
        {
            throw new IAMException(IAMException.IAMErrorCode.AA118);
        }
        return am.getRow();
    }

    /**
     * Pre-hook that, for CLIENT accounts, creates the client portal org type record for the app
     * account's service type when none exists yet. The row is returned unchanged.
     */
    public static Row checkAndPostClientPortalOrgType(HandlerInfo handlerInfo) throws Exception
    {
        DataObject dO = handlerInfo.getDataObject();
        AccountsDataObject ado = (AccountsDataObject) dO;
        AccountsDataObject.IAMAccount account = ado.getIAMAccount();
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMAppAccount app = new AccountsDataObject.IAMAppAccount(row);
        if (account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name()))
        {
            if ((Accounts.getClientPortalOrgTypeURI(account.getZaid(), app.getServiceType()).GET()) == null)
            {
                AccountsProto.Account.ClientPortalOrgType type = AccountsProto.Account.ClientPortalOrgType.newBuilder().setOrgType(app.getServiceType()).build();
                Accounts.getClientPortalOrgTypeURI(account.getZaid()).POST(type);
            }
        }
        return app.getRow();
    }

    /**
     * Rejects a DOMAIN portal mapping whose key fails IAMUtil.isValidPortalName with Z106; other
     * mapping types pass.
     */
    public static Row validateDomain(HandlerInfo handlerInfo) throws Exception
    {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMPortalMapping mapping = new AccountsDataObject.IAMPortalMapping(row);
        if ("DOMAIN".equalsIgnoreCase(mapping.getMappingType()) && !IAMUtil.isValidPortalName(mapping.getMappingKey()))
        {
            throw new ResourceException(ResourceException.ResourceErrorCode.Z106);
        }
        return mapping.getRow();
    }

    /**
     * For a ZAID portal mapping, the key must be an existing ZAID agent record, otherwise Z105 on
     * the ZAID column; if the account for it is found and disabled, O101 is thrown on the same
     * column.
     */
    public static Row verifyZAID(HandlerInfo handlerInfo) throws Exception
    {
        AccountsDataObject.IAMPortalMapping map = new AccountsDataObject.IAMPortalMapping(handlerInfo.getRow());
        if ("ZAID".equalsIgnoreCase(map.getMappingType()))
        {
            AgentResourceProto.ZAID zaid = AgentResource.getZAIDURI(map.getMappingKey()).GET();
            if (zaid == null)
            {
                throw new ResourceException(ResourceException.ResourceErrorCode.Z105).addErrorColumn(AccountsInternal.RESOURCE.SERVICEORGZAID.ZAID)
                        .setErrorResource(AccountsInternal.RESOURCE.SERVICEORGZAID.table());
            }
            else
            {
                AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(map.getMappingKey()));
                if(acc != null && !acc.getIsEnabled()){
                    throw new IAMException(IAMException.IAMErrorCode.O101).addErrorColumn(AccountsInternal.RESOURCE.SERVICEORGZAID.ZAID)
                    .setErrorResource(AccountsInternal.RESOURCE.SERVICEORGZAID.table());
                }
            }
        }
        return map.getRow();
    }

    /**
     * Validates a portal mapping's type and value: the type is required (CP103), a DOMAIN mapping
     * needs a value of "true" or "false", and a ZAID mapping must have no value (CP104 otherwise).
     * Other types are not checked here.
     */
    public static Row verifyType(HandlerInfo handlerInfo) throws Exception
    {
        AccountsDataObject.IAMPortalMapping map = new AccountsDataObject.IAMPortalMapping(handlerInfo.getRow());
        if (map.getMappingType() == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.CP103);
        }
        if (map.getMappingType().equalsIgnoreCase("DOMAIN"))
        {
            if (map.getMappingValue() == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.CP104);
            }
            // "true" must match exactly while "false" is compared ignoring case.
            if (!("true".equals(map.getMappingValue()) || "false".equalsIgnoreCase(map.getMappingValue())))
            {
                throw new IAMException(IAMException.IAMErrorCode.CP104);
            }
        }
        if (map.getMappingType().equalsIgnoreCase("ZAID"))
        {
            if (map.getMappingValue() != null)
            {
                throw new IAMException(IAMException.IAMErrorCode.CP104);
            }

        }
        return map.getRow();
    }

    /**
     * Column hook for a portal mapping's zaaid: on PUT the column may not be supplied (R106), and
     * in every case the mapped app account must exist under the account, otherwise SORG102.
     */
    public static void verifyZAAID(HandlerInfo handlerInfo) throws Exception
    {
        if ((handlerInfo.getOperationType() == Transferer.Method.PUT) && (handlerInfo.getColumnValue() != null))
        {
            throw new ResourceException(ResourceException.ResourceErrorCode.R106);
        }
        AccountsDataObject dO = ((AccountsDataObject) handlerInfo.getDataObject());
        String zaid = dO.getIAMAccount().getZaid();
        String zaaid = dO.getIAMPortalMapping().getZaaid();
        AccountsProto.Account.AppAccount app = Accounts.getAppAccountURI(zaid, zaaid).GET();
        if (app == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.SORG102);
        }
    }

    /**
     * When a DOMAIN mapping is set as primary (value "true"), sets every other primary DOMAIN
     * mapping of the same zaaid to "false", so each zaaid keeps at most one primary domain.
     */
    public static void updatePrimaryDomain(HandlerInfo handlerInfo) throws Exception
    {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMPortalMapping mapping = new AccountsDataObject.IAMPortalMapping(row);
        AccountsDataObject dO = (AccountsDataObject) handlerInfo.getDataObject();
        AccountsDataObject.IAMAccount account = dO.getIAMAccount();
        AccountsDataObject.IAMClientPortalOrgType type = dO.getIAMClientPortalOrgType();

        if ("DOMAIN".equalsIgnoreCase(mapping.getMappingType()) && "true".equals(mapping.getMappingValue()))
        {

            // The query excludes the mapping just written by its key, so it is not switched off by
            // its own update.
            AccountsProto.Account.ClientPortalOrgType.PortalMapping[] mapp = Accounts.getPortalMappingURI(account.getZaid(), type.getOrgType()).getQueryString()
                    .setCriteria(new Criteria(Accounts.RESOURCE.PORTALMAPPING.MAPPING_TYPE, "DOMAIN").and(new Criteria(Accounts.RESOURCE.PORTALMAPPING.MAPPING_VALUE, true))
                    .and(new Criteria(Accounts.RESOURCE.PORTALMAPPING.ZAAID, mapping.getZaaid()))
                    .and(new Criteria(Accounts.RESOURCE.PORTALMAPPING.MAPPING_KEY, Criteria.Comparator.NOT_EQUALS, mapping.getMappingKey()))).build().GETS();
            if (mapp != null)
            {
                for (AccountsProto.Account.ClientPortalOrgType.PortalMapping map : mapp)
                {
                    // The value is checked again on each result before it is switched off.
                    if ("true".equals(map.getMappingValue()))
                    {
                        Accounts.getPortalMappingURI(account.getZaid(), type.getOrgType(), map.getMappingKey())
                                .PUT(AccountsProto.Account.ClientPortalOrgType.PortalMapping.newBuilder().setMappingValue("false").build());
                    }
                }
            }

        }
    }

    /**
     * On member delete, removes the deleted app account as the user's default for its service. The
     * environment comes from the service record, or PRODUCTION when the service no longer exists.
     */
    public static void updateDeafaultAppAccount(HandlerInfo handlerInfo) throws Exception
    {
        if (handlerInfo.getOperationType() == Transferer.Method.DELETE)
        {
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember am = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) handlerInfo.getMessage();
            String zaid = am.getParent().getZaid();
            AccountsProto.Account.AppAccount.AppAccountService aas = Accounts
                    .getAppAccountServiceURI(zaid, am.getParent().getZaaid(), am.getParent().getSubServiceType()).GET();
            int environment = AccountsConstants.Environment.PRODUCTION.getasInt();
            if (aas != null)
            {
                environment = aas.getEnvironment();
            }
            String appID = ServiceOrgUtil.getServiceAppIDforAppAccount(am.getParent().getSubServiceType());
            String key = com.adventnet.iam.internal.Util.getDefaultOrgKey(environment);

            // The default stored in the user's service details is blanked only in production and
            // only when "default.servicedetails.migrated" is "true", and only if a details row
            // currently points at this zaaid.
            if (environment == AccountsConstants.Environment.PRODUCTION.getasInt()
                    && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated", "false")))
            {
                if (RestProtoUtil
                        .GET(Accounts.getUserServiceDetailsURI(zaid, am.getZid(), appID).getQueryString().setCriteria(new Criteria(
                                Accounts.RESOURCE.USERSERVICEDETAILS.DEFAULT_APP_ACCOUNT, am.getParent().getZaaid()))
                                .build()) != null)
                {
                    RestProtoUtil.PUT(Accounts.getUserServiceDetailsURI(zaid, am.getZid(), appID).getQueryString().setCriteria(new Criteria(
                            Accounts.RESOURCE.USERSERVICEDETAILS.DEFAULT_APP_ACCOUNT, am.getParent().getZaaid()))
                            .build(), AccountsProto.Account.User.UserServiceDetails.newBuilder().setAppId(appID).setDefaultAppAccount("").build());
                }
            }
            // The preference whose key is the environment's default org key and whose value is
            // this zaaid is deleted in every environment.
            Accounts.getUserServicePreferenceURI(zaid, am.getZid(), appID).getQueryString()
                    .setCriteria(new Criteria(Accounts.RESOURCE.USERSERVICEPREFERENCE.PREFERENCE_KEY, key)
                            .and(new Criteria(Accounts.RESOURCE.USERSERVICEPREFERENCE.PREFERENCE_VALUE,
                                    am.getParent().getZaaid())))
                    .build().DELETE();

        }

    }
    
    /**
     * Queues an APPACCOUNT_UPDATE task for the portal mapping's app account when the org type is
     * not -1 and both ids are present.
     */
    public static void clearServiceCacheForServiceOrgDomain(HandlerInfo handlerInfo) throws Exception {
        AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
        int orgType = adO.getIAMClientPortalOrgType().getOrgType();
        String zaaid = adO.getIAMPortalMapping().getZaaid();
        String zaid = adO.getIAMAccount().getZaid();
        if(orgType != -1 && zaaid != null && zaid != null) {
            TaskQueue.enqueue(TaskQueue.OPERATION.APPACCOUNT_UPDATE, zaid, zaaid,orgType);
        }
    }
    
    /**
     * When an app account service is deleted, or is written with account status 2, removes all
     * member sync for that service type and zaaid; user migration requests are skipped.
     */
    public static void clearSyncForAppAccountService(HandlerInfo handlerInfo) throws Exception {
        if(!HandlerUtil.isUserMigration(handlerInfo.getURI())) {
            AccountsProto.Account.AppAccount.AppAccountService app = (AccountsProto.Account.AppAccount.AppAccountService) handlerInfo.getMessage();
            if(handlerInfo.getOperationType() == Transferer.Method.DELETE || (app.getAccountStatus()==2) ) {
                long zaaid = com.adventnet.iam.internal.Util.getLong(app.getParent().getZaaid());
                try {
                com.adventnet.iam.internal.Util.appAccountVOAPI.removeAllAccountMemberSync(app.getSubServiceType(), zaaid);
                }catch(IAMException e) {
                    // AA114 from the removal is swallowed silently; other IAMException codes are
                    // logged and the hook continues, while other exception types propagate.
                    if(e.getErrorCodeObj() != IAMException.IAMErrorCode.AA114) {
                        LOGGER.log(Level.WARNING, e.getMessage()); 
                    }
                }
            }
        }
    }
    /**
     * On app account delete, also deletes the service org record for the same type and zaaid when
     * the org type's details report external user support.
     */
    public static void deleteExternalData(HandlerInfo handlerInfo) throws Exception {
        if(handlerInfo.getOperationType() == Transferer.Method.DELETE ) {
        AccountsProto.Account.AppAccount app = (AccountsProto.Account.AppAccount) handlerInfo.getMessage();
        String zaaid = app.getZaaid();
        int type = app.getServiceType();
        // The service type is mapped to an OrgType first, because the org type details are looked
        // up by OrgType.
        AccountsConstants.OrgType oit = AccountsConstants.OrgType.valueOf(type, false, true);
        AccountsInternalConst.OrgTypeDetail det = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(oit);
        if(det.isExternalUserSupportAdded()) {
            AccountsInternal.getServiceOrgURI(type, zaaid).DELETE();
        }
     }
    }
}
