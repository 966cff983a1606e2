/*
 * Holds a user id, an org id and a list of ServiceOrgData, and checks that list for conflicting
 * users against the org id. initialize reads ZUID and ZOID, each defaulting to -1, and the list
 * stored under ServiceOrgData's class name, and getData writes those same three keys back.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CentralOrgData extends VO {

	private long zuid;
	private long zoid;
	private List<ServiceOrgData> serviceOrgList;

	public CentralOrgData() {
		
	}
	
	public CentralOrgData(long zuid, long zoid) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ZOID", zoid);
		map.put("ZUID", zuid);
		initialize(map);
	}
	
	public CentralOrgData(Map<String, Object> map) {
		super(map);
		initialize(map);
	}

	/**
	 * Creates the list on first use and returns this so that calls can be chained.
	 */
	public CentralOrgData addServiceOrgData(ServiceOrgData sorgData) {
		if(serviceOrgList == null) {
			serviceOrgList = new ArrayList<ServiceOrgData>();
		}
		serviceOrgList.add(sorgData);
		return this;
	}
	
	public List<ServiceOrgData> getServiceOrgList() {
		return serviceOrgList;
	}
	
	/**
	 * Returns true at the first entry whose hasConflictUsers does, passing strict through, and
	 * gives false for a null or empty list.
	 */
	public boolean isConflict(boolean strict) {
		if(this.zoid == -1) {
			throw new IllegalArgumentException("ZOID cannot be -1");
		}
		if(serviceOrgList != null) {
			for(ServiceOrgData sorgd : serviceOrgList) {
				if(sorgd.hasConflictUsers(this.zoid, strict)) {
					return true;
				}
			}
		}
		return false;
	}

	public long getZoid() {
		return zoid;
	}

	public long getZuid() {
		return zuid;
	}
	
	
	@Override
	public void initialize(Map<String, Object> map){
		this.zuid = getLongValue(map, "ZUID", -1L);
		this.zoid = getLongValue(map,"ZOID",-1L);
		// The list found under that key is kept as the same object, so later addServiceOrgData
		// calls append to it.
		this.serviceOrgList = (List<ServiceOrgData>) map.get(ServiceOrgData.class.getName());
		super.initialize(map);
	}

	@Override
	public Map<String, Object> getData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ZOID",zoid);
		map.put("ZUID",zuid);
		map.put(ServiceOrgData.class.getName(), serviceOrgList);
		return map;
	}



}
