package com.zoho.nlp.raz.autosuggestion.phrasepredictor;

/**
 * ASApproach - Enum of all approaches
 */
public enum ASApproach {
	
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	CREAMY_APPROACH,
	
	NONCREAMY_APPROACH,
	
	BACKUP_APPROACH,
}
