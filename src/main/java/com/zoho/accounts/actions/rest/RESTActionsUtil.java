package com.zoho.accounts.actions.rest;

import com.adventnet.iam.internal.Util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <code>RESTActionsUtil</code> is a collection of various commonly used 
 * REST Util methods.
 *
 */
public class RESTActionsUtil {

	public static final Logger LOGGER = Logger.getLogger(Util.class.getName());
	
	/**
	 * Util Method to set success response while sending response for REST Actions
	 *
	 * @param message
	 * @return JSON String
	 */
	public static String sendSuccessResponse(String message) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", "success");
			// The message key is left out when the message is not valid, so callers must not
			// assume "message" is present on success.
			if(Util.isValid(message)) {
				json.put("message", message);
			}
		} 
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "JSONException occured while setting success response, message: "+message, e);
		}
		return json.toString();
	}
	
	/**
	 * Util Method to set error response while sending response for REST Actions
	 *
	 * @param message
	 * @return JSON String
	 */
	public static String sendErrorResponse(String message) {
		JSONObject json = new JSONObject();
		try{
			json.put("status", "error");
			// Unlike the success case the message is put without a validity check.
			json.put("message", message);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while setting error response, message: "+message, e);
		}
		return json.toString();
	}
	
	/**
	 * Util Method to set exception response while sending response for REST Actions
	 *
	 * @param message
	 * @return JSON String
	 */
	public static String sendExceptionResponse(String message) {
		JSONObject json = new JSONObject();
		try{
			json.put("status", "exception");
			json.put("message", message);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while setting exception response, message: "+message, e);
		}
		return json.toString();
	}
}
