/*
 * Handles the device-based primary sign-in step over REST, keyed by an encrypted device token in
 * the URI. create decrypts that token, loads the user's device by a permalink computed from it,
 * and has DeviceAuthFactor send a push; it returns the factor's data. update checks the user's
 * answer. Unless the device preference is totp, it first needs a Z-Authorization temp token of
 * type primary whose details contain "device_auth". It then loads the same device and hands a
 * DeviceAuthFactor to SigninUtil.verifyAndHandleNewSession. Both methods read the user from the
 * thread-local "user" and set the request attribute "mdigest" to the still-encrypted token.
 */
package com.zoho.accounts.internal.signin.primary;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.factors.DeviceAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeviceAuthResource extends ICRESTResourceHandler {

  private static final Logger LOGGER = Logger.getLogger(DeviceAuthResource.class.getName());

  @Override
  public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject)
      throws ICRESTException {
    // The resource identifier is the encrypted device token. It is decrypted here and only used as
    // a lookup key after decryption.
    String edeviceToken = String.valueOf(restURI.getResourceIdentifer());
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    User user = (User) ThreadLocalObjects.getThreadLocal("user");
    String deviceToken = null;
    try {
      // If decryption throws, the request is reported as an invalid device and the captcha counter
      // is incremented. The return null runs only if that call returns normally.
      deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", edeviceToken, true);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception while decrypting device token request parameter", e);
      SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
          ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,
          "IAM.SIGNIN.ERROR.INVALID.EDEVICE", false);
      return null;
    }
    try {
      // The device is looked up by a permalink computed from the decrypted token, not by the raw
      // token.
      AccountsProto.Account.User.UserDevice device = Accounts
          .getUserDeviceURI(user.getZaid(), user.getZuid(),
              AccountsUtil.computeAutoPermaLink(deviceToken))
          .GET();
      if (device != null) {
        // An unknown devicepref name makes DevicePrefOption.valueOf throw. Inside this try, that
        // exception is caught below and becomes GENERAL_ERROR.
        String devicePref = String.valueOf(resourceObject.get("devicepref"));
        DeviceAuthFactor factor =
            new DeviceAuthFactor(resourceObject, device,
                AccountsInternalConst.DevicePrefOption.valueOf(devicePref), user, request);
        // The request attribute keeps the encrypted form of the token, set before the factor
        // generates the push.
        request.setAttribute("mdigest", edeviceToken);
        JSONObject data = factor.generateForPrimaryAuthentication();
        // The push-sent code and localized message are added to the response only when the factor
        // returns data. A null result falls through to the invalid-device error at the end.
        if (data != null) {
          restURI.getRESTRepresentation()
              .addCustomProperty("code",
                  IAMStatusCode.StatusCode.SIGNIN_PUSH_SENT_SUCCESS.getCode())
              .setMessage(IAMStatusCode.StatusCode.SIGNIN_PUSH_SENT_SUCCESS.getMessage())
              .addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),
                  "IAM.SIGNIN.SUCCESS.PUSH.SENT"));
          return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(data));
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception while generating device push", e);
      throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
          .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
          .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
          .addCustomData("localized_message",
              Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
    }
    // Reached when no device matches the token or the factor returned no data.
    SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
        ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,
        "IAM.SIGNIN.ERROR.INVALID.EDEVICE", false);
    return null;
  }

  @Override
  public WriteResourceObject update(ICRESTUri restURI, String edeviceToken,
      ResourceObject resourceObject) throws ICRESTException {
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    User user = (User) ThreadLocalObjects.getThreadLocal("user");
    boolean isValidTempToken = false;
    AccountsProto.Account.User.AuthToken tempToken = null;
    // An unknown devicepref name makes valueOf below throw IllegalArgumentException before any try
    // block, so it leaves this method uncaught.
    String devicePref = String.valueOf(resourceObject.get("devicepref"));
    // Only the totp preference skips the temp-token check. For totp, tempToken stays null and
    // isValidTempToken stays false.
    if (AccountsInternalConst.DevicePrefOption.totp != AccountsInternalConst.DevicePrefOption
        .valueOf(devicePref)) {
      if (IAMUtil.isValid(request.getHeader("Z-Authorization"))) {
        // The header's auth token is itself encrypted. It is decrypted and then validated as a
        // temp token of type primary.
        AuthHeader authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(request);
        if (authHeader != null) {
          String token = authHeader.getAuthtoken();
          if (IAMUtil.isValid(token)) {
            try {
              String tempTokenId =
                  CryptoUtil.EARDecrypt("accounts.ear.secret.label", token, true);
              tempToken = CSPersistenceAPIImpl.validateTempToken(tempTokenId,
                  AccountsConstants.TokenType.primary.name());
            } catch (Exception e) {
              LOGGER.log(Level.WARNING, "Exception while decrypting device token request parameter",
                  e);
              SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
                  ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,
                  "IAM.SIGNIN.ERROR.INVALID.EDEVICE", false);
              return null;
            }
            if (tempToken != null) {
              // The token counts as valid only if its details text parses as JSON and has a
              // "device_auth" key. For example, details {"device_auth":...} passes, while blank
              // details or details without that key leave the flag false.
              String authTokenDet = tempToken.getAuthTokenDetails().getDetails();
              if (IAMUtil.isValid(authTokenDet)) {
                JSONObject details = new JSONObject(authTokenDet);
                if (details != null && details.has("device_auth")) {
                  isValidTempToken = true;
                }
              }
            }
          }
        }
      }
    }
    // For any non-totp preference, a missing, unreadable or unmarked temp token is refused as an
    // invalid temp token before the device token in the path is even decrypted.
    if (!isValidTempToken && AccountsInternalConst.DevicePrefOption.totp != AccountsInternalConst.DevicePrefOption
        .valueOf(devicePref)) {
      SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
          ICRESTErrorCode.INVALID_AUTHTOKEN, IAMStatusCode.StatusCode.INVALID_TOKEN,
          "IAM.SIGNIN.ERROR.INVALID.TEMP.TOKEN", false);
      return null;
    }
    String deviceToken = null;
    try {
      // The path token is decrypted the same way as in create and gets the same invalid-device
      // handling on failure.
      deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", edeviceToken, true);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception while decrypting mobile request paramenter", e);
      SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
          ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,
          "IAM.SIGNIN.ERROR.INVALID.EDEVICE", false);
      return null;
    }
    try {
      AccountsProto.Account.User.UserDevice device = Accounts
          .getUserDeviceURI(user.getZaid(), user.getZuid(),
              AccountsUtil.computeAutoPermaLink(deviceToken))
          .GET();
      if (device != null) {
        request.setAttribute("mdigest", edeviceToken);
        // The validated temp token, or null for totp, is stored under the thread-local "token"
        // before verification runs. This is the same key the password-expiry handler reads.
        ThreadLocalObjects.addToThreadLocal("token", tempToken);
        DeviceAuthFactor factor =
            new DeviceAuthFactor(resourceObject, device,
                AccountsInternalConst.DevicePrefOption.valueOf(devicePref), user, request);
        // The result of verifyAndHandleNewSession becomes the response body.
        return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(
            SigninUtil.verifyAndHandleNewSession(user, AccountsInternalConst.AuthType.primary,
                factor, request, restURI)));
      }
    } catch (ICRESTException ex) {
      throw ex;
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception while verifing device", e);
      throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
          .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
          .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
          .addCustomData("localized_message",
              Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
    }
    // Reached only when no device matches the decrypted token.
    SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request,
        ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT,
        "IAM.SIGNIN.ERROR.INVALID.EDEVICE", false);
    return null;
  }

}
