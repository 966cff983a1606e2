/*
 * Holds the request header names the framework uses, each enum constant carrying its exact header
 * text.
 */
package com.zoho.resource.util;

/** Constants of the REST resource framework. */
public class RESTConstants {

	/** Request headers the framework reads or sets. */
	public enum HTTPHeader {
		HTTP_METHOD_OVERRIDE("X-HTTP-Method-Override"),
		REMOTE_DATA("X-Remote-Data"),
		START_TIME("X-Start-Time"),
		IGNORE_MEMCACHE("X-Ignore-Memcache"),
		IGNORE_REDISCACHE("X-Ignore-Rediscache"),
		CACHE_MIGRATION("X-Cache-Migration"),
		DISABLE_MAIL("X-Disable-Mail"),
		AUDITING_DONE("X-Auditing-Done"),
		IGNORE_DEFAULT_CRITERIA("X-Ignore-Default-Criteria"),
		ACCEPT_TYPE_OVERRIDE("X-Accept-Type-Override"),
		SLAVE_FETCH("X-Slave-Fetch"),
		INCLUDE_REFERENCE("X-Include-Reference"),
		ACP_REQUIRED("X-ACP-Required");

		private final String name;

		HTTPHeader(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Returns the header text instead of the constant's name, so concatenating a constant
		 * yields a usable header such as X-Slave-Fetch.
		 */
		@Override
		public String toString() {
			return name;
		}
	}
}
