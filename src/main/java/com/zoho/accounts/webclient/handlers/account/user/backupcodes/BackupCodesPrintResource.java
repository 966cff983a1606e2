/*
 * Records, through a REST update, that the current user chose to print their recovery codes. It
 * sets the recovery preference to the print value, stamps the update time in milliseconds, and
 * deletes the stored browser and OS info property that the text download writes. Any failure stops
 * the sequence and is reported as a general ICRESTException.
 */
package com.zoho.accounts.webclient.handlers.account.user.backupcodes;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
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

public class BackupCodesPrintResource extends ICRESTResourceHandler{
	
	private static final Logger LOGGER = Logger.getLogger(BackupCodesPrintResource.class.getName());
	private static final String TFA_RECOVERY_PREFERENCE = "TFA_RECOVERY_PREFERENCE";
	private static final String TFA_RECOVERY_LAST_UPDATED_TIME = "TFA_RECOVERY_LAST_UPDATED_TIME";
	private static final String TFA_BKPCODES_INFO = "TFA_BKPCODES_INFO";
	/**
	 * The identifier and resourceObject arguments are not read. The three property calls run in
	 * order, so if one fails the earlier writes stay in place and the later ones are skipped.
	 */
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String identifier, ResourceObject resourceObject) throws ICRESTException {
		
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		try {
			Accounts.getPropertiesURI(user.getZaid(),user.getZuid(),Util.appendIAMPropertyPrefix(TFA_RECOVERY_PREFERENCE)).POSTONPUT(AccountsProto.Account.User.Properties.newBuilder().setPropValue(AccountsInternalConst.TFARecoveryPreference.PRINT_CODES.getValue()).build());
			Accounts.getPropertiesURI(user.getZaid(), user.getZuid(),Util.appendIAMPropertyPrefix(TFA_RECOVERY_LAST_UPDATED_TIME)).POSTONPUT(AccountsProto.Account.User.Properties.newBuilder().setPropValue(System.currentTimeMillis()+"").build());
			// Deleting TFA_BKPCODES_INFO here means the browser and OS details are kept only while
			// the most recent choice was the text download.
			Accounts.getPropertiesURI(user.getZaid(),user.getZuid(),Util.appendIAMPropertyPrefix(TFA_BKPCODES_INFO)).DELETE();
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING,"Error while trying to print the backup codes " + user.getZuid(),e);
			// A ResourceException keeps its own error code and description; any other exception is
			// reported with the generic GENERAL_ERROR status.
			if(e instanceof ResourceException){
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			else{
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
		}
		// On success this returns a WriteResourceObject for the same URI, with no added
		// properties.
		return new WriteResourceObject(restURI);
	}

}
