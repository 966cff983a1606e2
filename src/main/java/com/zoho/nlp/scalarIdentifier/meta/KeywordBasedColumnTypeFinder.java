/*
 * Maps column names to predicted scalar types by matching them against keyword lists loaded from a
 * file. loadKeywords must run first. It fills the shared static keyword map and builds a match
 * model from that map. findMatchedScalarInfoForColumnNames scores each name, and optionally its
 * word splits, against the model and sums weighted probabilities per keyword group ID. It then
 * hands the totals to the util class, which keeps the top-scoring groups and drops those invalid
 * for the column's base type. The deprecated methods instead scan token by token and return the
 * first group whose pattern or keyword list matches.
 */
package com.zoho.nlp.scalarIdentifier.meta;

import com.zoho.nlp.matchfinder.DataMatch;
import com.zoho.nlp.matchfinder.data.DataMatchFinder;
import com.zoho.nlp.matchfinder.data.DataMatchFinderModel;
import com.zoho.nlp.matchfinder.data.TreeDataInterface;
import com.zoho.nlp.matchfinder.dbdata.DataDummyImpl;
import com.zoho.nlp.matchfinder.wordsplitter.WordSplitHolder;
import com.zoho.nlp.matchfinder.wordsplitter.WordSplitterUtil;
import com.zoho.nlp.resource.models.FileLoaderProperties;
import com.zoho.nlp.scalarIdentifier.Util.PreProcessorUtil;
import com.zoho.nlp.scalarIdentifier.datamodel.ColumnBaseType;
import com.zoho.nlp.scalarIdentifier.datamodel.Datatype;
import com.zoho.nlp.scalarIdentifier.datamodel.PredictedScalarInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeywordBasedColumnTypeFinder
{
	private static final Logger LOGGER = Logger.getLogger(KeywordBasedColumnTypeFinder.class.getName());
	/**
	 * Built from columnNameKeywords by loadKeywords and stays null until loading runs with loading
	 * enabled; each DataMatchFinder created in findMatchedScalarInfoForColumnNames reads it.
	 */
	private static DataMatchFinderModel keywordsDataMatchFinderModel;

	@Deprecated
	private static Map<PredictedScalarInfo, List<Pattern>> patternMap = new LinkedHashMap<>();
	/**
	 * Keyword group per predicted type, in file order; getSuggestedColumnTypeUsingString returns
	 * the first group in this order that contains a token.
	 */
	private static Map<PredictedScalarInfo, List<String>> columnNameKeywords;

	public static void loadKeywords(FileLoaderProperties properties)
	{
		try
		{
			if (properties.isLoadingEnabled())
			{
				// When loading is disabled neither static field is touched, so earlier values
				// stay.
				columnNameKeywords = KeywordBasedColumnTypeFinderUtil.loadKeywords(properties.getFilePath());
				keywordsDataMatchFinderModel = KeywordBasedColumnTypeFinderUtil.loadKeywordsInStructure(columnNameKeywords);
			}
		}
		catch(Exception e)
		{
			// If building the structure throws, columnNameKeywords already holds the new lists
			// while the model keeps its earlier value.
			LOGGER.log(Level.SEVERE, e.toString());
		}
	}

	/**
	 * This method takes column name and return corresponding scalar info from pattern map
	 * @param columnName
	 * @return PredictedScalarInfo
	 */
	@Deprecated
	private static PredictedScalarInfo getSuggestedColumnType(String columnName)
	{
		try
		{
			if(columnName != null && !columnName.equals(""))
			{
				columnName = PreProcessorUtil.preProcessValue(columnName);
				String[] splittedColumnNames = PreProcessorUtil.splitByWhiteSpace(columnName);

				for(String token : splittedColumnNames)
				{
					for(Map.Entry<PredictedScalarInfo, List<Pattern>> pair : patternMap.entrySet())
					{
						for(Pattern pattern : pair.getValue())
						{
							Matcher matcher =  pattern.matcher(token);
							if (matcher.matches())
							{
								return pair.getKey();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, e.toString());
		}

		return new PredictedScalarInfo(Datatype.UNIDENTIFIED, null, null, Boolean.FALSE);
	}

	@Deprecated
	public static PredictedScalarInfo getSuggestedColumnTypeUsingString(List<String> nameSet)
	{
		try
		{
			for(String name : nameSet)
			{
				if(name != null && !name.equals(""))
				{
					String[] splittedColumnNames = PreProcessorUtil.splitByWhiteSpace(PreProcessorUtil.preProcessValue(name));

					for(String token : splittedColumnNames)
					{
						for(Map.Entry<PredictedScalarInfo, List<String>> pair : columnNameKeywords.entrySet())
						{
							// Exact whole-token match via List.contains, so a token "dates" does
							// not match a keyword "date"; earlier names and tokens win over later
							// ones.
							if(pair.getValue().contains(token))
							{
								return pair.getKey();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A null keyword map, when loadKeywords has not loaded anything, also ends up here and
			// yields the UNIDENTIFIED result.
			LOGGER.log(Level.SEVERE, e.toString());
		}
		return new PredictedScalarInfo(Datatype.UNIDENTIFIED, null, null, Boolean.FALSE);
	}

	public static List<PredictedScalarInfo> findMatchedScalarInfoForColumnNames(String[] columnName, ColumnBaseType columnBaseType, boolean useSplitter)
	{
		// using DataMatchFinder
		Map<Long, Double> IDVSProbability = new HashMap<>();
		TreeDataInterface trieDataDummyImpl = new DataDummyImpl<>();
		DataMatchFinder dataMatchFinder = new DataMatchFinder(keywordsDataMatchFinderModel, trieDataDummyImpl);
		for (String name : columnName)
		{
			List<String> columnNameWithSplits = new ArrayList<String>();
			// The whole name is always scored, and with the splitter on each split word is scored
			// as well, so one name can add to the same ID several times.
			columnNameWithSplits.add(name);
			if(useSplitter)
			{
				WordSplitHolder columnNameSplitHolder = WordSplitterUtil.getWordSplit(name, Boolean.FALSE);
				String[] splitName = columnNameSplitHolder.getSplitWords();
				columnNameWithSplits.addAll(Arrays.asList(splitName));
			}
			for (String tempName : columnNameWithSplits)
			{
				DataMatch[] matches = dataMatchFinder.getMatches(tempName, true);
				for (DataMatch<Long> match : matches)
				{
					double prob = 0d;
					if(IDVSProbability.containsKey(match.getDataID()))
					{
						prob = IDVSProbability.get(match.getDataID());
					}
					// Exact matches (probability exactly 1) weigh three times as much as partial
					// ones: for ID 3, a full match on "order date" adds 0.75 and a 0.6 match on
					// the split "date" adds 0.15, for a total of 0.9.
					if(Double.compare(match.getProbability(), 1d) == 0)
					{
						prob = prob + (match.getProbability()*0.75);
					}
					else
					{
						prob = prob + (match.getProbability()*0.25);
					}
					IDVSProbability.put(match.getDataID(), prob);
				}
			}
		}
		// Every ID tied at the highest total is kept, so the result can hold several types, or
		// none when nothing matched.
		List<Long> matches=KeywordBasedColumnTypeFinderUtil.getDataIDwithHighProbability(IDVSProbability);
		return KeywordBasedColumnTypeFinderUtil.removeInvalidMatches(matches,columnBaseType);
	}
}
