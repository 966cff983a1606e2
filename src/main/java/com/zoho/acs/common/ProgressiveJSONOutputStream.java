/*
 * Writes named data as length-prefixed chunks. Each chunk is a JSON object with chunk and data
 * keys plus a trailing comma, preceded by "\r\n", its byte length in hex and "\r\n". close writes
 * a zero-size chunk; ProgressiveJSONInputStream.pipe reads this format back.
 */
package com.zoho.acs.common;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.logging.Logger;

public class ProgressiveJSONOutputStream
{
	private static Logger logger = Logger.getLogger(ProgressiveJSONOutputStream.class.getName());
	private OutputStream os;
	private long size = 0;
	public ProgressiveJSONOutputStream(OutputStream os)
	{
		this.os = os;
	}
	
	/**
	 * Returns the payload byte count; a 26-byte payload gets the header "\r\n1a\r\n". Null data
	 * writes nothing and returns 0.
	 */
	public int writeChunk(String name,Object data) throws java.io.IOException
	{
		try
		{
			if(data == null)
				return 0;
			Hashtable chunkWraper = new Hashtable();
			chunkWraper.put("chunk",name);
			chunkWraper.put("data",data);
			byte[] chunk = (JSONDataWraper.getString(chunkWraper)+",").getBytes("UTF-8");
			byte[] chunklen = ("\r\n"+Integer.toHexString(chunk.length)+"\r\n").getBytes("UTF-8");
			// Counts payload bytes only, not headers.
			size += chunk.length;
			os.write(chunklen);
			os.write(chunk);
			os.flush();
			return chunk.length;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new java.io.IOException("Unable to write to PJOS Stream");
		}
	}
	public long getSize()
	{
		return size;
	}
	/**
	 * Writes the terminator but leaves the underlying stream open.
	 */
	public void close()
	{
		try
		{
			byte[] chunkclose = ("\r\n0\r\n").getBytes("UTF-8");
			os.write(chunkclose);
			os.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
