/*
 * Extends the shared entity record with the token spans of a criteria's values and a flag for
 * whether data was selected. The value spans decide how many entities a criteria counts for.
 * Cloning gives a copy with a cloned metadata object, but it shares the tokens, span and
 * value-span array with the original.
 */
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.querydetails.QDEntityType;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;

import java.util.Arrays;
import java.util.LinkedHashSet;

import opennlp.tools.util.Span;

public class RAZEntityInfo extends EntityInfo {

	private Span[] criteriaValueSpanArr;
	private Boolean isDataSelected;

	public RAZEntityInfo(String[] tokens,Span span,
			Span[] criteriaValueSpanArr,MetaDataInfo metaDataInformation,
			QDEntityType qdEntityType, Boolean isSelected, Boolean isDataSelected) {
		
		super(tokens, span, metaDataInformation, qdEntityType, isSelected);
		
		this.criteriaValueSpanArr = criteriaValueSpanArr;
		this.isDataSelected = isDataSelected;
	}
	
	public void setCriteriaValueSpan(Span[] criteriaValueSpan){
		this.criteriaValueSpanArr = criteriaValueSpan;
	}
	
	public Span[] getCriteriaValueSpans(){
		return this.criteriaValueSpanArr;
	}
	
	public Boolean isDataSelected(){
		return this.isDataSelected;
	}
	
	/**
	 * Criteria entities count one entity per criteria value span
	 */
	@Override
	public int getNoOfEntities() {
		
		if(this.qdEntityType == RAZQDEntityType.CRITERIA) {
			// A criteria with three value spans counts as 3, and a null array counts as 1, but an
			// empty array counts as 0.
			return this.criteriaValueSpanArr != null ? this.criteriaValueSpanArr.length : 1;
		} else {
			return 1;
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		MetaDataInfo clonedMetaDataInfo = metaDataInformation.clone();
		// The unique id and the used-column data are set on the clone explicitly. The used columns
		// go into a new LinkedHashSet built from the original's array, so later additions on the
		// clone do not reach the original's set.
		clonedMetaDataInfo.setUniqueID(metaDataInformation.getUniqueID());
		
		clonedMetaDataInfo.setColumnDataUsed(new LinkedHashSet<String>(Arrays.asList(metaDataInformation.getColumnDataUsed())));
		
		// Tokens, span and value spans are passed by reference, so the clone shares those arrays
		// with this entity.
		return new RAZEntityInfo(this.tokens,this.span,this.criteriaValueSpanArr,clonedMetaDataInfo,this.qdEntityType,this.isSelected,this.isDataSelected);
	}

	@Override
	public String toString(){
		
		StringBuilder string = new StringBuilder();
		
		string.append(super.toString());
		
		string.append("Is DataSelected :").append(this.isDataSelected).append("\t");
		string.append("criteria span :").append(Arrays.toString(this.criteriaValueSpanArr)).append("\t");
		
		return string.toString();
	}
	
}
