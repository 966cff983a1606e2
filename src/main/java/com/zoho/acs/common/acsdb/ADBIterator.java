/*
 * Base class for ADBManager.iterateDB callbacks: the constructor looks up the named store and its
 * binding, then the iteration thread calls handleInitialized, handleRecord for each decoded
 * record, and finally either handleClose with the count or handleFailure.
 */
package com.zoho.acs.common.acsdb;

import java.util.logging.Logger;

import tokyocabinet.BDB;

public abstract class ADBIterator 
{
	private static Logger logger = Logger.getLogger(ADBIterator.class.getName());
	private BDB db;
	private ADBRecordBinding dbbind;
	private String dbname;
	
	protected ADBIterator(String dbname)
	{
		this.dbname = dbname;
		db = ADBManager.getDB(dbname);
		dbbind = ADBManager.getBindingObject(dbname);
	}
	protected void handleInitialized()
	{
		
	}
	public abstract void handleRecord(String skey, Object obj);
	public abstract void handleFailure(long total,long againstcurrent);
	protected void handleClose(long totalrecords)
	{
		
	}
	public 	String getDBName()
	{
		return dbname;
	}
	public BDB getDB()
	{
		return db;
	}
	public ADBRecordBinding getDBBinding()
	{
		return dbbind;
	}
}
