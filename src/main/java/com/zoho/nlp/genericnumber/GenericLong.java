/*
 * Wraps a boxed Long behind the Numeric interface. Sums, differences and quotients use long
 * arithmetic and each returns a new wrapper; quotients truncate and a zero divisor throws
 * ArithmeticException. The percentage methods divide in double and round to two decimals.
 */
package com.zoho.nlp.genericnumber;

/**
 * This class represents data type Long
 */
public class GenericLong implements Numeric<GenericLong> {

	private Long value;

	public GenericLong(final long number) {

		this.value = number;
	}

	public static GenericLong of(final long number) {

		return new GenericLong(number);
	}

	@Override
	public GenericLong plus(final GenericLong target) {

		return of(this.value + target.value);
	}

	@Override
	public GenericLong minus(final GenericLong target) {

		return of(this.value - target.value);
	}

	@Override
	public int compareTo(final Numeric o) {

		GenericLong targetGenericLong = (GenericLong) o;
		// Orders numerically. A different Numeric type throws ClassCastException at the cast.
		return this.value.compareTo(targetGenericLong.value);
	}

	@Override
	public String toString() {

		if (this.value != null) {

			return this.value + "";
		}

		return "";
	}

	@Override
	public Double changeInPercent(final GenericLong target) {

		if (target != null && target.value != null) {

			// The cast to double comes before the division, so 200 to 250 gives 50.0 / 200 * 100 =
			// 25.0 instead of 0. A zero this.value gives Infinity or NaN.
			double actualPercent = (((double) (target.value - this.value)) / this.value) * 100;
			actualPercent = Math.round(actualPercent * 100.0) / 100.0;
			return actualPercent;
		}

		return null;
	}

	@Override
	public Numeric divide(final GenericLong target) {

		if(target != null && this.value != null) {
			
			return of(this.value / target.value);
		}
		
		return null;
	}

	@Override
	public int signum() {

		return this.value > 0l ? 1
				: this.value < 0l ? -1 : 0;
	}

	@Override
	public Numeric divide(int divisor) {
	
		if(this.value != null) {
		
			// The int divisor widens to long and the quotient truncates: 9 by 4 gives 2.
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
		return this.value;
	}

	@Override
	public Double compositionPercent(final GenericLong target) {

		if(target != null && target.value != null) {
			
			double actualPercent = ((Double.valueOf(target.value) / this.value.longValue())) * 100;

			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}
		
		return null;
	}
}
