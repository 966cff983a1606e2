/*
 * Stand-in for the security library's response writer (com.adventnet.iam.security.SecurityPrintWriter):
 * writes through to the response and keeps a copy of what was written.
 */
package com.adventnet.iam.security;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class SecurityPrintWriter extends PrintWriter
{
	private final StringWriter copy = new StringWriter();

	SecurityPrintWriter(Writer out)
	{
		super(out);
	}

	@Override
	public void write(int c)
	{
		super.write(c);
		copy.write(c);
	}

	@Override
	public void write(char[] buf, int off, int len)
	{
		super.write(buf, off, len);
		copy.write(buf, off, len);
	}

	@Override
	public void write(String s, int off, int len)
	{
		super.write(s, off, len);
		copy.write(s, off, len);
	}

	/**
	 * What was written to the response so far.
	 */
	public String getResponse()
	{
		return copy.toString();
	}
}
