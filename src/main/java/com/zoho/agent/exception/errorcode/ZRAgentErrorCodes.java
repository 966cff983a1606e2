/*
 * Declares the agent's error codes as constants of an interface, which makes each field public,
 * static and final. Each field is built once, when the interface is first initialized, and that
 * construction registers it in ZRAgentErrorCode's shared maps. Every code here uses the
 * four-argument constructor, so localizeValues is false, and every one maps to HTTP status 400.
 */
package com.zoho.agent.exception.errorcode;

public interface ZRAgentErrorCodes {
	
	/**
	 * Numbers run from 7211 to 7225 without gaps. A new constant needs a number, name and message
	 * key that no other code uses, or registration replaces the older entry and logs a line.
	 */
	ZRAgentErrorCode ERROR_DURING_DESERIALIZATION  	= new ZRAgentErrorCode(7211, "ERROR_DURING_DESERIALIZATION", "zrop.error.during.deserialization",400); //No I18N
	ZRAgentErrorCode CANNOT_INSTANTIATE_TASKOBJECT  = new ZRAgentErrorCode(7212, "CANNOT_INSTANTIATE_TASKOBJECT", "zrop.error.during.taskobject",400); //No I18N
	ZRAgentErrorCode ERROR_DURING_SERIALIZATION  	= new ZRAgentErrorCode(7213, "ERROR_DURING_SERIALIZATION", "zrop.error.during.serialization",400); //No I18N
	ZRAgentErrorCode ILLEGAL_ARGUMENT_PASSED 		= new ZRAgentErrorCode(7214, "ILLEGAL_ARGUMENT_PASSED", "zrop.illegal.argument.passed",400); //No I18N
	ZRAgentErrorCode INVALID_HANDLER 				= new ZRAgentErrorCode(7215, "INVALID_HANDLER", "zrpt.invalid.handler.passed",400); //No I18N
	ZRAgentErrorCode UNKNOWN_ERROR 					= new ZRAgentErrorCode(7216, "UNKNOWN_ERROR", "zrpt.unknown.error",400); //No I18N
	ZRAgentErrorCode HANDLER_CLASS_INITIALIZATION_ERROR = new ZRAgentErrorCode(7217, "HANDLER_CLASS_INITIALIZATION_ERROR", "zrpt.class.initializaation.error",400); //No I18N
	ZRAgentErrorCode INITIAL_PROPS_NULL 			= new ZRAgentErrorCode(7218, "INITIAL_PROPS_NULL", "zrpt.initial.props.null",400); //No I18N
	ZRAgentErrorCode INVALID_PARAMS 				= new ZRAgentErrorCode(7219, "INVALID_PARAMS", "zrpt.invalid.params",400); //No I18N
	ZRAgentErrorCode CSV_UPLOAD_ERROR 				= new ZRAgentErrorCode(7220, "CSV_UPLOAD_ERROR", "zrpt.file.upload.error",400); //No I18N
	ZRAgentErrorCode CSV_FILE_CREATION_ERROR 		= new ZRAgentErrorCode(7221, "CSV_FILE_CREATION_ERROR", "zrpt.file.creation.error",400); //No I18N
	ZRAgentErrorCode ERROR_REACHING_AGENT 			= new ZRAgentErrorCode(7222, "ERROR_REACHING_AGENT", "zrpt.error.reaching.agent",400); //No I18N
	ZRAgentErrorCode CLASS_NOT_FOUND                = new ZRAgentErrorCode(7223, "CLASS_NOT_FOUND", "zrpt.error.classnotfound.agent",400); //No I18N
	ZRAgentErrorCode NO_TABLES_FOUND                = new ZRAgentErrorCode(7224, "NO_TABLES_FOUND", "zrpt.databasedataerr.notable.indatasource",400); //No I18N
	ZRAgentErrorCode JSONPARSED_TABLE_NOTFOUND      = new ZRAgentErrorCode(7225, "JSONPARSED_TABLE_NOTFOUND", "zrpt.databasedataerr.js.parsedtable.notfound",400); //No I18N

}
