/*
 * Verifies the Exostar one-time code as a second sign-in factor through the REST create call.
 * After the captcha check on the thread-local user, it goes ahead only if that user has an
 * IAM_EXO_PROPERTY property. It then hands an ExoStarAuthFactor built from the request body to
 * verifyAndHandleNewSession with the mfa auth type. If the property is missing, the request is
 * rejected as an invalid identifier.
 */
package com.zoho.accounts.internal.signin.secondary;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.factors.ExoStarAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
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

@SuppressWarnings("deprecation")
public class ExoStarSecAuthResource extends ICRESTResourceHandler
{
  // Factor Type - Exostar OTP
  private static final Logger LOGGER = Logger.getLogger(TOTPSecAuthResource.class.getName());

  public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
  {
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    // Declared outside the try so the invalid-input call after the try block can still use it.
    User user = null;
    try
    {
      user = (User) ThreadLocalObjects.getThreadLocal("user");
      //Captcha Check
      IAMStatusCode.StatusCode code = SigninUtil.checkCaptcha(request, user);
      if(code != null)
      {
        // HIP_REQUIRED picks the "captcha required" key; any other non-null status picks the
        // "captcha invalid" key.
        String i18nKey = (code == IAMStatusCode.StatusCode.HIP_REQUIRED) ? "IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED":"IAM.SIGNIN.ERROR.CAPTCHA.INVALID";
        SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_FIELD_VALUE, code, i18nKey);
        return null;
      }
      // The property's presence is the only check here that the user is set up for this factor;
      // its contents are not read.
      if(Accounts.getPropertiesURI(user.getZaid(), user.getZuid(), "IAM_EXO_PROPERTY").GET() != null)
      {
        ExoStarAuthFactor factor = new ExoStarAuthFactor(resourceObject,user,request);
        return new WriteResourceObject(restURI)
            .setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user,AccountsInternalConst.AuthType.mfa,factor, IAMUtil.getCurrentRequest(), restURI)));
      }
    }
    catch(ICRESTException e)
    {
      // REST errors from the captcha helper or the verifier are rethrown as they are.
      throw e;
    }
    catch(Exception e)
    {
      LOGGER.log(Level.WARNING, "Exception while validating totp",e);
      // Other exceptions go through ICRESTException.getInstance, which is given the original
      // exception, and then get the ERROR_IN_PROCESS code, message and localized general text.
      throw ICRESTException.getInstance(e)
        .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
        .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
        .addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
    }
    // Reached when the user has no Exostar property; the error carries INVALID_INPUT and no
    // message key.
    SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, null);
    return null;
  }
}
