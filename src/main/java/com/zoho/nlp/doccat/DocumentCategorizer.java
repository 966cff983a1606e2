/*
 * Classifies text with a given OpenNLP doccat model. It splits the input on whitespace, scores
 * every category, logs all scores at FINE level and returns the name of the best-scoring category.
 * Tracer start and end entries wrap the work.
 */
package com.zoho.nlp.doccat;

import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;

import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.doccat.DoccatModel;
import opennlp.tools.doccat.DocumentCategorizerME;
import opennlp.tools.tokenize.WhitespaceTokenizer;

public class DocumentCategorizer 
{
	public static final Logger LOGGER = Logger.getLogger(DocumentCategorizer.class.getName());
	public DocumentCategorizer(){
		
	}
	
	public String categorize(DoccatModel docCatModel,String input){
		NLPTracer.startMethodAction("DocumentCategorizer.categorize", new StringTrace(input));
		// A fresh categorizer is built on each call from the model passed in, so no state carries
		// over between calls.
		DocumentCategorizerME docCategorizer = new DocumentCategorizerME(docCatModel);
		
		// Whitespace-only tokenizing keeps punctuation attached to the neighbouring word.
		double [] outcomes = docCategorizer.categorize(WhitespaceTokenizer.INSTANCE.tokenize(input));
		LOGGER.log(Level.FINE, "DomainCat. Outcomes: {0}", docCategorizer.getAllResults(outcomes));
		String category = docCategorizer.getBestCategory(outcomes);
		NLPTracer.endMethodAction("DocumentCategorizer.categorize", new StringTrace(category));
		
		return category;
	}

}
