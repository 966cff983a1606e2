/*
 * Declares the one hook each authorization class here implements: authorize inspects the URI,
 * method and representation, and signals refusal by throwing ICRESTException.
 */
package com.zoho.iam.webclient.authorization;

import com.zoho.iam.rest.ICRESTConstants;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTRepresentation;

public abstract class IAMResourceAuthorization {

	public abstract void authorize(ICRESTUri source, ICRESTConstants.Method method, ICRESTRepresentation rr) throws ICRESTException;
}
