/*
 * Wraps the list of rows from one Tarantool request and iterates it lazily, returning each inner
 * list as a TRow.
 */
package com.zoho.sas.pool;

import java.util.Iterator;
import java.util.List;

public class TResultSet
{
	List<List> resultSet = null;
	
	Iterator resultIterator = null;
	
	public TResultSet(List<List> response) 
	{
		resultSet = response;
	}
	
	public boolean hasNext() 
	{
		initIterator();
		return resultIterator.hasNext();
	}
	
	public TRow next() 
	{
		initIterator();
		return new TRow((List) resultIterator.next());
	}
	
	private void initIterator() 
	{
		// The iterator is created once and never reset, so after a full pass hasNext stays false;
		// getResultsAsList still returns every row.
		if(resultIterator == null)
		{
			resultIterator = resultSet.iterator();
		}
	}
	
	public List<List> getResultsAsList()
	{
		return resultSet;
	}
}
