/*
 * Handlers for user email records, each driven by a HandlerInfo that carries the request URI, the
 * row or message, and the DataObject holding the related account and user rows. The delete and
 * update handlers refuse to remove or rename a verified email of a non-client account when that
 * address is hosted in mail, and the after-delete handler removes the agent email record and may
 * send an email-update notification. Adding an email validates its format, plus sign and blocked
 * domain, checks org domain restriction and primary-account conflicts, registers the address with
 * the agent email resource, and settles which address is primary. Other handlers sync confirmation
 * or deletion status to CRM and campaigns and request a user cache clear. Most handlers return
 * early for user or DC migration.
 */
package com.zoho.accounts.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.AccountType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.Preference;
import com.zoho.accounts.AccountsProto.Account.User.UserEmail;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.UserDetailsSyncUseCases;
import com.zoho.accounts.internal.util.EmailValidator;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMAccount;
import com.zoho.data.AccountsDataObject.IAMUser;
import com.zoho.data.AccountsDataObject.IAMUserEmail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailHandler {
	
	private static final Logger LOGGER = Logger.getLogger(EmailHandler.class.getName());
	
	/**
	 *  This handles before delete email 
	 *  
	 * @param handlerInfo
	 * @throws Exception
	 */
	public static void deleteUserEmail (HandlerInfo handlerInfo) throws Exception {
		
		// The whole check is skipped for user and DC migration, so migrated deletes never hit the
		// hosted-in-mail guard.
		if(!HandlerUtil.isUserMigration(handlerInfo.getURI()) && !HandlerUtil.isDCMigration(handlerInfo.getURI())) {
			boolean isClientAccount = false;
			UserEmail email = (UserEmail) handlerInfo.getMessage();
			DataObject dO = handlerInfo.getDataObject();
			// The account row must already be in this DataObject, found by the parent's ZAID,
			// because IAMAccount is built straight from it.
			Criteria c = new Criteria(Column.getColumn(RESOURCE.ACCOUNT.sqlname(), RESOURCE.ACCOUNT.ZAID.column()), email.getParent().getZaid(), 0);
			Row accountRow = dO.getRow(RESOURCE.ACCOUNT.sqlname(), c);
			IAMAccount acc = new IAMAccount(accountRow);
			isClientAccount = AccountType.CLIENT.toString().equalsIgnoreCase(acc.getAccountType());
			// Only verified emails of non-client accounts are guarded; unverified or
			// client-account emails can always be deleted here.
			if(!isClientAccount && email.getIsVerified()) {
				if(CSPersistenceAPIImpl.isEmailHostedInMail(email.getEmailId())) {
					throw new IAMException(IAMErrorCode.DHE101);
				}
			}
		}
	}
	
	/**
	 * This handles after delete email 
	 * 
	 * @param handlerInfo
	 * @throws Exception
	 */
	public static void deleteUserEmailInSystemSpace(HandlerInfo handlerInfo) throws Exception {
		
		// Unlike deleteUserEmail, this runs during DC migration; only user migration skips it, and
		// the DC migration case only suppresses the final notification.
		if(!HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			UserEmail email = (UserEmail) handlerInfo.getMessage();
			DataObject dO = handlerInfo.getDataObject();
			Criteria c = new Criteria(Column.getColumn(RESOURCE.ACCOUNT.sqlname(), RESOURCE.ACCOUNT.ZAID.column()), email.getParent().getZaid(), 0);
			Row accountRow = dO.getRow(RESOURCE.ACCOUNT.sqlname(), c);
			IAMAccount acc = new IAMAccount(accountRow);
			String zuid = email.getParent().getZuid();
			// Without a valid parent ZUID, the "_@DOUBLE_SLASH@" value is used as the ZUID and
			// also passed to getZAIDFromZUID for the ZAID part of the agent URI.
			if(!IAMUtil.isValid(zuid)) {
				zuid = "_@DOUBLE_SLASH@";
			}
			boolean isClientAccount = AccountType.CLIENT.toString().equalsIgnoreCase(acc.getAccountType());
			// The agent email record is deleted before any of the checks below, so it is removed
			// for every account type, verified or not.
			AgentResource.getEmailURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid, email.getEmailId()).DELETE();
			// Notification is considered only for verified emails of non-client accounts, and only
			// when the request targets the user email resource itself rather than a parent
			// resource.
			if(!isClientAccount && email.getIsVerified() && RESOURCE.USEREMAIL.table().equalsIgnoreCase(handlerInfo.getURI().getResourceType())) {
				AccountType accType = AccountType.getAccountType(acc.getAccountType());
				if(accType != null && accType.isOrg()) {
					Criteria uc = new Criteria(Column.getColumn(RESOURCE.USER.sqlname(), RESOURCE.USER.ZUID.column()), email.getParent().getZuid(), 0);
					Row userRow = dO.getRow(RESOURCE.USER.sqlname(), uc);
					IAMUser iamUser = new IAMUser(userRow);
					if(iamUser.getUserRole() != 2) {
						String[] em = email.getEmailId().split("@");
						String emailIdDomain = (em.length == 2)?em[1]:"";
						OrgDomain orgDomain = Util.isValid(emailIdDomain) ? com.adventnet.iam.internal.Util.ORGAPI.getOrgDomain(emailIdDomain) : null;
						if(orgDomain != null && orgDomain.isVerified()) {
							return;
						}
					}
				}
				// Reached for non-org accounts, role-2 users, or unverified or unknown domains; DC
				// migration still suppresses the notification.
				if(!HandlerUtil.isDCMigration(handlerInfo.getURI())) {
					com.adventnet.iam.internal.Util.notifyEmailUpdate(email.getEmailId(), zuid);
				}
			}
		}
		
	}
	
	/**
	 * This method is used to add email where it checks whether the email is already exist or not 
	 * If the email is not exist then it has created row and added to the datasbase 
	 * 
	 * @param handlerInfo
	 * @return Row
	 * @throws Exception
	 */
	
	public static Row addUserEmail (HandlerInfo handlerInfo) throws Exception {
		// User migration stores the row as given with none of the checks or agent registration
		// below.
		if(HandlerUtil.isUserMigration(handlerInfo.getURI())){
			return handlerInfo.getRow();
		}
		boolean isClientAccount = false;
		Row row = handlerInfo.getRow();
		
		DataObject dO = handlerInfo.getDataObject();
		// The account row is taken from the DataObject as the one related to the email row being
		// added.
		Row accountRow = dO.getRow(RESOURCE.ACCOUNT.sqlname(), row);
		IAMAccount acc = new IAMAccount(accountRow);
		isClientAccount = AccountType.CLIENT.toString().equalsIgnoreCase(acc.getAccountType());
		IAMUserEmail ue = new IAMUserEmail(row);
        String emailId = ue.getEmailId();
        String resourceType = null;
        
        String emailIdDomain = null;
        String[] em = emailId.split("@");
        emailIdDomain = (em.length == 2)?em[1]:"";
        // A non-client account may not add an address whose domain is verified by a different org
        // (ZAID differs from the domain's ZOID) when that org's policy restricts signup to its
        // domain; this fails with U130, and a domain owned by the same org passes.
        if(!isClientAccount) {
            OrgDomain orgDomain = Util.isValid(emailIdDomain) ? com.adventnet.iam.internal.Util.ORGAPI.getOrgDomain(emailIdDomain) : null;
            if (orgDomain != null && orgDomain.isVerified() && !acc.getZaid().equals(String.valueOf(orgDomain.getZOID()))) {
                OrgPolicy orgPolicy = com.adventnet.iam.internal.Util.ORGAPI.getOrgPolicy(orgDomain.getZOID());
                if (orgPolicy != null && orgPolicy.isDomainRestrictionAllowedforsignup()) {
                    LOGGER.log(Level.INFO, "cannot able to add user due to domain restriction by orgadmin.");
                    throw new IAMException(IAMErrorCode.U130);
                }
            }
        }
        // The resource type comes from the current thread URI first, then the handler URI; failing
        // both, it is inferred as ACCOUNT if account rows were added, else USER if user rows were
        // added, else USEREMAIL.
        if(URI.getCurrentURI() != null) {
        	resourceType = URI.getCurrentURI().getResourceType();
        }
        else if(handlerInfo.getURI()!=null){
        	resourceType = handlerInfo.getURI().getResourceType();
        }
        else{
        	resourceType = ((dO.getAddedRows(RESOURCE.ACCOUNT.sqlname())!=null)?RESOURCE.ACCOUNT.table()
        			:((dO.getAddedRows(RESOURCE.USER.sqlname()) != null) ? RESOURCE.USER.table() : RESOURCE.USEREMAIL.table()));
        }
        Row userRow = null;
        // For user, account and register requests the user row is part of this same data object;
        // for a plain email add it must be read from the account's persistence by the user's ZUID.
        if(RESOURCE.USER.table().equals(resourceType) || RESOURCE.ACCOUNT.table().equals(resourceType) || RESOURCE.REGISTER.table().equals(resourceType)) {
        	// For user, account and register requests the user row is looked up as the row related
        	// to the email row in this DataObject.
        	userRow = dO.getRow(RESOURCE.USER.sqlname(), row);
        }
        else {
        	// The persistence is looked up with the account's ZAID, and the user is read by the
        	// ZUID stored on the email row.
        	Persistence persistence = (Persistence) BeanUtil.lookup("Persistence", acc.getZaid());
        	DataObject userDo = persistence.get(RESOURCE.USER.sqlname(), new Criteria(Column.getColumn(RESOURCE.USER.sqlname(), RESOURCE.USER.ZUID.column()), row.get(RESOURCE.USER.ZUID.column()), 0, false));
        	userRow = userDo.getRow(RESOURCE.USER.sqlname());
        }
        
        // Conflict checks run unless the current URI is in migration mode; a missing current URI
        // still runs them.
        if(URI.getCurrentURI() == null || !URI.getCurrentURI().isMigrationMode()) {
        	if (!Util.isMultiAccountDisabled()) {

	        	// With multi-account enabled, only users of the "ZOHO" auth type are checked: the
	        	// primary account found from the user's ZUID and the one found from the email must
	        	// share a ZAID, and if either lookup returns null the check is skipped.
	        	String authType = (String)userRow.get(RESOURCE.USER.AUTH_TYPE.column());
	        	if("ZOHO".equals(authType)) {
		            ZUID primaryZuid1 = AuthUtil.getPrimaryZuidFromZuid((String) userRow.get(RESOURCE.USER.ZUID.column()));
		            ZUID primaryZuid2 = AuthUtil.getPrimaryZuidFromEmail(emailId);
			        if (primaryZuid2 != null && primaryZuid1 != null && !primaryZuid2.getZaid().equals(primaryZuid1.getZaid())) {
			        	throw new UnsupportedOperationException("Conflicting account. User is added with different set of primary accounts ! "+ emailId + "," + primaryZuid1 + "," + primaryZuid2);
			        }
	        	}
	        	
	        }
	        else {
	        	// With multi-account disabled, the agent email is looked up by address alone using
	        	// placeholder ZAID and ZUID; any hit rejects a non-client account with Z102.
	        	ZUID.Email eMail = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", emailId).GET();
	        	if(eMail != null && !acc.getAccountType().equalsIgnoreCase(AccountType.CLIENT.name())) {
	        		LOGGER.log(Level.INFO, "Multi account disabled. So Conflicting account. Already User is added with this emailid :: {0}, zuid :: {1}", new Object[]{emailId, eMail.getZuid()});
	        		throw new ResourceException(RESOURCE.USEREMAIL.table(), ResourceException.ResourceErrorCode.Z102, "Email id already exists.");
	        	}
	        }
        }
	        
	    String zuid = (String) userRow.get(RESOURCE.USER.ZUID.column());
	    if(!acc.getAccountType().equalsIgnoreCase(AccountType.CLIENT.name())) {
		    	// Non-client accounts register the email with the agent resource only when no
		    	// record exists for this ZUID and address, and the new agent URI is stored as an
		    	// attribute on the handler info.
		    	ZUID.Email e = AgentResource.getEmailURI("_@DOUBLE_SLASH@", zuid, emailId).GET();
	
	        if (e == null) {
	        	e = ZUID.Email.newBuilder().setEmailId(emailId).setZuid(zuid).build();
				AgentResource.getEmailURI(acc.getZaid(), zuid).POST(e);
				handlerInfo.setURIAttribute(AgentResource.getEmailURI(acc.getZaid(), zuid, emailId));
	        }
	    
	    }
        // For user, account and register requests the other email rows under the user are in this
        // DataObject; if none of them is primary, or there are none, the new email becomes primary
        // through ue, which wraps the returned row.
        if(RESOURCE.USER.table().equals(resourceType) || RESOURCE.ACCOUNT.table().equals(resourceType) || RESOURCE.REGISTER.table().equals(resourceType)) {
	        List<String> rl = new ArrayList<String>(1);
	        rl.add(RESOURCE.USEREMAIL.sqlname());
	        DataObject tdO = dO.getDataObject(rl, userRow);
	        if (tdO != null) {
	        	Criteria cri = new Criteria(new Column(RESOURCE.USEREMAIL.sqlname(), RESOURCE.USEREMAIL.IS_PRIMARY.column()), true, 0, false);
	        	Row primaryEmailRow = tdO.getRow(RESOURCE.USEREMAIL.sqlname(), cri);
	        	if (primaryEmailRow == null) {
	        		ue.setIsPrimary(true);
	        	}
	        }
	        else {
	        	ue.setIsPrimary(true);
	        }
        }
        else {
        	/* 
        	 * To create the primary email
        	 * 
        	 * */
            UserEmail pemail = null;
            try {
	        	// For a plain email add the stored primary email is queried from persistence,
	        	// since the user's other emails are not in this DataObject.
	        	pemail = Accounts.getUserEmailURI(acc.getZaid(), zuid).getQueryString().setCriteria(new com.zoho.resource.Criteria(RESOURCE.USEREMAIL.IS_PRIMARY, "true")).build().GET();
	        	if (pemail == null) {
	        		Criteria cri = new Criteria(new Column(RESOURCE.USEREMAIL.sqlname(), RESOURCE.USEREMAIL.IS_PRIMARY.column()), true, 0, false);
	        		// With no stored primary, the new email is made primary only if the DataObject
	        		// also holds no primary row, so two primaries added in one request are not
	        		// both forced on.
	        		Row primaryEmailRow = (dO.containsTable(RESOURCE.USEREMAIL.sqlname())) ? dO.getRow(RESOURCE.USEREMAIL.sqlname(), cri) : null;
	        		// Diagnostic logging fires only when the primary.mail.issue.debug setting is
	        		// "true" and the request comes from one specific service.
	        		if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("primary.mail.issue.debug","false")) && "virtualoffice".equalsIgnoreCase(Invoker.getRequestServiceName())) {
	        			LOGGER.log(Level.INFO, " @12@ No Primary Email address found");
	        		}
	        		if(primaryEmailRow == null){
	        			ue.setIsPrimary(true);
	        		}
	        	}
	        	else if(Boolean.TRUE.equals(ue.getIsPrimary())){
	        		handlerInfo.getURI().addAttribute("X-Email", pemail);
		        	if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("primary.mail.issue.debug","false")) && "virtualoffice".equalsIgnoreCase(Invoker.getRequestServiceName())) {
		        		LOGGER.log(Level.INFO, "@12@ Going to update as secondary email address");
		        	}
		        	Accounts.getUserEmailURI(acc.getZaid(), zuid).PUT(UserEmail.newBuilder().setIsPrimary(false).build());
	            	
	            }    
	        } catch (Exception ex) {
	        	LOGGER.log(Level.WARNING, "Exception while updating primary", ex);
	            pemail = null;
	            throw ex;
	        }
        }
    	return row;
	 }
	 	
	/**
	 * This method is used to update the primary email 
	 * 
	 * @param handlerInfo
	 * @return Object
	 * @throws Exception
	 */
	public static Object updatePrimaryEmail(HandlerInfo handlerInfo) throws Exception {
		// The new IS_PRIMARY value is returned unchanged; the code only acts when it is true.
		Boolean isPrimary = (Boolean) handlerInfo.getColumnValue();
		if (isPrimary) {
			DataObject dO = handlerInfo.getDataObject();
			IAMUser userRow = new IAMUser(dO.getRow(RESOURCE.USER.sqlname(), handlerInfo.getRow()));
			IAMAccount account =new IAMAccount(dO.getRow(RESOURCE.ACCOUNT.sqlname(), userRow.getRow()));
			com.zoho.resource.Criteria crit = new com.zoho.resource.Criteria(RESOURCE.USEREMAIL.IS_PRIMARY, Boolean.valueOf(true));
			// The PUT that clears isPrimary is sent to the same criteria-filtered URI, so it
			// targets the email rows currently marked primary, and it is sent only if the GET
			// finds one.
			if(Accounts.getUserEmailURI(account.getZaid(), userRow.getZuid()).getQueryString().setCriteria(crit).build().GET()!=null) {
				Accounts.getUserEmailURI(account.getZaid(), userRow.getZuid()).getQueryString().setCriteria(crit).build().PUT(UserEmail.newBuilder().setIsPrimary(false).build());
		    }
		}
		return isPrimary;
	}
	
	/**
	 * This method will update the user details to CRM and Campaign Ties..
	 * 
	 * @param handlerInfo
	 * @throws Exception
	 */
	
	public static void updateEmailConfirmation(HandlerInfo handlerInfo) throws Exception {
		Object columnValue = handlerInfo.getColumnValue();
		Row row = handlerInfo.getRow();
		Row userRow = handlerInfo.getDataObject().getRow(RESOURCE.USER.sqlname(), row);
		IAMAccount account =new IAMAccount(handlerInfo.getDataObject().getRow(RESOURCE.ACCOUNT.sqlname(), userRow));
		// Sync runs only when the value is set to true, outside DC migration, for non-client
		// accounts, and below only for the primary email.
		if (!HandlerUtil.isDCMigration(handlerInfo.getURI()) && columnValue != null && (Boolean) columnValue && !AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())) {
			boolean isPrimary = (Boolean) row.get(RESOURCE.USEREMAIL.IS_PRIMARY.column());
			if (isPrimary) {
				String email = (String) row.get(RESOURCE.USEREMAIL.EMAIL_ID.column());
				String country = null;
				boolean isCampaignSyncNeeded = false;
				IAMUser user = new IAMUser(userRow);
				if (user != null && account != null) {
					String zuid = user.getZuid();
					country = user.getCountryCode();
					String zaid = account.getZaid();
					Preference prefObject = Accounts.getPreferenceURI(zaid, zuid).GET();
					// A missing preference counts as 0; any non-zero newsletter subscription
					// selects the newsletter-and-CRM use case, otherwise CRM only.
					int pref = prefObject != null ? prefObject.getNewsLetterSubscription() : 0;
					if (pref != 0) {
						isCampaignSyncNeeded = true;
					}
				}
				HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(isCampaignSyncNeeded ? UserDetailsSyncUseCases.NEWS_LETTER_AND_CRM_SYNC : UserDetailsSyncUseCases.ONLY_CRM_SYNC_AS_CONFIRMED_USER_ACCOUNT, email, null, country);
				
			}
		}
	}
	
	/**
	 * This method is used to check whether Email is Valid or not
	 * 
	 * if Valid then returns the email Id
	 * 
	 * @param handlerInfo
	 * @return String
	 * @throws Exception
	 */
	
	public static String isValidEmailId(HandlerInfo handlerInfo) throws Exception {
		String emailid = (String)handlerInfo.getRow().get("EMAIL_ID");
		// User migration returns the raw, untrimmed value; trimming happens first, so DC migration
		// gets the trimmed address with no further checks.
		if(HandlerUtil.isUserMigration(handlerInfo.getURI())){
			return emailid;
		}
		if(emailid !=null) {
			emailid =emailid.trim();
		}
		if (HandlerUtil.isDCMigration(handlerInfo.getURI())){
			return emailid;
		}
		// Format failure raises U104 before any account lookup.
		if(!IAMUtil.isValidEmailId(emailid))
   	 		throw new IAMException(IAMErrorCode.U104);
		
		Row row = handlerInfo.getRow();
		AccountsDataObject dO =  (AccountsDataObject) handlerInfo.getDataObject();
		Row accountRow = dO.getRow(RESOURCE.ACCOUNT.sqlname(), row);
		IAMAccount acc = new IAMAccount(accountRow);
		/* Check for plus character */
		if(emailid.contains("+")){
			boolean isAllowed = false;
			/* Check with respect to org policy */
			if(AccountType.getAccountType(acc.getAccountType()).isOrg() || AccountType.CLIENT.name().equalsIgnoreCase(acc.getAccountType())){
				OrgPolicy orgPolicy = com.adventnet.iam.internal.Util.ORGAPI.getOrgPolicy(Long.valueOf(acc.getZaid()));
				if(orgPolicy!=null && orgPolicy.isPlusSymbolAllowedInUserEmail()){
					isAllowed =true;
				}
			}
			if(!isAllowed && emailid.split("@").length==2 && !EmailValidator.isPlusCharacterAllowed(emailid.split("@")[1])){
				throw new IAMException(IAMErrorCode.U131);
			}
		}
		// Blocked-domain addresses are only restricted for non-client accounts; client accounts
		// pass straight through.
		if(IAMUtil.isEmailHavingBlockedEmailDomain(emailid) || DCLUtil.isBlockedEmailDomain(emailid)) {
            
            
            IAMUser urow = dO.getIAMUser();
            if (!acc.getAccountType().equals(AccountType.CLIENT.name())) {
                User currentUser = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(urow.getZuid()));
                // When no user exists yet for this ZUID, the address is accepted only if the URI
                // attribute "post-zoho-mail" is "true"; otherwise U142.
                if (currentUser == null) {
                    if (handlerInfo.getURI().getAttribute("post-zoho-mail") != null && "true".equalsIgnoreCase(handlerInfo.getURI().getAttribute("post-zoho-mail").toString())) {
                        return emailid;
                    } else {
                        
                        throw new IAMException(IAMErrorCode.U142);
                    }
                } else if (currentUser.getZohoID() == null) {
                    UserEmail ue = null;
                    try {
                        ue = (UserEmail) RestProtoUtil.GET(Accounts.getUserEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", emailid));
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "", e);
                        throw e;
                    }
                    if (ue != null) {
                        throw new IAMException(IAMErrorCode.U142);
                    }
                } else if (!emailid.equalsIgnoreCase(currentUser.getZohoID() + com.adventnet.iam.internal.Util.getBlockedEmailDomain())) {
                    throw new IAMException(IAMErrorCode.U142);
                }
            }
        }
		return emailid;
	}

    public static String updateUserEmail(HandlerInfo handlerInfo) throws Exception {

        String emailId = (String) handlerInfo.getRow().get("EMAIL_ID");
        boolean isClientAccount = false;
        URI uri = handlerInfo.getURI();
        DataObject dO = handlerInfo.getDataObject();
        AccountsDataObject ado = (AccountsDataObject) dO;
        IAMAccount acc = ado.getIAMAccount();
        isClientAccount = AccountType.CLIENT.toString().equalsIgnoreCase(acc.getAccountType());
        if(!isClientAccount) {
            // The check applies only to non-client accounts and only to updates addressed to a
            // single user email instance, whose resource instance is the old address.
            if(uri != null && uri.isInstance() && RESOURCE.USEREMAIL.table().equalsIgnoreCase(uri.getResourceType())) {
                final String oldemailid = uri.getResourceInstance();
                final IAMUserEmail ue =  new IAMUserEmail(handlerInfo.getRow());
                // Renaming a verified email to a different address is refused with DHE101 when the
                // old address is hosted in mail; the same address or an unverified email passes.
                if(ue.getIsVerified() && !oldemailid.equals(emailId)) {
                    if(CSPersistenceAPIImpl.isEmailHostedInMail(oldemailid)) {
                        throw new IAMException(IAMErrorCode.DHE101);
                    }
                }
                if(oldemailid == null) {
                    throw new IAMException(IAMErrorCode.DHE101);
                }
            }
        }
        // The new email id is returned unchanged as the column value.
        return emailId;
    }

    public static Row checkForBlockedDomain(HandlerInfo handlerInfo) throws Exception {
        Row row = handlerInfo.getRow();
        if(HandlerUtil.isUserMigration(handlerInfo.getURI())){
    		return handlerInfo.getRow();
    	}
        String emailid = (String)handlerInfo.getRow().get("EMAIL_ID");
        if (HandlerUtil.isDCMigration(handlerInfo.getURI())){
    		return handlerInfo.getRow();
    	}
        // When the configured flag is on, any plus sign is refused with U131 before the
        // blocked-domain check, for client accounts as well.
        if(AccountsConfiguration.BLOCK_PLUS_CHARACTER_IN_EMAIL.toBooleanValue() && emailid.contains("+")){
        	throw new IAMException(IAMErrorCode.U131);
        }
        // A blocked-domain address is allowed for client accounts, and for others only when its
        // local part matches the user's own identity.
        if(DCLUtil.isBlockedEmailDomain(emailid)) {
            
            DataObject dO = handlerInfo.getDataObject();
            AccountsDataObject ado = (AccountsDataObject) dO;
            AccountsDataObject.IAMAccount account = ado.getIAMAccount();
            if(AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType())){
            	return row;
            }
            String zaid = account.getZaid();
            Row userRow = dO.getRow(RESOURCE.USER.sqlname(),row);
            IAMUser user = new IAMUser(userRow);
            User currentUser = IAMUtil.getCurrentUser();
            String localPart = emailid.split("@")[0];
            boolean isNotAllowed = true;
            // If the row's user is the logged-in user, the local part must equal getZohoID
            // case-insensitively, so "jane@..." passes for ID "jane".
            if(currentUser != null && user.getZuid().equals(currentUser.getZuid()) ) {
                if(localPart.equalsIgnoreCase(currentUser.getZohoID())) {
                    isNotAllowed = false;
                }
            }else {
                // For any other user, or with no logged-in user, a screen name equal to the local
                // part must exist for that user and be flagged as an email id.
                AccountsProto.Account.User.ScreenName screenname = Accounts.getScreenNameURI(zaid, user.getZuid(),localPart).GET();
                if(screenname != null && screenname.getIsZohoEmailId()) {
                    isNotAllowed = false;
                }
            }
            if(isNotAllowed) {
                throw new IAMException(IAMErrorCode.U142,emailid+" mail id cannot be added");
            }
            
        }
        return row;
    }

    /**
     * Failures are logged and swallowed, so a failed cache-clear message never fails the email
     * operation.
     */
    public static void notifyUserCacheClearance(HandlerInfo handlerInfo){
        try {
            AccountsDataObject ado = (AccountsDataObject) handlerInfo.getDataObject();
            AccountsDataObject.IAMUser userRow = new AccountsDataObject.IAMUser(ado.getRow(RESOURCE.USER.sqlname(),handlerInfo.getRow()));
            String zuid = userRow.getZuid();
            // A message is sent only when the related user row yields a ZUID.
            if(zuid != null) {
                RedisMessageInterface.notifyUserTicketClear(zuid);
            }
        }catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while sending notification to clear user cache ", e);
        }
    }
    
    public static void pushToCampaignsAndCRMdata(HandlerInfo handlerInfo) throws Exception {
        Row userRow = handlerInfo.getDataObject().getRow(RESOURCE.USER.sqlname(), handlerInfo.getRow());
        IAMAccount account = new IAMAccount(handlerInfo.getDataObject().getRow(RESOURCE.ACCOUNT.sqlname(), userRow));
        // Sync runs outside DC migration, for non-client accounts, and only when the request
        // targets the user email resource.
        if (!HandlerUtil.isDCMigration(handlerInfo.getURI()) && !AccountType.CLIENT.name().equalsIgnoreCase(account.getAccountType()) && RESOURCE.USEREMAIL.table().equalsIgnoreCase(handlerInfo.getURI().getResourceType())) {
            
            IAMUser u = new IAMUser(userRow);
            UserEmail email = (UserEmail) handlerInfo.getMessage();
            User user = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(u.getZuid()));
            UserPreference pref = user.getUserPreference();
            // The address sent to sync is the contact email; with no contact email but a getZohoID
            // value it becomes that value plus "@" and the mail domain, and with neither it is
            // built from the ZUID and a fixed suffix.
            String updateEmail = (user.getContactEmail() == null && user.getZohoID() != null) ? (user.getZohoID() + "@" + IAMProxy.getMailDomain()) : user.getContactEmail();
            updateEmail = (updateEmail == null) ? (user.getZUID() + "@nonemailaccount.zohoaccounts") : updateEmail;
            // A non-zero newsletter subscription selects the newsletter-and-CRM delete use case,
            // otherwise CRM only; the deleted address is passed alongside the address to keep.
            if (pref != null && pref.getNewsLetterSubscription() != 0) {
        	HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(UserDetailsSyncUseCases.DELETE_EMAIL_UPDATE_NEWS_LETTER_AND_CRM_SYNC, updateEmail, email.getEmailId(), user.getCountry());
            } else {
        	HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(UserDetailsSyncUseCases.DELETE_EMAIL_UPDATE_CRM_SYNC, updateEmail, email.getEmailId(), user.getCountry());
            }
        }
    }
}
