/*
 * Handles the create and update REST calls for enforced MFA with a hardware key for the current
 * user. Each call is forwarded to MfaICRESTUtil with the HARDWARE_KEY preference, the flag true
 * and the current user, and its result is returned unchanged. Errors follow the same policy in
 * both methods: ICRESTException is rethrown as is. Other exceptions are logged and converted to a
 * GENERAL_ERROR ICRESTException that keeps a ResourceException's code and description, or else
 * falls back to StatusCode.GENERAL_ERROR. In both cases the response carries the IAM.ERROR.GENERAL
 * localized_message.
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

public class EnforcedMfaYubikeyResource extends ICRESTResourceHandler
{
    private static final Logger LOGGER = Logger.getLogger(EnforcedMfaYubikeyResource.class.getName());

    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
    {
        // Read before the try so the catch branches can look up the localized message for this
        // same request.
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try
        {
            return MfaICRESTUtil.create(restURI, resourceObject, request, MFAPreference.HARDWARE_KEY, true,
                    IAMUtil.getCurrentUser());
        }
        catch (ICRESTException e)
        {
            // Rethrown untouched so the broader catch below does not log it or overwrite its error
            // details.
            throw e;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "@@@@Exception occured while generating challenge for yubikey ", e);
            if (e instanceof ResourceException)
            {
                // Copies the resource error's code and description into the REST error, so the
                // client sees the underlying cause.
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
     * The path segment is passed unchanged as the resource id to MfaICRESTUtil.update; this
     * handler does not check it.
     */
    @Override
    public WriteResourceObject update(ICRESTUri restURI, String yubName, ResourceObject resourceObject) throws ICRESTException
    {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try
        {
            return MfaICRESTUtil.update(restURI, yubName, resourceObject, request, MFAPreference.HARDWARE_KEY, true,
                    IAMUtil.getCurrentUser());
        }
        catch (ICRESTException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "@@@@Exception while registering yubikey ", e);
            if (e instanceof ResourceException)
            {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
                        .setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode())
                        .setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription())
                        .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            }
            // Used when the failure is not a ResourceException and so has no error code object to
            // copy.
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
                    .setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }
    }

}
