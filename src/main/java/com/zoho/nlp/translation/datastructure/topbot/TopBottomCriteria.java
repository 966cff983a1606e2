package com.zoho.nlp.translation.datastructure.topbot;

import com.zoho.nlp.translation.datastructure.StandardCriteria;

/*
 * Class Name : TopBottomCriteria
 * 
 * This is a block POJO used to represent the TopBottomCriteria.
 * the rules for TopBottomCriteria is explained below:
 * 1. TopBottomCriteria will represent a top or a bottom criteria.
 * 2. A big Top Bottom Criteria is group of all the rules applicable, along with the user query
 * 3. A TopBottomIndvCriteria Array will contain all the chunks which has been considered for the Top Bottom Criteria
 */

public class TopBottomCriteria extends StandardCriteria
{
	/*
	 * Enum Name: TopBottomValueType
	 * Enum Names and descriptions:
	 * Value : Numeric value representation
	 * Percentage: Percentage value representation
	 */
	@SuppressWarnings("javadoc")
	public static enum TopBottomValueType
	{
		VALUE,PERCENTAGE
	}
	
	/*
	 * Enum Name: TopBottomType
	 * Enum Names and descriptions:
	 * TOP: Data that are represented as Top value
	 * BOTTOM: Data that are represented as bottom value
	 */
	@SuppressWarnings("javadoc")
	public static enum TopBottomType
	{
		TOP,BOTTOM
	} 
	
	/**
	 * Left null until setTypeTopBottom is called; toString then prints "null" for it.
	 */
	private TopBottomType topBottomType;
	//number value of the Top Bottom criteria
	private Integer numericValue;
	//Represents if the given topBottomCriteria is a value or percentage
	private TopBottomValueType topBottomValueType = null;
	/**
	 * Null until setTopBottomIndvCriterias is called; the getter may return null.
	 */
	private TopBottomIndvCriteria topBottomIndvCriterias[];
	
	/*
	 * Method Name: TopBottomCriteria
	 * Constructor for the TopBottomCriteria class.
	 * It initializes the value for numericValue and Type of TopBottom Criteria.
	 */
	@SuppressWarnings("javadoc")
	public TopBottomCriteria()
	{
		// Both stay null until the setters run, so callers must check for null before unboxing the
		// value.
		numericValue = null;
		topBottomType = null;
	}
	
	/*
	 * Method Name: setTypeTopBottom
	 * to set the Type of Top Bottom
	 */
	@SuppressWarnings("javadoc")
	public void setTypeTopBottom(TopBottomType typeTopBottom)
	{
		// Any value is accepted, including null; nothing checks that it agrees with the individual
		// criterias.
		this.topBottomType = typeTopBottom;
	}
	
	/*
	 * Method Name: setNumericValue
	 * to set the numeric Value
	 */
	@SuppressWarnings("javadoc")
	public void setNumericValue(Integer numericValue)
	{
		// No range check is made, so a percentage above 100, zero or a negative value is stored as
		// given.
		this.numericValue = numericValue;
	}
	
	/*
	 * Method Name: setTypeOfValue
	 * to set the numeric Value Type
	 */
	@SuppressWarnings("javadoc")
	public void setTypeOfValue(TopBottomValueType valueType)
	{
		topBottomValueType = valueType;
	}
	
	/*
	 * Method Name: getTypeTopBottom
	 * Returns the TopBottom Type represented by this POJO.
	 */
	@SuppressWarnings("javadoc")
	public TopBottomType getTypeTopBottom()
	{
		return topBottomType;
	}
	
	/*
	 * Method Name: getValue
	 * Returns the value represented by this POJO.
	 */
	@SuppressWarnings("javadoc")
	public Integer getValue()
	{
		return numericValue;
	}
	
	/*
	 * Method Name: getTopBottomValueType
	 * Returns whether the numeric value is a plain value or a percentage
	 */
	@SuppressWarnings("javadoc")
	public TopBottomValueType getTopBottomValueType()
	{
		return topBottomValueType;
	}
	
	/*
	 * Method Name: getTopBottomIndvCriterias
	 * Returns the Individual Criterias represented by the criteria
	 */
	@SuppressWarnings("javadoc")
	public TopBottomIndvCriteria[] getTopBottomIndvCriterias()
	{
		// Returns the stored array itself, so changes made by the caller are seen by this object.
		return topBottomIndvCriterias;
	}
	
	/*
	 * Method Name: setTopBottomIndvCriterias
	 * Sets the Individual Criterias represented by the criteria
	 */
	@SuppressWarnings("javadoc")
	public void setTopBottomIndvCriterias(TopBottomIndvCriteria criterias[])
	{
		// Keeps the array reference without copying it, so later changes to the caller's array
		// show up here.
		topBottomIndvCriterias = criterias;
	}
	
	/*
	 * Method name: toString
	 * This method returns the string format of the data type representation.
	 */
	@Override
	public String toString()
	{
		// Example: TOP, 10 and PERCENTAGE give "TOP 10 %"; with the value type null or VALUE it
		// gives "TOP 10 ".
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(topBottomType);
		stringBuilder.append(" ");
		stringBuilder.append(numericValue);
		stringBuilder.append(" ");
		
		// The trailing space is always written, so the "%" is separated from the number by one
		// space.
		if (topBottomValueType == TopBottomValueType.PERCENTAGE)
			stringBuilder.append("%");
		
		return stringBuilder.toString();
	}	
}
