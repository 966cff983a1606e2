/*
 * Handles the mobile-OTP primary sign-in step over REST, keyed by an encrypted mobile identifier.
 * create decrypts the identifier, loads the user's mobile record and has MobileAuthFactor send an
 * OTP; it returns the factor's JSON along with an OTP-sent code. update decrypts the same
 * identifier, checks the captcha state, then loads the mobile record and hands a MobileAuthFactor
 * to SigninUtil.verifyAndHandleNewSession to verify the OTP and set up the session. Both methods
 * read the user from the thread-local "user". Bad identifiers and unmatched records go through
 * SigninUtil.incrementCaptchaAndThrowError with the invalid-mobile message key.
 */
package com.zoho.accounts.internal.signin.primary;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.factors.MobileAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MobileAuthResource extends ICRESTResourceHandler {

  private static final Logger LOGGER = Logger.getLogger(MobileAuthResource.class.getName());

  @Override
  public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject)
      throws ICRESTException {
    User user = (User) ThreadLocalObjects.getThreadLocal("user");
    // The resource identifier is the encrypted mobile value. After decryption it is used directly
    // as the key for the user's mobile record.
    String emobile = String.valueOf(restURI.getResourceIdentifer());
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    try {
      // If decryption throws, the request is reported as an invalid mobile and the captcha counter
      // is incremented. The return null runs only if that call returns normally.
      emobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", emobile, false);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception while decrypting mobile request parameter", e);
      SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
          ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,
          "IAM.SIGNIN.ERROR.INVALID.EMOBILE");
      return null;
    }
    try {
      AccountsProto.Account.User.UserMobile um = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), emobile).GET();
      if (um != null) {
        MobileAuthFactor factor = new MobileAuthFactor(resourceObject, um, user, request);
        JSONObject eVCID = factor.generateForPrimaryAuthentication();
        // The OTP-sent code and localized message are added only when the factor returns JSON. A
        // null result falls through to the invalid-mobile error at the end.
        if (eVCID != null) {
          restURI.getRESTRepresentation()
              .addCustomProperty("code",
                  IAMStatusCode.StatusCode.SIGNIN_OTP_SENT_SUCCESS.getCode())
              .setMessage(IAMStatusCode.StatusCode.SIGNIN_OTP_SENT_SUCCESS.getMessage())
              .addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),
                  "IAM.SIGNIN.SUCCESS.OTP.SENT"));

          return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(eVCID));
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception while generating OTP", e);
      throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
          .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
          .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
          .addCustomData("localized_message",
              Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
    }
    // Reached when no mobile record matches or the factor returned nothing.
    SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
        ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,
        "IAM.SIGNIN.ERROR.INVALID.EMOBILE");
    return null;
  }

  @Override
  public WriteResourceObject update(ICRESTUri restURI, String emobile, ResourceObject resourceObject)
      throws ICRESTException {
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    User user = (User) ThreadLocalObjects.getThreadLocal("user");
    try {
      // The identifier comes from the update path argument and is decrypted the same way as in
      // create.
      emobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", emobile, false);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception while decrypting mobile request parameter", e);
      SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
          ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,
          "IAM.SIGNIN.ERROR.INVALID.EMOBILE");
      return null;
    }
    try {
      // A non-null status from the captcha check stops the request before the OTP is verified.
      // HIP_REQUIRED selects the captcha-required message; any other status selects the
      // captcha-invalid message.
      IAMStatusCode.StatusCode code = SigninUtil.checkCaptcha(request, user);
      if (code != null) {
        String i18nKey =
            code == IAMStatusCode.StatusCode.HIP_REQUIRED ? "IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED"
                : "IAM.SIGNIN.ERROR.CAPTCHA.INVALID";
        // This call is inside the try. If it throws an ICRESTException, the first catch below
        // passes it on unchanged instead of turning it into GENERAL_ERROR.
        SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
            ICRESTErrorCode.INVALID_FIELD_VALUE, code, i18nKey);
        return null;
      }
      AccountsProto.Account.User.UserMobile um = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), emobile).GET();
      if (um != null) {
        MobileAuthFactor factor = new MobileAuthFactor(resourceObject, um, user, request);
        // Unlike the device flow, no temp token is checked here. Verification and session handling
        // are left to verifyAndHandleNewSession with the primary auth type.
        return new WriteResourceObject(restURI)
            .setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user,
                AccountsInternalConst.AuthType.primary, factor, request, restURI)));
      }
    } catch (ICRESTException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception while verifying OTP", e);
      throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
          .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
          .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
          .addCustomData("localized_message",
              Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
    }
    // Reached only when no mobile record matches the decrypted identifier.
    SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
        ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,
        "IAM.SIGNIN.ERROR.INVALID.EMOBILE");
    return null;
  }
}
