/*
 * Regenerates the current user's backup codes on an update request and returns them with their
 * creation time. update asks CSPersistenceAPIImpl to generate new codes, then reads them back. It
 * builds a JSON object holding the codes, a formatted creation date, the raw epoch time, an
 * elapsed-time string and the user's full name. If generation returns false or nothing can be read
 * back, the call fails with a not-allowed error, and any other failure becomes a general error.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.ResourceException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class BackupCodesResource extends ICRESTResourceHandler {
	
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String resourceID, ResourceObject obj) throws ICRESTException {
		
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		
		try {
			
			User currentUser = IAMUtil.getCurrentUser();
			
			// The codes are read back only after generation reports success. A false result and a
			// null map both fall through to the not-allowed exception below.
			if(CSPersistenceAPIImpl.generateRecoveryCodes(currentUser)) {
				Map recoveryMap = CSPersistenceAPIImpl.getRecoveryCodes(currentUser);
				if(recoveryMap != null) {
					String holdrecovery = (String) recoveryMap.get("RECOVERY_CODES");
					Long createdTime = (Long) recoveryMap.get("CREATED_TIME");
					// One DateFormat, chosen from the request and the user, formats both
					// created_date and the elapsed-time string. The status code and message are
					// set on the URI's representation before the resource object is returned.
					DateFormat df = Util.getDateFormat(request, currentUser);
					
					String createdDateStr = df.format(new Date(createdTime));
					JSONObject jSONrecoveryCode = new JSONObject();
		    		jSONrecoveryCode.put("recovery_code",holdrecovery);
					jSONrecoveryCode.put("created_date", createdDateStr);
					jSONrecoveryCode.put("created_time", createdTime);
					jSONrecoveryCode.put("created_time_elapsed", WebClientUtil.returnDateString(df, createdTime, request));
		    		jSONrecoveryCode.put("user", currentUser.getFirstName()+" "+currentUser.getLastName());
		    		
		    		restURI.getRESTRepresentation().addCustomProperty("code", StatusCode.BACKUPCODES_GENERATION_SUCCESS.getCode()).setMessage(StatusCode.BACKUPCODES_GENERATION_SUCCESS.getMessage());
					return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(jSONrecoveryCode));
				}
			}
			// Reached whenever nothing was returned above. It is thrown inside the try, so the
			// ICRESTException catch rethrows it unchanged instead of mapping it to a general
			// error.
			throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(StatusCode.BACKUPCODES_CODES_NOT_ALLOWED.getCode()).setCustomErrorMessage(StatusCode.BACKUPCODES_CODES_NOT_ALLOWED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.BACKUPCODES.ERROR.RECOVERY.NOT.ALLOWED"));
		}catch(ICRESTException e1) {
			throw e1;
		}catch(Exception e) {
			// A ResourceException keeps its own error code and description in the response, while
			// any other exception gets the generic GENERAL_ERROR code. Both carry the same
			// localized general-error message.
			if(e instanceof ResourceException) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException)e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException)e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
	}
}
