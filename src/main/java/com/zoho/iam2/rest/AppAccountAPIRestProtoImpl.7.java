package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.Criteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI{

    public static final Logger LOGGER = Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());
    
    @Override
    public AccountsProto.Account.AppAccount getAppAccountDetails (int type, String zaaidstr, long zuid, String serviceName)throws IAMException{
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if(!IAMUtil.isValid(zaid))
        {
            return null;
        }

        Criteria memberCriteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid);

        // The value 1 is the active service status, the same value the other status checks in this
        // class compare against.
        Criteria appServiceCrit=new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, 1 ).and(Accounts.RESOURCE.APPACCOUNTSERVICE.APP_NAME, Criteria.Comparator.EQUALS, serviceName);
        
        AccountsProto.Account.AppAccount aas = null;
        
        // The member criteria is ANDed onto the service criteria here, so the account is returned
        // only when both match.
        Accounts.AppAccountURI appAccountURI =  (Accounts.AppAccountURI)Accounts.getAppAccountURI(zaid, zaaidstr)
                                        .getQueryString()
                                        .addSubResource(Accounts.RESOURCE.APPACCOUNTPOLICY.table())
                                        .setCriteria(appServiceCrit.and(memberCriteria))
                                        .build();
        aas = (AccountsProto.Account.AppAccount)RestProtoUtil.GET(appAccountURI);
        
        if(aas == null)
        {
            // The first GET already filters on service status 1, the service name and membership
            // of zuid, so null covers both a non-member and a suspended service.
            return null; // not member or suspend
        }
        
        Accounts.AppAccountServiceURI appAccountServURI = (Accounts.AppAccountServiceURI)Accounts.getAppAccountServiceURI(zaid, zaaidstr, type)
                                                .getQueryString()
                                                .setCriteria(memberCriteria)
                                                .addSubResource(Accounts.RESOURCE.ACCOUNTMEMBER.table())
                                                .addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table())
                                                .build();
        
        AccountsProto.Account.AppAccount.AppAccountService appAccService = (AccountsProto.Account.AppAccount.AppAccountService)RestProtoUtil.GET(appAccountServURI);
        // The service row is fetched with the member criteria, so a zero member count means this
        // user is not a member of the service; the account found above is then not returned.
        if(appAccService != null && appAccService.getAccountMemberCount() > 0)
        {
            // The proto returned by GET is not changed; a copy is built with the service attached.
            return  aas.toBuilder().addAppAccountService(appAccService).build();
        }
        return null;
    }
    @Override
    public boolean updateIsExposed(int type, long zaaid, int isExposed) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        // Any value that does not map to a known exposed type is replaced with NORMAL_ORG rather
        // than rejected.
        if(AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed) == null ) {
            isExposed = AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType();
        }
        // Success means only that the PUT returned a non-null result.
        return RestProtoUtil.PUT(
                    Accounts.getAppAccountURI(zaid, zaaid)
                    .addAttribute("aa.sync.appaccount", "true")
                    , AccountsProto.Account.AppAccount.newBuilder().setIsExposed(isExposed).build()) != null;
    }
    @Override
    public boolean deleteAppAccountLogo(int type, long zaaid) throws IAMException
    {
        String zid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        // A null zaid gives false without a call; other invalid values are still passed to DELETE,
        // unlike the isValid checks elsewhere.
        if(zid != null)
        {
            return RestProtoUtil.DELETE(Accounts.getAppAccountLogoURI(zid, zaaid));
        }
        return false;
    }
    
    @Override
    public boolean deleteAppAccountFavicon(int type, long zaaid) throws IAMException
    {
        try {
            // The favicon file name is derived from the zaaid alone, so the type argument plays no
            // part in it.
            String appAccountLogoFileName = PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid));
            return AccountsSetup.getInstance().deleteDFile(appAccountLogoFileName);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "AppAccount Favicon Deletion Failed", e);
        }
        return false;
    }

    @Override
    public boolean isAppAccountFaviconExist(int type, long zaaid) throws IAMException {
        try {
            // The file is checked only when the app account exists; an unknown zaaid gives false
            // without touching storage.
            AccountsProto.Account.AppAccount account = Util.appAccountAPI.getAppAccount(type, zaaid);
            if (account == null) {
                return false;
            }
            String fileName = PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid));
            AccountsSetup as = AccountsSetup.getInstance();
            return as.isDFileExist(fileName);
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return false;
    }
    
    public void validateAppAccountStatus(int type, String zid, long zaaid) throws IAMException
    {
        AccountsProto.Account.AppAccount appAcc = getAppAccount(type, zid, zaaid);
        validateAppAccountStatus(appAcc, zid, zaaid);
    }

    private void validateAppAccountStatus(AccountsProto.Account.AppAccount appAcc, String zid, long zaaid) throws IAMException{
        // An account with no status field set passes; only an explicit status other than 1 counts
        // as inactive.
        if (appAcc == null || (appAcc.hasAccountStatus() && appAcc.getAccountStatus() != 1 )) {
            
            // When the config key is unset it defaults to "true", so an inactive or missing app
            // account is only logged and the call returns normally; AA111 is thrown only when the
            // key is set to something other than "true".
            if ("true".equals(AccountsConfiguration.getConfiguration("activeappaccount.check.enable.log", "true"))) {
                LOGGER.log(Level.WARNING, "closed/inactive app account zaaid: " + zaaid + " zaid: " + zid);
            }
            else {
                throw new IAMException(IAMException.IAMErrorCode.AA111);
            }
            
        }
    }

    @Override
    public List<AccountsProto.Account.AppAccount> _getAppAccounts(long zaid, Long[] zaaids) throws IAMException
    {
        // More than 1000 ids are refused before any lookup, which bounds the size of the IN
        // criteria below.
        if (zaaids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        // A zaid of -1 marks an unknown org; null is returned instead of running a query.
        if(zaid == -1)
        {
            return null;
        }
        AccountsProto.Account.AppAccount[] aas = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(Accounts.getAppAccountURI(zaid)
                                                .getQueryString()
                                                .setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.ZAAID, Criteria.Comparator.IN, (Object[]) zaaids))
                                                .build());
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to or
        // remove from it.
        return aas!= null ? Arrays.asList(aas) : null;
        
    }
    
    @Override
    public List<AccountsProto.Account.AppAccount> getAllAppAccountForService(long zaid, String type, long zuid) throws IAMException {
        return getAllAppAccountsForService(type, zuid);
    }
    @Override
    public boolean validateRunAsAppAccount(long zaaid, long zuid) throws IAMException {

        AccountsProto.Account.AppAccount ap = Util.appAccountAPI.getAppAccount(-1, zaaid);
        // Only an account with status 1 can be run as; a missing or closed account is refused at
        // once.
        if (ap == null || ap.getAccountStatus() != 1) {
            return false; // Account not active or closed
        }
        List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> members = Util.appAccountAPI.getAccountMember(-1, zaaid, zuid);
        if (members == null) {
            return false;
        }

        // A single member that is active in a service that is itself active is enough to allow
        // run-as.
        for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members) {

            // The service is looked up by the name derived from the member's parent sub-service
            // type, so each membership is checked against its own service.
            AccountsProto.Account.AppAccount.AppAccountService appacc = Util.appAccountAPI.getAppAccountService(-1, zaaid, ServiceOrgUtil.getServiceNameFromOrgType(member.getParent().getSubServiceType(), true));

            // appacc is not checked for null before use.
            if (appacc.getAccountStatus() == 1 && member.getIsActive() == 1) {
                return true;
            }
        }
        
        return false;
     }
    @Override
    public AccountsProto.Account.AppAccount getAppAccount(long zaid, long zaaid) throws IAMException {

        // The zaid is passed on as text, with -1 as the type.
        return getAppAccount( -1, zaid+"", zaaid);
    }

    @Override
    public boolean isServiceAdmin(long zuid, long zaaid) throws IAMException {
        return Util.appAccountAPI.isServiceAdmin(zaaid);
    }

    @Override
    public boolean validateRunAsAppAccount(long zuid, long zaaid, long userId) throws IAMException {
        
        // The criteria is on the app account status, so an inactive app account yields no member
        // and so false.
        Criteria criteria=new Criteria(Accounts.RESOURCE.APPACCOUNT.ACCOUNT_STATUS, 1);

        AccountsProto.Account.AppAccount.AppAccountService.AccountMember
        member = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) RestProtoUtil.GET( Accounts.getAccountMemberURI(zuid, zaaid, "_@DOUBLE_SLASH@", userId).getQueryString().setCriteria(criteria).build());

        // A member must exist and have isActive equal to 1.
        return (member != null && member.getIsActive() == 1);
        
    }
    
    @Override
    public long getDefaultZaaid(long zuid, long zaaid, String serviceName) throws IAMException {
        // zuid is not used; the lookup goes by zaaid and service name only.
        return Util.appAccountAPI.getDefaultZaaid(-1, zaaid, serviceName);
    }

    @Override
    public boolean addAppAccountEmail(long zuid, long zaaid, String email) throws IAMException {
        return addAppAccountEmail(zuid, zaaid, email, null);
    }
    
    @Override
    public boolean addAppAccountEmail(long zuid, long zaaid, String email, String password) throws IAMException {
        // zuid is dropped and -1 is passed as the first argument to select the typed overload.
        return addAppAccountEmail(-1, zaaid, email, password);
    }

    @Override
    public boolean deleteAppAccountEmail(long zuid, long zaaid, String email) throws IAMException {
        // zuid is dropped; -1 is passed as the type.
        return deleteAppAccountEmail(-1, zaaid, email);
    }

    @Override
    public boolean resetAppAccountPassword(long zuid, long zaaid, String password) throws IAMException {
        // zuid is dropped; -1 is passed as the type.
        return resetAppAccountPassword(-1, zaaid, password);
    }

    @Override
    public boolean inviteUserToAppAccount(long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String returnURL, int idp) throws IAMException {
        // -1 selects the typed overload; the extra null fills its added URL argument.
        return inviteUserToAppAccount(-1, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, returnURL, null, idp);
    }

    @Override
    public boolean reInviteUserToAppAccount(long appaccountId, String emailId, String firstName, String lastName, String appName, String zaRoleId, String ipAddress, String returnURL, int idp) throws IAMException
    {
        // Same mapping as the invite above, with -1 as the type and null for the added argument.
        return reInviteUserToAppAccount(-1, appaccountId, emailId, firstName, lastName, appName, zaRoleId, ipAddress, returnURL, null, idp);
    }

    @Override
    public AccountsProto.Account.AppAccount getAppAccountInternal(long zaaid) throws IAMException {
        String zainaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

        // Both the derived zaid and the zaaid must be valid, or null is returned without a GET.
        if (IAMUtil.isValid(zainaid) && IAMUtil.isValid(zaaid))
        {
            AccountsProto.Account.AppAccount  appAccount= (AccountsProto.Account.AppAccount)RestProtoUtil.GET(Accounts.getAppAccountURI(zainaid, zaaid));
			return appAccount;
        }
        return null;
	}

    /**
     * Every element is checked against the type before being added, so one mismatched account
     * fails the whole list.
     */
    private List<AccountsProto.Account.AppAccount> checkAndConvertAsList(int type, AccountsProto.Account.AppAccount[] aas) throws IAMException {
        if (aas == null) {
            return null;
        }
        List<AccountsProto.Account.AppAccount> apacc = new ArrayList<AccountsProto.Account.AppAccount>();
        for (AccountsProto.Account.AppAccount a : aas) {
            validateAppAccountType(type, a);
            apacc.add(a);
        }
        return apacc;
    }

    @Override
    public List<AccountsProto.Account.AppAccount> _getAppAccounts( Long[] zaaid) throws IAMException {
        // The calls from here on fix the type to BCOrgType and delegate to the shared app account
        // API.
        return Util.appAccountAPI._getAppAccounts(AccountsConstants.OrgType.BCOrgType.getType(), zaaid);
    }

    @Override
    public List<AccountsProto.Account.AppAccount> _getAppAccountsCredentails( Long[] zaaid) throws IAMException {
        return Util.appAccountAPI._getAppAccountsCredentails(AccountsConstants.OrgType.BCOrgType.getType(), zaaid);
    }

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountService> _getAppAccountServices( long zaaid, String[] serviceName) throws IAMException {
        return Util.appAccountAPI._getAppAccountServices(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName);
    }

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> _getAccountMember( long zaaid, long zuid, String[] serviceName) throws IAMException {
        return Util.appAccountAPI._getAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName);
    }

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountService> _getAppAccountServices( long zaaid, long zuid, String[] serviceNames) throws IAMException {
        return Util.appAccountAPI._getAppAccountServices(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceNames);
    }

    @Override
    public boolean addAppAccountEmail(long zaaid, String email) throws IAMException {
        return Util.appAccountAPI.addAppAccountEmail(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, email);
    }

    @Override
    public boolean addAppAccountEmail(long zaaid, String email, String password) throws IAMException {
        return Util.appAccountAPI.addAppAccountEmail(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, email, password);
    }

    @Override
    public boolean deleteAppAccountEmail(long zaaid, String email) throws IAMException {
        return Util.appAccountAPI.deleteAppAccountEmail(AccountsConstants.OrgType.BCOrgType.getType(), zaaid,email);
    }

    @Override
    public boolean resetAppAccountPassword(long zaaid, String password) throws IAMException {
        return Util.appAccountAPI.resetAppAccountPassword(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, password);
    }

    @Override
    public long createAppAccount( String zaid, long zuid, String serviceName, String appOrgName, String appOrgDomain, boolean confirmAppOrgDomain, String zaroleid, int isExposedToUser) throws IAMException {

        // The type comes from the service name, and the account is always created in the
        // production environment.
        int type = CSUtil.getAppAccountTypeByServiceName(serviceName);

        return createAppAccount(type, zaid, zuid, serviceName, appOrgName, appOrgDomain, confirmAppOrgDomain, zaroleid, isExposedToUser, AccountsConstants.Environment.PRODUCTION.getasInt());
    }

    @Override
    public long createAppAccount( String zaid, long zuid, String serviceName, String appOrgName, String appOrgDomain, boolean confirmAppOrgDomain, String zaroleid) throws IAMException {
        // Without an explicit exposed value the account is created as NORMAL_ORG.
        return createAppAccount(zaid, zuid, serviceName, appOrgName, appOrgDomain, confirmAppOrgDomain, zaroleid, AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType());
    }

    @Override
    public boolean changeAppAccountStatus(long zaaid, String serviceorgName, int status) throws IAMException {
        return Util.appAccountAPI.changeAppAccountStatus(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceorgName, status);
    }

    @Override
    public boolean changeAppAccountServiceStatus(long zaaid, String serviceName, int status) throws IAMException {
        return Util.appAccountAPI.changeAppAccountServiceStatus(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, status);
    }

    @Override
    public boolean associateAppAccountToApp(long zaaid, long zuid, String serviceName, boolean confirm, String zarid) throws IAMException {
        return Util.appAccountAPI.associateAppAccountToApp(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName, confirm, zarid);
    }

    @Override
    public boolean addAccountMember(long zaaid, long zuid, String serviceName, String zarid)
            throws IAMException {
        return Util.appAccountAPI.addAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName, zarid);
    }

    @Override
    public boolean changeAccountMemberStatus(long zaaid, long zuid, String serviceName, int status) throws IAMException {
        return Util.appAccountAPI.changeAccountMemberStatus(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName, status);
    }

    @Override
    public boolean changeAccountMemberRole(long zaaid, long zuid, String serviceName, String roleName)
            throws IAMException {
        return Util.appAccountAPI.changeAccountMemberRole(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName, roleName);
    }

    @Override
    public boolean changeOrgUserRole(long zaaid, long zuid, String orgRoleName) throws IAMException {
        return Util.appAccountAPI.changeOrgUserRole(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid,orgRoleName);
    }

    @Override
    public boolean changeAccountMemberType(long zaaid, String serviceName, long zuid, int accMemberStatus)
            throws IAMException {
        return Util.appAccountAPI.changeAccountMemberType(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, zuid, accMemberStatus);
    }

    @Override
    public boolean changeAccountMembersType(long zaaid, String serviceName, Long[] zuids,
            int accMemberStatus) throws IAMException {
        return Util.appAccountAPI.changeAccountMembersType(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, zuids, accMemberStatus);
    }

    @Override
    public boolean addAccountMember(long zaaid, String serviceName, AccountsProto.Account.AppAccount.AppAccountService.AccountMember accMember) throws IAMException {
        return Util.appAccountAPI.addAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, accMember);
    }

    @Override
    public boolean addAccountMember(long zaaid, String serviceName, AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accountMember)
            throws IAMException {
        return Util.appAccountAPI.addAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName,  accountMember);
    }

    @Override
    public boolean inviteUserToAppAccount(long zaaid, String emailID, String firstName, String lastName, String appName, String appAccRoleName, String ipAddress, String acceptURL, String rejectURL, int idp)
            throws IAMException {
      return Util.appAccountAPI.inviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, emailID, firstName, lastName, appName, appAccRoleName, ipAddress, acceptURL,rejectURL, idp);
    }

    @Override
    public boolean inviteUserToAppAccount(long zaaid, String emailID, String firstName, String lastName, String appName, String appAccRoleName, String ipAddress, String acceptURL, String rejectURL, int idp,
            int userOrgRoleForInvitation) throws IAMException {
        return Util.appAccountAPI.inviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, emailID, firstName, lastName, appName, appAccRoleName, ipAddress, acceptURL,rejectURL, idp, userOrgRoleForInvitation);
    }

    @Override
    public void inviteUserToAppAccount(long zaaid, String[] emailIds, String appName, String appAccRoleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException {
        Util.appAccountAPI.inviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, emailIds, appName, appAccRoleName, ipAddress, acceptURL,rejectURL, idp);
    }

    @Override
    public void inviteUserToAppAccount(long zaaid, List<UserLite> userLites, String appName, String appAccRoleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException {
        Util.appAccountAPI.inviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, userLites, appName, appAccRoleName, ipAddress, acceptURL,rejectURL, idp);
    }

    @Override
    public boolean reInviteUserToAppAccount(long zaaid, String emailID, String firstName, String lastName, String appName, String appRoleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException
    {
        return Util.appAccountAPI.reInviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, emailID, firstName, lastName, appName, appRoleName, ipAddress, acceptURL, rejectURL, idp);
    }

    @Override
    public boolean removeAccountMember(long zaaid, long zuid, String serviceName)
            throws IAMException {
        return Util.appAccountAPI.removeAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName);
    }

	@Override
	public Iterator<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMemberIterator(long zaaid, String serviceName, int optionalAccountMemberStatus) throws IAMException {
		// The iterator form is not offered by this class; every call throws.
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> _getAccountMembers( long zaaid, String serviceName, Long[] zuids)
            throws IAMException {
        return Util.appAccountAPI._getAccountMembers(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, zuids);
    }

}
