package com.zoho.acs.api.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Utility class to convert data to the required data that need to be serialized.
 */
public class AcsDataUtil {
	/**
	 * Formats the data - which will be serialized to XML.
	 * 
	 * @param api name of the OpenAPI
	 * @param data data object (to be formated) - probably hashtable object.
	 * @return formated object
	 */
	public static Object patchForXML(String api, Object data) {
		// A null data value returns early, and only the "Notification.getList" API is reshaped.
		try {
			if (data == null) {
				return data;

			} else if (!api.equals("Notification.getList")) {
				return data;
			}
			// On any error the input is returned, which may already be partly converted.
			return patch_Notification_getList(data);
		} catch (Exception e) {
			// ignore, so we will return unhandled data
		}
		return data;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object patch_Notification_getList(Object _data) throws Exception {
		Hashtable data = (Hashtable) _data;
		ArrayList<Hashtable> ntfnList = (ArrayList<Hashtable>) (data.get("ntfnlist"));
		for (Hashtable unsNtfn : ntfnList) {
			Hashtable repUsers = (Hashtable) (unsNtfn.get("repUsers"));
			if (repUsers == null) {
				// Notifications without repUsers are left as they are.
				continue;
			}
			ArrayList<Hashtable> repUsersList = new ArrayList<Hashtable>();
			Enumeration e = repUsers.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = (String) (repUsers.get(key));
				Hashtable ruMap = new Hashtable();
				ruMap.put("user", key);
				ruMap.put("count", value);
				repUsersList.add(ruMap);
			}
			// The data is changed in place; the returned table is the same object that was passed
			// in.
			unsNtfn.put("repUsers", repUsersList);
		}
		return data;
	}
}
