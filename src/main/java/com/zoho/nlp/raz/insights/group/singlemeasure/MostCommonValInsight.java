/*
 * Pairs a value with the number of times it occurs. Both are fixed in the constructor and read
 * through getters.
 */
package com.zoho.nlp.raz.insights.group.singlemeasure;

public class MostCommonValInsight {

	private String mostCommonVal;
	private int occurenceCount;
	
	public MostCommonValInsight(String mostCommonVal, int occurenceCount)
	{
		this.mostCommonVal = mostCommonVal;
		this.occurenceCount = occurenceCount;
	}

	public String getMostCommonVal() {
		return mostCommonVal;
	}

	public int getOccurenceCount() {
		return occurenceCount;
	}
	
	
}
