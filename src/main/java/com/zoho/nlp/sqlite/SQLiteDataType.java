/*
 * Maps the integer type codes stored in Column to enum constants and back, using a bidirectional
 * map that is filled once when the enum loads.
 */
package com.zoho.nlp.sqlite;

import com.zoho.nlp.datastructure.BidirectionalMap;

public enum SQLiteDataType {
	VARCHAR_100(0),
	TEXT(1),
	TINY_INT_1(2),
	BIG_INT_20(3),
	DOUBLE(4),
	DATETIME(5);
	
	private int dataType;
	private static BidirectionalMap<Integer,SQLiteDataType> dataTypeEnumMap = new BidirectionalMap<Integer, SQLiteDataType>();
	
	/**
	 * Runs after the map field above has been initialised, because that field is declared before
	 * this block.
	 */
	static
	{
		for(SQLiteDataType temp:values())
		{
			dataTypeEnumMap.put(temp.dataType,temp);
		}
	}
	
	private SQLiteDataType(int dataType)
	{
		this.dataType = dataType;
	}
	
	/**
	 * Overloads the compiler-generated valueOf(String) with a lookup by code.
	 */
	public static SQLiteDataType valueOf(int dataType)
	{
		return dataTypeEnumMap.getVal(dataType);
	}
	
	public static Integer keyOf(SQLiteDataType dataType)
	{
		return dataTypeEnumMap.getKey(dataType);
	}
	
	public int getValue()
	{
		return this.dataType;
	}
}
