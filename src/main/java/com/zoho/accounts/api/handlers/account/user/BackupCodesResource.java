/*
 * Handles a REST update by generating fresh backup recovery codes for the current user and
 * returning them. Generation runs first, then the stored codes are read back. The codes string is
 * returned under "recoveryCode", and a success code and localized message are set on the URI's
 * representation. A false generation result or a missing codes map ends in a general error. Every
 * exception is logged as severe and converted.
 */
package com.zoho.accounts.api.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The RESTResourceHandler Class for generating backup codes for the current user
 */
public class BackupCodesResource extends ICRESTResourceHandler {
	
	private static final Logger LOGGER = Logger.getLogger(BackupCodesResource.class.getName());

	@SuppressWarnings("rawtypes")
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String identifier, ResourceObject resourceObject) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		try {
			// Codes are read only after generation reports success, so the read returns the newly
			// generated set.
			if(CSPersistenceAPIImpl.generateRecoveryCodes(user)) {
				Map recoveryCodes = CSPersistenceAPIImpl.getRecoveryCodes(user);
				if(recoveryCodes != null){
					String codes = (String)recoveryCodes.get("RECOVERY_CODES");
					// The success status is attached to the URI's representation, not to the
					// returned resource object.
					restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.BACKUPCODES_GENERATION_SUCCESS.getCode()).setMessage(StatusCode.BACKUPCODES_GENERATION_SUCCESS.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.BACKUPCODE.GENERATED"));
					return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(new JSONObject().put("recoveryCode", codes)));
				}
			}
			// Reached when generation returns false or the codes map is null. The catch below logs
			// and converts this exception too.
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", I18NUtil.getMessage("IAM.EXCEPTION.OCCURED"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while generating backup codes", e);
			throw Util.getICRESTException(e);
		}
	}

}
