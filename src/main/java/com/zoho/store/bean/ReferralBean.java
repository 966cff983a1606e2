/*
 * Contract for redeeming referrers for an array of customer ids, answering in JSON.
 */
package com.zoho.store.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ReferralBean {

	public JSONObject redeemReferrer(JSONArray customerIdArr) throws Exception;
	
}
