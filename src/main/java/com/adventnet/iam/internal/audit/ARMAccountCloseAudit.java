/*
 * Fetches one user's account-closure audit records for the past month from the ARM service.
 * getAudit posts a signed search request with the id type, the id and a time window, then parses
 * the JSON array reply into AccountCloseAudit protobuf messages. An empty reply, an ERROR object,
 * a JSON error or any other exception is logged and returns null. Callers therefore get null
 * rather than an empty array when nothing usable came back.
 */
package com.adventnet.iam.internal.audit;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.internal.util.CSUtil;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARMAccountCloseAudit 
{
	private static final Logger LOGGER = Logger.getLogger(ARMAccountCloseAudit.class.getName());
	
	public static AuditResourceProto.AccountCloseAudit[] getAudit(String idType, String id)
	{
		try
		{
			String url = AccountsConfiguration.ARM_DOMAIN_URL.toStringValue();
			String params = null;
			url += "/aca/search";
			String type = null;
			String zid = null;
		
			Calendar cal = Calendar.getInstance();
			// The window runs from the same moment one calendar month earlier up to now, both in
			// epoch milliseconds.
			cal.add(Calendar.MONTH, -1);
			Long from =  cal.getTimeInMillis();
			Long to = System.currentTimeMillis();
		
			zid = id;
			// "zid" maps to the ARM type "zuid" and "email" passes through unchanged; the id
			// itself is sent as the zid parameter in both cases.
			if("zid".equals(idType))
				type = "zuid";
			else if("email".equals(idType))
				type = "email";
			
			params = "type="+type+"&zid="+zid+"&from="+from+"&to="+to+"&iscsignature="+SecurityUtil.sign();
			// Posts with a 10000 ms timeout, forwarding the current request's remote IP when this
			// thread has a request.
			String resp = CSUtil.connectAndPost(url, 10000, params, (IAMUtil.getCurrentRequest() != null) ? IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()) : null, false);
			if (Util.isValid(resp))
			{
				try
				{
					JSONArray outArray = new JSONArray(resp);
					// ARM reports errors as a one-element array whose object has an ERROR key; a
					// single record without that key falls through and is parsed.
					if ((outArray != null) && (outArray.length() == 1))
					{
						JSONObject errorObject = outArray.getJSONObject(0);
						if ((errorObject != null) && (errorObject.has("ERROR")))
						{
							LOGGER.log(Level.WARNING, "Error returned from ARM");
							return null;
						}
					}

					// LinkedHashSet keeps ARM's order and drops records that are equal in every
					// field.
					Set<AuditResourceProto.AccountCloseAudit> acaList = new LinkedHashSet<AuditResourceProto.AccountCloseAudit>();
					for(int i=0;i<outArray.length();i++)
					{
						JSONObject obj = outArray.getJSONObject(i);
						if (obj != null)
						{
							try
							{
								AuditResourceProto.AccountCloseAudit.Builder accountCloseAuditBuilder = AuditResourceProto.AccountCloseAudit.newBuilder();
								// Zuid arrives as a number and is stored as its decimal string; a
								// missing or mistyped field throws, and only that record is
								// skipped.
								accountCloseAuditBuilder.setZaid(obj.getString("Zaid")) 
												   .setZuid(String.valueOf(obj.getLong("Zuid")))
												   .setUsedServices(obj.getString("UsedServices"))
												   .setUsername(obj.getString("UserName"))
												   .setCreatedTime(obj.getLong("AuditedTime"));
	
								acaList.add(accountCloseAuditBuilder.build());
							}
							catch(Exception e)
							{
								LOGGER.log(Level.WARNING, "Exception in setting aca object {0} {1}", new Object[] {e, obj});
							}
						}
					}
					if(acaList.isEmpty())
					{
						return null;
					}
					else
					{
						// The zero-length array only fixes the element type; toArray allocates an
						// array of the set's size.
						AuditResourceProto.AccountCloseAudit aca[] = new AuditResourceProto.AccountCloseAudit[0];
						return acaList.toArray(aca);
					}
				}
				catch(JSONException e)
				{
					LOGGER.log(Level.WARNING, "JSON Exception while converting to json", e);
					return null;
				}
			}
			else
			{
				LOGGER.log(Level.WARNING, "Empty or null returned from ARM");
				return null;
			}
		}
		catch(Exception e)
		{        
			LOGGER.log(Level.WARNING,"Exception", e);
			return null;
		}
	}
}
