package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.datamodel.meta.DBMetaInterface;
import com.zoho.nlp.matchfinder.ColumnWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * This is the driving class which connects between client and meta matcher
 */
public class DBMetaMatchFinder {
	/**
	 * Logged at SEVERE when a matcher call throws, before null is returned to the caller.
	 */
	private static final Logger LOGGER = Logger.getLogger(DBMetaMatchFinder.class.getName());

	/**
	 * Shared by every matcher or dictionary this finder creates; each call hands it on unchanged.
	 */
	private DBMetaMatchFinderModel dbMetaMatchFinderModel;
	private DBMetaInterface dbDataImpl;
	private Long dbID;
	private Long clusterID;

	/**
	 * The fields are stored as given, with no null checks; a null is only met later, inside the
	 * matcher each call builds.
	 */
	public DBMetaMatchFinder(DBMetaMatchFinderModel dbMetaMatchFinderModel, DBMetaInterface dbMetaImpl, Long dbID,
			Long clusterID) {
		this.dbMetaMatchFinderModel = dbMetaMatchFinderModel;
		this.dbDataImpl = dbMetaImpl;
		this.dbID = dbID;
		this.clusterID = clusterID;
	}

	/**
	 * This is to find the matches for the given NL(query)
	 * 
	 * @param query
	 * @param nerType
	 * @param restrictToColumnType
	 * @param allowedClusters
	 * @param canBePreProcessed
	 * @param editDistanceFuzzyMatch
	 * @return the matches, or null if matching failed
	 */
	public MetaMatch getMatches(String query, String nerType, Set<ColumnType> restrictToColumnType,
			Set<Long> allowedClusters, Boolean canBePreProcessed, int editDistanceFuzzyMatch) throws JSONException {
		// Any exception from matching, checked or not, is logged and turned into a null result, so
		// callers must test for null rather than catch.
		try {
			/**
			 * Create a DBMetaMatcher and get the matched columns from it
			 */
			DBMetaMatcher columnsMatcher = new DBMetaMatcher();
			// A new DBMetaMatcher is built on every call, so no matcher state carries over between
			// queries.
			return columnsMatcher.getMatchedColumns(query, nerType, restrictToColumnType, dbMetaMatchFinderModel,
					allowedClusters, canBePreProcessed, dbDataImpl, editDistanceFuzzyMatch, dbID, clusterID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}
		return null;
	}

	/**
	 * This method is used to get the columns that <em>start with</em> the given
	 * match string.
	 * 
	 * @param query
	 * @param allowedCluster
	 * @return
	 * @throws Exception
	 */
	public Map<ColumnType, List<ColumnWrapper>> getColumnsThatStartWith(String query, Set<Long> allowedCluster)
			throws Exception {
		// Unlike getMatches, exceptions here are not caught and reach the caller.
		DBMetaMatcher columnMatcher = new DBMetaMatcher();
		return columnMatcher.getColumnsThatStartWith(query, dbMetaMatchFinderModel, allowedCluster, dbDataImpl, dbID);
	}

	/**
	 * Finds the matches for an already pre-processed entity; returns null if
	 * matching failed
	 */
	public MetaMatch getMatches(String preProcessedEntity, String nerType, Set<ColumnType> restrictToTypes,
			Set<Long> allowedClusters, int editDistanceFuzzyMatch) {
		// Same null-on-failure rule as the other getMatches; this overload passes no
		// canBePreProcessed flag and no query to preprocess.
		try {
			DBMetaMatcher columnMatcher = new DBMetaMatcher();
			return columnMatcher.getMatchedColumns(preProcessedEntity, nerType, restrictToTypes,
					dbMetaMatchFinderModel, allowedClusters, dbDataImpl, editDistanceFuzzyMatch, dbID, clusterID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}
		return null;
	}

	/**
	 * Builds a fresh DBMetaDictionary over the tokens each time; any exception it throws is not
	 * caught here.
	 */
	public DBMetaDictSpan findDict(String[] tokens, Set<Long> allowedClusters, Boolean tokensStemming, int maxEdits) {
		DBMetaDictionary dmMetaDictionary = new DBMetaDictionary(tokens, dbMetaMatchFinderModel, allowedClusters,
				dbDataImpl, tokensStemming, maxEdits, dbID, clusterID);
		return dmMetaDictionary.getDictSpan();
	}

}
