/*
 * Builds an audit data map for security events and, for each destination enabled in configuration
 * for that event, submits a task to the audit executor. When the task runs, it hands the event and
 * map to that destination's AuditInterface handler. AuditServers binds each destination to a
 * handler class, created once when the enum loads. The helper methods fix the event type or look
 * up the user before calling the general pushAudit.
 */
package com.adventnet.iam.internal.audit;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AuditSubscriber extends TaskRunnable {
	private static final Logger LOGGER = Logger.getLogger(AuditSubscriber.class.getName());
	private AuditServers auditServer;
	private AuditEvents auditEvent;
	private Map<String, Object> alertObj = new HashMap<>();
	/**
	 * The given map replaces the empty one from the field initializer and is kept as is, not
	 * copied.
	 */
	AuditSubscriber(AuditServers auditServer, AuditEvents auditEvent, Map<String, Object> alertObject) {
		this.auditServer = auditServer;
		this.auditEvent = auditEvent;
		this.alertObj = alertObject;
	}

	/**
	 * LOG is the only destination with a handler class; MI and KAFKA, and any class whose
	 * instantiation throws, keep a null handler.
	 */
	public static enum AuditServers {
		LOG(CriticalEventsLogSubscriber.class),
		MI(null),
		KAFKA(null);

		AuditInterface auditSubscriberObj;
		AuditServers(Class<?> classObj) {
			try {
				if(classObj != null) {
					auditSubscriberObj = (AuditInterface) classObj.newInstance();
				}
			} catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception while initialising AuditConst", e);
			}
		}

		/**
		 * The key has the form audit.<event>.<server>.enabled in lower case, e.g. SignInFailure
		 * with LOG reads "audit.signinfailure.log.enabled"; only the exact value "true" enables
		 * it, and the default is "false".
		 */
		public boolean isEnabled(AuditEvents auditEvent) {
			return "true".equals(AccountsConfiguration.getConfiguration("audit."+auditEvent.name().toLowerCase() + "."+this.name().toLowerCase()+".enabled", "false"));
		}
		public AuditInterface getAuditSubscriberObj() {
			return auditSubscriberObj;
		}
	};

	public static enum AuditEvents {
		SignInFailure,
		TFAFailure,
		SuspiciousLogin,
		SuspiciousMailFetch;
	}
	
	public static void pushAudit(String cause, HttpServletRequest req, User user, AuditEvents event, String loginID) {
		pushAudit(cause, user, event, req.getRemoteAddr(), req.getHeader("User-Agent"), req.getHeader("Referer"), loginID);
	}

	/**
	 * The zoid value is stored as a string while zuid is stored as returned; user fields are added
	 * only for a non-null user, and loginID only when given.
	 */
	public static void pushAudit(String cause, User user, AuditEvents event, String remoteIP, String userAgent, String referer, String loginId) {
		Map<String, Object> auditData = new HashMap<>();
		auditData.put("event", event.name());
		auditData.put("sub_event", cause);
		auditData.put("remote_ip", remoteIP);
		auditData.put("user_agent", userAgent);
		auditData.put("referer", referer);
		
		if(user != null) {
			auditData.put("zuid", user.getZUID());
			auditData.put("zoid", user.getZOID() + "");
		}
		if(loginId != null) {
			auditData.put("loginID", loginId);
		}

		// Every task submitted for one call shares this same auditData map; a failed submission is
		// logged and the loop goes on to the remaining destinations.
		for (AuditServers auditServer : AuditServers.values()) {
			if (auditServer.isEnabled(event)) {
				try {
					AuditSubscriber alert = new AuditSubscriber(auditServer, event, auditData);
					TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(alert);
				} catch(Exception e) {
					LOGGER.log(Level.WARNING, "Exception while pushing critical events ", e);
				}
			}
		}
	}
	
	public static void pushFailureAudit(String cause, HttpServletRequest req, User user, AuditEvents event, String loginID){
		pushAudit(cause, req, user, event, loginID);
	}
	
	/**
	 * The user is looked up by login id; if the lookup throws, the failure is logged and no audit
	 * is pushed.
	 */
	public static void pushSignInFailureAudit(String cause, HttpServletRequest req, String loginID){
		try {
			pushAudit(cause, req, Util.USERAPI.getUser(loginID), AuditEvents.SignInFailure, loginID);
		}catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception while fetching the user "+loginID, e);
		}
	}
	public static void pushSuspiciousLoginAudit(String cause, HttpServletRequest req, User user, String loginID) {
		pushAudit(cause, req, user, AuditEvents.SuspiciousLogin, loginID);
	}
	/**
	 * Mail-fetch events carry no request, so referer is stored as null and no loginID entry is
	 * added.
	 */
	public static void pushSuspiciousMailFetchAudit(String cause, User user, String remoteIP, String userAgent){
		pushAudit(cause, user, AuditEvents.SuspiciousMailFetch, remoteIP, userAgent, null, null);
	}

	@Override
	public void runTask() {
		auditServer.getAuditSubscriberObj().pushAudit(auditEvent, alertObj);		
	}
}
