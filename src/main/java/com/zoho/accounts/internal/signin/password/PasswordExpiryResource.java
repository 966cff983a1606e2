/*
 * Replaces an expired password through a REST create call, for a user already set on the current
 * thread. The caller must also hold a thread-local "token" of type passexp. The new password from
 * "newpwd" is stored with the one-time and expired flags cleared, and then that token is deleted.
 * After that, best-effort cleanup resets the identity provider and clears sessions, app tokens and
 * API tickets according to three boolean request flags. Failures during cleanup are only logged.
 * Other errors become REST errors that carry a localized message.
 */
package com.zoho.accounts.internal.signin.password;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PasswordExpiryResource extends ICRESTResourceHandler{
    
	private static final Logger LOGGER = Logger.getLogger(PasswordExpiryResource.class.getName());

	@Override
  public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
    User user = (User) ThreadLocalObjects.getThreadLocal("user");
    HttpServletRequest req = IAMUtil.getCurrentRequest();
    // Each flag turns on one cleanup step that runs after the password is stored. The steps are:
    // close web sessions, pass app sessions on to OAuth2Util, and remove API tokens. The API-token
    // flag also triggers ISC ticket deletion.
    boolean removeWebSessions = resourceObject.getBoolean("clear_web_sessions");
    boolean deleteAllAppsSessions = resourceObject.getBoolean("clear_app_sessions");
    boolean removeApiTokens = resourceObject.getBoolean("clear_api_tokens");
    if (user != null) {
      AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) ThreadLocalObjects.getThreadLocal("token");
      try {
        // A missing token, or a token of any type other than passexp, is refused. This exception
        // is thrown inside the try, so the first catch below passes it on unchanged rather than
        // turning it into GENERAL_ERROR.
        if (at == null || !AccountsConstants.TokenType.passexp.name().equals(at.getTokenType())) {
        	throw new ICRESTException(ICRESTErrorCode.INVALID_AUTHTOKEN)
            .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getCode())
            .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_AUTH_TOKEN.getMessage())
            .addCustomData("localized_message",
                    Util.getI18NMsg(req, "IAM.SIGNIN.ERROR.INVALID.TEMP.TOKEN"));
        }
        String newPassword = String.valueOf(resourceObject.get("newpwd"));
        Accounts.PasswordURI passuri = Accounts.getPasswordURI(user.getZaid(),user.getZuid());
        // Both flags are cleared, so the stored password counts as neither one-time nor expired.
        AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder()
          .setPassword(newPassword)
          .setIsOneTimePassword(false)
          .setIsPasswordExpired(false)
          .build();
        // The password is written before the temp token is deleted. If the PUT throws, the passexp
        // token is kept and the request goes to the catch blocks below.
        RestProtoUtil.PUT(passuri, p);
        CSPersistenceAPIImpl.deleteTempToken(at.getToken());
        // Cleanup is best effort: any exception here is logged, and the response still reports
        // success because the password is already stored. A failure part-way through skips the
        // remaining steps in this block.
        try{
          // A user whose identity provider is not ZOHO is switched to ZOHO.
          if(user.getIDP()!= AccountsConstants.IdentityProvider.ZOHO.dbValue()) {
          	Util.USERAPI.changeIdentityProvider(user.getZUID(), AccountsConstants.IdentityProvider.ZOHO.dbValue());
          }
          if(removeWebSessions) {
          	Util.USERAPI.closeAllSessions(IAMUtil.getLong(user.getZuid()));
          }
          // Runs on every reset; the two flags are passed through to decide which client tokens
          // are removed.
          OAuth2Util.deleteClientTokens(user, deleteAllAppsSessions, removeApiTokens);
          if(removeApiTokens) {
            Util.AUTHAPI.deleteAllISCTicket(IAMUtil.getLong(user.getZuid()), false);
          }
        }catch(Exception e){
          LOGGER.log(Level.WARNING,"Exception occurred while close old sessions ",e);
        }
        JSONObject resJson = new JSONObject();
        resJson.put("status", "success");
        return new WriteResourceObject(restURI).setResourceObject(new DefaultResourceObject(resJson));
      }catch(ICRESTException e) {
        throw e;
      }catch(Exception e) {
        // Only an IAMException that maps to a password-policy message becomes INVALID_PASSWORD
        // with that message. A null message falls through to the logged general error below.
        if(e instanceof IAMException) {
          IAMException ie = (IAMException) e;
          String i18nMsg = Util.getPasswordPolicyErrorMessage(ie.getErrorCodeObj());
          if(i18nMsg != null) {
            throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
            .setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_PASSWORD.getCode())
            .setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_PASSWORD.getMessage())
            .addCustomData("localized_message",i18nMsg);
          }
        }
        LOGGER.log(Level.WARNING,"Exception while resetting expired password",e);
        throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
        .setCustomErrorCode(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getCode())
        .setCustomErrorMessage(IAMStatusCode.StatusCode.ERROR_IN_PROCESS.getMessage())
        .addCustomData("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.ERROR.GENERAL"));
      }
    }
    // Reached only when no user is set on the thread.
    throw new ICRESTException(ICRESTErrorCode.INVALID_USER)
    .setCustomErrorCode(IAMException.IAMErrorCode.U101.getErrorCode())
    .setCustomErrorMessage(IAMException.IAMErrorCode.U101.getDescription())
    .addCustomData("localized_message", Util.getI18NMsg(req, "IAM.SIGNIN.ERROR.USERNAME.NOT.EXIST"));
  }
}
