/*
 * Accepts or rejects a group invitation named by a digest string. Both update and delete first
 * pass the digest through validateDigest and read the group id from the digest's ZGID JSON
 * argument. They then change membership or invitation state, and only after that mark the digest
 * validated, so a digest works once and a failed attempt leaves it usable. On accept,
 * validateGroup and validateUser decide between two paths: an existing account has its membership
 * confirmed, or processNewUser registers the email and adds the new account. Failures become
 * ICRESTException values that carry a status code, a message and a localized_message.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.PasswordValidator;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.RESTConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GInvitationResource extends ICRESTResourceHandler {

    private static final Logger LOGGER = Logger.getLogger(GInvitationResource.class.getName());
    
    /**
     * Accepts the invitation for the digest. An unknown email is registered from the body's
     * password, firstname, lastname, newsletter and country fields. On success the response
     * carries the ACCEPT_SUCCESS code and a redirect_url taken from the digest's service URL.
     */
    @Override
    public WriteResourceObject update(ICRESTUri uri, String digest, ResourceObject resourceObject) throws ICRESTException {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try {
            AccountsProto.Account.Digest invDigest = validateDigest(digest);
            JSONObject digestDetails = new JSONObject(invDigest.getArgsData());
            // getLong throws when ArgsData lacks a numeric ZGID. That exception is not a
            // ResourceException, so it ends at the general error thrown after the catch blocks.
            long zgid = digestDetails.getLong("ZGID");
            Group grp = validateGroup(zgid);
            // Returns null only for an email with no local account; it throws instead when the
            // account is found in another location or someone is already signed in.
            User user = validateUser(invDigest.getEmailId());
            boolean result = false;
            if(user != null) {
                result = Util.GROUPAPI.confirmGroupMembership(zgid, user, invDigest.getEmailId());
            }
            else {
                result = processNewUser(uri, resourceObject, invDigest.getEmailId(), grp);
            }
            // A false result from either branch becomes a general error before the digest is
            // marked, so the same link can be tried again.
            if(!result) {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
                            .addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
            }
            // Marking the digest validated comes last; any later update or delete with it fails in
            // validateDigest with DIGEST_ALREADY_VALIDATED.
            Accounts.getDigestURI("system", invDigest.getDigest()).PUT(AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
            uri.getRESTRepresentation().addCustomProperty("code", StatusCode.GROUPINVITATION_ACCEPT_SUCCESS.getCode()).setMessage(StatusCode.GROUPINVITATION_ACCEPT_SUCCESS.getMessage())
                 .addCustomProperty("localized_message", Util.getI18NMsg(request,"IAM.GROUP.INVITATION.ACCEPTED.SUCCESS"));
            return new WriteResourceObject(uri).setResourceObject(new DefaultResourceObject(new JSONObject().put("redirect_url", invDigest.getServiceUrl())));
        }
        catch (ICRESTException e) {
            // Rethrown unchanged so the specific codes from the validate methods are not replaced
            // by the general error below.
            throw e;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while accessing the group invitation", e);
            if(e instanceof ResourceException) {
                if(e instanceof IAMException) {
                    IAMException ex = (IAMException)e;
                    String i18Nmsg = null;
                    // The password policy is read from this request attribute and may be null; it
                    // only feeds the password error message built for the IAMException code.
                    AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy = (AccountsProto.Account.AuthDomain.PasswordPolicy) IAMUtil.getCurrentRequest().getAttribute("PASSWORD_POLICY_ERROR_MESSSAGE");
                    // When the code maps to a password message, the error is reported as
                    // INVALID_PASSWORD against the password column; otherwise the
                    // ResourceException error below applies.
                    if ((i18Nmsg = PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), ex.getErrorCodeObj(), passwordPolicy)) != null) {
                        throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_PASSWORD.getCode()).setCustomErrorMessage(StatusCode.INVALID_PASSWORD.getMessage()).setErrorColumn("password")
                                    .addCustomData("localized_message", i18Nmsg);
                    }
                }
                // Other ResourceException values keep their own error code and description, paired
                // with the general localized text.
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription())
                                .addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
            }
        }
        // Reached, after logging, for any exception that is neither an ICRESTException nor a
        // ResourceException.
        throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
                        .addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
    }
        
    /**
     * Reject the group invitation
     */
    public boolean delete(ICRESTUri restURI, String digest) throws ICRESTException {
        // Rejects the invitation. Unlike update, no group or user checks run: the invitation
        // record for the digest's group and email gets status 2. The digest is then marked
        // validated, so it cannot later be accepted.
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try {
            AccountsProto.Account.Digest invDigest = validateDigest(digest);
            JSONObject digestDetails = new JSONObject(invDigest.getArgsData());
            long zgid = digestDetails.getLong("ZGID");
            // invite status 2: rejected
            RestProtoUtil.PUT(Accounts.getGroupInvitationURI(Util.GROUPAPI.getGroup(zgid).getZaid(), Long.valueOf(zgid), invDigest.getEmailId()), 
                                    AccountsProto.Account.Group.GroupInvitation.newBuilder().setInviteStatus(2).build());
            Accounts.getDigestURI("system", invDigest.getDigest()).PUT(AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
            restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.GROUPINVITATION_REJECT_SUCCESS.getCode())
                    .setMessage(StatusCode.GROUPINVITATION_REJECT_SUCCESS.getMessage())
                    .addCustomProperty("localized_message", Util.getI18NMsg(request,"IAM.GROUP.INVITATION.REJECTED.SUCCESS"));
            return true;
        }
        catch (ICRESTException e) {
            throw e;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error while rejecting the group invitation", e);
            if(e instanceof ResourceException) {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription())
                    .addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
            }
        }
        throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
                .addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
    }

    /**
     * Registers the invited email as a new user and adds it to the group.
     * @param uri
     * @param resourceObject
     * @param emailId
     * @param grp
     * @throws Exception
     */
    private boolean processNewUser(ICRESTUri uri, ResourceObject resourceObject, String emailId, Group grp) throws Exception {
        // Fields come straight from the request body through casts; newsletter is unboxed, so it
        // must be present as a Boolean.
        String password = (String)resourceObject.get("password");
        String firstName = (String)resourceObject.get("firstname");
        String lastName = (String)resourceObject.get("lastname");
        boolean newsLetter = (Boolean)resourceObject.get("newsletter");
        String country = (String)resourceObject.get("country");
        // Terms acceptance is always set to true, and the invited email becomes the account email.
        AccountsProto.Register.Builder registerB = AccountsProto.Register.newBuilder().setAcceptTos(true).setEmail(emailId).setPassword(password)
                                                            .setFirstName(firstName).setLastName(lastName).setCountry(country).setNewsletter(newsLetter);
        Accounts.RegisterURI registerURI = Accounts.getRegisterURI();
        // The header disables mail for this registration. The two attributes that follow mark the
        // email as already verified and skip the captcha check for the register call.
        registerURI.addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName(), "true");
        registerURI.addAttribute(emailId + "_verified", "true");
        registerURI.addAttribute("isSkipCaptcha", "true");
        try {
            registerURI.addAttribute("ZA_CURRENT_ICREST_URI", uri);
            registerURI.POST(registerB.build());
        }
        catch(ResourceException ex) {
            // Rethrown after logging so update can turn password-policy failures into an
            // INVALID_PASSWORD error.
            LOGGER.log(Level.SEVERE, "Exception while adding the using through group invitation", ex);
            throw ex;
        }
        RESTRepresentation representation = registerURI.getRepresentation();
        RepresentationProto.PBRepresentationOrBuilder pbr = representation.getPBROrBuilder();
        // Only a 200 response is read; its first message is taken as the Register record that
        // carries the new account's zuid.
        if(pbr.getHttpResponseCode() == 200) {
            AccountsProto.Register reg = (AccountsProto.Register) representation.getMessages().get(0);
            // The new account is added to the group. Only when that succeeds is the invitation
            // record for the group's zaid, ZGID and email set to status 1.
            if(Util.GROUPAPI.addMemberInGroup(grp.getZGID(), IAMUtil.getLong(reg.getZuid()), false, false, true)) {
                // invite status 1: accepted
                RestProtoUtil.PUT(Accounts.getGroupInvitationURI(grp.getZaid(), Long.valueOf(grp.getZGID()), emailId), 
                                        AccountsProto.Account.Group.GroupInvitation.newBuilder().setInviteStatus(1).build());
                return true;
            }
        }
        // Returns false for a non-200 register response or a failed add; update turns this into a
        // general error.
        return false;
    }
    
    /**
     * @param digest
     * @throws Exception
     */
    public static AccountsProto.Account.Digest validateDigest(String digest) throws Exception {
        // Looks the digest up restricted to the group-invitation digest type, then checks in
        // order: missing digest or invalid args data, already validated, then expired. For
        // example, a digest whose expiry time is one millisecond before now fails as
        // DIGEST_EXPIRED, while its localized text reuses the invalid-digest key.
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        AccountsProto.Account.Digest invDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.GROUP_INVITATION.dbValue()));
        if(invDigest == null || !Util.isValid(invDigest.getArgsData())) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.INVALID_DIGEST.getCode()).setCustomErrorMessage(StatusCode.INVALID_DIGEST.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request,"IAM.GROUPINVITATION.INVALID_DIGEST"));
        }
        else if (invDigest.getIsValidated()) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.DIGEST_ALREADY_VALIDATED.getCode()).setCustomErrorMessage(StatusCode.DIGEST_ALREADY_VALIDATED.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request,"IAM.GROUPINVITATION.ALREADY_ACCEPTED_REJECTED"));
        }
        else if (invDigest.getExpiryTime() < System.currentTimeMillis()) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.DIGEST_EXPIRED.getCode()).setCustomErrorMessage(StatusCode.DIGEST_EXPIRED.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request,"IAM.GROUPINVITATION.INVALID_DIGEST"));
        }
        return invDigest;
    }

    /**
     * @param zgid
     * @throws Exception
     */
    public static Group validateGroup(long zgid) throws Exception {
        // A missing group gives NO_SUCH_GROUP and an inactive one gives
        // CANNOT_JOIN_INACTIVE_GROUP; both use the invalid-digest localized text.
        Group grp = Util.GROUPAPI.getGroup(zgid);
        if(grp == null) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.GROUPINVITATION_NO_SUCH_GROUP.getCode()).setCustomErrorMessage(StatusCode.GROUPINVITATION_NO_SUCH_GROUP.getMessage())
                            .addCustomData("localized_message", I18NUtil.getMessage("IAM.GROUPINVITATION.INVALID_DIGEST"));
        }
        else if(!grp.isActive()) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(StatusCode.GROUPINVITATION_CANNOT_JOIN_INACTIVE_GROUP.getCode()).setCustomErrorMessage(StatusCode.GROUPINVITATION_CANNOT_JOIN_INACTIVE_GROUP.getMessage())
                            .addCustomData("localized_message", I18NUtil.getMessage("IAM.GROUPINVITATION.INVALID_DIGEST"));
        }
        return grp;
    }
    
    /**
     * @param emailId
     * @return the existing user, or null if the email is not registered
     * @throws Exception
     */
    public static User validateUser(String emailId) throws Exception {
        // An existing local user is returned without further checks.
        User user = Util.USERAPI.getUser(emailId);
        if(user == null) {
            // With multidc.invite.enabled on (it defaults to false), an email found in another
            // location is rejected as RESOURCE_ALREADY_EXISTS, naming that location and the
            // support address.
            if(AccountsConfiguration.getConfigurationTyped("multidc.invite.enabled", false)) {
                SystemResourceProto.DCLocation loc = GeoDCHandler.getUserLocation(emailId);
                if(loc != null) {
                    throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(StatusCode.GROUPINVITATION_ACCOUNT_EXISTS_IN_ANOTHER_DC.getCode())
                                    .setCustomErrorMessage(StatusCode.GROUPINVITATION_ACCOUNT_EXISTS_IN_ANOTHER_DC.getMessage())
                                    .addCustomData("localized_message", I18NUtil.getMessage("IAM.GROUP.INVITATION.ACCOUNT.EXISTS.IN.ANOTHER.DC", loc.getDescription(), AccountsConfiguration.SUPPORT_EMAILID.getValue()));
                }
            }
            // No new account is created while someone is signed in, and the caller is asked to
            // sign out and continue. Otherwise null tells update to register the email.
            if(IAMUtil.getCurrentUser() != null) {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GROUPINVITATION_SESSION_EXISTS.getCode()).setCustomErrorMessage(StatusCode.GROUPINVITATION_SESSION_EXISTS.getMessage())
                                .addCustomData("localized_message", I18NUtil.getMessage("IAM.GROUP.INVITATION.SIGNOUT.AND.CONTINUE", emailId));
            }
        }
        return user;
    }
}
