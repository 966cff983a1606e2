package com.zoho.iam2.rest;

import com.adventnet.iam.Address;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{

    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName()) ; 

    /**
     * Returns the primary email of the user. When a verified non-primary email
     * is reached first, it is made primary, services are notified and it is
     * returned.
     */
    public String _updateAndGetPrimaryEmail(String zaid,long zuid) throws IAMException
    {
        String semail = null ;
        AccountsProto.Account.User.UserEmail[] uemails = RestProtoUtil.GETS(Accounts.getUserEmailURI(zaid,zuid)) ;
        if(uemails != null && uemails.length > 0)
        {
            for(AccountsProto.Account.User.UserEmail uemail : uemails)
            {
                // The first primary email found is returned at once; when none is primary, the
                // first verified email reached is promoted instead.
                if(uemail.getIsPrimary())
                {
                    return uemail.getEmailId();
                }
                // Email order decides the result: a verified email that comes before the primary
                // one is taken, which breaks out of the loop and skips the rest of the list.
                if((!uemail.getIsPrimary()) && uemail.getIsVerified())
                {
                    semail = uemail.getEmailId();
                    break;
                }
            }

            if(semail != null)
            {
                // The chosen email is made primary before services are told, so the notification
                // always follows a stored change.
                RestProtoUtil.PUT(Accounts.getUserEmailURI(zaid,zuid,semail), AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(true).build());
                // A failed notification is only logged; the email stays primary and is still
                // returned.
                try
                {
                    CSPersistenceAPIImpl.notifyEmailChange(semail);
                }
                catch (IAMException e)
                {
                    LOGGER.log(Level.WARNING, "@@@@Exception while sending notification mail to services : ", e);
                }
                return semail;
            }
        }

        // Null when the user has no emails or none is primary or verified.
        return semail ;
    }

    /**
     * sendVerificationCode method is to send verification code to the given
     * mobile number.
     *
     * @param zuid Zuid of the user who is to receive the verification code.
     * @param mobileNumber Mobile number to receive the verification code.
     * @param countryCode Country code of the mobile number.
     * @param message Customized message to be sent with the verification code.
     * @param type Type of the verification code whether it has to sent via SMS
     * or must be received as a phone call. Any value other than the integer
     * value of SMS.SMSType.verification_sms is treated as a call.
     * @param vcid Id of the previously sent verification code.
     * @return vcid id value of the code generated newly to be validated during
     * verification or null.
     *
     */
    @Override
    public String sendVerificationCode(long zuid, String mobileNumber, String countryCode, String message, int type, String vcid) throws IAMException
    {
        User currentUser = IAMUtil.getCurrentUser();
        if (currentUser != null)
        {
            try
            {
                MobileNoValidator mnv = new MobileNoValidator(countryCode, mobileNumber);
                if (!mnv.isValidMobileWithCountryCode())
                {
                    throw new IAMException(IAMException.IAMErrorCode.U116);
                }

                AccountsProto.Account.User u = RestProtoUtil.GET(RestProtoUtil.getUserURI(zuid));
                // The code is sent only when the caller is the user themselves or belongs to the
                // same org as the user; otherwise the method falls through and returns null.
                if (u != null && (String.valueOf(currentUser.getZUID()).equals(u.getZuid()) || u.getParent().getZaid().equals(String.valueOf(currentUser.getZOID()))))
                {
                    // Only the exact integer value of verification_sms selects SMS; every other
                    // value, including unknown ones, becomes a voice call.
                    SMS.SMSType s = type == SMS.SMSType.verification_sms.getIntegerValue() ? SMS.SMSType.verification_sms : SMS.SMSType.verification_call;
                    String newVcid = SMS.sendVerificationCode(u.getParent().getZaid(), u.getZuid(), mobileNumber, countryCode, u.getLanguageCode(), u.getLanguageVariant(), message, s, vcid, AccountsInternalConst.MobileSMSUseCase.userapi_send_code);
                    return newVcid;
                }
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.WARNING, "@@@@Exception while send verfication code the mobile number : ", ex);
                if (ex instanceof IAMException)
                {
                    throw (IAMException)ex;
                }
                else
                {
                    throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
                }
            }
        }
        return null;
    }

    /**
     * verifyCode method is to validate the verification code sent to a
     * specified user.
     *
     * @param zuid Id of the user who received the verification code.
     * @param code Verification code sent to the mobile number.
     * @param vcid id of the verification code previously sent to the user.
     * @return true The status of the verification code provided, a positive
     * value denotes successful verification of the user.
     *
     */
    @Override
    public boolean verifyCode(long zuid, String code, String vcid) throws IAMException
    {
        User currentUser = IAMUtil.getCurrentUser();
        if (currentUser != null)
        {
            boolean verify = false;
            User user = Util.USERAPI.getUser(zuid);
            // The role check decides alone whether the code is validated; when it fails, false is
            // returned just as for a wrong code.
            if (CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
            {
                verify = true;
            }

            if (verify)
            {
                try
                {
                    return SMS.validateCode(String.valueOf(zuid), code, vcid);
                }
                catch (ResourceException ex)
                {
                    LOGGER.log(Level.WARNING, "@@@@Exception while verifying verfication code for the mobile number : ", ex);
                    throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
                }
            }
        }
        return false;
    }

    /**
     * Checks if the open id is previously used by any user to authenticate
     *
     * @param openid open id to be checked.
     *
     * @return true if the open id exists, or if it is invalid or the check
     * fails.
     */
    @Override
    public boolean isOpenIDExists(String openid, boolean isSystemOpenID) throws IAMException
    {
        // Any failure, including an invalid id, is reported as "exists" so that callers treat the
        // id as taken rather than free.
        try
        {
            if(!IAMUtil.isValid(openid))
            {
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
            return OpenIDUtil.getOpenId(openid) != null;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING,"exception in open id exists check",e);
            return true ;
        }
    }

    /**
     * Not supported by this implementation.
     *
     * @exception UnsupportedOperationException always.
     */
    @Override
    public VOMap<Object> getUsersFromMobileNumber(ArrayList<String> mobileNo)
    {
        throw new UnsupportedOperationException("Database operation is not supported for this api");
    }

    @Override
    public List<UserPhone> getAllMobileNumbersForUser(long zuid) throws IAMException
    {
        List<UserPhone> listOfMobiles = new ArrayList<UserPhone>();
        String zuidStr =String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        // Null signals an unknown user, while an empty list means the user exists but has no
        // mobiles.
        if(zaid != null)
        {
            AccountsProto.Account.User.UserMobile[] userMobiles = RestProtoUtil.GETS(Accounts.getUserMobileURI(zaid, zuidStr));
            if(userMobiles != null){
                 for(AccountsProto.Account.User.UserMobile u:userMobiles )
                {
                    listOfMobiles.add(ProtoToZliteUtil.toUserPhoneNumber(u));
                } 
            }
            return listOfMobiles;
        }        
        return null;
    }

    @Override
    public SystemResourceProto.UserAnnouncementStatus getUserAnnouncementStatus(long zuid, String announcementId) throws ResourceException
    {
        SystemResourceProto.UserAnnouncementStatus status = SystemResource.getUserAnnouncementStatusURI().getQueryString()
                    .setCriteria(new Criteria(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ZUID, zuid)
                            .and(SystemResource.RESOURCE.USERANNOUNCEMENTSTATUS.ANNOUNCEMENT_ID, announcementId))
                    .build().GET();
            return status;
    }

    /**
     * Not supported by this implementation.
     *
     * @exception UnsupportedOperationException always.
     */
    @Override
    public VOMap getFederatedSigninProviderResponse(String zuid, String emailId, AccountsConstants.IdentityProvider idp) throws IAMException
    {
        throw new UnsupportedOperationException("Database operation is not supported for this api");
    }

    /**
     * Gets the federated signin provider credentials for the user.
     *
     * @param zuid ZUID of the user.
     * @param emailId Email id of the user.
     * @param idp Identity provider.
     * @return returns the credentials response from the respective identity
     * provider for the user, or null.
     * @exception IAMException
     */
    @Override
    public String getFederatedSigninCredentials(String zuid, String emailId, AccountsConstants.IdentityProvider idp) throws IAMException
    {
        // Goes through Util.USERAPI rather than this class, whose own
        // getFederatedSigninProviderResponse always throws.
        VOMap fsData = Util.USERAPI.getFederatedSigninProviderResponse(zuid, emailId, idp);
        if (fsData != null)
        {
            return (String)fsData.get("fs_credentials");
        }

        return null;
    }

    @Override
    public String getZAIDFromZUID(String zuid) throws IAMException
    {
        if (zuid != null)
        {
            // "_@DOUBLE_SLASH@" fills the ZAID path segment, so the lookup is by ZUID alone.
            AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.GET(AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zuid));
            return zuidObj != null ? zuidObj.getZaid() : null;
        }
        return null;
    }

    @Override
    public List<User> importUsersToOrg(long zaaid, List<User> users) throws IAMException {
        AccountsProto.Account.AppAccount aa = Util.appAccountAPI.getAppAccountInternal(zaaid);
        return importUsersToOrg(aa.getServiceType(), zaaid, users);
    }
    
    public List<User> importUsersToOrg(int type, long zaaid, List<User> users) throws IAMException
    {
        // -1 is the "not found" value for both the app account id and the resolved ZOID, so each
        // is checked before any lookup builds on it.
        if (zaaid == -1)
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }

        long ZOID = Util.appAccountAPI.getZaid(type, zaaid);
        if (ZOID == -1)
        {
            throw new IAMException(IAMException.IAMErrorCode.O111);
        }

        AppAccount aa = Util.appAccountVOAPI.getAppAccount(type, zaaid);

        // Only app accounts with status 1 accept imports; a missing account or any other status
        // fails with AA111 before the org is looked up.
        if (aa != null && aa.getAccountStatus() == 1)
        {
            Org o = Util.ORGAPI.getOrg(ZOID);
            if (o == null)
            {
                throw new IAMException(IAMException.IAMErrorCode.O101);
            }
            else if (o.getOrgStatus() != 1)
            {
                throw new IAMException(IAMException.IAMErrorCode.O123);
            }

             // A null or empty user list is rejected with U104 rather than returning an empty
             // failure list.
             if (users != null && users.size() != 0)
            {
                User currentUser = IAMUtil.getCurrentUser();
                // Only an org admin of the same org as the target app account may import; everyone
                // else gets ACL01 even when the input is otherwise valid.
                if (currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == ZOID)
                {
                    Service currentService = Util.getCurrentService();
                    String referrer = currentService != null ? IAMUtil.getDomain(currentService.getWebUrl()) : IAMUtil.getDomain(Util.getIAMURL());
                    HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
                    String remoteIPAddress = currentRequest != null ? IAMUtil.getRemoteUserIPAddress(currentRequest) : null;
                    // Private or unknown client addresses are replaced by an empty string so that
                    // only a routable IP is recorded against the new users.
                    remoteIPAddress = remoteIPAddress != null && !IAMUtil.isPrivateIP(remoteIPAddress) ? remoteIPAddress : "";
                    List<User> failedUsers = new ArrayList<User>();
                    for (User u : users)
                    {
                        try
                        {
                            // Status value 7 is passed to addUser1 as the imported-inactive flag;
                            // any other status imports the user as active.
                            boolean isImportedInactive =  (u.getUserStatus() == 7) ;
                            // Only the first email of each user is used; a user with an empty
                            // email list throws here and is counted as failed instead of aborting
                            // the whole import.
                            String response = addUser1(((UserEmail) u.getEmails().get(0)).getEmailId(), null, o.getOrgName(), ZOID, null, u.getFullName(), u.getDisplayName() ,u.getCountry(), u.getLanguage(), u.getTimezone(), remoteIPAddress, referrer, false, true, isImportedInactive);
                            // Any response not starting with "SUCCESS:" marks the user as failed,
                            // so partial batches succeed and the caller gets back only the users
                            // that need attention.
                            if (!response.startsWith("SUCCESS:"))
                            {
                                failedUsers.add(u);
                            }
                        }
                        catch (Exception e)
                        {
                            failedUsers.add(u);
                            LOGGER.log(Level.WARNING, "@@@Importing users to org", e);
                        }
                    }
                    return failedUsers;
                }
                else
                {
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
                }
            }
            else
            {
                throw new IAMException(IAMException.IAMErrorCode.U104);
            }
        }
        else
        {
            throw new IAMException(IAMException.IAMErrorCode.AA111);
        }

    }
    
    public long addNewOpenidUser(String newUserEmail, String servicename, String referrer, String useragent, AccountsConstants.IdentityProvider idp, String ipAddress) throws IAMException
    {
        if (IAMUtil.getCurrentUser() != null)
        {
            if (!IAMUtil.isValidEmailId(newUserEmail))
            {
                throw new IAMException(IAMException.IAMErrorCode.U104);
            }

            String response = null;
            switch (idp)
            {
                case AZURE:
                {
                    try
                    {
                        // Single quotes are doubled to keep the email inside the filter's string literal
                        String filterEmail = newUserEmail.replace("'", "''");
                        // The whole filter expression is URL-encoded as UTF-8 so its spaces and
                        // quotes survive in the query string.
                        String url = AccountsConfiguration.getConfiguration("gadgets.azure.api.url", "https://gadgets.example/office365/users") + "?zservice=ZohoAccounts&from_iam_servicename=" + servicename + "&ticket=" + IAMUtil.getCurrentTicket() + "&filter=" + URLEncoder.encode("userPrincipalName eq " + "'" + filterEmail + "' or mail eq '" + filterEmail + "'", "UTF-8");
                        response = CSUtil.connectAndGet(url);
                        JSONObject responseJson = new JSONObject(response);
                        if (Util.isValid(responseJson))
                        {
                            // Only the first entry in "value" is used; an empty array means the
                            // directory has no such user and ends in PH107.
                            org.json.JSONArray dataJsonArray = new org.json.JSONArray(responseJson.optString("value"));
                            if (dataJsonArray.length() > 0)
                            {
                                responseJson = dataJsonArray.getJSONObject(0);
                                User user = Util.USERAPI.getUser(newUserEmail);
                                // An existing account with this email is linked to the directory
                                // id and returned without creating a user.
                                if (user != null)
                                {
                                    OpenIDUtil.addOpenId(user.getZaid(), String.valueOf(user.getZUID()), newUserEmail, responseJson.optString("id"), idp.dbValue());
                                    return user.getZUID();
                                }
                                else
                                {
                                    AgentResourceProto.ZAID.ZUID.SystemOpenId obj = OpenIDUtil.getOpenId(responseJson.optString("id"));
                                    AccountsProto.Account.User userObj = null;
                                    // An open id already stored for the same provider has its
                                    // email updated instead of a new user being created, which
                                    // avoids a duplicate account.
                                    if (obj != null && obj.getIdp() == idp.dbValue())
                                    {
                                        userObj = OpenIDUtil.updateOpenIDEmail(obj.getParent().getZaid(), obj.getParent().getZuid(), newUserEmail, obj.getEmailId(), obj.getOpenId(), idp.dbValue());
                                    }
                                    else
                                    {
                                        // The new user joins the caller's org only when the caller
                                        // is an org admin; otherwise a null zaid is passed.
                                        userObj = OpenIDUtil.addNewOpenIDUser(IAMUtil.getCurrentUser().isOrgAdmin() ? IAMUtil.getCurrentUser().getZaid() : null, newUserEmail, responseJson.optString("givenName"), responseJson.optString("givenName"), responseJson.optString("displayName"), responseJson.optString("id"), null, null, null, IAMUtil.getCurrentRequest().getLocale(), ipAddress, referrer, idp.dbValue(), true, null);
                                    }
                                    
                                    if (userObj != null)
                                    {
                                        LOGGER.log(Level.INFO, "Zuid of created user is {0}", new Object[]
                                        {
                                            userObj.getZuid()
                                        });
                                        return IAMUtil.getLong(userObj.getZuid());
                                    }
                                    else
                                    {
                                        LOGGER.log(Level.SEVERE, "@@@Unable to add the user: {0}", new Object[]
                                        {
                                            newUserEmail
                                        });
                                        // -1 tells the caller that neither the update nor the
                                        // creation returned a user.
                                        return -1;
                                    }
                                }
                            }
                            else
                            {
                                LOGGER.log(Level.SEVERE, "@@@Invalid User: {0}", new Object[]
                                {
                                    response
                                });
                                throw new IAMException(IAMException.IAMErrorCode.PH107);
                            }
                        }
                        else
                        {
                            throw new IAMException(IAMException.IAMErrorCode.API119);
                        }
                    }
                    catch (Exception e)
                    {
                        if (e instanceof IAMException)
                        {
                            throw (IAMException) e;
                        }
                        else
                        {
                            LOGGER.log(Level.SEVERE, "@@@addNewOpenidUser Exception while adding new openid user. Response from Gadgets Api :: " + response, e);
                            throw new IAMException(IAMException.IAMErrorCode.Z101, e);
                        }
                    }
                }
                // Only AZURE is supported; the AZURE case always returns or throws, so it never
                // falls through to here.
                default:
                {
                    throw new IAMException(IAMException.IAMErrorCode.U125);
                }
            }
        }
        else
        {
            throw new IAMException(IAMException.IAMErrorCode.OA101);
        }
    }

    @Override
    public boolean isTFAEnabled(long zuid) throws IAMException
    {
        return Util.isTFAEnabled(Util.USERAPI.getUser(zuid));
    }

    @Override
    public boolean isPasswordPolicyExists(String zuid) throws IAMException
    {
        return getPasswordPolicy(zuid) != null;
    }

    @Override
    public PasswordPolicy getPasswordPolicy(String zuid) throws IAMException
    {
        return com.zoho.accounts.internal.util.Util.getPasswordPolicy(Util.USERAPI.getUserFromZUID(zuid));
    }

    @Override
    public boolean isTFAPrefOptionEnabled(long zuid) throws IAMException
    {
        User user = Util.USERAPI.getUser(zuid);
        if (user != null && user.isOrgUser())
        {
            Boolean isTFAEnabled = false;
            AccountsProto.Account.AuthDomain.MFAPolicy mp = null;
            ArrayList<AccountsProto.Account.AuthDomain> authDomains = IAMUtil.getUserAuthDomainsInOrder(user);
            if (authDomains != null && authDomains.size() > 0)
            {
                // Domains are checked in the order the helper returns them, and the loop stops at
                // the first with an MFA policy whose enable flag is 1.
                int i = 0;
                do
                {
                    mp = Util.authDomainAPI.getMFAPolicy(user.getZaid(), authDomains.get(i).getDomainName());
                    if (mp != null && mp.getEnable() == 1)
                    {
                        isTFAEnabled = true;
                        break;
                    }
                    i++;
                }
                while (i < authDomains.size());
            }
            return isTFAEnabled;
        }
        return false;
    }

    public String getZuidFromOpenID(String openID, AccountsConstants.IdentityProvider idp) throws IAMException
    {
        AgentResourceProto.ZAID.ZUID.SystemOpenId soid = null;
        try
        {
            soid = AgentResource.getSystemOpenIdURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", openID).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.SYSTEMOPENID.IDP, idp.dbValue())).build().GET();
        }
        catch (ResourceException e)
        {
            // Lookup failures are logged and give null, the same result as when no matching open
            // id exists.
            LOGGER.log(Level.WARNING, "@@@ Exception while getting openid user zuid openid:{0},idp:{1}", new Object[]
            {
                openID, idp.name()
            });
        }
        return soid != null ? soid.getParent().getZuid() : null;
    }

    public long getPasswordLastModifiedTime(String zuid) throws IAMException
    {
        AccountsProto.Account.User.Password pwd = null;
        if (IAMUtil.isValid(zuid))
        {
            pwd = RestProtoUtil.GET(Accounts.getPasswordURI(RestProtoUtil.getZAIDFromZUID(IAMUtil.getLong(zuid)), zuid));
        }
        // -1 means an invalid zuid or no stored password.
        return pwd != null ? pwd.getModifiedTime() : -1;
    }

    public long getUserLastLoginTime(String zuid) throws IAMException, ResourceException
    {
        // For an unparseable zuid, getLong's -1 is returned as is, so -1 stands for "no login
        // time".
        if ((IAMUtil.getLong(zuid) != -1))
        {
            AccountsProto.Account.User.UserAccountsProperties uap = Accounts.getUserAccountsPropertiesURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid).GET();
            return uap != null ? uap.getLastLoginTime() : -1;
        }
        else
        {
            return IAMUtil.getLong(zuid);
        }
    }

    public boolean resetUserPassword(String ZUID, String newPassword, boolean removeAuthTokens) throws IAMException
    {
        try
        {
            String ZAID = RestProtoUtil.getZAIDFromZUID(ZUID);
            // The new password is stored as one-time, so the user has to change it at the next
            // sign-in.
            AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).setIsOneTimePassword(true).build();
            Accounts.PasswordURI passwordURI = Accounts.getPasswordURI(ZAID, ZUID);
            RestProtoUtil.POSTonPUT(passwordURI, p);
            if (removeAuthTokens)
            {
                AgentResource.ISCTicketURI iscTicketURI = AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", ZUID);
                // Only tickets with INTERNAL equal to 0 are removed, so internal tickets survive
                // the password reset.
                iscTicketURI.getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, 0));
                RestProtoUtil.DELETE(iscTicketURI);
                OAuth2Util.removeAllApiSessions(Util.USERAPI.getUser(ZUID));
            }
            // Tokens across all domains are always cleared, whether or not removeAuthTokens is
            // set.
            RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(ZAID, ZUID));
            return true;
        }
        catch (IAMException sqe)
        {
            // Password-policy failures are rethrown with the policy message for that error code;
            // every other IAMException passes through unchanged.
            if (Util.isValid(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), sqe.getErrorCodeObj())))
            {
                throw new IAMException(sqe.getErrorCodeObj(), Util.getPasswordPolicyErrorMessage(sqe.getErrorCodeObj()));
            }
            else
            {
                throw sqe;
            }
        }
    }

    public boolean changeUserProfile(String ZUID, String firstName, String lastName, String displayName, int gender, Address address, VOMap<Object> customFields) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
        AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
        // Null name fields are left out of the update so existing values are kept; gender is
        // always written.
        if (firstName != null)
        {
            userBuilder.setFirstName(firstName);
        }
        if (lastName != null)
        {
            userBuilder.setLastName(lastName);
        }
        if (displayName != null)
        {
            userBuilder.setDisplayName(displayName);
        }
        userBuilder.setGender(ProtoConverterUtil.getUserGender(gender));
        RestProtoUtil.PUT(Accounts.getUserURI(zaid, ZUID), userBuilder.build());
        if (address != null)
        {
            // Address type 2 is used for both the URI and the record, so this always replaces that
            // one address slot.
            Accounts.AddressURI addruri = Accounts.getAddressURI(zaid, ZUID, 2);
            AccountsProto.Account.User.Address.Builder addrBuilder = AccountsProto.Account.User.Address.newBuilder();
            addrBuilder.setAddressType(2);
            addrBuilder.setPostBox(address.getPoBox());
            addrBuilder.setStreetAddress(address.getStreetAddr());
            addrBuilder.setState(address.getState());
            addrBuilder.setCity(address.getCity());
            addrBuilder.setCountry(address.getCountry());
            addrBuilder.setPostalCode(address.getPostalCode());
            addrBuilder.setPhone(address.getPhone());
            addrBuilder.setMobile(address.getMobile());
            addrBuilder.setFax(address.getFax());
            addrBuilder.setBlogUrl(address.getBlogUrl());
            addrBuilder.setDeliciousUrl(address.getDeliciousUrl());
            addrBuilder.setLinkedinUrl(address.getLinkedinUrl());
            addrBuilder.setFlickrUrl(address.getFlickrUrl());
            addrBuilder.setAmazonUrl(address.getAmazonUrl());
            addrBuilder.setWebsiteUrl(address.getWebsiteUrl());
            addrBuilder.setCompanyName(address.getCompanyName());
            addrBuilder.setLanguage(address.getLanguage());
            addrBuilder.setTimezone(address.getTimezone());
            addrBuilder.setJobTitle(address.getJobTitle());
            RestProtoUtil.POSTonPUT(addruri, addrBuilder.build());
        }

        if (customFields != null)
        {
            Util.USERAPI.addCustomField(ZUID, customFields);
        }

        return true;
    }
}
