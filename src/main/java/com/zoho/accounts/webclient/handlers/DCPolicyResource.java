/*
 * Handles a create call that deletes the signed-in user's iam.gdpr.policy.migrated.from.dc
 * property, reporting the outcome only through the representation message.
 */
package com.zoho.accounts.webclient.handlers;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCPolicyResource extends ICRESTResourceHandler{
	private static final Logger LOGGER = Logger.getLogger(DCPolicyResource.class.getName());
	/**
	 * With no signed-in user nothing is deleted and the message is still success; the returned
	 * object carries no resource either way.
	 */
	public WriteResourceObject create(ICRESTUri uri, ResourceObject ro) throws ICRESTException {
		WriteResourceObject wro = new WriteResourceObject(uri);
		try {
			User user = IAMUtil.getCurrentUser();
			if(user != null) {
				RestProtoUtil.DELETE(Accounts.getPropertiesURI(user.getZaid(), Long.valueOf(user.getZUID()), "iam.gdpr.policy.migrated.from.dc"));
			}
			uri.getRESTRepresentation().setMessage("success");
			return wro;
		}catch(IAMException ex) {
			LOGGER.log(Level.SEVERE, "Exception while update DC migrated user privacy policy Announcemnt", ex);
			uri.getRESTRepresentation().setMessage("failure");
			return wro;
		}
	}
}
