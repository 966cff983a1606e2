/*
 * Reshapes dashboard JSON responses by editing the passed objects in place, and returns them or
 * arrays built from them. Recent dashboard ids are pulled from a status-wrapped response, and
 * single dashboards get their view list moved into "reportlist". Shared dashboards are flagged and
 * enriched with the sharer's user details from IAMProxy. Drill-down filter strings are built from
 * chart column data. The own and shared lists are merged, and `reorderDashboards` puts recent ids
 * first in the given order, then the rest by newest "modifiedTime".
 */
package com.zoho.zohodashboards;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseOptimizer implements RequestConstants{

	private static final Logger LOGGER = Logger.getLogger(ResponseOptimizer.class.getName());

	/**
	 * Returns the "dashboardId" longs in list order only when "status" is "success" and
	 * "data.dashboardList" exists; any other response gives an empty array. An entry without
	 * "dashboardId" makes getLong throw.
	 */
	public JSONArray getRecentlyAccesed(JSONObject recentObj) throws JSONException {
		LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer.getRecentlyAccesed] Eentered");
		JSONArray dashboards = new JSONArray();
		if(recentObj.has("status") && recentObj.getString("status").equals("success") && recentObj.has("data") && recentObj.getJSONObject("data").has("dashboardList")){
			JSONArray dashboardObj = recentObj.getJSONObject("data").getJSONArray("dashboardList");
			int n = dashboardObj.length();
			for(int i=0;i<n;i++){
				Long id = dashboardObj.getJSONObject(i).getLong("dashboardId");
				dashboards.put(id);
			}
		}
		return dashboards;
	}
	
	/**
	 * Edits and returns the same object. When "createdBy" is "Me" it is marked not shared; any
	 * other creator goes through `parseShareddashboard`. The views then move from
	 * "involvedViewsInfo" to "reportlist", and the old key is dropped.
	 */
	public JSONObject parseSingledashboard(JSONObject dashboard,String version) throws Exception{
		LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer.parseSingledashboard] Eentered");
		
		if(dashboard.has("createdBy")){
			if(dashboard.getString("createdBy").equals("Me")){
				dashboard.put("isShared", false);
			}else{
				parseShareddashboard(dashboard);
			}
		}
		
		// A missing "tabbedDashboard" key counts as not tabbed, so "involvedViewsInfo" must then
		// be an object with "viewList".
		if(dashboard.has("tabbedDashboard") && dashboard.getBoolean("tabbedDashboard")){
			JSONArray reportlistObject=dashboard.getJSONArray("involvedViewsInfo");
	        // `version` must be non-null. Versions 1.0.5 and 1.0.6 get the whole per-tab array
	        // unchanged.
	        if (version.equals("1.0.5") || version.equals("1.0.6")) {
	        	LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer.parseSingledashboard] tabbed VERSION_VALUE_1_0_5");
	            dashboard.put("reportlist", reportlistObject);
	        } else {
	        	LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer.parseSingledashboard] tabbed else");
		            JSONArray layoutjson = dashboard.getJSONArray("layoutJson");
		            JSONArray reportarray = new  JSONArray();
		            JSONObject layoutjsonObject = new JSONObject();
		            // The first layout and view list are taken only when there is at least one
		            // entry; an empty array leaves an empty object and an empty list.
		            if(layoutjson.length()>0){
		                layoutjsonObject = layoutjson.getJSONObject(0);
		            }
		            if(reportlistObject.length()>0){
		                reportarray = reportlistObject.getJSONObject(0).getJSONArray("viewList");
		            }
		            dashboard.put("reportlist", reportarray);
		            // For other versions "layoutJson" changes type from an array to its first
		            // object, and only the first tab's views are kept.
		            dashboard.put("layoutJson",layoutjsonObject);
		        }
	    }else{
	    	JSONArray reportlistObject=dashboard.getJSONObject("involvedViewsInfo").getJSONArray("viewList");
	        dashboard.put("reportlist", reportlistObject);
	    	
	    }
		// Removed only after its contents are copied to "reportlist".
		dashboard.remove("involvedViewsInfo");
		return dashboard;
	}
	
	/**
	 * "sharedBy" must exist; an empty value falls back to "createdBy". For example, sharedBy ""
	 * and createdBy "userA" gives zdSharedBy "userA".
	 */
	public void parseShareddashboard(JSONObject dashboard) throws JSONException{
		LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer.parseShareddashboard] Eentered");
		JSONArray sharedusers = new JSONArray();
		dashboard.put("isShared", true);
		String sharedBy = dashboard.getString("sharedBy");
		if(sharedBy.equals("")){
			LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer.parseShareddashboard] shared");
			sharedBy=dashboard.getString("createdBy");
		}
		// Set before the lookup, so it stays even when the user lookup fails.
		dashboard.put("zdSharedBy", sharedBy);
		try{
			User sharedUser = IAMProxy.getInstance().getUserAPI().getUser(sharedBy);
			String zuids = sharedUser.getZuid();
			Long zuid = Long.parseLong(zuids);
			dashboard.put("zuid", zuid);
			dashboard.put("isUserPhotoExist", true);
			dashboard.put("firstName",sharedUser.getFirstName());
			dashboard.put("lastName",sharedUser.getLastName());
			dashboard.put("displayName",sharedUser.getDisplayName());
		}
		catch(IAMException e){
			LOGGER.log(Level.WARNING,"[DEBUG-ResponseOptimizer] parseShareddashboard catch Detail",e);
		}
	}

	/**
	 * Builds a prefix followed by "columnIndex value," pairs. With isMultiY true, yindex {2} and
	 * columns [{columnindex 2, SUM, "10"}, {columnindex 1, ACTUAL, "East"}], the prefix starts "SG
	 * ", SUM adds "0,", and the result is "SG 0,1 East,".
	 */
	public String columnsToDrill(JSONArray column,int[] yindex,boolean isMultiY) throws JSONException{
		LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer.columnTOdrill] Eentered");
		JSONArray data = column;
		String prefix ="";
		String criteria="";
		int dataLen = data.length();
		LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer] columnTOdrill data length ");
		// The prefix is empty for no columns, "SG " for several columns in multi-Y mode, and "GC "
		// otherwise.
		if(dataLen==0){
			LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer] columnTOdrilldata length 0");
			prefix = "";
		}else if(isMultiY && dataLen > 1){
			LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer] columnTOdrill with SG");
		  	prefix = "SG ";
		}else{
		  	LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer] columnTOdrill with GC");
		  	prefix = "GC ";
		}
        for(int i=0;i<dataLen;i++){
		    JSONObject curData = data.getJSONObject(i);
		    LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer] columnTOdrill");
		   // Columns without "operation" add nothing to the result.
		   if(curData.has("operation")){
			   // Holds the position of this column in yindex, or -1 when it is not a Y column.
			   int y_at=-1;
			   int indId = curData.getInt("columnindex");
			   for(int j=0;j<yindex.length;j++){
				  if(indId == yindex[j]){
					  y_at =j;
					  break;
				  }
				}
				String datatype = curData.getString("datatype");
				String actDataType = curData.getString("operation");

	            String val= curData.getString("value");
	            // Aggregated columns only add their series index; other columns add a filter criterion
	            if(getDrillType(actDataType)){
	                if(isMultiY &&  y_at!=-1){
	                	LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer] columnTOdrill with comma");
	                    prefix = prefix+y_at+",";
	                }
	                continue;
	            }else{
	                // In single-Y mode, a continuous value naming a range ("to", "below", "above")
	                // adds no criterion.
	                if(actDataType.equals("CONTINUOUS") && !isMultiY){
	                   if(val.indexOf("to")>=0 || val.indexOf("below")>=0 || val.indexOf("above")>=0){
		                   continue;
	                    }
	                }else if(y_at!=-1 && column.length()>1){
	                	LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer] columnTOdrill with second GC");
	                    // Resetting the prefix drops any series positions appended earlier.
	                    prefix = "GC "; 
	                }
	                String filCrit = val;
	                criteria += indId +" "+filCrit;
	                criteria += ",";
	            }
			}
		}
        criteria= prefix + criteria;
        return criteria;
	}

	/**
	 * Returns true for a null operation, a listed aggregate, or any name ending in "DC". For
	 * example, "XDC" is true and "D" is false.
	 */
	public boolean getDrillType(String actDataType) {
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler.getDrillType]");
		String[] operations = {"SUM", "MAX", "DC", "STD", "MIN", "AVG", "COUNT", "STATS_MODE", "MEDIAN", "AGG_FORMULA", "PERCENTILE"};
		if(actDataType != null && !Arrays.asList(operations).contains(actDataType)) {
			if(actDataType.length() < 2 || !actDataType.substring(actDataType.length()-2, actDataType.length()).equals("DC")) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getDrillType==================false");
				return false;
			}
		}
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getDrillType==================true");
		return true;
	}
	
	/**
	 * Both "myDashboards" and "sharedDashboards" must exist. The returned array is the
	 * "myDashboards" array itself, with the shared entries appended after the own ones.
	 */
	public JSONArray optimiseGetAllDashboards(JSONObject dashboards) throws JSONException{
		JSONArray myDashboardList;
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler.optimiseGetAllDashboards]");
			myDashboardList= parseMydashboards(dashboards.getJSONObject("data").getJSONArray("myDashboards"));
			JSONArray sharedDashboardList= parseShareddashboards(dashboards.getJSONObject("data").getJSONArray("sharedDashboards"));
			for(int i=0;i<sharedDashboardList.length();i++){
				myDashboardList.put(sharedDashboardList.getJSONObject(i));
			}
		return myDashboardList;
	}
	/**
	 * Marks every entry as not shared and returns the input array, edited in place.
	 */
	public JSONArray parseMydashboards(JSONArray mydashboards) throws JSONException{
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler.parseMydashboards]");
		JSONArray dashboards = new JSONArray();
		for(int i=0; i<mydashboards.length(); i++){
			JSONObject dashboard=mydashboards.getJSONObject(i);
			dashboard.put("isShared", false);
		}
		return mydashboards;
	}
	/**
	 * Unlike `parseSingledashboard`, this decides sharing from the resolved sharer, so a sharer of
	 * "Me" is marked not shared. Each entry is edited in place within the returned input array.
	 */
	public JSONArray parseShareddashboards(JSONArray mydashboards) throws JSONException{
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler.parseShareddashboards]");
		JSONArray dashboards = new JSONArray();
		for(int i=0 ; i<mydashboards.length() ; i++){
			JSONObject dashboard=mydashboards.getJSONObject(i);
			String sharedBy  = dashboard.getString("sharedBy");
			if(sharedBy.equals("")){
				sharedBy=dashboard.getString("createdBy");
			}
			if(sharedBy.equals("Me")){
				mydashboards.getJSONObject(i).put("isShared", false);
				}else{
					mydashboards.getJSONObject(i).put("isShared", true);
					mydashboards.getJSONObject(i).put("zdSharedBy", sharedBy);
					try{
						User eachUser= IAMProxy.getInstance().getUserAPI().getUser(sharedBy);
						String zuids = eachUser.getZuid();
						Long zuid = Long.parseLong(zuids);
						mydashboards.getJSONObject(i).put("zuid", zuid);
						mydashboards.getJSONObject(i).put("isUserPhotoExist", true);
						mydashboards.getJSONObject(i).put("firstName",eachUser.getFirstName());
						mydashboards.getJSONObject(i).put("lastName",eachUser.getLastName());
						mydashboards.getJSONObject(i).put("displayName",eachUser.getDisplayName());
					}
					catch(IAMException e){
						LOGGER.log(Level.WARNING,"[DEBUG-ResponseOptimizer] parseShareddashboard Detail",e);
						// A failed user lookup leaves out the user fields for this dashboard only;
						// the loop goes on with the rest.
					}
				}
		}
	 return mydashboards;	
	}
	
	/**
	 * Each recent id moves its first matching dashboard from `data` into the result, in recent
	 * order; ids with no match are skipped. With recent [7,3] and data ids 3,5,7 modified
	 * 10,30,20, the result is 7,3,5. This empties matched entries out of the caller's `data`.
	 */
	public JSONArray reorderDashboards(JSONArray data , JSONArray recentDashboards){
		LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer.reorderDashboardsFORALL] Eentered");
		JSONArray recentItem = new JSONArray();
		JSONArray sortatedData = new JSONArray();
		for(int i=0 ;i<recentDashboards.length() ; i++){
			boolean found=false;
			for(int j=0; j<data.length(); j++){
			if(data.getJSONObject(j).getLong("dashboardId")==(recentDashboards.getLong(i))){
					recentItem.put(data.getJSONObject(j));
					// Removing while iterating is fine here because the loop breaks right after,
					// before the shifted indices are read.
					data.remove(j);
					break;
				}
			}
		}
		sortatedData=sortDashboardTOJson(data);
		for(int i=0;i<sortatedData.length();i++){
			recentItem.put(sortatedData.getJSONObject(i));
		}
		return recentItem;
	}
	
	/**
	 * Returns a new array sorted by "modifiedTime", newest first, and leaves the input order
	 * unchanged.
	 */
	public JSONArray sortDashboardTOJson(JSONArray dashboardList) throws JSONException {
		LOGGER.log(Level.INFO,"[DEBUG-ResponseOptimizer.sortDashboardTOJson] Eentered");
		JSONArray sortedJsonArray = new JSONArray();
		
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		
		for (int i= 0; i < dashboardList.length();i++) {
			jsonValues.add(dashboardList.getJSONObject(i));
		    
		}
		Collections.sort( jsonValues, new Comparator<JSONObject>() {
		
			//First element will be the last modified
			private static final String KEY_NAME = "modifiedTime";

			@Override
			public int compare(JSONObject a, JSONObject b) {
				Long valA = 0L;
			    Long valB = 0L;

			    // Read failures are swallowed, and any value not yet read stays zero.
			    try {
			        valA = a.getLong(KEY_NAME);
			        valB = b.getLong(KEY_NAME);
			    } 
			    catch (JSONException e) {
			    }

			    // Negating the comparison gives descending order. Since Collections.sort is
			    // stable, ties keep their input order; times 10,30,20 become 30,20,10.
			    return -valA.compareTo(valB);
			}
		});

		// `dashboardList.length()` equals the list size, since every element was copied into the
		// list.
		for (int i = 0; i < dashboardList.length(); i++) {
		    sortedJsonArray.put(jsonValues.get(i));
		}
		return sortedJsonArray;
	}
}
