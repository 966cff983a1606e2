/*
 * Defines fixed error codes for the SQL data source side of the agent. Each one is a
 * ZRAgentErrorCode holding a number, a name, a dotted message key and the value 400. Tasks raise
 * them inside ZRAgentException; ExecuteQueryAndUploadCSVTask, for example, reports a failing
 * module's errorMsgKey as REASON. Codes 18001 to 18026 cover connection, SSH, query, timeout and
 * size failures, and 7208 to 7212 cover import, CSV and generic SQL failures.
 */
package com.zoho.agent.datasource.sql.errorcode;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;

/**
 * Interface fields are implicitly public, static and final, so each code is one shared instance
 * created when the interface is initialized. Telling codes apart by number alone is not enough,
 * because numbers repeat.
 */
public interface LocalDatabaseErrorCodes {

    ZRAgentErrorCode CONNECTION_ESTABLISH_ERROR=
            new ZRAgentErrorCode(18001,"CONNECTION_ESTABLISH_ERROR","zrpt.databasedataerr.dbconnec.establisherror",400);
    /**
     * Reuses number 18001 from CONNECTION_ESTABLISH_ERROR; only the name and message key tell the
     * two apart.
     */
    ZRAgentErrorCode CONNECTION_ESTABLISH_ERROR_GENERAL=
            new ZRAgentErrorCode(18001,"CONNECTION_ESTABLISH_ERROR_GENERAL","zrpt.databasedata.connerr.sql.exception.general",400);
    ZRAgentErrorCode SSHTUNNELCONN_ESTABLISH_ERROR =
            new ZRAgentErrorCode(18002,"SSHTUNNELCONN_ESTABLISH_ERROR","zrpt.databasedataerr.sshconnec_err",400);
    ZRAgentErrorCode SSHLOCALHOST_ERROR =
            new ZRAgentErrorCode(18003,"SSHLOCALHOST_ERROR","zrpt.databasedataerr.sshconnec_localhost_err",400);
    ZRAgentErrorCode DBLOCALHOST_ERROR =
            new ZRAgentErrorCode(18004,"DBLOCALHOST_ERROR","zrpt.databasedataerr.dbconnec_localhost_err",400);
    ZRAgentErrorCode PARSE_FAILURE =
            new ZRAgentErrorCode(18005,"PARSE_FAILURE","zrpt.databasedataerr.selectquery.parse_failure",400);
    ZRAgentErrorCode QUERY_CANNOT_BE_EXECUTED =
            new ZRAgentErrorCode(18006,"QUERY_CANNOT_BE_EXECUTED","zrpt.databasedataerr.selectquery.cant.execute",400);
    ZRAgentErrorCode INVALID_SQL =
            new ZRAgentErrorCode(18007,"INVALID_SQL","zrpt.databasedataerr.query.invalid_query",400);
    ZRAgentErrorCode INVALID_SQL_NOT_ALLOWED =
            new ZRAgentErrorCode(18008,"INVALID_SQL_NOT_ALLOWED","zrpt.databasedataerr.query.invalid_selectquery",400);
    ZRAgentErrorCode CONN_PARAM_NOT_MATCH =
            new ZRAgentErrorCode(18009,"CONN_PARAM_NOT_MATCH","zrpt.databasedataerr.connparam.notmatch",400);
    ZRAgentErrorCode UNKNOWN_SSHHOST_ERROR =
            new ZRAgentErrorCode(18010,"UNKNOWN_SSHHOST_ERROR","zrpt.databasedataerr.unknownsshhost_err",400);
    ZRAgentErrorCode UNKNOWN_DBHOST_ERROR =
            new ZRAgentErrorCode(18011,"UNKNOWN_DBHOST_ERROR","zrpt.databasedataerr.unknowndbhost_err",400);
    ZRAgentErrorCode CONNECTION_NOT_EXIST=
            new ZRAgentErrorCode(18012,"CONNECTION_NOT_EXIST","zrpt.databasedataerr.connection.notexist",400);
    ZRAgentErrorCode SELECT_QUERY_EXECUTE_ERROR=
            new ZRAgentErrorCode(18013,"SELECT_QUERY_EXECUTE_ERROR","zrpt.databasedataerr.query.executeerror",400);
    /**
     * Timeout and size failures come in pairs, a session variant and a schedule variant, with
     * consecutive numbers (18014/18015, 18017/18018) and keys that differ only in session versus
     * schedule.
     */
    ZRAgentErrorCode DATA_FETCH_SESSION_TIMEOUT_ERROR
            =new ZRAgentErrorCode(18014,"DATA_FETCH_SESSION_TIMEOUT_ERROR","zrpt.databasedataerr.data.session.fetch.timeout_err",400);
    ZRAgentErrorCode DATA_FETCH_SCHEDULE_TIMEOUT_ERROR
            =new ZRAgentErrorCode(18015,"DATA_FETCH_SCHEDULE_TIMEOUT_ERROR","zrpt.databasedataerr.data.schedule.fetch.timeout_err",400);
    /**
     * The query-level timeout, 18016, sits between the two fetch-timeout codes and has no session
     * or schedule variant.
     */
    ZRAgentErrorCode SELECT_QUERY_TIMEOUT_ERROR=new ZRAgentErrorCode(18016,"SELECT_QUERY_TIMEOUT_ERROR","zrpt.databasedataerr.query.timeouterror",400);
    ZRAgentErrorCode DATA_SIZE_LARGE_SESSION_ERROR
            =new ZRAgentErrorCode(18017,"DATA_SIZE_LARGE_SESSION_ERROR","zrpt.databasedataerr.data.session.largeerror",400);
    ZRAgentErrorCode DATA_SIZE_LARGE_SCHEDULE_ERROR=
            new ZRAgentErrorCode(18018,"DATA_SIZE_LARGE_SCHEDULE_ERROR","zrpt.databasedataerr.data.schedule.largeerror",400);
    ZRAgentErrorCode NEW_CONN_SHARED_USER=new ZRAgentErrorCode(18019,"NEW_CONN_SHARED_USER","zrpt.databasedataerr.newconn.shareduser.notallow",400);
    ZRAgentErrorCode DB_TABLE_NOT_PRESENT=new ZRAgentErrorCode(18020,"DB_TABLE_NOT_PRESENT","zrpt.databasedataerr.database.tables.notpresent",400);
    /**
     * The connerr codes from 18021 to 18026 give one code per cause of a failed connection
     * attempt: refused, Oracle I/O, SQL Server info, no route, connect timeout and socket timeout.
     * They stand apart from the two general 18001 entries.
     */
    ZRAgentErrorCode DB_CONN_ERR_CONN_REFUSED=new ZRAgentErrorCode(18021,"DB_CONN_ERR_CONN_REFUSED","zrpt.databasedata.connerr.connrefused",400);
    ZRAgentErrorCode DB_CONN_ERR_ORCL_IOEXP=new ZRAgentErrorCode(18022,"DB_CONN_ERR_ORCL_IOEXP","zrpt.databasedata.connerr.oracle.ioexception",400);
    ZRAgentErrorCode DB_CONN_ERR_SQLSERVER_UNABLEGETINFO=new ZRAgentErrorCode(18023,"DB_CONN_ERR_SQLSERVER_UNABLEGETINFO","zrpt.databasedata.connerr.sqlserver.unablegetinfo",400);
    ZRAgentErrorCode DB_CONN_ERR_NOROUTETOHOST=new ZRAgentErrorCode(18024,"DB_CONN_ERR_NOROUTETOHOST","zrpt.databasedata.connerr.noroutetohost",400);
    ZRAgentErrorCode DB_CONN_ERR_CONN_TIMEOUT=new ZRAgentErrorCode(18025,"DB_CONN_ERR_CONN_TIMEOUT","zrpt.databasedata.connerr.conntimeout",400);
    ZRAgentErrorCode DB_CONN_ERR_SOCK_TIMEOUT=new ZRAgentErrorCode(18026,"DB_CONN_ERR_SOCK_TIMEOUT","zrpt.databasedata.connerr.socktimeout",400);
    /**
     * Numbering drops to the 72xx range here. This field's name also differs from the name string
     * it carries, IMPORT_FILE_NUMBER_OF_FIELDS_EXCEEDS_SIZE, so searching for one will not find
     * the other.
     */
    ZRAgentErrorCode NUMBER_OF_FIELDS_EXCEEDS_SIZE=new ZRAgentErrorCode(7208,"IMPORT_FILE_NUMBER_OF_FIELDS_EXCEEDS_SIZE","zrpt.javaerr.import.number_of_fields_exceeds_size",400);
    ZRAgentErrorCode INVALID_SQL_DATASOURCE_SELECTED=new ZRAgentErrorCode(7209,"INVALID_SQL_DATASOURCE_SELECTED","zrop.invalid.sql.datasource",400);
    /**
     * This entry and INVALID_SQL_DATASOURCE_SELECTED use keys under zrop instead of zrpt like the
     * rest.
     */
    ZRAgentErrorCode CSV_FILE_GENERATION_ERROR=new ZRAgentErrorCode(7210,"CSV_FILE_GENERATION_ERROR","zrop.csv.generate.error",400);
    ZRAgentErrorCode FILE_NOT_FOUND=new ZRAgentErrorCode(7211,"FILE_NOT_FOUND","zrpt.databasedata.connerr.file.not.found",400);
    ZRAgentErrorCode SQL_EXCEPTION=new ZRAgentErrorCode(7212,"SQL_EXCEPTION","zrpt.databasedata.connerr.sql.exception",400);

}
