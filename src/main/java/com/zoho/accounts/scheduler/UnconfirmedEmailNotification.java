/*
 * Sends reminder mails for account-confirmation digests that are still unvalidated. run checks a
 * per-date cache marker for each schedule id, so a second trigger on the same date is skipped.
 * sendUnconfirmedEmailNotificationToUsers then reads DIGEST rows 1000 at a time. It keeps the
 * digests whose age in whole days is a configured notify day and whose user is active with the
 * address still unconfirmed, and groups them by mail domain plus user timezone. sendNotification
 * splits each page's groups into batches of 50 and schedules one delayed
 * UnconfirmedEmailNotificationRunnable per batch, which sends the mails.
 */
package com.zoho.accounts.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.internal.AuditUtil;
import com.zoho.accounts.internal.SchedulerSetUp;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.data.AccountsDataObject.IAMAccountDigest;
import com.zoho.data.DBUtil;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/* This is the scheduler which calls the task which will send a reminder mail to those
   whose account email is not yet confirmed.
 */
public class UnconfirmedEmailNotification extends SchedulerSetUp
{
	private static final Logger LOGGER = Logger.getLogger(UnconfirmedEmailNotification.class.getName());

	/**
	 * Runs the reminder pass for one schedule id. Any failure raises an alarm carrying the
	 * exception message, then is rethrown so the scheduler still sees it.
	 */
	@Override
	public void run(long id) throws Exception 
	{
		LOGGER.log(Level.INFO, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: Scheduler started. Id - {0}", id);
		
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_YYYY");
			
			// The key joins the schedule id with today's date, so each id and each day gets its
			// own marker.
			String lastScheduledTimeKey = id + "_" + dateFormat.format(new Date());
			
			String lastExecutedTime = null;
			
			lastExecutedTime = Util.cacheInternalAPI.getCache(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getUnconfirmedEmailNotification(lastScheduledTimeKey));
			
			if (lastExecutedTime == null) 
			{
				// The marker is written before any mail is collected and expires after one day. A
				// run that throws midway is therefore not repeated for this id on the same date.
				Util.cacheInternalAPI.upsertWithExpiry(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getUnconfirmedEmailNotification(lastScheduledTimeKey), 
						"true", TimeUnit.DAYS.toMillis(1));
			}
			
			if(lastExecutedTime == null)
			{
				int count = sendUnconfirmedEmailNotificationToUsers();
				
				LOGGER.log(Level.INFO, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: Scheduler finished. Id - {0}, No of users sent - {1}", new Object[]{id, count});
			}
			else
			{
				LOGGER.log(Level.INFO, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: Scheduler already finished on this date Id - {0}", id);
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.WARNING, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: Scheduler exception. Id - {0}, Exception - {1}", new Object[]{id, ex});
			String subject = "Exception at Unconfirmed User Email Notification scheduler";
			com.zoho.accounts.internal.util.Util.sendAlarm(subject, ex.getMessage());
			
			throw ex;
		}
	}
	
	/**
	 * This function calculates the days elapsed since the created time of each unvalidated confirmation digest.
	 * if it matches one of the configured notify days, then get the user details of the particular zuid.
	 * if the user is active and the email is still unconfirmed, group the digest by domain and timezone
	 * and get the taskrunner to send mail.
	 */
	public static int sendUnconfirmedEmailNotificationToUsers() throws Exception
	{
		int confirmationPeriod = AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue();
		// The confirmation period in days becomes milliseconds: 7 days gives 7*24*60*60*1000 =
		// 604,800,000. The 1000L makes the final multiplication long.
		long digestExpiryTime = confirmationPeriod * 24 * 60 * 60 * 1000L;

		List<String> tableNames = new ArrayList<String>();
		tableNames.add(Accounts.RESOURCE.DIGEST.sqlname());

		// Cutoff for CREATED_TIME. Only digests created within the confirmation period, which have
		// not yet expired, are read.
		long timeDiff = (System.currentTimeMillis() - digestExpiryTime);
		
		Criteria criteria = new Criteria(Column.getColumn(Accounts.RESOURCE.DIGEST.sqlname(), Accounts.RESOURCE.DIGEST.IS_VALIDATED.column()),
				false, com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType());
		
		criteria = criteria.and(Column.getColumn(Accounts.RESOURCE.DIGEST.sqlname(), Accounts.RESOURCE.DIGEST.DIGEST_TYPE.column()),
				AccountsConstants.DigestType.ACCOUNT_CONFIRMATION, com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType());
		
		criteria = criteria.and(Column.getColumn(Accounts.RESOURCE.DIGEST.sqlname(), Accounts.RESOURCE.DIGEST.ZID_TYPE.column()),
				AccountsConstants.UserType.USER, com.zoho.resource.Criteria.Comparator.EQUALS.getOperatorType(), false);
		
		criteria = criteria.and(Column.getColumn(Accounts.RESOURCE.DIGEST.sqlname(), Accounts.RESOURCE.DIGEST.CREATED_TIME.column()),
				timeDiff, com.zoho.resource.Criteria.Comparator.GREATER_EQUALS.getOperatorType());
		
		SelectQuery sq = QueryConstructor.get(tableNames, criteria);
		sq.setDistinct(true);
		
		// Range is 1-based. Each page reads up to 1000 rows, and the loop goes on while a page
		// came back full.
		int startIdx = 1;
		int limit = 1000;
		int totalMailSentCount = 0;
		int count;
		
		//Map to store the count of mails to be sent for every domain.
		Map<String, Integer> domainCount = new HashMap<>();
		// domainCount lives across all pages, while the digest groups are rebuilt for each page.
		// This lets sendNotification tell how many batches of a group earlier pages already
		// scheduled.
		do
		{
			sq.setRange(new Range(startIdx, limit));

			DataObject dO = DBUtil.getDataObjectForScheduler(sq);
			if(dO == null || dO.isEmpty())
			{
				break;
			}

			Iterator<Row> rows = dO.getRows(Accounts.RESOURCE.DIGEST.sqlname());
			
			//map to store the list of Digest objects to be send mails for every domain.
			Map<String, List<IAMAccountDigest>> emailsDigestList= new HashMap<>();
			// count tallies every row read on this page, including skipped or failing ones. It
			// drives both the next offset and the end of the loop.
			count = 0;
			while(rows.hasNext())
			{
				count ++;
				try
				{
					Row digestRow = rows.next();
					
					IAMAccountDigest digestObject=new IAMAccountDigest(digestRow);
					Long createdTime = (Long)digestObject.getCreatedTime();
					
					// Elapsed whole days, rounded down: a digest created 3.5 days ago gives 3.
					// Zero (under a day old) is excluded, and the day must appear in the
					// configured comma-separated notify list.
					int createdTimeInInt= (int) TimeUnit.MILLISECONDS.toDays( System.currentTimeMillis() - createdTime);
					
					if(createdTimeInInt > 0 && ( AccountsConfiguration.UNCONFIRMED_EMAIL_NOTIFY_DAYS.checkCommaSpearatedList( String.valueOf(createdTimeInInt),false)))
					{
						User user = null;
						try
						{
							// A lookup failure leaves user null, so the digest is skipped without
							// aborting the page.
							user = Util.USERAPI.getUser(IAMUtil.getLong(digestObject.getZid()));
						}
						catch(IAMException e)
						{
							LOGGER.log(Level.WARNING, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: exception in getting user ", e);
						}
						
						if(user != null && user.isActive() && !user.isClientPortalUser())
						{
							UserEmail emailObject = user.getEmail(digestObject.getEmailId());
							// The address must still be on the user and be unconfirmed; null means
							// the user no longer has it.
							if(emailObject != null && !emailObject.isConfirmed())
							{
								String timeZone = user.getTimezone();
								// Users without a valid timezone fall back to the server's default
								// zone.
								if(!IAMUtil.isValid(timeZone))
								{
									timeZone = TimeZone.getDefault().getID();
								}
							
								/* get the domainname from the mailID,
									the key for Map is a String concatenated by domainname and timezone i.e domainname+timezone.
								*/
								String emailID = emailObject.getEmailId();
								String[] parts = emailID.split("@");
								// Addresses without '@' are skipped. Otherwise the group key is
								// the domain, '+', then the timezone, e.g.
								// example.com+Asia/Kolkata.
								if(parts.length > 1)
								{
									String domain= parts[1];
									String tzDomain = domain+"+"+timeZone;
									if(!domainCount.containsKey(tzDomain))
									{
										domainCount.put(tzDomain, 1);
									}
									else
									{
										domainCount.put(tzDomain, domainCount.get(tzDomain) + 1);
									}
									
									if(!emailsDigestList.containsKey(tzDomain))
									{
										List<IAMAccountDigest> email= new ArrayList<>();
										email.add(digestObject);
										emailsDigestList.put(tzDomain, email);
									}
									else
									{
										emailsDigestList.get(tzDomain).add(digestObject);
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A failure on one row is logged and the loop moves on, so one bad digest does
					// not stop the page.
					LOGGER.log(Level.WARNING, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: exception in sending mail to user ", e);
				}
			}
			
			// Each page's groups are scheduled at once. The figure returned counts mails queued,
			// not mails delivered.
			int sentCount = sendNotification(emailsDigestList, domainCount);
			totalMailSentCount += sentCount;

			// The offset advances by the rows read, so the next page starts right after this one.
			startIdx += count;
		} while(count >= limit);
		
		return totalMailSentCount;
	}
	
	//Delay related to the timezone is fixed for every domain.
	public static int sendNotification(Map<String, List<IAMAccountDigest>> emailsDigestList,Map<String, Integer> domainCount)
	{
		// The hour offset applies when this setting is "true" (the default). Otherwise timeDelay
		// stays 0 for every batch.
		String istimeDelayEnabled = AccountsConfiguration.getConfiguration("scheduler.user.timezone.delay", "true");

		int totalMails = 0;
		
		//no of mails to be send per task
		int limit = 50;
		//minutes between successive batches.
		int timeLimit = 5;
		
		// Local send window: hours 9 through 21 send at once. Later hours wait until 10:00 the
		// next day, and earlier hours until 9:00.
		int startHour=10;
		int lowerLimit=9;
		int upperLimit = 21;
		
		int timeDelay = 0;
		
		try
		{
			for (Map.Entry<String, List<IAMAccountDigest>> entry : emailsDigestList.entrySet())
			{	
				// Calendar.getInstance uses the server's default zone, whose offset is compared
				// with the user's zone below.
				Calendar time = Calendar.getInstance();
				
				String tzdomain= entry.getKey();
				
				String domain[] = tzdomain.split("\\+");
				//check if the istimeDelayEnabled is enabled or not.
				if("true".equalsIgnoreCase(istimeDelayEnabled))
				{
					String timeZone = domain[1];
					//getting offset for system timezone and offset for user timezone.
					long currentTime = System.currentTimeMillis();
					// Both offsets are taken at the current instant, so daylight saving on either
					// side is included. Shifting the time by their difference makes the hour field
					// read the user's local hour.
					int sytemTZ = time.getTimeZone().getOffset(currentTime);
					int userTZ = TimeZone.getTimeZone(timeZone).getOffset(currentTime);
					long timeDiff = userTZ - sytemTZ;
					
					//add the differnce of the timezone to current time. 
					time.setTimeInMillis(currentTime + timeDiff);
					timeDelay = time.get(Calendar.HOUR_OF_DAY);
					
					// Local hour 23 gives 24-23+10 = 11 hours of delay. Hour 6 gives 9-6 = 3, and
					// hours 9 to 21 give 0. Minutes are ignored.
					if(timeDelay > upperLimit)
					{
						timeDelay = 24 - timeDelay + startHour;
					}
					else if(lowerLimit > timeDelay)
					{
						timeDelay = lowerLimit - timeDelay;
					}
					else
					{
						timeDelay = 0;
					}
				}
				
				List<IAMAccountDigest> ls = entry.getValue();
				int countOfMails = ls.size();
				// domainCount already includes this page, so the difference is the number of
				// 50-mail batches earlier pages added for this key. For example, 120 in total with
				// 70 here gives 2-1 = 1 slot of offset.
				int totalDelay = domainCount.get(tzdomain) / limit - countOfMails / limit;
				
				int delay = countOfMails / limit;
				int i=0;
				int start = 0;
				// Runs countOfMails/50 + 1 times. With 120 mails the passes cover 0-50, 50-100 and
				// 100-120.
				for(; delay >= 0; delay--)
				{
					int to = start + limit;
					List<IAMAccountDigest> mailsToBeSend = new ArrayList<>();
					
					mailsToBeSend = start > countOfMails ? null : (countOfMails >= to ? ls.subList(start, to) : ls.subList(start, countOfMails));
					if(mailsToBeSend == null)
					{
						break;
					}
					// The delay in minutes is the hour offset times 60 plus five minutes per slot.
					// Local 23:00 with totalDelay 1 puts two batches at 665 and 670 minutes.
					TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.NotificationExecutor).scheduleTaskDelay(new UnconfirmedEmailNotificationRunnable(domain[0], mailsToBeSend), timeDelay * 60 + (Math.abs(totalDelay) + i ) * timeLimit , TimeUnit.MINUTES);
					i++;
					start = start + limit;
				}
				
				totalMails += countOfMails;
			}
		}
		catch(Exception e)
		{
			// An error stops scheduling of the remaining groups, and the total reached so far is
			// still returned.
			LOGGER.log(Level.WARNING, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: exception in scheduling task ", e);
		}
		
		return totalMails;
	}
	
	/**
	 * Task holding one batch of at most 50 digests for a single mail domain; runTask mails each
	 * digest in turn.
	 */
	public static class UnconfirmedEmailNotificationRunnable extends TaskRunnable
	{
		//List of IAMAccountDigest objects to be resend mails.
		List<IAMAccountDigest> listOfDigest;
		String domain = null;
		
		public UnconfirmedEmailNotificationRunnable()
		{
			
		}
		
		public UnconfirmedEmailNotificationRunnable(String domainName, List<IAMAccountDigest> digestList)
		{
			domain = domainName;
			listOfDigest = digestList;	
		}
		
		@Override
		public void runTask() 
		{
			int successCount  =0 , failedCount =0;
			
			LOGGER.log(Level.INFO, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: Thread started, no.of mails - {0},domain - {1}", new Object[]{listOfDigest.size(), domain});
			// Each digest has its own try block, so a failed mail is counted and the rest are
			// still sent.
			for(IAMAccountDigest digest : listOfDigest)
			{
				try
				{
					String emailID = digest.getEmailId();
					String digestString = digest.getDigest();
					
					// The stored digest may be encrypted; getDigest yields the value placed in the
					// link.
					digestString = getDigest(digestString);
					
					// Days since creation, sent in the link as sch and used for the expiry text.
					int createdTimeInInt = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - digest.getCreatedTime());
					String url = Util.getIAMURL() + "/confirm?DIGEST=" +
							com.zoho.accounts.internal.util.Util.encode(digestString) +"&sch="+createdTimeInInt;
					JSONObject jsonMessage = new JSONObject();
					// The user is fetched again at send time, so the display name and language are
					// those current when the batch runs.
					User user = Util.USERAPI.getUser(IAMUtil.getLong(digest.getZid()));
					jsonMessage.put(MailUtil.MailConstants.FIRST_NAME.toString(), user.getDisplayName());

					int cperiod = AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue();
					// A 7-day period with 3 days gone shows 4 days remaining.
					int daysRemaining = cperiod - createdTimeInInt;

					jsonMessage.put(MailUtil.MailConstants.EXPIRY_DAYS.toString(), daysRemaining);
					jsonMessage.put(MailUtil.MailConstants.URL.toString(), url);
					jsonMessage.put("CONTACT_ID", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(digest.getCreatedTime());
					jsonMessage.put("CREATED_TIME", calendar.getTime().toString());
					jsonMessage.put(MailUtil.MailConstants.EMAIL_ID.toString(), emailID);
					jsonMessage.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".."+ File.separator + "images");
					
					SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.CONFIRMATION_REMINDER, emailID, jsonMessage);
					sendMail.setLanguage(user.getLanguage());
					// Mails go out under the digest's app name, or AaaServer when it has none.
					if(IAMUtil.isValid(digest.getAppName()))
					{
						sendMail.setAppName(digest.getAppName());
					}
					else
					{
						sendMail.setAppName("AaaServer");
					}
					sendMail.send();
					
					// The audit counter, keyed by elapsed days and app name, is incremented only
					// after send returns without an exception.
					AuditUtil.incrementConfirmationMailSentInRedis(String.valueOf(createdTimeInInt), digest.getAppName());
					successCount ++;
					
					try
					{
						// One-millisecond pause between sends; an interrupt is only logged and the
						// loop goes on.
						Thread.sleep(1);
					}
					catch(InterruptedException e)
					{
						LOGGER.log(Level.WARNING, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: exception, Exception - ", e);
					}
				}
				catch(Exception e)
				{
					failedCount ++;
					LOGGER.log(Level.WARNING, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: Exception : ", e);
				}
			}
			LOGGER.log(Level.INFO, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: Thread ended,Failed Mails - {0}, success Mails - {1},domain - {2}", new Object[]{failedCount, successCount, domain});
		}
		
		/**
		 * The decrypted value is returned only when it carries the expected prefix. Otherwise, or
		 * if decryption throws, the stored value is returned unchanged.
		 */
		public String getDigest(String digest)
		{
			try
			{   
				String decryptedString = CryptoUtil.decrypt("iamsecret", digest);
				if(!com.zoho.accounts.internal.util.Util.hasPrefixInDigest(decryptedString))
				{
					return digest;
				}
				
				return decryptedString;
			}
			catch(Exception e)
			{
				LOGGER.log(Level.FINE, "@@@@UNCONFIRMED USER EMAIL NOTIFCATION: Exception : ", e);
			}
			return digest;
		}
	}
}
