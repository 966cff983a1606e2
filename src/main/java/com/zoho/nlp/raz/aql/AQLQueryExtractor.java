package com.zoho.nlp.raz.aql;

import com.zoho.nlp.aql.dataholder.AQLDispColumn;
import com.zoho.nlp.aql.dataholder.AQLFilterColumn;
import com.zoho.nlp.aql.dataholder.AQLJoinType;
import com.zoho.nlp.aql.dataholder.AQLOrder;
import com.zoho.nlp.aql.dataholder.AQLOrderType;
import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.aql.query.queryBuilder.expressionBuilder.AQLFilterConstants;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.RAZQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class builds the aql query
 */
public class AQLQueryExtractor implements AQLFilterConstants {
	/**
	 * The lists collect parts across calls and are never cleared, so each instance is meant to
	 * build a single query.
	 */
	private static final Logger LOGGER = Logger.getLogger(AQLQueryExtractor.class.getName());


	private List<AQLDispColumn> expList;
	private List<AQLFilterColumn> whereList;
	private List<AQLFilterColumn> mdfList;
	private List<AQLOrder> orderList;
	private RAZQuery razQuery;

	private Long dbID;
	private Long clusterID;

	/**
	 * This method initialises the required variables
	 */
	public AQLQueryExtractor(RAZQuery razQuery, Long dbID, Long clusterID) {
		this.razQuery = razQuery;
		this.dbID = dbID;
		this.clusterID = clusterID;
		expList = new LinkedList<AQLDispColumn>();
		whereList = new LinkedList<AQLFilterColumn>();
		mdfList = new LinkedList<AQLFilterColumn>();
		orderList = new LinkedList<AQLOrder>();
	}

	/**
	 * This method returns AQL Query
	 */
	public AQLQuery getAQLQuery() {

		// The second argument is a row limit of 1000001 and the third an offset of 0; the
		// top-filter subquery passes null for both.
		AQLQuery aqlQuery = new AQLQuery(AQLJoinType.LEFT_JOIN, new Integer(1000001).longValue(), 0L,Boolean.TRUE);

		try {
			// Select columns must be in place before getOrderList, which numbers orders by their
			// position in expList.
			getSelColList(razQuery, expList);
			getFilterList(whereList, mdfList, razQuery, dbID, clusterID);
			getOrderList(expList, orderList);
			populateAQlQuery(aqlQuery);

		} catch (Exception e) {
			// On failure no partly filled query is returned.
			LOGGER.log(Level.SEVERE, "Exception While Generatin AQL Query", e);
			throw new IllegalStateException("Exception While Generatin AQL Query", e);
		}
		return aqlQuery;
	}

	/**
	 * This method gets SelectedColumn list from the  RAZQuery
	 */
	private void getSelColList(RAZQuery razQuery, List<AQLDispColumn> expList) {
		//adds dimensions to select exp ip list 
		AQLDispColumn aqlDispColumn ;
		Dimension dimensions[] = razQuery.getDimensions();
		for (int i = 0; i < dimensions.length; i++) {
			aqlDispColumn = AQLQueryExtractorUtil.getSelExpIp(dimensions[i]);
			if(aqlDispColumn != null){
				expList.add(aqlDispColumn);
			}

		}
		//adds measures to select exp ip list 
		Measure measures[] = razQuery.getMeasures();
		for (int i = 0; i < measures.length; i++) {			
			aqlDispColumn = AQLQueryExtractorUtil.getSelExpIp(measures[i]);
			if(aqlDispColumn != null){
				expList.add(aqlDispColumn);
			}
		}
	}

	/**
	 * This method adds the filters to respective list from given RAZQuery
	 */
	private void getFilterList(List<AQLFilterColumn> whereList, List<AQLFilterColumn> mdfList, RAZQuery razQuery, Long dbID, Long clusterID) {
		Criteria[] criteriaList = razQuery.getCriteria();
		// Criteria are grouped by filter mode, and the mode blocks below run in a fixed order from
		// 1 to 6; modes outside that range are dropped.
		Map<Integer, List<Criteria>> filterModeMap = getFilterModeMap(criteriaList);

		List<Criteria> criterias ;
		AQLFilterColumn mdfFilterColumn = null;
		AQLFilterColumn filterExpIp = null;

		//adds DimensionFilter list to aqlQuery's whereList
		List<AQLFilterColumn> dimFilter = new LinkedList<>();
		if (filterModeMap.containsKey(1)) {
			criterias = filterModeMap.get(1);
			for (Criteria criteria : criterias) {
				filterExpIp = AQLQueryExtractorUtil.getFilterExpIp(criteria);
				if (filterExpIp != null) {
					dimFilter.add(filterExpIp);
				}
			}
			whereList.addAll(dimFilter);
		}

		//adds DimensionTOPBYCRITERIA list to aqlQuery's mdfList
		List<AQLFilterColumn> dimTopByFilter = new LinkedList<>();
		if (filterModeMap.containsKey(2)) {
			criterias = filterModeMap.get(2);
			for (Criteria criteria : criterias) {
				// Each top/bottom criterion sees the where and mdf lists built so far, so the
				// order of the blocks decides which filters it depends on.
				mdfFilterColumn = AQLQueryExtractorUtil.getTopBotAsRangeFilter(
						criteria, whereList, mdfList, razQuery,
						dbID, clusterID);
				if (mdfFilterColumn != null) {
					dimTopByFilter.add(mdfFilterColumn);
				}
			}
			// Modes 2 and 3 go to the mdf list; modes 1, 4, 5 and 6 go to the where list.
			mdfList.addAll(dimTopByFilter);
		}

		//adds  MEASURETOPBY_ON_DIMENSION filter list to aqlQuery's mdfList
		List<AQLFilterColumn> meaTopByFilter = new LinkedList<>();
		if (filterModeMap.containsKey(3)) {
			criterias = filterModeMap.get(3);
			for (Criteria criteria : criterias) {
				mdfFilterColumn = AQLQueryExtractorUtil.getTopBotAsRangeFilter(criteria, whereList, mdfList, razQuery, dbID, clusterID);
				if (mdfFilterColumn != null) {
					meaTopByFilter.add(mdfFilterColumn);
				}
			}
			mdfList.addAll(meaTopByFilter);
		}

		//adds DIMENSION_TOPBY_MEASURE_CRITERIA list to aqlQuery's whereList        
		List<AQLFilterColumn> dimTopFilter = new LinkedList<>();
		if (filterModeMap.containsKey(4)) {
			criterias = filterModeMap.get(4);
			for (Criteria criteria : criterias) {
				filterExpIp = AQLQueryExtractorUtil.getTopBotAsRangeFilter(
						criteria, whereList, mdfList, razQuery,
						dbID, clusterID);
				if (filterExpIp != null) {
					dimTopFilter.add(filterExpIp);
				}
			}
			whereList.addAll(dimTopFilter);
		}

		//adds MEASURE_FILTER list to aqlQuery's whereList
		List<AQLFilterColumn> meaFilter = new LinkedList<>();
		if (filterModeMap.containsKey(5)) {
			criterias = filterModeMap.get(5);
			for (Criteria criteria : criterias) {
				filterExpIp = AQLQueryExtractorUtil.getFilterExpIp(criteria);
				if (filterExpIp != null) {
					meaFilter.add(filterExpIp);
				}
			}
			whereList.addAll(meaFilter);
		}

		//adds  MEASUREMENT_TOP_CRITERIA list to aqlQuery's whereList
		List<AQLFilterColumn> meaTopFilter = new LinkedList<>();
		if (filterModeMap.containsKey(6)) {
			criterias = filterModeMap.get(6);
			for (Criteria criteria : criterias) {
				filterExpIp = AQLQueryExtractorUtil.getTopBotAsRangeFilter(
						criteria, whereList, mdfList, razQuery,
						dbID, clusterID);
				if (filterExpIp != null) {
					meaTopFilter.add(filterExpIp);
				}
			}
			whereList.addAll(meaTopFilter);
		}
	}

	/**
	 * This method returns the map which contains filter mode as key and list of criteria which has filter mode as value for each key
	 */
	private Map<Integer, List<Criteria>> getFilterModeMap(Criteria[] criteriaList) {

		// Each list keeps its criteria in input order; an empty criteria array gives an empty map
		// and no filters.
		Map<Integer, List<Criteria>> filterModeMap = new HashMap<>();
		int filterMode;
		List<Criteria> criterias; 

		for (Criteria criteria : criteriaList) {
			filterMode = AQLQueryExtractorUtil.getFilterMode(criteria);
			if (filterModeMap.containsKey(filterMode)) {

				criterias = filterModeMap.get(filterMode);
				criterias.add(criteria);
			} else {

				criterias = new ArrayList<Criteria>();
				criterias.add(criteria);
				filterModeMap.put(filterMode, criterias);
			}
		}

		return filterModeMap;
	}

	/**
	 * This method builds an AQLQuery for the given top filter criteria along with the dependent filter lists
	 */
	AQLQuery getTopFilterAQLQuery(Criteria criteria, List<AQLFilterColumn> depWhereList, List<AQLFilterColumn> depMDFList) {

		//Adds selectedColumn list to aqlQuery's expList
		AQLDispColumn selCol = AQLQueryExtractorUtil.getSelExpIp(criteria);
		// This adds to the instance lists, so it should run on a fresh extractor, not on the one
		// building the main query.
		expList.add(selCol);

		//creates filter for not null check 
		AQLFilterColumn notNullFil = AQLQueryExtractorUtil.getFilterExpIp(criteria);
		// Filter type 1 with an excluded NULL value keeps only rows where the criterion's column
		// is not null.
		notNullFil.setFilterType(1);
		notNullFil.setFilterValues(new JSONArray().put(JSONObject.NULL));
		notNullFil.setFilterIncluded(Boolean.FALSE);
		whereList.add(notNullFil);

		int filterMode = AQLQueryExtractorUtil.getFilterMode(criteria);

		switch (filterMode) {
		case 3 :

			// for TOP<N> <measure> BY <dimension> (scenario 3)
			AQLDispColumn topBySelCol = AQLQueryExtractorUtil.getSelExpIp(null);
			expList.add(topBySelCol);
			break;
		case 6 :

			// for BY <timeDimension> TOP<N> <measure> (scenario 6)
			List<AQLDispColumn> dimList =  getSelColListWithOutAgg(razQuery);
			expList.addAll(dimList);			
			break;
		}

		//sets where list to aqlQuery
		whereList.addAll(depWhereList);

		//sets mdf list to aqlQuery
		mdfList.addAll(depMDFList);

		//Adds all values from expList,whereList,mdfList and orderList to aqlQuery
		AQLQuery mdfAQLQuery = new AQLQuery(AQLJoinType.LEFT_JOIN, null, null,Boolean.TRUE);
		// The subquery has no row limit or offset, unlike the main query.
		populateAQlQuery(mdfAQLQuery);
		return mdfAQLQuery;
	}
	/**
	 * This method adds DimensionList of the given RAZQuery to the list
	 */
	private List<AQLDispColumn> getSelColListWithOutAgg(RAZQuery razQuery) {

		//Gets all columns from the query entities
		List<AQLDispColumn> allList = new LinkedList<>();
		getSelColList(razQuery, allList);

		// return non-aggregated SelectedColumn List
		return getDimList(allList, false);

	}

	/**
	 * This method returns List which contains either Dimension  or Measure only
	 */
	private List<AQLDispColumn> getDimList(List<AQLDispColumn> list,
			boolean getMeaOnly) {
		List<AQLDispColumn> newList = new LinkedList<AQLDispColumn>();
		if (list != null) {

			for (AQLDispColumn aQLDispColumn : list) {
				// A column is kept when its aggregate flag equals getMeaOnly: with false it keeps
				// dimensions, with true only measures.
				if (!((AQLQueryExtractorUtil
						.isAggregateOperation(aQLDispColumn.getFunction()) ^ getMeaOnly))) {
					newList.add(aQLDispColumn);
				}
			}
		}
		return newList;
	}

	/**
	 * This method adds list to aqlQuery's list
	 */
	private void populateAQlQuery(AQLQuery aqlQuery) {

		for (AQLDispColumn dispColumn : expList) {
			aqlQuery.addDispCol(dispColumn);
		}

		for (AQLFilterColumn filterColumn : whereList) {
			aqlQuery.addFilterCol(filterColumn);
		}

		for (AQLFilterColumn mdfFilterColumn : mdfList) {
			aqlQuery.addMdfCol(mdfFilterColumn);
		}

		for (AQLOrder order : orderList) {
			aqlQuery.addOrderCol(order);
		}
	}

	/**
	 * This method adds orderCols list
	 */
	private void getOrderList(List<AQLDispColumn> expList, List<AQLOrder> orderList) {
		for (int i = 0; i < expList.size(); i++) {
			AQLDispColumn dispColumn = expList.get(i);
			AQLOrderType orderType = dispColumn.getOrderType();
			if (orderType != null) {
				// Order positions are 1-based select indexes, for example the third column in
				// expList becomes position 3.
				AQLOrder aqlOrder = new AQLOrder(i + 1, orderType);
				orderList.add(aqlOrder);
			}
		}
	}

}
