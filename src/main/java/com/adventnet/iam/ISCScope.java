/*
 * Carries one ISC scope, filled from a map keyed by column names and turned back into Properties
 * with the numbers and flags written as strings.
 */
package com.adventnet.iam;

import java.util.Map;
import java.util.Properties;

public class ISCScope extends VO {

	public int scopeID = -1;
	public String scope = null;
	public int serviceID = -1;
	public String description = null;
	public int parentScopeID = -1;
	public int typeID = 0;
	public boolean internal = false;
	public int exposed = 0;

	public ISCScope() {
	}

	public ISCScope(Map<String, Object> map) {
		super(map);
		initialize(map);
	}

	public void initialize(Map<String, Object> map) {
		super.initialize(map);
		this.scope = (String) map.get("SCOPE");
		this.scopeID = getIntValue(map.get("SCOPE_ID"));
		this.parentScopeID = getIntValue(map.get("PARENT_SCOPE_ID"));
		this.description = (String) map.get("DESCRIPTION");
		this.serviceID = getIntValue(map.get("SERVICE_ID"));
		// When TYPE_ID is absent the type comes from the INTERNAL value, so in that case both
		// fields are read from the same key.
		this.typeID = map.containsKey("TYPE_ID") ? getIntValue(map.get("TYPE_ID")) : getIntValue(map.get("INTERNAL"));
		this.internal = getBoolean(map.get("INTERNAL"));
		this.exposed = getIntValue(map.get("EXPOSED"));
	}

	/**
	 * Properties rejects null values, so scope and description must be set or setProperty throws
	 * NullPointerException.
	 */
	public Properties toProperties() {
		Properties props = new Properties();
		props.setProperty("SCOPE", this.scope);
		props.setProperty("SCOPE_ID", ""+this.scopeID);
		props.setProperty("PARENT_SCOPE_ID", ""+this.parentScopeID);
		props.setProperty("DESCRIPTION", this.description);
		props.setProperty("SERVICE_ID", ""+this.serviceID);
		props.setProperty("INTERNAL", ""+this.internal);
		props.setProperty("TYPE_ID", ""+this.typeID);
		props.setProperty("EXPOSED",""+this.exposed);
		return props;
	}
}
