/*
 * Implements the provider operations of MobileTransactionApi on top of TelesignRestAPI. Each
 * method builds a form-encoded parameter string, creates a fresh TelesignRestAPI for one
 * RestRequestType, calls connectAndGet and returns the body after a round trip through JSONObject.
 * Because a new TelesignRestAPI is made per call, the date and nonce headers are taken per
 * request. Every method except sendSMS and getProvider logs failures and rethrows them as
 * IAMException with a TS error code, while sendSMS lets any exception reach the caller.
 * getPhoneIdentity switches to getPhoneIdScore when phoneid.score.enabled is "true".
 */
package com.zoho.accounts.phone;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.phone.SMS.MobileTransactionTypes;
import com.zoho.accounts.phone.SMSUtil.SMSProviders;
import com.zoho.accounts.phone.TelesignRestAPI.RestRequestType;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TelesignImplementation extends MobileTransactionApi {

	private static final Logger LOGGER = Logger
			.getLogger(TelesignImplementation.class.getName());

	/**
	 * Only verifyCode and message are optional. message is URL-encoded into template, while phone
	 * number and language go in as given. countryCode, ipAddress, label, retryNumber and
	 * useCaseType are not read here.
	 */
	@Override
	public String sendSMS(final String phoneNo, final String countryCode,final String langcode, final String verifyCode, final String message,final String ipAddress, final String label,final int retryNumber, final int useCaseType) throws Exception {
		String response = null;
		final TelesignRestAPI telesignRestAPI = new TelesignRestAPI(RestRequestType.VerifySMS);
		final StringBuilder param = new StringBuilder("phone_number=").append(phoneNo);
		param.append("&language=").append(langcode);
		if (Util.isValid(verifyCode)) {
			param.append("&verify_code=").append(verifyCode);
		}
		if (Util.isValid(message)) {
					param.append("&template=").append(URLEncoder.encode(message, "UTF-8"));
		}
		response = telesignRestAPI.connectAndGet(param.toString());
		// Parsing makes a non-JSON body fail with JSONException instead of being returned, and the
		// caller gets the re-serialised object rather than the raw text.
		final JSONObject jsonResponse = new JSONObject(response);
		return jsonResponse.toString();
	}

	@Override
	public String sendCall(final String phoneNo, final String countryCode, final String verifyCode,String language, final String ipAddress, final String label,final int useCaseType) throws IAMException {
		try {
			final TelesignRestAPI telesignRestAPI = new TelesignRestAPI(RestRequestType.VerifyCALL);
			final StringBuilder param = new StringBuilder("phone_number=").append(phoneNo);
			param.append("&language=").append(language);
			param.append("&verify_code=").append(verifyCode);
			// Boolean.parseBoolean accepts "true" in any case; any other value, including the
			// "false" default, leaves pressx out.
			if(Boolean.parseBoolean(AccountsConfiguration.getConfiguration("enable.voice.press.number", "false"))){
				param.append("&pressx=1");
			}
			final String response = telesignRestAPI.connectAndGet(param.toString());
			final JSONObject jsonResponse = new JSONObject(response);
			return jsonResponse.toString();
		} catch (Exception ex) {
			LOGGER.log(
					Level.WARNING,
					"Error in sending the verification call, PhoneNo :: {0}, CountryCode :: {1}, ex :: {2}",
					new Object[] { phoneNo, countryCode, ex });
			// Callers see only code TS502; the underlying exception is kept in the log entry
			// above.
			throw new IAMException(IAMException.IAMErrorCode.TS502);
		}
	}

	@Override
	public String requestStatus(final String referenceID) throws IAMException {
		try {
			// The reference ID becomes the last path segment, so "ref1" gives /v1/verify/ref1;
			// this is a GET, so nothing is written as a body.
			final TelesignRestAPI telesignRestAPI = new TelesignRestAPI(
					referenceID, RestRequestType.VerifySTATUS);
			final String response = telesignRestAPI.connectAndGet();
			final JSONObject jsonResponse = new JSONObject(response);
			return jsonResponse.toString();
		} catch (Exception ex) {
			LOGGER.log(
					Level.WARNING,
					"Error in requesting the status, ReferenceId :: {0} and Exception :: {1}",
					new Object[] { referenceID, ex });
			throw new IAMException(IAMException.IAMErrorCode.TS500);
		}
	}

	@Override
	public String getPhoneIdentity(String phoneNo, String countryCode,String ipAddress) throws IAMException {
		try {
			// Only the exact string "true" turns on the score path, unlike the case-insensitive
			// parseBoolean check in sendCall.
			if("true".equals(AccountsConfiguration.getConfiguration("phoneid.score.enabled", "false"))){
				return getPhoneIdScore(phoneNo, countryCode, ipAddress);
			}else{
				final TelesignRestAPI telesignRestAPI	= new TelesignRestAPI(phoneNo,RestRequestType.PhoneID);
				final String response 					= telesignRestAPI.connectAndGet();
				final JSONObject jsonResponse 			= new JSONObject(response);
				return jsonResponse.toString();
			}

		} catch (Exception ex) {
			// An IAMException with TS500 thrown by getPhoneIdScore is also caught here, logged a
			// second time and replaced by TS501.
			LOGGER.log(Level.WARNING,"Error in requesting the phone identity, PhoneNo :: {0}, ex :: {1}",	new Object[] { phoneNo, ex });
			throw new IAMException(IAMException.IAMErrorCode.TS501);
		}
	}
	
	
	public String getPhoneIdScore(String phoneNo,String countryCode,String ipAddress) throws IAMException{
		try 
		{
			final TelesignRestAPI telesignRestAPI 	= new TelesignRestAPI(phoneNo,RestRequestType.PhoneIDScore);
			// PhoneIDScore is a GET type, so connectAndGet appends this string after "?" in the
			// URL and getAuthSignature leaves it out of the signed text.
			final String response 					= telesignRestAPI.connectAndGet("ucid=BACS&originating_ip="+ipAddress);
			final JSONObject jsonResponse 			= new JSONObject(response);
			return jsonResponse.toString();
		}
		catch (Exception ex) {
			LOGGER.log(Level.WARNING,"Error in requesting the phone identity, PhoneNo :: {0}, ex :: {1}",	new Object[] { phoneNo, ex });
			throw new IAMException(IAMException.IAMErrorCode.TS500);
		}
	}

	@Override
	SMSProviders getProvider() {
		return SMSProviders.telesign;
	}

	/**
	 * phoneNo is sent as recipients and content as the URL-encoded template; message, countryCode
	 * and transactiontype are not used. The exception message is copied into the TS500 error.
	 */
	@Override
	String sendBulkSMS(final String phoneNo, final String countryCode, final String content,final MobileTransactionTypes transactiontype, String message,final String ipaddress, final int useCaseType) throws Exception {
		try {
			final TelesignRestAPI telesignRestAPI = new TelesignRestAPI(RestRequestType.BulkSMS);
			final StringBuilder param = new StringBuilder("recipients=").append(phoneNo);
			param.append("&template=").append(URLEncoder.encode(content, "UTF-8"));
			final String response = telesignRestAPI.connectAndGet(param.toString());
			final JSONObject jsonResponse = new JSONObject(response);
			return jsonResponse.toString();
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Error in requesting bulk sms : ex :: {0}",  new Object[] { ex });
			throw new IAMException(IAMException.IAMErrorCode.TS500,"Problem while sending bulk SMS in telesign : "+ex.getMessage());
		}
	}
}
