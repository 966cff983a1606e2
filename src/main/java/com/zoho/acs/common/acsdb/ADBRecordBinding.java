/*
 * Converts between string keys or objects and the byte arrays kept in a store. Keys become UTF-8
 * bytes, and values pass through the subclass's objectToDBEntry and dbEntryToObject over ADB data
 * streams backed by in-memory buffers, so a subclass must read fields in the order it wrote them.
 */
package com.zoho.acs.common.acsdb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class ADBRecordBinding 
{
	public byte[] getKey(String key) throws Exception
	{
		return key.getBytes("UTF-8");
	}
	public byte[] serialize(Object obj) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ADBDataOutputStream dos = new ADBDataOutputStream(bos);
		try
		{
			objectToDBEntry(obj, dos);
			dos.flush();
			return bos.toByteArray();
		}
		finally
		{
			dos.close();
		}
	}
	public Object deserialize(byte[] serialized) throws IOException
	{
		// Null input returns null, so a missing record reads as null instead of failing.
		if(serialized==null)
		{
			return null;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
		ADBDataInputStream dis = new ADBDataInputStream(bis);
		try
		{
			return dbEntryToObject(dis);
		}
		finally
		{
			dis.close();
		}
	}
	abstract public void objectToDBEntry(Object obj, ADBDataOutputStream dos) throws IOException;
	abstract public Object dbEntryToObject(ADBDataInputStream dis) throws IOException;
}
