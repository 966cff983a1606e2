/*
 * Serves REST endpoints under "announcement" that let the current user add, replace, verify and
 * re-send codes for recovery email addresses and mobile numbers, and change their password. Each
 * method reads the user from IAMUtil.getCurrentUser, calls persistence helpers, and turns the
 * outcome into a string built by RESTActionsUtil as a success, error or exception response with a
 * localized message. The add, update and resend flows share a pending verification-code id (vcid).
 * It is kept either in the thread-local temporary auth token's details under the key "vcid", or in
 * the user's token pair details keyed by the email or mobile itself. Add or update stores a value
 * and sends a code, verify confirms it, and resend re-sends or reissues the code and records its
 * id.
 */
package com.zoho.accounts.actions.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.PhoneServlet;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.AccountsProto.Account.User.UserVerificationCode;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.internal.util.AccountsInternalConst.UserMobileMode;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMS.SMSType;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resource class whose methods all return a response string rather than throwing, except where
 * JSON or resource exceptions escape outside their try blocks.
 */
@Path("announcement")
public class AnnouncementActions {
	
	/**
	 * The logger is named after PhoneServlet, so records from these endpoints appear under that
	 * logger's name.
	 */
	private static final Logger LOGGER = Logger.getLogger(PhoneServlet.class.getName());
	
	/**
	 * The input decides the branch: the phone check runs before the email check. Input that is
	 * neither, or a store call that returns false, falls through to the general error at the end.
	 */
	@Path("recovery")
	@POST
	public String addRecovery(@FormParam("email_or_mobile") String emailOrMobile,@FormParam("country_code") String countryCode,@Context HttpServletRequest request)throws JSONException,ResourceException
	{
		User user = IAMUtil.getCurrentUser();
		try
		{
			if(Util.isValidPhone(emailOrMobile))
			{
				// Format alone is not enough; the number must also be valid for the given country
				// code before anything is stored.
				if(!com.zoho.accounts.internal.util.Util.isValidPhoneNumber(emailOrMobile, countryCode))
				{
					return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.ERROR.INVALID.MOBILE.NUMBER"));
				}
				String phone = Util.getPhoneNumberWithDailingCode(emailOrMobile, countryCode);
				// Runs on the full number with dialing code, user ids, use case and client IP
				// before storing. Anything it throws lands in the catch block, so no record is
				// written.
				SMSQueue.checkSpamStatus(phone,String.valueOf(user.getZUID()),user.getZaid(),MobileSMSUseCase.recovery, countryCode, request.getRemoteAddr());
				// Stores the number in recovery mode and sends a verification SMS. The trailing
				// false is the same primary flag that updateRecovery passes, so a number added
				// here is never primary.
				if (CSPersistenceAPIImpl.updateUserVerification(request, user, emailOrMobile, SMSType.verification_sms.getIntegerValue(),UserMobileMode.RECOVERY_NUMBER.getValue(), MobileSMSUseCase.recovery, countryCode,false))
				{	
					return RESTActionsUtil.sendSuccessResponse(Util.getI18NMsg(request,"IAM.TFA.MOBILE.ADDED"));
				}
			}
			else if(IAMUtil.isValidEmailId(emailOrMobile))
			{
				if (CSPersistenceAPIImpl.updateUserVerification(request,user,emailOrMobile, false))
				{
					return RESTActionsUtil.sendSuccessResponse(Util.getI18NMsg(request,"IAM.TFA.EMAIL.ADDED"));
				}
			}
		}
		catch(Exception e1)
		{
			LOGGER.log(Level.SEVERE, e1.getMessage() ,e1);
			// Known IAMException codes map to specific messages; unmatched codes and non-IAM
			// exceptions fall through to the generic user-action message.
			if(e1 instanceof IAMException)
			{
				IAMException e = (IAMException)e1;
				// Z102 belongs to a different enum type, so it is matched by comparing error code
				// strings rather than by identity.
				if(e.getErrorCodeObj()==IAMErrorCode.U106 || e.getErrorCodeObj()==IAMErrorCode.Z112 || e.getErrorCodeObj().getErrorCode().equals(ResourceErrorCode.Z102.getErrorCode()))
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.EMAIL.EXISTS"));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.U129)
				{
					// The configured limit is cast to String and inserted into the message as its
					// parameter.
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.MOBILE.MAX.LINK.EXCEEDED",(String)AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue()));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.U118)
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.PHONE.MOBILE.ALREADY.EXIST"));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.U130)
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.USER.EMAIL.RESTRICTED"));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.U118)
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.PHONENUMBER.MOBILE.ALREADY.EXISTS"));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.TFA106)
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.MOBILE.ALREADY.EXIST.RECOVERY"));
				}
				else if((e.getErrorCodeObj()==IAMErrorCode.AS106)||(e.getErrorCodeObj()==IAMErrorCode.AS107)||(e.getErrorCodeObj()==IAMErrorCode.AS108)||(e.getErrorCodeObj()==IAMErrorCode.AS109)||(e.getErrorCodeObj()==IAMErrorCode.AS110)||(e.getErrorCodeObj()==IAMErrorCode.AS111)||(e.getErrorCodeObj()==IAMErrorCode.ZCC100)||(e.getErrorCodeObj()==IAMErrorCode.U116)||(e.getErrorCodeObj()==IAMErrorCode.U132)||(e.getErrorCodeObj()==IAMErrorCode.AS101))
				{
					// For these codes the exception's own error message is passed through SMSUtil
					// to get the user-facing text.
					return RESTActionsUtil.sendExceptionResponse(SMSUtil.getErrorMessage(request,e.getErrorMessage()));
				}
			}
			return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.USER.ACTION"));
		}
		return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
	}
	
	/**
	 * Replaces an existing recovery email or mobile, given in the path, with a new value. It
	 * re-sends the pending code when the value is unchanged and a vcid exists. The new value is
	 * stored first; the old records are deleted only if that succeeds.
	 */
	@Path("recovery/{email_or_mobile}")
	@PUT
	public String updateRecovery(@PathParam("email_or_mobile") String oldEmailOrMobile,@FormParam("new_email_or_mobile") String newEmailorMobile,@FormParam("new_country_code") String newCountryCode,@FormParam("mobile_mode") String mode,@Context HttpServletRequest request)throws JSONException
	{
		User user = IAMUtil.getCurrentUser();
		try
		{
			// A temporary auth token means the vcid sits under "vcid" in its details; getString
			// throws if the key is absent, which ends in the catch block. Otherwise the token pair
			// details are searched with the old value as the key, defaulting to null.
			AuthToken at=Util.getTempAuthTokenFromThreadLocal();
			String vcid=null;
			if(at!=null)
			{
				String details = at.getAuthTokenDetails().getDetails();
		        JSONObject json = new JSONObject(details);
			    vcid=json.getString("vcid");
			}
			else
			{
				UserTokenPairDetails tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
				if(tokenPairDetails!=null && tokenPairDetails.hasDetails())
				{
					JSONObject json=new JSONObject(tokenPairDetails.getDetails());
					vcid = json.optString(oldEmailOrMobile, null);
				}
			}
			// Stays -1 when no mode is sent; that value is then compared with the stored mode and
			// looked up in UserMobileMode below.
			int newMode=-1;
			if(mode!=null)
			{
				newMode=IAMUtil.getInt(mode);
			}
			// A null old value skips all work and ends with the general error.
			if(oldEmailOrMobile!=null)
			{
				boolean primary=false;
				ArrayList<URI> deleteURIs = new ArrayList<>();
				if(Util.isValidPhone(oldEmailOrMobile))
				{
					// The record is addressed by the phone-number part that UserPhone extracts
					// from the old value.
					Accounts.UserMobileURI muri = Accounts.getUserMobileURI(user.getZaid(),Long.valueOf(user.getZUID()),new UserPhone(oldEmailOrMobile).getPhoneNumber());
					UserMobile um = muri.GET();
					UserPhone up = ProtoToZliteUtil.toUserPhoneNumber(um);
					
					if(um==null)
					{
						return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
					}
					
					// A new phone value is spam-checked before its validity check, so a spam
					// rejection takes precedence over an invalid-number message.
					if(Util.isValidPhone(newEmailorMobile))
					{
						String phone = Util.getPhoneNumberWithDailingCode(newEmailorMobile, newCountryCode);
						SMSQueue.checkSpamStatus(phone,String.valueOf(user.getZUID()),user.getZaid(),MobileSMSUseCase.recovery,newCountryCode,request.getRemoteAddr());
						if(!com.zoho.accounts.internal.util.Util.isValidPhoneNumber(newEmailorMobile, newCountryCode))
						{
							return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.ERROR.INVALID.MOBILE.NUMBER"));
						}
					}
					// Same number with a pending vcid: the stored code is re-sent with the
					// recovery_resend use case and nothing is changed or deleted.
					if(um.getMobile().equals(newEmailorMobile) && vcid!=null)
					{
						UserVerificationCode vcode = Util.getValidUserVerificationCode(user.getZaid(),user.getZUID()+"", vcid);
						SMS.sendUserPhoneVerification(user.getZaid(),String.valueOf(user.getZUID()), um.getMobile(),vcode.getVerificationCode(),um.getVerifyType(), um.getCountryCode(), user.getLanguage(),null,null, MobileSMSUseCase.recovery_resend);
						return RESTActionsUtil.sendSuccessResponse(Util.getI18NMsg(request,"IAM.TFA.MOBILE.ADDED"));
					}
					else if(Util.isValidPhone(newEmailorMobile) && (um.getMode()!=newMode || UserMobileMode.valueOf(newMode)==null))
					{
						return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.ERROR.INVALID.MOBILE.MODE"));
					}
					// The old number is primary when the user's mobile screen name equals it in
					// IAM mobile format. In that case the screen name entry is also queued for
					// deletion below.
					primary = user.getMobileScreenName()!=null?user.getMobileScreenName().getEmailId().equals(up.getIAMFormatMobile()):false;
					// The return value is not used, so this call affects the flow only by throwing
					// into the catch block. The new number is checked in IAM mobile format built
					// from its country's ISD code.
					CSPersistenceAPIImpl.isEmailOrMobileExists(user, UserPhone.formatToIAMMobile(SMSUtil.getISDCode(newCountryCode)+"", newEmailorMobile),primary);
					if(primary)
					{
						deleteURIs.add(Accounts.getMobileScreenNameURI(user.getZaid(),Long.valueOf(user.getZUID()),up.getIAMFormatMobile()));
					}
					// Deletion order for a mobile is screen name (if primary), then the mobile
					// record, then the pending verification code.
					deleteURIs.add(muri);
					if(vcid!=null)
					{
						deleteURIs.add(Accounts.getUserVerificationCodeURI(user.getZaid(), Long.valueOf(user.getZUID()), vcid));
					}
				}
				else if(IAMUtil.isValidEmailId(oldEmailOrMobile))
				{
					// The old email must be one of the user's own addresses; otherwise the general
					// error is returned.
					UserEmail ue = user.getEmail(oldEmailOrMobile);
					if(ue==null)
					{
						return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
					}
					if(Util.isValidPhone(newEmailorMobile))
					{
						String phone = Util.getPhoneNumberWithDailingCode(newEmailorMobile, newCountryCode);
						SMSQueue.checkSpamStatus(phone,String.valueOf(user.getZUID()),user.getZaid(),MobileSMSUseCase.recovery, newCountryCode, request.getRemoteAddr());
						if(!com.zoho.accounts.internal.util.Util.isValidPhoneNumber(newEmailorMobile, newCountryCode))
						{
							return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.ERROR.INVALID.MOBILE.NUMBER"));
						}
					}
					
					// Same email with a pending vcid: the stored code is mailed again and nothing
					// is changed.
					if(oldEmailOrMobile.equals(newEmailorMobile) && vcid!=null)
					{
						UserVerificationCode vcode = Util.getValidUserVerificationCode(user.getZaid(),user.getZUID()+"", vcid);
						Util.sendMailWithCode(user, newEmailorMobile, vcode.getVerificationCode());
						return RESTActionsUtil.sendSuccessResponse(Util.getI18NMsg(request,"IAM.TFA.EMAIL.ADDED"));
					}
					
					// The primary flag of the old email is carried into the store call, and a
					// primary replacement also triggers the email-change notification.
					primary = ue.isPrimary();
					CSPersistenceAPIImpl.isEmailOrMobileExists(user, newEmailorMobile, primary);
					deleteURIs.add(Accounts.getUserEmailURI(user.getZaid(),Long.valueOf(user.getZUID()),oldEmailOrMobile));
					if(vcid!=null)
					{
						deleteURIs.add(Accounts.getUserVerificationCodeURI(user.getZaid(), Long.valueOf(user.getZUID()), vcid));
					}
				}
				
				String resp = null;
				// The branch depends only on the new value's type, so an email can be replaced by
				// a mobile and the reverse.
				if(IAMUtil.isValidEmailId(newEmailorMobile))
				{
					if (CSPersistenceAPIImpl.updateUserVerification(request, user, newEmailorMobile, primary))
					{	
						if(primary)
						{
							CSPersistenceAPIImpl.notifyEmailChange(newEmailorMobile);
						}
						resp = Util.getI18NMsg(request,"IAM.TFA.EMAIL.ADDED");
					}
				}
				else if(Util.isValidPhone(newEmailorMobile) || IAMUtil.isValidIAMMobileFormat(newEmailorMobile))
				{
					// A primary number takes the blockunconfirmed_update use case; otherwise the
					// mode picks recovery or tfa_verify. Any other mode leaves the use case null
					// when it is passed on.
					MobileSMSUseCase ms = null;
					UserMobileMode umode = UserMobileMode.valueOf(newMode);
					if(primary)
					{
						ms = MobileSMSUseCase.blockunconfirmed_update;
					}
					else if(UserMobileMode.RECOVERY_NUMBER==umode)
					{
						ms = MobileSMSUseCase.recovery;
					}
					else if(UserMobileMode.TFA_NUMBER==umode)
					{
						ms = MobileSMSUseCase.tfa_verify;
					}
					if(CSPersistenceAPIImpl.updateUserVerification(request, user,newEmailorMobile, SMSType.verification_sms.getIntegerValue(),newMode,ms, newCountryCode,primary))
					{
						resp = Util.getI18NMsg(request,"IAM.TFA.MOBILE.ADDED");
					}
				}
					
				// The old entries are removed only once the new one has been stored
				if(Util.isValid(resp))
				{
				    // Deletes run in list order after the new entry is already stored. A failing
				    // DELETE throws into the catch block, leaving any remaining old entries in
				    // place.
				    for(URI iter:deleteURIs)
				    {
				    	iter.DELETE();
					}
				    
				    return RESTActionsUtil.sendSuccessResponse(resp);
				}
			}
		}
		catch(Exception e1)
		{
			LOGGER.log(Level.SEVERE, e1.getMessage() ,e1);
			if(e1 instanceof IAMException)
			{
				IAMException e = (IAMException)e1;
				// Unlike addRecovery, Z112 gets its own region message, which names the
				// screen-name or email resource depending on the new value's type.
				if(e.getErrorCodeObj()==IAMErrorCode.U106 || e.getErrorCodeObj().getErrorCode().equals(ResourceErrorCode.Z102.getErrorCode()))
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.EMAIL.EXISTS"));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.U129)
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.MOBILE.MAX.LINK.EXCEEDED",(String)AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue()));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.Z112)
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.DIFFERENT.REGION",Util.isValidPhone(newEmailorMobile)?GeoDCHandler.DLRESOURCE.SCREEN_NAME.getUserReadbleResourceName():GeoDCHandler.DLRESOURCE.EMAIL.getUserReadbleResourceName()));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.U118)
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.PHONE.MOBILE.ALREADY.EXIST"));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.TFA106)
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.MOBILE.ALREADY.EXIST.RECOVERY"));
				}
				else if(e.getErrorCodeObj()==IAMErrorCode.U130)
				{
					return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.USER.EMAIL.RESTRICTED"));
				}
				else if((e.getErrorCodeObj()==IAMErrorCode.AS106)||(e.getErrorCodeObj()==IAMErrorCode.AS107)||(e.getErrorCodeObj()==IAMErrorCode.AS108)||(e.getErrorCodeObj()==IAMErrorCode.AS109)||(e.getErrorCodeObj()==IAMErrorCode.AS110)||(e.getErrorCodeObj()==IAMErrorCode.AS111)||(e.getErrorCodeObj()==IAMErrorCode.ZCC100)||(e.getErrorCodeObj()==IAMErrorCode.U116)||(e.getErrorCodeObj()==IAMErrorCode.U132))
				{
					// For these codes the raw error code string is returned instead of a localized
					// message.
					return RESTActionsUtil.sendExceptionResponse(e.getErrorCodeObj().getErrorCode());
				}
			}
			return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.USER.ACTION"));
		}
		// Reached when the old value is null or neither a phone nor an email, or when storing the
		// new value did not succeed and no response text was set.
		return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
	}
	
	/**
	 * The result depends only on verifyUserVerification. On success the message is chosen by
	 * whether the value is an email; anything else counts as a mobile.
	 */
	@Path("recovery/{email_or_mobile}/verify")
	@POST
	public String verifyRecovery(@PathParam("email_or_mobile") String emailOrMobile,@FormParam("action") String action,@FormParam("code") String verCode,@Context HttpServletRequest request)throws JSONException,ResourceException
	{
		User user = IAMUtil.getCurrentUser();
		try
		{
			if(CSPersistenceAPIImpl.verifyUserVerification(user,emailOrMobile,verCode,request))
			{
				if(IAMUtil.isValidEmailId(emailOrMobile))
				{
					return RESTActionsUtil.sendSuccessResponse(Util.getI18NMsg(request,"IAM.TFA.EMAIL.ADDED"));
				}
				else
				{
					return RESTActionsUtil.sendSuccessResponse(Util.getI18NMsg(request,"IAM.TFA.MOBILE.ADDED"));
				}
			}
			else
			{
				return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.PHONE.INVALID.VERIFY.CODE"));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage() ,e);
			// Every exception, of any type, is reported with the same generic user-action message.
			return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.USER.ACTION"));
		}
	}
	
	/**
	 * Re-sends the pending code for one of the user's recovery values, or issues and records a new
	 * code if none is still valid.
	 */
	@Path("recovery/{email_or_mobile}/resend")
	@POST
	public String resendCodeToRecovery(@PathParam("email_or_mobile") String emailOrMobile,@Context HttpServletRequest request)throws JSONException
	{
		User user = IAMUtil.getCurrentUser();
		try
		{
			boolean isValidData = false;
			boolean primary = false;
			// Any value that is not a valid email is treated as a mobile and looked up by its
			// phone-number part.
			boolean isEmailid = IAMUtil.isValidEmailId(emailOrMobile);
			String countryCode=null;
			if(isEmailid) 
			{
				AccountsProto.Account.User.UserEmail ue = Accounts.getUserEmailURI(user.getZaid(),Long.valueOf(user.getZUID()), emailOrMobile).GET();
				isValidData = ue!=null;
				primary = isValidData && ue.getIsPrimary();
			}
			else
			{	
				UserMobile um = RestProtoUtil.GET(Accounts.getUserMobileURI(user.getZaid(),Long.valueOf(user.getZUID()), new UserPhone(emailOrMobile).getPhoneNumber()));
				isValidData = um!=null;				
				// The country code for the SMS comes from the stored record, since this endpoint
				// takes none as input.
				countryCode = isValidData?um.getCountryCode():null;
				primary = isValidData && um.getIsPrimary();
			}
			
			if(isValidData)
			{
				boolean isUnauth=false;
				String vcid=null;
				// The vcid source is the same as in updateRecovery. isUnauth records that the
				// temporary token path was used, so a new vcid is written back to that token.
				AuthToken at=Util.getTempAuthTokenFromThreadLocal();
				UserTokenPairDetails tokenPairDetails=null;
				if(at!=null)
				{
					String details = at.getAuthTokenDetails().getDetails();
					JSONObject json = new JSONObject(details);
					vcid=json.getString("vcid");
					isUnauth=true;
				}
				else
				{
					tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
					if(tokenPairDetails!=null && tokenPairDetails.hasDetails())
					{
						String details = tokenPairDetails.getDetails();
						JSONObject json = new JSONObject(details);
						vcid=json.optString(emailOrMobile);
					}
				}
				
				// Resend the still valid code if there is one, otherwise issue a new code
				UserVerificationCode vcode=null;
				// vcode stays null when there is no usable vcid or the stored code is no longer
				// valid, which leads to issuing a fresh code.
				if(Util.isValid(vcid))
				{
					vcode = Util.getValidUserVerificationCode(user.getZaid(),user.getZUID()+"", vcid);
				}
				if(vcode!=null)
				{
					if(isEmailid)
					{
						Util.sendMailWithCode(user, emailOrMobile, vcode.getVerificationCode());
					}
					else
					{
						// Primary numbers use the blockunconfirmed_resend use case; other numbers
						// use recovery.
						SMS.sendUserPhoneVerification(user.getZaid(),String.valueOf(user.getZUID()), emailOrMobile,vcode.getVerificationCode(),SMSType.sms.getIntegerValue(), countryCode, user.getLanguage(),null,null,primary?MobileSMSUseCase.blockunconfirmed_resend:MobileSMSUseCase.recovery);
					}
				}
				else
				{
					String verCode = MailUtil.Generator.VerificationCode.generate();
					// addVerificationCode stores the fresh code and returns its id, which becomes
					// the new vcid.
					vcid=SMS.addVerificationCode(user.getZaid(),String.valueOf(user.getZUID()),emailOrMobile,verCode);	
					
					if(isEmailid)
					{
						Util.sendMailWithCode(user, emailOrMobile, verCode);
					}
					else
					{
						SMS.sendUserPhoneVerification(user.getZaid(),String.valueOf(user.getZUID()),emailOrMobile,verCode, SMSType.sms.getIntegerValue(), countryCode, user.getLanguage(),null,null,primary?MobileSMSUseCase.blockunconfirmed_resend:MobileSMSUseCase.recovery);
					}
					
					// The new vcid is saved where the next update or resend reads it: under "vcid"
					// in the temporary token, or keyed by the email or mobile in the token pair
					// details, which are updated if they exist and created otherwise.
					JSONObject jsonObj = new JSONObject();
					if(isUnauth)
					{
						jsonObj.put("vcid", vcid);
						CSPersistenceAPIImpl.updateTempTokenDetails(user, at.getToken(), jsonObj.toString());
					}
					else
					{	
						jsonObj.put(emailOrMobile, vcid);
						if(tokenPairDetails!=null)
						{
							CSPersistenceAPIImpl.updateUserTokenPairDetails(user,jsonObj.toString());
						}
						else
						{
							CSPersistenceAPIImpl.generateUserTokenPairDetails(user,jsonObj.toString());
						}
					}
				}
				return RESTActionsUtil.sendSuccessResponse(Util.getI18NMsg(request,"IAM.USER.ACTIONS.CODE.SENT"));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage() ,e);
			return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.USER.ACTION"));
		}
		// Reached only when no email or mobile record matches the path value.
		return RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));
	}
	
	/**
	 * Changes the password after checking the current one. On success it optionally ends device
	 * sessions (ISC tickets and OAuth API sessions) and web sessions. The two flags are
	 * independent, so both, either or neither may apply.
	 */
	@Path("password/change")
	@POST
	public String passwordChange(@FormParam("new_password") String newPassword,@FormParam("current_password") String currentPassword,@FormParam("remove_websessions") boolean removewebsessions,@FormParam("remove_devicesessions") boolean removedevicesessions,@Context HttpServletRequest request)throws JSONException
	{
		User user = IAMUtil.getCurrentUser();
		try
		{
			// A false return means the change was refused without an exception, and the
			// update-failed message is returned.
			if(CSPersistenceAPIImpl.changePassword(user,currentPassword,newPassword,false))
			{
				if(removedevicesessions)
				{
					Util.AUTHAPI.deleteAllISCTicket(user.getZUID(),false);
					OAuth2Util.removeAllApiSessions(user);
				}
				if(removewebsessions)
				{
					Util.USERAPI.closeAllSessions(user.getZUID());
				}	

				return RESTActionsUtil.sendSuccessResponse(Util.getI18NMsg(request,"IAM.ERROR.UPDATE.SUCCESS"));
			}
			else
			{
				return  RESTActionsUtil.sendErrorResponse(Util.getI18NMsg(request,"IAM.PASSWORD.UPDATE.FAILED"));
			}	
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage() ,e);
			if(e instanceof IAMException)
			{
				// For an IAMException, the response carries its raw error code instead of a
				// localized message.
				return RESTActionsUtil.sendErrorResponse((((IAMException)e).getErrorCodeObj()).getErrorCode());
			}
			return RESTActionsUtil.sendExceptionResponse(Util.getI18NMsg(request,"IAM.ERROR.USER.ACTION"));
		}
	}
	

}
