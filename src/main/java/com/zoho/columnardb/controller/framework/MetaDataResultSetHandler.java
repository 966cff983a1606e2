/*
 * Result-set handler that returns the result set's metadata, or null when the result set passed in
 * is null.
 */
package com.zoho.columnardb.controller.framework;

import com.zoho.reports.framework.query.SQLQueryAPI;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class MetaDataResultSetHandler implements SQLQueryAPI.ResultSetHandler
{
     public Object handleResult(ResultSet rs, Object callBackData) throws Exception{
	 ResultSetMetaData resultMeta = null;
            if(rs != null){
		resultMeta = rs.getMetaData();
	    }
            return resultMeta;
     }
}
