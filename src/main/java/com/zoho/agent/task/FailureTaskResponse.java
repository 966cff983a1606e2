/*
 * Failure response with status FAILURE. It copies the error code, message key, error name,
 * replacement values and cause of a ZRAgentException into the shared JSONObject and reads each one
 * back by its key. A missing key is printed and yields null.
 */
package com.zoho.agent.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.task.intrface.AgentTaskResponse;

import java.util.Arrays;

import org.json.JSONException;

public class FailureTaskResponse extends AbstractAgentTaskResponse {

	public FailureTaskResponse(AgentTask agentTask, ZRAgentException zrex) {
		super(agentTask, AgentTaskResponse.Status.FAILURE);
		try {			
			jsonObject.put("errCode", zrex.getZrAgentErrorCode().errorCode);
			// In org.json, put with a null value removes the key, so when the exception has no
			// cause, getCause returns null.
			jsonObject.put("exceptionMessage", zrex.getCause());
			jsonObject.put("i18nKey", zrex.getZrAgentErrorCode().errorMsgKey);
			jsonObject.put("error", zrex.getZrAgentErrorCode().errorName);
			// Arrays.toString gives "[a, b]"; the brackets and separators are removed when the
			// values are read back.
			jsonObject.put("values", Arrays.toString(zrex.getValsToReplace()));
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	public FailureTaskResponse(String json) {
		super(json);
	}

	public String getErrorCode()  {
		try {
			return jsonObject.get("errCode").toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return  null;			
		}
	}

	public String getI18nKey()  {
		try {
			return jsonObject.getString("i18nKey");
		} catch (JSONException e) {
			e.printStackTrace();
			return  null;			
		}
	}

	public String getCause()  {
		try {
			return jsonObject.getString("exceptionMessage");
		} catch (JSONException e) {
			e.printStackTrace();
			return  null;			
		}
	}

	public String getErrorName() {
		try {
			return jsonObject.getString("error");
		} catch (JSONException e) {
			e.printStackTrace();
			return  null;			
		}
	}

	public String[] getValsToReplace() {
		try {
			String raw = jsonObject.getString("values");
			// Arrays.toString of a null array gives the text null, which maps back to a null
			// array. The text [] gives an empty array, and [a, b] gives {a, b}.
			if ("null".equals(raw)) return null;
			if (raw.startsWith("[") && raw.endsWith("]")) raw = raw.substring(1, raw.length() - 1);
			return raw.isEmpty() ? new String[0] : raw.split(", ");
		} catch (JSONException e) {
			e.printStackTrace();
			return  null;			
		}
	}
}
