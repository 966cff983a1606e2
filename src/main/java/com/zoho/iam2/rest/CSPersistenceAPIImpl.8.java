package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgUPAuthToken;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSPersistenceAPIImpl {

    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

    //changing status of user email
    public static boolean changeUserEmailStatus(String emailId, int status) throws IAMException {

        UserEmail ue = Util.USERAPI.getEmail(emailId);

        if (ue == null) {
            return false;
        }

        boolean notify = false;
        // Only a change to primary (status 1 or 3) triggers a login-name update notice to other
        // services, and not when the address is already primary.
        if (status == 1 || status == 3) {
            notify = !ue.isPrimary();
        }

        Boolean isLoginName = null,isPrimary=null,isVerified=null;

        // The status codes map onto the fields they set: 0 makes the address a login name, 5 and
        // 99 remove the login name, and 1 to 4 set the combinations of primary and verified. Any
        // other code writes nothing but still sends the notices below and returns true.
        switch (status) {
            case 0:
                isLoginName = true;
                break;
            case 1:
                isPrimary = true;
                isVerified = true;
                break;
            case 2:
                isPrimary = false;
                isVerified = true;
                break;
            case 3:
                isPrimary = true;
                isVerified = false;
                break;
            case 4:
                isPrimary = false;
                isVerified = false;
                break;
            case 5:
            case 99:
                isLoginName = false;
                break;
            default:
                break;
        }
        
        String zaid=RestProtoUtil.getZAIDFromZUID(String.valueOf(ue.getZUID()));
        
        // Primary and verified are always set together, so the email update is sent only for codes
        // 1 to 4.
        if (isPrimary!=null && isVerified!=null) {
            RestProtoUtil.PUT(Accounts.getUserEmailURI(zaid, ue.getZUID(), emailId), AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(isPrimary).setIsVerified(isVerified).build());
        }
        
        if(isLoginName!=null){
            RestProtoUtil.PUT(Accounts.getScreenNameURI(zaid, ue.getZUID(), emailId), AccountsProto.Account.User.ScreenName.newBuilder().setIsLoginName(isLoginName).build());
        }
        
        if (notify) {
            notifyEmailChange(emailId);
        }
        
        // Cache and ticket clearing is best effort. A failure here is only logged and does not
        // undo the updates already made.
        try {
            AccountsSetup.getInstance().notifyLanguageChange(ue.getZUID()+"", "");
            RedisMessageInterface.notifyUserTicketClear(String.valueOf(ue.getZUID()));
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }

        return true;
    }

    public static boolean deleteUserEmail(long ZUID, String emailId) throws IAMException {

        User u = Util.USERAPI.getUser(ZUID);
        if (u == null || u.getEmail(emailId) == null) {
            return false;
        }

        //delete it from openID    
        deleteOpenIdEmail(ZUID, emailId);

        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(u.getZaid(),ZUID,emailId);
        
        boolean result  = RestProtoUtil.DELETE(emailuri);
        return result;

    }

    public static void notifyEmailChange(String emailId) throws IAMException{

        User user = Util.USERAPI.getUser(emailId);
        if (user != null) {
            String loginName = user.getLoginName();
            // The same login name is sent as both old and new value, so the event carries only the
            // email change.
            StringBuilder invokeURL = new StringBuilder("&userdb=UPDATE").append("&LOGIN_NAME=").append(Util.encode(loginName)).
                    append("&NEW_LOGIN_NAME=").append(Util.encode(loginName)).append("&EMAIL_ID=").append(Util.encode(emailId));
            UserUpdateDispatcher.enQ(user.getZUID(), invokeURL.toString(), null, null);
        }

    }

    public static boolean isAPIAllowedForCurrentUserRole(User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed) throws IAMException {
        User currentUser = IAMUtil.getCurrentUser();
        return isAPIAllowedForCurrentUserRole(currentUser, apiUser, checkSelfRole, isParentAdminAllowed);
    }

    public static boolean isAPIAllowedForCurrentUserRole(User currentUser, User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed) throws IAMException {
        return isAPIAllowedForCurrentUserRole(currentUser, apiUser, checkSelfRole, isParentAdminAllowed, null);
    }

    public static boolean isAPIAllowedForCurrentUserRole(User currentUser, User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed, String[] roles) throws IAMException {

        // On a client portal server, a client portal target user is allowed before any check on
        // the current user, including a null current user.
        if (ClientPortalUtil.isClientServer() || ClientPortalUtil.isSharedClientServer()) {
            if (apiUser.isClientPortalUser()) {
                return true;
            }
        }

        // A thread-local flag of exactly "true" skips every role check below, so any caller that
        // sets "ignore_api_acl" gets full access for the rest of that thread's work.
        if (Boolean.TRUE.toString().equals(ThreadLocalObjects.getThreadLocal("ignore_api_acl"))) {
            return true;
        }

        if (apiUser == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }

        boolean isCurrentUserAllowed = false;
        
        if (currentUser != null) {
            
            if (apiUser.isOrgUser()) {
                
                // Org admins only act inside their own org. A plain org admin may manage any
                // member except the org contact, while a super admin may manage the contact too.
                if (currentUser.getZOID() == apiUser.getZOID()) {

                    if (currentUser.isOrgSuperAdmin()) {
                        isCurrentUserAllowed = true;
                    } else if (currentUser.isOrgAdmin()) {
                        Org apiUserOrg = Util.ORGAPI.getOrg(apiUser.getZOID());
                        if (apiUser.getZUID() != apiUserOrg.getOrgContact()) {
                            isCurrentUserAllowed = true;
                        }
                    }
                }

                // The partner path applies only when the target's org has the current user's org
                // as its parent. A partner admin may not manage the contact of that parent org,
                // and a partner super admin may.
                if (!isCurrentUserAllowed && isParentAdminAllowed) {

                    Org apiUserOrg = Util.ORGAPI.getOrg(apiUser.getZOID());
                    if (apiUserOrg.getParentZAID() == currentUser.getZOID()) {

                        if (currentUser.isPartnerSuperAdmin()) {
                            isCurrentUserAllowed = true;
                        } else if (currentUser.isPartnerAdmin()) {

                            Org apiUserParentOrg = Util.ORGAPI.getOrg(apiUserOrg.getParentZAID());
                            //partner in partner case can't manage partner user
                            if (apiUser.getZUID() != apiUserParentOrg.getOrgContact()) {
                                isCurrentUserAllowed = true;
                            }

                        }
                    }

                }
            }

            // For a group target, membership in the group's service org type is enough. When no
            // service org type is found for the group's zaid, this path grants nothing.
            if (!isCurrentUserAllowed && apiUser.isGroup()) {
                AccountsConstants.OrgType sot = AccountsInternalConst.OrgTypeDetail.getServiceOrgTypeByZAID(apiUser.getZaid());
                isCurrentUserAllowed = sot != null && Util.serviceOrgAPI.isMember(sot.getType(), apiUser.getZUID(), currentUser.getZUID());
            }

            // Self access is granted only when the caller asks for it, so a user is not allowed to
            // act on their own account by default.
            if (!isCurrentUserAllowed && checkSelfRole) {
                isCurrentUserAllowed = currentUser.getZUID() == apiUser.getZUID();
            }

            //Check against IAM Admin role
            if (!isCurrentUserAllowed) {
                // The IAM role check is the last fallback and also applies when the target is not
                // an org user. The default role list is used only when the caller passes null.
                if (roles == null) {
                    roles = new String[]{"IAMAdmininistrator", "IAMSupportAdmin"};
                }
                isCurrentUserAllowed = Util.isUserinIAMRole(currentUser, roles);
            }

        }

        // This stays false when there is no current user, unless one of the early returns above
        // fired.
        return isCurrentUserAllowed;
    }

    public static boolean isAPIAllowedForCurrentUserRole(User currentUser, long zoid, boolean isParentAdminAllowed, String[] roles) throws IAMException {

        if (Boolean.TRUE.toString().equals(ThreadLocalObjects.getThreadLocal("ignore_api_acl"))) {
            return true;
        }

        // Org or partner admin rights are checked first, and the IAM role lookup runs only when
        // they fail. Unlike the user overload, the default role list here has a single role.
        boolean result = checkOrgAdminPermision(currentUser, zoid, isParentAdminAllowed);

        if (!result) {
            if (roles == null) {
                roles = new String[]{"IAMAdmininistrator"};
            }
            result = Util.isUserinIAMRole(currentUser, roles);
        }

        return result;

    }

    private static boolean checkOrgAdminPermision(User currentUser, long zoid, boolean isParentAdminAllowed) throws IAMException {
        boolean result = false;
        // A zoid of -1 means no org, so only the IAM role fallback in the caller can grant access.
        if (zoid != -1) {
            // An org admin passes only for their own org, and a partner admin passes only for an
            // org whose parent is the admin's own org.
            result = currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == zoid;

            if (!result) {
                Org apiOrg = Util.ORGAPI.getOrg(zoid);
                result = currentUser != null && currentUser.isPartnerAdmin() && apiOrg.getParentZAID()==currentUser.getZOID();
            }
        }

        return result;
    }

    public static boolean isNeededAPIAccessUserRoleValidation() {
        String servicesStr = AccountsConfiguration.getConfiguration("apiaccess.userrolecheck.disabled.services", "VirtualOffice").toLowerCase();
        String currentService = Invoker.getRequestServiceName() != null ? Invoker.getRequestServiceName() : "AaaServer";
        // The configured list is matched by substring, so a service whose name is part of a listed
        // name is also exempt. The value "all" turns the check off everywhere.
        return !("all".equals(servicesStr) || servicesStr.contains(currentService.toLowerCase()));
    }

    public static boolean addMemberInAppAccount(String zaid, String zaaid, long zuid, int role, boolean updateUserRole, String accountMemberDefaultZarid, boolean isMigrateToOrg, int orgType) throws IAMException {

        if (zaid != null) {

            AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid));

            if (aa == null) {
                return false;
            }

            User user = Util.USERAPI.getUser(zuid);
            if (user == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }

            long zoid = Long.parseLong(zaid);
            if (!user.isOrgUser()) {
                // Non-org users are pulled into the target org only during a migration. When
                // updateUserRole is false the org role is 0, and otherwise app role 2 becomes org
                // role 1, for example role 2 gives 1 and role 1 stays 1.
                if (isMigrateToOrg) {
                    // a super admin role (2) is assigned to the org as admin (1)
                    Util.USERAPI.assignUserToOrg(zuid, zoid, updateUserRole ? (role == 2 ? 1 : role) : 0, false, true);
                } else {
                    throw new IAMException(IAMException.IAMErrorCode.SORG113);
                }
            } else if (user.getZOID() != zoid) {
                throw new IAMException(IAMException.IAMErrorCode.SORG114);
            }

            // An explicit default role id takes priority. Otherwise role 2 maps to "SuperAdmin", 1
            // to "Admin", and anything else to "User".
            String roleName = accountMemberDefaultZarid;

            if (roleName == null) {
                if (role == 2) {
                    roleName = "SuperAdmin";
                } else if (role == 1) {
                    roleName = "Admin";
                } else {
                    roleName = "User";
                }
            }

            String zarid = null;
            try {
                zarid = ProtoUtil.getZarid(aa.getAppName(), roleName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "@@@@SOIDTOORGMIGRATION:: Exception at getting the ZARID", e);
                throw new IAMException(IAMException.IAMErrorCode.Z101, "Exception at getting ZARID for " + aa.getAppName());
            }

            if (zarid == null) {
                LOGGER.log(Level.SEVERE, "@@@@SOIDTOORGMIGRATION:: Member ZARID not exists for this service :: {0}, Role : {1}",new Object[]{aa.getAppName(),roleName});
                throw new IAMException(IAMException.IAMErrorCode.Z101, "Member ZARID not exists for " + aa.getAppName() +", Role : " + roleName);
            }

            AccountsProto.Account.AppAccount.AppAccountService.AccountMember am = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(String.valueOf(zuid)).setZidType("user")
                    .addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid)).build();

            // During a migration an existing member only gains the new role, which avoids a
            // duplicate member. A new member is posted to the member's own URI with the
            // "ignore.rac" attribute set.
            if (isMigrateToOrg) {
                if(RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid, aa.getServiceType(), am.getZid())) != null) {
                    //Old member will get new role in new organization post users org migration
                    RestProtoUtil.POSTonPUT(Accounts.getAccountMemberRoleURI(zaid, zaaid, aa.getServiceType(), am.getZid(),zarid),AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
                } else {
                    RestProtoUtil.POST(Accounts.getAccountMemberURI(zaid, zaaid, aa.getServiceType(), am.getZid()).addAttribute("ignore.rac", "true"), am);
                }
            } else {
                RestProtoUtil.POST(Accounts.getAccountMemberURI(zaid, zaaid, aa.getServiceType()), am);
            }

            return true;
        }

        return false;

    }

    public static boolean isEmailHostedInMail(String email) {

        if (!Util.isValid(email)) {
            return false;
        }

        String emailHostedKey  = getEmailHostedKeyForThreadLocalCache(email);
        boolean result = false;

        try {
            User user = Util.USERAPI.getUser(email);

            String zuid = "";
            if (user != null) {
                zuid += user.getZUID();
            }

            // Reading by an empty zuid when the user is unknown is harmless, because an unknown
            // user returns false before this value is used.
            String canCheckHostedEmailAPI = (String) ThreadLocalObjects.getThreadLocal("checkmailbox_" + zuid);
            String emailExistUrl = AccountsConfiguration.getConfigurationValue("apiurl.hostedemail.availability.check");
            // With the check disabled or no API URL configured, the answer is false and is not
            // cached for the thread, because returning here skips the cache write at the end.
            if (!"true".equals(AccountsConfiguration.getConfiguration("enable.hostedemail.availability.check", "false")) || emailExistUrl == null) {
                return false;
            }

            if (user == null) {
                return false;
            }

            // A result cached earlier in the same thread for this address is reused, so the remote
            // check runs at most once per address per thread.
            String threadLocalEmailHostedCache = (String) ThreadLocalObjects.getThreadLocal(emailHostedKey);
            
            if(threadLocalEmailHostedCache != null){
                return Boolean.valueOf(threadLocalEmailHostedCache);
            }

            if ("false".equalsIgnoreCase(canCheckHostedEmailAPI)) {
                return false;
            }
            LOGGER.log(Level.FINE, "@@@@ Hosted Email check with Mail Api started Email : {0}  @@@@", email);

            // This assumes the address contains "@", which the earlier validity check is expected
            // to ensure. An exception here falls through to the domain-level check in the catch
            // block.
            String orgDomainStr = email.split("@")[1];
            OrgDomain orgDomain = user.isOrgUser() ? Util.ORGAPI.getOrgDomain(orgDomainStr) : null;
            // The remote mailbox check runs only for org users whose domain is verified and
            // belongs to their own org.
            boolean isVerifiedDomain = orgDomain != null && orgDomain.isVerified() && orgDomain.getZOID() == user.getZOID();

            if (!isVerifiedDomain) {
                return false;
            }

            String ticket = IAMUtil.getCurrentTicket();

            // Without a ticket there is no request to sign or forward, so only the domain-level
            // hosting check is made.
            if (ticket == null) {
                return Util.isDomainHostedWithMail(orgDomainStr);
            }

            String params = "email=" + Util.encode(email) + "&mode=isemailidexist&iscsignature=" + SecurityUtil.sign();
            int timeout = 5000;
            String apiRespStr = CSUtil.connectAndPost(emailExistUrl, timeout, params, IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()), false);
            // A null response counts as hosted and returns before the thread cache is written, so
            // the next call in the thread tries the API again.
            if (apiRespStr == null) {
                return true; // Api Failed
            }
            JSONArray jsonArr = Util.isValid(apiRespStr) ? new JSONArray(apiRespStr) : null;
            // The status is read from the second element of the array. Any value other than
            // "false", including an empty one, counts as hosted, and an array with fewer than two
            // elements leaves the result false.
            if (jsonArr != null && jsonArr.length() > 1) {
                JSONObject jsonObj = jsonArr.getJSONObject(1);
                String status = jsonObj.optString("st");
                if ("false".equalsIgnoreCase(status.trim())) {
                    result = false;
                } else {
                    LOGGER.log(Level.INFO, "@@@@ Hosted Email check with Mail Api Email : {0} , status : {1}  @@@@ ", new Object[]{email, status.trim()});
                    result = true;
                }
            }

            LOGGER.log(Level.INFO, "@@@@ Hosted Email check with Mail Api finished Email : {0}  @@@@ ", email);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "", ex);
            // When the main path throws, the domain-level check decides, and if that also fails
            // the address is treated as hosted.
            try {
                String orgDomainStr = email.split("@")[1];
                result = Util.isDomainHostedWithMail(orgDomainStr);
            } catch (Exception ex1) {
                LOGGER.log(Level.WARNING, "", ex1);
                result = true; // Api Failed
            }
        }

        // Only results that reach this point are cached for the rest of the thread's work.
        ThreadLocalObjects.addToThreadLocal(emailHostedKey, (result ? "TRUE" : "FALSE"));

        return result;
    }

    public static OrgUPAuthToken addOrgUPAuthToken(User user, String password, int validityDays) throws IAMException {

        // Token creation requires the user's password to be checked again first, and a failed
        // check raises U110.
        boolean result = new AuthAPIRestProtoImpl().authenticate(user, password, null, null, null);
        if (!result) {
            throw new IAMException(IAMException.IAMErrorCode.U110);
        }

        Org org = Util.ORGAPI.getOrg(user.getZOID());
        if (org == null) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }

        return addOrgUPAuthToken(user.getZUID(), org, validityDays);

    }

    public static boolean deleteAllOrgUPAuthToken(long ZOID) throws IAMException {

        // "_@DOUBLE_SLASH@" stands in for the user segment of the URI, so the delete covers the
        // tokens of every user in the org.
        AgentResource.OrgUPAuthTokenURI oURI = AgentResource.getOrgUPAuthTokenURI(String.valueOf(ZOID), "_@DOUBLE_SLASH@");
        return RestProtoUtil.DELETE(oURI);

    }

    public static OrgUPAuthToken getOrgUPAuthToken(String authToken) throws IAMException {

        if (authToken != null) {
            // Both the org and the user segments are left open, so the token is looked up by its
            // value alone.
            AgentResourceProto.ZAID.ZUID.OrgUPAuthToken o = (AgentResourceProto.ZAID.ZUID.OrgUPAuthToken) RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", authToken));
            return ProtoToZliteUtil.toOrgUPAuthToken(o);
        }

        return null;

    }

    public static OrgUPAuthToken getOrgUPAuthToken(long ZOID, long ZUID, String authToken) throws IAMException {

        if (authToken != null) {
            String zoidStr = String.valueOf(ZOID), zuidStr = String.valueOf(ZUID);
            AgentResourceProto.ZAID.ZUID.OrgUPAuthToken o = (AgentResourceProto.ZAID.ZUID.OrgUPAuthToken) RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI(zoidStr, zuidStr, authToken));
            return ProtoToZliteUtil.toOrgUPAuthToken(o);
        }

        return null;

    }

    public static long getUserIPID(User user) throws IAMException {

        if (user != null) {

            AccountsProto.Account.User.UserAuthorizedIp uaip = (AccountsProto.Account.User.UserAuthorizedIp) RestProtoUtil.GET(Accounts.getUserAuthorizedIpURI(user.getZaid(), user.getZUID()));
            // -1 means the user has no authorized IP entry or no user was given.
            return uaip == null ? -1 : uaip.getIpid();

        }

        return -1;
    }

    public static void deleteUserPrecloseNotification(long zuid) {

        // This notice is off unless the config value is exactly "true".
        if (!"true".equals(AccountsConfiguration.getConfiguration("iam.deleteuser.notify.service", "false"))) {
            return;
        }
        
        String ticket = IAMUtil.getCurrentTicket();
        java.util.Collection<Service> serviceList = getUserServices(zuid);
        String invokeURL = "&userdb=DELETE&closedusernotify=true&ZUID=" + zuid + "&ticket=" + ticket;

        String iamservice = Util.getIAMServiceName();

        // A null service list ends the notice silently apart from the log. A service that disables
        // "notify.email.change" is skipped, and the IAM service itself is never notified.
        if (serviceList == null) {
            LOGGER.log(Level.WARNING, "@@@IAM_INFO_REMOTE_SERVICE_NOTIFICATION Skipped - No used services found for the user ZUID {0}", zuid);
            return;
        }

        for (Service service : serviceList) {
            if (service != null && !iamservice.equals(service.getServiceName())) {

                String isNotifyEnabled = AppConfiguration.getInstance(service.getServiceName()).getValue("notify.email.change", "true");
                if (!"true".equals(isNotifyEnabled)) {
                    continue;
                }

                // Each service is notified on its own, so one failing service does not stop the
                // rest.
                try {
                    String url = service.getWebUrl() + "/internal/iamcontrolurl?" + "iamcontrol=true&iscsignature=" + SecurityUtil.sign("iam") + invokeURL;
                    Properties props = Util.getResponseAsProperties(url);
                    if (Boolean.parseBoolean(props.getProperty("RESULT"))) {
                        LOGGER.log(Level.FINE, "Remote Service notification successful : {0}", service.getWebUrl());
                    } else {
                        LOGGER.log(Level.WARNING, "Remote Service notification failed : {0}", service.getWebUrl());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, null, e);
                }

            }
        }

    }

    private static String getEmailHostedKeyForThreadLocalCache(String email) {
        return "thread_local_hosted_" + email;
    }
   
    @Deprecated
    public static JSONArray getAllBDTDomains(String iamTicket) {

        try {

            if (iamTicket == null) {
                return null;
            }

            JSONArray jsonArr = new JSONArray();
            
            String domainStr = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getIAMTicketBDTDomainsKey(iamTicket));
            if (domainStr == null || MemCacheUtil.isNullValue(domainStr)) {
                return null;
            }

            String[] domains = domainStr.split(",");

            for (String domain : domains) {
                // Empty entries from leading, trailing or doubled commas are skipped.
                if ("".equals(domain)) {
                    continue;
                }
                //Adding common domain
                JSONObject json = new JSONObject();
                json.put("DOMAIN", domain).put("DOMAIN_SCHEME", true);
                jsonArr.put(json);

                //Adding SSTL7 domain
                String sstL7Domains = AccountsConfiguration.getConfiguration(domain + "_sstl7", null);
                if (Util.isValid(sstL7Domains)) {
                    for (String sstL7Domain : sstL7Domains.split(",")) {
                        json = new JSONObject();
                        json.put("DOMAIN", sstL7Domain.trim()).put("DOMAIN_SCHEME", true);
                        jsonArr.put(json);
                    }
                }
            }

            // An empty result is returned as null, not as an empty array, to match the cache-miss
            // case.
            return jsonArr.length() > 0 ? jsonArr : null;

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }

        return null;

    }
    
    @Deprecated
    public static void removeBDTDomainFromCache(String iamTicket) {
        try {
            if (iamTicket != null) {
            	MemCacheInternalUtil.clear(MemCacheConstants.TICKET, MemCacheConstants.getIAMTicketBDTDomainsKey(iamTicket));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }

}
