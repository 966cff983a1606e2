/*
 * Holds search result rows as Result objects and answers row and column queries about them. Rows
 * come either from initialize, which adopts a ready list stored under the Result class name, or
 * one map at a time through addResult. Until either happens the list is null, so the row accessors
 * return null or zero.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SearchResults extends VO{
	
	ArrayList<Result>results=null;
	ArrayList<String>columnNames=null;
	
	public SearchResults(){
		
	}
	
	public SearchResults(Map<String, Object>map){
		initialize(map);
	}
	
	public void initialize(Map<String, Object> map){
 
		if(map.containsKey("com.adventnet.iam.Result")){
	 
			// The list is adopted by reference, so later addResult calls append to the caller's
			// own list.
			results= (ArrayList) map.get("com.adventnet.iam.Result");
		}
		super.initialize(map);
		
	}
	
	public Map<String,Object>getData(){
		HashMap<String,Object> map=new HashMap<>();
		map.put("RESULTS", results);
		return map;
	}
	
	public Iterator getRowsIterator(){
		if(results==null)
		{
			return null;
		}
		return results.iterator();
	}
	
	public ArrayList getRowsCollection(){
		if(results==null)
		{
			return null;
		}
		return results;
	}
	
	public ArrayList<String> getColumnNames(){
		if(results==null || results.isEmpty())
		{
			return null;
		}
		
		if(columnNames!=null)
		{
			return columnNames;
		}
		
		// Column names come from the first row only and are cached.
		Result result = results.get(0);
		columnNames= result.getColumnNames();
		
		return columnNames;
	}
	
	public int getRowCount(){
		if(results==null)
		{
			return 0;
		}
		
		return results.size();
	}
	
	public int getColumnCount(){
		if(results==null || results.isEmpty())
		{
			return 0;
		}
		
		// Counts the entries of the first row by treating it as a Map.
		return ((Map)results.get(0)).size();
	}
	
	public void addResult(Map map){
		if(results==null){
			results=new ArrayList<Result>();
		}
		results.add(new Result(map));
	}

}
