/*
 * Holds a ServiceOrg together with an optional map from zoid keys to lists of member zuids, and
 * converts both to and from the flat key-value map that VO uses. initialize reads the org and a
 * MEMBERS_MAP_JSON string, getData writes the same two keys back, and addMember builds the member
 * map one entry at a time. The counting and conflict checks read that map and treat a missing map
 * as having no members.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceOrgData extends VO {
	private ServiceOrg serviceOrg;
	/**
	 * Stays null until addMember runs or initialize finds MEMBERS_MAP_JSON; getMembersCount and
	 * hasConflictUsers treat null as no members, while getMembers and getMembersMap return null.
	 */
	private  Map<Long, List<Long>> membersMap;

	public ServiceOrgData() {
        super();
    }
    
    /**
     * Wraps the org in a one-entry map so it goes through the same initialize path as map-built
     * instances; with no MEMBERS_MAP_JSON key, the member map stays null.
     */
    public ServiceOrgData(ServiceOrg serviceOrg) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("com.adventnet.iam.ServiceOrg", serviceOrg);
        initialize(map);
    }

    public ServiceOrgData(Map<String, Object> map) {
        super(map);
        initialize(map);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Map<String, Object> map) {
		Object serviceOrgList = map.get("com.adventnet.iam.ServiceOrg");
    	// The org may arrive as a List, and then only its first element is kept; an empty list
    	// throws IndexOutOfBoundsException.
    	setServiceOrg(serviceOrgList instanceof List ? ((List<ServiceOrg>) serviceOrgList).get(0) : (ServiceOrg) map.get("com.adventnet.iam.ServiceOrg"));
        if (map.containsKey("MEMBERS_MAP_JSON")) {
			Map<Long, List<Long>> memMap = null;
			try {
	        	// The JSON is an object with zoid keys as strings, each mapped to an array of
	        	// zuids; for example, {"12":[101,102]} becomes 12 -> [101, 102].
	        	JSONObject json = new JSONObject((String) map.get("MEMBERS_MAP_JSON"));
	
	        	memMap = new HashMap<Long, List<Long>>();
	
	            Iterator<String> iterator = json.keys();
	            while (iterator.hasNext()) {
	            	String key = iterator.next();
	                JSONArray jsonArray = json.getJSONArray(key);
	                List<Long> zuidList = new ArrayList<Long>(jsonArray.length());
	                for (int i = 0; i < jsonArray.length() ; i++) {
	                    zuidList.add(AccountsUtil.getLong(jsonArray.get(i)));
	                }
	                // Long.parseLong throws NumberFormatException for a non-numeric key, and that
	                // exception is not caught here.
	                memMap.put(Long.parseLong(key), zuidList);
	            }
			}
	        catch (JSONException e) {
	        	// A JSON parse error is rethrown unchecked, so initialize declares no
	        	// JSONException.
	        	throw new RuntimeException(e);
	        }
        	// Assigned only after the whole JSON has parsed, so a failure leaves any earlier map
        	// in place.
        	membersMap = memMap;
        }
        super.initialize(map);
    }

	public ServiceOrg getServiceOrg() {
		return serviceOrg;
	}

	public ServiceOrgData setServiceOrg(ServiceOrg serviceOrg) {
		this.serviceOrg = serviceOrg;
		return this;
	}
	
	/**
	 * Appends without a duplicate check, so adding the same zuid twice under one zoid counts it
	 * twice in getMembersCount.
	 */
	public ServiceOrgData addMember(long zuid, long zoid) {
		if (membersMap == null) {
			membersMap = new HashMap<Long, List<Long>>();
		}
		List<Long> zuids = membersMap.get(zoid);
		if (zuids == null) {
			zuids = new ArrayList<Long>();
			membersMap.put(zoid, zuids);
		}
		zuids.add(zuid);
		return this;
	}
	
	/**
	 * Sums the sizes of all groups; for example, {5:[1,2], -1:[3]} gives 3.
	 */
	public long getMembersCount() {
		long count = 0;
		if (membersMap != null) {
			Set<Entry<Long, List<Long>>> entrySet = membersMap.entrySet();
			for (Entry<Long, List<Long>> e : entrySet) {
				count = count + e.getValue().size();
			}
		}
		return count;
	}
	
	/**
	 * Returns the stored list itself, so changes to it change this object; returns null when there
	 * is no map or the zoid has no entry.
	 */
	public List<Long> getMembers(long zoid) {
		if (membersMap != null) {
			return membersMap.get(zoid);
		}
		return null;
	}
	
	public Map<Long, List<Long>> getMembersMap() {
		return membersMap;
	}
	
	/**
	 * Counts distinct zoid keys. In strict mode, more than one group is a conflict. Otherwise,
	 * more than two groups is a conflict, and exactly two is one only if a key is neither zoid nor
	 * -1: with zoid 5, keys {5, -1} give false and keys {5, 7} give true. A zoid of -1 is rejected
	 * up front.
	 */
	public boolean hasConflictUsers(long zoid, boolean strict) {
		if (zoid == -1) {
			throw new IllegalArgumentException("ZOID cannot be -1");
		}
		if (membersMap != null) {
			int orgSize = membersMap.size();
			if (strict) {
				return orgSize > 1;
			}
			else if (orgSize > 2) {
				return true;
			}
			else if (orgSize == 2) {
				Set<Entry<Long, List<Long>>> entrySet = membersMap.entrySet();
				for (Entry<Long, List<Long>> e : entrySet) {
					Long otherZOID = e.getKey();
					// otherZOID is unboxed, so both comparisons are numeric rather than by
					// reference.
					if ((otherZOID != zoid) && (otherZOID != -1L)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public Map<String, Object> getData() {
		// Writes only the two keys that initialize reads, so this output can be fed back in to
		// rebuild the same org and member map.
		Map<String, Object> map = new HashMap<>();
		map.put("com.adventnet.iam.ServiceOrg", this.getServiceOrg());
		if (membersMap != null) {
			map.put("MEMBERS_MAP_JSON", AccountsUtil.convertToJSON(membersMap).toString());
		}
		return map;
	}
}
