package com.zoho.accounts;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class holds the details about timezones, countries and language list
 */
public class IAMGeoDetails {

	/**
	 * To define the Type of Data for which the information is to be retrieved.
	 */
	public enum GEOType {
		ALL_TIMEZONES(0),
	    COMPRESSED_TIMEZONES(1),
	    COUNTRIES(2),
	    LANGUAGES(3);
		
		private int value= -1;
		
		private GEOType(int value) {
			this.value= value;
		}
		
		public int getValue() {
			return this.value;
		}
	}
	
	
	/**
	 * One instance is cached per language code; a null or invalid code is mapped to "en" before
	 * lookup.
	 */
	private static volatile Map<String, IAMGeoDetails> detailsMap= new ConcurrentHashMap<String, IAMGeoDetails>();
	
	private String lang=null;
	private ArrayList<TimeZoneDetails> timeZoneList = null;
	private ArrayList<TimeZoneDetails> compressedTimeZoneList = null; 
	private ArrayList<CountryDetails> countryList = null;
	private static ArrayList<LanguageDetails> langaugeDetails = new ArrayList<LanguageDetails>();
	
	
	/**
	 *  Ensures that the object created is not public and the instances are well controlled. This will load
	 *  the English details as default
	 */
	private IAMGeoDetails() {
		this("en");
	}
	
	/**
	 * Ensures that the object created is not public and the instances are well controlled. The language code
	 * will decide the locale in which details to be returned
	 * 
	 * @param langCode Language code
	 */
	private IAMGeoDetails( String langCode) {
		this.lang= langCode;
		
		this.timeZoneList = new ArrayList<TimeZoneDetails>();
		this.compressedTimeZoneList = new ArrayList<TimeZoneDetails>();
		this.countryList = new ArrayList<CountryDetails>();
	}

	
	public static IAMGeoDetails getInstance(String langCode) {
		if(!IAMUtil.isValid(langCode)) {
			langCode="en";
		}
		
		// Double-checked creation under the map lock keeps two threads from making separate
		// instances for the same language.
		Map<String, IAMGeoDetails> map = detailsMap;
		if(map.get(langCode)==null) {
			synchronized (map) {
				if(map.get(langCode)==null) {
					map.put(langCode, new IAMGeoDetails(langCode));
				}
			}
		}
		
		return map.get(langCode);
	}
	
	/**
	 * Will return the Timezone details for the specified Language.
	 * 
	 * <p>Note: The details returned will be in the Locale specified while creating the object. The object creation
	 * is done from 'getInstance' </p>
	 * 
	 * @return Details about TimeZones 
	 */
	public ArrayList<TimeZoneDetails> getTimeZoneDetails() {
		// An empty list means not loaded yet, so an empty result from the service triggers a
		// reload on each call.
		if(timeZoneList.isEmpty()) {
			// The lock is the current list object, which is replaced inside the block, so later
			// callers may lock a different object.
			synchronized (timeZoneList) {
				if(timeZoneList.isEmpty()) {
					this.timeZoneList = (ArrayList) IAMProxy.getInstance().getServiceAPI()._getGeoCodeDetailsData(this.lang, GEOType.ALL_TIMEZONES);
				}
			}
		}
		return timeZoneList;
	}
	

	/**
	 * Will return the Compressed Timezone details.
	 * 
	 * <p>Note: The details returned will be in the Locale specified while creating the object. The object creation
	 * is done from 'getInstance' </p>
	 * 
	 * @return Details about TimeZones 
	 */
	public ArrayList<TimeZoneDetails> getCompressedTimeZoneDetails() {
		if(compressedTimeZoneList.isEmpty()) {
			synchronized (compressedTimeZoneList) {
				if(compressedTimeZoneList.isEmpty()) {
					this.compressedTimeZoneList = (ArrayList) IAMProxy.getInstance().getServiceAPI()._getGeoCodeDetailsData(this.lang, GEOType.COMPRESSED_TIMEZONES);
				}
			}
		}
		return compressedTimeZoneList;
	}
	
	/**
	 * Will return the Country details for the specified Language.
	 * 
	 * <p>Note: The details returned will be in the Locale specified while creating the object. The object creation
	 * is done from 'getInstance' </p>
	 *
	 * @return Details about Countries 
	 */
	public ArrayList<CountryDetails> getCountryDetails() {
		if(countryList.isEmpty()) {
			synchronized (countryList) {
				if(countryList.isEmpty()) {
					this.countryList = (ArrayList) IAMProxy.getInstance().getServiceAPI()._getGeoCodeDetailsData(this.lang, GEOType.COUNTRIES);
				}
			}
		}
		return countryList;
	}
	
	
	/**
	 * Will return the list of supported Languages.
	 * 
	 * @return Details about supported Languages.
	 */
	public static ArrayList<LanguageDetails> getLanguageDetails() {
		if(langaugeDetails.isEmpty()) {
			synchronized (langaugeDetails) {
				if(langaugeDetails.isEmpty()) {
					// Languages do not depend on locale, so a null language code is passed and one
					// shared static list is used.
					langaugeDetails = (ArrayList) IAMProxy.getInstance().getServiceAPI()._getGeoCodeDetailsData(null, GEOType.LANGUAGES);
				}
			}
		}
		return langaugeDetails;
	}
	
	
	/**
	 * Replaces both caches with new empty ones; callers holding older instances or lists keep
	 * their old data.
	 */
	public static void clearCache() {
		detailsMap = new ConcurrentHashMap<String, IAMGeoDetails>();
		langaugeDetails = new ArrayList<LanguageDetails>();
	}
}
