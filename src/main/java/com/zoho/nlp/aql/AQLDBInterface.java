package com.zoho.nlp.aql;

import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

/**
 * Database lookups the AQL layer needs, keyed by IDHolder. Most calls take the user cluster, so
 * callers must pass the cluster the IDs were resolved in.
 */
public interface AQLDBInterface {

	/* DB API - START */

	/**
	 * Return IDHolder(module wise tableId and ColumnId) from table as string
	 * 
	 * @param clientQuotedTblName
	 * @param ClientOrgID
	 * @param userCluster
	 */
	IDHolder getTblIDFromDBTblName(String clientQuotedTblName, Long ClientOrgID, Long userCluster);

	/**
	 * Return table as string from IDHolder(module wise tableId and ColumnId)
	 * 
	 * @param iDHolder
	 * @param orgID
	 * @param userCluster
	 */
	String getDBTblName(IDHolder iDHolder, Long orgID, Long userCluster);

	/**
	 * Return DB Column from IDHolder(module wise tableId and ColumnId)
	 * 
	 * @param iDHolder
	 * @param orgID
	 * @param userCluster
	 */
	public String getDBColName(IDHolder iDHolder, Long orgID, Long userCluster);

	/**
	 * Return if the Datasource is Remote or not
	 * 
	 * @param dbId
	 */
	Boolean isRemoteDB(Long dbId);

	/**
	 * Return if the Datae column is long or Timestamp
	 * 
	 * @param timestampColumnId
	 */
	Boolean isDateColLong(IDHolder timestampColumnId, Long userID, Long userCluster);

	/**
	 * Return Date format of corresponding Date column
	 * 
	 * @param dateColumnID
	 */
	String getDateFormat(IDHolder dateColumnID, Long userID);

	/* DB API for AQL - END */

	public ColumnData getColumnData(IDHolder columnID,Long userID,Long userCluster);

	/**
	 * Orders two table IDs in the usual compareTo way: negative, zero or positive.
	 */
	public int compareTblIDs(IDHolder table1,IDHolder table2);

	/**
	 * Gives a string form of a column ID.
	 */
	public String getStrVal(IDHolder columnID);

}
