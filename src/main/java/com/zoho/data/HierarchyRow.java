package com.zoho.data;

import com.adventnet.persistence.Row;

/**
 * A row that knows the row of its parent resource, so that a row built for a nested resource can
 * be traced back to the row it was added under.
 */
public class HierarchyRow extends Row
{
	/**
	 * Null until setParentRow is called, so getParentRow may return null.
	 */
	private Row parentRow = null;

	public HierarchyRow(String tableName)
	{
		super(tableName);
	}

	public Row getParentRow()
	{
		return parentRow;
	}

	public void setParentRow(Row parentRow)
	{
		this.parentRow = parentRow;
	}
}
