package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppAccountVOAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI{
    public static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIRestProtoImpl.class.getName());

    /**
     * Returns the list of AppAccount for a particular subservice type with the access to the given zuid and zarid
     */
    public List<AppAccount> getAppAccounts(int orgType,long zaid,long zuid,String zarid) throws IAMException
    {
        
        // A result of -1 means orgType has no parent org type, so the query cannot be built and
        // the call fails with AA115.
        int orgOrgType=ServiceOrgUtil.getconvertedOrgType(orgType, true);
        if(orgOrgType==-1)
        {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        Criteria appAccCri=new Criteria(Accounts.RESOURCE.APPACCOUNT.SERVICE_TYPE,orgOrgType);
        Criteria subServiceC=new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        // The sub-service criterion is applied both to the top-level query and to the
        // APPACCOUNTSERVICE sub-resource, so each returned account carries only the matching
        // service rows.
        Accounts.AppAccountURI aapUri=(Accounts.AppAccountURI)((Accounts.getAppAccountURI(zaid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(appAccCri.and(subServiceC).and(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid).and(Accounts.RESOURCE.ACCOUNTMEMBER.ZARID, zarid))).addSubResource((Accounts.RESOURCE.APPACCOUNTSERVICE.table()),subServiceC).build());
        AccountsProto.Account.AppAccount[] accounts=RestProtoUtil.GETS(aapUri);
        // Returns null, not an empty list, when the lookup yields nothing; callers must check for
        // null.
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

    @Override
    public boolean validateRunAsAppAccount(int orgType,long zaaid,long zuid) throws IAMException{
    	AccountMember member =Util.appAccountVOAPI.getMember(orgType, zaaid,zuid);
    	return member!=null && member.isActive();
    }

    @Override
    public boolean updateMemberStatus(int orgType, long zaaid, long zuid, boolean active) throws IAMException, ResourceException{
        return updateMembersStatus(orgType, zaaid, new Long[]{zuid}, active);
    }
    
    @Override
    public boolean updateMembersStatus(int orgType, long zaaid, Long[] zuids, boolean active) throws IAMException, ResourceException{
    	AppAccount appAccount = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
    	if(appAccount == null)
    	{
    		throw new IAMException(IAMException.IAMErrorCode.AA103);
    	}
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
        return deleteMembers(orgType, zaaid, new Long[]{zuid});
    }

    @Override
    public boolean deleteMembers(int orgType,long zaaid,Long[] zuids) throws IAMException, ResourceException{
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
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }
    
    public Iterator<AccountMember> getMembersIterator(int orgType,long zaaid, String zarid){
        throw new UnsupportedOperationException("VOIterator is not Supported here.");
    }

    /**
     * Uses the production environment.
     */
    public boolean setDefaultZaaid(int orgType,long zaaid,long zuid) throws IAMException{
		return setDefaultZaaid(orgType, zaaid, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
    }
    
    /**
     * Sets or clears (zaaid -1) the user's default app account for the service of orgType. The
     * environment is normalised first, and in development setups the current service's id replaces
     * the configured app id.
     */
    public boolean setDefaultZaaid(int orgType,long defaultZaaid,long zuid,int environment) throws IAMException{
        environment = AccountsConstants.Environment.getValidEnvironment(environment);
    	String zaid = Util.USERAPI.getZAIDFromZUID(String.valueOf(zuid));
        String appID = CSUtil.getServiceAppID(orgType);
		
		if(Util.isDevelopmentSetup()){
			Service serv = Util.getCurrentService();
			if(serv != null){
				appID = String.valueOf(serv.getServiceId());
			}
		}
        // The app id is checked only after the development override, so a development service can
        // supply an id that has no configured mapping.
        if(appID == null){
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        if(zaid==null){
        	throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // When the migrated flag is on and the environment is production, the default is written
        // to the service-details record as well as, further down, the per-environment preference;
        // both writes happen in one call.
        if(environment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated","false"))){
            // A zaaid of -1 means "clear the default": the stored default app account is blanked
            // rather than the record being deleted, and only if a record already exists.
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

        String key = Util.getDefaultOrgKey(environment);
        AccountsProto.Account.User.UserServiceDetails.UserServicePreference used = RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid,zuid,appID,key));
    	// Clearing (-1) deletes the preference only if one exists; when nothing is stored the
    	// method still returns true.
    	if(defaultZaaid == -1){
			if(used != null){
				return RestProtoUtil.DELETE(Accounts.getUserServicePreferenceURI(zaid,zuid,appID,key));
			}
    	}
    	else if(zaid!=null){

    	    // Both branches check the app account status and the user's membership before anything
    	    // is written, so a user cannot be given a default they do not belong to.
    	    validateAppAccountStatus(orgType,defaultZaaid);
			
			AccountMember member = Util.appAccountVOAPI.getMember(orgType,defaultZaaid,zuid);
			if(member==null){
	    	    throw new IAMException(IAMException.IAMErrorCode.AA123);
			}

			if(used != null){
			    // Returns false when the stored preference already names this zaaid, so no write
			    // is made; callers can tell "unchanged" from "updated" this way.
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
			    // With no preference yet, the parent service-details record may also be missing;
			    // in that case it is created together with the preference in one POST, otherwise
			    // only the preference is added under the existing record.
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
     * Adds a service entry for orgType under an existing app account, with optional initial
     * members. The app account must already exist for the parent org type, otherwise AA103.
     */
    public boolean addAppAccountForZaaid(int orgType, long zaaid, long createdBy, List<AccountMember> members, int isExposedToUser, int environment) throws IAMException{
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        AccountsProto.Account.AppAccount aap = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.SERVICE_TYPE, ServiceOrgUtil.getconvertedOrgType(orgType, true))).build());
        if(aap==null){
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
    	// An unknown exposed type falls back to NORMAL_ORG instead of failing.
    	AccountsConstants.OrgExposedTypes exposedType = AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposedToUser);
		if(exposedType == null){
			exposedType = AccountsConstants.OrgExposedTypes.NORMAL_ORG;
		}
		int isExposed = exposedType.getType();
        environment = AccountsConstants.Environment.getValidEnvironment(environment);
        AccountsConstants.OrgType ort = AccountsConstants.OrgType.valueOf(orgType, false, true);

      	AccountsProto.Account.AppAccount.AppAccountService.Builder appAccB = AccountsProto.Account.AppAccount.AppAccountService.newBuilder();
      	Service ser = Util.SERVICEAPI.getService(ort.getServiceName());
      	// If the service cannot be found by the org type's service name, it is looked up by the
      	// configured app id; with no app id the call fails with AA117.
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
      			// A user type of -1 means unset, so the field is left out of the member.
      			if(mem.getUserType()!=-1)
      			{
      				amb.setUserType(mem.getUserType());
      			}
      			appAccB.addAccountMember(amb.build());
      		}
      	}
        RestProtoUtil.POST(Accounts.getAppAccountServiceURI(zaid, zaaid), appAccB.build());
        return true;
    }
    /**
     * Returns one AppAccount per service entry of the app account, each built from a copy that
     * holds only that single service. Returns null when the account is missing or has no services.
     */
    public List<AppAccount> getAllAppAccountsForZaaid(int orgType, long zaaid) throws IAMException{
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        AccountsProto.Account.AppAccount aap = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.SERVICE_TYPE, ServiceOrgUtil.getconvertedOrgType(orgType, true))).build());
        if(aap==null){
            return null;
        }
        AccountsProto.Account.AppAccount appAccount = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid).getQueryString().addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table()).build());
        if(appAccount.getAppAccountServiceCount() > 0){
            List<AppAccount> appAccountList = new ArrayList<AppAccount>(appAccount.getAppAccountServiceCount());
            List<AccountsProto.Account.AppAccount.AppAccountService> appServices = appAccount.getAppAccountServiceList();
            AccountsProto.Account.AppAccount.Builder appAccB = appAccount.toBuilder();
            for(AccountsProto.Account.AppAccount.AppAccountService appService:appServices){
                // The builder is reused, so the previous service must be cleared before adding the
                // next; otherwise each item would hold every service added so far.
                appAccB.clearAppAccountService();
                appAccB.addAppAccountService(appService);
                appAccountList.add(ProtoToZliteUtil.toAppAccount(appAccB.build()));
            }
            return appAccountList;
        }
        return null;
    }

    /**
     * Uses the production environment.
     */
    public AppAccount getDefaultAppAccount(int orgType,long zuid) throws IAMException{
        return Util.appAccountVOAPI.getDefaultAppAccount(orgType, zuid, AccountsConstants.Environment.PRODUCTION.getasInt());
    }
    @Override
    public AppAccount getDefaultAppAccount(int orgType,long zuid,int environment) throws IAMException{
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
        // -1 stands for "no default stored"; both the migrated details record and the
        // per-environment preference are read into it.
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
    	if((defZaaid ==-1) || (defZaaid ==-1 )){
    	    return null;
    	}
    	AppAccount ap = Util.appAccountVOAPI.getAppAccount(orgType, defZaaid);
        // An account status of 1 is required, and the user must still be an active member;
        // otherwise no default is returned even though one is stored.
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

    /**
     * Passes a null zarid, so members are not filtered by role.
     */
    public List<AccountMember> getMembers(int orgType, long zaaid, int start, int limit) throws IAMException{
        return Util.appAccountVOAPI.getMembers(orgType,zaaid,null, start,limit);
    }

}
