/*
 * Routes phone verification traffic to the MTS service over HTTP. SMS and voice calls share one
 * JSON POST to the verifycode endpoint, bulk sends post a one-recipient batch, and status and
 * phone-identity lookups are GETs. Every request starts its query string with getMTSAppParams: the
 * configured app id and secret plus a signature computed on each call. Subclasses can override
 * that method to supply other credentials. The base URL is read from configuration on every call.
 */
package com.zoho.accounts.phone;

import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.ResourceException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for all the actions performed with Mobile Transaction Services(MTS) Microservice
 */
public class MTSImplementation extends MobileTransactionApi {
	private static final Logger LOGGER = Logger.getLogger(MTSImplementation.class.getName());

	@Override
	String sendSMS(String phoneNo, String countryCode, String langcode, String verifyCode, String message,
			String ipAddress, String label, int retryNumber, int useCaseType) throws Exception {

		// Passes the caller's retry number through, while sendCall always passes -1.
		return verifycode(phoneNo, countryCode, verifyCode, message, ipAddress, label, SMS.MobileTransactionTypes.sms,
				retryNumber, useCaseType);
	}

	@Override
	String sendCall(String phoneNo, String countryCode, String verifyCode, String language, String ipAddress,
			String label, int useCaseType) throws Exception {
		// The null message leaves the message field out of the body, and the -1 retry number
		// leaves retry_number out of the query string.
		return verifycode(phoneNo, countryCode, verifyCode, null, ipAddress, label, SMS.MobileTransactionTypes.voice_call,
				-1, useCaseType);
	}

	@Override
	String requestStatus(String referenceID) throws ResourceException {
		String resp = null;
		// Errors are logged at WARNING without the exception, and the method returns null, so
		// callers must handle a null response.
		try {
			String url = AccountsConfiguration.getConfiguration("mts.url", "https://mts.internal.example");
			// The reference id is put into the path as given, with a 30000 timeout.
			resp = CSUtil.connectAndGet(url + "/api/v1/transactionstatus/" + referenceID + "?" + getMTSAppParams(),
					30000);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception when fetching transaction status " + referenceID);
		}
		return resp;
	}

	@Override
	String getPhoneIdentity(String phoneNo, String countryCode, String ipAddress) throws ResourceException {
		String resp = null;
		try {
			String url = AccountsConfiguration.getConfiguration("mts.url", "https://mts.internal.example");
			StringBuilder params = new StringBuilder();
			params.append(getMTSAppParams()).append("&ip_address=").append(ipAddress).append("&country_code=")
					.append(countryCode);
			resp = CSUtil.connectAndGet(url + "/api/v1/phoneid/" + phoneNo + "?" + params, 30000);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception when fetching phone identity for " + phoneNo);
		}
		return resp;
	}

	// sends the code through the MTS verifycode API
	private String verifycode(String phoneNo, String countryCode, String verifyCode, String message, String ipAddress,
			String label, SMS.MobileTransactionTypes transactiontype, int retryNumber, int useCaseType) throws Exception {

		// Builds the body as {"verifycode":{mobile_no, transaction_type, country_code, code?,
		// message?, label, use_case}}.
		JSONObject jo = new JSONObject();
		JSONObject ijo = new JSONObject();
		ijo.put("mobile_no", phoneNo);
		// The transaction type is sent as its integer value, not its name.
		ijo.put("transaction_type", transactiontype.getIntegerValue());
		ijo.put("country_code", countryCode);
		// The code and message keys are added only when Util.isValid accepts them, so a call with
		// no message carries no message key.
		if(Util.isValid(verifyCode))
		{
			ijo.put("code", verifyCode);
		}
		if (Util.isValid(message))
		{
			ijo.put("message", message);
		}
        ijo.put("label", label);
        ijo.put("use_case", useCaseType);
		jo.put("verifycode", ijo);

		StringBuilder params = new StringBuilder();
		params.append(getMTSAppParams());
		params.append("&service_name=").append(Util.getIAMServiceName());
		// -1 marks "no retry number", so a first SMS with retryNumber 0 still sends
		// retry_number=0.
		if(retryNumber!=-1)
		{
			params.append("&retry_number=").append(retryNumber);
		}
		String url = AccountsConfiguration.getConfiguration("mts.url", "https://mts.internal.example");
		// Unlike the two lookups, this method has no catch block, so whatever the post throws
		// reaches the caller.
		return CSUtil.connectAndPostwithException(url + "/api/v1/verifycode?" + params, jo.toString(),
				ipAddress, "application/json");
	}

	@Override
	SMSUtil.SMSProviders getProvider() {
		return SMSUtil.SMSProviders.mts;
	}

	/**
	 * Parameters are joined in order app id, secret, signature: with no valid id but a valid
	 * secret the string starts "&app_secret=", and with neither it starts "&iscsignature=".
	 */
	public String getMTSAppParams() throws Exception {
		StringBuilder params = new StringBuilder();
		String appId = AccountsConfiguration.getConfigurationValue("mts.appid");
		String appSecret = AccountsConfiguration.getConfigurationValue("mts.appsecret");
		if(Util.isValid(appId)) 
		{
			params.append("app_id=").append(appId);
		}
		if(Util.isValid(appSecret))
		{
			params.append("&app_secret=").append(appSecret);
		}
		params.append("&iscsignature=").append(SecurityUtil.sign());
		return params.toString();
    }

	@Override
	String sendBulkSMS(String phoneNo, String countryCode, String content, SMS.MobileTransactionTypes transactiontype,
			String message, String ipaddress, int useCaseType) throws Exception
	{
		// The payload is
		// {"batch":{"template":content,"transaction_type":n,"details":[{"mobile_no":..,"country_code":..}]}},
		// so each call sends a batch of exactly one number.
		JSONObject payload = new JSONObject();
		JSONObject batchObj = new JSONObject();
		batchObj.put("template", content);
		batchObj.put("transaction_type", transactiontype.getIntegerValue());

		JSONArray detailsArr = new JSONArray();
		JSONObject mobileObj = new JSONObject();
		mobileObj.put("mobile_no", phoneNo);
		mobileObj.put("country_code", countryCode);
		detailsArr.put(mobileObj);

		batchObj.put("details", detailsArr);
		payload.put("batch", batchObj);
		

		StringBuilder params = new StringBuilder();
		params.append(getMTSAppParams());
		// Batch requests carry the service name but never a retry number.
		params.append("&service_name=").append(Util.getIAMServiceName());
		
		String url = AccountsConfiguration.getConfiguration("mts.url", "https://mts.internal.example");
		return CSUtil.connectAndPostwithException(url + "/api/v1/batch?" + params, payload.toString(),
				ipaddress, "application/json");

	}

}
