/*
 * Holds a named poll whose options map each option key to its label; adding an existing key
 * replaces its label.
 */
package com.zoho.acs.api;

import java.util.Hashtable;

public class Poll
{
	private String name;
	private Hashtable options = new Hashtable();
	
	public Poll(String name)
	{
		this.name = name;
	}
	
	public void addOption(String option, String label)
	{
		options.put(option, label);
	}
	
	public String getName()
	{
		return name;
	}
	
	public Hashtable getOptions()
	{
		return options;
	}
}
