/*
 * Wraps a boxed Integer behind the Numeric interface. Sums, differences and both divide methods
 * use int arithmetic and return new wrappers, so quotients truncate toward zero and a zero divisor
 * throws ArithmeticException. The percentage methods convert to double before dividing and round
 * to two decimals.
 */
package com.zoho.nlp.genericnumber;

/**
 * This class represents data type Integer
 */
public class GenericInt implements Numeric<GenericInt> {

	private Integer value;

	public GenericInt(final int number) {

		this.value = number;

	}

	public static GenericInt of(final int number) {

		return new GenericInt(number);
	}

	@Override
	public GenericInt plus(final GenericInt target) {

		// int addition wraps on overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
		return of(this.value.intValue() + target.value.intValue());
	}

	@Override
	public GenericInt minus(final GenericInt target) {

		return of(this.value.intValue() - target.value.intValue());
	}

	@Override
	public String toString() {

		if(this.value != null) {
			
			return this.value + "";
		}
		
		return "";
	}

	@Override
	public int compareTo(final Numeric o) {

		GenericInt targetGenericInt = (GenericInt) o;
		return this.value.compareTo(targetGenericInt.value);
	}

	@Override
	public Double changeInPercent(final GenericInt target) {

		if (target != null && target.value != null) {

			// The difference is formed in int and then cast to double, so the division keeps its
			// fraction: 3 to 4 gives 1.0 / 3 * 100 = 33.333…, rounded to 33.33. A zero this.value
			// gives Infinity or NaN, not an exception.
			double actualPercent = (((double) (target.value.intValue() - this.value.intValue()))
					/ this.value.intValue()) * 100;
			actualPercent = Math.round(actualPercent * 100.0) / 100.0;
			return actualPercent;
		}
		
		return null;
	}

	@Override
	public Numeric divide(final GenericInt target) {

		if(target != null && this.value != null) {
			
			// Integer division truncates: 7 by 2 gives 3, and -7 by 2 gives -3.
			return of(this.value.intValue() / target.value.intValue());
		}
		
		return null;
	}

	@Override
	public int signum() {

		return this.value.intValue() > 0 ? 1
				: this.value.intValue() < 0 ? -1 : 0;
	}

	@Override
	public Numeric divide(int divisor) {

		if(this.value != null) {
		
			return of(this.value.intValue() / divisor);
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
	public Double compositionPercent(final GenericInt target) {

		if(target != null && target.value != null) {
			
			// Boxing the target as a Double forces double division, so 30 of 120 gives 25.0 and
			// not 0.
			double actualPercent = ((Double.valueOf(target.value.intValue()) / this.value.intValue())) * 100;

			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}
		
		return null;
	}
}
