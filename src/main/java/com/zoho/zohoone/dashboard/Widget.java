/*
 * Builds the JSON description of a dashboard widget through chained setters and add methods, then
 * serializes it in toJSONObject. Filter, action and property containers stay null until their
 * first add, so keys for absent ones are left out by putOpt. toJSONObject pulls getWidgetType,
 * getData and hasMoreData, which subclasses can override; the base class reports CUSTOM with null
 * data.
 */
package com.zoho.zohoone.dashboard;

import com.adventnet.iam.IAMUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneURI;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Widget
{
	private boolean isSearchable;
	private String openURL;
	private String searchPlaceHolder;
	private JSONArray filterArr;
	private JSONArray actionArr;
	private JSONObject properties;
	private boolean hasMore;
	
	public Widget()
	{
		this(null, false, null);
	}
	
	public Widget(String openURL, boolean isSearchable, String searchPlaceHolder)
	{
		this.openURL = openURL;
		this.isSearchable = isSearchable;
		this.searchPlaceHolder = searchPlaceHolder;
	}
	
	public Widget addFilter(String filterName, String filterId, JSONObject params) throws ZohoOneException
	{
		return addFilter(filterName, filterId, false, params);
	}
	
	public Widget addFilter(String filterName, String filterId, boolean isDefault, JSONObject params) throws ZohoOneException
	{
		// Invalid input raises IllegalArgumentException, not the declared ZohoOneException, so
		// callers catching only the latter will not see it.
		if(!IAMUtil.isValid(filterName) || !IAMUtil.isValid(filterId))
		{
			throw new IllegalArgumentException("FilterName or FilterId is not valid");
		}
		
		if(this.filterArr == null)
		{
			this.filterArr = new JSONArray();
		}
		
		JSONObject json = new JSONObject();
		json.putOpt("filter_name", filterName);
		json.putOpt("filter_id", filterId);
		
		// The default flag is sent as passed by the caller
		json.putOpt("is_default", isDefault);
		
		// An empty params object is dropped, so the entry has no "filter_params" key rather than
		// an empty one.
		if(params != null && params.length() > 0)
		{
			json.putOpt("filter_params", params);
		}
		
		this.filterArr.put(json);
		return this;
	}
	
	public Widget setSearchable(boolean isSearchable)
	{
		this.isSearchable = isSearchable;
		return this;
	}
	
	public Widget setSearchPlaceHolder(String searchPlaceHolder)
	{
		this.searchPlaceHolder = searchPlaceHolder;
		return this;
	}
	
	public Widget setOpenURL(String openURL)
	{
		this.openURL = openURL;
		return this;
	}
	
	public Widget addAction(String actionName, String actionId, String actionURL, JSONObject params) throws ZohoOneException
	{
		if(!IAMUtil.isValid(actionName) || !IAMUtil.isValid(actionId))
		{
			throw new IllegalArgumentException("ActionName or ActionId is not valid");
		}
		
		if(this.actionArr == null)
		{
			this.actionArr = new JSONArray();
		}
		
		JSONObject json = new JSONObject();
		json.putOpt("action_name", actionName);
		json.putOpt("action_id", actionId);
		// actionURL is not validated; if it is null, putOpt leaves "action_url" out of the entry.
		json.putOpt("action_url", actionURL);
		
		if(params != null && params.length() > 0)
		{
			json.putOpt("action_params", params);
		}
		
		this.actionArr.put(json);
		return this;
	}
	
	public WidgetType getWidgetType()
	{
		return WidgetType.CUSTOM;
	}
	
	public Object getData() throws ZohoOneException
	{
		return null;
	}
	
	public Widget setHasMore(boolean hasMore)
	{
		this.hasMore = hasMore;
		return this;
	}
	
	/**
	 * The base version ignores the URI and echoes the flag set by setHasMore.
	 */
	public boolean hasMoreData(ZohoOneURI uri)
	{
		return this.hasMore;
	}
	
	public JSONObject toJSONObject(ZohoOneURI uri) throws ZohoOneException
	{
		WidgetType widgetType = getWidgetType();
		Object data = getData();
		// A non-custom widget with no valid data yields null; custom widgets skip this check and
		// are judged by their properties instead.
		if(!IAMUtil.isValid(data) && !widgetType.isCustom())
		{
			return null;
		}
		
		JSONObject propertiesJSON = getProperties();
		// A plain Widget with no addProperty call is CUSTOM with null properties, so it serializes
		// to null.
		if(!IAMUtil.isValid(propertiesJSON) && widgetType.isCustom())
		{
			return null;
		}
		
		JSONObject json = new JSONObject();
		// "is_searchable" is only written when true, and the placeholder only when the widget is
		// searchable.
		if(this.isSearchable)
		{
			json.putOpt("is_searchable", this.isSearchable);
		}
		
		if(IAMUtil.isValid(this.openURL))
		{
			json.putOpt("open_url", this.openURL);
		}
		
		if(this.isSearchable && IAMUtil.isValid(this.searchPlaceHolder))
		{
			json.putOpt("search_placeholder", this.searchPlaceHolder);
		}
		
		json.putOpt("filters", this.filterArr);
		json.putOpt("actions", this.actionArr);
		
		if(IAMUtil.isValid(propertiesJSON))
		{
			// Properties are copied after the fixed keys, so a property named "filters" or
			// "open_url" replaces them, while "widget_data" and "has_more", written later,
			// override same-named properties.
			Iterator<String> keys = propertiesJSON.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				json.putOpt(key, propertiesJSON.opt(key));
			}
		}
		
		json.putOpt("widget_data", data);
		
		// True when either the flag or the URI-based check says so.
		json.putOpt("has_more", this.hasMore || hasMoreData(uri));
		return json;
	}
	
	public Widget addProperty(String propertyName, Object propertyValue)
	{
		if(this.properties == null)
		{
			this.properties = new JSONObject();
		}
		// putOpt ignores a null name or value, and reusing a name replaces the earlier value.
		this.properties.putOpt(propertyName, propertyValue);
		return this;
	}
	
	public JSONObject getProperties()
	{
		return this.properties;
	}
	
	public enum WidgetType
	{
		TABLE_WIDGET, KPI_WIDGET, LINE_GRAPH, CUSTOM;
		
		/**
		 * Matching ignores case, so "kpi_widget" gives KPI_WIDGET; unknown or null names return
		 * null.
		 */
		public static WidgetType getInstanceByName(String widgetType)
		{
			for(WidgetType wt : values())
			{
				if(wt.name().equalsIgnoreCase(widgetType))
				{
					return wt;
				}
			}
			return null;
		}
		
		public boolean isTableWidget()
		{
			return this == TABLE_WIDGET;
		}
		
		public boolean isKPIWidget()
		{
			return this == KPI_WIDGET;
		}
		
		public boolean isLineGraph()
		{
			return this == LINE_GRAPH;
		}
		
		public boolean isCustom()
		{
			return this == CUSTOM;
		}
	}
}
