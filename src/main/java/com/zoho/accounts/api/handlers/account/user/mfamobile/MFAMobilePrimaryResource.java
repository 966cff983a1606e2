/*
 * Handles an update of the primary MFA mobile by creating the web-client handler with the same
 * simple name and returning what its update returns, so this API endpoint and that handler share a
 * single implementation.
 */
package com.zoho.accounts.api.handlers.account.user.mfamobile;

import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

public class MFAMobilePrimaryResource extends ICRESTResourceHandler {
	
	public WriteResourceObject update(ICRESTUri restURI, String identifier, ResourceObject resourceObject) throws ICRESTException {
		ICRESTResourceHandler res = new com.zoho.accounts.webclient.handlers.account.user.mfa.mobile.MFAMobilePrimaryResource();
		return res.update(restURI, identifier,resourceObject);
	}

}
