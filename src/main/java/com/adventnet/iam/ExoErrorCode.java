/*
 * Maps error code strings to readable descriptions. The table is built once, on the first lookup,
 * inside a synchronized initializer, and is only read after that. A code with no entry gets a
 * generic message with the code appended instead of null.
 */
package com.adventnet.iam;

import java.util.HashMap;

public class ExoErrorCode {

    /**
     * Null until the first getErrorDescription call; initExoErrorCodes is the only method that
     * writes to it, and after it runs the map is only read.
     */
    private static HashMap<String, String> errorDescriptionHash = null;

    /**
     * Synchronized and re-checking for null, so when several threads make their first lookup at
     * once, only the first one to take the class lock builds the table and the others find it
     * already set.
     */
    private static synchronized void initExoErrorCodes() {
        if (errorDescriptionHash == null) {
            // The map is fully filled before the method returns and releases the lock. Keys are
            // matched exactly and case-sensitively, so "INPUT_INVALID" or "input_invalid " finds
            // nothing and falls through to the generic message.
            errorDescriptionHash = new HashMap<String, String>();
            errorDescriptionHash.put("input_invalid",      "Input fields in the request failed validation.");
            errorDescriptionHash.put("already_in_progress", "A process is already in progress on the resource.");
            errorDescriptionHash.put("internal_system_error", "Service hit an internal exception. The error might be temporary.");
            errorDescriptionHash.put("not_in_progress", "The requested action cannot be performed on the process because the process is not in progress.");
            errorDescriptionHash.put("invalid_user_status", "The requested action cannot be performed on the user account because of its status.");
            errorDescriptionHash.put("proof_type_required", "The request did not specify a proof type, and the client is allowed more than one proof type.");
            errorDescriptionHash.put("no_defined_otp_type", "Incorrect Service configuration. No Credential types are defined for the client.");
            errorDescriptionHash.put("otp_type_required", "The request did not specify an Credential type, and the client is allowed more than one Credential type.");
            errorDescriptionHash.put("proof_fail_bean_exceeded", "The user account has reached the limit for unsuccessful resource-intensive proofing attempts.");
            errorDescriptionHash.put("proof_fail_any_exceeded", "The user account has reached the limit for unsuccessful proofing attempts.");
            errorDescriptionHash.put("user_acct_locked", "The user account is temporarily locked.");
            errorDescriptionHash.put("unknown_user", "The requested user account resource does not exist,possibly past its retention time.");
            errorDescriptionHash.put("invalid_user_proof_status", "The requested action is not allowed on the user-account because of the status cannot be performed on the user because the user has not been successfully proofed.");
            errorDescriptionHash.put("unknown_client", "Incorrect Service configuration.");
            errorDescriptionHash.put("otp_type_no_authn", "The Credential type of this user account does not support authentication.");
            errorDescriptionHash.put("invalid_cred_status", "The credential device status is not valid for the requested operation");
            errorDescriptionHash.put("otp_fail_max_hit", "The number of incorrect OTP inputs exceeded the limit");
            errorDescriptionHash.put("otp_fail", "The OTP value failed validation");
            errorDescriptionHash.put("unknown_xn", "The referenced transaction does not exist or has been deleted. This applies to the Pushed-approval Authentication and the Pushed-approval Signature transactions.");
            // The keys starting with reason_ describe why a process was cancelled, ended or
            // failed, such as a cancel by the client, the user or a timer, or a failed proofing
            // check.
            errorDescriptionHash.put("reason_client_cancel", "The client cancelled the process from the Webservice");
            errorDescriptionHash.put("reason_proofer_cancel", "An Exostar Administrator or Proofer user cancelled the process from the UI.");
            errorDescriptionHash.put("reason_user_cancel", "The user cancelled the process from the UI");
            errorDescriptionHash.put("reason_idle_expiry", "The process was terminated because of inactivity. This occurs when the user’s browser session is terminated");
            errorDescriptionHash.put("reason_user_dead", "The user account was deactivated while the process was in progress.");
            errorDescriptionHash.put("reason_unsupported_ctry", "The user is in a country that is not supported for this type of proofing process");
            errorDescriptionHash.put("reason_cannot_pin", "The records of the user’s identity cannot be located with sufficient certainty in the public records.");
            errorDescriptionHash.put("reason_cannot_proof", "The online proofing service does not have sufficient knowledge to verify the user’s identity.");
            errorDescriptionHash.put("reason_pin_fail", "The online proofing service scored the user’s identity match against public records and decided to fail the user.");
            errorDescriptionHash.put("reason_kba_fail", "The online proofing service scored the user’s answers to KBA questions and decided to fail the user.");
            errorDescriptionHash.put("reason_pin_no_kba", "The online proofing service could not complete the proofing because it could not generate the required number of KBA questions.");
            errorDescriptionHash.put("reason_snail_refuse", "The service offered the user the option to receive an OTP by postal delivery. The user refused this option.");
            errorDescriptionHash.put("reason_proof_reject", "The online proofing service scored the user’s identity match and KBA answers and decided to fail the user.");
            errorDescriptionHash.put("reason_snail_otp_fail_max_hit", "The number of incorrect OTP inputs exceeded the limit for the OTP sent to the user by Postal delivery.");
            errorDescriptionHash.put("reason_pb_otp_fail_max__hit", "The number of incorrect OTP inputs exceeded the limit for the OTP given to the user by the video-based proofer.");
            errorDescriptionHash.put("reason_pbproofer_reject", "In the video-based proofing process, the proofer decided to fail the user.");
            errorDescriptionHash.put("reason_no_consent", "The user did not consent to the proofing process.");
            // system_error and internal_system_error are separate keys with different texts; a
            // lookup of one never returns the other's description.
            errorDescriptionHash.put("system_error", "The service encountered an internal error.");
            errorDescriptionHash.put("reason_sub_activation_fail", "The service failed to activate the Subscription, because of improper information in the SubActivationInfo entity passed by the client. The specific error code is passed in the failReasonDetail field");
            errorDescriptionHash.put("reason_timer_cancel", "The process was terminated because of inactivity. Applicable to uspv_t1 proofing type");
            errorDescriptionHash.put("reason_user_deny", "The pushed-approval request failed because the user denied the request");
            // The keys starting with sub_ describe problems with an activation code or the
            // subscription it refers to.
            errorDescriptionHash.put("sub_type_disallowed", "The activation code refers to a subscription type that is not allowed for this Client");
            errorDescriptionHash.put("sub_code_expired", "The activation code refers to a subscription that has expired");
            errorDescriptionHash.put("sub_code_depleted", "All subscriptions referred by this activation code have been consumed by other users");
            errorDescriptionHash.put("sub_code_not_valid_for_product", "The activation code refers to a subscription that is not valid for the requested SOTP service");
            // This key and sub_code_not_valid_for_product share the same description, so the
            // returned text alone cannot tell which of the two codes was passed.
            errorDescriptionHash.put("sub_code_not_valid_for_type", "The activation code refers to a subscription that is not valid for the requested SOTP service");
            errorDescriptionHash.put("sub_code_malformed", "The activation code is mal-formed");
            errorDescriptionHash.put("sub_code_inadequate_creds", "The activation code refers to a subscription that does not include all the credential types needed to satisfy the Credential Requirements,");
            errorDescriptionHash.put("sub_code_no_creds", "The activation code refers to a subscription that includes no credentials");
            // "unknown" is an ordinary entry: looking it up returns this catch-all text, which
            // differs from the generic message returned for a code that has no entry at all.
            errorDescriptionHash.put("unknown", "Catch-all code for any other errors.");
        }
    }

    public static String getErrorDescription(String errorCode) {
        // This check runs without the lock, so once the table exists, lookups skip the
        // synchronized initializer altogether; the first caller or callers take the lock and build
        // it.
        if (errorDescriptionHash == null) {
            initExoErrorCodes();
        }
        // HashMap accepts a null key in get, so a null errorCode does not throw; it finds nothing,
        // and the fallback message ends in "null".
        String temp = errorDescriptionHash.get(errorCode);
        if (temp != null) {
            return temp;
        }
        // The code is appended with no separator, so "abc" returns "No description Available for
        // the specific errorCodeabc".
        return  "No description Available for the specific errorCode"+errorCode;

    }
}
