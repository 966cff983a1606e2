/*
 * Contract for the subscription operations an implementation provides: reading, adding, renewing,
 * modifying and cancelling subscriptions, trial handling, user privileges, adding users and
 * portal-name checks, each exchanging JSON. Four default methods return an empty JSONObject, so an
 * implementation overrides only the ones it supports.
 */
package com.zoho.store.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SubscriptionBean {
	
	public JSONObject getServiceSubscriptionInfo(String custid,long serviceid) throws Exception;

	public JSONObject renewSubscription(JSONArray data) throws Exception;
	
	public JSONObject addSubscription(String custid, JSONObject postparams) throws Exception;

	public JSONObject modifySubscription(String custid, JSONObject postparams) throws Exception;

	public JSONObject cancelSubscription(String custid, JSONObject json) throws Exception;
	
	public JSONObject userPrivilege(long zuid, long serviceid) throws Exception;
	/**
	 * By default this answers with an empty object, so callers see no keys unless an
	 * implementation overrides it.
	 */
	default public JSONObject userPrivilege(JSONObject postparams) throws Exception {
		JSONObject response = new JSONObject();
		return response;
	}

	public JSONObject extendTrialDuration(String custid, JSONObject data) throws Exception;

	public JSONObject setTrial(String custid, JSONObject postparams) throws Exception;

	public JSONObject subscriptionFromIntegService(JSONArray subscriptiondetails) throws Exception;

	public JSONObject propagationSuccess(JSONObject subscriptiondetails) throws Exception;

	public JSONObject cancelTrial(String custid, JSONObject postparams) throws Exception;

	public JSONObject cancelTrialInquiry(JSONArray postparams) throws Exception;

	/**
	 * Unlike the other abstract methods, this one declares no checked exception, so an
	 * implementation cannot throw one from it.
	 */
	public JSONObject changeProfileId(JSONArray postparams);
	
	public JSONObject addUserToService(JSONObject postParams) throws Exception;
	default public JSONObject addUserToBundle(JSONObject postParams) throws Exception {
		JSONObject response = new JSONObject();
		return response;
	}
	
	public JSONObject checkPortalName(String portalName, JSONObject postParams) throws Exception;
	/**
	 * Like the other defaults, this returns an empty object and ignores every argument.
	 */
	default public JSONObject getMeteredAddon(String custid,long serviceid,JSONObject jsonobj) throws Exception {
		JSONObject response = new JSONObject();
		return response;
	}
	default public JSONObject oneTimePaymentStatus(String custid,long serviceid,JSONObject jsonobj) throws Exception {
		JSONObject response = new JSONObject();
		return response;
	}

}
