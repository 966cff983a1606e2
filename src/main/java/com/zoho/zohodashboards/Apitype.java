/*
 * API families that ProxyHandler maps to URL prefixes; COMMON adds no prefix.
 */
package com.zoho.zohodashboards;

enum Apitype {
	MOBILEBI,
	ANALYTICSAPI,
	RESTAPI,
	MOBAPP_RESTAPI,
	INTEG,
	COMMON
}
