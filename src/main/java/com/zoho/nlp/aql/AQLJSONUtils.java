/*
 * Serialises an AQLQuery into a JSON object holding select, filter, mdf and order lists plus limit
 * and offset, and packs fetched rows into a JSON array. getALQinJSON walks the query's display
 * columns, filter columns, mdf columns and orders, and the private helpers resolve each column's
 * table name through DataModelAPI and normalise names with TreeUtil. getAQLandData pairs such an
 * object with a data array under the keys AQL and DATA.
 */
package com.zoho.nlp.aql;

import com.zoho.nlp.aql.dataholder.AQLDispColumn;
import com.zoho.nlp.aql.dataholder.AQLFilterColumn;
import com.zoho.nlp.aql.dataholder.AQLOrder;
import com.zoho.nlp.aql.dataholder.AQLOrderType;
import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.data.DataProvider;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AQLJSONUtils {

	public static JSONObject getALQinJSON(AQLQuery query,Long userCluster){
		JSONObject resJSONObject=new JSONObject();

		// Exceptions are caught below and reported as an EXCEPTION entry instead of being thrown;
		// since the result keys are added only after all lists are built, a failure inside the
		// loops leaves EXCEPTION as the only key.
		try{
		
		JSONArray columnArray=new JSONArray();
		AQLDispColumn columns[]=query.getDispCols();
		for(AQLDispColumn column:columns){

			JSONObject columNObject=getColumnObject(userCluster, column);
			columnArray.put(columNObject);

		}
		JSONArray filterArray=new JSONArray();
		for(AQLFilterColumn criteria:query.getFilterCols()){
			JSONObject criteriaObject= getCriteriaObject(userCluster, criteria);			
			filterArray.put(criteriaObject);
		}

		JSONArray mdfFilterArray=new JSONArray();
		for(AQLFilterColumn mdf:query.getMdfColList()){
			JSONObject mdfJSONObject= getMDFObject(userCluster, mdf);	
			mdfFilterArray.put(mdfJSONObject);
		}

		JSONArray orderArray=new JSONArray();
		// With no orders a default [[1, true]] is written, meaning display column index 1
		// ascending; otherwise each order becomes an [index, ascending] pair, so index 0
		// DESCENDING gives [0, false].
		if(query.getOrders().length==0){
			orderArray.put(new JSONArray().put(1).put(true));
		}
		else{
			for(AQLOrder order:query.getOrders()){
				Integer key=order.getDispColIndex();
				Boolean value=order.getAqlOrderType().equals(AQLOrderType.ASCENDING);
				orderArray.put(new JSONArray().put(key).put(value));				
			}
		}

		resJSONObject.put("selectlist", columnArray);
		resJSONObject.put("filterlist", filterArray);
		resJSONObject.put("mdflist", mdfFilterArray);
		resJSONObject.put("orderlist", orderArray);
		resJSONObject.put("limit",query.getDataFetchLimit());
		resJSONObject.put("offset",query.getDataOffSet());
		
		}catch(Exception e){
			resJSONObject.put("EXCEPTION",e.toString());
		}
		
		return resJSONObject;

	}

	private static JSONObject getColumnObject(Long userCluster,
			AQLDispColumn column) {

		JSONObject columnJSONObject=new JSONObject();
		IDHolder iDHolder=column.getColumnID();
		// The table name is looked up from the column's IDHolder with both the caller's cluster
		// and the holder's own cluster ID, while columnname comes from the display name.
		String tableName=DataModelAPI.getDBTblNameFromTblID(iDHolder, userCluster, iDHolder.getClusterID());
		String dispTblName=TreeUtil.preProcessValueWithCase(tableName);
		String dispColName=TreeUtil.preProcessValueWithCase(column.getColName());
		columnJSONObject.put("tablename", dispTblName);		
		columnJSONObject.put("columnname",dispColName );
		columnJSONObject.put("operation", column.getFunction());
		return columnJSONObject;

	}

	private static JSONObject getCriteriaObject(Long userCluster,AQLFilterColumn criteria){

		JSONObject criteriaJSONObject=new JSONObject();
		IDHolder iDHolder=criteria.getColumnID();
		String tableName=DataModelAPI.getDBTblNameFromTblID(iDHolder, userCluster, iDHolder.getClusterID());
		String dispTblName=TreeUtil.preProcessValueWithCase(tableName);
		String dispColName=TreeUtil.preProcessValueWithCase(criteria.getColName());
		criteriaJSONObject.put("tablename",  dispTblName);		
		criteriaJSONObject.put("columnname", dispColName);
		criteriaJSONObject.put("operation", criteria.getFunction());
		// A filter entry carries the same fields as a select entry plus the filter type and the
		// raw filter values array.
		criteriaJSONObject.put("filtertype", criteria.getFilterType());
		criteriaJSONObject.put("filtervalues", criteria.getFilterValues());		
		return criteriaJSONObject;
	}

	/**
	 * Returns a new empty object whatever mdf holds.
	 */
	private static JSONObject getMDFObject(Long userCluster,AQLFilterColumn mdf){
		return new JSONObject();

	}


	public static JSONArray getAQLData(DataProvider dataProvider){

		JSONArray dataArray=new JSONArray();
		List dataList=dataProvider.getDataList();	
		// A null data list gives null rather than an empty array; an empty list gives an empty
		// array.
		if(dataList!=null){
			for(Object data:dataList ){
				dataArray.put(data);
			}
			return dataArray;
		}
		else{
			return  null;
		}
	}

	public static   JSONObject getAQLandData(JSONObject aqlJSONObject,JSONArray dataList){

		JSONObject testcase=new JSONObject();

		// org.json drops a key whose value is null, so a null data array leaves the result with no
		// DATA key.
		testcase.put("AQL", aqlJSONObject);
		testcase.put("DATA", dataList);
		return testcase;

	}

}
