/*
 * Builds a map from token spans in a sentence to metadata, taken from the measure, dimension and
 * criteria entities chosen by the preferred mapper combination, for use in a later pass. The
 * public method fetches the three entity arrays and the sentence's standardized and stemmed
 * tokens. It then passes each array in turn to the private helper, which writes into one shared
 * HashMap. Since all three calls fill the same map, an entry whose span equals one added earlier
 * replaces it.
 */
package com.zoho.nlp.raz.multipass;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.Sentence;
import com.zoho.nlp.raz.mapper.RAZEntityInfo;
import com.zoho.nlp.raz.mapper.RAZMapperUtil;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;
import com.zoho.nlp.util.NLPUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import opennlp.tools.util.Span;

public class RAZMultiPassUtil
{

	public RAZMultiPassUtil() {
		
	}
	/**
	 * Collects the spans already resolved by the preferred mapper combination (measures,
	 * dimensions and criteria) together with their metadata, for use in a further pass.
	 */
	public static Map<Span, MetaDataInfo[]> getPreferredSpanMetaDataInfoForMultiPass(Sentence sentence, MapperCombination preferredMapper) {
		
		RAZEntityInfo[] measureInfoSet = RAZMapperUtil.getTargetEntityInfo(preferredMapper, RAZQDEntityType.MEASURE);
		RAZEntityInfo[] dimensionInfoSet = RAZMapperUtil.getTargetEntityInfo(preferredMapper, RAZQDEntityType.DIMENSION);
		RAZEntityInfo[] criteriaInfoSet = RAZMapperUtil.getTargetEntityInfo(preferredMapper, RAZQDEntityType.CRITERIA);
		
		// Shared by all three helper calls; a later put with an equal span overwrites the earlier
		// value.
		Map<Span, MetaDataInfo[]> spanVSMetaDataInfo = new HashMap<Span, MetaDataInfo[]>();
		
		String[] stdTokens = sentence.getStandardizedTokens();
		String[] stemmedTokens = sentence.getStemmedTokens();
		// Call order matters: criteria entries are written last, so they win when spans collide
		// with measures or dimensions.
		updateKnownSpanMetaDataInfoMap(measureInfoSet, stdTokens, stemmedTokens, spanVSMetaDataInfo);
		updateKnownSpanMetaDataInfoMap(dimensionInfoSet, stdTokens, stemmedTokens, spanVSMetaDataInfo);
		updateKnownSpanMetaDataInfoMap(criteriaInfoSet, stdTokens, stemmedTokens,  spanVSMetaDataInfo);
		
		return spanVSMetaDataInfo;
	}
	
	/**
	 * Adds the span of each entity to the map: selected columns and selected data values
	 * map to a copy of their metadata; otherwise the metadata match span is added when the
	 * original tokens (plain or stemmed) equal the metadata query.
	 */
	private static void updateKnownSpanMetaDataInfoMap(EntityInfo[] entityInfoArr, String[] stdTokens, String[] stemmedTokens,  Map<Span, MetaDataInfo[]> spanVSMetaDataInfo) {
		
		// The array must be non-null; an empty array adds nothing to the map.
		for(EntityInfo entityInfo: entityInfoArr) {
			
			// Each element must be a RAZEntityInfo, or this cast throws ClassCastException.
			RAZEntityInfo razEntityInfo = (RAZEntityInfo) entityInfo;
			// Both flags are Boolean objects and may be null; a null flag is treated like false by
			// the checks below.
			Boolean isColumnSelected = razEntityInfo.isColumnSelected();
			Boolean isDataSelected = razEntityInfo.isDataSelected();
			// Records whether either selected branch ran; only when it stays false is the fallback
			// match below tried.
			Boolean status = false;
			MetaDataInfo metaDataInfo = razEntityInfo.getMetaDataInformation();
			
			//IF COLUMN SELECTED
			if(isColumnSelected!=null && isColumnSelected) {
				
				Span orgSpan = razEntityInfo.getSpan();
				if(orgSpan!=null && metaDataInfo !=null) {
					// Each entry gets its own clone() result rather than the entity's own metadata
					// instance.
					spanVSMetaDataInfo.put(orgSpan, new MetaDataInfo[] {metaDataInfo.clone()});
				}
				// Set even when the span or metadata is null, so the fallback is skipped and
				// nothing is added for this entity.
				status = true;
			}
			
			//IF DATA SELECTED
			if(isDataSelected!=null && isDataSelected) {
				
				// Every non-null criteria value span gets a separate clone of the same metadata.
				Span[] criteriaValSpans = razEntityInfo.getCriteriaValueSpans();
				
				if(criteriaValSpans != null && criteriaValSpans.length > 0) {
					for(Span span : criteriaValSpans) {
						if(span!=null && metaDataInfo !=null) {
							spanVSMetaDataInfo.put(span, new MetaDataInfo[] {metaDataInfo.clone()});
						}
					}
				}
				
				// Both selected branches can run for one entity, adding the column span and the
				// value spans.
				status = true;
			}
			
			
			//OTHER FLOW
			if(metaDataInfo!=null && Objects.equals(status, false)) {
				
				Span orgSpan = razEntityInfo.getSpan();
				
				if(orgSpan !=null) {
					
					Span actualMatchSpan = metaDataInfo.getMatchSpan();
					String searchQuery = metaDataInfo.getQuery();
				
					if(actualMatchSpan !=null && searchQuery!=null) {
						
						String stemmedSearchQuery = DataModelUtil.getStemmedValue(searchQuery);
						// getEnd()-1 turns the span's exclusive end into the last token index,
						// e.g. a span of 2 to 4 passes 2 and 3.
						String orgQuery = NLPUtil.getTokenUsingStartAndEndIndex(orgSpan.getStart(), (orgSpan.getEnd()-1), stdTokens);
						String orgStemmedQuery = NLPUtil.getTokenUsingStartAndEndIndex(orgSpan.getStart(), (orgSpan.getEnd()-1), stemmedTokens);
						
						// A match on either form is enough: standardized text against the raw
						// query, or stemmed text against the stemmed query.
						if(orgQuery.equals(searchQuery) || orgStemmedQuery.equals(stemmedSearchQuery)) {
							
							// The key is derived from the metadata match span, using the entity
							// span's type and start, not the entity span itself.
							Span refinedActualMatchSpan = NLPUtil.getRefinedSpan(actualMatchSpan, orgSpan.getType(), orgSpan.getStart());
							// Unlike the two selected branches, this stores the entity's metadata
							// instance without cloning.
							spanVSMetaDataInfo.put(refinedActualMatchSpan , new MetaDataInfo[] {metaDataInfo});
						}
					}
				}
			}
		}
	}
}
