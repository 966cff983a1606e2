/*
 * Layout of a stored database-connection record, plus codes for database type, query type and SSH
 * authentication, date patterns, role names and connection-error message text. Each *_IDX constant
 * from CONNECTIONID_IDX through DATABASEID_IDX is the position of its column name in CONNINFO, so
 * a row read in CONNINFO order can be indexed by these constants. Database-type codes index
 * DBTYPE_LABEL in the same way.
 */
package com.zoho.agent.datasource.sql.constants;

import java.util.Arrays;
import java.util.List;

public interface LocalDatabaseConstants {
	
	/**
	 * Positions 0 to 21 match CONNINFO one to one; for example DBPASSWORD_IDX 9 selects
	 * "DBPASSWORD". Adding a column means inserting the name in CONNINFO and shifting every later
	 * index.
	 */
	public static final int CONNECTIONID_IDX = 0;
	public static final int CONNECTIONNAME_IDX = 1;
	public static final int DBTYPE_IDX = 2;
	public static final int HOSTNAME_IDX = 3;
	public static final int INSTANCENAME_IDX = 4;
	public static final int SID_IDX = 5;
	public static final int LOCALDBNAME_IDX = 6;
	public static final int PORT_IDX = 7;
	public static final int DBUSERNAME_IDX = 8;
	public static final int DBPASSWORD_IDX = 9;
	public static final int USESSHTUNNELING_IDX = 10;
	public static final int SSHHOSTNAME_IDX = 11;
	public static final int SSHPORT_IDX = 12;
	public static final int SSHUSERNAME_IDX = 13;
	public static final int SSHAUTHTYPE_IDX = 14;
	public static final int SSHPASSWORD_IDX = 15;
	public static final int USESSL_IDX = 16;
	public static final int CREATEDBY_IDX = 17;
	public static final int MODIFIEDBY_IDX = 18;
	public static final int CREATEDTIME_IDX = 19;
	public static final int MODIFIEDTIME_IDX = 20;
	public static final int DATABASEID_IDX = 21;
	
	/**
	 * Twenty-two names in record order; two differ from their index names: SSHAUTHTYPE_IDX 14 maps
	 * to "SSHAUTHENTICATIONTYPE" and DATABASEID_IDX 21 maps to "DBID". The list from Arrays.asList
	 * has a fixed size, so add and remove throw.
	 */
	public static final List<String> CONNINFO = Arrays.asList("CONNECTIONID","CONNECTIONNAME","DBTYPE","HOSTNAME","INSTANCENAME","SID","LOCALDBNAME","PORT","DBUSERNAME","DBPASSWORD","USESSHTUNNELING","SSHHOSTNAME","SSHPORT","SSHUSERNAME","SSHAUTHENTICATIONTYPE","SSHPASSWORD","USESSL","CREATEDBY","MODIFIEDBY","CREATEDTIME","MODIFIEDTIME","DBID");
	public static final String LOCALHOST = "localhost";
	public static final int LOCALPORT = 7100;
	/**
	 * Database-type codes are positions in DBTYPE_LABEL; for example SQLSERVER 1 gives "SQL
	 * Server" and DB2 5 gives "DB2".
	 */
	public static final int MYSQL = 0;
	public static final int SQLSERVER = 1;
	public static final int ORACLE = 2;
	public static final int POSTGRESQL = 3;
	public static final int SYBASE = 4;
	public static final int DB2 = 5;
	public static final List<String> DBTYPE_LABEL = Arrays.asList("MySQL", "SQL Server", "Oracle", "PostgreSQL", "Sybase", "DB2");
	
	/**
	 * These positions overlap CONNINFO entries 17 to 19 (CREATEDBY to CREATEDTIME), so they
	 * address the record named by the ONPREMISE* keys below, not the CONNINFO layout.
	 */
	public static final int ONPREMISEDBNAME_IDX = 6;
	public static final int ONPREMISEQUERYTYPE_IDX = 17;
	public static final int ONPREMISETBNAME_IDX = 18;
	public static final int ONPREMISECUSTOMQUERY_IDX = 19;
	
	public static final String ONPREMISEDBNAME = "ONPREMISEDBNAME";
	public static final String ONPREMISEQUERYTYPE = "ONPREMISEQUERYTYPE";
	public static final String ONPREMISETBNAME = "ONPREMISETBNAME";
	public static final String ONPREMISECUSTOMQUERY = "ONPREMISECUSTOMQUERY";
	
	/**
	 * Query-type codes; -1 means no query type is set.
	 */
	public static final int NULL_QUERYTYPE = -1;
	public static final int SINGLETABLE_NO = 1;
	public static final int CUSTOMQUERY_NO = 2;
	
	public static final int SSHAUTH_PASSWORD = 1;
	public static final int SSHAUTH_PUBLICKEY = 2;
	
	/**
	 * A boxed null; unboxing it into a long throws NullPointerException, whereas
	 * DEFAULT_CONNECTIONID is a usable -10.
	 */
	public static final Long NULL_CONNECTIONID = null;
	public static final long DEFAULT_CONNECTIONID = -10;
	
	/**
	 * SimpleDateFormat patterns: imported dates are read day first with a 24-hour clock, and
	 * timestamps are written year first.
	 */
	public static final String DATEFORMATTOIMPORT = "dd/MM/yyyy HH:mm:ss";
	public static final String TIMESTAMPFORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public static final String ADMIN = "ADMIN";
	public static final String DBOWNER = "DBOWNER";
	public static final String SHARED_USER = "SHARED_USER";
	
	public static final String DATABASE = "DATABASE";
    public static final String FILELOCATION = "LOCALDATABASE";
    public static final String ONPREMISEDATABASEDATA = "ONPREMISEDATABASEDATA";
	/**
	 * Element 0 is the task name and element 1 is the fully qualified task class; array elements
	 * remain writable despite final.
	 */
	public static final String[] LOCALDB_SCH_CLASS_DETAILS = {"LocalDBScheduleTask", "com.adventnet.zoho.db.database.ZDBLocalDBScheduleTask"};
	
	  
    /**
     * Fixed message fragments of connect failures; text comparison is case-sensitive, so
     * "Connection timed out" and "connect timed out" are different values.
     */
    public static final String CONNECTIION_REFUSED = "Connection refused";
	
	public static final String NO_ROUTE_TO_HOST = "No route to host";
	public static final String CONNECTION_TIME_OUT = "Connection timed out";
	public static final String SOCKET_TIME_OUT = "connect timed out";

}
