/*
 * Handles the create and update REST calls that set up an SMS mobile number as an enforced MFA
 * method for the current user. Each call forwards the request, the SMS preference, the flag true
 * and the current user to MfaICRESTUtil and returns its result unchanged. The handler keeps no
 * state of its own and reads the current request and user from IAMUtil on every call. Failures
 * other than ICRESTException are logged and turned into ICRESTException responses with a custom
 * error code, a message and a localized_message. Create maps a set of known resource error codes
 * to specific mobile-number messages, while update reports every resource error as a general
 * error.
 */
package com.zoho.accounts.webclient.handlers.announcement.mfa;

import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConstants.MFAPreference;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.MfaICRESTUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ErrorCode;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EnforcedMfaMobileResource extends ICRESTResourceHandler
{

    private static final Logger LOGGER = Logger.getLogger(EnforcedMfaMobileResource.class.getName());

    /**
     * Delegates to MfaICRESTUtil.create with the SMS preference and returns its
     * WriteResourceObject as is; the error branches below run only when that call throws.
     */
    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
    {
        // Fetched outside the try so that every catch branch can use the same request to look up
        // localized messages.
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try
        {
            return MfaICRESTUtil.create(restURI, resourceObject, request, MFAPreference.SMS, true, IAMUtil.getCurrentUser());
        }
        catch (ICRESTException e)
        {
            // Already shaped as a REST error, so it is passed through unchanged; without this
            // clause the generic catch below would log it and replace it with a general error.
            throw e;
        }
        catch (Exception e)
        {
            // Logged before mapping so the full stack trace is kept, even though the client only
            // sees a translated error.
            LOGGER.log(Level.SEVERE, "@@@@Error while sending otp", e);
            if (e instanceof ResourceException)
            {
                // The error code is compared with == against IAMErrorCode constants, so only those
                // exact instances select a specific message; any other code falls to the final
                // else.
                ErrorCode ex = ((ResourceException) e).getErrorCodeObj();
                if (ex == IAMErrorCode.U116)
                {
                    // Each mapped code produces INVALID_FIELD_VALUE with the INVALID_MOBILE custom
                    // code, and the branches differ only in the i18n key placed in
                    // localized_message; for example, U116 yields the
                    // IAM.MFA.MOBILE.ERROR.INVALID.NUMBER text.
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                            .setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode())
                            .setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage()).addCustomData("localized_message",
                                    Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.INVALID.NUMBER"));
                }
                else if (ex == IAMErrorCode.U132)
                {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                            .setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode())
                            .setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage())
                            .addCustomData("localized_message", Util.getI18NMsg(request,
                                    "IAM.MFA.MOBILE.ERROR.LINKED.WITH.TOO.MANY.ACCOUNTS"));
                }
                else if (ex == IAMErrorCode.AS110)
                {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                            .setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode())
                            .setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage())
                            .addCustomData("localized_message", Util.getI18NMsg(request,
                                    "IAM.MFA.MOBILE.ERROR.TRANSACTION.FROM.OTHER.LOCATION"));
                }
                else if (ex == IAMErrorCode.AS111)
                {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                            .setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode())
                            .setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage())
                            .addCustomData("localized_message", Util.getI18NMsg(request,
                                    "IAM.MFA.MOBILE.ERROR.SPAM.ATTACK.TRANSACTION.BLOCKED"));
                }
                else if (ex == IAMErrorCode.AS101)
                {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                            .setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode())
                            .setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage())
                            .addCustomData("localized_message",
                                    Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.SPAM.MOBILE.NUMBER"));
                }
                else if (ex == IAMErrorCode.AS106)
                {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                            .setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode())
                            .setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage())
                            .addCustomData("localized_message",
                                    Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.COUNTRY.TRANSACTION.BLOCKED"));
                }
                else if (ex == IAMErrorCode.AS108)
                {
                    // AS108 is the one mapped code that reports SMS_LIMIT_EXCEEDED instead of
                    // INVALID_MOBILE, while still using INVALID_FIELD_VALUE.
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                            .setCustomErrorCode(StatusCode.SMS_LIMIT_EXCEEDED.getCode())
                            .setCustomErrorMessage(StatusCode.SMS_LIMIT_EXCEEDED.getMessage())
                            .addCustomData("localized_message",
                                    Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.TRANSACTION.LIMIT.EXCEEDED"));
                }
                else if (ex == IAMErrorCode.AS109)
                {
                    throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
                            .setCustomErrorCode(StatusCode.INVALID_MOBILE.getCode())
                            .setCustomErrorMessage(StatusCode.INVALID_MOBILE.getMessage())
                            .addCustomData("localized_message",
                                    Util.getI18NMsg(request, "IAM.MFA.MOBILE.ERROR.COUNTRY.LIMIT.EXCEEDED"));
                }
                else
                {
                    // Unmapped resource codes become GENERAL_ERROR but keep the underlying code
                    // and description as the custom error fields, with the generic localized
                    // message.
                    throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(ex.getErrorCode())
                            .setCustomErrorMessage(ex.getDescription())
                            .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
                }
            }
            // Reached only for exceptions that are not ResourceException, because every branch
            // above throws; the response then carries the GENERAL_ERROR status code and message.
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
                    .setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }
    }

    /**
     * Passes the mobile identified by the path segment to MfaICRESTUtil.update, with the same SMS
     * preference, flag and current user as create.
     */
    @Override
    public WriteResourceObject update(ICRESTUri restURI, String encryptedMobile, ResourceObject resourceObject)
            throws ICRESTException
    {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try
        {
            return MfaICRESTUtil.update(restURI, encryptedMobile, resourceObject, request, MFAPreference.SMS, true,
                    IAMUtil.getCurrentUser());
        }
        catch (ICRESTException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "@@@@Error while registering mfa mobile", e);

            // Unlike create, update maps no specific codes: any resource error is reported as
            // GENERAL_ERROR carrying that error's own code and description.
            if (e instanceof ResourceException)
            {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
                        .setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode())
                        .setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription())
                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
            // Fallback for non-resource exceptions, identical to the one in create.
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
                    .setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }
    }

}
