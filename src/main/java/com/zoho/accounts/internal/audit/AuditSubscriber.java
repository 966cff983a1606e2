/*
 * Builds a flat field map for a security event and hands it asynchronously to each configured
 * audit sink. The static pushAudit overloads build the map from a request or from explicit values.
 * For each AuditServers constant whose config flag for that event is on, they submit an
 * AuditSubscriber task to the audit TaskExecutor, and runTask later passes the map to that
 * constant's AuditInterface instance. All tasks from one call share the same map object.
 */
package com.zoho.accounts.internal.audit;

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
	private Map<String, Object> alertObj = new HashMap<String, Object>();

	/**
	 * Holds one sink, event and map for a single queued delivery.
	 */
	AuditSubscriber(AuditServers auditServer, AuditEvents auditEvent, Map<String, Object> alertObject) {
		this.auditServer = auditServer;
		this.auditEvent = auditEvent;
		this.alertObj = alertObject;
	}

	public static enum AuditServers {
		/**
		 * Only LOG is given a sink class; for MI and KAFKA, getAuditSubscriberObj returns null.
		 */
		LOG(CriticalEventsLogSubscriber.class), MI(null), KAFKA(null);

		AuditInterface auditSubscriberObj;

		/**
		 * The sink is created once per constant, by reflection, when the enum loads. If
		 * instantiation fails, the error is logged and the sink stays null.
		 */
		AuditServers(Class<?> classObj) {
			try {
				if (classObj != null) {
					auditSubscriberObj = (AuditInterface) classObj.newInstance();
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while initialising AuditConst", e);
			}
		}

		/**
		 * The key is built from lowercased names: SignInFailure with LOG reads
		 * "audit.signinfailure.log.enabled". Only the exact value "true" enables the sink, and a
		 * missing key counts as "false".
		 */
		public boolean isEnabled(AuditEvents auditEvent) {
			return "true".equals(AccountsConfiguration
					.getConfiguration("audit." + auditEvent.name().toLowerCase() + "." + this.name().toLowerCase() + ".enabled", "false"));
		}

		public AuditInterface getAuditSubscriberObj() {
			return auditSubscriberObj;
		}
	}

	public static enum AuditEvents {
		SignInFailure, TFAFailure, SuspiciousLogin, SuspiciousMailFetch
	}

	public static void pushAudit(String cause, HttpServletRequest req, User user, AuditEvents event, String loginID) {
		pushAudit(cause, user, event, req.getRemoteAddr(), req.getHeader("User-Agent"), req.getHeader("Referer"), loginID);
	}

	public static void pushAudit(String cause, User user, AuditEvents event, String remoteIP, String userAgent, String referer,
			String loginId) {

		Map<String, Object> auditData = new HashMap<String, Object>();

		auditData.put("event", event.name());
		auditData.put("sub_event", cause);
		auditData.put("remote_ip", remoteIP);
		auditData.put("user_agent", userAgent);
		auditData.put("referer", referer);

		// User fields are added only when a user is known; zoid is stored as a string.
		if (user != null) {
			auditData.put("zuid", user.getZUID());
			auditData.put("zoid", user.getZOID() + "");
		}

		if (loginId != null) {
			auditData.put("loginID", loginId);
		}

		// A failed submission for one sink is logged and does not stop the rest.
		for (AuditServers auditServer : AuditServers.values()) {
			if (auditServer.isEnabled(event)) {
				try {
					AuditSubscriber alert = new AuditSubscriber(auditServer, event, auditData);
					TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(alert);
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Exception while pushing critical events ", e);
				}
			}
		}
	}

	public static void pushFailureAudit(String cause, HttpServletRequest req, User user, AuditEvents event, String loginID) {
		pushAudit(cause, req, user, event, loginID);
	}

	public static void pushSignInFailureAudit(String cause, HttpServletRequest req, String loginID) {
		try {
			// If looking up the user by login ID throws, the error is logged and no audit is
			// pushed.
			pushAudit(cause, req, Util.USERAPI.getUser(loginID), AuditEvents.SignInFailure, loginID);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while fetching the user " + loginID, e);
		}
	}

	public static void pushSuspiciousLoginAudit(String cause, HttpServletRequest req, User user, String loginID) {
		pushAudit(cause, req, user, AuditEvents.SuspiciousLogin, loginID);
	}

	public static void pushSuspiciousMailFetchAudit(String cause, User user, String remoteIP, String userAgent) {
		pushAudit(cause, user, AuditEvents.SuspiciousMailFetch, remoteIP, userAgent, null, null);
	}

	/**
	 * Runs on an executor thread, after pushAudit has returned to its caller.
	 */
	@Override
	public void runTask() {
		auditServer.getAuditSubscriberObj().pushAudit(auditEvent, alertObj);
	}
}
