/*
 * Sends OTPs, verification codes, plain and notification SMS and verification calls through a
 * mobile transaction provider on a background executor, with spam checks and cache-backed rate
 * limits. The enqueue overloads prefix the ISD code, fill an audit builder and submit an SMSQueue
 * task. runTask then rechecks spam status, picks the provider for the use case and message type,
 * sends, stores the response in the builder and hands it to SMSAuditQueue. Rate counters live in
 * the cache as "count_startMillis" strings. Repeated send failures are grouped by exception text
 * in a static map so that alerts are throttled.
 */
package com.zoho.accounts.phone;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.IAMSpamStatus;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.MobileNoValidator;
import com.adventnet.zoho.BeanProxy;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto.Account.User.UserSystemProperties;
import com.zoho.accounts.AuditResourceProto.ZAIDSMSAuditTemplate;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.phone.SMS.MobileTransactionTypes;
import com.zoho.accounts.phone.SMS.SMSType;
import com.zoho.resource.ResourceException;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskExecutor.ExecutorConstants;
import com.zoho.resource.task.TaskRunnable;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * To handle the SMS transactions.
 */
public class SMSQueue extends TaskRunnable
{
	private static final Logger LOGGER = Logger.getLogger(SMSQueue.class.getName());
	private ZAIDSMSAuditTemplate.Builder smsAuditBuilder =null;
	private String verifyCode = null;
	private String message =null;
	/**
	 * Counts failed runs of this task; only the first failure schedules a retry, so a task runs at
	 * most twice.
	 */
	private int attempt=0;
	private MobileSMSUseCase usecase =null;
	private String country_code =null;
	private String ipAddress=null;
	/**
	 * Passed to the provider; the enqueue methods set 1 for resend use cases and -1 otherwise.
	 */
	private int retryNumber =-1;
	/**
	 * 0 for setup use cases, 1 otherwise.
	 */
	private int useCaseType=-1;
	
	/**
	 * Keyed by exception toString() and shared by every task; an evicted entry is overwritten
	 * rather than removed.
	 */
	private static HashMap<String,ExObject> exMonitorMap = new HashMap<>();
	 public SMSQueue
	 	(ZAIDSMSAuditTemplate.Builder smsAuditBuilder,String verifyCode,String message,MobileSMSUseCase usecase,String country_code,String ipAddress,int retryNumber,int useCaseType)
	 {
		this.smsAuditBuilder=smsAuditBuilder;
		this.verifyCode=verifyCode;
		this.message=message;
		this.attempt=0;
		this.usecase=usecase;
		this.country_code=country_code;
		this.ipAddress=ipAddress;
		this.retryNumber= retryNumber;
		this.useCaseType=useCaseType;
	 }
	public static boolean	 
		 enqueue(SMSType type, String zaid, String zuid, String mobileNo, String countryCode, String langCode, String verifyCode, String message, MobileSMSUseCase usecase)
	 {
		 // Delegates with retry number -1 and use case type 0 for setup operations, 1 otherwise.
		 return enqueue(type, zaid, zuid, mobileNo, countryCode, langCode, verifyCode, message, usecase, -1, usecase.isSetupOperation() ? 0 : 1);
	 }
	public static boolean
		 enqueue(SMSType type, String zaid, String zuid, String mobileNo, String countryCode, String langCode, String verifyCode, String message, MobileSMSUseCase usecase, int retryNumber, int useCaseType)
	 {
		try
		{
			// When the country has an ISD code it is prepended, e.g. code 44 and number 7000000000
			// give 447000000000; -1 leaves the number unchanged.
			int dialingCode = SMSUtil.getISDCode(countryCode);
			if(dialingCode != -1)
			{
				mobileNo = dialingCode+mobileNo;
			}
			
			// With the provider disabled nothing is sent or audited, yet the method still returns
			// true.
			if(SMSUtil.isTeleSignEnabled())
			{
				ZAIDSMSAuditTemplate.Builder smsAuditBuilder= ZAIDSMSAuditTemplate.newBuilder()
				   .setZaid(zaid)
				   .setZid(zuid)
				   .setMobileNo(mobileNo)
				   .setType(type.getIntegerValue())
				   .setLanguageCode(langCode);
				// The remote address is read from the current request on the calling thread, so a
				// request must be in scope. The task's retry number comes from
				// isResendOperation(), 1 or -1.
				SMSQueue smsQueue =  new SMSQueue(smsAuditBuilder, verifyCode, message, usecase, countryCode, IAMUtil.getCurrentRequest().getRemoteAddr(), usecase.isResendOperation() ? 1 : -1, useCaseType);
				Future future = (FutureTask) TaskExecutor.getInstance(ExecutorConstants.NotificationExecutor).submitTask(smsQueue);
				TaskMonitor.invoke(future, AccountsConfiguration.MONITOR_THREAD_INVOKE_DELAY.toIntValue());
			}
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception whlile scheduling the SMS task {0}", e);
			// Any failure, such as no current request, is logged and reported as false.
			return false;
		}
	 }
	public static boolean
		enqueue(SMSType type, User user, String mobileNo, String countryCode, String verifyCode, MobileSMSUseCase usecase)
	{	
		try
		{
			// The user's locale supplies both the provider language code and the localized message
			// text.
			Locale local = I18NUtil.getLocale(user);
			String langCode = SMSUtil.getTelesignLanguageCode(local.getLanguage(), local.getCountry());
			int dialingCode = SMSUtil.getISDCode(countryCode);
			if(dialingCode != -1)
			{
				mobileNo = dialingCode+mobileNo;
			}
			
			if(SMSUtil.isTeleSignEnabled())
			{
				ZAIDSMSAuditTemplate.Builder smsAuditBuilder= ZAIDSMSAuditTemplate.newBuilder()
				   .setMobileNo(mobileNo)
				   .setType(type.getIntegerValue())
				   .setLanguageCode(langCode);
				
				// Signup use cases leave ZAID and ZID unset on the audit record; all others take
				// them from the user.
				if(usecase != MobileSMSUseCase.signup && usecase != MobileSMSUseCase.signup_resend)
				{
					smsAuditBuilder.setZaid(user.getZaid()).setZid(user.getZuid());
				}
				SMSQueue smsQueue = new SMSQueue(smsAuditBuilder, verifyCode, usecase.getMessage(local), usecase, countryCode, IAMUtil.getCurrentRequest().getRemoteAddr(), usecase.isResendOperation() ? 1 : -1, usecase.isSetupOperation() ? 0 : 1);
				Future future = (FutureTask) TaskExecutor.getInstance(ExecutorConstants.NotificationExecutor).submitTask(smsQueue);
				TaskMonitor.invoke(future, AccountsConfiguration.MONITOR_THREAD_INVOKE_DELAY.toIntValue());
			}
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception whlile scheduling the SMS task {0}", e);
			return false;
		}
	 }
	 /**
	 * Scheduler runs the task at scheduled time.
	 */
	public void 
		 runTask() 
	 {
		 // Without a builder the task does nothing, not even an audit.
		 if(smsAuditBuilder != null)
		 {
			try
			{
				// Maps the stored integer back by ordinal, so getIntegerValue() must equal the
				// constant's position in values().
				SMSType smsType = SMSType.values()[smsAuditBuilder.getType()];
				try
				{
					// Runs with isSMScheck true, so every run, a retry included, counts toward the
					// per-ZUID limit. A block ends the task without an audit record.
					checkSpamStatus(smsAuditBuilder.getMobileNo(), smsAuditBuilder.getZid(), smsAuditBuilder.getZaid(), usecase, country_code, ipAddress, true);
				}
				catch(IAMException e)
				{
					LOGGER.log(Level.WARNING,"User identified as Spam and blocked ZUID :: "+smsAuditBuilder.getZid()+ "Mobile No ::"+smsAuditBuilder.getMobileNo() + "IAMException ::"+e);
					AccountsSetup.getInstance().incrementAuditStats("MOBILE_SPAM_BLOCK");
					return;
				}
				MobileTransactionApi impl = SMSUtil.getMobileTransactionImplForUseCase(usecase, smsType.getTransactionType());
				// Set before sending so that the audit carries the use case even when the send
				// fails.
				smsAuditBuilder.setUsecase(usecase.getIntValue());
				String response = null;
				switch(smsType)
				{
					case verification_sms:
					case one_time_password:
						response=impl.sendSMS(smsAuditBuilder.getMobileNo(), this.country_code, smsAuditBuilder.getLanguageCode(), verifyCode, this.message, ipAddress, usecase.toString(), retryNumber, useCaseType);
						// Each branch counts a stat named usecase_transactionType_providerName,
						// and only after the send returned without throwing.
						AccountsSetup.getInstance().incrementAuditStats(usecase+"_"+smsType.getTransactionType()+"_"+impl.getProvider().name());
						break;
					case sms:
						response=impl.sendSMS(smsAuditBuilder.getMobileNo(), this.country_code, smsAuditBuilder.getLanguageCode(), this.message, ipAddress, usecase.toString(), retryNumber, useCaseType);
						AccountsSetup.getInstance().incrementAuditStats(usecase+"_"+smsType.getTransactionType()+"_"+impl.getProvider().name());
						break;
					case verification_call:
						response=impl.sendCall(smsAuditBuilder.getMobileNo(), this.country_code, this.verifyCode, smsAuditBuilder.getLanguageCode(), ipAddress, usecase.toString(), useCaseType);
						AccountsSetup.getInstance().incrementAuditStats(usecase+"_"+smsType.getTransactionType()+"_"+impl.getProvider().name());
						break;
					case notification_sms:
						response = impl.sendBulkSMS(smsAuditBuilder.getMobileNo(), this.country_code, message, MobileTransactionTypes.notification, response, ipAddress, useCaseType);
						AccountsSetup.getInstance().incrementAuditStats(usecase+"_"+smsType.getTransactionType()+"_"+impl.getProvider().name());
						break;
				}
				// A null provider response keeps whatever response the builder already had.
				if(response != null)
				{
					smsAuditBuilder.setResponse(response);
				}
			}
			catch(ResourceException ex)
			{
				// Resource errors are recorded as "errorCode:message" and are not retried.
				smsAuditBuilder.setResponse(ex.getErrorCodeObj().getErrorCode()+":"+ex.getErrorMessage());
				LOGGER.log(Level.WARNING, "Error in Resource ::", ex);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Error in sending the sms, PhoneNo :: {0}, Languagecode :: {1}, ex :: {2}", new Object[] { smsAuditBuilder.getMobileNo(), smsAuditBuilder.getLanguageCode(), e });
			    // The same task object is rescheduled after the configured seconds. Because
			    // attempt is incremented afterwards, a second failure only alerts and audits.
			    if(attempt==0)
			    {
					try
					{
						TaskExecutor.getInstance(ExecutorConstants.NotificationExecutor).scheduleTaskDelay(this,AccountsConfiguration.TELESIGN_RETRY_DURATION_THRESHOLD.toIntValue(),TimeUnit.SECONDS);
					}
					catch(Exception e1)
					{
						LOGGER.log(Level.WARNING, "Exception whlile scheduling the SMS task {0}", e1);
					}
			    }
			    attempt++;
			    handleException(e, smsAuditBuilder.getMobileNo());
				smsAuditBuilder.setResponse(e.getMessage());
			}
			// Reached after success and after every caught failure, so each run yields its own
			// audit record.
			SMSAuditQueue.enqueue(smsAuditBuilder);
		 }
	 }
	/**
	 * Logs every failure but throttles alerts per distinct exception text. The first occurrence in
	 * a validity window alerts, and after that only counts that are powers of two do: 2, 4 and 8
	 * alert, while 3, 5, 6 and 7 do not. Once the entry is past its window, a fresh entry restarts
	 * at 1 and alerts again.
	 */
	public void// No I18N
		 handleException(Exception e,String phone)// No I18N
	 {

		 try
		 {
			LOGGER.log(Level.WARNING,"Exception while attempting mobile transaction "+phone,e);
			int exCount = 0;
		    ExObject exObj = exMonitorMap.get(e.toString());
			if(exObj != null && !exObj.isEvicted())// same exception occured already in last 1hr
			{
				exObj.incrementCount();
				if((exObj.getCount() & (exObj.getCount() - 1)) == 0) // 2,4,8,16 | NO I18N
				{
					Util.sendExceptionAlert(e, phone, exCount);
				}
			}
			else
			{
				exMonitorMap.put( e.toString() , new ExObject( e.toString() ));
				Util.sendExceptionAlert(e, phone, exCount);
			}
		 }
		 catch(Exception e1)
		 {
			 // Failures while alerting are swallowed so that they cannot disturb the sending task.
			 LOGGER.log(Level.WARNING,"Exception while handling exception for mobile transaction failure "+phone,e1);
		 }
	 }
	/**
	 * Returns the provider's phone identity for a number, or null when the lookup fails. With the
	 * optional pool flag and the cache on, a cached value is reused, and a fresh valid one is
	 * stored for phoneid.cleanup.duration.days (default 90); that path passes no country code and
	 * counts no stat. Otherwise the provider is called every time with the country code.
	 */
	public static String//No I18N
		 getPhoneIDResponse( String phoneNo , MobileSMSUseCase usecase , String ipAddress , String countryCode ) 
	 {
		String response = null;
		try 
		{
			if( "true".equals(AccountsConfiguration.getConfiguration("optional.pool.enabled", "false") )//No I18N
					&& BeanProxy.isCacheEnabled() )
			{
				response = MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getPhoneIdkey(phoneNo));
				if(!com.zoho.accounts.internal.util.Util.isValid(response))
				{
					response = SMSUtil.getMobileTransactionImplForUseCase(usecase, MobileTransactionTypes.phoneid).getPhoneIdentity(phoneNo, null, ipAddress);
					if(com.zoho.accounts.internal.util.Util.isValid(response))
					{
						MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getPhoneIdkey(phoneNo), response, TimeUnit.DAYS.toMillis(IAMUtil.getInt(AccountsConfiguration.getConfiguration("phoneid.cleanup.duration.days","90"))));//No I18N
					}
				}			
			}
			else
			{
				MobileTransactionApi impl = SMSUtil.getMobileTransactionImplForUseCase(usecase, MobileTransactionTypes.phoneid);
				response = impl.getPhoneIdentity(phoneNo, countryCode, ipAddress);
				AccountsSetup.getInstance().incrementAuditStats(usecase+"_phoneid_"+impl.getProvider().name());
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING,"Exception while obtaining Phone Identity for the mobile number "+phoneNo,e);
		}
		return response;
	 }
	public static boolean//No I18N
		 checkSpamStatus(String mobile, String zuid, String zaid, MobileSMSUseCase usecase, String countryCode, String ipAddress) throws IAMException
	 {
		// Non-SMS variant: uses the antispam block flag and validateMobile instead of the ZUID
		// limit and validateSMS.
		return checkSpamStatus(mobile, zuid, zaid, usecase, countryCode, ipAddress, false);
	 }
	/**
	 * Signals a block only by throwing IAMException and returns false on every other path. Any
	 * other exception, such as a failed user lookup, is logged at INFO and swallowed. The SMS path
	 * enforces the per-ZUID limit (AS108); the other path checks the user's spam status (AS107)
	 * when block.user.from.antispam.response is true.
	 */
	public static boolean// No I18N
		 checkSpamStatus(String mobile, String zuid, String zaid, MobileSMSUseCase usecase, String countryCode, String ipAddress, boolean isSMScheck) throws IAMException
	 {
		 try
		 {
			 if(isSMScheck)
			 {
				 // Invalid and temporary ZUIDs skip the limit; the limit check increments the
				 // counter, so it sits last in the short-circuit condition.
				 if(com.zoho.accounts.internal.util.Util.isValid(zuid) && !com.zoho.accounts.internal.util.AccountsInternalConst.ZUID_TMP_USER.equals(zuid) && isZuidHitLimitExceeded(zuid, mobile))
				 {
					 LOGGER.log(Level.WARNING,"User ZUID limit exceeded. Blocked user from sending SMS/voicecall transaction ZUID :: {0}, Usecase :: {1}, Mobile :: {2}",new Object[]{zuid,usecase.name(),mobile});
					 throw new IAMException(IAMException.IAMErrorCode.AS108);
				 }
			 }
			 else if("true".equals(AccountsConfiguration.getConfiguration("block.user.from.antispam.response", "false")))// NO I18N
			 {
				 UserSystemProperties usp = Accounts.getUserSystemPropertiesURI(zaid, zuid).GET();
				 // Any non-null list of blocked services counts as spam, an empty one included.
				 if(usp != null && new IAMSpamStatus(usp.getSpamCheckStatus(), true).getBlockedServicesAsList()!=null)
				 {
					 LOGGER.log(Level.WARNING,"User Marked as Spam. Blocked user from sending SMS/voicecall transaction. Mobile :: {0}, ZUID :: {1}, Usecase :: {2}",new Object[]{mobile,zuid,usecase.name()});
					 throw new IAMException(IAMException.IAMErrorCode.AS107);
				 }
			 }
			 Phonenumber.PhoneNumber pn = null;
		     PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		     String orginalNo =null;
		     try
		     {
		    	  pn = phoneUtil.parse(mobile, countryCode);
		     }
		     catch(NumberParseException e)
		     {
		    	LOGGER.log(Level.SEVERE,"Number parse exception for mobile :"+mobile+": country"+countryCode);
		     }
		     
		     // libphonenumber strips the country calling code so the validator receives only the
		     // national number; on a parse failure the input is passed as given.
		     if(pn!=null)
		    	 orginalNo = String.valueOf(pn.getNationalNumber());
		     else
		    	 orginalNo = mobile;

		     User user = IAMProxy.getInstance().getUserAPI().getUser(IAMUtil.getLong(zuid));
		     MobileNoValidator mnv = new MobileNoValidator(countryCode, orginalNo, usecase, IAMUtil.getCurrentRequest(), user);
		     if(isSMScheck)
		     {
		    	 mnv.validateSMS();
		     }
		     else
		     {
		    	 mnv.validateMobile();
		     }
		 }
		 catch(Exception e)
		 {
			 if(e instanceof IAMException)
			 {
				IAMException ie = (IAMException)e;
				// Rethrown as a fresh IAMException that carries only the original error code.
				throw new IAMException(ie.getErrorCodeObj());
			 }
			 LOGGER.log(Level.INFO,"Exception while checking if the user is spam. Mobile: "+mobile+" CountryCode: "+countryCode+" USER_ZUID : "+zuid);
		 }
		 return false;
	 }
	/**
	 * Sends an alarm mail when count is a positive multiple of the alert threshold. With a ZUID
	 * this is zuid.sms.alert.count, without one mobile.sms.alert.count; both default to 50. With
	 * the default, counts 50 and 100 alert, but 0 and 75 do not. Callers pass the count before
	 * incrementing it.
	 */
	private static void// No I18N
		 sendMobileLimitExceededMail(String zuid, String mobile, int count)
	 {
		 int alertCount =  zuid != null ? IAMUtil.getInt(AccountsConfiguration.getConfiguration("zuid.sms.alert.count","50")):  IAMUtil.getInt(AccountsConfiguration.getConfiguration("mobile.sms.alert.count","50"));//No I18N
		 if((count % alertCount == 0) && count>= alertCount)
		 {
			String subject = "Mobile transaction limit reached";// NO I18N
			String message = "Hi,<br><br>";// No I18N				
			message += "User attempted too many resend attempts<br>";// NO I18N
			message +=  zuid != null ? "User ZUID: <b>"+zuid+"</b><br>" : "";// NO I18N
			message +=  zuid != null  ? "ZUID Count: <b>"+count+"</b><br>": "";// NO I18N
			message +=  zuid == null  ? "Mobile Count <b>"+count+"</b><br>": "";// NO I18N
			message +=  "User Mobile: <b>"+mobile+"</b><br>";// NO I18N
			message +=  "Thanks,<br>Zoho Accounts Team.<br><br>This e-mail is generated from Zoho Accounts.<br><br>";// No I18N
			com.zoho.accounts.internal.util.Util.sendAlarm(subject, message);
		 }
	 }
	/**
	 * Counts one hit against the number and reports whether it exceeds mobile.sms.limit.count
	 * (default 20) within sms.limit.duration.hours (default 24). With caching off it returns
	 * false, and the first hit only stores "1_now". Example with the defaults: a stored "20_t"
	 * inside the window becomes "21_t" and returns true; after 24 whole hours since t, counting
	 * restarts at 0 with a new start time.
	 */
	public static boolean//No I18N
		 isMobileHitLimitExceeded(String phoneNo)
	 {
		 if(BeanProxy.isCacheEnabled())
		 {
			 int durationInConfig = IAMUtil.getInt(AccountsConfiguration.getConfiguration("sms.limit.duration.hours","24"));
			 String mobileHitCount = MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getMobileThresholdkey(phoneNo));
			 if(com.zoho.accounts.internal.util.Util.isValid(mobileHitCount))
			 {
				int mobileCount = 0;
				long mobileInitialTime = -1;
				String mobileHitDetails[] = mobileHitCount.split("_");// NO I18N
				mobileCount = IAMUtil.getInt(mobileHitDetails[0]);
				mobileInitialTime = IAMUtil.getLong(mobileHitDetails[1]);
				
				long timediff = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis()-mobileInitialTime);
				int mobileSMSLimitInConfig =IAMUtil.getInt(AccountsConfiguration.getConfiguration("mobile.sms.limit.count","20"));
				if(timediff >= durationInConfig)
				{
					mobileInitialTime = System.currentTimeMillis();
					mobileCount = 0;
				}
			    
				sendMobileLimitExceededMail(null, phoneNo, mobileCount);
				mobileCount++;
				
				// Each write passes the full window as expiry, and toHours truncates, so a window
				// ends only after whole hours.
				MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMobileThresholdkey(phoneNo),mobileCount+"_"+mobileInitialTime, TimeUnit.HOURS.toMillis(durationInConfig));//No I18N
				if(mobileCount > mobileSMSLimitInConfig)
				{
					return true;
				}
			 }
			 else
			 {
				MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMobileThresholdkey(phoneNo) , "1_"+System.currentTimeMillis(), TimeUnit.HOURS.toMillis(durationInConfig));// NO I18N
			 }
		 }
		 return false;
	 }
	/**
	 * Same scheme per ZUID with zuid.sms.limit.count (default 10). Reaching the limit before the
	 * increment only logs; true comes once the incremented count exceeds it. For example, a stored
	 * "10_t" logs, becomes 11 and returns true. The first hit stores "1_now" and returns false,
	 * and with caching off the method returns false.
	 */
	public static boolean// No I18N
		 isZuidHitLimitExceeded(String zuid,String phoneNo)
	 {
		 if(BeanProxy.isCacheEnabled())
		 {
			 int durationInConfig = IAMUtil.getInt(AccountsConfiguration.getConfiguration("sms.limit.duration.hours","24"));
			 String zuidHitCount = MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL,MemCacheConstants.getZuidTFAThresholdkey(zuid));
			 if(com.zoho.accounts.internal.util.Util.isValid(zuidHitCount))
			 {
				int zuidCount = 0;
				long zuidInitialTime = -1;
				String zuidHitDetails[] = zuidHitCount.split("_");// NO I18N
				zuidCount = IAMUtil.getInt(zuidHitDetails[0]);
				zuidInitialTime = IAMUtil.getLong(zuidHitDetails[1]);
				long timediff = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - zuidInitialTime);
				if(timediff >= (durationInConfig))
				{
					zuidInitialTime = System.currentTimeMillis();
					zuidCount = 0;
				}
				int zuidSMSLimitInConfig =IAMUtil.getInt(AccountsConfiguration.getConfiguration("zuid.sms.limit.count","10"));
				if((zuidCount >= zuidSMSLimitInConfig))
				{
					LOGGER.log(Level.INFO,"TFA Transaction limit exceeded for the day. Mobile: USER_ZUID : "+zuid+" Count:: "+zuidCount);
					
				}
				sendMobileLimitExceededMail(zuid, phoneNo, zuidCount);
				zuidCount++;
				
				MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getZuidTFAThresholdkey(zuid), zuidCount+"_"+zuidInitialTime, TimeUnit.HOURS.toMillis(durationInConfig));	// No I18N
				if(zuidCount>zuidSMSLimitInConfig)
					return true;
			 }
			 else
			 {
				 MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getZuidTFAThresholdkey(zuid), "1_"+System.currentTimeMillis(), TimeUnit.HOURS.toMillis(durationInConfig));// No I18N	 
			 }
		 }
		 return false;
	 }
	 /**
	  * Tracks how often one exception text has been seen since monitorTime; count starts at 1 for
	  * the first occurrence.
	  */
	 class ExObject
	 {
		String name = null;
		long monitorTime = -1;
		int count = -1;
		 public ExObject(String name)
		 {
			 this.name = name;
			 monitorTime = System.currentTimeMillis();
			 count = 1;
		 }
		 public String getName()
		 {
			 return name;
		 }
		 public int getCount()
		 {
			return count;
		 }
		 public void incrementCount()
		 {
			 this.count++;

		 }
		 /**
		  * Expires once the whole hours since creation reach exception.monitor.validity.hours
		  * (default 1). monitorTime never moves, so incrementing does not extend the window.
		  */
		 public boolean isEvicted()
		 {
			 int durationInConfig = IAMUtil.getInt(AccountsConfiguration.getConfiguration("exception.monitor.validity.hours","1"));
			 long timediff = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - monitorTime);
			 return timediff >= durationInConfig;
		 }
	 }
}
