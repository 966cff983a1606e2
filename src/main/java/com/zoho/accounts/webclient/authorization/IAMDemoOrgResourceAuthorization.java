/*
 * Allows every request on demo org resources: authorize has an empty body, so it never throws,
 * whatever the method or URI.
 */
package com.zoho.accounts.webclient.authorization;

import com.zoho.iam.rest.ICRESTConstants.Method;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

public class IAMDemoOrgResourceAuthorization extends IAMResourceAuthorization {


	
	@Override
	public void authorize(ICRESTUri restUri, Method method, ICRESTRepresentation rr) throws ICRESTException {
	}

}
