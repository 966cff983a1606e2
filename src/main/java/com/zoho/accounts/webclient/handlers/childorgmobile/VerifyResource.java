/*
 * Creates a child organization whose first user is identified by an OTP-verified mobile number.
 * The create call decrypts the temporary token, loads its auth token, validates the OTP and
 * rejects numbers that already belong to a user. It also requires the named partner to be the
 * current user. It then posts a new enabled ORG account under that partner, optionally sets the
 * org policy for inheriting the partner's SAML configuration, and optionally issues a grant token
 * for the partner's configured OAuth client, returning each outcome as a custom property.
 */
package com.zoho.accounts.webclient.handlers.childorgmobile;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.OAuthParams;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CryptoUtil;
import com.zoho.accounts.internal.util.OTPUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.URI;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VerifyResource extends ICRESTResourceHandler {

	private static final java.util.logging.Logger LOGGER = Logger
			.getLogger(VerifyResource.class.getName());
	
	/**
	 * 5*60*1000 = 300000, passed as the expiry argument when the grant token is issued.
	 */
	private static final long PARTNERSAPI_GRANT_TOKEN_EXPIRY = 5*60*1000L;
	/**
	 * Account configuration key read on the partner account to find the OAuth client id used for
	 * the grant token.
	 */
	private static final String PARTNER_OAUTH_CLIENT = "childorg.create.clientId";
	/**
	 * Account configuration key on the partner account; a grant token is issued only when its
	 * value is exactly "true".
	 */
	private static final String GRANT_TOKEN_PROVISION = "enable.granttoken.provision";

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {

        try
        {
            String verificationCode =  (String)resourceObject.get("otp_code");
            String encTempToken =  (String)resourceObject.get("temp_token");
            String encryptedMobile = (String) resourceObject.get("encrypt_mobile");
            // The temp token arrives EAR-encrypted and must be decrypted before it can address the
            // auth token resource.
            String tempToken = CryptoUtil.EARDecrypt("accounts.ear.secret.label", encTempToken, true);
            AccountsProto.Account.User.AuthToken authToken = (AccountsProto.Account.User.AuthToken) RestProtoUtil.getAuthTokenURI(tempToken).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).GET();
        		if(authToken == null){
                 throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE,"temp_token");//No I18N
        		}
            // The OTP is checked against the auth token and the encrypted mobile; a null result
            // means the code did not match.
            JSONObject verifiedResult = OTPUtil.validateUnauthVerificationCode(authToken, verificationCode, encryptedMobile);
            if (verifiedResult == null) {
                throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE).setCustomErrorMessage("Verification failed");//No I18N
            }
            String mobileNo = verifiedResult.getString("mobile");//No I18N
            String countryCode = verifiedResult.getString("country_code");//No I18N
            // The ISD code of the country joined by "-" to the number forms the key used for the
            // duplicate check, the mobile screen name and the lookup of the created user.
            String fullMobile = SMSUtil.getISDCode(countryCode)+"-"+mobileNo;//No I18N
            // A mobile number already tied to a user cannot seed a new org.
            if(Util.USERAPI.getUser(fullMobile) != null) {
              throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.MOBILE_NUMBER_ALREADY_EXISTS.getMessage());
            }
            String partnerEmailOrZoid = (String)resourceObject.get("partnerEmailOrZoid");
            // parentSamlUsage is cast without a presence check, while granttoken below falls back
            // to false when absent.
            boolean parentSamlUsage = (boolean)resourceObject.get("parentSamlUsage");
			boolean grantToken = (resourceObject.has("granttoken") ? (boolean)resourceObject.get("granttoken") : false);
            Long partnerZoid = null;
            // A numeric value is taken as the partner ZOID directly, e.g. "12345" gives 12345;
            // anything else is looked up as a user and that user's ZOID is used.
            try {
            	partnerZoid = Long.parseLong(partnerEmailOrZoid);
            }
            catch(NumberFormatException e) {
            	User partnerUser = Util.USERAPI.getUser(partnerEmailOrZoid);
            	partnerZoid = partnerUser.getZOID();
            }
            // Only the partner itself may create its child orgs, so the resolved ZOID must equal
            // the current user's.
            if(partnerZoid != IAMUtil.getCurrentUser().getZOID()) {
            	throw new ICRESTException(ICRESTErrorCode.INVALID_ORG).addCustomAttribute("error", "Request User does not belong to Parent Org ID");//No I18N
            }
            AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setUserStatus(1).setUserRole(2);
            // The verified mobile becomes the user's verified, primary recovery number.
            userBuilder.addUserMobile(AccountsProto.Account.User.UserMobile.newBuilder().setCountryCode(countryCode).setMobile(mobileNo).setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()).setIsVerified(true).setIsPrimary(true));
            userBuilder.addMobileScreenName(AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(fullMobile).setUserMobileStatus(1));
            String tempPassword = MailUtil.Generator.Password.generate();
            // A generated password is stored flagged as one-time.
            userBuilder.setPassword(AccountsProto.Account.User.Password.newBuilder().setPassword(tempPassword).setIsOneTimePassword(true).build());
            String partnerZAID = String.valueOf(partnerZoid);
            // The partner ZOID, as a string, becomes the parent ZAID that links the new org to the
            // partner.
            AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder().setAccountType(AccountsConstants.AccountType.ORG.name()).setIsEnabled(true).setParentZaid(partnerZAID);
            ab.addUser(userBuilder);
            com.zoho.resource.URI ouri = Accounts.getAccountURI().POST(ab.build());
            WriteResourceObject wro = new WriteResourceObject(restURI);
            // The POSTed account URI's resource instance is read as the new org's ZOID.
            Long zoid = Long.valueOf(ouri.getResourceInstance());
            if (parentSamlUsage) {
                // A failed policy update does not fail the request; it is reported as "failure" in
                // parentSamlUsage.
                boolean isInherited = Util.ORGAPI.updateOrgPolicy(zoid, OrgPolicy.Policy.INHERIT_PARTNER_SAML_CONFIG.getName(), String.valueOf(true));
                wro.addCustomProperty("parentSamlUsage", isInherited ? "success" : "failure");
            } 
            wro.addCustomProperty("child_org_zoid", zoid);
            // The user is fetched by the same full mobile used for its screen name, for the grant
            // token below.
            User createdUser = Util.USERAPI.getUser(fullMobile);
            if(grantToken) {
                String enableGrant = "false";
                AccountsProto.Account.AccountConfiguration enableConf = Accounts.getAccountConfigurationURI(partnerZAID, GRANT_TOKEN_PROVISION).GET();
                if(enableConf != null) {
                    enableGrant = enableConf.getConfigValue();
                }
                // A missing configuration leaves enableGrant as "false", so no token is issued.
                if("true".equals(enableGrant)) {
                    AccountsProto.Account.AccountConfiguration conf = (AccountsProto.Account.AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(partnerZAID, PARTNER_OAUTH_CLIENT));
                    if(conf != null) {
                    	String clientId = conf.getConfigValue();
                    	if(Util.isValid(clientId)) {
                    		// The client's app group is derived from the client id before the
                    		// client itself is fetched.
                    		OAuthResourceProto.OAuthAppGroup.OAuthClient client = Util.oAuthInternalAPI.getOAuthClient(OAuth2Util.getOAuthGroupForClientID(clientId), clientId, false);
                    		if(client != null) {
                                List<OAuthResourceProto.OAuthAppGroup.OAuthClient.OAuthClientScopes> scopelist = client.getOAuthClientScopesList();
                                if (scopelist != null && !scopelist.isEmpty()) {
                                    // Default scopes come from the client's registered scopes; if
                                    // any step up to here yields null, empty or an invalid id, the
                                    // response simply has no grant_token.
                                    String[] scopes = OAuthParams.initDefaultOAuthScopes(scopelist);
                                    if(scopes!=null) {
                                    	String token = OAuth2Util.getGrantToken(createdUser, scopes, PARTNERSAPI_GRANT_TOKEN_EXPIRY, client, IAMUtil.getCurrentRequest(), null);
                                    	wro.addCustomProperty("grant_token", token);
                                    }
                                }
                    		}
                    	}
                    }
                }
            }
            return wro;
        }
        catch(IAMException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding child org user mobile",e);			
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorMessage(e.getErrorDescription()).setCustomErrorCode(e.getErrorCode());
        }
        catch (Exception e) {
            // Other exceptions are logged and converted by ICRESTException.getInstance.
            LOGGER.log(Level.SEVERE, "Exception while adding child org user mobile",e);
            throw ICRESTException.getInstance(e);
        }
     }
}
