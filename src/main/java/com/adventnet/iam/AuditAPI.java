/*
 * Declares queries for a user's login history and failed logins, plus calls that record password
 * checks, ticket validation and auth-token validation. The four recording calls carry the
 * IAMAgentAPI annotation from IAMAPIAccessHandler, and the two queries do not.
 */
package com.adventnet.iam;

import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;

public interface AuditAPI {

	/**
	 * Both history queries page with startIndex and count and declare IAMException, which none of
	 * the recording calls declares.
	 */
	List<LoginRecord> getUserLoginHistory(
			long zuid,
			int startIndex,
			int count,
			int serviceId
			)throws IAMException;

List<LoginRecord> getFailedLogins(
			long zuid,
			int startIndex,
			int count
			)throws IAMException;

	@IAMAPIAccessHandler.IAMAgentAPI
	void passwordVerifySuccessAudit(long zuid, String remoteIp, String agent, long zoid, String serviceName, String type, String srcTicket);

	@IAMAPIAccessHandler.IAMAgentAPI
	void passwordVerifyAudit(String zaid, String remoteIp, String agent, String type, String result, String lookup, long zuid, String srcTicket);

	@IAMAPIAccessHandler.IAMAgentAPI
	boolean auditUserTicketValidate(Ticket serviceTicket, String remoteIp, String userAgent, long zuid, String type, String usage);

	@IAMAPIAccessHandler.IAMAgentAPI
	void auditAuthTokenValidate(String authToken, long zuid, String remoteIp, String userAgent, long zoid, String serviceName, String umPrivate, String licenseVersion, boolean isLicenseSuccess);

}
