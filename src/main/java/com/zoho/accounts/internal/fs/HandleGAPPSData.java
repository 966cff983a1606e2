/*
 * Handles this provider exactly as HandleGoogleData does, adding nothing.
 */
package com.zoho.accounts.internal.fs;

public class HandleGAPPSData extends HandleGoogleData 
{
}
