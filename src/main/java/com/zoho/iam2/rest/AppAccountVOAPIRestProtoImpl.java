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

/**
 * Implements the app account API over the REST proto resources.
 */
public class AppAccountVOAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI {
    
    public static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIRestProtoImpl.class.getName());

    @Override
    public AppAccount getAppAccount(int orgType, long zaaid) throws IAMException {
        int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
        if (porgType == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (zaid == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }

        // The same sub-service criteria filters both the account and its service sub-resource, so
        // only the service for this orgType is returned.
        Criteria subSercriteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        AccountsProto.Account.AppAccount appAccount = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString().setCriteria(subSercriteria).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subSercriteria).build());
        return ProtoToZliteUtil.toAppAccount(appAccount);
    }

    @Override
    public List<AppAccount> getAllAppAccounts(int orgType, long zuid) throws IAMException {
        int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);

        if (orgOrgType == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }

        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (zaid == null) {
            return null;
        }

        Criteria subServiceCri = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        Criteria accountMemCri = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid);
        Accounts.AppAccountURI uri = (Accounts.AppAccountURI) Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(accountMemCri.and(subServiceCri)).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subServiceCri).build();

        AccountsProto.Account.AppAccount[] appAccounts = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(uri);
        ArrayList<AppAccount> result = new ArrayList<>();
        if (appAccounts != null && appAccounts.length > 0) {
            for (int i = 0; i < appAccounts.length; i++) {
                result.add(ProtoToZliteUtil.toAppAccount(appAccounts[i]));
            }
            // Further pages are fetched only when the first page had results; each page is
            // appended in order.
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
        // App accounts from external inclusion are appended after the directly owned ones.
        if (zaaids != null) {
            List<AppAccount> aps = getAppAccounts(orgType, zaaids.toArray(new Long[zaaids.size()]));
            result.addAll(aps);
        }
        // Returns null instead of an empty list when neither the owned nor the external accounts
        // yield anything.
        return result.size() > 0 ? result : null;
    }

    @Override
    public List<AppAccount> getAppAccounts(int orgType, long zuid) throws IAMException {
        // Goes through Util.appAccountVOAPI rather than this class, then keeps only enabled
        // accounts; null means no enabled account.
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
        return addAppAccount(orgType, appAccount, null);
    }

    @Override
    public long addAppAccount(int orgType, AppAccount appAccount, List<AccountMember> members) throws IAMException {
        // Needs either an org id or a creator; with neither there is nothing to attach the app
        // account to, so -1 is returned.
        if (appAccount.getZOID() == -1 && appAccount.getCreatedBy() == -1) {
            return -1;
        }
        String zaid = appAccount.getZOID() != -1 ? String.valueOf(appAccount.getZOID()) : RestProtoUtil.getZAIDFromZUID(appAccount.getCreatedBy());
        int isExposed = appAccount.isExposed();
        // An unrecognised exposed type falls back to NORMAL_ORG.
        if (AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed) == null) {
            isExposed = AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType();
        }

        int environment = AccountsConstants.Environment.getValidEnvironment(appAccount.getEnvironment());

        boolean addOrg = false;
        AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid));
        AccountsConstants.AccountType accType = AccountsConstants.AccountType.getAccountType(acc.getAccountType());

        // An existing account that is not an org gets a new org created below, and the app account
        // is posted under that org instead.
        if (accType != null && !accType.isOrg()) {
            addOrg = true;
        }

        if (zaid == null || addOrg) {
            long zoid = Util.ORGAPI.addOrg(appAccount.getOrgName(), appAccount.getScreenName(), appAccount.getCreatedBy());
            if (zoid == -1) {
                throw new IAMException(IAMException.IAMErrorCode.O101);
            }
            zaid = zoid + "";
        }

        // Refreshes the current user when it is the creator, since the org creation above may have
        // changed that user's data.
        if (IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getZUID() == appAccount.getCreatedBy()) {
            IAMUtil.setCurrentUser(Util.USERAPI.getUser(appAccount.getCreatedBy()));
        }

        int serviceType = -1;
        String appName = null;

        if (!addOrg) {
            // Org accounts and client accounts convert orgType through different lookups; an
            // unconvertible type is rejected with AA115 in both cases. Any other account type
            // leaves serviceType at -1 and appName null.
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
            // With a newly created org an unconvertible orgType is not an error; the service is
            // posted with an empty app name.
            serviceType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
            if (serviceType != -1) {
                appName = ServiceOrgUtil.getServiceNameFromOrgType(serviceType, true, true);
            }
        }

        AccountsProto.Account.AppAccount.AppAccountService.Builder accBuilder = AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setSubServiceType(orgType).setAppName(appName != null ? appName : "").setZuid(String.valueOf(appAccount.getCreatedBy())).setIsExposed(isExposed).setEnvironment(environment);
        if (members != null) {
            List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> cm = convertToMemberProto(orgType, members);
            for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember mem : cm) {
                accBuilder.addAccountMember(mem);
            }
        }
        // On a development setup the app account is named after the current service, but the
        // service entry built above keeps the looked-up name.
        if (Util.isDevelopmentSetup() && Util.getCurrentService() != null) {
            appName = Util.getCurrentService().getServiceName();
        }

        String zaaid = RestProtoUtil.POST(Accounts.getAppAccountURI(zaid), AccountsProto.Account.AppAccount.newBuilder().setAppName(appName).setScreenName(appAccount.getScreenName()).setDisplayName(appAccount.getOrgName()).setZuid(appAccount.getCreatedBy() + "").setIsExposed(isExposed).setEnvironment(environment).addAppAccountService(accBuilder).setServiceType(serviceType).build()).getResourceInstance();
        // The signup data is pushed to the queue only for a valid new top-level, non-partner
        // account whose app has that setting turned on; the setting defaults to "false".
        if (IAMUtil.isValid(zaaid) && !appAccount.getIsPartnersOrg() && appAccount.getParentZaaid() == -1 && "true".equals(AppConfiguration.getConfiguration(appName, "push.signup.data.to.crm.services", "false"))) {
            UserEmailConfirmationNotificationQueue.pushServiceCreationDataQueue(zaaid, appName, String.valueOf(appAccount.getCreatedBy()), appAccount.getOrgName());
        }
        // Clears the creator's cached tickets so the new membership is picked up.
        RedisMessageInterface.notifyUserTicketClear(appAccount.getCreatedBy() + "");
        return Long.parseLong(zaaid);
    }

    @Override
    public boolean changeAppAccountStatus(int orgType, long zaaid, int status) throws IAMException {

        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }

        // The status is set on the service for this orgType only, not on the whole app account.
        RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(appAcc.getZOID(), zaaid, appAcc.getOrgType()), AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setAccountStatus(status).build());
        return true;
    }

    public boolean closeAppAccount(int orgType, long zaaid) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        // Status 2 marks the service closed; members are removed and the parent account is checked
        // only after that update succeeds.
        boolean disabled = changeAppAccountStatus(orgType, zaaid, 2);
        if (disabled) {
            RestProtoUtil.DELETE(Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, appAcc.getOrgType()));
            checkAndCloseAppAccount(appAcc);
            try {
                deleteExternalData(orgType, zaaid);
            } catch (IAMException e) {
                // An AA121 error from deleting external data is ignored; any other error is thrown
                // to the caller, with the status change and member removal already done.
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
            AccountsProto.Account.AppAccount ap = (AccountsProto.Account.AppAccount) Accounts.getAppAccountURI(zaid, app.getZaaid()).addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table()).GET();
            // Nothing is done when the account is already closed (status 2) or has no services.
            if (ap == null || ap.getAccountStatus() == 2 || ap.getAppAccountServiceCount() <= 0) {
                return;
            }
            // Any service not yet at status 2 keeps the account open.
            for (AccountsProto.Account.AppAccount.AppAccountService s : ap.getAppAccountServiceList()) {
                if (s.getAccountStatus() == 2) {
                    continue;
                }
                return;
            }
            // The screen name gets a "_closed_" suffix plus the current time in milliseconds,
            // which keeps the screen name distinct from the account's current one.
            Accounts.getAppAccountURI(zaid, zaaid).PUT(AccountsProto.Account.AppAccount.newBuilder().setAccountStatus(2).setScreenName(app.getScreenName()+"_closed_"+System.currentTimeMillis()).build());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception when closing AppAccount and setting its screenname", e);
        }
    }

    @Override
    public boolean addMember(int orgType, long zaaid, long zuid, String zarid) throws IAMException {
        if (zuid == -1) {
            return false;
        }

        // The role is checked here as well as in the overload, so an invalid role fails before the
        // account is looked up.
        if (!ServiceOrgUtil.isValidRole(orgType, zarid)) {
            throw new IAMException(IAMException.IAMErrorCode.AA105);
        }

        List<String> zarids = new ArrayList<>();
        zarids.add(zarid);
        return addMember(orgType, zaaid, new AccountMember(String.valueOf(zuid), zarids));

    }

    @Override
    public boolean addMember(int orgType, long zaaid, AccountMember member) throws IAMException {
        if (member == null) {
            return false;
        }
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        // Members can only be added to an enabled account; a disabled one gives AA111.
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }

        AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder memberB = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder();
        memberB.setZid(String.valueOf(member.getZUID()));
        // Every role is validated before the POST, so one invalid role rejects the whole member.
        if (member.getZarids() != null) {
            for (String zarid : member.getZarids()) {
                if (!ServiceOrgUtil.isValidRole(orgType, zarid)) {
                    throw new IAMException(IAMException.IAMErrorCode.AA105);
                }
                memberB.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid));
            }
        }

        // A user type of -1 means unset and is left out of the request.
        if (member.getUserType() != -1) {
            memberB.setUserType(member.getUserType());
        }
        RestProtoUtil.POST(Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, appAcc.getOrgType()), memberB.build());
        return true;
    }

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
    
    @Override
    public List<AccountMember> _getMembers(int orgType, long zaaid, Long[] zuids) throws IAMException {
        // An empty array returns null; more than 1000 ids are rejected with U122.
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
        return updateMembersRole(orgType, zaaid, new Long[]{zuid}, zarid);
    }

    @Override
    public boolean updateMembersRole(int orgType, long zaaid, Long[] zuids, String zarid) throws IAMException {

        // Caps a batch at 500 members; _getMembers allows up to 1000.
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
            // Clears all current roles of the listed members in one call before the new role is
            // posted to each member individually; if a post fails midway, the remaining members
            // are left with no role.
            Accounts.getAccountMemberRoleURI(appAcc.getZOID(), appAcc.getZAAID(), appAcc.getOrgType(), "_@DOUBLE_SLASH@").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[]) zuids)).build().DELETE();
            for (Long zuid : zuids) {
                Accounts.getAccountMemberRoleURI(appAcc.getZOID(), appAcc.getZaaid(), appAcc.getOrgType(), zuid).POST(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
            }

            return true;
        } catch (ResourceException re) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, re);
        }
    }
    
    public boolean updateMemberRoles(int orgType,String zaaid,String zuid,String[] zarids)throws IAMException{
        AccountMember member=Util.appAccountVOAPI.getMember(orgType, IAMUtil.getLong(zaaid), IAMUtil.getLong(zuid));
        if(member==null)throw new IAMException(IAMException.IAMErrorCode.AA123);
        List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole> memberRolesList=new ArrayList<>();
        for(String zarid:zarids){
            // Roles the member already holds are skipped, so only new ones are validated and
            // posted; duplicates in zarids are posted once each.
            if(!member.getZarids().contains(zarid)){
                if (!ServiceOrgUtil.isValidRole(orgType, zarid)) {
                    throw new IAMException(IAMException.IAMErrorCode.AA105);
                }
                memberRolesList.add(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
            }
        }
        
        Accounts.AccountMemberRoleURI uri=Accounts.getAccountMemberRoleURI(member.getZaid(), zaaid, orgType, zuid);
        // Posting is skipped when nothing is new, but the delete below still runs.
        if(!memberRolesList.isEmpty()){
             RestProtoUtil.POST(uri,memberRolesList.toArray(new AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole[memberRolesList.size()]));
        }
        // Drops every role of this member that is not in zarids, so after the POST above the
        // member holds exactly the requested roles; an empty zarids array removes all roles.
        uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBERROLE.ZARID, Criteria.Comparator.NOT_IN,(Object[])zarids));
        RestProtoUtil.DELETE(uri);
        return true;
    }


}
