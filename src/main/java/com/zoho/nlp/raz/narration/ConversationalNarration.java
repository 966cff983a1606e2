/*
 * Wraps the narration produced by NarrationEngine1 in an HTML paragraph with a fixed line height
 * and no margin, and appends a fixed trailing text. All arguments pass straight to the superclass.
 * Only the narrated HTML string is changed, and it is written back onto the same object that the
 * superclass returned.
 */
package com.zoho.nlp.raz.narration;

import com.zoho.nlp.raz.dataholder.Criteria;
import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.interpretation.VisualizationType;
import com.zoho.nlp.raz.narration.dataHolder.InterpretedQuery;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;

import org.json.JSONException;

public class ConversationalNarration extends NarrationEngine1
{
	public ConversationalNarration()
	{
		
	}
	
	@Override
	public InterpretedQuery getInterpretedQuery(Measure[] measureInfoArr, Dimension[] dimensionInfoArr, Criteria[] criteriaInfoArr, TrashedEntityDetails[] thrashedEntityDetailsArr, VisualizationType suggestedVisualization, boolean isUniqueViewApplied, Long qrmtID, VisualizationType visTypeExplicitlySpecified) throws JSONException
	{
		
		
		// The result must be non-null, because its narrated HTML is read and replaced below.
		InterpretedQuery interpretedQuery = super.getInterpretedQuery(measureInfoArr, dimensionInfoArr, criteriaInfoArr, thrashedEntityDetailsArr, suggestedVisualization, isUniqueViewApplied, qrmtID, visTypeExplicitlySpecified);
		
		String narratedQuery = "<p style=\"line-height: 20px;margin: 0;\">"+interpretedQuery.getNarratedQueryHtmlInString();
		
		// Closes the paragraph opened above; the opening tag and this closing tag must stay
		// paired.
		narratedQuery=narratedQuery.concat(" is 123123</p>");
		
		// Changes the superclass's result in place rather than building a new InterpretedQuery.
		interpretedQuery.setNarratedQueryHtmlInString(narratedQuery);
		return interpretedQuery;
	}
}
