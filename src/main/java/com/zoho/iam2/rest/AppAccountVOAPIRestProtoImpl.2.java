package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.resource.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * REST-backed implementation of AppAccountVOAPI: each method resolves the owning organisation
 * (ZOID or ZAID) first, then calls the accounts REST resources through RestProtoUtil and converts
 * the proto results with ProtoToZliteUtil.
 */
public class AppAccountVOAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI {
    public static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIRestProtoImpl.class.getName());
    /**
     * Update the specific application user policy key-value.
     *
     * @param orgType     the application user type
     * @param zaaid       the zaaid of the application user
     * @param policyName  the policy key name
     * @param policyValue the policy key value
     * @return if the policy is updated the method will return true
     * @throws IAMException if the application user does not exist with the
     *                      specified ZAAID or is disabled
     */
    public boolean updateAppAccountPolicy(int orgType, long zaaid, String policyName, String policyValue)
            throws IAMException {
        AppAccount appAc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        // POSTonPUT is used so the same call both creates a missing policy key and overwrites an
        // existing one.
        RestProtoUtil.POSTonPUT(
            Accounts.getAppAccountPolicyURI(appAc.getZOID(), zaaid, policyName),
                AccountsProto.Account.AppAccount.AppAccountPolicy.newBuilder().setPolicyKey(policyName)
                        .setPolicyValue(policyValue).build());
        return true;
    }

    /**
     * Delete the policy value of the specific policy key.
     *
     */
    public boolean deleteAppAccountPolicy(int orgType, long zaaid, String policyName) throws IAMException {
        AppAccount appAc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        return RestProtoUtil.DELETE(Accounts.getAppAccountPolicyURI(appAc.getZOID(), zaaid, policyName));
    }

    public boolean updateAppAccountAddress(int orgType, long zaaid, int addressType, Address address)
            throws IAMException {
        AppAccount appAc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        // A null address deletes the stored address of this type instead of saving one. The
        // enabled check used by the other writers is not applied here, so disabled accounts can
        // still have their address changed.
        if (address != null) {
            AccountsProto.Account.AppAccount.AppAccountAddress appAccountAddress = ProtoToZliteUtil.toAppAccountAddress(addressType, address);
            RestProtoUtil.POSTonPUT(Accounts.getAppAccountAddressURI(appAc.getZOID(), zaaid, addressType), appAccountAddress);
        } else {
            RestProtoUtil.DELETE(Accounts.getAppAccountAddressURI(appAc.getZOID(), zaaid, addressType));
        }
        return true;
    }

    /**
     * This method will fetch all the app accounts by which the specified member with the ZARID is the part of.
     *
     * @param zuid    the ZUID of the member
     * @param zarid     the ZARID of the member
     */
    public List<AppAccount> getAppAccounts(int orgType, long zuid, String zarid) throws IAMException {
        // A null is returned only when the role fails both checks, so a role that ServiceOrgUtil
        // accepts for this org type is still queried even if IAMUtil.isValid rejects it.
        if (!IAMUtil.isValid(zarid) && !ServiceOrgUtil.isValidRole(orgType,zarid)) {
            return null;
        }
        // The converted value is only checked for -1 here and is not used afterwards; -1 means the
        // org type has no parent mapping and is reported as AA115.
        int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
        if (porgType == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if (zaid == null) {//this zuid is invalid
            return null;
        }
        // The same sub-service filter is applied twice, once on the main query and once on the
        // APPACCOUNTSERVICE sub-resource, so that both the matched accounts and their embedded
        // service rows are limited to this org type.
        Criteria subSercriteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        Criteria criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid)
                .and(Accounts.RESOURCE.ACCOUNTMEMBER.ZARID, zarid);
        AccountsProto.Account.AppAccount appAccounts[] = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(Accounts.getAppAccountURI(zaid)
                .getQueryString()
                .setCriteria(criteria.and(subSercriteria))
                .addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subSercriteria).build());
        if (appAccounts == null) {
            return null;
        }
        List<com.adventnet.iam.AppAccount> appAccountList = new ArrayList<com.adventnet.iam.AppAccount>(appAccounts.length);
        for (AccountsProto.Account.AppAccount appAccount : appAccounts) {
            appAccountList.add(ProtoToZliteUtil.toAppAccount(appAccount));
        }
        return appAccountList;
    }

    /**
     * This method is used to retrieve the member details from the Application account
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application account
     * @param zuid        the ZUID of the member
     * @return <code>com.adventnet.iam.AccountMember</code> object, the default
     * properties of the account member is set by the system
     * @throws IAMException if the application account does not exist
     */
    @Override
    public AccountMember getMember(int orgType, long zaaid, long zuid) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember memb = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) RestProtoUtil.GET(
                Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, orgType, zuid)
                        .getQueryString().addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).build());
        if (memb != null) {
            return ProtoToZliteUtil.toAccountMember(memb);
        }
        else{
            // not a direct member of the account, look it up as an external member
            return getExternalMember(orgType,zaaid,zuid);
        }
    }

    public boolean isMember(int orgType, long zaaid, long zuid) throws IAMException {
        // Membership goes through Util.appAccountVOAPI.getMember, so it includes external members
        // and throws AA103 when the app account does not exist, instead of returning false.
        return Util.appAccountVOAPI.getMember(orgType, zaaid, zuid)!=null;
    }

    public boolean isAppAccountLogoExist(int orgType, long zaaid) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (zaid != null) {
            return RestProtoUtil.GET(Accounts.getAppAccountLogoURI(zaid, zaaid)) != null;
        }
        return false;
    }

    public VOMap<Object> getAppAccountLogoInfo(int orgType, long zaaid) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (zaid != null) {
            AccountsProto.Account.AppAccount.AppAccountLogo logo = (AccountsProto.Account.AppAccount.AppAccountLogo) RestProtoUtil.GET(Accounts.getAppAccountLogoURI(zaid, zaaid));
            if (logo == null) {
                return null;
            }
            VOMap<Object> vomap = new VOMap<>();
            // When the logo has no stored permission, PUBLIC is reported; the times fall back to
            // -1 so callers can tell an absent value from a real timestamp.
            vomap.put("view_permission", logo.hasViewPermission() ? String.valueOf(logo.getViewPermission()) : String.valueOf(PhotoUtil.Permission.PUBLIC.value));
            vomap.put("modified_time", logo.hasModifiedTime() ? logo.getModifiedTime() : -1l);
            vomap.put("created_time", logo.hasCreatedTime() ? logo.getCreatedTime() : -1l);
            return vomap;
        }
        return null;
    }

    /**
     * This method will fetch the application details in bulk
     *
     * @param orgType        the application user type
     * @param zaaids the zaaid of the application user
     * @return the app accounts as <code>java.util.List<com.adventnet.iam.AppAccount></code> object
     */
    @Override
    public List<AppAccount> getAppAccounts(int orgType, Long zaaids[]) throws IAMException {
        // A null or empty array returns null rather than an empty list; more than 1000 ids are
        // rejected with U122 before any request is made.
        if (zaaids == null || zaaids.length < 1) {
            return null;
        }
        if (zaaids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        return _getAppAccounts(orgType,zaaids);
    }

    /**
     * This method will return a mapping of zuid with a list of accounts that the user belongs based on their ZUID.
     * @param orgType
     * @param zuids zuid of the application user
     * @return VOMap
     */
    public VOMap<List<Long>> getZAAIDS(int orgType, Long[] zuids) throws IAMException {
        if (zuids == null || zuids.length < 1) {
            return null;
        }
        // The same 1000-entry cap as the bulk app account lookup bounds the IN criteria sent to
        // the server.
        if (zuids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        int porgType = ServiceOrgUtil.getconvertedOrgType(orgType, true);
        if (porgType == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        // The ZAID is taken from the first ZUID only, so every ZUID in the batch is queried under
        // that one organisation's member resource; users from other organisations in the same
        // array are not looked up separately.
        String zaid = RestProtoUtil.getZAIDFromZUID(zuids[0]);
        Criteria criteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, (Object[]) zuids);
        // The "_@DOUBLE_SLASH@" value is passed in place of a single app account id, so that the
        // member query spans every app account under the ZAID rather than one.
        AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] members = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember[]) RestProtoUtil.GETS(Accounts.getAccountMemberURI(zaid, "_@DOUBLE_SLASH@", orgType).getQueryString().setCriteria(criteria).build());
        if (members == null) {
            return null;
        }
        // The result is keyed by the ZID string returned in each member record, not by the Long
        // values passed in, so callers must look up with String.valueOf(zuid). A ZUID with no
        // memberships has no entry at all.
        VOMap<List<Long>> voMap = new VOMap();
        for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members) {
            String zuid = member.getZid();
            List<Long> zaaids = voMap.get(zuid);
            if (zaaids == null) {
                zaaids = new ArrayList<>();
                voMap.put(zuid, zaaids);
            }
            // One ZUID can appear under several app accounts; each member record adds its parent's
            // ZAAID, e.g. two memberships give a list of two ZAAIDs for that ZUID.
            zaaids.add(IAMUtil.getLong(member.getParent().getZaaid()));
        }
        return voMap;
    }

    /**
     * This method is to get the application details by specifying the ZUID of a member.
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application user
     * @param zuid        the ZUID of the member
     * @return the <code>com.adventnet.iam.AppAccount</code> object
     */
    public AppAccount getAppAccount(int orgType, long zaaid, long zuid) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        Criteria subSercriteria = new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, orgType);
        Criteria memberCriteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid);
        // Only active memberships (IS_ACTIVE = 1) of the ZUID are matched; the member filter and
        // the sub-service filter are combined on the main query.
        memberCriteria.and(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,1);
        com.zoho.accounts.AccountsProto.Account.AppAccount appAccount = (com.zoho.accounts.AccountsProto.Account.AppAccount) com.zoho.iam2.rest.RestProtoUtil.GET(
                Accounts.getAppAccountURI(appAcc.getZOID(), zaaid)
                        .getQueryString()
                        .setCriteria(memberCriteria.and(subSercriteria))
                        .addSubResource(Accounts.RESOURCE.APPACCOUNTSERVICE.table(), subSercriteria).build());
        // If the user is not an active member, the GET may return null and the result then depends
        // on how toAppAccount handles a null proto.
        return ProtoToZliteUtil.toAppAccount(appAccount);
    }

    /**
     * This method is to fetch email details from an Application account by specifying the ZAAID.
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application user
     * @return user email details of the specified ZAAID
     */
    public List<UserEmail> getAppAccountEmails(int orgType, long zaaid) throws IAMException {
        // Emails are read through USERAPI by the ZAAID alone; orgType is not used.
        return Util.USERAPI.getUserEmail(zaaid);
    }

    /**
     * This method is to return the total count of members in a particular application.
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application user
     * @return count of members
     */
    public long getMemberCount(int orgType, long zaaid) throws IAMException {
        // -1 is the sentinel for "any status", so this overload counts both active and inactive
        // members.
        return Util.appAccountVOAPI.getMemberCount(orgType,zaaid,-1);
    }

    @Override
    public long getMemberCount(int orgType, long zaaid, int status) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        com.zoho.accounts.Accounts.AccountMemberURI accURI = Accounts.getAccountMemberURI(appAcc.getZOID(), zaaid, orgType);
        // a status of -1 counts all members
        if (status != -1) {
            // Any status other than -1 is matched directly against IS_ACTIVE, e.g. 1 counts only
            // active members.
            accURI = accURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, status)).build();
        }
        return RestProtoUtil.COUNT(accURI);
    }

    /**
     * This method checks if the favicon of the app is existing.
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application account
     * @return the <code>boolean</code>
     */
    public boolean isAppAccountFaviconExist(int orgType, long zaaid) throws IAMException {
        // Every failure, including IAMException from the account lookup, is logged and reported as
        // false, so this method never throws.
        try {
            if (Util.appAccountVOAPI.getAppAccount(orgType, zaaid) == null) {
                return false;
            }
            return AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.FAVICON
                    .getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid)));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return false;
    }


    /**
     * Get the list of application user custom policies
     *
     * @param orgType        the application user type
     * @param zaaid      the zaaid of the application user
     * @return The VO object which holds the mapping of the policy key and their values.
     * @throws IAMException if the application user does not exist for the specified ZAAID
     */
    public VO getAppAccountPolicies(int orgType, long zaaid) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        AccountsProto.Account.AppAccount.AppAccountPolicy[] pols = (AccountsProto.Account.AppAccount.AppAccountPolicy[]) RestProtoUtil.GETS(Accounts.getAppAccountPolicyURI(appAcc.getZOID(), zaaid));
        // A null from the server gives a null result; an empty array gives an empty VO.
        if (pols == null) {
            return null;
        }
        Map<String,Object> map = new HashMap<>(pols.length);
        for(AccountsProto.Account.AppAccount.AppAccountPolicy policy:pols){
            map.put(policy.getPolicyKey(),policy.getPolicyValue());
        }
        return new VO(map);
    }


    public Address getAppAccountAddress(int orgType,long zaaid, int addressType) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        AccountsProto.Account.AppAccount.AppAccountAddress appAccountAddress = (AccountsProto.Account.AppAccount.AppAccountAddress) RestProtoUtil.GET(Accounts.getAppAccountAddressURI(appAcc.getZOID(), zaaid, addressType));
        return ProtoToZliteUtil.toAddress(appAccountAddress);
    }

    @Override
    public Invitation getAppAccountInvitation(int orgType, long zaaid,String emailId) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        // Invitations are filtered both by ZAAID and by the service name of this org type, so
        // invitations to other apps in the same organisation are excluded; the same filter limits
        // the sub-resource rows.
        Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)
                .and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,ServiceOrgUtil.getServiceNameFromOrgType(orgType,true));
        Accounts.InvitationURI invUri = Accounts.getInvitationURI(appAcc.getZOID(), emailId)
                .getQueryString().setCriteria(detCrt).addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table(), detCrt).build();
        AccountsProto.Account.Invitation inv = (AccountsProto.Account.Invitation) RestProtoUtil.GET(invUri);
        if (inv == null) {
            return null;
        }
        // Only the first invitation detail is converted; the criteria above are expected to leave
        // exactly the detail for this app account, and an empty detail list would make
        // getInvitationDetails(0) fail.
        return ProtoToZliteUtil.toInvitation(String.valueOf(appAcc.getZOID()),inv,inv.getInvitationDetails(0));
    }

    @Override
    public List<Invitation> getAppAccountInvitations(int orgType, long zaaid) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)
                .and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,ServiceOrgUtil.getServiceNameFromOrgType(orgType,true));
        Accounts.InvitationURI invs = Accounts.getInvitationURI(appAcc.getZOID())
                .getQueryString().setCriteria(detCrt).addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table(), detCrt).build();
        AccountsProto.Account.Invitation inv[] = (AccountsProto.Account.Invitation[]) RestProtoUtil.GETS(invs);
        // Unlike the email-filtered variant below, an empty array here also returns null instead
        // of an empty list.
        if(inv == null||inv.length==0){
            return null;
        }
        ArrayList<com.adventnet.iam.Invitation> invis = new ArrayList<>(inv.length);
        String zaid = String.valueOf(appAcc.getZOID());
        for(AccountsProto.Account.Invitation in: inv){
            invis.add(ProtoToZliteUtil.toInvitation(zaid,in,in.getInvitationDetails(0)));
        }
        return invis;
    }

    @Override
    public List<Invitation> _getAppAccountInvitations(int orgType,long zaaid, String[] emails) throws IAMException {
        AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
        if (appAcc == null) {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        if (!appAcc.isEnabled()) {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }
        Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)
                .and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,ServiceOrgUtil.getServiceNameFromOrgType(orgType,true));
        // The email IN filter is combined with the app filter, so only invitations both addressed
        // to one of the given emails and belonging to this app account are returned.
        Accounts.InvitationURI invUri = Accounts.getInvitationURI(appAcc.getZOID())
                .getQueryString()
                .setCriteria(
                        new Criteria(Accounts.RESOURCE.INVITATION.EMAIL_ID,
                                com.zoho.resource.Criteria.Comparator.IN,(Object[])emails).and(detCrt))
                .addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table(), detCrt)
                .build();
        AccountsProto.Account.Invitation inv[] = (AccountsProto.Account.Invitation[]) RestProtoUtil.GETS(invUri);
        if (inv == null) {
            return null;
        }
        ArrayList<Invitation> invis = new ArrayList<>(inv.length);
        String zaid = String.valueOf(appAcc.getZOID());
        for(AccountsProto.Account.Invitation in: inv){
            invis.add(ProtoToZliteUtil.toInvitation(zaid,in,in.getInvitationDetails(0)));
        }
        return invis;
    }


    /**
     * Builds the member protos for a write; any role that is not valid for the org type aborts the
     * whole conversion with AA105, so no partial list is returned.
     */
    private List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> convertToMemberProto(int orgType, List<AccountMember> members) throws IAMException {
        List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> newMembersList = new ArrayList<>(members.size());
        for (AccountMember member : members) {
            AccountsProto.Account.AppAccount.AppAccountService.AccountMember.Builder memberB = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder();
            memberB.setZid(String.valueOf(member.getZUID()));
            if(member.getZarids()!=null) {
                for (String role : member.getZarids()) {
                    if (!ServiceOrgUtil.isValidRole(orgType, role)) {
                        throw new IAMException(IAMException.IAMErrorCode.AA105);
                    }
                    memberB.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(role));
                }
            }
            // A user type of -1 means unset, so the field is left off the proto and the server
            // default applies.
            if(member.getUserType()!=-1){
                memberB.setUserType(member.getUserType());
            }
            newMembersList.add(memberB.build());
        }
        return newMembersList;
    }

    
}
