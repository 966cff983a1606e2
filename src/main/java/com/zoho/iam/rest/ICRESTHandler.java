package com.zoho.iam.rest;

import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ICRESTCookie;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * A service's hooks on the answer: messages in the user's language, data messages turned into JSON
 * and cookies written on the response.
 */
public abstract class ICRESTHandler
{
	public abstract String getI18nMessage(HttpServletRequest request, String key, Object... params) throws ICRESTException;

	public abstract JSONObject deserialize(Object message) throws ICRESTException;

	/**
	 * ICRESTServlet calls this once for each cookie of the answer, after the status and headers
	 * are set.
	 */
	public abstract void setCookie(HttpServletResponse response, ICRESTCookie cookie);
}
