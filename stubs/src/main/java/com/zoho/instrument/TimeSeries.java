/* Stand-in for the monitoring library (com.zoho.instrument): keeps the largest value seen per series in memory. */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeSeries {

	static final Map<String, Long> MAX = new ConcurrentHashMap<>();

	public static void max(ParamVO vo) {
		MAX.merge(vo.key(), vo.value, Math::max);
	}
}
