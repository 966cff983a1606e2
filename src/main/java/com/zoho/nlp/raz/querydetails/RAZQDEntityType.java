/*
 * Defines the four report-query entity kinds with integer codes 0 to 3 and exposes them through
 * the shared QDEntityType interface, plus a combined list that also includes the base NLP entity
 * types.
 */
package com.zoho.nlp.raz.querydetails;

import com.zoho.nlp.querydetails.NLPQDEntityType;
import com.zoho.nlp.querydetails.QDEntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum RAZQDEntityType implements QDEntityType {			
	DIMENSION(0),
	MEASURE(1),
	CRITERIA(2),
	FORECAST(3);
	
	private int razEntityType;
	
	RAZQDEntityType(int qdEntityType)
	{
		this.razEntityType = qdEntityType;
	}
	
	@Override
	public int getQDEntityType()
	{
		return razEntityType;
	}
	
	public static QDEntityType[] getAllValues()
	{
		// The result holds these constants in declaration order, then every NLPQDEntityType
		// constant; duplicates are not removed.
		List<QDEntityType> razQDEntityTypes = new ArrayList<QDEntityType>(Arrays.asList(values()));
		NLPQDEntityType[] nlpQDEntityTypes = NLPQDEntityType.values();
		razQDEntityTypes.addAll(Arrays.asList(nlpQDEntityTypes));
		return razQDEntityTypes.toArray(new QDEntityType[razQDEntityTypes.size()]);
	}
}
