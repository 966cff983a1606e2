/*
 * Public servlet that serves localized reference data (time zones, languages, countries) as one
 * JSON object, or as a JavaScript variable assignment when isjs is true. Only the geodetails URI
 * is handled, and any other URI gets an Invalid Request error. Responses are marked private and
 * cacheable for a day, and an exception is only logged, with nothing written to the body.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.CountryDetails;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.LanguageDetails;
import com.zoho.accounts.TimeZoneDetails;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicAPI extends HttpServlet{

	private static final long serialVersionUID = 3361982707409118761L;
	static final Logger LOGGER = Logger.getLogger(PublicAPI.class.getName());
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		
		// 86400 seconds is 24 hours; the header is set before any branch, so error responses carry
		// it too.
		response.setHeader("Cache-Control","private, max-age=86400");
		String uri = request.getRequestURI();
		String cPath=request.getContextPath();
		try{
			if(uri.equals(cPath+"/api/public/v1/geodetails")) {
				
				// Each get parameter names one section, so ?get=countries&get=languages builds
				// only those two, and with no get parameter all three are built.
				String includes[] = request.getParameterValues("get") != null ? request.getParameterValues("get") : "timezones,languages,countries".split(",");
				// Only the language part of the request locale selects the data, so en_US and
				// en_GB give the same lists.
				String lang =Util.getLocale(request, true).getLanguage();
				// Any isjs value other than a case-insensitive "true" parses as false.
				boolean isJs = Util.isValid(request.getParameter("isjs")) ? Boolean.parseBoolean(request.getParameter("isjs")) : false;
				JSONObject jobj = new JSONObject();
				for(String temp : includes) {
					// Unknown names fall through the switch and are ignored; a repeated name
					// rebuilds its section and overwrites the same key.
					switch (temp) {
						case "timezones":{
							JSONArray timeZoneArray = new JSONArray();
							// compress must be exactly "true" to get the compressed time-zone
							// list.
							ArrayList<TimeZoneDetails> details = "true".equals(request.getParameter("compress")) ? IAMGeoDetails.getInstance(lang).getCompressedTimeZoneDetails() : IAMGeoDetails.getInstance(lang).getTimeZoneDetails();
							for(TimeZoneDetails timezoneDetails : details) {
								timeZoneArray.put(timezoneDetails.toJSONObject());
							}
							jobj.put("TIMEZONE", timeZoneArray);						
							break;
						}
						case "languages":{
							JSONArray langArray = new JSONArray();
							// Language details come from a static call that does not take lang.
							ArrayList<LanguageDetails> details = IAMGeoDetails.getLanguageDetails();
							for(LanguageDetails langDetails : details) {
								langArray.put(langDetails.toJSONObject());
							}
							jobj.put("LANGUAGE", langArray);
							break;
						}
						case "countries":{
							JSONArray countryArray = new JSONArray();
							ArrayList<CountryDetails> details = IAMGeoDetails.getInstance(lang).getCountryDetails();
							for(CountryDetails countryDetail : details) {
								countryArray.put(countryDetail.toJSONObject());
							}
							jobj.put("COUNTRY", countryArray);
							break;
						}
					}
				}
				if(isJs) {
					response.setContentType("application/javascript;charset=UTF-8");
					// The body becomes a script that assigns the object to a global variable, so a
					// page can load it with a script tag.
					response.getWriter().print("var zAccountsGeoinfo = "+jobj.toString());
				}
				else {
					response.setContentType("application/json;charset=utf-8");
					response.getWriter().print(jobj.toString());
				}
			}
			else {
				Util.setErrorResponse(response, Util.getI18NMsg(request,"Invalid Request"));
			}
		}catch(Exception ex) {
			String msg="@@@@Excetpion while precessing public api '{0}' "+uri;
			LOGGER.log(Level.WARNING,msg, ex );
		}
	}
}
