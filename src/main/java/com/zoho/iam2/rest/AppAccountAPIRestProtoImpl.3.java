package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.User;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole;
import com.zoho.accounts.AccountsProto.Account.Invitation;
import com.zoho.accounts.AccountsProto.Account.Invitation.InvitationDetails;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Each write resolves the zaid from the zaaid and checks the app account status before sending the
 * request; reads return null instead of throwing when the zaid is invalid.
 */
public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI {

    public static final Logger LOGGER = Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());

    @Override
    public boolean addAccountMember(int type, long zaaid, String appName,AppAccountService.AccountMember[] accMember)throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type,zaid,zaaid);
        URI uri= RestProtoUtil.POST(Accounts.getAccountMemberURI(zaid,zaaid,type),accMember);
        // The returned instance is read but not checked, so the result does not depend on it.
        uri.getResourceInstance();       
        return true;
    }

    @Override
    public boolean addAccountMember(int type, long zaaid, String appName, AppAccountService.AccountMember accMember) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type,zaid,zaaid);
        URI uri= RestProtoUtil.POST(Accounts.getAccountMemberURI(zaid,zaaid,type),accMember);
        // The result is true only if the POST returned a resource instance id.
        String retzuid=uri.getResourceInstance();
        if(retzuid!=null){
            return true;
        }
        return false;
    }

    @Override
    public boolean changeAccountMemberStatus(int type, long zaaid, long zuid, String appName, int status) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type,zaid,zaaid);
        // Only isActive is set on the member, so the PUT carries just the new status.
        URI uri= RestProtoUtil.PUT(Accounts.getAccountMemberURI(zaid,zaaid,type,zuid),AppAccountService.AccountMember.newBuilder().setIsActive(status).build());
        String retzuid=uri.getResourceInstance();
        if(retzuid!=null){
            return true;
        }
        return false;
    }

    @Override
    public boolean changeOrgUserRole(int type, long zaaid, long zuid, String serviceName) throws IAMException {
        try {

            AccountMember member = Util.appAccountAPI.getAccountMember(type, zaaid, zuid, serviceName);

            if (member == null || member.getIsActive() !=1) {  //not an active member
                return false;
            }

            // Apps in this list do not grant an org role through their "Admin" role; only
            // "SuperAdmin" counts for them.
            List<String> skipChangeAsAdmin = (List) AccountsConfiguration.SKIP_CHANGE_USER_ROLE_WHEN_APPACCOUNT_MEMBER_ROLE_AS_ADMIN.getValue();

            
            boolean isMailMigrated = false;
            User user = Util.USERAPI.getUser(zuid);

            if (user.isOrgSuperAdmin()) {
                return true;
            }

            boolean isSuperAdminInApp = false;
            boolean isAdminInApp = false;
            if (member.getAccountMemberRoleCount() > 0) {
                // Both flags are reassigned on each role and the loop stops at the first
                // SuperAdmin or Admin role, so after the loop they describe that role, or the last
                // role if none matched.
                for (AccountMember.AccountMemberRole memberRole : member.getAccountMemberRoleList()) {
                    String memberRoleName = ProtoUtil.getRoleName(serviceName, memberRole.getZarid());
                    
                    isSuperAdminInApp = "SuperAdmin".equalsIgnoreCase(memberRoleName);
                    isAdminInApp = "Admin".equalsIgnoreCase(memberRoleName);

                    if (isSuperAdminInApp || isAdminInApp) {
                        break;
                    }
                }
            }

            // A user who is already an org admin or super admin keeps that role. Otherwise an app
            // SuperAdmin, or an app Admin of an app not in the skip list, is raised with role
            // value 1. An Admin of a skipped app gets false.
            if (isSuperAdminInApp || isAdminInApp) {
                if (user.isOrgSuperAdmin() || user.isOrgAdmin()) {
                    return true;
                }

                if (isSuperAdminInApp || (isAdminInApp && !skipChangeAsAdmin.contains(serviceName))) {
                    return Util.USERAPI.changeUserRole(zuid, 1);
                }

                return false;
            }

            // The member has no admin role here but is an org admin, so the org role is dropped
            // only if nothing else justifies keeping it.
            if (user.isOrgAdmin() || user.isOrgSuperAdmin()) {

                List<AppAccount> allAppAccounts = Util.appAccountAPI.getAppAccounts(zuid);
                // With only one app account, the user is a member of this account alone, so the
                // scan for other admin roles is skipped.
                if (allAppAccounts.size() > 1) { //must be a member in any other app account
                    for (AppAccount aa : allAppAccounts) {
                        
                        // The "virtualoffice" flag is set before the skip on line 137, so this
                        // account's own app name also counts.
                        if (!isMailMigrated && aa.getAppName().equalsIgnoreCase("virtualoffice")) {
                            isMailMigrated = true;
                        }
                        
                        if (IAMUtil.getLong(aa.getZaaid()) == zaaid) { //just consider other app accounts
                            continue;
                        }

                        List<AppAccountService> appAccountServiceList = aa.getAppAccountServiceList();

                        for (AppAccountService aas : appAccountServiceList) {

                            String appName = aas.getAppName();
                            // Only the first member entry of each service is inspected.
                            AccountMember accountMember = aas.getAccountMember(0);
                            if (accountMember.getAccountMemberRoleCount() > 0) {
                                for (AccountMember.AccountMemberRole memberRole : accountMember.getAccountMemberRoleList()) {
                                    String accMemberRoleName = ProtoUtil.getRoleName(appName, memberRole.getZarid());
                                    
                                    // A SuperAdmin or qualifying Admin role in any other app
                                    // account keeps the org role.
                                    if (accMemberRoleName.equalsIgnoreCase("SuperAdmin") || 
                                            !skipChangeAsAdmin.contains(appName) && accMemberRoleName.equalsIgnoreCase("Admin")) {  //still an admin in another app account
                                        return true;
                                    }
                                    
                                }
                            }

                        }
                    }
                }
                
                // Without a "virtualoffice" app account, one verified org domain is enough to keep
                // the org role.
                if(!isMailMigrated){
                    
                    long zaid = Util.appAccountAPI.getZaid(type, zaaid);
                    
                    List<OrgDomain> allOrgDomain = Util.ORGAPI.getAllOrgDomain(zaid);
                    
                    if(allOrgDomain != null){
                        
                        for(OrgDomain orgDomain : allOrgDomain){
                            
                            if(orgDomain.isVerified()){
                                return true;
                            }
                        }
                        
                    }
                    

                }

                // No reason to keep the role was found, so the user is lowered to role value 0.
                return Util.USERAPI.changeUserRole(zuid, 0);
            }

            return true;

        } catch (IAMException ex) {
            // ACL01 is treated as success rather than failure.
            if (ex.getErrorCodeObj() == IAMErrorCode.ACL01) {
                return true;
            }

            throw ex;
        }
    }
    
    @Override
    public boolean changeAccountMemberRole(int type, long zaaid, long zuid, String appName, String zarid) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type,zaid,zaaid);
        // The same URI, restricted to members whose IS_ACTIVE is not 2, is used to delete the
        // existing roles and then to post the new one, so the member ends with exactly this zarid.
        // If the POST fails, the old roles are already gone.
        URI uri=Accounts.getAccountMemberRoleURI(zaid,zaaid,type,zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Criteria.Comparator.NOT_EQUALS,2)).build(); 
        //deleting
        RestProtoUtil.DELETE(uri);
        //creating
        uri= RestProtoUtil.POST(uri,AccountMemberRole.newBuilder().setZarid(zarid).build());
        String retzuid=uri.getResourceInstance();
        if(retzuid!=null){
            return true;
        }
        return false;
    }

    @Override
    public boolean changeAccountMemberType(int type, long zaaid, String serviceName, long zuid, int memType) throws IAMException {
        return changeAccountMembersType(type, zaaid, serviceName, new Long[]{zuid}, memType);
    }

    @Override
    public boolean changeAccountMembersType(int type, long zaaid, String serviceName, Long[] zuids, int memType) throws IAMException {
        // At most 500 zuids per call; larger batches fail with U122 before any request is made.
        if(zuids.length>500){
            throw new IAMException(IAMErrorCode.U122);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        Accounts.AccountMemberURI uri=Accounts.getAccountMemberURI(zaid,zaaid,type);
        // One PUT updates userType for every listed zuid whose IS_ACTIVE is not 2. The call
        // returns true without checking a response.
        uri.getQueryString().
                setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,Criteria.Comparator.IN,(Object[])zuids).
                        and(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Criteria.Comparator.NOT_EQUALS,2));
        //patching
        RestProtoUtil.PUT(uri,AccountMember.newBuilder().setUserType(memType).build());
        return true;
    }

    @Override
    public InvitationDetails getInvitaion(int type, long zaaid, String appName, String emailID) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            return null;
        }
        // The lookup is narrowed to this app account and app name, because an email can hold
        // invitation details under several accounts.
        Criteria crt=(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)).and(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,appName));
        InvitationDetails invDet=(InvitationDetails)RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid,emailID).getQueryString().setCriteria(crt).build());
        if(invDet!=null){
           return invDet;
        }
        return null;
    }
    @Override
    public List<InvitationDetails> _getInvitaions(int type, long zaaid, String appName, String[] emails) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            return null;
        }
        Criteria crt=(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)).and(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,appName));
        Criteria crt1=crt.and(Accounts.RESOURCE.INVITATION.EMAIL_ID,Criteria.Comparator.IN,emails);
        // "_@DOUBLE_SLASH@" goes where an email id is expected; the emails are matched through the
        // IN criteria instead.
        InvitationDetails[] invDet=(InvitationDetails[])RestProtoUtil.GETS(Accounts.getInvitationDetailsURI(zaid,"_@DOUBLE_SLASH@").getQueryString().setCriteria(crt1).build());
        if(invDet!=null){
           // The result is null when the GET returns nothing and a list otherwise.
           List<InvitationDetails> lis=new ArrayList<>();
           for(InvitationDetails inv:invDet){
               lis.add(inv);
           }
           return lis;
        }
        return null;
    }
    @Override
    public List<InvitationDetails> getInvitaions(int type, long zaaid, String appName) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            return null;
        }
        Criteria crt=(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)).and(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,appName));
        // Invitations whose INVITE_STATUS is 1 are excluded.
        Criteria crt1=crt.and(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,Criteria.Comparator.NOT_EQUALS,1));
        InvitationDetails[] invDet=(InvitationDetails[])RestProtoUtil.GETS(Accounts.getInvitationDetailsURI(zaid,"_@DOUBLE_SLASH@").getQueryString().setCriteria(crt1).build());
        if(invDet!=null){
           List<InvitationDetails> lis=new ArrayList<>();
           for(InvitationDetails inv:invDet){
               lis.add(inv);
           }
           return lis;
        }
        return null;
    }

    @Override
    public boolean updateInvitaion(int type, long zaaid, String appName, String emailID, int status, String roleName,int orgRole,String invitationDetails) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type,zaid,zaaid);
        InvitationDetails invDet=(InvitationDetails)RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid,emailID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid).and(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,appName))).build());        
        InvitationDetails.Builder invBuilder=InvitationDetails.newBuilder();
        if(invDet!=null){
            // A status of -1 means "leave unchanged", and it also controls orgRole: orgRole is
            // only sent when a status is given. A null roleName or invitationDetails is likewise
            // left out.
            if(status!=-1){
                invBuilder.setStatus(status);
            }
            if(roleName!=null){
                invBuilder.setRoleName(roleName);
            }
            if(status!=-1){
                invBuilder.setOrgRole(orgRole);
            }
            if(invitationDetails!=null){
                invBuilder.setArgsData(invitationDetails);
            }
                
            // Only the fields set on the builder are sent, addressed by the existing invitation
            // id. The result is false when no invitation exists for this account and app.
            RestProtoUtil.PUT(Accounts.getInvitationDetailsURI(zaid,emailID,invDet.getAppaccountInvitationId()),invBuilder.build());
            return true;
        }
        return false;
    }


    @Override
    public boolean inviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException {

        // An org role of -1 means none is set on the invitation.
        return inviteUserToAppAccount(type, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, acceptURL, rejectURL, idp, -1);
    }

    @Override
    public boolean inviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, int userOrgRole) throws IAMException {

        // These overloads send mail by default, with no custom parameters and no args data.
        return inviteUserToAppAccount(type, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, acceptURL, rejectURL, idp, userOrgRole, true, null,null);
    }

    @Override
    public boolean inviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, int userOrgRole,
            boolean sendMail, VOMap<Object> customParam,String invitationDetails) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        // Only null is rejected here, unlike the isValid checks elsewhere.
        if (zaid == null) {
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type, zaid, zaaid);
        // The user is looked up with the id as given, before it is lowercased.
        User u = Util.USERAPI.getUser(emailID);
        
        boolean isMobileNo = IAMUtil.isValidIAMMobileFormat(emailID);

        if (com.zoho.accounts.internal.util.Util.isValidEmailId(emailID)) {
            emailID = emailID.toLowerCase();
            // Blocked email domains are only refused for people without an existing user. Mobile
            // numbers skip the domain check, and any other format fails with U128.
            if (u == null && (IAMUtil.isEmailHavingBlockedEmailDomain(emailID) || DCLUtil.isBlockedEmailDomain(emailID))) {
                throw new IAMException(IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
            }
        } else if (!isMobileNo) {
            throw new IAMException(IAMErrorCode.U128);
        }

        // An existing user already in this org cannot be invited (O114).
        if (u != null && u.getZaid().equals(zaid)) {
            throw new IAMException(IAMErrorCode.O114);
        }
        // An idp of -1 selects the ZOHO identity provider.
        if (idp == -1) {
            idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
        }
        String retzuid = null;
        InvitationDetails.Builder invDetails = InvitationDetails.newBuilder();
        invDetails.setZaaid(zaaid + "").setRoleName(roleName).setAppName(appName);
        if (Util.isValid(acceptURL)) {
            invDetails.setAcceptUrl(acceptURL);
        }
        if (Util.isValid(rejectURL)) {
            invDetails.setRejectUrl(rejectURL);
        }
        if (userOrgRole != -1) {
            invDetails.setOrgRole(userOrgRole);
        }
        if(Util.isValid(invitationDetails)){
            invDetails.setArgsData(invitationDetails);
        }
        JSONObject job = null;
        Invitation inv = (Invitation) RestProtoUtil.GET(Accounts.getInvitationURI(zaid, emailID));

        // If copying the custom parameters fails, the error is only logged. Any keys copied before
        // the failure are still sent, because job stays non-null.
        if (customParam != null) {
            try {
                Set<String> keys = customParam.keySet();
                job = new JSONObject();
                for (String key : keys) {
                    job.put(key, customParam.get(key));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Invalid param map", e);
            }
        }

        // For an existing invitation, the details for this app account are replaced rather than
        // duplicated: delete, post the new details, then read them back so the stored copy can be
        // attached to the invitation update.
        if (inv != null) {
            //deleting existing InvitationDetails if present
            Accounts.InvitationDetailsURI invDetUri = Accounts.getInvitationDetailsURI(zaid, emailID);
            invDetUri = invDetUri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)).build();
            try {
                if (invDetUri != null && invDetUri.GET() != null) {
                    invDetUri.DELETE();
                }
            } catch (ResourceException e) {
                // A failed delete is logged and the new details are still posted.
                LOGGER.log(Level.SEVERE, "Exception while deleting the duplicate entry", e);
            }
            URI invu = RestProtoUtil.POST(Accounts.getInvitationDetailsURI(zaid, emailID), invDetails.build());
            retzuid = invu.getResourceInstance();
            InvitationDetails getDet = (InvitationDetails) RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid, emailID, retzuid));
            // The invite status is reset to 0, and reinvite.restrict is set to false so the update
            // is treated as a reinvite.
            Invitation.Builder invbuilder = Invitation.newBuilder().setIpAddress(ipAddress).setIdp(idp).setInviteStatus(0);
            URI invUri = Accounts.getInvitationURI(zaid, emailID).addAttribute("INVITATION_DETAILS", getDet);
            if (sendMail) {
                invUri = invUri.addAttribute("send.mail", "true");
            }
            if (job != null && job.length() > 0) {
                invUri = invUri.addAttribute("CUSTOM_PARAM", job);
            }
            // The return value is not reassigned here, so this attribute depends on addAttribute
            // changing invUri in place.
            invUri.addAttribute("reinvite.restrict", "false");
            RestProtoUtil.PUT(invUri, invbuilder.build());
        } else {
            // A new invitation carries its details inline and is created with a single POST.
            Invitation.Builder invbuilder = Invitation.newBuilder().setEmailId(emailID).setIpAddress(ipAddress).setIdp(idp);
            if (Util.isValid(firstName)) {
                invbuilder.setFirstName(firstName);
            }
            if (Util.isValid(lastName)) {
                invbuilder.setLastName(lastName);
            }
            invbuilder.addInvitationDetails(invDetails);
            URI invUri = Accounts.getInvitationURI(zaid);
            if (sendMail) {
                invUri = invUri.addAttribute("send.mail", "true");
            }
            if (job != null && job.length() > 0) {
                invUri = invUri.addAttribute("CUSTOM_PARAM", job);
            }
            URI invu = RestProtoUtil.POST(invUri, invbuilder.build());
            retzuid = invu.getResourceInstance();
        }
        // In both branches, success means the POST returned a resource instance id.
        if (retzuid != null) {
            return true;
        }
        return false;
    }
}
