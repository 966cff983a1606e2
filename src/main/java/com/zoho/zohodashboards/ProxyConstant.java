/*
 * String pieces that ProxyHandler inherits by implementing this interface and joins into request
 * URLs and the authorization header. Each field is implicitly public static final and is built
 * with new String, so it is a distinct object and not the interned literal. Comparisons with these
 * values must therefore use equals, as ProxyHandler does.
 */
package com.zoho.zohodashboards;

public interface ProxyConstant {

	static final String SHARED_DASHBOARD_PATH = new String("/database/shared");

	static final String GET = new String("GET");

	static final String PUT = new String("PUT");

	static final String AUTHORIZATION = new String("Authorization");

	/**
	 * Ends with a space so that appending the token gives the scheme, one space, and then the
	 * token.
	 */
	static final String ZOHO_OAUTHTOKEN = new String("Zoho-oauthtoken ");

	static final String FORWARD_SLASH = new String("/");

	/**
	 * Placed between the path and the query in sendRequest, and only when a query is set.
	 */
	static final String PARAM_ADD = new String("?");

	static final String AND = new String("&");

	static final String DASHBOARDS_PATH = new String("/dashboards");

	static final String DASHBOARD_PATH = new String("/dashboard");
	
	static final String TEMPLATE_PATH = new String("/templates");
	
	static final String APP_CONFIG_PATH = new String("/common/appconfig");

	static final String RECENT_VIEW_PATH = new String("/recentviews");

	static final String TRASH_PATH = new String("/trashview");

	static final String FAVOURITES = new String("/favourite");

	static final String REPORTS_PATH = new String("/reports");

	/**
	 * ProxyHandler compares the body with this and attaches a request entity only when the two
	 * differ.
	 */
	static final String EMPTY_VALUE = new String("");

	static final String POST = new String("POST");

	static final String DELETE = new String("DELETE");

	static final String NEW_MODEL = new String("isNewModel=true");

	/**
	 * Compared case-sensitively with the dashboard.iscloud property to choose between the cloud
	 * and on-premises paths.
	 */
	static final String TRUE_S_VALUE = new String("true");

	static final String INTEGAPI_PATH = new String("/integapi");
	
	static final String MOBILEBIAPI_PATH = new String("/mobilebiapi");
	
	static final String ANALYTICSAPI_PATH = new String("/analyticsapi");
	
	static final String RESTAPI_PATH = new String("/restapi/internal/v1");
	
	/**
	 * Same as the REST path with "/mobapp" appended.
	 */
	static final String MOBAPP_RESTAPI_PATH = new String("/restapi/internal/v1/mobapp");
	
	static final String REQUEST_HOST = new String("");
	

}
