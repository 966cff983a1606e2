/*
 * Implements a sign-in factor backed by a registered user device, in one of three modes: push
 * approval, QR scan or TOTP code. The generate methods pick an AuthType and delegate to the
 * private generate. For push and scan-QR, generate stores a pending device_auth block
 * (signin_status, device token, device name) in the temp token's details and then sends a push or
 * renders a QR image. For TOTP it only notifies the primary device. The verify methods read that
 * same block back to see the device's answer, or check a submitted TOTP code. The request
 * attribute mdigest serves as the device token on both paths.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.TokenType;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.OAuthResourceProto.OAuthAppGroup.OAuthClient;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.IAMStatusCode.StatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst.AuthType;
import com.zoho.accounts.internal.util.AccountsInternalConst.BioType;
import com.zoho.accounts.internal.util.AccountsInternalConst.DeviceAuthMode;
import com.zoho.accounts.internal.util.AccountsInternalConst.DevicePrefOption;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthConstants.OAuthClientType;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.PushUtil;
import com.zoho.accounts.internal.util.UserDeviceUtil;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.util.ThreadLocalObjects;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

public class DeviceAuthFactor extends AuthFactor
{
    private static final Logger LOGGER = Logger.getLogger(DeviceAuthFactor.class.getName());
    
    /**
     * The device this factor authenticates against; its stored preference is the default mode and
     * its secret backs TOTP checks.
     */
    private UserDevice device = null;
    /**
     * Fixed at construction and decides which branch generate and verify take.
     */
    private DevicePrefOption pref = null;
    /**
     * Stays null unless setParam is called, and is forwarded unchanged to every push this factor
     * sends.
     */
    private Map<String, String> params = null;

    /**
     * Leaves the resource object null, so a TOTP verification, which reads "code" from it, needs
     * the other constructor.
     */
    public DeviceAuthFactor(UserDevice device, User user , HttpServletRequest request)
    {
    	this(null,device,null,user,request);
    }
    
    public DeviceAuthFactor(ResourceObject resourceObject,UserDevice device, DevicePrefOption pref, User user , HttpServletRequest request)
    {
        super(resourceObject, user, request);
        this.device = device;
        // An explicit pref overrides the device's stored preference; when it is null, the stored
        // int is mapped through DevicePrefOption.valueOf.
        this.pref = pref==null ?  DevicePrefOption.valueOf(device.getPrefOption()):pref;
    }

    /**
     * Returns INVALID_DEVICE when the app version is missing or exactly "1.0", when the mode fails
     * IAMUtil.isValid, or when the mode is recovery. Null means the device is usable; for example,
     * version "2.1" with a non-recovery mode passes.
     */
    StatusCode validateDevice()
    {
        if((!IAMUtil.isValid(this.device.getAppVersion())
                || "1.0".equals(this.device.getAppVersion()))
                || !(IAMUtil.isValid(this.device.getMode())
                        && DeviceAuthMode.recovery.getIntValue() != this.device.getMode()))
        {
            return StatusCode.INVALID_DEVICE;
        }
        return null;
    }

    private JSONObject generate(AuthType type, AuthToken authToken) throws IAMException
    {
        // Extension flows skip the device check. For other flows an unusable device gives a null
        // payload here, whereas verify returns the status code.
        StatusCode code = AuthType.extension == type ? null : this.validateDevice();
        if (code != null)
            return null;
        try
        {
			// TOTP mode writes no token state: it only pushes to the primary device and returns
			// the encrypted token, if one exists, for the client to send back.
			if(this.pref == DevicePrefOption.totp) {
				SendPushToPrimaryDevice(type);
				
				JSONObject data = new JSONObject();
				if(authToken != null) {
					data.put("token", CryptoUtil.EAREncrypt("accounts.ear.secret.label",authToken.getToken(),true));
				}
				
				return data;
			}
			else {
				JSONObject deviceJSON = null;
	            String wmsId = null;
	            JSONObject authTokenDetails = new JSONObject();
	            // String.valueOf turns a missing mdigest attribute into the text "null", which is
	            // then stored and compared like any other token.
	            String eDeviceToken = String.valueOf(getRequest().getAttribute("mdigest"));
	            String details = null;
	            
	            // Earlier device_auth state and the WmsId are reused from the token's stored
	            // details; the assignment inside the condition captures the details string for
	            // parsing.
	            if(authToken != null && authToken.hasAuthTokenDetails() && ( details = authToken.getAuthTokenDetails().getDetails()) != null){
	                authTokenDetails = new JSONObject(details);
	                if(authTokenDetails.has("device_auth")) {
	                    deviceJSON = authTokenDetails.optJSONObject("device_auth");
	                    wmsId = authTokenDetails.optString("WmsId");
	                }
	            }
	            
	            // State is reset to pending when there is none, when a previous attempt already
	            // finished, or, in push mode, when the request's device token differs from the
	            // recorded one. For example, a stored signin_status of 2 is replaced by a fresh
	            // block with status 0. Otherwise the pending block is kept and nothing is
	            // rewritten.
	            if(deviceJSON == null || deviceJSON.optInt("signin_status")!=0 || (this.pref == DevicePrefOption.push && !(eDeviceToken.equals(deviceJSON.optString("device_token")))))
	            {
	                deviceJSON = new JSONObject();
	                deviceJSON.put("signin_status", 0); 
	                deviceJSON.put("device_token", eDeviceToken);
	                deviceJSON.put("device_name", device.getDeviceName());
	                authTokenDetails.put("device_auth",deviceJSON);
	                
	                // A primary sign-in that resumed no token starts a fresh temp token holding
	                // the new details; for mfa and extension the caller supplies the token.
	                if(authToken == null && type == AuthType.primary)
	                {
	                    String token = CSPersistenceAPIImpl.generateTempToken(getRequest(), getUser(), authTokenDetails.toString(), true, Util.getTempTokenValidity(),TokenType.primary.name());
	                    authToken = CSPersistenceAPIImpl.getTokenForTempToken(token, device, TokenType.primary);
	                }
	                
	                // A WmsId is obtained once per token by creating an anonymous user keyed by
	                // the token string, and it is saved in the details so later calls reuse it.
	                if(wmsId == null) {
	                    Hashtable annonUser = AccountsSetup.getInstance().createAnnonUser(authToken.getToken());
	                    if(annonUser != null) {	                   
	                        wmsId = annonUser.get(authToken.getToken()).toString();
	                        authTokenDetails.put("WmsId",wmsId);
	                    }
	                }
	                // These persisted details are what verify later reads to learn whether the
	                // device approved.
	                CSPersistenceAPIImpl.updateTempTokenDetails(getUser(), authToken.getToken(),authTokenDetails.toString());
	            }
	            
	            if (this.pref == DevicePrefOption.push)
	            {
	            	// Only a successful push yields the payload with WmsId and the encrypted
	            	// token; a failed push returns null.
	            	if( PushUtil.pushNotificationForAuth(getRequest(), device, authToken.getTokenId(), type, params, getUser(), getMFASigninMode(),DevicePrefOption.push)) {
		                JSONObject data = new JSONObject();
		                data.put("WmsId", wmsId);
		                data.put("token", CryptoUtil.EAREncrypt("accounts.ear.secret.label",authToken.getToken(),true));
		              
		                return data;
	            	}
	            	else {
	            		return null;
	            	}
	            }
	            else if (this.pref == DevicePrefOption.scanqr)
	            {
	                // The QR content joins the temp token id, server URL and zuid as a query-style
	                // string; the image is encoded as JPEG and returned inline as a base64 data
	                // URL.
	                String qrCode = "code=" + authToken.getTokenId() + "&url=" + Util.getServerUrl( getRequest() )+ "&zuid=" + getUser().getZuid();
	                BufferedImage bufferedImage = CSPersistenceAPIImpl.getQrForCode(qrCode);
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                ImageIO.write(bufferedImage, "jpg", baos);
	                baos.flush();
	                byte[] imageInByteArray = baos.toByteArray();
	                baos.close();
	                String b64image = DatatypeConverter.printBase64Binary(imageInByteArray);
	                
	                JSONObject data = new JSONObject();
	                data.put("WmsId", wmsId);
	                data.put("img", "data:image/jpg;base64,"+b64image);
	                data.put("token", CryptoUtil.EAREncrypt("accounts.ear.secret.label",authToken.getToken(),true));
	                
	                // For an OAuth client of the SSO mobile app type, the payload is returned
	                // without temptokenid and no push is sent.
	                String clientID = getRequest().getParameter("IAM_CID");
					if(IAMUtil.isValid(clientID)) 
					{
						String groupID = OAuth2Util.getOAuthGroupForClientID(clientID);
						OAuthClient oauthClient = Util.oAuthInternalAPI.getOAuthClient(groupID, clientID, false);	
						if(oauthClient != null && oauthClient.getClientType() == OAuthClientType.SSO_MOBILEAPP.getType()) {
							return data;
						}
					}
					
	                data.put("temptokenid", authToken.getTokenId());
	                
	                // Non-mobile user agents also trigger a push to the primary device alongside
	                // the QR code.
	                if(!Util.isMobileUserAgent(getRequest()))
	                 		SendPushToPrimaryDevice(type);
	                
	                return data;
	            }
			}
        }
        catch (Exception ex)
        {
        	LOGGER.log(Level.WARNING,"Exception while generating device push", ex);
			// IAMExceptions pass through unchanged; any other failure, such as JSON or image
			// errors, is wrapped as Z101.
			if (ex instanceof IAMException)
				throw (IAMException) ex;
			throw new IAMException(IAMErrorCode.Z101, ex);
        }
        // Reached when pref is none of totp, push or scanqr.
        return null;
    }

	@Override
    public JSONObject generateForPrimaryAuthentication() throws IAMException
    {
        try
        {
            AuthToken authToken = null;
            AuthHeader authHeader;
            // When a Z-Authorization header is present, its auth token is the encrypted temp token
            // that an earlier generate call returned. Decrypting it resumes that attempt instead
            // of creating a new token.
            if (IAMUtil.isValid(getRequest().getHeader("Z-Authorization")) && (authHeader = AuthHeaderManager.initFromAuthorizationHeaderForAPI(getRequest())) !=null)
            {
                String token = CryptoUtil.EARDecrypt("accounts.ear.secret.label", authHeader.getAuthtoken(), true);
                authToken = CSPersistenceAPIImpl.getTokenForTempToken(token, device, TokenType.primary);
            }
            return this.generate(AuthType.primary,authToken);
        }
		catch (Exception ex)
        {
			if (ex instanceof IAMException)
				throw (IAMException) ex;
			throw new IAMException(IAMErrorCode.Z101, ex);
        }
    }

    @Override
	public JSONObject generateForSecondaryAuthentication(AuthToken authToken) throws IAMException 
	{
		return this.generate(AuthType.mfa,authToken);
	}
    
	public JSONObject generateForExtensionAuthentication(AuthToken authToken) throws IAMException 
	{
		return this.generate(AuthType.extension,authToken);
	}
	
    @Override
    public StatusCode verifyPrimaryAuthentication() throws IAMException
    {
        // Reads the temp token from the thread-local slot "token"; if that slot is null, push and
        // scan-QR end in INVALID_INPUT.
        return this.verify(AuthType.primary,(AuthToken) ThreadLocalObjects.getThreadLocal("token"));
    }

	/**
	 * Returns null on success and a status code otherwise.
	 */
	private StatusCode verify(AuthType type, AuthToken authToken) throws IAMException 
	{
        // Unlike generate, a failed device check reaches the caller as INVALID_DEVICE.
        StatusCode code = AuthType.extension == type ? null : this.validateDevice();
        if (code != null)
            return code;
        if (pref != null)
		{
			try 
			{
				String eDeviceToken;
				switch (pref) {
				case push:
				case scanqr:
					// Reads the device_auth block written by generate. A token without details, or
					// details lacking device_auth or signin_status, breaks out to INVALID_INPUT.
					if (authToken != null && authToken.hasAuthTokenDetails()
							&& authToken.getAuthTokenDetails().getDetails() != null) {
						JSONObject json = new JSONObject(authToken.getAuthTokenDetails().getDetails());
						eDeviceToken = String.valueOf(getRequest().getAttribute("mdigest"));
	
						if (json.has("device_auth")) {
							JSONObject data = json.optJSONObject("device_auth");
							// signin_status: 0 pending, 1 approved, 2 rejected
							if (data.has("signin_status")) {
								if (data.getInt("signin_status") == 1) {
									// An approval recorded with push as its mode counts only when
									// the request's mdigest matches the stored device token.
									if (DevicePrefOption.valueOf(data.optInt("mode_pref")) == DevicePrefOption.push
											&& !(eDeviceToken.equals(data.optString("device_token")))) {
										return StatusCode.INVALID_INPUT;
									}
	
									// Primary and extension flows delete the temp token once it is
									// approved, and extension also exposes the approved totp_code
									// as the request attribute "totp". MFA leaves the token in
									// place.
									if (AuthType.primary == type || AuthType.extension == type) {
										CSPersistenceAPIImpl.deleteTempToken(authToken.getToken());
										if (AuthType.extension == type)
											getRequest().setAttribute("totp", data.optString("totp_code"));
									}
									return null;
								} else if (data.getInt("signin_status") == 2)
									return StatusCode.DEVICE_PUSH_REJECTED;
								else
									return StatusCode.DEVICE_PUSH_PENDING;
							}
						}
					}
					break;
				case totp:
					// Checks the submitted code against this device's decrypted secret, using the
					// configured HMAC algorithm, time period and code length.
					String c = String.valueOf(getResourceObject().get("code"));
					eDeviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", device.getSecretKey(), false);
					String hMacAlgo = (String) AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
					int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
					int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
	
					boolean isValidated = ProtoUtil.validateTOTPCode(device.getParent().getZuid(), c,
							eDeviceToken, hMacAlgo, timePeriod, codeSize);
					// On a miss, each of the user's other MFA devices (this one skipped by a
					// case-insensitive device-token match) is tried until one accepts, so a code
					// from any registered device passes.
					if (!isValidated) {
						UserDevice[] userDevices = UserDeviceUtil.getMFAUserDevice(getUser());
						for (UserDevice userDevice : userDevices) {
							if (!userDevice.getDeviceToken().equalsIgnoreCase(device.getDeviceToken())) {
								eDeviceToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label",
										userDevice.getSecretKey(), false);
								isValidated = ProtoUtil.validateTOTPCode(userDevice.getParent().getZuid(), c,
										eDeviceToken, hMacAlgo, timePeriod, codeSize);
								if (isValidated) {
									break;
								}
							}
						}
					}
	
					if (!isValidated)
						return StatusCode.INVALID_VERIFICATION_CODE;
					return null;
				}
			} 
			catch (Exception ex)
	 	    {
		 		LOGGER.log(Level.WARNING,"Exception while verifying device push",ex);
		 		if(ex instanceof IAMException)
		 			throw (IAMException) ex;
		 		throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
	 	    }
			
		}
		// Reached when push or scan-QR found no usable state, or when pref is another option.
		return StatusCode.INVALID_INPUT;
	}

    @Override
    public StatusCode verifySecondaryAuthentication(AuthToken authToken) throws IAMException 
	{
		return this.verify(AuthType.mfa,authToken);
	}
    
	public StatusCode verifyExtensionAuthentication(AuthToken authToken) throws IAMException 
	{
		return this.verify(AuthType.extension,authToken);
	}
    
    /**
     * The device token is encrypted into device_id, and that key is left out if encryption fails
     * while the other fields are still filled. prefer_option reflects the device's stored
     * preference even when this factor was built with a different pref.
     */
    @Override
    public JSONObject toJson() 
    {
        JSONObject jsonObject = new JSONObject();
        String eDeviceToken = null;
        try {
            eDeviceToken = CryptoUtil.EAREncrypt("accounts.ear.secret.label", this.device.getDeviceToken(), true);
            jsonObject.put("device_id", eDeviceToken);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while enncrypting device token : ", ex);
        }
        jsonObject.put("device_name", this.device.getDeviceName());
        jsonObject.put("device_type", this.device.getDeviceType());
        jsonObject.put("app_version", this.device.getAppVersion());
        jsonObject.put("is_primary", this.device.getIsPrimary());
        DevicePrefOption pref = DevicePrefOption.valueOf(this.device.getPrefOption());
        jsonObject.put("prefer_option", pref.name());
        jsonObject.put("pref_option",this.getMFASigninMode().dbValue());
        jsonObject.put("bio_type", BioType.getBioType(this.device.getBioType()));
        return jsonObject;
    }

	/**
	 * Must be called before generate for the parameters to reach the pushes.
	 */
	public void setParam( Map<String, String> params )
	{
		this.params = params;
	}
	
	@Override
	public AccountsConstants.SignInPrimaryModes getPrimarySigninMode()
	{ 
		return AccountsConstants.SignInPrimaryModes.DEVICE;
	}
	
	@Override
	public AccountsConstants.MFAPreference getMFASigninMode()
	{ 
		// Biometric-capable devices report the biometric preference and others the app preference;
		// the value is also sent with each push.
		return BioType.isBio(device.getBioType()) ? AccountsConstants.MFAPreference.MYZOHO_BIOMETRIC:  AccountsConstants.MFAPreference.MYZOHO_APP;
	}
	
	/**
	 * Targets the user's primary device, looking it up by the IS_PRIMARY criterion when this
	 * device is not primary, and passes -1 instead of a token id. Failures are logged and
	 * swallowed, so generate carries on.
	 */
	private void SendPushToPrimaryDevice( AuthType type )
	{
			try {
	 			UserDevice primaryDevice = device;
	 			if(!primaryDevice.getIsPrimary())
	 				primaryDevice = (UserDevice) RestProtoUtil.GET(Accounts.getUserDeviceURI(getUser().getZaid(), getUser().getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY,true)).build());
	 		 	PushUtil.pushNotificationForAuth(getRequest(), primaryDevice, -1L, type, params, getUser(), getMFASigninMode(),pref);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Error Occured on sending push notification",e);
			}
	}
	
}
