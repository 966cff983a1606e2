/*
 * Wraps a boxed Double behind the Numeric interface and works in primitive double arithmetic.
 * Results come back as new wrappers, percentages are rounded to two decimals, and toString uses
 * two or zero decimals depending on magnitude. Division by zero does not throw; it yields Infinity
 * or NaN as IEEE 754 defines.
 */
package com.zoho.nlp.genericnumber;

/**
 * This class represents data type Double
 *
 */
public class GenericDouble implements Numeric<GenericDouble> {

	private Double value;

	public GenericDouble(final double number) {

		this.value = number;
	}

	public static GenericDouble of(final double number) {

		return new GenericDouble(number);	
	}

	@Override
	public GenericDouble plus(final GenericDouble target) {

		return of(this.value + target.value);
	}

	@Override
	public GenericDouble minus(final GenericDouble target) {

		return of(this.value - target.value);
	}

	@Override
	public int compareTo(final Numeric o) {

		GenericDouble targetGenericDouble = (GenericDouble) o;
		// Double.compareTo orders -0.0 below 0.0 and puts NaN above every other value.
		return this.value.compareTo(targetGenericDouble.value);
	}

	@Override
	public String toString() {

		if(this.value != null) {
			
			Double modValue = Math.abs(this.value.doubleValue());
	
			if (modValue < 0d) {
	
				return String.format("%.4f", this.value);
	
			} else if (modValue < 100d) {
	
				// Magnitudes under 100 keep two decimals, so 3.14159 prints as 3.14; larger ones
				// print whole, so 1234.7 prints as 1235. String.format uses the default locale,
				// which sets the decimal separator.
				return String.format("%.2f", this.value);
			} else {
	
				return String.format("%.0f", this.value);
			}
		}
		
		return "";
	}

	@Override
	public Double changeInPercent(final GenericDouble target) {

		if (target != null && target.value != null) {

			// A change from 80 to 100 gives 20 / 80 * 100 = 25.0. A zero this.value yields
			// Infinity or NaN.
			double actualPercent = ((target.value - this.value)) / this.value * 100;

			// Rounds to two decimals: 12.3456 becomes 1234.56, which rounds to 1235 and returns
			// 12.35.
			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}
		
		return null;
	}

	@Override
	public Numeric divide(final GenericDouble target) {

		if(target != null && this.value != null) {
			
			return of(this.value / target.value);
		}
		
		return null;
	}

	@Override
	public int signum() {

		// A NaN value fails both tests and reports 0.
		return this.value > 0.0 ? 1
				: this.value < 0.0 ? -1 : 0;
	}

	@Override
	public Numeric divide(int divisor) {

		if(this.value != null) {
		
			return of(this.value / divisor);
		}
		
		return null;
	}

	@Override
	public Double toDouble() {
		return this.value;
	}

	@Override
	public Long toLong() {
		return this.value.longValue();
	}

	@Override
	public Double compositionPercent(final GenericDouble target) {

		if(target != null && target.value != null) {
			
			double actualPercent = (target.value) / this.value * 100;

			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}
		
		return null;
	}
}
