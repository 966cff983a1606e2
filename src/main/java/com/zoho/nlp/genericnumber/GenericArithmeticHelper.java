/*
 * Forwards each arithmetic call to the first argument's own Numeric method, so any Numeric
 * implementation can be driven through one typed helper. A null first argument throws
 * NullPointerException.
 */
package com.zoho.nlp.genericnumber;

/**
 * This class represents arithmetic operations for given data type
 * @param <T>
 */
public class GenericArithmeticHelper<T extends Numeric<T>> {

	public T add(T data1, T data2) {

		return data1.plus(data2);
	}

	public T subtract(T data1, T data2) {

		return data1.minus(data2);
	}

	public int compareTo(T data1, T data2) {

		return data1.compareTo(data2);
	}

	public int signum(T data1) {
		return data1.signum();
	}

	/**
	 * Returns a raw Numeric because the implementations' divide methods declare that type.
	 */
	public Numeric divide(T data1, T data2) {
		return data1.divide(data2);
	}

	public Numeric divide(T data1, int data2) {
		return data1.divide(data2);
	}

	public double changeInPercent(T data1, T data2) {

		return data1.changeInPercent(data2);
	}

	public Double compositionPercent(T data1, T data2) {

		return data1.compositionPercent(data2);
	}

	public Double toDouble(Numeric data) {
		return data.toDouble();
	}

	public Long toLong(Numeric data) {

		return data.toLong();
	}
}
