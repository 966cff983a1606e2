/*
 * Attaches forecast settings to the measures named inside each forecast entity of the query. For
 * each QDForecast, it takes the date dimension's granularity and the longest requested future
 * duration, converted to that granularity when the types differ, or else a default range. With
 * exactly one date dimension, the gap between the column's last data date and now is also counted.
 * That gap becomes a date criterion, built through ExplicitCriteriaHandler. Each measure whose
 * column span matches a forecast measure receives a RAZForecast with the summed range, and
 * failures are logged rather than rethrown.
 */
package com.zoho.nlp.raz.interpretation.implicitentities;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datamodel.data.DateColumnData;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDCriteriaSubHolder;
import com.zoho.nlp.raz.dataholder.core.QDForecast;
import com.zoho.nlp.raz.dataholder.interpreter.CriteriaInfo;
import com.zoho.nlp.raz.dataholder.interpreter.DimensionInfo;
import com.zoho.nlp.raz.dataholder.interpreter.MeasureInfo;
import com.zoho.nlp.raz.dataholder.interpreter.VisualizationTypeInfo;
import com.zoho.nlp.raz.interpretation.explicitentities.ExplicitCriteriaHandler;
import com.zoho.nlp.raz.mapper.RAZForecast;
import com.zoho.nlp.raz.mapper.RAZForecastUtil;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.translation.datastructure.date.DateIndvCriteria;
import com.zoho.nlp.translation.translator.forecast.ForeCastDateCriteria;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class ForecastRulesEngine extends AbstractRulesEngine {

	private static final Logger LOGGER = Logger.getLogger(ForecastRulesEngine.class.getName());
	
	@Override
	public void applyRules(Set<MeasureInfo> measureInfoSet, Set<DimensionInfo> dimensionInfoSet,
			Set<CriteriaInfo> criteriaInfoSet, MapperCombination mapperCombination, Map<Integer,QDEntityInfo> idQDEntityMap, VisualizationTypeInfo visualizationType, Long dbID,Long clusterId) throws Exception {

		// Each forecast entity is handled in its own try block, so one failure does not stop the
		// others; a later forecast overwrites the setting of a measure matched earlier.
		for(Integer key : idQDEntityMap.keySet()){
			QDEntityInfo qdEntityInfo = idQDEntityMap.get(key);
			
		    if(qdEntityInfo instanceof QDForecast){
		        try{
		        	ArrayList<DimensionInfo> dateInfoArr = new ArrayList<DimensionInfo>();
					DateIndvCriteria.DateType outputDateType = null;
							
		        	// When several date dimensions exist, the output granularity comes from the
		        	// last one in set iteration order.
		        	for (DimensionInfo dimensionInfo : dimensionInfoSet) {
		        		if(dimensionInfo.getColumnType() == ColumnType.DATE){
		        			dateInfoArr.add(dimensionInfo);
		        			outputDateType = RAZForecastUtil.getDateType(dimensionInfo.getFunction());
		        		}
		            }
		        
					int ignoreLastForForecast = RAZForecastUtil.DEFAULT_IGNORE_RANGE;
					int confidencePercentageForForecast = RAZForecastUtil.DEFAULT_CONFIDENCE_PERCENTAGE;
		        	// Starting at -1 lets any non-negative requested duration replace it.
		        	long actualForecastRange = -1;

		        	ArrayList<ForeCastDateCriteria> extractedFutureDatesArr = ((QDForecast) qdEntityInfo).getExtractedFutureDatesArr();
					
					if(extractedFutureDatesArr.size() > 0 ){
						
						DateIndvCriteria.DateType forecastObjDateType = null;
						
						// Keeps the longest requested duration and its type; on a tie, the first
						// one found wins.
						for(ForeCastDateCriteria foreCastDateCriteria : extractedFutureDatesArr){														
                            long range = foreCastDateCriteria.getDuration();
							if(range > actualForecastRange){
								forecastObjDateType = foreCastDateCriteria.getType();
								actualForecastRange = range;
							}
						}
						
						if(outputDateType == null){
							outputDateType = forecastObjDateType;
						}else{
							// The range is converted into output units through seconds, and
							// integer division drops any partial unit. For example, two weeks into
							// days gives 1,209,600 / 86,400 = 14 if getSeconds uses plain week and
							// day lengths.
							if(outputDateType != forecastObjDateType){
							    long forecastTypeSeconds = RAZForecastUtil.getSeconds(actualForecastRange, forecastObjDateType);
                                long outputTypeSeconds = RAZForecastUtil.getSeconds(1L,outputDateType);
								
								actualForecastRange = forecastTypeSeconds / outputTypeSeconds;
							}
						}						
					}else{
						// Without requested dates, a default range is used for the output type and
						// ignore range; the output type may still be null here.
						actualForecastRange = RAZForecastUtil.getDefaultForecastRange(outputDateType, ignoreLastForForecast);
					}
					
                    long variableForecastRange = 0;
					
					// The data gap is measured only when exactly one date dimension exists;
					// otherwise it stays 0.
					if(dateInfoArr.size() == 1){
						
						try{
						    DimensionInfo dateInfo = dateInfoArr.get(0);
							IDHolder iDHolder = new IDHolder(dateInfo.getMetaDataInformation().getClusterID(), dateInfo.getMetaDataInformation().getTableID(), dateInfo.getMetaDataInformation().getColumnID());
							ColumnData columnData = ColumnDataAPI.getColumnData(iDHolder, Boolean.TRUE,dbID,clusterId);
							
							if(columnData != null && columnData instanceof DateColumnData){
								
								DateColumnData dateColumnData = (DateColumnData) columnData;

								Calendar columnDataDateEndCalendar = Calendar.getInstance();
								columnDataDateEndCalendar.setTimeInMillis(dateColumnData.getEndDateInMilliSecs());
								
								Calendar currentDateCalender = Calendar.getInstance();
								
								RAZForecastUtil.updateDateColumnValue(columnDataDateEndCalendar,currentDateCalender, outputDateType);
								
								if(outputDateType != null){
                                    // The gap runs from the column's last data date to now,
                                    // counted in output-type units.
                                    variableForecastRange = ForeCastDateCriteria.getDuration(columnDataDateEndCalendar, currentDateCalender, outputDateType);
								}
							}
						}catch (Exception e) {
							// Any failure while reading the column data resets the gap to 0, and
							// the forecast still goes ahead.
							variableForecastRange = 0;
							LOGGER.log(Level.SEVERE,"Unable to fill the gap between data and the forecasting range", e);
						}
					
						// The gap is narrowed to int for the filter strings; when no strings are
						// returned, no date criterion is added.
						String[] dateFilterStringArr = RAZForecastUtil.getDateFilterStringArr(outputDateType, (int)variableForecastRange);
						
						if(dateFilterStringArr != null){
                            addDateCriteriaFilter(dateInfoArr.get(0).getMetaDataInformation(),mapperCombination,dimensionInfoSet, measureInfoSet, criteriaInfoSet, dateFilterStringArr,dbID,clusterId);
						}
					}
					
					// The total adds the requested range, the data gap and the ignored trailing
					// units; for example, 12 requested, a 3-unit gap and an ignore range of 2 give
					// 17.
					long totalForecastRange = actualForecastRange+variableForecastRange+ignoreLastForForecast;
					
					QDEntityInfo[] measureEntityInfoArr = ((QDForecast) qdEntityInfo).getMeasureEntityInfoArr();
					
					for(QDEntityInfo measureQDEntityInfo : measureEntityInfoArr){
						for (MeasureInfo eachMeasureInfo : measureInfoSet) {
							Span qdEntityInfoSpan = measureQDEntityInfo.getSpan();
							Span entityInfoSpan = eachMeasureInfo.getColumnSpan();
							// A measure matches a forecast measure only when both its span start
							// and span end are equal.
							if(qdEntityInfoSpan.getStart() == entityInfoSpan.getStart() && qdEntityInfoSpan.getEnd() == entityInfoSpan.getEnd()){
							    // Each matching measure gets its own RAZForecast, which keeps the
							    // requested range apart from the total.
							    RAZForecast forecastObj = new RAZForecast(totalForecastRange, ignoreLastForForecast, confidencePercentageForForecast);
								forecastObj.setActualRange(actualForecastRange);
								forecastObj.setDateType(outputDateType);
								eachMeasureInfo.setForecast(forecastObj);
							}
						}
					}
				}catch (Exception e) {
					LOGGER.log(Level.SEVERE,"Unable to apply the forecast rules", e);
				}
		    }
		}
	}
	
	
	
	/**
	 * Wraps the range strings, passed as both of the sub-holder's first two arguments, in a
	 * "datecriteria" QDCriteria. It then hands that criteria to ExplicitCriteriaHandler with the
	 * mapper's measure and dimension target entities and an empty map, working on the passed sets.
	 * Errors are only logged.
	 */
	private void addDateCriteriaFilter(MetaDataInfo columnDetails, MapperCombination mapperCombination, Set<DimensionInfo> dimensionInfoSet, Set<MeasureInfo> measureInfoSet, Set<CriteriaInfo> criterionInfoSet, String[] rangeStringArr,Long dbID, Long clusterId) {
		try{
			QDCriteria qdCriteria = new QDCriteria();
			QDCriteriaSubHolder qdCriteriaSubHolder = new QDCriteriaSubHolder(rangeStringArr, rangeStringArr, null);
			ArrayList<QDCriteriaSubHolder> qdCriteriaSubHolderList = new ArrayList<QDCriteriaSubHolder>();
			qdCriteriaSubHolderList.add(qdCriteriaSubHolder);
			qdCriteria.setQDCriteriaSubHolderList(qdCriteriaSubHolderList);
			qdCriteria.setQDCriteriaType("datecriteria");
			EntityInfo[] measureEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.MEASURE);
			EntityInfo[] dimensionEntityInfoArr = RAZMapperUtil.getTargetEntityInfo(mapperCombination, RAZQDEntityType.DIMENSION);
			ExplicitCriteriaHandler criteriaHandler = new ExplicitCriteriaHandler();
			criteriaHandler.handleCriteriaLocation
				(columnDetails, mapperCombination, dimensionInfoSet, measureInfoSet, criterionInfoSet, qdCriteria,new HashMap<>(), measureEntityInfoArr, dimensionEntityInfoArr,dbID,clusterId);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Unable to apply the Forecast date criteria filter", e);
		}
	}
}
