/*
 * Abstract base holding the total, peak and dip of a measure for a primary dimension value;
 * subclasses decide how each dimension key and measure value update their state and the peak and
 * dip.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;

public abstract class Insight {

	protected Numeric totVal;
	protected Numeric peakVal;
	protected Numeric dipVal;

	protected String primaryDimVal;

	public void setPeakVal(Numeric peakVal) {
		this.peakVal = peakVal;
	}

	public void setDipVal(Numeric dipVal) {
		this.dipVal = dipVal;
	}

	public void setTotalVal(Numeric totVal) {
		this.totVal = totVal;
	}

	/**
	 * The first call adopts the value as the total, and later calls add to it, so a null first
	 * value leaves the total null until the next call adopts its value.
	 */
	public void updateAggTotVal(Numeric meaVal) {
		GenericArithmeticHelper genericArithmeticHelper = new GenericArithmeticHelper<>();
		if (totVal == null) {
			totVal = meaVal;
		} else {
			totVal = genericArithmeticHelper.add(totVal, meaVal);
		}
	}

	public abstract void updateKeyVal(String dimKey, Numeric meaVal);

	public abstract void udpatePeakDipVal(String dimKey, Numeric meaVal);

	public Numeric getPeakVal() {
		return peakVal;
	}

	public Numeric getDipVal() {
		return dipVal;
	}

	public Numeric getTotVal() {
		return totVal;
	}

	public void setPrimaryDimVal(String primaryDimVal) {
		this.primaryDimVal = primaryDimVal;
	}
}
