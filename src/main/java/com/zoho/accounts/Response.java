/*
 * Models a service reply's status, error code and error message. initFromJson parses them from
 * JSON, and toJSONString writes them back with the same keys.
 */
package com.zoho.accounts;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	
	/**
	 * Null, empty or whitespace-only text yields a response with status UNKNOWN. Malformed JSON
	 * throws a JSONException.
	 */
	public static Response initFromJson(String jsonString) throws JSONException {
		if(jsonString != null && !jsonString.trim().equals(""))
		{
			JSONObject resp;
			resp = new JSONObject(jsonString);
			return initFromJson(resp);

		}
		else
		{
			return initFromJson((JSONObject) null);
		}
	}
	
	public static Response initFromJson(JSONObject json)
	{
		Response response = null;
		
		if (json != null) {
			response = new Response();
			// A missing status defaults to FAILURE. Status.valueOf is case-sensitive, so a value
			// like "success" throws an IllegalArgumentException.
			response.setStatus(Status.valueOf(
						json.optString("status", Status.FAILURE.toString()))
					);
			response.setErrorCode(json.optString("error_code"));
			// The message is read from the "method" key, matching the key toJSONString writes.
			response.setErrorMessage(json.optString("method"));
		} else {
			response = new Response();
			response.setStatus(Status.UNKNOWN);
		}
		return response;
	}

    public static enum Status	{SUCCESS, UNKNOWN, FAILURE}

    private Status responseStatus = Status.FAILURE;

    private String errorMessage = null;
    private String errorCode = null;

    public Status getStatus()
    {
        return responseStatus;
    }
    public void setStatus(Status responseStatus)
	{
		this.responseStatus = responseStatus;
	}

    public String getErrorMessage()
    {
        return errorMessage;
    }
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

    public String getErrorCode()
    {
        return errorCode;
    }
	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}



	@Override
	public String toString() {
		try {
			return toJSONString();
		} catch (JSONException e) {
			return e.getMessage();
		}
	}

	public String toJSONString() throws JSONException {
		JSONObject json = new JSONObject();
		// putOpt skips null values, so an unset error code or message is left out of the JSON.
		json.putOpt("status",  this.getStatus());
		json.putOpt("error_code",  this.getErrorCode());
		json.putOpt("method",  this.getErrorMessage());
		
		return json.toString();
	}
}
