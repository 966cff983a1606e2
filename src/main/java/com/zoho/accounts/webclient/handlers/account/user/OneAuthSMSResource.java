/*
 * Sends the current user an SMS that carries a configured link, to a mobile number and country
 * code taken from the request body. The number is validated first and then checked for spam
 * against the user, the use case and the caller's remote address. Only after both checks pass is
 * the message queued. Each failure step throws an ICRESTException with its own status code and
 * localized message. On success, a status code and messages are set on the URI's representation,
 * and an empty write object is returned.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.phone.SMS.SMSType;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OneAuthSMSResource extends ICRESTResourceHandler
{
    private static final Logger LOGGER = Logger.getLogger(OneAuthSMSResource.class.getName());
    
    @Override
    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
        // Both fields are cast to String outside the try, so a value of another type fails here
        // with a ClassCastException.
        String newPhoneNo = (String)resourceObject.get("mobile");
        String countryCode = (String)resourceObject.get("countrycode");
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        
        User user = IAMUtil.getCurrentUser();
        WriteResourceObject wro = new WriteResourceObject(restURI);
        
        try
        {
            // The number is checked together with its country code, so the same digits can pass
            // for one country and fail for another.
            if(!PhoneUtil.isValidNumber(newPhoneNo, countryCode))
            {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                              .setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode())
                              .setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage())
                              .addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SMS.LINK.ERROR.INVALID.MOBILE"));
            }
            
            try
            {
                // The spam check uses the same number, country code and use case that the enqueue
                // below uses. A rejection arrives as an IAMException, which is mapped in the
                // catch.
                SMSQueue.checkSpamStatus(newPhoneNo, user.getZuid(), user.getZaid(), MobileSMSUseCase.custom_message, countryCode, request.getRemoteAddr());
            }
            catch(IAMException e)
            {
                // A usable error code picks its own message key by suffix, e.g. a code of U101
                // gives the key IAM.ERROR.CODE.U101. An exception without a usable code falls
                // through to the general message.
                if(Util.isValid(e.getErrorCode()))
                {
                    String s = "IAM.ERROR.CODE." + e.getErrorCode();
                    LOGGER.log(Level.WARNING, s, e);
                    throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.IAM_EXCEPTION.getCode()).setCustomErrorMessage(StatusCode.IAM_EXCEPTION.getMessage()).addCustomData("localized_message", I18NUtil.getMessage(s));
                }
                
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.IAM_EXCEPTION.getCode()).setCustomErrorMessage(StatusCode.IAM_EXCEPTION.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
            }
            
            // The user's language is reduced to a supported code and passed to the SMS queue
            // alongside the message.
            String language = Util.getSupportedLanguageCode(user.getLanguage());
            
            // The default value here is used only when the configuration key is not set.
            String link = AccountsConfiguration.getConfiguration("iam.tfasmslink", "https://www.zoho.com/accounts/oneauth.html?utm_source=account_mfa&utm_medium=web&utm_campaign=oenauth-ms");
            
            // The localized text and the link are joined with the platform's line separator, which
            // is "\n" on Unix-like systems and "\r\n" on Windows.
            String message = I18NUtil.getMessage("TFA.SMS.MESSAGE")+System.lineSeparator()+link;
            
            
            // The enqueue returns false when the SMS is not queued, and that result is reported as
            // a send failure.
            if(!SMSQueue.enqueue(SMSType.notification_sms, user.getZaid(), user.getZuid(), newPhoneNo, countryCode, language, "", message, MobileSMSUseCase.custom_message))
            {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.ONE_AUTH_SMS_SEND_FAILED.getCode()).setCustomErrorMessage(StatusCode.ONE_AUTH_SMS_SEND_FAILED.getMessage()).addCustomData("localized_message",  I18NUtil.getMessage("IAM.ONEAUTH.SMS.LINK.ERROR.MESSAGE.FAILED"));
            }
            
            restURI.getRESTRepresentation()
            .addCustomProperty("code", StatusCode.ONE_AUTH_SMS_SENT_SUCCESS.getCode())
            .setMessage(StatusCode.ONE_AUTH_SMS_SENT_SUCCESS.getMessage())
            .addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ONEAUTH.SMS.LINK.SUCCESS.SENT"));
            // No resource object is set on the returned wro; the response content goes only
            // through the representation above.
            return wro;
        }
        catch (ICRESTException e)
        {
            // Only ICRESTException is caught. Any other runtime exception leaves the method
            // unchanged and unlogged.
            throw e;
        }
    }
}
