package com.zoho.nlp.aql;

/**
 * Start of the fiscal year used for quarter and year grouping: month 1 is January.
 */
public class FiscalYear {

	/**
	 * Not range checked here. Month 1 is January.
	 */
	private final int startMonth;

	public FiscalYear(int startMonth) {
		this.startMonth = startMonth;
	}

	public int getStartMonth() {
		return startMonth;
	}
}
