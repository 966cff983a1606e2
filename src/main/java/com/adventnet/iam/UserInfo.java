/*
 * Holds a user's state, read from the STATE entry of a map, after the base class has run its own
 * initialization on the same map.
 */
package com.adventnet.iam;

import java.util.Map;
import java.util.logging.Logger;

public class UserInfo extends VO {

	private static final Logger LOGGER = Logger.getLogger(UserInfo.class.getName());
	
	private String state = null;

	public UserInfo() {
		
	}

	public UserInfo(Map<String,Object> map) {
		initialize(map);
	}

	@Override
	public void initialize(Map<String,Object> map) {
		super.initialize(map);
		state = (String)map.get("STATE");
	}
	
	public String getState() {
		return state;
	}
}
