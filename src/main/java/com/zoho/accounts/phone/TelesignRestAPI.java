/*
 * Builds, signs and sends one HTTP request to the Telesign REST service. The constructor fixes the
 * resource path from a RestRequestType plus an optional id, and fills tsHeaders with the X-TS date
 * and the optional nonce and auth-method headers. connectAndGet then forms the URL, gets an
 * Authorization value from getAuthSignature, sends every tsHeaders entry, writes the body for POST
 * types and returns the response text. The signature and the sent headers both come from the same
 * tsHeaders map, and the date is taken at construction, not at send time.
 */
package com.zoho.accounts.phone;

import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Transferer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelesignRestAPI {

	private static final Logger LOGGER = Logger.getLogger(TelesignRestAPI.class.getName());

	private static final String CONTENT_TYPE 	= "application/x-www-form-urlencoded";
	private static final String TELESIGN_AUTHHEADER_PREFIX = "TSA";

	/**
	 * SimpleDateFormat is not thread-safe, and this shared static instance is used by every
	 * constructor call. Formatting is therefore done while holding its lock.
	 */
	public static SimpleDateFormat telesignDateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss ZZZ");

	/**
	 * Both constructors end in the two-argument one, which assigns all three fields, so these
	 * initial values are always replaced.
	 */
	private RestRequestType requestType 	= RestRequestType.VerifySMS;
	private String restResourceUri 				= null;
	private Map<String, String> tsHeaders 	= null;

	public TelesignRestAPI(final RestRequestType requestType) {
		this("", requestType);
	}

	public TelesignRestAPI(final String id, final RestRequestType requestType) {
		// For PhoneID with id "abc" the URI is /v1/phoneid/standard/abc; with an empty id, as from
		// the one-argument constructor, it stays /v1/phoneid/standard.
		this.restResourceUri = requestType.restAPIUri + (Util.isValid(id) ? "/" + id : "");
		this.requestType = requestType;
		this.tsHeaders = new HashMap<String, String>();
		String dateString;
		synchronized (telesignDateFormat) {
			dateString = telesignDateFormat.format(new Date());
		}
		this.tsHeaders.put("X-TS-Date", dateString); 
		
		if(SMSUtil.isTSNonceEnabled()) {
			// With an empty id the nonce is just the millisecond time followed by "-".
			String nonce = System.currentTimeMillis() +"-"+id;
			this.tsHeaders.put("X-TS-Nonce", nonce );
		}
		if(SMSUtil.isTSSHA256Enabled()) {		
			this.tsHeaders.put("X-TS-Auth-Method", "hmac-sha256" );
		}
	}

	// Signs method, content type, the TS headers, the POST body and the resource URI with the REST API key
	public String getAuthSignature(final String params) throws Exception {
		// For a POST with a body, the signed text is the method, the content type, an empty line,
		// one lowercase "name:value" line per header in HashMap iteration order, the body, then
		// the URI, e.g.
		// "POST\napplication/x-www-form-urlencoded\n\nx-ts-date:...\nphone_number=...\n/v1/verify/sms".
		// GET query parameters are not included.
		final StringBuilder stringToSign = new StringBuilder(requestType.requestMethod.name()).append("\n");
		stringToSign.append(CONTENT_TYPE).append("\n");
		stringToSign.append("\n");
		for (Iterator<Map.Entry<String, String>> iterator = tsHeaders.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> next = iterator.next();
			stringToSign.append(next.getKey().toLowerCase()).append(":")
					.append(next.getValue()).append("\n");
		}

		if (requestType.isPostMethod()&& Util.isValid(params)) {
			stringToSign.append(params).append("\n");
		}
		stringToSign.append(restResourceUri);
		
		// The same flag that added the hmac-sha256 auth-method header in the constructor picks the
		// hash here; otherwise HMAC-SHA1 is used.
		CodecUtil.HMAC hMac = SMSUtil.isTSSHA256Enabled() ? CodecUtil.HMAC.SHA256 : CodecUtil.HMAC.SHA1;
		String signingInput			= stringToSign.toString();
		// The configured API key is held Base64-encoded and is decoded to raw key bytes. The
		// returned value reads "TSA <customerId>:<Base64 HMAC>".
		byte[] keyBytes		 = CodecUtil.BASE64_DECODE(SMSUtil.getTelesignRestAPIKey());
		byte[] rawHmac 		 = hMac.hash(keyBytes, signingInput.getBytes("UTF-8")); 
		String signature 	 = CodecUtil.BASE64_ENCODE(rawHmac, true);
		return TELESIGN_AUTHHEADER_PREFIX + " " + SMSUtil.getTelesignCustomerId() + ":" + signature;
	}

	public String connectAndGet() throws Exception {
		return connectAndGet(null);
	}
	
	public String connectAndGet(final String params) throws Exception {
		long ourProcessedTime          	= System.currentTimeMillis();
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		BufferedReader br = null;
		OutputStream os = null;
		String requestUrl = SMSUtil.getTelesignRestAPIUrl()+ this.restResourceUri;
		// GET types carry params in the query string, while POST types write them as the body
		// further down.
		if (!this.requestType.isPostMethod() && Util.isValid(params)) {
			requestUrl = requestUrl + "?" + params;
		}
		try {
			URL url = new URL(requestUrl);
			
			urlConnection = (HttpURLConnection) url.openConnection();
			// Only non-GET types set the method; GET relies on HttpURLConnection's default.
			if (requestType.isPostMethod()) {
				urlConnection.setRequestMethod(requestType.requestMethod.name());
			}
			urlConnection.setRequestProperty("Content-Type", CONTENT_TYPE);
			final String authSignature = getAuthSignature(params);
			urlConnection.setRequestProperty("Authorization",authSignature);
			for (Iterator<Map.Entry<String, String>> iterator = tsHeaders.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> next = iterator.next();
				urlConnection.setRequestProperty(next.getKey(), next.getValue());
			}
			
			if (requestType.isPostMethod()) {
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				// For POST types with a body, getOutputStream already opens the connection, so the
				// connect() call below adds nothing for them.
				if (Util.isValid(params)) {
					try {
						os = urlConnection.getOutputStream();
						os.write(params.getBytes("UTF-8"));
					} finally {
						if (os != null) {
							os.flush();
							os.close();
						}
					}
				}
			}
			long tsConnectionStartedTime = System.currentTimeMillis();
			urlConnection.connect();
			LOGGER.log(Level.INFO, "@@@@ Telesign connection established time :: {0}", (System.currentTimeMillis() - tsConnectionStartedTime));
			// Any status other than 200 reads the error stream, so error bodies are returned like
			// successful ones rather than thrown.
			StringBuilder sb = new StringBuilder();
			is = (urlConnection.getResponseCode() == 200) ? urlConnection.getInputStream() : urlConnection.getErrorStream();
			br = new BufferedReader(new InputStreamReader(is,
					AccountsConstants.CharacterEncoding.UTF_8.getValue()));
			for (String eachLine = br.readLine(); eachLine != null; eachLine = br
					.readLine()) {
				sb.append(eachLine);
			}
			LOGGER.log(Level.INFO, "@@@@ Our TS processing time :: {0}", (System.currentTimeMillis() - ourProcessedTime));
			return sb.toString();
		} finally {
			if (br != null) {
				br.close();
			}
			if (is != null) {
				is.close();
			}
			// A failure on disconnect is logged at FINE and swallowed, so it cannot replace the
			// returned body or an exception already in flight.
			try {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (final Exception e) {
				LOGGER.log(
						Level.FINE,
						"Exception when disconnecting the telesign url connection",
						e);
			}
		}
	}

	public enum RestRequestType {
		PhoneID("phoneid/standard", Transferer.Method.GET), VerifySMS(
				"verify/sms", Transferer.Method.POST), VerifyCALL("verify/call", Transferer.Method.POST), VerifySTATUS(
				"verify", Transferer.Method.GET) ,PhoneIDScore("phoneid/score",Transferer.Method.GET),BulkSMS("verify/bulk_sms", Transferer.Method.POST);

		/**
		 * The field initialiser runs before the enum constructor, so each constant ends up with
		 * "/v1/" plus its path; for example, VerifySMS gets /v1/verify/sms.
		 */
		public String restAPIUri 	= "/v1/";
		public Transferer.Method requestMethod = Transferer.Method.GET;

		RestRequestType(final String uri, final Transferer.Method httpMethod) {
			this.restAPIUri 	= this.restAPIUri + uri;
			this.requestMethod 	= httpMethod;
		}

		/**
		 * Any method other than GET counts as POST here; every constant uses either GET or POST.
		 */
		public boolean isPostMethod() {
			return (this.requestMethod != Transferer.Method.GET);
		}
	}

}
