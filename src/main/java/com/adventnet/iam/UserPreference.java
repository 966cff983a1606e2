package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * UserPreference contains the user's preferences for their account related features as follows,
 * <ul>
 *     <li>Dateformat</li>                          {@value UserPreference#MMDDYY}, {@value UserPreference#DDMMYY}
 *     <li>Theme</li>
 *     <li>Newsletter Subscription</li>             {@value UserPreference#NONE}, {@value UserPreference#OPT_IN_SUBSCRIBED}
 *     <li>Photo View Permission</li>               {@value UserPreference#PHOTO_VIEW_NONE}, {@value UserPreference#PHOTO_VIEW_ORG},{@value UserPreference#PHOTO_VIEW_BUDDIES}, {@value UserPreference#PHOTO_VIEW_ZOHO},{@value UserPreference#PHOTO_VIEW_PUBLIC}
 *     <li>Enable Password Expiry Notification</li> 
 *     <li>User Fonts</li>                          {@value UserPreference#USER_FONTS}
 *     <li>Is user photo exist</li>                 {@value UserPreference#USER_PHOTO_EXIST}
 * </ul>
 * Also it shows the two factor authentication status as follows,
 * <ul>
 *     <li>Is Enabled TFA</li>
 *     <li>Is Using TFA</li>
 *     <li>Is Using App</li>
 * </ul>
 */
public class UserPreference extends VO {
	
	/**
	 * This field denotes the status of newsletter subscription of user account
	 */
	public static final int NONE = 0;

	/**
	 * This field denotes the status of newsletter subscription of user account
	 */
	public static final int OPT_IN_SUBSCRIBED = 1;

	/**
	 * This field denotes the status of newsletter subscription of user account
	 */
	public static final int DOUBLE_OPT_IN_INISIATED = 2;

	/**
	 * This field denotes the status of newsletter subscription of user account
	 */
	public static final int DOUBLE_OPT_IN_CONFIRMED = 3;

	//Date Format
	/**
	 * This field denotes the date format of user account
	 */
	public static final String MMDDYY = "MM/dd/yy";

	/**
	 * This field denotes the date format of user account
	 */
	public static final String DDMMYY = "dd/MM/yy";

	//Photo View Permission
	/**
	 * This field denotes the photo view permission of user account
	 */
	public static final int PHOTO_VIEW_NONE = 0;

	/**
	 * This field denotes the photo view permission of user account
	 */
	public static final int PHOTO_VIEW_ORG = 1;

	/**
	 * This field denotes the photo view permission of user account
	 */
	public static final int PHOTO_VIEW_BUDDIES = 2;

	/**
	 * This field denotes the photo view permission of user account
	 */
	public static final int PHOTO_VIEW_ZOHO = 3;

	/**
	 * This field denotes the photo view permission of user account
	 */
	public static final int PHOTO_VIEW_PUBLIC = 4;
	
	public static final String USER_TFA_STATUS = "USER_TFA_STATUS";
	public static final String TFA_PREF_OPTION = "TFA_PREF_OPTION";
	public static final String ENABLE_PASSWORD_EXPIRY_NOTIFICATION = "ENABLE_PASSWORD_EXPIRY_NOTIFICATION";

	public static final String USER_FONTS = "USER_FONTS";
	public static final String USER_PHOTO_EXIST = "USER_PHOTO_EXIST";
	

	private long zuid = -1;
	private int newsLetterSubscription = 0;
	private String dateFormat = null;
	private String theme = null;
	/**
	 * Defaults to PHOTO_VIEW_ZOHO (3), the same default used by initialize when the key is absent.
	 */
	private int photoViewPermission = PHOTO_VIEW_ZOHO;
	private boolean enablePasswordExpiryNotification = true;
	private boolean isUserPhotoExist = false;
	private String userFonts = "";
	
	private int enableTfa = 0;
	private int tfaPrefOption = AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS;
	
	public UserPreference() {
		
	}
	
	public UserPreference(long zuid, String dateFormat, String theme, int newsLetterSubscription) {
		// This fills the inherited data map and not a local one, so getters on the base class see
		// these four keys.
		data = new HashMap<String,Object>();
		data.put("ZUID",zuid);
		data.put("DATE_FORMAT", dateFormat);
		data.put("THEME", theme);
		data.put("NEWS_LETTER_SUBSCRIPTION", newsLetterSubscription);
		initialize(data);
	}
	
	public UserPreference(Map<String,Object> map) {
		super(map);
		initialize(map);
	}
	
	@Override
	public void initialize(Map<String,Object> map)
	{
		this.theme = (String)map.get("THEME");
		this.dateFormat = (String)map.get("DATE_FORMAT");
		this.zuid = getLong(map.get("ZUID"));
		// Absent keys fall back to the same defaults as the field initializers, so defaults do not
		// drift between construction paths.
		this.newsLetterSubscription = getInteger(map, "NEWS_LETTER_SUBSCRIPTION", 0);
		this.photoViewPermission = getInteger(map, "PHOTO_VIEW_PERMISSION", PHOTO_VIEW_ZOHO);
		this.enableTfa = getInteger(map, USER_TFA_STATUS, 0);
		this.tfaPrefOption = getInteger(map, TFA_PREF_OPTION, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
		// The default is the current field value, true for a new object, so a missing key keeps
		// notification enabled.
		this.enablePasswordExpiryNotification = this.getBoolean(map, ENABLE_PASSWORD_EXPIRY_NOTIFICATION, this.enablePasswordExpiryNotification);
		// A missing key sets userFonts to null, replacing the empty-string default.
		this.userFonts = (String) map.get(USER_FONTS);
		this.isUserPhotoExist = this.getBooleanValue(map,USER_PHOTO_EXIST,this.isUserPhotoExist);
		super.initialize(map);
	} 
	
	public String getDateFormat() {
		return this.dateFormat;
	}
	
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public long getZUID() {
		return zuid;
	}
	
	public void setZUID(long zuid ){
		this.zuid = zuid;
	}
	
	public int getNewsLetterSubscription() {
		return this.newsLetterSubscription;
	}
	
	public void setNewsLetterSubscription(int subcription) {
		this.newsLetterSubscription = subcription;
	}
	
	public void setTheme(String theme) {
		this.theme = theme;
	}
	
	public String getTheme() {
		return this.theme;
	}
	
	public int getPhotoViewPermission() {
		return photoViewPermission;
	}
	
	public void setPhotoViewPermission(int photoViewPermission) {
		this.photoViewPermission = photoViewPermission;
	}

	public int getTFAPrefOption() {
		return tfaPrefOption;
	}
	
	public void setTFAPrefOption(int tfaPref) {
		this.tfaPrefOption = tfaPref;
	}

	public boolean isTFAEnabled() {
		// TFA status values 1 and 3 both mean enabled; any other value, including the default 0,
		// means disabled.
		return (1 == this.enableTfa) || (3 == this.enableTfa);
	}

	public boolean isUsingApp()
	{
		// App mode counts only while TFA is enabled, so a stored app preference with TFA off
		// returns false.
		return this.isTFAEnabled() && (AccountsConstants.MFAPreference.isOneAuthAppMode(this.tfaPrefOption) || AccountsConstants.MFAPreference.isMyzohoAppMode(this.tfaPrefOption));
	}

	@Deprecated
	public boolean isUsingTFA() {
		return this.isTFAEnabled() && (AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS == this.tfaPrefOption
                 || AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE == this.tfaPrefOption
                 || AccountsConstants.TFAPrefOption.ENABLE_TFA_EXO == this.tfaPrefOption
				 || AccountsConstants.TFAPrefOption.ENABLE_TFA_YUBIKEY == this.tfaPrefOption);
	}
	
	public int getUserTFAStatus() {
		return enableTfa;
	}
	
	public void setUserTFAStatus(int status) {
		enableTfa = status;
	}
	
	public void setPasswordExpiryNotification(boolean flag) {
		this.enablePasswordExpiryNotification = flag;
	}
	
	public boolean isPasswordExpiryNotificationEnabled() {
		return this.enablePasswordExpiryNotification;
	}
	
	public void setUserFonts(String fonts) {
		userFonts = fonts;
	}
	
	public String getUserFonts() {
		return userFonts;
	}
	public void setIsUserPhotoExist(boolean isUserPhotoExist) {
	    this.isUserPhotoExist = isUserPhotoExist ;
	}
	public boolean isUserPhotoExist() {
	    return isUserPhotoExist;
	}

	@Override
	public Map<String,Object> getData() {
		// Keys mirror those read in initialize so the result can rebuild an equal object.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("THEME", this.theme);
		map.put("DATE_FORMAT", this.dateFormat);
		map.put("ZUID", this.zuid);
		map.put("NEWS_LETTER_SUBSCRIPTION", this.newsLetterSubscription);
		map.put("PHOTO_VIEW_PERMISSION", this.photoViewPermission);
		map.put(TFA_PREF_OPTION, this.tfaPrefOption);
		map.put(USER_TFA_STATUS, this.enableTfa);
		map.put(ENABLE_PASSWORD_EXPIRY_NOTIFICATION, this.enablePasswordExpiryNotification);
		map.put(USER_FONTS, this.userFonts);
		map.put(USER_PHOTO_EXIST, this.isUserPhotoExist);
		return map;
	}
}
