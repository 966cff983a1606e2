/*
 * Lists the RAZ default column kinds. Each carries a code equal to its declaration position, so
 * getDefaultType and enumOrdinal return the same value for all four, for example 2 for DATE.
 */
package com.zoho.nlp.raz.datamodel.meta;

import com.zoho.nlp.datamodel.meta.DefaultType;

public enum RAZDefaultType implements DefaultType {

	DIMENSION(0),

	MEASURE(1),

	DATE(2),
	
	NIL(3);

	private final int defaultType;

	private RAZDefaultType(int defaultType) {
		this.defaultType = defaultType;
	}

	@Override
	public int getDefaultType() {
		return defaultType;
	}

	@Override
	public int enumOrdinal() {
		return ordinal();
	}

}
