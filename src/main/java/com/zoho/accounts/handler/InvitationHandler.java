/*
 * Static hooks that validate, restrict and resend account invitations, their per-application
 * details and service-org invitations before a row or column value is written. Each method takes a
 * HandlerInfo carrying the current row or column value, the request URI and the
 * AccountsDataObject. It returns the possibly changed row or column value, or throws an
 * IAMException to reject the write. Restriction checks read configuration flags and stored
 * invitations through resource URIs on every call, and most of them only raise errors while
 * "enable.reinvite.throw.error" is "true" (its default). The only shared state is the logger.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.mail.MailTypeHandler;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row and column handlers that validate, restrict and resend account and service org invitations.
 */

public class InvitationHandler {
    
    private static final Logger LOGGER = Logger.getLogger(InvitationHandler.class.getName());

    public static String validateInviteEmailId(HandlerInfo handlerInfo) throws ResourceException, DataAccessException
    {
        URI uri = handlerInfo.getURI();
        String emailid = (String)handlerInfo.getColumnValue();
        if(emailid!=null)
        {
            emailid = emailid.trim();
        }
        // The format check is skipped entirely when the URI carries X-Org-Merge = "true".
        // Otherwise the value must pass either the email or the mobile-number format check, else
        // U104.
        if(!"true".equals(uri.getAttribute("X-Org-Merge")) && !IAMUtil.isValidEmailId(emailid) && !IAMUtil.isValidIAMMobileFormat(emailid))
        {
            throw new IAMException(IAMException.IAMErrorCode.U104);
        }
        // The resource type is compared ignoring case. For every type except service-org
        // invitations, an invitee already found under this account's Zaid is rejected with O126.
        if(!uri.getResourceType().equalsIgnoreCase("serviceorginvitation"))
        {
            AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
            if(Accounts.getUserEmailURI(adO.getIAMAccount().getZaid(), "_@DOUBLE_SLASH@", emailid).GET() != null) 
            {
                    throw new IAMException(IAMException.IAMErrorCode.O126);
            }
        }
        try
        {
            // Multi-DC checking is off unless the configuration sets it, because the typed default
            // is false.
            Boolean isMultiDC = AccountsConfiguration.getConfigurationTyped("multidc.invite.enabled", false);
            // Only emails not already known to the local user API are looked up in GeoDCHandler. A
            // location found there is returned to the caller as JSON such as {"location": <value>}
            // inside a Z112 error.
            if(isMultiDC && IAMProxy.getInstance().getUserAPI().isEmailExist(emailid)!= true)
            {
                SystemResourceProto.DCLocation loc = GeoDCHandler.getUserLocation(emailid);
                if(loc != null)
                {
                    JSONObject json = new JSONObject();
                    json.put("location", loc.getLocation());
                    throw new IAMException(IAMException.IAMErrorCode.Z112).setLocalizedMessage(json.toString());
                }
            }
        }
        catch(JSONException e)
        {
            // Only a JSONException from building the location JSON is caught and logged. The Z112
            // error itself still propagates.
            LOGGER.log(Level.WARNING, "Exception during cross dc invitation validation", e);
        }
        return emailid;
    }
    
    /**
     * Stamps the invitation row's INVITED_BY column with the caller's Zuid. It does this only when
     * the auth header has both a Zaid and a Zuid, and otherwise leaves the row as it was.
     */
    public static Row checkAndAddCurrentUserZuid(HandlerInfo handlerInfo) throws Exception 
    {
        Row row = handlerInfo.getRow();
        if(handlerInfo.getURI()!=null)
        {
            AuthHeader header = handlerInfo.getURI().getAuthHeader();
            if(header != null && header.getZaid() != null && header.getZuid() != null)
            {
                row.set(Accounts.RESOURCE.INVITATION.INVITED_BY.column(), header.getZuid());
            }
        }
        return row;
    }
    
    /**
     * For a write that carries a URI, the stored invitation and its details are fetched first and
     * the resend restrictions are applied. Only after those pass is the invitation mailed again,
     * so a blocked resend never sends mail. Status 0 and status 3 both resend, but they take the
     * invitee email from different places.
     */
    public static Row checkInvitationStatusAndResend(HandlerInfo handlerInfo) throws Exception 
    {
        Row row = handlerInfo.getRow();
        if(handlerInfo.getURI()!=null)
        {
        	AccountsDataObject.IAMAccountInvitation accountInv = new AccountsDataObject.IAMAccountInvitation(row);
        	int status = accountInv.getInviteStatus();

        	AccountsDataObject adObj = (AccountsDataObject) handlerInfo.getDataObject();
	        // The INVITATIONDETAILS sub-resource is added so that the GET also returns the
	        // invitation's details list, which the reject count below needs.
	        Accounts.InvitationURI invUri = (Accounts.InvitationURI) Accounts.getInvitationURI(adObj.getIAMAccount().getZaid(), accountInv.getEmailId()).addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table());
	        AccountsProto.Account.Invitation inv = invUri.GET();
	        // Restriction applies only when the incoming row's status is neither 2 nor 1 and mail
	        // is enabled for this URI. Setting the URI attribute "reinvite.restrict" disables it
	        // for a single request.
	        boolean isValidToRestrict = (status != 2 && status != 1 && MailUtil.isMailEnabled(handlerInfo.getURI()));
	        if(inv != null && "true".equals(AccountsConfiguration.getConfiguration("enable.account.reinvite.restrict", "true")) && handlerInfo.getURI().getAttribute("reinvite.restrict") == null && isValidToRestrict)
	        {
	        	// The checks below repeat those in checkInvitationRestriction, using the stored
	        	// invitation rather than the incoming row.
	        	if(inv.getInviteStatus() == 2)
		        {
		        	LOGGER.log(Level.WARNING,"The user already rejected the three appaccount invitation");
		        	if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
		        		throw new IAMException(IAMException.IAMErrorCode.OP110);
		        	}
		        }
	        	// The stored resend count is compared with ACCOUNT_REINVITE_MAX_LIMIT using >=.
	        	// With a maximum of 5, a stored count of 5 is already blocked.
	        	if(inv.getResendLimit() >= AccountsConfiguration.ACCOUNT_REINVITE_MAX_LIMIT.toIntValue())
		        {
		        	LOGGER.log(Level.WARNING,"Resend count limit reached for the invitation");
		        	if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
		        		throw new IAMException(IAMException.IAMErrorCode.OP111);
		        	}
		        }
		        // Counts the detail entries whose reject status is 2. For example, statuses [2, 0,
		        // 2, 2] give 3, which reaches the threshold.
		        List<AccountsProto.Account.Invitation.InvitationDetails> invDetLIst =inv.getInvitationDetailsList();
		        int rejectStatusCount = 0;
		        if(invDetLIst != null)
		        {
			        for(AccountsProto.Account.Invitation.InvitationDetails invdet : invDetLIst)
			        {
			        	if(invdet.getRejectStatus() == 2)
			        	{
			        		rejectStatusCount++;
			        	}
			        }
		        }
		        if(rejectStatusCount >= 3)
		        {
		        	// The invitation's status is set to 2 before the optional throw. The update is
		        	// therefore saved even when the error flag is off and the write goes ahead.
		        	invUri.PUT(AccountsProto.Account.Invitation.newBuilder().setInviteStatus(2).build());
		        	LOGGER.log(Level.WARNING,"The user already rejected the three appaccount invitation");
		        	if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
		        		throw new IAMException(IAMException.IAMErrorCode.OP110);
		        	}
		        }
	        }
	        // Before sending, an invitee who is already a user under this account's Zaid is
	        // rejected with O126.
	        if(status == 0)
	        {
	        	String emailid = accountInv.getEmailId();
	        	AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
				if(Accounts.getUserEmailURI(adO.getIAMAccount().getZaid(), "_@DOUBLE_SLASH@", emailid).GET() != null) 
			    {
				    throw new IAMException(IAMException.IAMErrorCode.O126);
			    }
	    		MailTypeHandler.sendAccountInvitation(handlerInfo);
	    	}
	    	if(status == 3)
	    	{
	    		String argsData = accountInv.getArgsData();
	    		// For status 3 the email comes from the stored args data JSON. optString yields an
	    		// empty string when the key is missing.
	    		JSONObject json = new JSONObject(argsData);
	    		String emailid = json.optString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
	    		AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
				if(Accounts.getUserEmailURI(adO.getIAMAccount().getZaid(), "_@DOUBLE_SLASH@", emailid).GET() != null) 
			    {
				    throw new IAMException(IAMException.IAMErrorCode.O126);
			    }
	    		MailTypeHandler.sendAccountInvitation(handlerInfo);
	    	}
	    }
        return row;
    }
    
    /**
     * Handles the per-application invitation detail row. Only status 1 leads to checks and a
     * resend, and the parent invitation row is found through the data object to get the email.
     */
    public static Row checkInvitationDetailsAndResend(HandlerInfo handlerInfo) throws Exception 
    {
        Row row = handlerInfo.getRow();
        if(handlerInfo.getURI()!=null)
        {
        	AccountsDataObject.IAMAccountInvitationDetails accountInvDet = new AccountsDataObject.IAMAccountInvitationDetails(row);
        	int status = accountInvDet.getStatus();
        	
        	// When "allow.restrict" is absent, restriction needs both no "reinvite.restrict"
        	// attribute and mail enabled. When "allow.restrict" is present, the mail-enabled
        	// requirement is dropped.
        	boolean isValidToRestrict = false;
    		if(handlerInfo.getURI().getAttribute("allow.restrict") == null) {
    			isValidToRestrict = (handlerInfo.getURI().getAttribute("reinvite.restrict") == null && MailUtil.isMailEnabled(handlerInfo.getURI()));
    		}
    		else {
    			isValidToRestrict = handlerInfo.getURI().getAttribute("reinvite.restrict") == null;
    		}

	        if(status == 1)
	        {
	        	AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
	        	Row accInvRow = adO.getRow(Accounts.RESOURCE.INVITATION.sqlname(), row);
	        	AccountsDataObject.IAMAccountInvitation accountInv = new AccountsDataObject.IAMAccountInvitation(accInvRow);
	        	String emailid = accountInv.getEmailId();
	        	AccountsDataObject.IAMAccount iamAccount = adO.getIAMAccount();
	        	
	        	// The parent invitation's limits and reject count are checked first, through
	        	// checkInvitationRestriction, and then this detail's own limits.
	        	if("true".equals(AccountsConfiguration.getConfiguration("enable.account.reinvite.restrict", "true")) && isValidToRestrict)
		    	{
		    		 Accounts.InvitationURI invURI = (Accounts.InvitationURI) Accounts.getInvitationURI(iamAccount.getZaid(), emailid).addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table());
		    		 checkInvitationRestriction(invURI);
		    		 
		    		 // The per-detail resend count is read from the stored record, not from the
		    		 // incoming row. It is compared with ACCOUNT_REINVITATION_LIMIT, which is a
		    		 // different setting from the parent's ACCOUNT_REINVITE_MAX_LIMIT.
		    		 AccountsProto.Account.Invitation.InvitationDetails invDet = Accounts.getInvitationDetailsURI(iamAccount.getZaid(), emailid,accountInvDet.getAppaccountInvitationId()).GET();
		        	 int resendLimit = invDet.getResendLimit();
		        	 if(resendLimit >= AccountsConfiguration.ACCOUNT_REINVITATION_LIMIT.toIntValue())
		        	 {
		        		 LOGGER.log(Level.WARNING,"Resend count limit reached for the appaccount invitation id "+accountInvDet.getAppaccountInvitationId());
		        		 if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
		        			 throw new IAMException(IAMException.IAMErrorCode.OP111);
		        		 }
		        	 }
		        	 int rejectcStatus = invDet.getRejectStatus();
		    		 if(rejectcStatus == 2)
		    		 {
		    			 LOGGER.log(Level.WARNING,"The user already rejected invitation for the appaccount invitation id " +accountInvDet.getAppaccountInvitationId());
		    			 if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
		    				 throw new IAMException(IAMException.IAMErrorCode.OP110);
		    			 }
		    		  }
	        	 }	        	
	        	 
	        	// The existing-user check runs whether or not restriction applied.
	        	if(Accounts.getUserEmailURI(iamAccount.getZaid(), "_@DOUBLE_SLASH@", emailid).GET() != null) 
			    {
				    throw new IAMException(IAMException.IAMErrorCode.O126);
			    }
			    // Mail is sent only when the incoming row's reject status is not 2. Otherwise the
			    // row is returned unchanged without sending.
			    if(accountInvDet.getRejectStatus().intValue() != 2) {
			    	MailTypeHandler.sendAccountInvitationDetails(handlerInfo, iamAccount, accountInv, accountInvDet);
			    }
	    		 	
	    	}
	    }
        return row;
    }
    
    /**
     * Sets the detail row's RESEND_LIMIT to the stored value plus one, so a stored 2 becomes 3. It
     * runs only under the same restriction conditions as checkInvitationDetailsAndResend, so
     * counting and checking follow one rule.
     */
    public static Row increaseInvdetResendLimit(HandlerInfo handlerInfo) throws Exception 
    {
        Row row = handlerInfo.getRow();
        if(handlerInfo.getURI()!=null)
        {
        	AccountsDataObject.IAMAccountInvitationDetails accountInvDet = new AccountsDataObject.IAMAccountInvitationDetails(row);
        	boolean isValidToRestrict = false;
    		if(handlerInfo.getURI().getAttribute("allow.restrict") == null) {
    			isValidToRestrict = (handlerInfo.getURI().getAttribute("reinvite.restrict") == null && MailUtil.isMailEnabled(handlerInfo.getURI()));
    		}
    		else {
    			isValidToRestrict = handlerInfo.getURI().getAttribute("reinvite.restrict") == null;
    		}

        	if("true".equals(AccountsConfiguration.getConfiguration("enable.account.reinvite.restrict", "true")) && isValidToRestrict)
        	{
	        	AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
	        	Row accInvRow = adO.getRow(Accounts.RESOURCE.INVITATION.sqlname(), row);
	        	AccountsDataObject.IAMAccountInvitation accountInv = new AccountsDataObject.IAMAccountInvitation(accInvRow);
	        	String emailid = accountInv.getEmailId();
	        	AccountsDataObject.IAMAccount iamAccount = adO.getIAMAccount();
	        	
   		    	// The base count comes from a GET of the stored detail, identified by the parent
   		    	// email and the appaccount invitation id, not from the value already in the row.
   		    	AccountsProto.Account.Invitation.InvitationDetails invDet = Accounts.getInvitationDetailsURI(iamAccount.getZaid(), emailid,accountInvDet.getAppaccountInvitationId()).GET();
        		int resendLimit = invDet.getResendLimit();
        		
        		row.set(Accounts.RESOURCE.INVITATIONDETAILS.RESEND_LIMIT.column(), resendLimit+1);
        	}
	    }
        return row;
    }
    /**
     * Column hook that strips the "message" and "TEMPLATE_PARAMS" keys from a JSON args data
     * string before it is stored. Non-string values and strings that fail IAMUtil.isValid are
     * returned as they are.
     */
    public static Object removeUnwantedArgsData(HandlerInfo handlerInfo) throws Exception
    {
    	Object columnValue = handlerInfo.getColumnValue();
    	if(columnValue instanceof String && IAMUtil.isValid((String) columnValue))
    	{
    		JSONObject argsDataJSON = new JSONObject((String) columnValue);
    		// The unmodified value is kept on the URI as "invitation_argsdata_original_value"
    		// before stripping. The log line reads it back from there.
    		handlerInfo.getURI().addAttribute("invitation_argsdata_original_value", columnValue);
    		int oldLength = argsDataJSON.length();
    		
    		// Strip the message and template params before the args data is stored
    		if(argsDataJSON.has("message")) {
    			argsDataJSON.remove("message");
    		}
    		if(argsDataJSON.has("TEMPLATE_PARAMS")) {
    			argsDataJSON.remove("TEMPLATE_PARAMS");
    		}
    		
    		// The object is always re-serialized, even when no key was removed.
    		columnValue = argsDataJSON.toString();
    		
    		// Logs only when a key was actually removed. For example, {"message":"hi","a":1} goes
    		// from length 2 to 1 and is logged.
    		if(argsDataJSON.length() != oldLength) {
    			LOGGER.log(Level.INFO, "Unwanted ArgsData has been removed. Original : {0}, Cleared : {1}", new Object[] {handlerInfo.getURI().getAttribute("invitation_argsdata_original_value"), columnValue});
    		}
    	}
		return columnValue;
    }
    
    /**
     * Rejects a detail row whose app name is null or unknown to the service API with AA100. It
     * then rejects the row with AA105 when ProtoUtil cannot resolve the role name for that app.
     */
    public static Row validateAppNameandRole(HandlerInfo handlerInfo) throws Exception
    {
        Row row = handlerInfo.getRow();
        if(handlerInfo.getURI()!=null)
        {
        	AccountsDataObject.IAMAccountInvitationDetails accountInv = new AccountsDataObject.IAMAccountInvitationDetails(row);
	        String appName = accountInv.getAppName();
	        if(appName == null || IAMProxy.getInstance().getServiceAPI().getService(appName) == null) 
	        {
	            throw new IAMException(IAMException.IAMErrorCode.AA100);
	        }
	        String roleName = ProtoUtil.getZarid(appName, accountInv.getRoleName(), false);
	        if(roleName == null)
	        {
	            throw new IAMException(IAMException.IAMErrorCode.AA105);
	        }
	    }
        return row;
    }
    
    /**
     * Applies only when mail is enabled for the URI. An unconfirmed current user is rejected with
     * U121 unless "disable.confirmed.usercheck" is "true". With that flag set, the attempt is only
     * logged. A null current user always passes.
     */
    public static Row checkCurrentUserIsConfirmed(HandlerInfo handlerInfo) throws Exception
    {
    	Row row = handlerInfo.getRow();
    	User currentUser = IAMUtil.getCurrentUser();
    	if(MailUtil.isMailEnabled(handlerInfo.getURI()))
    	{
    		if(currentUser != null && !currentUser.isConfirmed())
    		{
    			if(!"true".equals(AccountsConfiguration.getConfiguration("disable.confirmed.usercheck", "false")))
    			{
    				throw new IAMException(IAMException.IAMErrorCode.U121);		
    			}
    			LOGGER.log(Level.INFO, "Unconfirmed User tries to send mail"+currentUser.getZUID());
    		}
    	}
	    return row;
    }
    
    /**
     * Adds one to the invitation row's own RESEND_LIMIT, so 4 becomes 5. The conditions are the
     * same ones checkInvitationStatusAndResend uses to decide whether to restrict.
     */
    public static Row increaseResendLimit(HandlerInfo handlerInfo) throws Exception 
    {
        Row row = handlerInfo.getRow();
        if(handlerInfo.getURI()!=null)
        {
        	AccountsDataObject.IAMAccountInvitation accountInv = new AccountsDataObject.IAMAccountInvitation(row);
        	int status = accountInv.getInviteStatus();
        	boolean isValidToRestrict = (status != 2 && status != 1 && MailUtil.isMailEnabled(handlerInfo.getURI()));
        	if("true".equals(AccountsConfiguration.getConfiguration("enable.account.reinvite.restrict", "true")) && handlerInfo.getURI().getAttribute("reinvite.restrict") == null && isValidToRestrict)
        	{
		        int resendLimit = accountInv.getResendLimit()+1;
		        row.set(Accounts.RESOURCE.INVITATION.RESEND_LIMIT.column(), resendLimit);
        	}
	    }
        return row;
    }
    
    /**
     * Expects a URI that includes the INVITATIONDETAILS sub-resource, so that the fetched
     * invitation carries its details list.
     */
    public static void checkInvitationRestriction(Accounts.InvitationURI invUri) throws Exception
    {
	    	 // Throws OP110 if the stored invitation status is 2, or OP111 if its resend count has
	    	 // reached ACCOUNT_REINVITE_MAX_LIMIT. Each error is raised only while the throw flag
	    	 // is "true".
	    	 AccountsProto.Account.Invitation inv = invUri.GET();
	    	 if(inv.getInviteStatus() == 2)
	         {
	    		 LOGGER.log(Level.WARNING,"The user already rejected the three appaccount invitation");
	         	 if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
	         		 throw new IAMException(IAMException.IAMErrorCode.OP110);
	    	     }
	         }
	    	 if(inv.getResendLimit() >= AccountsConfiguration.ACCOUNT_REINVITE_MAX_LIMIT.toIntValue())
	         {
	         	 LOGGER.log(Level.WARNING,"Resend count limit reached for the invitation");
	         	 if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
	         		 throw new IAMException(IAMException.IAMErrorCode.OP111);
	         	 }
	         }
	         List<AccountsProto.Account.Invitation.InvitationDetails> invDetLIst =inv.getInvitationDetailsList();
	         int rejectStatusCount = 0;
	         if(invDetLIst != null)
	         {
		         for(AccountsProto.Account.Invitation.InvitationDetails invdet : invDetLIst)
		         {
		         	if(invdet.getRejectStatus() == 2)
		         	{
		         		rejectStatusCount++;
		         	}
		         }
	         }
	         // With three or more details at reject status 2, the invitation status is saved as 2
	         // before the optional OP110. Later calls then stop at the first check.
	         if(rejectStatusCount >= 3)
	         {
	         	invUri.PUT(AccountsProto.Account.Invitation.newBuilder().setInviteStatus(2).build());
	         	LOGGER.log(Level.WARNING,"The user already rejected the three appaccount invitation");
	         	if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
	         		throw new IAMException(IAMException.IAMErrorCode.OP110);
	         	}
	         }
    }
    
    /**
     * Service-org version of the resend counter. It adds one to the row's RESEND_LIMIT under the
     * "allow.restrict" and "reinvite.restrict" rules used for invitation details.
     */
    public static Row increaseSorgInvResendLimit(HandlerInfo handlerInfo) throws Exception 
    {
        Row row = handlerInfo.getRow();
        if(handlerInfo.getURI()!=null)
        {
        	AccountsDataObject.IAMServiceOrgInvitation invDet = new AccountsDataObject.IAMServiceOrgInvitation(row);
        	boolean isValidToRestrict = false;
    		if(handlerInfo.getURI().getAttribute("allow.restrict") == null) {
    			isValidToRestrict = (handlerInfo.getURI().getAttribute("reinvite.restrict") == null && MailUtil.isMailEnabled(handlerInfo.getURI()));
    		}
    		else {
    			isValidToRestrict = handlerInfo.getURI().getAttribute("reinvite.restrict") == null;
    		}
        	if("true".equals(AccountsConfiguration.getConfiguration("enable.account.reinvite.restrict", "true")) && isValidToRestrict)
        	{
		        int resendLimit = invDet.getResendLimit()+1;
		        row.set(AccountsInternal.RESOURCE.SERVICEORGINVITATION.RESEND_LIMIT.column(), resendLimit);
        	}
	    }
        return row;
    }
    
    
    /**
     * Service-org version of the INVITED_BY stamp. It has the same Zaid and Zuid requirement and
     * writes to the SERVICEORGINVITATION table.
     */
    public static Row checkAndAddCurrentUserZuidForSorg(HandlerInfo handlerInfo) throws Exception 
    {
        Row row = handlerInfo.getRow();
        if(handlerInfo.getURI()!=null)
        {
            AuthHeader header = handlerInfo.getURI().getAuthHeader();
            if(header != null && header.getZaid() != null && header.getZuid() != null)
            {
                row.set(AccountsInternal.RESOURCE.SERVICEORGINVITATION.INVITED_BY.column(), header.getZuid());
            }
        }
        return row;
    }
    
    /**
     * Service-org version of the status check. It applies the status 2 and resend-limit
     * restrictions but has no reject counting and sends no mail. For status 0 it refuses invitees
     * who are already members.
     */
    public static Row checkInvitationStatusAndResendForSorg(HandlerInfo handlerInfo) throws Exception 
    {
        Row row = handlerInfo.getRow();
        if(handlerInfo.getURI()!=null)
        {
        	AccountsDataObject.IAMServiceOrgInvitation accountInv = new AccountsDataObject.IAMServiceOrgInvitation(row);
        	int status = accountInv.getStatus();
        	
        	AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
        	// Walks up from the invitation row through the data object: to the sub-service row,
        	// then the service org row, then the org type row. Together these supply the parts of
        	// the invitation and member URIs.
        	AccountsDataObject.IAMServiceOrgSubService serviceOrgsubS = new AccountsDataObject.IAMServiceOrgSubService(adO.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), row));
        	AccountsDataObject.IAMServiceOrg serviceOrg = new AccountsDataObject.IAMServiceOrg(adO.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), serviceOrgsubS.getRow()));
        	AccountsDataObject.IAMServiceOrgType serviceOrgType = new AccountsDataObject.IAMServiceOrgType(adO.getRow(AccountsInternal.RESOURCE.SERVICEORGTYPE.sqlname(), serviceOrg.getRow()));
	        
        	AccountsInternal.ServiceOrgInvitationURI invUri = AccountsInternal.getServiceOrgInvitationURI(serviceOrgType.getOrgType(),serviceOrg.getZsoid(),serviceOrgsubS.getSubOrgType(),accountInv.getEmailId());
	        AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation inv = invUri.GET();
	        // Uses the same rule as the account invitation: the row's status must be neither 2 nor
	        // 1, mail must be enabled, and "reinvite.restrict" must be absent.
	        boolean isValidToRestrict = (status != 2 && status != 1 && MailUtil.isMailEnabled(handlerInfo.getURI()));
	        if(inv != null && "true".equals(AccountsConfiguration.getConfiguration("enable.account.reinvite.restrict", "true")) && handlerInfo.getURI().getAttribute("reinvite.restrict") == null && isValidToRestrict)
	        {
	        	if(inv.getStatus() == 2)
		        {
		        	LOGGER.log(Level.WARNING,"The user already rejected the three appaccount invitation");
		        	if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
		        		throw new IAMException(IAMException.IAMErrorCode.OP110);
		        	}
		        }
	        	if(inv.getResendLimit() >= AccountsConfiguration.ACCOUNT_REINVITE_MAX_LIMIT.toIntValue())
		        {
		        	LOGGER.log(Level.WARNING,"Resend count limit reached for the invitation");
		        	if("true".equals(AccountsConfiguration.getConfiguration("enable.reinvite.throw.error", "true"))) {
		        		throw new IAMException(IAMException.IAMErrorCode.OP111);
		        	}
		        }
	        }
	        // For status 0 the invitee email is resolved to a user. O126 is raised only if that
	        // user exists and is already a member of this sub-service, so unknown emails pass.
	        if(status == 0)
	        {
	        	String emailid = accountInv.getEmailId();
	        	User u = Util.USERAPI.getUser(emailid);
	        	if(u != null && AccountsInternal.getServiceOrgMemberURI(serviceOrgType.getOrgType(),serviceOrg.getZsoid(),serviceOrgsubS.getSubOrgType(),u.getZuid()).GET() != null)
	        	{
	        		throw new IAMException(IAMException.IAMErrorCode.O126);
	        	}
	        }
        }
        return row;
    }
}
