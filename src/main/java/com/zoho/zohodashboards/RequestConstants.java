/*
 * Shared names and literal values, mostly JSON field keys such as status, data and dashboardId,
 * plus version strings, flags and a fixed error message. As interface fields they are implicitly
 * public static final, and implementing classes can use them unqualified.
 */
package com.zoho.zohodashboards;

public interface RequestConstants {
	
	static final String STATUS = "status";
	
	static final String SUCCESS = "success";
	
	static final String DATA = "data";
	
	static final String DASHBOARD_ID = "dashboardId";
	
	static final String DASHBOARD_LIST = "dashboardList";
	
	static final String CREATED_BY = "createdBy";
	
	static final String ISSHARED = "isShared";
	
	static final String ME = "Me";
	
	static final String COLUMNS = "columns";
	
	/**
	 * Boolean counterpart of TRUE_VALUE, kept beside the string keys for callers that implement
	 * this interface.
	 */
	static final boolean FALSE_VALUE = false;
	
	static final String TABBED = "tabbedDashboard";
	
	/**
	 * Version strings are compared as text, so equals works but ordering does not follow version
	 * order.
	 */
	static final String VERSION_VALUE_1_0_5 = "1.0.5";
	
	static final String VERSION_VALUE_1_0_6 = "1.0.6";
	
	static final String REPORT_LIST = "reportlist";
	
	static final String LAYOUT_JSON = "layoutJson";
	
	static final String VIEW_LIST = "viewList";
	
	static final boolean TRUE_VALUE = true;
	
	static final String EMPTY_STRING = "";
	
	static final String DSHARED_BY = "zdSharedBy";
	
	static final String ZUID = "zuid";
	
	static final String IS_USER_PHOTO_EXIST = "isUserPhotoExist";
	
	static final String FIRST_NAME = "firstName";
	
	static final String LAST_NAME = "lastName";
	
	static final String DISPLAY_NAME = "displayName";

	static final String COLUMN_INDEX = "columnindex";
	
	static final String DATA_TYPE = "datatype";
	
	static final String OPERATION = "operation";
	
	static final String NUMERIC = "numeric";
	
	static final String VALUE = "value";
	
	/**
	 * Separator for joining or splitting comma-separated values.
	 */
	static final String COMMA = ",";
	
	static final String MODIFIED_TIME = "modifiedTime";
	
	/**
	 * Same text as ProxyConstant.AUTHORIZATION. A class implementing both interfaces must qualify
	 * it, because an unqualified reference is ambiguous.
	 */
	static final String AUTHORIZATION = "Authorization";
	
	/**
	 * Path prefix; it starts with "/" and has no trailing slash, so it joins directly before
	 * another "/…" segment.
	 */
	static final String ADDITIONALPATH = "/zd";
	
	static final String DRILL_INFO = "drill_info";
	
	static final String VMF_INFO = "vmf_info";
	
	static final String RAF_INFO = "raf_info";
	
	static final String TL_INFO = "tl_info";
	
	static final String DRLBYX = "drlbyx";
	
	static final String DCCID = "DCCID";
	
	static final String DCAOT = "DCAOT";
	
	static final String DCOP = "DCOP";
	
	static final String DCTID = "DCTID";
	
	/**
	 * Fixed generic message text, in English only.
	 */
	static final String ERROR_MESSAGE = "Something went wrong";
	
	static final String LVL = "lvl";
	
	static final String PATH = "path";
	
	static final String VERSION = "version";
	
	static final String YINDEX = "yindex";
	
	static final String ID = "id";
	
	static final String MY_DASHBOARDS = "myDashboards";
	
	static final String SHARED_DASHBOARD = "sharedDashboards";
	
	static final String DASHBOARD_INFO = "dashboardInfo";
	
	static final String TO = "to";
	
	static final String BELOW = "below";
	
	static final String ABOVE = "above";
		
	/**
	 * Upper-case, unlike the other value constants, so equals against it is case-sensitive.
	 */
	static final String CONTINUOUS = "CONTINUOUS";
	
	static final String INVOLVED_VIEW_INFO = "involvedViewsInfo";
	
	static final String SHARED_BY = "sharedBy";
	
	/**
	 * Lowercase "failure", which differs from FAILUER1 in case.
	 */
	static final String FAILUER = "failure";
	
	static final String MULTI_Y = "ismultiy";
	
	/**
	 * Capitalized "Failure" built with new String, so it is a distinct object and must be compared
	 * with equals.
	 */
	static final String FAILUER1 = new String("Failure");
	
	static final String LIST = "list";
	
	static final String COUNT = "count";
}
