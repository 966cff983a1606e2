package com.zoho.nlp.raz;

import com.zoho.nlp.raz.autosuggestion.suggester.reportstype.ReportsTypeFinder;
import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.util.RAZUtil;

/**
 * The <code>RAZGraphEngine</code> Class represents the instance which uses to get the visualization type.
 */
public class RAZGraphEngine{
	
	/**
	 * Returns the VisualizationType for the given dimensions and measures
	 * @param dimArr dimensions of the query
	 * @param measureArr measures of the query
	 * @param criteriaArr criteria of the query
	 * @param detectVisualize whether the visualization should be detected
	 * @param vizTypeByUser visualization type given by the user, if any
	 * @return VisualizationType
	 */
	public static VisualizationType getVisualizationType(Dimension []dimArr,Measure []measureArr,Criteria[] criteriaArr, Boolean detectVisualize, VisualizationType vizTypeByUser) {
		
		//Checking whether visualization has shared by user
		if(vizTypeByUser != null && vizTypeByUser != VisualizationType.UNKNOWN){
			// A concrete user choice always wins; UNKNOWN counts as no choice.
			return vizTypeByUser;
		}
		
		//A single dimension or measure without a column is shown as a table
		if(dimArr.length == 1 && measureArr.length == 0){
			if(RAZUtil.isTableViewAllowed()){
				// Only a dimension whose metadata has no column ID becomes a table; with a column
				// ID it falls through to UNKNOWN, and chart detection is not tried.
				Long columnID = dimArr[0].getMetaDataInformation().getColumnID();
				if (columnID == null) {
					return VisualizationType.CHART__TABLE;
				}				
			}
		}else if(measureArr.length == 1 && dimArr.length == 0){
			if(RAZUtil.isTableViewAllowed()){
				// Same rule as for a lone dimension: a lone measure without a column ID is a
				// table, otherwise UNKNOWN.
				Long columnID = measureArr[0].getMetaDataInformation().getColumnID();
				if (columnID == null) {
					return VisualizationType.CHART__TABLE;
				}				
			}
		}else{
			
			// Null counts as false, so detection runs only when it is asked for explicitly.
			if(detectVisualize != null && detectVisualize){	
				
				//To get the visualization type
				String []visType = ReportsTypeFinder.getVisualizationType(dimArr,measureArr);
				
				// Candidates are tried in the order the finder returns them; the first name that
				// maps to a VisualizationType wins.
				for(int i=0;i<visType.length;i++){
					
					//To get the visualization type from VisualizationType enum
					VisualizationType visulizationType = ReportsTypeFinder.getVisualizationType(visType[i]);
					
					if(visulizationType != null){
						return visulizationType;
					}
				}
			}
			
		}
		
		// Reached when table view is not allowed, a lone column has an ID, detection is off, or no
		// candidate mapped.
		return VisualizationType.UNKNOWN;
		
	}	
}
