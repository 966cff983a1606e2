/*
 * HTTP verbs that ProxyHandler turns into request objects for both client libraries.
 */
package com.zoho.zohodashboards;

enum Method {

	GET, POST, PUT, DELETE
}
