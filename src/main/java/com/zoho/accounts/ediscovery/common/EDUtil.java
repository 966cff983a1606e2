package com.zoho.accounts.ediscovery.common;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.iam.IAMProxy;
import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.accounts.ediscovery.agent.EDiscoveryAgentUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Types and helpers shared by the eDiscovery server and its agents. Request URIs have the form
 * {@code /ediscovery/<type>/<request id>/<zid>/<sub type>} ({@code /ediscovery/<type>/<zid>/lookup} for a lookup),
 * optionally followed by {@code /reinit/<id>} or {@code /full-reinit/<id>}.
 */
public class EDUtil {

	public static final String URI_PREFIX = "/ediscovery/"; //No I18N

	public static boolean isValid(Object value) {
		// The text "null" counts as absent, like null and the empty string; any other non-null
		// object passes.
		return value != null && !value.equals("null") && !value.equals(""); //No I18N
	}

	/** A part of a multi-zip set: {@code <base>_<n>.zip}. */
	public static boolean isMultiZip(String fileName) {
		// Case-sensitive, with at least one character before the underscore and only digits after
		// it: a_12.zip matches, while _1.zip, a_1b.zip and a_1.ZIP do not.
		return fileName != null && fileName.matches(".+_\\d+\\.zip"); //No I18N
	}

	/** The eDiscovery server, from the IAM client settings ({@code com.zoho.ediscovery.server.url}). */
	public static String getEDiscoveryServerURL() {
		return IAMProxy.getProperty("com.zoho.ediscovery.server.url", IAMProxy.getIAMServerURL()); //No I18N
	}

	public static boolean isDataSpaceReserved(String spaceID) throws Exception {
		Collaboration collab = (Collaboration) BeanUtil.lookup("CollaborationBean"); //No I18N
		return collab.dataSpaceExists(spaceID);
	}

	/**
	 * Copies to end of stream and returns the byte count; neither stream is closed, so the caller
	 * still owns both.
	 */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}

	public static String readStringFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		copyStream(in, bout);
		// Decoded as UTF-8 whatever charset the sender declared.
		return new String(bout.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The JSON body of the request, or null when it has none. */
	public static JSONObject getJSONPostBody(HttpServletRequest request) throws IOException {
		String body = readStringFromStream(request.getInputStream());
		// A blank body or the text "null" yields null; other text that is not a JSON object throws
		// JSONException.
		return isValid(body.trim()) ? new JSONObject(body) : null;
	}

	public static OutputStream getOutputStreamForConnection(HttpURLConnection connection, int connectTimeout, int readTimeout, HTTP_METHOD method, String contentType) throws IOException {
		// Every setting must come before getOutputStream, which connects; HttpURLConnection
		// rejects changes after that.
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestMethod(method.name());
		connection.setDoOutput(true);
		connection.setDoInput(true);
		if (contentType != null) {
			connection.setRequestProperty("Content-Type", contentType); //No I18N
		}
		return connection.getOutputStream();
	}

	/** The response body of a 2xx answer; any other status raises EDiscoveryException with the error body. */
	public static InputStream getConnectionResponseAndHandleStatusCodeExceptions(HttpURLConnection connection) throws IOException, EDiscoveryException {
		int code = connection.getResponseCode();
		if (code >= 200 && code < 300) {
			return connection.getInputStream();
		}
		InputStream err = connection.getErrorStream();
		// getErrorStream may be null, and then the exception message ends with an empty body.
		String body = err != null ? readStringFromStream(err) : "";
		throw new EDiscoveryException("request to " + connection.getURL() + " failed with status " + code + ": " + body); //No I18N
	}

	/** Sends the request (with the body, if any) and returns the response body of a 2xx answer. */
	public static InputStream connectAndGetResponse(String url, InputStream body, HTTP_METHOD method, int connectTimeout, int readTimeout, String contentType) throws IOException, EDiscoveryException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			// Closing the stream here completes the request body before the response is read.
			try (OutputStream out = getOutputStreamForConnection(connection, connectTimeout, readTimeout, method, contentType)) {
				copyStream(body, out);
			}
		} else {
			// Without a body no output stream is opened and contentType is ignored; the request
			// goes out on getResponseCode.
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod(method.name());
		}
		return getConnectionResponseAndHandleStatusCodeExceptions(connection);
	}

	/** An empty POST to the url; the caller reads the status. */
	public static HttpURLConnection connectAndPost(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Closing the empty stream sends a zero-length body; timeouts are 10 s to connect and 60 s
		// to read.
		getOutputStreamForConnection(connection, 10000, 60000, HTTP_METHOD.POST, "application/x-www-form-urlencoded").close(); //No I18N
		connection.connect();
		return connection;
	}

	/**
	 * Calls the id-mapping handler of the service's agent with the old ids of a resource and returns the mapping it
	 * answers (the "message" of the agent's response).
	 */
	public static JSONObject invokeIDMappingAPI(String serviceName, String uri, String resourceName, JSONArray inputData) throws Exception {
		String serviceURL = EDiscoveryAgentUtil.getServiceURL(serviceName);
		if (!isValid(serviceURL)) {
			throw new EDiscoveryException("service url not found for " + serviceName); //No I18N
		}
		// old_ids carries the array as JSON text, not as a nested array, so the agent has to parse
		// it again.
		JSONObject body = new JSONObject().put("resource_name", resourceName).put("old_ids", inputData.toString()); //No I18N
		InputStream in = connectAndGetResponse(serviceURL + uri, new java.io.ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)),
			HTTP_METHOD.POST, 10000, 60000, "application/json"); //No I18N
		JSONObject response = new JSONObject(readStringFromStream(in));
		// A 2xx answer can still fail: any status but "success" throws with the agent's error
		// text.
		if (!"success".equals(response.optString("status"))) { //No I18N
			throw new EDiscoveryException("id mapping failed for " + serviceName + ": " + response.optString("error")); //No I18N
		}
		// Null when the answer has no "message" object.
		return response.optJSONObject("message"); //No I18N
	}

	public enum HTTP_METHOD {
		GET, POST
	}

	/** Which accounts a service's data belongs to. */
	public enum ServiceModel {
		PERSONAL, ORGANIZATION
	}

	/** The keys of the IAM id mapping file (old id to new id, per kind of id). */
	public enum IAM_MAPPING_KEYS {
		ZUID("zuid"), ZOID("zoid"), ZSOID("zsoid"), ZAAID("zaaid"), GROUP("group"), //No I18N
		CLIENT_ZUID("client_zuid"), CLIENT_ZOID("client_zoid"), CLIENT_ZAAID("client_zaaid"), //No I18N
		CLIENT_ACPSECRET("client_acpsecret"), CLIENT_PORTALS("client_portals"); //No I18N

		private final String key;

		IAM_MAPPING_KEYS(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/** How a request was started: first time, or again under a re-initiation id. */
	public enum InitiateType {
		NORMAL_REQUEST(null), REINIT("reinit"), FULL_REINIT("full-reinit"); //No I18N

		private final String uriSegment;

		InitiateType(String uriSegment) {
			this.uriSegment = uriSegment;
		}

		public String getURIPattern() {
			// A regex over the whole URI: REINIT matches ".../reinit/42"; NORMAL_REQUEST has no
			// pattern and returns null.
			return uriSegment == null ? null : ".*/" + uriSegment + "/[0-9]+"; //No I18N
		}

		public boolean isReInit() {
			return this != NORMAL_REQUEST;
		}

		public boolean isReinitIDRequired() {
			return isReInit();
		}

		String getURISuffix(String reInitID) {
			return uriSegment == null ? "" : "/" + uriSegment + "/" + reInitID;
		}
	}

	public interface RequestSubType {
		String name();

		default String getUriName() {
			// LOOKUP gives lookup and DELTA_EXPORT gives delta-export, so renaming a constant
			// changes its request path.
			return name().toLowerCase().replace('_', '-');
		}

		default boolean isLookup() {
			// Any sub-type constant named LOOKUP counts, in every request type; its URI carries no
			// request id.
			return "LOOKUP".equals(name()); //No I18N
		}

		default boolean isExport() {
			return false;
		}

		default boolean isImportSideRequest() {
			return false;
		}
	}

	public enum DCMType implements RequestSubType {
		LOOKUP, STOP, ID_MAPPING, EXPORT, DELTA_EXPORT, IMPORT, DELTA_IMPORT, IMPORT_CALLBACK, SRC_CALLBACK, DEST_CALLACK, SRC_CLEANUP, DEST_CLEANUP;

		@Override
		public boolean isExport() {
			return this == EXPORT || this == DELTA_EXPORT;
		}

		public boolean isImport() {
			return this == IMPORT || this == DELTA_IMPORT;
		}

		public boolean isDeltaMigration() {
			return this == DELTA_EXPORT || this == DELTA_IMPORT;
		}

		/** Requests served by the destination data centre: they carry the new zid beside the old one. */
		@Override
		public boolean isImportSideRequest() {
			return isImport() || this == ID_MAPPING || this == IMPORT_CALLBACK || this == DEST_CALLACK || this == DEST_CLEANUP;
		}
	}

	public enum LegalType implements RequestSubType {
		LOOKUP, EXPORT, STOP;

		@Override
		public boolean isExport() {
			return this == EXPORT;
		}
	}

	public enum TakeoutType implements RequestSubType {
		LOOKUP, EXPORT, STOP;

		@Override
		public boolean isExport() {
			return this == EXPORT;
		}
	}

	public enum RequestType {
		DCM("dcm", DCMType.values()), LEGAL("legal", LegalType.values()), TAKEOUT("takeout", TakeoutType.values()); //No I18N

		private final String uriIdentifier;
		private final List<RequestSubType> subTypes;

		RequestType(String uriIdentifier, RequestSubType[] subTypes) {
			this.uriIdentifier = uriIdentifier;
			// A fixed-size list shared by every caller; add or remove throws
			// UnsupportedOperationException.
			this.subTypes = Arrays.asList(subTypes);
		}

		public String getUriIdentifier() {
			return uriIdentifier;
		}

		public List<RequestSubType> getSubTypes() {
			return subTypes;
		}

		public RequestSubType getSubTypeByName(String name) throws EDiscoveryException {
			for (RequestSubType subType : subTypes) {
				// Matches the constant name exactly, e.g. "DELTA_EXPORT", not the URI name
				// "delta-export".
				if (subType.name().equals(name)) {
					return subType;
				}
			}
			throw new EDiscoveryException("no sub-type " + name + " for " + this); //No I18N
		}

		/** The path of a sub-type's request, without the re-initiation part. */
		public String getURIPattern(RequestSubType subType) {
			String prefix = URI_PREFIX + uriIdentifier + "/"; //No I18N
			if (subType.isLookup()) {
				// For LEGAL LOOKUP this is /ediscovery/legal/[0-9]+/lookup, with the number being
				// the zid. Otherwise the number is the request id and [^/]+ the zid, as in
				// /ediscovery/dcm/[0-9]+/[^/]+/delta-export.
				return prefix + "[0-9]+/" + subType.getUriName(); //No I18N
			}
			return prefix + "[0-9]+/[^/]+/" + subType.getUriName(); //No I18N
		}

		public String constructRequestURI(RequestSubType subType, String requestID, String zid) {
			if (subType.isLookup()) {
				return URI_PREFIX + uriIdentifier + "/" + zid + "/" + subType.getUriName();
			}
			// For DCM EXPORT with request 12 and zid 34 this gives /ediscovery/dcm/12/34/export.
			return URI_PREFIX + uriIdentifier + "/" + requestID + "/" + zid + "/" + subType.getUriName();
		}

		/** Where an agent reports the end of a request to the server, signed by the caller. */
		public String constructNotifyURI(RequestSubType subType, String requestID, String serviceName, String zid, InitiateType initiateType, String reInitID) {
			String uri = URI_PREFIX + uriIdentifier + "/" + requestID + "/" + serviceName + "/" + zid + "/" + subType.getUriName() + "/notify"; //No I18N
			// A null initiateType or NORMAL_REQUEST leaves the URI unchanged. REINIT with id 7
			// gives /ediscovery/dcm/12/svc/34/export/notify/reinit/7.
			return initiateType != null ? uri + initiateType.getURISuffix(reInitID) : uri;
		}
	}

	private EDUtil() {
	}
}
