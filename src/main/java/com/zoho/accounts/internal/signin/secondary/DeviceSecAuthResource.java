/*
 * Runs the trusted-device second factor of sign-in in two REST calls, each taking an encrypted
 * device token that is decrypted, converted with computeAutoPermaLink and used to load the user's
 * registered device. create asks a DeviceAuthFactor to generate a secondary-authentication
 * challenge for the thread-local auth token and reports SIGNIN_PUSH_SENT_SUCCESS. update then
 * hands the factor to verifyAndHandleNewSession with the mfa auth type. Both read the "devicepref"
 * body field, store the encrypted token as the "mdigest" request attribute, and report a token
 * that cannot be decrypted or that matches no device as an invalid EDEVICE identifier.
 */
package com.zoho.accounts.internal.signin.secondary;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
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
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeviceSecAuthResource extends ICRESTResourceHandler
{
  private static final Logger LOGGER = Logger.getLogger(DeviceSecAuthResource.class.getName());
  
  /**
   * The encrypted device token arrives as the resource identifier of the URI, not in the body.
   */
  public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
  {
    // String.valueOf turns a missing identifier into the text "null", so decryption then fails and
    // is reported as an invalid device rather than a null pointer.
    String edeviceToken = String.valueOf(restURI.getResourceIdentifer());
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    User user = (User) ThreadLocalObjects.getThreadLocal("user");
    String deviceToken = null;
    try 
    {
      // A decryption failure is logged and reported as invalid input, not as a general error, so a
      // malformed token is handled like an unknown device.
      deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", edeviceToken,true);
    } 
    catch (Exception e) 
    {
      LOGGER.log(Level.WARNING, "Exception while decrypting mobile request parameter", e);
      SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EDEVICE", false);
      return null;
    }
    try 
    {
      // Devices are looked up by the permalink computed from the decrypted token, not by the raw
      // token itself.
      AccountsProto.Account.User.UserDevice device = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(deviceToken)).GET();
      if(device != null)
      {
        String devicePref = String.valueOf(resourceObject.get("devicepref"));
        // DevicePrefOption.valueOf needs an exact constant name; an absent field becomes "null",
        // which no enum constant can be named, so it throws IllegalArgumentException and ends in
        // the GENERAL_ERROR below.
        DeviceAuthFactor factor = new DeviceAuthFactor(resourceObject,device, AccountsInternalConst.DevicePrefOption.valueOf(devicePref),user,request);
        // Set before the challenge is generated so later code in the same request can read the
        // encrypted token as "mdigest".
        request.setAttribute("mdigest", edeviceToken);
        // The challenge is generated against the auth token held in the "token" thread-local.
        AccountsProto.Account.User.AuthToken at= (AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("token");
        JSONObject data = factor.generateForSecondaryAuthentication(at);
        if(data != null)
        {
          // The success status and localized message go on the representation, while the generated
          // JSON from the factor becomes the response body.
          restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SIGNIN_PUSH_SENT_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.SIGNIN_PUSH_SENT_SUCCESS.getMessage())
            .addCustomProperty("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SIGNIN.SUCCESS.PUSH.SENT"));
          return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(data));
        }
      }
    }
    catch (Exception e) 
    {
      // Every exception from the lookup and generation steps, whatever its type, is logged and
      // replaced by a GENERAL_ERROR with ERROR_IN_PROCESS.
      LOGGER.log(Level.WARNING, "Exception while generating device push",e);
      throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
        .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
        .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
        .addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
    }
    // Reached when no device matches the token or the factor returns null data; both cases give
    // the same invalid EDEVICE error.
    SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EDEVICE", false);
    return null;
  }
  
  /**
   * Verifies the device response; unlike create, the encrypted token comes in as the path
   * parameter.
   */
  @Override
  public WriteResourceObject update(ICRESTUri restURI, String edeviceToken, ResourceObject resourceObject) throws ICRESTException
  {
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    User user = (User) ThreadLocalObjects.getThreadLocal("user");
    String deviceToken = null;
    try 
    {
      deviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", edeviceToken,true);
    } 
    catch (Exception e) 
    {
      LOGGER.log(Level.WARNING, "Exception while decrypting mobile request parameter", e);
      SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EDEVICE", false);
      return null;
    }
    try 
    {
      // Read before the device lookup, so a missing field still goes through the device lookup
      // before valueOf throws in the branch below.
      String devicePref = String.valueOf(resourceObject.get("devicepref"));
      AccountsProto.Account.User.UserDevice device = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(deviceToken)).GET();
      if(device != null)
      {
        DeviceAuthFactor factor = new DeviceAuthFactor(resourceObject,device, AccountsInternalConst.DevicePrefOption.valueOf(devicePref),user,request);
        // Set before verification so the verifier and later code can read the encrypted token for
        // this request.
        request.setAttribute("mdigest", edeviceToken);
        return new WriteResourceObject(restURI)
            .setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user,AccountsInternalConst.AuthType.mfa,factor, IAMUtil.getCurrentRequest(), restURI)));
      }
    }
    catch (ICRESTException ex)
    {
      // REST errors raised during verification pass through unchanged, keeping their own codes
      // instead of being turned into the generic error below.
      throw ex;
    }
    catch (Exception e) 
    {
      LOGGER.log(Level.WARNING, "Exception while verifing Device",e);
      throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
        .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
        .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
        .addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
    }
    // A token that decrypts but matches no registered device ends here as an invalid EDEVICE
    // identifier.
    SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EDEVICE", false);
    return null;
  }
}
