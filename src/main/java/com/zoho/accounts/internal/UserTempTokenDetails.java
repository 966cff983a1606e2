/*
 * Holds the state of a pending sign-in step that is tied to a temporary token. This state covers
 * the pending operation, user and account ids, OAuth parameters, referer, retry count,
 * remember-sign-in value and optional two-factor details. toJsonString and the (jsonString, token)
 * constructor form a round trip in which the token is left out of the JSON and supplied separately
 * on load. Operation maps short string codes to enum constants. TFADeatils is an inner class whose
 * toJson output and JSON constructor nest inside that round trip.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.internal.Util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTempTokenDetails
{
	private String zuid			= null; 
	private String zaid			= null; 
	private int rememberSignIn  = -1;
	private JSONObject oAuthParam	= null;
	private String referer	= null;
	/**
	 * Defaults to TFA_VERIFY, but both constructors overwrite it.
	 */
	private Operation operation=Operation.TFA_VERIFY;
	private TFADeatils tfaDetails = null;
	private int retryCount = 0;
	private String token = null;
	private static final Logger LOGGER = Logger.getLogger(UserTempTokenDetails.class.getName());
	
	/**
	 * Each constant carries a lowercase code returned by getValue; lookups match that code,
	 * ignoring case, not the constant name.
	 */
	public enum Operation{
		
		NONE("-"),
		TFA_VERIFY("tfa-verify","/accounts/login"),
		UNCONFIRMED("unconfirmed"),
		PASSWORD_EXPIRED("pass-expired"),
		ADD_TFA("add-tfa"),
		UNTRUSTED_DOMAIN("untrusted-domain")
		;
		private String value = "none";
		/**
		 * No constructor assigns this field, so getErrorRedirect returns this value for every
		 * constant.
		 */
		private String errorRedirectUrl = "/accounts/login"; 
		Operation(String value)
		{
			this.value=value;
		}
		Operation(String value,String errorRedirectUrl)
		{
			this.value=value;
		}
		public String getValue()
		{
			return value;
		}
		public String getErrorRedirect()
		{
			return errorRedirectUrl;
		}
		/**
		 * Null or unknown codes give NONE instead of throwing, e.g. "ADD-TFA" gives ADD_TFA and
		 * "foo" gives NONE.
		 */
		public static Operation getOperation(String operationValue)
		{
			if(operationValue!=null)
			{
				for(Operation operation : Operation.values())
				{
					if(operationValue.equalsIgnoreCase(operation.getValue()))
					{
						return operation;
					}
				}
			}
			return Operation.NONE;
		}
		/**
		 * A null operation gives false, while a null operationSpec throws NullPointerException.
		 */
		public static boolean verifyOperation(Operation operationSpec , String operation)
		{
			return operationSpec.getValue().equalsIgnoreCase(operation);
			
		}
	}
	public UserTempTokenDetails(Operation operation,String zaid,String zuid,JSONObject oauthParam,String token,int remember)
	{
		this.operation = operation;
		this.zaid = zaid;
		this.zuid = zuid;
		this.rememberSignIn = remember;
		this.oAuthParam = oauthParam;
		this.token = token;
	}
	public Operation getOperation()
	{
		return this.operation;
	}
	public String getToken()
	{
		return this.token;
	}
	public String getZaid()
	{
		return this.zaid;
	}
	public String getZuid()
	{
		return this.zuid;
	}
	public int getRemeberTime()
	{
		return this.rememberSignIn;
	}
	public JSONObject serviceOAuthParam()
	{
		return this.oAuthParam;
	}
	public String getReferer()
	{
		return this.referer;
	}
	public TFADeatils getTFADetails()
	{
		return tfaDetails;
	}

	public void setTFADetails(TFADeatils tfaDetails) 
	{
		this.tfaDetails = tfaDetails;
	}

	public void setRetryCount(int count)
	{
		this.retryCount = count;
	}
	public int getRetryCount()
	{
		return this.retryCount;
	}
	/**
	 * Uses servicename from the OAuth parameters when it is present and passes Util.isValid;
	 * otherwise it returns AaaServer. A JSON error is logged at INFO and also yields AaaServer.
	 */
	public String getAppName()
	{
		try
		{
			if(this.oAuthParam != null && this.oAuthParam.has("servicename") && Util.isValid(this.oAuthParam.getString("servicename")))
			{
				return this.oAuthParam.getString("servicename");
			}
			return "AaaServer";
		}
		catch(JSONException e)
		{
			LOGGER.log(Level.INFO, "json Exception while getting service name", e);
			return "AaaServer";
		}
	}
	
	public String toJsonString() throws IAMException
	{
		try
		{
			JSONObject jObj = new JSONObject();
			// The enum is written as its constant name, such as TFA_VERIFY, not as its code. The
			// loading constructor reads it back with Operation.valueOf, so the two forms must
			// match.
			jObj.put("operation", this.operation);
			// Null fields are left out of the JSON, so on load optString turns them into empty
			// strings rather than null; a null referer comes back as "".
			if(this.zuid != null)
			{
				jObj.put("zuid", this.zuid);
			}
			if(this.zaid != null)
			{
				jObj.put("zaid", this.zaid);
			}
			if(this.oAuthParam != null)
			{
				jObj.put("oAuthParam", this.oAuthParam);
			}
			if(this.referer != null)
			{
				jObj.put("referer", this.referer);
			}
			if(this.tfaDetails != null)
			{
				jObj.put("tfaDetails", this.tfaDetails.toJson());
			}
			// Counts are always written, so they survive the round trip unchanged.
			jObj.put("retryCount", this.retryCount);
			jObj.put("rememberSignIn", this.rememberSignIn);
			return jObj.toString();
		}
		catch(JSONException e)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	public UserTempTokenDetails(String jsonString,String token) throws IAMException
	{
		try
		{
			JSONObject jObj = new JSONObject(jsonString);
			this.token = token;
			// Operation.valueOf throws IllegalArgumentException for an unknown name, and the
			// JSONException catch below does not cover that.
			this.operation = Operation.valueOf(jObj.getString("operation"));
			this.zuid = jObj.optString("zuid");
			this.zaid = jObj.optString("zaid");
			this.oAuthParam = jObj.optJSONObject("oAuthParam");
			this.referer = jObj.optString("referer");
			JSONObject tfadetailsjson = jObj.optJSONObject("tfaDetails");
			if(tfadetailsjson != null)
			{
				this.tfaDetails = new TFADeatils(tfadetailsjson);
			}
			// optInt gives 0 when the key is absent or not numeric.
			this.retryCount = jObj.optInt("retryCount");
			this.rememberSignIn = jObj.optInt("rememberSignIn");
		}
		catch(JSONException e)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}
	/**
	 * Non-static inner class, so each instance needs an enclosing UserTempTokenDetails; the
	 * loading constructor creates it from the object being read.
	 */
	public class TFADeatils
	{
		private int prefOption = -1;
		private String mobileNo = null;
		private String vcid = null;
		private boolean isSignin = true;
		private boolean isTFASuccessForCurrentSession = false;
		private int vcCounter = 0;
		private int rcCounter = 0;
		
		public TFADeatils(int prefOption,String mobileNo,String vcid,int vcCounter,int rcCounter,boolean isTFASuccessForCurrentSession,boolean isSignin)
		{
			this.prefOption = prefOption;
			this.mobileNo = mobileNo;
			this.vcid = vcid;	
			this.isSignin = isSignin;
			this.isTFASuccessForCurrentSession = isTFASuccessForCurrentSession;
			this.vcCounter = vcCounter;
			this.rcCounter = rcCounter;
		}
		public int getPrefOption()
		{
			return this.prefOption;
		}
		public String getMobileNo()
		{
			return this.mobileNo;
		}
		
		public String getMobileNumber()
		{
			return this.mobileNo;
		}
		public String getVcid()
		{
			return this.vcid;
		}
		
		public int getVcCounter()
		{
			return this.vcCounter;
		}

		public int getRcCounter() 
		{
			return this.rcCounter;
		}
		
		public boolean isTFACompleteForCurrSession()
		{
			return this.isTFASuccessForCurrentSession;
		}
		public boolean isSignIn()
		{
			return this.isSignin;
		}
		public JSONObject toJson() throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("prefOption", this.prefOption);
			json.put("mobileNo", this.mobileNo);
			json.put("vcid", this.vcid);
			json.put("vcCounter", this.vcCounter);
			json.put("rcCounter", this.rcCounter);
			json.put("isTFASuccessForCurrentSession", this.isTFASuccessForCurrentSession);
			json.put("isSignin", this.isSignin);
			return json;
		}
		/**
		 * Absent keys become 0, "" or false. For example, isSignin defaults to true in its field
		 * but is false after loading JSON that lacks the key.
		 */
		public TFADeatils(JSONObject json) throws JSONException
		{
			this.prefOption = json.optInt("prefOption");
			this.mobileNo = json.optString("mobileNo");
			this.vcid = json.optString("vcid");
			this.vcCounter = json.optInt("vcCounter");
			this.rcCounter = json.optInt("rcCounter");
			this.isTFASuccessForCurrentSession = json.optBoolean("isTFASuccessForCurrentSession");
			this.isSignin = json.optBoolean("isSignin");
		}
	}
	
	/**
	 * Applies the stored OAuth parameters to the given params and returns that same object.
	 */
	public AuthenticationParams updateOAuthParam(AuthenticationParams params)
	{
		params.updateParams(this.oAuthParam);
		return params;
	}
}
