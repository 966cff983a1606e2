package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.OrgType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AccountConfiguration;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountFinancialSettings;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountPreference;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration;
import com.zoho.accounts.AccountsProto.Account.Invitation.InvitationDetails;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI 
{
    public static final Logger LOGGER = Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());

    @Override
    public boolean updateAppAccountFinancialSettings(int type, long zaaid, AccountsProto.Account.AppAccount.AppAccountFinancialSettings settings) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        // The role check runs only on updates. The matching getters skip it.
        validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "updateOrgFinancialSettings", false);
        RestProtoUtil.POSTonPUT(Accounts.getAppAccountFinancialSettingsURI(zaid, zaaid), settings);
            
        return true;
    }

    @Override
    public boolean updateAppAccountPreference(int type, long zaaid, AccountsProto.Account.AppAccount.AppAccountPreference preference) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "updateOrgPreference", false);
        RestProtoUtil.POSTonPUT(Accounts.getAppAccountPreferenceURI(zaid, zaaid), preference);
            
        return true;
    }
    
    @Override
    public AppAccountFinancialSettings getAppAccountFinancialSettings(int type, long zaaid) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        return (AppAccountFinancialSettings) RestProtoUtil.GET(Accounts.getAppAccountFinancialSettingsURI(zaid, zaaid));
    }

    @Override
    public AppAccountPreference getAppAccountPreference(int type, long zaaid) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        // Returns null for an unresolvable zaaid, whereas the financial-settings getter throws
        // AA103.
        if(!IAMUtil.isValid(zaid))
        {
            return null;
        }
        
        return (AppAccountPreference) RestProtoUtil.GET(Accounts.getAppAccountPreferenceURI(zaid, zaaid));
    }
    
    /**
     * Updating the role and role name details for the invited user.
     * 
     * @param zaaid     the unique id of the appAccount.
     * @param emailID    email-id of the invited user.
     * @param appName    name of the application or service.
     * @param appAccountRoleName    name of the app account role of the invited user.
     * @param orgRole    org role of the invited user.
     * @return    returns boolean value, if the details changes returns true.
     * @throws IAMException    if the given zaaid is invalid.
     */
    @Override
    public boolean updateInvitedRoleDetails(int type, long zaaid, String emailID, String appName, String appAccountRoleName, int orgRole) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        // Only null is rejected here, unlike the `isValid` check used elsewhere in this class.
        if(zaid == null)
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        this.validateAppAccountStatus(type, zaid, zaaid);
        
        // Narrowed to this zaaid and app name. The result is used without a null check, so an
        // invitation must exist.
        InvitationDetails invDet = (InvitationDetails) RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid, emailID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid).and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME, appName)).build());
        
        boolean isChanged = false;
        // The builder carries only the fields that differ, so the PUT sends a partial update.
        InvitationDetails.Builder invDetails = InvitationDetails.newBuilder();
        
        // if org role has changed
        if(orgRole != invDet.getOrgRole())
        {
            isChanged = true;
            invDetails.setOrgRole(orgRole);
        }

        // if app account role has changed
        if(appAccountRoleName != null && invDet.hasRoleName() && !invDet.getRoleName().equalsIgnoreCase(appAccountRoleName))
        {
            isChanged = true;
            invDetails.setRoleName(appAccountRoleName);
        }
        if(isChanged)
        {
            // Returns true only when a changed field was sent and the PUT returned a result.
            return RestProtoUtil.PUT(Accounts.getInvitationDetailsURI(zaid, emailID, invDet.getAppaccountInvitationId()), invDetails.build())!=null;
        }
        return false;
        
    }
    
    /*
     *Adds the app account to the auto-provision sync configuration of the given org or app account and optionally syncs its existing users as account members
     */
    @Override
    public boolean syncUserToAccountMember(int type, long zaaid, long zid, int zidType, String serviceName, String zidAppAccountServiceName, boolean syncUsersInitailly) throws IAMException
    {
        // The zaid is resolved through the app account API rather than from the zaaid string, and
        // is used as a long in the comparisons below.
        long zaid = Util.appAccountAPI.getZaid(type, zaaid);
        this.validateAppAccountStatus(type, String.valueOf(zaid), zaaid);
        URI uri = null;
        Message message = null;
        URI usersUri = null;
                        
        // With zidType 34 the source is the org itself, so `zid` must equal this app account's
        // zaid. Otherwise it is rejected with O121.
        if(zidType == 34)
        {
            if(zaid != zid)
            {
                throw new IAMException(IAMErrorCode.O121);    //No I18N
            }

            AccountConfiguration conf = (AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid, "auto_provision_id"));
            String oldValue = (conf != null) ? conf.getConfigValue() : null;
            // Merges this app account and service into any existing sync value. A missing
            // configuration is passed as null, so the first entry starts from nothing.
            String polVal = CSUtil.getAddedSyncConfiguration(oldValue, String.valueOf(zaaid), serviceName, true);

            uri = Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id");
            message = AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(polVal).build();
            usersUri = Accounts.getUserURI(zaid);
        }
        
        else if(OrgType.isAppAccountType(zidType))
        {
            long zaidZid = Util.appAccountAPI.getZaid(type, zid);
            // A source app account must belong to the same zaid as the target app account,
            // otherwise AA111.
            if(zaid != zaidZid)
            {
                throw new IAMException(IAMErrorCode.AA111);    //No I18N
            }

            // An unknown `zidAppAccountServiceName` maps to the INTERNAL org type. The same
            // fallback is repeated in the write URI and the service lookup below, so all three
            // must change together.
            AppAccountConfiguration conf = (AppAccountConfiguration) RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid, zid, (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType() : AccountsConstants.OrgType.INTERNAL.getType(), "auto_provision_id"));
            String oldValue = (conf != null) ? conf.getConfigValue() : null;
            String polVal = CSUtil.getAddedSyncConfiguration(oldValue, String.valueOf(zaaid), serviceName, true);
            
            uri = Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), String.valueOf(zid), ((AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType() : OrgType.INTERNAL.getType()), "auto_provision_id");
            message = AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(polVal).build();
            
            AppAccountService dAppAcc = (AppAccountService) RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid, zid, (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? ((AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType()) : OrgType.INTERNAL.getType()));
            if(dAppAcc != null)
            {
                // Members come from the source app account's sub-service type, including their
                // role sub-resource.
                usersUri = Accounts.getAccountMemberURI(zaid, zid, dAppAcc.getSubServiceType()).addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table());
            }
            else
            {
                LOGGER.log(Level.WARNING, "Source AppAccount is Not available");
            }
        }
        
        // Stays null when zidType matches neither branch. Then no configuration is written and the
        // method still returns true.
        if(uri != null && message != null)
        {
            RestProtoUtil.POSTonPUT(uri, message);
        }
        
        if(syncUsersInitailly)
        {
            AppAccountService aps = (AppAccountService) RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid, zaaid, type));
            // usersUri stays null when the source org or app account could not be resolved
            if(aps != null && usersUri != null)
            {
                Message[] users = RestProtoUtil.GETS(usersUri);
                syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), serviceName, zidAppAccountServiceName, zidType);

                // Only the first page comes from GETS. The rest are pulled with `next()` until
                // `hasNext()` is false, and each page is synced as it arrives. A failure on a
                // later page stops the loop after the earlier pages were already added.
                while(usersUri.hasNext())
                {
                    try
                    {
                        users = usersUri.next();
                        syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), serviceName, zidAppAccountServiceName, zidType);
                    }
                    catch(ResourceException e)
                    {
                        LOGGER.log(Level.WARNING, "Exception while syncing users", e);
                        // Converts the resource error into an IAMException carrying the same error
                        // code. The auto-provision configuration written above stays in place.
                        throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorCodeObj().getDescription());
                    }
                }
            }
        }
        
        return true;
    }
    
    private static boolean syncUserAsMembers(Message[] users, String zaid, String zaaid, String serviceName, String zidAppAccountServiceName, int zidType) throws IAMException
    {
        try
        {
            // Looks up the target app account by the org type mapped from `serviceName`, falling
            // back to INTERNAL, not by the caller's `type`. Returns false when that lookup finds
            // nothing.
            AppAccountService aps = Accounts.getAppAccountServiceURI(zaid, zaaid, (AccountsConstants.OrgType.getAppAccountOrgType(serviceName) != null) ? ((AccountsConstants.OrgType.getAppAccountOrgType(serviceName)).getType()) : OrgType.INTERNAL.getType()).GET();
            if(aps == null)
            {
                return false;
            }
            if(zidType == 34){
                // The array cast must match what `usersUri` returned. With zidType 34 these are
                // User records from the org user URI, otherwise AccountMember records.
                CSUtil.addUserToAccountMember(zaid, zaaid, aps.getAppName(), (AccountsProto.Account.User[]) users);
             }else if(OrgType.isAppAccountType(zidType)){
                    CSUtil.addAccountMemberToAccountMember(zaid, zaaid, aps.getAppName(), (AppAccountService.AccountMember[]) users);
             }
            return true;
        }
        catch(ResourceException e)
        {
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        }
    }
    
    
    /*
     *Removes the app account from the auto-provision sync configuration of the given org or app account
     */
    @Override
    public boolean removeAccountMemberSync(int type, long zaaid, long zid, int zidType, String serviceName, String zidAppAccountServiceName) throws IAMException
    {
        long zaid = Util.appAccountAPI.getZaid(type, zaaid);
        this.validateAppAccountStatus(type, String.valueOf(zaid), zaaid);
        URI uri = null;
        String newpolVal = null;
        Message message = null;
        
        if(zidType == 34)
        {
            if(zaid != zid)
            {
                throw new IAMException(IAMErrorCode.O121);    //No I18N
            }

            AccountConfiguration conf = (AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid, "auto_provision_id"));
            if(conf != null)
            {
                newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(), String.valueOf(zaaid), serviceName, true);

                uri = Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id");
                message = AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
            }
        }

        else if(OrgType.isAppAccountType(zidType))
        {
            long zaidZid = Util.appAccountAPI.getZaid(type, zid);
            if(zaid != zaidZid)
            {
                throw new IAMException(IAMErrorCode.AA111);    //No I18N
            }

            AppAccountConfiguration conf = (AppAccountConfiguration) RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid, zid, (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType() : AccountsConstants.OrgType.INTERNAL.getType(), "auto_provision_id"));
            if(conf != null)
            {
                newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(), String.valueOf(zaaid), serviceName, true);

                uri = Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), String.valueOf(zid), ((AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType() : OrgType.INTERNAL.getType()), "auto_provision_id");
                message = AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
            }
        }
        
        // `newpolVal` stays null when the configuration is absent or does not refer to this app
        // account. That case falls through to AA114.
        if(uri != null && newpolVal != null)
        {
            // An empty result means no sync entries remain. The configuration is deleted rather
            // than stored with an empty value.
            if(!newpolVal.isEmpty())
            {
                RestProtoUtil.POSTonPUT(uri, message);
            }
            else
            {
                RestProtoUtil.DELETE(uri);
            }
            // Returns false even when the configuration was updated or deleted. Failure is
            // signalled only by the AA114 exception.
            return false;
        }

        throw new IAMException(IAMErrorCode.AA114);
    }
    
    /*
     *Removes the app account from the auto-provision sync configurations of its org and of every app account in it
     */
    @Override
    public void removeAllAccountMemberSync(int type, long zaaid, String serviceName) throws IAMException
    {
        long zaid = Util.appAccountAPI.getZaid(type, zaaid);
        boolean isOrgSyncRemoved = false;
        boolean isAppAccSyncRemoved = false;
        AccountConfiguration orgConf = (AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid, "auto_provision_id"));
        if(orgConf != null)
        {
            String newpolVal = CSUtil.getRemovedSyncConfiguration(orgConf.getConfigValue(), String.valueOf(zaaid), serviceName, true);

            if(newpolVal != null)
            {
                isOrgSyncRemoved = true;
                // When the last entry is removed, the org configuration is deleted instead of
                // being saved empty.
                if(!newpolVal.isEmpty())
                {
                    RestProtoUtil.POSTonPUT(Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id"), AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
                }
                else
                {
                    RestProtoUtil.DELETE(Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id"));
                }
            }
        }
        
        // The same placeholder is passed for the app account id and the sub-service type. This
        // makes the GETS cover the `auto_provision_id` configuration of every app account under
        // this zaid. Each result's parent supplies the id and sub-service type used to write it
        // back.
        AppAccountConfiguration[] appConfs = (AppAccountConfiguration[]) RestProtoUtil.GETS(Accounts.getAppAccountConfigurationURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", "auto_provision_id"));
        if(appConfs != null)
        {
            for(AppAccountConfiguration appConf : appConfs)
            {
                // A null result means this configuration did not reference the app account, so
                // nothing is written for it.
                String newpolVal = CSUtil.getRemovedSyncConfiguration(appConf.getConfigValue(), String.valueOf(zaaid), serviceName, true);

                if(newpolVal != null)
                {
                    isAppAccSyncRemoved = true;
                    if(!newpolVal.isEmpty())
                    {
                        RestProtoUtil.POSTonPUT(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), appConf.getParent().getZaaid(), appConf.getParent().getSubServiceType(), "auto_provision_id"), AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
                    }
                    else
                    {
                        RestProtoUtil.DELETE(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), appConf.getParent().getZaaid(), appConf.getParent().getSubServiceType(), "auto_provision_id"));
                    }
                }
            }
        }
        
        // Throws AA114 only when neither the org configuration nor any app account configuration
        // contained this app account. Changes already written to other configurations are not
        // rolled back.
        if(isAppAccSyncRemoved || isOrgSyncRemoved)
        {}
        else
        {
            throw new IAMException(IAMErrorCode.AA114);
        }
        
    }
        
    /**
     * Add an Application/service configuration for the app account.
     *
     * @param zaaid - the unique id of the app account.
     * @param configName - Name of the configuration.
     * @param configValue - Value of the configuration.
     * @return returns boolean value, if the configuration is added returns true.
     * @throws IAMException if the given zaaid is invalid.
     */
    @Override
    public boolean addAppAccountConfiguration(int type, long zaaid, String serviceName, String configName, String configValue) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        this.validateAppAccountStatus(type, zaid, zaaid);
            
        AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.Builder appConfig = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName(configName).setConfigValue(configValue);
        // POSTonPUT writes the configuration whether or not it already exists. The update method
        // below uses PUT instead.
        return RestProtoUtil.POSTonPUT(Accounts.getAppAccountConfigurationURI(zaid, zaaid, type, configName),appConfig.build())!=null;
    }

    /**
     * Update an Application/service configuration for the app account.
     *
     * @param zaaid - the unique id of the app account.
     * @param configName - Name of the configuration.
     * @param configValue - update the new value of the configuration.
     * @return returns boolean value, if the configuration is updated returns true.
     * @throws IAMException if the given zaaid is invalid.
     */
    @Override
    public boolean updateAppAccountConfiguration(int type, long zaaid, String serviceName, String configName, String configValue) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        this.validateAppAccountStatus(type, zaid, zaaid);
            
        AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.Builder appConfig = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName(configName).setConfigValue(configValue);
        return RestProtoUtil.PUT(Accounts.getAppAccountConfigurationURI(zaid, zaaid, type, configName),appConfig.build())!=null;
    }
    
    /**
     * Remove an Application/service configuration for the app account.
     *
     * @param zaaid - the unique id of the app account.
     * @param configName - name of the configuration.
     * @return returns boolean value, if the configuration is removed returns true.
     * @throws IAMException if the given zaaid is invalid.
     */
    @Override
    public boolean deleteAppAccountConfiguration(int type, long zaaid, String serviceName, String configName) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        this.validateAppAccountStatus(type, zaid, zaaid);
        
        return RestProtoUtil.DELETE(Accounts.getAppAccountConfigurationURI(zaid, zaaid, type, configName));
    }
            
    /**
     * Get an Application/service configuration for the app account.
     *
     * @param zaaid - the unique id of the app account.
     * @param configName name of the configuration.
     * @return returns the configuration, null if the given zaaid is invalid.
     * @throws IAMException if the configuration could not be fetched.
     */
    @Override
    public AppAccountService.AppAccountConfiguration getAppAccountConfiguration(int type, long zaaid, String serviceName, String configName) throws IAMException 
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        if(!IAMUtil.isValid(zaid))
        {
            // An unresolvable zaaid gives null rather than an exception, so callers must
            // null-check.
            return null;
        }
        
        return (AppAccountService.AppAccountConfiguration) RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid, zaaid, type, configName));
    }
}
