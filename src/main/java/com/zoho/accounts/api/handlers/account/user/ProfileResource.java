/*
 * Reads and edits the signed-in user's profile through a REST handler. fetchAll copies six profile
 * fields of the current user into one JSON resource. update takes short keys from the request body
 * and compares each with the stored user value. It writes only the changed ones, in one PUT to the
 * user's account URI, and then clears the current user cache so later reads see the new values.
 * Any failure in update is logged and turned into an ICRESTException by a shared helper.
 */
package com.zoho.accounts.api.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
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
import com.zoho.iam2.rest.ProtoConverterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProfileResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(ProfileResource.class.getName());

	/**
	 * Returns a one-element list built from the current user. Its JSON keys are long names such as
	 * firstName and timeZone, while update reads short keys such as fN and t.
	 */
	public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
		User user = IAMUtil.getCurrentUser();
		ArrayList<ResourceObject> arrayList = new ArrayList<ResourceObject>();
		JSONObject muserDetails = new JSONObject();
		muserDetails.put("firstName", user.getFirstName());
		muserDetails.put("displayName", user.getDisplayName());
		muserDetails.put("gender", user.getGender());
		muserDetails.put("country", user.getCountry());
		muserDetails.put("language", user.getLanguage());
		muserDetails.put("timeZone", user.getTimezone());
		arrayList.add(new DefaultResourceObject(muserDetails));
		return arrayList;
	}
	@Override
	public WriteResourceObject update(ICRESTUri uri, String zuid, ResourceObject resourceObject) throws ICRESTException {
		IAMUtil.getCurrentRequest();
		User user = IAMUtil.getCurrentUser();
		try{
			boolean hasChanges = false;
	    	String fullName = (String) resourceObject.get("fN");
	    	String displayName = (String) resourceObject.get("nN");
	    	// -1 stands for "not supplied", so a body without g skips the gender step. The cast
	    	// unboxes the value, so g must hold an Integer.
	    	int gender = resourceObject.has("g") ? (int) resourceObject.get("g") : -1;
	    	String country = (String) resourceObject.get("c");
	    	String language = (String) resourceObject.get("l");
	    	String timezone = (String) resourceObject.get("t");
			// One builder gathers every change so that all of them go out together in the single
			// PUT below.
			AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder();
	    	// Only fields that are present and differ from the stored value go into the builder;
	    	// the country, language and time zone are compared ignoring case.
	    	if(fullName != null && !fullName.equals(user.getFirstName())){
	    		// The name change is checked against the org policy CHANGE_FULL_NAME. This throw
	    		// is caught by the catch below, which logs it and passes it to the shared
	    		// converter.
	    		if(!IAMUtil.isCurrentUserAllowed(OrgPolicy.Policy.CHANGE_FULL_NAME.getName())){
	    			throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_TO_CHANGE_NAME.getCode()).setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_ALLOWED_TO_CHANGE_NAME.getMessage()).addCustomData("localized_message",I18NUtil.getMessage("IAM.ONEAUTH.ERROR.ACCESS.PERMISSION"));
	    		}
	    		// The whole name goes into the first name and the last name is set to empty. For
	    		// example, fN "Ana Ruiz" is stored as first name "Ana Ruiz" and last name "".
	    		userBuilder.setFirstName(fullName);
	    		userBuilder.setLastName("");
	    		hasChanges = true;
	    	}
	    	if(displayName != null && !displayName.equals(user.getDisplayName())){
	    		userBuilder.setDisplayName(displayName);
	    		hasChanges = true;
	    	}
	    	// Gender is compared as an int with the stored value. It is converted to the proto
	    	// enum by ProtoConverterUtil only when it differs.
	    	if(gender != -1 && user.getGender() != gender){
	    		userBuilder.setGender(ProtoConverterUtil.getUserGender(gender));
	    		hasChanges = true;
	    	}
	    	if(country != null && !country.equalsIgnoreCase(user.getCountry())){
	    		userBuilder.setCountryCode(country);
	    		hasChanges = true;
	    	}
	    	if(language != null &&  !language.equalsIgnoreCase(user.getLanguage())){
	    		userBuilder.setLanguageCode(language);
	    		hasChanges = true;
	    	}
	    	if(timezone != null && !timezone.equalsIgnoreCase(user.getTimezone())){
	    		userBuilder.setTimezone(timezone);
	    		hasChanges = true;
	    	}
	    	// When nothing differs, no write happens and the cache is kept, but the success code
	    	// below is still set on the response.
	    	if(hasChanges){
	    		Accounts.getUserURI(user.getZaid(),user.getZuid()).PUT(userBuilder.build());
	    		// Clearing the cache after the PUT keeps later getCurrentUser calls from returning
	    		// the old profile.
	    		Util.clearCurrentUserCache(user);
	    	}
			uri.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.USER_PROFILE_UPDATE_SUCCESS.getCode()).setMessage(IAMStatusCode.StatusCode.USER_PROFILE_UPDATE_SUCCESS.getMessage()).addCustomProperty("localized_message",I18NUtil.getMessage("IAM.ONEAUTH.SUCCESS.PROFILE.UPDATE"));
			return new WriteResourceObject(uri);
	    }
	    catch (Exception e) {
	       // Every failure ends here, including the permission error thrown above, and is logged
	       // before conversion.
	       LOGGER.log(Level.WARNING, "Error while updating the profile of the user ", e);
		   throw com.zoho.accounts.internal.util.Util.getICRESTException(e);
	    }

	}

}
