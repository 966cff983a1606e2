package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.datamodel.data.DBDataInterface;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facade over DBDataMatcher and DBDataDictionary. A fresh matcher or dictionary is created on
 * every call.
 */
public class DBDataMatchFinder {

    private static final Logger LOGGER = Logger.getLogger(DBDataMatchFinder.class.getName());

    private DBDataMatchFinderModel dbDataMatchFinderModel;

    private DBDataInterface dbDataImpl;
    
    private Long dbID;

    public DBDataMatchFinder(DBDataMatchFinderModel dbDataMatchFinderModel, DBDataInterface dbDataImpl, Long dbID) {
        this.dbDataMatchFinderModel = dbDataMatchFinderModel;
        this.dbDataImpl = dbDataImpl;
        this.dbID = dbID;
    }

    /*
     * Used to enable autocompletion for TrieData.
     */
    public Map<IDHolder, Set<String>> getDataThatStartWith(String query) throws Exception{
        DBDataMatcher trieDBDataMatcher = new DBDataMatcher();
        // A null allowed set is passed here; how the matcher treats null is decided there.
        return trieDBDataMatcher.getDataThatStartWith(query, dbDataMatchFinderModel, null, dbDataImpl, dbID);
    }

    public Map<IDHolder, Set<String>> getDataThatStartWith(String query, Set<IDHolder> allowedIDHolders) throws Exception {
        DBDataMatcher trieDBDataMatcher = new DBDataMatcher();
        return trieDBDataMatcher.getDataThatStartWith(query, dbDataMatchFinderModel, allowedIDHolders, dbDataImpl, dbID);
    }

    /**
     * Used to get {@link DBDataMatch}es
     *
     * @param query The content by which the data has to be matched
     * @param queryPreProcessing Flag whether the query has to be processed or
     * not
     * @param allowedDataMatchStages Allowed Data match stages
     * @param allowedIDHolders Allowed {@link IDHolder}s
     * @param editDistanceFuzzyMatch
     * @return {@link DBDataMatch}es
     */
    public DBDataMatch[] getMatches(String query, Boolean queryPreProcessing, Set<DBDataMatchStage> allowedDataMatchStages, Set<IDHolder> allowedIDHolders, int editDistanceFuzzyMatch) {
        // Any failure is logged and yields an empty array, never null, so callers cannot tell an
        // error from no matches.
        DBDataMatch[] dbDataMatches = new DBDataMatch[0];
        try {
            DBDataMatcher trieDBDataMatcher = new DBDataMatcher();
            // dbDataImpl is passed twice, filling both interface parameters of the matcher.
            dbDataMatches = trieDBDataMatcher.getMatchedData(query, dbDataMatchFinderModel, dbDataImpl, queryPreProcessing, allowedDataMatchStages, allowedIDHolders, dbDataImpl, editDistanceFuzzyMatch, dbID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return dbDataMatches;
    }

    /**
     * Used to get {@link DBDataDictSpan} for the passed tokens
     *
     * @param tokens
     * @param tokensStemming
     * @param editDistanceFuzzyMatch
     * @return {@link DBDataDictSpan}
     */
    public DBDataDictSpan findDict(String[] tokens, Boolean tokensStemming, int editDistanceFuzzyMatch) {
        // An empty span is returned when dictionary construction fails.
        DBDataDictSpan dbDataDictSpan = new DBDataDictSpan();
        try {
            DBDataDictionary dbDataDictionary = new DBDataDictionary(tokens, dbDataMatchFinderModel, dbDataImpl, tokensStemming, editDistanceFuzzyMatch, dbID);
            dbDataDictSpan = dbDataDictionary.getDictSpans();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        return dbDataDictSpan;
    }

}
