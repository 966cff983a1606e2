package com.zoho.nlp.translation.datastructure.topbot;

import com.zoho.nlp.translation.datastructure.topbot.TopBottomCriteria.TopBottomType;

/*
 * Class Name : TopBottomIndvCriteria
 * 
 * This is a block POJO used to represent an individual part of a TopBottomCriteria.
 * the rules for TopBottomCriteria is explained below:
 * 1. TopBottomCriteria will represent a top or a bottom criteria.
 * 2. A big Top Bottom Criteria is group of all the rules applicable, along with the user query
 * 3. A TopBottomIndvCriteria Array will contain all the chunks which has been considered for the Top Bottom Criteria
 */

public class TopBottomIndvCriteria
{

	/**
	 * Null when the constructor is passed null; no check is made here.
	 */
	private TopBottomType topBottomType;
	private Integer numericValue;
	
	/*
	 * Method Name: TopBottomIndvCriteria
	 * Constructor for the TopBottomIndvCriteria class.
	 * It initializes the value for numericValue and Type of TopBottom Criteria.
	 */
	@SuppressWarnings("javadoc")
	public TopBottomIndvCriteria(@SuppressWarnings("hiding") TopBottomType topBottomType, @SuppressWarnings("hiding") Integer numericValue)
	{
		// Both arguments are stored as given, and either may be null.
		this.topBottomType  = topBottomType;
		this.numericValue = numericValue;
	}
	
	/**
	 * @return the topBottomType
	 */
	@SuppressWarnings("javadoc")
	public TopBottomType getTopBottomType()
	{
		return topBottomType;
	}

	/**
	 * @param topBottomType
	 *            the topBottomType to set
	 */
	@SuppressWarnings("javadoc")
	public void setTopBottomType(TopBottomType topBottomType)
	{
		this.topBottomType = topBottomType;
	}

	/**
	 * @return the numericValue
	 */
	@SuppressWarnings("javadoc")
	public Integer getNumericValue()
	{
		// This may be null, so unboxing it to int can throw NullPointerException.
		return numericValue;
	}

	/**
	 * @param numericValue
	 *            the numericValue to set
	 */
	@SuppressWarnings("javadoc")
	public void setNumericValue(Integer numericValue)
	{
		// No range check is made, and nothing syncs this with the parent criteria's value type.
		this.numericValue = numericValue;
	}


}
