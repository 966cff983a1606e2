package com.zoho.nlp.raz.insights;

import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.genericnumber.Numeric;

import java.util.Map;

/**
 * Holder for one measure split by one or two dimensions. Every aggregate, peak and dip field
 * starts null and is filled only through its setter.
 */
public class InsightEx
{
	/* Measure column */
	protected InsightColumn2 measureCol;

	/* Dimension column */
	protected InsightColumn2 firstDimCol;

	/* Sub dimension column */
	protected InsightColumn2 secondDimCol;

	/* Sum insight value of the measure column with the group by of the first dimension column */
	protected Numeric overallVal;

	/* Combination of the peak value with the measure column and first dimension column' value */
	protected Pair<String, Numeric> firstColPeakVal;

	/* Combination of the dip value with the measure column and first dimension column' value */
	protected Pair<String, Numeric> firstColDipVal;

	/* Combination of the peak value with the measure column, first dimension column' value and secondary column's value */
	protected Pair<String, Numeric> secondColPeakVal;

	/**Combination of the dip value with the measure column, first dimension column' value and secondary column's value */
	protected Pair<String, Numeric> secondColDipVal;

	/* Key is a first dimension value and a value is a aggregate value of the measure. */
	protected Map<String, Numeric> firstDimColVSAggValue;

	/* Key is a first dimension value, Secondary column value and a value a aggregate value of the measure. */
	protected Map<String, Numeric> secondDimColVSAggValue;

	/* Key is a first dimension value and a value is the peak value of the sub measure value. */
	protected Map<String, Numeric> secondDimColValForPeakVal;

	/* Key is a first dimension value and a value is the dip value of the sub measure value. */
	protected Map<String, Numeric> secondDimColValForDipVal;

	public InsightEx(InsightColumn2 measureCol, InsightColumn2 firstDimCol, InsightColumn2 secondDimCol)
	{
		this.measureCol = measureCol;
		this.firstDimCol = firstDimCol;
		this.secondDimCol = secondDimCol;
	}

	public void setOverallVal(Numeric overallVal)
	{
		this.overallVal = overallVal;
	}

	/**
	 * Sets only the first-dimension peak. No setter exists for secondColPeakVal or
	 * secondColDipVal, so their getters always return null.
	 */
	public void setPeakVal(Pair<String, Numeric> peakVal)
	{
		this.firstColPeakVal = peakVal;
	}

	public void setDipVal(Pair<String, Numeric> dipVal)
	{
		this.firstColDipVal = dipVal;
	}

	/**
	 * The maps are stored by reference, not copied, so callers and this object share the same
	 * instances.
	 */
	public void setFirstDimColVSAggValue(Map<String, Numeric> firstDimColVSAggValue)
	{
		this.firstDimColVSAggValue = firstDimColVSAggValue;
	}

	public void setSecondDimColVSAggValue(Map<String, Numeric> secondDimColVSAggValue)
	{
		this.secondDimColVSAggValue = secondDimColVSAggValue;
	}

	public void setSecondDimColValForPeakVal(Map<String, Numeric> secondDimColValForPeakVal)
	{
		this.secondDimColValForPeakVal = secondDimColValForPeakVal;
	}

	public void setSecondDimColValForDipVal(Map<String, Numeric> secondDimColValForDipVal)
	{
		this.secondDimColValForDipVal = secondDimColValForDipVal;
	}

	public InsightColumn2 getFirstDimCol()
	{
		return firstDimCol;
	}

	public InsightColumn2 getSecondDimCol()
	{
		return secondDimCol;
	}

	public InsightColumn2 getMeasureCol()
	{
		return measureCol;
	}

	public Numeric getOverallVal()
	{
		return overallVal;
	}

	public Pair<String, Numeric> getFirstColPeakVal()
	{
		return firstColPeakVal;
	}

	public Pair<String, Numeric> getFirstColDipVal()
	{
		return firstColDipVal;
	}

	public Pair<String, Numeric> getSecondColPeakVal()
	{
		return secondColPeakVal;
	}

	public Pair<String, Numeric> getSecondColDipVal()
	{
		return secondColDipVal;
	}

	public Map<String, Numeric> getFirstDimColVSAggValue()
	{
		return firstDimColVSAggValue;
	}

	public Map<String, Numeric> getSecondDimColVSAggValue()
	{
		return secondDimColVSAggValue;
	}

	public Map<String, Numeric> getSecondDimColValForPeakVal()
	{
		return secondDimColValForPeakVal;
	}

	/**
	 * This getter's name starts with a lowercase s, unlike its siblings, and callers must use that
	 * exact spelling.
	 */
	public Map<String, Numeric> getsecondDimColValForDipVal()
	{
		return secondDimColValForDipVal;
	}
}
