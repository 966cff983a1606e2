/*
 * Renders two digest-driven pages: the group invitation page, reached through doGet, and the
 * account email confirmation page, built by a public static method that doGet does not call. Both
 * read a digest token from the request and load its record. Each takes the email and id from the
 * record's own fields, falling back to the record's JSON args when those are missing, and fills a
 * tag map for TemplateLoader. Failures that are detected or caught are put into the same map as
 * error entries, so the page still renders, in an error state.
 */
package com.zoho.accounts.webclient.servlet;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.accounts.webclient.handlers.ConfirmationResource;
import com.zoho.accounts.webclient.handlers.GInvitationResource;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.resource.Criteria;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet Class to render 'Account Confirmation' and 'Group Invitation' page
 */
public class Confirmation extends HttpServlet
{
	private static final long serialVersionUID = -1562145219656L;
	private static final Logger LOGGER = Logger.getLogger(Confirmation.class.getName());

	/**
	 * Handles only a URI that equals the context path plus "/invitation/group" plus the path info;
	 * for example, context "/accounts" with path info "/abc" matches
	 * "/accounts/invitation/group/abc". Any other URI gets no output from this method.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		
		String uri=request.getRequestURI();	
		String cPath=request.getContextPath();
		String digest=request.getPathInfo();
		if(uri.equals(cPath+"/invitation/group"+digest))
		{
			try {
				Confirmation.showGroupInvitationPage(request,response);
			} catch(Exception e) {
				LOGGER.log(Level.WARNING,"Exception while rendering groupuserinvitation webpage",e);
				throw new IOException(e);
			}
		}
	}
	/**
	 * This is method for show account confirmation page
	 */
	public static void showAccountConfirmationPage(HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		response.setContentType("text/html");

		// The lowercase "digest" parameter wins; "DIGEST" is read only when the lowercase one is
		// absent.
		String digest = request.getParameter("digest");

		if(digest == null)
		{
			digest = request.getParameter("DIGEST");
		}
		AccountsProto.Account.Digest digestObj = null;
		// With neither parameter present the lookup is skipped, and the null digestObj becomes
		// INVALID_DIGEST below.
		if(digest != null)
		{
			Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue());
			// Invitation digests are accepted as well as confirmation digests
			criteria.or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
			digestObj = Util.getDigest(digest, criteria);
		}

		User user = null;

		Map<String, Object> tagMap = new HashMap<String, Object>();
		String digestEmailId = null;
		
		// -1 means the digest names no ZUID, and in that case the account-match check below is
		// skipped.
		long digestZUID = -1L;
		String errorCode = null;

		if(digestObj == null)
		{
			errorCode = IAMStatusCode.StatusCode.INVALID_DIGEST.getCode();
		}
		
		// Checks run in a fixed order, and each later one runs only while errorCode is still null,
		// so the first failure wins: invalid digest, email/ZUID mismatch, already confirmed,
		// expired, then user not found.
		if(errorCode == null)
		{
		JSONObject args = new JSONObject(digestObj.getArgsData());
		digestEmailId = digestObj.getEmailId();
		// The record's email field is preferred; the args JSON is used only when that field is not
		// valid and the args carry the key.
		if(!com.adventnet.iam.internal.Util.isValid(digestEmailId) && args.has(AccountsConstants.DigestParams.EMAIL_ID.name()))
		{
			digestEmailId = args.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
		}
		digestZUID = com.adventnet.iam.internal.Util.getLong(digestObj.getZid());
		if(digestZUID == -1L && args.has(AccountsConstants.DigestParams.ZUID.name()))
		{
			digestZUID = args.getLong(AccountsConstants.DigestParams.ZUID.dbValue());
		}
		UserEmail ue  = com.adventnet.iam.internal.Util.USERAPI.getEmail(digestEmailId);
		// With a ZUID present, the email must belong to that same account; for example, a digest
		// for ZUID 100 whose email is registered to ZUID 200 is rejected as INVALID_DIGEST.
		if(ue == null || (digestZUID != -1L && ue.getZUID() != digestZUID))
		{
			LOGGER.log(Level.INFO, "Invalid confirmation url. Digest email id is not associated with digest zuid account");
			errorCode = IAMStatusCode.StatusCode.INVALID_DIGEST.getCode();
		}
		 else if(ue.isConfirmed())
		 {
			 // An email that is already confirmed means this link has been used before.
			 errorCode = IAMStatusCode.StatusCode.DIGEST_ALREADY_VALIDATED.getCode();
		 }
		}
		
		// Expiry is compared with the current time in milliseconds, so a record whose expiry time
		// is already past fails here.
		if(errorCode == null && digestObj.getExpiryTime() < System.currentTimeMillis())
		{
			errorCode = IAMStatusCode.StatusCode.DIGEST_EXPIRED.getCode();
		}
		// The user is fetched only when no error has been found so far, and the assignment inside
		// the condition keeps it for the success branch.
		if(errorCode == null && (user = com.adventnet.iam.internal.Util.USERAPI.getUser(digestEmailId)) == null)
		{
			LOGGER.log(Level.INFO,"Invalid confirmation url. User not found for inited emailId {0}",digestEmailId);
			errorCode = IAMStatusCode.StatusCode.INVALID_DIGEST.getCode();
		}

		// emailId and digest are put whether or not an error was found, and either may be null.
		tagMap.put("emailId", digestEmailId);
		tagMap.put("digest", digest);
		String redirectUrl = com.adventnet.iam.internal.Util.getIAMURL();
		if(errorCode != null)
		{
			tagMap.put("error_code",errorCode);
			// Alongside the actual error_code, the template gets a map of named codes to compare
			// it against.
			Map<String, Object> errorCodeMap = new HashMap<String, Object>();
			errorCodeMap.put("DIGEST_EXPIRED",IAMStatusCode.StatusCode.DIGEST_EXPIRED.getCode());
			 errorCodeMap.put("DIGEST_ALREADY_VALIDATED",IAMStatusCode.StatusCode.DIGEST_ALREADY_VALIDATED.getCode());
			 errorCodeMap.put("INVALID_DIGEST",IAMStatusCode.StatusCode.INVALID_DIGEST.getCode());
			errorCodeMap.put("CONFIRMED_ACCOUNT",IAMStatusCode.StatusCode.ACCOUNT_ALREADY_CONFIRMED.getCode());
			tagMap.put("ErrorCode",errorCodeMap);
		}
		else if(user != null)
		{
			// hasPassword is true when the password resource GET returns anything; a password is
			// then asked for only if ConfirmationResource.isPasswordRequired says so for this
			// remote address.
			boolean hasPassword = Accounts.getPasswordURI(user.getZaid(),user.getZuid()).GET() != null;
			tagMap.put("hasPassword",hasPassword?"true":"false");
			boolean isPasswordRequired = hasPassword && ConfirmationResource.isPasswordRequired(request.getRemoteAddr(), user);
			tagMap.put("isPasswordRequired",isPasswordRequired?"true":"false");
			tagMap.put("passwordPolicy", WebClientUtil.getPasswordPolicy(user, null));
			// Without a service URL in the digest the redirect stays the IAM URL; otherwise the
			// service URL is passed through getTrustedURL for this user's ZUID.
			redirectUrl = digestObj.getServiceUrl() != null ? com.adventnet.iam.internal.Util.getTrustedURL(IAMUtil.getLong(user.getZuid()), digestObj.getServiceUrl()) : redirectUrl;
		}
		tagMap.put("redirectUrl",redirectUrl);
		TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.ACCOUNT_EMAIL_CONFIRMATION, tagMap, response.getWriter());
	}

	/**
	 * Method to display Group Invitation Page.
	 */
	public static void showGroupInvitationPage(HttpServletRequest request,HttpServletResponse response)throws Exception
	{

		// tagMap is created outside the try so the catch block can add error keys and the page
		// still renders with them.
		Map<String, Object> tagMap = new HashMap<String, Object>();
		try
		{
			response.setContentType("text/html");
			String cPath=request.getContextPath();
			String uri=request.getRequestURI();	
			String digest = null;
			String emailId = null;
			if(uri.startsWith(cPath+"/invitation/group"))
			{
				// Under the group invitation path, the digest is the last path segment; for
				// example, "/accounts/invitation/group/abc" gives "abc".
				digest = uri.substring(uri.lastIndexOf('/')+1);
			}
			else
			{
				digest=request.getParameter("DIGEST");
			}

			// An ICRESTException from any step in this block is handled by the catch below; other
			// exceptions propagate to the caller.
			AccountsProto.Account.Digest digestObj = GInvitationResource.validateDigest(digest);
			JSONObject args = new JSONObject(digestObj.getArgsData());
			long ZGID = com.adventnet.iam.internal.Util.getLong(digestObj.getZid());
			// As with the email, the group id comes from the record first and falls back to the
			// args JSON when the record gives -1.
			if(ZGID == -1L && args.has(AccountsConstants.DigestParams.ZGID.name()))
			{
				ZGID = args.getLong(AccountsConstants.DigestParams.ZGID.dbValue());
			}
			Group grp = GInvitationResource.validateGroup(ZGID);
			emailId = digestObj.getEmailId();
			if(!com.adventnet.iam.internal.Util.isValid(emailId) && args.has(AccountsConstants.DigestParams.EMAIL_ID.name()))
			{
				emailId = args.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
			}
			User user = GInvitationResource.validateUser(emailId);
			// A known user only has to accept. An unknown email also gets the country list,
			// localized to the request language, and the password policy so a signup form can be
			// shown.
			if(user != null)
			{
				tagMap.put("signupRequired","false");
				
			}
			else
			{
				String lang = com.adventnet.iam.internal.Util.getLocale(request,true).getLanguage();
				tagMap.put("Countries",IAMGeoDetails.getInstance(lang).getCountryDetails());
				tagMap.put("passwordPolicy", WebClientUtil.getPasswordPolicy(null, null));
				tagMap.put("signupRequired","true");
			}
			// inviter_zuid is optional; -1 skips the lookup, so inviter_name is put only when an
			// inviting user is found.
			long inviterZuid = args.has("inviter_zuid") ? args.getLong("inviter_zuid") : -1L;
			User invitedBy = inviterZuid != -1L ? com.adventnet.iam.internal.Util.USERAPI.getUser(inviterZuid) : null;

			if(invitedBy != null)
			{
				tagMap.put("inviter_name",IAMEncoder.encodeHTML(invitedBy.getDisplayName()));
			}
			// The photo URL scheme follows whether the current request seen through IAMUtil is
			// secure, not the request passed in.
			String photourl = IAMProxy.getContactsServerURL(IAMUtil.getCurrentRequest().isSecure())+"/file?fs=thumb&t=group&ID="+ZGID+"&nps=404";
			Map<String, Object> groupMap = new HashMap<String, Object>();
			groupMap.put("name",IAMEncoder.encodeHTML(grp.getGroupName()));
			// A null description becomes an empty string, so the template never sees null for
			// either group field.
			groupMap.put("description",grp.getDescription() == null ? "" : IAMEncoder.encodeHTML(grp.getDescription()));
			groupMap.put("photourl",photourl);
			tagMap.put("group",groupMap);
			tagMap.put("emailId",emailId);
			tagMap.put("digest",digest);
		}
		catch(ICRESTException e)
		{
			// Three custom error codes get their own header text, with the exception's localized
			// message as the description; any other code falls back to a generic invalid-link
			// header and description.
			if(e.getCustomErrorCode().equals(IAMStatusCode.StatusCode.DIGEST_ALREADY_VALIDATED.getCode()))
			{
				tagMap.put("error_code",com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.GROUPINVITATION.ERROR.HEADER.ALREADYUSED"));
				tagMap.put("error_desc",e.getCustomData("localized_message"));
			}
			else if(e.getCustomErrorCode().equals(IAMStatusCode.StatusCode.GROUPINVITATION_SESSION_EXISTS.getCode()))
			{
				tagMap.put("error_code",com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.ERROR.INVALID.EMAIL.TITLE"));
				tagMap.put("error_desc",e.getCustomData("localized_message"));
			}
			else if(e.getCustomErrorCode().equals(IAMStatusCode.StatusCode.GROUPINVITATION_ACCOUNT_EXISTS_IN_ANOTHER_DC.getCode()))
			{
			    tagMap.put("error_code",com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.GROUP.INVITATION.ACCOUNT.EXISTS.IN.ANOTHER.DC.HEADER"));
                tagMap.put("error_desc",e.getCustomData("localized_message"));
			}
			else
			{
				tagMap.put("error_code",com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.GROUPINVITATION.ERROR.HEADER.INVALID"));
				tagMap.put("error_desc",com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.ERROR.INVALID.URL.DESC"));
			}
		}
		// Rendering runs after the try and catch, so the page is written both on success and after
		// a handled ICRESTException.
		TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.GROUP_INVITATION, tagMap, response.getWriter());
	}
}
