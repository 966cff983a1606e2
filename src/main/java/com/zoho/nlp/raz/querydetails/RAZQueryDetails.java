/*
 * Holds a parsed report query as one mixed entity list inherited from QueryDetails, where each
 * entity is tagged with a RAZQDEntityType so dimensions, measures, criteria and forecasts share
 * qdEntityInfoList. Add methods tag an entity and append it, and remove methods delete the first
 * entry that matches both the id and the tag. The set methods tag their input and replace the
 * whole list, so one set method discards entities stored by another. The typed getters filter by
 * tag and cast, so an entity's tag must agree with its class. Report-type tokens are either stored
 * directly or recomputed from a reporttype NER span, and clone builds a copy whose criteria point
 * at the cloned measures and dimensions.
 */
package com.zoho.nlp.raz.querydetails;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QDEntityType;
import com.zoho.nlp.querydetails.QueryDetails;
import com.zoho.nlp.querydetails.QueryDetailsExtractorUtil;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.raz.dataholder.core.QDCriteria;
import com.zoho.nlp.raz.dataholder.core.QDDimension;
import com.zoho.nlp.raz.dataholder.core.QDForecast;
import com.zoho.nlp.raz.dataholder.core.QDMeasure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import opennlp.tools.util.Span;

public class RAZQueryDetails extends QueryDetails {

	/**
	 * Serialized under the JSON key rt, this keeps what setReportType stored until
	 * getReportTypeTokens finds a reporttype NER span and overwrites it.
	 */
	@JsonProperty("rt")
	private String[] reportTypeTokens;

	/**
	 * Only the entity list is created here, so sentence and nerSpans must be set before
	 * getReportTypeTokens or clone is called.
	 */
	public RAZQueryDetails() {
		qdEntityInfoList = new ArrayList<QDEntityInfo>();
	}
	
	public RAZQueryDetails(final Sentence sentence, final Span[] nerSpan, final Span[] chunkSpan, final Span[] autoSuggestSpans, final Map<Span, MetaDataInfo[]> selectSpanVSMetaDataInfo) {
		super(sentence, nerSpan, chunkSpan, autoSuggestSpans, selectSpanVSMetaDataInfo);
	}

	/**
	 * A null index matches nothing, because id.equals(null) is false, and an entry with the same
	 * id but a different tag is kept. The break ends the scan right after the removal, so the
	 * shifted indexes are never read.
	 */
	public void removeMeasure(final Integer index) {
		for (int i = 0; i < qdEntityInfoList.size(); i++) {
			final Integer id = qdEntityInfoList.get(i).getId();
			final QDEntityType qdEntityType = qdEntityInfoList.get(i).getEntityType();
			if (id != null && id.equals(index)) {
				if (qdEntityType != null && qdEntityType == RAZQDEntityType.MEASURE) {
					qdEntityInfoList.remove(i);
					break;
				}
			}
		}
	}

	public void addMeasure(final QDMeasure measure) {
		// Setting the tag before adding is what lets getMeasures and removeMeasure find this
		// entity. The caller's object itself is changed.
		measure.setEntityType(RAZQDEntityType.MEASURE);
		qdEntityInfoList.add(measure);
	}

	/**
	 * Follows the same id-and-tag rule as removeMeasure, applied to DIMENSION entries.
	 */
	public void removeDimension(final Integer index) {
		for (int i = 0; i < qdEntityInfoList.size(); i++) {
			final Integer id = qdEntityInfoList.get(i).getId();
			final QDEntityType qdEntityType = qdEntityInfoList.get(i).getEntityType();
			if (id != null && id.equals(index)) {
				if (qdEntityType != null && qdEntityType == RAZQDEntityType.DIMENSION) {
					qdEntityInfoList.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Every dimension is tagged, and then the list is replaced by a new one holding only these, so
	 * measures and criteria stored earlier are dropped.
	 */
	public void setDimensions(final ArrayList<QDDimension> qdDimensionList){
		for(final QDDimension qdDimension: qdDimensionList) {
			qdDimension.setEntityType(RAZQDEntityType.DIMENSION);
		}
		qdEntityInfoList = new ArrayList<QDEntityInfo>();
		qdEntityInfoList.addAll(qdDimensionList);
	}

	/**
	 * Has the same replace-all effect as setDimensions, so any dimensions and criteria stored
	 * earlier are lost.
	 */
	public void setMeasures(final ArrayList<QDMeasure> qdMeasureList){
		for(final QDMeasure qdMeasure: qdMeasureList) {
			qdMeasure.setEntityType(RAZQDEntityType.MEASURE);
		}
		qdEntityInfoList = new ArrayList<QDEntityInfo>();
		qdEntityInfoList.addAll(qdMeasureList);
	}

	/**
	 * Has the same replace-all effect as setDimensions, so any dimensions and measures stored
	 * earlier are lost.
	 */
	public void setCriterias(final ArrayList<QDCriteria> qdCriteriaList){
		for(final QDCriteria qdCriteria: qdCriteriaList) {
			qdCriteria.setEntityType(RAZQDEntityType.CRITERIA);
		}
		qdEntityInfoList = new ArrayList<QDEntityInfo>();
		qdEntityInfoList.addAll(qdCriteriaList);
	}

	/**
	 * The array reference is kept as given, and a later getReportTypeTokens call may replace it.
	 */
	public void setReportType(final String[] reportsType) {
		this.reportTypeTokens = reportsType;
	}

	public void addDimension(final QDDimension dimension) {
		dimension.setEntityType(RAZQDEntityType.DIMENSION);
		qdEntityInfoList.add(dimension);
	}

	/**
	 * Follows the same id-and-tag rule as removeMeasure, applied to CRITERIA entries.
	 */
	public void removeCriteria(final Integer index) {
		for (int i = 0; i < qdEntityInfoList.size(); i++) {
			final Integer id = qdEntityInfoList.get(i).getId();
			final QDEntityType qdEntityType = qdEntityInfoList.get(i).getEntityType();
			if (id != null && id.equals(index)) {
				if (qdEntityType != null && qdEntityType == RAZQDEntityType.CRITERIA) {
					qdEntityInfoList.remove(i);
					break;
				}
			}
		}
	}

	public void addCriteria(final QDCriteria criteria) {
		criteria.setEntityType(RAZQDEntityType.CRITERIA);
		qdEntityInfoList.add(criteria);
	}

	/**
	 * Selection is by tag, not by class, and the result keeps list order. An entry tagged
	 * DIMENSION that is not a QDDimension throws ClassCastException.
	 */
	public QDDimension[] getDimensions() {
		final List<QDDimension> qdDimensionList = new ArrayList<QDDimension>();
		for(final QDEntityInfo qdEntityInfo: qdEntityInfoList) {
			final QDEntityType qdEntityType = qdEntityInfo.getEntityType();
			if (qdEntityType != null && qdEntityType == RAZQDEntityType.DIMENSION) {
				qdDimensionList.add((QDDimension)qdEntityInfo);
			}
		}				
		return qdDimensionList.toArray(new QDDimension[qdDimensionList.size()]);
	}

	public QDMeasure[] getMeasures() {
		final List<QDMeasure> qdMeasureList = new ArrayList<QDMeasure>();		
		for(final QDEntityInfo qdEntityInfo: qdEntityInfoList) {
			final QDEntityType qdEntityType = qdEntityInfo.getEntityType();
			if (qdEntityType != null && qdEntityType == RAZQDEntityType.MEASURE) {
				qdMeasureList.add((QDMeasure)qdEntityInfo);
			}
		}
		return qdMeasureList.toArray(new QDMeasure[qdMeasureList.size()]);
	}

	public QDCriteria[] getCriterias() {
		final List<QDCriteria> qdCriteriaList = new ArrayList<QDCriteria>();
		for(final QDEntityInfo qdEntityInfo:qdEntityInfoList) {
			final QDEntityType qdEntityType = qdEntityInfo.getEntityType();
			if (qdEntityType != null && qdEntityType == RAZQDEntityType.CRITERIA) {
				qdCriteriaList.add((QDCriteria)qdEntityInfo);
			}
		}
		return qdCriteriaList.toArray(new QDCriteria[qdCriteriaList.size()]);
	}
	
	/**
	 * Only entries already tagged FORECAST are returned, cast in list order.
	 */
	public QDForecast[] getForecasts() {
		final List<QDForecast> qdForecastList = new ArrayList<QDForecast>();
		for(final QDEntityInfo qdEntityInfo:qdEntityInfoList) {
			final QDEntityType qdEntityType = qdEntityInfo.getEntityType();
			if(qdEntityType != null && qdEntityType == RAZQDEntityType.FORECAST) {
				qdForecastList.add((QDForecast)qdEntityInfo);
			}
		}
		return qdForecastList.toArray(new QDForecast[qdForecastList.size()]);
	}


	public String[] getReportTypeTokens() {
		// The tokens are recomputed on every call. When a reporttype span exists, the standardized
		// tokens it covers replace the stored array; otherwise the value last stored is returned.
		final String[] stdTokens = this.sentence.getStandardizedTokens();
		final Span span = getReportsTypeSpan();
		if (span != null) {
			reportTypeTokens = QueryDetailsExtractorUtil.getTokensCorrespondingToSpan(span, stdTokens);
		}
		return reportTypeTokens;
	}

	/**
	 * The first span whose type equals reporttype, ignoring case (for example ReportType), wins.
	 * nerSpans must be non-null and every span must carry a type.
	 */
	private Span getReportsTypeSpan() {
		for (final Span span : nerSpans) {
			final String type = span.getType();
			if (type.equalsIgnoreCase("reporttype")) {
				return span;
			}
		}
		return null;
	}
	
	public boolean isEmpty()
	{
		// This reads the stored field, not getReportTypeTokens, so a reporttype span that has not
		// yet been read does not make the query non-empty.
		return qdEntityInfoList.isEmpty() && reportTypeTokens == null;
	}
	
	@Override
	public Boolean equals(QueryDetails queryDetails) {
		if(queryDetails != null && queryDetails instanceof RAZQueryDetails)
		{
			RAZQueryDetails qd = (RAZQueryDetails) queryDetails;
			if(qdEntityInfoList.size()!=queryDetails.getQDEntityInfo().length)
				return false;
			
			QDDimension[] firstDimArr = this.getDimensions();
			QDDimension[] secondDimArr = qd.getDimensions();
			if(firstDimArr.length != secondDimArr.length)
				return false;
			for(int i=0; i<firstDimArr.length; i++)
			{
				// Only a result equal to false ends the comparison early.
				if(Objects.equals(firstDimArr[i].equals(secondDimArr[i]), false))
					return false;
			}
		
			QDCriteria[] firstCrArr = this.getCriterias();
			QDCriteria[] secondCrArr = qd.getCriterias();
			if(firstCrArr.length != secondCrArr.length)
				return false;
			for(int i=0; i<firstCrArr.length; i++)
			{
				if(Objects.equals(firstCrArr[i].equals(secondCrArr[i]), false))
					return false;
			}
			
			QDMeasure[] firstMeasureArr = this.getMeasures();
			QDMeasure[] secondMeasureArr = qd.getMeasures();
			if(firstMeasureArr.length != secondMeasureArr.length)
				return false;
			for(int i=0; i<firstMeasureArr.length; i++)
			{
				if(Objects.equals(firstMeasureArr[i].equals(secondMeasureArr[i]), false))
					return false;
			}
			return true;
		}
		return false;
	}
	
	
	@Override
	public QueryDetails clone() throws CloneNotSupportedException {
	    
	    // Each field set below gets a fresh copy, so the clone does not hold this object's entity
	    // list, arrays or span map.
	    RAZQueryDetails clonedQueryDetails = (RAZQueryDetails) super.clone();
	    
	    if (this.qdEntityInfoList != null) {
	    	ArrayList<QDEntityInfo> clonedEntities = new ArrayList<QDEntityInfo>(qdEntityInfoList.size());
	    	for(QDEntityInfo entity: qdEntityInfoList) {
	    		// Null entries are skipped, so the cloned list can be shorter than the original
	    		// and equals may then report a size mismatch.
	    		if(entity != null) {
	    			clonedEntities.add(entity.clone());
	    		}
	    	}
	    	for(QDEntityInfo clonedEntity: clonedEntities) {
	    			if(clonedEntity instanceof QDCriteria) {
	    				QDCriteria clonedCriteria = (QDCriteria) clonedEntity;
	    				// A criterion's related measure or dimension is relinked only when a
	    				// related id exists and a link was already set. The link goes to the first
	    				// cloned entry of the matching type with that id.
	    				Integer relatedID = clonedCriteria.getRelatedId();
	    				if(Objects.nonNull(relatedID)) {
							if(clonedCriteria.getRelatedMeasure() != null) {
		    					// If no cloned entry matches, the link becomes null rather than
		    					// staying on an entity of the original list.
		    					clonedCriteria.setRelatedMeasure((QDMeasure) clonedEntities.stream().filter(measure -> measure instanceof QDMeasure && Objects.equals(measure.getId(), relatedID)).findFirst().orElse(null));
		    				}
		    				if(clonedCriteria.getRelatedDimension() != null) {
		    					clonedCriteria.setRelatedDimension((QDDimension) clonedEntities.stream().filter(dimension -> dimension instanceof QDDimension && Objects.equals(dimension.getId(), relatedID)).findFirst().orElse(null));
		    				}
						}
	    			}
	    	}
	    	clonedQueryDetails.setQdEntityInfoList(clonedEntities);
	    }
	    
	    // A null token array stays null; otherwise the array is copied and the strings are shared.
	    clonedQueryDetails.setReportType(this.reportTypeTokens != null ? this.reportTypeTokens.clone() : reportTypeTokens);
	    // The sentence is cloned without a null check, so it must be set.
	    clonedQueryDetails.setSentence(this.sentence.clone());
	    // The span arrays are copied shallowly, so the clone holds new arrays containing the same
	    // Span objects.
	    clonedQueryDetails.setNERTags(this.nerSpans != null ? this.nerSpans.clone() : null);
	    clonedQueryDetails.setChunkSpan(this.chunkSpan != null ? this.chunkSpan.clone() : null);
	    clonedQueryDetails.setPreferredSpans(this.autoSuggestSpans != null ? this.autoSuggestSpans.clone() : null);

	    if(this.selectSpanVSMetaDataInfo != null){
	        Map<Span, MetaDataInfo[]> clonedSpanVsMetaMap = new HashMap<Span, MetaDataInfo[]>();
	        for (Map.Entry<Span, MetaDataInfo[]> entry : this.selectSpanVSMetaDataInfo.entrySet()){
	        	Span span = entry.getKey();
	        	// Each key is rebuilt from start, end, type and probability rather than reused.
	        	// Each metadata array is copied shallowly, so a null value array throws here.
	        	Span clonedSpan = new Span(span.getStart(), span.getEnd(), span.getType(), span.getProb());
	                clonedSpanVsMetaMap.put(clonedSpan, entry.getValue().clone());
	        }
	        clonedQueryDetails.setPreferredMetaData(clonedSpanVsMetaMap);
	    }
	    return clonedQueryDetails;
	}

}
