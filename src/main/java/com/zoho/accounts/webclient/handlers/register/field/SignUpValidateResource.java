/*
 * Checks sign-up fields: the request body is wrapped as SignupParams, and SignupUtil.doValidate
 * checks them against the current servlet request, reporting through an IAMResponse bound to the
 * same REST URI. The handler then returns an empty write result carrying only the URI.
 */
package com.zoho.accounts.webclient.handlers.register.field;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.SignupParams;
import com.zoho.accounts.internal.util.SignupUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import javax.servlet.http.HttpServletRequest;

public class SignUpValidateResource extends ICRESTResourceHandler{
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		SignupParams sp = new SignupParams(resourceObject);
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		SignupUtil.doValidate(request, new IAMResponse(restURI),sp); // validate params - send error if any
		return new WriteResourceObject(restURI);
	}

}
