/*
 * Serves the REST calls that let the signed-in user register, list, edit and remove their
 * authenticator devices. Every method gets the user from IAMUtil.getCurrentUser and reaches device
 * records through Accounts.getUserDeviceURI, keyed by zaid, zuid and the auto permalink of a
 * device token. fetchAll, update and delete also read the calling device from the thread-local
 * "CURRENT_USER_DEVICE", which must be set before they run. fetchAll hands out device tokens
 * EAR-encrypted under "accounts.ear.secret.label", and delete expects its identifier and
 * "make_primary" in that same encrypted form. Each method logs any failure at WARNING and rethrows
 * it through Util.getICRESTException, including the ICRESTExceptions it throws itself.
 */
package com.zoho.accounts.api.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
* Handles the current user's devices
* <ul>
* <li>Creating Device</li>
* <li>Fetch All Devices</li>
* <li>Updating Device</li>
* <li>Deleting Device</li>
* </ul>
*/
public class DeviceResource extends ICRESTResourceHandler {
	
	/**
	 * Shared by the catch block of every handler method to log the exception before it is
	 * converted.
	 */
	private static final Logger LOGGER = Logger.getLogger(DeviceResource.class.getName());
	

	/**
	 * Creates the device for user
	 */
	public WriteResourceObject create( ICRESTUri restURI, ResourceObject resourceObject ) throws ICRESTException {
		
		try {
			String appid	= (String) resourceObject.get("app_id");
			String apnsmode	= (String) resourceObject.get("apns_mode");
			
			// device_type is unboxed from an Integer, so the request must carry it. An absent
			// value fails here and is reported through the catch block.
			int deviceType	=	(Integer) resourceObject.get("device_type");
			String deviceToken	=	(String) resourceObject.get("device_token");
			String oldDeviceToken = (String) resourceObject.get("old_device_token");
			// device_name arrives Base32-encoded and is decoded into UTF-8 text before it is
			// stored.
			String deviceName = new String( CodecUtil.BASE32_DECODE( (String) resourceObject.get("device_name") ), "UTF-8" );
			String publicKey = (String) resourceObject.get("public_key");
			String deviceOsVersion = (String) resourceObject.get("os_version");
			String device_info = (String) resourceObject.get("device_info");
			String app_version = (String) resourceObject.get("app_version");
			
			// A new device always starts in recovery mode, unlocked, with setup mode 0. Its token
			// permalink is stored as deviceTokenApl, the key that later lookups use.
			AccountsProto.Account.User.UserDevice.Builder setUserDeviceDetails = AccountsProto.Account.User.UserDevice.newBuilder()
			                                                                            .setDeviceType(deviceType)
			                                                                            .setAppId(appid)
			                                                                            .setApnsMode(apnsmode)
			                                                                            .setDeviceTokenApl(AccountsUtil.computeAutoPermaLink(deviceToken))
			                                                                            .setDeviceToken(deviceToken)
			                                                                            .setDeviceOsVersion(deviceOsVersion)
			                                                                            .setDeviceInfo(device_info)
			                                                                            .setDeviceName(deviceName)
			                                                                            .setPublicKey(publicKey)
			                                                                            .setMode(AccountsInternalConst.DeviceAuthMode.recovery.getIntValue())
			                                                                            .setIsLocked(false)
			                                                                            .setSetupMode(0)
			                                                                            .setAppVersion(app_version);
			
			// The refresh token of the MFA app's access token is attached only when such a token
			// exists. Otherwise the field stays unset.
			OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthAccessToken accTok = OAuth2Util.getAccessTokenForMFAApp();
			if(accTok != null) {
				setUserDeviceDetails.setRefreshToken(accTok.getRefreshToken());
			}
			
			AccountsProto.Account.User.UserDevice oldPrimaryDevice = null;
			User user = IAMUtil.getCurrentUser();
			
			// old_device_token marks a re-registration. The earlier record is looked up by that
			// token's permalink.
			if(oldDeviceToken != null) {
				oldPrimaryDevice =	Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(oldDeviceToken) ).GET();
			}
			
			// The old record's primary flag is copied before that record is deleted. A replaced
			// primary device therefore stays primary under its new token.
			if(oldPrimaryDevice != null) {
				setUserDeviceDetails.setIsPrimary(oldPrimaryDevice.getIsPrimary());
				Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(oldDeviceToken) ).DELETE();
			}
			
			JSONObject deviceDetails = new JSONObject();
			// Written with POSTONPUT at the new token's permalink, with the
			// "exclude.mobile.auth.check" attribute set to "true".
			Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(deviceToken))
					.addAttribute("exclude.mobile.auth.check", "true")
   				    .POSTONPUT(setUserDeviceDetails.build());
			
			// The success code, message and localized message go on the shared REST
			// representation, not in the returned object.
			restURI.getRESTRepresentation()
			       .addCustomProperty("code", IAMStatusCode.StatusCode.DEVICE_CREATE_SUCCESS.getCode())
			       .setMessage(IAMStatusCode.StatusCode.DEVICE_CREATE_SUCCESS.getMessage())
			       .addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.DEVICE.CREATED"));
			return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(deviceDetails));
		} catch (Exception e) {
			// Any failure above, including a failed decode, lookup or write, ends here. Steps that
			// already ran, such as deleting the old record, are not undone.
			LOGGER.log(Level.WARNING, "Exception when adding user device : ", e);
			throw Util.getICRESTException(e);
		}
	}
	
	
	/**
	 * Fetches all the devices of user
	 */
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
		
		User user = IAMUtil.getCurrentUser();

		// The caller's device is used only to mark which listed entry is the current one, by
		// comparing device tokens.
		AccountsProto.Account.User.UserDevice currentDevice = (AccountsProto.Account.User.UserDevice) ThreadLocalObjects.getThreadLocal("CURRENT_USER_DEVICE");
		
		try {
			ArrayList<ResourceObject> arrayList = new ArrayList<ResourceObject>();
			
			// Loads every device record stored under this user's zaid and zuid.
			AccountsProto.Account.User.UserDevice[] devices = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid()).GETS();
			
			// A null or empty result is reported as RESOURCE_NOT_FOUND with DEVICE_NOT_EXISTS.
			// That exception then passes through the catch block like any other failure.
			if(devices != null && devices.length > 0) {
				
				for(AccountsProto.Account.User.UserDevice device : devices) {
					JSONObject deviceJson = new JSONObject();
					deviceJson.put("device_name", device.getDeviceName());
    				deviceJson.put("device_info", device.getDeviceInfo());
    				// is_current_device is added only for the match. Every other entry simply
    				// lacks the key.
    				if(currentDevice.getDeviceToken().equals(device.getDeviceToken())) {
    					deviceJson.put("is_current_device", true);
    				}
    				// The token is EAR-encrypted before it leaves the server. delete decrypts it
    				// with the same label, so clients must send back this exact form.
    				deviceJson.put("device_token", CryptoUtil.EAREncrypt("accounts.ear.secret.label",device.getDeviceToken(),false));
    				deviceJson.put("is_primary", device.getIsPrimary());
    				deviceJson.put("os_version", device.getDeviceOsVersion());
    				deviceJson.put("created_time", device.getCreatedTime());
    				deviceJson.put("app_version", device.getAppVersion());
    				deviceJson.put("app_id", device.getAppId());
    				deviceJson.put("apns_mode", device.getApnsMode());
    				// V1 devices keep their preference packed in setupMode. getV2MFAPreference
    				// unpacks it into index 0, the preference option, and index 1, the bio type.
    				if(UserDeviceUtil.isOneAuthV1(device)) {
    					int[] v2MFAPreference = UserDeviceUtil.getV2MFAPreference(device.getSetupMode());
    					deviceJson.put("is_v1", true);
    					deviceJson.put("pref_option", v2MFAPreference[0]);
    					deviceJson.put("bio_type",v2MFAPreference[1]);
    					// For V1 devices the mode comes from isVerified: a verified device reports
    					// mfa, an unverified one reports recovery.
    					deviceJson.put("mode",device.getIsVerified() 
    					                 ? AccountsInternalConst.DeviceAuthMode.mfa.getIntValue()
    						             : AccountsInternalConst.DeviceAuthMode.recovery.getIntValue());
    				}
    				else {
    					// Other devices report the bio type, preference option and mode stored on
    					// their record.
    					deviceJson.put("bio_type", device.getBioType());
    					deviceJson.put("pref_option", device.getPrefOption());
    					deviceJson.put("mode", device.getMode());
    				}
    				arrayList.add(new DefaultResourceObject(deviceJson));
				}
			}
			else {
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_NOT_FOUND)
				          .setCustomErrorCode(IAMStatusCode.StatusCode.DEVICE_NOT_EXISTS.getCode())
				          .setCustomErrorMessage(IAMStatusCode.StatusCode.DEVICE_NOT_EXISTS.getMessage())
				          .addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.DEVICE.NOT.EXISTS"));
			}
			return arrayList;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception when fetching user device : ", e);
			throw Util.getICRESTException(e);
		}
	}
	
	
	/**
	 * Updates the device for user
	 */
	@Override
	public WriteResourceObject update(ICRESTUri restURI, String identifier,ResourceObject resourceObject) throws ICRESTException {
		
		User user = IAMUtil.getCurrentUser();

		AccountsProto.Account.User.UserDevice currentDevice = (AccountsProto.Account.User.UserDevice) ThreadLocalObjects.getThreadLocal("CURRENT_USER_DEVICE");
		
		try {
			// device_name must be present and Base32-encoded, as in create, because it is decoded
			// with no check.
			String deviceOsVersion = (String) resourceObject.get("os_version");
			String newDeviceToken = (String) resourceObject.get("new_device_token");
			String device_info = (String) resourceObject.get("device_info");
			String deviceName = new String( CodecUtil.BASE32_DECODE( (String) resourceObject.get("device_name") ), "UTF-8" );
			String appVersion = (String) resourceObject.get("app_version");
			
			// The builder carries the new token and that token's permalink. The PUT below still
			// addresses the record by the current device's stored permalink.
			AccountsProto.Account.User.UserDevice.Builder userDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder()
																				.setDeviceTokenApl(AccountsUtil.computeAutoPermaLink(newDeviceToken))
																				.setDeviceToken(newDeviceToken)
																				.setDeviceOsVersion(deviceOsVersion)
																				.setDeviceInfo(device_info)
																				.setDeviceName(deviceName)
																				.setAppVersion(appVersion);
			
			// A V1 device is moved to the stored-field format. The preference option and bio type
			// are unpacked from setupMode, the mode is chosen from the existing isVerified value,
			// and isVerified and isLocked are then written as false.
			if(UserDeviceUtil.isOneAuthV1(currentDevice)) {
				int[] v2MFAPreference = UserDeviceUtil.getV2MFAPreference(currentDevice.getSetupMode());
				userDeviceBuilder.setPrefOption(v2MFAPreference[0]).setBioType(v2MFAPreference[1]).setIsVerified(false).setIsLocked(false);
				userDeviceBuilder.setMode(currentDevice.getIsVerified() 
										  ? AccountsInternalConst.DeviceAuthMode.mfa.getIntValue()
										  : AccountsInternalConst.DeviceAuthMode.recovery.getIntValue());
				// Only a primary device pushes its bio type into the user preference through
				// UserDeviceUtil.updateUserPreference.
				if(currentDevice.getIsPrimary()) {
					UserDeviceUtil.updateUserPreference(currentDevice,v2MFAPreference[1]);
				}
			}
			
			// Applies the builder's fields to the caller's own device record. Any identifier in
			// the URI is not used to choose the record.
			Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), currentDevice.getDeviceTokenApl()).PUT(userDeviceBuilder.build());
			
			restURI.getRESTRepresentation()
			       .addCustomProperty("code", IAMStatusCode.StatusCode.DEVICE_UPDATE_SUCCESS.getCode())
			       .setMessage(IAMStatusCode.StatusCode.DEVICE_UPDATE_SUCCESS.getMessage())
			       .addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.DEVICE.UPDATE"));
			return new WriteResourceObject(restURI);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception when updating user device info : ", e);
			throw Util.getICRESTException(e);
		}
	}
	
	
	/**
	 * Removes the user device
	 */
	public boolean delete(ICRESTUri restURI, String encryptedDeviceToken) throws ICRESTException {
		
		User user = IAMUtil.getCurrentUser();

		AccountsProto.Account.User.UserDevice currentDevice = (AccountsProto.Account.User.UserDevice) ThreadLocalObjects.getThreadLocal("CURRENT_USER_DEVICE");
		
		try {
			// The identifier is the encrypted token from fetchAll. It is decrypted in place, so
			// after this line the variable holds the plain token.
			encryptedDeviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedDeviceToken, false);
			AccountsProto.Account.User.UserDevice userDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(encryptedDeviceToken) )
    		                           															.GET();

			if(userDevice != null) {
				// Two cases are refused with NO_PERMISSION: a caller whose own device is in
				// recovery mode, and any request to delete the caller's own device.
				if(currentDevice.getMode() == AccountsInternalConst.DeviceAuthMode.recovery.getIntValue()
				   || userDevice.getDeviceToken().equals(currentDevice.getDeviceToken()) ) {
					throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION)
					          .setCustomErrorCode(IAMStatusCode.StatusCode.DEVICE_NOT_ALLOWED_TO_DELETE.getCode())
					          .setCustomErrorMessage(IAMStatusCode.StatusCode.DEVICE_NOT_ALLOWED_TO_DELETE.getMessage())
					          .addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.DEVICE.DELETE"));
				}
				// Removing the primary device needs a successor. The request parameter
				// "make_primary" carries that device's token, EAR-encrypted like the identifier.
				if(userDevice.getIsPrimary()) {
					String encryptedSecDeviceToken = IAMUtil.getCurrentRequest().getParameter("make_primary");
					String secDeviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encryptedSecDeviceToken, false);
					
					AccountsProto.Account.User.UserDevice secUserDevice = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(secDeviceToken)).GET();
					// The successor must exist and must not be a V1 device. Otherwise the request
					// fails with INVALID_DEVICE.
					if(secUserDevice != null && !UserDeviceUtil.isOneAuthV1(secUserDevice)) {
						int primaryModePref;
						int primaryBioType;
						int mode;
						// The outgoing primary's effective values are worked out the same way as
						// in fetchAll. For example, an unverified V1 device yields the recovery
						// mode and the two values unpacked from its setupMode.
						if(UserDeviceUtil.isOneAuthV1(userDevice)) {
							int[] primaryMFAPreference = UserDeviceUtil.getV2MFAPreference(userDevice.getSetupMode());
							primaryModePref = primaryMFAPreference[0];
							primaryBioType = primaryMFAPreference[1];
							mode = userDevice.getIsVerified() 
									  ? AccountsInternalConst.DeviceAuthMode.mfa.getIntValue()
									  : AccountsInternalConst.DeviceAuthMode.recovery.getIntValue();
						}
						else {
							primaryModePref = userDevice.getPrefOption();
							primaryBioType = userDevice.getBioType();
							mode = userDevice.getMode();
						}
						
						// The new primary device must use the same auth mode, preference and bio type
						if(mode == secUserDevice.getMode()
								&& primaryModePref == secUserDevice.getPrefOption()
								&& AccountsInternalConst.BioType.getBioType(primaryBioType).equals(AccountsInternalConst.BioType.getBioType(secUserDevice.getBioType()))) {
							
							// A message with only isPrimary set to true is built, so the PUT
							// changes just the successor's primary flag.
							AccountsProto.Account.User.UserDevice secDeviceBuilder = AccountsProto.Account.User.UserDevice.newBuilder()
	                                		                                            .setIsPrimary(true).build();
	
							Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(), AccountsUtil.computeAutoPermaLink(secDeviceToken))
								    .PUT(secDeviceBuilder);
							
							// The user preference takes the outgoing primary's bio type. After the
							// match check above, this is the same BioType the successor has.
							UserDeviceUtil.updateUserPreference(secUserDevice,primaryBioType);
						}
						else {
							// If the mode, preference option or BioType differ, nothing is changed
							// and the request fails with INVALID_MODE.
							throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
							          .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_MODE.getCode())
							          .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_MODE.getMessage())
							          .addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.AUTH.MODE.MISMATCH"));
						}
					}
				    else {
				    	throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
				    	          .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_DEVICE.getCode())
				    	          .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_DEVICE.getMessage())
				    	          .addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.DEVICE"));
				    }
				}
				// Runs only after any primary hand-over has succeeded, so the user is not left
				// without a primary device.
				UserDeviceUtil.deleteUserDevice(userDevice);
				// The representation gets the delete-success code and localized message.
				// setMessage is called twice, so the second message is the one that stays.
				restURI.getRESTRepresentation()
			           .addCustomProperty("code", IAMStatusCode.StatusCode.DEVICE_DELETE_SUCCESS.getCode())
			           .setMessage(IAMStatusCode.StatusCode.DEVICE_DELETE_SUCCESS.getMessage())
			           .setMessage(IAMStatusCode.StatusCode.MOBILE_DELETED_SUCCESS.getMessage())
			           .addCustomProperty("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.DEVICE.DELETED"));
			}
			else {
				// A token that matches no stored device is reported as INVALID_DEVICE.
				throw new ICRESTException(ICRESTErrorCode.INVALID_IDENTIFIER)
				          .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_DEVICE.getCode())
				          .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_DEVICE.getMessage())
				          .addCustomData("localized_message", I18NUtil.getMessage("IAM.ONEAUTH.ERROR.INVALID.DEVICE"));
			}
			// The method returns true only on a completed delete. Every other path throws.
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception when deleting user device : ", e);
			throw Util.getICRESTException(e);
		}
	}
	
}
