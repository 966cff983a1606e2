/*
 * Maps an email address to a numeric identity provider code by searching it for known @domain.
 * fragments with fixed, case-sensitive regular expressions. It also checks whether an address fits
 * a given provider host name.
 */
package com.adventnet.iam;

import java.util.regex.Pattern;

public class IdentityProvider {
	
		
	public static final int ZOHO = 0;
	public static final int ORG_LDAP = 1;
	public static final int GOOGLE = 2;
	public static final int YAHOO = 3;
	public static final int AOL = 4;
	public static final int LIVE = 5;
	public static final int SITE_MINDER = 6;
	public static final int GOOGLEAPPS = 7;
	public static final int FBCONNECT = 8;

    public static final Pattern GOOGLE_MAIL_PATTERN = Pattern.compile("(?:(@google[.])|(@gmail[.])|(@googlemail[.]))");
	public static final Pattern YAHOO_MAIL_PATTERN = Pattern.compile("(?:(@yahoo[.])|(@ymail[.])|(@rocketmail[.]))");
	public static final Pattern AOL_MAIL_PATTERN = Pattern.compile("(?:(@aol[.])|(@luckymail[.])|(@games[.])|(@moviefan[.])|(@switched[.])|(@wild4music[.]))");
	public static final Pattern LIVE_MAIL_PATTERN = Pattern.compile("(?:(@hotmail[.])|(@live[.])|(@msn[.]))");
	public static Pattern FB_MAIL_PATTERN = Pattern.compile("(?:(@facebookappmail[.])|(@proxymail[.]facebook[.])|(@facebookmail[.]))");

	/**
	 * Patterns are tried in the order Google, Yahoo, AOL, Live, Facebook, and the first hit wins;
	 * an address matching none returns 0, the same value as ZOHO. The address must not be null,
	 * since Pattern.matcher rejects null input.
	 */
	public static int findIDP(String emailId) {
	    if(GOOGLE_MAIL_PATTERN.matcher(emailId).find()) {
			return GOOGLE;
		}
	    if(YAHOO_MAIL_PATTERN.matcher(emailId).find()) {
			return YAHOO;
		}
	    if(AOL_MAIL_PATTERN.matcher(emailId).find()) {
			return AOL;
		}
	    if(LIVE_MAIL_PATTERN.matcher(emailId).find()) {
			return LIVE;
		}
		if(FB_MAIL_PATTERN.matcher(emailId).find())
		{
			return FBCONNECT;
		}
	    return 0;
	}
	
	public static boolean isSupportedIDP(User user) {
		return findIDP(user.getPrimaryEmail()) != -1;
	}
	
	public static boolean isSupportedIDP(String id) {
		return findIDP(id) != -1;
	}
	
	//This method is used to validate the IDP email id pattern
	public static boolean isValidIDPEmailID(String emailId, String IDP){
		// Each branch needs both the exact host name and its pattern, so a Google address paired
		// with yahoo.zoho.com, or any unknown host name, yields false.
		return (("google.zoho.com".equals(IDP) && GOOGLE_MAIL_PATTERN.matcher(emailId).find())  ? true :
	    		("yahoo.zoho.com".equals(IDP) && YAHOO_MAIL_PATTERN.matcher(emailId).find()) ? true :
	    		("aol.zoho.com".equals(IDP) && AOL_MAIL_PATTERN.matcher(emailId).find()) ? true :
	    		("live.zoho.com".equals(IDP) && LIVE_MAIL_PATTERN.matcher(emailId).find()) ? true :
			("fbconnect.zoho.com".equals(IDP) && FB_MAIL_PATTERN.matcher(emailId).find()) ? true : false);
	}
}
