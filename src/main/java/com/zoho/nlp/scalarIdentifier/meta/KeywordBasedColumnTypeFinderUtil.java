/*
 * Builds and queries the keyword model behind the column type finder. The XML keyword file is read
 * into an ordered map from PredictedScalarInfo to its keywords. loadKeywordsInStructure then
 * numbers those groups from 1, records each number in the shared static predictedValueKey map and
 * wraps each group in a DataHolder for the match model. After matching,
 * getDataIDwithHighProbability keeps the best-scoring IDs, and removeInvalidMatches turns them
 * back into PredictedScalarInfo through that same map. IDs therefore resolve only after
 * loadKeywordsInStructure has run.
 */
package com.zoho.nlp.scalarIdentifier.meta;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.nlp.matchfinder.DataHolder;
import com.zoho.nlp.matchfinder.data.DataMatchFinderModel;
import com.zoho.nlp.matchfinder.data.DataMatcherUtil;
import com.zoho.nlp.scalarIdentifier.Util.ColumnInfoFinderConstants;
import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.Function;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;
import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

public class KeywordBasedColumnTypeFinderUtil 
{
	private static final Logger LOGGER = Logger.getLogger(KeywordBasedColumnTypeFinderUtil.class.getName());
	/**
	 * Maps numeric ID to predicted type and is filled by loadKeywordsInStructure; IDs given to the
	 * match model are resolved back through this map.
	 */
	private static Map<Long, PredictedScalarInfo> predictedValueKey = new HashMap<>();
	public static final String SCALAR_MODEL_KEY = "scalarModelKey";

	/**
	 * Expects a root element whose element children each describe one type through the type, ddf,
	 * dmf and isprimary attributes and hold keyword elements; non-element nodes at either level
	 * are skipped.
	 */
	private static Map<PredictedScalarInfo, List<String>> xmlToKeywordsList(String fileName)
	{
		Map<PredictedScalarInfo, List<String>> keywordMap = new LinkedHashMap<>();
		
		try
		{
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			org.w3c.dom.Document document = builder.parse(fileName);
			org.w3c.dom.Element dataModelElement = document.getDocumentElement();
			
			if(dataModelElement != null)
			{
				org.w3c.dom.NodeList suggestedColumnTypeNodesArr = dataModelElement.getChildNodes();
				Integer count = suggestedColumnTypeNodesArr.getLength();
				for (int child = 0; child < count; child++)
				{
					org.w3c.dom.Node clusterNode = suggestedColumnTypeNodesArr.item(child);
					if (clusterNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
					{
						org.w3c.dom.Element clusterElement = (org.w3c.dom.Element) clusterNode;
						Datatype dataType = Datatype.UNIDENTIFIED;
						Function defaultDimensionFunction = null;
						Function defaultMeasureFunction = null;
						
						// getAttribute returns an empty string for a missing attribute, so an
						// absent or unknown value leaves the UNIDENTIFIED datatype or a null
						// function.
						String datatypetemp = clusterElement.getAttribute("type");
						if(ColumnInfoFinderConstants.DATATYPE_HASH_MAP.containsKey(datatypetemp))
						{
							dataType=ColumnInfoFinderConstants.DATATYPE_HASH_MAP.get(datatypetemp);
						}
						String ddf = clusterElement.getAttribute("ddf");
						if(ColumnInfoFinderConstants.FUNCTION_TYPE_HASH_MAP.containsKey(ddf))
						{
							defaultDimensionFunction=ColumnInfoFinderConstants.FUNCTION_TYPE_HASH_MAP.get(ddf);
						}
						String dmf = clusterElement.getAttribute("dmf");
						if(ColumnInfoFinderConstants.FUNCTION_TYPE_HASH_MAP.containsKey(dmf))
						{
							defaultMeasureFunction=ColumnInfoFinderConstants.FUNCTION_TYPE_HASH_MAP.get(dmf);
						}
						// Boolean.valueOf gives true only for "true" in any letter case; a missing
						// attribute or other text gives false.
						Boolean isPrimary = Boolean.valueOf(clusterElement.getAttribute("isprimary"));
						//create the value object
						PredictedScalarInfo predictedScalarInfo = new PredictedScalarInfo(dataType, defaultDimensionFunction, defaultMeasureFunction, isPrimary);
						
						org.w3c.dom.NodeList tableNodesArr = clusterNode.getChildNodes();
						List<String> keywords = new ArrayList<>();
						for(int i = 0; i < tableNodesArr.getLength(); i++)
						{
							org.w3c.dom.Node keywordNode = tableNodesArr.item(i);
							if (keywordNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && keywordNode.getNodeName().equals("keyword"))
							{
								keywords.add(keywordNode.getTextContent());
							}
						}
						// Insertion order follows the document, which later fixes the numeric IDs.
						keywordMap.put(predictedScalarInfo, keywords);
					}
				}
			}
		}
		catch (Exception e)
		{
			// A parse error partway through returns the groups read so far rather than an empty
			// map.
			LOGGER.log(Level.SEVERE, e.toString());
		}
		return keywordMap;
	}

	/**
	 * One pass tracks the running maximum: a higher value resets the list and an equal one joins
	 * it. For example, {1: 0.9, 2: 0.5, 3: 0.9} yields IDs 1 and 3 in the map's iteration order,
	 * and an empty map yields an empty list.
	 */
	public static List<Long> getDataIDwithHighProbability(Map<Long, Double> idvsprob)
	{
		List<Long> dataIDs = new ArrayList<>();
		
		double highestProb=0d;
		for (Map.Entry<Long, Double> entry : idvsprob.entrySet()) {
			if (entry.getValue().compareTo(highestProb) > 0)
			{
				highestProb=entry.getValue();
				dataIDs.clear();
				dataIDs.add(entry.getKey());
			}
			else if (entry.getValue().compareTo(highestProb) == 0)
			{
				dataIDs.add(entry.getKey());
			}
		}
		return dataIDs;
	}

    public static List<PredictedScalarInfo> removeInvalidMatches(List<Long> matches, ColumnBaseType columnBaseType)
    {
		List<PredictedScalarInfo> finalMatches = new ArrayList<>();
		for(Long match:matches)
		{
			PredictedScalarInfo predictedScalarInfo=KeywordBasedColumnTypeFinderUtil.getPredictedValueByKey(match);
			// For TEXT and DATE base types, types that are measure columns are dropped, and for
			// any other base type every match is kept; a TEXT column matched to one measure type
			// and one dimension type returns only the dimension type.
			if((!columnBaseType.equals(ColumnBaseType.TEXT) && !columnBaseType.equals(ColumnBaseType.DATE)) || !predictedScalarInfo.isMeasureColumn())
			{
				finalMatches.add(predictedScalarInfo);
			}
		}
		return finalMatches;
    }
	
	/**
	 * Returns null, with a log entry, for an ID that loadKeywordsInStructure did not assign.
	 */
	public static PredictedScalarInfo getPredictedValueByKey(long id)
	{
		if(!predictedValueKey.containsKey(id))
		{
			LOGGER.log(Level.SEVERE, "Matching id not found for particular type");
			return null;
		}
		return predictedValueKey.get(id);
	}

	public static DataMatchFinderModel loadKeywordsInStructure(Map<PredictedScalarInfo, List<String>> map)
	{
		NLPTracer.startMethodAction("ColumnInfoFinderUtil.loadKeywordsInStructure", new StringTrace(""), Boolean.TRUE, LogTextColor.BLUE);
		long starttime=System.currentTimeMillis();
		List<DataHolder> dataHolderArr = new ArrayList<>();
		// IDs start at 1 and follow the given map's iteration order, which is document order for
		// maps from loadKeywords, so the same file gives the same IDs on each load.
		long i = 0;
		for(Map.Entry<PredictedScalarInfo, List<String>> value : map.entrySet())
		{
			i=i+1;
			predictedValueKey.put(i, value.getKey());
			dataHolderArr.add(KeywordBasedColumnTypeFinderUtil.loadDataHolder(i, value.getKey(), value.getValue()));
		}
		long endtime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ColumnInfoFinderUtil.loadKeywordsInStructure", new StringTrace(""), starttime, endtime, TimeNotation.MILLI_SECOND, Boolean.TRUE, LogTextColor.BLUE);
		
		// The model is built under SCALAR_MODEL_KEY, and each holder carries its group's ID, the
		// same key stored in predictedValueKey.
		return DataMatcherUtil.getDataMatchFinderModel(dataHolderArr.toArray(new DataHolder[dataHolderArr.size()]), KeywordBasedColumnTypeFinderUtil.SCALAR_MODEL_KEY, false);
	}

	public static Map<PredictedScalarInfo, List<String>> loadKeywords(String fileName)
	{
		return KeywordBasedColumnTypeFinderUtil.xmlToKeywordsList(fileName);
	}
	
	private static DataHolder loadDataHolder(Long i, PredictedScalarInfo info, List<String> keywords)
	{
		// The first keyword becomes the holder's main entry and the rest become alternatives; the
		// list that was passed in is kept whole. An empty keyword list throws here.
		DataHolder<Long> dataHolder = new DataHolder<>(keywords.get(0), keywords.subList(1, keywords.size()).toArray(new String[keywords.size() - 1]), i);
		return dataHolder;
	}
}
