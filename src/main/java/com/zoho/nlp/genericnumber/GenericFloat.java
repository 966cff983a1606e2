/*
 * Wraps a boxed Float behind the Numeric interface. Arithmetic and division stay in float
 * precision and return new wrappers, so dividing by zero gives Infinity or NaN instead of
 * throwing. The percentage methods return Doubles rounded to two decimals. toString prints two
 * decimals below 100 and none from 100 up.
 */
package com.zoho.nlp.genericnumber;

public class GenericFloat implements Numeric<GenericFloat> {

	private Float value;

	public GenericFloat(final float number) {

		this.value = number;
	}

	public static GenericFloat of(final float number) {

		return new GenericFloat(number);
	}

	@Override
	public GenericFloat plus(final GenericFloat target) {

		return of(this.value + target.value);
	}

	@Override
	public GenericFloat minus(final GenericFloat target) {

		return of(this.value - target.value);
	}

	@Override
	public int compareTo(final Numeric o) {

		GenericFloat targetGenericDouble = (GenericFloat) o;
		return this.value.compareTo(targetGenericDouble.value);
	}

	@Override
	public String toString() {

		if(this.value != null) {
			
			Float modValue = Math.abs(this.value.floatValue());
	
			if (modValue < 0f) {
	
				return String.format("%.4f", this.value);
	
			} else if (modValue < 100f) {
	
				return String.format("%.2f", this.value);
			} else {
	
				return String.format("%.0f", this.value);
			}
		}
		
		return "";
	}

	@Override
	public Double changeInPercent(final GenericFloat target) {

		if(target != null && target.value != null) {
			
			// The subtraction, the division and the scaling by 100 all run in float, and only the
			// result widens to double. Float rounding error therefore enters before the
			// two-decimal rounding.
			double actualPercent = ((target.value - this.value)) / this.value * 100;

			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}
		
		return null;
	}

	@Override
	public Numeric divide(final GenericFloat target) {

		if(target != null && this.value != null) {
			
			return of(this.value / target.value);
		}
		
		return null;
	}

	@Override
	public int signum() {
		// NaN fails both comparisons and reports 0.
		return this.value > 0.0f ? 1
				: this.value < 0.0f ? -1 : 0;
	}

	@Override
	public Numeric divide(int divisor) {
	
		if(this.value != null) {
		
			// The int divisor is promoted to float, so 7.0 divided by 2 gives 3.5.
			return of(this.value / divisor);
		}
		
		return null;
	}

	@Override
	public Double toDouble() {
		return this.value.doubleValue();
	}

	@Override
	public Long toLong() {
		return this.value.longValue();
	}

	@Override
	public Double compositionPercent(final GenericFloat target) {
		
		if(target != null && target.value != null) {
			
			double actualPercent = (target.value) / this.value * 100;

			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}
		
		return null;
	}
}
