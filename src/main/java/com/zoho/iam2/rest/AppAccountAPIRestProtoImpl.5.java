package com.zoho.iam2.rest;

import static com.adventnet.iam.IAMException.IAMErrorCode.AA101;
import static com.adventnet.iam.IAMException.IAMErrorCode.AA103;
import static com.adventnet.iam.IAMException.IAMErrorCode.AA110;
import static com.adventnet.iam.IAMException.IAMErrorCode.O104;
import static com.adventnet.iam.IAMException.IAMErrorCode.U122;
import static com.zoho.accounts.Accounts.RESOURCE;
import static com.zoho.accounts.Accounts.getAccountMemberURI;
import static com.zoho.accounts.Accounts.getAppAccountURI;
import static com.zoho.resource.Criteria.Comparator.IN;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.UserLite;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.resource.Criteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI {
    public static final Logger LOGGER = Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());
    @Override
    public boolean disassociateParentAppAccount(int type, long zaaid) throws IAMException {
        Account.AppAccount aa = Util.appAccountAPI.getAppAccount(type, zaaid);
        if(aa == null){
            throw  new IAMException(AA103);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        validateAppAccountStatus(aa,zaid,zaaid);
        // A missing parent is stored as -1, the same value the disassociate PUT below writes.
        long existingParentZaaid = aa.hasParentZaaid() ? IAMUtil.getLong(aa.getParentZaaid()) : -1;
        // AA110 is thrown when there is no parent to detach.
        if( existingParentZaaid == -1) throw new IAMException(AA110);

        // The URI is built from the parent's zaid on the fetched account and not from the zaid
        // derived from zaaid.
        Accounts.AppAccountURI aaURI = getAppAccountURI( aa.getParent().getZaid(), zaaid);
        aaURI.addAttribute("aa.disassociate.parentappaccount", "true");

        // Writing "-1" clears the link. Only the parent field is set in the partial update.
        RestProtoUtil.PUT(aaURI, Account.AppAccount.newBuilder().setParentZaaid("-1").build());

        return true;
    }

    @Override
    public boolean disassociateDirectoryAppAccount(int type, long zaaid) throws IAMException {
        Account.AppAccount aa = Util.appAccountAPI.getAppAccount(type, zaaid);
        if(aa == null) throw  new IAMException(AA103);

        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        validateAppAccountStatus(aa,zaid,zaaid);
        // Same flow as the parent case, applied to the directory link. The same disassociate
        // attribute is sent.
        long existingParentZaaid = aa.hasDirectoryZaaid() ? IAMUtil.getLong(aa.getDirectoryZaaid()) : -1;
        if( existingParentZaaid == -1) throw new IAMException(AA110);

        Accounts.AppAccountURI aaURI = getAppAccountURI( aa.getParent().getZaid(), zaaid);
        aaURI.addAttribute("aa.disassociate.parentappaccount", "true");

        // Writing "-1" clears the directory link.
        RestProtoUtil.PUT(aaURI, Account.AppAccount.newBuilder().setDirectoryZaaid("-1").build());

        return true;
    }

    @Override
    public List<Account.Invitation> _getAppAccountInvitations(int type, long zaaid, String[] emailIds, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        // An invalid zaid gives null rather than an exception.
        if(!IAMUtil.isValid(zaid)) return null;

        Criteria detCrt =  new Criteria(RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)
                .and(RESOURCE.INVITATIONDETAILS.APP_NAME,serviceName);

        // The email IN-filter is joined onto detCrt itself, so this call changes the criteria
        // object that the sub-resource filter also uses. Null emails become a null result and not
        // an empty list.
        Account.Invitation[] inv = RestProtoUtil.GETS(Accounts.getInvitationURI(zaid)
                .getQueryString().setCriteria(detCrt
                        .and(new Criteria(RESOURCE.INVITATION.EMAIL_ID, IN, emailIds)))
                .addSubResource(RESOURCE.INVITATIONDETAILS.table(),detCrt).build());
        if(inv == null) {
            return null;
        }
        return Arrays.asList(inv);

    }

    @Override
    public Account.Invitation getAppAccountInvitation(int type, long zaaid, String emailId, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) return null;

        Criteria detCrt =  new Criteria(RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)
                .and(RESOURCE.INVITATIONDETAILS.APP_NAME,serviceName);

        Account.Invitation inv = RestProtoUtil.GET(Accounts.getInvitationURI(zaid, emailId)
                .getQueryString().setCriteria(
                        detCrt).addSubResource(RESOURCE.INVITATIONDETAILS.table(),detCrt).build());
        return inv;
    }

    @Override
    public List<Account.Invitation> getAppAccountInvitations(int type, long zaaid, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) return null;

        Criteria detCrt =  new Criteria(RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)
                .and(RESOURCE.INVITATIONDETAILS.APP_NAME,serviceName);

        Account.Invitation[] inv = RestProtoUtil.GETS(Accounts.getInvitationURI(zaid)
                .getQueryString().setCriteria(
                        detCrt).addSubResource(RESOURCE.INVITATIONDETAILS.table(),detCrt).build());
        if(inv == null) {
            return null;
        }
        return Arrays.asList(inv);
    }

    @Override
    public boolean addDomain(int type, long zaaid, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho) throws IAMException {
        if (!Util.isValid(orgDomain)) {
            throw new IAMException(O104);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);
        // The caller's role is checked for "addOrgDomain" before the domain is added to the org.
        validateCurrentUserRoleForAPIAccess(type,zaid,zaaid,"addOrgDomain",true);
        // Returns true only when the org API returns a non-null result.
        return Util.ORGAPI.addOrgDomain(zaid, orgDomain, isPrimary,isRegisteredByZoho)!= null;
    }

    @Override
    public boolean deleteInvitation(int type, long zaaid, String emailID, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);

        validateAppAccountStatus(type,zaid,zaaid);
        Criteria detCrt =  new Criteria(RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)
                .and(RESOURCE.INVITATIONDETAILS.APP_NAME,serviceName);
        boolean deleteStatus  =  RestProtoUtil.DELETE(Accounts.getInvitationDetailsURI(zaid,emailID).getQueryString().setCriteria(detCrt).build());

        if(deleteStatus) {
            // Reads the invitation back with its details to decide whether anything still refers
            // to it.
            Account.Invitation invLis = RestProtoUtil.GET(Accounts.getInvitationURI(zaid, emailID).addSubResource(RESOURCE.INVITATIONDETAILS.table()));
            // The whole invitation is removed only when no details remain and it has no from-URL;
            // otherwise other apps or a link still use it.
            if(invLis !=null && invLis.getInvitationDetailsCount() == 0 && !invLis.hasFromUrl()){
                RestProtoUtil.DELETE(Accounts.getInvitationURI(zaid, emailID));
            }
        }
        return deleteStatus;
    }

    @Override
    public long getAccountMemeberCount(int type, long zaaid, String serviceName, int status) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        // An invalid zaid gives a count of -1, not 0.
        if(!IAMUtil.isValid(zaid)) return -1;

        Accounts.AccountMemberURI accURI = getAccountMemberURI(zaid,zaaid,type);
        // A status of -1 means every member whose IS_ACTIVE is not 2, which leaves out closed
        // members.
        if(status != -1 ) {
            accURI = accURI.getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,status)).build();
        }else {
            accURI = accURI.getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Criteria.Comparator.NOT_EQUALS,2 )).build();
        }
        return RestProtoUtil.COUNT(accURI);
    }

    @Override
    public boolean isAppAccountLogoExist(int type, long zaaid) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) return false;
        return  RestProtoUtil.GET(Accounts.getAppAccountLogoURI(zaid,zaaid)) != null;
    }

    @Override
    public Account.AppAccount.AppAccountLogo getAppAccountLogo(int type, String zaaid) throws IAMException {
        // Unlike the long overload, this has no zaid validity check before the GET.
        return RestProtoUtil.GET(Accounts.getAppAccountLogoURI(RestProtoUtil.getZAIDFromZAAID(zaaid),zaaid));
    }

    @Override
    public boolean closeAppAccountService(int type, long zaaid, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw new IAMException(AA103);

        validateAppAccountStatus(type,zaid,zaaid);

        // Status 2 is the closed state that checkAndCloseAppAccount looks for.
        boolean disabled = disableAppAccountService(type, zaaid, serviceName, 2);

        if (disabled) {

            // Members are removed only after the service status change succeeds.
            RestProtoUtil.DELETE(getAccountMemberURI(zaid,zaaid,type));

        }
        // Runs whether or not the service was disabled, so an account whose services were all
        // closed earlier can still be closed here.
        checkAndCloseAppAccount(type,zaid,zaaid);
        return disabled;

    }

    // Closes the app account once every one of its services is closed.
    private void checkAndCloseAppAccount(int type, String zaid, long zaaid) {


        // Failures are only logged: a service close that already succeeded is not undone if the
        // account-level close fails.
        try {
            List<Account.AppAccount.AppAccountService> ser =  Util.appAccountAPI.getAppAccountServices(type, zaaid);

            // A null service list leaves the account untouched, so an account with no readable
            // services is never closed here.
            if(ser != null) {
                for(Account.AppAccount.AppAccountService s:ser) {

                    // Status 2 marks a closed service; one service that is not closed keeps the
                    // whole app account open.
                    if(s.getAccountStatus() != 2) {
                        return;
                    }

                }

                Account.AppAccount ap =  getAppAccountURI(zaid,String.valueOf(zaaid)).GET();
                // Skips the write when the account is already at status 2, so repeated calls do
                // not keep renaming it.
                if(ap!= null && ap.getAccountStatus()!= 2) {
                    // The screen name gets a "_closed_" suffix plus the current millis, so the old
                    // name is no longer held by the closed account.
                    getAppAccountURI(zaid,String.valueOf(zaaid)).PUT(Account.AppAccount.newBuilder().setAccountStatus(2).setScreenName(ap.getScreenName()+"_closed_"+System.currentTimeMillis()).build());
                }
            }

        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING,null,e);
        }

    }

    @Override
    public boolean disableAppAccountService(int type, long zaaid, String serviceName, int status) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);

        RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid,zaaid,type),Account.AppAccount.AppAccountService.newBuilder()
                .setAccountStatus(status)
                .build());

        return true;
    }

    @Override
    public void inviteUserToAppAccount(int type, long zaaid, String[] emailIds, String serviceName, String roleName, String ipAddress, String acceptURL, String rejectURL,int idp) throws IAMException {
        if(emailIds == null) return;

        // Caps one call at 100 addresses. Duplicates count toward the cap even though they are
        // invited only once.
        if(emailIds.length > 100 ) throw new IAMException(U122);

        List<String> addedEmailIDS = new ArrayList();
        StringBuilder otherDCEmails = new StringBuilder();
        for(String email:emailIds) {
            // Duplicate addresses are skipped. An address is recorded only after its invite
            // succeeds, so one that failed with Z112 and appears again is tried again.
            if(!addedEmailIDS.contains(email)) {
                try {
                    inviteUserToAppAccount(type,zaaid,email,null,null,serviceName,roleName,ipAddress,acceptURL,rejectURL,idp);
                    addedEmailIDS.add(email);
                }catch(IAMException e) {
                    // Z112 failures are collected and the loop goes on. Any other error stops the
                    // loop, and invites already sent stay in place.
                    if(e.getErrorCode().equals(IAMException.IAMErrorCode.Z112.getErrorCode())) {
                        if(otherDCEmails.length()> 0) otherDCEmails.append(",");
                        otherDCEmails.append(email);
                    }else {
                        throw e;
                    }
                }
            }

        }

        // After the loop, one Z112 is raised for all collected addresses, so the caller sees the
        // failure even though the other invites went through.
        if(otherDCEmails.length() > 0){
            LOGGER.log(Level.WARNING, "Z112 error affected emails", otherDCEmails.toString());
            throw new IAMException(IAMException.IAMErrorCode.Z112);
        }

    }

    @Override
    public void inviteUserToAppAccount(int type, long zaaid, List<UserLite> userLite, String serviceName, String roleName, String ipAddress, String acceptURL, String rejectURL,int idp) throws IAMException {
        if(userLite == null) return;

        // Same limit and Z112 handling as the array overload, keyed by each user's primary email.
        if(userLite.size() > 100 ) throw new IAMException(U122);

        List<String> addedEmailIDS = new ArrayList();
        StringBuilder otherDCEmails = new StringBuilder();
        for(UserLite uLite:userLite) {
            if(!addedEmailIDS.contains(uLite.getPrimaryEmail())) {
                try {
                    inviteUserToAppAccount(type,zaaid,uLite.getPrimaryEmail(),uLite.getFirstName(),uLite.getLastName(),serviceName,roleName,ipAddress,acceptURL,rejectURL,idp);
                    addedEmailIDS.add(uLite.getPrimaryEmail());
                }catch(IAMException e) {
                    if(e.getErrorCode().equals(IAMException.IAMErrorCode.Z112.getErrorCode())) {
                        if(otherDCEmails.length()> 0) otherDCEmails.append(",");
                        otherDCEmails.append(uLite.getPrimaryEmail());
                    }else {
                        throw e;
                    }
                }
            }

        }

        if(otherDCEmails.length() > 0){
            LOGGER.log(Level.WARNING, "Z112 error affected emails", otherDCEmails.toString());
            throw new IAMException(IAMException.IAMErrorCode.Z112);
        }

    }


    @Override
    public List<Account.AppAccount> getAllAppAccountForAccount(int type, String zaid, String serviceName) throws IAMException {
        // Returns null when either zaid or serviceName is invalid.
        if(IAMUtil.isValid(zaid) && IAMUtil.isValid(serviceName)) {
            Criteria crt = new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME, serviceName);

            // Accounts whose service has status 2, meaning closed, are filtered out. The
            // sub-resource keeps only the named service.
            Criteria serviceCrt = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, Criteria.Comparator.NOT_EQUALS,2);

            Account.AppAccount[] appacc = RestProtoUtil.GETS(Accounts.getAppAccountURI(zaid).getQueryString()
                    .setCriteria(crt.and(serviceCrt))
                    .addSubResource(RESOURCE.APPACCOUNTSERVICE.table(), crt)
                    .build());

            // The matched accounts are passed through checkAndConvertAsList together with the
            // type.
            return appacc != null ? checkAndConvertAsList(type, appacc):null;

        }
        return null;
    }

    @Override
    public Account.AppAccount getAppAccountWithAppAccService(int type, long zaaid, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(IAMUtil.isValid(zaid) && IAMUtil.isValid(serviceName)) {
            Criteria crt = new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME, serviceName);

            Criteria serviceCrt = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, Criteria.Comparator.NOT_EQUALS,2);

            Account.AppAccount appacc = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid,zaaid).getQueryString()
                    .setCriteria(crt.and(serviceCrt))
                    .addSubResource(RESOURCE.APPACCOUNTSERVICE.table(), crt)
                    .build());
            // The type is validated on the fetched account before it is returned.
            validateAppAccountType(type,appacc);
            return appacc;
        }
        return null;
    }

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountPolicy> getAllAppAccountPolicy(int type, long zaaid) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) return  null;

        Account.AppAccount.AppAccountPolicy[] app = RestProtoUtil.GETS(Accounts.getAppAccountPolicyURI(zaid,zaaid));
        if(app != null) {
            // Returns null, not an empty list, when no policies are found.
            return Arrays.asList(app);
        }

        return null;
    }

    @Override
    public boolean addAppAccountPolicy(int type, long zaaid, String policyName, String policyValue) throws IAMException {

        List<Account.AppAccount.AppAccountPolicy> pol = Util.appAccountAPI.getAllAppAccountPolicy(type, zaaid);
        // The 30-policy limit is checked before the zaid and status checks. The count comes from
        // Util.appAccountAPI and not from the REST read in this class.
        if(pol != null && pol.size() >= 30) throw new IAMException(IAMException.IAMErrorCode.AA112);

        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);
        validateAppAccountStatus(type,zaid, zaaid );
        Account.AppAccount.AppAccountPolicy.Builder appPolicy = Account.AppAccount.AppAccountPolicy.newBuilder();
        appPolicy.setPolicyKey(policyName);
        appPolicy.setPolicyValue(policyValue);

        // POSTonPUT is used so that adding a key that already exists does not fail outright.
        return RestProtoUtil.POSTonPUT(Accounts.getAppAccountPolicyURI(zaid, zaaid, policyName), appPolicy.build()) != null;
    }

    @Override
    public boolean updateAppAccountPolicy(int type, long zaaid, String policyName, String policyValue) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);

        validateAppAccountStatus(type,zaid, zaaid );

        Account.AppAccount.AppAccountPolicy.Builder appPolicy = Account.AppAccount.AppAccountPolicy.newBuilder();
        appPolicy.setPolicyKey(policyName);
        appPolicy.setPolicyValue(policyValue);

        return RestProtoUtil.PUT(Accounts.getAppAccountPolicyURI(zaid, zaaid, policyName), appPolicy.build()) != null;
    }

    @Override
    public boolean deleteAppAccountPolicy(int type, long zaaid, String policyName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);
        validateAppAccountStatus(type,zaid, zaaid );
        return RestProtoUtil.DELETE(Accounts.getAppAccountPolicyURI(zaid,zaaid,policyName));
    }

    @Override
    public boolean changeAppAccountOwner(int type, long zaaid, long zuid) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);
        validateAppAccountStatus(type,zaid, zaaid );
        // The new owner must already be a member of this app account; otherwise AA101 is thrown.
        if(RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid, "_@DOUBLE_SLASH@", zuid)) != null) {
            // The aa.sync.appaccount attribute goes with the owner change so the update is synced.
            return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid,zaaid).addAttribute("aa.sync.appaccount","true"), Account.AppAccount.newBuilder().setZuid(String.valueOf(zuid)).build()) != null;
        }
        throw new IAMException(AA101);
    }

}
