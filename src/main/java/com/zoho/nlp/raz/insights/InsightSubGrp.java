/*
 * Tracks, for one primary dimension value, the highest and lowest measure values fed to it and the
 * secondary dimension values that produced each. Callers pass each measure and dimension value
 * pair to updatePeakVal and updateDipVal, which keep ties together and start a new set when a
 * strictly better value arrives. The column descriptors and primary value are fixed by the
 * constructor.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.GenericArithmeticHelper;
import com.zoho.nlp.genericnumber.Numeric;

import java.util.LinkedHashSet;
import java.util.Set;

public class InsightSubGrp {

	protected String primaryDimVal;

	protected Numeric peakVal;
	
	protected Numeric dipVal;
	
	protected Set<String> peakValDimVals;
	
	protected Set<String> dipValDimVals;	
	
	protected InsightColumn2 primaryMeaCol; 
	
	protected InsightColumn2 primaryDimCol;
	
	protected InsightColumn2 secondaryDimCol;
	
	public InsightSubGrp(InsightColumn2 primaryMeaCol, InsightColumn2 primaryDimCol, InsightColumn2 secondaryDimCol, String primaryDimVal)
	{
		this.primaryMeaCol = primaryMeaCol;
		this.primaryDimCol = primaryDimCol;
		this.secondaryDimCol = secondaryDimCol;
		this.primaryDimVal = primaryDimVal;
	}
	
	/**
	 * The first call seeds the peak; later a larger value (compareTo above 0) starts a new set, an
	 * equal one adds dimVal to the set, and a smaller one changes nothing. Feeding (5, a), (7, b),
	 * (7, c) ends with peak 7 and {b, c}.
	 */
	public void updatePeakVal(Numeric meaVal, String dimVal)
	{
		GenericArithmeticHelper genericArtithmeticHelper = new GenericArithmeticHelper();
		if(peakVal == null){
			peakValDimVals = new LinkedHashSet<String>();
			peakValDimVals.add(dimVal);
			peakVal	=	meaVal;
		}
		else {
			int compareVal = genericArtithmeticHelper.compareTo(meaVal, peakVal);
			if(compareVal > 0){
				peakValDimVals = new LinkedHashSet<String>();
				peakValDimVals.add(dimVal);
				peakVal	=	meaVal;
			}
			else if(compareVal == 0){
				peakValDimVals.add(dimVal);
				peakVal	=	meaVal;
			}
		}
	}
	
	/**
	 * Same as updatePeakVal with the comparison reversed: (5, a), (3, b), (3, a) ends with dip 3
	 * and {b, a}.
	 */
	public void updateDipVal(Numeric meaVal, String dimVal)
	{
		GenericArithmeticHelper genericArtithmeticHelper = new GenericArithmeticHelper();
		if(dipVal == null){
			dipValDimVals = new LinkedHashSet<String>();
			dipValDimVals.add(dimVal);
			dipVal	=	meaVal;
		}
		else {
			int compareVal = genericArtithmeticHelper.compareTo(meaVal, dipVal);
			if(compareVal < 0){
				dipValDimVals = new LinkedHashSet<String>();
				dipValDimVals.add(dimVal);
				dipVal	=	meaVal;
			}
			else if(compareVal == 0){
				dipValDimVals.add(dimVal);
				dipVal	=	meaVal;
			}
		}
	}
	
	public Numeric getPeakVal() {
		return peakVal;
	}

	public Numeric getDipVal() {
		return dipVal;
	}
	
	/**
	 * Gives an empty array before any update, otherwise the values in the order they were first
	 * added.
	 */
	public String[] getPeakValDimVals() {
		if(peakValDimVals != null)
			return this.peakValDimVals.toArray(new String[this.peakValDimVals.size()]);
		else
			return new String[0];
	}
	
	public String[] getDipValDimVals() {
		if(dipValDimVals != null)
			return this.dipValDimVals.toArray(new String[this.dipValDimVals.size()]);
		else
			return new String[0];
	}
	
	public InsightColumn2 getPrimaryMeaCol(){
		return this.primaryMeaCol;
	}
	
	public InsightColumn2 getPrimaryDimCol(){
		return this.primaryDimCol;
	}

	public InsightColumn2 getSecondaryDimCol(){
		return this.secondaryDimCol;
	}
	
	public String getPrimaryDimVal(){
		return this.primaryDimVal;
	}
	
}
