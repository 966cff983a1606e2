/*
 * Helpers for an org merge that talk to other services and to a payment endpoint. getData posts a
 * signed IAM action to a service's handleiamaction URL and unwraps the response. appHasData and
 * getCustomMessage read per-zaaid entries from a stored service reply. getPaymentResponse gathers
 * ids per service into one request for getServicesPaymentInfo, which turns the license reply into
 * an id-to-paid map. Most failures are logged and reported as null or false rather than thrown.
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgMergeUtil {
	private static final Logger LOGGER = Logger.getLogger(OrgMergeUtil.class.getName());
    private static final String X_CAN_MIGRATE = "x_can_migrate";
    /**
     * Returns the service's response field as a string when the result is success, and null
     * otherwise. Null also covers an unknown service, a null reply and any exception, so callers
     * cannot tell these cases apart.
     */
    public static String getData(IAMUtil.Action action, Long fromOrgID, Long toOrgID, JSONObject reqJson, String servicename) {
		try {
			Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(servicename);
			if (service != null) {
				// Adds a slash only when it is missing, so base URLs with or without a trailing
				// slash both end in /handleiamaction.
				String url = service.getWebUrl().endsWith("/") ? service.getWebUrl() : (service.getWebUrl() + "/");
				url += "handleiamaction";
				String sign = SecurityUtil.sign();
				String serviceResponse = null;
				JSONObject serviceResponseJson = null;
				// The action name is sent in lower case, the request JSON is URL-encoded into the
				// data parameter, and each call gets a fresh signature.
				String params = "action=" + action.toString().toLowerCase() + "&iscsignature=" + sign + "&data=" +IAMEncoder.encodeURL(reqJson.toString());
				serviceResponse = CSUtil.connectAndPostwithException(url, params);
				if (serviceResponse == null)
				{
					return null;
				}
				else 
				{
					serviceResponseJson = new JSONObject(serviceResponse);
					if("success".equals(serviceResponseJson.optString("result")))
					{
						// get throws when response is absent, and the catch below then turns that
						// into null.
						return serviceResponseJson.get("response").toString();
					}
					else
					{
						if(serviceResponseJson.has("error"))
						{
							LOGGER.log(Level.WARNING, "Unable to perform iam action {0} for service {1} while merging orgs {2} and {3} with error {4} ", new Object[]{action.toString(),servicename,fromOrgID,toOrgID,serviceResponseJson.get("error")});
						}
						else
						{
							LOGGER.log(Level.WARNING, "Unable to perform iam action {0} for service {1} while merging orgs {2} and {3}", new Object[]{action.toString(),servicename,fromOrgID,toOrgID});
						}
						return null;
					}
				}
			} else {
				LOGGER.log(Level.WARNING, "{0} service not known to IAM ", servicename);
				return null;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"Exception while performing iam action " + action.toString() + " for service " + servicename
							+ " while merging orgs" + fromOrgID + "and " + toOrgID,
					e);
			return null;
		}
	}
	/**
	 * Returns whether current {@code app} has anything to migrate in given {@code zaaid}.
	 * @param zaaid
	 * @param serviceData
	 * @return true if {@code app} has any info to migrate
	 *         otherwise false
	 */
	public static boolean appHasData(String zaaid,JSONObject serviceData) {
		try
		{
			// The first zidData entry whose zid equals zaaid decides the result; a missing data
			// flag reads as false, and so does a zaaid with no entry.
			if(serviceData != null && serviceData.has("zidData"))
			{
				JSONArray zaaidsData = serviceData.getJSONArray("zidData");
				for(int i=0;i<zaaidsData.length();i++)
				{
					JSONObject zaaidData = zaaidsData.getJSONObject(i);
					if(zaaid.equals(zaaidData.optString("zid")))
					{
						return zaaidData.optBoolean("data");
					}
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		catch(JSONException e)
		{
            LOGGER.log(Level.WARNING,"JSON exception while checking for app account data",e);
			return false;
		}
	}
    /**
     * Reads the x_can_migrate value of the first matching zidData entry. It returns an empty
     * string when the reply, the list, the entry or the value is missing. Unlike appHasData, JSON
     * errors are logged and rethrown.
     */
    public static String getCustomMessage (String zaaid,JSONObject serviceData) throws JSONException {
        try {
            if(serviceData != null && serviceData.has("zidData"))
            {
                JSONArray zaaidsData = serviceData.getJSONArray("zidData");
                for(int i=0;i<zaaidsData.length();i++)
                {
                    JSONObject zaaidData = zaaidsData.getJSONObject(i);
                    if(zaaid.equals(zaaidData.optString("zid")))
                    {
                        return zaaidData.optString(X_CAN_MIGRATE);
                    }
                }
                return "";
            }
            else
            {
                return "";
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"JSON Exception while checking for custom message "+ e);
            throw e;
        }
    }
	/**
	 * Returns whether app has directory zaaid associated by checking whether given {@code zaaid} has either
	 * parent zaaid or directory zaaid.
	 * @param zaaid
	 * @return {@code true} if app has directory zaaid associated, else {@code false}
	 * @throws IAMException
	 */
	public static boolean isDirectoryAssociated(String zaaid) throws IAMException
	{
		// A non-numeric zaaid makes Long.parseLong throw before any lookup, and an unknown account
		// gives false.
		AccountsProto.Account.AppAccount appAccount = com.adventnet.iam.internal.Util.appAccountAPI.getAppAccountInternal(Long.parseLong(zaaid));
		if(appAccount != null && (appAccount.hasParentZaaid() || appAccount.hasDirectoryZaaid()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
   //payment
	public static HashMap<String,Boolean> getPaymentResponse(Map<String,JSONObject> serviceResponseMap,Map<String,List<String>> paymentCheckMap) {
		try {
			JSONArray pServices = new JSONArray();
			if(paymentCheckMap != null)
			{
				for(String servicename: paymentCheckMap.keySet())
				{
					if("true".equals(AppConfiguration.getConfiguration(servicename,"payment.hash.check","false")))
					{
						// A service with the setting but no stored reply adds no entries.
						JSONObject serviceData = serviceResponseMap.containsKey(servicename) ? serviceResponseMap.get(servicename):null ;
						if(serviceData != null) {
						    JSONArray zidData = serviceData.optJSONArray("zidData");
						    for(int i=0;i<zidData.length();i++)
						    {
						    	JSONObject json = zidData.optJSONObject(i);
						    	updatePaymentRequestData(pServices,servicename,json.optString("payment_hash"));
						    }
						}
					}
					else
					{
				    	List<String> zaaids = paymentCheckMap.get(servicename);
				    	for(String zaaid: zaaids)
				    	{
				    		updatePaymentRequestData(pServices,servicename,zaaid);
				    	}
					}
				}
			}

            JSONObject pMainJson = new JSONObject();
            pMainJson.put("serviceorgs", pServices);

            return getServicesPaymentInfo(pMainJson);
		}
		catch (JSONException e) {
            LOGGER.log(Level.WARNING,"JSON Exception while getting payment information "+ e);
		}
		catch(Exception e) {
            LOGGER.log(Level.WARNING,"Exception while getting payment information "+ e);
		}
		return null;
	}
    public static boolean isMultiAppAccountSupported(String service)
    {
        return "true".equals(AppConfiguration.getConfiguration(service, "multi.appaccount.support","false"));
    }
	/**
	 * Returns null for a null array and an empty list for an empty one.
	 */
	public static List<String> convertJSONArrayToList(JSONArray jsonArray) throws JSONException
	{
		List<String> convertedList = null;
		if(jsonArray != null )
		{
			convertedList = new ArrayList<String>();
            for(int i=0;i<jsonArray.length();i++)
			{
				convertedList.add(jsonArray.getString(i));
			}
		}
		return convertedList;
	}
	/**
	 * Appends a servicename and zsoid pair to pServices in place; the zsoid may be a zaaid or a
	 * payment hash.
	 */
	public static void updatePaymentRequestData(JSONArray pServices,String servicename,String zid) throws JSONException{
		JSONObject pService = new JSONObject();
		pService.put("servicename",servicename);
		pService.put("zsoid",zid);
		pServices.put(pService);
	}
	/**
	 * Returns null when the reply is invalid, the top-level result is not success, or
	 * licensedetails is missing. It also returns null when any single entry is neither a success
	 * with details nor a failure with the specific CODE value, so one bad entry voids the whole
	 * map.
	 */
	public static HashMap<String,Boolean> getServicesPaymentInfo(JSONObject pMainJson) throws Exception
	{
		String sign = SecurityUtil.sign();
		String baseURL = AccountsConfiguration.getConfiguration("payments.info.url", "https://payments.example/restapi/private/v1/json/licensedetailscache");
        // The request JSON and the signature travel as query parameters of a GET.
        String url = baseURL + "?JSONString="+IAMEncoder.encodeURL(pMainJson.toString())+"&iscsignature="+ sign;
        String paymentData = CSUtil.connectAndGetWithException(url);
        HashMap<String,Boolean> zidVsPaidStatusMap = new HashMap<String,Boolean>();
        JSONObject paymentResponseJson = null;			
        if(com.adventnet.iam.internal.Util.isValid(paymentData))
        {
        	paymentResponseJson	= new JSONObject(paymentData);
        	if("success".equals(paymentResponseJson.optString("result")) && paymentResponseJson.has("licensedetails"))
        	{
        		JSONArray licenseArray = paymentResponseJson.getJSONArray("licensedetails");
        		for(int i=0;i<licenseArray.length();i++)
        		{
        			JSONObject zidLicense = licenseArray.getJSONObject(i);
        			if("success".equals(zidLicense.optString("result")) && zidLicense.has("licensedetails"))
        			{
        				boolean paidStatus = zidLicense.getJSONObject("licensedetails").optBoolean("paiduser");
        				String zid = zidLicense.optString("zsoid");
        				// && binds tighter than ||, so an id is written when it is new, or when it
        				// was unpaid and this entry is paid. Paid therefore wins: entries false
        				// then true for one zsoid give true, and true then false keeps true.
        				if(zidVsPaidStatusMap.get(zid) == null || !zidVsPaidStatusMap.get(zid) && paidStatus == true)
        				{
        					zidVsPaidStatusMap.put(zid,paidStatus);
        				}
        			}
        			else if ("failure".equals(zidLicense.optString("result")) && "3004".equals(zidLicense.optString("CODE")))
        			{
        				// This failure code counts as unpaid and overwrites any earlier value for
        				// the id, even a paid one.
        				zidVsPaidStatusMap.put(zidLicense.optString("zsoid"), false);
        			}
        			else
        			{
        				return null;
        			}
        		}
        		return zidVsPaidStatusMap;
        	}
        }
        return null;
	}
}
