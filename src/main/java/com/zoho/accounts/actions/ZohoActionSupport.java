/*
 * Base Struts action that receives the servlet request and response through the aware-interface
 * callbacks and keeps them in protected fields for subclasses, with helpers that put values into
 * and read values from the current ActionContext map.
 */
package com.zoho.accounts.actions;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;

public class ZohoActionSupport extends ActionSupport
		implements ServletRequestAware, ServletResponseAware {
	private static final long serialVersionUID = -3577234629025297486L;

	protected HttpServletRequest request;
	protected HttpServletResponse response;

	public static final String REDIRECT = "redirect";

	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Returns this so that several puts can be chained.
	 */
	public ZohoActionSupport setValue(String key, Object value) {
		ActionContext.getContext().put(key, value);
		return this;
	}

	public static Object getValue(String key) {
		return ActionContext.getContext().get(key);
	}
}
