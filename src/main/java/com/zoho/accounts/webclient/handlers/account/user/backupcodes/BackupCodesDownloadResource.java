/*
 * Builds a downloadable plain-text file of the current user's two-factor recovery codes and
 * records that the user chose to save them as text. It first writes three user properties: the
 * recovery preference, the update time in milliseconds, and a JSON of the browser and OS read from
 * the User-Agent header. JSON and resource failures in those writes are only logged, so the
 * download still goes ahead. The file is then assembled line by line from the stored codes, with
 * line endings chosen from the client OS, and returned as the single element of a list.
 */
package com.zoho.accounts.webclient.handlers.account.user.backupcodes;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.UserAgent;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.webclient.handlers.account.user.GroupsResource;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DownloadableResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.ResourceException;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupCodesDownloadResource extends ICRESTResourceHandler {
	
	private static final Logger LOGGER = Logger.getLogger(GroupsResource.class.getName());
	/**
	 * Each property name is passed through Util.appendIAMPropertyPrefix before it is used; the
	 * browser and OS key constants name the fields of the JSON stored under TFA_BKPCODES_INFO.
	 */
	private static final String TFA_RECOVERY_PREFERENCE = "TFA_RECOVERY_PREFERENCE";
	private static final String TFA_RECOVERY_LAST_UPDATED_TIME = "TFA_RECOVERY_LAST_UPDATED_TIME";
	private static final String TFA_BROWSER_KEY = "browser_name";
	private static final String TFA_BKPCODES_INFO = "TFA_BKPCODES_INFO";
	private static final String TFA_OS_KEY = "OS_name";
	/**
	 * Any exception outside the inner property block is converted to a GENERAL_ERROR
	 * ICRESTException, using the ResourceException's own code and description when it is one, so
	 * no partial file is returned.
	 */
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		ResourceObject dwo = null;
		try {
			User user = IAMUtil.getCurrentUser();
			String linefeed = "\n";
			
			//Maintaining the audit trail
			try {
				Accounts.getPropertiesURI(user.getZaid(),user.getZuid(),Util.appendIAMPropertyPrefix(TFA_RECOVERY_PREFERENCE)).POSTONPUT(AccountsProto.Account.User.Properties.newBuilder().setPropValue(AccountsInternalConst.TFARecoveryPreference.SAVE_TEXT.getValue()).build());
				Accounts.getPropertiesURI(user.getZaid(), user.getZuid(),Util.appendIAMPropertyPrefix(TFA_RECOVERY_LAST_UPDATED_TIME)).POSTONPUT(AccountsProto.Account.User.Properties.newBuilder().setPropValue(System.currentTimeMillis()+"").build());

				UserAgent userAgent = new UserAgent(request.getHeader("User-Agent"));
				JSONObject json = new JSONObject();
				json.put(TFA_BROWSER_KEY, userAgent.getBrowserName());
				json.put(TFA_OS_KEY, userAgent.getOsName());
				// Line endings follow the client OS, so a Windows user gets CRLF in the file. If
				// the properties block fails before this line, linefeed stays "\n".
				linefeed = userAgent.getOsName().contains("Windows") ? "\r\n" : "\n";
				Accounts.getPropertiesURI(user.getZaid(),user.getZuid(),Util.appendIAMPropertyPrefix(TFA_BKPCODES_INFO)).POSTONPUT(AccountsProto.Account.User.Properties.newBuilder().setPropValue(json.toString()).build());
			}
			catch(JSONException e) {
				LOGGER.log(Level.WARNING, "Exception while saving TFA recovery code to file:: ",e);
			}
			catch(ResourceException re) {
				LOGGER.log(Level.WARNING, "Error while updating TFA properties for ZUID ::"+user.getZuid(), re);
			}
			
			String fileName =  "RECOVERY-CODES-"+user.getDisplayName();
			StringBuilder recBuilder = new StringBuilder();
			// The header is the localized title and the user's display ID on separate lines,
			// followed by a blank line.
			recBuilder.append(Util.getI18NMsg(request,"IAM.BACKUP.VERIFICATION_CODE")+linefeed+ user.getDisplayId() + linefeed);
			recBuilder.append(linefeed);
            Map recCodeMap = CSPersistenceAPIImpl.getRecoveryCodes(user);
			//build the codes
			String codes = (String)recCodeMap.get("RECOVERY_CODES");
            // The stored codes come as one colon-separated string; a missing RECOVERY_CODES entry
            // makes this throw, and each code must be at least 8 characters long or the substring
            // calls below throw.
            String recoveryCodes[] = codes.split(":");
            
			if(recoveryCodes != null) {
				for(int i=0; i<recoveryCodes.length; i++) {
					String code = recoveryCodes[i];
					// Each code is split into groups of four, four and the rest, numbered from
					// one, so a first code "abcdefghijkl" is written as "1. abcd efgh ijkl".
					recBuilder.append( (i+1)+ ". "+code.substring(0, 4)
							+ " " + code.substring(4, 8)
							+ " " + code.substring(8)+ linefeed);
					
				}
				// CREATED_TIME is unboxed when the Date is built, so a missing value throws a
				// NullPointerException that the outer catch reports as a general error.
				Long createdTime = (Long)recCodeMap.get("CREATED_TIME");
				DateFormat df = Util.getDateFormat(request, user);
				recBuilder.append(linefeed).append(Util.getI18NMsg(request,"IAM.GENERATEDTIME")).append(" : ");
				recBuilder.append( df.format(new Date(createdTime)));
			}
            
			// The text is encoded as UTF-8 to match the charset declared in the content type.
			byte[] bytes = recBuilder.toString().getBytes("UTF-8");
			dwo = new DownloadableResourceObject(fileName, "text/plain;charset="+AccountsConstants.CharacterEncoding.UTF_8.getValue(), bytes);
			
		} 
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occured while fetching the group information",e);
			if(e instanceof ResourceException){
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(((ResourceException) e).getErrorCodeObj().getErrorCode()).setCustomErrorMessage(((ResourceException) e).getErrorCodeObj().getDescription()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
			else{
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
		}
		return Arrays.asList(dwo);
	}

}
