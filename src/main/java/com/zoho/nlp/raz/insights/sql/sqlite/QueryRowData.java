/*
 * Collects the cells of one result row in a HashMap keyed by each cell's query column display
 * name. Cells can be read back by name, as the live map or as an array, and dumped as text with
 * one line per cell.
 */
package com.zoho.nlp.raz.insights.sql.sqlite;

import com.zoho.nlp.raz.insights.CellInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryRowData {
	private Map<String, CellInfo> cellDataMap;
	private static final Logger LOGGER = Logger.getLogger(QueryRowData.class.getName());
	public QueryRowData() {
		cellDataMap = new HashMap<String, CellInfo>();
	}
	/**
	 * A later cell with the same display name replaces the earlier one.
	 */
	public void addData(CellInfo cellData) {
		cellDataMap.put(cellData.getQueryColumn().getDispColName(),cellData );
	}
	public CellInfo getData(String dispColName) {
		return cellDataMap.get(dispColName);
	}
	public Map<String, CellInfo> getCellInfoMap(){
		return cellDataMap;
	}
	/**
	 * The array follows HashMap order, not the column order of the query.
	 */
	public CellInfo[] getCellInfoArr(){
		Collection<CellInfo> cellInfoCollection = cellDataMap.values();
		return cellInfoCollection.toArray(new CellInfo[cellInfoCollection.size()]);
	}
	/**
	 * Each entry becomes a line of the form Key: name Value: text. If an exception occurs midway
	 * it is logged, and the lines built so far are returned.
	 */
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder("");
		try {
			Iterator<Map.Entry<String, CellInfo>> iterator = cellDataMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String,CellInfo> entry = iterator.next();
				String key = entry.getKey();
				CellInfo value = entry.getValue();
				stringBuilder.append("Key: "+key+" Value: "+value.toString());
				stringBuilder.append("\n");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured",e);
		}
		return stringBuilder.toString();
	}
}
