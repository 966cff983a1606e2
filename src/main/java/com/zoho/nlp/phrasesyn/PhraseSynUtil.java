/*
 * Finds phrase-synonym matches in a token array by running every dictionary finder from the
 * phrase-synonym dictionary map and merging all their spans in one pass with the service's default
 * merge implementation. It returns an empty array when the map is null, or when a checked loading
 * or parsing exception occurs, which is logged.
 */
package com.zoho.nlp.phrasesyn;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.dictionary.DictionaryHandler;
import com.zoho.nlp.ner.MergeSpansInterface;
import com.zoho.nlp.util.NLPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.util.Span;

import org.xml.sax.SAXException;

public class PhraseSynUtil {
	private final static Logger LOGGER = Logger.getLogger(PhraseSynUtil.class.getName());

	public static Span[] getPhraseSynMatches(String[] tokens) { 
		try {
			MergeSpansInterface mergeSpanImpl = NLPUtil.getDefaultMergeSpansImplForService();
			Map<DictionaryNameFinder, Double> connectorDictMap = DictionaryHandler.getDictionaryMap(DictionaryHandler.Type.PHRASE_SYNONYM);
			Span[] connectorSpanArr = new Span[0];
			if(connectorDictMap != null) {
				Iterator<Map.Entry<DictionaryNameFinder, Double>> iterator = connectorDictMap.entrySet().iterator();
				List<Span> connectorSpans = new ArrayList<Span>();
				while(iterator.hasNext()) {
					Map.Entry<DictionaryNameFinder, Double> entry = iterator.next();
					DictionaryNameFinder dictionaryNameFinder = entry.getKey();
					// Spans from all finders are pooled before merging, so overlaps between
					// different dictionaries are resolved together; the map's Double values are
					// not used here.
					connectorSpans.addAll(Arrays.asList(dictionaryNameFinder.find(tokens)));
				}
				connectorSpanArr = mergeSpanImpl.mergeSpans(connectorSpans.toArray(new Span[connectorSpans.size()]));
			}
			return connectorSpanArr;
		} catch (NLPException | IOException | ParserConfigurationException | SAXException e) {
			LOGGER.log(Level.SEVERE, "Exception occured", e);
			return new Span[0];
		}
	}

}
