/*
 * Adds caching on top of the MySQL-backed audit implementation. Each call is first delegated to a
 * held AuditAPIMySQLImpl instance, and then the audited time is written into the memcache TICKET
 * map. The key comes from the ticket's audit key, the entry name combines service name and IP
 * address, and the value is the time as a string. User-ticket methods convert the ticket to its DB
 * value before building the key, while the auth-token method uses the ticket as given.
 */
package com.zoho.iam2.rest.memcache;

import com.adventnet.iam.AuditInternalAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.iam2.rest.AuditAPIMySQLImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditAPICacheImpl extends AuditAPIMySQLImpl implements AuditInternalAPI {
    /**
     * All delegated audit calls go through this instance, not through the inherited superclass
     * methods.
     */
    private AuditAPIMySQLImpl auditAPIRestImpl = new AuditAPIMySQLImpl();
    private static final Logger LOGGER = Logger.getLogger(AuthAPICacheImpl.class.getName());

    @Override
    public void auditUserTicketValidate(String ticket, long zuid,
                    String loginName, String serviceName, long auditedTime,
                    String ipAddress, String userAgent) {
        // The delegate runs for every call, even when the ticket is blank; only the cache write
        // depends on a valid ticket.
        auditAPIRestImpl.auditUserTicketValidate(ticket, zuid, loginName, serviceName, auditedTime, ipAddress, userAgent);
        if (Util.isValid(ticket)) {
            try {
                // If the lookup fails, a warning is logged and the ticket as passed is used to
                // build the cache key.
                ticket = AccountsUtil.getTokenPairDBValue(ticket);
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, "@@@@AuditAPICacheImpl: Exception while fetching DB ticket",e);
            }
            MemCacheKey ticketKey = MemCacheConstants.getTicketAuditKey(ticket);
            String entry = MemCacheConstants.getTicketEntry(serviceName,ipAddress);
            MemCacheInternalUtil.putStringInMap(MemCacheConstants.TICKET,ticketKey,entry,String.valueOf(auditedTime));
        }
    }

    @Override
    public boolean auditUserTicketValidate(Ticket ticketObj, String loginName, String serviceName, long auditedTime, String ipAddress, String userAgent) {
        // The cache is written only when the delegate reports the validation as audited, and that
        // result is returned unchanged.
        boolean isAudited = auditAPIRestImpl.auditUserTicketValidate(ticketObj, loginName, serviceName, auditedTime, ipAddress, userAgent);
        if (isAudited) {
            String ticket = ticketObj.getTicket();
            try {
                ticket = AccountsUtil.getTokenPairDBValue(ticket);
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, "@@@@AuditAPICacheImpl: Exception while fetching DB ticket",e);
            }
            MemCacheKey ticketKey = MemCacheConstants.getTicketAuditKey(ticket);
            String entry = MemCacheConstants.getTicketEntry(serviceName,ipAddress);
            MemCacheInternalUtil.putStringInMap(MemCacheConstants.TICKET,ticketKey,entry,String.valueOf(auditedTime));
        }
        return isAudited;
    }

    @Override
    public void auditAuthTokenValidate(String ticket, long zuid,
                    String loginName, String serviceName, long auditedTime,
                    String ipAddress, String userAgent, String scope, boolean internal) {
        // Unlike the user-ticket methods, this one builds the cache key from the ticket as passed,
        // with no DB-value conversion.
        auditAPIRestImpl.auditAuthTokenValidate(ticket, zuid, loginName, serviceName, auditedTime, ipAddress, userAgent, scope, internal);
        if (Util.isValid(ticket)) {
            MemCacheKey ticketKey = MemCacheConstants.getTicketAuditKey(ticket);
            String entry = MemCacheConstants.getTicketEntry(serviceName,ipAddress);
            MemCacheInternalUtil.putStringInMap(MemCacheConstants.TICKET,ticketKey,entry,String.valueOf(auditedTime));
        }
    }
}
