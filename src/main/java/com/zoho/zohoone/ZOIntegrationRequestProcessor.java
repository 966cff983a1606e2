/*
 * Dispatches a ZohoOne integration request to a ZOIntegrationHandler implementation and returns
 * what that handler produces. processZohoOneRequest can first check the user's access. For
 * integration deletes and for every integration-info request, it then requires the given
 * integrated_id to be enabled. Finally it picks a handler method from the action and the
 * operation. Widget reads build one JSON entry per requested widget, so a handler failure becomes
 * an error entry instead of failing the whole request. Action and operation pairs that are not
 * handled raise UNSUPPORTED_OPERATION.
 */
package com.zoho.zohoone;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.ActionRule;
import com.zoho.zohoone.ZohoOneException.ErrorCode;
import com.zoho.zohoone.ZohoOneUtil.Action;
import com.zoho.zohoone.ZohoOneUtil.Module;
import com.zoho.zohoone.ZohoOneUtil.Operation;
import com.zoho.zohoone.dashboard.Widget;
import com.zoho.zohoone.vo.ZohoOneOrg;
import com.zoho.zohoone.vo.ZohoOneUser;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is Used to handle ZohoOneIntegRequest
 *
 */
public class ZOIntegrationRequestProcessor 
{
	private static final Logger LOGGER = Logger.getLogger(ZOIntegrationRequestProcessor.class.getName());
	
	/**
	 * This method process the zohoone integration request and give response
	 * 
	 * @param zoIntHandler IntegrationHandler zohoone integration handler
	 * @param zoHandler ZohoOneHandler used for the access check
	 * @param request HttpServletRequest request object
	 * @param response HttpServletResponse response object
	 * @param zid long ZohoOneId
	 * @param orgType Integer orgType
	 * @param rule ActionRule Action rule access
	 * @param action Action currently running action
	 * @param operation Operation currently running action operation
	 * @param jsonData JSONObject request data
	 * @param isAuthRequired whether the user access check is done
	 */
	public static Object processZohoOneRequest(ZOIntegrationHandler zoIntHandler,ZohoOneHandler zoHandler,HttpServletRequest request,HttpServletResponse response,long zid,int orgType,ActionRule rule,Action action,Operation operation,JSONObject jsonData,boolean isAuthRequired) throws Exception 
	{
		// Every branch below reads its input from this nested object rather than from jsonData
		// itself.
		JSONObject data = jsonData.optJSONObject("data");
		ZohoOneOrg currentZOOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
		// Widget actions let non-admin users pass the access check; all other actions require an
		// admin.
		boolean isAllowNonAdmin = action.isWidget();
		if(isAuthRequired && !ZohoOneUtil.isUserAllowed(zoHandler, currentZOOrg, Module.INTEGHANDLER, orgType, zid,isAllowNonAdmin, false)){
		    throw new ZohoOneException(ErrorCode.FORBIDDEN);
		}
		boolean isIntegIdRequired = isIntegrationIdRequired(action, operation);
		// When no id is required, null is passed on to the handlers instead.
		String integratedId = isIntegIdRequired ? data.optString("integrated_id") : null;//No I18N
		// An integration that the handler reports as not enabled is rejected as invalid request
		// data before any handler method runs.
		if(isIntegIdRequired && !zoIntHandler.isIntegrationEnabled(zid, integratedId, null)) {
		    throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
		}		
    	Object responseData = null;
		switch (action)
        {
        	case INTEGRATION:
        		responseData = handleIntegration(zoIntHandler,zid, integratedId, data, operation);
        		break;
        	case INTEGRATION_INFO:
        		responseData = handleIntegrationInfo(zoIntHandler,zid, integratedId, data, operation);
        		break;
        	case EXISTING_INTEGRATION_DETAILS:
        	    responseData = handleExistingIntegrationDetails(zoIntHandler,zid, data, operation);
        	    break;
        	case WIDGET:
        	    responseData = handleWidgetRequest(zoIntHandler,request,zid, data, operation);
        	    break;
            default:
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
		return responseData;
	}
	
	public static boolean isIntegrationIdRequired(Action action, Operation operation) throws ZohoOneException{
	    // Example: INTEGRATION with DELETE, or INTEGRATION_INFO with any operation, needs an id;
	    // INTEGRATION with CREATE does not.
	    return (action == Action.INTEGRATION && operation == Operation.DELETE) || action == Action.INTEGRATION_INFO;
	}
    
    public static JSONObject handleIntegration(ZOIntegrationHandler zoIntHandler, long zid, String integratedId, JSONObject data, Operation operation) throws ZohoOneException {		
		// CREATE passes "integration_data" to enableIntegration, while DELETE disables the id
		// already confirmed as enabled.
		if (operation == Operation.CREATE) {
			return zoIntHandler.enableIntegration(zid, data.optJSONObject("integration_data"));
		}
		else if (operation == Operation.DELETE) {
			return zoIntHandler.disableIntegration(zid, integratedId, data.optJSONObject("params"));
		}
		else {
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		}
    }
    
    public static JSONArray handleWidgetRequest(ZOIntegrationHandler zoIntHandler,HttpServletRequest request, long zid, JSONObject data, Operation operation) throws ZohoOneException 
    {
    	ZohoOneUser zoUser = ZohoOneUtil.getCurrentZohoOneUser();
		if (operation == Operation.READ) 
		{
			// Only a READ whose data is non-empty and holds "widgets" yields widgets; every other
			// case returns null.
			if( data != null && data.length() >= 1 && data.has("widgets"))//No I18N
			{
				JSONArray widgetsDataArr = null;
				JSONArray widgetRequestArr = data.optJSONArray("widgets");
				JSONObject paramsJSON = data.optJSONObject("params");
				// "widgets" may be an array of widget requests or a single object; optJSONArray
				// returns null for an object, which sends control to the else branch.
				if (widgetRequestArr != null && widgetRequestArr.length() > 0) {
					for (int i = 0; i < widgetRequestArr.length(); i++) {
						JSONObject widgetsRequestJson = widgetRequestArr.optJSONObject(i);
						JSONObject widgetsDataJSON = getWidgetInfo(zoIntHandler, zoUser, request, zid, widgetsRequestJson, paramsJSON);
						// Widgets that getWidgetInfo returns as null are dropped, and if all are
						// dropped the method returns null rather than an empty array.
						if (widgetsDataJSON != null) {
							if (widgetsDataArr == null) {
								widgetsDataArr = new JSONArray();
							}
							widgetsDataArr.put(widgetsDataJSON);
						}
					}
				}
				else {
					JSONObject widgetsInfoJSON = data.optJSONObject("widgets");//No I18N
					JSONObject widgetDataJSON = getWidgetInfo(zoIntHandler, zoUser, request, zid, widgetsInfoJSON, paramsJSON);
					if (widgetDataJSON == null) {
						return null;
					}
					widgetsDataArr = new JSONArray();
					widgetsDataArr.put(widgetDataJSON);
				}
				return widgetsDataArr;
			}
			return null;
		}
		return null;
    }
    
    public static JSONObject getWidgetInfo(ZOIntegrationHandler zoIntHandler, ZohoOneUser zoUser, HttpServletRequest request, long zid, JSONObject widgetsInfoJSON, JSONObject params) throws ZohoOneException {
    	// On success the entry looks like {widgetAction: {...widget fields, result: true}}; on
    	// failure result false and error_code sit at the top level, not under the action key.
    	String widgetAction = widgetsInfoJSON.optString("widget_action");//No I18N
		//Generate a ZohoOneURI object for a widget action of the ZohoOne request URI
		ZohoOneURI uri = new ZohoOneURI(request, widgetAction, widgetsInfoJSON.optString("widget_type"));//No I18N
		JSONObject widgetsJSON = new JSONObject();//No I18N
		Widget widget = null;
		try {
			widget = zoIntHandler.getWidgetInfo(uri, zoUser, zid, params);
			// A widget that fails IAMUtil.isValid gives null, so the caller leaves it out.
			if (!IAMUtil.isValid(widget)) {
				return null;
			}
			JSONObject finalJson = widget.toJSONObject(uri);
			finalJson.putOpt("result", true);
			widgetsJSON.putOpt(widgetAction, finalJson);
		} 
		catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
			widgetsJSON.putOpt("result", false);
			if (e instanceof ZohoOneException) {
				ZohoOneException zex = (ZohoOneException) e;
				// error_message and custom_error_code are added only when set on the exception;
				// non-ZohoOne exceptions get UNKNOWN_ERROR.
				widgetsJSON.putOpt("error_code", zex.getErrorCode().name());//No I18N 
				if( zex.getErrorMessage() != null )
				{
				    widgetsJSON.putOpt("error_message", zex.getErrorMessage());//No I18N 
				}
				if( zex.getCustomErrorCode() != null )
				{
				    widgetsJSON.putOpt("custom_error_code", zex.getCustomErrorCode());//No I18N 
				}
			}
			else {
				widgetsJSON.putOpt("error_code", ZohoOneException.ErrorCode.UNKNOWN_ERROR.name());//No I18N
			}
		}
		return widgetsJSON;
    }
    
    public static JSONObject handleIntegrationInfo(ZOIntegrationHandler zoIntHandler,long zid, String itegrationId, JSONObject data, Operation operation) throws ZohoOneException {		
		if (operation == Operation.READ) {
			// An empty data object returns null without calling the handler.
			if(data.length() < 1){
				return null;
			}
			return zoIntHandler.getIntegrationInfo(zid, data.optString("action"), data.optJSONObject("params"));//No I18N
		}
		else if (operation == Operation.CREATE) {
			// CREATE here means updating via updateIntegrationInfo, whose base implementation
			// throws UNSUPPORTED_OPERATION unless the handler overrides it.
			return zoIntHandler.updateIntegrationInfo(zid, data.optString("action"), data.optString("action_id"), data.optJSONObject("integration_info"),data.optJSONObject("params"));//No I18N
		}
		else {
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		}
    }
    
    public static JSONObject handleExistingIntegrationDetails(ZOIntegrationHandler zoIntHandler,long zid, JSONObject data, Operation operation) throws ZohoOneException {      
        // Only READ is handled; extra details come from the "params" entry of data.
        if (operation == Operation.READ) {
            return zoIntHandler.getExistingIntegratedDetails(zid,data.optJSONObject("params"));//No I18N
        }
        else {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
    }
}
