package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.SamlIssuerDetails;
import com.adventnet.iam.User;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrgAPIRestProtoImpl extends Cacheable implements OrgInternalAPI {
    private static final Logger LOGGER = Logger.getLogger(OrgAPIRestProtoImpl.class.getName());

    /**
     * Returns null rather than an empty list when the email is invalid, when nothing matches, or
     * when the lookup fails.
     */
    public List<Long> getEmailIDInvitedOrgs(String emailId, int org_type) throws IAMException {
        List<Long> orgIDs = new ArrayList<>();
        AccountsInternalProto.InvitedUserDetails[] invitedUserDetails_orgtype;
        if (!Util.isValid(emailId)) {
            return null;
        }

        try {

            Criteria invitedUserOrgcriteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, Criteria.Comparator.EQUALS, emailId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_TYPE, Criteria.Comparator.EQUALS,
                    org_type);

            invitedUserDetails_orgtype = AccountsInternal.getInvitedUserDetailsURI().
                    getQueryString().setCriteria(invitedUserOrgcriteria)
                    .build()
                    .GETS();

            if (invitedUserDetails_orgtype == null || invitedUserDetails_orgtype.length <= 0) {
                return null;
            }

            for (AccountsInternalProto.InvitedUserDetails invitedUserOrg : invitedUserDetails_orgtype) {
                orgIDs.add(Long.valueOf(invitedUserOrg.getOrgId()));
            }

            return orgIDs;

        } catch (ResourceException e) {
            // The lookup error is logged and swallowed, so a caller cannot tell a failure from an
            // email with no invitations.
            LOGGER.log(Level.WARNING, "Exception occured while getting the  user invited orgs" + emailId, e);

        }

        return null;

    }

    public boolean addInvitedEmailId(String emailId, long orgId, int orgType) throws IAMException {
        return addInvitedUserDetail(orgType, orgId, emailId, -1, null);
    }

    public boolean deleteInviteEmailIdOrg(String emailId, long orgId) throws IAMException {
        // The org id -1 is rejected so the delete always matches on both the email and the org.
        if (IAMUtil.isValidEmailId(emailId) && orgId != -1) {
            Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, Criteria.Comparator.EQUALS, emailId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, Criteria.Comparator.EQUALS, orgId);
            AccountsInternal.InvitedUserDetailsURI deleteuri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
            return RestProtoUtil.DELETE(deleteuri);
        }
        return false;
    }

    public boolean addInvitedUserDetail(int orgType, long orgId, String emailId, int status, String argsData) throws IAMException {

        // orgId is not checked here, so an orgId of -1 is still written as the string "-1".
        if (!(IAMUtil.isValidEmailId(emailId) && orgType != -1)) {
            return false;
        }

        AccountsInternal.InvitedUserDetailsURI uri = AccountsInternal.getInvitedUserDetailsURI();

        AccountsInternalProto.InvitedUserDetails.Builder invitedUsersB = AccountsInternalProto.InvitedUserDetails.newBuilder().setEmailId(emailId).setOrgId(String.valueOf(orgId)).setOrgType(orgType).setInvitationTime(System.currentTimeMillis());
        // The status is kept only when it is 1 or below and not -1. Any other value, including 2
        // and -1, is stored as 1. For example, 0 stays 0 and 5 becomes 1.
        invitedUsersB.setStatus((status != -1 && status <= 1) ? status : 1);

        if (Util.isValid(argsData)) {
            invitedUsersB.setArgsData(argsData);
        }

        // The invitation time is the current clock at build time. The POST result is not examined,
        // so true only means no exception was thrown.
        RestProtoUtil.POST(uri, invitedUsersB.build());

        return true;
    }

    public boolean updateInvitedUserDetail(int orgType, long orgId, String emailId, int status, String argsData) throws IAMException {

        // There must be at least one field to change. status -1 and a null argsData both mean
        // "leave as is", so an empty string for argsData is still written.
        if (IAMUtil.isValidEmailId(emailId) && (status != -1 || argsData != null)) {

            AccountsInternalProto.InvitedUserDetails.Builder invitedUsersB = AccountsInternalProto.InvitedUserDetails.newBuilder();

            if (status != -1) {
                invitedUsersB.setStatus(status);
            }
            if (argsData != null) {
                invitedUsersB.setArgsData(argsData);
            }
            // This updates every invitation row for this email and org. orgType is not part of the
            // match.
            Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, emailId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, orgId);
            URI uri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
            RestProtoUtil.PUT(uri, invitedUsersB.build());

            return true;
        }

        return false;
    }

    public AccountsProto.Account.Invitation getInvitedUserDetails(int orgType, long orgId, String emailId) throws IAMException {

        // Unlike the other invitation methods, this accepts any non-empty emailId without checking
        // its email format.
        if (!Util.isValid(emailId) || orgId == -1) {
            return null;
        }
        Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, orgId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_TYPE, orgType).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, emailId);

        AccountsInternal.InvitedUserDetailsURI uri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
        AccountsInternalProto.InvitedUserDetails invDetails = (AccountsInternalProto.InvitedUserDetails) RestProtoUtil.GET(uri);

        return ProtoToZliteUtil.toInvitation(invDetails);
    }

    public List<AccountsProto.Account.Invitation> getInvitedUserDetails(int orgType, long orgId, String[] emailIds) throws IAMException {
        return _getInvitedUserDetails(orgType, orgId, emailIds);
    }

    public List<AccountsProto.Account.Invitation> _getInvitedUserDetails(int orgType, long orgId, String[] emailIds) throws IAMException {
        // A null or empty array returns null before any query, so an IN clause with no values is
        // never built.
        if (emailIds == null || emailIds.length < 1) {
            return null;
        }
        Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, orgId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_TYPE, orgType);
        criteria.and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.EMAIL_ID, Criteria.Comparator.IN, emailIds);
        AccountsInternal.InvitedUserDetailsURI uri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
        AccountsInternalProto.InvitedUserDetails[] invDetails = (AccountsInternalProto.InvitedUserDetails[]) RestProtoUtil.getAllMessages(uri);

        // A null result from the lookup is passed on as null, while a non-null empty result
        // becomes an empty list.
        if (invDetails == null) {
            return null;
        }

        List<AccountsProto.Account.Invitation> invList = new ArrayList<AccountsProto.Account.Invitation>(invDetails.length);

        for (AccountsInternalProto.InvitedUserDetails invDet : invDetails) {
            invList.add(ProtoToZliteUtil.toInvitation(invDet));
        }

        return invList;
    }

    public List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int orgType, long orgId) throws IAMException {

        return getAllInvitedUserDetails(orgType, orgId, -1);
    }

    /**
     * A status of -1 leaves the status out of the filter, so invitations of every status are
     * returned.
     */
    public List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int orgType, long orgId, int status) throws IAMException {
        Criteria criteria = new Criteria(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_ID, orgId).and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.ORG_TYPE, orgType);

        if (status != -1) {
            criteria.and(AccountsInternal.RESOURCE.INVITEDUSERDETAILS.STATUS, status);
        }
        AccountsInternal.InvitedUserDetailsURI uri = AccountsInternal.getInvitedUserDetailsURI().getQueryString().setCriteria(criteria).build();
        AccountsInternalProto.InvitedUserDetails[] invDetails = (AccountsInternalProto.InvitedUserDetails[]) RestProtoUtil.getAllMessages(uri);

        if (invDetails == null) {
            return null;
        }

        List<AccountsProto.Account.Invitation> invList = new ArrayList<AccountsProto.Account.Invitation>(invDetails.length);

        for (AccountsInternalProto.InvitedUserDetails invDet : invDetails) {
            invList.add(ProtoToZliteUtil.toInvitation(invDet));
        }

        return invList;
    }

    public boolean restoreDeletedUsers(int orgType, long zid, String serviceName, Long[] zuids, boolean skipIfMemberNotPresent) throws IAMException {
        LOGGER.log(Level.INFO, "Gonna restore completely deleted users from DB when the deleted user present in AppAccount / ServiceOrg.");
        LOGGER.log(Level.INFO, "Gonna validate and add the users which are all deleted completely. ORG TYPE ::: {0}, ZID ::: {1}, ZUIDS ::: {2}", new Object[] {orgType, zid, zuids != null ? Arrays.asList(zuids) : "~NULL~"});
        // An app-account org needs a serviceName to pass this check, even though serviceName is
        // not read after it.
        if (zuids == null || zuids.length == 0 || orgType == -1 || (AccountsConstants.OrgType.isAppAccountType(orgType) && serviceName == null)) {
            return false;
        }

        // Only app-account orgs resolve a real account id from zid. Every other org type restores
        // users under AccountsConstants.CLOSED_ACCOUNT.
        String zaid = AccountsConstants.OrgType.isAppAccountType(orgType) ? RestProtoUtil.getZAIDFromZAAID(zid) : AccountsConstants.CLOSED_ACCOUNT;
        List<Long> zuidList = new ArrayList<>(zuids.length);

        if (AccountsConstants.OrgType.isAppAccountType(orgType)) {
            Accounts.AccountMemberURI accMemUri = Accounts.getAccountMemberURI(zaid, zid, orgType).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[]) zuids)).build();
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accMembers = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil.getAllMessages(accMemUri);
            if (accMembers != null) {
                for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember accMember : accMembers) {
                    long memberZuid = IAMUtil.getLong(accMember.getZid());
                    zuidList.add(memberZuid);
                }
            }
        } else {
            // Service-org members are addressed by the converted org type together with the given
            // orgType.
            int orgOrgType = ServiceOrgUtil.getconvertedOrgType(orgType);
            AccountsInternal.ServiceOrgMemberURI servOrgMemUri = AccountsInternal.getServiceOrgMemberURI(orgOrgType, zid, orgType).getQueryString().setCriteria(new Criteria(AccountsInternal.RESOURCE.SERVICEORGMEMBER.ZUID, Criteria.Comparator.IN, (Object[]) zuids)).build();
            AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[] serviceOrgMembers = (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember[]) RestProtoUtil.getAllMessages(servOrgMemUri);
            if (serviceOrgMembers != null) {
                for (AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgMember serviceOrgMember : serviceOrgMembers) {
                    long memberZuid = IAMUtil.getLong(serviceOrgMember.getZuid());
                    zuidList.add(memberZuid);
                }
            }
        }

        // The count check runs before users still present are removed below, so it compares the
        // requested ids with ids that are members of the org at all. With skipIfMemberNotPresent
        // false, any requested id that is not a member fails the whole call before anything is
        // restored.
        if (!skipIfMemberNotPresent && (zuids.length != zuidList.size())) {
            throw new IAMException(IAMException.IAMErrorCode.A102);
        }
        // All requested ids were skipped as non-members, so there is nothing to restore. This
        // still counts as success.
        if (zuidList.isEmpty()) {
            return true;
        }

        List<User> users = IAMProxy.getInstance().getUserAPI().getUsers(zuidList.toArray(new Long[zuidList.size()]));

        // Keep only the members whose user record no longer exists
        if (users != null) {
            for (User user : users) {
                long memberZuid = user.getZUID();
                // Long.valueOf is needed here: remove(long) would bind to List.remove(int index)
                // and remove by position instead of by value.
                zuidList.remove(Long.valueOf(memberZuid));
            }
        }

        if(!zuidList.isEmpty()) {
            for (Long zuid : zuidList) {
                try {
                    String memberZuid = String.valueOf(zuid);
                    // Both writes send the migration-mode header. A failure for one id is logged
                    // and the loop moves on, so the method still returns true when some ids were
                    // not restored.
                    AgentResource.getZUIDURI(zaid, memberZuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").POSTONPUT(AgentResourceProto.ZAID.ZUID.newBuilder().setZuid(memberZuid).build());
                    // The restored record is a placeholder with a fixed first name and user status
                    // 2, not the user's former data.
                    Accounts.getUserURI(zaid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").POST(AccountsProto.Account.User.newBuilder().setFirstName("Closed User").setZuid(memberZuid).setUserStatus(2).build());
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Error occurred while restoring user. User ZUID ::: " + zuid, ex);
                }
            }
            LOGGER.log(Level.INFO, "Successfully restored deleted users. Restored Users List ::: {0}", zuidList);
        }
        return true;
    }
    
    @Override
    public String addSamlApp(String zaid, String appName, String acsUrl, String issuer, String nameId, String signinUrl, boolean isIdp_supported, String description, String allowedZID, String defaultRelayState,
            boolean enableLogout, String logoutUrl) throws IAMException {
        String cert = null;
        String key = null;
        // When no certificate is generated, both key and cert are passed on as null. Otherwise
        // element 0 is the certificate and element 1 the key.
        List<String> certKey = Util.generateCertificate();

        if (!certKey.isEmpty()) {
            cert = certKey.get(0);
            key = certKey.get(1);
        }
        return SamlProviderUtil.addApp(zaid, appName, acsUrl, issuer, nameId, signinUrl, isIdp_supported, description, key, cert, allowedZID, defaultRelayState, enableLogout, logoutUrl);

    }

    @Override
    public boolean updateSamlApp(String zaid, String appid, String appName, String acsUrl, String issuer, String nameId, String signinUrl, boolean isIdp_supported, String description, String allowedZID, String defaultRelayState,
            boolean enableLogout, String logoutUrl) throws IAMException {

        // The order of the arguments differs from this method's parameters. isIdp_supported is
        // passed after enableLogout here.
        return SamlProviderUtil.updateApp(zaid, appid, appName, acsUrl, issuer, nameId, signinUrl, description, allowedZID, defaultRelayState, enableLogout, isIdp_supported, logoutUrl);
    }

    @Override
    public boolean updateSamlAppStatus(String zaid, String appid, boolean isEnabled) throws IAMException {
        return SamlProviderUtil.updateAppStatus(zaid, appid, isEnabled);
    }

    @Override
    public boolean deleteSamlApp(String zaid, String appid) throws IAMException {
        return SamlProviderUtil.deleteApp(zaid, appid);
    }

    @Override
    public AccountsProto.Account.SAMLApp getSamlApp(String zaid, String appid) throws IAMException {
        AccountsProto.Account.SAMLApp app = SamlProviderUtil.getSamlAppid(zaid, appid);
        return app;
    }

    @Override
    public List<AccountsProto.Account.SAMLApp> getAllSamlApp(String zaid) throws IAMException {
        AccountsProto.Account.SAMLApp[] apps=(AccountsProto.Account.SAMLApp[])RestProtoUtil.GETS(Accounts.getSAMLAppURI(zaid));
        if (apps == null) {
            return null;
        }
        List<AccountsProto.Account.SAMLApp> appList = new ArrayList<AccountsProto.Account.SAMLApp>();
        for(AccountsProto.Account.SAMLApp app:apps){
            appList.add(app);
        }
        return appList;
    }

    @Override
    public List<AccountsProto.Account.SAMLApp.SAMLUser> getSamlUsers(String zoid, String appid) throws IAMException {
        // "_@DOUBLE_SLASH@" stands in for the app id in the path. The app is picked by the
        // criteria on APP_ID below.
        Accounts.SAMLUserURI uri = Accounts.getSAMLUserURI(zoid, "_@DOUBLE_SLASH@");
        uri = uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SAMLAPP.APP_ID, appid)).build();
        AccountsProto.Account.SAMLApp.SAMLUser[] users = (AccountsProto.Account.SAMLApp.SAMLUser[]) RestProtoUtil.getAllMessages(uri);
        if (users == null) {
            return null;
        }
        List<AccountsProto.Account.SAMLApp.SAMLUser> userList = new ArrayList<AccountsProto.Account.SAMLApp.SAMLUser>(users.length);
        for (AccountsProto.Account.SAMLApp.SAMLUser user : users) {
            userList.add(user);
        }

        return userList;
    }

    @Override
    public List<AccountsProto.Account.SAMLApp> getSamlAppsofUser(String zuid) throws IAMException {

        String zaid = Util.USERAPI.getZAIDFromZUID(zuid);
        // Only the user's enabled SAML assignments are matched, within the account resolved from
        // the zuid.
        Criteria criteria = new Criteria(Accounts.RESOURCE.SAMLUSER.ZID, zuid).and(new Criteria(Accounts.RESOURCE.SAMLUSER.IS_ENABLED, true));
        Accounts.SAMLAppURI uri = Accounts.getSAMLAppURI(zaid).getQueryString().setCriteria(criteria).build();

        AccountsProto.Account.SAMLApp[] apps = (AccountsProto.Account.SAMLApp[]) RestProtoUtil.GETS(uri);

        if (apps == null) {
            return null;
        }
        List<AccountsProto.Account.SAMLApp> appList = new ArrayList<AccountsProto.Account.SAMLApp>(apps.length);
        for (AccountsProto.Account.SAMLApp app : apps) {
            appList.add(app);
        }
        return appList;
    }

    @Override
    public boolean deleteSamlAppLogo(String zaid, long zid) throws IAMException {
        try {
            return SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(zid), PhotoUtil.Type.SAMLORG, zaid));
        } catch (ResourceException ex) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    @Override
    public boolean isSamlAppLogoExist(String ZOID, long zsaid) throws IAMException {
        Accounts.SAMLAppLogoURI sauri = Accounts.getSAMLAppLogoURI(ZOID, zsaid);
        return RestProtoUtil.GET(sauri) != null;
    }

    @Override
    public boolean addUserstoSamlApp(Long zoid, String appid, String[] zids) throws IAMException {
        // This lookup comes first so the users are posted under the stored app id. A null zids
        // array throws NullPointerException at the next line.
        AccountsProto.Account.SAMLApp app = SamlProviderUtil.getSamlAppid(Long.toString(zoid), appid);
        List<AccountsProto.Account.SAMLApp.SAMLUser> samluserlist = new ArrayList<>(zids.length);
        for (String zid : zids) {
            samluserlist.add(AccountsProto.Account.SAMLApp.SAMLUser.newBuilder().setZid(zid).setIsEnabled(true).build());
        }
        Accounts.SAMLUserURI uri = Accounts.getSAMLUserURI(zoid, app.getAppId());
        // A single user is posted as one message and several as an array. An empty zids array
        // reaches the array post with no elements.
        if (samluserlist.size() == 1) {
            RestProtoUtil.POST(uri, samluserlist.get(0));
        } else {
            RestProtoUtil.POST(uri, samluserlist.toArray(new AccountsProto.Account.SAMLApp.SAMLUser[samluserlist.size()]));
        }
       
        return true;

    }

    @Override
    public boolean updateUsertoSamlApp(Long zoid, String appid, String zid, boolean isEnabled) throws IAMException {
        // This is called only to check that the app exists in the org; its result is not used.
        SamlProviderUtil.getSamlAppid(Long.toString(zoid), appid);
        AccountsProto.Account.SAMLApp.SAMLUser samluser = (AccountsProto.Account.SAMLApp.SAMLUser) RestProtoUtil.GET(Accounts.getSAMLUserURI(zoid, appid, zid));
        if (samluser == null) {
            throw new IAMException(IAMException.IAMErrorCode.SAML102);
        }
        boolean isModified = false;
        AccountsProto.Account.SAMLApp.SAMLUser.Builder samlUserbuildr = AccountsProto.Account.SAMLApp.SAMLUser.newBuilder();
        // The PUT is sent only when the requested state differs from the stored one, and in that
        // case the method returns true.
        if (!isEnabled == samluser.getIsEnabled()) {
            samlUserbuildr.setIsEnabled(isEnabled);
            isModified = true;
        }
        if (isModified)

        {
            RestProtoUtil.PUT(Accounts.getSAMLUserURI(zoid, appid, zid), samlUserbuildr.build());
            return true;
        }

        return false;
    }


    @Override
    public SamlIssuerDetails getSamlIssuerDetails(Long zoid, String appid) throws IAMException {
        AccountsProto.Account.SAMLApp app = SamlProviderUtil.getSamlAppid(Long.toString(zoid), appid);
        // The login URL and the issuer are the same path under the IAM URL. The fingerprint is
        // always left null.
        String samlidpLoginURL = Util.getIAMURL() + "/saml2/idp/" + app.getAppId();
        String Issuer = Util.getIAMURL() + "/saml2/idp/" + app.getAppId();
        String publicKey = app.getPublicKey();
        String logoutUrl = Util.getIAMURL() + "/samlSPNotify/" + app.getAppId();
        String fingerPrint = null;
        return new SamlIssuerDetails(samlidpLoginURL, Issuer, publicKey, logoutUrl, fingerPrint);
    }

}
