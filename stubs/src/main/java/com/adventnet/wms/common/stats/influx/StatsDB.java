/* Stand-in for the message server's stats library (com.adventnet.wms.common.stats): keeps the punched rows in memory. */
package com.adventnet.wms.common.stats.influx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsDB {

	static final List<Object[]> ROWS = new CopyOnWriteArrayList<>();

	public static boolean initialize() {
		return true;
	}

	public static void addData(Object... values) {
		ROWS.add(values);
	}

	public static void addDataInstant(long time, Object... values) {
		Object[] row = new Object[values.length + 1];
		row[0] = time;
		System.arraycopy(values, 0, row, 1, values.length);
		ROWS.add(row);
	}
}
