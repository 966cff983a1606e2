/*
 * Sends verification codes through Tencent's SMS and voice-call endpoints. Each send picks a time
 * in seconds and a six-digit random, then signs them with the app key and the mobile number via
 * calculateSignature. It puts the signature and time in a JSON body and posts it through
 * CSUtil.connectAndPost to a URL whose query carries sdkappid and the same random. Status, phone
 * identity and bulk SMS requests throw UnsupportedOperationException.
 */
package com.zoho.accounts.phone;

import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.phone.SMS.MobileTransactionTypes;
import com.zoho.accounts.phone.SMSUtil.SMSProviders;
import com.zoho.resource.ResourceException;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TencentImplementation extends MobileTransactionApi  {

		private static final Logger LOGGER = Logger.getLogger(TencentImplementation.class.getName());

		/**
		 * Both values are read from SMSUtil when an instance is created, so a later configuration
		 * change is not seen by an existing instance.
		 */
		String appid = SMSUtil.getTencentAppId() ;
		String appkey = SMSUtil.getTencentAppkey();

		public static long getCurrentTime()
		{
			// Whole seconds since the epoch; the same value goes into the signature and the time
			// field.
			return System.currentTimeMillis()/1000;
		}
		private static final SecureRandom RANDOM = new SecureRandom();

		/**
		 * Returns a random six-digit value from 100000 to 999999.
		 */
		public static long getRandom()
		{
			return RANDOM.nextInt(900000) + 100000L;
		}



		/**
		 * Field order is fixed. For example, key "k", random 123456, time 1700000000 and phone
		 * "5551234" hash the string "appkey=k&random=123456&time=1700000000&mobile=5551234" to
		 * lowercase SHA-256 hex.
		 */
		public static String calculateSignature(String appkeyParam, long randomParam, long timeParam, String phone) {
			StringBuffer buffer = new StringBuffer("appkey=")
					.append(appkeyParam).append("&random=").append(randomParam)
					.append("&time=").append(timeParam).append("&mobile=").append(phone);
			return DigestUtils.sha256Hex(buffer.toString());
		}


		@Override
		public String sendSMS(final String phoneNo, final String countryCode,final String langcode, final String verifyCode, String message,final String ipaddress, final String label,final int retryNumber, final int useCaseType) throws Exception {

			String response;
			long time = getCurrentTime();
			// time and random are taken once and reused in the signature, the body and the query,
			// so the signed values equal those sent.
			long random = getRandom();
			JSONObject request = new JSONObject();
			JSONObject phoneDetails = new JSONObject();
			phoneDetails.put("mobile",PhoneUtil.getValidPhoneNumber(countryCode, phoneNo));
			phoneDetails.put("nationcode", SMSUtil.getISDCode(countryCode));
			// Every "$$CODE$$" in message is replaced by verifyCode. A null message or verifyCode
			// throws NullPointerException, which sendSMS passes on.
			message = message.replace("$$CODE$$", verifyCode);
			request.put("msg",message);
			// The signature uses the same normalised number as tel.mobile, obtained from a second
			// call to getValidPhoneNumber.
			request.put("sig",calculateSignature(appkey, random, time, PhoneUtil.getValidPhoneNumber(countryCode, phoneNo)));
			request.put("tel",phoneDetails);
			request.put("time", time);
			request.put("type", 0);
			StringBuilder param = new StringBuilder("?sdkappid=").append(
					this.appid).append("&random=").append(random);
			response  = CSUtil.connectAndPost(SMSUtil.getTencentSMSUrl()+param.toString(), 3000,request.toString(),"",false);
			return response;
		}

		@Override
		public String sendCall(final String phoneNo, final String countryCode,final String verifyCode, String language,final String ipaddress, final String label,final int useCaseType) throws ResourceException {
			String response = null;
			long time = getCurrentTime();
			long random = getRandom();
			// Unless mobile.verification.message is configured, the text comes from the i18n key
			// for the given language. The replace below substitutes verifyCode into whichever text
			// was chosen.
			String message = AccountsConfiguration.getConfiguration("mobile.verification.message",Util.getI18NMsg(language,"IAM.ZOHO.TFA.CN.VERIFICATION.MSG", "$$CODE$$"));
			message = message.replace("$$CODE$$", verifyCode);
			JSONObject request = new JSONObject();
			JSONObject phoneDetails = new JSONObject();
			try {

				phoneDetails.put("mobile",PhoneUtil.getValidPhoneNumber(countryCode, phoneNo));
				phoneDetails.put("nationcode", SMSUtil.getISDCode(countryCode));
				request.put("playtimes",2);
				request.put("promptfile",message);
				request.put("prompttype",2);
				request.put("sig",calculateSignature(appkey, random, time, PhoneUtil.getValidPhoneNumber(countryCode, phoneNo)));
				request.put("tel",phoneDetails);
				request.put("time", time);

			} catch (JSONException e) {
				LOGGER.log(Level.WARNING, "@@TencentImplementation: Exception while forming JSON object", e);
			}

			StringBuilder param = new StringBuilder("?sdkappid=").append(
					this.appid).append("&random=").append(random);
			// Unlike sendSMS, this uses the two-argument connectAndPost with only the URL and the
			// JSON body.
			response = CSUtil.connectAndPost(SMSUtil.getTencentCallUrl()+param.toString(),request.toString());
			return response;
		}

		/**
		 * This and the other unsupported operations throw an unchecked exception, not the declared
		 * ResourceException.
		 */
		@Override
		String requestStatus(String referenceID) throws ResourceException {
			throw new UnsupportedOperationException("Request status operation is not supported for Tencent");
		}

		@Override
		String getPhoneIdentity(String phoneNo, String countryCode,
				String ipaddress) throws ResourceException {
			throw new UnsupportedOperationException("Get Phone Identity operation is not supported for Tencent");
		}

		@Override
		SMSProviders getProvider() {
			return SMSProviders.tencent;
		} 

		@Override
		String sendBulkSMS(String phoneNo, String countrycode,
				String content, MobileTransactionTypes transactiontype, String message,
				String ipaddress,final int useCaseType) throws Exception { 
			throw new UnsupportedOperationException("bulk is not supported for Tencent");
		}
	}
