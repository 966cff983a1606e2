/*
 * Implements the app account operations for one service org type by reading and writing protobuf
 * resources through RestProtoUtil and the Accounts and AccountsInternal URI builders. Most public
 * methods first load the app account through Util.appAccountVOAPI and check that it exists and is
 * enabled or active. They then act on the account, service, member, role, invitation, policy,
 * address, license or configuration rows under its zaid. External members and domains live in a
 * separate service-org record whose zsoid is set to the zaaid; it is created on demand after the
 * parent org type is recorded in the static populatedOrgTypes list. Results are converted by
 * ProtoToZliteUtil, and most list methods report an empty result as null rather than as an empty
 * list.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.dispatcher.UserEmailConfirmationNotificationQueue;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.iam.Address;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import java.util.HashMap;
import java.util.Map;
import com.adventnet.iam.Service;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import java.util.Iterator;
import com.adventnet.iam.User;
import com.adventnet.iam.Org;
import com.zoho.accounts.dcl.DCLUtil;
import com.google.protobuf.Message;
import com.zoho.resource.URI;
import java.util.Arrays;
import java.util.Set;
import org.json.JSONObject;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.adventnet.iam.ServiceOrgDomain;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import javax.servlet.http.HttpServletRequest;

/**
 * Implements the app account API over the REST proto resources.
 */
public class AppAccountVOAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI {
    
    /**
     * Static, so every instance shares it; exceptions that the favicon, close and sync helpers
     * swallow are logged here instead of being passed to the caller.
     */
    public static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIRestProtoImpl.class.getName());

    /**
     * Loads one app account by zaaid for orgType. The org type must convert to a parent type
     * (AA115) and the zaaid must resolve to a zaid (AA103). The same sub-service criteria filters
     * both the account query and the service sub-resource, so the converted object carries the
     * orgType service row.
     */
    @Override
    public AppAccount getAppAccount(int orgType, long zaaid) throws IAMException {
        // Only the -1 check uses the converted value; the queries below use the raw orgType as the
        // sub-service type.
        int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
        if (porgType == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (zaid == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }

        Criteria subSercriteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        AccountsProto.Account.AppAccount appAccount = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString().setCriteria(subSercriteria).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subSercriteria).build());
        return ProtoToZliteUtil.toAppAccount(appAccount);
    }

    /**
     * Collects the app accounts of orgType in which zuid is a direct member, then appends those in
     * which zuid is an external member. Null, not an empty list, is returned when the user has no
     * account zaid or both sources are empty.
     */
    @Override
    public List<AppAccount> getAllAppAccounts(int orgType, long zuid) throws IAMException {
        int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);

        if (orgOrgType == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }

        // The search stays inside the user's own account zaid, and a zuid without one gives null
        // instead of an error.
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (zaid == null) {
            return null;
        }

        Criteria subServiceCri = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        Criteria accountMemCri = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid);
        // The member and sub-service criteria are joined on the account query, and the sub-service
        // criteria is repeated on the service sub-resource so each result holds only its orgType
        // service.
        Accounts.AppAccountURI uri = (Accounts.AppAccountURI) Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(accountMemCri.and(subServiceCri)).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subServiceCri).build();

        AccountsProto.Account.AppAccount[] appAccounts = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(uri);
        ArrayList<AppAccount> result = new ArrayList<>();
        // Further pages are fetched only after a non-empty first page; the loop calls
        // RestProtoUtil.next on the same URI while it reports more pages and appends each page's
        // accounts.
        if (appAccounts != null && appAccounts.length > 0) {
            for (int i = 0; i < appAccounts.length; i++) {
                result.add(ProtoToZliteUtil.toAppAccount(appAccounts[i]));
            }
            if (uri.hasNext()) {
                while (uri.hasNext()) {
                    appAccounts = (AccountsProto.Account.AppAccount[]) RestProtoUtil.next(uri);
                    for (int i = 0; i < appAccounts.length; i++) {
                        result.add(ProtoToZliteUtil.toAppAccount(appAccounts[i]));
                    }
                }
            }
        }

        //External inclusion   
        List<Long> zaaids = getExternalAppAccountIds(orgType, zuid);
        // getExternalAppAccountIds gives null for org types without external-user support, so this
        // block is skipped for them; otherwise the ids are loaded in one bulk call, which throws
        // U122 above 1000 ids.
        if (zaaids != null) {
            List<AppAccount> aps = getAppAccounts(orgType, zaaids.toArray(new Long[zaaids.size()]));
            if (aps != null) {
                result.addAll(aps);
            }
        }
        // An empty combined list is reported as null, matching the early return above.
        return result.size() > 0 ? result : null;
    }

    /**
     * Keeps only the enabled accounts from getAllAppAccounts, called through Util.appAccountVOAPI
     * rather than on this instance. For example, three accounts with one disabled give a list of
     * two; null comes back when the full list is null or none is enabled.
     */
    @Override
    public List<AppAccount> getAppAccounts(int orgType, long zuid) throws IAMException {
        List<AppAccount> appAccList = Util.appAccountVOAPI.getAllAppAccounts(orgType, zuid);
        if (appAccList == null) {
            return null;
        }
        List<AppAccount> activeAppAccounts = new ArrayList<>();
        for (AppAccount app : appAccList) {
            if (app.isEnabled()) {
                activeAppAccounts.add(app);
            }
        }
        return !activeAppAccounts.isEmpty() ? activeAppAccounts : null;
    }

    @Override
    public long addAppAccount(int orgType, AppAccount appAccount) throws IAMException {
        // Delegates with no initial member list.
        return addAppAccount(orgType, appAccount, null);
    }

    /**
     * Creates an app account with one service row for orgType and returns the new zaaid. The zaid
     * is the account's ZOID when set, otherwise the creator's zaid; if that account is not an org,
     * a new org is created first and used. Members are converted and role-checked before anything
     * is posted, and after the POST a sign-up data push may be queued and a ticket-clear notice is
     * sent for the creator.
     */
    @Override
    public long addAppAccount(int orgType, AppAccount appAccount, List<AccountMember> members) throws IAMException {
        // With neither a ZOID nor a creator there is no zaid to post under, so -1 is returned
        // instead of throwing.
        if (appAccount.getZOID() == -1 && appAccount.getCreatedBy() == -1) {
            return -1;
        }
        String zaid = appAccount.getZOID() != -1 ? String.valueOf(appAccount.getZOID()) : RestProtoUtil.getZAIDFromZUID(appAccount.getCreatedBy());
        int isExposed = appAccount.isExposed();
        // Unknown exposure codes fall back to NORMAL_ORG rather than being rejected, and the
        // normalised value is written to both the account and its service.
        if (AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed) == null) {
            isExposed = AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType();
        }

        // The normalised environment is likewise written to both records.
        int environment = AccountsConstants.Environment.getValidEnvironment(appAccount.getEnvironment());

        boolean addOrg = false;
        AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid));
        AccountsConstants.AccountType accType = AccountsConstants.AccountType.getAccountType(acc.getAccountType());

        // addOrg is set only when the account type is recognised and is not an org; an
        // unrecognised type leaves it false.
        if (accType != null && !accType.isOrg()) {
            addOrg = true;
        }

        // A new org is built from the org name, screen name and creator when no zaid was found or
        // the account is not an org; -1 from addOrg raises O101, and the new zoid becomes the zaid
        // for every later call.
        if (zaid == null || addOrg) {
            long zoid = Util.ORGAPI.addOrg(appAccount.getOrgName(), appAccount.getScreenName(), appAccount.getCreatedBy());
            if (zoid == -1) {
                throw new IAMException(IAMException.IAMErrorCode.O101);
            }
            zaid = zoid + "";
        }

        // When the thread's current user is the creator, the user is reloaded, so code after this
        // point in the request sees the record as it stands after any org creation above.
        if (IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getZUID() == appAccount.getCreatedBy()) {
            IAMUtil.setCurrentUser(Util.USERAPI.getUser(appAccount.getCreatedBy()));
        }

        int serviceType = -1;
        String appName = null;

        // Service type and app name depend on the account kind. Org accounts use the two-argument
        // conversion and must succeed (AA115); client accounts use the three-argument variants.
        // Any other type keeps -1 and null. A newly created org tolerates a failed conversion,
        // leaving serviceType -1 and appName null.
        if (!addOrg) {
            if (accType.isOrg()) {
                serviceType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
                if (serviceType == -1) {
                    throw new IAMException(IAMException.IAMErrorCode.AA115);
                }

                appName = ServiceOrgUtil.getServiceNameFromOrgType(serviceType, true);
            } else if (AccountsConstants.AccountType.CLIENT.equals(accType)) {
                serviceType = ServiceOrgUtil.getconvertedOrgType(orgType, true, true);
                if (serviceType == -1) {
                    throw new IAMException(IAMException.IAMErrorCode.AA115);
                }
                appName = ServiceOrgUtil.getServiceNameFromOrgType(serviceType, true, true);
            }
        } else {
            serviceType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
            if (serviceType != -1) {
                appName = ServiceOrgUtil.getServiceNameFromOrgType(serviceType, true, true);
            }
        }

        // The service row stores the raw orgType as its sub-service type. A null appName is
        // written as an empty string because protobuf builder setters reject null.
        AccountsProto.Account.AppAccount.AppAccountService.Builder accBuilder = AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setSubServiceType(orgType).setAppName(appName != null ? appName : "").setZuid(String.valueOf(appAccount.getCreatedBy())).setIsExposed(isExposed).setEnvironment(environment);
        // Conversion runs before the POST, so one invalid role rejects the whole creation with
        // AA105 and nothing is written.
        if (members != null) {
            List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> cm = convertToMemberProto(orgType, members);
            for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember mem : cm) {
                accBuilder.addAccountMember(mem);
            }
        }
        // The development override comes after the service builder was filled, so the service row
        // keeps the converted name while the account record gets the current service's name.
        if (Util.isDevelopmentSetup() && Util.getCurrentService() != null) {
            appName = Util.getCurrentService().getServiceName();
        }

        // The account and its service are created in one POST; the resource instance of the
        // returned URI is the zaaid string that is parsed and returned at the end.
        String zaaid = RestProtoUtil.POST(Accounts.getAppAccountURI(zaid), AccountsProto.Account.AppAccount.newBuilder().setAppName(appName).setScreenName(appAccount.getScreenName()).setDisplayName(appAccount.getOrgName()).setZuid(appAccount.getCreatedBy() + "").setIsExposed(isExposed).setEnvironment(environment).addAppAccountService(accBuilder).setServiceType(serviceType).build()).getResourceInstance();
        // The sign-up data push is queued only for a valid zaaid, a non-partner org with no parent
        // app account, and when the app's configuration value is exactly true; the default is
        // false.
        if (IAMUtil.isValid(zaaid) && !appAccount.getIsPartnersOrg() && appAccount.getParentZaaid() == -1 && "true".equals(AppConfiguration.getConfiguration(appName, "push.signup.data.to.crm.services", "false"))) {
            UserEmailConfirmationNotificationQueue.pushServiceCreationDataQueue(zaaid, appName, String.valueOf(appAccount.getCreatedBy()), appAccount.getOrgName());
        }
        // Sent after every successful creation, whether or not a new org was made.
        RedisMessageInterface.notifyUserTicketClear(appAccount.getCreatedBy() + "");
        return Long.parseLong(zaaid);
    }

    /**
     * Writes the status onto the service row addressed by the account's stored org type. Returns
     * true whenever no exception is thrown; a missing account gives AA103.
     */
    @Override
    public boolean changeAppAccountStatus(int orgType, long zaaid, int status) throws IAMException {

        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }

        RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(appAcc.getZOID(), zaaid, appAcc.getOrgType()), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setAccountStatus(status).build());
        return true;
    }

    /**
     * Closes the orgType service by setting status 2, deletes its direct members, closes the whole
     * app account when no open service remains, and then removes the external sub-service. AA121
     * from that last step, which getParentOrgType throws for org types without external-user
     * support, is ignored so those types can still be closed. Any other error propagates after the
     * earlier steps have been applied.
     */
    public boolean closeAppAccount(int orgType, long zaaid) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        // changeAppAccountStatus returns only true, so the cleanup runs whenever no exception was
        // thrown.
        boolean disabled = changeAppAccountStatus(orgType, zaaid, 2);
        if (disabled) {
            // This is the three-argument member URI that getMembers lists and getMemberCount
            // counts, deleted here with no criteria attached.
            RestProtoUtil.DELETE(Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, appAcc.getOrgType()));
            checkAndCloseAppAccount(appAcc);
            try {
                deleteExternalData(orgType, zaaid);
            } catch (IAMException e) {
                if (IAMException.IAMErrorCode.AA121 != e.getErrorCodeObj()) {
                    throw e;
                }
            }
        }
        return disabled;
    }

    // Closes the app account itself once every one of its services is closed (status 2).
    private void checkAndCloseAppAccount(AppAccount app) {
        try {
            String zaaid = app.getZaaid(), zaid = app.getZaid();
            // All services are loaded without a sub-service filter, so every service type counts
            // toward the check.
            AccountsProto.Account.AppAccount ap = (AccountsProto.Account.AppAccount) Accounts.getAppAccountURI(zaid, app.getZaaid()).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table()).GET();
            // Nothing is done when the account is missing, already closed, or has no services.
            if (ap == null || ap.getAccountStatus() == 2 || ap.getAppAccountServiceCount() <= 0) {
                return;
            }
            // Returns at the first service whose status is not 2. With services at 2 and 2 the
            // account is closed; with 2 and 1 it is not.
            for (AccountsProto.Account.AppAccount.AppAccountService s : ap.getAppAccountServiceList()) {
                if (s.getAccountStatus() == 2) {
                    continue;
                }
                return;
            }
            // The screen name becomes the old name plus _closed_ plus the current epoch
            // milliseconds, so acme turns into acme_closed_ followed by that number and the closed
            // record no longer holds the plain name.
            Accounts.getAppAccountURI(zaid, zaaid).PUT(AccountsProto.Account.AppAccount.newBuilder().setAccountStatus(2).setScreenName(app.getScreenName()+"_closed_"+System.currentTimeMillis()).build());
        } catch (Exception e) {
            // The error is logged and swallowed, so closeAppAccount goes on to the external
            // cleanup.
            LOGGER.log(Level.WARNING, "Exception when closing AppAccount and setting its screenname", e);
        }
    }

    /**
     * Single-role form: a zuid of -1 returns false without any lookup. The role is checked here,
     * then checked again by the AccountMember form.
     */
    @Override
    public boolean addMember(int orgType, long zaaid, long zuid, String zarid) throws IAMException {
        if (zuid == -1) {
            return false;
        }

        if (!ServiceOrgUtil.isValidRole(orgType, zarid)) {
            throw new IAMException(IAMException.IAMErrorCode.AA105);
        }

        List<String> zarids = new ArrayList<>();
        zarids.add(zarid);
        return addMember(orgType, zaaid, new AccountMember(String.valueOf(zuid), zarids));

    }

    @Override
    public boolean addMember(int orgType, long zaaid, AccountMember member) throws IAMException {
        // A null member is a no-op that returns false rather than an error.
        if (member == null) {
            return false;
        }
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        // A disabled account refuses new members with AA111 before any role is checked.
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }

        AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder memberB = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder();
        memberB.setZid(String.valueOf(member.getZUID()));
        // A null role list posts the member with no roles. Each listed role must be valid for
        // orgType, and the first invalid one throws AA105 before the POST.
        if (member.getZarids() != null) {
            for (String zarid : member.getZarids()) {
                if (!ServiceOrgUtil.isValidRole(orgType, zarid)) {
                    throw new IAMException(IAMException.IAMErrorCode.AA105);
                }
                memberB.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid));
            }
        }

        // -1 marks the user type as unset, so the proto field stays absent.
        if (member.getUserType() != -1) {
            memberB.setUserType(member.getUserType());
        }
        RestProtoUtil.POST(Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, appAcc.getOrgType()), memberB.build());
        return true;
    }

    /**
     * Bulk form of addMember: every member is converted and role-checked first and all are sent in
     * one POST, so one invalid role means none are added. A null or empty list returns false.
     */
    public boolean addMembers(int orgType, long zaaid, List<AccountMember> members) throws IAMException {
        if (members == null || members.isEmpty()) {
            return false;
        }
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> newMembersList = convertToMemberProto(orgType, members);

        RestProtoUtil.POST(Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, appAcc.getOrgType()), newMembersList.toArray(new AccountsProto.Account.AppAccount.AppAccountService.AccountMember[newMembersList.size()]));
        return true;
    }
    
    /**
     * Fetches direct members by zuid in one IN query, together with their roles. An empty array
     * gives null and more than 1000 ids throw U122. Ids that are not members are simply missing,
     * so the list can be shorter than zuids.
     */
    @Override
    public List<AccountMember> _getMembers(int orgType, long zaaid, Long[] zuids) throws IAMException {
        if (zuids.length < 1) {
            return null;
        }
        if (zuids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }

        // The role sub-resource is requested so that toAccountMember can fill each member's
        // zarids.
        Accounts.AccountMemberURI uri = (Accounts.AccountMemberURI) Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, appAcc.getOrgType()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[]) zuids)).addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).build();
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] members = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil.GETS(uri);
        if (members == null) {
            return null;
        }
        List<AccountMember> memberList = new ArrayList<>(members.length);
        for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members) {
            memberList.add(ProtoToZliteUtil.toAccountMember(member));
        }
        return memberList;
    }

    @Override
    public boolean updateMemberRole(int orgType, long zaaid, long zuid, String zarid) throws IAMException {
        // Wraps the single zuid in an array for the bulk update.
        return updateMembersRole(orgType, zaaid, new Long[]{zuid}, zarid);
    }

    /**
     * Replaces the roles of up to 500 members with the single zarid. The account must exist and be
     * enabled, and the role must be valid for orgType. ResourceException from either step is
     * wrapped as Z101.
     */
    @Override
    public boolean updateMembersRole(int orgType, long zaaid, Long[] zuids, String zarid) throws IAMException {

        if (zuids.length > 500) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }

        if (!ServiceOrgUtil.isValidRole(orgType, zarid)) {
            throw new IAMException(IAMException.IAMErrorCode.AA105);
        }
        try {
            // The role URI takes the marker string as its last part, and the ZID IN criteria
            // narrows the DELETE to the listed members. It runs before the POSTs so the new role
            // is the only one left.
            Accounts.getAccountMemberRoleURI(appAcc.getZOID(), appAcc.getZAAID(), appAcc.getOrgType(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[]) zuids)).build().DELETE();
            // One POST per zuid, each adding a single role row.
            for (Long zuid : zuids) {
                Accounts.getAccountMemberRoleURI(appAcc.getZOID(), appAcc.getZaaid(), appAcc.getOrgType(), zuid).POST(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
            }

            return true;
        } catch (ResourceException re) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, re);
        }
    }
    
    /**
     * Makes the member's role set equal to zarids. Roles not yet held are validated and posted
     * together, then every held role not in zarids is deleted. For example, a member holding A and
     * B with zarids B and C gets C posted and A deleted. Only newly added roles are validated, and
     * a missing member throws AA123.
     */
    public boolean updateMemberRoles(int orgType,String zaaid,String zuid,String[] zarids)throws IAMException{
        AccountMember member=Util.appAccountVOAPI.getMember(orgType, IAMUtil.getLong(zaaid), IAMUtil.getLong(zuid));
        if(member==null)throw new IAMException(IAMException.IAMErrorCode.AA123);
        List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole> memberRolesList=new ArrayList<>();
        for(String zarid:zarids){
            if(!member.getZarids().contains(zarid)){
                if (!ServiceOrgUtil.isValidRole(orgType, zarid)) {
                    throw new IAMException(IAMException.IAMErrorCode.AA105);
                }
                memberRolesList.add(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
            }
        }
        
        // The same URI object serves the POST and then, with criteria attached, the DELETE. The
        // POST runs first, so the criteria does not narrow it.
        Accounts.AccountMemberRoleURI uri=Accounts.getAccountMemberRoleURI(member.getZaid(), zaaid, orgType, zuid);
        if(!memberRolesList.isEmpty()){
             RestProtoUtil.POST(uri,memberRolesList.toArray(new AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole[memberRolesList.size()]));
        }
        // NOT_IN on the requested roles limits the DELETE to roles the caller did not list, so
        // roles kept in zarids survive.
        uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID, Criteria.Comparator.NOT_IN,(Object[])zarids));
        RestProtoUtil.DELETE(uri);
        return true;
    }
    /**
     * Update the specific application user policy key-value.
     *
     * @param orgType     the application user type
     * @param zaaid       the zaaid of the application user
     * @param policyName  the policy key name
     * @param policyValue the policy key value
     * @return if the policy is updated the method will return true
     * @throws IAMException if the application user does not exist with the
     *                      specified ZAAID or is disabled
     */
    public boolean updateAppAccountPolicy(int orgType, long zaaid, String policyName, String policyValue)
            throws IAMException {
        // A policy write needs an existing, enabled account. The key appears both in the URI and
        // in the message body.
        AppAccount appAc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        RestProtoUtil.POSTonPUT(
            Accounts.getAppAccountPolicyURI(appAc.getZOID(), zaaid, policyName),
                AccountsProto.Account.AppAccount.AppAccountPolicy.newBuilder().setPolicyKey(policyName)
                        .setPolicyValue(policyValue).build());
        return true;
    }

    /**
     * Delete the policy value of the specific policy key.
     *
     */
    public boolean deleteAppAccountPolicy(int orgType, long zaaid, String policyName) throws IAMException {
        // Uses the same existence and enabled checks as the update; the result is whatever
        // RestProtoUtil.DELETE reports for that key.
        AppAccount appAc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        return RestProtoUtil.DELETE(Accounts.getAppAccountPolicyURI(appAc.getZOID(), zaaid, policyName));
    }

    public boolean updateAppAccountAddress(int orgType, long zaaid, int addressType, Address address)
            throws IAMException {
        // Only the account's existence is checked. A null address deletes the stored address of
        // that type; any other address is converted and written under the same type. Both paths
        // return true.
        AppAccount appAc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (address != null) {
            AccountsProto.Account.AppAccount.AppAccountAddress appAccountAddress = ProtoToZliteUtil.toAppAccountAddress(addressType, address);
            RestProtoUtil.POSTonPUT(Accounts.getAppAccountAddressURI(appAc.getZOID(), zaaid, addressType), appAccountAddress);
        } else {
            RestProtoUtil.DELETE(Accounts.getAppAccountAddressURI(appAc.getZOID(), zaaid, addressType));
        }
        return true;
    }

    /**
     * This method will fetch all the app accounts by which the specified member with the ZARID is the part of.
     *
     * @param zuid    the ZUID of the member
     * @param zarid     the ZARID of the member
     */
    public List<AppAccount> getAppAccounts(int orgType, long zuid, String zarid) throws IAMException {
        // Returns null early only when zarid passes neither IAMUtil.isValid nor the role check for
        // orgType; otherwise it joins the member criteria.
        if (!IAMUtil.isValid(zarid) && !ServiceOrgUtil.isValidRole(orgType,zarid)) {
            return null;
        }
        int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
        if (porgType == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        // As in getAllAppAccounts, the search is limited to the user's own account zaid.
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (zaid == null) {//this zuid is invalid
            return null;
        }
        Criteria subSercriteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        // Both the member id and the role id must match, so an account where the user holds a
        // different role is left out.
        Criteria criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid)
                .and(Accounts.RESOURCE.ACCOUNTMEMBER.ZARID, zarid);
        AccountsProto.Account.AppAccount appAccounts[] = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(Accounts.getAppAccountURI(zaid)
                .getQueryString()
                .setCriteria(criteria.and(subSercriteria))
                .addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subSercriteria).build());
        if (appAccounts == null) {
            return null;
        }
        List<com.adventnet.iam.AppAccount> appAccountList = new ArrayList<com.adventnet.iam.AppAccount>(appAccounts.length);
        for (AccountsProto.Account.AppAccount appAccount : appAccounts) {
            appAccountList.add(ProtoToZliteUtil.toAppAccount(appAccount));
        }
        return appAccountList;
    }

    /**
     * This method is used to retrieve the member details from the Application account
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application account
     * @param zuid        the ZUID of the member
     * @return <code>com.adventnet.iam.AccountMember</code> object, the default
     * properties of the account member is set by the system
     * @throws IAMException if the application account does not exist
     */
    @Override
    public AccountMember getMember(int orgType, long zaaid, long zuid) throws IAMException {
        // Looks for a direct member first and falls back to external membership. isMember,
        // validateRunAsAppAccount, updateMemberRoles and the default-account methods therefore
        // treat both kinds alike. A missing account gives AA103.
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        // The member is addressed with the passed orgType rather than the account's stored org
        // type, and the role sub-resource fills its zarids.
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember memb = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) RestProtoUtil.GET(
                Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, orgType, zuid)
                        .getQueryString().addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).build());
        if (memb != null) {
            return ProtoToZliteUtil.toAccountMember(memb);
        }
        else{
            // not a direct member of the account, look it up as an external member
            return getExternalMember(orgType,zaaid,zuid);
        }
    }

    public boolean isMember(int orgType, long zaaid, long zuid) throws IAMException {
        // True for direct or external members, whatever their active state, since getMember checks
        // both kinds and ignores status.
        return Util.appAccountVOAPI.getMember(orgType, zaaid, zuid)!=null;
    }

    public boolean isAppAccountLogoExist(int orgType, long zaaid) throws IAMException {
        // Only the presence of the logo resource is tested; a zaaid with no zaid gives false
        // rather than an error.
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (zaid != null) {
            return RestProtoUtil.GET(Accounts.getAppAccountLogoURI(zaid, zaaid)) != null;
        }
        return false;
    }

    /**
     * Returns the logo's view permission as a string plus its modified and created times, or null
     * when the zaid or the logo is missing.
     */
    public VOMap<Object> getAppAccountLogoInfo(int orgType, long zaaid) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (zaid != null) {
            AccountsProto.Account.AppAccount.AppAccountLogo logo = (AccountsProto.Account.AppAccount.AppAccountLogo) RestProtoUtil.GET(Accounts.getAppAccountLogoURI(zaid, zaaid));
            if (logo == null) {
                return null;
            }
            VOMap<Object> vomap = new VOMap<>();
            // Unset fields take defaults: the PUBLIC permission value for the view permission and
            // -1 for either timestamp.
            vomap.put("view_permission", logo.hasViewPermission() ? String.valueOf(logo.getViewPermission()) : String.valueOf(PhotoUtil.Permission.PUBLIC.value));
            vomap.put("modified_time", logo.hasModifiedTime() ? logo.getModifiedTime() : -1l);
            vomap.put("created_time", logo.hasCreatedTime() ? logo.getCreatedTime() : -1l);
            return vomap;
        }
        return null;
    }

    /**
     * This method will fetch the application details in bulk
     *
     * @param orgType        the application user type
     * @param zaaids the zaaid of the application user
     * @return the app accounts as <code>java.util.List<com.adventnet.iam.AppAccount></code> object
     */
    @Override
    public List<AppAccount> getAppAccounts(int orgType, Long zaaids[]) throws IAMException {
        // Bounds the bulk fetch to 1 to 1000 ids: null or empty input gives null, and more than
        // 1000 ids throw U122.
        if (zaaids == null || zaaids.length < 1) {
            return null;
        }
        if (zaaids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return _getAppAccounts(orgType,zaaids);
    }

    /**
     * This method will return a mapping of zuid with a list of accounts that the user belongs based on their ZUID.
     * @param orgType
     * @param zuids zuid of the application user
     * @return VOMap
     */
    public VOMap<List<Long>> getZAAIDS(int orgType, Long[] zuids) throws IAMException {
        // Maps each zuid to the zaaids of the app accounts it directly belongs to for orgType.
        // Input must hold 1 to 1000 ids, and the org type must convert (AA115).
        if (zuids == null || zuids.length < 1) {
            return null;
        }
        if (zuids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
        if (porgType == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        // The member query runs under the zaid of the first zuid only, with every zuid in one IN
        // criteria.
        String zaid = RestProtoUtil.getZAIDFromZUID(zuids[0]);
        Criteria criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[]) zuids);
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] members = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil.GETS(Accounts.getAccountMemberURI(zaid, "_@DOUBLE_SLASH@", orgType).getQueryString().setCriteria(criteria).build());
        if (members == null) {
            return null;
        }
        // Groups zaaids by the member's zid string. Members u1 in a1, u1 in a2 and u2 in a1 give
        // u1 mapped to a1 and a2, and u2 mapped to a1. Keys are strings, so callers look up
        // String.valueOf(zuid). Each zaaid comes from the member's parent app account.
        VOMap<List<Long>> voMap = new VOMap();
        for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members) {
            String zuid = member.getZid();
            List<Long> zaaids = voMap.get(zuid);
            if (zaaids == null) {
                zaaids = new ArrayList<>();
                voMap.put(zuid, zaaids);
            }
            zaaids.add(IAMUtil.getLong(member.getParent().getZaaid()));
        }
        return voMap;
    }

    /**
     * This method is to get the application details by specifying the ZUID of a member.
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application user
     * @param zuid        the ZUID of the member
     * @return the <code>com.adventnet.iam.AppAccount</code> object
     */
    public AppAccount getAppAccount(int orgType, long zaaid, long zuid) throws IAMException {
        // Returns the account as seen through zuid's membership. The account must exist and be
        // enabled, and the member criteria names zuid with an IS_ACTIVE value of 1.
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        Criteria subSercriteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        Criteria memberCriteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid);
        memberCriteria.and(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,1);
        com.zoho.accounts.AccountsProto.Account.AppAccount appAccount = (com.zoho.accounts.AccountsProto.Account.AppAccount) com.zoho.iam2.rest.RestProtoUtil.GET(
                Accounts.getAppAccountURI(appAcc.getZOID(), zaaid)
                        .getQueryString()
                        .setCriteria(memberCriteria.and(subSercriteria))
                        .addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subSercriteria).build());
        return ProtoToZliteUtil.toAppAccount(appAccount);
    }

    /**
     * This method is to fetch email details from an Application account by specifying the ZAAID.
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application user
     * @return user email details of the specified ZAAID
     */
    public List<UserEmail> getAppAccountEmails(int orgType, long zaaid) throws IAMException {
        // The zaaid is passed as a user id. The app account's group user, created by
        // addAppAccountEmail, uses the zaaid as its zuid. orgType is not used.
        return Util.USERAPI.getUserEmail(zaaid);
    }

    /**
     * This method is to return the total count of members in a particular application.
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application user
     * @return count of members
     */
    public long getMemberCount(int orgType, long zaaid) throws IAMException {
        // -1 asks the three-argument form for all members, whatever their active state.
        return Util.appAccountVOAPI.getMemberCount(orgType,zaaid,-1);
    }

    /**
     * Counts direct members of the orgType service on an existing, enabled account. Any status
     * other than -1 filters on IS_ACTIVE: 1 counts active members and 0 inactive ones, the two
     * values updateMembersStatus writes.
     */
    @Override
    public long getMemberCount(int orgType, long zaaid, int status) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        com.zoho.accounts.Accounts.AccountMemberURI accURI = Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, orgType);
        // a status of -1 counts all members
        if (status != -1) {
            accURI = accURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, status)).build();
        }
        return RestProtoUtil.COUNT(accURI);
    }

    /**
     * This method checks if the favicon of the app is existing.
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application account
     * @return the <code>boolean</code>
     */
    public boolean isAppAccountFaviconExist(int orgType, long zaaid) throws IAMException {
        // Checks for the favicon file named from the zaaid. A missing account gives false before
        // any file check, and any exception is logged and also reported as false.
        try {
            if (Util.appAccountVOAPI.getAppAccount(orgType, zaaid) == null) {
                return false;
            }
            return AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.FAVICON
                    .getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid)));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return false;
    }


    /**
     * Get the list of application user custom policies
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application user
     * @return The VO object which holds the mapping of the policy key and their values.
     * @throws IAMException if the application user does not exist for the specified ZAAID
     */
    public VO getAppAccountPolicies(int orgType, long zaaid) throws IAMException {
        // Returns all custom policies as a key-to-value VO, or null when there are none; the
        // account must exist and be enabled. If two policies shared a key, the later one in the
        // array would overwrite the earlier in the HashMap.
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        AccountsProto.Account.AppAccount.AppAccountPolicy[] pols = (AccountsProto.Account.AppAccount.AppAccountPolicy[]) RestProtoUtil.GETS(Accounts.getAppAccountPolicyURI(appAcc.getZOID(), zaaid));
        if (pols == null) {
            return null;
        }
        Map<String,Object> map = new HashMap<>(pols.length);
        for(AccountsProto.Account.AppAccount.AppAccountPolicy policy:pols){
            map.put(policy.getPolicyKey(),policy.getPolicyValue());
        }
        return new VO(map);
    }


    public Address getAppAccountAddress(int orgType,long zaaid, int addressType) throws IAMException {
        // Reads one address of the given type for an existing, enabled account and passes the GET
        // result to the converter as it is.
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        AccountsProto.Account.AppAccount.AppAccountAddress appAccountAddress = (AccountsProto.Account.AppAccount.AppAccountAddress) RestProtoUtil.GET(Accounts.getAppAccountAddressURI(appAcc.getZOID(), zaaid, addressType));
        return ProtoToZliteUtil.toAddress(appAccountAddress);
    }

    @Override
    public Invitation getAppAccountInvitation(int orgType, long zaaid,String emailId) throws IAMException {
        // Finds the invitation sent to emailId under the account's org and pairs it with its
        // details for this zaaid and app. The same detail criteria filters the invitation and its
        // details sub-resource, so index 0 is a detail of this app account. The app name comes
        // from orgType.
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)
                .and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,ServiceOrgUtil.getServiceNameFromOrgType(orgType,true));
        Accounts.InvitationURI invUri = Accounts.getInvitationURI(appAcc.getZOID(), emailId)
                .getQueryString().setCriteria(detCrt).addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table(), detCrt).build();
        AccountsProto.Account.Invitation inv = (AccountsProto.Account.Invitation) RestProtoUtil.GET(invUri);
        if (inv == null) {
            return null;
        }
        return ProtoToZliteUtil.toInvitation(String.valueOf(appAcc.getZOID()),inv,inv.getInvitationDetails(0));
    }

    @Override
    public List<Invitation> getAppAccountInvitations(int orgType, long zaaid) throws IAMException {
        // Lists every invitation of the org that has a detail for this zaaid and app name, or null
        // when there are none. Each one is converted with its first matching detail, as in the
        // single lookup.
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)
                .and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,ServiceOrgUtil.getServiceNameFromOrgType(orgType,true));
        Accounts.InvitationURI invs = Accounts.getInvitationURI(appAcc.getZOID())
                .getQueryString().setCriteria(detCrt).addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table(), detCrt).build();
        AccountsProto.Account.Invitation inv[] = (AccountsProto.Account.Invitation[]) RestProtoUtil.GETS(invs);
        if(inv == null||inv.length==0){
            return null;
        }
        ArrayList<com.adventnet.iam.Invitation> invis = new ArrayList<>(inv.length);
        String zaid = String.valueOf(appAcc.getZOID());
        for(AccountsProto.Account.Invitation in: inv){
            invis.add(ProtoToZliteUtil.toInvitation(zaid,in,in.getInvitationDetails(0)));
        }
        return invis;
    }

    @Override
    public List<Invitation> _getAppAccountInvitations(int orgType,long zaaid, String[] emails) throws IAMException {
        // Like getAppAccountInvitations, but limited to the given emails by an IN criteria; emails
        // without an invitation are just missing from the result.
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)
                .and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,ServiceOrgUtil.getServiceNameFromOrgType(orgType,true));
        Accounts.InvitationURI invUri = Accounts.getInvitationURI(appAcc.getZOID())
                .getQueryString()
                .setCriteria(
                        new Criteria(Accounts.RESOURCE.INVITATION.EMAIL_ID,
                                com.zoho.resource.Criteria.Comparator.IN,(Object[])emails).and(detCrt))
                .addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table(), detCrt)
                .build();
        AccountsProto.Account.Invitation inv[] = (AccountsProto.Account.Invitation[]) RestProtoUtil.GETS(invUri);
        if (inv == null) {
            return null;
        }
        ArrayList<Invitation> invis = new ArrayList<>(inv.length);
        String zaid = String.valueOf(appAcc.getZOID());
        for(AccountsProto.Account.Invitation in: inv){
            invis.add(ProtoToZliteUtil.toInvitation(zaid,in,in.getInvitationDetails(0)));
        }
        return invis;
    }


    /**
     * Turns AccountMember objects into member protos in list order. Each role must be valid for
     * orgType, and the first invalid one throws AA105 so no list is returned; callers use this to
     * validate everything before any write. A null role list gives a member with no roles, and a
     * user type of -1 leaves that field unset.
     */
    private List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> convertToMemberProto(int orgType, List<AccountMember> members) throws IAMException {
        List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> newMembersList = new ArrayList<>(members.size());
        for (AccountMember member : members) {
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder memberB = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder();
            memberB.setZid(String.valueOf(member.getZUID()));
            if(member.getZarids()!=null) {
                for (String role : member.getZarids()) {
                    if (!ServiceOrgUtil.isValidRole(orgType, role)) {
                        throw new IAMException(IAMException.IAMErrorCode.AA105);
                    }
                    memberB.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(role));
                }
            }
            if(member.getUserType()!=-1){
                memberB.setUserType(member.getUserType());
            }
            newMembersList.add(memberB.build());
        }
        return newMembersList;
    }

    /**
     * Returns the list of AppAccount for a particular subservice type with the access to the given zuid and zarid
     */
    public List<AppAccount> getAppAccounts(int orgType,long zaid,long zuid,String zarid) throws IAMException
    {
        
        // Lists the app accounts under the given zaid where zuid holds zarid, filtered to
        // orgType's parent service type and its sub-service. The caller supplies the zaid, and
        // null comes back when nothing matches.
        int orgOrgType=ServiceOrgUtil.getconvertedOrgType(orgType, true);
        if(orgOrgType==-1)
        {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        Criteria appAccCri=new Criteria(Accounts.RESOURCE.APPACCOUNT.SERVICE_TYPE,orgOrgType);
        Criteria subServiceC=new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        // The app account URI takes the marker string as its zaaid part. The four criteria are
        // joined with and, and the service sub-resource keeps only orgType rows.
        Accounts.AppAccountURI aapUri=(Accounts.AppAccountURI)((Accounts.getAppAccountURI(zaid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(appAccCri.and(subServiceC).and(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid).and(Accounts.RESOURCE.ACCOUNTMEMBER.ZARID, zarid))).addSubResource((Accounts.RESOURCE.APPACCOUNTSERVICE.table()),subServiceC).build());
        AccountsProto.Account.AppAccount[] accounts=RestProtoUtil.GETS(aapUri);
        List<AppAccount> appAccounts=null;
        if(accounts!=null)
        {
            appAccounts=new ArrayList<AppAccount>();
            for(AccountsProto.Account.AppAccount aa:accounts)
            {
                appAccounts.add(ProtoToZliteUtil.toAppAccount(aa));
            }
            return appAccounts;
        }
        return null;
    }

    /**
     * Allows running as the app account only for an active member, direct or external, as
     * getMember returns them.
     */
    @Override
    public boolean validateRunAsAppAccount(int orgType,long zaaid,long zuid) throws IAMException{
    	AccountMember member =Util.appAccountVOAPI.getMember(orgType, zaaid,zuid);
    	return member!=null && member.isActive();
    }

    @Override
    public boolean updateMemberStatus(int orgType, long zaaid, long zuid, boolean active) throws IAMException, ResourceException{
        // Single-member form of updateMembersStatus.
        return updateMembersStatus(orgType, zaaid, new Long[]{zuid}, active);
    }
    
    @Override
    public boolean updateMembersStatus(int orgType, long zaaid, Long[] zuids, boolean active) throws IAMException, ResourceException{
    	// Sets IS_ACTIVE to 1 or 0 for all listed members in one PUT selected by an IN criteria;
    	// the account must exist (AA103).
    	AppAccount appAccount = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
    	if(appAccount == null)
    	{
    		throw new IAMException(IAMException.IAMErrorCode.AA103);
    	}
        // The zaid is resolved again from the zaaid rather than taken from the loaded account.
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        Criteria c = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[]) zuids);
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember member = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder()
                .setIsActive(active?1:0)
                .build();
        RestProtoUtil.PUT(Accounts.getAccountMemberURI(zaid, zaaid, orgType)
                .getQueryString()
                .setCriteria(c).build(), member);        
        return true;
    }

    @Override
    public boolean deleteMember(int orgType,long zaaid,long zuid) throws IAMException, ResourceException{
        // Single-member form of deleteMembers.
        return deleteMembers(orgType, zaaid, new Long[]{zuid});
    }

    @Override
    public boolean deleteMembers(int orgType,long zaaid,Long[] zuids) throws IAMException, ResourceException{
    	// Removes the listed direct members in one DELETE, after checking that the current user
    	// may manage the account under the rules of validateCurrentUserRoleForAPIAccess, with
    	// partner admins allowed.
    	AppAccount appAccount = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
    	if(appAccount == null)
    	{
    		throw new IAMException(IAMException.IAMErrorCode.AA103);
    	}
        validateCurrentUserRoleForAPIAccess(orgType, String.valueOf(appAccount.getZOID()), zaaid, "deleteAppAccountMember", true);

        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        Criteria c = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[]) zuids);
        return RestProtoUtil.DELETE(Accounts.getAccountMemberURI(zaid, zaaid, orgType)
                .getQueryString()
                .setCriteria(c).build());
    }

    @Override
    public Iterator<AccountMember> getMembersIterator(int orgType,long zaaid) throws IAMException{
        // Neither iterator overload is supported here; both throw UnsupportedOperationException.
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }
    
    public Iterator<AccountMember> getMembersIterator(int orgType,long zaaid, String zarid){
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    public boolean setDefaultZaaid(int orgType,long zaaid,long zuid) throws IAMException{
		// Sets the production default.
		return setDefaultZaaid(orgType, zaaid, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
    }
    
    /**
     * Stores defaultZaaid as the user's default app account for the service, or clears it when
     * defaultZaaid is -1. In production, with the migrated flag on, the value also goes into the
     * user's service details, which is where getDefaultAppAccount and getDefaultZaaid read it in
     * that mode. The per-environment preference is written in every case. Returns false only when
     * the preference already holds the same zaaid or when a clear's DELETE reports false.
     */
    public boolean setDefaultZaaid(int orgType,long defaultZaaid,long zuid,int environment) throws IAMException{
        environment = AccountsConstants.Environment.getValidEnvironment(environment);
    	String zaid = Util.USERAPI.getZAIDFromZUID(String.valueOf(zuid));
        // The app id comes from the org type's service, or in a development setup from the current
        // service; without one AA115 is thrown.
        String appID = CSUtil.getServiceAppID(orgType);
		
		if(Util.isDevelopmentSetup()){
			Service serv = Util.getCurrentService();
			if(serv != null){
				appID = String.valueOf(serv.getServiceId());
			}
		}
        if(appID == null){
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        // O101 when the user has no account zaid.
        if(zaid==null){
        	throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // The flag is compared with the exact string true; any other value, including the default,
        // skips the service-details write.
        if(environment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated","false"))){
            // A clear writes an empty default app account, and only when a details record already
            // exists.
            if(defaultZaaid == -1){
                AccountsProto.Account.User.UserServiceDetails used = RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, appID));
                if(used != null){
                    used = AccountsProto.Account.User.UserServiceDetails.newBuilder()
                        .setAppId(appID)
                        .setDefaultAppAccount("")
                        .build();

                    RestProtoUtil.POSTonPUT(Accounts.getUserServiceDetailsURI(zaid, zuid, appID), used);
                }
            }
            else if(zaid!=null){

                // The target must be an active app account and zuid must be a member of it
                // (AA123); both are checked before the write.
                validateAppAccountStatus(orgType,defaultZaaid);
                
                AccountMember member = Util.appAccountVOAPI.getMember(orgType,defaultZaaid,zuid);
                if(member==null){
                    throw new IAMException(IAMException.IAMErrorCode.AA123);
                }

                AccountsProto.Account.User.UserServiceDetails used = AccountsProto.Account.User.UserServiceDetails.newBuilder()
                        .setAppId(appID)
                        .setDefaultAppAccount(String.valueOf(defaultZaaid))
                        .build();

                RestProtoUtil.POSTonPUT(Accounts.getUserServiceDetailsURI(zaid, zuid, appID), used);
            }
        }

        // The preference key depends on the environment, so production and other environments keep
        // separate defaults.
        String key = Util.getDefaultOrgKey(environment);
        AccountsProto.Account.User.UserServiceDetails.UserServicePreference used = RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid,zuid,appID,key));
    	// A clear removes the preference if one exists; with no preference there is nothing to
    	// delete and true is returned.
    	if(defaultZaaid == -1){
			if(used != null){
				return RestProtoUtil.DELETE(Accounts.getUserServicePreferenceURI(zaid,zuid,appID,key));
			}
    	}
    	else if(zaid!=null){

    	    // These checks run again here even when the migrated branch above already ran them.
    	    validateAppAccountStatus(orgType,defaultZaaid);
			
			AccountMember member = Util.appAccountVOAPI.getMember(orgType,defaultZaaid,zuid);
			if(member==null){
	    	    throw new IAMException(IAMException.IAMErrorCode.AA123);
			}

			// A set has three outcomes: the same value returns false, an existing preference is
			// replaced by PUT, and a missing preference is created inside a new service-details
			// record or under the existing one.
			if(used != null){
			    // The comparison ignores case; an equal stored value ends the call with false and
			    // no write.
			    if((used.getPreferenceValue()).equalsIgnoreCase(String.valueOf(defaultZaaid))){
					return false;
			    }
			    used = AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder()
			        .setPreferenceKey(key)
			        .setPreferenceValue(String.valueOf(defaultZaaid))
			        .build();

			    RestProtoUtil.PUT(Accounts.getUserServicePreferenceURI(zaid, String.valueOf(zuid),appID,key), used);
			}
			else{
			    // A user with no service details for this app gets a whole details record, with
			    // the preference embedded, in one POST.
			    AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, appID));
			    if(usd == null){
			        AccountsProto.Account.User.UserServiceDetails.Builder usdb = AccountsProto.Account.User.UserServiceDetails.newBuilder()
			            .setAppId(appID);

			        usdb.addUserServicePreference(AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder()
			            .setPreferenceKey(key)
			            .setPreferenceValue(String.valueOf(defaultZaaid)));

			        RestProtoUtil.POST(Accounts.getUserServiceDetailsURI(zaid, String.valueOf(zuid)), usdb.build());
			    }
			    else{
			        used = AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder()
			            .setPreferenceKey(key)
			            .setPreferenceValue(String.valueOf(defaultZaaid))
			            .build();

			        RestProtoUtil.POST(Accounts.getUserServicePreferenceURI(zaid, String.valueOf(zuid),appID,key), used);
			    }
            }
    	}
		return true;
    }
    
    /**
     * Adds an orgType service row to an existing app account, owned by createdBy and optionally
     * carrying members. The account must exist with orgType's parent service type (AA103).
     * Exposure and environment are normalised as in addAppAccount. The service name comes from the
     * org type's service, falling back to the configured service app id; AA117 is raised when
     * neither is found.
     */
    public boolean addAppAccountForZaaid(int orgType, long zaaid, long createdBy, List<AccountMember> members, int isExposedToUser, int environment) throws IAMException{
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        // The service-type criteria makes an account of another parent type count as missing.
        AccountsProto.Account.AppAccount aap = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.SERVICE_TYPE, ServiceOrgUtil.getconvertedOrgType(orgType, true))).build());
        if(aap==null){
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
    	AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposedToUser);
		if(exposedType == null){
			exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
		}
		int isExposed = exposedType.getType();
        environment = AccountsConstants.Environment.getValidEnvironment(environment);
        AccountsConstants.OrgType ort = AccountsConstants.OrgType.valueOf(orgType, false, true);

      	AccountsProto.Account.AppAccount.AppAccountService.Builder appAccB = AccountsProto.Account.AppAccount.AppAccountService.newBuilder();
      	// The lookup by the org type's service name comes first; the fallback converts the
      	// configured app id to an int service id.
      	Service ser = Util.SERVICEAPI.getService(ort.getServiceName());
      	if(ser==null)
      	{
      	    String sid = CSUtil.getServiceAppID(orgType);
      	    if(sid==null)
      	    {
      	    	throw new IAMException(IAMException.IAMErrorCode.AA117);
      	    }
      		ser = Util.SERVICEAPI.getService(IAMUtil.getInt(sid));
      	}
  	    appAccB.setSubServiceType(orgType).setZuid(String.valueOf(createdBy)).setIsExposed(isExposed).setEnvironment(environment).setAppName(ser.getServiceName());
      	if(members!=null)
      	{
      		for(AccountMember mem: members)
      		{
      			AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder amb = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder();
      			amb.setZid(String.valueOf(mem.getZUID()));
      			if(mem.getZarids()!=null)
      			{
      				for(String zarid:mem.getZarids())
      				{
      					amb.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid));
      				}
      			}
      			if(mem.getUserType()!=-1)
      			{
      				amb.setUserType(mem.getUserType());
      			}
      			appAccB.addAccountMember(amb.build());
      		}
      	}
        // One POST creates the service row together with its members.
        RestProtoUtil.POST(Accounts.getAppAccountServiceURI(zaid, zaaid), appAccB.build());
        return true;
    }
    /**
     * Returns one AppAccount per service of the account, so an account with three services gives
     * three objects that share the account fields and differ in their service. Null when the
     * account is not of orgType's parent type or has no services.
     */
    public List<AppAccount> getAllAppAccountsForZaaid(int orgType, long zaaid) throws IAMException{
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        AccountsProto.Account.AppAccount aap = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.SERVICE_TYPE, ServiceOrgUtil.getconvertedOrgType(orgType, true))).build());
        if(aap==null){
            return null;
        }
        // This second GET loads every service, with no sub-service filter.
        AccountsProto.Account.AppAccount appAccount = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString().addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table()).build());
        if(appAccount.getAppAccountServiceCount() > 0){
            List<AppAccount> appAccountList = new ArrayList<AppAccount>(appAccount.getAppAccountServiceCount());
            List<AccountsProto.Account.AppAccount.AppAccountService> appServices = appAccount.getAppAccountServiceList();
            // The builder is reused: clearing and then adding one service each turn leaves exactly
            // that service in each built message.
            AccountsProto.Account.AppAccount.Builder appAccB = appAccount.toBuilder();
            for(AccountsProto.Account.AppAccount.AppAccountService appService:appServices){
                appAccB.clearAppAccountService();
                appAccB.addAppAccountService(appService);
                appAccountList.add(ProtoToZliteUtil.toAppAccount(appAccB.build()));
            }
            return appAccountList;
        }
        return null;
    }

    public AppAccount getDefaultAppAccount(int orgType,long zuid) throws IAMException{
        // Production default.
        return Util.appAccountVOAPI.getDefaultAppAccount(orgType, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
    }
    @Override
    public AppAccount getDefaultAppAccount(int orgType,long zuid,int environment) throws IAMException{
        // Reads the stored default zaaid from the place setDefaultZaaid writes it in this mode.
        // The account is returned only when it is active (status 1) and zuid is an active member
        // of it; otherwise null. AA115 when no app id is found.
        environment = AccountsConstants.Environment.getValidEnvironment(environment);
        String appID = CSUtil.getServiceAppID(orgType);
		
		if(Util.isDevelopmentSetup()){
			Service serv = Util.getCurrentService();
			if(serv != null){
				appID = String.valueOf(serv.getServiceId());
			}
		}
        if(appID == null){
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        // -1 stands for no stored default.
        Long defZaaid = -1L;
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if(environment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated","false"))){

            AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, appID));
            // The stored value is used only when the field is present and passes Util.isValid.
            if(usd != null && usd.hasDefaultAppAccount() && Util.isValid(usd.getDefaultAppAccount())){
                defZaaid = IAMUtil.getLong(usd.getDefaultAppAccount());
            }
        }
        else{
            String key = Util.getDefaultOrgKey(environment);
            AccountsProto.Account.User.UserServiceDetails.UserServicePreference pref = RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid,String.valueOf(zuid),String.valueOf(appID),key));
            if(pref != null && Util.isValid(pref.getPreferenceValue())){
                defZaaid = IAMUtil.getLong(pref.getPreferenceValue());
            }
        }
    	if((defZaaid ==-1) || (defZaaid ==-1 )){
    	    return null;
    	}
    	AppAccount ap = Util.appAccountVOAPI.getAppAccount(orgType, defZaaid);
        // A default that is not active or no longer exists, or a user who is no longer an active
        // member, is reported as no default rather than as an error.
        if(ap != null && ap.getAccountStatus()==1){
            AccountMember mem = Util.appAccountVOAPI.getMember(orgType, ap.getZAAID(), zuid);
            if(mem != null && mem.isActive()){
                return ap;
            } 
        }
        return null;
    }
    
    @Override    
    public long getDefaultZaaid(int orgType, long zuid, int environment) throws IAMException
    {
        // Same lookup as getDefaultAppAccount, but returns the zaaid, with -1 for none.
        environment = AccountsConstants.Environment.getValidEnvironment(environment);
        String appID = CSUtil.getServiceAppID(orgType);
        if(Util.isDevelopmentSetup()){
            Service serv = Util.getCurrentService();
            if(serv != null){
                appID = String.valueOf(serv.getServiceId());
            }
        }
        if(appID == null){
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        Long defZaaid = -1L;
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if(environment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated","false"))){
            AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, appID));
            if(usd != null && usd.hasDefaultAppAccount() && Util.isValid(usd.getDefaultAppAccount())){
                defZaaid = IAMUtil.getLong(usd.getDefaultAppAccount());
            }
        }
        else{
            String key = Util.getDefaultOrgKey(environment);
            AccountsProto.Account.User.UserServiceDetails.UserServicePreference pref = RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid,String.valueOf(zuid),String.valueOf(appID),key));
            if(pref != null && Util.isValid(pref.getPreferenceValue())){
                defZaaid = IAMUtil.getLong(pref.getPreferenceValue());
            }
        }
        if(defZaaid != -1)
        {
            AppAccount ap = Util.appAccountVOAPI.getAppAccount(orgType, defZaaid);
            if(ap==null){
                // A stored zaaid whose account is gone is logged as a warning before -1 is
                // returned.
                LOGGER.log(Level.WARNING,"Default zaaid {0} present for user {1} but not appaccount",new Object[]{defZaaid,zuid});
                return -1;
            }
            
            if(ap.getAccountStatus()==1){
                AccountMember mem = Util.appAccountVOAPI.getMember(orgType, ap.getZAAID(), zuid);
                if(mem != null && mem.isActive()){
                    return ap.getZAAID();
                } 
            }
        }
        return -1;
    }

    public List<AccountMember> getMembers(int orgType, long zaaid, int start, int limit) throws IAMException{
        // A null zarid lists members without a role filter.
        return Util.appAccountVOAPI.getMembers(orgType,zaaid,null, start,limit);
    }

	// Member operations
	@Override
	public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException
	{
		// Lists one page of direct members of the orgType service with their roles, optionally
		// only those holding zarid. The account is not loaded here, so no existence or enabled
		// check is made.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		Accounts.AccountMemberURI uri = Accounts.getAccountMemberURI(zaid, zaaid, orgType);
		Accounts.AccountMemberURI.AccountMemberURIQueryString qs = uri.getQueryString();
		qs.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table());
		if(zarid != null)
		{
			qs.setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID, zarid));
		}
		// start and limit page the member query; getMembers with type 0 relies on this paging to
		// join direct and external members.
		qs.setLimit(start, limit);
		AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] members = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil.GETS(uri); 
		if(members == null)
		{
			return null;
		}

		List<AccountMember> accountMems = new ArrayList<AccountMember>(members.length);
		for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members)
		{
			accountMems.add(ProtoToZliteUtil.toAccountMember(member));
		}

		return accountMems;
	}

	// AppAccount operations
	public List<AppAccount> _getAppAccounts(int orgType, Long[] zaaids) throws IAMException
	{
		// This public method repeats the 1000 cap, so callers that bypass getAppAccounts get U122
		// as well.
		if (zaaids.length > 1000)
		{
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}

		if(zaaids.length > 0)
		{
			// All zaaids are queried under the zaid of the first one, in one IN criteria, with
			// services filtered to orgType.
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaids[0]);
			Accounts.AppAccountURI aaUri = (Accounts.AppAccountURI) Accounts.getAppAccountURI(zaid).getQueryString()
															.setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.ZAAID, Criteria.Comparator.IN, (Object[]) zaaids))
															.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType))
															.build();

			AccountsProto.Account.AppAccount[] aas = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(aaUri);
			
			if (aas != null)
			{
				List<AppAccount> apps = new ArrayList<>();
				for (AccountsProto.Account.AppAccount appAccount : aas)
				{
					apps.add(ProtoToZliteUtil.toAppAccount(appAccount));
				}
				return apps;
			}
		}
		
		// Reached for an empty array or when the query returns nothing.
		return null;
	}

	public List<AppAccount> getAppAccountsForZAID(int orgType,long zaid) throws IAMException{
		// A zaid of -1 returns null before orgType is validated.
		if(zaid == -1){
			return null;
		}
		//orgType validation
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		if(porgType == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		Criteria criteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
		Accounts.AppAccountURI appUri =(Accounts.AppAccountURI) Accounts.getAppAccountURI(zaid)
																		.getQueryString()
																		.setCriteria(criteria)
																		.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), criteria)
																		.build();	 		
			
		// Uses RestProtoUtil.getAllMessages rather than GETS; each account is converted with only
		// its orgType service.
		AccountsProto.Account.AppAccount[] apps = (AccountsProto.Account.AppAccount[])RestProtoUtil.getAllMessages(appUri);
		if(apps != null && apps.length > 0){
			List<AppAccount> appAccounts = new ArrayList<AppAccount> ();
			for(AccountsProto.Account.AppAccount app : apps){
				appAccounts.add(ProtoToZliteUtil.toAppAccount(app));
			}
			return appAccounts;
		}
		return null;
	}

	public AppAccount getAppAccountByScreenName(int orgType, long zoid, String screenName) throws IAMException
	{
		// Finds the app account named screenName under zoid. The account is matched on screen name
		// alone, and only its service sub-resource is filtered by orgType. Null when nothing
		// matches.
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		if(porgType == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		Criteria screenNameCriteria = new Criteria(Accounts.RESOURCE.APPACCOUNT.SCREEN_NAME, screenName);
		Criteria subSerCriteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);

		Accounts.AppAccountURI appUri =(Accounts.AppAccountURI) Accounts.getAppAccountURI(zoid)
				.getQueryString()
				.setCriteria(screenNameCriteria)
				.addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subSerCriteria)
				.build();

		AccountsProto.Account.AppAccount app = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(appUri);
		if(app != null)
		{
				return ProtoToZliteUtil.toAppAccount(app);
		}
		return null;
	}

	public boolean changeAppAccountScreenName(int orgType, long zaaid, String screenName) throws IAMException
	{
		// Returns false when the account is missing; otherwise returns whether the PUT gave back a
		// URI.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType,zaaid);
		if(appAcc == null)
		{
			return false;
		}
		return null != RestProtoUtil.PUT(Accounts.getAppAccountURI(appAcc.getZOID(), zaaid),
					AccountsProto.Account.AppAccount.newBuilder().setScreenName(screenName).build());
	}

	public List<AccountMember> _getAppAccountMembers(int orgType, long zaaid, Long[] zids) throws IAMException 
	{
		// Bulk direct-member fetch by zid with roles, through getAllMessages, with no size cap or
		// account check; null when nothing matches.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		Accounts.AccountMemberURI accMemUri =(Accounts.AccountMemberURI) Accounts.getAccountMemberURI(zaid, zaaid, orgType)
														.getQueryString()
														.setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[])zids))
														.addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table())
														.build();

		AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accMembers = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[])RestProtoUtil.getAllMessages(accMemUri);
		if(accMembers != null && accMembers.length > 0){
			List<AccountMember> appMems = new ArrayList<>();
			for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember mem : accMembers)
			{
				appMems.add(ProtoToZliteUtil.toAccountMember(mem));
			}
			return appMems;
		}

		return null;
	}

	public boolean updateAppAccountInfo(int orgType, long zaaid, String displayName, String description, int isExposed, int environment) throws IAMException
	{
		// Updates exposure, environment, description and display name, each skipped when passed as
		// -1 or null. When orgType is its own parent type, the account record is updated along
		// with the service. Whenever anything changed, the service row is PUT with the sync
		// attribute. Returns false, writing nothing, when no field was given.
		int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		if(porgType == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		boolean isParent = false;
		boolean update = false;
		AccountsProto.Account.AppAccount.Builder apb = AccountsProto.Account.AppAccount.newBuilder();
		AccountsProto.Account.AppAccount.AppAccountService.Builder apsb = AccountsProto.Account.AppAccount.AppAccountService.newBuilder();
		// orgType equal to its converted parent type marks the parent service, for a type that
		// converts to itself.
		if(orgType == porgType){
			isParent = true;
		}

		if (isExposed != -1)
		{
			update = true;
			// Unknown exposure codes fall back to NORMAL_ORG, as at creation.
			AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed);
			if(exposedType == null)
			{
				exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
			}

			if(isParent){

				apb.setIsExposed(exposedType.getType());
			}

			apsb.setIsExposed(exposedType.getType());
		}
		
		if (environment != -1)
		{
			update = true;
			int venvironment = AccountsConstants.Environment.getValidEnvironment(environment);
			if(isParent)
			{
				apb.setEnvironment(venvironment);
			}

			apsb.setEnvironment(venvironment);
		}

		if (description != null)
		{
			update = true;
			if(isParent)
			{
				apb.setDescription(description);
			}

			apsb.setDescription(description);
		}
		if (displayName != null)
		{
			update = true;
			// The display name goes on the account builder only, never on the service builder.
			apb.setDisplayName(displayName);
		}
		
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if(update)
		{
			if(isParent)
			{
				RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), apb.build());
			}
			
			// The aa.sync.parentappaccount attribute is sent with every service update here, as in
			// the associate and disassociate methods.
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType).addAttribute("aa.sync.parentappaccount", "true"), apsb.build());

			return true;
		}

		return false;
	}

	@Override
	public boolean updateAppAccountOwner(int orgType, long zaaid, long zuid) throws IAMException {
		// Moves ownership to zuid, who must already be a direct member (AA101). The service row is
		// updated first and the account row second, and the result reflects only the second PUT.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if(RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid, orgType, zuid)) != null)
		{
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setZuid(String.valueOf(zuid)).build());
			return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setZuid(String.valueOf(zuid)).build()) != null; 
		}
		else
		{
			throw new IAMException(IAMException.IAMErrorCode.AA101);
		}
	}

	public boolean associateParentAppAccount(int orgType, long zaaid, int parentzaaidType, long parentZaaid)
			throws IAMException {
		
		// Links the account, or its orgType service, to parentZaaid of type parentzaaidType; -1
		// raises AA109. For the parent type the account record is written; for a sub-service type
		// the service row is written with the sync attribute. Returns true unless a call throws.
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		if(parentZaaid == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA109);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(orgType == orgOrgType)
		{
			RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setParentZaaid(String.valueOf(parentZaaid)).setParentOrgType(parentzaaidType).build());
		}
		else
		{
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType).addAttribute("aa.sync.parentappaccount", "true"), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setParentZaaid(String.valueOf(parentZaaid)).setParentOrgType(parentzaaidType).build());
		}
		return true;
	}

	public boolean associateDirectoryAppAccount(int orgType, long zaaid, long directoryZaaid) throws IAMException {
		// Same pattern as associateParentAppAccount, for the directory zaaid.
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		if(directoryZaaid == -1){
			throw new IAMException(IAMException.IAMErrorCode.AA109);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(orgType == orgOrgType)
		{
			RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setDirectoryZaaid(String.valueOf(directoryZaaid)).build());
		}
		else
		{
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType).addAttribute("aa.sync.parentappaccount", "true"), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setDirectoryZaaid(String.valueOf(directoryZaaid)).build());
		}
		return true;
	}

	public boolean disassociateParentAppAccount(int orgType, long zaaid) throws IAMException {
		// Clears the parent link by writing the string -1; AA110 when no parent is linked. The
		// account is loaded first to read the current parent, and the parent-type path marks the
		// account URI with aa.disassociate.parentappaccount.
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		AppAccount aa =Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		long existingParentZaaid = aa.getParentZaaid() != -1?aa.getParentZaaid():-1;
		if(existingParentZaaid == -1)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA110);
		}
		if(orgOrgType == orgType)
		{
			Accounts.AppAccountURI aaURI = Accounts.getAppAccountURI(aa.getZOID(), zaaid);
			aaURI.addAttribute("aa.disassociate.parentappaccount", "true");
			RestProtoUtil.PUT(aaURI, AccountsProto.Account.AppAccount.newBuilder().setParentZaaid("-1").build());
		}
		else 
		{
			RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(aa.getZOID(), zaaid, orgType).addAttribute("aa.sync.parentappaccount", "true"), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setParentZaaid("-1").build());
		}
		return true;
	}

	public boolean disassociateDirectoryAppAccount(int orgType, long zaaid) throws IAMException {
		// Mirror of disassociateParentAppAccount for the directory zaaid, with AA110 when no
		// directory is linked.
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		AppAccount aa =Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		long existingParentZaaid = aa.getDirectoryZaaid() != -1?aa.getDirectoryZaaid():-1;
		if(existingParentZaaid == -1)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA110);
		}
		if(orgOrgType == orgType)
		{
			Accounts.AppAccountURI aaURI = Accounts.getAppAccountURI(aa.getZOID(), zaaid);
			aaURI.addAttribute("aa.disassociate.parentappaccount", "true");
			RestProtoUtil.PUT(aaURI, AccountsProto.Account.AppAccount.newBuilder().setDirectoryZaaid("-1").build());
		}
		else 
		{
			Accounts.AppAccountServiceURI aaURI = Accounts.getAppAccountServiceURI(aa.getZOID(), zaaid, orgType);
			aaURI.addAttribute("aa.sync.parentappaccount", "true");
			RestProtoUtil.PUT(aaURI, AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setDirectoryZaaid("-1").build());
		}
		return true; 
	}

	public boolean addAppAccountEmail(int orgType, long zaaid, String email) throws IAMException
	{
		// Adds the email without a password.
		return addAppAccountEmail(orgType, zaaid, email, null);
	}

	public boolean addAppAccountEmail(int orgType, long zaaid, String email, String password) throws IAMException
	{
		// Adds an email to the app account's group user, whose zuid equals the zaaid. The email
		// must be well formed (U104) and unused (U106), the account must be active, and the caller
		// must be allowed to manage it. With no group user yet, one is created holding this email
		// and the optional password. With an existing group user, a given password must verify
		// (U110) before the email is added. A zaaid that belongs to a user who is not a group
		// gives AA103.
		if(!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}

		if (Util.USERAPI.isEmailExist(email))
		{
			throw new IAMException(IAMException.IAMErrorCode.U106);
		}

		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		this.validateAppAccountStatus(appAcc);
		validateCurrentUserRoleForAPIAccess(orgType, String.valueOf(appAcc.getZOID()), zaaid, "addAppAccountEmail", true);

		AccountsProto.Account.User.UserEmail ue = AccountsProto.Account.User.UserEmail.newBuilder()
			.setEmailId(email).build();

		// The group user shares the zaaid as its id, so this lookup finds it when it exists.
		User user = Util.USERAPI.getUser(zaaid);
		String referrer = null;
		AccountsConstants.OrgType ot = AccountsConstants.OrgType.valueOf(orgType, false, true);
		Service service = Util.SERVICEAPI.getService( ot.getServiceName());
		// The referrer is the service's web URL, or the IAM URL when the org type's service is not
		// registered.
		if (service != null)
		{
			referrer = service.getWebUrl();
		}
		else
			{ referrer = Util.getIAMURL(); }
		if (user == null)
		{
			// The new user is posted under the app account's org with status 3, user type group,
			// and the screen name as both display and first name.
			AccountsProto.Account.User.Builder uB = AccountsProto.Account.User.newBuilder().setZuid(String.valueOf(zaaid))
				.setDisplayName(appAcc.getScreenName())
				.setFirstName(appAcc.getScreenName())
				.setUserStatus(3)
				.setUserType("group")
				.setReferrer(referrer)
				.addUserEmail(ue);
			if(password != null)
			{
				AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
				uB.setPassword(p);
			}
			RestProtoUtil.POST(Accounts.getUserURI(appAcc.getZOID()), uB.build());
			return true;
		}
		else if (user.isGroup())
		{
			if (password != null && !ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password))
			{
				throw new IAMException(IAMException.IAMErrorCode.U110);
			}
			RestProtoUtil.POST(Accounts.getUserEmailURI(appAcc.getZOID(), user.getZUID()), ue);
			return true;
		}

		throw new IAMException(IAMException.IAMErrorCode.AA103);
	}
	
	public boolean deleteAppAccountEmail(int orgType, long zaaid, String email) throws IAMException
	{
		// Removes one email from the group user at the zaaid after the same format, status and
		// caller checks as addAppAccountEmail; the email does not have to be unused here.
		if(!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}

		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		this.validateAppAccountStatus(appAcc);

		validateCurrentUserRoleForAPIAccess(orgType, String.valueOf(appAcc.getZOID()), zaaid, "deleteAppAccountEmail", true);

		Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(appAcc.getZOID(), zaaid, email);
		return RestProtoUtil.DELETE(emailuri);
	}

	public boolean resetAppAccountPassword(int orgType, long zaaid, String password) throws IAMException{

		// Resets the group user's password through CSPersistenceAPIImpl after the status and
		// caller checks.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		this.validateAppAccountStatus(appAcc);

		validateCurrentUserRoleForAPIAccess(orgType, String.valueOf(appAcc.getZOID()), zaaid, "resetAppAccountPassword", true);

		return CSPersistenceAPIImpl.resetPassword(zaaid, password);
	}

	public boolean deleteAppAccountLogo(int orgType, long zaaid) throws IAMException {
		// Deletes the logo resource; false when the zaid cannot be resolved.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(zaid != null)
		{
			return RestProtoUtil.DELETE(Accounts.getAppAccountLogoURI(zaid, zaaid));
		}
		
		return false;
	}

	public boolean deleteAppAccountFavicon(int orgType, long zaaid) throws IAMException {
		try
		{
			// Deletes the favicon file named from the zaaid; any exception is logged and reported
			// as false.
			return AccountsSetup.getInstance().deleteDFile(PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid)));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, null, e);
			return false;
		}
	}

	public void validateCurrentUserRoleForAPIAccess(int type, String zaid, long zaaid, String invokerMethod, boolean isPartnerAdminAllowed) throws IAMException
	{
		// Default form, which also lets app account admins through.
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, invokerMethod, isPartnerAdminAllowed, true);
	}

	public void validateCurrentUserRoleForAPIAccess(int type, String zaid, long zaaid, String invokerMethod, boolean isPartnerAdminAllowed, boolean isAAppAccountAdminAllowed) throws IAMException
	{
		// Returns normally when the current user may manage the app account and throws ACL01
		// otherwise. Access is granted to an org admin of zaid; to an admin or super admin of any
		// service of the app account, when allowed; to a partner admin whose org is zaid's parent,
		// when allowed; to anyone when zaid's org has no contact (-1); and to users in the two IAM
		// roles listed below. A denial is logged with the invoker name before the exception.
		User currentUser = IAMUtil.getCurrentUser();
		if(currentUser == null || !(currentUser.isOrgAdmin() && currentUser.getZaid().equals(zaid)))
		{
			if(currentUser != null && isAAppAccountAdminAllowed && isAppAccountAdmin(type, zaid, zaaid, currentUser.getZUID()))
			{
				// current user is an admin of this app account
				return ;
			}
			boolean result = false;
			Org apiOrg = null;
			if(isPartnerAdminAllowed)
			{
				apiOrg = Util.ORGAPI.getOrg(zaid);
				// Partner-admin rule: the target org's parent zaid must equal the current user's
				// ZOID.
				result = currentUser != null && currentUser.isPartnerAdmin() && apiOrg != null && apiOrg.getParentZAID() == currentUser.getZOID();
			}
			if(!result)
			{
				// The org fetched for the partner check is reused; it is fetched here only when
				// the partner path was skipped.
				apiOrg = isPartnerAdminAllowed ? apiOrg : Util.ORGAPI.getOrg(zaid);
				if( apiOrg != null && apiOrg.getOrgContact() == -1L)
				{
					result = true;
				}
			}
			String[] roles = {"IAMAdmininistrator", "IAMSupportAdmin"};
			if(result || Util.isUserinIAMRole(currentUser, roles))
			{
			return;
			}

			LOGGER.log(Level.INFO, "ERROR - API Access Denied for current user role. InvokerMethod is {0}, RequestedZOID is {1}, currentUser is {2}", new Object[]{invokerMethod, zaid, currentUser});
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
	}

	private boolean isAppAccountAdmin(int type, String zaid, long zaaid, long zuid) throws IAMException
	{
		// Checks every service of the app account. For each one it loads the user's membership in
		// that sub-service type; holding that app's SuperAdmin or Admin zarid, compared ignoring
		// case, makes the user an admin. The first match returns true.
		List<AccountsProto.Account.AppAccount.AppAccountService> appServices = getAppAccountServices(zaid, zaaid);
		if(appServices == null)
		{
			return false;
		}
		for (AccountsProto.Account.AppAccount.AppAccountService apS : appServices) {
			AccountMember appAccountMember = Util.appAccountVOAPI.getMember(apS.getSubServiceType(), zaaid, zuid);
			if(appAccountMember != null)
			{
				String superAdminZarid = ProtoUtil.getZarid(apS.getAppName(), "SuperAdmin", false);
				String adminZarid = ProtoUtil.getZarid(apS.getAppName(), "Admin", false);
				if(appAccountMember.getZarids() != null)
				{
					for(String role : appAccountMember.getZarids())
					{
						if(role.equalsIgnoreCase(superAdminZarid) || role.equalsIgnoreCase(adminZarid))
						{
							return true;
						}
					}
				}	
			}
		}
		return false;
	}

	private List<AccountsProto.Account.AppAccount.AppAccountService> getAppAccountServices(String zaid, long zaaid) throws IAMException
	{
		// Returns all service rows of the account, read through getAllMessages, as a fixed-size
		// list backed by the array; null when there are none.
		Accounts.AppAccountServiceURI aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid);

		AccountsProto.Account.AppAccount.AppAccountService[] aas = (AccountsProto.Account.AppAccount.AppAccountService[]) RestProtoUtil.getAllMessages(aasURI);

		if(aas == null)
		{
			return null;
		}
		return Arrays.asList(aas);
	}

	public void validateAppAccountStatus(int type, long zaaid) throws IAMException
	{
		// Loads the account for type and applies the existence and active checks below.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(type, zaaid);
		validateAppAccountStatus(appAcc);
	}

	private void validateAppAccountStatus(AppAccount appAcc) throws IAMException
	{
		// Throws AA103 for a missing account and AA111 unless its status is exactly 1.
		if(appAcc == null)
		{
			//APP ACCOUNT NOT AVAILABLE
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		if(appAcc.getAccountStatus() != 1)
		{
			// APPACCOUNT NOT ACTIVE
			throw new IAMException(IAMException.IAMErrorCode.AA111);
		}
	}


	/**
	 * 
	 {@inheritDoc}
	 * 
	 */
	@Override
	public boolean inviteUserToAppAccount(int type, Invitation invitation, String ipAddress, VOMap<Object> customParam, boolean sendMail) throws IAMException
	{
		// Invites emailID, which may be an email address or an IAM-format mobile number, to join
		// the app account with a role. A null invitation gives Z101, an unresolvable zaid O101,
		// and a missing or inactive account AA103 or AA111.
		if(invitation == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, "Invalid invitation");
		}
		long zaaid = invitation.getZAAID();
		String emailID = invitation.getEmailId();
		int idp = invitation.getIDP();

		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if(zaid == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.O101);
		}

		validateAppAccountStatus(type, zaaid);

		// The user is looked up by the identifier as given, before the email is lowercased below.
		User u = Util.USERAPI.getUser(emailID);

		boolean isMobileNo = IAMUtil.isValidIAMMobileFormat(emailID);

		if(com.zoho.accounts.internal.util.Util.isValidEmailId(emailID))
		{
			emailID = emailID.toLowerCase();
			// Blocked email domains are enforced only for identifiers with no existing user, so
			// existing users on such domains can still be invited.
			if(u == null && (IAMUtil.isEmailHavingBlockedEmailDomain(emailID) || DCLUtil.isBlockedEmailDomain(emailID)))
			{
				throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
			}
		}
		else if(isMobileNo)
		{
			// do nothing
		}
		else
		{
			throw new IAMException(IAMException.IAMErrorCode.U128, "Invalid mail-id/iamFormatMobileNo "+emailID);
		}
		
		// Someone already in the app account's org cannot be invited (O114).
		if(u != null && u.getZaid().equals(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.O114);
		}

		// -1 means no identity provider was chosen, so the default provider's database value is
		// used.
		if(idp == -1)
		{
			idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
		}
		
		String retzuid = null;

		// The details tie the invitation to this zaaid, role and app. Accept and reject URLs, org
		// role and args data are added only when given, with an org role of -1 meaning none.
		AccountsProto.Account.Invitation.InvitationDetails.Builder invDetails = AccountsProto.Account.Invitation.InvitationDetails.newBuilder();
		invDetails.setZaaid(zaaid+"").setRoleName(invitation.getRoleName()).setAppName(ServiceOrgUtil.getServiceNameFromOrgType(type,true));
		if(Util.isValid(invitation.getAcceptUrl()))
		{
			invDetails.setAcceptUrl(invitation.getAcceptUrl());
		}
		if(Util.isValid(invitation.getRejectUrl()))
		{
			invDetails.setRejectUrl(invitation.getRejectUrl());
		}
		if(invitation.getOrgRole() != -1)
		{
			invDetails.setOrgRole(invitation.getOrgRole());
		}
		if(Util.isValid(invitation.getArgsData()))
		{
			invDetails.setArgsData(invitation.getArgsData());
		}
		JSONObject job = null;

		// Whether an invitation already exists for this identifier decides between adding details
		// to it and creating a new one.
		AccountsProto.Account.Invitation inv = (AccountsProto.Account.Invitation)RestProtoUtil.GET(Accounts.getInvitationURI(zaid, emailID));
		// Custom params are copied into a JSONObject; if copying fails it is logged and the
		// invitation goes ahead with whatever was copied so far.
		if(customParam !=null) 
		{
			try
			{
				Set<String> keys = customParam.keySet();
				job = new JSONObject();
				for (String key : keys) {
					job.put(key, customParam.get(key));
				} 
			}catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Invalid param map", e);
			}
		} 
		// Existing invitation: earlier details for this zaaid are deleted first, with errors only
		// logged, so a repeat invite replaces that account's detail row.
		if(inv!=null)
		{
			Accounts.InvitationDetailsURI invDetUri = Accounts.getInvitationDetailsURI(zaid, emailID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)).build();
			try {
				if(invDetUri!=null && invDetUri.GET()!=null)
				{
					invDetUri.DELETE();
				}
			} catch(ResourceException e) {
				LOGGER.log(Level.SEVERE, "Exception while deleting the duplicate entry", e);
			}		
			// The new details' resource instance becomes the id checked at the end, and the
			// details are read back so the full record can be sent as the INVITATION_DETAILS
			// attribute.
			URI invu = RestProtoUtil.POST(Accounts.getInvitationDetailsURI(zaid, emailID),invDetails.build()); 
			retzuid = invu.getResourceInstance();
			AccountsProto.Account.Invitation.InvitationDetails getDet = (AccountsProto.Account.Invitation.InvitationDetails)RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid, emailID, retzuid));
			// The invitation is reset to status 0 with the new IP address and provider.
			AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder().setIpAddress(ipAddress).setIdp(idp).setInviteStatus(0);
			
			URI invUri = Accounts.getInvitationURI(zaid, emailID).addAttribute("INVITATION_DETAILS", getDet);
			if(sendMail)
			{
				invUri = invUri.addAttribute("send.mail", "true");
			}
			if(job != null && job.length()>0)
			{
				invUri = invUri.addAttribute("CUSTOM_PARAM",job);
			}
			// reinvite.restrict is set to false on this path.
			invUri.addAttribute("reinvite.restrict", "false"); 
			RestProtoUtil.PUT(invUri, invbuilder.build());
		}
		else
		{
			// New invitation: names are copied only when valid, and the invitation and its single
			// detail are created in one POST.
			AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder().setEmailId(emailID).setIpAddress(ipAddress).setIdp(idp);
			if(Util.isValid(invitation.getFirstName()))
			{
				invbuilder.setFirstName(invitation.getFirstName());
			}
			if(Util.isValid(invitation.getLastName()))
			{
				invbuilder.setLastName(invitation.getLastName());
			}
			invbuilder.addInvitationDetails(invDetails);

			URI invUri = Accounts.getInvitationURI(zaid);
			if(sendMail)
			{
				invUri = invUri.addAttribute("send.mail", "true");
			}
			if(job != null && job.length()>0)
			{
				invUri = invUri.addAttribute("CUSTOM_PARAM",job);
			}
			URI invu = RestProtoUtil.POST(invUri, invbuilder.build());
			retzuid = invu.getResourceInstance();
		}
		// True when the POST returned a resource instance.
		if(retzuid!=null)
		{
			return true;
		}
		return false;
	}

	/*
	 * Sends an invitation for each entry of the invitations list, skipping repeated email ids.
	 * Emails that fail with Z112 are collected and reported together by a single Z112 error at the end.
	 */
	@Override
	public void inviteUserToAppAccount(int type, List<Invitation> invitations, String ipAddress, VOMap<VOMap<Object>> customParams, boolean sendMail) throws IAMException
	{
		// A null list is a no-op; more than 100 entries throw U122 before anything is sent.
		if(invitations == null)
		{
			return;
		}
		if(invitations.size() > 100)
		{
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		List<String> addedEmailIDS = new ArrayList<>();
		StringBuilder otherDCEmails = new StringBuilder();
		for(Invitation inv : invitations)
		{
			// Duplicates are matched by exact string, and an email is recorded only after it
			// succeeds, so an email that failed with Z112 is tried again if it appears again.
			if(addedEmailIDS.contains(inv.getEmailId()))
			{
				continue;
			}
			VOMap<Object> customParam = null;
			if(customParams != null)
			{
				customParam = customParams.get(inv.getEmailId());
			}
			try
			{
				// Each invitation is sent on its own, so entries processed before a non-Z112
				// failure stay sent when that failure is rethrown.
				inviteUserToAppAccount(type, inv, ipAddress, customParam, sendMail);
				addedEmailIDS.add(inv.getEmailId());	
			}
			catch(IAMException e)
			{
				if(e.getErrorCode().equals(IAMException.IAMErrorCode.Z112.getErrorCode()))
				{
					if(otherDCEmails.length() > 0){otherDCEmails.append(",");}
					otherDCEmails.append(inv.getEmailId());
				}
				else
				{
					throw e;
				}
			}
		}
		if(otherDCEmails.length() > 0)
		{
			LOGGER.log(Level.WARNING, "Z112 error affected emails: {0}", otherDCEmails.toString());
			throw new IAMException(IAMException.IAMErrorCode.Z112);
		}
	}
	/**
	 {@inheritDoc}
	 */
	@Override
	public boolean deleteInvitation(int orgType, long zaaid, String emailID) throws IAMException
	{
		// Deletes this app account's detail from the invitation, matched by zaaid and app name.
		// The whole invitation is removed when no details remain and it has no from URL. Returns
		// whether the detail DELETE succeeded; the account must be active.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true);

		Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid).and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME, serviceName);

		boolean deleteStatus = RestProtoUtil.DELETE(Accounts.getInvitationDetailsURI(appAcc.getZOID(), emailID).getQueryString().setCriteria(detCrt).build());
		if(deleteStatus)
		{
			AccountsProto.Account.Invitation invLis = (AccountsProto.Account.Invitation)RestProtoUtil.GET(Accounts.getInvitationURI(appAcc.getZOID(), emailID).addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table()));
			if(invLis != null && invLis.getInvitationDetailsCount() == 0 && !invLis.hasFromUrl())
			{
				RestProtoUtil.DELETE(Accounts.getInvitationURI(appAcc.getZOID(), emailID));
			}
		}
		return deleteStatus;
	}
	
	/**
	 {@inheritDoc}
	 */
	@Override
	public boolean reInviteUserToAppAccount(int orgType, long zaaid, String emailID, String firstName, String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException
	{
		// Sends the mail by default.
		return reInviteUserToAppAccount(orgType, zaaid, emailID, firstName, lastName, roleName, ipAddress, acceptURL, rejectURL, idp, true);
	}

	/**
	 {@inheritDoc}
	 */
	@Override
	public boolean reInviteUserToAppAccount(int orgType, long zaaid, String emailID, String firstName, String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, boolean sendMail) throws IAMException
	{
		// Refreshes an existing invitation (A102 when none) and sends it again. Only changes go
		// into the details: the role when it differs ignoring case, and accept and reject URLs
		// when valid and different. Non-null names go on the invitation. The details are then read
		// back and passed with the invitation PUT, which also resets its status to 0.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);

		Invitation inv =  Util.appAccountVOAPI.getAppAccountInvitation(orgType, zaaid, emailID);
	
		if(inv == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.A102);
		}

		if(idp == -1)
		{
			idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
		}
		AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder().setIpAddress(ipAddress).setIdp(idp).setInviteStatus(0);
		AccountsProto.Account.Invitation.InvitationDetails.Builder invDetails = AccountsProto.Account.Invitation.InvitationDetails.newBuilder();
		
		if(!inv.getRoleName().equalsIgnoreCase(roleName))
		{
			invDetails.setRoleName(roleName);
		}
		if(firstName != null)
		{
			invbuilder.setFirstName(firstName);
		}

		if(lastName != null)
		{
			invbuilder.setLastName(lastName);
		}
		if(Util.isValid(acceptURL) && !inv.getAcceptUrl().equalsIgnoreCase(acceptURL))
		{
			invDetails.setAcceptUrl(acceptURL);
		}
		if(Util.isValid(rejectURL) && !inv.getRejectUrl().equalsIgnoreCase(rejectURL))
		{
			invDetails.setRejectUrl(rejectURL);
		}
		// The update carries allow.restrict and addresses the detail row of this app account found
		// by the lookup above.
		RestProtoUtil.PUT(Accounts.getInvitationDetailsURI(appAcc.getZOID(), emailID, inv.getAppaccountInvitationId()).addAttribute("allow.restrict", "true"), invDetails.build());
		AccountsProto.Account.Invitation.InvitationDetails invDet = (AccountsProto.Account.Invitation.InvitationDetails)RestProtoUtil.GET(Accounts.getInvitationDetailsURI(appAcc.getZOID(), emailID, inv.getAppaccountInvitationId()));

		URI invu = RestProtoUtil.PUT(Accounts.getInvitationURI(appAcc.getZOID(), emailID).addAttribute("send.mail", sendMail? "true": "false").addAttribute("INVITATION_DETAILS", invDet), invbuilder.build());
		String retzuid = invu.getResourceInstance();
		// True when the invitation PUT returned a resource instance.
		if(retzuid!=null)
		{
			return true;
		}
		return false;
	}

	public boolean syncUserToAccountMember(int orgType, long zaaid, long zid, int zidType, String zidAppAccountServiceName, boolean syncUsersInitailly) throws IAMException
	{
		// Registers this app account as a sync target of a source by adding the zaaid and service
		// name to the source's auto_provision_id configuration, then optionally copies the
		// source's current users in as members. For zidType 34 the source is the org itself, so
		// zid must equal the account's zaid (O121) and the org's users are copied. For an app
		// account type, the source must be in the same org (AA111) and its service must exist, and
		// its members with their roles are copied.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		long zaid = appAcc.getZOID();
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true);
		// Development setups key the configuration by the current service's name.
		if(Util.isDevelopmentSetup())
		{
			serviceName = Util.getCurrentService() != null ? Util.getCurrentService().getServiceName() : serviceName;
		}
		URI uri = null;
		Message message = null;
		URI usersUri = null;
		if(zidType == 34)
		{
			if(zaid != zid)
			{
				throw new IAMException(IAMException.IAMErrorCode.O121);
			}
			AccountsProto.Account.AccountConfiguration conf = (AccountsProto.Account.AccountConfiguration)RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid, "auto_provision_id"));
			String oldValue = conf != null ? conf.getConfigValue() : null;
			// CSUtil merges this zaaid and service into the old value, which is null on a first
			// sync.
			String polVal = CSUtil.getAddedSyncConfiguration(oldValue, String.valueOf(zaaid),  serviceName, true);
			uri = Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id");
			message = AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("auto_provision_id")
			.setConfigValue(polVal).build();
			usersUri = Accounts.getUserURI(zaid);
		}
		else if(AccountsConstants.OrgType.isAppAccountType(zidType))
		{
			long zaidZid = Util.appAccountAPI.getZaid(zidType, zid);
			if(zaid != zaidZid)
			{
				throw new IAMException(IAMException.IAMErrorCode.AA111);
			}
			AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration)RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid, zid, zidType, "auto_provision_id"));
			String oldValue = conf != null ? conf.getConfigValue() : null;
			String polVal = CSUtil.getAddedSyncConfiguration(oldValue, String.valueOf(zaaid),  serviceName, true);
			uri = Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), String.valueOf(zid), zidType, "auto_provision_id");
			message = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id")
			.setConfigValue(polVal).build();
			AccountsProto.Account.AppAccount.AppAccountService dAppAcc = (AccountsProto.Account.AppAccount.AppAccountService)RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid, zid, zidType));
			// A missing source service returns false before the configuration is written.
			if(dAppAcc == null)
			{
				LOGGER.log(Level.WARNING, "Source AppAccount is Not available");
				return false;
			}
			usersUri = Accounts.getAccountMemberURI(zaid, zid, dAppAcc.getSubServiceType()).getQueryString().addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).build();
		}
		if(uri != null && message != null)		
		{
			RestProtoUtil.POSTonPUT(uri, message);
		}
		
		// The initial copy runs only when the target service exists: the first page comes from
		// GETS and further pages from usersUri.next, each copied in turn; a page failure becomes
		// an IAMException with the same code.
		if(syncUsersInitailly)
		{
			AccountsProto.Account.AppAccount.AppAccountService aps = (AccountsProto.Account.AppAccount.AppAccountService)RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType));
			if(aps != null)
			{
				Message[] users = RestProtoUtil.GETS(usersUri);
				syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), orgType, zidAppAccountServiceName, zidType);
				while (usersUri.hasNext()) 
				{
					try
					{
						users =  usersUri.next();
						syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), orgType, zidAppAccountServiceName, zidType);
					}
					catch(ResourceException e)
					{
						LOGGER.log(Level.WARNING, "Exception while syncing users", e);
						throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorCodeObj().getDescription());
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Copies one page of users into the target service, dispatching on zidType to the user or the
	 * member variant of CSUtil. False when the target service is gone; ResourceException becomes
	 * IAMException with the same code.
	 */
	private static boolean syncUserAsMembers(Message[] users, String zaid, String zaaid, int orgType, String zidAppAccountServiceName, int zidType) throws IAMException {
		try {
			AccountsProto.Account.AppAccount.AppAccountService aps = Accounts.getAppAccountServiceURI(zaid, zaaid, orgType).GET();
			if (aps == null) {
				return false;
			}

			if (zidType == 34) {
				CSUtil.addUserToAccountMember(zaid, zaaid, orgType, (AccountsProto.Account.User[]) users);
			} else if (AccountsConstants.OrgType.isAppAccountType(zidType)) {
				CSUtil.addAccountMemberToAccountMember(zaid, zaaid, orgType, (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) users);
			}
			return true;
		} catch (ResourceException e) {
			throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
		}
	}

	public boolean removeAccountMemberSync(int orgType, long zaaid, long zid, int zidType, String zidAppAccountServiceName) throws IAMException {
		// Removes this app account from the source's auto_provision_id configuration, writing the
		// reduced value back or deleting the configuration once it is empty. Source checks mirror
		// syncUserToAccountMember. AA114 is raised when there is no configuration, when zidType is
		// neither kind, or when the reduced value is null. Both the update and the delete path
		// return false, so only exceptions signal failure.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		String zaid;
		URI uri = null;
		String newpolVal = null;
		Message message = null;
		long zaid_l = appAcc.getZOID();
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true);
		if (Util.isDevelopmentSetup()) {
			serviceName = Util.getCurrentService() != null ? Util.getCurrentService().getServiceName(): serviceName;
		}
		zaid = String.valueOf(zaid_l);
		if (zidType == 34) {
			if (appAcc.getZOID() != zid) {
				throw new IAMException(IAMException.IAMErrorCode.O121);
			}
			AccountsProto.Account.AccountConfiguration conf = (AccountsProto.Account.AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid_l, "auto_provision_id"));
			if (conf != null) {
				newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(), String.valueOf(zaaid), serviceName, true);
				uri = Accounts.getAccountConfigurationURI(zaid, "auto_provision_id");
				message = AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
			}
		}
		else if (AccountsConstants.OrgType.isAppAccountType(zidType)) {
			AppAccount syncAcc = Util.appAccountVOAPI.getAppAccount(zidType, zid);
			if (syncAcc == null) {
				throw new IAMException(IAMException.IAMErrorCode.AA103);
			}
			if(zaid_l != syncAcc.getZOID()) {
				throw new IAMException(IAMException.IAMErrorCode.AA111);
			}

			AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration) RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid_l, zid, zidType, "auto_provision_id"));
			if (conf != null) {
				newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(), String.valueOf(zaaid), serviceName, true);
				uri = Accounts.getAppAccountConfigurationURI(zaid_l, zid, zidType, "auto_provision_id");
				message = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
			}
		}
		if (uri == null || newpolVal == null) {
			throw new IAMException(IAMException.IAMErrorCode.AA114);	
		}
		if (!newpolVal.isEmpty()) {
			RestProtoUtil.POSTonPUT(uri,message);
		}
		else { 
			RestProtoUtil.DELETE(uri);
			return false;
		}
		return false;
	}

	@Override
	public void removeAllAccountMemberSync(int orgType, long zaaid)throws IAMException {

		// Removes this app account from every auto_provision_id configuration in its org: the
		// org-level one and each app account's. Each non-null reduced value is written back, or
		// the configuration is deleted when it is empty. AA114 when no configuration gave a
		// non-null result.
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);

		boolean isOrgSyncRemoved = false;
		boolean isAppAccSyncRemoved = false;
		AccountsProto.Account.AccountConfiguration orgConf = null;
		AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration[] appConfs = null;
		long zaid_l = appAcc.getZOID();
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true);
		if (Util.isDevelopmentSetup()) {
			serviceName = Util.getCurrentService() != null ? Util.getCurrentService().getServiceName(): serviceName;
		}
		orgConf = (AccountsProto.Account.AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid_l, "auto_provision_id"));
		if (orgConf != null) {
			String newpolVal = CSUtil.getRemovedSyncConfiguration(orgConf.getConfigValue(), String.valueOf(zaaid), serviceName, true);
			if (newpolVal != null) {
				isOrgSyncRemoved = true;
				if (!newpolVal.isEmpty()) {
					RestProtoUtil.POSTonPUT(Accounts.getAccountConfigurationURI(String.valueOf(zaid_l), "auto_provision_id"),AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
				}
				else { 
					RestProtoUtil.DELETE(Accounts.getAccountConfigurationURI(String.valueOf(zaid_l), "auto_provision_id"));
				}
			}
		}
		// The marker string fills both the zaaid and the sub-service parts of the configuration
		// URI; each returned configuration's parent supplies the real ones for the write back.
		appConfs = (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration[]) RestProtoUtil.GETS(Accounts.getAppAccountConfigurationURI(zaid_l, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", "auto_provision_id"));	

		if (appConfs != null) {
			for (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration appConf: appConfs) {
				String newpolVal = CSUtil.getRemovedSyncConfiguration(appConf.getConfigValue(), String.valueOf(zaaid), serviceName, true);
				if (newpolVal != null) {
					isAppAccSyncRemoved = true;
					if (!newpolVal.isEmpty()) {
						RestProtoUtil.POSTonPUT(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid_l), appConf.getParent().getZaaid(), appConf.getParent().getSubServiceType(), "auto_provision_id"),AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
					}
					else { 
						RestProtoUtil.DELETE(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid_l), appConf.getParent().getZaaid(), appConf.getParent().getSubServiceType(), "auto_provision_id"));
					}
				}
			}
		}
		if (isAppAccSyncRemoved || isOrgSyncRemoved) {
			return;
		}
		throw new IAMException(IAMException.IAMErrorCode.AA114);	
	}

	/**
	 * Org types already confirmed or created as ServiceOrgType records. It is static, so it lasts
	 * as long as the class and lets later calls skip the lookup; entries are never removed.
	 */
	private static List<Integer> populatedOrgTypes = new ArrayList<Integer>();
	
	/**
	 * Ensures a ServiceOrgType record exists before service orgs of that type are created. A
	 * missing record is posted with the org type's service name and logged, and the type is
	 * remembered either way.
	 */
	private static void addOrgType(int orgType) throws IAMException {

		if (populatedOrgTypes.contains(orgType)) {
			return;
		}
		
		AccountsInternalProto.ServiceOrgType type = (AccountsInternalProto.ServiceOrgType) RestProtoUtil.GET(AccountsInternal.getServiceOrgTypeURI(orgType));
		if (type == null) {
			AccountsConstants.OrgType sot = AccountsConstants.OrgType.valueOf(orgType, false, true);
			RestProtoUtil.POST(AccountsInternal.getServiceOrgTypeURI()
					.addAttribute("__ORG_TYPE__", orgType),
					AccountsInternalProto.ServiceOrgType.newBuilder().setOrgType(orgType).setServiceName(sot.getServiceName()).build());
			LOGGER.log(Level.INFO, "New Org Type `{0} - {1}` has been populated", new Object[] { 
					orgType, sot
			});
		}
		
		populatedOrgTypes.add(orgType);
	}

	@Override
	public boolean addExternalMember(int orgType, long zaaid, long zuid, String zarid) throws IAMException {
		
		// Single-role form.
		return addExternalMember(orgType, zaaid, zuid, new String[] { zarid });
	}
	
	public boolean addExternalMember(int orgType, long zaaid, long zuid, String[] zarids) throws IAMException {

		// Adds zuid as an external member of the app account under the parent type's service org.
		// The org type must support external users (AA121), the account must exist (AA122), and
		// every role must be valid (AA105). With no service org for the zaaid yet, one is created
		// with zsoid equal to the zaaid, copying the account's name, description, creator,
		// exposure and environment, plus the orgType sub-service holding this member. Otherwise
		// the member is posted into the existing sub-service.
		int orgOrgType = getParentOrgType(orgType);
		AppAccount currAppAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);	
		if (currAppAcc == null) {
			throw new IAMException(IAMException.IAMErrorCode.AA122);
		}
		for (String zarid: zarids) {

			if (!ServiceOrgUtil.isValidRole(orgType, zarid)) {
				throw new IAMException(IAMException.IAMErrorCode.AA105);
			}
		}
		
		addOrgType(orgOrgType);

		AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = null;
		try {
			sorg = (AccountsInternalProto.ServiceOrgType.ServiceOrg) AccountsInternal.getServiceOrgURI(orgOrgType, zaaid)
				.addSubResource(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.table(),
								new Criteria(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType))
				.GET();
		} catch (ResourceException e) {
			throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
		}
				
		if (sorg == null) {
			AccountsInternalProto.ServiceOrgType.ServiceOrg.Builder serviceOrgB = AccountsInternalProto.ServiceOrgType.ServiceOrg.newBuilder();
			AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(currAppAcc.isExposed());
			if(exposedType == null) {
				exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
			}
			int isExposed = exposedType.getType();
			int environment = AccountsConstants.Environment.getValidEnvironment(currAppAcc.getEnvironment());
			
			addOrgType(orgOrgType);
			
			serviceOrgB
					.setOrgName(currAppAcc.getOrgName())
					.setDescription(currAppAcc.getDescription())
					.setCreatedBy(String.valueOf(currAppAcc.getCreatedBy()))
					.setIsExposed(isExposed)
					.setEnvironment(environment);
					
			serviceOrgB.setZsoid(String.valueOf(zaaid));
			AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder suborg = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder()
					.setSubOrgType(orgType);

			suborg.setDescription(currAppAcc.getDescription())
				  .setZuid(String.valueOf(currAppAcc.getCreatedBy()))
				  .setIsExposed(isExposed)
				  .setEnvironment(environment);
			suborg.addServiceOrgMember(getAsSorgMember(zuid, zarids));
			serviceOrgB.addServiceOrgSubService(suborg);
			// The create is sent with the service migration mode header; true means a zsoid came
			// back.
			String zsoid = RestProtoUtil.POST(AccountsInternal.getServiceOrgURI(orgOrgType).addHeader(AccountsConstants.Header.SERVICE_MIGRATION_MODE.getValue(),"true"), serviceOrgB.build()).getResourceInstance();
			return zsoid != null;
		}
		else {
			try {
				AccountsInternal
					.getServiceOrgMemberURI(orgOrgType, zaaid, orgType)
					.POST(getAsSorgMember(zuid, zarids));
			} catch (ResourceException e) {
				throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
			}
			return true;
		}
	}

	private AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember getAsSorgMember(long zuid, String[] zarids) throws IAMException {
		// Builds an external member proto with the fixed user role 5, user type 4 and every given
		// role. A missing user, or one with status 2 or 5, is only logged; the member is still
		// built.
		final String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		AccountsProto.Account.User user = (AccountsProto.Account.User) RestProtoUtil.GET(Accounts.getUserURI(zaid, zuid));
		if(user == null || user.getUserStatus()==2 || user.getUserStatus()==5){
			LOGGER.log(Level.INFO,"User with zuid - {0} is marked closed/spam with status- {1}", new Object[] {zuid, user == null ? null : user.getUserStatus()});
		}
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.Builder memberB = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.newBuilder();
		memberB.setZuid(String.valueOf(zuid));
		memberB.setUserRole(5);
		memberB.setUserType(4);
		for (String zarid: zarids) {
			memberB.addServiceOrgMemberRole(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember.ServiceOrgMemberRole.newBuilder().setZarid(zarid));
		}
		return memberB.build();
	}

	@Override
	public List<AccountMember> getExternalMembers(int orgType, long zaaid, String zarid, int start, int limit) throws IAMException {
		// Lists one page of external members of the orgType sub-service, with their roles; AA121
		// for unsupported org types and AA122 for a missing account.
		int orgOrgType = getParentOrgType(orgType);
		AppAccount currAppAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		if (currAppAcc == null) {
			throw new IAMException(IAMException.IAMErrorCode.AA122);
		}
		AccountsInternal.ServiceOrgMemberURI uri = AccountsInternal.getServiceOrgMemberURI(orgOrgType, zaaid, orgType);
		AccountsInternal.ServiceOrgMemberURI.ServiceOrgMemberURIQueryString qs = uri.getQueryString();
		qs.setLimit(start, limit);
		qs.addSubResource(AccountsInternal.RESOURCE.SERVICEORGMEMBERROLE.table());
		
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] members = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[]) RestProtoUtil.GETS(uri);
		if (members == null) {
			return null;
		}
		List<AccountMember> serviceOrgList = new ArrayList<AccountMember>(members.length);
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member: members) {
			serviceOrgList.add(ProtoToZliteUtil.toAccountMember(member));
		}
		return serviceOrgList;
	}
	
	private List<Long> getExternalAppAccountIds(int orgType, long zuid) throws IAMException {
		// Returns the zsoids of the service orgs where zuid is an external member of orgType.
		// These equal zaaids, since addExternalMember and addDomain create service orgs with zsoid
		// set to the zaaid. Null when the type has no external support or there are no
		// memberships.
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		
		AccountsConstants.OrgType oit = AccountsConstants.OrgType.valueOf(orgOrgType, false, true);
		AccountsInternalConst.OrgTypeDetail det = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(oit);

		if (!det.isExternalUserSupportAdded()) {
			return null;
		}
		
		AccountsInternal.ServiceOrgMemberURI uri = AccountsInternal.getServiceOrgMemberURI(orgOrgType, "_@DOUBLE_SLASH@", orgType, zuid);
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] members = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[]) RestProtoUtil.GETS(uri);
		if (members == null) {
			return null;
		}
		List<Long> zaaids = new ArrayList<Long>();
		for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember mem: members) {
			zaaids.add(IAMUtil.getLong(mem.getParent().getZsoid()));
		}
		return zaaids;
	}

	private AccountMember getExternalMember(int orgType, long zaaid, long zuid) throws IAMException {
		// External-membership lookup used by getMember; null when the type lacks external support
		// or zuid is not an external member.
		int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
		
		AccountsConstants.OrgType oit = AccountsConstants.OrgType.valueOf(orgOrgType, false, true);
		AccountsInternalConst.OrgTypeDetail det = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(oit);

		if (!det.isExternalUserSupportAdded()) {
			return null;
		}
		
		AccountsInternal.ServiceOrgMemberURI uri = (AccountsInternal.ServiceOrgMemberURI) AccountsInternal.getServiceOrgMemberURI(orgOrgType, zaaid, orgType, zuid)
				.getQueryString()
				.addSubResource(AccountsInternal.RESOURCE.SERVICEORGMEMBERROLE.table())
				.build();
		AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember member = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember) RestProtoUtil.GET(uri);
		if (member == null) {
			return null;
		}
		return ProtoToZliteUtil.toAccountMember(member);
	}


	public boolean deleteExternalMember(int orgType, long zaaid, long zuid) throws IAMException {
		// Removes zuid's external membership; ResourceException becomes IAMException with the same
		// code.
		int orgOrgType = getParentOrgType(orgType);
		try {
			return AccountsInternal.getServiceOrgMemberURI(orgOrgType, zaaid, orgType, zuid) 
					.DELETE();
		} catch (ResourceException e) {
			throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
		}
	}

	public boolean deleteExternalData(int orgType, long zaaid) throws IAMException {
		// Deletes the orgType sub-service of the external service org. closeAppAccount calls this
		// and ignores the AA121 that unsupported types raise.
		int orgOrgType = getParentOrgType(orgType);
		try {
			AccountsInternal
			.getServiceOrgSubServiceURI(orgOrgType, zaaid, orgType) 
			.DELETE();
			return true;
		} catch (ResourceException e) {
			throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
		}
	}

    public List<AccountMember> getMembers(int orgType, long zaaid, String zarid, int type, int from, int limit) throws IAMException
    {
    	// Pages across direct and external members as one list: type 1 gives only direct, 2 only
    	// external, 0 direct first and then external, and any other type null. For type 0 the
    	// direct count over all statuses decides where the page falls.
    	if (type == 1) {
        	return Util.appAccountVOAPI.getMembers(orgType, zaaid,zarid, from, limit);
        }
        else if (type == 2) {
        	return Util.appAccountVOAPI.getExternalMembers(orgType, zaaid,zarid, from, limit);
        }
        else if (type == 0){
        	int count = (int) getMemberCount(orgType, zaaid);
        	// For example, 10 direct members with from 0 and limit 5 stay in this branch and read
        	// direct members 0 to 4.
        	if(count >= (from+limit))
        	{
        	    //Get from only org members
        	    return Util.appAccountVOAPI.getMembers(orgType, zaaid,zarid, from, limit);
        	}
        	else
        	{
        	    //Get from external members
        	    if(count < from)
        	    {
        	    	// A page entirely past the direct members: with 10 direct, from 12 and limit
        	    	// 5, external members are read from offset 2.
        	    	from = from - count;
        	    	return Util.appAccountVOAPI.getExternalMembers(orgType, zaaid,zarid, from, limit);
        	    }
        	    else
        	    {
	                if(from != 0) // shift a non-zero offset back by one for the org members query
	                {
	                    from = from - 1;
	                }
	                // A straddling page, for example 10 direct with from 8 and limit 5: from
	                // becomes 7 and appacount 3, direct members 7 to 9 are read, then external
	                // members from 0 with limit 2.
	                int appacount = count - from; 
        	        List<AccountMember> allmem = new ArrayList<AccountMember>();
        	        if(appacount > 0)
        	        {
	        	        List<AccountMember> ormem = Util.appAccountVOAPI.getMembers(orgType, zaaid,zarid, from, appacount);
	        	        if(ormem != null)
	        	        {
	                        allmem.addAll(ormem);
	        	        }
	        	        //external members are then read from the start
	        	        from = 0;
	        	        //remaining limit for external members
	        	        limit = limit - appacount;
        	        }
        	        else
        	        {
        	        	// Reached only when count and from are both 0, since a straddling page
        	        	// otherwise leaves at least one direct member to read.
        	        	from = from - count;
        	        }
        	        if(limit > 0)
        	        {
		        	    List<AccountMember> extmem = Util.appAccountVOAPI.getExternalMembers(orgType, zaaid,zarid, from, limit);
		        	    if(extmem != null)
		        	    {
		                    allmem.addAll(extmem);
		        	    }
        	        }
        	        return allmem;
        	    }
        	}
        }
    	else
    	{
    		return null;
    	}
    }

    public Iterator<AccountMember> getMembersIterator(int orgType, long zaaid, String zarid, int userType) throws IAMException
    {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }
    
    public Iterator<AccountMember> getExternalMembersIterator(int orgType, long zaaid, String zarid) throws IAMException
    {
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }
    
    public long getMemberCount(int orgType, long zaaid, String zarid) throws IAMException{
    	
    	// Counts direct members of an existing, enabled account, optionally only those holding
    	// zarid; the role filter comes with the role sub-resource.
    	AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if(appAcc == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if(!appAcc.isEnabled())
        {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        Accounts.AccountMemberURI accURI = Accounts.getAccountMemberURI(Long.valueOf(appAcc.getZOID()), zaaid, orgType);
        if (Util.isValid(zarid))
        {
        	accURI = (Accounts.AccountMemberURI) accURI.getQueryString()
        	.setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID, zarid))
            .addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table())
            .build();
        }
    	return RestProtoUtil.COUNT(accURI);

    }
    
    public List<AccountMember> getAccountMembers(int orgType, long zaaid, Long[] userIds) throws IAMException
    {
        // Delegates to _getMembers, so the 1 to 1000 bounds apply.
        return Util.appAccountVOAPI._getMembers(orgType, zaaid, userIds);
    }
    
    public List<Long> getExternalZAAIDsForUser(int orgType, long zuid) throws IAMException
    {	
    	// Lists the zsoids of every service org where zuid is an external member of orgType,
    	// reading all pages. Unlike getExternalAppAccountIds it queries service orgs rather than
    	// members, and any exception, including a failed page fetch, is logged and gives null.
    	int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
    	AccountsConstants.OrgType oit = AccountsConstants.OrgType.valueOf(orgOrgType, false, true);
    	AccountsInternalConst.OrgTypeDetail det = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(oit);
        if (!det.isExternalUserSupportAdded())
        {
        	return null;
        }
        Criteria subSercriteria = new Criteria(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType);
        Criteria memberCriteria = new Criteria(AccountsInternal.RESOURCE.SERVICEORGMEMBER.ZUID, zuid);
        AccountsInternal.ServiceOrgURI sorgUri = (AccountsInternal.ServiceOrgURI) AccountsInternal.getServiceOrgURI(orgOrgType, "_@DOUBLE_SLASH@")
        		.getQueryString()
        		.setCriteria(memberCriteria.and(subSercriteria))
        		.addSubResource(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.table(), subSercriteria)
        		.build();
        try
        {
        	AccountsInternalProto.ServiceOrgType.ServiceOrg[] serviceOrgs = sorgUri.GETS();
        	if (serviceOrgs == null || serviceOrgs.length == 0)
        	{
        		return null;
        	}
        	List<Long> zaaids = new ArrayList<Long> ();
        	for (AccountsInternalProto.ServiceOrgType.ServiceOrg sorg : serviceOrgs)
        	{
        		zaaids.add(Long.valueOf(sorg.getZsoid()));
        	}
        	if(sorgUri.hasNext())
        	{
        		while(sorgUri.hasNext())
        		{
        			serviceOrgs = sorgUri.next();
                	for (AccountsInternalProto.ServiceOrgType.ServiceOrg sorg : serviceOrgs)
                	{
                		zaaids.add(Long.valueOf(sorg.getZsoid()));
                	}
        		}
        	}
        	return zaaids;
        }
        catch (Exception e)
        {
        	LOGGER.log(Level.INFO, "Exception while fetching external appaccounts for {0} - {1}", new Object[]{zuid, e});
        	return null;
        }
    }
    
    
    public void setAppAccountUserLicense(int type, long zaaid, String licValue) throws IAMException, ResourceException
    {
        // Stores the number-of-users license attribute on the orgType service. A blank value gives
        // L105, an unknown zaid AA103, and a missing or inactive account AA103 or AA111.
        if (!IAMUtil.isValid(licValue))
        {
            throw new IAMException(IAMException.IAMErrorCode.L105);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type, zaaid);
        Accounts.getAppAccountLicenseURI(zaid, zaaid, type, AccountsConstants.LicenseAttributes.NO_OF_USERS.dbValue()).POSTONPUT(AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense.newBuilder().setLicenseAttributeValue(licValue).build());
    }
    
    
    public String getAppAccountUserLicense(int type, long zaaid) throws IAMException, ResourceException
    {
        // Reads the same attribute back, or null when none is stored.
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type, zaaid);
        AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense lic = Accounts.getAppAccountLicenseURI(zaid, zaaid, type, AccountsConstants.LicenseAttributes.NO_OF_USERS.dbValue()).GET();
        if (IAMUtil.isValid(lic))
        {
            return lic.getLicenseAttributeValue();
        }
        return null;
    }
    
    private int getParentOrgType(int orgType) throws IAMException
    {
        // Converts orgType to its parent and requires external-user support, else AA121. The
        // external-member and domain methods that must fail for unsupported types start here,
        // while the lookup helpers return null instead.
        int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
        AccountsConstants.OrgType oit = AccountsConstants.OrgType.valueOf(orgOrgType, false, true);
        AccountsInternalConst.OrgTypeDetail det = AccountsInternalConst.OrgTypeDetail.getOrgTypeDetailsbyServiceOrgType(oit);
        if (!det.isExternalUserSupportAdded())
        {
            throw new IAMException(IAMException.IAMErrorCode.AA121);
        }
        
        return orgOrgType;
    }
    
    @Override
    public ServiceOrgDomain getDomain(int orgType, String domain) throws IAMException
    {
        // Looks up one domain record of the parent org type and converts it.
        int orgOrgType = getParentOrgType(orgType);
        return ProtoToZliteUtil.toServiceOrgDomain((AccountsInternalProto.ServiceOrgType.ServiceOrgDomain) RestProtoUtil.GET(AccountsInternal.getServiceOrgDomainURI(orgOrgType, domain)));
    }
    
    public List<ServiceOrgDomain> getDomains(int orgType, long zsoid) throws IAMException
    {
        AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[] domains = null; 
        // Lists every domain whose zsoid matches, so the domains of one app account.
        int orgOrgType = getParentOrgType(orgType);
        domains = (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[]) RestProtoUtil.GETS(AccountsInternal.getServiceOrgDomainURI(orgOrgType)
            .getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zsoid))
            .build());
        if (domains == null)
        {
            return null;
        }
        List<ServiceOrgDomain> domainList = new ArrayList<ServiceOrgDomain>(domains.length);
        for (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain domain : domains)
        {
            domainList.add(ProtoToZliteUtil.toServiceOrgDomain(domain));
        }
        return domainList;
    }
    
    public AppAccount getAppAccount(int type, String domain) throws IAMException {
        // Resolves the domain to its zsoid and loads that app account; null when the domain is
        // unknown.
        ServiceOrgDomain sod = Util.appAccountVOAPI.getDomain(type, domain);
        if(sod == null)
        {
            return null;
        }
        return Util.appAccountVOAPI.getAppAccount(type, sod.getZSOID());
    }
    
    public boolean isDomainExists(int orgType, String domain) throws IAMException {
        return Util.appAccountVOAPI.getDomain(orgType, domain) !=null;
    }
    
    public VOMap<AppAccount> getAppAccounts(int type, String[] domains) throws IAMException {
        // Maps each requested domain to its app account using two bulk queries. The support check
        // comes first, so even empty input raises AA121 for unsupported types. Input must hold 1
        // to 1000 domains.
        int orgOrgType = getParentOrgType(type);
        if(domains == null || domains.length < 1)
        {
            return null;
        }
        if(domains.length > 1000)
        {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[] sods = (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain[]) RestProtoUtil.GETS(AccountsInternal.getServiceOrgDomainURI(orgOrgType)
            .getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.DOMAIN, Criteria.Comparator.IN, (Object[]) domains))
            .build());
        if (sods == null || sods.length < 1)
        {
            return null;
        }
        Map<String, String> domainVsZaaid = new HashMap<String, String>(sods.length);
        List<Long> zaaids = new ArrayList<Long>(sods.length);
        // Each zaaid is kept once even when several domains share it, so the account fetch gets
        // distinct ids.
        for (AccountsInternalProto.ServiceOrgType.ServiceOrgDomain sod : sods)
        {
            Long zaaid = IAMUtil.getLong(sod.getZsoid());
            if (!zaaids.contains(zaaid))
            {
                zaaids.add(zaaid);
            }
            domainVsZaaid.put(sod.getDomain(), sod.getZsoid());
        }
        
        List<AppAccount> appAccounts = Util.appAccountVOAPI.getAppAccounts(type, zaaids.toArray(new Long[zaaids.size()]));
        if (appAccounts == null || appAccounts.size() < 1)
        {
            LOGGER.log(Level.WARNING, "AppAccounts not found for the list of ZAAIDs : {0}", domainVsZaaid);
            return null;
        }
        
        VOMap<AppAccount> voMap = new VOMap<AppAccount>();
        Map<String, AppAccount> zaaidVsAppAccount = new HashMap<String, AppAccount>(appAccounts.size());
        for (AppAccount app : appAccounts)
        {
            zaaidVsAppAccount.put(app.getZaaid(), app);
        }
        
        for (String domain : domains)
        {
            // Lookup lowercases the requested domain, while the result keeps it as given:
            // Example.COM finds a record stored as example.com and appears under Example.COM.
            // Domains with no record or no loaded account are left out.
            String zaaid = domainVsZaaid.get(domain.toLowerCase());
            if (zaaid != null)
            {
                AppAccount app = zaaidVsAppAccount.get(zaaid);
                if (app != null)
                {
                    voMap.put(domain, app);
                }
            }
        }
        return voMap;
    }
    
    public boolean addDomain(int orgType, long zaaid, ServiceOrgDomain domain) throws IAMException {

        // Adds a domain to the app account's service org, creating that service org with zsoid
        // equal to the zaaid, and without members, when none exists yet. The account must be
        // active and the domain name valid (SORG104).
        int orgOrgType = getParentOrgType(orgType);
        AppAccount currAppAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        validateAppAccountStatus(currAppAcc);
        if (domain == null || !IAMUtil.isValidPortalName(domain.getDomain()))
        {
            throw new IAMException(IAMException.IAMErrorCode.SORG104);
        }
        addOrgType(orgOrgType);
        
        AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = null;
        try {
            sorg =  (AccountsInternalProto.ServiceOrgType.ServiceOrg) AccountsInternal.getServiceOrgURI(orgOrgType, zaaid)
                    .addSubResource(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.table(), new Criteria(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.SUB_ORG_TYPE, orgType))
                    .GET();
        } catch (ResourceException e) {
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorMessage());
        }
        String zsoid = null;
        if (sorg == null)
        {
            AccountsInternalProto.ServiceOrgType.ServiceOrg.Builder serviceOrgB = AccountsInternalProto.ServiceOrgType.ServiceOrg.newBuilder();
            AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(currAppAcc.isExposed());
            if (exposedType == null)
            {
                exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
            }
            int isExposed = exposedType.getType();
            int environment = AccountsConstants.Environment.getValidEnvironment(currAppAcc.getEnvironment());
            addOrgType(orgOrgType);
            serviceOrgB.setOrgName(currAppAcc.getOrgName()).setDescription(currAppAcc.getDescription())
                            .setCreatedBy(String.valueOf(currAppAcc.getCreatedBy())).setIsExposed(isExposed).setEnvironment(environment);
            
            serviceOrgB.setZsoid(Long.toString(zaaid));

            AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.Builder suborg = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.newBuilder()
                            .setSubOrgType(orgType);
            suborg.setDescription(currAppAcc.getDescription()).setZuid(String.valueOf(currAppAcc.getCreatedBy()))
                            .setIsExposed(isExposed).setEnvironment(environment);
            serviceOrgB.addServiceOrgSubService(suborg);

            zsoid = RestProtoUtil.POST(AccountsInternal.getServiceOrgURI(orgOrgType).addHeader(AccountsConstants.Header.SERVICE_MIGRATION_MODE.getValue(), "true"),
                            serviceOrgB.build()).getResourceInstance();
        }
        else
        {
            zsoid = sorg.getZsoid();
        }
        
        // True once the domain POST is sent; false only when no zsoid was obtained.
        if (zsoid != null)
        {
            AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.Builder domainB = AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder();
            domainB.setZsoid(zsoid).setDomain(domain.getDomain()).setIsPrimary(domain.isPrimary());
            RestProtoUtil.POST(AccountsInternal.getServiceOrgDomainURI(orgOrgType), domainB.build());
            return true;
        }
        return false;
    }

    public boolean updateDomain(int orgType, long zaaid, String oldDomain, String newDomain) throws IAMException {

        // Renames oldDomain to newDomain within this zsoid on an active account. A102 from the
        // resource layer gives false and other errors propagate.
        int orgOrgType = getParentOrgType(orgType);
        validateAppAccountStatus(orgType, zaaid);
        if (!IAMUtil.isValid(oldDomain) || !IAMUtil.isValidPortalName(newDomain))
        {
            throw new IAMException(IAMException.IAMErrorCode.SORG104);
        }
        try
        {
            AccountsInternalProto.ServiceOrgType.ServiceOrgDomain sod = AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder().setDomain(newDomain).build();
            RestProtoUtil
            .PUT(AccountsInternal.getServiceOrgDomainURI(orgOrgType, oldDomain)
            .getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zaaid))
            .build(), sod);
            return true;
        }
        catch (IAMException e)
        {
            if (ResourceException.ResourceErrorCode.A102.getErrorCode().equals(e.getErrorCodeObj().getErrorCode()))
            {
                return false;
            }
            throw e;
        }
        
    }
    
    public boolean updateDomainInfo(int orgType, long zaaid, String domain, boolean primary) throws IAMException
    {
        // Sets the primary flag of one domain within this zsoid, with the same A102 handling as
        // updateDomain.
        int orgOrgType = getParentOrgType(orgType);
        validateAppAccountStatus(orgType, zaaid);
        
        try
        {
            AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.Builder domainB = AccountsInternalProto.ServiceOrgType.ServiceOrgDomain.newBuilder().setIsPrimary(primary);
            RestProtoUtil.PUT(AccountsInternal.getServiceOrgDomainURI(orgOrgType, domain)
                                        .getQueryString()
                                        .setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zaaid)).build(),
                                        domainB.build());
            return true;
        }
        catch (IAMException e)
        {
            if (ResourceException.ResourceErrorCode.A102.getErrorCode().equals(e.getErrorCodeObj().getErrorCode()))
            {
                return false;
            }
            throw e;
        }
    }

    public boolean deleteDomain(int orgType, long zaaid, String domain) throws IAMException
    {
        // Deletes the domain within this zsoid; the account must exist (AA103).
        int orgOrgType = getParentOrgType(orgType);
        AppAccount app = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (app == null)
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        
        return RestProtoUtil.DELETE(AccountsInternal.getServiceOrgDomainURI(orgOrgType, domain)
                        .getQueryString()
                        .setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGDOMAIN.ZSOID, zaaid)).build());
    }

	/**
	 * Creates an org account with the given client as its first user, adds an app account for it
	 * and adds the current user to that app account as an external member with {@code resellerRole}.
	 * @return the new app account's zaaid, or {@code null} if there is no current user or the client e-mail is invalid.
	 */
	public String addResellerOrg(int orgType, String clientEmail, String clientfirstName, String clientlastName,
			String orgName, String screenName, String description, String resellerRole, String clientZarid,
			String orgDomain, int idp) throws IAMException {
		// The current user must belong to a reseller account (RS101).
		if(IAMUtil.getCurrentUser() != null && IAMUtil.isValidEmailId(clientEmail)) {
			User currentUser = IAMUtil.getCurrentUser();
			if(!validateReseller(currentUser.getZaid())) {
				throw new IAMException(IAMException.IAMErrorCode.RS101);
			}
			if(clientEmail != null && IAMUtil.isValidEmailId(clientEmail)) {
				if(orgDomain != null) {
					String emailDomain = IAMUtil.getDomainFromEmail(clientEmail);
					// The client's email domain may not equal the org domain (U133).
					if(emailDomain.equalsIgnoreCase(orgDomain)) {
						throw new IAMException(IAMException.IAMErrorCode.U133);
					}
					// Domains under the first fixed suffix skip further checks. Under the second
					// suffix, the part before it must be a valid subdomain name; any other domain
					// must be a valid external domain name, else O104.
					if(!orgDomain.endsWith(".projects.suite.example")) {
						if(orgDomain.endsWith(".business.suite.example")) {
							if(!IAMUtil.isValidSubDomainName(orgDomain.replaceAll(".business.suite.example", ""))) {
								throw new IAMException(IAMException.IAMErrorCode.O104);
							}
						} else if(!IAMUtil.isValidExternalDomainName(orgDomain)) {
							throw new IAMException(IAMException.IAMErrorCode.O104);
						}
					}
				}
				clientEmail = clientEmail.toLowerCase();
				// A blocked email domain ends in U112 below; an email already in use gives U106.
				if(!IAMUtil.isEmailHavingBlockedEmailDomain(clientEmail) && !DCLUtil.isBlockedEmailDomain(clientEmail)) {
					if(Util.USERAPI.isEmailExist(clientEmail.toLowerCase())) {
						throw new IAMException(IAMException.IAMErrorCode.U106);
					}
					// The client becomes the new org's first user with status 1, role 2 and an
					// unverified primary email.
					AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setUserStatus(1).setUserRole(2);
					AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder()
							.setEmailId(clientEmail).setIsPrimary(true).setIsVerified(false).build();
					userBuilder.addUserEmail(userEmail);
					if(IAMUtil.isValid(clientfirstName)) {
						userBuilder.setFirstName(clientfirstName);
					}
					if(IAMUtil.isValid(clientlastName)) {
						userBuilder.setLastName(clientlastName);
					}
					AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder().setAccountName(orgName)
							.setDisplayName(orgName).setAccountType(AccountsConstants.AccountType.ORG.name()).setIsEnabled(true);
					// A requested domain is attached as the primary domain, with a fresh
					// verification code and a registered flag of 0.
					if(orgDomain != null) {
						String verCode = Util.generateDashFreeUUID();
						AccountsProto.Account.Domain domain = AccountsProto.Account.Domain.newBuilder().setDomain(orgDomain)
								.setIsRegisteredByZoho(0).setVerificationCode(verCode).setIsPrimary(1).build();
						ab.addDomain(domain);
					}
					ab.addUser(userBuilder);
					try {
						// The org and its user are created in one POST with mail sending on; the
						// user is then read back by email to get the new ZOID and ZUID for the app
						// account.
						Accounts.getAccountURI().addAttribute("send.mail", "true").POST(ab.build());
						User user = Util.USERAPI.getUser(clientEmail);
						AppAccount apac = new AppAccount(user.getZOID(), -1L, orgName, screenName, description, orgType, user.getZUID());
						AccountMember amm = new AccountMember(orgType, clientZarid);
						List<AccountMember> ammLis = new ArrayList<>();
						ammLis.add(amm);
						// The client joins as a member with clientZarid when the app account is
						// created; the reseller's current user is added only as an external member
						// with resellerRole.
						long zaaid = Util.appAccountVOAPI.addAppAccount(orgType, apac, ammLis);
						Util.appAccountVOAPI.addExternalMember(orgType, zaaid, currentUser.getZUID(), resellerRole);
						return String.valueOf(zaaid);
					}
					catch(ResourceException e) {
						LOGGER.log(Level.WARNING, "Exception while adding  partner Org", e);
						throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
					}
				}
				throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
			}
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		return null;
	}

	// Returns true when the account with the given zaid is of type RESELLER.
	private boolean validateReseller(String zaid) throws IAMException {
		if(zaid != null) {
			AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid));
			if(acc != null) {
				return AccountsConstants.AccountType.RESELLER.name().equalsIgnoreCase(acc.getAccountType());
			}
		}
		return false;
	}
	
	public boolean addAccountJoinRequest(int orgType, String zaaid, String zuid, String roleName, JSONObject argsDataJSON) throws IAMException{
		// Files a join request from zuid for the app account. Invalid ids, a missing or disabled
		// account, or a user without an account zaid give false. The user's account must be
		// personal and must differ from the app account's org (JR102), and the target account must
		// be an org (JR106). Any exception is logged and rethrown.
		if(!IAMUtil.isValid(zaaid) || !IAMUtil.isValid(zuid)) {
			return false;
		}

		try {
			AppAccount currAppAcc = Util.appAccountVOAPI.getAppAccount(orgType, Long.valueOf(zaaid));
			if(currAppAcc == null || !currAppAcc.isEnabled()) {
				return false;
			}
			String userZaid = RestProtoUtil.getZAIDFromZUID(zuid);
			if(userZaid == null) {
				return false;
			}
			AccountsProto.Account userAcc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(userZaid));
			if(userAcc == null || !AccountsConstants.AccountType.PERSONAL.name().equalsIgnoreCase(userAcc.getAccountType())) {
				throw new IAMException(IAMException.IAMErrorCode.JR102);
			}
			if(currAppAcc.getZaid().equalsIgnoreCase(userZaid)) {
				throw new IAMException(IAMException.IAMErrorCode.JR102);
			}
			
			AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(currAppAcc.getZaid()));
			AccountsConstants.AccountType acT = AccountsConstants.AccountType.getAccountType(acc.getAccountType()); 
			if(acT == null || !acT.isOrg()) {
				throw new IAMException(IAMException.IAMErrorCode.JR106);
			}
			
			AccountsProto.Account.AccountJoinRequests.Builder ajrsBuilder = AccountsProto.Account.AccountJoinRequests.newBuilder().setZuid(zuid);
			if(argsDataJSON == null) {
				argsDataJSON = new JSONObject();
			}
			
			// The zaaid and optional role travel in the args JSON, which getAccountJoinRequests
			// later checks against the zaaid it is asked about.
			argsDataJSON.put(AccountsConstants.DigestParams.ZAAID.dbValue(), zaaid); 
			if(IAMUtil.isValid(roleName)) { 
				argsDataJSON.put(AccountsConstants.DigestParams.ROLE.dbValue(), roleName);
			}
			
			ajrsBuilder.setArgsData(argsDataJSON.toString());
			
			RestProtoUtil.POST(Accounts.getAccountJoinRequestsURI(currAppAcc.getZaid()), ajrsBuilder.build());
		}
		catch(Exception e) {
			LOGGER.log( Level.WARNING,"Exception during AccountJoin for {0} - {1} {2}", new Object[] {zaaid, zuid, e});
			throw e;
		}
		
		return true;
	}

	@Override
	public AccountsProto.Account.AccountJoinRequests getAccountJoinRequests(int orgType, String zaaid, String zuid) throws IAMException{
		// Returns zuid's join request in the app account's org when its args name this zaaid. A
		// request that names another zaaid in the same org gives JR108, and a missing request or
		// one without args gives null.
		if(!IAMUtil.isValid(zaaid) || !IAMUtil.isValid(zuid)) {
			return null;
		}
		String requestZoid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(requestZoid)) {
			return null;
		}
		AccountsProto.Account.AccountJoinRequests ajr = (AccountsProto.Account.AccountJoinRequests) RestProtoUtil.GET(Accounts.getAccountJoinRequestsURI(requestZoid, zuid));
		if(ajr != null && ajr.hasArgsData()) {
			JSONObject argsData = new JSONObject(ajr.getArgsData());
			if(zaaid.equalsIgnoreCase(argsData.optString(AccountsConstants.DigestParams.ZAAID.dbValue()))) {
				return ajr;
			}
			throw new IAMException(IAMException.IAMErrorCode.JR108);
		}
		return null;
	}

	public boolean acceptAccountJoinRequest(int orgType, String zaaid, String zuid) throws IAMException{
		// Only a pending request (status 0) is approved, by posting a CONFIRM_REQUESTED_USER
		// operation with the org zaid, zuid and an approve action; any other state gives false.
		// Exceptions are logged and rethrown.
		if(!IAMUtil.isValid(zaaid) || !IAMUtil.isValid(zuid)) {
			return false;
		}
		
		try {
			AccountsProto.Account.AccountJoinRequests ajr = Util.appAccountVOAPI.getAccountJoinRequests(orgType, zaaid, zuid);
			if(ajr == null || ajr.getStatus() != 0) {
				return false;
			}
			JSONObject dataObj=new JSONObject();
			dataObj.put("zaid", ajr.getParent().getZaid());
			dataObj.put("zuid", zuid);
			dataObj.put("action", "approve");
			
	        AppResourceProto.Operation.Builder oprB = AppResourceProto.Operation.newBuilder().setOperationName(AccountsConstants.Operation.CONFIRM_REQUESTED_USER.getOperation());
			oprB.setOperationParams(dataObj.toString());
			
			RestProtoUtil.POST(AppResource.getOperationURI(), oprB.build());
			
		}
		catch(Exception e) {
			LOGGER.log( Level.WARNING,"Exception during accept AccountJoin Request for {0} - {1} {2}", new Object[] {zaaid, zuid, e});
			throw e;
		}
		return true;
	}

	public boolean rejectAccountJoinRequest(int orgType, String zaaid, String zuid) throws IAMException{
		
		// Marks the request with status 2; a request already at 2 gives false. The current user
		// must exist (JR104), belong to the request's org (JR105) and be an org admin (JR103). A
		// missing request gives JR101.
		AccountsProto.Account.AccountJoinRequests ajr = Util.appAccountVOAPI.getAccountJoinRequests(orgType, zaaid, zuid);
		if(ajr != null) {
			if(ajr.getStatus()==2) {
				return false;
			}
			User user=IAMUtil.getCurrentUser();
			if(user==null) {
				throw new IAMException(IAMException.IAMErrorCode.JR104);	
			}
			String zaid=ajr.getParent().getZaid();
			if(!zaid.equalsIgnoreCase(user.getZaid())) {
				throw new IAMException(IAMException.IAMErrorCode.JR105);	
			}
			if(!user.isOrgAdmin()) {
				throw new IAMException(IAMException.IAMErrorCode.JR103);	
			}			
			
			RestProtoUtil.PUT(Accounts.getAccountJoinRequestsURI(zaid, zuid),AccountsProto.Account.AccountJoinRequests.newBuilder().setStatus(2).build());
			return true;
			
			
		}
		throw new IAMException(IAMException.IAMErrorCode.JR101);
				
	}
	
	public boolean deleteAccountJoinRequest(int orgType, String zaaid, String zuid) throws IAMException{
		// Deletes zuid's request in the app account's org. Invalid ids give false, a missing
		// request JR101, and exceptions are logged and rethrown.
		if(!IAMUtil.isValid(zaaid) || !IAMUtil.isValid(zuid)) {
			return false;
		}
		try {
			String requestZoid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			if(!IAMUtil.isValid(requestZoid)) {
				return false;
			}
			AccountsProto.Account.AccountJoinRequests ajr = (AccountsProto.Account.AccountJoinRequests) RestProtoUtil.GET(Accounts.getAccountJoinRequestsURI(requestZoid, zuid));
			if(ajr == null) {
				throw new IAMException(IAMException.IAMErrorCode.JR101);
			}
			return RestProtoUtil.DELETE(Accounts.getAccountJoinRequestsURI(requestZoid, zuid));
		}
		catch(Exception e) {
			LOGGER.log( Level.WARNING,"Exception during delete AccountJoin for {0} - {1} {2}", new Object[] {zaaid, zuid, e});
			throw e;
		}
		
	}
	
	public List<AccountsProto.Account.AccountJoinRequests> getAllAccountJoinRequests(int orgType, String zaaid, int start, int limit) throws IAMException{

		// Returns one page of the org's join requests. limit above 1000 gives U122, and an invalid
		// zaaid, an unresolved org or an empty page gives null.
		if(!IAMUtil.isValid(zaaid)) {
			return null;
		}
		
		if(limit > 1000) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		
		String requestZoid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(requestZoid)) {
			return null;
		}
		AccountsProto.Account.AccountJoinRequests[] reqs = (AccountsProto.Account.AccountJoinRequests[]) RestProtoUtil.GETS(Accounts.getAccountJoinRequestsURI(requestZoid).getQueryString().setLimit(start, limit).build());
		if(reqs != null && reqs.length > 0) {
			ArrayList<AccountsProto.Account.AccountJoinRequests> result = new ArrayList<>();
			for (int i = 0; i < reqs.length; i++) {
				result.add(reqs[i]);
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Checks whether app passwords are supported for the given org type and the app account is valid.
	 * @param orgType type of the org
	 * @param zaaid ID which uniquely identifies a {@code com.adventnet.iam.AppAccount} for the given {@code orgType}.
	 * @return the group {@code com.adventnet.iam.User} associated to the given {@code zaaid}
	 * @throws IAMException if app passwords are not supported or no group user exists for {@code zaaid}
	 */	
	public User validateAppAccountForAppPassword(int orgType, long zaaid) throws IAMException{
		// Each app password method starts here: the org type must support app passwords (AA121),
		// the account must be active, and the group user at the zaaid must exist (AA124).
		if(!IAMUtil.isAppPasswordSupported(orgType)) {
			throw new IAMException(IAMException.IAMErrorCode.AA121);
		}
		
		AppAccount app = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(app);
		User user = Util.USERAPI.getUser(zaaid);
		if(user == null || !user.isGroup()) {
			throw new IAMException(IAMException.IAMErrorCode.AA124);
		}
		return user;
	}

	/**
	 * Generates an app-specific password for the group user associated to the given {@code zaaid}.
	 * @param orgType type of the org
	 * @param zaaid ID which uniquely identifies a {@code com.adventnet.iam.AppAccount} for the given {@code orgType}.
	 * @param keyLabel String value representing the key.
	 * @param ipAddress Client's IP address
	 * @return App-Specific Password
	 */
	public String generateAppSpecificPassword(int orgType, long zaaid, String keyLabel, String ipAddress) throws IAMException {
		User user = validateAppAccountForAppPassword(orgType, zaaid);
		// Generates the password for the group user's zaid and zuid through CSPersistenceAPIImpl.
		return CSPersistenceAPIImpl.generateAppPassword(user.getZaid(), user.getZuid(), keyLabel, ipAddress, true);
	}

	/**
	 * This method can be used to verify whether the input {@code password} matches with any of the existing app-specific passwords of the group user.
	 * A successful verification is audited.
	 * @param orgType type of the org
	 * @param zaaid ID which uniquely identifies a {@code com.adventnet.iam.AppAccount} for the given {@code orgType}.
	 * @param password App specific password.
	 * @return {@code true} if the given {@code password} matches with any of the existing app-specific passwords. Otherwise {@code false}
	 * @see #generateAppSpecificPassword(int, long, String, String)
	 */
	public boolean verifyAppPassword(int orgType, long zaaid, String password) throws IAMException {
		User user = validateAppAccountForAppPassword(orgType, zaaid);
		// Only a successful check is audited, with the request's IP and user agent and the current
		// service's name, or a fixed default name when there is no current service.
		boolean success = Util.AUTHAPI.verifyAppPasswordInternal(user.getZaid(), user.getZUID(), password);
		
		if(success) {
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			String ip = IAMUtil.getRemoteUserIPAddress(request);
			String userAgent = IAMUtil.getUserAgent(request);
			Service ser = Util.getCurrentService();
			String serviceName = ser != null ? ser.getServiceName() : "AaaServer";
			Util.auditAPI.passwordVerifySuccessAudit(zaaid, user.getPrimaryEmail(), serviceName, System.currentTimeMillis(), ip, userAgent, AccountsConstants.AuditOperation.PA.dbValue());
		}
		
		return success;
	}

	/**
	 * Deletes the app-specific password denoted by {@code keyLabel} for the group user associated to the given {@code zaaid}.
	 * @param orgType type of the org
	 * @param zaaid ID which uniquely identifies a {@code com.adventnet.iam.AppAccount} for the given {@code orgType}.
	 * @param keyLabel Label of the app-specific key.
	 * @return {@code true} if the given app-specific password is deleted successfully. Otherwise {@code false}
	 * @see #generateAppSpecificPassword(int, long, String, String)
	 */
	public boolean deleteAppSpecificPassword(int orgType, long zaaid, String keyLabel) throws IAMException {
		User user = validateAppAccountForAppPassword(orgType, zaaid);
		try {
			// Deletes the group user's app passwords with this key label; ResourceException is
			// handed to throwIAMException.
			return Accounts.getAppPasswordURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(
				new Criteria(Accounts.RESOURCE.APPPASSWORD.KEY_LABEL, keyLabel)).build().DELETE();
		}
		catch (ResourceException re) {
			com.zoho.accounts.internal.util.Util.throwIAMException(re);
			return false;
		}
	}
}
