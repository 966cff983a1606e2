/*
 * Looks up column candidates for raw text by building a QDEntityInfo from space-split tokens and
 * reading its MetaDataInfo array. Around that it offers helpers to trim an entity's candidates to
 * a count, to fetch one column by its ids with a direct-match rank, and to choose a candidate by
 * table and column name. The String overloads split on single spaces and then either delegate to
 * the token-array form or repeat its steps. The class is marked deprecated.
 */
package com.zoho.nlp.raz.datamodelprocessor;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaRank;
import com.zoho.nlp.matchfinder.dbmeta.RankStage;
import com.zoho.nlp.matchfinder.idholder.RankHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class ASEntityMatchFinder {

	// Keeps at most maxNoOfEntities of the entity's candidates
	public static void setMatchingColumns(QDEntityInfo queryDetailsEntityInfo, int maxNoOfEntities, Long dbId) throws Exception {

		// Arrays.asList throws a NullPointerException if the entity holds a null candidate array.
		List<MetaDataInfo> columnDetailsList = Arrays.asList(queryDetailsEntityInfo.getMetaDataInformation());
		List<MetaDataInfo> limitedColDetails = new ArrayList<MetaDataInfo>();
		// For example, five candidates with maxNoOfEntities 3 keep the first three in order, and a
		// limit of zero or less leaves an empty array.
		for(int i=0;i<columnDetailsList.size() && i<maxNoOfEntities;i++) {
			limitedColDetails.add(columnDetailsList.get(i));
		}
		MetaDataInfo[] columnsDetailsArr = limitedColDetails.toArray(new MetaDataInfo[limitedColDetails.size()]);
		// Overwrites the entity's candidates in place; callers see the trimmed array through the
		// same QDEntityInfo.
		queryDetailsEntityInfo.setMetaDataInformation(columnsDetailsArr);
		return;
	}

	public static MetaDataInfo getMetaDataInformationForColId(Long dbId, Long clusterID, Long tableID, Long columnID) throws Exception {

		MetaDataInfo columnDetails = DataModelAPI.getMetaCandidate(dbId, clusterID, tableID, columnID);
		if(columnDetails!=null) {
			// A column fetched by exact ids is ranked at the DataModel stage with the DIRECT stage
			// and a score of 1.0.
			RankHolder rankHolder = new DBMetaRank(DBMetaMatchStage.DIRECT, 1.0d);
			columnDetails.updateRank(RankStage.DataModel, rankHolder);
			return columnDetails;
		}
		else {
			// When no candidate matches the ids, null is returned and nothing is ranked.
			return null;
		}
	}

	public static MetaDataInfo[] getMetaDataInformation(String[] rawToken, Long dbId) throws Exception  {

		QDEntityInfo queryDetailsEntityInfo=new QDEntityInfo(rawToken);
		
		return queryDetailsEntityInfo.getMetaDataInformation();
	}

	public static MetaDataInfo[] getMetaDataInformation(String rawToken, Long dbId) throws Exception  {
		// For example, "sales region" becomes two tokens; repeated spaces produce empty tokens,
		// which are passed along as well.
		return getMetaDataInformation(rawToken.split(" "), dbId);
	}

	public static MetaDataInfo[] getMetaDataInformation(String rawToken, DBMetaMatchStage dmStage, Long dbId) throws Exception {

		QDEntityInfo queryDetailsEntityInfo = new QDEntityInfo(rawToken.split(" "));
		return queryDetailsEntityInfo.getMetaDataInformation();
	}

	// A single candidate is returned as is; otherwise the one matching both table and column name
	public static MetaDataInfo getMetaDataInformation(String tableName, String columnName, Long dbId) throws Exception {

		// Joining the names with a space and splitting again means a name that contains spaces
		// becomes several tokens.
		String rawToken = tableName + " " + columnName;

		QDEntityInfo queryDetailsEntityInfo = new QDEntityInfo(rawToken.split(" "));
		List<MetaDataInfo> columnDetailsList = Arrays.asList(queryDetailsEntityInfo.getMetaDataInformation());
		Integer size = columnDetailsList.size();
		if(size==1) {
			return columnDetailsList.get(0);
		}
		else {
			// Names are compared ignoring case, so "Sales" and "Region" match a candidate named
			// "SALES" and "region"; the first match in list order wins.
			for(int i=0;i<size;i++) {
				MetaDataInfo columnDetails =columnDetailsList.get(i);
				String curTableName = columnDetails.getTableName();
				String curColumnName = columnDetails.getColumnName();
				if(tableName.equalsIgnoreCase(curTableName) && columnName.equalsIgnoreCase(curColumnName)) {
					return columnDetails;
				}
			}
		}
		// Zero candidates, or several where none matches both names, give null.
		return null;
	}

}
