/*
 * Turns one parsed request into a call on a ZohoOneHandler. processZohoOneRequest reads the "data"
 * object and replaces the org type with the handler's mapping. It then works out whether a
 * non-admin may proceed and whether the authorization check runs at all, and switches on the
 * action to one private handler. Each handler branches on the operation, pulls named fields out of
 * data, checks required values and list sizes, and makes a single handler call, throwing
 * UNSUPPORTED_OPERATION for any pairing it does not cover. isAuthenticationRequired separately
 * lists the action and operation pairs treated as public.
 */
package com.zoho.zohoone;

import static com.zoho.zohoone.ZohoOneException.ErrorCode.FORBIDDEN;
import static com.zoho.zohoone.ZohoOneException.ErrorCode.INVALID_DOMAIN;
import static com.zoho.zohoone.ZohoOneException.ErrorCode.INVALID_REQUST_DATA;
import static com.zoho.zohoone.ZohoOneException.ErrorCode.UNAUTHORIZED;
import static com.zoho.zohoone.ZohoOneException.ErrorCode.UNKNOWN_ERROR;
import static com.zoho.zohoone.ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.ActionRule;
import com.zoho.accounts.AccountsUtil;
import com.zoho.zohoone.ZohoOneUtil.Action;
import com.zoho.zohoone.ZohoOneUtil.Operation;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and the only shared values are the logger and
 * the bulk limit.
 */
public class ZohoOneRequestProcessor {    
    
    private static final Logger LOGGER = Logger.getLogger(ZohoOneRequestProcessor.class.getName());
    /**
     * Upper bound on entries in one bulk request: admins plus members on account creation, members
     * on MEMBER create, ZUIDs on MEMBER_STATUS and emails on INVITATION_STATUS. Every check uses
     * ">", so a list of exactly 250 is accepted and 251 is rejected with INVALID_REQUST_DATA.
     */
    private static final int BULK_OPERATION_THRESHOLD_LIMIT = 250;
    
    /**
     * Runs the permission decision, then the dispatch, and returns whatever the chosen handler
     * returns. That can be a JSONObject, JSONArray, Boolean, Long or null, so callers must handle
     * each shape. A FORBIDDEN or UNSUPPORTED_OPERATION ZohoOneException stops the request before
     * or instead of any handler call.
     */
    public static Object processZohoOneRequest(ZohoOneHandler zoHandler, HttpServletRequest request, HttpServletResponse response, long zid, int orgType, ActionRule rule, Action action, Operation operation, JSONObject jsonData, boolean isAuthRequired) throws Exception
    {
        User currentUser = IAMUtil.getCurrentUser();
        // data is null when the request JSON has no "data" object; of the checks below, only the
        // ACCOUNT_INFO test guards against that.
        JSONObject data = jsonData.optJSONObject("data");
        
        // The incoming orgType is overwritten with the value the handler derives from it and the
        // zid, and only that derived value reaches isUserAllowed.
        orgType = zoHandler.getServiceOrgType(orgType, zid);
        ZohoOneOrg currentZOOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
        
        boolean isSelfConfirmInvitation = action == Action.CONFIRM_INVITATION && operation == Operation.UPDATE;
        
        if (isSelfConfirmInvitation) {
            JSONObject json = data.optJSONObject("pendingusers");
            isSelfConfirmInvitation = (json != null) && (AccountsUtil.getLong(json.opt("zuid")) == currentUser.getZUID())
                    && json.optString("email").equalsIgnoreCase(currentUser.getPrimaryEmail());
        }
        
        // Deleting an invitation counts as self-service when the pendingusers email equals the
        // current user's primary email exactly, case included; unlike the confirm check, no ZUID
        // is compared.
        boolean isSelfDeleteInvitation = action == Action.MEMBER_INVITATION && operation == Operation.DELETE;
        
        if (isSelfDeleteInvitation) {
            JSONObject json = data.optJSONObject("pendingusers");
            isSelfDeleteInvitation = (json != null) && (json.optString("email").equals(currentUser.getPrimaryEmail()));
        }

        // Passed to isUserAllowed as its non-admin flag. It is true for the two self-service
        // invitation cases, for every READ, and for UPDATE on APPACCOUNT, APPLICATION_PROPERTIES
        // or APPLICATION_SPECIFIC_FIELDS.
        boolean isAllowNonAdmin = (isSelfConfirmInvitation || isSelfDeleteInvitation) || (operation == Operation.READ) || 
                (operation == Operation.UPDATE && (action == Action.APPACCOUNT || action == Action.APPLICATION_PROPERTIES || action == Action.APPLICATION_SPECIFIC_FIELDS));
        
        // These pairs skip authorization whatever the caller passed: USED_ACCOUNTS with any
        // operation, BUNDLE_INTEGRATION create, and ACCOUNT_INFO read whose data action is
        // "pending_users". The action default is null, so a missing action never matches. This
        // block can only clear the flag, never set it.
        if (action == Action.USED_ACCOUNTS || 
                (action == Action.BUNDLE_INTEGRATION && operation == Operation.CREATE) || 
                (action == Action.ACCOUNT_INFO && operation == Operation.READ && data != null && "pending_users".equals(data.optString("action", null)))) {
            isAuthRequired = false;
        }
        
        // Checked only after the self-service and non-admin flags are settled, because
        // isUserAllowed consumes them.
        if (isAuthRequired && !ZohoOneUtil.isUserAllowed(zoHandler, currentZOOrg, ZohoOneUtil.Module.ZOHANDLER, orgType, zid, isAllowNonAdmin, true)) {
            throw new ZohoOneException(FORBIDDEN);
        }
        
        // Also logged when authorization was skipped, since the check is bypassed rather than
        // passed.
        LOGGER.fine("User authorized to perform operation");
        
        Object responseData = null;

        // Each listed action maps to exactly one handler. The grouped cases share a handler that
        // branches again on the action, and any other action yields UNSUPPORTED_OPERATION.
        switch (action) {
            case APPACCOUNT: {
                responseData = handleAppAccount(zoHandler, zid, data, operation);
                break;
            }
            case BUNDLE_INTEGRATION: {
                responseData = handleBundleIntegration(zoHandler, zid, data, operation);
                break;
            }
            case CHILD_SERVICE: {
                responseData = handleChildServices(zoHandler, zid, data, operation);
                break;
            }
            case APPACCOUNT_LOGO: {
                responseData = handleAppAccountLogo(zoHandler, zid, data, operation);
                break;
            }
            case APPLICATION_PROPERTIES: {
                responseData = handleAppProperties(zoHandler, zid, data, operation);
                break;
            }
            case APPLICATION_SPECIFIC_FIELDS: {
                responseData = handleApplicationSpecificFields(zoHandler, zid, data, operation);
                break;
            }
            case DOMAIN: {
                responseData = handleDomain(zoHandler, zid, data, operation);
                break;
            }
            case SERVICE_DETAILS: {
                // Service details and used accounts are not tied to one account, so no zid is
                // passed.
                responseData = handleServiceDatails(zoHandler, data, operation);
                break;
            }
            case MEMBER:
            case MEMBER_STATUS: {
                responseData = handleAccountMember(zoHandler, zid, data, action, operation);
                break;
            }
            case MEMBER_INVITATION:
            case CONFIRM_INVITATION:
            case INVITATION_STATUS: {
                responseData = handleAccountMemberInvitation(zoHandler, zid, data, action, operation);
                break;
            }
            case CHANGE_OWNER: {
                responseData = handleChangeOwner(zoHandler, zid, data, operation);
                break;
            }
            case ACCOUNT_INFO: {
                responseData = handleAccountInfo(zoHandler, zid, data, operation);
                break;
            }
            case MEMBERS_INFO: {
                responseData = handleMembersInfo(zoHandler, zid, data, operation);
                break;
            }
            case SUBSCRIPTION_CHANGE: {
                responseData = handleSubscriptionChange(zoHandler, zid, data, operation);
                break;
            }
            case USED_ACCOUNTS: {
                responseData = handleUsedAccounts(zoHandler, data, operation);
                break;
            }
            case SERVICE_MESSAGE: {
                responseData = handleServiceMessage(zoHandler, zid, data, operation);
                break;
            }
            case INTEGRATION:
            {
                responseData = handleIntegration(zoHandler, zid, data, operation);
                break;
            }
            case NOTIFICATION: {
                responseData = handleNotification(zoHandler, zid, data, operation);                                
                break;
            }
            case BUNDLE_ID: {
                responseData = handleBundleID(zoHandler, zid, data, operation);
                break;
            }
            case SYNC: {
                responseData = handleSync(zoHandler, zid, data, operation);
                break;
            }
            default: {
                throw new ZohoOneException(UNSUPPORTED_OPERATION);
            }
        }

        return responseData;
    }
    
    /**
     * Returns false only for the public pairs: DOMAIN read, SERVICE_DETAILS read,
     * SUBSCRIPTION_CHANGE update, CHILD_SERVICE delete, BUNDLE_ID read, and NOTIFICATION with any
     * operation. It returns true for everything else. It does not include the extra bypasses
     * applied inside processZohoOneRequest.
     */
    public static boolean isAuthenticationRequired(Action action, Operation operation) 
    {
        boolean isPublicAccess = (
                    (action == Action.DOMAIN && operation == Operation.READ) ||
                    (action == Action.SERVICE_DETAILS && operation == Operation.READ)||
                    (action == Action.SUBSCRIPTION_CHANGE && operation == Operation.UPDATE) ||
                    (action == Action.CHILD_SERVICE && operation == Operation.DELETE) ||
                    action == Action.NOTIFICATION || (action == Action.BUNDLE_ID && operation == Operation.READ));
        
        return !isPublicAccess;
    }
    
    /**
     * Only UPDATE is accepted; the action string and the optional "service_data" object go to the
     * handler unchanged.
     */
    private static JSONObject handleServiceMessage(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException {
       if(operation == Operation.UPDATE) {
            return zoHandler.processServiceMessage(zid, data.optString("action"), data.optJSONObject("service_data")); 
        }
        else {
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
        }
    }
    
    /**
     * READ forwards the action and params as they are. CREATE needs a non-empty details array, and
     * an empty or absent one ends in UNSUPPORTED_OPERATION.
     */
    private static Object handleIntegration(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        if(operation == Operation.READ) {
            return zoHandler.getIntegrationDetails(zid, data.optString("action"), data.optJSONObject("params"));
        }
        else if(operation == Operation.CREATE) {
            // "integration_details" wins whenever that key exists, even if its value is not an
            // array. In that case the result is null and the request is rejected, rather than
            // falling back to "invitation_details".
            JSONArray integrationDetails = (data.has("integration_details") ? data.optJSONArray("integration_details") : data.optJSONArray("invitation_details"));
            if(integrationDetails != null && integrationDetails.length() > 0) {
                JSONArray integJsonArr = null;
                // When decryption is requested, a new array is built holding the same objects in
                // the same order, with any "zsc_key" replaced by its decrypted value.
                boolean isNeedToDecryptZSCKey = data.optBoolean("need_to_decrypt_zsckey");
                if(isNeedToDecryptZSCKey) {
                    integJsonArr = new JSONArray();
                    for(int i=0; i<integrationDetails.length(); i++) {
                        JSONObject integrationDetailsObj = integrationDetails.optJSONObject(i);
                        if(integrationDetailsObj.has("zsc_key")) {
                            try {
                                String zscKey = CryptoUtil.decrypt("zohandler_secret", integrationDetailsObj.getString("zsc_key"));
                                // putOpt writes into the object taken from the incoming array, so
                                // the request's own data JSON also ends up holding the decrypted
                                // key.
                                integrationDetailsObj.putOpt("zsc_key", zscKey);
                                integJsonArr.put(integrationDetailsObj);
                            } catch (Exception ex) {
                                // A single failed decryption aborts the whole request with
                                // UNKNOWN_ERROR, so the handler never receives a partly decrypted
                                // list.
                                LOGGER.log(Level.WARNING, null, ex);
                                throw new ZohoOneException(UNKNOWN_ERROR, ex);
                            }
                        }
                        else {
                            integJsonArr.put(integrationDetailsObj);
                        }
                    }
                }
                else {
                    // Without the flag, the array from the request is passed through as it is.
                    integJsonArr = integrationDetails;
                }
                return zoHandler.updateIntegrationDetails(zid, data.optString("action"), integJsonArr, data.optJSONObject("params"));
            }
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    /**
     * Only UPDATE is accepted. A "healthCheck" action, in any letter case, is answered here
     * without calling the handler; every other action goes to handleNotification. NOTIFICATION is
     * listed as public in isAuthenticationRequired.
     */
    private static JSONObject handleNotification(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException 
    {
        if(operation == Operation.UPDATE)
        {
            String action = data.optString("action");
            if(action != null && "healthCheck".equalsIgnoreCase(action)) 
            {
                // Replies with {"healthCheck": {"status": true, "system_properties": ...}}, the
                // properties being looked up by the request's "app_name".
                JSONObject healthCheckJson = new JSONObject();
                healthCheckJson.put("status", true);
                healthCheckJson.put("system_properties", ZohoOneAPIUtil.getSystemProperties(data.optString("app_name")));
                
                return new JSONObject().put("healthCheck", healthCheckJson);
            }
            
            return zoHandler.handleNotification(zid, action, data.optJSONObject("notification_message"));
        }
        else
        {
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
        }
    }
    
    private static Object handleAppAccount(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        // CREATE validates the domain and the member count before the handler is called, so a
        // rejected request leaves nothing half created.
        if(operation == Operation.CREATE) {
            ZohoOneAccount zAccount = new ZohoOneAccount(data.optJSONObject("accounts"));
            
            String domain = zAccount.getDomainName();
            if(domain != null) {
                // A supplied domain must pass the portal-name check and be at most 100 characters,
                // or INVALID_DOMAIN is thrown. An absent domain is not checked here.
                if (!IAMUtil.isValidPortalName(domain) || domain.length() > 100) {
                    LOGGER.log(Level.WARNING, "Invalid Portal Name received : {0}", domain);
                    throw new ZohoOneException(INVALID_DOMAIN);
                }
            }
            List<ZohoOneAccountMember> allMembers = new ArrayList<>();
            List<ZohoOneAccountMember> admins = zAccount.getAdmins();
            List<ZohoOneAccountMember> members = zAccount.getMembers();
            
            if(admins != null) {
                allMembers.addAll(admins);
            }
            
            if(members != null) {
                allMembers.addAll(members);
            }

            // Admins and members count together against the limit: 200 admins plus 60 members
            // makes 260, which is over 250 and rejected, though each list alone would pass.
            if(allMembers.size() > BULK_OPERATION_THRESHOLD_LIMIT) {
                throw new ZohoOneException(INVALID_REQUST_DATA);
            }
            
            // The lists were captured into locals first; clearing them before reading would lose
            // them. The account goes on with both set to null, and the lists travel as separate
            // arguments.
            zAccount.setAdmins(null).setMembers(null);
            
            return zoHandler.createAccount(zAccount, admins, members, data.optJSONObject("params"));
        }
        else if(operation == Operation.UPDATE) {
            ZohoOneAccount zAccount = new ZohoOneAccount(data.optJSONObject("accounts"));
            
            // UPDATE changes account fields only. Any admin or member list in the payload rejects
            // the request instead of being ignored.
            if(zAccount.getAdmins() == null && zAccount.getMembers() == null) {
                return zoHandler.updateAccount(zid, zAccount, data.optJSONObject("params"));
            }
            else {
                LOGGER.log(Level.WARNING, "Member info should not be present in payload on Update Account request");
                throw new ZohoOneException(INVALID_REQUST_DATA);
            }
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static Object handleChildServices(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        // CREATE forwards the "child_services" array as it stands; no size limit is applied here.
        if(operation == Operation.CREATE) {
            JSONArray childServices = data.optJSONArray("child_services");
            return zoHandler.associateApplications(zid, childServices, data.optJSONObject("params"));
        }
        else if(operation == Operation.DELETE) {
            // DELETE is public in isAuthenticationRequired. The service id is read with
            // AccountsUtil.getLong, and notify_store is false when absent.
            long childServiceId = AccountsUtil.getLong(data.opt("child_service_id"));
            boolean notifyStore = data.optBoolean("notify_store");
            
            return zoHandler.disassociateApplication(zid, childServiceId, notifyStore, data.optJSONObject("params"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static Object handleAppAccountLogo(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        // UPDATE replaces the logo with the given URL; DELETE removes it using only the params.
        if(operation == Operation.UPDATE) {
            String logoURL = data.optString("logo_url");
            
            if (logoURL == null) {
                return null;
            }
            
            return zoHandler.updateLogo(zid, logoURL, data.optJSONObject("params"));
        }
        else if(operation == Operation.DELETE) {
            return zoHandler.deleteLogo(zid, data.optJSONObject("params"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static Object handleAppProperties(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        // READ turns the "actions" array into a String[] for the handler. An empty array returns
        // null without a handler call, and a null result from the handler is also returned as
        // null.
        if(operation == Operation.READ) {
            JSONArray actionsArr = data.optJSONArray("actions");
            if (actionsArr.length() < 1) {
                return null;
            }

            List<String> actionList = new ArrayList<>(actionsArr.length());

            for (int i = 0; i < actionsArr.length(); i++) {
                actionList.add(actionsArr.optString(i));
            }
            List<JSONObject> applicationPropertiesList = zoHandler.getApplicationProperties(zid, actionList.toArray(new String[actionList.size()]), data.optJSONObject("params"));
            return applicationPropertiesList != null ? new JSONArray(applicationPropertiesList) : null;
        }
        else if(operation == Operation.UPDATE) {
            // UPDATE needs both an "app_properties" object and an action, otherwise
            // INVALID_REQUST_DATA. It is one of the UPDATEs a non-admin may reach.
            JSONObject appProperties = data.optJSONObject("app_properties");
            String action = data.optString("action");
            
            if (appProperties == null || action == null) {
                throw new ZohoOneException(INVALID_REQUST_DATA);
            }
            
            return zoHandler.updateApplicationProperties(zid, action, appProperties, data.optJSONObject("params"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static Object handleApplicationSpecificFields(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        // Only UPDATE is accepted, with the same required pair as application properties: a fields
        // object and an action.
        if(operation == Operation.UPDATE) {
            JSONObject appSpecificFieldsJson = data.optJSONObject("app_specific_fields");
            String action = data.optString("action");
            
            if (appSpecificFieldsJson == null || action == null) {
                throw new ZohoOneException(INVALID_REQUST_DATA);
            }
            
            return zoHandler.updateApplicationSpecificFields(zid, action, appSpecificFieldsJson, data.optJSONObject("params"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static boolean handleAccountMember(ZohoOneHandler zoHandler, long zid, JSONObject data, Action action, Operation operation) throws ZohoOneException
    {
        // MEMBER create takes an array of member objects, while MEMBER delete takes one object
        // under the same "members" key and uses only its ZUID.
        if(action == Action.MEMBER) {
            if(operation == Operation.CREATE) {
                JSONArray membersArr = data.optJSONArray("members");

                // The size limit is checked before any ZohoOneAccountMember is built, so an
                // oversized request costs no parsing.
                if (membersArr.length() > BULK_OPERATION_THRESHOLD_LIMIT) {
                    LOGGER.log(Level.WARNING, "Trying to add more than 100 members ({0}) at one shot is not allowed.", membersArr.length());
                    throw new ZohoOneException(INVALID_REQUST_DATA);
                }

                List<ZohoOneAccountMember> members = new ArrayList<>(membersArr.length());

                for (int i = 0; i < membersArr.length(); i++) {
                    members.add(new ZohoOneAccountMember(membersArr.optJSONObject(i)));
                }
                
                return zoHandler.updateMembers(zid, members, data.optJSONObject("params"));
            }
            else if(operation == Operation.DELETE) {
                JSONObject memberJson = data.optJSONObject("members");
                ZohoOneAccountMember member = new ZohoOneAccountMember(memberJson);
                
                return zoHandler.deleteMember(zid, member.getZuid(), data.optJSONObject("params"));
            }
            else
                throw new ZohoOneException(UNSUPPORTED_OPERATION);
        }
        else if(action == Action.MEMBER_STATUS) {
            // One action covers both directions: UPDATE enables and DELETE disables the listed
            // ZUIDs.
            if(operation == Operation.UPDATE || operation == Operation.DELETE) {
                boolean isEnable = operation == Operation.UPDATE;
                JSONArray  zuidsJson = data.optJSONArray("members");
                
                // A missing array and an array over 250 are both rejected; an empty array passes
                // through and reaches the handler with no ZUIDs.
                if (zuidsJson == null || zuidsJson.length() > BULK_OPERATION_THRESHOLD_LIMIT) {
                    throw new ZohoOneException(INVALID_REQUST_DATA);
                }
                
                List<Long> zuidList = new ArrayList<>(zuidsJson.length());
                
                for (int i = 0; i < zuidsJson.length(); i++) {
                    long zuid = AccountsUtil.getLong(zuidsJson.opt(i));
                    
                    // Entries that come back as -1 are dropped silently, so [101, -1, 102] becomes
                    // [101, 102] and the rest still proceed.
                    if (zuid != -1) {
                        zuidList.add(zuid);
                    }
                }
                
                return zoHandler.changeMemberStatus(zid, zuidList.toArray(new Long[zuidList.size()]), isEnable, data.optJSONObject("params"));
            }
            else
                throw new ZohoOneException(UNSUPPORTED_OPERATION);
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static boolean handleAccountMemberInvitation(ZohoOneHandler zoHandler, long zid, JSONObject data, Action action, Operation operation) throws ZohoOneException
    {
        // Confirming requires the email to be a pending invitation on this account, or
        // UNAUTHORIZED is thrown. This holds even when the self-service rule let a non-admin past
        // authorization.
        if(action == Action.CONFIRM_INVITATION) {
            if (operation == Operation.UPDATE) {
                JSONObject json = data.optJSONObject("pendingusers");
                long memberZUID = AccountsUtil.getLong(json.opt("zuid"));
                String emailId = json.optString("email");

                if (!zoHandler.isInvitedMember(zid, emailId)) {
                    throw new ZohoOneException(UNAUTHORIZED);
                }
                
                return zoHandler.confirmInvitation(zid, memberZUID, emailId, data.optJSONObject("params"));
            }
            else
                throw new ZohoOneException(UNSUPPORTED_OPERATION);
        }
        else if(action == Action.MEMBER_INVITATION) {
            // Creating an invitation requires an email property. The name parts and the email are
            // passed both separately and inside the member object.
            if(operation == Operation.CREATE) {
                JSONObject json = data.optJSONObject("pendingusers");
                ZohoOneAccountMember member = new ZohoOneAccountMember(json);
                
                if (member.getProperty("email") == null) {
                    throw new ZohoOneException(INVALID_REQUST_DATA); // email is required
                }
                JSONObject params = data.optJSONObject("params");
                return zoHandler.updatePendingMember(zid, (String) member.getProperty("first_name"), (String) member.getProperty("last_name"), (String) member.getProperty("email"), member, params);
            }
            else if(operation == Operation.DELETE) {
                // Deletion is keyed only by email; processZohoOneRequest may have allowed it for a
                // non-admin whose own email this is.
                JSONObject json = data.optJSONObject("pendingusers");
                
                return zoHandler.deleteInvitation(zid, json.optString("email"), data.optJSONObject("params"));
            }
            else
                throw new ZohoOneException(UNSUPPORTED_OPERATION);
        }
        else if(action == Action.INVITATION_STATUS) {
            // As with member status, UPDATE enables and DELETE disables the listed invitations,
            // with the same null and 250-entry checks on the email array.
            if(operation == Operation.UPDATE || operation == Operation.DELETE) {
                boolean isEnable = operation == Operation.UPDATE;
                JSONArray  emailsJson = data.optJSONArray("pendingusers");
                
                if (emailsJson == null || emailsJson.length() > BULK_OPERATION_THRESHOLD_LIMIT) {
                    throw new ZohoOneException(INVALID_REQUST_DATA);
                }
                
                List<String> emailList = new ArrayList<>(emailsJson.length());
                
                for (int i = 0; i < emailsJson.length(); i++) {
                    emailList.add(emailsJson.optString(i));
                }
                
                return zoHandler.changeInvitationStatus(zid, emailList.toArray(new String[emailList.size()]), isEnable, data.optJSONObject("params"));
            }
            else
                throw new ZohoOneException(UNSUPPORTED_OPERATION);
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static boolean handleChangeOwner(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        // The new owner comes from the "members" object; a ZUID of -1 means none was given, and
        // the request is rejected before the handler is called.
        if(operation == Operation.UPDATE) {
            ZohoOneAccountMember member = new ZohoOneAccountMember(data.optJSONObject("members"));
            
            if(member.getZuid() == -1) {
                throw new ZohoOneException(INVALID_REQUST_DATA);
            }
            
            return zoHandler.changeOwner(zid, member, data.optJSONObject("params"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static boolean handleSubscriptionChange(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        // UPDATE is public in isAuthenticationRequired. An empty data object returns false without
        // calling the handler.
        if(operation == Operation.UPDATE) {
            
            if(data.length() < 1) {
                return false;
            }
            
            JSONArray json = data.optJSONArray("subscription_change"); 
            
            return zoHandler.handleSubscriptionChange(zid, json, data.optJSONObject("params"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    /**
     * The domain is lowercased before use, so "Acme" is stored or looked up as "acme". READ checks
     * whether it exists without using the zid and is public in isAuthenticationRequired.
     */
    private static boolean handleDomain(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        if(operation == Operation.UPDATE) {
            JSONObject json = data.optJSONObject("domains");
            
            return zoHandler.changeDomainName(zid, json.optString("domain").toLowerCase(), data.optJSONObject("params"));
        }
        else if(operation == Operation.READ) {
            JSONObject json = data.optJSONObject("domains");

            return zoHandler.isDomainExists(json.optString("domain").toLowerCase(), data.optJSONObject("params"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static Object handleBundleIntegration(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        // Only CREATE is accepted, and processZohoOneRequest skips authorization for it.
        if(operation == Operation.CREATE) {
            return zoHandler.enableBundleIntegration(zid, data.optJSONObject("integration_details"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static Object handleServiceDatails(ZohoOneHandler zoHandler, JSONObject data, Operation operation) throws ZohoOneException
    {
        // Only READ is accepted; the lookup is by action and params alone.
        if(operation == Operation.READ) {
            return zoHandler.getServiceDetails(data.optString("action"), data.optJSONObject("params"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static Object handleAccountInfo(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException
    {
        // READ with an empty data object returns null without a handler call. UPDATE passes the
        // "account_info" object and no params.
        if(operation == Operation.READ) {
            if(data.length() < 1) {
                return null;
            }
            return zoHandler.getAccountInfo(zid, data.optString("action"), data.optJSONObject("params"));
        }
        else if(operation == Operation.UPDATE) {
            return zoHandler.updateAccountInfo(zid, data.optString("action"), data.optJSONObject("account_info"));
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static Object handleMembersInfo(ZohoOneHandler zoHandler, long zid, JSONObject dataJSON, Operation operation) throws ZohoOneException
    {
        // "members_info" is checked first, so when both keys are present "invitation_info" is
        // ignored. If neither is present, control reaches the UNSUPPORTED_OPERATION at the end.
        if(operation == Operation.READ) {
            if(dataJSON.length() < 1) {
                return null;
            }
            
            if(dataJSON.has("members_info")) {
                JSONArray membersArr = dataJSON.optJSONArray("members_info");
                
                if (membersArr.length() < 1) {
                    return null;
                }
                
                // Member lookups pass ZUIDs as Long[], and invitation lookups pass emails as
                // String[], which selects the matching getMembersInfo overload.
                List<Long> zuidList = new ArrayList<>(membersArr.length());
                
                for(int i = 0; i < membersArr.length(); i++) {
                    zuidList.add(AccountsUtil.getLong(membersArr.opt(i)));
                }
                
                List<JSONObject> membersInfoList = zoHandler.getMembersInfo(zid, dataJSON.optString("action"), dataJSON.optJSONObject("params"), zuidList.toArray(new Long[zuidList.size()]));
                return membersInfoList != null ? new JSONArray(membersInfoList) : null;
            }
            else if(dataJSON.has("invitation_info")) {
                    JSONArray membersArr = dataJSON.optJSONArray("invitation_info");
                
                // As with members_info, an empty invitation list returns null rather than asking
                // the handler.
                if (membersArr.length() < 1) {
                    return null;
                }
                
                List<String> emailList = new ArrayList<>(membersArr.length());
                
                for(int i = 0; i < membersArr.length(); i++) {
                    emailList.add(membersArr.optString(i));
                }
                
                List<JSONObject> membersInfoList = zoHandler.getMembersInfo(zid, dataJSON.optString("action"), dataJSON.optJSONObject("params"), emailList.toArray(new String[emailList.size()]));
                return membersInfoList != null ? new JSONArray(membersInfoList) : null;
            }
        }
        else if(operation == Operation.UPDATE) {
            // UPDATE sends each "members_info" entry as a JSON object to the handler, without
            // params. A null handler result is returned as null.
            if(dataJSON.length() < 1) {
                return null;
            }
            
            JSONArray membersArray = dataJSON.optJSONArray("members_info");
            List<JSONObject> membersList = new ArrayList<>();
            int len = membersArray.length();

            for(int i=0; i<len; i++) {
                membersList.add(membersArray.optJSONObject(i));
            }

            List<JSONObject> resultJSON = zoHandler.updateMembersInfo(zid, dataJSON.optString("action"), membersList);
            return resultJSON != null ? new JSONArray(resultJSON) : null;
        }
        
        throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static Object handleUsedAccounts(ZohoOneHandler zoHandler, JSONObject data, Operation operation) throws ZohoOneException
    {
        // Authorization is skipped for this action. ZUIDs are passed without filtering out -1, and
        // the handler's map from ZUID to account list is converted to a JSONObject.
        if(operation == Operation.READ) {
            if(data.length() < 1) {
                return null;
            }
            
            JSONArray membersArr = data.optJSONArray("members");
            List<Long> zuidList = new ArrayList<>(membersArr.length());
            
            for(int i = 0; i < membersArr.length(); i++) {
                zuidList.add(AccountsUtil.getLong(membersArr.opt(i)));
            }
            
            Long[] zuids = zuidList.toArray(new Long[zuidList.size()]);
            Map<Long, List<JSONObject>> usedAccountsMap = zoHandler.getUsedAccounts(zuids, data.optJSONObject("params"));
            return usedAccountsMap != null ? (JSONObject) AccountsUtil.convertToJSON(usedAccountsMap) : null;
        }
        else
            throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }

    private static boolean handleSync(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException 
    {
        // Only UPDATE with a non-empty "resources" array is accepted. A null or empty data object,
        // or a missing or empty array, gives INVALID_REQUST_DATA.
        if (operation == Operation.UPDATE) {
            if(data == null || data.length() < 1 || data.optJSONArray("resources") == null || data.optJSONArray("resources").length() < 1) {
                throw new ZohoOneException(INVALID_REQUST_DATA);
            }
            
            String resourceType = data.optString("resource_type");
            JSONArray resources = data.optJSONArray("resources");
            
            // Only the "users" resource type, in any letter case, is supported; any other type
            // falls through to UNSUPPORTED_OPERATION.
            if("users".equalsIgnoreCase(resourceType)) {
                return zoHandler.syncUsersInfo(zid, resources);
            }
        }
        
        throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
    
    private static long handleBundleID(ZohoOneHandler zoHandler, long zid, JSONObject data, Operation operation) throws ZohoOneException 
    {
        // READ is public in isAuthenticationRequired. The long result reaches
        // processZohoOneRequest boxed as a Long.
        if (operation == Operation.READ) {
            return zoHandler.getBundleID(zid);
        }
        
        throw new ZohoOneException(UNSUPPORTED_OPERATION);
    }
}
