package com.zoho.acs.api;

import com.zoho.acs.common.exception.ACSException;

import java.util.Hashtable;

/** 
 * ViewConfiguration is used to configure what activities to loaded in activities view, what subViews based on each activity to be loaded under activities view, how to filter custom view etc <br>
 * <br>
 * 
 * This class defines whether the subView should be loaded or not and with what parameters.
 *
 */
public class ViewConfiguration
{	
	/**
	 * The bitwise configuration value passed to the constructor.
	 */
	private long config = 0;
	/**
	 * Sub-view filters keyed by sub-view type; subViewTypes uses the reserved key "TYPE".
	 */
	private Hashtable subViewProps = new Hashtable();
	private Hashtable customViewProps = new Hashtable();
	
	/**
	 * Constructor
	 * 
	 * @param config The BitWise value of the configuration<br>
	 * 
	 */
	public ViewConfiguration(long config)
	{
		this.config = config;
	}
	
	/** 
	 * Defines whether the specified sub-view should be loaded and its filter.<br>
	 * 
	 * @param filter - filter applied to the sub-view
	 * @param subviewType - type of the sub-view
	 * 
	 * @throws ACSException if defaultValue / FixedValue is not set<br><br>
	 * 
	 * <b>Example:<br></b>
	 * The following code adds a sub-view whose filter marks 'total_duration' as the default property<br><br>
	 *    
	 *  <pre> <code>
	 *	ViewConfiguration  viewConfig = new ViewConfiguration(config);
	 *	
	 *	ViewFilter tslFilter = new ViewFilter();
	 *	tslFilter.matchProperty("total_duration", "1", true);	// without a default or fixed value, addSubview throws
	 *	
	 *	viewConfig.addSubview(subviewType, tslFilter);
	 *	</code> </pre>
	 * 
	 *
	 */
	public void addSubview(String subviewType, ViewFilter filter) throws ACSException
	{
		// Validated before storing, so no sub-view is ever added without a default or fixed value;
		// validate may also remove the filter's default marker.
		filter.validate();
		// The filter's live table is stored, so later changes to the filter show up here.
		subViewProps.put(subviewType, filter.getHash());
	}
	
	/**
	 * To filter the activities in the CustomView<br><br>
	 * 
	 * <b>Example : <br></b>
	 * If you need to filter the activities having tag 'Dev' and type of the activity is 'New Task'<br><br>
	 * 
	 * <i>ViewFilter vFilter = new ViewFilter();<br>
	 *  vFilter.matchProperty("tag","dev");<br>
	 *  vFilter.matchActivityType("new task");<br>
	 *  viewconfig.setCustomViewFilter(vFilter);<br>
	 *  </i><br>
	 * @param filter - to filter the activities by properties of activities<br>
	 * 
	 *
	 */
	public void setCustomViewFilter(ViewFilter filter)
	{
		// Replaces any earlier custom-view filter. Unlike addSubview, no validation is done.
		customViewProps.put("filter", filter.getHash());
	}
	
	/**
	 * To load the activities based on its type.<br>
	 * <br>
	 * 
	 * <b>Example :<br></b>
	 * 	Load some Tasks Activities  <br>
	 *  <i>viewconfig.subViewTypes("TSK_?");</i><br><br>
	 * 
	 * @param activityType is used to identify available activityTypes Regex format<br>
	 *        in basic form ?- matches any one character<br>
	 * 	   	 					*	- matches any number of characters<br><br>
	 *	
	 *
	 */
	public void subViewTypes(String activityType)
	{
		if(activityType != null)
		{
			// The new filter has no fixed value, so matching the type marks "type" as the default,
			// and the filter would pass validation.
			ViewFilter filter = new ViewFilter();
			filter.matchActivityType(activityType);
			subViewProps.put("TYPE", filter.getHash());
		}
	}
	
	public long getConfig()
	{
		return config;
	}
	
	/**
	 * Empty sections are left out, so a configuration with nothing set gives an empty table.
	 */
	public Hashtable getProps()
	{
		Hashtable props = new Hashtable();
		if(subViewProps.size() > 0)
		{
			props.put("sbvfilter", subViewProps);
		}
		
		if(customViewProps.size() > 0)
		{
			props.put("csvfilter", customViewProps);
		}
		
		return props;
	}
	
	@Override
	public String toString()
	{
		return "Cofig = "+config+" : props="+getProps();
	}
}
