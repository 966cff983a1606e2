/*
 * Reshapes API response data before XML output; only Notification.getList responses are changed,
 * and everything else passes through.
 */
package com.zoho.pns.api.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class PnsDataUtil {
	
	/**
	 * Any exception returns data as given. Because the patch edits the same Hashtable in place, a
	 * failure partway leaves some notifications already converted.
	 */
	public static Object patchForXML(String api, Object data){
		try{
		if(data == null) {return data;}
		if(!api.equals("Notification.getList")) {return data;}
		return patch_Notification_getList(data);
		}catch(Exception e){
			return data;
		}
	}
	/**
	 * Replaces each notification's repUsers map with a list of user/count maps, so {a=3} becomes
	 * [{user=a, count=3}]. List order follows Hashtable enumeration, and both keys and values must
	 * be Strings.
	 */
	private static Object patch_Notification_getList(Object obj_data) throws Exception{
		Hashtable data = (Hashtable)obj_data;
		ArrayList<Hashtable> ntfnList = (ArrayList)data.get("ntfnlist");
		for(Hashtable unsNtfn: ntfnList){			
			Hashtable repUsers = (Hashtable)unsNtfn.get("repUsers");
			if(repUsers==null) continue;
			ArrayList repUsersList = new ArrayList();
			Enumeration e = repUsers.keys();
			while(e.hasMoreElements()){
				String key = (String)e.nextElement();
				String value = (String)repUsers.get(key);
				Hashtable ruMap = new Hashtable();
				ruMap.put("user",key);
				ruMap.put("count",value);
				repUsersList.add(ruMap);
			}
			unsNtfn.put("repUsers",repUsersList);			
		}
		return data;
	}

}
