/*
 * Plain holder of three package-visible ints, previous, current and next change, all set by the
 * constructor.
 */
package com.zoho.nlp.engine;

public class DoubleQuotesChangeInfo 
{
	int previousChange;

	int currentChange;
	
	int nextChange;

    public DoubleQuotesChangeInfo(int previousChange,int currentChange,int nextChange)
    {
        this.previousChange = previousChange;
        this.currentChange = currentChange;
        this.nextChange = nextChange;
    }
}
