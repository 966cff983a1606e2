/*
 * Handles REST updates and deletes on an organisation's domains. Update verifies a domain using
 * the numeric verification type from the request body, and delete removes a domain only while it
 * is unverified. Both compare the domain's ZOID with the current user's before acting. Success is
 * reported through custom properties on the URI's REST representation. Failure is raised as an
 * ICRESTException carrying a status code, a message and a localized message.
 */
package com.zoho.accounts.webclient.handlers.org;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OrgDomainResource extends ICRESTResourceHandler {

    private static final Logger LOGGER = Logger.getLogger(OrgDomainResource.class.getName());
    
    @Override
    public WriteResourceObject update(ICRESTUri uri, String domainName, ResourceObject resourceObject) throws ICRESTException {
    	// The type is parsed outside the try, so a missing or non-numeric value throws
    	// NumberFormatException to the caller. Types 2 and 1 select the TXT and CNAME failure
    	// texts below, and any other value selects the HTML text.
    	int type = Integer.parseInt(String.valueOf((Object) resourceObject.get("type")));
		User user = IAMUtil.getCurrentUser();
		boolean verified = false;
		String helpDocLink = null;
		try {
			OrgDomain orgDomain = Util.ORGAPI.getOrgDomain(domainName);
			// This exception is thrown inside the try, so the catch below swallows it. The caller
			// therefore sees the verification-failure error rather than a general error. A null
			// domain leads to the same outcome through the exception path.
			if(orgDomain.getZOID() != user.getZOID()) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
					.setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
					.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
					.addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
			}
			verified = Util.ORGAPI.verifyOrgDomain(domainName, type, user.getZuid());
			// The help link is only built once verification returns. If an earlier step throws, it
			// stays null when passed to the failure message.
			helpDocLink = IAMEncoder.safeEncodeHTMLAttribute(Util.getServerUrl(IAMUtil.getCurrentRequest()) + "/mail/help/adminconsole/verify-failure.html");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while verifying domain : " + domainName + " ,verification type : " + type + " ", e);
		}
		// On success the response records the current time as the verification date and the type
		// as the verification mode.
		if (verified) {
			uri.getRESTRepresentation().addCustomProperty("code",
					StatusCode.DOMAIN_VERIFICATION_SUCCESS.getCode())
							.setMessage(StatusCode.DOMAIN_VERIFICATION_SUCCESS.getMessage())
							.addCustomProperty("localized_message", I18NUtil.getMessage("IAM.DOMAIN.SUCCESS.VERIFICATION")).addCustomProperty("verificationDate", System.currentTimeMillis())
							.addCustomProperty("verificationMode", type);
			return new WriteResourceObject(uri);
		}
		// For example, type 1 yields the CNAME failure message with the help link as its argument.
		String i18NErrorMsg = type == 2 ?  I18NUtil.getMessage("IAM.DOMAIN.FAILED.VERIFICATION.TXT", helpDocLink) : type == 1 ?  I18NUtil.getMessage("IAM.DOMAIN.FAILED.VERIFICATION.CNAME", helpDocLink) : I18NUtil.getMessage("IAM.DOMAIN.FAILED.VERIFICATION.HTML", helpDocLink);
		throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
		.setCustomErrorCode(StatusCode.INVALID_DOMAIN_VERIFICATION_CODE.getCode())
		.setCustomErrorMessage(StatusCode.INVALID_DOMAIN_VERIFICATION_CODE.getMessage()).addCustomData("localized_message", i18NErrorMsg);
    }

    /**
     * Deletion requires four conditions: the domain exists, it belongs to the current user's
     * organisation, it is not yet verified, and its name does not match the exclude pattern. If
     * any condition fails, control falls through to the general error below.
     */
    public boolean delete(ICRESTUri uri, String domainName) throws ICRESTException {
		try {
			OrgDomain domain = Util.ORGAPI.getOrgDomain(domainName);
			if(domain != null && domain.getZOID() == IAMUtil.getCurrentUser().getZOID() && !domain.isVerified() && !com.zoho.accounts.internal.util.Util.isDomainMatchingWithExcludePattern(domainName)) {
				RestProtoUtil.DELETE(Accounts.getDomainURI(domain.getZOID(),domain.getDomainName()));
				uri.getRESTRepresentation().addCustomProperty("code",
						StatusCode.DOMAIN_DELETE_SUCCESS.getCode())
						.setMessage(StatusCode.DOMAIN_DELETE_SUCCESS.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.DOMAIN.DELETE.PORTAL.NOT.ALLOWED"));
				return true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting domain ", e);
			// An IAMException's own error code and description are passed on. Other exceptions are
			// only logged and then reach the general error.
			if(e instanceof IAMException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(((IAMException) e).getErrorCode())
				.setCustomErrorMessage(((IAMException) e).getErrorDescription()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
			}
		}
		// Reached whenever deletion did not return true, because a condition failed or a non-IAM
		// exception was caught.
		throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
		.setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
		.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.ERROR.GENERAL"));
    }
 }
