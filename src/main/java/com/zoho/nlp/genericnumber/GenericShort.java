/*
 * Wraps a boxed Short behind the Numeric interface. Arithmetic promotes both operands to int and
 * casts the result back to short, so sums and differences outside the short range wrap around.
 * Quotients truncate toward zero and a zero divisor throws ArithmeticException. The percentage
 * methods work in double and round to two decimals.
 */
package com.zoho.nlp.genericnumber;

/**
 * This class represents data type Short
 */
public class GenericShort implements Numeric<GenericShort> {

	private Short value;

	public GenericShort(final short number) {

		this.value = number;
	}

	public static GenericShort of(final short number) {

		return new GenericShort(number);
	}

	@Override
	public GenericShort plus(final GenericShort target) {

		// The cast keeps only the low 16 bits, so 32767 plus 1 gives -32768.
		return of((short)(this.value.shortValue() + target.value.shortValue()));
	}

	@Override
	public GenericShort minus(final GenericShort target) {

		return of((short)(this.value.shortValue() - target.value.shortValue()));
	}

	@Override
	public String toString() {

		if (this.value != null) {

			return this.value + "";
		}

		return "";
	}

	@Override
	public int compareTo(final Numeric o) {

		GenericShort targetGenericInt = (GenericShort) o;
		return this.value.compareTo(targetGenericInt.value);
	}

	@Override
	public Double changeInPercent(final GenericShort target) {

		if (target != null && target.value != null) {

			// Both shorts are promoted to int before the subtraction, so the difference cannot
			// wrap. 100 to 150 gives 50.0 / 100 * 100 = 50.0.
			double actualPercent = (((double) (target.value.shortValue() - this.value.shortValue())) / this.value
					.shortValue()) * 100;
			actualPercent = Math.round(actualPercent * 100.0) / 100.0;
			return actualPercent;
		}

		return null;
	}

	@Override
	public Numeric divide(final GenericShort target) {

		if(target != null && this.value != null) {
			
			return of((short)(this.value.shortValue() / target.value.shortValue()));
		}
		
		return null;
	}

	@Override
	public int signum() {

		return this.value.shortValue() > 0 ? 1
				: this.value.shortValue() < 0 ? -1 : 0;
	}

	@Override
	public Numeric divide(int divisor) {
	
		if(this.value != null) {
		
			// The quotient is computed in int and then narrowed: 100 by 7 gives 14.
			return of((short)(this.value.shortValue() / divisor));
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
	public Double compositionPercent(final GenericShort target) {

		if (target != null && target.value != null) {

			// The cast makes the division fractional, so 10 of 40 gives 0.25 * 100 = 25.0.
			double actualPercent = (((double)target.value.shortValue() / this.value.shortValue())) * 100.0;
			actualPercent = Math.round(actualPercent * 100.0) / 100.0;
			return actualPercent;
		}
		
		return null;
	}
}
