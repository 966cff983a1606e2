/*
 * Forwards one HTTP call to a backend and parses the reply as a JSON object. Callers fill in the
 * token, path, query, host, body, verb and API type through the constructor or the setters, then
 * call sendRequest. It builds urls from the host, the API prefix, the uri and an optional query.
 * The dashboard.iscloud property picks the transport: HttpClient 5 for cloud, commons-httpclient 3
 * otherwise. The reply's status is kept for getStatuscode, and the built URL is held in a field
 * that both steps of a send read.
 */
package com.zoho.zohodashboards;

import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.tika.io.IOUtils;
import org.json.JSONObject;

public class ProxyHandler implements ProxyConstant{

	/**
	 * Bare token; the handlers put the scheme prefix in front of it in the authorization header.
	 */
	private String oAuth = null;
	
	private String uri = null;
	
	/**
	 * Query string without its leading "?". Null means no query, and an empty string still adds a
	 * bare "?".
	 */
	private String query = null;

	/**
	 * Base URL used only on-premises; in cloud mode the reports.server property replaces it.
	 */
	private String requestHost = null;

	/**
	 * An empty string means no request body. It must not be null, because both handlers call
	 * equals on it.
	 */
	private String bodyData = null;

	private Method methodType = null;

	private Apitype apiType = null;

	/**
	 * Status of the last response. It keeps its previous value, 0 at first, when a send fails
	 * before a response arrives.
	 */
	private int statusCode;

	/**
	 * Full target URL. Each sendRequest rebuilds it, and the two build methods read it.
	 */
	private String urls = "";

	public ProxyHandler(String oauth, String ruri, String rquery, String host, String body,
						Method method, Apitype type) {
		this.oAuth = oauth;
		this.uri = ruri;
		this.query = rquery;
		this.requestHost = host;
		this.bodyData = body;
		this.methodType = method;
		this.apiType = type;
	}

	public String getoAuth() {
		return oAuth;
	}

	public String getUri() {
		return uri;
	}

	public String getQuery() {
		return query;
	}

	public String getRequestHost() {
		return requestHost;
	}

	public String getBodydata() {
		return bodyData;
	}

	public Method getMethodType() {
		return methodType;
	}

	public Apitype getApiType() {
		return apiType;
	}

	public int getStatuscode() {
		return statusCode;
	}

	public void setoAuth(String oauth) {
		this.oAuth = oauth;
	}

	public void setUri(String ruri) {
		this.uri = ruri;
	}

	public void setQuery(String rquery) {
		this.query = rquery;
	}

	public void setRequestHost(String host) {
		this.requestHost = host;
	}

	public void setBodydata(String body) {
		this.bodyData = body;
	}

	public void setMethodType(Method method) {
		this.methodType = method;
	}

	public void setApiType(Apitype type) {
		this.apiType = type;
	}

	private static final Logger LOGGER = Logger.getLogger(ProxyHandler.class.getName());

	/**
	 * Example: with apiType RESTAPI, host H, uri "/dashboards" and query "a=1", urls becomes H +
	 * "/restapi/internal/v1/dashboards?a=1". The URL is rebuilt from scratch on each call, so a
	 * reused instance does not pile up paths.
	 */
	public JSONObject sendRequest() throws Exception {
		LOGGER.log(Level.INFO, "[DEBUG-RequestHandler.sendRequest] Entered");
		urls = getUrlPath();
		urls = urls + this.uri;
		if(this.query != null) {
			LOGGER.log(Level.INFO, "[DEBUG-RequestHandler.sendRequest] has quert");
			urls = urls + PARAM_ADD + this.query;
		}
		LOGGER.log(Level.INFO, "[DEBUG-sendRequest] url ", urls);
		return commonHandler();

	}

	/**
	 * Only the exact lowercase "true" selects cloud. The property must be set, because equals is
	 * called on its value.
	 */
	private JSONObject commonHandler() throws Exception {

		LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.commoneHandler] Entered");
		String isCloud = AppResources.getProperty("dashboard.iscloud");
		if (isCloud.equals(TRUE_S_VALUE)) {
			LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.commoneHandler] Cloud");
			return commonCloudHandler();
		}
		LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.commoneHandler] Onpremis");
		return commonOnpremisHandler();

	}
	
	/**
	 * Creates a new client for each call, sets the body only when it is non-empty, and sends JSON
	 * Accept and Content-type headers with the token. The response body is read fully as UTF-8.
	 * Any exception during the exchange is logged and not rethrown, which leaves res empty.
	 * Afterwards the stream, the response and the client are closed in that order.
	 */
	private JSONObject commonCloudHandler() throws Exception {
		LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.commonCloudHandler] Entered");
		CloseableHttpClient client;
		client = null;
		CloseableHttpResponse response;
		response = null;
		InputStream instream;
		instream = null;
		String res = "";
		try {
			client = HttpClients.createDefault();
			HttpUriRequest httpmethod = buildCloudHttpClientMethod();
			if (!bodyData.equals(EMPTY_VALUE)) {
				StringEntity entity = new StringEntity(bodyData, StandardCharsets.UTF_8);
				httpmethod.setEntity(entity);
			}
		 
			httpmethod.setHeader("Accept", "application/json");
			httpmethod.setHeader("Content-type", "application/json");
			httpmethod.setHeader("AUTHORIZATION", ZOHO_OAUTHTOKEN + oAuth);
			response = client.execute(httpmethod);
		 
			HttpEntity rentity = response.getEntity();
			this.statusCode = response.getCode();
			if (rentity != null) {
				instream = rentity.getContent();
				byte[] bytes = IOUtils.toByteArray(instream);
				res = new String(bytes,"UTF-8");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.urlPutBodyHandler] error while  closing connection", e);
		} finally {
			try {
				if (instream != null) {
					instream.close();
				}
				if (response != null) {
					response.close();
				}
				if (client != null) {
					client.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.urlPutBodyHandler] error while  closing OutputStreamWriter", e);
			}
		}
		// An empty res after a caught failure, or a body that is not a JSON object, such as an
		// array or plain text, makes this constructor throw JSONException. That is how failures
		// reach the caller.
		return new JSONObject(res);
	}

	/**
	 * Each of the four verbs maps to its HttpClient 5 request class. A null methodType throws
	 * NullPointerException at the switch, before the default branch is reached.
	 */
	private HttpUriRequest buildCloudHttpClientMethod() {
		LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildCloudHttpClientMethod] entered");
		switch (this.methodType) {
			case GET:
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildCloudHttpClientMethod] Method GET");
				return new HttpGet(this.urls);
			case POST:
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildCloudHttpClientMethod] Method POST");
				return new HttpPost(this.urls);
			case PUT:
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildCloudHttpClientMethod] Method PUT");
				return new HttpPut(this.urls);
			case DELETE:
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildCloudHttpClientMethod] Method DELETE");
				return new HttpDelete(this.urls);
			default: {
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildCloudHttpClientMethod] Default Method GET");
				return new HttpGet(this.urls);
			}
		}

	}

	/**
	 * Builds a commons-httpclient 3 request and executes it, and executeMethod returns the status
	 * code. Exceptions are logged, not thrown, so the empty res then makes the JSONObject
	 * constructor throw. Unlike the cloud path, no Accept header is set, and the JSON content type
	 * comes only from the request entity.
	 */
	private JSONObject commonOnpremisHandler() throws Exception {
		LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.commonOnpremisHandler] Entered");
		String res = "";
		HttpClient client = new HttpClient();
		HttpMethodBase httpRequest = null;
		try {
			httpRequest = buildOnpremisHttpClientMethod();
			if (!bodyData.equals(EMPTY_VALUE)) {
				RequestEntity requestEntity = new StringRequestEntity(bodyData, "application/json", "UTF-8");
				// Only entity-enclosing methods, POST and PUT here, can carry a body. For GET or
				// DELETE a non-empty body is dropped without notice.
				if(httpRequest instanceof EntityEnclosingMethod) {
					((EntityEnclosingMethod) httpRequest).setRequestEntity(requestEntity);
				}
				
			}
			httpRequest.addRequestHeader("AUTHORIZATION", ZOHO_OAUTHTOKEN + oAuth);
			this.statusCode = client.executeMethod(httpRequest);
			res = httpRequest.getResponseBodyAsString();
		} catch (HttpException e) {
			LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.commonOnpremisHandler] HttpException", e);
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.commonOnpremisHandler] IOException", e);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.commonOnpremisHandler] Exception", e);
		}  finally {
			// Returns the connection to the client whether the call succeeded or failed.
			httpRequest.releaseConnection();
		}
		return new JSONObject(res);
	}

	private HttpMethodBase buildOnpremisHttpClientMethod() {
		LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildOnpremisHttpClientMethod] entered");
		switch (this.methodType) {
			case GET:
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildOnpremisHttpClientMethod] Method GET");
				return new GetMethod(this.urls);
			case POST:
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildOnpremisHttpClientMethod] Method POST");
				return new PostMethod(this.urls);
			case PUT:
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildOnpremisHttpClientMethod] Method PUT");
				return new PutMethod(this.urls);
			case DELETE:
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildOnpremisHttpClientMethod] Method DELETE");
				return new DeleteMethod(this.urls);
			default: {
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.buildOnpremisHttpClientMethod] DEFAULT Method GET");
				return new GetMethod(this.urls);
			}
		}

	}

	/**
	 * Joins the host and the prefix for the API type, and COMMON uses the host alone. For example,
	 * INTEG on host H gives H + "/integapi". A null apiType throws NullPointerException at the
	 * switch.
	 */
	private String getUrlPath() {
		String reportsUrl = "";
		switch (this.apiType) {
			case MOBILEBI: {
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getUrlPath] url type MOBILEBI");
				reportsUrl = getHost();
				reportsUrl = reportsUrl + MOBILEBIAPI_PATH;
				break;
			}
			case ANALYTICSAPI: {
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getUrlPath] url type ANALYTICSAPI");
				reportsUrl = getHost();
				reportsUrl = reportsUrl + ANALYTICSAPI_PATH;
				break;
			}
			case RESTAPI: {
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getUrlPath] url type RESTAPI");
				reportsUrl = getHost();
				reportsUrl = reportsUrl + RESTAPI_PATH;
				break;
			}
			case MOBAPP_RESTAPI: {
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getUrlPath] url type MOBAPP_RESTAPI");
				reportsUrl = getHost();
				reportsUrl = reportsUrl + MOBAPP_RESTAPI_PATH;
				break;
			}
			case INTEG: {
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getUrlPath] url type INTEG");
				reportsUrl = getHost();
				reportsUrl = reportsUrl + INTEGAPI_PATH;
				break;
			}
			case COMMON: {
				LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getUrlPath] url type COMMOMN");
				reportsUrl = getHost();
				break;
			}
			default: 
				break;
		}

		return reportsUrl;
	}

	/**
	 * Uses the same case-sensitive cloud test as commonHandler. In cloud mode the host comes from
	 * the reports.server property; otherwise it comes from the caller-supplied requestHost.
	 */
	private String getHost() {
		LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getHost] entered");
		String isCloud = AppResources.getProperty("dashboard.iscloud");
		if (isCloud.equals(TRUE_S_VALUE)) {
			LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getHost] Cloud");
			LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getReport] getReportsUrl");
			String reportsUrl = AppResources.getProperty("reports.server");
			LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getReport] getReportsUrl reports.server ");
			return reportsUrl;
		}
		LOGGER.log(Level.INFO, "[DEBUG-ProxyHandler.getHost] On-Permises");
		return this.requestHost;

	}

}
