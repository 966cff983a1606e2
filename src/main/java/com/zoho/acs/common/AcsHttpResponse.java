/*
 * Pairs a status code with an optional payload, which stays null when only the code is given;
 * neither value can change after construction.
 */
package com.zoho.acs.common;

public class AcsHttpResponse 
{
	private int statuscode = 0;
	private Object data = null;
	
	public	AcsHttpResponse(int scode)
	{
		this.statuscode = scode;
	}
	
	public	AcsHttpResponse(int scode,Object data)
	{
		this.statuscode	= scode;
		this.data 		= data;
	}
	
	public int getStatusCode()
	{
		return statuscode;
	}
	
	public Object getData()
	{
		return data;
	}
	
	public String toString()
	{
		return "status:"+statuscode+" data:"+data;
	}
	
}
