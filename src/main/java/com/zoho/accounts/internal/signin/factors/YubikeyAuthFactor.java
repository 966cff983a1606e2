/*
 * Runs a hardware security key challenge-response as a second sign-in factor.
 * generateForSecondaryAuthentication must run first. It creates a random challenge and returns it
 * in a U2F_V2 request together with the key handle and the server URL as the app id. It also saves
 * the challenge in the auth token's details under "yubikey_signin". verifySecondaryAuthentication
 * then checks the client's signed response against the registration data, the user and the same
 * auth token, returning null on success.
 */
package com.zoho.accounts.internal.signin.factors;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.YubikeyUtil;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class YubikeyAuthFactor extends AuthFactor {
    private static final Logger LOGGER = Logger.getLogger(YubikeyAuthFactor.class.getName());

	/**
	 * Registration data for the user's key; it supplies the key handle sent to the client and is
	 * passed to response validation.
	 */
	private AccountsProto.Account.User.YubikeyRegistrationData yrd = null;

    public YubikeyAuthFactor(AccountsProto.Account.User.YubikeyRegistrationData yrd, User user, HttpServletRequest request) {
        this(null, yrd, user, request);
    }

    public YubikeyAuthFactor(ResourceObject resourceObject, AccountsProto.Account.User.YubikeyRegistrationData yrd, User user, HttpServletRequest request) {
        super(resourceObject, user, request);
        this.yrd = yrd;
    }

    @Override
    public JSONObject generateForSecondaryAuthentication(AccountsProto.Account.User.AuthToken authToken) throws IAMException {
        String challenge = YubikeyUtil.generateRandomChallenge();
        JSONObject response = new JSONObject();
        response.put("version", "U2F_V2");
        response.put("challenge", challenge);
        // The app id is the server URL for this request, and verification derives it from the
        // request the same way.
        response.put("appid", Util.getServerUrl(getRequest()));
        response.put("keyhandle", yrd.getKeyhandle());

        JSONObject json = null;
        // Existing token details are parsed and kept, so only the yubikey_signin entry is
        // replaced; blank or absent details start from an empty object.
        if (authToken.hasAuthTokenDetails() && IAMUtil.isValid(authToken.getAuthTokenDetails().getDetails())) {
            json = new JSONObject(authToken.getAuthTokenDetails().getDetails());
        } else {
            json = new JSONObject();
        }
        json.put("yubikey_signin", new JSONObject().put("challenge", challenge));
        // Writes the updated details back to the auth token before the challenge goes out to the
        // client.
        RestProtoUtil.POSTonPUT(Accounts.getAuthTokenDetailsURI(authToken.getParent().getZaid(), authToken.getParent().getZuid(), authToken.getToken()), AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(json.toString()).build());

        return response;
    }

    @Override
    public IAMStatusCode.StatusCode verifySecondaryAuthentication(AccountsProto.Account.User.AuthToken at) throws IAMException {
		try {
			// String.valueOf turns a missing field into the string "null", and a missing resource
			// object throws; both cases end in the failure status.
			if (YubikeyUtil.validateResponse(Util.getServerUrl(getRequest()), String.valueOf((Object) getResourceObject().get("keyHandle")), String.valueOf((Object) getResourceObject().get("clientData")), String.valueOf((Object) getResourceObject().get("signatureData")), yrd, getUser(), at)) {
				return null;
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so every failure, thrown or not, maps to the
			// same validation-failed status.
			LOGGER.log(Level.WARNING, "Exception while verifying yubikey", e);
		}
        return IAMStatusCode.StatusCode.YUBIKEY_REQUEST_RESPONSE_VALIDATION_FAILED;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject().put("yub-name", yrd.getYubikeyId());
    }

	@Override
	public AccountsConstants.MFAPreference getMFASigninMode() {
		return AccountsConstants.MFAPreference.HARDWARE_KEY;
	}
}
