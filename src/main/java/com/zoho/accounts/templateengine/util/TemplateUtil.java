/*
 * Copies a chosen list of request parameters either into a sign-in configuration JSON object or
 * into a URL-encoded query string for a script. Both methods walk the given names in order and
 * read single values with getParameter. They treat "scopes" specially by joining all of its values
 * with commas. Absent parameters are left out of the output, though updateParameters still records
 * every requested name.
 */
package com.zoho.accounts.templateengine.util;

import com.zoho.accounts.internal.util.Util;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateUtil {
	
	/**
	 * Writes "params" (name to value, only for parameters that are present) and "paramsNames"
	 * (every requested name, in order, even if absent) into signInConfig, replacing any earlier
	 * entries under those keys.
	 */
	public static void updateParameters(HttpServletRequest request,JSONObject signInConfig,String[] parameters) throws JSONException
	{
		JSONObject paramsJSON = new JSONObject();
		JSONArray paramNamesJSON = new JSONArray();
		
		for (String parameterName : parameters) {
			if ("scopes".equals(parameterName)) {
				String[] paramValues = request.getParameterValues("scopes");
				StringBuilder scopeBuilder = new StringBuilder();
				if (paramValues != null) {
					for (String paramValue : paramValues) {
						scopeBuilder.append(paramValue + ",");
					}
					// Drops the trailing comma left by the loop; for values a and b the builder
					// holds "a,b," and becomes "a,b".
					scopeBuilder.deleteCharAt(scopeBuilder.lastIndexOf(","));
					paramsJSON.put(parameterName, scopeBuilder.toString());
				}
			} else {
				String paramValue = request.getParameter(parameterName);
				if (paramValue != null) {
					paramsJSON.put(parameterName, paramValue);
				}
			}
			// Recorded whether or not a value was found, so paramsNames can list names that params
			// lacks.
			paramNamesJSON.put(parameterName);
		}
		signInConfig.put("params", paramsJSON);
		signInConfig.put("paramsNames", paramNamesJSON);
	}
	
	/**
	 * Builds name=value pairs joined by '&', with each side passed through Util.encode; for scope
	 * values x and y it yields "scopes=" followed by encode("x,y"). Returns an empty string when
	 * no requested parameter is present.
	 */
	public static String getScriptParams(HttpServletRequest request,String[] parameters)
	{
		StringBuilder signupScriptParams = new StringBuilder();
		
		for (String parameterName : parameters) 
		{
			if ("scopes".equals(parameterName)) 
			{
				String[] paramValues = request.getParameterValues("scopes");
				StringBuilder scopeBuilder = new StringBuilder();

				if (paramValues != null) 
				{
					for (String paramValue : paramValues) 
					{
						scopeBuilder.append(paramValue + ",");
					}
					scopeBuilder.deleteCharAt(scopeBuilder.lastIndexOf(","));
					signupScriptParams.append(Util.encode(parameterName)).append("=")
							.append(Util.encode(scopeBuilder.toString())).append('&');
				}
			}
			else
			{
				String paramValue = request.getParameter(parameterName);
				if (paramValue != null) 
				{
					signupScriptParams.append(Util.encode(parameterName))
							.append("=")
							.append(Util.encode(paramValue))
							.append('&');
				}
			}
		}

		// Removes the '&' left after the last pair; the length check keeps an empty result from
		// failing on deleteCharAt(-1).
		if (signupScriptParams.length() > 0) 
		{
			signupScriptParams.deleteCharAt(signupScriptParams
					.length() - 1);
		}
		
		return signupScriptParams.toString();
	}
}
