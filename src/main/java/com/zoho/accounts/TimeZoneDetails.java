package com.zoho.accounts;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.VO;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 
 *	Timezone details holder class
 * 
 *
 */
public class TimeZoneDetails extends VO implements Comparable<TimeZoneDetails>
{
	private String		timeZoneId				= null;
	private String		timeZoneDisplayName		= null;
	private String		gmt						= null;
	private String		subGroupstring			= null;
	private List<String> subGroup				= null;
	private long		offset					= -1;

	/**
	 * Creates an empty timezone details object
	 */
	public TimeZoneDetails()
	{

	}

	/**
	 *Constructor which sets Timezone ID and Timezone display name and Offset	
	 * @param id Time zone Id
	 * @param timezoneString Time zone displayname
	 * @param offset Time zone offset
	 * 
	 */
	public TimeZoneDetails( String id, String timezoneString, long offset)
	{
		this(id, timezoneString, offset, null, null);
	}

	/**
	 *Constructor which sets Timezone ID, Timezone display name, Offset, subgroup and GMT string.	
	 * @param id Time zone id
	 * @param timezoneString Time zone display name
	 * @param offset Time zone offset
	 * @param gmtStr GMT string
	 * @param subGroup Subgroup in which this time zone exists
	 * 
	 */
	public TimeZoneDetails( String id, String timezoneString, long offset, String gmtStr, List<String> subGroup) 
	{
		// Every constructor funnels into initialize() through this map, so the fields and the VO
		// data always agree on the same keys: ID, DISPLAY_NAME, OFFSET, SUB_GROUP and
		// GMT_TIME_STAMP.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ID", id);
		map.put("DISPLAY_NAME", timezoneString);
		map.put("OFFSET", offset);
		if (subGroup != null)
		{
			// The field is set before initialize() runs, so initialize keeps this list instead of
			// re-splitting the joined string.
			this.subGroup = subGroup;
			String construct = "";
			for (String iter : subGroup)
			{
				// Joins the entries with commas, with no leading comma; ["a","b"] becomes "a,b".
				// Entries that themselves contain a comma will split into extra entries when the
				// string is read back.
				construct += (IAMUtil.isValid(construct)? "," + iter : iter);
			}
			map.put("SUB_GROUP",construct);
		}
		map.put("GMT_TIME_STAMP",gmtStr);
		initialize(map);
	}

	/**
	 *Constructor which sets Timezone data from map.
	 * @param map Map which have data required by the class
	 */
	public TimeZoneDetails( Map<String, Object> map)
	{
		initialize(map);
	}

	/**
	 * Initialise the VO with data as map	
	 * @param map Map which have the data corresponding to the VO
	 */
	@Override
	public void initialize( Map<String, Object> map)
	{
		super.initialize(map);
		timeZoneId = (String) map.get("ID");
		timeZoneDisplayName = (String) map.get("DISPLAY_NAME");
		// An absent OFFSET goes through getLong, so the -1 field default is replaced rather than
		// kept.
		offset = getLong(map.get("OFFSET"));
		subGroupstring  = (String) map.get("SUB_GROUP");
		// The split happens only when no list is already present, so a list passed in by the
		// constructor wins over the string.
		if (subGroupstring  != null && subGroup == null)
		{
			// The resulting list is fixed-size, and an empty SUB_GROUP string gives a one-element
			// list holding "".
			subGroup = Arrays.asList(subGroupstring.split(","));
		}
		gmt = (String) map.get("GMT_TIME_STAMP");
	}

	/**
	 *Gets Timezone Id
	 * @return String 
	 */
	public String getId( )
	{
		return timeZoneId;
	}

	/**
	 *Gets Timezone display name
	 * @return String 
	 */
	public String getDisplayName( )
	{
		return timeZoneDisplayName;
	}

	/**
	 *Sets Timezone display name
	 * @param dispName Name to set
	 */
	public void setDisplayName( String dispName)

	{
		timeZoneDisplayName = dispName;
		// Keeps the VO data map in step with the field, so both views report the new name.
		data.put("DISPLAY_NAME", dispName);
	}

	/**
	 *Gets GMT string 
	 * @return String 
	 */
	public String getGMTString( )
	{
		return gmt;
	}

	/**
	 *Gets Subgroup array list 
	 * @return List 
	 */
	public List<String> getGroupArray( )
	{
		return subGroup;
	}

	/**
	 *Gets Offset 
	 * @return long 
	 */
	public long getOffSet( )
	{
		return offset;
	}

	/**
	 * Gets Timezone details object from timezone id and subgroup 
	 * @param timeZoneId TimeZone ID
	 * @param subGroup TimeZone subgroup
	 * @return {@link TimeZoneDetails}
	 */
	public static TimeZoneDetails getTimeZoneDetailsFromId( String timeZoneId, List<String> subGroup)
	{
		// Unknown IDs fall back to GMT here rather than failing, but the given ID is still the one
		// stored.
		TimeZone tz = TimeZone.getTimeZone(timeZoneId);// Needed to add GMT + Offset
		long offset = tz.getRawOffset();
		Date date_now = new Date(System.currentTimeMillis());
		// The offset reflects the moment of the call, so the same ID can produce different offsets
		// and display names across a DST change.
		boolean isInDST = tz.inDaylightTime(date_now);
		if (isInDST)
		{
			offset = offset + tz.getDSTSavings();
		}
		long hours = TimeUnit.MILLISECONDS.toHours(offset);
		// For -5:30 (offset -19800000 ms), hours is -5 and minutes is -330 - (-300) = -30; abs
		// turns this into 30, giving "-5:30".
		long minutes = TimeUnit.MILLISECONDS.toMinutes(offset) - TimeUnit.HOURS.toMinutes(hours);
		minutes = Math.abs(minutes);
		String result = String.format(tz.getDisplayName(isInDST, TimeZone.LONG, new Locale("en")));

		// Negative hours already carry their own "-", so only positive hours need a "+". A zero
		// offset gives "0:00", and -0:30 shows as "0:30" because hours truncates to 0.
		return new TimeZoneDetails(timeZoneId, result, offset, String.format("%s%d:%02d", hours > 0 ? "+" : "", hours, minutes), subGroup);
	}

	/**
	 * Gets Timezone details object from timezone id
	 * @param timeZoneId TimeZone ID
	 * @return {@link TimeZoneDetails}
	 */
	public static TimeZoneDetails getTimeZoneDetailsFromId( String timeZoneId)
	{
		return getTimeZoneDetailsFromId(timeZoneId, null);
	}

	/**
	 * Returns a JSONObject representation of this timezone details
	 * 
	 * @return JSONObject JSONObject representation of this timezone details
	 */
	public JSONObject toJSONObject( )
	{
		JSONObject jobj = new JSONObject();
		jobj.put("ID", timeZoneId);
		jobj.put("DISPLAY_NAME", timeZoneDisplayName);
		jobj.put("OFFSET", offset);
		// An empty or absent subgroup list is left out of the JSON entirely instead of being
		// written as an empty array.
		if (subGroup != null && subGroup.size() > 0)
		{
			jobj.put("SUB_GROUP", subGroup);
		}
		jobj.put("GMT_TIME_STAMP", gmt);
		return jobj;
	}

	/**
	 *Returns a JSON String representation of this object
	 * @return String JSON string representation of this object
	 */
	@Override
	public String toJSONString( )
	{
		return toJSONObject().toString();
	}

	
	/**
	 *To sort the timezone details list using comparable
	 * @return int
	 */
	@Override
	public int compareTo( TimeZoneDetails o)
	{
		// Ordering uses the offset alone, so different zones that share an offset compare as
		// equal.
		Long obj1 = new Long(offset);
		Long obj2 = new Long(o.offset);
		return obj1.compareTo(obj2);
	}

}
