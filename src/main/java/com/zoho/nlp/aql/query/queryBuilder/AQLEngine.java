/*
 * Turns an AQLQuery into an SQL select query object. process first converts the query's display
 * columns, filters, orders, limit, offset and join type into a ZAQueryConstructor of expression
 * nodes made by AQLExpressionBuilder, then hands this engine to AQLQueryBuilder, which yields the
 * AQLSelectQuery and the set of involved table IDs. The getters run process lazily on first use
 * and return cached results afterwards. The engine passes itself to both builders and exposes many
 * fields, so settings such as caseInSensitive must be set before process runs.
 */
package com.zoho.nlp.aql.query.queryBuilder;

import com.zoho.nlp.aql.AQLDBInterface;
import com.zoho.nlp.aql.FiscalYear;
import com.zoho.nlp.aql.dataholder.AQLDispColumn;
import com.zoho.nlp.aql.dataholder.AQLFilterColumn;
import com.zoho.nlp.aql.dataholder.AQLOrder;
import com.zoho.nlp.aql.dataholder.AQLOrderType;
import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.aql.query.queryBuilder.expressionBuilder.AQLExpressionBuilder;
import com.zoho.nlp.aql.query.queryBuilder.expressionBuilder.AQLExpressionNode;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AQLEngine implements AQLQBConstants{

	public AQLQuery aqlQuery = null;

	public AQLDBInterface aqlDBImpl = null;
	public ZAQueryConstructor query = null;
	public DBGraphModel graphModel = null;

	public Long dbId = null;
	public Long viewId = null;
	/**
	 * Copied into each new ZAQueryConstructor and ORed with each column's own flag, so it only
	 * takes effect if set before the query is created.
	 */
	public boolean caseInSensitive = false;	
	public String baseTableForTree = null;
	public AQLSelectQuery sqlQueryObj=null;
	public Set<IDHolder> invTableObjIds = null;	
	/**
	 * Starts empty; getPathMap returns it only after process has run, so entries added during
	 * processing are visible.
	 */
	public Map<String, List<List<Long>>> pathMap = new LinkedHashMap<String, List<List<Long>>>();
	Boolean includeParentTableCriteria = null;
	boolean isProjectionHappened = false;
	Long processingTableId = null;
	AQLExpressionBuilder eb=null;
	Map<Long,String> dataCacheKeyMap=null;
	boolean isDataCacheable=false;
	public FiscalYear fiscalProp=null;
	
	public Integer weekStartDay = 1;
	public Integer weekMode = 1;
	public Integer weekYearFormat = 0;
	
	
	public Long clusterID;
	
	private static final Logger LOGGER = Logger.getLogger(AQLEngine.class.getName());
	
	/**
	 * Constructor for Input Query Interpreter
	 *	
	 * @param aqlQuery
	 * @param graphModel db graph model
	 * @param aqlInterfaceImpl
	 * @param userID
	 * @param cluster
	 */
	public AQLEngine(AQLQuery aqlQuery, DBGraphModel graphModel,AQLDBInterface aqlInterfaceImpl,Long userID,Long cluster) {

		// The userID argument is stored as dbId, which getDBID returns and which both
		// filter-building paths pass on to getFilterCol.
		this.aqlQuery = aqlQuery;
		this.aqlDBImpl = aqlInterfaceImpl;
		this.dbId = userID;
		this.clusterID = cluster;
		this.graphModel = graphModel;
		// The expression builder receives this engine and is shared by every query constructor of
		// this engine.
		this.eb = new AQLExpressionBuilder(this);		
	}



	/**
	 * Return dbId
	 * @return Long	
	 */
	public Long getDBID()
	{
		return this.dbId;
	}
	
	/**
	 * Return clusterId()
	 * @return Long	
	 */
	public Long getClusterID()
	{
		return this.clusterID;
	}

	/**
	 * Return viewId
	 * @return Long	
	 */
	public Long getViewID()
	{
		return this.viewId;
	}

	/**
	 * Return graphModel
	 * @return DBGraphModel
	 */
	public DBGraphModel getGraphModel()
	{
		return this.graphModel;
	}


	public String getBaseTableForTree() {
		return this.baseTableForTree;
	}

	public void setQuery(AQLQuery aqlQuery) {
		this.aqlQuery = aqlQuery;
	}
	
	public void setProcessingTableId(Long utilityTableId)
	{
		this.processingTableId = utilityTableId;
	}
	
	public Long getProcessingTableId()
	{
		return this.processingTableId;
	}

	/**
	 * Runs process on the first call only; later calls reuse the cached sqlQueryObj.
	 */
	public String getSqlQuery()throws Exception{		
		if(sqlQueryObj == null){
			process();
		}
		return sqlQueryObj.getQuery();
	}

	public AQLSelectQuery getSqlQueryObj() throws Exception{
		if(sqlQueryObj==null){
			process();
		}
		return sqlQueryObj;
	}

	/**
	 * Unlike the other getters, this one tests invTableObjIds rather than sqlQueryObj to decide
	 * whether to process.
	 */
	public Set<IDHolder> getInvTableObjIds()throws Exception{
		if(invTableObjIds==null){
			process();
		}
		return invTableObjIds;
	}

	public Map<String,List<List<Long>>> getPathMap()throws Exception{
		if(sqlQueryObj == null){
			process();
		}
		return pathMap;
	}	
	/**
	 * Reads the current constructor's joinType, so query must already exist through process or
	 * createQuery, or this throws NullPointerException; the default is 1.
	 */
	public int getJoinType(){
		return query.joinType;
	}


	public void process() throws Exception {

		try {

			// The constructor is built first so query is in place before AQLQueryBuilder, which is
			// handed this engine, runs.
			createQuery(aqlQuery);
			AQLQueryBuilder qb=new AQLQueryBuilder(this);
			this.sqlQueryObj=qb.getQueryObj();
			this.invTableObjIds=qb.getInvTableObjIds();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Issue Info for AQL - JSONQuery : {0}", new Object[]{aqlQuery});
			throw ex;
		}		
		return;
	}




	/**
	 * Builds a new constructor from the AQLQuery objects: select nodes in display-column order,
	 * filter nodes through constructFilterExpNode, then summarize, orders, limit, offset and join
	 * type. It does not set the engine's query field; createQuery does that.
	 */
	public ZAQueryConstructor constructQueryFromJSON(AQLQuery aqlQuery) throws Exception {

		ZAQueryConstructor query = new ZAQueryConstructor();
		query.setCaseInSensitive(caseInSensitive);
		
		
		AQLDispColumn[] dispColumns= aqlQuery.getDispCols();
		AQLFilterColumn[] filterColumns=aqlQuery.getFilterCols();
		// summarize below unboxes this Boolean, so a null value throws NullPointerException.
		Boolean summarize =aqlQuery.isSummarize();
		
		IDHolder columnID=null;
		String operation=null;
		   
		 if( dispColumns.length>0){
			 for(int i=0;i<dispColumns.length;i++){				
				AQLDispColumn aqlDispColumn= dispColumns[i];
				
				columnID = aqlDispColumn.getColumnID();
				operation =aqlDispColumn.getFunction();
				
				boolean caseInsen=aqlDispColumn.isCaseInSensitive();
				Double rangeInterval = aqlDispColumn.getRangeInterval();
				
				query.addSelectColumn(columnID, operation,null,caseInsen,rangeInterval);				
			}
		 }
		 
		 if(filterColumns.length>0){
			 
			 for(int i=0;i<filterColumns.length;i++){
				 
				AQLFilterColumn aqlFilterColumn=filterColumns[i];
				AQLExpressionNode criteria = constructFilterExpNode(aqlFilterColumn);
				query.addFilterColumn(criteria);
				
			}
		 }		        
		
        query.summarize(summarize);
        
        AQLOrder[] aqlOrders=aqlQuery.getOrders();
        if(aqlOrders.length>0)
        {
        	// Keyed by display column index, valued true for ascending, in insertion order;
        	// anything other than DESCENDING, including null, counts as ascending. Orders (2,
        	// DESCENDING), (0, ASCENDING) give {2=false, 0=true}; a repeated index keeps its first
        	// position but takes the later direction.
        	Map<Integer, Boolean> orderList = new LinkedHashMap<Integer, Boolean>();
	        for(int i=0;i<aqlOrders.length;i++){
				 
	        	AQLOrder aqlOrder=aqlOrders[i];
	        	int dispColOrderIndex=aqlOrder.getDispColIndex();
	        	AQLOrderType tempOrderType= aqlOrder.getAqlOrderType();
				
	        	Boolean orderType = Boolean.TRUE;
				
				if(tempOrderType == AQLOrderType.DESCENDING){
					orderType = false;
				}
				orderList.put(dispColOrderIndex, orderType);				
			}        	
	        	       
        	query.setSortOrder(orderList);
        }
        
        // Limit, offset and join type are applied only when present, otherwise the constructor
        // keeps null limit and offset and join type 1.
        if(aqlQuery.getDataFetchLimit()!=null){
        	query.setLimit(aqlQuery.getDataFetchLimit());
        }
        if(aqlQuery.getDataOffSet()!=null){
        	query.setOffset(aqlQuery.getDataOffSet());
        }
      
       if(aqlQuery.getAqlJoinType()!=null){
    	   query.setJoinType(aqlQuery.getAqlJoinType().getJoinType());
       }
		
		return query;
	}
	
	/**
	 * Copies a JSONArray's elements into an Object array in order; a null array gives an empty
	 * array.
	 */
	private  Object[] getObjArr(JSONArray jsonArray) throws JSONException{
        List<Object> objList = new ArrayList<Object>();
        if(jsonArray != null){
            for(int i =0;i<jsonArray.length();i++){
                objList.add(jsonArray.get(i));
            }
        }
        return objList.toArray(new Object[objList.size()]);
    }
	
	
	public AQLExpressionNode constructFilterExpNode(AQLFilterColumn filterColumn )throws Exception {
				
		  IDHolder columnID=filterColumn.getColumnID();	
		  String operation=filterColumn.getFunction();	
		  int filterType=filterColumn.getFilterType();	
		  JSONArray filterValue=filterColumn.getFilterValues();
		  // Filter mode is the inverse of the included flag, and the node is case-insensitive if
		  // either the engine or the column says so.
		  boolean filterMode=!filterColumn.areFilterValsIncluded();
	      boolean caseInSen = filterColumn.isCaseInSensitive();	  
	 
		return eb.getFilterCol(graphModel, aqlDBImpl,columnID, operation, filterType, filterValue, filterMode,(this.caseInSensitive || caseInSen), dbId);		

	}

	
	public ZAQueryConstructor createQuery(AQLQuery aqlQuery) throws Exception {

			query = constructQueryFromJSON(aqlQuery);
		return query;
	}	
	
	/**
	 * Replaces query with a fresh empty constructor carrying the engine's case flag, to which
	 * columns can then be added through its methods.
	 */
	public ZAQueryConstructor createQuery() {
		query = new ZAQueryConstructor();
		query.setCaseInSensitive(caseInSensitive);
		return query;
	}

	/**
	 * Collects select and filter expression nodes, nested mdf queries, summarize, order, limit,
	 * offset, case flag and join type. As a non-static inner class with a private constructor it
	 * is created only by AQLEngine, and it builds nodes with that engine's expression builder,
	 * graph model, DB interface and dbId.
	 */
	public class ZAQueryConstructor {		 
		 
		 List<AQLExpressionNode> selExp = new ArrayList<AQLExpressionNode>();		 
		 List<AQLExpressionNode> filExp = new ArrayList<AQLExpressionNode>();
		 /**
		  * Maps each nested constructor to its mdf filter type in insertion order; keys compare by
		  * identity, so adding the same constructor again only updates its flag.
		  */
		 Map<ZAQueryConstructor, Boolean> mdfExp = new LinkedHashMap<ZAQueryConstructor, Boolean>();
		 boolean summarize = false;
		 Map<Integer, Boolean> order = null;
		 Long limit = null;
		 Long offset = null;
		 public JSONObject jsonSimpleQuery = new JSONObject();
		 public JSONObject jsonExpressionQuery = new JSONObject();
		 boolean caseInSensitive = false;
		 int joinType = 1;

		private ZAQueryConstructor() {}

		public void addSelectColumn(IDHolder idHolder, String operation) throws Exception{
			addSelectColumn(idHolder, operation, null,false, null);
		}

		public void addSelectColumn(IDHolder idHolder, String operation, Object viewColInst) throws Exception{
			addSelectColumn(idHolder, operation, viewColInst,false, null);
		}
		

		public void addSelectColumn(IDHolder idHolder, String operation, Object viewColInst,boolean caseInSensitive) throws Exception{
			addSelectColumn(idHolder, operation, viewColInst,caseInSensitive, null);
		}

		/**
		 * Every select overload ends here; the node is case-insensitive if this constructor or the
		 * argument says so, and nodes are kept in call order.
		 */
		public void addSelectColumn(IDHolder idHolder, String operation, Object viewColInst,boolean caseInSensitive, Double rangeInterval) throws Exception{
			AQLExpressionNode exprNode = eb.getSelCol(graphModel,aqlDBImpl, idHolder, operation,(this.caseInSensitive || caseInSensitive), rangeInterval);
			selExp.add(exprNode);			
		}
		

		public void addFilterColumn(IDHolder idHolder, String operation, int filterType, JSONArray filterValue, boolean filterMode ) throws Exception{
			addFilterColumn(idHolder, operation, filterType, filterValue, filterMode, null,false);
		}
		
		public void addFilterColumn(IDHolder idHolder, String operation, int filterType, JSONArray filterValue, boolean filterMode, Object criteriaColInst ) throws Exception{
			addFilterColumn(idHolder, operation, filterType, filterValue, filterMode, criteriaColInst,false);
		}
			
		
		/**
		 * The filter overloads end here, building the node with the same OR of case flags and the
		 * engine's dbId, then appending it through addFilterColumn(AQLExpressionNode).
		 */
		public void addFilterColumn(IDHolder idHolder, String operation, int filterType, JSONArray filterValue, boolean filterMode, Object criteriaColInst, boolean caseInSensitive ) throws Exception{
		    
		    
			AQLExpressionNode exprNode = eb.getFilterCol(graphModel,aqlDBImpl, idHolder, operation, filterType, filterValue, filterMode,(this.caseInSensitive || caseInSensitive), dbId);
			addFilterColumn(exprNode);
		}		

		
		public void addFilterColumn(AQLExpressionNode filExpNode) {			
			filExp.add(filExpNode);			
		}

		public void addMdf(ZAQueryConstructor mdfQuery, boolean mdfFilterType) {			
			mdfExp.put(mdfQuery, mdfFilterType);			
		}

		public void summarize(boolean summarize) {			
			this.summarize = summarize;			
		}

		public void setSortOrder(Map<Integer, Boolean> sortOrder) {			
			this.order = sortOrder;			
		}
		
		public void setLimit(Long limit) {
			this.limit = limit;
		}
		
		public void setOffset(Long offset) {
			this.offset = offset;
		}
		
		public void setCaseInSensitive(boolean caseInSensitive) {
			this.caseInSensitive = caseInSensitive;
		}
		
		public void setJoinType(int joinType) {
			this.joinType = joinType;
		}

}
	
	
	
	
	/**
	 * dataCacheKeyMap is null until set; the engine only stores and returns it.
	 */
	public void setDataCacheKeyMap(Map<Long,String> dataCacheKeyMap)
	{
		this.dataCacheKeyMap = dataCacheKeyMap;
	}

	public Map<Long,String> getDataCacheKeyMap()
	{
		return dataCacheKeyMap;
	}
	
	public boolean isDataCachebale(){
		return isDataCacheable;
	}
	
	/**
	 * Only turns caching on; no method here turns it off again.
	 */
	public void setDataCacheable(){
		this.isDataCacheable=true;
	}

	

}
