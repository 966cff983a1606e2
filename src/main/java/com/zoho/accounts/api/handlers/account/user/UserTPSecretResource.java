/*
 * Manages the current user's third-party secret keys and the preference flag that gates syncing
 * them. createAll replaces the stored key set, deleteAll clears it, fetchAll lists it, and update
 * switches the OneAuth preference's tpSecretSync flag. createAll and deleteAll first read that
 * preference and refuse with NO_PERMISSION unless the flag is true, so update must have enabled it
 * beforehand. fetchAll does no such check. Every method builds its URIs from the current user's
 * zaid and zuid, sets a status code and message on the REST representation on success, and turns a
 * ResourceException into an ICRESTException.
 */
package com.zoho.accounts.api.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public  class UserTPSecretResource extends ICRESTResourceHandler{
	private static final Logger LOGGER = Logger.getLogger(UserTPSecretResource.class.getName());
	
	
	@SuppressWarnings("deprecation")
	public List<WriteResourceObject> createAll(ICRESTUri restURI, List<ResourceObject> roList) throws ICRESTException {
		try{
			User user = IAMUtil.getCurrentUser();
			// A missing preference (null) is treated the same as sync being off.
			AccountsProto.Account.User.OneAuthPreference oneAuthPreferenceIn = (AccountsProto.Account.User.OneAuthPreference)RestProtoUtil.GET(Accounts.getOneAuthPreferenceURI(user.getZaid(), user.getZuid()));
			if(oneAuthPreferenceIn == null || !oneAuthPreferenceIn.getTpSecretSync()) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.USER_TP_SECRETKEY_SYNC_NOT_ENABLED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_TP_SECRETKEY_SYNC_NOT_ENABLED.getMessage());
			}
			URI tpSecretUri = Accounts.getUserThirdPartySecretKeysURI(user.getZaid(), user.getZuid());
			
			// The whole stored collection is removed before anything is posted, so createAll
			// replaces the set rather than adding to it. An empty roList still clears the stored
			// keys, posts an empty array and returns an empty list.
			RestProtoUtil.DELETE(tpSecretUri);
			//without deleting more than one user tp secret keys, it fails if the user tries to add with existing name
			List<WriteResourceObject> woList = new ArrayList<WriteResourceObject>();
			List<AccountsProto.Account.User.UserThirdPartySecretKeys> keyList = new ArrayList<AccountsProto.Account.User.UserThirdPartySecretKeys>(roList.size());
			for(ResourceObject ro : roList) {
				String app_name = (String) ro.get("app_name");
				String secret = (String) ro.get("app_secret");
				String label = (String) ro.get("label");
				// The duration is read from the plural field "durations".
				int duration = ro.getInt("durations");
				
				keyList.add(AccountsProto.Account.User.UserThirdPartySecretKeys.newBuilder()
					.setAppName(app_name)
					.setAppSecret(secret)
					.setLabel(label)
					.setDurations(duration)
					.build());
				// One write object is added per input, each pointing at restURI, so the returned
				// list is as long as roList. For example, three inputs give three keys posted
				// together and three write objects.
				woList.add(new WriteResourceObject(restURI));
			}
			// All keys go out in a single POST of the whole array rather than one call per key.
			RestProtoUtil.POST(tpSecretUri, keyList.toArray(new AccountsProto.Account.User.UserThirdPartySecretKeys[keyList.size()]));
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.USER_TP_SECRETKEY_SYNCED.getCode()).setMessage(IAMStatusCode.StatusCode.USER_TP_SECRETKEY_SYNCED.getMessage());

			return woList;
		} catch(ResourceException re) {
			LOGGER.log(Level.SEVERE, "Exception when adding user third party secrets : ", re);
			// Only an IAMException carrying Z102 is reported as a duplicate key
			// (RESOURCE_ALREADY_EXISTS). Every other ResourceException becomes a general error.
			if(re instanceof IAMException && ((IAMException)re).getErrorCodeObj() == IAMException.IAMErrorCode.Z102) {
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_ALREADY_EXISTS).setCustomErrorCode(IAMStatusCode.StatusCode.DUPLICATE_USER_TP_SECRETKEY.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.DUPLICATE_USER_TP_SECRETKEY.getMessage());
			} else {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage());
			}
		}
	}
	
	
	@Override
	public WriteResourceObject update(ICRESTUri restUri, String primaryKey, ResourceObject ro) throws ICRESTException {
		try{
			User user = IAMUtil.getCurrentUser();
			// The requested state comes from the boolean field "sync_tpsecret". This method does
			// not check the current flag, so it is the only way to turn sync on.
			boolean sync_tpsecret = ro.getBoolean("sync_tpsecret");
			URI oneAuthPreferenceUri = Accounts.getOneAuthPreferenceURI(user.getZaid(), user.getZuid());
			// The written preference message sets only the tpSecretSync field.
			RestProtoUtil.POSTonPUT(oneAuthPreferenceUri, AccountsProto.Account.User.OneAuthPreference.newBuilder().setTpSecretSync(sync_tpsecret).build()); 
			// The success code follows the requested value, so enabling and disabling report
			// different codes.
			IAMStatusCode.StatusCode successStatusCode = sync_tpsecret ? IAMStatusCode.StatusCode.USER_TP_SECRETKEY_SYNC_ENABLED : IAMStatusCode.StatusCode.USER_TP_SECRETKEY_SYNC_DISABLED;
			WriteResourceObject wo = new WriteResourceObject(restUri);
			restUri.getRESTRepresentation().addCustomProperty("code", successStatusCode.getCode()).setMessage(successStatusCode.getMessage());
			return wo;
		} catch (ResourceException re) {
			LOGGER.log(Level.WARNING, "Error occured while updating user tp secret sync", re);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage());
		}
	}
	
	/**
	 * Unlike createAll and deleteAll, listing does not require sync to be enabled.
	 */
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
		ArrayList<ResourceObject> roList = new ArrayList<ResourceObject>();
		try {
			User user = IAMUtil.getCurrentUser();
			Accounts.UserThirdPartySecretKeysURI thirdPartyKeysUri = Accounts.getUserThirdPartySecretKeysURI(user.getZaid(), user.getZuid());
			AccountsProto.Account.User.UserThirdPartySecretKeys[] keys=thirdPartyKeysUri.GETS();
			// A null result is reported as RESOURCE_NOT_FOUND with a localized message. An empty
			// array instead falls through and returns an empty list.
			if(keys==null)
			{
				throw new ICRESTException(ICRESTErrorCode.RESOURCE_NOT_FOUND).setCustomErrorCode(IAMStatusCode.StatusCode.DATA_NOT_EXISTS.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.DATA_NOT_EXISTS.getMessage()).addCustomData("localized_message", I18NUtil.getMessage("IAM.MZA.TPSECRET.ERROR.NOT.EXISTS"));
			}
			for(AccountsProto.Account.User.UserThirdPartySecretKeys key : keys) {
				// Each stored key is converted to a resource object and cut down to the fields,
				// includes and identifier the request asked for.
				roList.add(DefaultResourceObject.getInstatnceFromMessage(key).filterResource(restURI.getFields(), restURI.getIncludes(), restURI.getRMD().getIdentifier()));
			}
			return roList;
			
		}catch(ResourceException re){
			LOGGER.log(Level.WARNING, "Error occured while getting user tp secret keys", re);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage());
		}
	}
	
	/**
	 * Uses the same sync-enabled check as createAll, then deletes the whole collection. It returns
	 * true only when no exception was thrown.
	 */
	public boolean deleteAll(ICRESTUri restUri) throws ICRESTException {
		try {
			User user = IAMUtil.getCurrentUser();
			AccountsProto.Account.User.OneAuthPreference oneAuthPreference = (AccountsProto.Account.User.OneAuthPreference)RestProtoUtil.GET(Accounts.getOneAuthPreferenceURI(user.getZaid(), user.getZuid()));
			if(oneAuthPreference == null || !oneAuthPreference.getTpSecretSync()) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.USER_TP_SECRETKEY_SYNC_NOT_ENABLED.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_TP_SECRETKEY_SYNC_NOT_ENABLED.getMessage());
			}
			URI thirdPartyKeysUri = Accounts.getUserThirdPartySecretKeysURI(user.getZaid(), user.getZuid());
			RestProtoUtil.DELETE(thirdPartyKeysUri);
			restUri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.USER_TP_SECRETKEY_DELETED.getCode()).setMessage(IAMStatusCode.StatusCode.USER_TP_SECRETKEY_DELETED.getMessage()).addCustomProperty("localized_message", I18NUtil.getMessage("IAM.MZA.TPSECRET.SUCCESS.DELETE"));
			return true;
		} catch(ResourceException re){
			LOGGER.log(Level.WARNING, "Error occured while deleting user tp secret keys", re);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage());
		}
	}

}
