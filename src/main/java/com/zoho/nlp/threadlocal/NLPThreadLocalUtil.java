package com.zoho.nlp.threadlocal;

public class NLPThreadLocalUtil {
    /**
     * Method to get DBMetaDict threadlocal key from DB key.
     * It combines the thread local key with the db key with "_" as separator.
     * @param dbKey
     * @return DBMetaDict threadlocal key
     */
    public static String getDBMetaDictThreadLocalKey(String dbKey) {
        if (dbKey != null) {
            // For example, dbKey "42" gives "NLP_THREADLOCAL_DBMETADICT_42". A null key returns
            // null instead of a "_null" suffix.
            return NLPThreadLocalConstants.THREADLOCAL_KEY_DBMETADICT + "_" + dbKey;
        }
        else {
            return null;
        }
    }
    /**
     * Method to get DBDataDict threadlocal key from DB key.
     * It combines the thread local key with the db key with "_" as separator.
     * @param dbKey
     * @return DBDataDict threadlocal key
     */
    public static String getDBDataDictThreadLocalKey(String dbKey) {
        if (dbKey != null) {
            return NLPThreadLocalConstants.THREADLOCAL_KEY_DBDATADICT + "_" + dbKey;
        }
        else {
            return null;
        }
    }
    /**
     * Gets the next unique id.
     * Incrementally increases the unique id number when invoked and returns.
     * @return the next unique id
     */
    public static Integer getUniqueID() {
        // Ids count from 0 for each open period of NLPThreadLocal. The first call returns 0 and
        // stores 1, and the next returns 1 and stores 2. Closing or re-initializing clears the
        // counter. While closed, nothing is stored, so every call returns 0.
        if(NLPThreadLocal.hasAttribute(NLPThreadLocalConstants.THREADLOCAL_KEY_UNIQUEID)) {
            Integer uniqueID = (Integer) NLPThreadLocal.getAttribute(NLPThreadLocalConstants.THREADLOCAL_KEY_UNIQUEID);
            NLPThreadLocal.setAttribute(NLPThreadLocalConstants.THREADLOCAL_KEY_UNIQUEID, uniqueID + 1);
            return uniqueID;
        }
        else {
            NLPThreadLocal.setAttribute(NLPThreadLocalConstants.THREADLOCAL_KEY_UNIQUEID,1);
            return 0;
        }
    }
    /**
     * Method to get NLPDataModel threadlocal key from modificationId.
     * It combines the thread local key with the modificationId with "_" as separator.
     * @return NLPDataModel threadlocal key
     */
    public static String getNLPDataModelThreadLocalKey(String modificationId) {
        if (modificationId != null) {
            return NLPThreadLocalConstants.THREADLOCAL_KEY_NLPDATAMODEL + "_" + modificationId;
        } else {
            return null;
        }
    }
}
