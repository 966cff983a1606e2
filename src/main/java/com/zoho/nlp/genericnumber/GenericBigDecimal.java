/*
 * Wraps a BigDecimal behind the Numeric interface. Arithmetic returns new wrappers and leaves both
 * operands unchanged. The percentage methods return Doubles rounded to two decimals, and compareTo
 * casts its argument to this type.
 */
package com.zoho.nlp.genericnumber;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * This class represents data type BigDecimal
 */
public class GenericBigDecimal implements Numeric<GenericBigDecimal> {

	private BigDecimal value;

	public GenericBigDecimal(final BigDecimal value) {

		this.value = value;
	}

	public static GenericBigDecimal of(final BigDecimal number) {

		return new GenericBigDecimal(number);
	}

	public BigDecimal getValue() {

		return this.value;
	}

	@Override
	public GenericBigDecimal plus(final GenericBigDecimal target) {

		return of(this.value.add(target.value));
	}

	@Override
	public GenericBigDecimal minus(final GenericBigDecimal target) {

		return of(this.value.subtract(target.value));
	}

	@Override
	public Double changeInPercent(final GenericBigDecimal target) {

		if (target != null && target.value != null) {

			// The relative change is rounded to two places before it is multiplied by 100, so
			// results come in whole percents: 3 to 4 gives 1/3 → 0.33 → 33.0. A zero this.value
			// makes divide throw ArithmeticException.
			BigDecimal tempValue = target.value.subtract(this.value).divide(this.value, 2,
					RoundingMode.HALF_UP);

			double actualPercent = tempValue.doubleValue() * 100;

			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}
		return null;
	}

	@Override
	public Numeric divide(final GenericBigDecimal target) {

		// The MathContext rounds a quotient that has no exact decimal form, for example 1 divided
		// by 3, instead of BigDecimal.divide throwing ArithmeticException.
		return of(this.value.divide(target.value, MathContext.DECIMAL128));
	}

	@Override
	public int compareTo(final Numeric target) {

		// A different Numeric type throws ClassCastException here. BigDecimal.compareTo ignores
		// scale, so 2.0 and 2.00 compare equal.
		GenericBigDecimal targetGenericDouble = (GenericBigDecimal) target;
		return this.value.compareTo(targetGenericDouble.value);
	}

	@Override
	public int signum() {

		return this.value.signum();
	}

	@Override
	public Numeric divide(int divisor) {

		if (this.value != null) {

			BigDecimal tempBigDecimal = new BigDecimal(divisor);

			// The quotient is rounded to two places, HALF_UP: 10 divided by 3 gives 3.33. A
			// divisor of 0 throws ArithmeticException.
			BigDecimal tempValue = this.value.divide(tempBigDecimal, 2, RoundingMode.HALF_UP);

			return of(tempValue);
		}

		return null;
	}

	@Override
	public String toString() {

		int scale = this.value.scale();

		// toPlainString avoids exponent notation, so a value of 1E+3 prints as 1000.
		return this.value.setScale(scale).toPlainString();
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
	public Double compositionPercent(final GenericBigDecimal target) {

		if (target != null && target.value != null) {

			// As in changeInPercent, the ratio is cut to two places first: 30 of 120 gives 0.25 →
			// 25.0, and 1 of 3 gives 33.0.
			BigDecimal tempValue = target.value.divide(this.value, 2, RoundingMode.HALF_UP);

			double actualPercent = tempValue.doubleValue() * 100;

			actualPercent = Math.round(actualPercent * 100.0) / 100.0;

			return actualPercent;
		}

		return null;
	}
}
