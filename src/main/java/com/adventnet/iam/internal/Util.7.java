package com.adventnet.iam.internal;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.OrgMergeUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.Criteria;
import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class Util {

	public static final Logger logger = Logger.getLogger(Util.class.getName());

	public static OrgInternalAPI ORGAPI = null;
	public static UserInternalAPI USERAPI = null;
	public static List<String> mxZohoIPs = null;
	public static long zohoMXIPsLastUpdatedTime = -1;
	public static boolean isSynchornzingMXIPs=false;
	
	private static long populatemxipsTimeDifference = -1;

	public static int getUserPasswordDefaultMinLength()
	{
		return getUserPasswordDefaultMinLength (-1);
	}
	
	public static int getUserPasswordDefaultMinLength(long ZOID)
	{		
		int defaultPasswordMinLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("iam.user.defaultpassword.minlength", "8"));
		PasswordPolicy pp = null;
        try{
			// A ZOID of -1, or an org with no password policy, gives the configured default. If
			// the policy lookup fails, a new PasswordPolicy is used instead. The result is never
			// below the configured minimum, e.g. policy 6 with default 8 gives 8, and policy 12
			// gives 12.
			if(ZOID==-1 || ((pp=ORGAPI.getPasswordPolicy(ZOID))==null))
			{
				return defaultPasswordMinLength;
			}
        }
        catch(IAMException e)
        {
        	pp = new PasswordPolicy ();
        }
		return (((pp.getMinimumPasswordLength() < defaultPasswordMinLength) ? defaultPasswordMinLength : pp.getMinimumPasswordLength())) ;
	}

	public static int getUserPasswordDefaultMinLength(String zuid)
	{		
		int defaultPasswordMinLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("iam.user.defaultpassword.minlength", "8"));
		PasswordPolicy pp = null;
        try{
			// The same rule as the ZOID overload, keyed on the user's policy; a null zuid gives
			// the configured default.
			if(zuid==null || ((pp=USERAPI.getPasswordPolicy(zuid))==null))
			{
				return defaultPasswordMinLength;
			}
        }
        catch(IAMException e)
        {
        	pp = new PasswordPolicy ();
        }
		return (((pp.getMinimumPasswordLength() < defaultPasswordMinLength) ? defaultPasswordMinLength : pp.getMinimumPasswordLength())) ;
	}

	public static int getUserPasswordDefaultMaxLength()
	{
		return getUserPasswordDefaultMaxLength (-1);
	}
	
	public static int getUserPasswordDefaultMaxLength(long ZOID)
	{		
		int defaultPasswordMaxLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("iam.user.defaultpassword.maxlength", "250"));
		PasswordPolicy pp = null;
        try{
			// The reverse clamp: the result is never above the configured maximum, e.g. policy 300
			// with default 250 gives 250, and policy 100 gives 100.
			if(ZOID==-1 || ((pp=ORGAPI.getPasswordPolicy(ZOID))==null))
			{
				return defaultPasswordMaxLength;
			}
        }
        catch(IAMException e)
        {
        	pp = new PasswordPolicy ();
        }
		return (((pp.getMaximumPasswordLength() > defaultPasswordMaxLength) ? defaultPasswordMaxLength : pp.getMaximumPasswordLength()));
	}

	public static int getUserPasswordDefaultMaxLength(String zuid)
	{		
		int defaultPasswordMaxLength = IAMUtil.getInt(AccountsConfiguration.getConfiguration("iam.user.defaultpassword.maxlength", "250"));
		PasswordPolicy pp = null;
        try{
			if(zuid==null || ((pp=USERAPI.getPasswordPolicy(zuid))==null))
			{
				return defaultPasswordMaxLength;
			}
        }
        catch(IAMException e)
        {
        	pp = new PasswordPolicy ();
        }
		return (((pp.getMaximumPasswordLength() > defaultPasswordMaxLength) ? defaultPasswordMaxLength : pp.getMaximumPasswordLength()));
	}

	public static Record[] performNewMXLookup(String domain)
	{
		// Despite the name, this holds null, so every failure path returns null and callers must
		// check for it rather than for an empty array.
		Record[] EMPTY_MXRECORD = null;
		try
		{
			logger.log(Level.FINE, "Performing MX lookup....");
			// At most three attempts are made. Only UNRECOVERABLE and TRY_AGAIN lead to another
			// attempt; success returns the records at once, and HOST_NOT_FOUND or any other result
			// stops with null.
			for (int i = 0; i < 3; i++)
			{
				Lookup lookup = new Lookup(domain, Type.MX);
				Resolver resolver = new SimpleResolver();
				lookup.setResolver(resolver);
				// Clearing the cache makes each attempt query the resolver again instead of
				// reusing an earlier answer.
				lookup.setCache(null);
				Record[] records = lookup.run();
				if (lookup.getResult() == Lookup.SUCCESSFUL)
				{
					logger.log(Level.FINE, "Comes inside Lookup.SUCCESSFUL");
					return records;
				}
				else if (lookup.getResult() == Lookup.UNRECOVERABLE)
				{
					logger.log(Level.FINE, "Comes inside Lookup.UNRECOVERABLE");
				}
				else if (lookup.getResult() == Lookup.TRY_AGAIN)
				{
					logger.log(Level.FINE, "Comes inside Lookup.TRY_AGAIN");
				}
				else if (lookup.getResult() == Lookup.HOST_NOT_FOUND)
				{
					logger.log(Level.FINE, "Not found.");
					return EMPTY_MXRECORD;
				}
				else
				{
					logger.log(Level.FINE, "Error!");
					return EMPTY_MXRECORD;
				}
			}
			return EMPTY_MXRECORD;
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING,null, e);
			return EMPTY_MXRECORD;
		}
	}
	
	//synchronized method is safe for multiple user access
	public static synchronized void populateMxZohoIPs() {
		try{
			// The flag keeps a refresh from starting while one is already in progress. It is
			// cleared on both the success path and the exception path, so a failed refresh does
			// not block later ones.
			if(!isSynchornzingMXIPs){
				isSynchornzingMXIPs=true;
				List<String> tmpmxZohoIPs = new ArrayList<String>();

				String zohomailIpsConfig =  AccountsConfiguration.getConfiguration("hosted.domain.mail.ips", "mx.mailvendor.example,mx2.mailvendor.example,mx3.mailvendor.example,mx.vendor.example,mx.vendorcorp.example,mx2.vendor.example,mx2.vendorcorp.example");
				
				String[] zohoMXHosts = zohomailIpsConfig.split(",");
				for(String zohoMXRec : zohoMXHosts) {
					InetAddress[] addrArray = InetAddress.getAllByName(zohoMXRec);
					      
					if(addrArray != null && addrArray.length > 0) {
						for(InetAddress addr : addrArray) {
							String ipAddress = addr.getHostAddress();
							if(!tmpmxZohoIPs.contains(ipAddress)) {
								tmpmxZohoIPs.add(ipAddress);
							}
						}    
					}    
				}  
				// A resolution that yields no addresses keeps the previous list rather than
				// replacing it with an empty one.
				if(!tmpmxZohoIPs.isEmpty()) {
					mxZohoIPs = tmpmxZohoIPs;
				}
				//in case of failure of dynamic population from above we take the configured IPS
				if(mxZohoIPs==null) {
					String mxzohomailIpsConfiguration = AccountsConfiguration.getConfiguration("hosted.domain.mail.ips", "203.0.113.10,203.0.113.11,203.0.113.10,203.0.113.12,203.0.113.13");
					String[] mailIPs = mxzohomailIpsConfiguration.split(",");
					mxZohoIPs = new ArrayList<String>(Arrays.asList(mailIPs));
				}
				// The timestamp is set even when the list came from the fallback, so the next
				// refresh waits a full interval.
				zohoMXIPsLastUpdatedTime = System.currentTimeMillis();
				isSynchornzingMXIPs=false;
			}
		}
		catch (Exception e) 
		{
			isSynchornzingMXIPs=false;
			logger.log(Level.WARNING,"exception occured while getting Vendor MX Ips", e);
		}
	}
	
	
	public static String getBundleAppAccountData(String zaid, String purpose)
	{
		try
		{
			// This returns null when the feature flag is off, when no bundle app account has data,
			// or on any exception.
			if(!AccountsConfiguration.getConfigurationTyped("enable.org.bundle.check", false))
			{
				return null;
			}
			String config = AccountsConfiguration.getConfiguration("bundle.services", "ZohoOne,ZohoDirectory,ZBSM");
			if(IAMUtil.isValid(config))
			{
				// Only app accounts whose app name is in the comma-separated "bundle.services"
				// list are fetched.
				AccountsProto.Account.AppAccount[] appAccounts = Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.APP_NAME, Criteria.Comparator.IN, (Object[]) config.split(","))).build().GETS();
				StringBuilder sb=new StringBuilder();
				for(AccountsProto.Account.AppAccount appAccount : appAccounts)
				{
					boolean status = false;
					org.json.JSONObject reqJson = new JSONObject();
					org.json.JSONArray zidsArray = new JSONArray();
					zidsArray.put(appAccount.getZaaid());
					reqJson.put("zids", zidsArray);
					reqJson.put("zidType", "appaccount");
					if(purpose!=null)
					{
						reqJson.put("purpose", purpose);
					}
					String data = OrgMergeUtil.getData(IAMUtil.Action.GET_ORG_DATA, null, null, reqJson, appAccount.getAppName());
					if(data!=null)
					{
						status = OrgMergeUtil.appHasData(appAccount.getZaaid(), new org.json.JSONObject(data));
						if(status)
						{
							if(sb.length()>0)
							{
								sb.append(",");
							}
							sb.append(appAccount.getAppName());
						}
					}
					// This check sits inside the loop, so the first app account that has data
					// returns just that app's name. The comma joining above therefore never joins
					// more than one name.
					if(sb.length()>0)
					{
						return sb.toString();
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,"exception occured while checking for bundle appaccount",e);
		}
		return null;
	}
	
	public static boolean isDomainHostedWithZoho(String domain)
	{
		if(IAMUtil.isValid(domain))
		{
			org.json.JSONObject reqJson = new JSONObject();
			org.json.JSONArray zidsArray = new JSONArray();
			zidsArray.put(domain);
			reqJson.put("zids", zidsArray);
			reqJson.put("zidType", "domain");
			String data = OrgMergeUtil.getData(IAMUtil.Action.GET_ORG_DATA, null, null, reqJson, AccountsConfiguration.getConfiguration("mailbox.status.check.services", "VirtualOffice"));
			if(data!=null)
			{
				return OrgMergeUtil.appHasData(domain, new org.json.JSONObject(data));
			}
		}
		return false;
	}
	
	public static boolean isDomainHostedWithMail(String domain){
		if(domain!=null)
		{
			Record[] r = performNewMXLookup(domain);
			if(r == null || r.length <= 0) {
				logger.log(Level.INFO, "Invalid Domain Name");
				return false;
			}
			
			// The refresh interval is read from configuration once and kept for the life of the
			// process.
			if (populatemxipsTimeDifference == -1) {
				populatemxipsTimeDifference = Long.valueOf(AccountsConfiguration.getConfiguration("populatemxips.timedifference","86400000"));
			}
			
			// mxZohoIPs is refreshed when it is still null or when the last refresh is older than
			// populatemxipsTimeDifference; with the default 86400000 ms that is once a day. The
			// flag check only skips the call while another refresh is running.
			if(mxZohoIPs==null || (System.currentTimeMillis()-zohoMXIPsLastUpdatedTime)> populatemxipsTimeDifference)
			{
				if(!isSynchornzingMXIPs){
					populateMxZohoIPs();
				}
			}	
			if(mxZohoIPs == null) {
				return false;
			}
			
			// Each MX target is resolved to a single address and compared with the known IPs. The
			// first match returns true; a resolution error returns false without checking the
			// remaining records.
			for(Record record : r) {
				if(record instanceof MXRecord) {
					String target = ((MXRecord) record).getTarget().toString();
					if(target!=null) {
						InetAddress netaddr = null;
						try {
							netaddr = InetAddress.getByName(target);
							if(netaddr != null) {
								String ipaddress = netaddr.getHostAddress();
								for(String ip : mxZohoIPs) {
									if(ipaddress.equals(ip)) {
										return true;
									}
								}
							}
						}
						catch (Exception e) 
						{
							logger.log(Level.WARNING,"error while checking for hosted domain",e);
							return false;
						}
					}	
				}
			}
		}
		return false;
	}


	public static void sendTFABackupCodesMail(HttpServletRequest request, User user,String email)
	{
		
		//Sending backup codes to user
		try
		{
			JSONObject dataJson = new JSONObject();	
			Map recCodeMap = CSPersistenceAPIImpl.getRecoveryCodes(user);
			if(recCodeMap!=null)
			{
				dataJson.put("sender_email",user.getPrimaryEmail());
				dataJson.put("FIRST_NAME", user.getDisplayName());
				
			
				dataJson.put("SUPPORT_EMAIL", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
				
				String codes = (String) recCodeMap.get("RECOVERY_CODES");
				// The stored codes are separated by ':'; each piece becomes one entry in the mail.
				String[] recoveryCodes =codes.split(":");
				String backupDocumentLink = AccountsConfiguration.getConfiguration("tfa.bkp.help.document","https://sso.wiki.vendor.example/TFA.html#bkp_verification_code");
				dataJson.put("backup_verification_link", backupDocumentLink);
				String helpDocumentLink = AccountsConfiguration.getConfiguration("tfa.help.document","https://www.vendor.example/accounts/help/tfa-overview.html");
				dataJson.put("helplink", helpDocumentLink);
				List<String> codesList = new ArrayList<String>(recoveryCodes.length);
				for(String recoveryCode : recoveryCodes)
				{
					codesList.add(recoveryCode);		
				}
				dataJson.put("RECOVERY_CODES",codesList.toArray(new String[0]));
				long createdTimeInMillis = (Long) recCodeMap.get("CREATED_TIME");
				DateFormat df=null;
				// Missing user settings fall back to the default language and time zone; if those
				// are null too, the request locale and the JVM time zone are used.
				String ulang = (user.getLanguage()!=null) ? user.getLanguage():getDefaultLanguage();
				String udf = getUserDateFormat(user);
				Locale locale = (ulang != null) ? new Locale(ulang) : request.getLocale();
				String utz = (user.getTimezone()!=null) ? user.getTimezone(): getDefaultTimeZone();
				TimeZone tz = (utz != null) ? TimeZone.getTimeZone(utz) : TimeZone.getDefault();
				df = new SimpleDateFormat(udf,locale);	
				df.setTimeZone(tz);	
				String createdTime = df.format( new Date( createdTimeInMillis ) );
				dataJson.put("CREATED_TIME", createdTime);
				dataJson.put("IMG_PATH",com.zoho.accounts.internal.util.Util.getServerHome()+  File.separator +".."+ File.separator + "images");
				String appName = getServiceName(request);

				SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.TFA_BACKUP_CODES, email , dataJson);
				sendMail.setZaid(user.getZaid()).setAppName(appName).setLanguage(user.getLanguage());
				sendMail.send();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,"error while sending backup mail",e);
		}
		
	
	}
	
	public static String appendIAMPropertyPrefix(String propname) {
		if(isValid(propname))
		{
			return "IAM_"+propname;
		}
		return null;
	}
	
	public static String getRoleExpiryResetLink (String zuid, String email) throws Exception {
        try
        {
            String argsData = "";
            org.json.JSONObject json = new org.json.JSONObject();
            json.put(AccountsConstants.DigestParams.ZUID.dbValue(), zuid);
            // The generation time goes into the digest's args data, while the expiry is that time
            // plus the configured number of days, 10 by default.
            String currentTime = System.currentTimeMillis()+"";
            json.put("Generated_Time", currentTime);
            argsData = json.toString();
            Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(
                    AccountsProto.Account.Digest.newBuilder()
                    .setZid(zuid+"")
                    .setExpiryTime(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(AccountsConfiguration.getConfigurationTyped("role.expiry.digest.validity.days", 10L)))
                    .setDigestType(AccountsConstants.DigestType.ROLE_EXPIRY.dbValue())
                    .setZidType("user")
                    .setArgsData(argsData)
                    .setEmailId(email)
                    .build());

            String digest = digestUri.getResourceInstance();
            // The value returned by the digest resource is decrypted before it goes into the URL.
            digest = CryptoUtil.decrypt("iamsecret", digest);
            String url = getIAMURL() + "/role/renew?DIGEST="+digest;
            return url;
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,"Exception occured while generating role expiry digest zuid::"+zuid, e);
            // The exception is logged and rethrown, so the caller still sees the failure.
            throw e;
        }
    }

	public static boolean isEmailHostedInMail(String email) {
		try {
			String emailExistUrl = AccountsConfiguration.getConfigurationValue("apiurl.hostedemail.availability.check");
			
			if (emailExistUrl == null) {
				return false;
			}
			
			String params = "email=" + encode(email)+ "&mode=isemailidexist&iscsignature="+SecurityUtil.sign();
	    	
			int timeout = 5000;
	
			logger.log(Level.FINE, "@@@@ Hosted Email check with Mail Api started Email : {0}  @@@@", email);
	    	
			String apiRespStr = CSUtil.connectAndPost(emailExistUrl, timeout, params, null, false);
			if (apiRespStr == null) {
				return false;
			 }
	 	   
			org.json.JSONArray jsonArr = isValid(apiRespStr)? new org.json.JSONArray(apiRespStr) : null;
	        
			// The status is read from the element at index 1, so a response with fewer than two
			// elements counts as not hosted.
			if ( jsonArr == null || jsonArr.length() <=1 ){
	 		return false;
	       	 }
	 	   
	        org.json.JSONObject jsonObj = jsonArr.getJSONObject(1);
	        
			String status = (jsonObj != null && jsonObj.has("st")) ? (String) jsonObj.get("st") : null;
			
			if(status==null){
				logger.log(Level.FINE, "@@@@ Hosted Mail Api status return null API RESPONSE: {0}  @@@@ ",jsonObj);
			}
			
			 // Only a status string equal to "true", ignoring case and surrounding spaces, counts
			 // as hosted. A missing endpoint, a null response, or any exception gives false.
			 return isValid(status) && "true".equalsIgnoreCase(status.trim());
		} catch (Exception ex) {
			logger.log(Level.WARNING,"--",ex);
		}
 	  return false;
	}

	
	public static enum SignInFailedErrorCode {
	    UNKNOWN(-1, "UNKNOWN", IAMException.IAMErrorCode.Z101),
	    NO_SUCH_USER(1, "NO SUCH USER", IAMException.IAMErrorCode.U101),
	    INVALID_PASSWORD(2, "INAVLID PASSWORD", IAMException.IAMErrorCode.U110),
	    USER_NOT_ACTIVE(3, "USER NOT ACTIVE", IAMException.IAMErrorCode.U120),
	    IP_NOT_ALLOWED(4, "IP RESTRICTION", IAMException.IAMErrorCode.T102),
	    REGISTRATION_NOT_ALLOWED(5, "REGISTRATION NOT ALLOWED", IAMException.IAMErrorCode.Z117),
	    REMOTE_SERVER_ERROR(6, "REMOTE SERVER ERROR", IAMException.IAMErrorCode.SU101),
	    ACCOUNT_NOT_ACTIVE(7, "ACCOUNT INACTIVE", IAMException.IAMErrorCode.U152),
	    DISABLED_THIRDPARTY_SIGNIN(8, "DISABLED THIRD PARTY SIGNIN", IAMException.IAMErrorCode.U141),
	    NO_SUCH_EMAIL (9, "Email Doesnot Exist", IAMException.IAMErrorCode.U102), 
	    REDIRECTED_TO_SIGNUP (10, "User redirected tosign Up page", IAMException.IAMErrorCode.Z101),
		SIGNIN_BLOCK (11,  "User reached maximum signin threshold", IAMException.IAMErrorCode.U148),
		UNAUTHORIZED_ORG_NETWORK_ACCESS (12,  "User is trying to singin from restriced org network", IAMException.IAMErrorCode.U130),
		ACCOUNT_NOT_CONFIRMED (13,  "User account is not verified", IAMException.IAMErrorCode.U121),
		GROUP_NOT_ACTIVE (14, "GROUP NOT ACTIVE", IAMException.IAMErrorCode.G131);
	    

	    private int value = -1;
	    private String name = null;
	    private IAMException.IAMErrorCode code = null;

	    private SignInFailedErrorCode(int value, String name, IAMException.IAMErrorCode code) {
	        this.value = value;
	        this.name = name;
	        this.code = code;
	    }

	    public int getValue() {
	        return this.value;
	    }

	    public String getName() {
	        return this.name;
	    }
	    
	    public IAMException.IAMErrorCode getCode() {
	    	return this.code;
	    }
	    
	    public static void updateFailedAuditStats(SignInFailedErrorCode errorCode) {
	    	AccountsSetup.getInstance().incrementAuditStats(errorCode.getName());
	    }
	    
		/**
		 * REDIRECTED_TO_SIGNUP, SIGNIN_BLOCK and ACCOUNT_NOT_CONFIRMED have no name mapping here;
		 * those names, like any unknown string or null, give UNKNOWN.
		 */
		public static SignInFailedErrorCode getErrorCode(String cause) {
			if ("NO_SUCH_USER".equals(cause)) {
				return NO_SUCH_USER;
			}
			if("INVALID_PASSWORD".equals(cause)) {
				return INVALID_PASSWORD;
			}
			if("USER_NOT_ACTIVE".equals(cause)) {
				return USER_NOT_ACTIVE;
			}
			if("IP_NOT_ALLOWED".equals(cause)) {
				return IP_NOT_ALLOWED;
			}
			if("REGISTRATION_NOT_ALLOWED".equals(cause)) {
				return REGISTRATION_NOT_ALLOWED;
			}
			if("REMOTE_SERVER_ERROR".equals(cause)) {
				return REMOTE_SERVER_ERROR;
			}
			if("ACCOUNT_NOT_ACTIVE".equals(cause)) {
				return ACCOUNT_NOT_ACTIVE;
			}
			if("DISABLED_THIRDPARTY_SIGNIN".equals(cause)) {
				return DISABLED_THIRDPARTY_SIGNIN;
			}
			if("NO_SUCH_EMAIL".equals(cause)) {
				return NO_SUCH_EMAIL;
			}
			if("UNAUTHORIZED_ORG_NETWORK_ACCESS".equals(cause)) {
				return UNAUTHORIZED_ORG_NETWORK_ACCESS;
			}
			if("GROUP_NOT_ACTIVE".equals(cause)) {
				return GROUP_NOT_ACTIVE;
			}
			return UNKNOWN;
		}

	    /**
	     * This returns null rather than UNKNOWN when nothing matches, and also when passed -1
	     * itself.
	     */
	    public static SignInFailedErrorCode getInstance(int userErrorCode) {
	    	if(userErrorCode != UNKNOWN.getValue()) {
	    		for(SignInFailedErrorCode error : SignInFailedErrorCode.values()) {
	    			if(userErrorCode == error.getValue()) {
	    				return error;
	    			}
	    		}
	    	}
	    	return null;
	    }

	    public static int getStatus(IAMException.IAMErrorCode code) {
	    	if(code != null) {
	    		// Both UNKNOWN and REDIRECTED_TO_SIGNUP carry Z101; the lookup follows declaration
	    		// order, so Z101 always maps to -1.
	    		for(SignInFailedErrorCode error : SignInFailedErrorCode.values()) {
	    			if(code == error.getCode()) {
	    				return error.value;
	    			}
	    		}
	    	}
	    	return UNKNOWN.getValue();
	    }
	}
}
