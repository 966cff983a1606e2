/*
 * Base class for data sources that stores a DsType when constructed and returns it from getDSType.
 * It also gives subclasses the local-database error-code and constant interfaces.
 */
package com.zoho.agent.datasource.intrface;

import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.datasource.sql.constants.LocalDatabaseConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;

public abstract class AbstractDataSource implements DataSource,LocalDatabaseErrorCodes,LocalDatabaseConstants,DBConstants{
	public DsType dsType;
	
	public AbstractDataSource(DsType dsType) {
		this.dsType=dsType;
	}
	
	/**
	 * This function returns data source type
	 */
	public DsType getDSType() {
		return this.dsType;
	}

}
