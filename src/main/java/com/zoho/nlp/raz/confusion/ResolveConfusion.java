package com.zoho.nlp.raz.confusion;

import opennlp.tools.util.Span;

/**
 * Settles NER spans where one token range got several competing tags.
 */
public interface ResolveConfusion {
	
	/**
	 * This method resolves the confusion between the pre-defined NER tags.
	 * 
	 * @param tokens
	 * @param nerSpanArr
	 * @return Resolved NER spans (Span[]);
	 */
	
	public Span[] resolveNERConfusions(String[] tokens, Span[] nerSpanArr);
	
	
	/**
	 * This method resets the instance variable before every execution.
	 */

	public void resetVariables();

	/**
	 * This method returns if there is any confusion among the NER tags.
	 * 
	 * @return Whether a query has confusing NER tags. (Boolean)
	 */
	public Boolean hasConfusingColumns();
}
