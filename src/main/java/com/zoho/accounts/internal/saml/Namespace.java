/*
 * Holds a prefix and a second string, and getNodeName joins them as "prefix:second".
 */
package com.zoho.accounts.internal.saml;

public class Namespace {
	
	private String prefix;
	private String nameSpace;
	
	public Namespace(String pref, String nspace)
	{
		this.prefix=pref;
		this.nameSpace=nspace;
	}

	public String getNodeName() {
		return this.prefix+":"+this.nameSpace;
	}
}
