/*
 * Applies one preference change per request for the current user. The change is chosen by the
 * first field present, checked in this order: photo_Permission, dateformat, pass_expiry,
 * subscription. Each branch writes a proto to the user's accounts URI, sets a success code and
 * message on the representation, sets needed_cacheclear and returns the shared
 * WriteResourceObject. If no field matches, an invalid-preference error is thrown. The finally
 * block clears the current user's cache only when a branch set the flag, so rejected or failed
 * writes leave the cache as it was.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.ProtoConverterUtil;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserPreferencesResource extends ICRESTResourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(UserPreferencesResource.class.getName());
	
	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier, ResourceObject resourceObject) throws ICRESTException
	{
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		WriteResourceObject wro = new WriteResourceObject(uri);
		// Set only after a write has gone through, and read in the finally block to decide whether
		// to clear the user cache.
		boolean needed_cacheclear = false;
		User user = IAMUtil.getCurrentUser();
		try
		{
			UserPreference userPref = user.getUserPreference();
			if(resourceObject.get("photo_Permission") != null) 
			{
				// The value must be an Integer; any other type raises ClassCastException, which
				// the generic catch turns into a general error.
				int photoViewPermission = (Integer) resourceObject.get("photo_Permission");
				// Copies the current photo-exists value from the user's preferences, so the posted
				// photo record changes only its view permission.
				AccountsProto.Account.User.UserPhoto upBuilder = AccountsProto.Account.User.UserPhoto.newBuilder()
											   .setViewPermission(ProtoConverterUtil.convertViewPermission(photoViewPermission,true))
						                       .setIsPhotoExists(userPref.isUserPhotoExist())
						                       .build();
				Accounts.getUserPhotoURI(user.getZaid(), user.getZuid()).POSTONPUT(upBuilder);
			    uri.getRESTRepresentation()
				   .addCustomProperty("code", IAMStatusCode.StatusCode.PREFERENCE_PHOTO_UPDATE_SUCCESS.getCode())
				   .setMessage(IAMStatusCode.StatusCode.PREFERENCE_PHOTO_UPDATE_SUCCESS.getMessage())
				   .addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.USERPREFERENCE.PHOTO.SUCCESS.UPDATE"));
			    // Reached only after POSTONPUT returns; if the write throws, the flag stays false
			    // and the cache is not cleared.
			    needed_cacheclear = true;
			    return wro;
			}
			// A non-String value fails this cast, and the generic catch below reports it as a
			// general error.
			String dateformat = (String) resourceObject.get("dateformat");
			// The date, password-expiry and subscription branches share this builder, and each
			// sets only its own field before posting.
			AccountsProto.Account.User.Preference.Builder pbuilder = AccountsProto.Account.User.Preference.newBuilder();
			if(dateformat != null) 
			{
				try
				{
					// The SimpleDateFormat constructor throws IllegalArgumentException on a bad
					// pattern, so the specific date-format error can be sent back. For example,
					// "dd/MM/yyyy" passes, while "dd/qq" fails because 'q' is not a pattern
					// letter.
					new SimpleDateFormat(dateformat);//To check its valid dateformat
				}
				catch(IllegalArgumentException iae)
				{
					throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
					.setCustomErrorCode(IAMStatusCode.StatusCode.PREFERENCE_DATE_INCORRRECT_FORMAT.getCode())
					.setCustomErrorMessage(IAMStatusCode.StatusCode.PREFERENCE_DATE_INCORRRECT_FORMAT.getMessage())
					.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.SETTINGS.INCORRECT.DATEFORMAT"));
				}
				// Leading and trailing spaces are stripped before storing; the check above ran on
				// the untrimmed text.
				pbuilder.setDateFormat(dateformat.trim());
				Accounts.getPreferenceURI(user.getZaid(), user.getZuid()).POSTONPUT(pbuilder.build());
				uri.getRESTRepresentation()
				   .addCustomProperty("code", IAMStatusCode.StatusCode.PREFERENCE_DATE_UPDATE_SUCCESS.getCode())
				   .setMessage(IAMStatusCode.StatusCode.PREFERENCE_DATE_UPDATE_SUCCESS.getMessage())
				   .addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.USERPREFERENCE.DATE.SUCCESS.UPDATE"));
				needed_cacheclear = true;
				return wro;
			}
			else if(resourceObject.get("pass_expiry") != null)
			{
				// String.valueOf makes a Boolean true and the string "true" both become "true".
				// Boolean.parseBoolean below then yields false for anything else, such as "yes".
				String passexpiry = String.valueOf((Object) resourceObject.get("pass_expiry"));
				if(Util.isValid(passexpiry))
				{
					// An org policy must exist and enable password expiry reminders; otherwise the
					// user may not change this preference.
					if(IAMUtil.getCurrentOrgPolicy() == null || !IAMUtil.getCurrentOrgPolicy().isPasswordExpiryReminderNotificationEnabled())
					{
						throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
						.setCustomErrorCode(IAMStatusCode.StatusCode.PWD_EXPIRY_NOTIFY_PREFERENCE_BLOCKED.getCode())
						.setCustomErrorMessage(IAMStatusCode.StatusCode.PWD_EXPIRY_NOTIFY_PREFERENCE_BLOCKED.getMessage())
						.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
					}
					pbuilder.setPasswordExpiryNotification(Boolean.parseBoolean(passexpiry));
					Accounts.getPreferenceURI(user.getZaid(), user.getZuid()).POSTONPUT(pbuilder.build());
				}
				uri.getRESTRepresentation()
				.addCustomProperty("code", IAMStatusCode.StatusCode.PREFERENCE_PWD_EXPIRY_NOTIFY_UPDATE_SUCCESS.getCode())
				.setMessage(IAMStatusCode.StatusCode.PREFERENCE_PWD_EXPIRY_NOTIFY_UPDATE_SUCCESS.getMessage())
				.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.USERPREFERENCE.PWD.EXPIRY.NOTIFY.SUCCESS.UPDATE"));
				needed_cacheclear = true;
				return wro;
			} 
			// Uses has rather than a null check, so a key that is present is handled and its value
			// is interpreted by getBoolean.
			if(resourceObject.has("subscription"))
			{
				if(resourceObject.getBoolean("subscription")) 
				{
					pbuilder.setNewsLetterSubscription(1);
				}
				else 
				{
					pbuilder.setNewsLetterSubscription(0);
				}
				Accounts.getPreferenceURI(user.getZaid(), user.getZuid()).POSTONPUT(pbuilder.build());
				JSONObject newsletters = new JSONObject();
				// The user is reloaded after the write so the response reports the stored
				// subscription. The reloaded object is also the one whose cache the finally block
				// clears.
				user = Util.USERAPI.getUserFromZUID(user.getZuid());
				userPref = user.getUserPreference();
				// Reports 0 when the reloaded user has no preference object.
				newsletters.put("userSubscription", (userPref != null)? userPref.getNewsLetterSubscription() : 0);
				wro.setResourceObject(new DefaultResourceObject(newsletters));
				uri.getRESTRepresentation()
				.addCustomProperty("code", IAMStatusCode.StatusCode.PREFERENCE_NEWSLETTER_UPDATE_SUCCESS.getCode())
				.setMessage(IAMStatusCode.StatusCode.PREFERENCE_NEWSLETTER_UPDATE_SUCCESS.getMessage())
				.addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.USERPREFERENCE.NEWSLETTER.SUCCESS.UPDATE"));
				needed_cacheclear = true;
				return wro;
			}
			else
			{
				throw new ICRESTException(ICRESTErrorCode.INVALID_FIELD_VALUE)
				.setCustomErrorCode(IAMStatusCode.StatusCode.INVALID_PREFERENCE.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.INVALID_PREFERENCE.getMessage())
				.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
		}
		catch (ICRESTException e1)
		{
			// Rethrown as is so the validation errors above are not replaced by the generic
			// handler below.
			throw e1;
		}
		catch(IllegalArgumentException iae)
		{
			// Handles IllegalArgumentException thrown by other calls in the try; the pattern check
			// above has already turned its own into an ICRESTException.
			LOGGER.log(Level.WARNING, null, iae);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.USERPREFERENCE.ERROR.INVALID.DATEFORMAT"));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Error while updating preference for the ZUID {0}",user.getZuid());
			LOGGER.log(Level.WARNING, null, e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
		}
		finally
		{
			// Runs on both return and throw, but clears the cache only when a branch finished its
			// write.
			if(needed_cacheclear) {
				Util.clearCurrentUserCache(user);
			}
		}
	}

}
