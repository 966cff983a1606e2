/*
 * Callback contract with a single method that receives a parameter table.
 */
package com.zoho.pns.api;

import java.util.Hashtable;

public interface PnsCallbackListener
{
	public void handleNoDevice(Hashtable params);
}
