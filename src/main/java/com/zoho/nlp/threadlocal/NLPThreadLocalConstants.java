/*
 * Holds the string keys under which request-scoped values are stored in the per-thread attribute
 * map of NLPThreadLocal.
 */
package com.zoho.nlp.threadlocal;

/**
 * Constants for NLP Threadlocal
 * 
 */
public class NLPThreadLocalConstants 
{
    public static final String THREADLOCAL_KEY_DICTIONARYHOLDER = "NLP_THREADLOCAL_DICTIONARY_HOLDER";
    public static final String THREADLOCAL_KEY_STARTTIME = "NLP_THREADLOCAL_START_TIME";
    /**
     * Used as a prefix: NLPThreadLocalUtil appends an underscore and the database key, giving one
     * entry per database, and the data-dictionary key is built the same way.
     */
    public static final String THREADLOCAL_KEY_DBMETADICT = "NLP_THREADLOCAL_DBMETADICT";
    public static final String THREADLOCAL_KEY_DBDATADICT = "NLP_THREADLOCAL_DBDATADICT";
    public static final String THREADLOCAL_KEY_USERSELECTEDSPANS = "NLP_THREADLOCAL_USER_SELECTED_SPANS";
    /**
     * Holds the next id to hand out; the first call of getUniqueID returns 0 and stores 1.
     */
    public static final String THREADLOCAL_KEY_UNIQUEID = "NLP_THREADLOCAL_UNIQUEID";
    public static final String THREADLOCAL_KEY_DBACCESSED = "NLP_THREADLOCAL_DBACCESSED";
    public static final String THREADLOCAL_KEY_NLPDATAMODEL = "NLP_THREADLOCAL_NLPDATAMODEL";
    public static final String THREADLOCAL_KEY_REQUEST_CONTEXT = "NLP_THREADLOCAL_REQUEST_CONTEXT";
    public static final String THREADLOCAL_KEY_NLPEXCEPTIONS = "NLP_THREADLOCAL_NLPEXCEPTIONS";
    public static final String THREADLOCAL_KEY_ISCONVERSATION = "NLP_THREADLOCAL_ISCONVERSATION";
    public static final String THREADLOCAL_KEY_ISFORECAST = "NLP_THREADLOCAL_ISFORECAST";
}
