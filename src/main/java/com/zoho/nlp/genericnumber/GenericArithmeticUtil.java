package com.zoho.nlp.genericnumber;

import java.text.DecimalFormat;

/**
 * This class represents GenericArithmeticUtil for given data type
 *
 */
public class GenericArithmeticUtil {

	/**
	 * This method is used to get the Double value as String
	 * @param number
	 * @return String
	 */
	public static String toString(final Double number) {

		if (number != null) {

			// This format object is never used; the output is built with String.format.
			DecimalFormat decimalFormat = new DecimalFormat("#.##");

			Double modValue = Math.abs(number.doubleValue());

			// An absolute value is never below zero, so the four-decimal branch cannot run; values
			// under 100 take two decimals, others none, for example 1234.56 gives "1235".
			if (modValue < 0d) {

				return String.format("%.4f", number);

			} else if (modValue < 100d) {

				return String.format("%.2f", number);
			}

			return String.format("%.0f", number);
		}

		return null;
	}

}
