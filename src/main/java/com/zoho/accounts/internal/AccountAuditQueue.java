/*
 * Buffers account, registration, close and OAuth audit events on one static bounded queue and
 * writes them from a background thread so callers never wait on audit storage. Each static enqueue
 * method wraps a protobuf message, a type tag and optional request attributes in an instance of
 * this class, then offerAccountAudit starts a worker if the shared flag is still false and offers
 * the entry without blocking. The worker's run loop takes entries one at a time and dispatches by
 * type to private methods that POST the message to an AuditResource URI and, when DFS audit is
 * enabled, pass its fields to WriteAuditToKafka. The class serves as both queue entry and worker
 * thread, and the accountAuditStarted flag is the only state the worker and callers share besides
 * the queue.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <code> AccountAuditQueue </code> class to audit the user account creation,close and registration.
 * Contains static enQ methods which push the Account audit template and other audit messages
 * into the accountAuditQueue.
 * 
 * Protocol buffer messages are used to hold the audit information. 
 * 
 */
public final class AccountAuditQueue extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(AccountAuditQueue.class.getSimpleName()); 
	
	/**
	 * Stays false until a worker's run sets it; offerAccountAudit reads it to decide whether to
	 * start a worker, and setAccountAuditStarted can also change it from outside.
	 */
	private static boolean accountAuditStarted = false;
    /**
     * Capped at 100000 pending entries; offer returns false instead of blocking when full, so
     * producers never wait and the overflowing entry is dropped.
     */
    private static LinkedBlockingQueue<AccountAuditQueue> accountAuditQueue = new LinkedBlockingQueue<AccountAuditQueue>(100000);	
	private AccountAuditType accountAuditType = null;
	/**
	 * Holds one of four protobuf templates; run casts it according to accountAuditType, so the
	 * enqueue method must pair the type with the matching message class.
	 */
	private Message message= null;
	/**
	 * Set only for SIGN_UP account audits and null for every other entry.
	 */
	private Map<String, JSONObject> attributes = null;
	/**
	 * Read only for account and close audits, where it selects the client-portal write path;
	 * registration and OAuth entries leave it false.
	 */
	private boolean isClientPortal = false;
	/**
	 * Used only to create the worker thread; its entry fields stay null because the worker never
	 * puts itself on the queue.
	 */
	private AccountAuditQueue() {}
	
	/**
	 * Each constructor builds one queue entry; fields it does not take keep their defaults of null
	 * attributes and false isClientPortal.
	 */
	private AccountAuditQueue(AccountAuditType aaT, Message msg)
	{
		this.accountAuditType = aaT;
		this.message = msg;
	}
	private AccountAuditQueue(AccountAuditType aaT, Message msg, boolean isClientPortal)
	{
		this.accountAuditType = aaT;
		this.message = msg;
		this.isClientPortal = isClientPortal;
	}
	private AccountAuditQueue(AccountAuditType aaT, Message msg, Map<String, JSONObject> attrs)
	{
		this.accountAuditType = aaT;
		this.message = msg;
		this.attributes = attrs;
	}
	private AccountAuditQueue(AccountAuditType aaT, Message msg, Map<String, JSONObject> attrs, boolean isClientPortal)
	{
		this.accountAuditType = aaT;
		this.message = msg;
		this.attributes = attrs;
		this.isClientPortal = isClientPortal;
	}

	/**
	 * Starts a worker before offering so the entry has a consumer. If 100000 entries are already
	 * pending, the entry is discarded and only an INFO log records it.
	 */
	private static void offerAccountAudit(AccountAuditQueue aaQ)
	{
		if(!accountAuditStarted)
			new AccountAuditQueue().start();
		if (!accountAuditQueue.offer(aaQ)) 
		{
			LOGGER.log(Level.INFO, "Account Auditing error occurred {0}", aaQ);
		}
	}	
	/**
	 * To enQ the account audit details into the queue.
	 * @param aa AccountAuditTemplate proto file.
	 */
	public static void enQueueAccountAudit(AuditResourceProto.AccountAuditTemplate aa, AccountsConstants.AuditOperation operation, boolean isClientPortal)
	{
		AccountAuditQueue aaQ;
		// Every operation except SIGN_UP is queued without request attributes.
		if(operation != AccountsConstants.AuditOperation.SIGN_UP) {
			aaQ = new AccountAuditQueue(AccountAuditType.ACCOUNT_AUDIT, aa, isClientPortal);
		} else {
			// The request attributes are read here on the calling thread, because the worker runs
			// later with no request of its own. With no current request the map stays empty rather
			// than null.
			Map<String, JSONObject> attributes = new HashMap<String, JSONObject>();
			
			if(IAMUtil.getCurrentRequest() != null) {
				// Only JSONObject values are copied; an attribute of any other type is skipped
				// without a log.
				if(IAMUtil.getCurrentRequest().getAttribute("ipinfo") != null && IAMUtil.getCurrentRequest().getAttribute("ipinfo") instanceof JSONObject) {
					JSONObject ipinfo = (JSONObject) IAMUtil.getCurrentRequest().getAttribute("ipinfo");
					attributes.put("ipinfo", ipinfo);
				}
				if(IAMUtil.getCurrentRequest().getAttribute("source") != null && IAMUtil.getCurrentRequest().getAttribute("source") instanceof JSONObject) {
					JSONObject source = (JSONObject) IAMUtil.getCurrentRequest().getAttribute("source");
					attributes.put("source", source);
				}
			}
		aaQ = new AccountAuditQueue(AccountAuditType.ACCOUNT_AUDIT, aa, attributes, isClientPortal);		
		}
		offerAccountAudit(aaQ);			
	}
	/**
	 * To enQ the registration details to registration audit.
	 * @param ra RegistrationAuditTemplate proto file.
	 */
	public static void enQueueRegistrationAudit(AuditResourceProto.RegistrationAuditTemplate ra)
	{
		AccountAuditQueue aaQ = new AccountAuditQueue(AccountAuditType.REGISTRATION_AUDIT, ra);
		offerAccountAudit(aaQ);
	}
	/**
	 * To enQ the account close details to close audit.
	 * @param aca AccountCloseAudit proto file.
	 */
	public static void enQueueCloseAudit(AuditResourceProto.AccountCloseAudit aca, boolean isClientPortal)
	{
		AccountAuditQueue aaQ = new AccountAuditQueue(AccountAuditType.CLOSE_AUDIT, aca, isClientPortal);
		offerAccountAudit(aaQ);
	}
	/**
	 * To enQ the OAuth details.
	 * @param aama OAuthAuditTemplate
	 */
	public static void enQueueOAuthAudit(AuditResourceProto.OAuthAuditTemplate aama)
	{
		AccountAuditQueue aaQ = new AccountAuditQueue(AccountAuditType.OAUTH_AIDIT, aama);
		offerAccountAudit(aaQ);	
	}
	
	
	/**
	 * To get the current account audit thread status.
	 * @return true - if started.
	 */
	public static boolean isAccountAuditStarted()
	{
		return accountAuditStarted;
	}
	/**
	 * To set the account audit status.
	 * @param aAccountAuditStarted boolean to indicate the current account auditing status.
	 */
	public static void setAccountAuditStarted(boolean aAccountAuditStarted)
	{
		AccountAuditQueue.accountAuditStarted = aAccountAuditStarted;
	}	

	@Override
	public void run() 
	{
		// Setting the flag first stops later enqueue calls from starting another worker.
		setAccountAuditStarted(true);
		LOGGER.log(Level.FINE, "Account Auditing thread started !!!");
		// The loop never exits; take blocks while the queue is empty, so the thread waits idle
		// between events.
		while(true)
		{
			try
			{
				AccountAuditQueue aaQ = accountAuditQueue.take();

				// The cast in each case relies on the enqueue method having paired this type with
				// the matching message class.
				switch(aaQ.accountAuditType)
				{
					case ACCOUNT_AUDIT:
						auditAccount((AuditResourceProto.AccountAuditTemplate)aaQ.message, aaQ.attributes, aaQ.isClientPortal);
						break;
					case REGISTRATION_AUDIT:
						auditRegistration((AuditResourceProto.RegistrationAuditTemplate)aaQ.message);
						break;
					case CLOSE_AUDIT:
						auditAccountClose((AuditResourceProto.AccountCloseAudit)aaQ.message, aaQ.isClientPortal);
						break;
					case OAUTH_AIDIT:
						auditOAuth((AuditResourceProto.OAuthAuditTemplate)aaQ.message);
						break;
				}
			}
			catch(InterruptedException ex)
			{
				// An interrupt is logged and the loop goes back to take, so the worker keeps
				// running.
				LOGGER.log(Level.SEVERE, "Exception Occurred in Account Auditing :: {0}", ex); 
			}
			catch(Exception ex)
			{
				// Any failure in one entry, including a bad cast, is logged and the loop moves on
				// to the next entry.
				LOGGER.log(Level.SEVERE, "Exception Occurred in Account Auditing :: {0}", ex); 
			}
		}
	}
	/**
	 * To add the account audit details.
	 * @param aa AccountAuditTemplate proto file.
	 */
	private void auditAccount(AuditResourceProto.AccountAuditTemplate aa, Map<String, JSONObject> attrs, boolean isClientPortal)
	{
		// A null message or a negative operation id skips both the DFS write and the POST.
		if(aa != null && aa.getOperationId() >= 0)
		{
			// The DFS write runs outside the try below, so an exception here reaches run's catch
			// and the POST for this entry never happens.
			if(AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
			{
				// The client-portal write takes no attributes, so sign-up ipinfo and source are
				// sent only on the non-client path.
				if(isClientPortal)
				{
					WriteAuditToKafka.accountAuditClient(Long.valueOf(aa.getZuid()), null, aa.getCreatedTime(), AccountsConstants.AuditOperation.getOperationName(aa.getOperationId()), 
							aa.getIpAddress(), aa.getReferrer(), aa.getAppId(), aa.getUserAgent(), aa.getTokenDigest());				
				}
				else
				{
					WriteAuditToKafka.accountAudit(Long.valueOf(aa.getZuid()), null, aa.getCreatedTime(), AccountsConstants.AuditOperation.getOperationName(aa.getOperationId()), 
							aa.getIpAddress(), aa.getReferrer(), aa.getAppId(), aa.getUserAgent(), aa.getTokenDigest(), attrs);
				}
			}	
			try
			{
				// POST is skipped only when the exclusion flag is true and the operation is
				// VALIDATE; for example a VALIDATE event with the flag false is still posted, as
				// is any other operation with the flag true.
				if(!(AccountsConfiguration.AUDIT_ACCOUNT_EXCLUDE_VALIDATE_MYSQL.toBooleanValue() && aa.getOperationId() == AccountsConstants.AuditOperation.VALIDATE.operationId()))   // skip audit of usage validations when configured
				{
					AuditResource.getAccountAuditTemplateURI().POST(aa);					
				}										
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception Occurred while user account close auditing :: {0} - audit proto :: {1}", new Object[]{ex, aa});
			}	
		}
	}	
	/**
	 * To add the account close details.
	 * @param aca AccountCloseAudit proto file.
	 */
	private void auditAccountClose(AuditResourceProto.AccountCloseAudit aca, boolean isClientPortal)
	{
		try
		{
			if(aca != null)
			{					
				// Collects the service ids of the user's used accounts into a comma-separated
				// string; for example services with ids 12 and 40 give "12,40". Null accounts and
				// unknown services are left out.
				List<UserAccount> userAccounts = Util.USERAPI.getUsedAccounts(IAMUtil.getLong(aca.getZuid()));
				String services = "";
				if(userAccounts != null && !userAccounts.isEmpty())
				{
					for(UserAccount ua : userAccounts)
					{
						if(ua != null)
						{
							Service service = Util.SERVICEAPI.getService(ua.getServiceId());
							if(service != null)
								services = services+service.getServiceId()+",";
						}	
					}	
				}
				// Removes the trailing comma left by the loop; no used accounts gives an empty
				// string.
				services = services.endsWith(",") ? services.substring(0, services.length()-1) : services;
				// The message is rebuilt through its builder so both the POST and the DFS write
				// carry the used services.
				aca = aca.toBuilder().setUsedServices(services).build();
				
				// The two writes are switched separately; since both share one try, a failed POST
				// also skips the DFS write.
				if(AccountsConfiguration.ENABLE_ACCOUNT_CLOSE_AUDIT.toBooleanValue())
				{
					AuditResource.getAccountCloseAuditURI().POST(aca);
				}
				if(AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
				{
					WriteAuditToKafka.enqAccountCloseAudit(aca.getZaid(), Long.valueOf(aca.getZuid()), services, aca.getComments(), aca.getUsername(),  aca.getReason(), aca.getRegisteredTime(), aca.getCreatedTime(), isClientPortal);
				}
				
			}			
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception Occurred while user account close auditing :: {0} - audit proto :: {1}", new Object[]{ex, aca});
		}	
	}
	/**
	 * To add the registration details.
	 * @param ra RegistrationAuditTemplate proto file.
	 */
	private void auditRegistration(AuditResourceProto.RegistrationAuditTemplate ra)
	{
		try
		{
			if(ra != null)
			{
				// Registration audits are only POSTed, and only when this switch is on; they have
				// no DFS write.
				if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
				{
					AuditResource.getRegistrationAuditTemplateURI().POST(ra);
				}
			}			
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception Occurred while user account close auditing :: {0} - audit proto :: {1}", new Object[]{ex, ra});
		}	
	}
	/**
	 * To add the OAuth details.
	 * @param aama OAuthAuditTemplate
	 */
	private void auditOAuth(AuditResourceProto.OAuthAuditTemplate aama)
	{
		try
		{
			if(aama != null)
			{
				// OAuth audits are posted whenever the message is non-null, with no configuration
				// switch.
				AuditResource.getOAuthAuditTemplateURI().POST(aama);
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception Occurred while app account member auditing :: {0} - audit proto :: {1}", new Object[]{ex, aama});
		}
	}
	
	/**
	 * Counts entries still waiting; the value can change as soon as it is read.
	 */
	public static long getQueueSize()
	{
		return accountAuditQueue.size();
	}
	
	/**
	 * Tags each queue entry so run knows which handler and cast to apply.
	 */
	private enum AccountAuditType
	{ 
	    ACCOUNT_AUDIT, REGISTRATION_AUDIT, CLOSE_AUDIT,
	    APP_ACCOUNT_MEMBER_AUDIT,OAUTH_AIDIT
	}
}
