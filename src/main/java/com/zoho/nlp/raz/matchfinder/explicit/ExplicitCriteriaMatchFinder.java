/*
 * Finds the candidate database columns (MetaDataInfo) for one explicit criteria entity of a parsed
 * query. The columns come from the criteria's own parent and data metadata, from metadata stored
 * under a related entity ID, or from a fresh Matcher lookup on the criteria tokens.
 * getMetaDataMatchesForCriteria is the entry point. The private helpers filter candidates by
 * criteria type (date, numeric, string, top/bottom) and, for string criteria, by which columns
 * actually hold the user's values according to ColumnDataAPI data matches. When nothing survives,
 * the helpers fall back to every column of the fitting types in the database and cluster. The code
 * also writes to the QDCriteria it is given, can push new measure, dimension or cloned criteria
 * entities onto the caller's deque, and records spans in instance state that lasts across calls.
 */
package com.zoho.nlp.raz.matchfinder.explicit;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatchStage;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteria.QDCriteriaType;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;
import com.zoho.nlp.raz.function.EntityFunction;
import com.zoho.nlp.raz.interpretation.InterpretationUtil;
import com.zoho.nlp.raz.matchfinder.Matcher;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

/**
 * setSelectedColumnsStatusForMetaDataInformation, setMetaDataInformation and
 * getColumnIDWiseMetaDataInformationMap are not defined here and are inherited from
 * AbstractEntityMatchFinder.
 */
public class ExplicitCriteriaMatchFinder extends AbstractEntityMatchFinder {
	private static final Logger LOGGER = Logger.getLogger(ExplicitCriteriaMatchFinder.class.getName());
	/**
	 * Spans of criteria keys that matched no column and are neither date nor numeric. The shown
	 * code only adds to this set, so it grows across every call made on the same instance.
	 */
	private Set<Span> spansNotBeTreatedASDisplayData = new HashSet<Span>();

	/**
	 * Candidate sources are tried in a fixed order, and the first one present wins: merged parent
	 * and data metadata, data metadata alone, refined parent metadata, the related entity ID, then
	 * the criteria's own tokens. If none applies, or the tokens are null, the initial empty array
	 * is returned. idVSMetadataInfoStore is read only on the related-ID path. qdEntityInfoStack
	 * receives entities only on the string and date token paths.
	 */
	public MetaDataInfo[] getMetaDataMatchesForCriteria(QDCriteria qdCriteria, Boolean limitNoOfEntities, Long dbId,
			Long clusterID, HashMap<Integer, MetaDataInfo[]> idVSMetadataInfoStore, Deque<QDEntityInfo> qdEntityInfoStack) {
		MetaDataInfo[] criteriaMetaDataInfos = new MetaDataInfo[0];
		MetaDataInfo[] parentMetaDataInformation = qdCriteria.getMetaDataInformation();
		MetaDataInfo[] dataMetaDataInformation = qdCriteria.getDataMetaDataInformation();
		QDCriteria.QDCriteriaType qdCriteriaType = qdCriteria.getCriteriaType();
		// containsCriteria is false when there are no original criteria tokens. The filter helpers
		// then keep every non-string candidate that has a column ID, without checking its type.
		boolean containsCriteria = true;
		if (qdCriteria.getOrgCriteriaTokens() == null || qdCriteria.getOrgCriteriaTokens().length == 0) {
			containsCriteria = false;
		}
		// Only on this path is the result written back onto the criteria as well as returned.
		if (parentMetaDataInformation != null && dataMetaDataInformation != null && parentMetaDataInformation.length > 0
				&& dataMetaDataInformation.length > 0) {
			MetaDataInfo[] mergedMetaDataInformation = getMergedParentAndDataMetaDataInformation(
					parentMetaDataInformation, dataMetaDataInformation, qdCriteria, containsCriteria, dbId, clusterID);
			setSelectedColumnsStatusForMetaDataInformation(mergedMetaDataInformation);
			setMetaDataInformation(qdCriteria, mergedMetaDataInformation);
			return mergedMetaDataInformation;
		} else if (dataMetaDataInformation != null && dataMetaDataInformation.length > 0) {
			setSelectedColumnsStatusForMetaDataInformation(dataMetaDataInformation);
			return dataMetaDataInformation;
		} else if (parentMetaDataInformation != null && parentMetaDataInformation.length > 0) {
			MetaDataInfo[] refinedMetaDataInformation = getRefinedParentMetaDataInformation(
					parentMetaDataInformation, qdCriteria, containsCriteria, dbId, clusterID);
			// The refined array receives the selected-column status and is what is returned.
			setSelectedColumnsStatusForMetaDataInformation(refinedMetaDataInformation);
			return refinedMetaDataInformation;
		} else if (qdCriteria.getRelatedId() != null) {
			criteriaMetaDataInfos = getCriteriaMetaDataInformationUsingRelatedID(qdCriteria, idVSMetadataInfoStore,
					dbId, clusterID);
		} else if (qdCriteria.getTokens() != null) {
			// The columns named by the key are narrowed by the distinct values in each sub-holder.
			// That step may also split the criteria into several criteria and push the extra ones
			// onto the stack.
			if (qdCriteriaType == QDCriteria.QDCriteriaType.STRING_CRITERIA) {
				criteriaMetaDataInfos = Matcher.getColumnsDetailsForEntity(qdCriteria, limitNoOfEntities, dbId,
						clusterID);
				criteriaMetaDataInfos = updateMetaDataInformationUsingDistinctData(qdCriteria, criteriaMetaDataInfos,
						dbId, clusterID, qdEntityInfoStack);
			} else if (qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {

				//give priority to the entities having the column type date in the keys
				MetaDataInfo[] tempCriteriaKeyMetaDataInformation = Matcher.getColumnsDetailsForEntity(qdCriteria,
						limitNoOfEntities, dbId, clusterID);
				// The lookup result is stored on the criteria and read back, so the date
				// restriction below works on what the criteria now holds.
				qdCriteria.setDataMetaDataInformation(tempCriteriaKeyMetaDataInformation);
				MetaDataInfo[] criteriaKeyMetaDataInfoArr = qdCriteria.getDataMetaDataInformation();
				Set<ColumnType> dateColumnTypes = new HashSet<ColumnType>();
				dateColumnTypes.add(ColumnType.DATE);
				MetaDataInfo[] dateMetaDataInfoArr = RAZUtil.getRestrictedColumns(criteriaKeyMetaDataInfoArr,
						dateColumnTypes);
				// A date column among the key matches ends the method, with both metadata slots
				// narrowed to only the date columns.
				if (dateMetaDataInfoArr.length != 0) {
					qdCriteria.setMetaDataInformation(dateMetaDataInfoArr);
					qdCriteria.setDataMetaDataInformation(dateMetaDataInfoArr);
					criteriaMetaDataInfos = dateMetaDataInfoArr;
					return criteriaMetaDataInfos;
				}
				// With no date column, both slots get the empty restricted array. Whatever is
				// pushed below, this path returns the initial empty array.
				qdCriteria.setMetaDataInformation(dateMetaDataInfoArr);
				qdCriteria.setDataMetaDataInformation(dateMetaDataInfoArr);
				
				// no date column matched: turn the criteria key into a measure or a dimension entity
				LOGGER.log(Level.WARNING, "Implicit Entites Should not Reach this Module", new Exception("Implicit Handling in ExplicitCriterMatchFinder"));
				// Function tokens decide first; without them, the first candidate's column type
				// decides. A null answer, which happens when that column type is null, creates no
				// entity.
				Boolean isMeasure = isMeasure(tempCriteriaKeyMetaDataInformation, DataModelUtil.concatStrValues(qdCriteria.getFunctionTokens()));
				if (isMeasure != null) {
					if (isMeasure) {
						// The new measure gets a fresh unique ID and copies the criteria's
						// function tokens, tokens, span and selection. It gets its own column
						// lookup and is pushed onto the front of the deque.
						int id = NLPUtil.getUniqueID();
						QDMeasure qdMeasure = new QDMeasure(id);
						qdMeasure.setFunctionTokens(new String[][] { qdCriteria.getFunctionTokens() },
								new Span[] { qdCriteria.getFunctionSpan() });
						qdMeasure.setWindowFunctionTokens(qdMeasure.getWindowFunctionTokens(),
								qdMeasure.getWindowFunctionSpans());
						qdMeasure.setTokens(qdCriteria.getTokens());
						qdMeasure.setSelected(qdCriteria.isSelected());
						qdMeasure.setSpan(qdCriteria.getSpan());
						qdMeasure.setEntityType(RAZQDEntityType.MEASURE);
						MetaDataInfo[] metaDataInfos = Matcher.getColumnsDetailsForEntity(qdMeasure,
								limitNoOfEntities, dbId, clusterID);
						qdMeasure.setMetaDataInformation(metaDataInfos);
						qdEntityInfoStack.push(qdMeasure);
					} else {
						// Same as the measure case, but the function tokens are labelled
						// "dimension" and no window function tokens are set.
						int id = NLPUtil.getUniqueID();
						QDDimension qdDimension = new QDDimension(id);
						qdDimension.setFunctionTokens(qdCriteria.getFunctionTokens(), "dimension",
								qdCriteria.getFunctionSpan());
						qdDimension.setTokens(qdCriteria.getTokens());
						qdDimension.setSpan(qdCriteria.getSpan());
						qdDimension.setSelected(qdCriteria.isSelected());
						qdDimension.setEntityType(RAZQDEntityType.DIMENSION);
						MetaDataInfo[] metaDataInfos = Matcher.getColumnsDetailsForEntity(qdDimension,
								limitNoOfEntities, dbId, clusterID);
						qdDimension.setMetaDataInformation(metaDataInfos);
						qdEntityInfoStack.push(qdDimension);
					}
				}
			} else {
				// Numeric, top/bottom, null and any other criteria type: a plain lookup on the
				// key, written into both metadata slots.
				criteriaMetaDataInfos = Matcher.getColumnsDetailsForEntity(qdCriteria, limitNoOfEntities, dbId,
						clusterID);
				qdCriteria.setMetaDataInformation(criteriaMetaDataInfos);
				qdCriteria.setDataMetaDataInformation(criteriaMetaDataInfos);
				if (criteriaMetaDataInfos.length == 0) {
					if (qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA) {
						LOGGER.log(Level.WARNING, "Implicit Entites Should not Reach this Module", new Exception("Implicit Handling in ExplicitCriterMatchFinder"));
					} else if (qdCriteriaType == QDCriteria.QDCriteriaType.NUMERIC_CRITERIA) {
						LOGGER.log(Level.WARNING, "Implicit Entites Should not Reach this Module", new Exception("Implicit Handling in ExplicitCriterMatchFinder"));
					} else {
						// An unmatched key that is not date or numeric has its span remembered; a
						// null span is skipped.
						Span criteriaKeySpan = qdCriteria.getSpan();
						if (criteriaKeySpan != null) {
							spansNotBeTreatedASDisplayData.add(criteriaKeySpan);
						}
					}
				}
			}
		}
		return criteriaMetaDataInfos;
	}

	/**
	 * A null or string type is logged and returns empty. For the other types, the metadata stored
	 * under the related ID is cloned and filtered by type. Date and top/bottom are then also
	 * logged and cleared, so only numeric and the remaining types return the filtered list.
	 */
	private MetaDataInfo[] getCriteriaMetaDataInformationUsingRelatedID(QDCriteria qdCriteria,
			HashMap<Integer, MetaDataInfo[]> idVSMetadataInfoStore, Long dbId, Long clusterID) {
		QDCriteria.QDCriteriaType qdCriteriaType = qdCriteria.getCriteriaType();
		if (qdCriteriaType == null || qdCriteriaType == QDCriteria.QDCriteriaType.STRING_CRITERIA) {
			LOGGER.log(Level.WARNING, "Implicit Entites Should not Reach this Module", new Exception("Implicit Handling in ExplicitCriterMatchFinder"));
			return new MetaDataInfo[0];
		} else {
			Integer relatedId = qdCriteria.getRelatedId();
			// A missing store entry gives an empty array from getClones. Filtering therefore works
			// on copies, and the arrays held in the store are left as they are.
			MetaDataInfo[] criteriaPossibleMetaDataInformation = getClones(idVSMetadataInfoStore.get(relatedId));
			String[] functionTokens = qdCriteria.getFunctionTokens();
			List<MetaDataInfo> restrictedMetaDataInformation = getRestrictedMetaDataInformation(qdCriteriaType,
					functionTokens, criteriaPossibleMetaDataInformation);
			if (qdCriteriaType == QDCriteria.QDCriteriaType.DATE_CRITERIA
					|| qdCriteriaType == QDCriteria.QDCriteriaType.TOP_BOTTOM_CRITERIA) {
				LOGGER.log(Level.WARNING, "Implicit Entites Should not Reach this Module", new Exception("Implicit Handling in ExplicitCriterMatchFinder"));
				return new MetaDataInfo[0];
			}
			return restrictedMetaDataInformation.toArray(new MetaDataInfo[restrictedMetaDataInformation.size()]);
		}
	}
	
	/**
	 * Each sub-holder's user value is looked up in the column data. Sub-holders are grouped by the
	 * exact set of columns their values hit. The first group stays on qdCriteria and its columns
	 * are returned; every later group becomes a cloned criteria. A null sub-holder array, or
	 * sub-holders that all get skipped, give an empty result.
	 */
	private MetaDataInfo[] updateMetaDataInformationUsingDistinctData(QDCriteria qdCriteria,
			MetaDataInfo[] criteriaKeyColumns, Long dbId, Long clusterID, Deque<QDEntityInfo> qdEntityInfoStack) {
		MetaDataInfo[] updatedMetaDataInfo = new MetaDataInfo[0];
		LinkedHashMap<IDHolder, MetaDataInfo> criteriaKeyColumnDetailsMap = RAZUtil
				.getExistingMetaDataInfo(criteriaKeyColumns);
		LinkedHashSet<IDHolder> parentColumnIDS = RAZUtil.getColIDSFromColDetails(criteriaKeyColumns);
		Boolean distinctDataPresentInParentColumns = Boolean.FALSE;
		Map<Set<IDHolder>, List<QDCriteriaSubHolder>> colIDSVSQDCriteriaSubHolders = new LinkedHashMap<Set<IDHolder>, List<QDCriteriaSubHolder>>();
		Map<Set<IDHolder>, List<DBDataMatch>> colIDSetVSDataMatches = new HashMap<Set<IDHolder>, List<DBDataMatch>>();
		QDCriteriaSubHolder[] qdCriteriaSubHolders = qdCriteria.getQDCriteriaSubHolders();
		if (qdCriteriaSubHolders == null) {
			return updatedMetaDataInfo;
		}
		for (QDCriteriaSubHolder qdCriteriaSubHolder : qdCriteriaSubHolders) {
			if (qdCriteriaSubHolder == null) {
				continue;
			}
			// A sub-holder whose user tokens concatenate to null adds nothing and joins no group.
			String rawCriteria = DataModelUtil.concatStrValues(qdCriteriaSubHolder.getUserTokens());
			if (rawCriteria == null) {
				continue;
			}
			DBDataMatch[] dataMatches = ColumnDataAPI.getDataMatches(rawCriteria, dbId, clusterID);
			DBDataMatch[] exactMatches = RAZUtil.getExactlyMatchedDataMatches(dataMatches);
			DBDataMatch[] refinedDataMatches = new DBDataMatch[0];
			// Exact value matches take precedence; partial matches are used only when no exact
			// match exists.
			if (exactMatches.length > 0) {
				refinedDataMatches = exactMatches;
			} else {
				refinedDataMatches = RAZUtil.getPartialMatchedDataMatches(dataMatches);
			}
			Set<IDHolder> colIDS = RAZUtil.getIDHolders(refinedDataMatches);
			if (colIDS == null) {
				continue;
			}
			// When a value is found in no column, the sub-holder is grouped under a copy of the
			// key's own columns, so it still stays with the criteria key.
			if (colIDS.isEmpty()) {
				colIDS = (Set<IDHolder>) parentColumnIDS.clone();
			}
			// Map keys compare by set equality, so two sub-holders whose values hit {region} share
			// one group, and their data matches are pooled.
			if (colIDSetVSDataMatches.containsKey(colIDS)) {
				colIDSetVSDataMatches.get(colIDS).addAll(
						new ArrayList<DBDataMatch>(Arrays.asList(refinedDataMatches)));
			} else {
				colIDSetVSDataMatches.put(colIDS,
						new ArrayList<DBDataMatch>(Arrays.asList(refinedDataMatches)));
			}
			if(colIDSVSQDCriteriaSubHolders.containsKey(colIDS)) {
				colIDSVSQDCriteriaSubHolders.get(colIDS).add(qdCriteriaSubHolder);
			} else {
				List<QDCriteriaSubHolder> qdCriteriaSubHolderList = new ArrayList<QDCriteriaSubHolder>();
				qdCriteriaSubHolderList.add(qdCriteriaSubHolder);
				colIDSVSQDCriteriaSubHolders.put(colIDS, qdCriteriaSubHolderList);
			}
		}
		// The sub-holder map is a LinkedHashMap, so groups are handled in the order their first
		// sub-holder appeared, which fixes which group counts as the first.
		Iterator iterator = colIDSVSQDCriteriaSubHolders.entrySet().iterator();
		int qdCriteriaCounter = 0;
		
		while (iterator.hasNext()) {
			Map.Entry<LinkedHashSet<IDHolder>, List<QDCriteriaSubHolder>> entry = (Map.Entry) iterator
					.next();
			List<MetaDataInfo> columnDetailsList = new ArrayList<MetaDataInfo>();
			LinkedHashSet<IDHolder> colIDS = entry.getKey();
			List<QDCriteriaSubHolder> qdCriteriaSubHolderList = entry.getValue();
			Set<IDHolder> refinedColIDS = new LinkedHashSet<IDHolder>();
			// The refined columns are the key columns that hold the values. Only if none do, all
			// columns holding the values are used.
			Boolean tempDistinctDataPresentInParentColumns = updateRefinedColIDs(
					parentColumnIDS, colIDS, refinedColIDS);
			List<DBDataMatch> dataMatches = colIDSetVSDataMatches.get(colIDS);
	
			// The per-column values, by match stage and probability, are copied into the candidate
			// metadata below.
			Map<IDHolder, Map<DBDataMatchStage, TreeMap<Double, Set<String>>>> idHolderVSDataSet = RAZUtil
					.getIDHolderVSMatchStageVSProbabilityVSDataSet(
							dataMatches.toArray(new DBDataMatch[dataMatches.size()]));
			if (!distinctDataPresentInParentColumns && tempDistinctDataPresentInParentColumns) {
				distinctDataPresentInParentColumns = Boolean.TRUE;
			}
			// An empty refinement leaves the group with no columns, so the criteria or clone gets
			// an empty array.
			if (refinedColIDS.size() > 0) {
				MetaDataInfo[] possibleCandidates = getMetaDataInformation(refinedColIDS,
						criteriaKeyColumnDetailsMap, dbId);
				RAZUtil.setDataInMetaDataInfo(idHolderVSDataSet, possibleCandidates);
				columnDetailsList.addAll(Arrays.asList(possibleCandidates));
			}
			// Example: "north" matches a region column and "apple" a product column. The criteria
			// keeps "north" with region, and a clone with a new ID carries "apple" with product at
			// the front of the deque. If cloning throws, that group is logged and dropped.
			if(qdCriteriaCounter == 0) {
				qdCriteria.setQDCriteriaSubHolderList(qdCriteriaSubHolderList);
				updatedMetaDataInfo = columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]);
			} else {
				QDCriteria tempQDCriteria = null;
				try {
					tempQDCriteria = qdCriteria.cloneQDEntityInfo();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,"Exception occured for cloneQDEntityInfo ",e);
				}
				if(tempQDCriteria != null) {
					tempQDCriteria.setQDCriteriaSubHolderList(qdCriteriaSubHolderList);
					int id = NLPUtil.getUniqueID();
					tempQDCriteria.setId(id);
					setMetaDataInformation(tempQDCriteria,columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]));
					qdEntityInfoStack.addFirst(tempQDCriteria);
				}
			}
			qdCriteriaCounter += 1;
		}		
		return updatedMetaDataInfo;
	}

	/**
	 * Metadata already known for an ID is reused as is; any other ID is fetched from DataModelAPI.
	 * A fetch that fails or returns null is skipped, so the result can be shorter than
	 * refinedColIDS, and it keeps that set's order.
	 */
	private static MetaDataInfo[] getMetaDataInformation(Set<IDHolder> refinedColIDS,
			LinkedHashMap<IDHolder, MetaDataInfo> existingIDHolderMap, Long dbID) {
		List<MetaDataInfo> metaDataInfoList = new ArrayList<MetaDataInfo>();
		for (IDHolder idHolder : refinedColIDS) {
			if (existingIDHolderMap.containsKey(idHolder)) {
				metaDataInfoList.add(existingIDHolderMap.get(idHolder));
			} else {
				MetaDataInfo metaDataInfo = null;
				try {
					metaDataInfo = DataModelAPI.getMetaCandidate(dbID, idHolder.getClusterID(),
							idHolder.getTableID(), idHolder.getColumnID());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occured while getting metadatainformation ", e);
				}
				if (metaDataInfo != null) {
					metaDataInfoList.add(metaDataInfo);
				}
			}
		}
		return metaDataInfoList.toArray(new MetaDataInfo[metaDataInfoList.size()]);
	}

	/**
	 * A non-null function string alone decides the answer, whatever the metadata is. Without one,
	 * only the first candidate counts: a null column type gives null, a measure type gives TRUE,
	 * anything else gives FALSE. An empty or null array gives FALSE.
	 */
	private Boolean isMeasure(MetaDataInfo[] metaDataInformation, String function) {
		if (function != null) {
			if (EntityFunction.isMeasureFunOfNumCol(function)) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}
		if (metaDataInformation != null && metaDataInformation.length > 0) {
			ColumnType columnType = metaDataInformation[0].getColumnType();
			if (columnType == null) {
				return null;
			} else {
				if (RAZUtil.isEntityTypeMeasure(columnType)) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * The column types each criteria type accepts in getRestrictedMetaDataInformation. The text
	 * set here also holds AUTO, BOOLEAN and GEO.
	 */
	private static final Set<ColumnType> STRING_TYPE_SET = new HashSet<ColumnType>(
			Arrays.asList(ColumnType.AUTO, ColumnType.PLAIN, ColumnType.MULTI_LINE, ColumnType.EMAIL,
					ColumnType.URL, ColumnType.BOOLEAN, ColumnType.GEO));

	private static final Set<ColumnType> NUMERIC_TYPE_SET = new HashSet<ColumnType>(Arrays
			.asList(ColumnType.NUMBER, ColumnType.POSITIVE_NUMBER, ColumnType.DECIMAL_NUMBER, ColumnType.CURRENCY, ColumnType.PERCENT));

	private static final Set<ColumnType> DATE_TYPE_SET = new HashSet<ColumnType>(
			Arrays.asList(ColumnType.DATE));

	/**
	 * Filters candidates by how their column type fits the criteria type, keeping input order.
	 */
	private ArrayList<MetaDataInfo> getRestrictedMetaDataInformation(QDCriteriaType qDCriteriaType, String[] functionTokens,
			MetaDataInfo[] criteriaPossibleMetaDataInformationArr) {
		ArrayList<MetaDataInfo> criteriaMetaDataInformationList = new ArrayList<MetaDataInfo>();
		for (MetaDataInfo criteriaPossibleMetaDataInformation : criteriaPossibleMetaDataInformationArr) {
			Long columnID = criteriaPossibleMetaDataInformation.getColumnID();
			// Candidates without a column ID are always kept, before any type check. Candidates
			// with a null column type are always dropped.
			if (columnID == null) {
				criteriaMetaDataInformationList.add(criteriaPossibleMetaDataInformation);
				continue;
			}
			ColumnType columnType = criteriaPossibleMetaDataInformation.getColumnType();
			if (columnType == null) {
				continue;
			}
			// A null criteria type returns the whole input unfiltered, as soon as the first
			// candidate with an ID and a type is reached.
			if (qDCriteriaType == null) {
				return new ArrayList<MetaDataInfo>(Arrays.asList(criteriaPossibleMetaDataInformationArr));
			} else {
				switch (qDCriteriaType) {
				case DATE_CRITERIA:
					if (DATE_TYPE_SET.contains(columnType)) {
						criteriaMetaDataInformationList.add(criteriaPossibleMetaDataInformation);
					} else {
						String msg = "Ignoring MetaDataInformation - " + criteriaPossibleMetaDataInformation.toString() + " since that Column type is not date. Date Criteria can be applied only on date columns";
						LOGGER.log(Level.FINER, msg);
					}
					break;
				case TOP_BOTTOM_CRITERIA:
					// With an aggregate function in the tokens, text-type columns are accepted as
					// well as numeric ones; without one, only numeric columns are accepted.
					Boolean isAggergateFunction = InterpretationUtil.isAggFunctionPresent(functionTokens);
					if (isAggergateFunction) {
						if (NUMERIC_TYPE_SET.contains(columnType) || STRING_TYPE_SET.contains(columnType)) {
							criteriaMetaDataInformationList.add(criteriaPossibleMetaDataInformation);
						} else {
							String msg = "Ignoring Column details - " + criteriaPossibleMetaDataInformation.toString() + " since that column type is not numeric. TopBottom and Numeric Criteria can be applied only on numeric columns"; 
							LOGGER.log(Level.FINER, msg);
						}
					} else {
						if (NUMERIC_TYPE_SET.contains(columnType)) {
							criteriaMetaDataInformationList.add(criteriaPossibleMetaDataInformation);
						} else {
							String msg = "Ignoring Column details - " + criteriaPossibleMetaDataInformation.toString() + " since that column type is not numeric. TopBottom and Numeric Criteria can be applied only on numeric columns"; 
							LOGGER.log(Level.FINER, msg);
						}
					}
					break;
				case NUMERIC_CRITERIA:
					if (NUMERIC_TYPE_SET.contains(columnType)) {
						criteriaMetaDataInformationList.add(criteriaPossibleMetaDataInformation);
					} else {
						String msg = "Ignoring Column details - " + criteriaPossibleMetaDataInformation.toString() + " since that column type is not numeric. TopBottom and Numeric Criteria can be applied only on numeric columns"; 
						LOGGER.log(Level.FINER, msg);
					}
					break;
				case STRING_CRITERIA:
					if (STRING_TYPE_SET.contains(columnType)) {
						criteriaMetaDataInformationList.add(criteriaPossibleMetaDataInformation);
					} else {
						String msg = "Ignoring column details - " + criteriaPossibleMetaDataInformation.toString() + " since that column type is not text. String Criteria can be applied only on text columns"; 
						LOGGER.log(Level.FINER, msg);
					}
					break;
				// Criteria types not listed above keep every candidate.
				default:
					criteriaMetaDataInformationList.add(criteriaPossibleMetaDataInformation);
				}
			}
		}
		return criteriaMetaDataInformationList;
	}

	/**
	 * Keeps the parent columns that suit the criteria. If none remain, it falls back to every
	 * database and cluster column of the types matching the criteria type. Top/bottom and null
	 * types get an empty array in that case.
	 */
	private MetaDataInfo[] getRefinedParentMetaDataInformation(MetaDataInfo[] parentMetaDataInformation,
			QDCriteria qdCriteria, Boolean containsCriteria, Long dbId, Long clusterId) {
		Map<IDHolder, MetaDataInfo> columnIDWiseParentMetaDataInformation = getColumnIDWiseMetaDataInformationMap(
				parentMetaDataInformation);
		Map<IDHolder, MetaDataInfo> columnIDWiseRefinedMetaDataInformation = new LinkedHashMap<IDHolder, MetaDataInfo>();
		appendColumnIDWiseMetaDataInformation(columnIDWiseParentMetaDataInformation,
				columnIDWiseRefinedMetaDataInformation, qdCriteria, containsCriteria, dbId, clusterId);
		QDCriteriaType qdCriteriaType = qdCriteria.getCriteriaType();
		// Survivors are returned as clones made through RAZUtil, in the parent's order.
		if (columnIDWiseRefinedMetaDataInformation.size() > 0) {
			Collection<MetaDataInfo> refinedMetaDataInformationCollection = columnIDWiseRefinedMetaDataInformation
					.values();
			return RAZUtil.getClonedMetaDataInfo(refinedMetaDataInformationCollection, dbId);
		} else if (qdCriteriaType == QDCriteriaType.DATE_CRITERIA) {
			return getMetaDataInformationForTypes(dbId, clusterId, ColumnType.DATE);
		} else if (qdCriteriaType == QDCriteriaType.NUMERIC_CRITERIA) {
			return getMetaDataInformationForTypes(dbId, clusterId, ColumnType.CURRENCY,
					ColumnType.DECIMAL_NUMBER, ColumnType.NUMBER, ColumnType.PERCENT, ColumnType.POSITIVE_NUMBER);
		} else if (qdCriteriaType == QDCriteriaType.STRING_CRITERIA) {
			return getMetaDataInformationForTypes(dbId, clusterId, ColumnType.BOOLEAN, ColumnType.PLAIN,
					ColumnType.EMAIL, ColumnType.GEO, ColumnType.MULTI_LINE, ColumnType.URL);
		}
		return new MetaDataInfo[0];
	}

	/**
	 * Adds the suitable source columns into the refined map, keyed by IDHolder. put overwrites the
	 * value for a key already present, but a LinkedHashMap keeps that key's original position.
	 */
	private static void appendColumnIDWiseMetaDataInformation(
			Map<IDHolder, MetaDataInfo> columnIDWiseMetaDataInformationMap,
			Map<IDHolder, MetaDataInfo> columnIDWiseRefinedMetaDataInformation, QDCriteria qdCriteria,
			Boolean containsCriteria, Long dbId, Long clusterId) {
		Iterator columnDetailsIteator = columnIDWiseMetaDataInformationMap.entrySet().iterator();
		QDCriteriaType qdCriteriaType = qdCriteria.getCriteriaType();
		// String criteria choose columns by where the criteria values are actually stored, not by
		// column type.
		if (qdCriteriaType == QDCriteriaType.STRING_CRITERIA) {
			String[][] criteriaTokens = qdCriteria.getOrgCriteriaTokens();
			Set<IDHolder> dataMatchIDHolders = new LinkedHashSet<IDHolder>();
			if (criteriaTokens != null) {
				for (String[] criterionTokens : criteriaTokens) {
					String criteria = RAZUtil.mergeStringArrToString(criterionTokens);
					DBDataMatch[] dataMatchArr = ColumnDataAPI.getDataMatches(criteria, dbId,
							clusterId);
					DBDataMatch[] exactMatches = RAZUtil.getExactlyMatchedDataMatches(dataMatchArr);
					DBDataMatch[] refinedDataMatches = new DBDataMatch[0];
					if (exactMatches.length > 0) {
						refinedDataMatches = exactMatches;
					} else {
						refinedDataMatches = RAZUtil.getPartialMatchedDataMatches(dataMatchArr);
					}
					// The same exact-then-partial rule as in the distinct-data step, applied to
					// each original criterion.
					Set<IDHolder> colIDS = RAZUtil.getIDHolders(refinedDataMatches);
					dataMatchIDHolders.addAll(colIDS);
				}
			}
			Set<IDHolder> matchIDHolderWithParent = new LinkedHashSet<IDHolder>();
			Set<IDHolder> matchIDHoldersWithoutParent = new LinkedHashSet<IDHolder>();
			// Matched columns are split into those present in the source map and those outside it.
			for (IDHolder idHolder : dataMatchIDHolders) {
				if (columnIDWiseMetaDataInformationMap.containsKey(idHolder)) {
					matchIDHolderWithParent.add(idHolder);
				} else {
					matchIDHoldersWithoutParent.add(idHolder);
				}
			}
			// When no value matched anything, every source column is treated as matched, so a
			// non-empty source is never emptied by missing data.
			if(matchIDHolderWithParent.isEmpty() && matchIDHoldersWithoutParent.isEmpty() && columnIDWiseMetaDataInformationMap.size() > 0) {
				matchIDHolderWithParent.addAll(columnIDWiseMetaDataInformationMap.keySet());
			}
			// Matches inside the source win; columns outside it are used only when none lie
			// inside. Metadata is always fetched fresh from DataModelAPI rather than taken from
			// the source map, and null fetches are skipped.
			if (matchIDHolderWithParent.size() > 0) {
				for (IDHolder idHolder : matchIDHolderWithParent) {
					MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(dbId, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
					if(metaDataInfo != null){
						columnIDWiseRefinedMetaDataInformation.put(idHolder, metaDataInfo);
					}
				}
			} else if (matchIDHoldersWithoutParent.size() > 0) {
				for (IDHolder idHolder : matchIDHoldersWithoutParent) {
					MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(dbId, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
					if(metaDataInfo != null){
						columnIDWiseRefinedMetaDataInformation.put(idHolder, metaDataInfo);
					}
				}
			} else {
				// This branch runs only when both sets are empty, which by the fallback above
				// means the source map is empty.
				while (columnDetailsIteator.hasNext()) {
					Map.Entry<IDHolder, MetaDataInfo> entry = (Map.Entry) columnDetailsIteator.next();
					IDHolder idHolder = entry.getKey();
					MetaDataInfo columnDetails = entry.getValue();
					Long columnID = idHolder.getColumnID();
					if (columnID != null) {
						ColumnType columnType = columnDetails.getColumnType();
						if (qdCriteriaType == QDCriteriaType.STRING_CRITERIA && DataModelUtil.isEntityTypeText(columnType)) {
							MetaDataInfo metaDataInfo = DataModelAPI.getMetaCandidate(dbId, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
							if(metaDataInfo != null){
								columnIDWiseRefinedMetaDataInformation.put(idHolder, metaDataInfo);
							}
						}
					}
				}
			}
		} else {
			// Non-string types keep only entries with a column ID and reuse the source's own
			// metadata objects.
			while (columnDetailsIteator.hasNext()) {
				Map.Entry<IDHolder, MetaDataInfo> entry = (Map.Entry) columnDetailsIteator.next();
				IDHolder idHolder = entry.getKey();
				Long columnID = idHolder.getColumnID();
				if (columnID != null) {
					MetaDataInfo columnDetails = entry.getValue();
					ColumnType columnType = columnDetails.getColumnType();
					// With criteria values, date needs a date column and numeric needs a numeric
					// or percent column. Top/bottom and null types add nothing. Without criteria
					// values, every entry is kept.
					if (containsCriteria) {
						if (qdCriteriaType == QDCriteriaType.DATE_CRITERIA
								&& DataModelUtil.isEntityTypeDate(columnType)) {
							columnIDWiseRefinedMetaDataInformation.put(idHolder, columnDetails);
						} else if (qdCriteriaType == QDCriteriaType.NUMERIC_CRITERIA
								&& (DataModelUtil.isEntityTypeNumeric(columnType)
										|| DataModelUtil.isEntityTypePercent(columnType))) {
							columnIDWiseRefinedMetaDataInformation.put(idHolder, columnDetails);
						}
					} else {
						columnIDWiseRefinedMetaDataInformation.put(idHolder, columnDetails);
					}
				}
			}
		}
	}

	/**
	 * Merges the data and parent candidates after filtering them by the criteria. If the result is
	 * empty, it falls back to all database and cluster columns of the fitting types.
	 */
	private MetaDataInfo[] getMergedParentAndDataMetaDataInformation(MetaDataInfo[] parentMetaDataInformation,
			MetaDataInfo[] dataMetaDataInformation, QDCriteria qdCriteria, Boolean containsCriteria,
			Long dbID, Long clusterId) {
		// Equal ID sets skip filtering, and clones of the data metadata are returned.
		if (bothParentAndDataIDHoldersSame(parentMetaDataInformation, dataMetaDataInformation)) {
			return RAZUtil.getClonedColumnDetails(dataMetaDataInformation);
		}
		Map<IDHolder, MetaDataInfo> columnIDWiseParentMetaDataInformation = getColumnIDWiseMetaDataInformationMap(
				parentMetaDataInformation);
		Map<IDHolder, MetaDataInfo> columnIDWiseDataMetaDataInformation = getColumnIDWiseMetaDataInformationMap(
				dataMetaDataInformation);
		Map<IDHolder, MetaDataInfo> columnIDWiseRefinedMetaDataInformation = new LinkedHashMap<IDHolder, MetaDataInfo>();
		// Data columns are appended first, so they lead the result order. A parent entry for the
		// same ID replaces the data entry's value but keeps its place.
		appendColumnIDWiseMetaDataInformation(columnIDWiseDataMetaDataInformation,
				columnIDWiseRefinedMetaDataInformation, qdCriteria, containsCriteria, dbID, clusterId);
		appendColumnIDWiseMetaDataInformation(columnIDWiseParentMetaDataInformation,
				columnIDWiseRefinedMetaDataInformation, qdCriteria, containsCriteria, dbID, clusterId);
		QDCriteriaType qdCriteriaType = qdCriteria.getCriteriaType();
		if (columnIDWiseRefinedMetaDataInformation.size() > 0) {
			Collection<MetaDataInfo> refinedMetaDataInformationCollection = columnIDWiseRefinedMetaDataInformation
					.values();
			return RAZUtil.getClonedMetaDataInfo(refinedMetaDataInformationCollection, dbID);
		} else {
			if (qdCriteriaType != null) {
				switch (qdCriteriaType) {
				case DATE_CRITERIA:
					return getMetaDataInformationForTypes(dbID, clusterId, ColumnType.DATE);
				case NUMERIC_CRITERIA:
					return getMetaDataInformationForTypes(dbID, clusterId, ColumnType.CURRENCY,
							ColumnType.DECIMAL_NUMBER, ColumnType.NUMBER, ColumnType.PERCENT,
							ColumnType.POSITIVE_NUMBER);
				case STRING_CRITERIA:
					return getMetaDataInformationForTypes(dbID, clusterId, ColumnType.BOOLEAN, ColumnType.PLAIN,
							ColumnType.EMAIL, ColumnType.GEO, ColumnType.MULTI_LINE, ColumnType.URL);
				default:
					return new MetaDataInfo[0];
				}
			}
		}
		return new MetaDataInfo[0];
	}

	/**
	 * True only for equal array lengths when every data IDHolder is among the parent's. Example:
	 * parent [A,B] and data [B,A] gives true; parent [A,A] and data [A,B] gives false, since {A}
	 * lacks B.
	 */
	private Boolean bothParentAndDataIDHoldersSame(MetaDataInfo[] parentMetaDataInformation,
			MetaDataInfo[] dataMetaDataInformation) {
		if (parentMetaDataInformation == null || dataMetaDataInformation == null) {
			return Boolean.FALSE;
		} else if (parentMetaDataInformation.length == dataMetaDataInformation.length) {
			Set<IDHolder> parentIDHolderSet = RAZUtil.getIDHolderSet(parentMetaDataInformation);
			Set<IDHolder> dataIDHolderSet = RAZUtil.getIDHolderSet(dataMetaDataInformation);
			return parentIDHolderSet.containsAll(dataIDHolderSet);
		}
		return Boolean.FALSE;
	}

	/**
	 * Types are passed in argument order as a LinkedHashSet. Any exception is logged, and an empty
	 * array is returned.
	 */
	private static MetaDataInfo[] getMetaDataInformationForTypes(Long dbId, Long clusterId, ColumnType... columnTypes) {
		try {
			return DataModelAPI.getMetaCandidatesByType(new LinkedHashSet<ColumnType>(Arrays.asList(columnTypes)),
					dbId, clusterId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
		}
		return new MetaDataInfo[0];
	}

	/**
	 * A null input gives an empty array; otherwise a new array of each element's clone() result.
	 */
	private static MetaDataInfo[] getClones(MetaDataInfo[] metaDataInformationArr) {
		if (metaDataInformationArr == null) {
			return new MetaDataInfo[0];
		} else {
			Integer length = metaDataInformationArr.length;
			MetaDataInfo[] newMetaDataInformationArr = new MetaDataInfo[length];
			for (int i = 0; i < length; i++) {
				newMetaDataInformationArr[i] = metaDataInformationArr[i].clone();
			}
			return newMetaDataInformationArr;
		}
	}

	/**
	 * Fills refinedColIDS and reports whether any parent column holds the values. Example: parent
	 * {A,B} and values in {B,C} give refined {B} and TRUE; parent {A} and values in {C} give
	 * refined {C} and FALSE.
	 */
	private static Boolean updateRefinedColIDs(Set<IDHolder> parentColIDS, Set<IDHolder> distinctValueColIDS,
			Set<IDHolder> refinedColIDS) {
		Boolean enumDataFoundInParentColumns = Boolean.FALSE;
		for (IDHolder parentColID : parentColIDS) {
			if (distinctValueColIDS.contains(parentColID)) {
				enumDataFoundInParentColumns = Boolean.TRUE;
				refinedColIDS.add(parentColID);
			}
		}
		// Only when no parent column matched are all the value columns copied in, each as a new
		// IDHolder built from its cluster, table and column IDs.
		if (refinedColIDS.isEmpty() && distinctValueColIDS.size() > 0) {
			for (IDHolder idHolder : distinctValueColIDS) {
				refinedColIDS.add(new IDHolder(idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID()));
			}
		}
		return enumDataFoundInParentColumns;
	}
}
