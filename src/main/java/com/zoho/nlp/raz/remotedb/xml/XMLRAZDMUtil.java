/*
 * Builds a two-way map of table ids to their parent and child table ids from comma-separated
 * parent lists, then applies that map to an NLPCluster by linking tables and registering each
 * relationship. It also turns text labels into ColumnProperty and ColumnType values. The order of
 * calls is addToParentMap for each table, which calls initializeParentMap, and then
 * updateRelationShipDetails once the map is complete.
 */
package com.zoho.nlp.raz.remotedb.xml;

import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.NLPCluster;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class XMLRAZDMUtil {
	
	/**
	 * For each cluster table with an entry in the map, this links the table to its parents and to
	 * its children. It passes the ids to addRelationShip as (parent, child). Every listed id must
	 * be a key of getAllTables(), or the lookup yields null before getTableID is called. Because
	 * addToParentMap records each link on both sides, a pair appears twice: once in the child's
	 * "parent" set and once in the parent's "child" set. So addRelationShip is called twice for
	 * that pair.
	 */
	public static void updateRelationShipDetails(NLPCluster nlpCluster, HashMap<Long,HashMap<String,HashSet<Long>>> parentIdsMap) {
		Map<Long,NLPTable> tables = nlpCluster.getAllTables();
		for(Map.Entry<Long,NLPTable> entry : tables.entrySet()) {
			NLPTable nlpTable = entry.getValue();
			Long tableId = nlpTable.getTableID();
			HashMap<String,HashSet<Long>> relationTypeVsIds = parentIdsMap.get(tableId);
			if(relationTypeVsIds != null) {
				// Both keys are present whenever the entry was made by initializeParentMap.
				ArrayList<Long> parentIdsArr = new ArrayList<Long>(relationTypeVsIds.get("parent"));
				ArrayList<Long> childIdsArr = new ArrayList<Long>(relationTypeVsIds.get("child"));
				for(Long parentId: parentIdsArr) {
					 NLPTable parentTable = tables.get(parentId);
					 nlpTable.addParentTable(parentTable);
					 nlpCluster.addRelationShip(parentTable.getTableID(), nlpTable.getTableID());
				}
				for(Long childId: childIdsArr) {	 
					NLPTable childTable = tables.get(childId);
					nlpTable.addChildTable(childTable);
					nlpCluster.addRelationShip(nlpTable.getTableID(), childTable.getTableID());
				}
			}
			
		}
	}

	/**
	 * Matching is exact and case-sensitive, and any other label gives NO_PROPERTY. A null label
	 * throws NullPointerException, as a switch on String does.
	 */
	public static ColumnProperty getColumnProperty(String columnProperty) {
		switch(columnProperty) {
			case "LOOKUP":
				return ColumnProperty.LOOKUP;
			case "PRIMARY":
				return ColumnProperty.PRIMARY;
			case "FORMULA_COLUMN":
				return ColumnProperty.FORMULA_COLUMN;
			default:
				return ColumnProperty.NO_PROPERTY;
		}
	}

	/**
	 * "Lookup Column" resolves to a constant held in XMLRAZDMConstants rather than a ColumnType
	 * literal. Any unlisted label gives NO_TYPE.
	 */
	public static ColumnType getColumnType(String columnType) {
		switch(columnType) {
		case "Plain Text":
			return ColumnType.PLAIN;
		case "Multi Line Text":
			return ColumnType.MULTI_LINE;
		case "E-Mail":
			return ColumnType.EMAIL;
		case "URL":
			return ColumnType.URL;
		case "Auto Number":
			return ColumnType.AUTO;
		case "Number":
			return ColumnType.NUMBER;
		case "Positive Number":
			return ColumnType.POSITIVE_NUMBER;
		case "Decimal Number":
			return ColumnType.DECIMAL_NUMBER;
		case "Currency":
			return ColumnType.CURRENCY;
		case "Percent":
			return ColumnType.PERCENT;
		case "Date":
			return ColumnType.DATE;
		case "Yes/No Decision":
			return ColumnType.BOOLEAN;
		case "Lookup Column":
			return XMLRAZDMConstants.LOOKUPCOLUMN_DATATYPE;
		default:
			return ColumnType.NO_TYPE;
	}
	}

	/**
	 * Creates the empty "parent" and "child" sets only when the id is absent, so repeated calls
	 * keep the ids already recorded.
	 */
	public static void initializeParentMap(HashMap<Long, HashMap<String, HashSet<Long>>> parentIdsMap,Long tableId) {
		
		if(!parentIdsMap.containsKey(tableId)) {
			
			HashSet<Long> pIdsArr = new HashSet<Long>();
			HashSet<Long> cIdsArr = new HashSet<Long>();
			
			HashMap<String, HashSet<Long>> typeVsParentMap = new HashMap<String, HashSet<Long>>();
			typeVsParentMap.put("parent", pIdsArr);
			typeVsParentMap.put("child", cIdsArr);
			parentIdsMap.put(tableId, typeVsParentMap);
		}
		
	}
	
	/**
	 * For example, table 7 with keyValue "12,15" gets parents {12, 15}, and tables 12 and 15 each
	 * get child 7. Tokens are not trimmed, so "12, 15" makes Long.parseLong throw
	 * NumberFormatException. Because the ids are kept in sets, repeated ids collapse.
	 */
	public static void addToParentMap(HashMap<Long, HashMap<String, HashSet<Long>>> parentIdsMap,Long tableId,String keyValue) {
		String[] parentIdsArr = keyValue.split(",");
		initializeParentMap(parentIdsMap, tableId);
		for(String parentId: parentIdsArr) {
			Long parentIdVal = Long.parseLong(parentId);
			// The parent needs its own entry before the back-link to the child can be added on the
			// next lines.
			initializeParentMap(parentIdsMap, parentIdVal);
			parentIdsMap.get(tableId).get("parent").add(parentIdVal);
			parentIdsMap.get(parentIdVal).get("child").add(tableId);
		}
	}
}
