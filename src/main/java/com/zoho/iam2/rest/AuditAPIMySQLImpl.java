/*
 * Implements AuditInternalAPI's login-history reads and audit hooks on top of the cache, REST
 * resources and UserAuditTaskRunnableUpdater's queue. Both read methods check the current caller's
 * role against the target user unless a config switch turns the check off, then fetch records. The
 * password and ticket hooks enqueue audit tasks and record per-ticket or per-password-hash state
 * in cache maps, catching and logging exceptions instead of passing them to callers.
 * auditUserTicketValidate also enqueues a sign-out check for tickets with an idle timeout and
 * reports whether an audit was written.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.AuditInternalAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.SignOutQueue;
import com.zoho.resource.Criteria;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditAPIMySQLImpl implements AuditInternalAPI {
	private static final Logger LOGGER = Logger.getLogger(AuditAPIMySQLImpl.class.getName());

	@Override
	public List<LoginRecord> getUserLoginHistory(long zuid, int month, int start, int limit) throws IAMException {
		User apiUser= Util.USERAPI.getUser(zuid);
		// The role check is skipped only when the config value is exactly "true"; the "false"
		// default keeps it on.
		if(!"true".equals(AccountsConfiguration.getConfiguration("disable.loginhistory.admin.check", "false"))){
			if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, true,true)){
				throw new IAMException(IAMException.IAMErrorCode.ACL01); 
			}
		}
		// month counts back from now and only month and year reach getLoginHistory; for example 2
		// from a January gives November of the previous year.
		LocalDateTime time = java.time.LocalDateTime.now().minusMonths(month);
		List<LoginRecord> loginRecord =  Util.getLoginHistory(zuid,time.getMonthValue(), time.getYear(),start,limit);
		// Swapping the arguments to Long.compare sorts newest first; sorting happens after paging,
		// so it orders only the fetched page.
		Collections.sort(loginRecord, new Comparator<LoginRecord>() {
			
			@Override
			public int compare(LoginRecord l1, LoginRecord l2) {
				return Long.compare(l2.getStartTime(), l1.getStartTime());
			}
		});
		return loginRecord;
	}
	
	public List<LoginRecord> getFailedLogins(long zuid,int start,int limit) throws IAMException{
		User apiUser= Util.USERAPI.getUser(zuid);
		if(!"true".equals(AccountsConfiguration.getConfiguration("disable.loginhistory.admin.check", "false"))){
			if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(apiUser, true,true)){
				throw new IAMException(IAMException.IAMErrorCode.ACL01); 
			}
		}
		// Failed sign-in records are filtered by ZUID and paged with setLimit(start, limit).
		AuditResourceProto.SignInFailedAuditTemplate[] failedAudit = RestProtoUtil.GETS(AuditResource.getSignInFailedAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.SIGNINFAILEDAUDITTEMPLATE.ZUID,zuid)).setLimit(start, limit).build());
		// A null REST result is returned as null, not as an empty list.
		if(failedAudit == null) return null;
		return ProtoToZliteUtil.toLoginRecords(failedAudit);
	}

	@Override
	public void passwordVerifySuccessAudit(long zuid, String emailID, String serviceName, long auditedTime, String ipAddress, String userAgent,String operation) {
		try{
			// 13: password verification success audit
			UserAuditTaskRunnableUpdater.enQ(13, zuid, emailID, auditedTime, ipAddress,serviceName,userAgent);
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING,"@@@@AGENT_SUCCESS_AUTHENTICATE: Error while auditing success authentication",e);
		}
	}

	public void passwordVerifyAudit(String zaid,String zuid, String emailID, String serviceName, String ipAddress, String userAgent, long auditedTime, String passwordHash) {
		try{
			// An empty hash returns without any audit; a null hash throws inside the try and is
			// only logged.
			if(passwordHash.isEmpty()) {
				return;
			}
			// The key combines the ZUID and IP, so each user-and-address pair has its own map
			// keyed by password hash.
			MemCacheKey userkey = MemCacheConstants.getPasswordHashKey(String.valueOf(zuid), ipAddress);

			HashMap<String, String> userpwdhashlist = (HashMap<String, String>) MemCacheUtil.getMapForAgentCache(MemCacheConstants.USER, userkey);

			// cached value format: <status>_<time>_<counter>
			if(userpwdhashlist != null && userpwdhashlist.containsKey(passwordHash)) {
				// Reached only when this hash is already cached; an unknown hash produces no
				// audit, and entries without exactly three parts are skipped.
				int counter = 0;
				String response = userpwdhashlist.get(passwordHash);
				String[] result = response.split("_");
				// For example "true_1700_4" splits into status "true" and counter 4, which leads
				// to the success enqueue.
				if(result.length == 3) {
					String status = result[0];
					counter = IAMUtil.getInt(result[2]);
					if(status.equals("true")) {
						UserAuditTaskRunnableUpdater.enQ(13, zuid, emailID, auditedTime, ipAddress,serviceName,userAgent);
					}
					else {
						// A status that is not "true" is read as an error-code name; a name with
						// no matching code falls back to INVALID_PASSWORD.
						IAMException.IAMErrorCode error = IAMException.IAMErrorCode.getErrorCode(status);
						int errorCode = error != null ? Util.SignInFailedErrorCode.getStatus(IAMException.IAMErrorCode.getErrorCode(status)) : Util.SignInFailedErrorCode.INVALID_PASSWORD.getValue();
						UserAuditTaskRunnableUpdater.enQ(9,emailID,zuid,ipAddress,serviceName,"",userAgent,auditedTime,errorCode,2,"",zaid);
					}
					
					// The entry keeps its status and is rewritten with the new audited time and
					// counter; in the example 4 becomes 5.
					counter++;
					MemCacheInternalUtil.putStringInMap(MemCacheConstants.USER, userkey, passwordHash,status+"_"+auditedTime+"_"+counter);
				}
			}

		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "@@@@AGENT_FAILURE_AUTHENTICATE: Error while auditing failure authentication",e);;
		}
	}

	@Override
	public boolean auditUserTicketValidate(Ticket ticket, String loginName, String serviceName, long auditedTime, String ipAddress, String userAgent) {
		try {
			String rawADT = com.zoho.accounts.internal.util.Util.getDigestADT(ticket.getZaid(), ticket.getZuid(), ticket.getTicket());
			boolean isAuditNeeded = false;
			// Only tickets with an idle timeout queue a sign-out check, and a cached last-access
			// value of -1 skips it.
			if(ticket.getIdleSessionTimeOut() > 0) {
				long lastAccessedTime = IAMUtil.getLong(Util.cacheInternalAPI.getCache(MemCacheConstants.TICKET, MemCacheConstants.getLastAccesedTimeSuffix(rawADT)));
				if(lastAccessedTime!=-1L) {
					SignOutQueue.enq(ticket,rawADT,auditedTime,lastAccessedTime);
				}
			}
			// Util.canAudit gates the rest: only then are the last-access update, the audit record
			// and the cache entry written.
			isAuditNeeded = Util.canAudit(ticket.getTicket(), serviceName, ipAddress);
			if(isAuditNeeded) {
				IAMTransferer.updateLastAccessTime(rawADT, auditedTime);
				Service service = Util.SERVICEAPI.getService(serviceName);
				int serviceId = service != null ? service.getServiceId() : -1;
				// The queued record takes the current clock time, while the last-access update and
				// the cache entry use auditedTime; an unknown service falls back to the raw name
				// and id -1.
				UserAuditTaskRunnableUpdater.enQ(1, ticket.getZUID(), loginName, System.currentTimeMillis(),"V",ipAddress,(service!=null ? service.getHostNameWithPort() : serviceName),serviceId,userAgent,rawADT);

				String ticketobj = ticket.getTicket();
				// The cache key is built from the token-pair DB value rather than the raw ticket.
				ticketobj = AccountsUtil.getTokenPairDBValue(ticketobj);
				MemCacheKey ticketKey = MemCacheConstants.getTicketAuditKey(ticketobj);
				String entry = MemCacheConstants.getTicketEntry(new Object[]{serviceName,ipAddress});
				// One map entry per service-and-IP pair holds the latest audited time for this
				// ticket.
				Util.cacheInternalAPI.putStringInMap(MemCacheConstants.TICKET, ticketKey, entry, String.valueOf(auditedTime));
			}
			return isAuditNeeded;
		}
		catch (IAMException e) {
			LOGGER.log(Level.WARNING, "@@@@AuditAPIMySQLImpl: Exception while fetching DB ticket",e);
		}
		// When fetching the ticket fails, the method reports true.
		return true;
	}

	public void auditAuthTokenValidate(String ticket,long zuid, String loginName, String serviceName, long auditedTime, String ipAddress, String userAgent, String scope, boolean internal) {
		// An invalid ticket writes nothing. Otherwise the audit is written with no canAudit check,
		// uses auditedTime, and keys the cache by the ticket as given.
		if(Util.isValid(ticket)) 
		{
			Service service = Util.SERVICEAPI.getService(serviceName);
			int serviceId = service != null ? service.getServiceId() : -1;
			UserAuditTaskRunnableUpdater.enQ(1, zuid, loginName, auditedTime, "IV",ipAddress,(service!=null ? service.getHostNameWithPort() : serviceName),serviceId,userAgent,ticket);

			MemCacheKey ticketKey = MemCacheConstants.getTicketAuditKey(ticket);
			String entry = MemCacheConstants.getTicketEntry(new Object[]{serviceName,ipAddress});
			Util.cacheInternalAPI.putStringInMap(MemCacheConstants.TICKET, ticketKey, entry, String.valueOf(auditedTime));
		}
	}
}
