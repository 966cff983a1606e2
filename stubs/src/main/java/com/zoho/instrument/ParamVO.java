/* Stand-in for the monitoring library (com.zoho.instrument): one time-series sample. */
package com.zoho.instrument;

public class ParamVO {

	public enum Scope { SERVICE, GLOBAL }

	final String module;
	final String name;
	final String type;
	final String param;
	final long time;
	final long value;
	final Scope scope;

	public ParamVO(String module, String name, String type, String param, long time, long value, Scope scope) {
		this.module = module;
		this.name = name;
		this.type = type;
		this.param = param;
		this.time = time;
		this.value = value;
		this.scope = scope;
	}

	String key() {
		return module + "/" + name + "/" + type + "/" + param;
	}
}
