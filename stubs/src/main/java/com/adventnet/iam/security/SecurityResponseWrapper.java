/*
 * Stand-in for the security library's response wrapper (com.adventnet.iam.security.SecurityResponseWrapper):
 * keeps a copy of the written body for the access log, and whether an API call was authenticated
 * by cookie.
 */
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SecurityResponseWrapper extends HttpServletResponseWrapper
{
	private SecurityPrintWriter printWriter;
	private boolean apiAuthenticatedViaCookie;

	SecurityResponseWrapper(HttpServletResponse response)
	{
		super(response);
	}

	@Override
	public synchronized PrintWriter getWriter() throws IOException
	{
		if(printWriter == null)
		{
			printWriter = new SecurityPrintWriter(super.getWriter());
		}
		return printWriter;
	}

	/**
	 * The writer, if the body was written through it; else null.
	 */
	public SecurityPrintWriter getPrintWriter()
	{
		return printWriter;
	}

	public void setApiAuthenticatedViaCookie()
	{
		apiAuthenticatedViaCookie = true;
	}
}
