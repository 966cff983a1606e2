/*
 * Holds the state kept for one database: name-to-ID maps, cluster maps, column and relation maps,
 * key-column sets, the column data map and two status flags. Table and column IDs are drawn from
 * one shared counter through getUniqueID. Getters hand out the live collections, so callers fill
 * and read them in place. The two cluster maps are not created here and stay null until their
 * setters run.
 */
package com.zoho.nlp.raz.remotedb.mysql;

import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.graph.DBParentChildRelData;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.datamodel.meta.NLPTableRelation;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MySQLRAZDMCache {
	
	/**
	 * Next ID to hand out; both table and column IDs come from it, so within one cache they never
	 * collide.
	 */
	private long uniqueID;
	 
	private Map<String, NLPTable> tblNameVSNLPTable;
	private Map<Long, NLPTable> tableIDVSNLPTable;
	private Map<String, Long> tblNameVSTblID;
	private Map<String, String> lcTblVSOrgTbl;
	private Map<String, Long> colNameVSColID;
	private Map<String, String> lcTblColVSOrgTblCol;
	/**
	 * Not created by the constructor; it must be set through setTblIDVSClusterID before any
	 * table's cluster is looked up through it.
	 */
	private BidirectionalMap<Long, Integer> tblIDVSClusterID;
	private Map<Integer, Set<Long>> clusterIDVSTblIDs;
	private Map<Long, Map<Long, NLPColumn>> nlpColMap;
	private Set<DBParentChildRelData> dbRelInfoSet;
	private Map<Long, List<NLPTableRelation>> nlpTblRelMap;
	private Set<String> pkTblCols;
	private Set<String> fkTblCols;
	private Boolean nlpDBCreated;
	private Map<IDHolder, ColumnData> columnDataMap;
	private Boolean isDataPopulated;
	
	public MySQLRAZDMCache() {
		
		uniqueID = 0l;
		// The TreeMaps here iterate in sorted key order, while the HashMaps have no defined order.
		tblNameVSNLPTable = new TreeMap<>();
		pkTblCols = new HashSet<>();
		fkTblCols = new HashSet<>();
		tblNameVSTblID = new HashMap<>();
		lcTblColVSOrgTblCol = new HashMap<>();
		lcTblVSOrgTbl = new TreeMap<>();
		colNameVSColID = new TreeMap<>();
		tableIDVSNLPTable = new TreeMap<>();
		nlpColMap = new HashMap<>();
		dbRelInfoSet = new HashSet<>();
		nlpTblRelMap = new HashMap<>();
		// Both flags start FALSE; MySQLRAZDMData fills columnDataMap only once nlpDBCreated is
		// TRUE and isDataPopulated is still FALSE.
		nlpDBCreated = Boolean.FALSE;
		columnDataMap = new HashMap<>();
		isDataPopulated = Boolean.FALSE;
	}
	
	public long getUniqueID() {
		// Post-increment: a fresh cache returns 0, then 1, then 2, and setUniqueID resets where
		// counting resumes.
		return uniqueID++;
	}

	public Map<String, NLPTable> getTblNameVSNLPTable() {
		return tblNameVSNLPTable;
	}

	public Map<Long, NLPTable> getTableIDVSNLPTable() {
		return tableIDVSNLPTable;
	}

	public Map<String, Long> getTblNameVSTblID() {
		return tblNameVSTblID;
	}

	public Map<String, String> getLcTblVSOrgTbl() {
		return lcTblVSOrgTbl;
	}

	public Map<String, Long> getColNameVSColID() {
		return colNameVSColID;
	}

	public Map<String, String> getLcTblColVSOrgTblCol() {
		return lcTblColVSOrgTblCol;
	}

	public BidirectionalMap<Long, Integer> getTblIDVSClusterID() {
		return tblIDVSClusterID;
	}

	public Map<Integer, Set<Long>> getClusterIDVSTblIDs() {
		return clusterIDVSTblIDs;
	}

	public Map<Long, Map<Long, NLPColumn>> getNlpColMap() {
		return nlpColMap;
	}

	public Set<DBParentChildRelData> getDbRelInfoSet() {
		return dbRelInfoSet;
	}

	public Map<Long, List<NLPTableRelation>> getNlpTblRelMap() {
		return nlpTblRelMap;
	}

	public Set<String> getPkTblCols() {
		return pkTblCols;
	}

	public Set<String> getFkTblCols() {
		return fkTblCols;
	}

	public Boolean isNlpDBCreated() {
		return nlpDBCreated;
	}

	public void setUniqueID(long uniqueID) {
		this.uniqueID = uniqueID;
	}

	public void setNlpDBCreated(Boolean nlpDBCreated) {
		this.nlpDBCreated = nlpDBCreated;
	}

	public void setTblIDVSClusterID(BidirectionalMap<Long, Integer> tblIDVSClusterID) {
		this.tblIDVSClusterID = tblIDVSClusterID;
	}
	
	public void setClusterIDVSTblIDs(Map<Integer, Set<Long>> clusterIDVSTblIDs) {
		this.clusterIDVSTblIDs = clusterIDVSTblIDs;
	}

	/**
	 * The live map that MySQLRAZDMData fills and serves, keyed by IDHolder built from cluster,
	 * table and column IDs.
	 */
	public Map<IDHolder, ColumnData> getColumnDataMap() {
		return columnDataMap;
	}

	public Boolean isDataPopulated() {
		return isDataPopulated;
	}

	public void setIsDataPopulated(Boolean isDataPopulated) {
		this.isDataPopulated = isDataPopulated;
	}
	
	
}
