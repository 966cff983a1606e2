/*
 * Checked exception that carries an OAuthErrorCode and exposes the security and IAM error strings
 * tied to that code. Each enum constant either uses its own name for both strings or is built with
 * an explicit security code and an IAMException error code. getMessage puts the code name in front
 * of any message supplied at construction.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMException;

public class OAuthException extends Exception {

    private static final long serialVersionUID = 8429767498002707502L;

    public static enum OAuthErrorCode {

        invalid_request, unauthorized_client, invalid_client("INVALID_OAUTHTOKEN", IAMException.IAMErrorCode.OA105.getErrorCode()), invalid_grant(
            "invalid_grant", IAMException.IAMErrorCode.U107.getErrorCode()), invalid_mobile, invalid_user, invalid_username, invalid_password, invalid_portal,
        access_denied, access_denied_admin, unsupported_response_type, invalid_captcha, inactive_client,

        invalid_scope("INVALID_OAUTHSCOPE", IAMException.IAMErrorCode.OA106.getErrorCode()), restricted_scope("INVALID_OAUTHSCOPE", IAMException.IAMErrorCode.OA106.getErrorCode()),
        inactive_user, disabled_account, unconfirmed_user, invalid_profile_type, invalid_account, ip_not_allowed, user_name_required, internal_error_occured, invalid_redirect_uri, invalid_client_secret,
        invalid_code("INVALID_OAUTHTOKEN", IAMException.IAMErrorCode.OA107.getErrorCode()), general_error, expired,
        already_verified,
        authorization_pending, slow_down, invalid_response_type, no_org, verification_failed, invalid_timestamp, invalid_operation_type,
        invalid_tfa, inactive_refreshtoken("INVALID_OAUTHTOKEN", IAMException.IAMErrorCode.OA107.getErrorCode()), refresh_token_limit_reached, access_token_limit_reached, invalid_group_operation_type,
        restricted_client,invalid_scoped_token,client_portal_blocked,duplicate_request,invalid_authtoken,unauthorized_device, other_dc,
        client_name_not_supported, limit_reached,nonconfigured_client,preflight_exception, @Deprecated invalid_mobile_code;

        private String description = null;
        private String secException = null;
        private String iamErrorCode = null;

        /**
         * Both strings default to the constant name, so invalid_request reports "invalid_request"
         * for each.
         */
        private OAuthErrorCode() {
            this.secException = this.name();
            this.iamErrorCode = this.name();
        }

        /**
         * For example, invalid_client reports "INVALID_OAUTHTOKEN" as its security code and
         * OA105's code as its IAM code.
         */
        private OAuthErrorCode(String scExcption, String iamError) {
            this.secException = scExcption;
            this.iamErrorCode = iamError;
        }

        /**
         * Returns the constant name.
         */
        public String getDescription() {
            return this.name();
        }

        public String getSecurityErrorCode() {
            return secException;

        }

        public String getIAMErrorCode() {
            return iamErrorCode;
        }
    }

    private OAuthErrorCode errorCode = null;

    /**
     * Leaves errorCode null, so getMessage then begins with "OAuthErrorCode.null".
     */
    public OAuthException() {}

    public OAuthException(OAuthErrorCode errCode, String msg) {
        super(msg);
        this.errorCode = errCode;
    }

    public OAuthException(OAuthErrorCode errCode) {
        this.errorCode = errCode;
    }

    public OAuthErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        // Example: invalid_grant with message "bad code" gives "OAuthErrorCode.invalid_grant: bad
        // code"; without a message, only "OAuthErrorCode.invalid_grant".
        String oauthMessage = "OAuthErrorCode." + errorCode;
        String message = super.getMessage();
        if (message != null) {
            oauthMessage = oauthMessage + ": " + message;
        }
        return oauthMessage;
    }

    /**
     * The message exactly as passed to the constructor, without the error-code prefix.
     */
    public String getSuperMessage() {
        return super.getMessage();
    }

    /**
     * Both getters delegate to the error code.
     */
    public String getSecurityErrorCode() {
        return getErrorCode().getSecurityErrorCode();
    }

    public String getIAMErrorCode() {
        return getErrorCode().getIAMErrorCode();
    }
}
