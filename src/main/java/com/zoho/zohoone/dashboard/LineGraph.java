/*
 * Builds a chart payload from axis names and formats plus one or more series. Each series is a
 * LineGraphProperties (legend, graph type, extra keys) mapped to its list of GraphPoint. addGraph
 * fills that map, and getData walks it to build the output. Each series becomes its own JSON
 * object carrying a graph_data array of point objects, and all of them are gathered under
 * graph_arr. Until addGraph has succeeded at least once, getData returns null.
 */
package com.zoho.zohoone.dashboard;

import com.adventnet.iam.IAMUtil;
import com.zoho.zohoone.ZohoOneException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineGraph extends Widget
{
	private String xAxisName;
	private String yAxisName;
	private String xAxisFormat;
	private String yAxisFormat;
	/**
	 * Keys compare by identity, since LineGraphProperties has no equals or hashCode. Two series
	 * with the same legend therefore stay separate, while adding the same instance again replaces
	 * its points. Being a HashMap, series order in graph_arr need not follow insertion order.
	 */
	private Map<LineGraphProperties,List<GraphPoint>> lineGraphPropsVsGraphPointsMap = null;
	
	public enum AxisFormat
	{
		DATE, STRING
	}
	
	public enum LineGraphType
	{
		LINE, BAR
	}
	
	/**
	 * One x/y pair kept as strings, with an optional drill-down URL and extra keys merged into its
	 * JSON.
	 */
	public static class GraphPoint
	{
		private String xAxisValue;
		private String yAxisValue;
		private String drillDownURL;
		private JSONObject propertiesMap;
		
		public GraphPoint(String xAxisValue, String yAxisValue)
		{
			this.xAxisValue = xAxisValue;
			this.yAxisValue = yAxisValue;
		}
		
		public GraphPoint setDrillDownURL(String url)
		{
			this.drillDownURL = url;
			return this;
		}
		
		public GraphPoint addProperty(String name, Object value)
		{
			if(propertiesMap == null)
			{
				propertiesMap = new JSONObject();
			}
			// Uses put rather than putOpt, so a null value is not skipped the way the other
			// builders skip it.
			propertiesMap.put(name, value);
			return this;
		}
		
		public JSONObject getProperties()
		{
			return propertiesMap;
		}

		public String getXAxisValue()
		{
			return xAxisValue;
		}

		public String getYAxisValue()
		{
			return yAxisValue;
		}
	
		public String getDrillDownURL()
		{
			return drillDownURL;
		}
		
		public JSONObject toJSONObject()
		{
			JSONObject json = new JSONObject();
			json.putOpt("x_axis", getXAxisValue());
			json.putOpt("y_axis", getYAxisValue());
			String url = getDrillDownURL();
			if(IAMUtil.isValid(url))
			{
				json.putOpt("drill_down_url", url);
			}
			JSONObject properties = getProperties();
			if(properties != null && properties.length() > 0)
			{
				// Merged after x_axis and y_axis, so a property with one of those names overrides
				// the point's own value.
				for(String key : properties.keySet())
				{
					json.putOpt(key, properties.opt(key));
				}
			}
			return json;
		}
	}
	
	public static class LineGraphProperties
	{
		private String legendName;
		private String lineGraphType;
		private JSONObject properties;
		
		public LineGraphProperties(String legendName, LineGraphType lineGraphType)
		{
			// The enum is passed on by name, for example BAR becomes "BAR". A null enum becomes a
			// null string, which the String constructor then rejects.
			this(legendName, ((lineGraphType != null) ? lineGraphType.name() : null));
		}
		
		public LineGraphProperties(String legendName, String lineGraphType)
		{
			// The graph type is mandatory, while the legend name may be null, in which case putOpt
			// later omits legend_name.
			if(!IAMUtil.isValid(lineGraphType))
			{
				throw new IllegalArgumentException("Graph type is not specified");
			}
			this.legendName = legendName;
			this.lineGraphType = lineGraphType;
		}
		
		public LineGraphProperties addProperty(String key, Object value)
		{
			if(properties == null)
			{
				properties = new JSONObject();
			}
			properties.putOpt(key, value);
			return this;
		}
		
		public String getLegendName()
		{
			return legendName;
		}
		
		public String getLineGraphType()
		{
			return lineGraphType;
		}
		
		public JSONObject getProperties()
		{
			return properties;
		}
		
		public JSONObject toJSONObject()
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.putOpt("legend_name", getLegendName());
			jsonObj.putOpt("line_graph_type", getLineGraphType());
			JSONObject graphProps = getProperties();
			// As with points, extra keys are copied after the fixed ones and can override
			// legend_name or line_graph_type.
			if(IAMUtil.isValid(graphProps) && graphProps.length() > 0)
			{
				Iterator<String> keys = graphProps.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					jsonObj.putOpt(key, graphProps.opt(key));
				}
			}
			return jsonObj;
		}
	}
	
	public LineGraph(String xAxisName, String xAxisFormat, String yAxisName, String yAxisFormat)
	{
		super(null, false, null);
		this.xAxisName = xAxisName;
		this.yAxisName = yAxisName;
		this.xAxisFormat = xAxisFormat;
		this.yAxisFormat = yAxisFormat;
	}
	
	public LineGraph(String xAxisName, AxisFormat xAxisFormat, String yAxisName, AxisFormat yAxisFormat)
	{
		// A null format stays null here, so getData omits that axis format key.
		this(xAxisName, ((xAxisFormat != null) ? xAxisFormat.name() : null), yAxisName, ((yAxisFormat != null) ? yAxisFormat.name() : null));
	}
	
	public String getXAxisFormat()
	{
		return this.xAxisFormat;
	}
	
	public String getYAxisFormat()
	{
		return this.yAxisFormat;
	}
	
	public LineGraph addGraph(LineGraphProperties lgp, List<GraphPoint> graphPoints)
	{
		// Rejecting an empty list guarantees every series emitted by getData has at least one
		// point.
		if(lgp == null || graphPoints == null || graphPoints.isEmpty())
		{
			throw new IllegalArgumentException("Either properties/graphpoints is not valid");
		}
		if(this.lineGraphPropsVsGraphPointsMap == null)
		{
			this.lineGraphPropsVsGraphPointsMap = new HashMap<>();
		}
		this.lineGraphPropsVsGraphPointsMap.put(lgp, graphPoints);
		return this;
	}
	
	public Map<LineGraphProperties,List<GraphPoint>> getGraphs()
	{
		return this.lineGraphPropsVsGraphPointsMap;
	}

    public String getXAxisName()
    {
        return xAxisName;
    }

    public String getYAxisName()
    {
        return yAxisName;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.LINE_GRAPH;
    }

    @Override
    public Object getData() throws ZohoOneException
    {
    	// Returns null rather than an empty object when no series was added.
    	if(this.lineGraphPropsVsGraphPointsMap == null || this.lineGraphPropsVsGraphPointsMap.isEmpty())
    	{
    		return null;
    	}
    	JSONObject json = new JSONObject();
    	json.putOpt("x_axis_label", getXAxisName());
    	json.putOpt("x_axis_format", getXAxisFormat());
    	json.putOpt("y_axis_label", getYAxisName());
    	json.putOpt("y_axis_format", getYAxisFormat());
    	JSONArray lineArr = new JSONArray();
    	for(Map.Entry<LineGraphProperties, List<GraphPoint>> entry : this.lineGraphPropsVsGraphPointsMap.entrySet())
    	{
    		// toJSONObject builds a fresh object on each call, so adding graph_data below leaves
    		// the stored properties unchanged.
    		JSONObject jsonObj2 = entry.getKey().toJSONObject();
    		List<GraphPoint> gpList = entry.getValue();
    		JSONArray jArr = new JSONArray();
    		for(GraphPoint gp : gpList)
    		{
    			jArr.put(gp.toJSONObject());
    		}
    		// Set after the series properties are merged, so this array replaces any property that
    		// was itself named graph_data.
    		jsonObj2.putOpt("graph_data", jArr);
    		lineArr.put(jsonObj2);
    	}
    	json.putOpt("graph_arr", lineArr);
        return json;
    }
}
