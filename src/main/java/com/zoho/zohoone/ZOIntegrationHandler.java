package com.zoho.zohoone;

import com.zoho.zohoone.dashboard.Widget;
import com.zoho.zohoone.vo.ZohoOneUser;

import org.json.JSONObject;

/**
 * Implement this class to enable and handle the ZohoOne integration for any
 * Zoho Services or any other third-party applications.
 * 
 *
 */
public abstract class ZOIntegrationHandler 
{
	/**
     * The method invoked when the org-admin enables ZohoOne integration.
     * Implementer must handle the thrown exceptions for integration call.
     *
     * @param zid long ZohoOneId
     * @param data JSONObject integration data
     * @return JSONObject integration response object contains integrated_id ,uri ,integrated_symbol ,integrated_service ,integrated_message if integration fails
     * {errorCode : ZohoOneException.ERROR_CODE, errorMessage : String plain message}
     * in case integration fails
     * @throws ZohoOneException
     */
    public abstract JSONObject enableIntegration(long zid, JSONObject data) throws ZohoOneException;
    
    /**
     * The method invoked when the org-admin disable or delete the ZohoOne Integration.
     * Implementer must handle the thrown exceptions for disable integration call.
     *
     * @param zid long ZohoOneId
     * @param integrationId String integrated id
     * @param params parameters
     * @return JSONObject integration response object contains result if successfully deleted or disabled
     */
    public abstract JSONObject disableIntegration(long zid, String integrationId, JSONObject params) throws ZohoOneException;
    
    /**
     * The method invoked by the implementer via ZohoOne Integration API to get integration information.
     * Implementer must handle the thrown Exception.
     *
     * @param zid long ZohoOneId
     * @param action accepts the name of action
     * @param params params JSONObject for extra info
     * @return JSONObject integration information or
     * <code>{errorCode : ZohoOneException.ERROR_CODE, errorMessage : String plain message}</code>
     * in case action fails
     */
    public abstract JSONObject getIntegrationInfo(long zid, String action, JSONObject params) throws ZohoOneException;
    
    /**
     * The method invoked by the implementer via ZohoOne Integration API to update integration information.
     * Implementer must handle the thrown Exception.
     *
     * @param zid long ZohoOneId
     * @param action action
     * @param actionId action id
     * @param data JSONObject action info update
     * @param params params JSONObject
     * @return JSONObject update result or
     * <code>{errorCode : ZohoOneException.ERROR_CODE, errorMessage : String plain message}</code>
     * in case action fails
     */
    public JSONObject updateIntegrationInfo(long zid, String action, String actionId, JSONObject data, JSONObject params) throws ZohoOneException
    {
    	// This is the default for handlers that do not support updates.
    	// ZOIntegrationRequestProcessor reaches it on an INTEGRATION_INFO CREATE request.
    	throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }
    
    /**
     * The method invoked when the org-admin enables ZohoOne integration.
     * If a third-party service facilitate more than one integration, then the implementer should send which kind of existed integrations here.
     * Implementer must handle the thrown exceptions for integration call.
     *
     * @param zid long ZohoOneId
     * @param params params JSONObject for extra info
     * @return JSONObject integrated details contains list of integrations
     * {errorCode : ZohoOneException.ERROR_CODE, errorMessage : String plain message}
     */
    public abstract JSONObject getExistingIntegratedDetails(long zid, JSONObject params) throws ZohoOneException;
    
    /**
     * This method is getting called for integration active check,
     * that will be called from ZOIntegrationRequestProcessor for delete request and integration information read request(initiator whether the service is integrated or not).
     * Integrator must handle this check based on their integration type.
     * 
     * @param zid ZohoOneId
     * @param integrationId Integration Id(optional)
     * @param params(optional)
     * 
     * @return true or false
     * @throws ZohoOneException
     */
    public abstract boolean isIntegrationEnabled(long zid,String integrationId,JSONObject params) throws ZohoOneException;
    
    /**
     * The method invoked by the request deliver via ZohoOne Integration API to get integration information.
     * Implementer must return Widget object to the handler or throw ZohoOneException.
     *
     * @param zid long ZohoOneId
     * @param zoUser ZohoOneUser instance
     * @param uri ZohoOneURI instance - you can retrieve the widgetKey, orgId(same as zid), userId( same as zoUser) from the uri
     * @param params params JSONObject for extra info
     * @return Widget 
     * <code>{ZohoOneException.ErrorCode plain message}</code>
     * in case action fails
     */
    public abstract Widget getWidgetInfo(ZohoOneURI uri, ZohoOneUser zoUser, long zid, JSONObject params) throws ZohoOneException;
}
