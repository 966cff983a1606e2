/*
 * Prompts users to confirm their country, state and time zone when the profile disagrees with the
 * location looked up from the request's IP. The check returns at the first mismatch: country
 * first, then state when that check is enabled by configuration, then time zone when the org
 * policy allows changing it. The data map feeds the form with allowed country names and codes, the
 * country-to-state map, the user's current values, the IP-derived values and, where the policy
 * allows, time zones in the request locale. Errors are logged; the check then yields false and the
 * data map returns whatever had been filled.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.TimeZoneDetails;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.phone.SMSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeZoneUpdate extends AnnouncementInterface {
	private static final Logger LOGGER = Logger.getLogger(TimeZoneUpdate.class.getName());
	
	@Override
	public boolean isAnnouncementRequired(HttpServletRequest req, User user,
			com.zoho.accounts.AppResourceProto.App.AppAnnouncement appAnnouncement) {
		if(user != null) {
			try {
				IPInfo ipInfo = IPInfo.getIPInfo(req);
				// Without IP data no comparison is possible, so there is no prompt.
				if(ipInfo == null) {
					return false;
				}
				// A missing country, or one that differs from the IP country in a case-insensitive
				// comparison, prompts.
				if(!IAMUtil.isValid(user.getCountry()) || !user.getCountry().equalsIgnoreCase(ipInfo.getCountryCode())) {
					return true;
				}
				if("true".equals(AccountsConfiguration.getConfiguration("enable.accounts.ccpa.country.announcement", "true"))) {
					Map<String, List<String>> countryState = Util.getCountryVsStateList();
					// Prompts when the IP country has a state list and the user's state is missing
					// or not in it; for example, a user with the right country but an unlisted
					// state sees the form.
					if(countryState != null && countryState.containsKey(ipInfo.getCountryCode()) && (!IAMUtil.isValid(user.getState()) || !countryState.get(ipInfo.getCountryCode()).contains(user.getState()))) {
						return true;
					}
				}
				// When the user may not change the time zone, this falls through to the final
				// false.
				if(IAMUtil.checkOrgPolicy(user,OrgPolicy.Policy.CHANGE_TIMEZONE.getName()))
				{
					ArrayList<TimeZone> timeZone = com.zoho.accounts.internal.util.Util.getTimeZones(req,ipInfo);
					if(timeZone!=null && timeZone.size()>0) {
						TimeZone userTimeZone = null;
						// A stored time zone that fails isValid prompts; otherwise the parsed zone
						// is kept for the offset loop.
						if(!IAMUtil.isValid(user.getTimezone()) || (userTimeZone = TimeZone.getTimeZone(user.getTimezone())) == null) {
							return true;
						}
						for(TimeZone Tz:timeZone)
						{
							// Only raw offsets are compared, so a zone with the same standard
							// offset as any IP-suggested zone counts as a match even if its id
							// differs; daylight saving is not considered.
							if(Tz.getRawOffset()==userTimeZone.getRawOffset())
							{
								return false;
							}
						}
						return true;
					}
					// A null or empty suggestion list gives no prompt.
					return false;
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while while fetching the IP address",ex);
			}
		}
		return false;
	}

	@Override
	public HashMap<String, Object> getDataMap(HttpServletRequest req, User user) {
		HashMap<String, Object> dataMap = new HashMap();
		try {
			// ipInfo may be null here; the current_ keys are then left out of the map.
			IPInfo ipInfo = IPInfo.getIPInfo(req);
				JSONArray country_List = new JSONArray();
				JSONArray country_Codes = new JSONArray();
				List<SystemResourceProto.ISDCode> countryList = SMSUtil.getAllowedISDCodes();
				if(countryList!=null) {
					for(SystemResourceProto.ISDCode country : countryList) 
					{
						country_List.put(country.getCountryName());
						country_Codes.put(country.getCountryCode());			
					}
				}
				
				Map<String, List<String>> countryStates = Util.getCountryVsStateList();
				
				String userState = com.zoho.accounts.internal.util.Util.isValid(user.getState()) ? user.getState() : "";
				// A state that is not in the list for the user's country is sent as empty.
				if(countryStates != null && countryStates.containsKey(user.getCountry()) && !countryStates.get(user.getCountry()).contains(user.getState())){
					userState = "";
				}
				
				dataMap.put("user_country_name", com.zoho.accounts.internal.util.Util.isValid(user.getCountry()) ? SMSUtil.getISDCountryName(user.getCountry()) : "");
				dataMap.put("user_timezone_val", com.zoho.accounts.internal.util.Util.isValid(user.getTimezone()) ? com.zoho.accounts.internal.util.Util.getFormattedTimeZone(user.getTimezone()) : "");
				dataMap.put("user_statename", userState);
				dataMap.put("user_country_code", com.zoho.accounts.internal.util.Util.isValid(user.getCountry()) ? SMSUtil.getCountryCode(user.getCountry()) : "");
				dataMap.put("CountryList", country_List);
				dataMap.put("country_Codes", country_Codes);
				// The whole country-to-state map is serialised as one JSON object for the client.
				dataMap.put("states", new JSONObject(countryStates));
				dataMap.put("user_timezone_val", com.zoho.accounts.internal.util.Util.isValid(user.getTimezone()) ? com.zoho.accounts.internal.util.Util.getFormattedTimeZone(user.getTimezone()) : "");
				
				if(ipInfo != null){
					dataMap.put("current_countryName", ipInfo.getCountryName() != null ? ipInfo.getCountryName().toLowerCase() : "");
					dataMap.put("current_countryCode", ipInfo.getCountryCode() != null ? ipInfo.getCountryCode() : "");
					dataMap.put("current_stateName", ipInfo.getRegion() != null ? ipInfo.getRegion() : "");
					dataMap.put("current_timezone", ipInfo.getTimeZoneID() != null ? ipInfo.getTimeZoneID() : "");
				}
				JSONArray timezone_List = new JSONArray();
				
				// The time zone list stays empty unless the org policy allows changing time zones.
				if(IAMUtil.checkOrgPolicy(user,OrgPolicy.Policy.CHANGE_TIMEZONE.getName()))
				{
					String lang = Util.getLocale(req, true).getLanguage();
					List<TimeZoneDetails> timezone_details= IAMGeoDetails.getInstance(lang).getTimeZoneDetails();
					for(TimeZoneDetails timezone : timezone_details)
					{
						// Each entry reads as the GMT string in parentheses, then the display
						// name, then the zone id in parentheses.
						String TimeZone = "(" + timezone.getGMTString() + ") " + timezone.getDisplayName() + " (" + timezone.getId() + ")";
						timezone_List.put(TimeZone);
					}
				}
				dataMap.put("timezone_List", timezone_List);
			
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while while fetching the IP address",ex);
		}
		return dataMap;
	}
		
}
