/*
 * Handles the create and update REST calls that set up TOTP as an enforced MFA method for the
 * current user. Each call delegates to MfaICRESTUtil with the TOTP preference, the flag true and
 * the current user. Both methods share one error policy: ICRESTException passes through untouched.
 * Any other failure is logged and rethrown as a GENERAL_ERROR ICRESTException. Its custom code and
 * message come from the ResourceException's error code when there is one, and otherwise from
 * StatusCode.GENERAL_ERROR.
 */
package com.zoho.accounts.webclient.handlers.announcement.mfa;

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
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EnforcedMfaTOTPResource extends ICRESTResourceHandler
{
    private static final Logger LOGGER = Logger.getLogger(EnforcedMfaTOTPResource.class.getName());

    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
    {
        // Read before the try so the catch branches can resolve the localized_message text for the
        // same request.
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try
        {
            return MfaICRESTUtil.create(restURI, resourceObject, request, MFAPreference.TOTP, true, IAMUtil.getCurrentUser());
        }
        catch (ICRESTException e)
        {
            // Passed through so the generic catch does not replace an already formed REST error
            // with a general one.
            throw e;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "@@@@Exception during secret key generation : ", e);
            if (e instanceof ResourceException)
            {
                // Keeps the resource error's own code and description for the client, while the
                // localized text stays generic.
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
                        .setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode())
                        .setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription())
                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
                    .setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }
    }

    /**
     * The path segment is handed unchanged to MfaICRESTUtil.update, which produces the result;
     * this handler adds only the error translation below.
     */
    @Override
    public WriteResourceObject update(ICRESTUri restURI, String encryptedSecretKey, ResourceObject resourceObject)
            throws ICRESTException
    {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try
        {
            return MfaICRESTUtil.update(restURI, encryptedSecretKey, resourceObject, request, MFAPreference.TOTP, true,
                    IAMUtil.getCurrentUser());
        }
        catch (ICRESTException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "@@@@Exception during TOTP register: ", e);
            if (e instanceof ResourceException)
            {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
                        .setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode())
                        .setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription())
                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
            // Non-resource failures carry no error code of their own, so the
            // StatusCode.GENERAL_ERROR code and message are used instead.
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
                    .setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }
    }

}
