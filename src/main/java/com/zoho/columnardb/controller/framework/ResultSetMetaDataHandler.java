/*
 * Maps each 1-based column index of a result set to a java.sql.Types code. Columns whose type name
 * is citext, in any letter case, are reported as VARCHAR; for example, a citext column in position
 * 2 yields 2 mapped to Types.VARCHAR. A null result set yields an empty map.
 */
package com.zoho.columnardb.controller.framework;

import com.zoho.reports.framework.query.SQLQueryAPI;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class ResultSetMetaDataHandler implements SQLQueryAPI.ResultSetHandler {
     public Object handleResult(ResultSet rs, Object callBackData) throws Exception{
	 Map<Integer, Integer> resultMap = new HashMap<>();
            if(rs != null){
		ResultSetMetaData rsMeta = rs.getMetaData();
                for(int i=1; i <= rsMeta.getColumnCount(); i++){
                    resultMap.put(i, rsMeta.getColumnTypeName(i).equalsIgnoreCase("citext") ? Types.VARCHAR : rsMeta.getColumnType(i));
                }
	    }
            return resultMap;
     }
}
