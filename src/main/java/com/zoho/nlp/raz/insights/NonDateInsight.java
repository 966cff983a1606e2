/*
 * Collects a measure value per dimension key, and tracks the highest and lowest values with every
 * key that reaches them, filling the peakVal and dipVal fields inherited from Insight. Call
 * udpatePeakDipVal at least once before getPeakValKeys or getDipValKeys, because their key sets
 * are only created on the first update.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.genericnumber.Numeric;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class NonDateInsight extends Insight {
    
    private Set<String> peakValKeys;
    private Set<String> dipValKeys;
	private Map<String, Numeric> keyVSVal = new HashMap<>();

	@Override
	public void updateKeyVal(String dimVal, Numeric meaVal) {
	    keyVSVal.put(dimVal, meaVal);
	}
	
	@Override
    public void udpatePeakDipVal(String dimKey, Numeric measureValue) {
        updatePeakVal(dimKey, measureValue);
        updateDipVal(dimKey, measureValue);
    }
	
	
	/**
	 * A value equal to the peak adds its key, and a larger value resets the set to just this key.
	 * Example: (A,5), (B,7), (C,7) gives peak 7 with keys B and C. LinkedHashSet keeps insertion
	 * order and drops repeated keys.
	 */
	public void updatePeakVal(String dimKey, Numeric meaVal) {
        if (this.peakVal == null) {
            peakValKeys = new LinkedHashSet<>();
            peakValKeys.add(dimKey);
            this.peakVal = meaVal;
        } else {
            int compVal = meaVal.compareTo(this.peakVal);
            if (compVal == 0) {
                peakValKeys.add(dimKey);
            } else if (compVal > 0) {
                peakValKeys = new LinkedHashSet<>();
                peakValKeys.add(dimKey);
                this.peakVal = meaVal;
            }
        }
    }
	
	/**
	 * Mirrors updatePeakVal with the comparison reversed: a smaller value resets the set, and an
	 * equal value adds its key.
	 */
	public void updateDipVal(String dimVal, Numeric meaVal) {

		if (this.dipVal == null) {
			dipValKeys = new LinkedHashSet<>();
			dipValKeys.add(dimVal);
			this.dipVal = meaVal;
		} else {
			int compVal = meaVal.compareTo(this.dipVal);
			if (compVal == 0) {
			    dipValKeys.add(dimVal);
			} else if (compVal < 0) {
			    dipValKeys = new LinkedHashSet<>();
			    dipValKeys.add(dimVal);
				this.dipVal = meaVal;
			}
		}
    }
	
	
	/**
	 * Lists only keys recorded through updateKeyVal. Their order follows HashMap iteration, so it
	 * is not insertion order.
	 */
	public String[] getDimKeys () {
	    Set<String> dimKeys = keyVSVal.keySet();
	    return dimKeys.toArray(new String[dimKeys.size()]);
	}
	
	public String[] getPeakValKeys () {
        return peakValKeys.toArray(new String[peakValKeys.size()]);
    }
	
	public String[] getDipValKeys() {
	    return dipValKeys.toArray(new String[dipValKeys.size()]);
	}
}
