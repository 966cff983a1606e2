/*
 * Holds a window function type and a base dimension index; both are set only in the constructor,
 * and getBaseDimension returns the index.
 */
package com.zoho.nlp.raz.function;

public class WindowFunction {

	private WindowFunctionType windowFunctionType;
	private Integer baseDimensionIndex;

	public WindowFunction(WindowFunctionType windowFunctionType, Integer baseDimensionIndex) {
		this.windowFunctionType = windowFunctionType;
		this.baseDimensionIndex = baseDimensionIndex;
	}

	public WindowFunctionType getWindowFunctionType() {
		return windowFunctionType;
	}

	public Integer getBaseDimension() {
		return baseDimensionIndex;
	}

}
