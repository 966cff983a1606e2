package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.Criteria;
import com.zoho.resource.RedisMessageProto;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OrgAPIRestProtoImpl extends Cacheable implements OrgInternalAPI {

    private static final Logger LOGGER = Logger.getLogger(OrgAPIRestProtoImpl.class.getName());

    public boolean updateOrgLocationPrimary(long ZOID, String locationName, boolean isPrimary) throws IAMException {
        if (ZOID == -1) {
            return false;
        }
        validateCurrentUserRoleForAPIAccess(ZOID, "updateOrgLocationName", true);
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
        if (acc == null || acc.getIsEnabled() == false) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        String locationNamePermaLink = AccountsUtil.computeAutoPermaLink(locationName);
        Accounts.LocationURI luri = Accounts.getLocationURI(RestProtoUtil.getZAIDFromZOID(ZOID), locationNamePermaLink);
        int is_Primary = isPrimary ? 1 : 0;
        AccountsProto.Account.Location l = AccountsProto.Account.Location.newBuilder()
                            .setIsPrimary(is_Primary)
                            .build();
        RestProtoUtil.PUT(luri, l);
        return true;
    }

    @Override
    public boolean updateOrgStatus(long ZOID, int status) throws IAMException {
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
        }
        // The int status is mapped to a boolean by ProtoConverterUtil, so any value that maps to
        // true enables the account.
        boolean active = ProtoConverterUtil.intToBoolean(status);
        Accounts.AccountURI auri = Accounts.getAccountURI(RestProtoUtil.getZAIDFromZOID(ZOID));
        AccountsProto.Account account = (AccountsProto.Account)RestProtoUtil.GET(auri);
        // Returns false, not an exception, when the account is missing or its type is not an org.
        if (account == null || !AccountsConstants.AccountType.getAccountType(account.getAccountType()).isOrg()) {
            return false;
        }
        // The account is written only when its enabled state differs from the requested one; a
        // matching state still returns true without a PUT.
        if((!account.getIsEnabled() && active) || (account.getIsEnabled() && !active)) {
            AccountsProto.Account updateAccount = AccountsProto.Account.newBuilder()
                                            .setIsEnabled(active)
                                            .build();
            RestProtoUtil.PUT(auri, updateAccount);
        }
        return true;
    }

    @Override
    public void inviteUser(long ZOID, String emailId, boolean sendMail, String fromurl , String ipAddress) throws IAMException {
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        validateCurrentUserRoleForAPIAccess(ZOID, "inviteUser", true);
        AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(Accounts.getAccountURI(ZOID));
        if(acc != null && acc.getIsEnabled()) {
            com.adventnet.iam.User user = com.adventnet.iam.internal.Util.USERAPI.getUser(emailId);
            if (user == null) {
                if (!IAMUtil.isValidEmailId(emailId)) {
                    throw new IAMException(IAMException.IAMErrorCode.U104);
                }
                if(IAMUtil.isEmailHavingBlockedEmailDomain(emailId) || DCLUtil.isBlockedEmailDomain(emailId)) {
                    throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
                }
            }
            else {
                // Inviting a user who already belongs to this org is rejected; users of other orgs
                // may still be invited.
                if (user.isOrgUser() && user.getZOID() == ZOID) {
                    throw new IAMException(IAMException.IAMErrorCode.O114);
                }
            }
            // An existing user is looked up by ZUID, a new address by email, so the same
            // invitation is found whichever way it was stored.
            com.adventnet.iam.OrgInvitation invitation = user != null ?  com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, user.getZUID()): com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, emailId);
            String serviceDispName = null;
            // A fromurl without an http or https scheme is treated as a service name and replaced
            // by that service's web URL, or by the IAM URL when no such service exists.
            if (Util.isValid(fromurl) && !fromurl.startsWith("http://") && !fromurl.startsWith("https://")) {
                com.adventnet.iam.Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(fromurl);
                if (service == null) {
                    fromurl = Util.getIAMURL();
                }
                else {
                    fromurl = service.getWebUrl();
                    serviceDispName = service.getDisplayName();
                }
            }
            // A new invitation is posted with status 0; an existing one is reset to status 0
            // instead, so inviting twice re-sends rather than creating a duplicate.
            if(invitation == null) {
                URI inviteUri = Accounts.getInvitationURI(ZOID);
                AccountsProto.Account.Invitation.Builder invBuilder = AccountsProto.Account.Invitation.newBuilder().setEmailId(emailId).setInviteStatus(0).setSendMail(sendMail);
                if (ipAddress != null) {
                    invBuilder.setIpAddress(ipAddress);
                }
                if (Util.isValid(fromurl)) {
                    invBuilder.setFromUrl(fromurl);
                }
                if(sendMail) {
                    inviteUri = inviteUri.addAttribute("send.mail", "true");
                }
                RestProtoUtil.POST(inviteUri, invBuilder.build());
            }
            else {
                this.changeInvitationStatus(ZOID, emailId, 0, sendMail);
            }
        }
        else {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
    }

    /**
     * Stops at the first email that throws, so addresses before it are already invited and the
     * rest are not.
     */
    public void inviteUsers(long ZOID, String[] emailIds, boolean sendMail, String fromurl , String ipAddress) throws IAMException {
        for(String email : emailIds){
            this.inviteUser(ZOID, email, sendMail,fromurl,ipAddress);
        }
    }

    @Override
    public List<com.adventnet.iam.OrgInvitation> getUserInvitations(long ZOID) throws IAMException {
        Accounts.InvitationURI inviteUri = Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(ZOID));
        // Only invitations with status 0 are returned.
        Criteria criteria = new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, 0);
        inviteUri.getQueryString().setCriteria(criteria);
        AccountsProto.Account.Invitation[] invitations = (AccountsProto.Account.Invitation[])RestProtoUtil.GETS(inviteUri);
        // Returns null, not an empty list, when there are no pending invitations.
        if (invitations == null || invitations.length == 0) {
            return null;
        }
        try {
            List<com.adventnet.iam.OrgInvitation> inviteList = new ArrayList<>(invitations.length);
            for (AccountsProto.Account.Invitation invite : invitations) {
                inviteList.add(ProtoToZliteUtil._toOrgInvitation(String.valueOf(ZOID), invite));
            }
            return inviteList;
        }
        catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.SEVERE, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public com.adventnet.iam.OrgInvitation getUserInvitation(long ZOID, String emailId) throws IAMException {
        if(ZOID == -1) {
            return null;
        }
        AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(Accounts.getAccountURI(ZOID));
        if (acc != null && acc.getIsEnabled()) {
            // Returns the converted invitation even when GET finds none; what that yields depends
            // on ProtoToZliteUtil.
            AccountsProto.Account.Invitation inv = (AccountsProto.Account.Invitation)RestProtoUtil.GET(Accounts.getInvitationURI(ZOID, emailId));
            return ProtoToZliteUtil._toOrgInvitation(String.valueOf(ZOID), inv);
        }
        // orgs deleted will still have invitations but api will not expose them
        return null;
    }

    @Override
    public com.adventnet.iam.OrgInvitation getUserInvitation(long ZOID, long ZUID) throws IAMException {
        if (ZOID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.O101, "Org ID cannot be -1");
        }
        if (ZUID == -1) {
            throw new IAMException(IAMException.IAMErrorCode.U101, "ZUID cannot be -1");
        }
        String zuid = String.valueOf(ZUID);
        // Each email of the user is tried in turn and the first one with an invitation wins, so
        // the order returned by GETS decides which invitation is found.
        AgentResourceProto.ZAID.ZUID.Email[] emails = (AgentResourceProto.ZAID.ZUID.Email[])RestProtoUtil.GETS(AgentResource.getEmailURI("_@DOUBLE_SLASH@", zuid));
        if (emails != null && emails.length > 0) {
            for(AgentResourceProto.ZAID.ZUID.Email email: emails) {
                com.adventnet.iam.OrgInvitation invitation = com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID,email.getEmailId());
                if (invitation != null) {
                    return invitation;
                }
            }
        }
        AgentResourceProto.ZAID.ZUID.UserName userName = (AgentResourceProto.ZAID.ZUID.UserName)RestProtoUtil.GET(AgentResource.getUserNameURI("_@DOUBLE_SLASH@", zuid));
        if (userName != null) {
            // Fallback when no email of the user has an invitation: the invitation is looked up
            // under the user name joined with the blocked email domain.
            String userNameEmail = userName.getUserName() + com.adventnet.iam.internal.Util.getBlockedEmailDomain();
            return com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID,userNameEmail);
        }
        return null;
    }

    @Override
    public void acceptInvitation(long ZOID, String emailId) throws IAMException {
        com.adventnet.iam.User u = com.adventnet.iam.internal.Util.USERAPI.getUser(emailId);
        if (u == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }
        // A user already in a different org cannot accept; a user with no org (-1) or already in
        // this org can.
        if (u.getZOID() != -1 && u.getZOID() != ZOID) {
            throw new IAMException(IAMException.IAMErrorCode.O113);
        }
        com.adventnet.iam.Org org = com.adventnet.iam.internal.Util.ORGAPI.getOrg(ZOID);
        if (org == null) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // The ZUID lookup is tried first and the email lookup second, matching how inviteUser may
        // have stored it.
        com.adventnet.iam.OrgInvitation invitation = com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, u.getZUID());
        if (invitation == null) {
            invitation = com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, emailId);
        }
        if (invitation == null) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "No `such invitation");
        }
        // The user is assigned only when not yet in this org, so accepting again after joining
        // just removes the invitation.
        if (ZOID != u.getZOID()) {
            com.adventnet.iam.internal.Util.USERAPI.assignUserToOrg(u.getZUID(), ZOID, 0, false);
        }
        // The invitation is deleted by the email it was stored under, which may differ from the
        // emailId passed in.
        RestProtoUtil.DELETE(Accounts.getInvitationURI(String.valueOf(ZOID), invitation.getEmailId()));
    }

    @Override
    public void rejectInvitation(long ZOID, String emailId) throws IAMException {
        // Status 2 marks the invitation as rejected; it is kept rather than deleted.
        this.changeInvitationStatus(ZOID, emailId, 2);
    }

    @Override
    public void changeInvitationStatus(long ZOID, String emailId, int status) throws IAMException {
        this.changeInvitationStatus(ZOID, emailId, status,false);
    }

    private void changeInvitationStatus(long ZOID, String emailId, int status, boolean sendMail) throws IAMException {
        com.adventnet.iam.Org org = com.adventnet.iam.internal.Util.ORGAPI.getOrg(ZOID);
        if (org == null) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        com.adventnet.iam.OrgInvitation invitation = com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, emailId);
        if (invitation == null) {
            UserEmail um = com.adventnet.iam.internal.Util.USERAPI.getEmail(emailId);
            // Falls back to the invitation keyed by the ZUID that owns this email.
            invitation = um != null ? com.adventnet.iam.internal.Util.ORGAPI.getUserInvitation(ZOID, um.getZUID()) : null;
        }
        if (invitation == null) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "No such invitation");
        }
        // The PUT targets the invitation's stored email, not necessarily the emailId given.
        URI inviteUri = Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(ZOID), invitation.getEmailId());
        if (sendMail) {
            inviteUri = inviteUri.addAttribute("send.mail", "true");
        }
        RestProtoUtil.PUT(inviteUri, AccountsProto.Account.Invitation.newBuilder().setInviteStatus(status).build());
    }

    public void deleteInvitation(long ZOID, String emailId) throws IAMException {
        Accounts.InvitationURI inviteUri = Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(ZOID), emailId);
        RestProtoUtil.DELETE(inviteUri);
    }

    public void removeUserFromOrg(long ZUID,long ZOID) throws IAMException {
        try {
            if (ZOID == -1) {
                throw new IAMException(IAMException.IAMErrorCode.O111);
            }
            
            validateCurrentUserRoleForAPIAccess(ZOID, "removeUserFromOrg", true, true);
            com.adventnet.iam.User u = Util.USERAPI.getUser(ZUID);
            if (u == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }
            // Only a member of this org can be removed; the user's current ZOID must match.
            if (u.getZOID() != ZOID) {
                throw new IAMException(IAMException.IAMErrorCode.O111, "The User is not part of the organization");
            }
            com.adventnet.iam.Org exOrg = com.adventnet.iam.internal.Util.ORGAPI.getOrg(u.getZOID());
            // we cannot detach the org contact
            if (exOrg != null && exOrg.getOrgContact() == ZUID) {
                throw new IAMException(IAMException.IAMErrorCode.O112);
            }
            
            
            // read the user with all sub resources before it is removed, so it can be copied into a new personal account
            String zaid = String.valueOf(ZOID);
            String zuid = String.valueOf(ZUID);
            // This read must happen before the delete below, since afterwards the user and its sub
            // resources are no longer under this org's account.
            AccountsProto.Account.User usr = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));
            if (usr != null) {
                if (RestProtoUtil.DELETE(Accounts.getUserURI(RestProtoUtil.getZAIDFromZOID(ZOID), String.valueOf(ZUID)).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"))) {
                    // The user record is deleted in migration mode first; only when that delete
                    // succeeds is a personal account created from the copy read above, so a failed
                    // delete leaves the user in the org and creates nothing.
                    AccountsProto.Account.Builder aB = AccountsProto.Account.newBuilder()
                                                            .setAccountName(usr.getFirstName())
                                                            .setIsEnabled(true)
                                                            .addUser(usr)
                                                            .setAccountType(AccountsConstants.AccountType.PERSONAL.toString());

                    URI newAccountURI = URI.class.cast(RestProtoUtil.POST(Accounts.getAccountURI().addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), aB.build()));
                    // The id of the new personal account is taken from the URI returned by the
                    // POST, not from the old org's id.
                    String newZaid = newAccountURI.getResourceInstance();

                    // the new personal account starts without a mailbox
                    Accounts.getUserSystemPropertiesURI(newZaid, ZUID).POSTONPUT(AccountsProto.Account.User.UserSystemProperties.newBuilder().setMailboxExist(false).build());
                }
                
            }
            // Notifications are best effort: any failure here is logged at FINE and swallowed, so
            // the removal above stands even if the cache clear or message send fails.
            try {
                AccountsSetup.getInstance().notifyLanguageChange(String.valueOf(ZUID), "");
                RedisMessageInterface.notifyUserTicketClear(String.valueOf(ZUID));
                RedisMessageProto.IAMNotification.Builder builder = RedisMessageProto.IAMNotification.newBuilder();
                builder.setCreatedtime(System.currentTimeMillis());
                builder.setHandler("com.zoho.accounts.messaging.RedisMessageHandler");
                builder.setMethod("handleRemoveUserFromOrg");
                builder.setSource(IAMProxy.getServiceName());
                builder.setDestination("GLOBAL");
                JSONObject jobj = new JSONObject();
                jobj.put("ZUID", ZUID);
                jobj.put("OLD_ZOID", ZOID);
                builder.setMessage(jobj.toString());
                RedisMessageInterface.sendMessageHelper(builder.getDestination(), builder.build());            
            }
            catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
        }
        catch (IAMException ex) {
            LOGGER.log(Level.WARNING, null, ex);
            throw ex;
        }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public boolean updateOrgPolicy(long ZOID, OrgPolicy orgPolicy) throws IAMException {
        if (ZOID == -1) {
            return false;
        }
        // Needs a current user whose role permits the API for this org, else ACL01.
        if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, true, null)) {
            throw new IAMException(IAMException.IAMErrorCode.ACL01);
        }
        Accounts.AccountURI auri = Accounts.getAccountURI(ZOID);
        AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
        if (acc == null || acc.getIsEnabled() == false) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }
        // orgPolicy.getData() is used unchecked, so a null orgPolicy throws here.
        Map<String, Object> map = orgPolicy.getData();
        String zaid = RestProtoUtil.getZAIDFromZOID(ZOID);
        if (map == null) {
            return false;
        }
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // The ZOID entry is carried in the data but is not a policy, so it is skipped.
                if ("ZOID".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                Accounts.PolicyURI puri = Accounts.getPolicyURI(zaid, entry.getKey());
                // A valid value is created or overwritten; any other value deletes the policy, so
                // an empty value clears it.
                if (IAMUtil.isValid(entry.getValue())) {
                    RestProtoUtil.POSTonPUT(puri, AccountsProto.Account.Policy.newBuilder().setPolicyKey(entry.getKey()).setPolicyValue(entry.getValue().toString()).build());
                }
                else {
                    RestProtoUtil.DELETE(puri);
                }
            }
            // the tfa setting is kept both in the policy table and in the MFA policy
            if (map.containsKey(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG.getName())) {
                // the MFA policy needs the default auth domain, so create it if it is missing
                AccountsProto.Account.AuthDomain authDomain = Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
                if(authDomain == null) {
                    Accounts.getAuthDomainURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).addAttribute("ignore.rac","true").POST(AccountsProto.Account.AuthDomain.newBuilder().setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
                }
                // A value that parses as "true" enables MFA (1); anything else, including
                // non-boolean text, disables it (0).
                RestProtoUtil.POSTonPUT(Accounts.getMFAPolicyURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).addAttribute("ignore.rac","true"), AccountsProto.Account.AuthDomain.MFAPolicy.newBuilder().setEnable(!Boolean.parseBoolean(map.get(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG.getName()).toString()) ? 0 : 1).build());
            }
            return true;
        }
        catch (Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public Map<String, String> getOrgPolicyMap(long ZOID) throws Exception {
        String zaid = RestProtoUtil.getZAIDFromZOID(ZOID);
        AccountsProto.Account.Policy[] policies = (AccountsProto.Account.Policy[])RestProtoUtil.GETS(Accounts.getPolicyURI(zaid));
        // Returns null when GETS returns null, and an empty map when it returns no policies.
        if (policies != null) {
            Map<String, String> map = new HashMap<>(policies.length);
            for (AccountsProto.Account.Policy policy : policies) {
                // the tfa setting is read from the MFA policy when one exists
                if (policy.getPolicyKey().equals(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG.getName())) {
                    // With an MFA policy present its enable flag overrides the stored value: 1
                    // gives "true", any other number "false".
                    AccountsProto.Account.AuthDomain.MFAPolicy mfa = com.adventnet.iam.internal.Util.authDomainAPI.getMFAPolicy(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME);
                    if(mfa != null) {
                        String value = "1".equals(String.valueOf(mfa.getEnable())) ? "true" : "false";
                        map.put(policy.getPolicyKey(), value);
                    }
                    else {
                        map.put(policy.getPolicyKey(), policy.getPolicyValue());
                    }
                }
                else {
                    map.put(policy.getPolicyKey(), policy.getPolicyValue());
                }
            }
            return map;
        }
        return null;
    }

    @Override
    public OrgPolicy getOrgPolicy(long ZOID) throws IAMException {
        if (ZOID == -1) {
            return null;
        }
        String zaid = String.valueOf(ZOID);
        OrgPolicy op = null;
        AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid));
        if (acc == null) {
            return null;
        }
        // A disabled account yields an empty OrgPolicy, not null; only a missing account gives
        // null.
        if (acc.getIsEnabled()) {
            AccountsProto.Account.Policy[] ps = (AccountsProto.Account.Policy[])RestProtoUtil.GETS(Accounts.getPolicyURI(zaid));
            op = ProtoToZliteUtil.toOrgPolicy(zaid, ps);
        }
        return op == null ? new OrgPolicy() : op;
    }

    @Override
    public com.adventnet.iam.OrgDomain getPrimaryOrgDomain(long ZOID) throws IAMException {
        try {
            // Only the domain marked primary (IS_PRIMARY 1) is fetched.
            Accounts.DomainURI duri = Accounts.getDomainURI(RestProtoUtil.getZAIDFromZOID(ZOID)).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DOMAIN.IS_PRIMARY, 1)).build();
        
            AccountsProto.Account.Domain d = (AccountsProto.Account.Domain)RestProtoUtil.GET(duri);
            if (d == null) {
                return null;
            }
            return ProtoToZliteUtil.toOrgDomain(d);
        }
        catch(Exception ex) {
            if (ex instanceof IAMException) {
                throw (IAMException)ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public boolean isAdminUser(long adminZUID, long userZUID) throws IAMException {
        com.adventnet.iam.User admin = com.adventnet.iam.internal.Util.USERAPI.getUser(adminZUID);
        com.adventnet.iam.User user = com.adventnet.iam.internal.Util.USERAPI.getUser(userZUID);
        // Both users must exist and belong to an org, the same one.
        if (admin == null || user == null || admin.getZOID() == -1 || user.getZOID() == -1) {
            return false;
        }
        if (admin.getZOID() != user.getZOID()) {
            return false;
        }
        // Only roles 1 and 2 count as admin.
        if(admin.getUserRole() != 2 && admin.getUserRole() != 1) {
            return false;
        }
        return true;
    }

}
