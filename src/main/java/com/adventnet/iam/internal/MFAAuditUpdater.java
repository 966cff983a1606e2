/*
 * Records MFA and sign-in events as audit entries written by a background task. enqueueMFA
 * captures the user's ZUID, the request's User-Agent and Referer headers and the current time into
 * a new instance and submits it to the audit executor, which later calls runTask. runTask acts
 * only when the MySQL audit flag is on. It looks up the entry by audit id and either appends the
 * new status and errors to an existing entry with PUT or creates a full entry with POST. runTask
 * rewrites status, errors, referer and deviceToken in place while trimming them.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MFAAuditUpdater extends TaskRunnable {

	static final Logger LOGGER = Logger.getLogger(MFAAuditUpdater.class.getName());

	public static final String AUDIT_ONEAUTH_APP_LAUNCH_SYNC_COUNTER = "ONEAUTH-LAUNCH-SYNC";
	public static final String AUDIT_ONEAUTH_APP_ACTIVE_SESSIONS_FETCH = "ONEAUTH-ACTIVE-SESSIONS-FETCH";
	public static final String AUDIT_ONEAUTH_APP_TERMINATE_ALL_SESSIONS = "ONEAUTH-TERMINATE-ALL-SESSIONS";
	public static final String AUDIT_ONEAUTH_APP_TERMINATE_A_SESSION = "ONEAUTH-TERMINATE-A-SESSION";
	public static final String AUDIT_ONEAUTH_APP_LOCK_APP = "ONEAUTH-LOCK-APP";
	public static final String AUDIT_ONEAUTH_APP_UNLOCK_APP = "ONEAUTH-UNLOCK-APP";
	public static final String AUDIT_ONEAUTH_APP_SIGNOUT = "ONEAUTH-SIGNOUT";
	
	public static final String AUDIT_TOUCHID_PUSH_COUNTER = "MFA-TOUCHID-PUSH-SENT";
	public static final String AUDIT_SCANQR_COUNTER = "MFA-QR-SHOWN";
	public static final String AUDIT_PUSH_NOTIFICATION_COUNTER = "MFA-PUSHNOTIFICATION-PUSH-SENT";
	public static final String AUDIT_PASSWORDLESS_PUSH_NOTIFICATION_COUNTER = "MFA-PUSHNOTIFICATION-PUSH-SENT";
	public static final String AUDIT_SCANQR_NOTIFICATION_COUNTER = "MFA-PUSHNOTIFICATION-SCANQR-SENT";
	public static final String AUDIT_TOTP_NOTIFICATION_COUNTER = "MFA-PUSHNOTIFICATION-TOTP-SENT";
	public static final String AUDIT_RESEND_PUSH_NOTIFICATION_COUNTER = "MFA-PUSHNOTIFICATION-RESEND-PUSH-SENT";
	public static final String AUDIT_DISABLE_PUSH_COUNTER = "MFA-DISABLE-PUSH-SENT";
	public static final String AUDIT_SECONDARY_DEVICE_APPROVAL_PUSH_COUNTER = "MFA-SEC-PUSH-SENT";
	public static final String AUDIT_SECONDARY_DEVICE_APPROVED_PUSH_COUNTER = "MFA-SEC-APPROVED-PUSH-SENT";
	public static final String AUDIT_PUSH_COUNTER = "MFA-PUSH-SENT";
	public static final String AUDIT_DISABLE_PUSH_APPROVED_COUNTER = "MFA-DISABLE-PUSH-APPROVED";

	public static final String AUDIT_SIGNIN_TOUCHID_COMPLETE = "MFA-SIGNIN-TOUCHID-SUCCESS";
	public static final String AUDIT_SIGNIN_QR_COMPLETE = "MFA-SIGNIN-QR-SUCCESS";
	public static final String AUDIT_SIGNIN_PUSH_COMPLETE = "MFA-SIGNIN-PUSH-SUCCESS";

	public static final String AUDIT_OFFLINE_ACCESS_COUNTER = "MFA-OFFLINE-QR-SHOWN";
	public static final String AUDIT_OFFLINE_ACCESS_SIGNIN_COMPLETE = "MFA-OFFLINE-ACCESS-SIGNIN-SUCCESS";

	public static final String AUDIT_PRIMARY_DEVICE_ARRPOVE_COMPLETE = "MFA-PRIMARY-DEVICE-ARRPOVE-SUCCESS";
	public static final String AUDIT_SECONDARY_DEVICE_ARRPOVE_COMPLETE = "MFA-SECONDARY-DEVICE-ARRPOVE-SUCCESS";

	public static final String AUDIT_SETUP_TOUCHID_COMPLETE = "MFA-SETUP-TOUCHID-SUCCESS";
	public static final String AUDIT_SETUP_QR_COMPLETE = "MFA-SETUP-QR-SUCCESS";
	public static final String AUDIT_SETUP_PUSH_COMPLETE = "MFA-SETUP-PUSH-SUCCESS";
	public static final String AUDIT_SETUP_TOTP_COMPLETE = "MFA-SETUP-TOTP-SUCCESS";
	public static final String AUDIT_SEC_SETUP_TOUCHID_COMPLETE = "MFA-SEC-SETUP-TOUCHID-SUCCESS";
	public static final String AUDIT_SEC_SETUP_QR_COMPLETE = "MFA-SEC-SETUP-QR-SUCCESS";
	public static final String AUDIT_SEC_SETUP_PUSH_COMPLETE = "MFA-SEC-SETUP-PUSH-SUCCESS";
	public static final String AUDIT_SEC_SETUP_USING_CODE_COMPLETE = "MFA-SEC-SETUP-USING-CODE-SUCCESS";
	public static final String AUDIT_SEC_SETUP_USING_PRIMARY_DEVICE_COMPLETE = "MFA-SEC-SETUP-USING-PRIMARY-SUCCESS";
	public static final String AUDIT_SETUP_IOS_DEVICE_COUNTER = "MFA-IOS-DEVICE";
	public static final String AUDIT_SETUP_DEVICE_COUNTER = "MFA-DEVICE";
	public static final String AUDIT_DISABLE_COMPLETE = "MFA-DISABLE-SUCCESS";
	public static final String AUDIT_DISABLE_APPROVED_COMPLETE = "MFA-DISABLE-APPROVED-SUCCESS";
	public static final String AUDIT_RESET_COMPLETE = "MFA-RESET-SUCCESS";
	public static final String AUDIT_DELETE_PHOTO_COMPLETE = "MFA-DELETE-PHOTO-SUCCESS";
	public static final String AUDIT_MAKE_PRIMARY_COMPLETE = "MFA-MAKE-PRIMARY-SUCCESS";
	public static final String AUDIT_GENERATE_OFFLINE_COMPLETE = "MFA-GENERATE_OFFLINE-CODE";
	public static final String AUDIT_SIGNIN_WHEN_APP_LOCKED_COUNTER="MFA-SIGNIN-WHEN-APP-LOCKED";
	
	

	/**
	 * Operation codes with fixed integers, 1 for SIGNIN and 2 for SETUP; the constructor and
	 * runTask take the operation as a plain int, and it is sent only when a new entry is created.
	 */
	public enum MFAAuditOperation {
		SIGNIN(1),
		SETUP(2);
		private int value = -1;

		MFAAuditOperation(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Short step codes; when passed as status, runTask appends each onto the stored status with
	 * "|". Because the merged text is cut to its first 149 characters once it passes 150, a long
	 * chain keeps its earliest codes and loses the latest.
	 */
	public enum MFAAuditStatus {
		ONEAUTHSYNC("OA_SYNC"),
		ACTIVESESSIONSFETCH("AS_FTCH"),
		TERMINATEALLSESSIONS("TER_AAS"),
		TERMINATESESSION("TER_AS"),
		APPROVEDFROMDEVICE("APPR_MFA"),
		APPROVEDFROMSECONDARYDEVICE("APPR_SEC_MFA"),
		ACTIVATE("ACTIVATE"),
		COMPLETE("COMPLETE"),
		PRIMARY("PRI"),
		SECONDARY("SEC"),
		INITIATED_MFA("INIT_MFA"),
		MODEMFATOUCHID("TI_MFA"),
		MODEMFAPUSH("PN_MFA"),
		MODEMFATOTP("TOTP_MFA"),
		MODEMFAQR("QR_MFA"),
		MFARESENDPUSH("RESEND_PN"),
		MFAOFFLINEACCESSINIT("OA_INIT_MFA"),
		MFAOFFLINEACCESS("OA_MFA"),
		MFAAPPLOCKED("AL_MFA"),
		MFALOCKAPP("LCK_MFA"),
		MFAUNLOCKAPP("UNLCK_MFA"),
		DISABLEINIT("DIS_INIT"),
		MFADISABLEINIT("DIS_INIT_MFA"),
		MFARESETINIT("RE_INIT_MFA"),
		MFADISABLED("DIS_MFA"),
		MFARESET("RE_MFA"),
		MFASIGNOUT("SIGNOUT_MFA"),
		MFAUPDATEDDEVICEDETAILS("OA_D_UPD"),
		MFADISABLEAPPROVED("DIS_APPR_MFA"),
		MFADISABLEINITBYADMIN("DIS_INIT_ADM_MFA"),
		MFADISABLEDBYADMIN("DIS_ADM_MFA"),
		MFADISABLEAPPROVEDBYADMIN("DIS_APPR_ADM_MFA"),
		MFAMAKEPRIMARYFROMDEVICETAB("MP_D"),
		MFAMAKEPRIMARYFROMSECONDARYDEVICESETUP("MP_SEC"),
		MFASECONDARYAPPROVALCODE("MP_CODE"),
		MFADELETEPHOTO("DEL_PHOTO"),
		MFAMAKEPRIMARY("MP");

		private String value = null;

		MFAAuditStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Error codes; when passed as the error argument they accumulate with "|" like statuses, but
	 * under a 250-character limit.
	 */
	public enum MFAAuditError {
		MFARO("RO"), INVALID_OFFLINE_CODE("INV_OA_CODE"), INVALID_PASSWORD("INV_PASS"), MP_INVALID_PASSWORD("MP_INV_PASS"), DISABLE_NOT_ALLOWED("DIS_NOT_ALWD"), ACTIVATION_FAILED("ACTIVATE_FAILED"), SIGNATURE_VER_FAILED("SIGN_VER_FAIL");

		private String value = null;

		MFAAuditError(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * zuid, audit_id, status, errors and auditedtime feed both update and create, while operation,
	 * deviceName, deviceToken, location, userAgent and referer are written only when a new entry
	 * is created.
	 */
	private String zuid = null;
	private String audit_id = null;
	private int operation = -1;
	private String status = null;
	private String errors = null;
	private String deviceName = null;
	private String deviceToken = null;
	private String userAgent = null;
	private String referer = null;
	private String location = null;
	/**
	 * When built by enqueueMFA this is System.currentTimeMillis() at enqueue time; it becomes
	 * startedTime on create and alteredTime on update, so it reflects when the event happened
	 * rather than when the task ran.
	 */
	private long auditedtime = -1;

	public MFAAuditUpdater(String zuid, String audit_id, int operation, String status, String error, String deviceName, String deviceToken, String location, String userAgent, String referer, long currentTime) {
		this.zuid = zuid;
		this.audit_id = audit_id;
		this.operation = operation;
		this.status = status;
		this.errors = error;
		this.deviceName = deviceName;
		this.deviceToken = deviceToken;
		this.location = location;
		this.userAgent = userAgent;
		this.referer = referer;
		this.auditedtime = currentTime;
	}

	/**
	 * Builds the task on the request thread, so header values and the timestamp are taken before
	 * the request ends; an absent header comes through as null. Any exception, including one from
	 * a null user or request or from submission, is logged at SEVERE and not rethrown, so the
	 * caller never fails because of auditing.
	 */
	public static void enqueueMFA(HttpServletRequest request, User user, String audit_id, int operation, String deviceName, String deviceToken, String location, String status, String error) {
		try {
			MFAAuditUpdater mfaAuditUpdater = new MFAAuditUpdater(user.getZUID() + "", audit_id, operation, status, error, deviceName, deviceToken, location, request.getHeader("User-Agent"), request.getHeader("Referer"), System.currentTimeMillis());
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(mfaAuditUpdater);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in MFAAudit ::", ex);
		}
	}

	@Override
	public void runTask() {
		AuditResourceProto.MFAAuditTemplate mfaAudit;
		try {
			// When the MySQL audit flag is off nothing is read or written and the task simply
			// returns.
			if (AccountsConfiguration.ENABLE_MFA_AUDIT_TO_MYSQL.toBooleanValue()) {
				// The builder starts with id and zuid, which both the PUT and the POST below need.
				AuditResourceProto.MFAAuditTemplate.Builder mfaauditBuilder = AuditResourceProto.MFAAuditTemplate.newBuilder().setMfaauditId(this.audit_id).setZuid(this.zuid);
				// A non-null result means an entry already exists for this audit id, so this event
				// is merged into it instead of creating a second one.
				mfaAudit = AuditResource.getMFAAuditTemplateURI(this.audit_id).GET();
				if (mfaAudit != null) {
					// The new status is joined onto the stored one with "|" only when both are
					// non-empty. Otherwise a valid incoming value replaces it.
					this.status = Util.isValid(this.status) && Util.isValid(mfaAudit.getStatus()) ? mfaAudit.getStatus() + "|" + this.status : this.status;
					// Example: a merged status of 160 characters keeps its first 149; one of
					// exactly 150 is left as is.
					if (this.status != null && this.status.length() > 150) {
						this.status = this.status.substring(0, 149);
					}
					// Errors follow the same merge rule as status, so repeated events build a
					// "|"-separated error history in the stored entry.
					this.errors = Util.isValid(this.errors) && Util.isValid(mfaAudit.getErrors()) ? mfaAudit.getErrors() + "|" + this.errors : this.errors;
					if (this.errors != null && this.errors.length() > 250) {
						this.errors = this.errors.substring(0, 249);
					}
					if (Util.isValid(this.status)) {
						mfaauditBuilder.setStatus(this.status);
					}
					if (Util.isValid(this.errors)) {
						mfaauditBuilder.setErrors(this.errors);
					}
					// Only id, zuid, the merged status and errors and alteredTime are sent; the
					// device and request details given for this event play no part in the update.
					mfaauditBuilder.setAlteredTime(this.auditedtime);
					AuditResource.getMFAAuditTemplateURI(this.audit_id).PUT(mfaauditBuilder.build());
				} else {
					// Example: a 300-character referer is stored as its first 249 characters.
					if (Util.isValid(this.referer)) {
						if (this.referer.length() > 250) {
							this.referer = this.referer.substring(0, 249);
						}
						mfaauditBuilder.setReferrer(this.referer);
					}
					// The device token is trimmed to 99 characters when over 100, before the
					// validity check below decides whether to set it.
					if(this.deviceToken != null && this.deviceToken.length() > 100) {
						this.deviceToken = this.deviceToken.substring(0, 99);
					}
					if (Util.isValid(this.status)) {
						mfaauditBuilder.setStatus(this.status);
					}
					if (Util.isValid(this.errors)) {
						mfaauditBuilder.setErrors(this.errors);
					}
					if (Util.isValid(this.location)) {
						mfaauditBuilder.setLocation(this.location);
					}
					if (Util.isValid(this.deviceName)) {
						mfaauditBuilder.setDeviceName(this.deviceName);
					}
					if (Util.isValid(this.deviceToken)) {
						mfaauditBuilder.setDeviceToken(this.deviceToken);
					}
					if (Util.isValid(this.userAgent)) {
						mfaauditBuilder.setUserAgent(this.userAgent);
					}
					// Operation and startedTime are set only on creation; later updates leave them
					// alone and record alteredTime instead.
					mfaauditBuilder.setOperationId(this.operation).setStartedTime(this.auditedtime);
					AuditResource.getMFAAuditTemplateURI().POST(mfaauditBuilder.build());
				}
			}
		} catch (ResourceException e) {
			// Only ResourceException from the GET, PUT or POST is caught here; it is logged at
			// WARNING and the event is dropped without a retry here.
			LOGGER.log(Level.WARNING, "Error in MFAAudit Resource :: {0}", e);
		}
	}

}
