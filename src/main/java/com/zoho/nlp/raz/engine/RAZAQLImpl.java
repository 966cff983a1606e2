/*
 * Implements AQLDBInterface by forwarding each lookup to DataModelAPI or ColumnDataAPI, with no
 * state of its own. It maps between table or column IDs and database names, and answers
 * remote-database and date-column questions. The two ID helpers are the only methods that read
 * IDHolder values directly, and both use getTableID.
 */
package com.zoho.nlp.raz.engine;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

public class RAZAQLImpl implements AQLDBInterface
{

	@Override
	public IDHolder getTblIDFromDBTblName( String tableDBName, Long dbID, Long clusterID )
	{
		return DataModelAPI.getTblIDFromDBTblName( tableDBName, dbID, clusterID );
	}
	
	@Override
	public String getDBTblName( IDHolder tblID, Long dbID, Long clusterID )
	{
		return DataModelAPI.getDBTblNameFromTblID( tblID, dbID, clusterID );
	}
	
	@Override
	public String getDBColName( IDHolder colID, Long dbID, Long clusterID )
	{
		return DataModelAPI.getDBColumnName( colID, dbID, clusterID );
	}

	@Override
	public Boolean isRemoteDB( Long dbID )
	{
		return DataModelAPI.isRemoteDB( dbID );
	}

	/**
	 * The cluster ID is not passed on; only the ID and database ID are forwarded.
	 */
	@Override
	public Boolean isDateColLong(IDHolder id, Long dbID, Long clusterID )
	{
		return DataModelAPI.isDateColLong( id, dbID );
	}

	@Override
	public String getDateFormat(IDHolder id, Long dbID)
	{
		return DataModelAPI.getDateFormat(id, dbID);
	}

	/**
	 * Orders two holders by their table IDs alone; a null table ID in the first holder throws
	 * NullPointerException.
	 */
	@Override
	public int compareTblIDs( IDHolder firstTblID, IDHolder secondTblID )
	{
		IDHolder firstIDHolder = firstTblID;
		IDHolder secondIDHolder = secondTblID;
		return firstIDHolder.getTableID().compareTo( secondIDHolder.getTableID() );
	}
	
	/**
	 * Always yields the table ID's text, whatever other IDs the holder carries.
	 */
	@Override
	public String getStrVal( IDHolder id )
	{
		IDHolder idHolder = id;
		return idHolder.getTableID().toString();
	}

	/**
	 * Always passes Boolean.TRUE as the second argument to ColumnDataAPI.getColumnData.
	 */
	@Override
	public ColumnData getColumnData( IDHolder idHolder, Long dbID, Long clusterID )
	{
		return ColumnDataAPI.getColumnData(idHolder, Boolean.TRUE, dbID, clusterID);
	}

}
