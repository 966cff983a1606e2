/*
 * Queues audit work for OAuth token, ticket and password checks onto the shared audit executor,
 * and carries that work out later on the executor's thread. The static enq methods drop cases that
 * need no audit, build an instance holding only the fields one kind of audit reads, and submit it.
 * A failed submit is logged and swallowed, so callers never see it. runTask then switches on the
 * stored Operation to call the matching proxy API. canAudit and canApiTokenBeAudited throttle
 * audits by reading a last-audit time from the memcache layer and comparing it with a configured
 * interval.
 */
package com.zoho.accounts.cache;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentAuditUpdater extends TaskRunnable{
	
	private static final Logger LOGGER = Logger.getLogger(AgentAuditUpdater.class.getName());	
	
	/**
	 * Chooses the branch runTask takes. DEFAULT is the field's starting value, and only the Ticket
	 * constructor leaves it unchanged, so ticket validations land in the default branch.
	 */
	private enum Operation 
	{
		OPERATION_ISC_USAGE,
		OPERATION_OAUTH_AUDIT,
		PASSWORD_VERIFICATION_SUCCESS_AUDIT,
		PASSWORD_VERIFICATION_AUDIT,
		DEFAULT;
	}
	
	private User user = null;
	private String emailAddress = null;
	private OAuthToken oauthToken = null;
	private String serviceName = null;
	private String ipAddress = null;
	private String userAgent = null;
	private String scope = null;
	private boolean internal = false;
	/**
	 * Ticket operation code. "IV" sends the ticket down the auth-token audit path in runTask, and
	 * any other value sends it down the user-ticket path. The password success audit passes it
	 * straight to the audit API.
	 */
	private String operation = null;
	private Operation auditOpeartion = Operation.DEFAULT;
	private String iscTicket = null;
	private String zaid = null;
	private String passwordHash = null;
	
	/**
	 * Validation time in milliseconds, -1 until a constructor sets it. The OAuth constructor never
	 * sets it, and the OAuth branch of runTask never reads it.
	 */
	long validatedTime = -1L;
	int signInFailedErrorCode = -1;
	
	/**
	 * For ticket audits the validation time is taken here, when the task is queued, not when it
	 * later runs.
	 */
	public AgentAuditUpdater(Ticket ticket, String serviceName, String ipAddress, String userAgent, String iscScope, boolean internal, String operation)
	{
		this.user = ticket;
		this.serviceName = serviceName;
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
		this.scope = iscScope;
		this.internal = internal;
		this.operation = operation;
		this.validatedTime = System.currentTimeMillis();
	}
	
	public AgentAuditUpdater(OAuthToken oAuthToken, String serviceName, String ipAddress, String userAgent, Operation operation) {
		this.oauthToken = oAuthToken;
		this.serviceName = serviceName;
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
		this.auditOpeartion = operation;
	}
	
	public AgentAuditUpdater(String iscTicket, String serviceName, String iscScope, boolean internal, String ipaddress, long iscValidatedTime, String userAgent, Operation operation) {
		this.iscTicket = iscTicket;
		this.serviceName = serviceName;
		this.scope = iscScope;
		this.internal = internal;
		this.ipAddress = ipaddress;
		this.validatedTime = iscValidatedTime;
		this.userAgent = userAgent;
		this.auditOpeartion = operation;
	}
	
	public AgentAuditUpdater(String emailID, User user,String serviceName,String ipaddress,String userAgent,String operation,Operation auditOperation,long validatedTimeinMillis) {
		this.emailAddress = emailID;
		this.user = user;
		this.serviceName = serviceName;
		this.ipAddress = ipaddress;
		this.userAgent = userAgent;
		this.operation = operation;
		this.auditOpeartion = auditOperation;
		this.validatedTime = validatedTimeinMillis;
		
	}

	public AgentAuditUpdater(String emailID, User user, String serviceName, String ipAddress, String userAgent,
			Operation passwordVerificationFailureAudit, long validatedTimeinMillis, String passwordHash, String zaid) {
		this.emailAddress = emailID;
		this.user = user;
		this.serviceName = serviceName;
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
		this.auditOpeartion = passwordVerificationFailureAudit;
		this.validatedTime = validatedTimeinMillis;
		this.passwordHash = passwordHash;
		this.zaid = zaid;
	}

	public static void enqOAuthTokenValidate(OAuthToken t, String serviceName, String ipAddress, String userAgent, boolean isUser)
	{
		iValidate(t, serviceName,  ipAddress, userAgent);
	}
	
	/**
	 * Tags the ticket "IV", so runTask audits it as an auth token and passes along the given scope
	 * and internal flag.
	 */
	public static void enqAuthTokenValidate(Ticket t, String serviceName, String ipAddress, String userAgent,String iscScope, boolean internal)
	{
		iValidate(t, serviceName,  ipAddress, userAgent, iscScope, internal, "IV");
	}
	
	/**
	 * Tags the ticket "V" with no scope, which routes it to the user-ticket audit path in runTask.
	 */
	public static void enqUserTicketValidate(Ticket t, String serviceName, String ipAddress, String userAgent)
	{
		iValidate(t, serviceName,  ipAddress, userAgent, null,false, "V");
	}
	
	public static void enqUserTicketValidate(Ticket t, String domain, String serviceName, String ipAddress, String userAgent)
	{
		iValidate(t, serviceName,  ipAddress, userAgent, null,false, "V");
	}
	
	/**
	 * Submits without any throttle check in this class. A submit failure is logged at WARNING and
	 * not rethrown to the caller.
	 */
	public static void enQUpdateAuthISCTicketUsageTime(String iscTicket, String serviceName, String iscScope, boolean internal, String ipaddress,long iscValidatedTime, String userAgent)
	{
		try
		{
			AgentAuditUpdater a = new AgentAuditUpdater(iscTicket, serviceName,  iscScope, internal, ipaddress, iscValidatedTime, userAgent, Operation.OPERATION_ISC_USAGE);
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(a);			
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@AGENTAUDITUPDATER: Exception while submitting AuthISCTicket usage time updater :: ", e);
		}
	}
	
	private static void iValidate(OAuthToken authtoken, String serviceName, String ipAddress, String userAgent)
	{
		// Only non-null tokens for which toBeAudited returns true go on; all others are skipped
		// without logging.
		if(authtoken != null && authtoken.toBeAudited())
		{
			long currentTime = System.currentTimeMillis();
			// The token's last audited time is stamped before submitting, so the stamp stays set
			// even if submission then fails and no audit runs.
			authtoken.setLastAuditedTime(currentTime);
			try
			{
				AgentAuditUpdater a = new AgentAuditUpdater(authtoken, serviceName,  ipAddress, userAgent, Operation.OPERATION_OAUTH_AUDIT);
				TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(a);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "@@@@AGENTAUDITUPDATER: Exception while submitting agent audit updater :: ", e);
			}
		}
	}
	
	private static void iValidate(Ticket ticket, String serviceName, String ipAddress, String userAgent, String iscScope, boolean internal, String operation)
	{
		// A null ticket is dropped silently. Every non-null ticket is submitted, and throttling
		// happens later through canAudit inside runTask.
		if(ticket != null){
			try
			{
				AgentAuditUpdater a = new AgentAuditUpdater(ticket, serviceName,  ipAddress, userAgent, iscScope, internal, operation);
				TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(a);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "@@@@AGENTAUDITUPDATER: Exception while submitting agent audit updater :: ", e);
			}
		}
	}

	public static void enQPasswordVerifySuccessAudit(String emailID, User user,String serviceName,String ipAddress,String userAgent,long validateTime) {
		
		try
		{
			AgentAuditUpdater a = new AgentAuditUpdater(emailID,user,serviceName,ipAddress,userAgent,AccountsConstants.AuditOperation.PA.dbValue(),Operation.PASSWORD_VERIFICATION_SUCCESS_AUDIT,validateTime);
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(a);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@AGENTAUDITUPDATER: Exception while submitting agent audit updater :: ", e);
		}
	}
	
	public static void enQPasswordVerifyAudit(String emailID, User user,String serviceName,String ipAddress,long validateTime,long lastAuditedTime, String userAgent, String passwordHash,int counter)
	{
		// 1800000 ms is 30 minutes, scaled by counter. With counter 2 and lastAuditedTime 0, a
		// validateTime of 3,600,000 is not audited but 3,600,001 is. With counter 0, any time
		// after lastAuditedTime is audited.
		if(validateTime > lastAuditedTime + 1800000 * counter)
		{
			try
			{
				// user.getZaid() runs inside the try, so a null user ends in a logged warning
				// rather than a thrown exception.
				AgentAuditUpdater a = new AgentAuditUpdater(emailID,user,serviceName,ipAddress,userAgent ,Operation.PASSWORD_VERIFICATION_AUDIT,validateTime, passwordHash, user.getZaid());
				TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(a);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "@@@@AGENTAUDITUPDATER: Exception while submitting agent audit updater :: ", e);
			}
		}
	}
	
	@Override
	public void runTask() {
		try{
			switch(auditOpeartion)
			{
				case OPERATION_ISC_USAGE:
					IAMProxy.getInstance().getAuthAPI().updateAuthISCTicketUsageTime(iscTicket, serviceName, scope, internal, ipAddress, validatedTime, userAgent);
					break;
				case OPERATION_OAUTH_AUDIT:
					// Only tokens of client type 8 are audited, and only when canApiTokenBeAudited
					// finds no recent audit for this service.
					if(oauthToken.getClientType() == 8 && canApiTokenBeAudited(oauthToken.getAuthToken(), serviceName))
					{
						IAMProxy.getInstance().getOAuthAPI().auditValidate(oauthToken, serviceName, ipAddress, userAgent);
					}
					break;
				case PASSWORD_VERIFICATION_SUCCESS_AUDIT:
					if(user !=null)
						IAMProxy.getInstance().getAuditAPI().passwordVerifySuccessAudit(user.getZUID(),emailAddress,serviceName,validatedTime,ipAddress,userAgent,operation);
					break;
				case PASSWORD_VERIFICATION_AUDIT:
					if(user != null)
						IAMProxy.getInstance().getAuditAPI().passwordVerifyAudit(zaid,user.getZuid(),emailAddress,serviceName,ipAddress,userAgent,validatedTime , passwordHash);
					break;
				case DEFAULT:
				default:
				{
					if(user != null)
					{
						// In the calls shown, DEFAULT comes only from the Ticket constructor, so
						// user holds a Ticket here.
						Ticket ticket = (Ticket)user;
						if("IV".equals(operation))
						{
							// Auth-token audits are always throttled per service and IP through
							// canAudit.
							if(canAudit(ticket.getTicket(), serviceName, ipAddress))
							{
								IAMProxy.getInstance().getAuditAPI().auditAuthTokenValidate(ticket.getTicket(), ticket.getZUID(), ticket.getLoginName(), serviceName, validatedTime, ipAddress, userAgent, scope, internal);
							}
						}
						else
						{
							//Tickets with an idle timeout are always audited, others only once the audit interval has passed
							if(ticket.getIdleSessionTimeOut() > 0 || canAudit(ticket.getTicket(), serviceName, ipAddress))
								IAMProxy.getInstance().getAuditAPI().auditUserTicketValidate(ticket, ticket.getLoginName(), serviceName,  validatedTime, ipAddress, userAgent);
						}
					}
					break;
				}
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@AGENTAUDITUPDATER: Exception while running agent audit updater :: ", ex);
		}
	}
	
	/**
	 *	Allows an audit once the configured interval (30 minutes by default) has passed for the service and IP address
	 */
	public static boolean canAudit(String ticket, String serviceName, String ipAddress)
	{
		try {
			// Converts the ticket to its stored form before building the cache key. If that lookup
			// throws, the raw ticket is used for the key instead.
			ticket = AccountsUtil.getTokenPairDBValue(ticket);
		} catch (IAMException e) {
			LOGGER.log(Level.WARNING, "@@@@AGENTAUDITUPDATER: Exception while fetching DB ticket", e);
		}
		MemCacheKey ticketKey = MemCacheConstants.getTicketAuditKey(ticket);
		String entry = MemCacheConstants.getTicketEntry(serviceName, ipAddress);
		String lastAuditedTime = MemCacheUtil.getStringFromMap(MemCacheConstants.TICKET, ticketKey, entry);
		// The setting is in minutes: the default "30" gives 30 * 60 * 1000 = 1,800,000 ms.
		long intervalInMs = Integer.parseInt(AccountsConfiguration.getConfiguration("ticket.agent.audit.interval", "30")) * 60 * 1000;
		// Returns false only when a valid last-audit time exists and is no older than the
		// interval. With the default, an audit 10 minutes ago gives false and one 31 minutes ago
		// gives true. A missing entry allows the audit. This method only reads the time and never
		// writes it.
		if(IAMUtil.isValid(lastAuditedTime) && ((System.currentTimeMillis() - IAMUtil.getLong(lastAuditedTime)) <= intervalInMs))
		{
			return false;
		}
		return true;
	}

	/**
	 * Allows an apitoken audit once the configured interval (1 hour by default) has passed for the service
	 */
	public static boolean canApiTokenBeAudited(String apiToken, String serviceName) 
	{
		// The key is built from both the token and the service name.
		MemCacheKey auditForService = MemCacheConstants.getApiTokenAuditKey(apiToken, serviceName);
		String value = MemCacheUtil.get(MemCacheConstants.OAUTH, auditForService);
		// Unlike canAudit, this interval is set directly in milliseconds; the default 3600000 is
		// one hour. A null cached value allows the audit.
		if(value != null && (System.currentTimeMillis() - Long.parseLong(value) <= Integer.parseInt(AccountsConfiguration.getConfiguration("apitoken.agent.audit.interval","3600000"))))
		{
			return false;
		}
		return true;
	}
}
