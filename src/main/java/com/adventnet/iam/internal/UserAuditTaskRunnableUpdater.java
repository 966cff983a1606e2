/*
 * Queues audit records as positional Object arrays and stores them later on an executor thread.
 * enQ builds the task. The constructor reads entry[0] as the audit type, and for user, client and
 * ISC-ticket-delete audits it writes the record to Kafka straight away on the caller's thread. The
 * executor later calls runTask, which switches on the same type to write persistence rows or post
 * audit protos. If the rejection handler reports a rejection, the entry is instead serialized to a
 * Base64 string and parked in a memcache set, which convertByteStringEntry can turn back into the
 * array. getCountry uses the static count, time and delayConnection fields, which all tasks share,
 * to pause IP lookups after repeated connection failures.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;
import com.zoho.resource.task.UserAuditTaskRunnableRejectionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;

public class UserAuditTaskRunnableUpdater extends TaskRunnable implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The positional record. Element 0 is the audit type as an Integer, and the layout of the
	 * other elements depends on that type; it must match the casts in the constructor and runTask,
	 * or a ClassCastException or index error is raised.
	 */
	Object[] entry = null;
	static final Logger LOGGER = Logger.getLogger(UserAuditTaskRunnableUpdater.class.getName());
	/**
	 * Top-level type codes (read from entry[0]) and registration subtype codes (read from
	 * entry[1]) are separate number spaces, so REGISTRATION_AUDIT_ADD_FROM_SIGNIN and
	 * USERSIGNINFAILED_AUDIT can both be 9.
	 */
	public static final int USER_AUDIT = 1;
	public static final int CLIENT_USER_AUDIT = 12;
	public static final int REGISTRATION_AUDIT = 2;
	public static final int REGISTRATION_AUDIT_ADD = 1;
	public static final int REGISTRATION_AUDIT_UPDATE_ERROR = 2;
	public static final int REGISTRATION_AUDIT_UPDATE_SUCCESS = 3;
	public static final int REGISTRATION_AUDIT_UPDATE_STATUS = 4;
	public static final int REGISTRATION_AUDIT_UPDATE_STATUS_USERNAME_CHECK = 5;
	public static final int REGISTRATION_AUDIT_UPDATE_COUNT = 6;
	public static final int REGISTRATION_AUDIT_UPDATE_REFERRER = 7;
	public static final int REGISTRATION_AUDIT_UPDATE_IDP = 8;
	public static final int REGISTRATION_AUDIT_ADD_FROM_SIGNIN = 9;
	public static final int REGISTRATION_AUDIT_GAPPS_USER = 10;
	public static final int REGISTRATION_AUDIT_MOBILE_SIGNUP_SUBMIT = 11;
	public static final int MAIL_CLIENT_PASSWORD_VERIFY_AUDIT=13;
	public static final int TRACKVIEW_AUDIT = 3;
	public static final int USERSIGNINFAILED_AUDIT = 9;
	public static final int USER_ACCESSED_DETAILS = 10;
	/**
	 * Stats key that runTask increments after each web or plain failed sign-in audit.
	 */
	public static final String AUDIT_FAILED_SIGNIN="USER-FAILDED-SIGNIN";
	public static final int ISCTICKET_USAGE_AUDIT = 100;
	public static final int ISCTICKET_DELETE_AUDIT =103;

	public static final int USERWEBSIGNINFAILED_AUDIT = 11;
	/**
	 * count, time and delayConnection are static, so every task instance shares them. getCountry
	 * uses count as the failure counter and time as the start of the current counting or pause
	 * window; time starts at class load.
	 */
	public static int count = 0;
	public static long time = System.currentTimeMillis();
	public static boolean delayConnection = false;
	  
	/**
	 * Compiled lazily by isDisabledUserForAccountAccessAudit and stays null until then;
	 * clearDisabledAccountAuditZIDPatternCache sets it back to null.
	 */
	private static Pattern disabledAccountAuditZIDPattern=null;

	/**
	 * As an inner class it holds a reference to the enclosing task, so writing it with
	 * ObjectOutputStream also writes that task's serializable state.
	 */
	public class SerializableEntry implements Serializable{
		
		private static final long serialVersionUID = 1L;
		private  Object[] entry = null;
		SerializableEntry(Object ... entry)
		{
			this.entry=entry;
		}
		
		public Object[] getEntry() {
			return entry;
		}
	}
	
	/**
	 * Wraps entry in a SerializableEntry, Java-serializes it and Base64-encodes the bytes; returns
	 * null when entry is null. Each element must be Serializable, or the NotSerializableException
	 * propagates to runRejectionTask.
	 */
	public String getEntryByteArray() throws Exception{
		if(entry==null) {
			return null;
		}
		SerializableEntry se = new SerializableEntry(entry);
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(se);
			oos.flush();
			return CodecUtil.BASE64_ENCODE(bos.toByteArray());
		}finally {
			if(bos!=null) {
				bos.close();
			}
			if(oos!=null) {
				oos.close();
			}
		}
	}
	
	/**
	 * Reverses getEntryByteArray. A string that does not decode to a SerializableEntry fails with
	 * a ClassCastException. Deserialization does not run this class's constructor, so restoring an
	 * entry does not repeat the Kafka write.
	 */
	public static Object[] convertByteStringEntry(String byteString)throws Exception{
		byte[] bytes = CodecUtil.BASE64_DECODE(byteString);
		ByteArrayInputStream bis=null;
		ObjectInputStream ois=null;
		try {
			bis=new ByteArrayInputStream(bytes);
			ois = new ObjectInputStream(bis);
			Object obj = ois.readObject();
			SerializableEntry se = (SerializableEntry) obj;
			return se.getEntry();
		}finally {
			if(bis!=null) {
				bis.close();
			}
			if(ois!=null) {
				ois.close();
			}
		}
	}
	
	/**
	 * The Kafka write happens here, before the task is queued, so a record that is later rejected
	 * or fails in runTask has still reached Kafka. A null or empty entry, or a non-Integer
	 * entry[0], throws; enQ catches and logs this.
	 */
	public UserAuditTaskRunnableUpdater(Object ... entry)
	{
		this.entry=entry;
		int auditType = (int)entry[0];
		if(auditType == USER_AUDIT) {
			// entry is already assigned, so this early return skips only the Kafka write for "V"
			// operations from the configured service ids; runTask still persists the record.
			if(AccountsConfiguration.MYSQL_AUDIT_REDUCELOAD.toBooleanValue() && "V".equalsIgnoreCase((String)entry[4])) {
				if(AccountsConfiguration.MYSQL_AUDIT_REDUCELOAD_APPS.checkCommaSpearatedList(Integer.toString((int)entry[7]), false)) {
					return;
				}
			}
			// An 11-element USER_AUDIT entry carries an extra trailing string that is passed to
			// Kafka; runTask persists USER_AUDIT entries of 10 or 11 elements (without that string)
			// and logs a warning for any other length.
			if(entry.length == 11) {
				WriteAuditToKafka.accountAudit((long)entry[1], (String)entry[2], (long)entry[3], (String)entry[4], (String)entry[5], (String)entry[6], (int)entry[7], (String)entry[8], (String)entry[9], null, (String)entry[10]);
			}else {
				WriteAuditToKafka.accountAudit((long)entry[1], (String)entry[2], (long)entry[3], (String)entry[4], (String)entry[5], (String)entry[6], (int)entry[7], (String)entry[8], (String)entry[9], null);
			}
		}else if(auditType == CLIENT_USER_AUDIT){
			WriteAuditToKafka.accountAuditClient((Long)entry[1], (String)entry[2], (Long)entry[3], (String)entry[4], (String)entry[5], (String)entry[6], (Integer)entry[7], (String)entry[8], (String)entry[9]);
		}else if(auditType == ISCTICKET_DELETE_AUDIT){
			WriteAuditToKafka.accountAudit((long)entry[1], (String)entry[2], (long)entry[3], (String)entry[4], (String)entry[5], (String)entry[6], (int)entry[7], (String)entry[8], (String)entry[9], null);
		}
		else {
			// Other types reach Kafka, if at all, only inside runTask; they are still queued and
			// handled there.
			LOGGER.log(Level.FINE,"Audit Type not supported {0}",auditType );
		}
	}

	/**
	 * Any failure in construction or submission is logged and swallowed, so the caller never
	 * learns that the record was dropped.
	 */
	public static void enQ(Object ... entry){
		try{
			UserAuditTaskRunnableUpdater uatru = new UserAuditTaskRunnableUpdater(entry);
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.UserAuditExecutor).submitTask(uatru);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception in UserAuditTaskRunnableUpdater enqueue ::", e);
		}
	}

	/**
	 * Parks this task's entry, as the Base64 string from getEntryByteArray, in the memcache set of
	 * rejected user audits.
	 */
	public void runRejectionTask() throws Exception{
		MemCacheInternalUtil.putStringsIntoSet(MemCacheConstants.AUDIT, MemCacheConstants.getRejectedUserAuditsKey(),
				new String[] { getEntryByteArray() });
	}

	/**
	 * The rejection check comes first: when the handler reports a rejection, this entry is parked
	 * instead of persisted and the handler's flag is reset. If parking throws, the task returns
	 * without persisting and without resetting the flag.
	 */
	public void runTask(){
		try{
			if (UserAuditTaskRunnableRejectionHandler.isRejected()) {
				runRejectionTask();
				UserAuditTaskRunnableRejectionHandler.resetIsRejected();
				return;
			}
		}catch (Exception e) {
			LOGGER.log(Level.WARNING,
					"Exception in UserAuditTaskRunnableUpdater runtask unable to execute runRejectionTask ::",
					e);
			return;
		}
		try {
			// Each case casts entry elements to boxed types before they are passed to primitive
			// parameters, so a null element throws NullPointerException. The catch below logs it,
			// and the record is lost.
			int auditType = (int)entry[0];
			switch(auditType){
			  case USER_AUDIT:
			    // A 12-element USER_AUDIT entry, for example, is only logged. The trailing 11th
			    // element, which went to Kafka, is never persisted.
			    if(entry.length==10 || entry.length==11)
			    {
			      audit((Long)entry[1], (String)entry[2], (Long)entry[3], (String)entry[4], (String)entry[5], (String)entry[6],(Integer)entry[7],(String)entry[8],(String)entry[9]);
			    }
			    else
			    {
			      LOGGER.log(Level.WARNING,"Invalid input length for auditing {0}", entry.length);
			    }
			    break;
			  case REGISTRATION_AUDIT: 
				  registrationAudit(entry);
				break;
			  case TRACKVIEW_AUDIT:
				  trackViewAudit(entry);
				  break;
			  case USERWEBSIGNINFAILED_AUDIT:
				  // Needs 11 elements. The audit is written first; if it throws, the stats
				  // increment and the lockout counting on the next two lines are skipped.
				  userwebsigninfailedAudit((String)entry[1],(String)entry[2],(String)entry[3],(String)entry[4], (String)entry[5], (Long)entry[6],(Integer)entry[7],(String)entry[8], (String)entry[9], (String)entry[10]);
				  AccountsSetup.getInstance().incrementAuditStats(AUDIT_FAILED_SIGNIN);
				  addFailureAttempt((String)entry[2], (Integer)entry[7]);
				  break;
			  case USERSIGNINFAILED_AUDIT:
				  // Needs 12 elements; entry[8] is the error code and entry[9] the request type.
				  usersigninfailedAudit((String)entry[1],(Long)entry[2],(String)entry[3],(String)entry[4],(String)entry[5], (String)entry[6], (Long)entry[7], (Integer)entry[8], (Integer)entry[9], (String)entry[10], (String)entry[11]);
				  AccountsSetup.getInstance().incrementAuditStats(AUDIT_FAILED_SIGNIN);
				  break;
			  case ISCTICKET_USAGE_AUDIT:
				  CSPersistenceAPIImpl.updateISCUserTicketUsageTime((String)entry[1],(String)entry[2],(String)entry[3],(Boolean)entry[4],(String)entry[5],(Long)entry[6],(String)entry[7]);
				  break;
			  case USER_ACCESSED_DETAILS:
				  notifyUserAccessDetails((String)entry[1],(String)entry[2],(String)entry[3],(Long)entry[4],(String)entry[5],(Integer) entry[6]);
				  break;
			  case MAIL_CLIENT_PASSWORD_VERIFY_AUDIT:
				  CSPersistenceAPIImpl.addMailClientPasswordVerifyAudit((Long)entry[1],(String)entry[2],(Long)entry[3],(String)entry[4],(String)entry[5],(String)entry[6]);
				  break;
			  // Same layout as USER_AUDIT but without the length check. Types with no case, such
			  // as CLIENT_USER_AUDIT, do nothing here.
			  case ISCTICKET_DELETE_AUDIT:
				  audit((Long)entry[1], (String)entry[2], (Long)entry[3], (String)entry[4], (String)entry[5], (String)entry[6],(Integer)entry[7],(String)entry[8],(String)entry[9]);
				  break;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in UserAuditTaskRunnableUpdater runTask ::",e);
		}
	}

	/**
	 * Each subtype writes the persistence row first and then the Kafka record. A persistence
	 * failure skips the Kafka write and is logged here rather than rethrown, but the subtype cast
	 * above sits outside the try and throws to runTask.
	 */
	public void registrationAudit(Object[] entry) throws Exception{
		int regAuditType = (int) entry[1];
	    try{
		    switch(regAuditType){
		
			    case REGISTRATION_AUDIT_ADD:
			    case REGISTRATION_AUDIT_ADD_FROM_SIGNIN:
			    	String useragent = (String)entry[5];
			    	// The agent is cut to 100 characters and the referrer to 200, and the same cut
			    	// values go to both stores.
			    	if(useragent != null && useragent.length()>100){
			    		useragent = useragent.substring(0,100);
			    	}
			    	String referrer = (String)entry[6];
			    	if(referrer != null && referrer.length()>200){
			    		referrer = referrer.substring(0,200);
			    	}
			    	CSPersistenceAPIImpl.addRegistrationAudit(entry[2], entry[3], entry[4], useragent, referrer, entry[7], entry[8],entry[9]);
				    WriteAuditToKafka.registrartionAudit(regAuditType, entry[2], entry[3], entry[4], useragent, referrer, entry[7], entry[8],entry[9]);
				    break;
			    case REGISTRATION_AUDIT_UPDATE_ERROR:
				    // The persistence call gets entry[4] with a comma appended, while Kafka gets
				    // the raw value; the argument order also differs, with entry[5] first.
				    CSPersistenceAPIImpl.updateRegistrationAuditError((String) entry[5], entry[4]+",", entry[2], entry[3]);
					WriteAuditToKafka.registrartionAudit(REGISTRATION_AUDIT_UPDATE_ERROR, entry[5], entry[4], entry[2], entry[3]);
				    break;
			    case REGISTRATION_AUDIT_UPDATE_SUCCESS:
				    CSPersistenceAPIImpl.updateRegistrationAuditSuccess(entry[2], entry[3], entry[4], (String) entry[5], entry[6]);
		    		WriteAuditToKafka.registrartionAudit(REGISTRATION_AUDIT_UPDATE_SUCCESS, entry[2], entry[3], entry[4], entry[5], entry[6]); 
				    break;
			    case REGISTRATION_AUDIT_UPDATE_STATUS:
			    	CSPersistenceAPIImpl.updateRegistrationAuditStatus(entry[4], entry[2], entry[3]);
	        		WriteAuditToKafka.registrartionAudit(REGISTRATION_AUDIT_UPDATE_STATUS, entry[4], entry[2], entry[3]); 
				    break;	
			    case REGISTRATION_AUDIT_UPDATE_STATUS_USERNAME_CHECK:
			    	CSPersistenceAPIImpl.updateRegistrationAuditStatus(entry[2], entry[3]);
	        		WriteAuditToKafka.registrartionAudit(REGISTRATION_AUDIT_UPDATE_STATUS_USERNAME_CHECK, entry[2], entry[3]); 
				    break;
			    case REGISTRATION_AUDIT_UPDATE_COUNT:
			    	CSPersistenceAPIImpl.updateRegistrationAuditCount(entry[2], entry[3]);
	        		WriteAuditToKafka.registrartionAudit(REGISTRATION_AUDIT_UPDATE_COUNT, entry[2], entry[3]); 
				    break;
			    case REGISTRATION_AUDIT_UPDATE_REFERRER:
			    	CSPersistenceAPIImpl.updateRegistrationAuditReferrer(entry[4], entry[2], entry[3]);
	        		WriteAuditToKafka.registrartionAudit(REGISTRATION_AUDIT_UPDATE_REFERRER, entry[4], entry[2], entry[3]); 
				    break;
			    case REGISTRATION_AUDIT_UPDATE_IDP:
			    	CSPersistenceAPIImpl.updateRegistrationAuditIdp(entry[2], entry[3], entry[4]);
				    WriteAuditToKafka.registrartionAudit(REGISTRATION_AUDIT_UPDATE_IDP, entry[2], entry[3], entry[4]); 
				    break;
			    case REGISTRATION_AUDIT_GAPPS_USER:
			    	CSPersistenceAPIImpl.addGAPPSRegistrationAudit(entry[2], entry[3], entry[4], entry[5],entry[6], entry[7], entry[8], entry[9], entry[10],entry[11]);
				    WriteAuditToKafka.registrartionAudit(REGISTRATION_AUDIT_GAPPS_USER, entry[2], entry[3], entry[4], entry[5],entry[6], entry[7], entry[8], entry[9], entry[10],entry[11]); 
				    break;
					
		    }
		    
	    }catch(Exception e){
	    	LOGGER.log(Level.WARNING,null,e);
	    }
		
	}

	/**
	 * runTask ignores the boolean result.
	 */
	private static boolean audit(long ZUID, String loginName, long currentTimeMillis, String operation,String ipAddress, String referrer, int serviceid, String userAgent,String ticket) throws Exception
	{   
		// An agent longer than 250 characters is cut to its first 249: a 251-character agent
		// becomes 249, and a 250-character one is kept whole.
		userAgent = userAgent != null && userAgent.length()>250 ? userAgent.substring(0,249) : userAgent;
		try{
	      // "V" operations from localhost are not stored at all.
	      if("V".equals(operation) && "localhost".equals(ipAddress)){
	        return true;
	      }
	      // A referrer equal, after trimming, to the API ticket domain, or an IV or ID operation,
	      // sends the row to the API access audit; all others go to the user access audit.
	      if( (Util.isValid(referrer) && IAMProxy.getAPITicketDomain().equals(referrer.trim())) || "IV".equals(operation)||"ID".equals(operation)){
	    	  CSPersistenceAPIImpl.addApiAccessAudit(ZUID, loginName, currentTimeMillis, operation, ipAddress, referrer, serviceid, userAgent,ticket);
	      }else{
	    	  CSPersistenceAPIImpl.addUserAccessAudit(ZUID, loginName, currentTimeMillis, operation, ipAddress, referrer, serviceid, userAgent,ticket);
	      }
	      return true;
	    }catch (Exception e){
	    	throw e;
	    }
	}

	/**
	 * Passes entry[1] to entry[12], so the entry needs at least 13 elements. Any failure,
	 * including an index error, is logged and swallowed.
	 */
	public void trackViewAudit(Object[] entry) throws Exception{
		try{
			CSPersistenceAPIImpl.addGAUserAudit(entry[1], entry[2], entry[3], entry[4], entry[5], entry[6], entry[7], entry[8], entry[9],entry[10], entry[11], entry[12]);	
		}catch(Exception e){
	    	LOGGER.log(Level.WARNING,null,e);
	    }
	}
	public void usersigninfailedAudit(String loginName,long zuid,String ipAddress,String servicename,String referrer,String userAgent,long createdTime,int errorCode,int requestType, String signinTrackCookie, String zaid ) throws Exception {
		// Updates the failed-audit stats before anything else, so they count the attempt even if
		// the write below fails.
		Util.SignInFailedErrorCode userErrorCode = Util.SignInFailedErrorCode.getInstance(errorCode);
		Util.SignInFailedErrorCode.updateFailedAuditStats(userErrorCode);
		
		// A zuid of -1 means no known user and is stored as an empty string.
		String zuidStr = zuid!=-1? String.valueOf(zuid) : "";
		// loginName must be non-null here, unlike in userwebsigninfailedAudit.
		loginName = loginName.trim();
		if (userAgent != null && userAgent.length() > 100) {
			userAgent = userAgent.substring(0, 100);
		}
		if (referrer != null && referrer.length() > 200) {
			referrer = referrer.substring(0, 200);
		}
		String country  = null;
		country = getCountry(ipAddress) !=null ? getCountry(ipAddress) : "" ;
		// Only IAMException is caught; other failures propagate to runTask, which logs them and
		// skips the stats increment.
		try {
			if(AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {
				WriteAuditToKafka.enqSignInFailedAudit(loginName, zuidStr, zaid, ipAddress, servicename, referrer, userAgent, createdTime, errorCode, country, signinTrackCookie, requestType);
			} else {
				AuditResourceProto.SignInFailedAuditTemplate.Builder userSigninFailedAudit = AuditResourceProto.SignInFailedAuditTemplate.newBuilder().setLoginId(loginName).setZuid(zuidStr)
						.setIpAddress(ipAddress).setAppId(Util.getServiceId(servicename))
						.setCreatedTime(createdTime).setErrorCode(errorCode)
						.setCountry(country).setRequestType(requestType);
				// A request may lack the referrer, the user agent and the sign-in cookie: only the values given are set (a
				// message field takes no null).
				if(referrer != null) { userSigninFailedAudit.setReferrer(referrer); }
				if(userAgent != null) { userSigninFailedAudit.setUserAgent(userAgent); }
				if(signinTrackCookie != null) { userSigninFailedAudit.setSigninId(signinTrackCookie); }
				RestProtoUtil.POST(AuditResource.getSignInFailedAuditTemplateURI(), userSigninFailedAudit.build());				
			}

		} catch (IAMException e1) {
			LOGGER.log(Level.SEVERE, "Error while auditing the data in the database {0}", e1.getMessage());
		}

	}

	/**
	 * The referrer and servicename reach only the Kafka path, which is also given request type 1;
	 * the proto path sends the error code as a string.
	 */
	public void userwebsigninfailedAudit(String loginName,String zuid,String zaid,String ipAddress, String userAgent, long createdTime, int errorCode, String signinTrackCookie, String servicename, String referrer) throws Exception {
		
		if(loginName != null) {
			loginName = loginName.trim();
		}
		if (userAgent != null && userAgent.length() > 100) {
			userAgent = userAgent.substring(0, 100);
		}
		String country = getCountry(ipAddress);
		country = country != null ? country : "" ;
		// A throw here propagates to runTask, which then skips both the stats increment and
		// addFailureAttempt.
		if(AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {
			WriteAuditToKafka.enqSignInFailedAudit(loginName, zuid, zaid, ipAddress, servicename, referrer,userAgent, createdTime, errorCode, country, signinTrackCookie, 1);
		} else {
			AuditResourceProto.WebSignInFailedAudit.Builder webSignInFailedBuilder = AuditResourceProto.WebSignInFailedAudit.newBuilder().setErrorCode(String.valueOf(errorCode))
					.setIpAddress(ipAddress).setCountry(country);
			// An unknown user has no zuid, a known one's attempt no login id, a request may lack the user agent and the
			// sign-in cookie: only the values given are set (a message field takes no null).
			if(loginName != null) { webSignInFailedBuilder.setLoginId(loginName); }
			if(zuid != null) { webSignInFailedBuilder.setZuid(zuid); }
			if(userAgent != null) { webSignInFailedBuilder.setUserAgent(userAgent); }
			if(signinTrackCookie != null) { webSignInFailedBuilder.setSigninId(signinTrackCookie); }
			RestProtoUtil.POST(AuditResource.getWebSignInFailedAuditURI(), webSignInFailedBuilder.build());
		}

	}

	/**
	 * Returns null when the address is null, the ipinfo.countryname setting is off, lookups are
	 * paused, no IPInfo is found, or the lookup throws.
	 */
	private String getCountry(String ipAddress){

		if (ipAddress != null && Boolean.valueOf(AccountsConfiguration.getConfiguration("ipinfo.countryname", "true"))){
			String country = null;
			try{
				// With the default of 60000 ms, a pause started at time suppresses lookups for one
				// minute; the first call after that clears the pause and restarts the window.
				long delayexceptionTimelimit = Long.parseLong(AccountsConfiguration.getConfiguration("delayconnection.timelimit","60000"));
				if(delayConnection){
					if((System.currentTimeMillis()-time)<=delayexceptionTimelimit){
						return null;
					}else{
						delayConnection=false;
						time = System.currentTimeMillis();
					}
				}
				IPInfo ipInfo = IPInfo.getIPInfo(ipAddress);
				if (ipInfo != null){
					country = ipInfo.getCountryName();
				}
			}catch (Exception e){
				// Only socket timeouts and connect failures are counted; IOException,
				// JSONException and other errors are just logged.
				if((e instanceof SocketTimeoutException) || (e instanceof ConnectException)){
					LOGGER.log(Level.WARNING,"ConnectException Exception while urlconnection{0}", e.getMessage());
					// The counter is incremented before the window check, so a failure arriving
					// after the window (default 600000 ms) has passed resets the count to 0 and is
					// not counted.
					count++;
					long timelimit = Long.parseLong(AccountsConfiguration.getConfiguration("timelimit.connectionexception","600000"));
					if((System.currentTimeMillis() - time) >= timelimit){
						count=0;
						time = System.currentTimeMillis();
						delayConnection=false;
					}
					int exceptioncount = Integer.parseInt(AccountsConfiguration.getConfiguration("numberof.connect.sockettimeout.exception","10"));
					// With the default threshold of 10, the tenth counted failure within the
					// window sends the alarm, resets the counter and window, and starts the lookup
					// pause.
					if(count >= exceptioncount){
						String message = "Hi," + "<br><br> Exception has occurred in IPinfo for  more than <b>10 times</b> within 1 minute from <b></b> on <b>"+new Date(System.currentTimeMillis()) +"</b>.<br><br>";
						message = message +"<b>Solution</b>:Disconnecting the url connection for next 10 minutes<br>";
						message = message + "Thanks," + "<br>" +"Sample Identity Team." + "<br><br>" + "This e-mail is generated from Sample Identity.<br><br>";
						com.zoho.accounts.internal.util.Util.sendAlarm("Emergency:ConnectException",message);
						count=0;
						time = System.currentTimeMillis();
						delayConnection=true;
					}
				}else if(e instanceof IOException){
					LOGGER.log(Level.WARNING,"IOException while urlconnection{0}", e.getMessage());
				}else if(e instanceof JSONException){
					LOGGER.log(Level.WARNING,"JSONException while getting country from ip {0}",e.getMessage());
				}else{
					LOGGER.log(Level.WARNING,"Exception while getting country {0}",e.getMessage());
				}
			}	
			return country;
		}
		return null;
	}
	
	/**
	 * Returns -1 when the executor cannot be obtained or its size cannot be read.
	 */
	public static long getQueueSize() {
		try {
			return TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.UserAuditExecutor).getQueueSize();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting QueueSize ",e);
		}
		return -1;
	}

	public void notifyUserAccessDetails(String zuid,String ipAddress, String userAgent,long userAccessedtime, String login_status, int request_type) {
			Util.userAccessDetails(zuid,ipAddress,userAgent, login_status, request_type);
	}

    /**
     * checks whether user is disabled for accountaudit
     */
    public static boolean isDisabledUserForAccountAccessAudit(String ZID) {
      // The pattern is compiled only on the first call that has a valid ZID, so later changes to
      // the configured value take effect only after clearDisabledAccountAuditZIDPatternCache.
      // matches() needs the whole ZID to fit the pattern; a partial match returns false.
      if(Util.isValid(ZID) && disabledAccountAuditZIDPattern==null) {
        disabledAccountAuditZIDPattern = Pattern.compile((String) AccountsConfiguration.DISABLED_ACCOUNTAUDIT_ZID.getValue());
      }
      return disabledAccountAuditZIDPattern!=null && ZID !=null && disabledAccountAuditZIDPattern.matcher(ZID).matches();
    }

    /**
     * Clear the disabledAccountAuditZIDPattern
     */
    public static void clearDisabledAccountAuditZIDPatternCache() {
      // The next call with a valid ZID recompiles the pattern from the current configuration.
      disabledAccountAuditZIDPattern = null;
    }

	/**
	 * Counts a failed web sign-in toward an org user's lockout. Invalid zuids, non-org or unknown
	 * users, and the HIP-required and limit-reached codes are not counted.
	 */
	public void addFailureAttempt(String zuid, int auditCode) {
		if (!IAMUtil.isValid(zuid)) {
			return;
		}
		if (auditCode == IAMStatusCode.StatusCode.HIP_REQUIRED.getAuditCode()
				|| auditCode == IAMStatusCode.StatusCode.SIGNIN_FAILURE_LIMIT_REACHED.getAuditCode()
		) {
			//Ignore
			return;
		}
		try {
			// Only IAMException is caught; other exceptions propagate to runTask.
			User u = Util.USERAPI.getUserFromZUID(zuid);
			if (u == null || !u.isOrgUser()) {
				return;
			}
			ArrayList<AccountsProto.Account.AuthDomain> allAuthDomains = IAMUtil.getUserAuthDomainsInOrder(u);
			if (allAuthDomains == null) {
				return;
			}
			for (AccountsProto.Account.AuthDomain authDomain : allAuthDomains) {
				if (authDomain == null) {
					continue;
				}
				int lockPeriod = authDomain.getLockPeriod();
				int allowedFailedAttempts = authDomain.getAllowedFailedLoginAttempts();
				int duration = authDomain.getDuration();
				// Domains are checked in the order IAMUtil returns them, and only the first one
				// with a positive lock period, attempt limit and duration is used.
				if (lockPeriod > 0 && allowedFailedAttempts > 0 && duration > 0) {
					BruteForceController.incrementWithRW(AccountsInternalConst.AdvanceBruteForceControllerUsecases.fAudit.name(), zuid, duration);
					long lockedUntil = BruteForceController.isFailureLimitReached(AccountsInternalConst.AdvanceBruteForceControllerUsecases.fAudit.name(), zuid, lockPeriod, allowedFailedAttempts, duration);
					// -1 means the limit has not been reached. Otherwise the lock-until time is
					// written to the user's extended info and the counter is cleared, so counting
					// starts over.
					if (lockedUntil != -1) {
						AccountsProto.Account.User.UserExtendedInfo.Builder aub = AccountsProto.Account.User.UserExtendedInfo.newBuilder().setLockedUntil(lockedUntil);
						RestProtoUtil.POSTonPUT(Accounts.getUserExtendedInfoURI(u.getZaid(), zuid), aub.build());
						//clear failure audit
						BruteForceController.clearFailureAudit(AccountsInternalConst.AdvanceBruteForceControllerUsecases.fAudit.name(), zuid);
					}
					// Stops after the first fully configured domain, whether or not it locked the
					// user.
					break;
				}
			}
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "Exception in incrementWithRW ", e);
		}
    }
}
