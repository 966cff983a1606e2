/*
 * Serves the REST view of a user's multi-factor authentication setup and applies changes to it.
 * fetchAll gathers the registered factors into one JSON object: app devices, TFA mobile numbers,
 * the TOTP secret, hardware-key registration and the exo property. It also adds remembered browser
 * sessions and recovery-code info, and lists each present factor name in "modes". update either
 * makes a mode primary, after checkMfaDetails confirms the mode has stored data, or switches MFA
 * on or off. Both methods read the user and the request from IAMUtil's current-request state, and
 * update clears the cached current user when it finishes.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.AuthModes;
import com.zoho.accounts.AccountsConstants.MFAPreference;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.MFAPolicy;
import com.zoho.accounts.AccountsProto.Account.User.Preference;
import com.zoho.accounts.AccountsProto.Account.User.Properties;
import com.zoho.accounts.AccountsProto.Account.User.RecoveryCode;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AccountsProto.Account.User.UserSecretKey;
import com.zoho.accounts.AccountsProto.Account.User.YubikeyRegistrationData;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.Version;
import com.zoho.accounts.internal.signin.factors.DeviceAuthFactor;
import com.zoho.accounts.internal.signin.factors.MobileAuthFactor;
import com.zoho.accounts.internal.signin.factors.OneAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.DeviceAuthMode;
import com.zoho.accounts.internal.util.AccountsInternalConst.TotpType;
import com.zoho.accounts.internal.util.AccountsInternalConst.UserMobileMode;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.ResourceException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAResource extends ICRESTResourceHandler {
    private static final Logger LOGGER = Logger.getLogger(MFAResource.class.getName());

    /**
     * Returns a list holding one resource object. Each factor section is added only when its data
     * exists, and the same key is then appended to "modes". Any exception, including a failed
     * lookup, is logged and reported as a general error rather than as a partial result.
     */
    public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
        User user = IAMUtil.getCurrentUser();
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        UserPreference upref = user.getUserPreference();
        JSONObject mfa = new JSONObject();
        ArrayList<ResourceObject> mfaList = new ArrayList<>();
        try {
            JSONArray modes = new JSONArray();
            DateFormat dateFormat = Util.getDateFormat(request, user);
            UserDevice[] devices = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).GETS();
            if (devices != null) {
                // Counts only devices that pass the filters below. A user whose devices are all
                // skipped gets no devices section and no "devices" entry in modes.
                int count = 0;
                JSONArray mfaDevices = new JSONArray();
                for (UserDevice device : devices) {
                    String appVersion = device.getAppVersion();
                    JSONObject mfaDevice = new JSONObject();
                    // A device reporting version 2.0 or higher is kept only when its mode equals
                    // the MFA device mode. A device with no version or an older one, such as 1.0,
                    // is kept only when it is verified and its setup mode counts as an app mode.
                    // Each branch serializes through a different factor class.
                    if (IAMUtil.isValid(appVersion) && Version.parse(appVersion).compareTo(Version.parse("2.0")) >= 0) {
                        if (device.getMode() != DeviceAuthMode.mfa.getIntValue()) {
                            continue;
                        }
                        DeviceAuthFactor dev = new DeviceAuthFactor(device, user, request);
                        mfaDevice = dev.toJson();
                        mfaDevice.put("device_info",device.getDeviceInfo());
                    } else {
                        if (!device.getIsVerified() || !MFAPreference.isOneAuthAppMode(device.getSetupMode())) {
                            continue;
                        }
                        OneAuthFactor oaf = new OneAuthFactor(device, user, request);
                        mfaDevice = oaf.toJson();
                        mfaDevice.put("device_info",device.getDeviceInfo());
                    }
                    // The raw created time is stored first. WebClientUtil then adds a formatted
                    // form using the user's date format.
                    mfaDevice.put("created_time", device.getCreatedTime());
                    WebClientUtil.includeFormatedTimeInJson(dateFormat, mfaDevice, "created_time");
                    mfaDevices.put(mfaDevice);
                    count++;
                }
                if (count > 0) {
                    mfa.put("devices", new JSONObject().put("device", mfaDevices).put("count", count)); //NO I18N
                    modes.put("devices");
                }
            }

            // Only verified numbers are fetched, and of those only TFA-mode numbers are listed
            // under the otp key. Each entry carries its country code and the dialling code looked
            // up from that country.
            UserMobile[] userMoblieList = PhoneUtil.getUserVerifiedNumbers(user);
            if (userMoblieList != null) {
                int count = 0;
                JSONArray mobiles = new JSONArray();
                for (UserMobile mobile : userMoblieList) {
                    if (mobile.getMode() == UserMobileMode.TFA_NUMBER.getValue()) {
                        MobileAuthFactor mob = new MobileAuthFactor(mobile, user, request);
                        JSONObject m = mob.toJson().put("created_time", mobile.getCreatedTime()).put("country_code", mobile.getCountryCode()).put("dailing_code", SMSUtil.getISDCode(mobile.getCountryCode())); //NO I18N
                        WebClientUtil.includeFormatedTimeInJson(dateFormat, m, "created_time");
                        mobiles.put(m);
                        count++;
                    }
                }
                if (count > 0) {
                    mfa.put(AuthModes.otp.toString(), new JSONObject().put("mobile", mobiles).put("count", count)); //NO I18N
                    modes.put(AuthModes.otp.toString());
                }
            }

            // The lookup is restricted to a secret key whose type is the TOTP type, so keys of
            // other types do not produce a totp section.
            UserSecretKey usk = Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(RESOURCE.USERSECRETKEY.KEY_TYPE, TotpType.totp.getIntValue())).build().GET();
            if (usk != null) {
                JSONObject usJson = new JSONObject().put("created_time", usk.getCreatedTime()); //NO I18N
                WebClientUtil.includeFormatedTimeInJson(dateFormat, usJson, "created_time");
                mfa.put(AuthModes.totp.toString(), usJson);
                modes.put(AuthModes.totp.toString());
            }

            // A hardware-key registration adds a flag, its key id under yubiname and an
            // elapsed-time string rather than a raw timestamp.
            YubikeyRegistrationData yurd = Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZUID()).GET();
            if (yurd != null) {
                mfa.put(AuthModes.yubikey.toString(), new JSONObject().put("yubikey", true).put("yubiname", yurd.getYubikeyId()).put("created_time_elapsed", WebClientUtil.returnDateString(dateFormat, yurd.getCreatedTime(), IAMUtil.getCurrentRequest()))); //NO I18N
                modes.put(AuthModes.yubikey.toString());
            }

            Properties p = Accounts.getPropertiesURI(user.getZaid(), user.getZuid(), "IAM_EXO_PROPERTY").GET();
            // The exo factor counts as set up only when the property value is "true" in any letter
            // case. Its created time is kept in a second property, and -1 is sent when that
            // property is absent.
            if (p != null && p.getPropValue().equalsIgnoreCase("true")) { // No i18n
                Properties prop = Accounts.getPropertiesURI(user.getZaid(), user.getZuid(), "IAM_EXO_CREATED_TIME").GET();
                mfa.put(AuthModes.exo.toString(), new JSONObject().put("exo_star", true).put("created_time_elapsed", prop != null ? WebClientUtil.returnDateString(dateFormat, IAMUtil.getLong(prop.getPropValue()), IAMUtil.getCurrentRequest()) : -1));
                modes.put(AuthModes.exo.toString());
            }
            org.json.JSONObject trustedBrowsers = new org.json.JSONObject();
            // Each remembered session is keyed by its ticket encrypted under the same label that
            // LinkedAccountsResource uses for decryption. The raw ticket is therefore not placed
            // in the response, and the encrypted value is repeated inside the entry as
            // session_ticket.
            List<UserSession> listSessions = CSPersistenceAPIImpl.getUserTFASession(user.getZUID());
            if(listSessions != null){
            	Iterator iterator = listSessions.iterator();
            	while( iterator.hasNext() ){
            		UserSession us = (UserSession)iterator.next();
            		org.json.JSONObject tempSessions = new org.json.JSONObject();
                	WebClientUtil.returnDateStringUserAgentDetails( String.valueOf(user.getZUID()),tempSessions, us.getStartTime(), us.getUserAgent(), request, us.getFromIP());
                	String sessionTicket = CryptoUtil.EAREncrypt("accounts.ear.secret.label", us.getTicket(), false);
                	tempSessions.put("session_ticket", sessionTicket); // No i18n
                	trustedBrowsers.put(sessionTicket, tempSessions );
            	}
            }
            mfa.put("bc_cr_time", getRecoveryCodesInfo(user));
            mfa.put("trusted_browsers", trustedBrowsers);
            // When the user has no preference object, primary falls back to the string "-1" and
            // activation falls back to false.
            mfa.put("primary", upref!=null ? upref.getTFAPrefOption(): "-1");
            mfa.put("is_mfa_activated", upref!=null ? upref.isTFAEnabled():false);
            boolean isUserAllowedToDisableTFA = Util.isUserAllowedToDisableTFA(user);
            mfa.put("is_update_allowed", isUserAllowedToDisableTFA);
            // Deleting a factor is allowed when more than one mode is set up or the user may turn
            // MFA off. For example, a single mode with disabling forbidden gives false, so that
            // last factor is not offered for removal.
            mfa.put("is_mfa_delete_allowed", WebClientUtil.mfaModesCount(user) > 1 || isUserAllowedToDisableTFA);
            mfa.put("modes", modes);
        } catch (Exception e) {
            JSONObject errorJson = new JSONObject();
            errorJson.put("exception_occured", true); // No I18N
            mfaList.add(new DefaultResourceObject(errorJson));
            LOGGER.log(Level.WARNING, "Exception when fetching mfa modes : ", e);
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }
        mfaList.add(new DefaultResourceObject(mfa));
        return mfaList;
    }
    
    @Override
    public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException {
        User user = IAMUtil.getCurrentUser();
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        try {
        	if(!user.isConfirmed()){
        		throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(StatusCode.USER_NOT_CONFIRMED.getCode())
        		.setCustomErrorMessage(StatusCode.USER_NOT_CONFIRMED.getMessage())
        		.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.ERROR.CONFIRM.ACCOUNT"));
        	}
        	if(resourceObject.has("makeprimary") && (boolean)resourceObject.get("makeprimary")){ // No i18n
        		int mode= (int) resourceObject.get("mode"); // No i18n
        		// The policy check runs before the data check. A mode forbidden for the user is
        		// therefore reported as not allowed even when its details exist.
        		if(!com.zoho.accounts.internal.util.Util.isUserAllowedForMfa(user,String.valueOf(mode))){
        			throw new ICRESTException(ICRESTErrorCode.INVALID_USER).setCustomErrorCode(StatusCode.USER_NOT_ALLOWED_FOR_MFA.getCode())
        			.setCustomErrorMessage(StatusCode.USER_NOT_ALLOWED_FOR_MFA.getMessage()+" : "+ AccountsConstants.MFAPreference.valueOfInt(mode))
                    .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.ERROR.USER.CANNOT.ENABLE" ,AccountsConstants.MFAPreference.valueOfInt(mode).getDisplayName()));
        		}
        		if(checkMfaDetails(user.getZaid(), user.getZuid(), MFAPreference.valueOfInt(mode))){
            		// The preference proto carries only the new primary option before it is
            		// written through POSTonPUT.
            		Preference.Builder userpref = Preference.newBuilder().setTfaPrefOption(mode);
            		RestProtoUtil.POSTonPUT(Accounts.getPreferenceURI(user.getZaid(), user.getZuid()), userpref.build());
            		uri.getRESTRepresentation()
            		.addCustomProperty("code", StatusCode.MFA_PRIMARY_CHANGED.getCode())
            		.setMessage(StatusCode.MFA_PRIMARY_CHANGED.getMessage())
            		.addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.MFA.SUCCESS.PRIMARY.CHANGE"));
            		return new WriteResourceObject(uri);
            	}
        	}else if(resourceObject.has("activate")){// No i18n
        		boolean activateStatus = (boolean) resourceObject.get("activate"); // No i18n
        		// Enabling and disabling share this permission check. A user who may not disable
        		// MFA is refused in both directions here.
        		if(!Util.isUserAllowedToDisableTFA(user)){
        			throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getCode())
	        		.setCustomErrorMessage(StatusCode.USER_NOT_ALLOWED_FOR_DISABLE_MFA.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.ERROR.USER.CANNOT.DISABLE"));
        		}
        		// The flag maps to the stored status value: false gives 0 and true gives 1. The
        		// current primary option is passed along unchanged.
        		int tfastatus = (!activateStatus) ? 0:1;
        		if(WebClientUtil.changeMFAPreference(user, tfastatus,user.getUserPreference().getTFAPrefOption())){
        			String i18Key=activateStatus ? "IAM.MFA.SUCCESS.ENABLED" : "IAM.MFA.SUCCESS.DISABLED";
        			// Both directions return the same MFA_ACTIVATED code; only the localized
        			// message differs.
        			uri.getRESTRepresentation()
                    .addCustomProperty("code", StatusCode.MFA_ACTIVATED.getCode())
                    .setMessage(StatusCode.MFA_ACTIVATED.getMessage())
                    .addCustomProperty("localized_message", Util.getI18NMsg(request, i18Key));
            		return new WriteResourceObject(uri);
        		}else{
        			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.MFA_UNABLE_TO_CHANGE_STATUS.getCode())
	        		.setCustomErrorMessage(StatusCode.MFA_UNABLE_TO_CHANGE_STATUS.getMessage())
                    .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.MFA.ERROR.STATUS.UPDATE.FAILURE"));
        		}
        	}
        	throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
        		.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
                .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        } catch (ICRESTException e1){
            throw e1;
        } catch (Exception ex) {
        	LOGGER.log(Level.WARNING, "Error while updating preference for the ZUID {0}", user.getZuid()); // No i18n
            LOGGER.log(Level.WARNING, null, ex);
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(StatusCode.GENERAL_ERROR.getCode())
    		.setCustomErrorMessage(StatusCode.GENERAL_ERROR.getMessage())
            .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }finally{
        	 // Runs after every outcome, including thrown errors, so the cached current user is
        	 // cleared even when nothing was written.
        	 TicketManager.clearCurrentUserCache();
        }
    }
    
    /**
     * Reports whether the user has stored data for the given mode by querying that mode's record
     * type and returning true when anything is found. Modes without a case return false.
     */
    private boolean checkMfaDetails(String zaid,String zuid,MFAPreference mode) throws ResourceException{
    	switch(mode){
    	case SMS : 
        	UserMobile mobile = Accounts.getUserMobileURI(zaid,zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.MODE,UserMobileMode.TFA_NUMBER.getValue())).build().GET(); 
        	return mobile!=null;
    	case TOTP :
        	UserSecretKey ucm =  Accounts.getUserSecretKeyURI(zaid,zuid).GET(); 
        	return ucm!=null;
    	case ONEAUTH_TOUCH_ID : case ONEAUTH_SCAN_QR : case ONEAUTH_PUSH_NOTIF : case ONEAUTH_TOTP : case ONEAUTH_FACE_ID :
        	// Older app devices are identified by an app version of "1.0" or null. They must also
        	// be verified and have a setup mode equal to the requested mode's database value.
        	Criteria oneauth = new Criteria(Accounts.RESOURCE.USERDEVICE.APP_VERSION, "1.0").or(new Criteria(Accounts.RESOURCE.USERDEVICE.APP_VERSION, null));
        	UserDevice[] devices = Accounts.getUserDeviceURI(zaid,zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_VERIFIED, true).and(oneauth).and(new Criteria(Accounts.RESOURCE.USERDEVICE.SETUP_MODE, mode.dbValue()))).build().GETS();
        	return devices!=null;
    	case MYZOHO_BIOMETRIC : case MYZOHO_APP :
        	// Newer app devices are those whose version is neither the string "null" nor "1.0" and
        	// whose mode is MFA. A device maps to the biometric mode when its bio type is
        	// biometric, and to the plain app mode otherwise. It also matches when its own
        	// preferred option equals the requested mode, and the first matching device returns
        	// true.
        	Criteria myZoho = new Criteria(Accounts.RESOURCE.USERDEVICE.APP_VERSION,Comparator.NOT_EQUALS,"null").and(new Criteria(Accounts.RESOURCE.USERDEVICE.APP_VERSION,Comparator.NOT_EQUALS,"1.0"));
        	UserDevice[] mydevices = Accounts.getUserDeviceURI(zaid,zuid).getQueryString().setCriteria(myZoho.and(new Criteria(RESOURCE.USERDEVICE.MODE, DeviceAuthMode.mfa.getIntValue()))).build().GETS();
        	if(mydevices!=null){
        		MFAPreference bioMode;
        		for(UserDevice dev : mydevices){
        			bioMode = AccountsInternalConst.BioType.isBio(dev.getBioType()) ? MFAPreference.MYZOHO_BIOMETRIC : MFAPreference.MYZOHO_APP;
        			if(mode==bioMode){
        				return true;
        			}else if(MFAPreference.valueOfInt(dev.getPrefOption()) == mode){
        				return true;
        			}
        		}
        	}
        	return false;
    	case EXO_STAR :
        	// Only the existence of the property is checked here, not its value.
        	Properties p =  Accounts.getPropertiesURI(zaid,zuid,"IAM_EXO_PROPERTY").GET(); // No i18n
        	return p!=null;
    	case HARDWARE_KEY :
    		YubikeyRegistrationData yurd = Accounts.getYubikeyRegistrationDataURI(zaid,zuid).GET();
    		return yurd!=null;
    	default :
    		return false;
    	}
    }
    
    /**
     * Builds the recovery-code section for fetchAll. Org users whose auth-domain MFA policy
     * restricts backup get only allow_codes false. Everyone else gets allow_codes true, plus
     * created_time_elapsed when a recovery code exists. A ResourceException during the lookup is
     * logged, and the object is still returned with codes allowed.
     */
    private JSONObject getRecoveryCodesInfo(User user) throws IAMException{
		JSONObject rec = new JSONObject();
		MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null ;
		if( mfaPolicy != null && mfaPolicy.getRestrictBackup() ){
			return rec.put("allow_codes", false); //No I18N
		}

		try {
			RecoveryCode rc = Accounts.getRecoveryCodeURI(user.getZaid(), user.getZuid()).GET();
			if (rc != null) {
				DateFormat dateFormat = Util.getDateFormat(IAMUtil.getCurrentRequest(), user);
				rec.put("created_time_elapsed", WebClientUtil.returnDateString(dateFormat, rc.getCreatedTime(), IAMUtil.getCurrentRequest())); // No I18N
			}
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "@@TFAResource: Exception while getting recovery codes info : ",e);
		}
		return rec.put("allow_codes", true); //No I18N
	}
}
