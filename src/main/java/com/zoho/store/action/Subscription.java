/*
 * Exposes one HTTP endpoint that routes each request by its mode parameter to a private handler.
 * Each handler parses identifiers and a json parameter, passes them to a back-end object, and
 * writes the returned JSON object as the response body. Most handlers build that back-end object
 * by reflection, from a class name read from StoreConf on every call; the license, order, estimate
 * and payment-capture handlers call static StoreAPI methods instead. No state is shared between
 * requests beyond the static logger and string constants. Every handler ends the same way: set
 * UTF-8, get the writer, replace a null result with a failure object, log, write and close.
 */
package com.zoho.store.action;

import com.zoho.store.StoreConf;
import com.zoho.store.bean.CommonHandler;
import com.zoho.store.bean.EventHandler;
import com.zoho.store.bean.ReferralBean;
import com.zoho.store.bean.SubscriptionBean;
import com.zoho.store.util.StoreAPI;
import com.zoho.store.util.StoreIAMUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet with no instance fields, so one instance can serve concurrent requests; each handler
 * keeps its working state in locals.
 */
public class Subscription extends HttpServlet
{
	/**
	 * Most handlers log their full response at WARNING, oneTimePaymentStatus logs at FINE, and the
	 * four StoreAPI handlers log at INFO.
	 */
	private static final Logger LOGGER = Logger.getLogger(Subscription.class.getName());
	/**
	 * Used only in addUserToBundle, to test whether addUserToService reported success.
	 */
	private static final String SUCCESS="success";
	/**
	 * Value written under RESULT, or under CONNECTION for two handlers, when a handler's try block
	 * throws or its back end returns null.
	 */
	private static final String FAILURE="failure";
	private static final String RESULT="result";
	/**
	 * Key for the error text, set only when addUserToBundle ends without a bundle org id.
	 */
	private static final String ERRORMSG="errormsg";
	/**
	 * Failure key used instead of RESULT by renewSubscription and cancelTrialInquiry, so their
	 * failure body is {"connection":"failure"}.
	 */
	private static final String CONNECTION="connection";
	/**
	 * Set only by the four StoreAPI handlers; the others set the character encoding but no content
	 * type.
	 */
	private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";
	 
	/**
	 * Overriding service rather than doGet or doPost means every HTTP method lands here. Modes are
	 * compared exactly and case-sensitively. A null or unknown mode matches no branch, so nothing
	 * is written and the container sends an empty response.
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		try
		{
			String mode =request.getParameter("mode");
			if(mode!=null && mode.equals("getServiceSubscriptionInfo"))
			{
				getServiceSubscriptionInfo(request, response);
			}
			else if(mode!=null && mode.equals("renewSubscription"))
			{
				renewSubscription(request, response);
			}
			else if(mode!=null && mode.equals("cancelTrialInquiry"))
			{
				cancelTrialInquiry(request, response);
			}
			else if(mode!=null && mode.equals("addSubscription"))
			{
				addSubscription(request, response);
			}
			else if(mode!=null && mode.equals("modifySubscription"))
			{
				modifySubscription(request, response);
			}
			else if(mode!=null && mode.equals("cancelSubscription"))
			{
				cancelSubscription(request, response);
			}
			else if(mode!=null && mode.equals("userPrivilege"))
			{
				userPrivilege(request, response);
			}
			else if(mode!=null && mode.equals("extendTrialDuration"))
			{
				extendTrialDuration(request, response);
			}
			else if(mode!=null && mode.equals("setTrial"))
			{
				setTrial(request, response);
			}
			else if(mode!=null && mode.equals("subscriptionFromIntegService"))
			{
				subscriptionFromIntegService(request, response);
			}
			else if(mode!=null && mode.equals("propagationSuccess"))
			{
				propagationSuccess(request, response);
			}
			else if(mode!=null && mode.equals("cancelTrial"))
			{
				cancelTrial(request, response);
			}
			else if(mode!=null && mode.equals("changeProfileId"))
			{
				changeProfileId(request, response);
			}
			else if(mode!=null && mode.equals("addUserToService"))
			{
				addUserToService(request, response);
			}
			else if(mode!=null && mode.equals("checkPortalName"))
			{
				checkPortalName(request, response);
			}
			else if(mode!=null && mode.equals("addUserToBundle"))
			{
				addUserToBundle(request, response);
			}
			else if(mode!=null && mode.equals("getLicense"))
			{
				getLicense(request, response);
			}
			else if(mode!=null && mode.equals("placeOrder"))
			{
				placeOrder(request, response);
			}
			else if(mode!=null && mode.equals("getEstimate"))
			{
				getEstimate(request, response);
			}
			else if(mode!=null && mode.equals("razorpaydelayedcapture"))
			{
				// The mode string is passed through unchanged as the second argument, so this
				// branch and the next reach the same handler with different modes.
				razorPayDelayedCapture(request, response,mode);
			}
			else if(mode!=null && mode.equals("createrazorpaycustomer"))
			{
				razorPayDelayedCapture(request, response,mode);
			}
			else if(mode!=null && mode.equals("redeemReferrer"))
			{
				redeemReferrer(request, response);
			}
			else if(mode!=null && mode.equals("scheduledCancel"))
			{
				scheduledCancel(request, response);
			}
			else if(mode!=null && mode.equals("revokeScheduledCancel"))
			{
				revokeScheduledCancel(request, response);
			}
			else if(mode!=null && mode.equals("getMeteredAddon"))
			{
				getMeteredAddon(request, response);
			}
			else if(mode!=null && mode.equals("addPrivilege"))
			{
				addPrivilege(request, response);
			}
			else if(mode!=null && mode.equals("revokePrivilege"))
			{
				revokePrivilege(request, response);
			}
			else if(mode!=null && mode.equals("oneTimePaymentStatus"))
			{
				oneTimePaymentStatus(request, response);
			}
			
		}
		catch (Exception e) 
		{
			// Handlers catch their own bean errors, so this is reached mainly by exceptions thrown
			// after a handler's try block, such as from getWriter, write or a put in a catch
			// block. The exception is logged and not rethrown.
			LOGGER.log(Level.WARNING, "service()  :::::" + e.getMessage(), e);
		}
	}

	/**
	 * Loads the CommonHandler implementation named by StoreConf.getCommonImpl and passes it the
	 * parsed json parameter. When no implementation is configured, the try block does nothing and
	 * the initial empty object is written, so the client receives {} rather than a failure flag.
	 */
	private void addPrivilege(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		// Starts as an empty object so the catch block has something to put the failure flag into.
		JSONObject commonDetails = new JSONObject();
		try
		{
			if(StoreConf.getCommonImpl() != null) 
			{
				// A new handler instance is created by reflection on every request. A class name
				// that cannot be loaded, or a class that is not a CommonHandler, throws into the
				// catch below.
				CommonHandler commonBean = (CommonHandler) Class.forName(StoreConf.getCommonImpl()).newInstance();
				String jsonString = request.getParameter("json");
				// A json parameter that does not parse as a JSON object throws here, before the
				// handler is called.
				JSONObject json = new JSONObject(jsonString);
				commonDetails = commonBean.addPrivilege(json);
			}
		}
		
		
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "addPrivilege()  :::::"+e.getMessage(),e);
			// The bean call is the last step of the try block, so on any exception commonDetails
			// is still the initial empty object and the body becomes {"result":"failure"}.
			commonDetails.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		// Encoding is set before getWriter so the writer encodes the body as UTF-8.
		PrintWriter out = response.getWriter();
		// Covers a handler that returned null. getWriter is called first, so an error there skips
		// this check and propagates to service.
		if(commonDetails == null) 
		{
			commonDetails = new JSONObject();
			commonDetails.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "addPrivilege()  :::::" + commonDetails );
		out.write(commonDetails.toString());
		// Closing the writer ends the response body.
		out.close();
	}

	/**
	 * Mirrors addPrivilege but calls revokePrivilege on the CommonHandler. It writes an empty {}
	 * body when no implementation is configured, and the failure body when loading or parsing
	 * fails.
	 */
	private void revokePrivilege(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		JSONObject commonDetails = new JSONObject();
		try
		{
			if(StoreConf.getCommonImpl() != null) 
			{
				CommonHandler commonBean = (CommonHandler) Class.forName(StoreConf.getCommonImpl()).newInstance();
				String jsonString = request.getParameter("json");
				JSONObject json = new JSONObject(jsonString);
				commonDetails = commonBean.revokePrivilege(json);
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "revokePrivilege()  :::::"+e.getMessage(),e);
			commonDetails.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(commonDetails == null) 
		{
			commonDetails = new JSONObject();
			commonDetails.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "revokePrivilege()  :::::" + commonDetails );
		out.write(commonDetails.toString());
		out.close();
	}
	
	/**
	 * Reads zId, a numeric serviceid and an optional json object, and writes the metered add-on
	 * details the SubscriptionBean returns.
	 */
	private void getMeteredAddon(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject meteredAddonDetails = new JSONObject();
		try {
			// StoreConf.getSubscriptionImpl is not null-checked here. A missing class name makes
			// Class.forName throw, which ends in the failure body.
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId = request.getParameter("zId");
			// serviceid must be a decimal long. A missing or non-numeric value makes Long.valueOf
			// throw NumberFormatException; for example serviceid=abc yields {"result":"failure"}.
			long serviceid = Long.valueOf(request.getParameter("serviceid"));
			String jsonString = request.getParameter("json");
			// An absent or empty json parameter reaches the bean as null rather than as an empty
			// object.
			JSONObject json = (jsonString != null && !jsonString.equals("")) ? new JSONObject(jsonString) : null;
			meteredAddonDetails = subBean.getMeteredAddon(zId,serviceid,json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "getMeteredAddon()  :::::"+e.getMessage(),e);
			meteredAddonDetails.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(meteredAddonDetails == null) 
		{
			meteredAddonDetails = new JSONObject();
			meteredAddonDetails.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "getMeteredAddon()  :::::" + meteredAddonDetails );
		out.write(meteredAddonDetails.toString());
		out.close();
		
	}
	
	
	/**
	 * Uses the same parameter handling as getMeteredAddon (zId, numeric serviceid, and an optional
	 * json that becomes null when empty), but calls oneTimePaymentStatus on the SubscriptionBean.
	 */
	private void oneTimePaymentStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject oneTimePaymentStatus = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId = request.getParameter("zId");
			long serviceid = Long.valueOf(request.getParameter("serviceid"));
			String jsonString = request.getParameter("json");
			JSONObject json = (jsonString != null && !jsonString.equals("")) ? new JSONObject(jsonString) : null;
			oneTimePaymentStatus = subBean.oneTimePaymentStatus(zId,serviceid,json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "oneTimePaymentStatus()  :::::"+e.getMessage(),e);
			oneTimePaymentStatus.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(oneTimePaymentStatus == null) 
		{
			oneTimePaymentStatus = new JSONObject();
			oneTimePaymentStatus.put(RESULT, FAILURE);
		}
		 // Logged at FINE with a parameter placeholder, so the object is formatted into the
		 // message only when FINE is enabled.
		 LOGGER.log(Level.FINE, "oneTimePaymentStatus()  :::::{0}", oneTimePaymentStatus );
		out.write(oneTimePaymentStatus.toString());
		out.close();
	}

	/**
	 * Needs only zId and a numeric serviceid; no json parameter is read.
	 */
	private void getServiceSubscriptionInfo(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject subscriptionDetails = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			// A missing zId is not rejected here; it reaches the bean as null.
			String zId =request.getParameter("zId");
			long serviceid = Long.valueOf(request.getParameter("serviceid"));
			subscriptionDetails = subBean.getServiceSubscriptionInfo(zId,serviceid);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "getServiceSubscriptionInfo()  :::::"+e.getMessage(),e);
			subscriptionDetails.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(subscriptionDetails == null) {
			subscriptionDetails = new JSONObject();
			subscriptionDetails.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "getServiceSubscriptionInfo()  :::::" + subscriptionDetails );
		out.write(subscriptionDetails.toString());
		out.close();
	}
	
	/**
	 * Takes json as a JSON array rather than an object, so a payload like {"a":1} fails to parse
	 * and yields the connection failure body.
	 */
	private void renewSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject renewSubscription = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			JSONArray json = new JSONArray(jsonStr);
			renewSubscription = subBean.renewSubscription(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "renewSubscription()  :::::"+e.getMessage(),e);
			// Failure is reported under the connection key, not result, both in this catch and in
			// the null check below.
			renewSubscription.put(CONNECTION, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(renewSubscription == null) {
			renewSubscription = new JSONObject();
			renewSubscription.put(CONNECTION, FAILURE);
		}
		LOGGER.log(Level.WARNING, "renewSubscription()  :::::" + renewSubscription );
		out.write(renewSubscription.toString());
		out.close();
	}
	
	/**
	 * Like renewSubscription, json must be an array, and failures are reported as
	 * {"connection":"failure"}.
	 */
	private void cancelTrialInquiry(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject cancelTrialInquiry = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			JSONArray json = new JSONArray(jsonStr);
			cancelTrialInquiry = subBean.cancelTrialInquiry(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "cancelTrialInquiry()  :::::"+e.getMessage(),e);
			cancelTrialInquiry.put(CONNECTION, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(cancelTrialInquiry == null) {
			cancelTrialInquiry = new JSONObject();
			cancelTrialInquiry.put(CONNECTION, FAILURE);
		}
		LOGGER.log(Level.WARNING, "cancelTrialInquiry()  :::::" + cancelTrialInquiry );
		out.write(cancelTrialInquiry.toString());
		out.close();
	}
	
	/**
	 * Passes zId and the json object to SubscriptionBean.addSubscription. zId is forwarded as
	 * read, which is null when the parameter is missing.
	 */
	private void addSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject addSubscription = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId=request.getParameter("zId");
			String jsonStr = request.getParameter("json");
			JSONObject json = new JSONObject(jsonStr);
			addSubscription = subBean.addSubscription(zId,json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "addSubscription()  :::::"+e.getMessage(),e);
			addSubscription.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(addSubscription == null) {
			addSubscription = new JSONObject();
			addSubscription.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "addSubscription()  :::::" + addSubscription );
		out.write(addSubscription.toString());
		out.close();
	}
	
	/**
	 * Same shape as addSubscription, calling modifySubscription with zId and the json object.
	 */
	private void modifySubscription(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject modifySubscription = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId = request.getParameter("zId");
			String jsonStr = request.getParameter("json");
			JSONObject json = new JSONObject(jsonStr);
			modifySubscription = subBean.modifySubscription(zId,json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "modifySubscription()  :::::"+e.getMessage(),e);
			modifySubscription.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(modifySubscription == null) {
			modifySubscription = new JSONObject();
			modifySubscription.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "modifySubscription()  :::::" + modifySubscription );
		out.write(modifySubscription.toString());
		out.close();
	}
	
	/**
	 * Same shape as addSubscription, calling cancelSubscription with zId and the json object.
	 */
	private void cancelSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject cancelSubscription = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId = request.getParameter("zId");
			String jsonStr = request.getParameter("json");

			JSONObject json = new JSONObject(jsonStr);
			cancelSubscription = subBean.cancelSubscription(zId,json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "cancelSubscription()  :::::"+e.getMessage(),e);
			cancelSubscription.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(cancelSubscription == null) {
			cancelSubscription = new JSONObject();
			cancelSubscription.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "cancelSubscription()  :::::" + cancelSubscription );
		out.write(cancelSubscription.toString());
		out.close();
	}
	
	/**
	 * Chooses between two SubscriptionBean.userPrivilege overloads. With a non-empty emailid it
	 * packs zuid, serviceid and emailid into one JSON object; without one, it passes zuid and
	 * serviceid directly. For example, zuid=42, serviceid=7 and an empty emailid calls
	 * userPrivilege(42, 7).
	 */
	private void userPrivilege(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject userPrivilege = new JSONObject();
		try {
			// The -1 value survives only if the zuid parameter is literally -1. A missing or
			// non-numeric value throws from Long.valueOf before any branch runs.
			long zuid=-1;
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			zuid = Long.valueOf(request.getParameter("zuid"));
			long serviceid = Long.valueOf(request.getParameter("serviceid"));
			String emailid = request.getParameter("emailid");
			if(emailid!=null && !emailid.equals("") && zuid!=-1) 
			{
				JSONObject json = new JSONObject();
				json.put("zuid",zuid);
				json.put("serviceid",serviceid);
				json.put("emailid",emailid);
				userPrivilege = subBean.userPrivilege(json);
			}
			else if(zuid!=-1)
			{
				userPrivilege= subBean.userPrivilege(zuid,serviceid);
			}
			else 
			{
				// Reached only when zuid=-1 was sent; the failure body is written without calling
				// the bean.
				userPrivilege.put(RESULT, FAILURE);
			}
		}
		catch (Exception e) 
		{
			// Prints the stack trace to standard error as well as logging it.
			e.printStackTrace();
			LOGGER.log(Level.WARNING, "userPrivilege()  :::::"+e.getMessage(),e);
			userPrivilege.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(userPrivilege == null) {
			userPrivilege = new JSONObject();
			userPrivilege.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "userPrivilege()  :::::" + userPrivilege );
		out.write(userPrivilege.toString());
		out.close();
	}
	
	/**
	 * Forwards zId and the parsed json object to SubscriptionBean.extendTrialDuration and writes
	 * its result.
	 */
	private void extendTrialDuration(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject extendTrialDuration = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			String zId = request.getParameter("zId");
			JSONObject json = new JSONObject(jsonStr);
			extendTrialDuration = subBean.extendTrialDuration(zId,json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "extendTrialDuration()  :::::"+e.getMessage(),e);
			extendTrialDuration.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(extendTrialDuration == null) {
			extendTrialDuration = new JSONObject();
			extendTrialDuration.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "extendTrialDuration()  :::::" + extendTrialDuration );
		out.write(extendTrialDuration.toString());
		out.close();
	}
	
	/**
	 * Forwards zId and the parsed json object to SubscriptionBean.setTrial and writes its result.
	 */
	private void setTrial(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject setTrial = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			String zId = request.getParameter("zId");
			JSONObject json = new JSONObject(jsonStr);
			setTrial = subBean.setTrial(zId,json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "setTrial()  :::::"+e.getMessage(),e);
			setTrial.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(setTrial == null) {
			setTrial = new JSONObject();
			setTrial.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "setTrial()  :::::" + setTrial );
		out.write(setTrial.toString());
		out.close();
	}
	
	/**
	 * Expects json as an array, like renewSubscription, but reports failure under result rather
	 * than connection.
	 */
	private void subscriptionFromIntegService(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject subscriptionFromIntegService = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			JSONArray json = new JSONArray(jsonStr);
			subscriptionFromIntegService = subBean.subscriptionFromIntegService(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "subscriptionFromIntegService()  :::::"+e.getMessage(),e);
			subscriptionFromIntegService.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(subscriptionFromIntegService == null) {
			subscriptionFromIntegService = new JSONObject();
			subscriptionFromIntegService.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "subscriptionFromIntegService()  :::::" + subscriptionFromIntegService );
		out.write(subscriptionFromIntegService.toString());
		out.close();
	}
	
	/**
	 * Takes only the json object, with no zId, and writes the result of the SubscriptionBean's
	 * propagationSuccess.
	 */
	private void propagationSuccess(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject propagationSuccess = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			JSONObject json = new JSONObject(jsonStr);
			propagationSuccess = subBean.propagationSuccess(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "propagationSuccess()  :::::"+e.getMessage(),e);
			propagationSuccess.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(propagationSuccess == null) {
			propagationSuccess = new JSONObject();
			propagationSuccess.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "propagationSuccess()  :::::" + propagationSuccess );
		out.write(propagationSuccess.toString());
		out.close();
	}
	
	/**
	 * Forwards zId and the json object to SubscriptionBean.cancelTrial. Unlike cancelTrialInquiry,
	 * it takes an object rather than an array and reports failure under result.
	 */
	private void cancelTrial(HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		JSONObject cancelTrial = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId = request.getParameter("zId");

			String jsonStr = request.getParameter("json");
			JSONObject json = new JSONObject(jsonStr);
			cancelTrial = subBean.cancelTrial(zId,json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "cancelTrial()  :::::"+e.getMessage(),e);
			cancelTrial.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(cancelTrial == null) {
			cancelTrial = new JSONObject();
			cancelTrial.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "cancelTrial()  :::::" + cancelTrial );
		out.write(cancelTrial.toString());
		out.close();
	}
	
	/**
	 * Parses json as an array and hands it to SubscriptionBean.changeProfileId; failures use the
	 * result key.
	 */
	private void changeProfileId(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject changeProfileId = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			JSONArray json = new JSONArray(jsonStr);
			changeProfileId = subBean.changeProfileId(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "changeProfileId()  :::::"+e.getMessage(),e);
			changeProfileId.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(changeProfileId == null) {
			changeProfileId = new JSONObject();
			changeProfileId.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "changeProfileId()  :::::" + changeProfileId );
		out.write(changeProfileId.toString());
		out.close();
	}
	
	
	/**
	 * Forwards the json object to SubscriptionBean.addUserToService. addUserToBundle calls the
	 * same bean method internally when no bundle org id is given.
	 */
	private void addUserToService(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject addUserToService = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			JSONObject json = new JSONObject(jsonStr);
			addUserToService = subBean.addUserToService(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "addUserToService()  :::::"+e.getMessage(),e);
			addUserToService.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(addUserToService == null) {
			addUserToService = new JSONObject();
			addUserToService.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "addUserToService()  :::::" + addUserToService );
		out.write(addUserToService.toString());
		out.close();
	}

	/**
	 * Sends portalName with an optional json object. An absent or empty json becomes an empty
	 * object here, whereas getMeteredAddon passes null.
	 */
	private void checkPortalName(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject checkPortalName = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String portalName = request.getParameter("portalName");
			String jsonStr = request.getParameter("json");
			JSONObject json = ((jsonStr!=null && !jsonStr.equals("")) ? new JSONObject(jsonStr) : new JSONObject());
			checkPortalName = subBean.checkPortalName(portalName,json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "checkPortalName()  :::::"+e.getMessage(),e);
			checkPortalName.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(checkPortalName == null) {
			checkPortalName = new JSONObject();
			checkPortalName.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "checkPortalName()  :::::" + checkPortalName );
		out.write(checkPortalName.toString());
		out.close();
	}
	
	/**
	 * Resolves a bundleorgid before calling SubscriptionBean.addUserToBundle, possibly by first
	 * adding the user to the service with the same request json. Both bean calls use the one
	 * instance created here.
	 */
	private void addUserToBundle(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject addUserToBundle = new JSONObject();
		try {
			SubscriptionBean subBean = (SubscriptionBean) Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			JSONObject json = new JSONObject(jsonStr);
			// Without a bundle org id, add the user to the service first and use the returned zId
			if(!json.has("bundleorgid"))
			{
				JSONObject addUserToService = subBean.addUserToService(json);
				// All four conditions must hold: a non-null result, result equal to success, a zId
				// key, and a zId other than -1. For example, {"result":"success","zId":-1} leaves
				// bundleorgid unset, and the request ends with the invalid-org failure. A
				// non-numeric zId makes getLong throw into the catch.
				if(addUserToService!=null && addUserToService.has(RESULT) && addUserToService.getString(RESULT).equals(SUCCESS) && addUserToService.has("zId") && addUserToService.getLong("zId")!=-1)
				{
					// Writes into the request json, so the resolved id travels with the same
					// payload to addUserToBundle below.
					json.put("bundleorgid",addUserToService.getLong("zId"));
				}
			}
			// Checked again so that a caller-supplied id and one resolved above take the same
			// path.
			if(json.has("bundleorgid"))
			{
				addUserToBundle = subBean.addUserToBundle(json);
			}
			else
			{
				// Only this path sets ERRORMSG alongside the failure result.
				addUserToBundle.put(RESULT, FAILURE);
				addUserToBundle.put(ERRORMSG, "Invalid Bundle Org Id");
			}
			
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "addUserToBundle() : "+e.getMessage(),e);
			addUserToBundle.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(addUserToBundle == null) {
			addUserToBundle = new JSONObject();
			addUserToBundle.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "addUserToBundle() : " + addUserToBundle );
		out.write(addUserToBundle.toString());
		out.close();
	}
	
	/**
	 * Calls the static StoreAPI.getLicense with the json object plus the caller's remote address
	 * under remoteuserip. Unlike the bean handlers, the catch adds no failure key: an exception
	 * leaves the initial empty object, so the client receives {}.
	 */
	private void getLicense(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject licensedetails = new JSONObject();
		try {
			// A missing or malformed json parameter throws here, which in this handler produces {}
			// rather than a failure flag.
			JSONObject json = new JSONObject(request.getParameter("json"));
			// put replaces any remoteuserip the client sent, so the value always comes from the
			// connection's remote address.
			json.put("remoteuserip",request.getRemoteAddr());
			licensedetails = StoreAPI.getLicense(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "getLicense()  :::::"+e.getMessage(),e);
		}
		
		response.setCharacterEncoding("UTF-8");
		// Content type is set before getWriter, as the servlet API requires for the charset to
		// apply to the writer.
		response.setContentType(JSON_CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		if(licensedetails == null) {
			licensedetails = new JSONObject();
			licensedetails.put(RESULT, FAILURE);
		}
		// The logged form passes through StoreIAMUtil.removeSecretParams with the getLicense
		// parameter list.
		LOGGER.log(Level.INFO, "getLicense()  ::::: " + StoreIAMUtil.removeSecretParams(licensedetails, StoreAPI.GETLICENSE_SECRET_PARAMS));
		out.write(licensedetails.toString());
		out.close();
	}
	
	/**
	 * Follows the same flow as getLicense but calls StoreAPI.placeOrder. An exception again yields
	 * {}, and a null result yields the failure body.
	 */
	private void placeOrder(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject placeOrder = new JSONObject();
		try {
			JSONObject json = new JSONObject(request.getParameter("json"));
			json.put("remoteuserip",request.getRemoteAddr());
			placeOrder = StoreAPI.placeOrder(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "placeOrder()  :::::"+e.getMessage(),e);
		}
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType(JSON_CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		if(placeOrder == null) {
			placeOrder = new JSONObject();
			placeOrder.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.INFO, "placeOrder()  :::::" + placeOrder );
		out.write(placeOrder.toString());
		out.close();
	}
	
	/**
	 * Follows the same flow as getLicense but calls StoreAPI.getEstimate and filters the log line
	 * with the estimate parameter list.
	 */
	private void getEstimate(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject licensedetails = new JSONObject();
		try {
			JSONObject json = new JSONObject(request.getParameter("json"));
			json.put("remoteuserip",request.getRemoteAddr());
			licensedetails = StoreAPI.getEstimate(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "getEstimate()  :::::"+e.getMessage(),e);
		}
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType(JSON_CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		if(licensedetails == null) {
			licensedetails = new JSONObject();
			licensedetails.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.INFO, "getEstimate()  ::::: " + StoreIAMUtil.removeSecretParams(licensedetails, StoreAPI.GETESTIMATE_SECRET_PARAMS));
		out.write(licensedetails.toString());
		out.close();
	}
	
	/**
	 * Forwards the json object, the remote address and the routing mode to
	 * StoreAPI.razorPayDelayedCapture. As with the other StoreAPI handlers, an exception produces
	 * {} and a null result produces the failure body.
	 */
	private void razorPayDelayedCapture(HttpServletRequest request, HttpServletResponse response,String mode) throws Exception 
	{
		JSONObject details = new JSONObject();
		try {
			JSONObject json = new JSONObject(request.getParameter("json"));
			json.put("remoteuserip",request.getRemoteAddr());
			// mode is either razorpaydelayedcapture or createrazorpaycustomer, the only two values
			// service routes here.
			details = StoreAPI.razorPayDelayedCapture(json,mode);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING,"razorPayDelayedCapture()  :::::"+e.getMessage(),e);
		}
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType(JSON_CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		if(details == null) {
			details = new JSONObject();
			details.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.INFO,"razorPayDelayedCapture()  ::::: "+StoreIAMUtil.removeSecretParams(details, StoreAPI.RAZORPAY_SECRET_PARAMS));
		out.write(details.toString());
		out.close();
	}
	
	/**
	 * Loads the ReferralBean named by StoreConf.getReferralImpl and passes it the json parameter,
	 * which must be an array.
	 */
	private void redeemReferrer(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject redeemReferrer = new JSONObject();
		try {
			ReferralBean subBean = (ReferralBean) Class.forName(StoreConf.getReferralImpl()).newInstance();
			String jsonStr = request.getParameter("json");
			JSONArray json = new JSONArray(jsonStr);
			redeemReferrer = subBean.redeemReferrer(json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "redeemReferrer()  :::::"+e.getMessage(),e);
			redeemReferrer.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(redeemReferrer == null) {
			redeemReferrer = new JSONObject();
			redeemReferrer.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "redeemReferrer()  :::::" + redeemReferrer );
		out.write(redeemReferrer.toString());
		out.close();
	}
	
	/**
	 * Loads the EventHandler named by StoreConf.getEventHandlerImpl and forwards zId and the json
	 * object to its scheduledCancel.
	 */
	private void scheduledCancel(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject scheduledCancel = new JSONObject();
		try {
			EventHandler subBean = (EventHandler) Class.forName(StoreConf.getEventHandlerImpl()).newInstance();
			String zId=request.getParameter("zId");
			String jsonStr = request.getParameter("json");
			JSONObject json = new JSONObject(jsonStr);
			scheduledCancel = subBean.scheduledCancel(zId, json);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "scheduledCancel()  :::::"+e.getMessage(),e);
			scheduledCancel.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(scheduledCancel == null) {
			scheduledCancel = new JSONObject();
			scheduledCancel.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "scheduledCancel()  :::::" + scheduledCancel );
		out.write(scheduledCancel.toString());
		out.close();
	}
	
	/**
	 * Uses the same EventHandler class as scheduledCancel but needs only zId; no json parameter is
	 * read.
	 */
	private void revokeScheduledCancel(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject revokeScheduledCancel = new JSONObject();
		try {
			EventHandler subBean = (EventHandler) Class.forName(StoreConf.getEventHandlerImpl()).newInstance();
			String zId=request.getParameter("zId");
			// zId is passed straight through; a missing parameter reaches the handler as null.
			revokeScheduledCancel = subBean.revokeScheduledCancel(zId);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "scheduledCancel()  :::::"+e.getMessage(),e);
			revokeScheduledCancel.put(RESULT, FAILURE);
		}
		
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		if(revokeScheduledCancel == null) {
			revokeScheduledCancel = new JSONObject();
			revokeScheduledCancel.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "scheduledCancel()  :::::" + revokeScheduledCancel );
		out.write(revokeScheduledCancel.toString());
		out.close();
	}
	
}
