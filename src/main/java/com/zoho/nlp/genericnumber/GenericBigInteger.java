/*
 * Wraps a BigInteger behind the Numeric interface. Sums, differences and quotients stay whole
 * numbers and come back as new wrappers. The two percentage methods switch to BigDecimal division
 * at 34-digit precision and round to two decimals. compareTo casts its argument to this type, so
 * mixing Numeric types there throws ClassCastException.
 */
package com.zoho.nlp.genericnumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * This class represents data type BigInteger
 */
public class GenericBigInteger implements Numeric<GenericBigInteger> {

	private BigInteger value;

	public GenericBigInteger(final BigInteger value) {

		this.value = value;	
	}

	public static GenericBigInteger of(final BigInteger number) {

		return new GenericBigInteger(number);
	}

	@Override
	public GenericBigInteger plus(final GenericBigInteger target) {

		return of(this.value.add(target.value));
	}

	@Override
	public GenericBigInteger minus(final GenericBigInteger target) {

		return of(this.value.subtract(target.value));
	}

	@Override
	public Double changeInPercent(final GenericBigInteger target) {

		// A zero this.value makes the decimal division throw ArithmeticException.
		if (target != null && target.value != null) {

			// The division is done in decimal before the multiplication by 100, so 100 to 150 gives 0.5,
			// which yields 50.0, and a change smaller than this.value keeps its fraction.
			double actualPercent = new BigDecimal(target.value.subtract(this.value))
					.divide(new BigDecimal(this.value), MathContext.DECIMAL128).doubleValue()
					* 100;

			// Keeps two decimals: a change of 1 on 3 gives 33.333…, times 100 is 3333.33, which
			// rounds to 3333 and returns 33.33.
			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}
		return null;
	}

	@Override
	public Numeric divide(final GenericBigInteger target) {

		// BigInteger division truncates toward zero, so 7 by 2 gives 3 and -7 by 2 gives -3. A
		// zero divisor throws ArithmeticException.
		return of(this.value.divide(target.value));
	}

	@Override
	public int compareTo(final Numeric target) {
		GenericBigInteger genericBigInteger = (GenericBigInteger) target;
		return this.value.compareTo(genericBigInteger.value);
	}

	@Override
	public int signum() {

		return this.value.signum();
	}

	@Override
	public Numeric divide(int divisor) {

		if (this.value != null) {

			BigInteger tempBigDecimal = BigInteger.valueOf(divisor);

			BigInteger tempValue = this.value.divide(tempBigDecimal);

			return of(tempValue);
		}

		return null;
	}

	@Override
	public String toString() {

		if(this.value != null) {
			
			return this.value.toString();
		}
		
		// A null value prints as the empty string, not "null".
		return "";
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
	public Double compositionPercent(final GenericBigInteger target) {

		if(target != null && target.value != null) {
			
			// The division is done in decimal first, so a part smaller than the whole, such as 30 of
			// 100, gives 30.0.
			double actualPercent = new BigDecimal(target.value)
					.divide(new BigDecimal(this.value), MathContext.DECIMAL128).doubleValue()
					* 100;

			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}
		
		return null;
	}
}
