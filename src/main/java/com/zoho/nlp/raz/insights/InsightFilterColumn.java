/*
 * A column used as a filter: besides metadata and function it records the criteria type, the
 * criteria values, a standard criteria object and an included flag.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.raz.interpretation.CriteriaType;
import com.zoho.nlp.translation.datastructure.StandardCriteria;

public class InsightFilterColumn extends InsightColumn2
{
	private CriteriaType criteriaType;
	private String[] criteriaValues;
	private StandardCriteria stdCriteria;
	private Boolean isCriteriaIncluded;

	public InsightFilterColumn(MetaDataInfo metaDataInfo, Function function, CriteriaType criteriaType, String[] criteriaValues, StandardCriteria stdCriteria,Boolean isCriteriaIncluded)
	{
		super(metaDataInfo,function);
		this.criteriaType = criteriaType;
		this.criteriaValues = criteriaValues;
		this.stdCriteria = stdCriteria;
		this.isCriteriaIncluded=isCriteriaIncluded;
	}
	public CriteriaType getCriteriaType()
	{
		return criteriaType;
	}
	public String[] getCriteriaValues()
	{
		return criteriaValues;
	}

	public StandardCriteria getStdCriteria()
	{
		return stdCriteria;
	}

	public Boolean isCriteriaIncluded()
	{
		return isCriteriaIncluded;
	}

	@Override
	public InsightFilterColumn clone() throws CloneNotSupportedException
	{
		// Builds a new instance rather than calling super.clone; metadata goes through its own
		// clone and the values array is copied, so both must be non-null, while criteria type,
		// standard criteria, function and flag are shared.
		return new InsightFilterColumn(this.metaDataInfo.clone(),this.function,this.criteriaType,this.criteriaValues.clone(),this.stdCriteria,this.isCriteriaIncluded);
	}

}
