/*
 * Contract for a handler that grants and revokes privileges through JSON parameters.
 */
package com.zoho.store.bean;

import org.json.JSONObject;

public interface CommonHandler {
	
	public JSONObject addPrivilege(JSONObject postparams) throws Exception;
	
	public JSONObject revokePrivilege(JSONObject postparams) throws Exception;

}
