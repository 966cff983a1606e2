/*
 * Collects the sign-in factors a user has for one authentication step and renders them as JSON for
 * the client. Callers create one instance per user, request and step. They call the add methods
 * for each factor found, may record enforced mode codes, and then call toJsonString. That method
 * walks the factor map in insertion order and serializes each entry. It then appends the recovery
 * modes and orders the allowed_modes list by each mode's order preference, with the default
 * preference moved to the front. The add methods only fill maps, and nothing is read until the
 * JSON methods run.
 */
package com.zoho.accounts.internal.signin;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.AuthModes;
import com.zoho.accounts.AccountsConstants.MFAPreference;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.JWTConfiguration;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.Saml;
import com.zoho.accounts.AccountsProto.Account.User.OpenId;
import com.zoho.accounts.AccountsProto.Account.User.Password;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AccountsProto.Account.User.UserSecretKey;
import com.zoho.accounts.AccountsProto.Account.User.YubikeyRegistrationData;
import com.zoho.accounts.internal.signin.factors.DeviceAuthFactor;
import com.zoho.accounts.internal.signin.factors.FederatedAuthFactor;
import com.zoho.accounts.internal.signin.factors.JWTAuthFactor;
import com.zoho.accounts.internal.signin.factors.MobileAuthFactor;
import com.zoho.accounts.internal.signin.factors.OneAuthFactor;
import com.zoho.accounts.internal.signin.factors.PasswordAuthFactor;
import com.zoho.accounts.internal.signin.factors.SamlAuthFactor;
import com.zoho.accounts.internal.signin.factors.YubikeyAuthFactor;
import com.zoho.accounts.internal.util.AccountsInternalConst.AuthType;
import com.zoho.accounts.internal.util.AccountsInternalConst.SigninPreference;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthModesManager {
	
	
	private static final Logger LOGGER=Logger.getLogger(AuthModesManager.class.getName());  

	private User user = null;
	private  AuthType type =AuthType.primary ;
	/**
	 * -1 means there is no default preference. Any other value is decoded in orderPreference as a
	 * SigninPreference when type is primary, and as an MFAPreference otherwise.
	 */
	int defaultPref=-1;
	HttpServletRequest request=null;
	
	/**
	 * Maps each mode to its data. This is a single factor, an array for modes that can have
	 * several entries, the raw secret key for totp, or null for exo. A later add for the same mode
	 * replaces the earlier value.
	 */
	private LinkedHashMap<AuthModes,Object> modes=new LinkedHashMap<AuthModes,Object>(10);
	
	/**
	 * Recovery modes carry no data, so only their keys are used. They are reported only when at
	 * least one regular mode serializes.
	 */
	private LinkedHashMap<AuthModes,Object> recoveryModes=new LinkedHashMap<AuthModes,Object>(2);
	/**
	 * Integer mode codes, kept free of duplicates by addEnforcedModes and held in first-added
	 * order.
	 */
	private List<Integer> enforcedModes=new ArrayList<Integer>();
	private List<Integer> enforcedRecoveryModes=new ArrayList<Integer>();
	
	public AuthModesManager(User user,AuthType type,int defaultPref,HttpServletRequest request) {
		this.user=user;
		this.type=type;
		this.defaultPref=defaultPref;
		this.request=request;
	}
	
	
	public void addSAML(Saml saml)
	{
		if(saml!=null)
		{
			modes.put(AuthModes.saml,new SamlAuthFactor(saml,user,request));
		}
	}
	
	public void addJWT(JWTConfiguration jwt)
	{
		if(jwt!=null)
		{
			modes.put(AuthModes.jwt,new JWTAuthFactor(jwt,user,request));
		}
	}
	
	public void addPassword(Password pwd)
	{
		if(pwd!=null)
		{
			modes.put(AuthModes.password,new PasswordAuthFactor(pwd,user,request));
		}
	}
	
	public void addMZADevices(UserDevice[] devices)
	{
		if(devices!=null)
		{
			DeviceAuthFactor[] deviceObj=new DeviceAuthFactor[devices.length];
			int i=0;
			for(UserDevice device:devices)
			{
				// The array keeps input order, except that a primary device is moved to slot 0 and
				// the entry it displaces takes the primary's slot. For example, devices A, B, P
				// with P primary give A, then A B, then P B A. If several devices are primary, the
				// last one ends up first.
				if(device.getIsPrimary())
				{
					deviceObj[i++]=deviceObj[0];
					deviceObj[0]=new DeviceAuthFactor(device,user,request);
				}
				else
				{
					deviceObj[i++]=new DeviceAuthFactor(device,user,request);
				}
			}
			modes.put(AuthModes.mzadevice,deviceObj);
		}
	}
	
	
	public void addPassPharse()
	{
		recoveryModes.put(AuthModes.passphrase,null);
		
	}
	/**
	 * Uses the same primary-first ordering as addMZADevices, stored under oadevice.
	 */
	public void addOADevices(UserDevice[] devices)
	{
		if(devices!=null)
		{
			OneAuthFactor[] deviceObj=new OneAuthFactor[devices.length];
			int i=0;
			for(UserDevice device:devices)
			{
				if(device.getIsPrimary())
				{
					deviceObj[i++]=deviceObj[0];
					deviceObj[0]=new OneAuthFactor(device,user,request);
				}
				else
				{
					deviceObj[i++]=new OneAuthFactor(device,user,request);
				}
			}
			modes.put(AuthModes.oadevice,deviceObj);
		}
	}
	
	/**
	 * The key itself is stored rather than a factor object, so toJsonString emits an empty object
	 * for totp.
	 */
	public void addTOTP(UserSecretKey sk)
	{
		if(sk!=null)
		{
			modes.put(AuthModes.totp,sk);
		}
	}
	
	/**
	 * Uses the same primary-first ordering as addMZADevices, stored under otp.
	 */
	public void addMobile(UserMobile[] mobiles)
	{
		if(mobiles!=null)
		{
			MobileAuthFactor[] mobileObj=new MobileAuthFactor[mobiles.length];
			int i=0;
			for(UserMobile mobile:mobiles)
			{
				if(mobile.getIsPrimary())
				{
					mobileObj[i++]=mobileObj[0];
					mobileObj[0]=new MobileAuthFactor(mobile,user,request);
				}
				else
				{
					mobileObj[i++]=new MobileAuthFactor(mobile,user,request);
				}
			}
			modes.put(AuthModes.otp,mobileObj);
		}
	}
	
	/**
	 * Federated entries keep their input order, with no primary reordering.
	 */
	public void addFederated(OpenId[] ops)
	{
		if(ops!=null)
		{
			FederatedAuthFactor[] fedObj=new FederatedAuthFactor[ops.length];
			int i=0;
			for(OpenId op:ops)
			{
				fedObj[i++]=new FederatedAuthFactor(op,user,request);
			}
			modes.put(AuthModes.federated,fedObj);
		}
	}
	
	public void addYubikey(YubikeyRegistrationData yrd)
	{
		if(yrd!=null)
		{
			modes.put(AuthModes.yubikey,new YubikeyAuthFactor(yrd,user,request));
		}
	}
	
	public void addExoStar()
	{
		 // Only the presence of the key matters here, so toJsonString emits an empty object for
		 // exo.
		 modes.put(AuthModes.exo,null);
	}
	
	public void addRecoveryCodes()
	{
		recoveryModes.put(AuthModes.recoverycode,null);
	}
	
	public void addEnforcedModes(int enforcedMode){
		
		// The int is autoboxed for a linear contains check, which keeps repeated codes out.
		if(!enforcedModes.contains(enforcedMode)){
			
			enforcedModes.add(enforcedMode);
		}
	}
	public void addEnforcedRecoveryModes(int enforcedMode){
		
		if(!enforcedRecoveryModes.contains(enforcedMode)){
			
			enforcedRecoveryModes.add(enforcedMode);
		}
	}
	
	/**
	 * Returns null when no enforced modes were added, even if enforced recovery modes exist.
	 * Otherwise it returns the enforced modes followed by the enforced recovery modes.
	 */
	public JSONArray toEnforcedModeJSON() throws IAMException{
		
		if(enforcedModes.size()>0){
			
			JSONArray modeArr =new JSONArray(enforcedModes);
			for(int enforcedMode:enforcedRecoveryModes){
				modeArr.put(enforcedMode);
			}
		
			return modeArr;
		}
		
		return null;
	}
	
	
	public JSONObject toJsonString() throws IAMException
	{
		JSONObject modesJson=new JSONObject();
		List<String> allowedModes=new ArrayList<String>();
		for(AuthModes modeObj:modes.keySet())
		{
			
			// Each mode is serialized inside its own try block. A failure is logged, that mode is
			// left out of both the JSON and allowed_modes, and the remaining modes still run.
			try
			{
				JSONObject modeJson=new JSONObject();
				switch(modeObj)
				{
				case otp:
					MobileAuthFactor[] mobiles=(MobileAuthFactor[])modes.get(modeObj);
					JSONArray mArray=new JSONArray();
					for(MobileAuthFactor mobile:mobiles)
					{
						mArray.put(mobile.toJson());
					}
					modeJson.put("count",mobiles.length);
					modeJson.put("data",mArray);
					break;
					
				case mzadevice:
					DeviceAuthFactor[] devices=(DeviceAuthFactor[])modes.get(modeObj);
					JSONArray dArray=new JSONArray();
					for(DeviceAuthFactor device:devices)
					{
						dArray.put(device.toJson());
					}
					modeJson.put("count",devices.length);
					modeJson.put("data",dArray);
					break;
					
				case oadevice:
					OneAuthFactor[] oadevices=(OneAuthFactor[])modes.get(modeObj);
					JSONArray oadArray=new JSONArray();
					for(OneAuthFactor oadevice:oadevices)
					{
						oadArray.put(oadevice.toJson());
					}
					modeJson.put("count",oadevices.length);
					modeJson.put("data",oadArray);
					break;
					
				case federated:
					FederatedAuthFactor[] ops=(FederatedAuthFactor[])modes.get(modeObj);
					JSONArray opsArr=new JSONArray();
					for(FederatedAuthFactor op:ops)
					{
						opsArr.put(op.toJson());
					}
					modeJson.put("count",ops.length);
					modeJson.put("data",opsArr);
					break;
				case saml:
					SamlAuthFactor saml=(SamlAuthFactor)modes.get(modeObj);
					modeJson=saml.toJson();
					break;
				case yubikey:
					YubikeyAuthFactor yubikey=(YubikeyAuthFactor)modes.get(modeObj);
					modeJson=yubikey.toJson();
					break;
				case jwt:
					JWTAuthFactor jwt=(JWTAuthFactor)modes.get(modeObj);
					modeJson=jwt.toJson();
					break;
				// totp, exo and any other mode without a case get an empty JSON object but still
				// count as allowed.
				default:
					break;
				}
				modesJson.put(modeObj.name(),modeJson);
				allowedModes.add(modeObj.name());
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Exception while getting signin Modes",e);
			}
			
		}
		// When no mode serialized, the method returns null and the recovery modes are not
		// reported.
		if(allowedModes.size()>0)
		{
			
			for(AuthModes recModeObj:recoveryModes.keySet())
			{
				allowedModes.add(recModeObj.name());
				
			}
			// For MFA, the stored sign-in preference is fetched over REST on every call that has
			// at least one mode. If its default is device, mzadevice is dropped from both the list
			// and the object.
			if(type == AuthType.mfa){
				
				AccountsProto.Account.User.SigninPreference signinPref = (AccountsProto.Account.User.SigninPreference) RestProtoUtil.GET(Accounts.getSigninPreferenceURI(user.getZaid(), user.getZuid())); 
				
				if(signinPref != null && signinPref.getDefaultPreference() == SigninPreference.device.getIntValue()){
					
					allowedModes.remove(AuthModes.mzadevice.name());
					modesJson.remove(AuthModes.mzadevice.name());
				}
				
			}
			// If the removal above empties the list, the list is stored as is and ordering is
			// skipped.
			modesJson.put("allowed_modes", allowedModes.size()>0?orderPreference(allowedModes):allowedModes);
		}
		else
		{
			return null;
		}
		return modesJson;
		
	}

	private JSONArray orderPreference(List<String> allowedModes) {
	
		// Sorts ascending by each mode's order preference. Every name here came from
		// AuthModes.name(), so valueOf resolves it.
		Collections.sort(allowedModes,
				new Comparator<String>() {  
					public int compare(String str1, String str2) {  
						return AccountsConstants.AuthModes.valueOf(str1).getOrderPref() - AccountsConstants.AuthModes.valueOf(str2).getOrderPref();
					}});
		
		// Moves the default mode to the front only if it is already in the list. For example, if
		// the default decodes to password and the sorted list is otp, password, the result is
		// password, otp. If it is absent, the sorted order stands.
		if(defaultPref!=-1){
			String authMode = type == AuthType.primary ? SigninPreference.valueOf(defaultPref).getAuthMode().name() : MFAPreference.valueOfInt(defaultPref).getAuthMode().name();
			
			if(allowedModes.remove(authMode)){
				allowedModes.add(0,authMode);
			}
		}
		
		return new JSONArray(allowedModes);
	}
}
