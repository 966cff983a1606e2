/*
 * Handles the current user's allowed-IP entries through REST. Create stores a single address or an
 * address range, then reads the stored entry back by its from-address to build the response.
 * Update renames an entry found by its from-address, and delete removes an entry by identifier.
 * Every method takes the user's zuid (and zaid where the store needs it) from IAMUtil for the
 * current request. Failures become ICRESTException objects with a status code, a message and a
 * localized_message, and success codes are set on the URI's REST representation.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AllowedIPResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(AllowedIPResource.class.getName());
	
	@Override
	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String fromip =(String) resourceObject.get("f_ip");
		String toip = (String) resourceObject.get("t_ip");
		String name = (String) resourceObject.get("ip_name");
		String zuid = IAMUtil.getCurrentUser().getZuid();
		// Only the from-address is checked here, and the check runs before the try block, so an
		// invalid f_ip fails with INVALID_FIELD_VALUE before anything is stored.
		if(!IAMUtil.isIP(fromip)) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_IP_ADDRESS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_IP_ADDRESS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ALLOWEDIP.ERROR.FROM_IP_INVALID"));
		}
		 try {
			 // When t_ip fails IAMUtil.isValid, for example when it is absent, a single-address
			 // entry is added; otherwise a range from f_ip to t_ip is added. The zuid string is
			 // turned into a long with IAMUtil.getLong for both calls.
			 boolean isAdded = !IAMUtil.isValid(toip) ? Util.USERAPI.addAllowedIPForUser(IAMUtil.getLong(zuid), fromip, name) : Util.USERAPI.addAllowedIPRangeForUser(IAMUtil.getLong(zuid), fromip, toip, name);
			 // A false result means nothing was stored, and it is reported as
			 // ALLOWED_IP_ADDITION_FAILED.
			 if(!isAdded) {
				 throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ALLOWED_IP_ADDITION_FAILED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ALLOWED_IP_ADDITION_FAILED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ALLOWEDIP.ERROR.ADDITION.FAILED"));
			 }
			 // Looks up the stored entry again by its from-address and zuid to get its created
			 // time. A missing entry is reported the same way as a failed addition.
			 IPRange IP = WebClientUtil.IPRangewithFromIP(fromip, IAMUtil.getLong(zuid));
			 if(IP==null) {
				 throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ALLOWED_IP_ADDITION_FAILED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ALLOWED_IP_ADDITION_FAILED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ALLOWEDIP.ERROR.ADDITION.FAILED"));

			 }
			JSONObject newIP = new JSONObject();
			 // The response fields are put on the object this helper returns, not on the empty one
			 // passed in. It is given the entry's created time and its from-address as a string.
			 newIP = WebClientUtil.returnDateStringUserAgentDetails(zuid, newIP, IP.getCreatedTime(), null, request, IP.getFromIPAsString());
			 // A blank name is replaced by a localized "unnamed" label only in the response. The
			 // add call above already received the name as sent.
			 if(!IAMUtil.isValid(name)) {
				 name = Util.getI18NMsg(request,"IAM.ALLOWEDIP.UNAMED");
			 }
			 newIP.put("display_name", name);
			 newIP.put("from_ip", fromip);
			 // to_ip echoes the request value as received, whether the entry was a single address
			 // or a range.
			 newIP.put("to_ip", toip);
			 restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.ALLOWED_IP_ADDITION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.ALLOWED_IP_ADDITION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ALLOWEDIP.SUCESS.UPDATE"));
			 return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(newIP));

		 }catch(ICRESTException e1) {
			 throw e1;
		 }
		 catch (IAMException ie) {
			 // An IAMException whose message contains "Duplicate entry" is reported as
			 // ALLOWED_IP_ALREADY_EXISTS without logging. Any other IAMException is logged with
			 // its stack trace and reported as IAM_EXCEPTION.
			 if(ie.getMessage().indexOf("Duplicate entry")>=0){
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ALLOWED_IP_ALREADY_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ALLOWED_IP_ALREADY_EXISTS.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ALLOWEDIP.ERROR.IP_ALREADY_EXISTS"));
			 }
			 LOGGER.log(Level.WARNING,"Error while adding allowed IPs. ZUID is {0}, fromip is {1}, toip is {2}",new Object[]{zuid,fromip,toip});
			 LOGGER.log(Level.WARNING, null, ie);
			 throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR ).setCustomErrorCode(IAMStatusCode.StatusCode.IAM_EXCEPTION.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.IAM_EXCEPTION.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		 }
		 catch (Exception e) {
			// Any other failure, such as one in the read-back or the JSON building, is logged
			// without a stack trace and reported as GENERAL_ERROR.
			LOGGER.log(Level.WARNING,"Error while fetching the details of the added IPs. ZUID is {0}, fromip is {1}, toip is {2}",new Object[]{zuid,fromip,toip});
			 throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
		 }
	}
	
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
		String fromip = identifier;
		String name = (String) resourceObject.get("ip_name");
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String zuid = IAMUtil.getCurrentUser().getZuid();
		String zaid = IAMUtil.getCurrentUser().getZaid();

		try {
			// This check sits inside the try block, but the ICRESTException catch rethrows it, so
			// the caller still gets INVALID_IDENTIFIER.
			if(!IAMUtil.isIP(fromip)) {
			throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER).setCustomErrorCode(IAMStatusCode.StatusCode.ALLOWED_IP_UPDATION_INVALID_IP.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ALLOWED_IP_UPDATION_INVALID_IP.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ALLOWEDIP.ERROR.FROM_IP_INVALID"));
			}
			AccountsProto.Account.User.UserAuthorizedIp.Builder obj = AccountsProto.Account.User.UserAuthorizedIp.newBuilder();
			obj.setIpName(name);
			Accounts.getUserAuthorizedIpURI(zaid, zuid, fromip).PUT(obj.build());
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.ALLOWED_IP_UPDATION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.ALLOWED_IP_UPDATION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ALLOWEDIP.SUCESS.UPDATE"));
			return new WriteResourceObject(uri);
		}
		catch(ICRESTException e1) {
			 throw e1;
		 }
		catch (Exception ie) {
			LOGGER.log(Level.WARNING,"Error while adding Name for the IP range. ZUID is {0}, fromip is {1}",new Object[]{zuid,fromip});
			LOGGER.log(Level.WARNING, null, ie);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage()).addCustomData("localized_message", Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));

		}
	}
	
	@Override
	public boolean delete(ICRESTUri uri, String identifier) throws ICRESTException {
		String zuid = IAMUtil.getCurrentUser().getZuid();
		String zaid= IAMUtil.getCurrentUser().getZaid();
		
		try {
			if(!Util.isValid(identifier) || !Accounts.getUserAuthorizedIpURI(zaid, zuid, identifier).DELETE()) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.ALLOWED_IP_DELETION_FAILED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.ALLOWED_IP_DELETION_FAILED.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ALLOWEDIP.ERROR.DELETE.FAILED"));
			}
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.ALLOWED_IP_DELETION_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.ALLOWED_IP_DELETION_SUCCESS.getMessage()).addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ALLOWEDIP.SUCESS.DELETE",identifier));
			return true;
	  }catch(ResourceException e) {
		  LOGGER.log(Level.WARNING,"Error while deleting configured IP. ZUID is {0}, fromip as long is {1}",new Object[]{zuid,identifier});
		  throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.RESOURCE_EXCEPTION.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.RESOURCE_EXCEPTION.getMessage()).addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.ERROR.GENERAL"));
	  }
	}
	
}
