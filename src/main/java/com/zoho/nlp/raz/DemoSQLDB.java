/*
 * Holds connection settings passed in at construction, a URL, a user name and a password, and
 * returns them unchanged through the remote database interface, always reporting the type as
 * MySQL.
 */
package com.zoho.nlp.raz;

import com.zoho.nlp.raz.remotedb.DBType;
import com.zoho.nlp.raz.remotedb.RemoteDBInterface;

public class DemoSQLDB implements RemoteDBInterface {
	
	private String dbURL;
	private String dbUName;
	private String dbPwd;
	
	public DemoSQLDB(String dbURL, String dbUName, String dbPwd){
		this.dbURL = dbURL;
		this.dbUName = dbUName;
		this.dbPwd = dbPwd;
	}
	
	@Override
	public String getDBUrl() {
		return dbURL;
	}

	@Override
	public String getDBUserName() {
		return dbUName;
	}

	@Override
	public String getPassword() {
		return dbPwd;
	}

	@Override
	public DBType getDBType() {
		return DBType.MYSQL;
	}

}
