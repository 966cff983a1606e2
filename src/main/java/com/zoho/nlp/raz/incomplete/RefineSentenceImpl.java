/*
 * Rewrites a preprocessed token array into a structured query by inserting connector tokens (",",
 * "on", "in", "as", "of", "and") between adjacent dictionary spans. It returns the result paired
 * with a map from each structured token index back to a preprocessed token index. The public
 * method walks the span groups built by RefineSentenceUtil.getStartEndIndexSpans in the iteration
 * order of their key set. It copies tokens no span covers verbatim and picks a connector from the
 * entity types of each adjacent pair. isDay serves the date branch, and getCriteriaConnector looks
 * up the column data type for a criteria value, both through lookups keyed by the caller's dbID
 * and clusterID.
 */
package com.zoho.nlp.raz.incomplete;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.data.ColumnDataAPI;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.engine.AggregateNamedEntityRecognizer;
import com.zoho.nlp.engine.unstructured.RefineSentenceInterface;
import com.zoho.nlp.engine.unstructured.RefineSentenceUtil;
import com.zoho.nlp.matchfinder.dbdata.DBDataMatch;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaDictSpan;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.translation.translator.date.util.DateTimeUtil;
import com.zoho.nlp.util.NLPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class RefineSentenceImpl implements RefineSentenceInterface
{

	/**
	 * Records are logged under the AggregateNamedEntityRecognizer class name, so logging
	 * configuration for that logger name applies here.
	 */
	private static final Logger LOGGER=Logger.getLogger(AggregateNamedEntityRecognizer.class.getName());
	
	/**
	 * Example: tokens [a, b, c, d] with span groups (1,2) and (2,4). Token 0 is copied with
	 * mapping 0->0, then span b is appended. Because 2 equals 2 the pair is adjacent, so a
	 * connector may follow. Then start becomes 2 and the trailing loop copies c and d.
	 */
	@Override
	public Pair<String[],BidirectionalMap<Integer,Integer>> getPreProcessedTokensAndStructuredPreProcessedTokensIndexMapPair (Span[] dictSpanArr, String[] preProcessedTokens, Long dbID, Long clusterID)
	{
		BidirectionalMap<Integer,Integer> structuredTokenVSPreProcessedTokenIndexMap = new BidirectionalMap<Integer,Integer>();
		String[] structuredQueryTokens = new String[0];
		try
		{
			// Groups the spans by their (start, end) pair so that several entity types matched on
			// the same words are judged together.
			Map<Pair<Integer,Integer>,List<Span>> startEndIndexSpansMap = RefineSentenceUtil.getStartEndIndexSpans(dictSpanArr);
			StringBuilder stringBuilder = new StringBuilder("");
			Map<Integer,String> tokensMap=new HashMap<>();
			for(int i=0;i<preProcessedTokens.length;i++)
			{
				tokensMap.put(i, preProcessedTokens[i]);
			} 
			
			// start is the first preprocessed index not yet emitted; end is set to the next span's
			// start on each pass.
			Integer start=0;
			Integer end=null;
			
			List<Pair<Integer, Integer>> startEndIndexPairs = new ArrayList<>(startEndIndexSpansMap.keySet());
			
			int structuredTokensIndexCounter = 0;
			// Stops one short of the last group so each pass can look ahead. The last span is
			// never joined with a connector and is copied raw by the trailing loop. With zero or
			// one group the loop does not run and the whole input is copied unchanged.
			for(int i=0;i<startEndIndexPairs.size()-1;i++)
			{	
				Pair<Integer,Integer> firstStartEndIndexPair = startEndIndexPairs.get(i);
				Pair<Integer,Integer> secondStartEndIndexPair = startEndIndexPairs.get(i+1);

				end=firstStartEndIndexPair.getFirst();
				List<Span> firstSpanList = startEndIndexSpansMap.get(firstStartEndIndexPair);
				List<Span> secondSpanList = startEndIndexSpansMap.get(secondStartEndIndexPair);
				
				// Copies the uncovered gap before the current span, giving each token a one-to-one
				// index mapping. If the span overlaps the previous one, end is below start and
				// nothing is copied.
				for(int intermediate=start;intermediate<end;intermediate++)
				{
					structuredTokenVSPreProcessedTokenIndexMap.put(structuredTokensIndexCounter, intermediate);
					structuredTokensIndexCounter++;
					stringBuilder.append(tokensMap.get(intermediate)).append(" ");
				}
				
				Integer firstSpanStartIndex = firstStartEndIndexPair.getFirst();
				Integer firstSpanEndIndex = firstStartEndIndexPair.getSecond();
				
				Integer secondSpanStartIndex = secondStartEndIndexPair.getFirst();
				Integer secondSpanEndIndex = secondStartEndIndexPair.getSecond();
				
				String firstSpanToken = NLPUtil.getTokenUsingStartAndEndIndex(firstSpanStartIndex, firstSpanEndIndex -1, preProcessedTokens);
				NLPUtil.getTokenUsingStartAndEndIndex(secondSpanStartIndex, secondSpanEndIndex -1, preProcessedTokens);
				
				// The counter returned here replaces the local one, so the span's own tokens must
				// be registered before any connector is counted.
				structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMap(structuredTokenVSPreProcessedTokenIndexMap, firstSpanStartIndex, firstSpanEndIndex, structuredTokensIndexCounter);
				
				// A connector is only considered when the second span begins exactly where the
				// first ends; spans separated by other words are joined with a plain space.
				if(Objects.equals(firstSpanEndIndex, secondSpanStartIndex))
				{
					//Two adjacent column spans stay together only if the combined phrase is a full column match,
					//otherwise they are separated with a comma
					// ex: complete status , date criteria
					// ex2: paid date , date criteria
					
					if(RAZUtil.areFirstSecondSpansAreColumnEntities(firstSpanList,secondSpanList))
					{
						// Re-tokenizes the combined phrase, so its indices start at 0. With first
						// (3,5) and second (5,6), refinedEndIndex is 3, and isFullMatch checks
						// that a dictionary span covers all three words.
						String targetToken = NLPUtil.getTokenUsingStartAndEndIndex(firstSpanStartIndex,secondSpanEndIndex -1,preProcessedTokens);
						DBMetaDictSpan dbMetaDictSpan = DataModelAPI.getDictionarySpans(RAZUtil.splitByWhiteSpace(targetToken), Boolean.FALSE, Boolean.TRUE, dbID, clusterID);
						
						Integer refinedStartIndex = 0;
						Integer refinedEndIndex = secondSpanEndIndex - firstSpanStartIndex;
						
						// The two column spans stay one phrase only on a full match; otherwise a
						// comma token separates them.
						if(RefineSentenceUtil.isFullMatch(dbMetaDictSpan, refinedStartIndex, refinedEndIndex))
						{
							stringBuilder.append(firstSpanToken).append(" ");
						}
						else
						{
							stringBuilder.append(firstSpanToken).append(" , ");
							// The counter is re-taken after each inserted connector but not after
							// plain-space joins.
							structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);	
						}								
					}
					
					
					else if(RAZUtil.areFirstSecondSpansAreCriteria(firstSpanList,secondSpanList)){
						// Branch order sets precedence: a pair already handled by the
						// column-entity or criteria test above never reaches the date, sort or
						// report-type tests below.
						stringBuilder.append(firstSpanToken).append(" , ");
						structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);	
					}
					
					else if(RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "datecriteria"))
					{
						// Only the first span of the date group is inspected to choose between
						// "on" and "in".
						if(isDay(secondSpanList.get(0), preProcessedTokens))
						{
							stringBuilder.append(firstSpanToken).append(" on ");
						}
						else
						{							
							stringBuilder.append(firstSpanToken).append(" in ");
						}
						structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);	
					}
					else if(RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "datefunction"))
					{
						stringBuilder.append(firstSpanToken).append(" , ");
						structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);	
					}
					else if(RAZUtil.areFirstSecondSpansAreFunctions(firstSpanList,secondSpanList))
					{
						stringBuilder.append(firstSpanToken).append(" , ");
						structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);
					}
					
					
					else if(RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "sort"))
					{
						stringBuilder.append(firstSpanToken).append(" in ");
						structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);				 
					}
					
					else if(RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "reporttype"))
					{
						stringBuilder.append(firstSpanToken).append(" as ");
						structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);			
					}
					
					else if(RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "criteria"))
					{
						
						//Pick connector based on type of external data matches
						String data = NLPUtil.getTokenUsingStartAndEndIndex(secondSpanList.get(0).getStart(),secondSpanList.get(0).getEnd()-1,preProcessedTokens);
						// When no connector is found, the spans are joined by a space and the
						// counter is left unchanged.
						String connector = getCriteriaConnector(data, dbID, clusterID);
						
						if(connector != null)
						{
						stringBuilder.append(firstSpanToken).append(connector);
						structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);
						}
						else
						{
							stringBuilder.append(firstSpanToken).append(" ");
						}
						
					}
					
					else if(RefineSentenceUtil.isTargetEntityPresent(firstSpanList, "dimension") && 
							RefineSentenceUtil.isTargetEntityPresent(secondSpanList, "function"))
					{
						stringBuilder.append(firstSpanToken).append(" and ");
						structuredTokensIndexCounter = RefineSentenceUtil.updateStructuredTokenVSPreProcessedTokensIndexMapForComma(structuredTokenVSPreProcessedTokenIndexMap, structuredTokensIndexCounter);		
					}
					
					else {
						stringBuilder.append(firstSpanToken).append(" ");
					}
				}
				else
				{
					stringBuilder.append(firstSpanToken).append(" ");
				}
				// Advances past the first span only; the second span is handled on the next pass
				// or by the trailing loop.
				start=firstStartEndIndexPair.getSecond();
			}		

			// Emits the last span and any tokens after it, mapping each structured index to its
			// preprocessed index.
			for(int intermediate=start;intermediate<preProcessedTokens.length;intermediate++)
			{
				structuredTokenVSPreProcessedTokenIndexMap.put(structuredTokensIndexCounter, intermediate);
				structuredTokensIndexCounter++;
				stringBuilder.append(tokensMap.get(intermediate)).append(" ");
			}
			
			// Splitting on whitespace turns each connector into its own token, and trim drops the
			// trailing space.
			structuredQueryTokens = RAZUtil.splitByWhiteSpace(stringBuilder.toString().trim());
		} 
		catch(Exception e)
		{
			// On failure the token array stays empty while the map keeps whatever entries were
			// added before the exception.
			LOGGER.log(Level.SEVERE,"Exception occured while getting the refined base query",e);
		}
		return new Pair<>(structuredQueryTokens,structuredTokenVSPreProcessedTokenIndexMap);
	}
	
	
	/**
	 * Parses the span's text with DateTimeUtil.getDateFormat and reports true as soon as any
	 * returned span has type "day". No parsed spans yields false.
	 */
	private Boolean isDay(Span dateSpan, String[] tokens) {
		
		String input = NLPUtil.getTokenUsingStartAndEndIndex(dateSpan.getStart(), dateSpan.getEnd() - 1, tokens);
		List<Span> dateSpans = DateTimeUtil.getDateFormat(input);
		for( Span sp : dateSpans) {
			if(sp.getType().equals("day"))
				return true;
		}
		
		return false;
		
	}

	//Pick connector based on type of external data matches
	//If data type is WHERE type ex:Noida- pick 'in' connector
	//if data type is Name type - pick 'of' connector 
	//All other combination of typ of external data matches ex: Number- return null 
	private String getCriteriaConnector(String data,Long dbId,Long clusterId)
	{
		
		// A null result skips the lookup and returns null from the outer else.
		DBDataMatch[] dataMatches = ColumnDataAPI.getDataMatches(data, dbId, clusterId);
		if(dataMatches != null)
		{
		try{
			
		//Order the DBDataMatches by their natural ordering
		PriorityQueue<DBDataMatch> dataMatchesQueue = new PriorityQueue<DBDataMatch>();
		Arrays.stream(dataMatches).forEach(dm -> dataMatchesQueue.add(dm));
		
		//Fetch metadata using the head of the queue
		MetaDataInfo metadata = DataModelAPI.getMetaCandidate(dbId, clusterId, dataMatchesQueue.peek().getIDHolder().getTableID(), dataMatchesQueue.peek().getIDHolder().getColumnID());
		
		//getting datatype from the metadata
		Datatype dt = metadata.getScalarType();
		
		// The WHERE set is checked before NAME, so a type in that set always gets " in ".
		if(RAZConstants.WHERE_SCALAR_TYPE_SET.contains(dt))
		{
			return " in ";
		}
		else if(dt.equals(Datatype.NAME))
		{
			return " of ";
		}
		else
		{
			return null;
		}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while picking connector based on type of String Criteria",e);
			return null;
		}
	}
	else
	{
		return null;
	}
	}	
}
