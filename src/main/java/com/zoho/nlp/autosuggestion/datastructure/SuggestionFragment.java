/*
 * Pairs a fixed token type and value with a replaceable array of column metadata. equals requires
 * the same type, the same value and column IDHolders equal position by position. hashCode uses
 * only the type and value, so objects that are equal always hash equally.
 */
package com.zoho.nlp.autosuggestion.datastructure;

import com.zoho.nlp.MetaDataInfo;

import java.util.Objects;

public class SuggestionFragment {
	
	private final String tokenType;
	private final String tokenValue;
	private MetaDataInfo[] columnDetails;

	public SuggestionFragment(String tokenType,String tokenValue) {
		this.tokenType=tokenType;
		this.tokenValue=tokenValue;
		// Starts empty so the length comparison in equals works when setColumnsInfo was never
		// called.
		this.columnDetails = new MetaDataInfo[0];
	}

	public String getTokenType() {
		return tokenType;
	}
	
	public String getTokenValue(){
		return tokenValue;
	}
	
	public void setColumnsInfo(MetaDataInfo[] columnDetails){
		this.columnDetails=columnDetails;
	}
	
	public MetaDataInfo[] getColumnsInfo(){
		return columnDetails;
	}
	
	@Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + Objects.hashCode(this.tokenType);
        hash = 53 * hash + Objects.hashCode(this.tokenValue);        
        return hash;
    }
	
	@Override
	public boolean equals(Object object){
		SuggestionFragment suggestionFragment = (SuggestionFragment)object;
		Boolean areLocationsEqual = true;		
		// Only the IDHolder of each MetaDataInfo is compared, in array order, so the same columns
		// in a different order are not equal.
		if(this.columnDetails.length == suggestionFragment.getColumnsInfo().length){
			for(int i = 0 ; i < this.columnDetails.length ; i++){
				if(! this.columnDetails[i].getIDHolder().equals(suggestionFragment.getColumnsInfo()[i].getIDHolder())){
					areLocationsEqual = false;
					break;				
				}
			}
		}else{
			areLocationsEqual = false;
		}
		return this.tokenType.equals(suggestionFragment.tokenType) && this.tokenValue.equals(suggestionFragment.tokenValue) && areLocationsEqual;	
	}
		
}
