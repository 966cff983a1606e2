/*
 * Shared constant names for the agent, made reachable unqualified by implementing the interface,
 * as FileUtil does. It groups index numbers, null-check predicates, map and message keys, short
 * property keys, response field names, import error option names, and two enums for credential and
 * data source kinds. Several names differ only by an underscore yet carry different values, such
 * as TASK_ID and TASKID or DB_TYPE and DBTYPE, so pick a constant by its value.
 */
package com.zoho.agent.datasource.constants;

import java.util.Objects;
import java.util.function.Predicate;

public interface ZROPDSConstants {

    /**
     * Indices 0, 1 and 2, matched by name to the SETCOLUMNEMPTY, SKIPROW and ABORT strings further
     * down.
     */
    int SETCOLUMNEMPTYIDX = 0;
    int SKIPROWIDX = 1;
    int ABORTIDX = 2;

    /**
     * Method references usable in stream filters; for example, filter(NOTNULL) drops null entries.
     */
    Predicate<Object> NOTNULL = Objects::nonNull;
    Predicate<Object> ISNULL = Objects::isNull;

    String DS_CREDENTIAL = "DS_CREDENTIAL";
    String ZR_CREDENTIAL = "ZR_CREDENTIAL";
    String DS_CRED_TYPE = "ds_Cred_Type";
    String DB_TYPE = "DB_TYPE";
    String AGENT_ID = "AGENT_ID";
    String TASK_ID = "TASK_ID";
    String DB_NAME = "DB_NAME";
    String INSTANCE_NAME = "INSTANCE_NAME";
    String QUERY = "QUERY";
    String SQL_CREDENTIAL = "SQL_CREDENTIAL";
    String MODULE = "MODULE";
    String AUTH_TOKEN = "AUTH_TOKEN";
    String DB_OWNER_EMAIL_ID = "DB_OWNER_EMAIL_ID";
    String OWNER_EMAIL_ID = "OWNER_EMAIL_ID";
    String TABLE_NAME = "TABLE_NAME";
    String TABLE_SCHEM = "TABLE_SCHEM";
    String AGENTRESPONSEHANDLER = "AgentResponseHandler";
    String DB_TO_BE_IMPORTED = "DB_TO_BE_IMPORTED";
    String TABLE_TO_BE_IMPORTED = "TABLE_TO_BE_IMPORTED";
    String NAME = "NAME";
    String REFRESHTOKEN = "REFRESHTOKEN";
    String CLIENTID = "CLIENTID";
    String CLIENTSECRET = "CLIENTSECRET";
    String AGENTID = "AGENTID";
    /**
     * From here to SAMPLEQUERYWITHSCHEMA, readable names map to short key strings; lookups use the
     * string value, not the constant name.
     */
    String HOST = "dbh";
    String PORT = "dbp";
    String DBTYPE = "dbd";
    String DBTYPEJSON = "dbjson";
    String PASSWORD = "dbpw";
    String USERNAME = "dbpu";
    String USESSH = "dbu";
    String USESSL = "dbl";
    String DRIVERCLASS = "dcn";
    String JDBC = "jdbc";
    String MINFETCHSIZE = "mfs";
    String USERNAMEFORTABLESLIST = "unt";
    String SELECTQUERY = "seq";
    String SAMPLEQUERY = "saq";
    String SELECTQUERYWITHSCHEMA = "seqws";
    String SAMPLEQUERYWITHSCHEMA = "saqws";
    /**
     * Literal placeholders; angle brackets have no special meaning in Java regex, so as patterns
     * they match only the exact text.
     */
    String TABLENAMEREGEX = "<TABLENAME>";
    String SCHEMANAMEREGEX = "<SCHEMANAME>";
    String ADDITIONALPROPERTY = "addprop";
    String FILEPATH = "filepath";
    String FILETYPE = "filetype";
    /**
     * Fully qualified class names kept as strings, so renaming or moving those classes is not
     * checked by the compiler.
     */
    String DEFAULT_TASK_RESPONSE_HANDLER = "com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler";
    String USER_TASK_RESPONSE_HANDLER = "com.zoho.reports.agent.response.handler.cache.ZROPAgentTaskResponseCache";
    String CSVPARAMS = "CSVPARAMS";
    String TASK_MESSAGE = "MSG";
    String TASKID = "I";
    String TASK_TYPE = "T";
    String TASK_CATEGORY = "tc";
    String RESPONSE_TYPE = "RES";
    String STATUS = "S";
    String STATUS_MSG = "M";

    String RESPONSE = "R";
    String HANDLER = "H";
    String RESPONSETYPE = "RT";
    String SUCCESS = "SU";
    String RESPONSEARRAY = "RS";
    String BATCH = "BATCH";
    String DEFAULT = "DEFAULT";

    String ERRORCODE = "errCode";
    String ERRORNAME = "errorName";
    String ERROR = "error";
    String VALUES = "values";
    String I18NKEY = "i18nKey";
    String EXCEPTIONMESSAGE = "exceptionMessage";
    String INITIAL_PROPS = "INITIAL_PROPS";
    String SUPPORT_MAIL_ID = "SUPPORT_MAIL_ID";

    String AGENT_TASK = "AGENT_TASK";
    /**
     * REQUEST_TYPE holds "REQUESTTYPE" while REQUESTTYPE below holds "REQUEST_TYPE"; the two are
     * crossed, so choose by the value the other side expects.
     */
    String REQUEST_TYPE = "REQUESTTYPE";
    String ZRAGENTTASK = "ZRAGENTTASK";
    String REQUESTTYPE  = "REQUEST_TYPE";
    String AGENT_REQUEST_ID = "AGENT_REQUEST_ID";
    String REQUESTLIST    = "RequestList";
    String CONTENT        = "content";
    String MSG            = "msg";
    String DATA           = "data";
    String LOG_FETCH_TYPE = "LOGFETCHTYPE";

    String PROPERTYKEY    = "PROPERTYKEY";
    String PROPERTYVALUE  = "PROPERTYVALUE";
    String DELETE_AGENT_PROPERTY = "DELETE_AGENT_PROPERTY";

    String SCHEMANOTREQUIRED = "SCHEMANOTREQUIRED";
    String MYSQL    = "MySQL";
    String MARIADB  = "MariaDB";

    String CONNSTR  = "connstr";
    String SRCTBLNAME  = "srcTblName";
    String DOCFETCHSIZE  = "docFetchSize";
    String PROCESSDOCSIZE  = "processDocSize";

    String DONOTDELETE              = "DONOTDELETE";
    String ZOHO_ON_IMPORT_ERROR     = "ZOHO_ON_IMPORT_ERROR";
    String ZOHO_ON_FORMAT_ERROR     = "ZOHO_ON_FORMAT_ERROR";
    String SKIPROW                  = "SKIPROW";
    String ABORT                    = "ABORT";
    String SETCOLUMNEMPTY           = "SETCOLUMNEMPTY";

    String FILESTRING = "FILESTRING";

    enum CredType {
        SDPCredential,
        OPMCredential,
        SQLCredential,
        ReportCredential,
        FileCredential
    }

    /**
     * FileUtil uses the constant name as a folder name, so renaming a constant moves where its
     * files are written.
     */
    enum DsType {
        OPM,
        SQL,
        AGENT_SYSTEM,
        FILE
    }
}
