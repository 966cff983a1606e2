/*
 * Creates data source objects from credentials: an SQL for SQL credentials and a FileUtil for file
 * credentials. Each call constructs a new instance, and this class keeps no reference to it.
 */
package com.zoho.agent.factory;

import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.file.FileUtil;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;

public class DataSourceFactory implements ZROPDSConstants, LocalDatabaseErrorCodes {
	
	/**
	 * To get the Sql Instance
	 */
	public static SQL getSQLDataSource(SQLCredential sqlCredential){
		return new SQL(sqlCredential);
	}
	
	/**
	 * To get the File Util Instance
	 */
	public static FileUtil getFileDataSource(FileCredential fileCredential){
		return new FileUtil(fileCredential);		
	}
}
