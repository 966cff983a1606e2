package com.zoho.sas.pool;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One row (tuple) of a Tarantool reply, read field by field. A field holds bytes or a value whose
 * string form is taken.
 */
public class TRow
{
	List fields = null;

	public TRow(List fields)
	{
		this.fields = fields;
	}

	public int getFieldsCount()
	{
		return fields.size();
	}

	public List getFieldsAsList()
	{
		return fields;
	}

	public byte[] getBytes(int index)
	{
		Object value = fields.get(index);
		if(value == null || value instanceof byte[])
		{
			// A null passes through as null, and a byte array is returned as is.
			return (byte[]) value;
		}
		// Any other value is encoded through its string form: the integer 42 becomes the UTF-8
		// bytes of "42".
		return value.toString().getBytes(StandardCharsets.UTF_8);
	}

	public String getString(int index)
	{
		Object value = fields.get(index);
		if(value instanceof byte[])
		{
			// Bytes are decoded as UTF-8, the same charset getBytes encodes with.
			return new String((byte[]) value, StandardCharsets.UTF_8);
		}
		return value == null ? null : value.toString();
	}
}
