/*
 * Changes the current user's security question and answer. It passes the current password, the new
 * question and the new answer to changePassphrase, and then returns the record's new modified
 * time, formatted for the user. Unconfirmed users are refused, and IAM errors become localized
 * REST errors. Each path, success included, ends by clearing the current user's cache.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SecurityQuestionResource extends ICRESTResourceHandler{

	private static final Logger LOGGER = Logger.getLogger(SecurityQuestionResource.class.getName());

	@Override
	public WriteResourceObject update(ICRESTUri uri, String identifier,ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		String current = (String) resourceObject.get("current_password");
		String question = (String) resourceObject.get("custSecQ");
		String answer = (String) resourceObject.get("secA");
		User user = IAMUtil.getCurrentUser();
		try 
		{
			// An unconfirmed user gets USER_NOT_ACTIVE, and the outer handler passes it through
			// unchanged.
			if (!user.isConfirmed()) 
			{
                   throw new ICRESTException(ICRESTErrorCode.USER_NOT_ACTIVE)
				               .setCustomErrorCode(IAMStatusCode.StatusCode.USER_NOT_CONFIRMED.getCode())
							   .setCustomErrorMessage(IAMStatusCode.StatusCode.USER_NOT_CONFIRMED.getMessage())
				               .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.SECQ.UNCONFIRMED.USER"));
			} 
			else 
			{
				Util.USERAPI.changePassphrase(user.getZUID(), current, question, answer);
				JSONObject updateSecQuestion = new JSONObject();		
				// Reads the security question record again after the change to get its stored
				// modified time, formatted with the user's date format.
				updateSecQuestion.put("modified_time",WebClientUtil.returnDateString(Util.getDateFormat(request, user),Accounts.getSecurityQAURI(user.getZaid(),user.getZuid()).GET().getModifiedTime(),request));
				uri.getRESTRepresentation().addCustomProperty("code",IAMStatusCode.StatusCode.SECURITY_QUESTION_UPDATE_SUCCESS.getCode())
				                           .setMessage(IAMStatusCode.StatusCode.SECURITY_QUESTION_UPDATE_SUCCESS.getMessage())
				                           .addCustomProperty("localized_message",Util.getI18NMsg(IAMUtil.getCurrentRequest(),"IAM.SEC_QUESTION.SUCCESS.UPDATE"));		
				return new WriteResourceObject(uri).setResourceObject(new DefaultResourceObject(updateSecQuestion));
			}
		} 
		catch (ICRESTException re) 
		{
			throw re;
		}
		catch (IAMException sqe) 
		{
			// An IAM error that carries a code is shown under the key built from it, such as
			// "IAM.ERROR.CODE.X" for code "X"; errors without a code get the general message.
			if(Util.isValid(sqe.getErrorCode()))
			{
				String s="IAM.ERROR.CODE.".concat(sqe.getErrorCode());
				LOGGER.log(Level.WARNING,s,sqe);	
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
                .setCustomErrorCode(IAMStatusCode.StatusCode.IAM_EXCEPTION.getCode())
                .setCustomErrorMessage(IAMStatusCode.StatusCode.IAM_EXCEPTION.getMessage())
				.addCustomData("localized_message",Util.getI18NMsg(request,s));
			}
			LOGGER.log(Level.WARNING,"Error while updating the pass phrase ",sqe);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
						   .setCustomErrorCode(IAMStatusCode.StatusCode.IAM_EXCEPTION.getCode())
						   .setCustomErrorMessage(IAMStatusCode.StatusCode.IAM_EXCEPTION.getMessage())
				           .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));		
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING,null,e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
						   .setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
                           .setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
				           .addCustomData("localized_message",Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));	
		} 
		finally
		{
			// Runs on success and on every error, so the next request reloads the user rather than
			// keeping cached state from before the change.
			TicketManager.clearCurrentUserCache();
		}
	}
}
