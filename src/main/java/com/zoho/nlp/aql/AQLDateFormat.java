/*
 * Turns a date operation into an SQL-style %-pattern: fixed patterns for some operation types, and
 * for type 12 a conversion of the column's own date format, fetched through AQLDBInterface, from
 * letter tokens to % specifiers.
 */
package com.zoho.nlp.aql;

import com.zoho.nlp.aql.query.queryBuilder.AQLDataConstants;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

public class AQLDateFormat {

	public  static String getSQLDateFormat(int opCode,IDHolder dateColumnID,AQLDBInterface dbInterface,Long userID     ){

		// opCode must be a key of OPERATION_VS_TYPE_MAP, since unboxing a missing (null) entry
		// throws NullPointerException; types other than 1, 2, 11 and 12 leave the result null.
		int opType=AQLDataConstants.OPERATION_VS_TYPE_MAP.get(opCode);
		String dateFormat=null;
		switch(opType){		
		case 1:
			dateFormat="%b %Y";
			break;
		case 2:
			dateFormat="%b %Y";
			break;
		case 11:
			dateFormat="%d %b %Y";
			break;
		case 12:
			dateFormat=getTimeStampSQLDateFormat(dateColumnID, dbInterface, userID);		
			break;	
		}

		return dateFormat;

	}



	public static String getTimeStampSQLDateFormat(IDHolder dateColumnID,AQLDBInterface dbInterface,Long userID){

		String dateFormat=dbInterface.getDateFormat(dateColumnID, userID);
		// Longer tokens are replaced before their shorter prefixes, so "dd MMM yyyy" becomes "%d
		// %b %Y" instead of yyyy being split into two yy matches.
		dateFormat=dateFormat.replace("yyyy", "%Y");
		dateFormat=dateFormat.replace("yy", "%y");
		dateFormat=dateFormat.replace("MMMM", "%M");
		dateFormat=dateFormat.replace("MMM", "%b");
		dateFormat=dateFormat.replace("MM", "%m");
		dateFormat=dateFormat.replace("EEEE", "%W");
		dateFormat=dateFormat.replace("EEE", "%a");
		dateFormat=dateFormat.replace("dd", "%d");		
		dateFormat=dateFormat.replace("HH", "%H");
		dateFormat=dateFormat.replace("hh", "%h");
		dateFormat=dateFormat.replace("mm", "%i");
		dateFormat=dateFormat.replace("ss", "%s");		
		dateFormat=dateFormat.replace(" a", "%p");
		dateFormat=dateFormat.replace("SSS", "%f");

		return dateFormat;

	}
}
