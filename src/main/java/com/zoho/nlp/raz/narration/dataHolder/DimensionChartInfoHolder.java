/*
 * Extends a Dimension built from the one passed in and adds the sort type applied to it, so chart
 * code can carry the sort along with the column. Two holders are equal only when the parent's
 * equality holds and their sort types match, while the hash uses the sort type alone.
 */
package com.zoho.nlp.raz.narration.dataHolder;

import com.zoho.nlp.raz.dataholder.Dimension;
import com.zoho.nlp.raz.dataholder.SortType;

import java.util.Objects;

public class DimensionChartInfoHolder extends Dimension implements ColumnChartInfoHolder {
	
	/**
	 * The one-argument constructor sets this to SortType.NO_SORT.
	 */
	private SortType sortTypeApplied;
	
	//Used for chart engine to improve the column narration
	
	public DimensionChartInfoHolder(Dimension dimension) {
		super(dimension);
		this.sortTypeApplied = SortType.NO_SORT;
	}
	
	public DimensionChartInfoHolder(Dimension dimension, SortType sortTypeApplied) {
		super(dimension);
		this.sortTypeApplied = sortTypeApplied;
	}
	
	public SortType getSortTypeApplied() {
		return sortTypeApplied;
	}
	
	public void setSortTypeApplied(SortType sortTypeApplied) {
		this.sortTypeApplied = sortTypeApplied;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof DimensionChartInfoHolder) {
			DimensionChartInfoHolder dimensionChartInfo = (DimensionChartInfoHolder) obj;
			return (super.equals(dimensionChartInfo) && (sortTypeApplied.equals(dimensionChartInfo.sortTypeApplied)));
		}
		return false;
	}

	/**
	 * Hashes only the sort type, which stays consistent with equals because equal holders share
	 * it: 83 * 7 = 581, plus the sort type's hash.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 83 * hash + Objects.hashCode(this.sortTypeApplied);
		return hash;
	}
        
    @Override
    public String toString() {
        String newLine = System.getProperty("line.separator");
        StringBuilder stringBuilder = new StringBuilder();
        
        stringBuilder.append(super.toString());
        stringBuilder.append("sortTypeApplied: ");
        stringBuilder.append(sortTypeApplied);
        stringBuilder.append(newLine);
        
        return stringBuilder.toString();
    }
}
