/*
 * Runs a two-step flow for adding a secondary email to the current user: create mails a
 * verification code to a new address, and update checks a submitted code and registers the address
 * as verified. Both methods read a temporary auth token from thread-local storage. The token's
 * details hold JSON whose "secondary_email" object maps each pending address to its code, and that
 * JSON is saved back whenever it changes. create returns the address encrypted, and update
 * decrypts its identifier with the same named key, so the client must send create's output back as
 * update's identifier.
 */
package com.zoho.iam.webclient.handlers.ssokit;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * @exclude
 */
public class EmailResource extends ICRESTResourceHandler {
    private static final Logger LOGGER = Logger
    .getLogger(EmailResource.class.getName());

    /**
     * Rejects an address that is already registered. If a code is already pending for the address,
     * that same code is mailed again, so repeated requests send one code. Otherwise a new code is
     * generated, mailed and stored against the token.
     */
    @Override
    public WriteResourceObject create(ICRESTUri uri,
            ResourceObject resourceObject) throws ICRESTException {

        HttpServletRequest request = (HttpServletRequest) IAMUtil
        .getCurrentRequest();
        WriteResourceObject wro = new WriteResourceObject(uri);
        User user = IAMUtil.getCurrentUser();

        try {
            String email = (String) resourceObject.get("email");
            // The check runs before any mail is sent, so no code reaches an address that is
            // already in use; the error column "email" points the client at the field.
            if (Util.USERAPI.isEmailExist(email)) {
                throw new ICRESTException(
                        ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
                .setErrorColumn("email")
                .setCustomErrorCode(
                        IAMException.IAMErrorCode.U106.getErrorCode())
                .setCustomErrorMessage(
                        Util.getI18NMsg(request,
                        "IAM.ERROR.CODE.U106"));
            }
            AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
            String details = at.getAuthTokenDetails()
            .getDetails();
            JSONObject json = new JSONObject(details);
            // getJSONObject throws when "secondary_email" is absent, and that error ends up in the
            // general catch below.
            JSONObject emailDetails = json
            .getJSONObject("secondary_email");

            // A missing entry gives null, so the request goes to the else branch. The reuse branch
            // writes nothing, because the stored code does not change.
            String vcode = emailDetails.has(email)?emailDetails.getString(email):null;
            if(Util.isValid(vcode)){
                Util.sendMailWithCode(user,email,vcode);
            }
            else{
                String newCode = MailUtil.Generator.VerificationCode
                .generate();
                Util.sendMailWithCode(user,email,newCode);
                // emailDetails is the nested object held inside json, so putting the code here
                // changes json, and json.toString() below includes the new entry.
                emailDetails.put(email, newCode);
                CSPersistenceAPIImpl.updateTempTokenDetails(user,
                        at.getToken(), json.toString());
            }
            // The encrypted address is the value the client later passes to update as emailDigest.
            return wro.addCustomProperty(
                    "message",
                    Util.getI18NMsg(request,
                    "IAM.VERIFY.SECONDARY.EMAIL.OTP.TEXT"))
            .addCustomProperty(
                    "email",
                    CryptoUtil.encrypt("iamsecret",
                            email));
        } catch (Exception ex) {
            // Keeps the specific error codes built above; only unexpected exceptions are logged
            // and replaced with the general message.
            if (ex instanceof ICRESTException) {
                throw (ICRESTException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception while sending code", ex);

            throw ICRESTException.getInstance(ex)
            .setCustomErrorMessage(
                    Util.getI18NMsg(request,
                    "IAM.ERROR.GENERAL"));
        }
    }

    /**
     * Decrypts the digest to get the address and checks again that it is unregistered. With no
     * code in the request, the pending code is re-sent. With a matching code, the address is added
     * as verified and its pending entry is removed.
     */
    @Override
    public WriteResourceObject update(ICRESTUri uri, String emailDigest,
            ResourceObject resourceObject) throws ICRESTException {

        HttpServletRequest request = (HttpServletRequest) IAMUtil
        .getCurrentRequest();
        WriteResourceObject wro = new WriteResourceObject(uri);
        User user = IAMUtil.getCurrentUser();
        try {
            // A null resourceObject is treated the same as a request without a code, which makes
            // it a resend.
            String verCode = resourceObject!=null ? (String) resourceObject
            .get("code") : null;
            String email = CryptoUtil.decrypt("iamsecret",
                    emailDigest);
            if (Util.USERAPI.isEmailExist(email)) {
                throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS)
                .setCustomErrorCode(
                        IAMException.IAMErrorCode.U106.getErrorCode())
                .setErrorColumn("email")
                .setCustomErrorMessage(
                        Util.getI18NMsg(request,
                        "IAM.ERROR.CODE.U106"));
            }
            AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
            String details = at.getAuthTokenDetails()
            .getDetails();
            JSONObject json = new JSONObject(details);
            JSONObject emailDetails = (JSONObject) json
            .get("secondary_email");
            // An address with no pending entry was never sent a code from this token, so it is
            // reported as an invalid code rather than as a missing resource.
            if (!emailDetails.has(email)) {
                throw new ICRESTException(
                        ICRESTErrorCode.INVALID_IDENTIFIER)
                .setCustomErrorCode(
                        IAMException.IAMErrorCode.U104.getErrorCode())
                .setErrorColumn("code")
                .setCustomErrorMessage(
                        Util.getI18NMsg(request,
                        "IAM.PHONE.INVALID.VERIFY.CODE"));
            }
            String code = emailDetails.getString(email);
            // Resend path: the stored code is mailed again and nothing is persisted.
            if(!Util.isValid(verCode)){
                Util.sendMailWithCode(user,email,emailDetails.getString(email));
                uri.getRESTRepresentation().setMessage(Util.getI18NMsg(request,
                "IAM.VERIFY.SECONDARY.EMAIL.OTP.TEXT"));
            }
            else {
                if (!verCode.equals(code)) {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMException.IAMErrorCode.U104.getErrorCode()).setErrorColumn("code").setCustomErrorMessage(Util.getI18NMsg(request,"IAM.PHONE.INVALID.VERIFY.CODE"));
                }

                // Registers the address on the user with isVerified set to true, based on the code
                // match above.
                RestProtoUtil.POST(Accounts.getUserEmailURI(user.getZaid(), Long.valueOf(user.getZUID())), AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).setEmailId(email).build());
                // Clears the current user's cached data after the new email is added.
                TicketManager.clearCurrentUserCache();
                // Removing the entry and saving the JSON means the same code cannot complete a
                // second add through this token.
                emailDetails.remove(email);
                CSPersistenceAPIImpl.updateTempTokenDetails(user,
                        at.getToken(), json.toString());

                // Appends the status parameters with "&" when redirect_uri already has a query
                // string. For example, "/cb" becomes
                // "/cb?status=success&usecase=add_secondary_email", and "/cb?a=1" becomes
                // "/cb?a=1&status=success&usecase=add_secondary_email".
                String redirectUrl=emailDetails.getString("redirect_uri")+(emailDetails.getString("redirect_uri").contains("?")?"&":"?") + "status=success&usecase=add_secondary_email";
                uri.getRESTRepresentation().setMessage(Util.getI18NMsg(request,"IAM.TFA.EMAIL.ADDED")).addCustomProperty("redirect_url", redirectUrl);

            }
            return wro;
        } catch (Exception ex) {
            if (ex instanceof ICRESTException) {
                throw (ICRESTException) ex;
            }
            LOGGER.log(Level.WARNING,"Exception while adding the secondary email", ex);
            throw ICRESTException.getInstance(ex).setCustomErrorMessage(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
        }
    }
}
