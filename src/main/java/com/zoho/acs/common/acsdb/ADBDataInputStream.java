/*
 * Reads back a string written as an int piece count followed by that many modified-UTF-8 pieces,
 * which is the format writeLargeUTF produces.
 */
package com.zoho.acs.common.acsdb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ADBDataInputStream extends DataInputStream
{
	public ADBDataInputStream(InputStream in)
	{
		super(in);
	}
	
	public final String readLargeUTF() throws IOException
	{
		int pieces = readInt();
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<pieces; i++)
		{
			sb.append(readUTF());
		}
		return sb.toString();
	}
}
