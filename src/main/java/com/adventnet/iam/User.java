/*
 * Holds one account's profile. It is built from a key-value map, either passed in directly or
 * assembled by the long constructor, and initialize copies that map into typed fields. The emails
 * list is the shared source for most lookups: the primary, login, display, contact and verified
 * addresses are each picked by scanning its UserEmail entries in order, with different preference
 * rules. Address, work address, properties, captcha status, preference, mobile verification,
 * expiry time, custom fields, state and account type are fetched through IAMProxy's user or org
 * API on first access and kept in fields guarded by loaded flags. toV1Properties flattens the user
 * into a Properties view, and convertToText and convertToProperties turn Properties into a
 * semicolon-separated string and back.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * The <code>User</code> class is used to hold account(user) information.
 * </p>
 * <p>
 * The information includes:
 * <ul>
 * <li>firstName - First name of the user</li>
 * <li>lastName - Last name of the user</li>
 * <li>zuid - unique identifier of the user&nbsp;</li>
 * <li>loginName - loginName of the user</li>
 * <li>primaryEmail - primary email id of the user</li>
 * <li>emails - contains all the user emails (both primary and secondary emails)</li>
 * <li>registeredTime - user registered time in the application</li>
 * <li>address - Contains the user address details like city, state and zipcode etc</li>
 * <li>workAddress - Contains the address of the company where user works</li>
 * <li>userStatus - status of the user (<strong>ACTIVE</strong>, <strong>INACTIVE</strong>,
 * <strong>CLOSED</strong>, <strong>GROUP</strong>, <strong>GROUP_CLOSED</strong>,
 * <strong>SPAM</strong>, <strong>IMPORTED_ACTIVE</strong>, <strong>IMPORTED_INACTIVE</strong>)&nbsp;
 * <br>
 * </li>
 * <li>userRole - role of the user (<strong>ORG_ADMIN</strong>, <strong>ORG_CONTACT_PERSON</strong>)</li>
 * <li>UserPreference - preference of the user</li>
 * <li>accounType - type of the account (such as ORG, PERSONAL) </li>
 * </ul>
 * </p>
 *
 *
 */
public class User extends VO {

    private static final Logger LOGGER = Logger.getLogger(User.class.getName());

    /**
     * Status codes held in userStatus and userRealStatus; isActive, isExpired, isClosed, isGroup
     * and isActiveGroup compare userStatus against them.
     */
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;
    public static final int CLOSED = 2;
    public static final int GROUP = 3;
    public static final int GROUP_CLOSED = 4;
    public static final int SPAM = 5;
    public static final int IMPORTED_ACTIVE = 6;
    public static final int IMPORTED_INACTIVE = 7;
    public static final int EXPIRED = 8;
    
    /**
     * Role codes held in userRole; isOrgAdmin accepts ORG_ADMIN or ORG_CONTACT_PERSON, and
     * isOrgSuperAdmin compares against SUPER_ADMIN.
     */
    public static final int NONE = 0;
    public static final int ORG_ADMIN = 1;
    public static final int ORG_CONTACT_PERSON = 2;
    public static final int SUPER_ADMIN = 2;

    /**
     * Gender codes; toV1Properties writes MALE as "M", FEMALE as "F" and every other value,
     * including the unset -1 and NOT_SELECTED, as "N".
     */
    public static final int FEMALE = 0;
    public static final int MALE = 1;
    public static final int NOT_SELECTED = 2;

    /**
     * -1 marks a user outside any organization; isOrgUser and getAccountType both test for it.
     */
    private long ZOID = -1;
    private String parentZaid=null;
    private long ZUID = -1;
    /**
     * Text form of the ZUID, used by the lazy loaders that take a string id; setZUID keeps it in
     * step with ZUID, and initialize sets it with String.valueOf, so a map without ZUID leaves it
     * as the text "null".
     */
    private String  zuidStr= null;
    private String zaid = null;
    private String firstName = null;
    private String lastName = null;
    private String displayName = null;
    private int userStatus = -1;
    private int userRealStatus = -1;
    private int userRole = -1;
    private int gender = -1;
    private String country = null;
    private String language = null;
    private String timezone = null;
    private String skypeId;
    private String mobile = null;
    private String referer = null;
    private long registeredTime = -1;
    private long lastModifiedTime = -1;
    /**
     * These three are filled from the map in initialize and may be replaced by their getters'
     * remote lookups when the map lacked the key.
     */
    private Address address = null;//in lazyloader
    private OrgLocation workAddress = null;//in lazyloader
    private Properties properties = null;//in lazyloader
    private String ipAddress = null;
    private List<UserEmail> emails = null;
    private List<UserPhone> phones = null;
    private int IDP = 0;
    /**
     * Each is*Loaded flag records that a lazy lookup has already run, so the getter does not call
     * the remote API again.
     */
    private boolean isCaptchEntered = false;
    private boolean isCaptchEnteredStatusLoaded = false;
    private boolean isUserPropertiesLoaded = false;
    private boolean isAddressLoaded = false;
    private boolean isWorkAddressLoaded = false;
    private UserPreference userPreference = null;
    private boolean isPreferenceInitiated = false;
    private String accountType=null;

    /**
     * Used both as the map key read in initialize and as the key written by toV1Properties.
     */
    public final static String IP_ADDRESS = "IP_ADDRESS";
    public final static String CONTACT_NAME = "name";
    public final static String COMPANY_NAME = "company";
    public final static String PHONE_NUMBER = "phone";
    public final static String SKILLS = "skills";
    
    private long dateOfBirth = -1;
    private long expiryTime = -1;
    private boolean isExpiryTimeLoaded = false;
    private VOMap<String> customFields = null;
    private boolean isCustomFieldsInitialized = false;
    private UserInfo userInfo = null; 
    private boolean isUserInfoInited = false;
    
    private boolean isverifiedMobileLoaded = false;
    private boolean hasMobile = false;

    public User() {
	}
  
    /**
     * Packs the arguments into a new data map under the keys initialize reads, then runs
     * initialize on it. Password and salt are stored only in that map, not in fields. No
     * FIRST_NAME key is set, so firstName comes from FULL_NAME.
     */
    public User(long ZUID, long ZOID, String fullName, String displayName, String country, String language, String timezone, String password, String salt, String ipAddress, String referer){
        this.data = new HashMap();
        this.data.put("ZUID", ZUID);
        this.data.put("ZOID", ZOID);
        this.data.put("FULL_NAME", fullName);
        this.data.put("DISPLAY_NAME", displayName);
        this.data.put("COUNTRY", country);
        this.data.put("LANGUAGE", language);
        this.data.put("TIMEZONE", timezone);
        this.data.put("PASSWORD", password);
        this.data.put("SALT", salt);
        this.data.put(IP_ADDRESS, ipAddress);
        this.data.put("REFERRER", referer);
        initialize(data);
    }

    /**
     * Lets the VO constructor take the map first, then copies its values into this class's fields.
     */
    public User(Map<String, Object> map) {
    super(map);
    initialize(map);
    }

    @Override
    public void initialize(Map<String, Object> map){
        // Writes into the caller's map, replacing any ALLOWED_IPS value with an empty string
        // before the superclass sees it.
        map.put("ALLOWED_IPS","");
        super.initialize(map);
        zuidStr = String.valueOf(map.get("ZUID"));
        this.ZUID = getLong(map.get("ZUID"));
        this.ZOID = getLong(map.get("ZOID"));
        // A map without PARENT_ZAID keeps the current value, so re-initializing does not clear
        // partner membership.
        this.parentZaid = (map.get("PARENT_ZAID")==null)?this.parentZaid:(String)map.get("PARENT_ZAID");
        this.zaid = (String)map.get("ZAID");
        this.firstName = (String)map.get("FIRST_NAME");
        this.lastName = (String)map.get("LAST_NAME");
        // An empty or missing FIRST_NAME falls back to FULL_NAME, which is how the long
        // constructor's fullName becomes the first name.
        this.firstName = (firstName != null && !firstName.isEmpty())?firstName:(String)map.get("FULL_NAME");
        this.userStatus = getInteger(map.get("USER_STATUS"));
        this.userRole = getInteger(map.get("USER_ROLE"));
        this.displayName = (String)map.get("DISPLAY_NAME");
        this.gender = getInteger(map.get("GENDER"));
        this.IDP = getInteger(map,"IDP",0);
        // Country, language and timezone come from one pipe-separated value rather than separate
        // keys.
        updateLocaleInfo((String)map.get("LOCALE_INFO"));
        this.skypeId = (String)map.get("SKYPE_ID");
        this.mobile = (String)map.get("MOBILE");
        this.referer = (String)map.get("REFERRER");
        this.ipAddress = (String)map.get(IP_ADDRESS);
        this.registeredTime = getLong(map.get("REGISTERED_TIME"));
        // Both address objects are built even when the map has no text for them, so they are never
        // null here; getAddress and getWorkAddress therefore check the data map, not these fields,
        // to decide whether to fetch.
        address = new Address((String)map.get("ADDRESS"));
        workAddress = new OrgLocation(ZOID, (String)map.get("WORK_ADDRESS"));
        // Emails and phones may arrive under the class-name key or the plain key; the class-name
        // key wins when both are present.
        emails = (List)map.get("com.adventnet.iam.UserEmail");
        emails = (emails==null)?(List)map.get("EMAILS"):emails;
        phones = (List)map.get("com.adventnet.iam.UserPhone");
        phones = (phones==null)?(List)map.get("PHONES"):phones;
        properties = convertToProperties((String)map.get("PROPERTIES"));
        lastModifiedTime = getLong(map,"LAST_MODIFIED_TIME", lastModifiedTime);
        isCaptchEntered = getBooleanValue(map,"CAPTCHA_ENTERED_STATUS",false);
        userRealStatus = getInteger(map,"USER_REAL_STATUS",userRealStatus);
        dateOfBirth = getLong(map,"DATE_OF_BIRTH",dateOfBirth);
        expiryTime = getLong(map,"EXPIRY_TIME",-1);
    }

    /**
     * Flattens the user into string properties. The login name is written under four aliases and
     * the primary email under two. Nullable fields are added only when set, because
     * Properties.setProperty does not accept null values.
     */
    public Properties toV1Properties() {
        Properties props = new Properties();
        props.setProperty("ZOID",""+getZOID());
        props.setProperty("ZUID",""+getZUID());
        props.setProperty("USER_STATUS",""+getUserStatus());
        // Properties.setProperty rejects null values, so a user with no emails makes this throw.
        props.setProperty("LOGIN_NAME",getLoginName());
        props.setProperty("EMAILID",getPrimaryEmail());
        props.setProperty("EMAILIDS",getEmailIds());
        props.setProperty("EMAIL_ID",getPrimaryEmail());
        props.setProperty("LOGINNAME",getLoginName());
        props.setProperty("LOGINID",getLoginName());
        props.setProperty("LOGIN_ID",getLoginName());
        props.setProperty("FULL_NAME",getFullName());
        props.setProperty("FIRST_NAME",getFirstName());
        if(getLastName() != null) {
            props.setProperty("LAST_NAME",getLastName());
        }
        props.setProperty("DISPLAY_NAME",getDisplayName());
        if(ipAddress != null) {
            props.setProperty(IP_ADDRESS,ipAddress);
        }
        props.setProperty("IDP",""+IDP);
        props.setProperty("USER_ROLE",userRole+"");
        // Example: gender 1 gives "M", 0 gives "F", and the unset -1 gives "N".
        props.setProperty("GENDER",(gender == MALE)?"M":(gender== FEMALE)?"F":"N");
        props.setProperty("USER_REAL_STATUS",""+userRealStatus);
        if(country != null) {
            props.setProperty("COUNTRY",country);
        }
        if(language != null) {
            props.setProperty("LANGUAGE",language);
        }
        if(timezone != null) {
            props.setProperty("TIMEZONE",timezone);
        }
       
        // Exported under JOIN_TIME, although the field is registeredTime.
        props.setProperty("JOIN_TIME",""+registeredTime);
        if(skypeId != null) {
            props.setProperty("SKYPE_ID",skypeId);
        }
        if(mobile != null) {
            props.setProperty("MOBILE",mobile);
        }
        if(address != null) {
            props.setProperty("ADDRESS",address.toString());
        }
        if(workAddress != null) {
            props.setProperty("WORK_ADDRESS",workAddress.toString());
        }
        if(referer != null) {
            props.setProperty("REFERER",referer);
        }

        return props;
    }

    /**
     * Turns text into a long, with null or "" giving -1; any other non-numeric text such as "12a"
     * makes Long.parseLong throw NumberFormatException.
     */
    public long getLong(String lg) {
        return (lg != null && !lg.equals(""))?Long.parseLong(lg):-1;
    }

    @Deprecated
    public String getFullName() {
        return getUserFullName(getFirstName(), getLastName());
    }

    /**
     * When no first name is set, derives one from the primary email and stores it in the field. 64
     * is the code point of '@', so an address of the form local@domain yields "local", and text
     * without '@' is used whole. With no valid email, "" is stored, so later calls re-enter this
     * branch.
     */
    public String getFirstName() {
        if(firstName == null || firstName.trim().equals("")) {
            if(IAMUtil.isValid( getPrimaryEmail())) {
                firstName = (( getPrimaryEmail()).indexOf(64) !=-1) ? ( getPrimaryEmail()).substring(0,  getPrimaryEmail().indexOf(64)) : getPrimaryEmail();
            } else {
                firstName = "";
            }
        }
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Deprecated
    public void setFullName(String fullName) {
        setFirstName(fullName);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * A blank display name is replaced by the full name and cached in the field; an empty full
     * name leaves it blank, so the fallback runs again on the next call.
     */
    public String getDisplayName() {
        
        if(displayName == null || displayName.trim().equals("")) {
            displayName = getFullName();
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSkypeId() {
        return skypeId;
    }

    public void setSkypeId(String skypeId) {
        this.skypeId = skypeId;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public long getRegisteredTime() {
        return registeredTime;
    }

    public void setRegisteredTime(long registeredTime) {
        this.registeredTime = registeredTime;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    /**
     * Fetches the address once, only when the source map had no ADDRESS value. A null result or an
     * IAMException keeps the Address built in initialize, and the loaded flag is set either way,
     * so a failed lookup is not retried.
     */
    public Address getAddress() {
        if(data.get("ADDRESS") == null && !isAddressLoaded) {
            try{
                Address addr = IAMProxy.getInstance().getUserAPI().getUserAddress(getZUID());
                if(addr!=null) {
                    this.address = addr;
            }
            } catch(IAMException e) {
                 LOGGER.log(Level.SEVERE, "@@@@USERLAZYLOADING: Excpetion @User Address Lazy Loading : ", e);
        }
            isAddressLoaded =true;
        }
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Follows the same one-attempt rule as getAddress, keyed on WORK_ADDRESS.
     */
    public OrgLocation getWorkAddress() {
        if(data.get("WORK_ADDRESS") == null && !isWorkAddressLoaded ) {
            try{
                OrgLocation addr = IAMProxy.getInstance().getUserAPI().getUserWorkAddress(getZUID());
                if(addr!=null) {
                   this.workAddress = addr;
                }
            } catch(IAMException e) {
                 LOGGER.log(Level.SEVERE, "@@@@USERLAZYLOADING: Excpetion @User Work Address Lazy Loading : ", e);
    }
            isWorkAddressLoaded =true;
    }
        return workAddress;
    }

    public void setWorkAddress(OrgLocation workAddress) {
        this.workAddress = workAddress;
    }

    /**
     * Splits on '|' into country, language and timezone, in that order; missing trailing parts
     * leave the old values. Example: "US|en|UTC" sets all three, while "US" sets only country.
     * String.split drops trailing empty parts, so "US||" also sets only country.
     */
    public void updateLocaleInfo(String value) {
        if(value == null) {
            return;
        }
        String values[] = value.split("\\|");
        if(values.length>0) {
            country = values[0];
        }
        if(values.length>1) {
            language = values[1];
        }
        if(values.length>2) {
            timezone = values[2];
        }
    }

    /**
     * Passes the three locale fields, in the order updateLocaleInfo reads them, to concat with "|"
     * as the separator.
     */
    public String getLocaleInfo() {
        return concat("|", country, language, timezone);
    }

    public long getZOID() {
        return ZOID;
    }
    
    public String getParentZAID() {
        return parentZaid;
    }
    
    public String getZaid() {
        return this.zaid;
    }

    public void setZOID(long ZOID) {
        this.ZOID = ZOID;
    }

    @Deprecated
    public long getZUID() {
        return ZUID;
    }
    
    public String getZuid() {
        return zuidStr;
    }

    /**
     * Keeps the numeric and string ids in step; assigning the ZUID field directly would leave
     * getZuid stale.
     */
    public void setZUID(long ZUID) {
        this.ZUID = ZUID;
        this.zuidStr = String.valueOf(ZUID);
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public int getUserRealStatus() {
        return userRealStatus;
    }
    
    public long getDateOfBirth(){
        return dateOfBirth;
    }

    public void setUserRealStatus(int userRealStatus) {
        this.userRealStatus = userRealStatus;
    }

    public int getUserRole() {
        return userRole;
    }

    /**
     * Also mirrors the role into the data map, unlike most setters here, which change only the
     * field.
     */
    public void setUserRole(int userRole) {
        this.userRole = userRole;
        data.put("USER_ROLE", this.userRole);
    }

    public List<UserEmail> getEmails() {
        return emails;
    }

    /**
     * Cache for getEmailIds; the join is built only while this is empty.
     */
    private String emailids="";
    /**
     * Joins every entry's id with commas, then strips the trailing comma; two entries with ids a
     * and b give "a,b". The result is kept, so later list changes do not show up while the cache
     * is non-empty.
     */
    public String getEmailIds() {
        if(emailids.length() == 0 && emails != null) {
            for(UserEmail ue: emails) {
                emailids += ue.getEmailId()+",";
            }
            emailids = (emailids.endsWith(","))?emailids.substring(0,emailids.length() -1):emailids;
        }
        return emailids;
    }
    
    /**
     * Stores the list in the data map as well as the field, so both views agree.
     */
    public void setEmails(List<UserEmail> emails) {
        data.put("EMAILS", emails);
        this.emails = emails;
    }

    /**
     * True on the first confirmed entry that is an email address and is not one of the entries
     * getPrimaryEmail joins to IAMProxy.getMailDomain().
     */
    public boolean hasVerifiedEmail() {
        if(emails != null) {
            for(UserEmail ue:emails) {
                if(ue.isEmailId() && !ue.isZohoEmail() && ue.isConfirmed()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks phone-number entries whose mobile login name is confirmed; hasVerifiedMobile asks the
     * remote API instead.
     */
    public boolean hasVerifiedMobileScreenName() {
        if(emails != null) {
            for(UserEmail ue:emails) {
                if(ue.isPhoneNumber() && ue.isMobileLoginNameConfirmed()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the remote user API once. The loaded flag is set only on success, so after an
     * IAMException the next call tries again, and false is returned meanwhile.
     */
    public boolean hasVerifiedMobile() {

        if (!isverifiedMobileLoaded) {
            try {
                hasMobile = IAMProxy.getInstance().getUserAPI().hasVerifiedMobile(String.valueOf(ZUID));
                isverifiedMobileLoaded = true;
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, "@@@@USER: Exception while getting user mobile status: ", e);
            }
        }
        return hasMobile;
    }

    /**
     * Compares with equals, so the match is exact and case-sensitive; a null list means no match.
     */
    public boolean containsEmail(String emailId) {
        if(emails == null) {
            return false;
        }
        for(UserEmail ue : emails) {
            if(ue.getEmailId().equals(emailId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no email list, but an empty list when there is a list with no
     * confirmed email-address entries.
     */
    public ArrayList<UserEmail> getConfirmedEmailIds() {
        if(emails !=null) {
            ArrayList<UserEmail> confirmedEmails = new ArrayList<>(emails.size());
            for(UserEmail ue : emails) {
                if(ue.isEmailId() && ue.isConfirmed()) {
                    confirmedEmails.add(ue);
                }
            }
            return confirmedEmails;
        }
        return null;
    }

    @Deprecated
    public String getPrimaryEmail() {
        if(emails == null) {
            return null;
        }
        for(UserEmail ue : emails) {
            if(ue.isPrimary()) {
                return ue.getEmailId();
            }
        }
        for(UserEmail ue : emails) {
            if(ue.isZohoEmail()) {
                return ue.getEmailId()+"@"+IAMProxy.getMailDomain();
            }
        }
        for(UserEmail ue : emails) {
            if(ue.isPhoneNumber()) {
                return ue.getEmailId();
            }
        }
        
        return emails.get(0).getEmailId();
    }

    /**
     * Scans all entries. username takes the last entry flagged by isZohoEmail, joined to the mail
     * domain. pMail takes the primary entry, or until one is seen, the first other email-address
     * entry. phone takes the last non-email entry seen while pMail is still null. Organization
     * members then prefer pMail, then username, then phone; other users prefer username, then
     * pMail, then phone.
     */
    public String getDisplayId() {
        String pMail = null, phone = null, username = null;
        if(emails != null) {
            for(UserEmail ue:emails) {
                if(ue.isZohoEmail()) {
                    username = ue.getEmailId()+"@"+IAMProxy.getMailDomain();
                    continue;
                }
                
                if(ue.isPrimary()) {
                    pMail = ue.getEmailId();
                    continue;
                }
                if(pMail == null) {
                    if(ue.isEmailId()) {
                        pMail = ue.getEmailId();
                    } else {
                        phone = ue.getEmailId();
                    }
                }
            }
        }
        
        if(isOrgUser()){
            return (pMail!=null)?pMail:(username!=null)?username:phone;
        }
        else{
            return (username!=null)?username:(pMail!=null)?pMail:phone;
        }
    }
    
    /**
     * Considers only confirmed email-address entries not flagged by isZohoEmail. It returns the
     * primary one as soon as it is found; otherwise the last matching entry wins.
     */
    public String getContactEmail() {
        String email = null;
        if(emails != null) {
            for(UserEmail ue : emails) {
                if(ue.isEmailId() && !ue.isZohoEmail() && ue.isConfirmed()) {
                    if(ue.isPrimary()) { return ue.getEmailId(); }
                    email = ue.getEmailId();
                }
            }
        }
        return email;
    }

    public String getVerifiedPrimaryEmail() {	
        if(emails != null) {	
            for(UserEmail ue:emails) {
                if(ue.isEmailId() && ue.isConfirmed() && ue.isPrimary()) {
                    return ue.getEmailId();
                }	
            }	
        }	
        return null;	
    }	

    /**
     * Returns the confirmed primary email address if present; otherwise the first confirmed email
     * address, unlike getContactEmail, which keeps the last match.
     */
    public String getVerifiedEmail() {
        String ret = null;
        if(emails != null) {
            for(UserEmail ue : emails) {
                if(ue.isEmailId() && ue.isConfirmed()) {
                    if(ue.isPrimary()) {
                        return ue.getEmailId();
                    } else if(ret == null) { ret = ue.getEmailId(); }
                }
            }
        }
        return ret;
    }
    
    /**
     * Returns the first phone-number entry, whether or not it is confirmed.
     */
    public UserEmail getMobileScreenName() {
        if(emails == null) {
            return null;
        }
        UserEmail msn = null;
        for(UserEmail ue : emails) {
            if(ue.isPhoneNumber()) {
                msn = ue;
                break;
            }
        }
        return msn;
    }

    /**
     * The first entry whose status is 0 supplies the login name; when none has that status, the
     * primary email is used instead.
     */
    public String getLoginName() {
        if(emails == null) {
            return null;
        }
        for(UserEmail ue:emails) {
            if(ue.getStatus() == 0) {
                return ue.getEmailId();
            }
        }
        return getPrimaryEmail();
    }

    /**
     * Returns the bare id of the first entry flagged by isZohoEmail, without the mail-domain
     * suffix that getPrimaryEmail adds.
     */
    public String getZohoID() {
        if(emails == null) {
            return null;
        }
        for(UserEmail ue:emails) {
            if(ue.isZohoEmail()) {
                return ue.getEmailId();
            }
        }
        return null;
    }

    public int getIDP(){
        return IDP;
    }

    public boolean isCentralOrgUser() {
    	// getAccountType may trigger an org lookup on first use; the comparison ignores case.
    	return AccountsConstants.AccountType.CENTRALORG.name().equalsIgnoreCase(getAccountType());
     }
    
    
/**
 * Indicates the user is <i>Client</i> user or not. 
 * @return Returns <code>true</code> if user is Client user. Otherwise <code>false</code>
 */
    public boolean isClientPortalUser() {
        return AccountsConstants.AccountType.CLIENT.name().equalsIgnoreCase(getAccountType());
        
    }
/**
 * Indicates the user is a organization member or not.
 * @return Returns <code>true</code> if user is organization member. Otherwise <code>false</code>.
 */
    public boolean isOrgUser(){
        // ZOID stays at its -1 default unless a ZOID was supplied or set.
        return (ZOID != -1);
    }
/**
 * Indicates user is an organization Administrator or not.
 * @return Returns <code>true</code> if user is an administrator. Otherwise <code>false</code>.
 */
    public boolean isOrgAdmin(){
        return (userRole == ORG_ADMIN) || (userRole == ORG_CONTACT_PERSON);
    }

/**
 * Indicates user is an partner administrator or not. 
 * @return Returns <code>true</code>, If user is partner administrator. Otherwise <code>false</code>.
 */
    public boolean isPartnerAdmin(){
        // Requires both a partner account type, as reported by isPartnerAccount, and an
        // organization admin role.
        if(isPartnerAccount()) {
            return isOrgAdmin();
        }
        return false;
    }

    /**
     * Indicates user is a partner super administrator or not.
     *
     * @return Returns <code>true</code>, If user is super administrator. Otherwise <code>false</code>.
     */
    public boolean isPartnerSuperAdmin() {
        if (isPartnerAccount()) {
            return isOrgSuperAdmin();
        }
        return false;
    }



    /**
     * Indicates user is a super administrator or not.
     * @return Returns <code>true</code>, If user is super administrator. Otherwise <code>false</code>.
     */
    public boolean isOrgSuperAdmin() {
        return (userRole == SUPER_ADMIN);
    }


    /**
 * Indicates user is a partner user or not.
 * @return Returns <code>true</code>, If user is an partner user. Otherwise <code>false</code>. 
 */
    public boolean isPartnerUser() {
        // Depends only on PARENT_ZAID being present in some map passed to initialize; account type
        // is not consulted here.
        return parentZaid != null;
    }
    
    /**
     * Creates the list on first use. Unlike setEmails, it does not touch the data map or the
     * cached getEmailIds string.
     */
    public void addEmail(UserEmail ue) {
        if(emails == null) {
            emails = new ArrayList<>();
        }
        emails.add(ue);
    }

    /**
     * True on the first confirmed email address not flagged by isZohoEmail, or on the first phone
     * entry with a confirmed mobile login name. Otherwise it asks the remote API through
     * hasVerifiedMobile, and as a last resort accepts a list whose only entry is one flagged by
     * isZohoEmail.
     */
    public boolean isConfirmed() {
        for (UserEmail ue : emails) {
            if (ue.isEmailId() && !ue.isZohoEmail() && ue.isConfirmed()) {
                return true;
            }
            if (ue.isPhoneNumber() && ue.isMobileLoginNameConfirmed()) {
                return true;
            }
        }
        boolean hasVerifiedMobile = hasVerifiedMobile();
        return hasVerifiedMobile ? hasVerifiedMobile : emails.size()==1 && emails.get(0).isZohoEmail();
    }

    public boolean isActive() {
        return userStatus == ACTIVE;
    }

    public boolean isExpired() {
        return userStatus == EXPIRED;
    }

    public boolean isClosed() {
        return userStatus == CLOSED;
    }
    
    /**
     * Lowercases the argument, so it matches only stored ids held in lower case. When there is no
     * direct match, it tries again with the name IAMUtil.getUserNameFromBlockedEmail derives, if
     * IAMUtil.isValid accepts that name.
     */
    public UserEmail getEmail(String emailid) {
        if(emailid == null) {
            return null;
        }
        emailid = emailid.toLowerCase();
        for(UserEmail ue : this.emails) {
            if(ue.getEmailId().equals(emailid)) {
                return ue;
            }
        }

        String temp = IAMUtil.getUserNameFromBlockedEmail(emailid);
        if(IAMUtil.isValid(temp)) {
            for(UserEmail email : this.emails) {
                if (email.getEmailId().equals(temp)) return email;
            }
        }

        return null;
    }

    /**
     * Properties parsed from the map in initialize take precedence. Otherwise one remote fetch is
     * made: an empty or null result leaves properties null, and the loaded flag is set even after
     * an IAMException, so no retry happens.
     */
    public Properties getProperties() {
    
        if(properties == null && !isUserPropertiesLoaded) {
            try{
                List<AccountsProto.Account.User.Properties> userProperties = IAMProxy.getInstance().getUserAPI().getUserProperties(getZUID());
                if(userProperties != null && userProperties.size() > 0) {
                    properties = new Properties();
                    for(AccountsProto.Account.User.Properties property: userProperties) {
                        properties.put(property.getPropName(), property.getPropValue());
                    }
                }
            } catch(IAMException e) {
                 LOGGER.log(Level.SEVERE, "@@@@USERLAZYLOADING: Excpetion @User Properties Lazy Loading : ", e);
            }
            isUserPropertiesLoaded =true;
        }
        return properties;
    }

    /**
     * Writes each entry as name=value and joins entries with ';', removing any ';' inside names
     * and values so the separator stays unambiguous, then drops the final ';'. Example: a=1 and
     * b=2 give "a=1;b=2", in whatever order propertyNames returns.
     */
    public static String convertToText(Properties props) {
        String toreturn = "";
        for(Enumeration keys = props.propertyNames(); keys.hasMoreElements();) {
            String name = (String)keys.nextElement();
            String value = props.getProperty(name);
            toreturn += name.replace(";", "")+"="+value.replace(";", "")+";";
        }
        return toreturn.endsWith(";")?toreturn.substring(0, toreturn.length()-1):toreturn;
    }

    /**
     * Parses the format convertToText writes. Null or "" gives null rather than an empty
     * Properties. A segment with no '=' gets an empty value, so "a=1;b" yields a=1 and b="".
     */
    public static Properties convertToProperties(String text) {
        if(text == null || text.equals("")) {
            return null;
        }
        String props[] = text.split(";");
        Properties p = new Properties();
        for(String prop:props) {
            String pk[]=prop.split("=");
            p.setProperty(pk[0], (pk.length>1)?pk[1]:"");
        }
        return p;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    @Deprecated
    public String getMobile() {
        return getContactMobile();
    }
    
    /**
     * A mobile from the source map wins. Otherwise the first phone-number entry is used only if it
     * is confirmed, and its id is cached in the mobile field, so later list changes are not seen.
     */
    public String getContactMobile(){
        if(mobile==null){
            UserEmail msn =null;
        msn = getMobileScreenName();
        if(msn !=null && msn.isConfirmed()) {
            mobile = msn.getEmailId();
        }
        }
        return mobile;
    }
    
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isGroup() {
        // Covers both active and closed groups; isActiveGroup matches only the active one.
        return (userStatus == GROUP || userStatus == GROUP_CLOSED);
    }

    public boolean isActiveGroup() {
        return userStatus == GROUP;
    }

    /**
     * Also mirrors the value into the data map, as setUserRole does.
     */
    public void setZaid(String zaid){
        this.zaid = zaid;
        data.put("ZAID", zaid);
    }

    /**
     * True when the login name differs from the primary email, for example when a status-0 entry
     * is not the primary-flagged entry.
     */
    public boolean isLoginNameExists(){
        // Both calls return null when emails is null, which is treated as no login name.
        return getPrimaryEmail() != null && !getPrimaryEmail().equals(getLoginName());
    }

    /**
     * Fetches the status only when the source map had no CAPTCHA_ENTERED_STATUS. The loaded flag
     * is set even after an IAMException, leaving the value from initialize, which defaults to
     * false.
     */
    public boolean isCaptchaEntered(){
        if(data.get("CAPTCHA_ENTERED_STATUS") == null && !isCaptchEnteredStatusLoaded ) {
            try{
                isCaptchEntered = IAMProxy.getInstance().getUserAPI().isCaptchaEnteredUser(getZUID());
            } catch(IAMException e) {
                 LOGGER.log(Level.SEVERE, "@@@@USERLAZYLOADING: Excpetion @User Captcha status Lazy Loading : ", e);
    }

            isCaptchEnteredStatusLoaded =true;
    }
        return isCaptchEntered;
    }
    
    public void setUserPreference(UserPreference userPreference) {
        this.userPreference = userPreference;
    }
    
    /**
     * Fetches the preference once, unless one was set earlier. The initiated flag is set only on
     * success, so a failed fetch is retried on the next call.
     */
    public UserPreference getUserPreference() {
        if ((userPreference == null) && !isPreferenceInitiated) {
            try {
                setUserPreference(IAMProxy.getInstance().getUserAPI().getUserPreference(this.getZUID()));
                this.isPreferenceInitiated = true;
                LOGGER.log(Level.FINE, "UserPreference returned from DB for the user {0}", this.getZUID());
            } catch (IAMException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }else {
            LOGGER.log(Level.FINE, "UserPreference returned from current logged in user of ZUID {0}", this.getZUID());
        }
        return userPreference;
    }

    public boolean isPartnerAccount(){
        // Matches the lowercased account type against the configured list of partner account
        // types.
        return (getAccountType()!=null) && AccountsConfiguration.PARTNER_ACCOUNT_TYPES.checkCommaSpearatedList(getAccountType().toLowerCase(),false);
    }

    /**
     * Resolved once and cached. When the current user's org has the same ZOID it is reused, saving
     * a remote org lookup. An IAMException yields ORG. A non-org user, or an org that cannot be
     * found, yields PERSONAL, so after the first call this never returns null.
     */
    private String getAccountType() {
        if (accountType == null) {
            try {
                if (ZOID != -1) {
                    Org org = IAMUtil.getCurrentUserOrg() != null && IAMUtil.getCurrentUserOrg().getZOID() == ZOID ? IAMUtil.getCurrentUserOrg() : IAMProxy.getInstance().getOrgAPI().getOrg(ZOID);
                    if (org != null) {
                        accountType = org.getAccountType();
                    }
                }
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, "Unable get Account type of ZUID " + this.getZUID(), e);
                accountType = AccountsConstants.AccountType.ORG.name();
            }
            if (accountType == null) {
                accountType = AccountsConstants.AccountType.PERSONAL.name();
            }

        }
        return accountType;
    }

    /**
     * Joins the valid parts with one space: "Ann" and "Lee" give "Ann Lee", a lone last name is
     * returned as is, and two invalid parts give "".
     */
    private String getUserFullName(String first_name,String last_name){
        if(IAMUtil.isValid(first_name)) {
            StringBuilder retStr = new StringBuilder(first_name);
            if(IAMUtil.isValid(last_name)) {
                retStr.append(' ').append(last_name);
            }
            return retStr.toString();
        }
        if(IAMUtil.isValid(last_name))   return last_name;
        return "";
    }

    /**
     * True as soon as any entry is a phone number, whether or not it is confirmed.
     */
    public boolean isPhoneNumberSignup() {
        boolean isPhoneNumberSignup = false;
    	List<UserEmail> userEmail = getEmails();
    	if (userEmail != null) {
            for (UserEmail um : userEmail) {
                if (um.isPhoneNumber()) {
                    isPhoneNumberSignup = true;
                    break;
    }
            }
    	}
    	return isPhoneNumberSignup;
    }
    
    /**
     * Calls the remote API only when the configuration key userexpiry.lazyload.enabled is "true",
     * ignoring case, and no fetch has yet succeeded. Otherwise it returns the EXPIRY_TIME value
     * from initialize, or -1. A failed fetch is retried on the next call.
     */
    public Long getUserExpiryTimeInMillis(){
         
        if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("userexpiry.lazyload.enabled", "false")) &&  !isExpiryTimeLoaded ){
            try{
                expiryTime = IAMProxy.getInstance().getUserAPI().getUserExpiryTimeInMillis(zuidStr);
                isExpiryTimeLoaded=true;
            }
            catch(IAMException e){
                LOGGER.log(Level.WARNING, "@@@@USER: Exception while getting user expiry time: ", e);
            }
        }
        return expiryTime;
    }
    
    /**
     * Makes one remote attempt per instance; after an IAMException the flag is still set, and null
     * is returned from then on.
     */
    public VOMap<String> getCustomFields(){
        
        if(!isCustomFieldsInitialized){
            try{
                customFields = IAMProxy.getInstance().getUserAPI().getCustomFields(String.valueOf(ZUID));
            }
            catch(IAMException e){
                LOGGER.log(Level.SEVERE, "@@@@Exception while loading @Custom Fields  : " + getZUID(),e);
            }
            isCustomFieldsInitialized=true;
        }
        return customFields;   
    }
    
    /**
     * Fetches user info once, catching any exception. If that fetch fails, the state stays null
     * for the life of this object.
     */
    public String getState() {
        if(!isUserInfoInited){
            try{
                userInfo = IAMProxy.getInstance().getUserAPI()._getUserInfo(zuidStr);
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, "@@@@Exception while fetching @state",e);
            }
            isUserInfoInited=true;
    }
        return userInfo != null ? userInfo.getState() : null;
    }

}
