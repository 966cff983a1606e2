/*
 * Records two-factor authentication events for a user as audit records, off the request thread.
 * enqueue captures the account ids, request headers and current time into a new instance and
 * submits it to the audit task executor. runTask later reads any stored record for the same audit
 * id, appends the new status and error codes to the stored ones, and writes the merged record
 * back. Repeated events for one audit id therefore build a pipe-separated history on a single
 * record. The nested enums supply the short codes that callers pass in as status and error
 * strings.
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

public class TFAAuditUpdater extends TaskRunnable {

    /**
     * Both enqueue and runTask log failures here instead of throwing, so a failed audit never
     * interrupts the caller's flow.
     */
    static final Logger LOGGER = Logger.getLogger(TFAAuditUpdater.class.getName());

    public static final String TFAAUDIT_TRACK_COOKIE = "tfa_ac";

    public static final String AUDIT_SMS_COUNTER = "TFA-SMS-SENT";
    public static final String AUDIT_CALL_COUNTER = "TFA-CALLS-SENT";
    public static final String AUDIT_PHONE_ID_COUNTER = "TFA-PHONEID-REQUEST";

    public static final String AUDIT_SIGNIN_PHONE_COMPLETE = "TFA-SIGNIN-PHONE-SUCCESS";
    public static final String AUDIT_SIGNIN_GAUTH_COMPLETE = "TFA-SIGNIN-GAUTH-SUCCESS";
    public static final String AUDIT_SIGNIN_TOTP_COMPLETE = "TFA-SIGNIN-TOTP-SUCCESS";
    public static final String AUDIT_SIGNIN_EXO_COMPLETE = "TFA-SIGNIN-EXO-SUCCESS";
    public static final String AUDIT_REC_SIGNIN_COMPLETE = "TFA-RECOVERY-SIGNIN-SUCCESS";

    public static final String AUDIT_SETUP_PHONE_COMPLETE = "TFA-SETUP-PHONE-SUCCESS";
    public static final String AUDIT_SETUP_GAUTH_COMPLETE = "TFA-SETUP-GAUTH-SUCCESS";
    public static final String AUDIT_SETUP_EXO_COMPLETE = "TFA-SETUP-EXO-SUCCESS";
    public static final String AUDIT_SETUP_YUB_COMPLETE = "TFA-SETUP-YUB-SUCCESS";

    /**
     * Per-task state that the constructor fills once. runTask overwrites status, errors, userAgent
     * and referer in place as it merges and shortens them, so running one instance twice would
     * append the already merged history a second time.
     */
    private String errors = null;
    private String status = null;
    /**
     * Epoch milliseconds taken in enqueue, so it is the time the request was handled, not the time
     * the task runs.
     */
    private long auditedtime = -1;
    private String zaid = null;
    private String zuid = null;
    private String audit_id = null;
    private int operation = -1;
    private String serviceName = null;
    private String userAgent = null;
    private String referer = null;

    public enum TFAAuditOperation {
        /**
         * Two flow kinds, each with an int code that getValue returns.
         */
        SIGNIN(1), SETUP(2);

        private int value = -1;

        private TFAAuditOperation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The short codes, not the constant names, end up in the status string. For example,
     * VERIFYPHONE is stored as VER_PH.
     */
    public enum TFAAuditStatus {
        INITIATED("INIT"),
        INITIATED_GA("INIT_GA"),
        INITIATED_EXO("INIT_EXO"),
        INITIATED_YUBIKEY("INIT_YUBI"),
        ADDPHONE("ADD_PH"),
        EDITPHONE("EDIT_PH"),
        ADDGAUTH("ADD_GA"),
        EDITGAUTH("EDIT_GA"),
        VERIFYPHONE("VER_PH"),
        VERIFYGAUTH("VER_GA"),
        VERIFYBACKUP("VER_BKP"),
        RESENDSMS("RESNDSMS"),
        RESENDCALL("RESNDCALL"),
        ACTIVATE("ACTIVATE"),
        COMPLETE("COMPLETE"),
        DEACTIVATE("DEACTIVATE"),
        DISABLE_TFA_BY_ADMIN("DIS_BY_ADM");

        private String value = null;

        private TFAAuditStatus(String value) {
            this.value = value;
        }
        
        public String getValue(){
            return value;
        }        
    }

    /**
     * Errors are stored by code as well. INVALID_USER is stored as UNKOWN_USER, so search the
     * audit data by code, not by constant name.
     */
    public enum TFAAuditError {
        INVALID_CODE("INV_CODE"),
        INVALID_BACKUP_CODE("INV_BKP_CODE"),
        INVALID_CAPTCHA("INV_CAPTCHA"),
        INVALID_CODE_AND_CAPTCHA("INV_CODE_CAP"),
        MAX_COUNT_EXCEEDED("MX_COUNT_EXCEED"),
        MOB_VER_FAIL("MOB_VER_FAIL"),
        RESEND_FAILED("RESEND_FAIL"),
        INVALID_USER("UNKOWN_USER"),
        INVALID_MOBILE("INV_MOBILE"),
        SPAM_MOBILE("SPM_MOBILE"),
        INVALID_PASSWORD("INV_PASS"),
        MOB_NOT_EXIST("MOB_NOT_EXIST"),
        MOB_ALREADY_EXIST("MOB_ALR_EXIST"),
        MOB_EXIST_IN_ORG("MOB_EXIST_IN_ORG"),
        EXCEEDED_ADD_THRESHOLD("EXCEED_ADD_THRES"),
        EXCEEDED_ADD_COUNTRIES("EXCEED_ADD_CONT"),
        DISABLE_NOT_ALLOWED("DIS_NOT_ALWD"),
        MOB_NOT_VERIFIED("MOB_NOT_VER"),
        GAUTH_NOT_VERIFIED("GA_NOT_VER"),
        ACTIVATION_FAILED("ACTIVATE_FAILED"),
        GAUTH_VER_FAIL("GA_VER_FAIL"),
        EXOAUTH_VER_FAIL("EXOA_VER_FAIL"),
        EXOAUTH_NOT_VERIFIED("EXOA_NOT_VER"),
        YUBIKEY_VER_FAIL("YUBIKEY_VER_FAIL"),
        SECRET_GEN_FAILED("SECRET_GEN_FAIL");

        private String value = null;

        private TFAAuditError(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public TFAAuditUpdater(String zaid, String zuid, String audit_id, int operation, String serviceName, String status, String errors, String userAgent, String referer, long time) {
        this.zaid = zaid;
        this.zuid = zuid;
        this.audit_id = audit_id;
        this.operation = operation;
        this.serviceName = serviceName;
        this.status = status;
        this.errors = errors;
        this.userAgent = userAgent;
        this.referer = referer;
        this.auditedtime = time;
    }
    /**
     * Builds the task from the request and the user and hands it to the shared audit executor. The
     * zuid is turned into a string for the record's id field. getHeader returns null for a missing
     * User-Agent or Referer header, and runTask then skips that field. Any exception, including
     * one thrown while submitting, is logged and swallowed.
     */
    public static void enqueue(HttpServletRequest request, User user, String audit_id, int operation, String serviceName, String status, String error) {
        try {
            TFAAuditUpdater tfaAuditUpdater = new TFAAuditUpdater(user.getZaid(), user.getZUID() + "", audit_id, operation, serviceName, status, error, request.getHeader("User-Agent"), request.getHeader("Referer"), System.currentTimeMillis());
            TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(tfaAuditUpdater);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in TFAAudit ::", ex);
        }
    }

    @Override
    public void runTask() {
        try {
            // Does nothing unless the MySQL audit flag is on. Only ResourceException is caught
            // here, so any other exception propagates to the executor.
            if (AccountsConfiguration.ENABLE_TFA_AUDIT_TO_MYSQL.toBooleanValue()) {
                AuditResourceProto.TFAAuditTemplate.Builder auditBuilder = AuditResourceProto.TFAAuditTemplate.newBuilder().setTfaauditId(audit_id).setZaid(zaid).setZid(zuid);
                // Reads the existing record so the new codes can be appended to it. A null result
                // means this audit id has not been written yet.
                AuditResourceProto.TFAAuditTemplate tfaAudit = AuditResource.getTFAAuditTemplateURI(audit_id).GET();
                if (tfaAudit != null) {
                    // Appends only when both the stored and the new value are valid. For example,
                    // stored INIT plus new VER_PH gives INIT|VER_PH. Otherwise the new value is
                    // used as it is.
                    status = Util.isValid(status) && Util.isValid(tfaAudit.getStatus()) ? tfaAudit.getStatus() + "|" + status : status;
                    // Shortens the merged history by keeping its start, so the oldest codes
                    // survive and the newest are dropped first.
                    if (status != null && status.length() > 150) {
                        status = status.substring(0, 149);
                    }
                    // Same merge and shortening for error codes, but with a larger limit than
                    // status.
                    errors = Util.isValid(errors) && Util.isValid(tfaAudit.getErrors()) ? tfaAudit.getErrors() + "|" + errors : errors;
                    if (errors != null && errors.length() > 250) {
                        errors = errors.substring(0, 249);
                    }
                }
                if (Util.isValid(operation)) {
                    auditBuilder.setOperationId(operation);
                }
                // The service name is mapped to an app id and set on every write, even when other
                // fields are skipped.
                auditBuilder.setAppId(Util.getServiceId(serviceName));
                if (Util.isValid(status)) {
                    auditBuilder.setStatus(status);
                }
                if (Util.isValid(errors)) {
                    auditBuilder.setErrors(errors);
                }
                if (Util.isValid(userAgent)) {
                    // Header values are shortened the same way before they are stored.
                    if (userAgent.length() > 250) {
                        userAgent = userAgent.substring(0, 249);
                    }
                    auditBuilder.setUserAgent(userAgent);
                }
                if (Util.isValid(referer)) {
                    if (referer.length() > 250) {
                        referer = referer.substring(0, 249);
                    }
                    auditBuilder.setReferrer(referer);
                }
                // The first write for an audit id sets the start time. Later writes set the
                // altered time instead.
                if (tfaAudit == null) {
                    auditBuilder.setStartedTime(auditedtime);
                } else {
                    auditBuilder.setAlteredTime(auditedtime);
                }
                // Writes the built record to the same audit-id resource that was read above.
                AuditResource.getTFAAuditTemplateURI(audit_id).POSTONPUT(auditBuilder.build());
            }
        }
        catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Error in TFAAudit Resource :: {0}", e);
        }
    }
}
