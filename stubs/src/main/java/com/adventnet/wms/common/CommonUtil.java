/* Stand-in for the message server's client library (com.adventnet.wms.common): comma separated values. */
package com.adventnet.wms.common;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class CommonUtil {

	/** The non-empty, trimmed entries of a comma separated list. */
	public static Enumeration enumerate(String csv) {
		Vector<String> v = new Vector<>();
		if (csv != null) {
			for (String s : csv.split(",")) {
				if (!s.trim().isEmpty()) {
					v.add(s.trim());
				}
			}
		}
		return Collections.enumeration(v);
	}
}
