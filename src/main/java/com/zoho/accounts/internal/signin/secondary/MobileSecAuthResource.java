/*
 * Runs the mobile OTP second factor of sign-in. Both REST calls take an encrypted mobile number,
 * decrypt it and load the matching UserMobile record for the thread-local user. create always asks
 * a MobileAuthFactor to send an OTP for the thread-local auth token and returns the JSON it
 * produces with SIGNIN_OTP_SENT_SUCCESS. update verifies when the body has a "code" field (captcha
 * first, then verifyAndHandleNewSession with the mfa auth type), and otherwise sends the OTP again
 * the same way create does. An unknown number or a null result from OTP generation is reported as
 * an invalid EMOBILE identifier.
 */
package com.zoho.accounts.internal.signin.secondary;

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

public class MobileSecAuthResource extends ICRESTResourceHandler
{
  private static final Logger LOGGER = Logger.getLogger(MobileSecAuthResource.class.getName());
  
  public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
  {
    // The encrypted mobile number is the resource identifier of the URI; a missing one becomes the
    // text "null" and fails decryption.
    String emobile = String.valueOf(restURI.getResourceIdentifer());
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    User user = (User) ThreadLocalObjects.getThreadLocal("user");
    try 
    {
      // The decrypted value replaces emobile and is used directly as the record key, with no
      // permalink step in between.
      emobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", emobile,false);
    } 
    catch (Exception e) 
    {
      LOGGER.log(Level.WARNING, "Exception while decrypting mobile request parameter", e);
      // In create, a decryption failure counts as invalid input, not as a general error.
      SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EMOBILE");
      return null;
    }
    try 
    {
      AccountsProto.Account.User.UserMobile um = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), emobile).GET();
      if(um != null)
      {
        MobileAuthFactor factor = new MobileAuthFactor(resourceObject,um,user,request);
        // OTP generation is tied to the auth token held in the "token" thread-local; the factor's
        // JSON result is what the client gets back.
        JSONObject evcid = factor.generateForSecondaryAuthentication((AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("token"));
        if(evcid != null)
        {
          // The success status and localized "OTP sent" message are set on the representation,
          // apart from the JSON body.
          restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SIGNIN_OTP_SENT_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.SIGNIN_OTP_SENT_SUCCESS.getMessage())
          .addCustomProperty("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SIGNIN.SUCCESS.OTP.SENT"));
          return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(evcid));
        }
      }
    }
    catch (Exception e) 
    {
      // Any exception during lookup or generation is logged and reported as a GENERAL_ERROR with
      // ERROR_IN_PROCESS.
      LOGGER.log(Level.WARNING, "Exception while generating OTP",e);
      throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
        .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
        .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
        .addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
    }
    
    // Reached when no mobile record matches the number or the factor returns null.
    SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EMOBILE");
    return null;
  }
  
  @Override
  public WriteResourceObject update(ICRESTUri restURI, String emobile, ResourceObject resourceObject) throws ICRESTException
  {
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    User user = (User) ThreadLocalObjects.getThreadLocal("user");
    try 
    {
      // Unlike create, decryption happens inside the main try, so a bad encrypted number here ends
      // in the GENERAL_ERROR below rather than an invalid-input error.
      emobile = CryptoUtil.EARDecrypt("accounts.ear.secret.label", emobile,false);
      AccountsProto.Account.User.UserMobile um = Accounts.getUserMobileURI(user.getZaid(), user.getZuid(), emobile).GET();
      if(um != null)
      {
        // Only the presence of "code" is checked here; its value is left to the factor and the
        // session verifier.
        if (resourceObject.has("code"))
        {
          // Validate otp
          //Captcha Check
          IAMStatusCode.StatusCode code = SigninUtil.checkCaptcha(request, user);
          if(code != null)
          {
            String i18nKey = (code == IAMStatusCode.StatusCode.HIP_REQUIRED) ? "IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED":"IAM.SIGNIN.ERROR.CAPTCHA.INVALID";
            SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_FIELD_VALUE, code, i18nKey);
            return null;
          }
          MobileAuthFactor factor = new MobileAuthFactor(resourceObject,um,user,request);
          return new WriteResourceObject(restURI)
              .setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user,AccountsInternalConst.AuthType.mfa,factor, IAMUtil.getCurrentRequest(), restURI)));
        }
        else
        {
          // Without a code, the OTP is generated again exactly as in create, giving the same
          // success status and response body.
          MobileAuthFactor factor = new MobileAuthFactor(resourceObject,um,user,request);
          // Generate OTP
          JSONObject evcid = factor.generateForSecondaryAuthentication((AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("token"));
          if(evcid != null)
          {
            restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.SIGNIN_OTP_SENT_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.SIGNIN_OTP_SENT_SUCCESS.getMessage())
              .addCustomProperty("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SIGNIN.SUCCESS.OTP.SENT"));
            return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(evcid));
          }
        }
      }
    }
    catch (ICRESTException e) 
    {
      // REST errors from the captcha helper or the verifier keep their own codes instead of
      // becoming the generic error.
      throw e;
    }
    catch (Exception e) 
    {
      LOGGER.log(Level.WARNING, "Exception while verifying OTP",e);
      throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
        .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
        .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
        .addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
    }
    
    // Reached when the number matches no mobile record, or when resending produces a null result.
    SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, "IAM.SIGNIN.ERROR.INVALID.EMOBILE");
    return null;
  }
}
