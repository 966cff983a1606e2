/*
 * Checked exception that wraps cache failures or carries a message.
 */
package com.zoho.accounts.cache;

public class IAMCacheException extends Exception 
{
	private static final long serialVersionUID = -7197834030156443419L;
	public IAMCacheException(RuntimeException je) 
	{ 
		// The cast picks the Exception constructor; without it this call would invoke itself.
		this((Exception)je);
    }
	public IAMCacheException(Exception e) 
	{
        super(e);
    }
	
	public IAMCacheException(String message) 
	 {
		  super(message);
	 }
}
