// Stand-in for the persistence framework's data space registry (com.adventnet.collaboration.Collaboration):
// which data spaces exist, and the name each is known by.
package com.adventnet.collaboration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Collaboration {

	private final Map<String, String> spaces = new ConcurrentHashMap<String, String>();

	public boolean dataSpaceExists(String spaceId) {
		return spaces.containsKey(spaceId);
	}

	/** Makes the data space of the id known under the name. */
	public void associateDataSpaceName(String dataSpaceName, String spaceId, String[] modules) {
		spaces.put(spaceId, dataSpaceName);
	}

	/** Reserves the data space under its own id; every space lives in the one database of the DataSourceBean. */
	public void reserveDataSpace(String spaceId) {
		spaces.put(spaceId, spaceId);
	}

	/** As above; the database name is not used, as all spaces share one database. */
	public void reserveDataSpace(String spaceId, String dbName) {
		reserveDataSpace(spaceId);
	}
}
