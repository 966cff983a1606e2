package com.zoho.pns.api;

/**
 * Callback set on a PNSFuture, invoked after its WCP response arrives.
 */
public interface PnsFutureListener 
{
	/**
	 * will be called when future object is ready.
	 */ 
	public void operationComplete(PNSFuture future);	
}
