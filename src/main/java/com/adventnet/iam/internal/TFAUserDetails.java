/*
 * Holds the second-factor state of one user's sign-in or sign-up between requests. toJsonString
 * writes the fields to a JSON string, and the (String, String) constructor reads them back under
 * the same keys, so any key changed in one place must change in the other. The user object is
 * never serialized: getUser reloads it by zuid on first use and caches it. resourceInstance is set
 * only by the JSON constructor, and the other constructors leave it null.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TFAUserDetails {

    private static final Logger LOGGER = Logger.getLogger(TFAUserDetails.class.getName());
    
    /**
     * Stays -1 until a constructor or setZuid sets it, and getUser looks the user up with whatever
     * value is here.
     */
    private long zuid = -1L;
    private int prefOption = -1;
    private String mobileNo = null;
    private String vcid = null; //verification cookie
    private int rememberSignIn = -1;
    private int vcCounter = 0; //vcCounter-Mobile Verification Counter
    private int rcCounter = 0;  //rcCounter-GAtuh ResendCounter
    private int remainingDaysForPasswordExpiry = -1;
    private boolean isTFASuccessForCurrentSession = false;
    /**
     * This default is evaluated for each new instance. The JSON constructor applies the same
     * fallback when the serviceurl key is absent.
     */
    private String serviceUrl = Util.getIAMURL();
    private String serviceName = "AaaServer";
    /**
     * Defaults to true for the programmatic constructors. The JSON constructor, however, uses
     * optBoolean, which gives false when "issignup" is absent.
     */
    private boolean isSignin = true;
    private String referer = null;
    private boolean openIDRedirect = false;
    private String resourceInstance = null;
    /**
     * Filled lazily by getUser and never written to JSON.
     */
    private User user = null;
    private String wmsId = null;
    /**
     * -1 means unset, and toJsonString omits the key in that case.
     */
    private int signinStatus = -1;
    private String mfasecret = null;
    private String challenge = null;
    private String keyHandle = null;
    private String appId = null;
    private String modeOfSignin = null;
    
    public TFAUserDetails() {
        
    }

    /**
     * Parses only when both strings are valid; otherwise every field keeps its default and
     * resourceInstance stays null. zuid, prefoption, remember, vcCounter and rcCounter are read
     * with json.get, which throws JSONException when the key is missing. That exception is logged,
     * and every field after the failing one keeps its default, resourceInstance included.
     */
    public TFAUserDetails(String jsonValue, String resourceInstance) {
        if (Util.isValid(jsonValue) && Util.isValid(resourceInstance)) {
            JSONObject json = Util.convertToJson(jsonValue);
            try {
                zuid = AccountsUtil.getLong(json.get("zuid"));
                prefOption = AccountsUtil.getInt(json.get("prefoption"));
                // org.json drops a key when it is put with a null value, so nulls written by
                // toJsonString come back as absent keys. These has checks turn them back into
                // null.
                mobileNo = json.has("mobileno") ? json.getString("mobileno") : null;
                vcid = json.has("vcid") ? json.getString("vcid") : null;
                rememberSignIn = AccountsUtil.getInt(json.get("remember"));
                vcCounter = AccountsUtil.getInt(json.get("vcCounter"));
                rcCounter = AccountsUtil.getInt(json.get("rcCounter"));
                isTFASuccessForCurrentSession = json.optBoolean("isTFASuccessForCurrentSession");
                remainingDaysForPasswordExpiry = json.has("remainingDaysForPasswordExpiry") ? AccountsUtil.getInt(json.get("remainingDaysForPasswordExpiry")) : -1;
                serviceName = json.has("servicename") ? json.getString("servicename") : "AaaServer";
                serviceUrl = json.has("serviceurl") ? json.getString("serviceurl") : Util.getIAMURL();
                // Read from the "issignup" key even though it fills isSignin. toJsonString writes
                // the same key, so a round trip keeps the value.
                isSignin = json.optBoolean("issignup");
                referer = json.has("referer") ? json.getString("referer") : null;
                openIDRedirect = json.optBoolean("openid");
                this.resourceInstance = resourceInstance;
                if(json.has("wms_id")){
                    wmsId = json.getString("wms_id");
                }
                if(json.has("mfa_secret")){
                    mfasecret = json.getString("mfa_secret");
                }
                if(json.has("signin_status")){
                    signinStatus = json.getInt("signin_status");
                }
                // optString returns an empty string for an absent key, so after a round trip these
                // four hold empty strings rather than null. An empty modeOfSignin also passes
                // toJsonString's null check and is written out.
                challenge  = json.optString("challenge");
                appId  = json.optString("appId");
                keyHandle  = json.optString("keyhandle");
                modeOfSignin = json.optString("mode.of.signin");
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    public TFAUserDetails(long zuid, int prefOption, String challenge, String modeOfSignin) {
        // Minimal state for a challenge step. isSignin keeps its default of true, serviceName and
        // serviceUrl keep their defaults, and the mobile fields stay null.
        this.zuid = zuid;
        this.prefOption = prefOption;
        this.challenge = challenge;
        this.modeOfSignin = modeOfSignin;
    }

    /**
     * The state a sign-in or sign-up starts the second factor with, in field order.
     */
    public TFAUserDetails(long zuid, int prefOption, String mobileNo, String vcid, int rememberSignIn, int vcCounter, int rcCounter,
            int remainingDaysForPasswordExpiry, boolean isTFASuccessForCurrentSession, String serviceName, String serviceUrl,
            boolean isSignin, String referer, boolean openIDRedirect, String modeOfSignin) {
        // wmsId, mfasecret, signinStatus, challenge, keyHandle, appId and resourceInstance are not
        // taken here and keep their defaults until their setters run.
        this.zuid = zuid;
        this.prefOption = prefOption;
        this.mobileNo = mobileNo;
        this.vcid = vcid;
        this.rememberSignIn = rememberSignIn;
        this.vcCounter = vcCounter;
        this.rcCounter = rcCounter;
        this.remainingDaysForPasswordExpiry = remainingDaysForPasswordExpiry;
        this.isTFASuccessForCurrentSession = isTFASuccessForCurrentSession;
        this.serviceName = serviceName;
        this.serviceUrl = serviceUrl;
        this.isSignin = isSignin;
        this.referer = referer;
        this.openIDRedirect = openIDRedirect;
        this.modeOfSignin = modeOfSignin;
    }

    /**
     * @return the wms_id
     */
    public String getWMSId() {
        return wmsId;
    }

    /**
     * @param val to set the wms_id
     */
    public void setWMSId(String val) {
        this.wmsId = val;
    }
        
    /**
     * @return the mfa_secret
     */
    public String getMFASecret() {
        return mfasecret;
    }

    /**
     * @param val to set the mfa_secret
     */
    public void setMFASecret(String val) {
        this.mfasecret = val;
    }
    /**
     * @return the signin_status
     */
    public int getSigninStatus() {
        return signinStatus;
    }

    /**
     * @param val to set the signin_status
     */
    public void setSigninStatus(int val) {
        this.signinStatus = val;
    }
    public long getZuid() {
        return zuid;
    }

    public void setZuid(long val) {
        this.zuid = val;
    }

    public int getPrefOption() {
        return prefOption;
    }

    public void setPrefOption(int val) {
        this.prefOption = val;
    }

    public String getMobileNumber() {
        return mobileNo;
    }

    public void setMobileNumber(String val) {
        this.mobileNo = val;
    }

    public String getVcid() {
        return vcid;
    }

    public void setVcid(String val) {
        this.vcid = val;
    }

    public int getRememberSignIn() {
        return rememberSignIn;
    }

    public void setRememberSignIn(int val) {
        this.rememberSignIn = val;
    }

    public int getVcCounter() {
        return vcCounter;
    }

    public void setVcCounter(int val) {
        this.vcCounter = val;
    }

    public int getRcCounter() {
        return rcCounter;
    }

    public void setRcCounter(int val) {
        this.rcCounter = val;
    }

    public boolean isTFACompleteForCurrSession() {
        // Backed by isTFASuccessForCurrentSession, which is stored in JSON under that field name.
        return isTFASuccessForCurrentSession;
    }

    public void setTFACompleteForCurrSession(boolean val) {
        this.isTFASuccessForCurrentSession = val;
    }

    public int getRemainingDaysOfPasswordExpiry() {
        return remainingDaysForPasswordExpiry;
    }

    public void setRemainingDaysOfPasswordExpiry(int val) {
        this.remainingDaysForPasswordExpiry = val;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String val) {
        this.serviceName = val;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String val) {
        this.serviceUrl = val;
    }

    public boolean isSignIn() {
        // There is no setter, so only the constructors decide this value.
        return isSignin;
    }

    public String getReferer() {
        return referer;
    }
    public void setReferer(String val){
        this.referer = val;
    }

    public boolean isOpenIDRedirect() {
        return openIDRedirect;
    }

    public String getResourceInstance() {
        return resourceInstance;
    }

    public String getChallenge() {
        return challenge;
    }
    
    public void setChallenge(String val){
        this.challenge = val;
    }
    
    public String getKeyHandle() {
        return keyHandle;
    }
    
    public void setKeyHandle(String val){
        this.keyHandle = val;
    }
    
    public String getAppId() {
        return appId;
    }
    
    public void setAppId(String val){
        this.appId = val;
    }
   
    public User getUser() {
        // Loads the user by zuid on the first call and caches it. If the lookup throws
        // IAMException, the exception is logged and null is returned. Because the cache stays
        // null, the next call tries the lookup again.
        try {
            if(user == null){
                user = Util.USERAPI.getUser(zuid);
            }
        } catch (IAMException e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        return user;
    }

    public String toJsonString() throws JSONException {
        // Counterpart of the JSON constructor. resourceInstance and the cached user are not
        // written, so the caller must supply resourceInstance again when restoring. wms_id,
        // mfa_secret, signin_status and mode.of.signin are written only when set, which matches
        // the has checks on the parsing side.
        JSONObject json = new JSONObject();
        json.put("zuid", zuid);
        json.put("prefoption", prefOption);
        json.put("mobileno", mobileNo);
        json.put("vcid", vcid);
        json.put("remember", rememberSignIn);
        json.put("vcCounter", vcCounter);
        json.put("rcCounter", rcCounter);
        json.put("remainingDaysForPasswordExpiry", remainingDaysForPasswordExpiry);
        json.put("isTFASuccessForCurrentSession", isTFASuccessForCurrentSession);
        json.put("servicename", serviceName);
        json.put("serviceurl", serviceUrl);
        json.put("issignup", isSignin);
        json.put("referer", referer);
        json.put("openid", openIDRedirect);
        json.put("challenge", challenge);
        json.put("keyhandle", keyHandle);
        json.put("appId", appId);
        if(wmsId != null){
            json.put("wms_id", wmsId);
        }
        if(mfasecret != null){
            json.put("mfa_secret", mfasecret);
        }
        // Skipped at -1. The parser then leaves signinStatus at its default of -1, so the unset
        // value survives a round trip.
        if(signinStatus != -1){
            json.put("signin_status", signinStatus);
        }
        if(modeOfSignin != null){
            json.put("mode.of.signin",modeOfSignin);
        }
        return json.toString();
    }

    public String getModeOfSignin() {
        return modeOfSignin;
    }

}
