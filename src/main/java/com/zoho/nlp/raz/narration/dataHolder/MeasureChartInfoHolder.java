/*
 * Extends a Measure built from the one passed in and records the sort type applied to it for chart
 * narration. Two holders are equal only when the parent's equality holds and their sort types
 * match. The hash uses just the sort type.
 */
package com.zoho.nlp.raz.narration.dataHolder;

import com.zoho.nlp.raz.dataholder.Measure;
import com.zoho.nlp.raz.dataholder.SortType;

import java.util.Objects;

public class MeasureChartInfoHolder extends Measure implements ColumnChartInfoHolder {
	
	/**
	 * The one-argument constructor sets this to SortType.NO_SORT.
	 */
	private SortType sortTypeApplied;
	
	//Used for chart engine to improve the column narration
	
	public MeasureChartInfoHolder(Measure measure) {
		super(measure);
		this.sortTypeApplied = SortType.NO_SORT;
	}
	
	public MeasureChartInfoHolder(Measure measure, SortType sortTypeApplied) {
		super(measure);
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
		if(obj instanceof MeasureChartInfoHolder) {
			MeasureChartInfoHolder measureChartInfo = (MeasureChartInfoHolder) obj;
			return (super.equals(measureChartInfo) && (sortTypeApplied.equals(measureChartInfo.sortTypeApplied)));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 83 * hash + Objects.hashCode(this.sortTypeApplied);
		return hash;
	}
	
	/**
	 * Appends the sort type on its own line after the parent's text, ended by the platform line
	 * separator.
	 */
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
