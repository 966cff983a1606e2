/*
 * Declares three MongoDB-specific error codes, 7311 to 7313, alongside the inherited agent codes;
 * each pairs a numeric code and name with a message key and the status value 400.
 */
package com.zoho.agent.nosql.mongodb.util;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;

public interface MongoErrorCodes extends ZRAgentErrorCodes
{
    ZRAgentErrorCode NO_COLLECTION_FOUND=new ZRAgentErrorCode(7311,"NO_COLLECTION_FOUND","zrpt.databasedataerr.js.nocollection.indatasource",400);
    ZRAgentErrorCode MONGODB_CONNECTIVITY_EXCEPTION=new ZRAgentErrorCode(7312,"MONGODB_CONNECTIVITY_EXCEPTION","zrpt.mongodb.database.js.connectivityerror",400);
    ZRAgentErrorCode MONGODB_EMPTY_COLLECTION=new ZRAgentErrorCode(7313,"MONGODB_EMPTY_COLLECTION","zrpt.databasedataerr.js.emptycollection.indatasource",400);

}
