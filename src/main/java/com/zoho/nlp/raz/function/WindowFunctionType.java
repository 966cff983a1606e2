/*
 * Lists the window calculation kinds a WindowFunction can carry, from NORMAL to the moving
 * aggregates.
 */
package com.zoho.nlp.raz.function;

public enum WindowFunctionType {

	NORMAL,
	RUNNING_TOTAL,
	TOTAL_PERCENTAGE,
	DIFFERENCE,
	DIFFERENCE_PERCENTAGE,
	PREVIOUS_PERCENTAGE,
	GROUP_100_PERCENTAGE,
	MOVING_SUM,
	MOVING_AVERAGE,
	MOVING_MAXIMUM,
	MOVING_MINIMUM,
	
	;
}
