/*
 * Handles the primary password step of sign-in through the REST create call. It takes the User
 * held in the "user" thread-local and stops the attempt when the captcha check returns a status.
 * Otherwise it loads that user's stored password record and passes a PasswordAuthFactor, built
 * from the request body and that record, to SigninUtil.verifyAndHandleNewSession with the primary
 * auth type. Whatever that call returns becomes the response resource, while a missing password
 * record or an IAMException is turned into a REST error.
 */
package com.zoho.accounts.internal.signin.primary;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.signin.LookupResource;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.factors.PasswordAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("deprecation")
public class PasswordAuthResource extends ICRESTResourceHandler {
    
    private static final Logger LOGGER = Logger.getLogger(LookupResource.class.getName());

    /**
     * The request body in resourceObject is not read here; it goes unchanged into
     * PasswordAuthFactor, and the session verifier works from that factor.
     */
    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
      HttpServletRequest request = IAMUtil.getCurrentRequest();
      try
      {
        User user = (User) ThreadLocalObjects.getThreadLocal("user");
        //Captcha Check
        IAMStatusCode.StatusCode code = SigninUtil.checkCaptcha(request, user);
        // A null status means the captcha check passed; any other status ends the attempt before
        // the password record is fetched.
        if(code != null)
        {
          // HIP_REQUIRED selects the "captcha required" message key, and every other non-null
          // status selects the "captcha invalid" key.
          String i18nKey = (code == IAMStatusCode.StatusCode.HIP_REQUIRED) ? "IAM.SIGNIN.ERROR.CAPTCHA.REQUIRED":"IAM.SIGNIN.ERROR.CAPTCHA.INVALID";
          SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_FIELD_VALUE, code, i18nKey);
          // Reached only if the error helper returns instead of throwing, in which case the
          // response is null.
          return null;
        }
        // Looks up the stored password by account id and user id; a null result means there is
        // nothing to verify the submitted password against.
        AccountsProto.Account.User.Password p=(AccountsProto.Account.User.Password)RestProtoUtil.GET(Accounts.getPasswordURI(user.getZaid(),user.getZuid()));
        if(p != null)
        {
          PasswordAuthFactor factor = new PasswordAuthFactor(resourceObject,p,user,request);
          return new WriteResourceObject(restURI)
              .setResourceObject(new DefaultResourceObject(SigninUtil.verifyAndHandleNewSession(user,AccountsInternalConst.AuthType.primary,factor, IAMUtil.getCurrentRequest(), restURI)));
        }
        else
        {
          // A user without a password record is reported as INVALID_IDENTIFIER with the
          // INVALID_INPUT status and no message key.
          SigninUtil.incrementCaptchaAndThrowError(null, user.getZaid(), user.getZuid(), request, ICRESTErrorCode.INVALID_IDENTIFIER, IAMStatusCode.StatusCode.INVALID_INPUT, null);
        }
      }
      catch(IAMException e)
      {
        // Only IAMException is handled here: it is logged and replaced by a GENERAL_ERROR that
        // carries the ERROR_IN_PROCESS code and message plus the localized general error text.
        LOGGER.log(Level.WARNING, "Exception while signin lookup",e);
        throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
          .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
          .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
          .addCustomData("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
      }
      return null;
    }
}
