/*
 * Removes one trusted-domain entry of the current user, addressed by zaid, zuid and the URI
 * identifier, and sets a success code and localized message on the representation.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AuthorizedWebsitesResource extends ICRESTResourceHandler{

	private static final Logger LOGGER = Logger.getLogger(AuthorizedWebsitesResource.class.getName());
	
	@Override
	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		try {
			// The DELETE result is not examined, so success is reported whenever the call returns
			// without throwing.
			Accounts.getTrustedDomainURI(user.getZaid(), user.getZuid(), identifier).DELETE();
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.AUTHORIZED_WEBSITE_DELETION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.AUTHORIZED_WEBSITE_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.AUTHWEBSITE.SUCCESS.REMOVE"));
			return true;
		}
	   catch(ResourceException ie) {
		   LOGGER.log(Level.WARNING,"Exception while deleting trusted domain ",ie);
		   throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR ).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
	  }
		
		
	}
}
