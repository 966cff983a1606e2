/*
 * Keeps app-account service entries in step with app-account rows, in both directions, from
 * handler callbacks that each receive a HandlerInfo holding the changed row, its data object and
 * the request URI. When an app account is added, its fields are copied, with defaults filled in,
 * into a new service row and a matching protobuf, and the extended DB functions are run on a clone
 * of the data object. When an app account is updated, a service entry is POSTed if none exists for
 * its service type. Parent and directory links are copied from app account to service entry, or
 * back, with GET and PUT calls. Those PUTs carry ATTR_SYNC_PARENTAPPACCOUNT set to "true", and
 * both link-sync methods check that attribute first and return when it is set. The isExposed,
 * environment and zuid syncs do nothing unless the URI carries ATTR_SYNC_APPACCOUNT set to "true".
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.data.AccountsDataObject;
import com.zoho.resource.URI;
import com.zoho.resource.internal.ExtendedDBFunctionsHandler;
import com.zoho.resource.internal.HandlerInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sync the changes made in {@link Accounts.RESOURCE.APPACCOUNT} table to {@link Accounts.RESOURCE.APPACCOUNTSERVICE} table. 
 */
public class AppAccountSyncHandler {

    private static final Logger LOGGER = Logger.getLogger(AppAccountSyncHandler.class.getName());

    /**
     * When this URI attribute is "true", both syncAssociated methods return at once; each of them
     * sets it on its own PUT.
     */
    public static final String ATTR_SYNC_PARENTAPPACCOUNT = "aa.sync.parentappaccount";
    /**
     * Gate for syncIsExposed, syncEnvironment and syncZuid: they copy their field only when the
     * URI carries this attribute with the value "true".
     */
    public static final String ATTR_SYNC_APPACCOUNT = "aa.sync.appaccount";
    
    /**
     * Builds a service entry only when the handler's data object has no APPACCOUNTSERVICE row yet,
     * so an add that already brings its own service row is left untouched; the app-account row is
     * returned as it came in.
     */
    public static Row syncAddAppAccountToAppAccService(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(row);
        Row accountServiceRow = handlerInfo.getDataObject().getRow(Accounts.RESOURCE.APPACCOUNTSERVICE.sqlname());
        if(aa != null && accountServiceRow == null) {
            applyAppAccountServiveHandlerForSyncAppAccount(aa, handlerInfo); 
        }
        return aa.getRow();
    }

    /**
     * This method will be called whenever data is modified in APPACCOUNTS table using URI. This method is to sync the change to APPACCOUNT_SERVICES table
     * @param handlerInfo
     */
    public static void syncUpdateAppAccountToAppAccService(HandlerInfo handlerInfo) {
        // Any exception here is logged at INFO and swallowed, so a failed sync never fails the
        // app-account update that triggered it.
        try {
            Row row = handlerInfo.getRow();
            AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(row);
            AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(handlerInfo.getDataObject().getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));

            // The entry is looked up by zaid, zaaid and service type; null means the app account
            // has no service entry for its current type.
            com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService aps = Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid(), aa.getServiceType()).GET();
            // Creates the entry only when it is missing, the handler has a URI, and that URI lacks
            // the "x-appaccount-type-missmatch" attribute.
            if(aps == null && handlerInfo.getURI() != null && !handlerInfo.getURI().hasAttribute("x-appaccount-type-missmatch"))
            {
                com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder build = copyAppAccountTOAppAccountService(aa);
                // POSTs to the URI keyed only by zaid and zaaid; the service type reaches the new
                // entry through subServiceType, set in copyAppAccountTOAppAccountService.
                Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid()).POST(build.build());
                
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "excepttion while syncing account member", ex);
        }
    }

    /**
     * Builds only the protobuf, with no data-object row, and applies the same defaults as
     * applyAppAccountServiveHandlerForSyncAppAccount. Unlike that method, it skips a directory
     * zaaid of "-1" and does not validate the service type.
     */
    private static com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder copyAppAccountTOAppAccountService(AccountsDataObject.IAMAppAccount aa) {
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder appaccountServiceBuilder = com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.newBuilder();
        appaccountServiceBuilder.setAppName(aa.getAppName());
        if (aa.getResourceHierarchyId() != null) {
            appaccountServiceBuilder.setResourceHierarchyId(aa.getResourceHierarchyId());
        }
        if (aa.getRoleHierarchyId() != null) {
            appaccountServiceBuilder.setRoleHierarchyId(aa.getRoleHierarchyId());
        }
        if (aa.getDescription() != null) {
            appaccountServiceBuilder.setDescription(aa.getDescription());
        }
        if (aa.getAccountStatus() != null) {
            appaccountServiceBuilder.setAccountStatus(aa.getAccountStatus());
        } else {
            // A null status becomes 1.
            appaccountServiceBuilder.setAccountStatus(1);
        }
        // Parent type and parent zaaid are copied together or not at all. Both are skipped when
        // the type is invalid, 0 or -1, or when the zaaid is invalid.
        if (IAMUtil.isValid(aa.getParentOrgType()) && isNotDefault(aa.getParentOrgType()) && IAMUtil.isValid(aa.getParentZaaid())) {
            appaccountServiceBuilder.setParentOrgType(aa.getParentOrgType());
            appaccountServiceBuilder.setParentZaaid(aa.getParentZaaid());
        }
        if (IAMUtil.isValid(aa.getDirectoryZaaid()) && !"-1".equalsIgnoreCase(aa.getDirectoryZaaid())) {
      	  appaccountServiceBuilder.setDirectoryZaaid(aa.getDirectoryZaaid());
        }
        // An isExposed value that is invalid, 0 or -1 falls back to NORMAL_ORG.
        if (IAMUtil.isValid(aa.getIsExposed()) && isNotDefault(aa.getIsExposed())) {
            appaccountServiceBuilder.setIsExposed(aa.getIsExposed());
        } else {
            appaccountServiceBuilder.setIsExposed(AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType());
        }
        // An environment that is invalid, 0 or -1 falls back to PRODUCTION.
        if (IAMUtil.isValid(aa.getEnvironment()) && isNotDefault(aa.getEnvironment())) {
            appaccountServiceBuilder.setEnvironment(aa.getEnvironment());
        } else {
            appaccountServiceBuilder.setEnvironment(AccountsConstants.Environment.PRODUCTION.getasInt());
        }
        appaccountServiceBuilder.setSubServiceType(aa.getServiceType());
        return appaccountServiceBuilder;
    }
    
    /**
     * Fills two parallel copies with the same values: an IAMAppAccountService row, which is added
     * to the data object, and a protobuf builder, which is passed to the extended DB functions. A
     * new field must be set on both. Throws AA119 when the service type is not allowed for the
     * account's type.
     */
    public static void applyAppAccountServiveHandlerForSyncAppAccount(AccountsDataObject.IAMAppAccount aa, HandlerInfo handlerInfo) throws Exception {
        AccountsDataObject.IAMAppAccountService accountService = new AccountsDataObject.IAMAppAccountService();
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder appaccountServiceBuilder = com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.newBuilder();
        
        accountService.setAppName(aa.getAppName());
        appaccountServiceBuilder.setAppName(aa.getAppName());
        if (aa.getResourceHierarchyId() != null) {
        	accountService.setResourceHierarchyId(aa.getResourceHierarchyId());
            appaccountServiceBuilder.setResourceHierarchyId(aa.getResourceHierarchyId());
        }
        if (aa.getRoleHierarchyId() != null) {
        	accountService.setRoleHierarchyId(aa.getRoleHierarchyId());
            appaccountServiceBuilder.setRoleHierarchyId(aa.getRoleHierarchyId());
        }
        if(aa.getDescription() != null){
        	accountService.setDescription(aa.getDescription());
            appaccountServiceBuilder.setDescription(aa.getDescription());
        }
        if(aa.getAccountStatus() != null){
        	accountService.setAccountStatus(aa.getAccountStatus());
            appaccountServiceBuilder.setAccountStatus(aa.getAccountStatus());
        }
        else {
        	accountService.setAccountStatus(1);
            appaccountServiceBuilder.setAccountStatus(1);
        }
        if (IAMUtil.isValid(aa.getParentOrgType()) && isNotDefault(aa.getParentOrgType()) && IAMUtil.isValid(aa.getParentZaaid())) {
        	accountService.setParentOrgType(aa.getParentOrgType());
            appaccountServiceBuilder.setParentOrgType(aa.getParentOrgType());
        	accountService.setParentZaaid(aa.getParentZaaid());
            appaccountServiceBuilder.setParentZaaid(aa.getParentZaaid());
        } 
        // The directory zaaid is copied whenever IAMUtil.isValid accepts it, with no "-1" check
        // here.
        if(IAMUtil.isValid(aa.getDirectoryZaaid())) {
        	accountService.setDirectoryZaaid(aa.getDirectoryZaaid());
            appaccountServiceBuilder.setDirectoryZaaid(aa.getDirectoryZaaid());
        }
        if (IAMUtil.isValid(aa.getIsExposed()) && isNotDefault(aa.getIsExposed())) {
        	accountService.setIsExposed(aa.getIsExposed());
            appaccountServiceBuilder.setIsExposed(aa.getIsExposed());
        } else {
            accountService.setIsExposed(AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType());
            appaccountServiceBuilder.setIsExposed(AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType());
        }
        if (IAMUtil.isValid(aa.getEnvironment()) && isNotDefault(aa.getEnvironment())) {
        	accountService.setEnvironment(aa.getEnvironment());
            appaccountServiceBuilder.setEnvironment(aa.getEnvironment());
        } else {
            accountService.setEnvironment(AccountsConstants.Environment.PRODUCTION.getasInt());
            appaccountServiceBuilder.setEnvironment(AccountsConstants.Environment.PRODUCTION.getasInt());
        }
        
        AccountsDataObject.IAMAccount acc = new AccountsDataObject.IAMAccount(handlerInfo.getDataObject().getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
        // CLIENT accounts (compared ignoring case) are checked against the client-portal list of
        // app-account types, and all other accounts against the general list; both branches then
        // set the same subServiceType.
        if (acc.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name())) {
            if (!com.zoho.accounts.internal.util.CSUtil.isValidAppAccountTypeForClientPortal(aa.getServiceType())) {
                throw new IAMException(IAMException.IAMErrorCode.AA119);
            }
            accountService.setSubServiceType(aa.getServiceType());
            appaccountServiceBuilder.setSubServiceType(aa.getServiceType());
        } else {
            if (!com.zoho.accounts.internal.util.CSUtil.isValidAppAccountType(aa.getServiceType())) {
                throw new IAMException(IAMException.IAMErrorCode.AA119);
            }
            accountService.setSubServiceType(aa.getServiceType());
            appaccountServiceBuilder.setSubServiceType(aa.getServiceType());
        }
        
        
        // The service row is added to a clone of the handler's data object rather than to that
        // object directly.
        WritableDataObject orgdO = (WritableDataObject)handlerInfo.getDataObject().clone();
        AccountsDataObject dowrab = new AccountsDataObject(orgdO);
        // Links the new service row to its app account by copying APP_ACCOUNT_AUTO_ID from the
        // APPACCOUNT row, which must be present in the data object.
        accountService.getRow().set("APP_ACCOUNT_AUTO_ID", orgdO.getRow(Accounts.RESOURCE.APPACCOUNT.sqlname()).get("APP_ACCOUNT_AUTO_ID"));
        dowrab.addRow(accountService.getRow());
        // Hands over the handler's operation type and URI together with the new row, the cloned
        // data object and the built protobuf.
        ExtendedDBFunctionsHandler.applyExtendedDBFunctions(handlerInfo.getOperationType(), handlerInfo.getURI(), accountService.getRow(), dowrab, appaccountServiceBuilder.build());
    
    }

    /**
     * Method carried out to sync any changes done in the parent org and update the parent org aa details to the current org
     * @param handlerInfo
     * @throws Exception
     */
    public static void syncParentAppAccounttoService(HandlerInfo handlerInfo)
    throws Exception {
        // false selects the parent link (parent type and parent zaaid).
        syncAssociatedParentAppAccounttoService(handlerInfo, false);
    }
    
    public static void syncDirectoryAppAccounttoService(HandlerInfo handlerInfo)
    throws Exception {
        // true selects the directory zaaid.
        syncAssociatedParentAppAccounttoService(handlerInfo, true);
    }
    
    /**
     * Copies a changed parent or directory link from the app-account row to its service entry for
     * the same service type.
     */
    public static void syncAssociatedParentAppAccounttoService(HandlerInfo handlerInfo, boolean isDirectory)
    throws Exception {
        Row row = handlerInfo.getRow();
        URI uri = handlerInfo.getURI();
        if("true".equals(uri.getAttribute(ATTR_SYNC_PARENTAPPACCOUNT))) {
            return;
        }
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder aasbr = null;
        AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(row);
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(handlerInfo.getDataObject().getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
        // GET may return no service entry, in which case there is nothing to sync.
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService aas = Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid(), aa.getServiceType()).GET();
        // With no service entry for this type there is nothing to update.
        if(aas == null) {
            return;
        }
        // Starts from the stored entry, so every field the PUT sends keeps its stored value unless
        // it is changed below.
        aasbr = com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.newBuilder().mergeFrom(aas);
        
        if(isDirectory) {
            // Updates only when the app account has a directory zaaid that differs from the stored
            // one, ignoring case; for example "ABC" against "abc" counts as equal and is left
            // alone.
            if(aa.getDirectoryZaaid() != null && !aa.getDirectoryZaaid().equalsIgnoreCase(aas.getDirectoryZaaid())) {
                aasbr.setDirectoryZaaid(aa.getDirectoryZaaid());
            }
        }
        else {
            // When the parent zaaid differs, the parent type is copied along with it, keeping the
            // pair consistent.
            if(aa.getParentZaaid() != null && !aa.getParentZaaid().equalsIgnoreCase(aas.getParentZaaid())) {
                aasbr.setParentOrgType(aa.getParentOrgType());
                aasbr.setParentZaaid(aa.getParentZaaid());
            }
        }
        // The PUT runs even when nothing changed. It targets the stored entry's subServiceType and
        // carries the marker that makes the other-direction sync return early.
        Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid(), aas.getSubServiceType()).addAttribute(ATTR_SYNC_PARENTAPPACCOUNT, "true").PUT(aasbr.build());
    }

    /**
     * Overwrites the stored entry's isExposed with the app account's raw value, with none of the
     * NORMAL_ORG defaulting used when an entry is created.
     */
    public static void syncIsExposed(HandlerInfo handlerInfo) throws Exception {
        URI uri = handlerInfo.getURI();
        if(!"true".equals(uri.getAttribute(ATTR_SYNC_APPACCOUNT))) {
            return;
        }
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(row);
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(handlerInfo.getDataObject().getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService aas = Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid(), aa.getServiceType()).GET();
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder aasbr = com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.newBuilder().mergeFrom(aas);
        aasbr.setIsExposed(aa.getIsExposed());
        Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid(), aa.getServiceType()).PUT(aasbr.build());
    }
    
    /**
     * Same flow as syncIsExposed, but copies the environment, again with no fallback to
     * PRODUCTION.
     */
    public static void syncEnvironment(HandlerInfo handlerInfo) throws Exception {
        URI uri = handlerInfo.getURI();
        if(!"true".equals(uri.getAttribute(ATTR_SYNC_APPACCOUNT))) {
            return;
        }
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(row);
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(handlerInfo.getDataObject().getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService aas = Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid(), aa.getServiceType()).GET();
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder aasbr = com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.newBuilder().mergeFrom(aas);
        aasbr.setEnvironment(aa.getEnvironment());
        Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid(), aa.getServiceType()).PUT(aasbr.build());
    }
    
    /**
     * Same flow as syncIsExposed, but copies the app account's zuid into the service entry.
     */
    public static void syncZuid(HandlerInfo handlerInfo) throws Exception {
        URI uri = handlerInfo.getURI();
        if(!"true".equals(uri.getAttribute(ATTR_SYNC_APPACCOUNT))) {
            return;
        }
        Row row = handlerInfo.getRow();
        AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(row);
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(handlerInfo.getDataObject().getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService aas = Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid(), aa.getServiceType()).GET();
        com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder aasbr = com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.newBuilder().mergeFrom(aas);
        aasbr.setZuid(aa.getZuid());
        Accounts.getAppAccountServiceURI(account.getZaid(), aa.getZaaid(), aa.getServiceType()).PUT(aasbr.build());
    }
    
    /**
     * Method carried out to sync any changes done in the orgtable (managed org) and update the changes in appaccounts of the org
     * @param handlerInfo
     * @throws Exception
     */
    public static void syncParentAppAccount(HandlerInfo handlerInfo)
    throws Exception {
        syncAssociatedParentAppAccount(handlerInfo,false);
    }
    
    public static void syncDirectoryAppAccount(HandlerInfo handlerInfo)
    throws Exception {
        syncAssociatedParentAppAccount(handlerInfo,true);
    }
    
    /**
     * Reverse direction: the handler row is a service row, and a changed parent or directory link
     * is pushed to the app account found in the data object.
     */
    public static void syncAssociatedParentAppAccount(HandlerInfo handlerInfo, boolean isDirectory)
    throws Exception {
        Row row = handlerInfo.getRow();
        URI uri = handlerInfo.getURI();
        if("true".equals(uri.getAttribute(ATTR_SYNC_PARENTAPPACCOUNT))) {
            return;
        }
        AccountsDataObject.IAMAppAccountService aas = new AccountsDataObject.IAMAppAccountService(row);
        AccountsDataObject.IAMAppAccount aa = new AccountsDataObject.IAMAppAccount(handlerInfo.getDataObject().getRow(Accounts.RESOURCE.APPACCOUNT.sqlname()));
        AccountsDataObject.IAMAccount account = new AccountsDataObject.IAMAccount(handlerInfo.getDataObject().getRow(Accounts.RESOURCE.ACCOUNT.sqlname()));
        // The builder starts empty, so the PUT carries only the link fields set below, or no
        // fields when nothing differs.
        com.zoho.accounts.AccountsProto.Account.AppAccount.Builder aabr = com.zoho.accounts.AccountsProto.Account.AppAccount.newBuilder();
        if(isDirectory) {
            if(aas.getDirectoryZaaid() != null && !aas.getDirectoryZaaid().equalsIgnoreCase(aa.getDirectoryZaaid())) {
                aabr.setDirectoryZaaid(aas.getDirectoryZaaid());
            }
        }
        else {
            if(aas.getParentZaaid() != null && !aas.getParentZaaid().equalsIgnoreCase(aa.getParentZaaid())) {
                aabr.setParentOrgType(aas.getParentOrgType());
                aabr.setParentZaaid(aas.getParentZaaid());
            }
        }
        // The PUT carries the marker so that syncAssociatedParentAppAccounttoService returns early
        // instead of writing the same link back.
        Accounts.getAppAccountURI(account.getZaid(), aa.getZaaid()).addAttribute(ATTR_SYNC_PARENTAPPACCOUNT, "true").PUT(aabr.build());
    }


    /**
     * Treats 0 and -1 as "not set"; callers first pass the value through IAMUtil.isValid.
     */
    private static boolean isNotDefault(Integer value) { return value != 0 && value != -1 ;}
}
