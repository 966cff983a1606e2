/*
 * Runs second-factor sign-in through one registered device, whose mode is held in pref: a TOTP
 * code, an approval push (push, touch or face) or a scanned QR code. generate checks the device
 * and makes sure the auth token carries a details record. It then sends the push or builds the QR
 * image, and registers a WMS session whose id is merged into those details. verify checks the
 * device again, then either the TOTP code or the signin status held in the token details, so push
 * and QR modes succeed only after that status reads 1.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.TFAUserDetails;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.PushUtil;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

public class OneAuthFactor extends AuthFactor {
	private static final Logger LOGGER = Logger.getLogger(OneAuthFactor.class.getName());

	private AccountsProto.Account.User.UserDevice device = null;

	/**
	 * The mode this sign-in attempt uses; validateDevice rejects it unless it matches the device's
	 * setup mode.
	 */
	private AccountsConstants.MFAPreference pref = null;

	public OneAuthFactor(AccountsProto.Account.User.UserDevice device, User user, HttpServletRequest request) {
		this(null, device, AccountsConstants.MFAPreference.valueOfInt(device.getSetupMode()), user, request);
	}

	public OneAuthFactor(ResourceObject resourceObject, AccountsProto.Account.User.UserDevice device, AccountsConstants.MFAPreference devicePref, User user, HttpServletRequest request) {
		super(resourceObject, user, request);
		this.device = device;
		// With no preference given, the device's setup mode is used. Note that the short
		// constructor passes the device's setup mode.
		pref = devicePref == null ? AccountsConstants.MFAPreference.valueOfInt(device.getSetupMode()):devicePref;
	}

	/**
	 * Checks run in order and the first hit wins: a locked device, then a mode other than the
	 * device's setup mode, then a refresh token whose active flag is 2. A failed refresh token
	 * lookup is only logged, so the device still counts as valid. A device with no refresh token
	 * skips that check.
	 */
	IAMStatusCode.StatusCode validateDevice() {
		if(device.getIsLocked()) {
			return IAMStatusCode.StatusCode.RESTRICT_SIGNIN_ENABLED;
		}
		if(AccountsConstants.MFAPreference.valueOfInt(device.getSetupMode()) != pref) {
			return IAMStatusCode.StatusCode.INVALID_DEVICE;
		} 
		if(IAMUtil.isValid(device.getRefreshToken()))
		{
			try {
				OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthRefreshToken refreshToken = Util.oAuthInternalAPI.getRefreshToken(device.getRefreshToken(), true);
				if(refreshToken!=null && refreshToken.getIsActive() == 2){
					return IAMStatusCode.StatusCode.DEVICE_REFRESHTOKEN_INACTIVE;
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while checking refreshtoken status for OneAuthDevice", e);
			}
		}
		return null; // null indicates valid device
	}

	/**
	 * Only an inactive refresh token is raised, as OA114; a locked or mismatched device yields
	 * null. TOTP mode, and a push that PushUtil reports as not sent, also end in null, since only
	 * the push and QR branches build a result.
	 */
	private JSONObject generate(AccountsInternalConst.AuthType type, AccountsProto.Account.User.AuthToken authToken) throws IAMException {
		IAMStatusCode.StatusCode code = validateDevice();
		if(code != null) {
			if(code == IAMStatusCode.StatusCode.DEVICE_REFRESHTOKEN_INACTIVE) {
				throw new IAMException(IAMException.IAMErrorCode.OA114);
			}
			return null;
		}
		try {
			String details; 
			// Seeds a details record with signin status 0 when the token has none, so verify reads
			// pending until that status becomes 1.
			if(!authToken.hasAuthTokenDetails()) {
				TFAUserDetails tud = new TFAUserDetails(getUser().getZUID(), getUser().getUserPreference().getTFAPrefOption(), null, null);
				tud.setSigninStatus(0);
				RestProtoUtil.POST(Accounts.getAuthTokenDetailsURI(authToken.getParent().getZaid(), authToken.getParent().getZuid(), authToken.getToken()), 
						AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(tud.toJsonString()).build());
		
				details = tud.toJsonString();
			} else {
				details = authToken.getAuthTokenDetails().getDetails();
			}
			
			if(pref == AccountsConstants.MFAPreference.ONEAUTH_PUSH_NOTIF || pref == AccountsConstants.MFAPreference.ONEAUTH_TOUCH_ID || pref == AccountsConstants.MFAPreference.ONEAUTH_FACE_ID) {
				// Only a push that PushUtil reports as sent produces a response; otherwise control
				// leaves the try and reaches the final null.
				if(PushUtil.pushNotificationForAuth(getRequest(),device,authToken.getTokenId(), AccountsInternalConst.AuthType.primary,null, getUser(), pref, AccountsInternalConst.DevicePrefOption.push)) {
					JSONObject data = new JSONObject();
					data.put("WmsId", createWMSSession(authToken,details));
					data.put("token", CryptoUtil.EAREncrypt("accounts.ear.secret.label", authToken.getToken(), true));
					return data;
				}
			} else if(pref == AccountsConstants.MFAPreference.ONEAUTH_SCAN_QR) {
				// The QR text holds the token id and this server's URL: a token id of 42 gives
				// code=42&url= followed by the URL from Util.getServerUrl.
				String qrCode= "code="+ String.valueOf(authToken.getTokenId()) +"&url="+Util.getServerUrl(getRequest());
				BufferedImage bufferedImage = com.zoho.iam2.rest.CSPersistenceAPIImpl.getQrForCode(qrCode);
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        // The image is encoded as JPEG in memory and returned in img as base64 text inside
		        // a data URI.
		        ImageIO.write(bufferedImage, "jpg", baos);
		        baos.flush();
		        byte[] imageInByteArray = baos.toByteArray();
		        baos.close();
		        String b64image = DatatypeConverter.printBase64Binary(imageInByteArray);
				JSONObject data = new JSONObject();
				data.put("WmsId", createWMSSession(authToken,details));
				data.put("img", "data:image/jpg;base64,"+b64image);
				data.put("token", CryptoUtil.EAREncrypt("accounts.ear.secret.label", authToken.getToken(), true));
				// When IAM_CID names an OAuth client of type SSO_MOBILEAPP, the response stops
				// here. Any other caller, including one with a missing or unknown client id, also
				// gets temptokenid.
				String clientID = getRequest().getParameter("IAM_CID");
				if(IAMUtil.isValid(clientID)) {
					OAuthResourceProto.OAuthAppGroup.OAuthClient oauthClient = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientID), clientID, false);
					if(oauthClient != null && oauthClient.getClientType() == AccountsInternalConst.OAuthConstants.OAuthClientType.SSO_MOBILEAPP.getType()) {
						return data;
					}
				}
				data.put("temptokenid", authToken.getTokenId());
				return data;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception while verifying device push", ex);
			if(ex instanceof IAMException) {
				throw ((IAMException)ex);
			} else {
				throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
			}
		}
		return null;
	}
	/**
	 * Registers an anonymous user keyed by the token and returns the id stored under that token.
	 * Any failure returns null, and org.json then leaves WmsId out of the response.
	 */
	private String createWMSSession(AccountsProto.Account.User.AuthToken authToken,String details) {
		try {
			Hashtable annonUser = AccountsSetup.getInstance().createAnnonUser(authToken.getToken());
			if(annonUser == null) {
				return null;
			}
			String WmsId = annonUser.get(authToken.getToken()).toString();
			if(WmsId != null) {
				TFAUserDetails tud = new TFAUserDetails(getUser().getZUID(), pref.dbValue(), null, null);
				tud.setWMSId(WmsId);
				JSONObject json = new JSONObject(tud.toJsonString());
				JSONObject existingDetails = new JSONObject(details); 
				// The merge starts from a copy of the fresh details (WMS id and this mode's db
				// value), then copies every stored key over it. Values already in the token
				// details win on any clash.
				JSONObject merged = new JSONObject(json, JSONObject.getNames(json));
			    for(String key : JSONObject.getNames(existingDetails)) {
			    	merged.put(key, existingDetails.get(key));
			    }
				// PUT replaces the token's details with the merged JSON; generate has already
				// POSTed a details record when the token had none.
				RestProtoUtil.PUT(Accounts.getAuthTokenDetailsURI(authToken.getParent().getZaid(), authToken.getParent().getZuid(), authToken.getToken()), 
						AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(merged.toString()).build());
				return WmsId;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured while generating wms id annonuser register",e);
		}
		return null;
	}
	@Override
	public JSONObject generateForSecondaryAuthentication(AccountsProto.Account.User.AuthToken authToken) throws IAMException {
		return generate(AccountsInternalConst.AuthType.mfa, authToken);
	}

	/**
	 * TOTP mode checks the code field against the user's oneauth TOTP. Approval and QR modes
	 * succeed once the token details show signin status 1 and report DEVICE_PUSH_PENDING before
	 * that. Those modes fall through to default when the token or its details are absent, and
	 * that, like a null pref, ends in INVALID_INPUT.
	 */
	private IAMStatusCode.StatusCode verify(AccountsInternalConst.AuthType type, AccountsProto.Account.User.AuthToken authToken) throws IAMException {
		IAMStatusCode.StatusCode code = validateDevice();
		if(code != null) {
			return code;
		}
		if(pref != null) {
			try {
				switch (pref) {
				case ONEAUTH_TOTP:
					String c = String.valueOf((Object) getResourceObject().get("code"));
					if(CSPersistenceAPIImpl.verifyTOTP(getUser(), c, AccountsInternalConst.TotpType.oneauth)) {
						return null;
					}
					return IAMStatusCode.StatusCode.INVALID_VERIFICATION_CODE;
				case ONEAUTH_PUSH_NOTIF:
				case ONEAUTH_SCAN_QR:
				case ONEAUTH_TOUCH_ID:
				case ONEAUTH_FACE_ID:
						if(authToken != null && authToken.hasAuthTokenDetails() && authToken.getAuthTokenDetails().getDetails() != null) {
							// Rebuilt from the stored details JSON, which generate seeded and
							// createWMSSession updated.
							TFAUserDetails userDetails = new TFAUserDetails(authToken.getAuthTokenDetails().getDetails().toString(), authToken.getToken());
							if(userDetails.getSigninStatus() == 1) {
								return null;
							}
							return IAMStatusCode.StatusCode.DEVICE_PUSH_PENDING;
						}
				default:
					break;
				}
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Exception while verifying device push", ex);
				if(ex instanceof IAMException) {
					throw ((IAMException)ex);
				} else {
					throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
				}
			}
		} 
		return IAMStatusCode.StatusCode.INVALID_INPUT;
	}

	@Override
	public IAMStatusCode.StatusCode verifySecondaryAuthentication(AccountsProto.Account.User.AuthToken authToken) throws IAMException {
		return verify(AccountsInternalConst.AuthType.mfa, authToken);
	}

	@Override
	public JSONObject toJson() {
		JSONObject deviceJson = new JSONObject();
		String eDeviceToken = null;
		try {
			// If encryption fails, device_id is left out, but the rest of the object is still
			// built.
			eDeviceToken = CryptoUtil.EAREncrypt("accounts.ear.secret.label", device.getDeviceToken(), true);
			deviceJson.put("device_id", eDeviceToken);
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception while enncrypting device token : ", ex);
		}
		deviceJson.put("device_name", device.getDeviceName());
		// A blank app version is reported as 1.0.
		deviceJson.put("app_version",  !IAMUtil.isValid(device.getAppVersion()) ? "1.0" : device.getAppVersion());
		deviceJson.put("is_primary", device.getIsPrimary());
		// This local pref is read from the device, not from the field, and a setup mode of 0 is
		// shown as ONEAUTH_TOUCH_ID. The same mode is then output three ways: display name, enum
		// name and db value.
		AccountsConstants.MFAPreference pref = device.getSetupMode() != 0 ? AccountsConstants.MFAPreference.valueOfInt(device.getSetupMode()) : AccountsConstants.MFAPreference.ONEAUTH_TOUCH_ID ;
		deviceJson.put("preference_name", pref.getDisplayName());
		deviceJson.put("prefer_option", pref.name());
		deviceJson.put("pref_option", pref.dbValue());
		return deviceJson;
	}

	@Override
	public AccountsConstants.MFAPreference getMFASigninMode() {
		// Read from the device's setup mode rather than pref; validateDevice keeps the two equal
		// for any attempt that passes.
		return AccountsConstants.MFAPreference.valueOfInt(device.getSetupMode());
	}
	
	
	
	
}
