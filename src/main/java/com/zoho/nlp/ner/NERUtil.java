/*
 * Runs every named-entity model returned by ModelHandler.getNERModel over one token array and
 * stores each model's spans under that model's map key. Entries whose model is null get no key in
 * the result. The whole loop sits in one try, so an exception from any model is logged and the map
 * comes back holding only the keys filled before it, possibly none.
 */
package com.zoho.nlp.ner;

import com.zoho.nlp.resource.models.ModelHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.util.Span;

public class NERUtil  {
	
	private final static Logger LOGGER = Logger.getLogger(NERUtil.class.getName());

	public static Map<Integer, Span[]> getNERSpans(String[] tokens) {
		Map<Integer,Span[]> nerSpansMap = new HashMap<Integer, Span[]>();
		try { 
			Map<Integer, TokenNameFinderModel> tokenNameFinderModelMap = ModelHandler.getNERModel();
			Iterator<Map.Entry<Integer, TokenNameFinderModel>> iterator = tokenNameFinderModelMap.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<Integer, TokenNameFinderModel> entry = iterator.next();
				Integer index = entry.getKey();
				TokenNameFinderModel tokenNameFinderModel = entry.getValue();
				
				if(tokenNameFinderModel != null) {
					// A fresh NameFinderME per model and per call means no finder state carries
					// over from earlier token arrays.
					NameFinderME nameFinder = new NameFinderME(tokenNameFinderModel);
            		Span nerSpans[] = nameFinder.find(tokens);
            		nerSpansMap.put(index, nerSpans);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while finding ner ", e);
		}
		return nerSpansMap;
	}
}
