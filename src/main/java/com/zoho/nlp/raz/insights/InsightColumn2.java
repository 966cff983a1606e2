/*
 * Wraps a MetaDataInfo with an aggregate function; the name, id and type getters all read through
 * to that metadata, so it must be non-null before any of them is called.
 */
package com.zoho.nlp.raz.insights;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.function.Function;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

public class InsightColumn2
{

	/**
	 * Protected so subclasses such as the filter column can reach it when cloning.
	 */
	protected MetaDataInfo metaDataInfo;

	protected  Function function;

	public InsightColumn2( MetaDataInfo metaDataInfo, Function function)
	{
		this.metaDataInfo = metaDataInfo;
		this.function = function;
	}

	public String getColumnName()
	{
		return metaDataInfo.getColumnName();
	}

	public String getTableName()
	{
		return metaDataInfo.getTableName();
	}

	public Long getColumnID()
	{
		return metaDataInfo.getColumnID();
	}

	public Long getTableID()
	{
		return metaDataInfo.getTableID();
	}

	public Long getClusterID()
	{
		return metaDataInfo.getClusterID();
	}

	public Function getFunction()
	{
		return function;
	}

	public ColumnType getColumnType()
	{
		return metaDataInfo.getColumnType();
	}

	public MetaDataInfo getMetaDataInfo()
	{
		return metaDataInfo;
	}
}
