/*
 * Holds one address-book contact: names, birthday parts, emails, phones, web URLs, IM ids,
 * addresses, categories, status codes and free-form properties. A contact is filled from a
 * key/value map through initialize, from a User, or from positional arguments plus a
 * "<c>"-separated info string. getData turns the fields back into a map under the same keys,
 * dropping null strings and -1 longs, so a map built by getData can be fed back to initialize.
 * Addresses, phones, web URLs, IM ids and the biography are fetched lazily through the IAMProxy
 * contact API on first read, but only when a contactId is set, and are then cached in their
 * fields. Externalizable serialization writes the whole object as one JSON string and rebuilds it
 * through initializeJSON.
 */
package com.adventnet.iam;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * @see User
 */
public class UserContact extends VO implements Externalizable
{
	/**
	 * Records warnings from failed lazy loads, from copying extra data, and from stream errors.
	 * Only readExternal rethrows after logging; the other callers return null or carry on.
	 */
	private static final Logger LOGGER = Logger.getLogger(UserContact.class.getName());

	/** Serialization version UID */
	private static final long serialVersionUID=-6409456311493881783L;
	
	/** Online status */
	public static final int OFFLINE=0;
	public static final int ONLINE=1;
	public static final int INVISIBLE=2;
	/**
	 * HIDDEN shares the value -15 with CONTACT_DELETED, and isDeleted compares status with -15, so
	 * a status of HIDDEN also reads as deleted.
	 */
	public static final int HIDDEN=-15;
	public static final int BUSY=3;
	public static final int IDLE=4;
	/**
	 * Negative codes mark states that are not mutual. isMutualContact treats any status >= 0 as
	 * mutual, so OFFLINE through IDLE and DC_MUTUAL count as mutual, and every negative code does
	 * not.
	 */
	public static final int PENDING=-1;
	public static final int REJECT=-2;
	public static final int REQACC=-3;
	public static final int DELETE=-4;
    public static final int REMOVE=-5;
    public static final int REMIND_ME_LATER=-6;
	/**
	 * Each DC_ request code sits 20 below its plain counterpart, for example PENDING -1 and
	 * DC_PENDING -21. isPending accepts both forms.
	 */
	public static final int DC_MUTUAL=11;
	public static final int DC_PENDING=-21;
	public static final int DC_REJECT=-22;
	public static final int DC_REQACC=-23;
	public static final int DC_DELETE=-24;
    public static final int DC_REMOVE=-25;
    public static final int DC_REMIND_ME_LATER=-26;
    /**
     * NO_CHAT is the default status, so a new contact is not mutual until a status is set or read
     * from data.
     */
    public static final int NO_CHAT = -10;
    public static final int INVITED_TO_ZOHO = -11;
    /**
     * isSuggested tests status against this value.
     */
    public static final int SUGGESTED = -12;
	
    /** show in buddy-list value */
	public static final int AUTO=0;
	/**
	 * show_status takes AUTO (its default), ALWAYS_SHOW or NEVER_SHOW.
	 */
	public static final int ALWAYS_SHOW=1;
	public static final int NEVER_SHOW=2;
	public static final int CONTACT_DELETED=-15;
    
	/** Phone, IM and web URL types */
	public static final String PHONE_MOBILE="MOBILE_ph";
    /**
     * Each type name ends in a suffix for its group: _ph, _im or _web.
     */
    public static final String PHONE_HOME="HOME_ph";
    public static final String PHONE_WORK="WORK_ph";
    public static final String PHONE_FAX="FAX_ph";
    public static final String PHONE_OTHERS="OTHERS_ph";
    public static final String IM_GOOGLE="GOOGLE_im";
    public static final String IM_YAHOO="YAHOO_im";
    public static final String IM_SKYPE="SKYPE_im";
    public static final String IM_AOL="AOL_im";
    public static final String IM_JABBER="JABBER_im";
    public static final String IM_MSN="MSN_im";
    public static final String IM_ICQ="ICQ_im";
    public static final String IM_OTHERS="OTHERS_im";
    public static final String WEB_HOME="HOME_web";
    public static final String WEB_WORK="WORK_web";
    public static final String WEB_BLOG="BLOG_web";
    public static final String WEB_LINKED_IN="LINKED_IN_web";
    public static final String WEB_AMAZON="AMAZON_web";
    public static final String WEB_FLICKR="FLICKR_web";
    public static final String WEB_DELICIOUS="DELICIOUS_web";
    public static final String WEB_OTHERS="OTHERS_web";
    public static final String WEB_FACEBOOK="FACEBOOK_web";
    public static final String WEB_TWITTER="TWITTER_web";
    
    /**
     * isGroupContact compares contactType with the literal 2, which equals this constant.
     * contactType defaults to CONTACT_TYPE_USER.
     */
    public static final int CONTACT_TYPE_GROUP = 2;
    public static final int CONTACT_TYPE_USER = 1;
    
	/** property name of contactid */
	private long contactId=-1;
	/** property name of clientId */
	private String clientId=null;
	/** property name of contact last modified time */
	private long lastModifiedTime=-1;
	/** property name of current user contact id */
	private long zid=-1;
	/** property name of contact firstName */
	private String firstName=null;
	/** property name of contact middleName */
	private String middleName=null;
	/** property name of contact lastName */
	private String lastName=null;
	/** property name of contact userId */
	private long zohoId=-1;
	/** property name of contact nickName */
	private String nickName=null;
	/**
	 * Day, month and year are kept as separate strings. setBirthday and setBirthMonth zero-pad
	 * one-character input, and the day and month getters pad again on read.
	 */
	private String birthday=null;
    /** property name of contact birthmonth */
    private String birthmonth=null;
    /** property name of contact birthyear */
    private String birthyear=null;
	/**
	 * birthdate is a separate snapshot. initialize builds it from the three parts with
	 * placeholders, while the other constructors copy a caller string. Later calls to the birthday
	 * setters do not update it.
	 */
	private String birthdate=null;
	/** property name of contact biography */
	protected String biography=null;
	/** property name of contact photoUrl */
	private String photoUrl=null;
	/** property name of contact loginName */
	private String loginName=null;
	/** property name of contact homeAddress */
	private ContactAddress homeAddress=null;
	/** property name of contact addessList */
	protected List<ContactAddress> addressList=null;
	/** property name of contact title */
	private String title=null;
	/** property name of contact jobTitle */
	private String jobTitle=null;
	/** property name of contact designation */
	private String designation=null;
	/** property name of contact company Name */
	private String companyName=null;
	/** property name of contact workAddress */
	private ContactAddress workAddress=null;
	/** property name of contact phoneList */
	protected ArrayList<Phone> phoneList=null;
	/** property name of contact webUrls */
	protected ArrayList<WebURL> webUrls=null;
        /** property name of contact imsIds */
	protected ArrayList<ImsId> imsIds=null;
	/** property name of contact email */
	private String email=null;
	/** property name of contact skypeId */
	private String skypeId=null;
	/** property name of contact emailids */
	private String emailids="";
	/** property name of contact Emails */
	protected List<ContactEmail> emails=null;
	/**
	 * initialize recomputes this flag. The User and positional constructors leave it at true.
	 */
	private boolean isOrgUser=true;
    /** property name of contact status */
	private int status = NO_CHAT;
    /** property name of contact type */
	private int contactType = CONTACT_TYPE_USER;
    /** property name of category list */
	private Properties categoryList=null;
    /** property name of usage count */
    private long usageCount=0;
    /** property name of buddy usage count */
    private long buddyUsageCount=0;
    /** property name of show status */
    private int show_status=AUTO;
    /** property name of created time */
    private long createdTime = -1;
    /** property name of user gender */
    private String gender=null;
    /** property name of prefix */
    private String namePrefix=null;
    /** property name of suffix */
    private String nameSuffix=null;
    /** property name of language */
    private String language=null;
    /** property name of timezone */
    private String timezone=null;
    /** property name of isHomeAddressEmpty */
    private boolean isHomeAddressEmpty=false;
    /** property name of isWorkInfoEmpty */
    private boolean isWorkInfoEmpty=false;

    /**
     * Static, so the value is shared by every instance: setDc on one contact changes getDc and the
     * DC_INFO written by getData for all of them.
     */
    private static String dc = null;

    /**
     * ZUID key
     */
    private static final String ZID = "ZID";
    /**
     * initialize tries ZID first and falls back to this key. getData writes only ZID.
     */
    private static final String ZUID = "ZUID";

    /**
     * CONTACT ID key
     */
    private static final String CONTACT_ID = "CONTACT_ID";

    /**
     * CLIENT ID key
     */
    private static final String CLIENT_ID = "CLIENT_ID";
    /**
     * CONTACT FULL NAME
     */
    private static final String CONTACT_NAME ="CONTACT_NAME";
    /**
     * GENDER key
     */
    private static final String CONTACT_GENDER ="CONTACT_GENDER";
    /**
     * Contact zuid  key
     */
    private static final String CONTACT_ZUID="CONTACT_ZUID";
    /**
     * Contact status key
     */
    private static final String CONTACT_STATUS="CONTACT_STATUS";
    /**
     * Contact show status key
     */

    private static final String SHOW_STATUS="SHOW_STATUS";

    private static final String CONTACT_TYPE ="CONTACT_TYPE";

    /**
     * Contact emailId key
     */
    private static final String  CONTACT_EMAIL_ID="CONTACT_EMAIL_ID";

    /**
     * Contact primary email key
     */
    private static final String  CONTACT_PRIMARY_EMAIL="CONTACT_PRIMARY_EMAIL";

    /**
     * CONTACT email status key
     */
    private static final String  CONTACT_EMAIL_STATUS="CONTACT_EMAIL_STATUS";
    /**
     * Category list key
     */
    private static final String CATEGORY_LIST ="CATEGORY_LIST";
    /**
     * USage count key
     */
    private static final String USAGE_COUNT="USAGE_COUNT";

    private static final String BUDDY_USAGE_COUNT="BUDDY_USAGE_COUNT";
    /**
     * Created time key
     */
    private static final String CREATED_TIME="CREATED_TIME";
    /**
     * Last modified time key
     */
    private static final String LAST_MODIFIED_TIME="LAST_MODIFIED_TIME";
    /**
     * Login name key
     */
    private static final String LOGIN_NAME="LOGIN_NAME";
    /**
     * Contact firstName  key
     */
    private static final String  CONTACT_FIRSTNAME="CONTACT_FIRSTNAME";
    /**
     * Contact middleName  key
     */
    private static final String  CONTACT_MIDDLENAME="CONTACT_MIDDLENAME";
    /**
     * Contact lastName  key
     */
    private static final String  CONTACT_LASTNAME="CONTACT_LASTNAME";

    /**
     * All emails encoded in one string joined by "<cemls>". getData writes it, and
     * initializeContactEmail splits it and passes each piece to ContactEmail.initialize.
     */
    private static final String  CONTACT_EMAIL_IDS="CONTACT_EMAIL_IDS";

    /**
     * A List<ContactEmail> object under this key is read only when CONTACT_EMAIL_IDS is absent.
     */
    private static final String EMAILS="EMAILS";

    /**
     * Holds the packed string in the positional format that toInfoString produces.
     */
    private static final String  CONTACT_INFO="CONTACT_INFO";
    /**
     * Contact nick name key
     */
    private static final String  CONTACT_NICKNAME="CONTACT_NICKNAME";
    /**
     * Contact birth day key
     */
    private static final String  CONTACT_BIRTHDAY="CONTACT_BIRTHDAY";
    /**
     * Contact birth month key
     */
    private static final String  CONTACT_BIRTHMONTH="CONTACT_BIRTHMONTH";
    /**
     * Contact birth year key
     */
    private static final String  CONTACT_BIRTHYEAR="CONTACT_BIRTHYEAR";
      /**
     * Contact birth date key
     */
    private static final String  CONTACT_BIRTHDATE="CONTACT_BIRTHDATE";
   /**
     * Contact biography key
     */
    private static final String  CONTACT_BIOGRAPHY="CONTACT_BIOGRAPHY";
/**
     * Contact photo URL key
     */
    private static final String  CONTACT_PHOTOURL="CONTACT_PHOTOURL";
    /**
     * Contact title key
     */
    private static final String  CONTACT_TITLE="CONTACT_TITLE";
    /**
     * Contact jobTitle key
     */
    private static final String  CONTACT_JOBTITLE="CONTACT_JOBTITLE";
    /**
     * Contact designation key
     */
    private static final String  CONTACT_DESIGNATION="CONTACT_DESIGNATION";
    /**
     * Contact prefix key
     */
    private static final String  CONTACT_PREFIX="CONTACT_PREFIX";
    /**
     * Contact suffix key
     */
    private static final String  CONTACT_SUFFIX="CONTACT_SUFFIX";
    /**
     * Contact language key
     */
    private static final String  CONTACT_LANGUAGE="CONTACT_LANGUAGE";
    /**
     * Contact Time Zone key
     */
    private static final String  CONTACT_TIMEZONE="CONTACT_TIMEZONE";
    /**
     * Contact home address key
     */
    private static final String  CONTACT_HOME_ADDRESS="CONTACT_HOME_ADDRESS";
    /*
     * Contact Home first line address key
     */
    private static final String  CONTACT_HOME_ADDRESS1="CONTACT_HOME_ADDRESS1";
    /*
     * Contact Home City key
     */
    private static final String  CONTACT_HOME_CITY="CONTACT_HOME_CITY";
    /*
     * Contact home Country key
     */
    private static final String  CONTACT_HOME_COUNTRY="CONTACT_HOME_COUNTRY";
    /*
     * Contact home State Key
     */
    private static final String  CONTACT_HOME_STATE="CONTACT_HOME_STATE";
    /*
     * Contact home Postal code Key
     */
    private static final String  CONTACT_HOME_POSTALCODE="CONTACT_HOME_POSTALCODE";
        
    /**
     * Contact Work information key
     */
    private static final String  CONTACT_WORK_ADDRESS="CONTACT_WORK_ADDRESS";
    /*
     * Contact work first line address key
     */
    private static final String  CONTACT_WORK_ADDRESS1="CONTACT_WORK_ADDRESS1";
    /*
     * Contact work Cityu key
     */
    private static final String  CONTACT_WORK_CITY="CONTACT_WORK_CITY";
    /*
     * Contact work country key
     */
    private static final String  CONTACT_WORK_COUNTRY="CONTACT_WORK_COUNTRY";
    /*
     * Contact work state key
     */
    private static final String  CONTACT_WORK_STATE="CONTACT_WORK_STATE";
    /*
     * Contact work postal code key
     */
    private static final String  CONTACT_WORK_POSTALCODE="CONTACT_WORK_POSTALCODE";
    /**
     * Contact company name key
     */
    private static final String  CONTACT_WORK_COMPANY="CONTACT_WORK_COMPANY";

    private static final String  WEB_URL_INFO="WEB_URL_INFO";

    private static final String  PHONE_INFO="PHONE_INFO";

    /**
     * Semicolon-separated key=value text, parsed by convertToProps in initialize and written back
     * by convertToString in getData.
     */
    private static final String  PROPERTIES="PROPERTIES";

    /**
     * Written from the shared static dc value.
     */
    private static final String  DC_INFO="DC_INFO";

    /**
     * initialize copies each of these keys verbatim into extraDetailsMap when its value passes
     * IAMUtil.isValid. getData copies them back through setExtraData. This way address, company,
     * URL, phone and biography strings round-trip as text without being parsed into objects.
     */
    private static final List<String> EXTRA_KEYS= Arrays.asList(CONTACT_HOME_ADDRESS,CONTACT_HOME_ADDRESS1
       ,CONTACT_HOME_CITY,CONTACT_HOME_COUNTRY
       ,CONTACT_HOME_STATE,CONTACT_HOME_POSTALCODE
       ,CONTACT_WORK_ADDRESS,CONTACT_WORK_ADDRESS1
       ,CONTACT_WORK_CITY,CONTACT_WORK_COUNTRY
       ,CONTACT_WORK_STATE,CONTACT_WORK_POSTALCODE
       ,CONTACT_WORK_COMPANY,WEB_URL_INFO,PHONE_INFO,CONTACT_BIOGRAPHY);


    /**
     * Parsed from PROPERTIES. The org_manual entry decides isOrgUser in initialize.
     */
    private Properties properties = null;

    /**
     * Held only in memory. getData does not include the photo bytes.
     */
    private byte[] photo = null;
    /**
     * Raw strings for the EXTRA_KEYS entries, filled by initialize and merged into every getData
     * map.
     */
    public Map<String,Object> extraDetailsMap = new HashMap<String,Object>();
	/**
	 * Default constructor
	 */
	public UserContact(){
	}

	/**
	 * Constructor
	 * @param firstName firstName
	 * @param zohoId zuid
	 * @param email email
	 * @param nickName nickName
	 * @param birthday birthday
	 * @param photoUrl photourl
	 */
	public UserContact(String firstName, Long zohoId, String email, String nickName, String birthday, String photoUrl){
		// The birthday argument goes into birthdate, not into the day field. getBirthday and
		// getBirthDate are therefore built from the unset parts, not from this string.
		this.firstName=IAMUtil.removeNullChar(firstName);
		// The Long argument is unboxed, so passing null throws NullPointerException.
		this.zohoId=zohoId;
		this.email=IAMUtil.removeNullChar(email);
		this.nickName=IAMUtil.removeNullChar(nickName);
		this.birthdate=IAMUtil.removeNullChar(birthday);
		this.photoUrl=IAMUtil.removeNullChar(photoUrl);
	}
    
    /**
     * The map passes to the parent constructor first, then to this class's initialize.
     */
    public UserContact(Map<String,Object> data){
		super(data);
		initialize(data);
	}

    @Override
    public void initialize( Map<String,Object> data) {

		// Falls back to ZUID only when the ZID lookup gives the -1 default, so a map that carries
		// only ZUID still sets zid.
		zid=getLongValue(data, ZID,-1);
		if(zid==-1)
		{
			zid=getLongValue(data, ZUID, -1);
		}
        contactId=getLongValue(data, CONTACT_ID,-1);
        clientId = IAMUtil.removeNullChar((String)data.get(CLIENT_ID));

        // When present, CONTACT_NAME takes precedence over CONTACT_FIRSTNAME for firstName.
        // getData writes firstName under both keys, so either reading works.
        String CONTACT_NAME = IAMUtil.removeNullChar((String)data.get("CONTACT_NAME"));
        if(CONTACT_NAME == null){
            firstName=IAMUtil.removeNullChar((String)data.get("CONTACT_FIRSTNAME"));
        } else {
            firstName = IAMUtil.removeNullChar(CONTACT_NAME);
        }

        middleName=IAMUtil.removeNullChar((String)data.get("CONTACT_MIDDLENAME"));
        lastName=IAMUtil.removeNullChar((String)data.get("CONTACT_LASTNAME"));
        gender=IAMUtil.removeNullChar((String)data.get("CONTACT_GENDER"));
        zohoId=getLong(data, "CONTACT_ZUID",-1);
        // status, show_status and contactType fall back to their current values. On a new object a
        // missing key keeps NO_CHAT, AUTO and CONTACT_TYPE_USER.
        status=getInteger(data, "CONTACT_STATUS",status);
        show_status=getInteger(data, SHOW_STATUS,show_status);
        contactType=getInteger(data, CONTACT_TYPE,contactType);


			// initializeContactEmail replaces emails wholesale. If CONTACT_EMAIL_ID is given and
			// the map has no CONTACT_EMAIL_STATUS key, that address is appended with status 0, and
			// addEmail skips it if it is already listed. Otherwise email is replaced by the
			// primary address found in the list, which may be null.
			email = IAMUtil.removeNullChar((String) data.get(CONTACT_EMAIL_ID));
			initializeContactEmail(data);
			if(email!=null && !data.containsKey(CONTACT_EMAIL_STATUS))
			{
				// Status 0 is the value the User constructor gives a primary address. The id
				// argument here is -1, meaning no contact id.
				ContactEmail contactEmail = new ContactEmail(-1l, zid, email, 0);
				addEmail(contactEmail);
			}
			else
			{
				email = getPrimaryEmail();
			}

        // A missing key gives null. An empty string also ends as null because convertToProps
        // returns null for blank text, so getData's "" output round-trips to null.
        categoryList=data.get(CATEGORY_LIST)==null?null:convertToProps((String)data.get(CATEGORY_LIST));
        usageCount=getLong(data, USAGE_COUNT,0);
        buddyUsageCount=getLong(data, BUDDY_USAGE_COUNT,0);
        createdTime=getLong(data, CREATED_TIME,-1);
        lastModifiedTime = getLong(data, LAST_MODIFIED_TIME,-1);
        loginName=(String) data.get(LOGIN_NAME);
        // This is the full-field layout, chosen when the map carries CONTACT_FIRSTNAME or
        // CONTACT_EMAIL_IDS, as maps built by getData for a named contact do. Other maps fall back
        // to the packed CONTACT_INFO string below.
        if(data.containsKey(CONTACT_FIRSTNAME) || data.containsKey(CONTACT_EMAIL_IDS)){
            nickName=IAMUtil.removeNullChar((String)data.get(CONTACT_NICKNAME));
            // The setters skip invalid input, so on a reused object an absent part keeps its old
            // value.
            setBirthday(IAMUtil.removeNullChar((String)data.get(CONTACT_BIRTHDAY)));
            setBirthMonth(IAMUtil.removeNullChar((String)data.get(CONTACT_BIRTHMONTH)));
            setBirthYear(IAMUtil.removeNullChar((String)data.get(CONTACT_BIRTHYEAR)));
            // Example: day "5", month "3" and no valid year give "YY-03-05".
            birthdate=IAMUtil.removeNullChar(getBirthDateString());
            photoUrl=IAMUtil.removeNullChar((String)data.get(CONTACT_PHOTOURL));
            title=IAMUtil.removeNullChar((String)data.get(CONTACT_TITLE));
            jobTitle=IAMUtil.removeNullChar((String)data.get(CONTACT_JOBTITLE));
            designation=IAMUtil.removeNullChar((String)data.get(CONTACT_DESIGNATION));
            namePrefix=IAMUtil.removeNullChar((String)data.get(CONTACT_PREFIX));
            nameSuffix=IAMUtil.removeNullChar((String)data.get(CONTACT_SUFFIX));
            language=IAMUtil.removeNullChar((String)data.get(CONTACT_LANGUAGE));
            timezone=(String)data.get(CONTACT_TIMEZONE);
            companyName=IAMUtil.removeNullChar((String)data.get(CONTACT_WORK_COMPANY));
        }
        else{
            // CONTACT_INFO is "<c>"-separated in the order written by toInfoString: nickName,
            // skypeId, home address, work address, birthday, biography, photoUrl, title, designation. Indexes
            // 1 to 3 are skipped here, and index 5 is read as biography.
            String value=(String)data.get(CONTACT_INFO);
            if(value!=null){
                String[] values=value.split("<c>");
                if(values.length>0){
                    nickName=IAMUtil.removeNullChar(values[0]);
                }
                
                if(values.length>4){
                    // Index 4 holds only the day part, because toInfoString writes getBirthday()
                    // there, so it is stored as the day and not as birthdate.
                    setBirthday(values[4]);
                }
                if(values.length>5){
                    this.biography=IAMUtil.removeNullChar(values[5]);
                }
                if(values.length>6){
                    photoUrl=IAMUtil.removeNullChar(values[6]);
                }
                if(values.length>7){
                    title=IAMUtil.removeNullChar(values[7]);
                }
                if(values.length>8){
                    designation=IAMUtil.removeNullChar(values[8]);
                }
            }
        }
        // Null when PROPERTIES is absent or blank.
        properties= convertToProps((String)data.get(PROPERTIES));

        // Example: a contact ZUID of 42 with properties "org_manual=true" gives false. The same
        // ZUID with no properties gives true. A ZUID of -1 always gives false.
        if(getZohoID() == -1){
            isOrgUser = false ;
        }else{
           isOrgUser = properties==null?true:!"true".equalsIgnoreCase(properties.getProperty("org_manual"));
        }

        // Only keys whose value passes IAMUtil.isValid are copied. Others keep any entry already
        // present in extraDetailsMap.
        for(String extraKey : EXTRA_KEYS){

            String value=IAMUtil.removeNullChar((String) data.get(extraKey));
            if(IAMUtil.isValid(value)){

                extraDetailsMap.put(extraKey,value);
            }
        }

        super.initialize(data);
    }

    public UserContact(User user){
        this.firstName=IAMUtil.removeNullChar(user.getFirstName());
        this.lastName=IAMUtil.removeNullChar(user.getLastName());
        Address userWorkAddress = user.getWorkAddress() !=null?user.getWorkAddress().getAddress():null;
        if(userWorkAddress != null)
        {
            this.companyName = IAMUtil.removeNullChar(userWorkAddress.getCompanyName());
        }
        nickName = IAMUtil.removeNullChar(user.getDisplayName());
        // Maps the User gender code: 1 becomes "M", 0 becomes "F", and any other value becomes
        // "N".
        gender = user.getGender() == 1?"M":user.getGender() == 0?"F":"N";
        language = IAMUtil.removeNullChar(user.getLanguage());
        loginName = IAMUtil.removeNullChar(user.getLoginName());
        timezone = user.getTimezone();
        zohoId = user.getZUID();
        // Only addresses that are not the login name and whose status is not 5 are copied. The
        // primary address gets status 0 and the others get 1.
        emails = new ArrayList<ContactEmail>();
        List<UserEmail> ueList = user.getEmails();
        if(ueList!=null)
        {
            for(UserEmail ue:ueList)
            {
                if(!ue.isLoginName() &&  ue.getStatus() != 5)
                {
                    ContactEmail contactEmail = new ContactEmail(ue.getZUID(), IAMUtil.removeNullChar(ue.getEmailId()), ue.isPrimary()?0:1);
                    emails.add(contactEmail);
                }

            }
        }
       // The Skype id becomes the only IM id, created with type 7 as written.
       if(IAMUtil.isValid(user.getSkypeId())){
            imsIds=new ArrayList<ImsId>();
            ImsId ims=new ImsId(IAMUtil.removeNullChar(user.getSkypeId()),7);
            imsIds.add(ims);
        }
        // The user address is stored as the single entry of addressList, typed as a home address.
        if(user.getAddress() !=null){
            addressList=new ArrayList<ContactAddress>();
            addressList.add(new ContactAddress(user.getAddress(),ContactAddress.homeAddress));
        }
        // The mobile number is stored with phone type 1. getPreferredNumber returns the first
        // type-1 number, so this mobile becomes the preferred number.
        if(user.getContactMobile()!=null){
            phoneList=new ArrayList<Phone>();
            phoneList.add(new Phone(1,user.getContactMobile()));
        }
        // The lists built here are non-null, so the lazy getters return them without a remote
        // call. contactId stays -1, so nothing would be fetched anyway. The parent receives the
        // same map getData produces.
        super.initialize(getData());
    }

    /**
	 * Constructor
	 * @param contactId ID
	 * @param firstName firstName
	 * @param emailId emails
	 * @param value additional info
	 */
	public UserContact(long contactId,String firstName, String emailId, long zohoId, long usageCount, String value ){
		this.contactId=contactId;
		this.firstName=IAMUtil.removeNullChar(firstName);
		this.email=IAMUtil.removeNullChar(emailId);
		this.zohoId=zohoId;
        this.usageCount=usageCount;
		// An empty or null info string returns before any list is created. Addresses and the other
		// lists then stay null and are loaded lazily only once a contactId is known.
		if(value==null||value.equals("")){
			return;
		}
		String[] values = value.split("<c>");
		if(values.length > 0){
			this.nickName = IAMUtil.removeNullChar(values[0]);
		}
		if(values.length > 1){
			this.skypeId = IAMUtil.removeNullChar(values[1]);
		}
		// Index 2 (home) and index 3 (work) are appended to addressList in that order. Index 5,
		// the biography, is not read here, so getBiography later fetches it remotely.
		if(values.length > 2 && this.addressList == null){
			this.addressList = new ArrayList<ContactAddress>();
		}
		if(values.length > 2){
			this.homeAddress = new ContactAddress(values[2]);
            this.addressList.add(this.homeAddress);
		}
		if(values.length > 3){
			this.workAddress = new ContactAddress(values[3]);
            this.addressList.add(this.workAddress);
		}
		if(values.length > 4){
			this.birthdate = IAMUtil.removeNullChar(values[4]);
		}
		if(values.length > 6){
			this.photoUrl = IAMUtil.removeNullChar(values[6]);
		}
		if(values.length > 7){
			this.title = values[7];
		}
		if(values.length > 8){
			this.designation = IAMUtil.removeNullChar(values[8]);
		}
		
	}
	
	/**
	 * The field order here defines the positional format that the six-argument constructor and
	 * initialize read back. A contact with every field empty gives null through concat.
	 */
	public String toInfoString(){
		return concat("<c>",nickName,skypeId,homeAddress,workAddress,getBirthday(),biography,photoUrl,title,designation);
	}

    public static String concat(final String delim,final Object ...params){
        if(params==null || delim==null){
            return null;
        }
        // The smallest possible output is just the delimiters. With 9 params and "<c>" that is 3*8
        // = 24 chars, and a result of exactly that length means every field was empty, so null is
        // returned instead.
        int minStrLength = delim.length()*(params.length-1);
        String resStr=VO.concat(delim, params);
        return minStrLength==resStr.length()?null:resStr;
    }

	public long getContactId() {
		return contactId;
	}
	
	/**
	 * Sets the contact ID
	 * @param contactId- The id
	 */
	public void setcontactId(long contactId) {
		this.contactId = contactId;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	/**
	 * Returns the full name of the user.
	 * @return first, middle and last name
	 */
	public String getFullName(){
       // Joins only the non-null parts. For example "Ann", null, "Lee" gives "Ann Lee", and all
       // three null gives "". The trim removes the trailing space left when lastName is null.
       return ((firstName!=null?firstName+" ":"")+(middleName!=null?middleName+" ":"")+(lastName!=null?lastName:"")).trim();
	}

	/**
	 * Sets full name of user
	 * @param firstName First name
	 * @param lastName Last name
	 */
	public void setFullName(String firstName,String lastName){
		this.firstName = IAMUtil.removeNullChar(firstName);
		this.lastName = IAMUtil.removeNullChar(lastName);
	}

	/**
	 * Returns only the first name. Use getFullName for the joined form.
	 */
	public String getName(){
		return this.firstName;
	}
	public void setName(String firstName){
		this.firstName = IAMUtil.removeNullChar(firstName);
	}
	public String getLastName(){
		return this.lastName;
	}
	public void setLastName(String lastName){
		this.lastName = IAMUtil.removeNullChar(lastName);
	}
	
	public String getMiddleName(){
		return this.middleName;
	}
	
	public void setMiddleName(String middleName){
		this.middleName = IAMUtil.removeNullChar(middleName);
	}
	
	public long getZohoID(){
		return this.zohoId;
	}
	public void setZohoID(long zohoId){
		this.zohoId=zohoId;
	} 
	public String getNickName(){
		return nickName;
	}
	public void setNickName(String nickName){
		this.nickName = IAMUtil.removeNullChar(nickName);
	}
	public String getSkypeId(){
		return this.skypeId;
	}
	public void setSkypeId(String skypeId){
		this.skypeId = IAMUtil.removeNullChar(skypeId);
	}

	/**
	 * Returns the address of the user
	 * @return Address
	 */
	public List<ContactAddress> getAddress(){

        // Load-once cache, shared in form by the other lazy getters. A non-null field is trusted,
        // and an empty list means "loaded, nothing found" and is returned as null without another
        // call. With contactId -1 nothing is fetched and the field stays null. A null result is
        // stored as an empty list. An IAMException is logged and leaves the field null, so the
        // next call tries again.
        if(addressList!=null){
            return addressList.isEmpty()?null:addressList;
        }
        try
        {
            if(contactId==-1){
                return null;
            }
			// The lookup is keyed by the owning zid and this contactId.
			addressList = IAMProxy.getInstance().getContactAPI().getAddress(zid, contactId);
            addressList=addressList==null?new ArrayList<ContactAddress>():addressList;
            return addressList.isEmpty()?null:addressList;
        }
        catch(IAMException e)
        {
               LOGGER.log(Level.WARNING, null, e);
        }
        return null;
	}
	
	/**
	 * Pads a one-character value in place, so "7" becomes "07" and the stored field changes on
	 * read.
	 */
	public String getBirthday(){
        if(birthday!=null){
            birthday=(birthday.length()==1?"0"+birthday:birthday);
        }
		return birthday;
	}
	/**
	 * Input that fails IAMUtil.isValid is ignored and the old value kept, so this setter cannot
	 * clear a birthday.
	 */
	public void setBirthday(String birthday){
		if(IAMUtil.isValid(birthday)) {
            this.birthday=IAMUtil.removeNullChar(birthday.length()==1?"0"+birthday:birthday);
        }
	}

    public String getBirthMonth(){
        if(birthmonth!=null){
            birthmonth=(birthmonth.length()==1?"0"+birthmonth:birthmonth);
        }
		return birthmonth;
   	}

	public void setBirthMonth(String birthmonth) {
		if(IAMUtil.isValid(birthmonth)) {
            this.birthmonth=IAMUtil.removeNullChar(birthmonth.length()==1?"0"+birthmonth:birthmonth);
        }
	}
    public String getBirthYear(){
		return birthyear;
	}
    public void setBirthYear(String birthyear){
		if(IAMUtil.isValid(birthyear)) {
            this.birthyear=IAMUtil.removeNullChar(birthyear);
        }
	}
	/**
	 * Returns the birthdate.
	 * @return Birthdate
	 */
	public String getBirthDate(){
		return getBirthDateString();
	}
	public void setBirthYear(String birthday,String birthmonth,String birthyear){
        setBirthday(birthday);
        setBirthMonth(birthmonth);
        setBirthYear(birthyear);
	}

    /**
     * Parts that fail IAMUtil.isValid become the placeholders YY, MM and DD. Example: year "1990",
     * month "4" (read back as "04") and an unset day give "1990-04-DD".
     */
    private String getBirthDateString(){
        String year=!IAMUtil.isValid(getBirthYear())? "YY" : getBirthYear().trim();
        String month=!IAMUtil.isValid(getBirthMonth()) ? "MM" : getBirthMonth().trim();
        String day=!IAMUtil.isValid(getBirthday()) ? "DD" : getBirthday().trim();
        return year+"-"+month+"-"+day;
    }

    /**
     * True when any one of the three parts is valid. isBirthDateEmpty is its negation.
     */
    public boolean hasBirthDate(){
       return IAMUtil.isValid(getBirthday()) || IAMUtil.isValid(getBirthMonth()) || IAMUtil.isValid(getBirthYear());
    }
    /**
	 * Returns the birthdate in given pattern
	 * @return Birthdate
	 */
	public String getBirthDate(String pattern){
        try {
            SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
            Date bDate=format.parse(getBirthDateString());
            format.applyPattern(pattern);
            return format.format(bDate);
        } catch (ParseException ex) {
        }
      return null;
	}
	/**
	 * Returns biography of user
	 * @return Biography
	 */
	public String getBiography() {

        // Follows the getAddress cache, but uses "" instead of an empty list as the "loaded,
        // nothing found" marker. initialize can also set the biography from index 5 of
        // CONTACT_INFO, which skips the fetch.
        if(biography!=null){

            return biography.isEmpty()?null:biography;
        }
        try
		{
            if(contactId==-1){
                return null;
            }
			biography = IAMProxy.getInstance().getContactAPI().getBiography(zid, contactId);
             biography=biography==null?"":biography;
            return biography.isEmpty()?null:biography;
		}
		catch(IAMException e)
		{
			LOGGER.log(Level.WARNING, null, e);
		}
		return null;
	}
	
	/**
	 * Sets biography of user
	 * @param Biography
	 */
	protected void setBiography(String biography){
		this.biography=IAMUtil.removeNullChar(biography);
	}
	
	
	public String getPhotoUrl(){
		return this.photoUrl;
	}
	
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl=IAMUtil.removeNullChar(photoUrl);
	}
	
	/**
	 * Builds a new map on each call. setData leaves out nulls and -1 longs, so unset ids and times
	 * are absent, while the int status, show status and type are always present. CATEGORY_LIST and
	 * PROPERTIES are present even when empty, as "". CONTACT_BIRTHDATE carries the stored
	 * birthdate snapshot, not a recomputed one. Lazy lists are not written as fields; only the raw
	 * strings in extraDetailsMap carry them.
	 */
	@Override
	public Map<String,Object>getData()
	{
		Map<String,Object> map = new HashMap<String,Object>(46);
		setData(map,ZID,zid);
		setData(map,CONTACT_ID,contactId);
        if(IAMUtil.isValid(clientId))
        {
            setData(map,CLIENT_ID,clientId);
        }
		setData(map,LOGIN_NAME,loginName);
        setData(map,CONTACT_PRIMARY_EMAIL,getPrimaryEmail());
		setData(map,CONTACT_EMAIL_IDS,VO.concatList("<cemls>", emails));
		setData(map,CONTACT_EMAIL_ID,email);
		setData(map,CONTACT_PREFIX,namePrefix);
		setData(map,CONTACT_NAME,firstName);
        setData(map,CONTACT_FIRSTNAME,firstName);
		setData(map,CONTACT_MIDDLENAME,middleName);
		setData(map,CONTACT_LASTNAME,lastName);
        setData(map,CONTACT_SUFFIX,nameSuffix);
        setData(map,CONTACT_ZUID,zohoId);
		setData(map,CONTACT_STATUS,Integer.valueOf(status));
        setData(map,SHOW_STATUS,Integer.valueOf(show_status));
        setData(map, CONTACT_TYPE,Integer.valueOf(contactType));
        setData(map,BUDDY_USAGE_COUNT,Long.valueOf(buddyUsageCount));
        setData(map,USAGE_COUNT,Long.valueOf(usageCount));
        setData(map,CONTACT_NICKNAME,nickName);
		setData(map,CONTACT_BIRTHDAY,getBirthday());
		setData(map,CONTACT_BIRTHMONTH,getBirthMonth());
		setData(map,CONTACT_BIRTHYEAR,getBirthYear());
		setData(map,CONTACT_BIRTHDATE,birthdate);
        setData(map,CONTACT_GENDER,gender);
		setData(map,CONTACT_PHOTOURL,photoUrl);
        setData(map,CONTACT_LANGUAGE,language);
		setData(map,CONTACT_TIMEZONE,timezone);
		setData(map,CONTACT_TITLE,title);
		setData(map,CONTACT_JOBTITLE,jobTitle);
		setData(map,CONTACT_DESIGNATION,designation);
        setData(map,CATEGORY_LIST,convertToString(categoryList));
        setData(map,CONTACT_WORK_COMPANY,companyName);
        setData(map,CREATED_TIME,getCreatedTime());
        setData(map,LAST_MODIFIED_TIME,getLastModifiedTime());
        setData(map, PROPERTIES,convertToString(getProperties()));
        // The value comes from the shared static dc, so every contact's map carries the same
        // DC_INFO.
        setData(map, DC_INFO,getDc());
        setExtraData(map);
        return map;
	}

    /**
     * Runs after all the fields are set, so its raw strings overwrite any key set above with the
     * same name. CONTACT_WORK_COMPANY from extraDetailsMap therefore replaces companyName in the
     * output. Any exception while copying is logged and the map is returned as far as it got.
     */
    private void setExtraData(Map<String,Object> map){
       try
       {
        if(extraDetailsMap == null || extraDetailsMap.isEmpty())
        {
            return;
        }
        map.putAll(extraDetailsMap);
       }
       catch(Exception e){
           LOGGER.log(Level.WARNING, null, e);
       }
    }
    
    /**
     * Removes one trailing copy of s when present. For example "a,b," with "," becomes "a,b". Null
     * arguments leave the builder unchanged.
     */
    private static void removeEnds(StringBuilder sb, String s)
    {
      if(sb!=null && s!=null && sb.toString().endsWith(s))
      {
       int l = sb.length();
       sb.replace(l-s.length(), l, "");
      }
    }

    /**
     * Stores a value only if it is a String, an Integer, a Boolean, or a Long other than -1. Nulls
     * and values of any other type are dropped. -1 serves throughout the class as the "unset"
     * marker for ids and times.
     */
    private void setData(Map<String,Object> map,String key, Object value)
    {
      
      if(value!=null && (value instanceof String && value!=null
              || value instanceof Long && ((Long)value)!= -1 || value instanceof Integer || value instanceof Boolean))
      {
       map.put(key, value);
      }
    }
    
    public void setTitle(String title){
    this.title=title;
    }
    public void setJobTitle(String jobTitle){
    this.jobTitle=IAMUtil.removeNullChar(jobTitle);
    }
    public void setDesignation(String designation){
    this.designation=IAMUtil.removeNullChar(designation);
    }

	/**
	 * @param contactId
	 */
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

    /**
     * 
     * @param clientId
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Returns Client ID of the contact
     * @return Client ID
     */
    public String getClientId() {
        return this.clientId;
    }
	
	public String getTitle(){
    return title;
    }
    public String getJobTitle(){
    return jobTitle;
    }
     public String getDesignation(){
    return designation;
    }
	public void setLanguage(String language) {
        this.language = IAMUtil.removeNullChar(language);
    }
    public String getLanguage() {
        return language;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTimezone() {
        return timezone;
    }
    /**
     * Reads only the phoneList already in memory through getPhoneNumbers(int), which never
     * fetches. The result is null until phones are loaded or set, and otherwise is the first
     * type-1 number in list order.
     */
    public String getPreferredNumber(){
        ArrayList<String> list=getPhoneNumbers(1);
        if(list!=null && !list.isEmpty()){
            return list.get(0);
        }
        return null;
    }
    public long getUsageCount() {
              return usageCount;
      }

      public void setUsageCount(long usageCount) {
              this.usageCount=usageCount;
      }

    public long getBuddyUsageCount() {
          return buddyUsageCount;
    }

    public void setBuddyUsageCount(long usageCount) {
          this.buddyUsageCount=usageCount;
    }
    /**
     * Keeps the inherited data map in step by writing the converted text under CATEGORY_LIST,
     * creating the map if needed. A null list writes "".
     */
    public void setCategoryList(Properties categoryList)
    {
        this.categoryList=categoryList;
        if(data==null){data=new HashMap<String,Object>();}
        data.put(CATEGORY_LIST, convertToString(categoryList));
    }
    /**
     * The id is stored as its decimal string key, so id 12 with name "Work" becomes "12"="Work".
     * The CATEGORY_LIST copy in data is refreshed after each change.
     */
    public void addCategory(long categoryId,String categoryName)
    {
        if (categoryList==null){categoryList=new Properties();}
        if(categoryList.contains(categoryId)){return;}
        categoryList.put(""+categoryId, categoryName);
        if(data==null){data=new HashMap<String,Object>();}
        data.put(CATEGORY_LIST, convertToString(categoryList));
    }
    public Properties getCategoryList(){
              return categoryList;
      }
    public void setStatus(int status){
        this.status=status;
    }
    public int getStatus(){
        return status;
    }
      public void setContactType(int cType){
        contactType=cType;
    }
    public int getContactType(){
        return contactType;
    }

    public void setShowStatus(int status){
        show_status=status;
    }
    public int getShowStatus(){
        return show_status;
    }

    /**
     * Splits on ';' and then on '='. Entries without exactly two parts are dropped:
     * "a=1;b;c=x=y;d=4" gives {a=1, d=4}, and "a=" is also dropped because split removes trailing
     * empty strings. Null or blank text gives null, not an empty Properties.
     */
    private Properties convertToProps(String text)
    {
            if(text==null || text.trim().equals("")){return null;}
            String[] props=text.split(";");
            Properties p=new Properties();
            for(String prop:props)
            {
                if(prop==null || prop.trim().equals("")){continue;}
                    String[] pk=prop.split("=");
                    if(pk.length==2){
                        p.setProperty(pk[0], pk[1]);
                    }
            }
            return p;
    }
    private String convertToString(Properties categoryList)
    {
        // Null gives "" rather than null. Each pair is written as "key=value;" after "&amp;", ";"
        // and "=" are removed from the key and value, so convertToProps can split the text again.
        if(categoryList==null){return "";}
        // Pairs follow the Properties key enumeration, which is not insertion order.
        Enumeration keys=categoryList.keys();
        StringBuilder b=new StringBuilder();
        while(keys.hasMoreElements()){
            String key=(String) keys.nextElement();
            String value=categoryList.getProperty(key);
            b.append(removeEQandSEMI(key)).append('=').append(removeEQandSEMI(value)).append(';');
        }
        return b.toString();
    }
    /*
     * @description : Returns the login name of the user
     */
    public String getLoginName()
    {
    	return this.loginName;
    }
    /*
     * @description : Sets the Login name of user
     */
    public void setLoginName(String loginName)
    {
    	this.loginName = IAMUtil.removeNullChar(loginName);
		 if(data==null){data=new HashMap<String,Object>();}
        data.put(LOGIN_NAME, loginName);
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setGender(String gender){
        this.gender=IAMUtil.removeNullChar(gender);
    }

    public String getGender(){
        return gender;
    }

    public void setPrefix(String namePrefix) {
        this.namePrefix = IAMUtil.removeNullChar(namePrefix);
    }
    public String getPrefix() {
        return this.namePrefix;
    }
    public void setSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }
    public String getSuffix() {
        return this.nameSuffix;
    }

    /**
     * Returns list of phone numbers of the given type for a particular contact
     * @return The list of Phone numbers
     * @see Phone
     */
    public ArrayList<String> getPhoneNumbers(int type)
    {
       if(phoneList!=null && !phoneList.isEmpty() ){
			ArrayList<String> phone=new ArrayList<String>();
			for(Phone p:phoneList){
			  if(p.getType()==type){
                 phone.add(p.getNumber());
              }
            }
		   return phone.isEmpty()?null:phone;
		}
        return null;
    }

    /**
     * Deletes the literal text "&amp;" and every ';' and '='. For example "a=b;c&amp;d" becomes
     * "abcd". replaceAll takes regular expressions, but none of these three patterns has special
     * meaning.
     */
    private  static String removeEQandSEMI(String str)
   {
 	 if(str == null)
 	 {
 		 return null;
 	 }
     return str.replaceAll("&amp;", "").replaceAll(";", "").replaceAll("=", "");
    }

    /**
     * Returns list of phone numbers for a particular contact
     * @return The list of Phone numbers
     * @see Phone
     */
    public ArrayList<Phone> getPhoneNumbers()
    {
        if(phoneList!=null){
            return phoneList.isEmpty()?null:phoneList;
        }
        try
		{
            if(contactId==-1){
                return null;
            }
			phoneList = IAMProxy.getInstance().getContactAPI().getPhoneNumbers(zid, contactId);
             phoneList=phoneList==null?new ArrayList<Phone>():phoneList;
            return phoneList.isEmpty()?null:phoneList;
		}
		catch(IAMException e)
		{
			   LOGGER.log(Level.WARNING, null, e);
		}
            return null;
        }

  /**
     * Returns list of WebUrls for a particular contact
     * @return The list of url
     * @see WebURL
     */
    public ArrayList<WebURL> getWebURLs()
    {
        if(webUrls!=null){
            return webUrls.isEmpty()?null:webUrls;
        }
     	try
		{
          if(contactId==-1){
                return null;
            }
			webUrls = IAMProxy.getInstance().getContactAPI().getWebUrls(zid, contactId);
             webUrls=webUrls==null?new ArrayList<WebURL>():webUrls;
            return webUrls.isEmpty()?null:webUrls;
		}
		catch(IAMException e)
		{
			    LOGGER.log(Level.WARNING, null, e);
		}
		return null;
    }
    public void setCompanyName(String companyName)
    {
    	this.companyName = IAMUtil.removeNullChar(companyName);
    }
    public String getCompanyName()
    {
    	return companyName;
    }
    /**
     * Returns a new list holding only the entries whose isEmail() is true, so changing it does not
     * change the contact. The result is null when no entry qualifies.
     */
    public List<ContactEmail> getEmails()
    {
        if(emails==null){return null;}
        ArrayList<ContactEmail> list=new ArrayList<ContactEmail>(emails.size());
        for(ContactEmail ce:emails){
            if(ce.isEmail()){list.add(ce);}
        }
    	return list.isEmpty()?null:list;
    }

     /**
      * Uses the same load-once cache as getAddress. getIms and deleteIm go through it, so they can
      * trigger the remote fetch.
      */
     public List<ImsId> getImsIds()
    {
        if(imsIds!=null){
            return imsIds.isEmpty()?null:imsIds;
        }
     	try
		{
            if(contactId==-1){
                return null;
            }
			imsIds = IAMProxy.getInstance().getContactAPI().getImsIds(zid, contactId);
            imsIds=imsIds==null?new ArrayList<ImsId>():imsIds;
            return imsIds.isEmpty()?null:imsIds;
		}
		catch(IAMException e)
		{
			   LOGGER.log(Level.WARNING, null, e);
		}
		return null;
    }

    public String getEmailIds()
    {
    	// The comma-joined address string is built once and cached; deleteEmail, addEmail and
    	// addEmails reset it to "" so the next call rebuilds it.
    	if(emailids.length()==0 && emails!=null){
            for(ContactEmail ce:emails){
                if(ce.isEmail()){emailids=emailids+ce.getEmailId()+",";}
            }
            // Example: addresses "a@x" and "b@y" build "a@x,b@y,", and the trailing comma is cut.
            // With no qualifying entries the cache stays "", so the list is scanned again on each
            // call.
            emailids= emailids.endsWith(",")?emailids.substring(0,emailids.length()-1) : emailids;
        }
    	return emailids;
    }
    
    /**
     * Returns the first entry flagged primary, skipping null entries. It does not check isEmail,
     * unlike getEmails.
     */
    public String getPrimaryEmail(){
       if(emails==null){return null;}
       for(ContactEmail ce:emails)
       {
           if(ce!=null && ce.isPrimary()){return ce.getEmailId();}
       }
       return null;
	   }
	
    /**
     * The new entry takes this contact's current contactId and zid, so set them before adding
     * emails that must carry them.
     */
    public void addEmail(String emailId,int emailStatus, long contactZuid)
    {
    	ContactEmail ce=new ContactEmail(contactId,zid,emailId, emailStatus);

		ce.setContactZUID(contactZuid);

    	addEmail(ce);
    }
    /**
     * Duplicates are detected case-insensitively through getEmail and silently ignored. Any real
     * addition resets the emailids cache.
     */
    public void addEmail(ContactEmail ce)
    {
    	if(ce!=null && !isEmailExists(ce.getEmailId())){
	    	if(emails==null){
	    		emails=new ArrayList<ContactEmail>();
	    	}
	    	emails.add(ce);
	    	emailids="";
    	}
    	
    }
	/*
	 *@description : Returns the contact email details of the emailId
	 */
    public ContactEmail getEmail(String emailId)
    {
    	if(this.emails!=null && IAMUtil.isValid(emailId)){
            for(ContactEmail ce:emails){
                if(ce!=null && ce.isEmail() && emailId.equalsIgnoreCase(ce.getEmailId())){
                    return ce;
                }
            }
            
        }
        return null;
    }
	/*
	 * @description : Checks whether Email is exists or not
	 */
    public boolean isEmailExists(String emailId)
    {
    	return this.getEmail(emailId)!=null;
    }
    /*
     * @description : Checks whether the Im id is present in the user
     */
    public boolean isIMExists(String ims,int type){
    	ImsId imsId=getIms(ims);
        if(imsId==null){return false;}
		return imsId.getType() == type;
    }
      /*
     * @description : returns the im details
     */
    public ImsId getIms(String imsId){
        getImsIds();
        if(this.imsIds!=null){
            for(ImsId ims:imsIds){
                if(ims!=null && imsId.equalsIgnoreCase(ims.getImsId())){
                    return ims;
                }
            }
        }
        return null;
    }
	/*
	 * @description : add the Email
	 */
    public void addEmails(List<ContactEmail> ceList)
    {
    	if(ceList!=null && !ceList.isEmpty()){
	    	if(emails==null){
	    		emails=new ArrayList<ContactEmail>();
	    	}
	    	for(ContactEmail ce:ceList){
                if(ce.isEmail() && !isEmailExists(ce.getEmailId())){
                  emails.add(ce);
                  emailids="";
                }
            }
    	}
    }
	
	/*
	 * @description : Delete the Email
	 */
    public boolean deleteEmail(String email)
    {
    	ContactEmail ce=getEmail(email);
	   	if(ce!=null){
			emailids="";
	   		return emails.remove(ce);
        }
		return false;
    }

    public boolean deleteIm(String im)
    {
        ImsId imsId=getIms(im);
        if(imsId!=null){
            return imsIds.remove(imsId);
        }
        return false;
    }
	/*
	 * @description : Delete the list of Email
	 */
    public void deleteEmails()
    {
    	emails=null;
    }
	/*
	 * @description : Checks whether phone number is exist or not;
	 */
    public boolean isPhoneExist(String number, int type){
    	Phone phone=getPhone(number,type);
    	if(phone==null)return false;
		return true;
    }
	/*
	 * @description : Returns the phone details
	 */
     public Phone getPhone(String number, int type){
    	if(phoneList!=null && IAMUtil.isValid(number)){
			for(Phone phone:phoneList){
				if(phone!=null && number.equalsIgnoreCase(phone.getNumber()) &&
				type==phone.getType()){
                                  return phone;
                          }
                  }
          }
          return null;
    }
	/*
	 * @description : Clear the Phone list
	 */
    protected void clearPhoneNumbers(){
        phoneList=null;
    }
	/*
	 * @description : Checks whether Weburl is exist or not
	 */
    public boolean isWebURLExist(String url, int type){
    	WebURL webUrl=getWebURL(url,type);
    	if(webUrl==null)return false;
		return true;
    }
	/*
	 * @description : Returns the WebURl details
	 */
     public WebURL getWebURL(String url, int type){
    	if(webUrls!=null && IAMUtil.isValid(url)){
			for(WebURL webUrl:webUrls){
				if(webUrl!=null && url.equalsIgnoreCase(webUrl.getURL()) && type==webUrl.getType()){
							return webUrl;
						}
                  }
          }
          return null;
    }
	/*
	 * @description : Clears the weburl details
	 */
    protected void clearWebURL(){
        webUrls=null;
    }

    /**
     * Loads phones first, then joins them with "<ph>". Returns null when there are none.
     */
    public String getPhoneNumbersVO(){
        getPhoneNumbers();
        if(phoneList!=null && !phoneList.isEmpty() ){
            return VO.concatList("<ph>", phoneList);
		}
        return null;
    }
    /**
     * Always starts from a new empty list, discarding any earlier emails. The CONTACT_EMAIL_IDS
     * string wins over the EMAILS list when both exist. Entries whose address fails
     * IAMUtil.isValid are dropped in either form.
     */
    public void initializeContactEmail(Map data) {

        emails=new ArrayList<ContactEmail>();
        String value=(String)data.get(CONTACT_EMAIL_IDS);
        if(value!=null){
            String[] args=value.split("<cemls>");
            for (String arg : args) {
                ContactEmail ce=new ContactEmail();
                ce.initialize(IAMUtil.removeNullChar(arg));
                if(IAMUtil.isValid(ce.getEmailId())){
                   emails.add(ce);
                }
            }
        }
        else{
        List<ContactEmail> list=(List<ContactEmail>)data.get(EMAILS);
        if(list!=null){
             for (ContactEmail ce : list) {
                if(!IAMUtil.isValid(ce.getEmailId())){continue;}
                emails.add(ce);
             }
        }
        }
    }
    /**
     * Loads URLs first, then joins them with "<urls>". Returns null when there are none.
     */
    public String getWebURLsVO(){
        getWebURLs();
        if(webUrls!=null && !webUrls.isEmpty() ){
            return VO.concatList("<urls>", webUrls);
		}
        return null;
    }
    
    public boolean isHomeAddressEmpty()
    {
    	return isHomeAddressEmpty;
    }

    public boolean isWorkInfoEmpty()
    {
    	return isWorkInfoEmpty;
    }
    public void clearEmails(){
    emails=null;
    }

  	/**
	 * @return the zID
	 */
	public long getZID()
	{
		return zid;
	}

	public Properties getProperties() {
		return properties;
	}

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void addProperty(String name,String value) {
		if(properties==null) {
			this.properties=new Properties();
		}
		properties.put(name,value);
	}

    /**
     * Compares with -15, the shared value of CONTACT_DELETED and HIDDEN.
     */
    public boolean isDeleted(){
        return status == -15;
    }
    public boolean isGroupContact(){
        return contactType == 2;
    }
    
    private String syncId = null;
    private String syncType = null;
    
    /**
     * The sync id and type are held only in memory and are not part of getData.
     */
    public void setSyncId(String syncId, String syncType) {
        this.syncId = syncId;
        this.syncType = syncType;
    }
    public String getSyncId() {
        return syncId;
    }
    
    public String getSyncType(){
        return syncType;
    }

    /**
     * Unlike convertToString, this escapes ';' in values as "\;" instead of removing it and leaves
     * '=' alone. The last ';' is cut. For example {a=1, b=x;y} gives "a=1;b=x\;y", with pairs in
     * propertyNames order.
     */
    public static String convertToText(Properties props){
               String toreturn= "";
                Enumeration keys = props.propertyNames();

                while (keys.hasMoreElements()){
                      String name = (String)keys.nextElement();
                      String value = props.getProperty(name);
                      toreturn = toreturn + name + "=" +  value.replace(";","\\;") + ";";
                }
                return toreturn.endsWith(";")?toreturn.substring(0,toreturn.length()-1):toreturn;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        try {
            // The whole contact travels as one JSON string written with writeUTF, which limits its
            // encoded length to 65535 bytes. The stream is flushed after writing.
            out.writeUTF(this.toJSONString());
        } finally {
            // A flush failure is only logged, so an IOException from writeUTF still reaches the
            // caller unmasked.
            try {
                out.flush();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "@@@UserContact Exception Occured while flushing stream", e);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Read failures are logged and rethrown as IOException.
        try {
            String jsonStr = in.readUTF();
            if (jsonStr != null) {
                // The JSON goes through initializeJSON instead of initialize, so any map-based
                // defaults apply only as far as that path uses them.
                this.initializeJSON(jsonStr);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@UserContact Exception Occured while initializing json", e);
            throw new IOException(e);
        }
    }

	public boolean isBirthDateEmpty(){
		return !(IAMUtil.isValid(getBirthday()) || IAMUtil.isValid(getBirthMonth()) || IAMUtil.isValid(getBirthYear()));
	}

	public boolean hasPhoneNumbers(){
		return phoneList != null && !phoneList.isEmpty();
	}

	public boolean hasWebURLs(){
		return webUrls != null && !webUrls.isEmpty();
	}

    /**
     * Any status of zero or above counts as mutual. The default NO_CHAT (-10) does not.
     */
    public boolean isMutualContact(){
        return status >= 0;
    }

    public boolean isSuggested(){
        return status == SUGGESTED;
    }
	
    /**
     * Accepts both the plain and the DC_ pending code.
     */
    public boolean isPending() {
        return (status == PENDING || status == DC_PENDING);
    }

    /**
     * Updates the static value shared by all contacts, but writes DC_INFO only into this
     * instance's data map.
     */
    public void setDc(String dcName){
        dc = dcName;
        data.put("DC_INFO",dc);
    }

    public String getDc(){
        return dc;
    }

    public byte[] getPhoto(){
        return photo;
    }

    public boolean isOrgUser(){
        return isOrgUser;
    }

    public void setPhoto(byte[] photo){
        this.photo = photo;
    }

}
