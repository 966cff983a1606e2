/*
 * Holds the parameters of a sign-in in progress and converts them between an HTTP request and a
 * compact JSON form. An instance is filled either from request parameters, request attributes and
 * a thread-local flag, or from JSON that uses short keys; toJson writes those same short keys
 * back. Fields still at their unset value (-1, false, or rejected by IAMUtil.isValid) are left out
 * of the JSON, and the JSON constructor maps the missing keys back to those values. The
 * dash-separated mode-of-signin code is parsed on demand. The one-auth flag is looked up lazily
 * once and then cached.
 */
package com.zoho.accounts.internal.signin;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.actions.oauth2.OAuthMobileAction;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInParams {
	
	private static final Logger LOGGER = Logger.getLogger(SignInParams.class.getName());

	private String servicename=null, serviceurl=null, portalid=null, portaldomain=null, modeOfSignin=null, iam_CID=null;
	/**
	 * isSecureOnly starts as true, unlike the other flags, but the JSON constructor reads it from
	 * "iso" and gets false when the key is absent.
	 */
	private boolean trustbrowser=false, isOauthorizeCallBack=false, isSecureOnly=true, isClientPortalUser=false, isTFATrust=false, isTFAValidated=false, isPrimaryValidated=false;
	private long browserTime=-1;
	/**
	 * -1 marks unset for all three; isOneAuthReq is tri-state, with -1 meaning not yet looked up,
	 * 0 meaning no and 1 meaning yes.
	 */
	private int rememberCookie=-1, tfaTrustSec=-1, isOneAuthReq = -1;
	private JSONObject samlSession = null;
	
	public SignInParams() {
		
	}

	/**
	 * Reverses toJson. toJson omits -1 values and optLong/optInt return 0 for absent keys, so 0
	 * for bt, rem and tfatd is turned back into -1; for example, {"sn":"x"} yields browserTime -1.
	 * Absent string keys come back as empty strings from optString, not null.
	 */
	public SignInParams(JSONObject sessData) {
		setServiceName(sessData.optString("sn"));
		setServiceUrl(sessData.optString("su"));
		setPortalId(sessData.optString("pid"));
		setPortalDomain(sessData.optString("pd"));
		setTrustBrowser(sessData.optBoolean("tb"));
		setBrowserTime(sessData.optLong("bt")!=0 ? sessData.optLong("bt") : -1);
		setRememberInSec(sessData.optInt("rem")!=0 ? sessData.optInt("rem") : -1);
		setModeOfSignin(sessData.optString("mos"));
		setIsSecureOnly(sessData.optBoolean("iso"));
		setIsClientPortalUser(sessData.optBoolean("iscpu"));
		setIsTFAValidated(sessData.optBoolean("itfav"));
		setIsTFATrust(sessData.optBoolean("itfat"));
		setTFATrustSec(sessData.optInt("tfatd") != 0 ? sessData.optInt("tfatd") : -1);
		setIsPrimaryValidated(sessData.optBoolean("ipriv"));
		// optJSONObject gives null when the key is missing or not an object.
		setSamlSession(sessData.optJSONObject("samlsess"));		
		setIAM_CID(sessData.optString("IAM_CID"));
		// Defaults to -1 so that isOneAuthRequest still performs its lookup when the key was never
		// stored.
		isOneAuthReq = sessData.optInt("isoneauthreq", -1);
	}

	/**
	 * Does not set isSecureOnly, the TFA fields, primary validation or the SAML session; they keep
	 * their field defaults.
	 */
	public SignInParams(HttpServletRequest request) {
		setServiceName(request.getParameter("servicename"));
		setServiceUrl(request.getParameter("serviceurl"));
		setPortalId(request.getParameter("portalid"));
		setPortalDomain(request.getParameter("portaldomain"));
		setTrustBrowser(Boolean.parseBoolean(request.getParameter("trustbrowser")));
		setBrowserTime(IAMUtil.getLong(request.getParameter("cli_time")));
		// Only the exact String "true" counts, so a Boolean attribute would read as false; this
		// flag is also not part of the JSON form.
		setIsOauthorizeCallBack("true".equals(request.getAttribute("ocb")));
		// String.valueOf turns a missing attribute into the text "null" before IAMUtil.getInt
		// parses it.
		setRememberInSec(IAMUtil.getInt(String.valueOf(request.getAttribute("remembercookie"))));			
		setModeOfSignin(String.valueOf(request.getAttribute("mode.of.signin")));
		setIsClientPortalUser("true".equals(ThreadLocalObjects.getThreadLocal("client_portal")));
		setIAM_CID(request.getParameter("IAM_CID"));
	}
	
	public void setIAM_CID(String iam_CID) {
		this.iam_CID = iam_CID;
	}
	
	public String getIAM_CID() {
		return this.iam_CID;
	}
	
	public void setIsOauthorizeCallBack(boolean isOauthorizeCallBack) {
		this.isOauthorizeCallBack = isOauthorizeCallBack;
	}
	
	public boolean getIsOauthorizeCallBack() {
		return this.isOauthorizeCallBack;
	}
	
	public void setServiceName(String serviceName) {
		this.servicename = serviceName;
	}
	
	public String getServiceName() {
		return this.servicename;
	}
	
	public void setServiceUrl(String serviceurl) {
		this.serviceurl = serviceurl;
	}
	
	public String getServiceUrl() {
		return this.serviceurl;
	}
	
	public void setPortalId(String portalid) {
		this.portalid = portalid;
	}
	
	public String getPortalId() {
		return this.portalid;
	}	
	
	public void setPortalDomain(String portalname) {
		this.portaldomain = portalname;
	}
	
	/**
	 * Returns the value stored by setPortalDomain, which is serialized under "pd".
	 */
	public String getPortalName() {
		return this.portaldomain;
	}
	
	public void setTrustBrowser(boolean trustBrowser) {
		this.trustbrowser = trustBrowser;
	}
	
	public boolean getTrustBrowser() {
		return this.trustbrowser;
	}
	
	public void setBrowserTime(long browserTime) {
		this.browserTime = browserTime;
	}
	
	public long getBrowserTime() {
		return this.browserTime;
	}
	
	public void setRememberInSec(int rememberCookie) {
		this.rememberCookie = rememberCookie;
	}
	
	public int getRememberInSec() {
		return this.rememberCookie;
	}
	
	public void setModeOfSignin(String modeOfSignin) {
		this.modeOfSignin = modeOfSignin;
	}
	
	public String getModeOfSignin() {
		return this.modeOfSignin;
	}
	
	public void setIsSecureOnly(boolean isSecureOnly) {
		this.isSecureOnly = isSecureOnly;
	}
	
	public boolean getIsSecureOnly() {
		return this.isSecureOnly;
	}
	
	public void setIsClientPortalUser(boolean isClientPortalUser) {
		this.isClientPortalUser = isClientPortalUser;
	}
	
	public boolean isClientPortalUser() {
		return isClientPortalUser;
	}
	
	public void setIsTFAValidated(boolean isTFAValidated) {
		this.isTFAValidated = isTFAValidated;
	}
	
	public boolean isTFAValidated() {
		return this.isTFAValidated;
	}
	
	public void setIsTFATrust(boolean isTFATrust) {
		this.isTFATrust = isTFATrust;
	}
	
	/**
	 * Stored unchanged in tfaTrustSec, which toJson writes under "tfatd" only when isTFATrust is
	 * set.
	 */
	public void setTFATrustSec(int tfaTrustDays) {
		this.tfaTrustSec = tfaTrustDays;
	}
	
	public boolean isTFATrust() {
		return this.isTFATrust;
	}
	
	public int getTFATrustSec() {
		return this.tfaTrustSec;
	}
	
	public void setIsPrimaryValidated(boolean isPrimaryValidated) {
		this.isPrimaryValidated = isPrimaryValidated;
	}
	
	public boolean isPrimaryValidated() {
		return this.isPrimaryValidated;
	}
	
	public JSONObject getSamlSession() {
		return samlSession;
	}

	public void setSamlSession(JSONObject samlSession) {
		this.samlSession = samlSession;
	}

	/**
	 * Splits modeOfSignin on "-", parses the first part with IAMUtil.getInt and compares it with
	 * the SIGNUP value. For example, "3-1" compares 3.
	 */
	public boolean isSignupRequest() {
		if(IAMUtil.isValid(modeOfSignin)) {
			ArrayList<String> modeOfSignIn =new ArrayList<String>(Arrays.asList(modeOfSignin.split("-")));
			if(modeOfSignIn != null && modeOfSignIn.size() >= 1) {
				return AccountsConstants.UserOperation.SIGNUP.getValue() == IAMUtil.getInt(modeOfSignIn.get(0));
			}
		}
		return false;
	}
	
	/**
	 * Uses the second dash-separated part. For example, "3-1" gives valueOfInt(1), while a code
	 * without a second part gives null.
	 */
	public AccountsConstants.SignInPrimaryModes getPrimarySignInMode() {
		if(IAMUtil.isValid(modeOfSignin)) {
			ArrayList<String> modeOfSignIn =new ArrayList<String>(Arrays.asList(modeOfSignin.split("-")));
			if(modeOfSignIn != null && modeOfSignIn.size() >= 2) {
				return AccountsConstants.SignInPrimaryModes.valueOfInt(IAMUtil.getInt(modeOfSignIn.get(1)));
			}
		}
		return null;
	}
	
	/**
	 * The SSO-app lookup on iam_CID runs only on the first call; its result is cached as 1 or 0
	 * for later calls and for toJson.
	 */
	public boolean isOneAuthRequest() {
		if (isOneAuthReq == -1) {
			isOneAuthReq = OAuthMobileAction.isLoginFromSSOApp(iam_CID) ? 1 : 0;
		}
		return isOneAuthReq == 1;
	}
	
	/**
	 * Each field is written only when set, so the JSON constructor can restore it. A JSONException
	 * is logged and whatever was put so far is returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			if(IAMUtil.isValid(servicename)) {
				json.put("sn", servicename);
			}
			if(IAMUtil.isValid(serviceurl)) {
				json.put("su", serviceurl);
			}
			if(IAMUtil.isValid(portalid)) {
				json.put("pid", portalid);
			}
			if(IAMUtil.isValid(portaldomain)) {
				json.put("pd", portaldomain);
			}
			// Boolean flags are written only when true, because an absent key reads back as false.
			if(trustbrowser) {
				json.put("tb", trustbrowser);
			}
			if(browserTime != -1) {
				json.put("bt", browserTime);
			}
			if(rememberCookie != -1) {
				json.put("rem", rememberCookie);
			}
			if(IAMUtil.isValid(modeOfSignin)) {
				json.put("mos", modeOfSignin);
			}
			if(isSecureOnly) {
				json.put("iso", isSecureOnly);
			}
			if(isClientPortalUser) {
				json.put("iscpu", isClientPortalUser);
			}
			if(isTFAValidated) {
				json.put("itfav", isTFAValidated);
			}
			if(isTFATrust) {
				json.put("itfat", isTFATrust);
				// tfatd is written only alongside itfat, even when tfaTrustSec is set.
				json.put("tfatd", tfaTrustSec);
			}
			if(isPrimaryValidated) {
				json.put("ipriv", isPrimaryValidated);
			}			
			if(IAMUtil.isValid(samlSession)) {
				json.put("samlsess", samlSession);
			}
			if(IAMUtil.isValid(iam_CID)) {
				json.put("IAM_CID", iam_CID);
			}
			// Present only after isOneAuthRequest has resolved the flag, or when it came in from
			// JSON.
			if(isOneAuthReq != -1) {
				json.put("isoneauthreq", isOneAuthReq);
			}
		} catch (JSONException ex) {
			LOGGER.log(Level.WARNING, "Exception while converting sign in params to json ", ex);
		}
		return json;
	}
	
	@Override
	public String toString() {
		// The string form is the same compact JSON as toJson.
		return toJson().toString();
	}
}
