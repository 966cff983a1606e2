/*
 * Recognises a fixed set of abbreviations by enum constant name and builds a reply that spells one
 * out.
 */
package com.zoho.nlp.raz.conversation.chitchat;

public enum Abbreviation {
	ZIA("Zoho intelligent Assistant"),
	RAZ("Reporting Assistant of Zoho"),
	ZOHO("Zoho");
	private String fullForm;
	
	private Abbreviation(String fullform){
		this.fullForm = fullform;
	}
	public String getFullForm() {
		return fullForm;
	}
	/**
	 * Compares with the exact constant name and is case-sensitive, so "RAZ" matches but "raz" does
	 * not.
	 */
	public static boolean contains(String token) {
	    for (Abbreviation abbreviation : Abbreviation.values()) {
	        if (abbreviation.toString().equals(token)) 
	            return true;
		}
		return false;
	}
	/**
	 * Returns a reply for the first token that names a constant in any case. For example,
	 * ["what","is","raz"] gives "raz stands for " followed by that constant's full form. If tokens
	 * is null or nothing matches, it returns an empty string.
	 */
	public static String getFullForm(String[] tokens) {
		String response = "";
		if(tokens !=null) {
			int tot = tokens.length;
			for(int i=0;i<tot;i++) {
				try{
					String fullForm = valueOf(tokens[i].toUpperCase()).getFullForm();
					response = tokens[i]+" stands for "+fullForm;
					break;
				}catch(Exception e) {
					continue; 
				}
			}
		}
		return response;
	}
}
