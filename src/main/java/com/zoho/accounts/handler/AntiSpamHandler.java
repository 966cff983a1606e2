/*
 * Runs anti-spam checks as data handlers for inserts of users, usernames, emails, full names and
 * domains, and for service activation. Each check reads values from the handler row and its
 * related rows in the AccountsDataObject and works out the calling service. It then asks
 * IAMSpamUtil for a verdict and rejects with AS101 (AS103 for domains) when that service is
 * blocked. Other failures are logged and the row passes through. handleAddUser records its verdict
 * on the request for the later username, email and full-name checks, and on the URI as
 * "antispam.status", which addSpamStaus then persists to user system properties. The two
 * activation methods act only when a service-details column changes to 1.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.IAMSpamStatus;
import com.adventnet.iam.internal.IAMSpamUtil;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.UserEmail;
import com.zoho.accounts.AccountsProto.Account.User.UserSystemProperties;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMAccount;
import com.zoho.data.AccountsDataObject.IAMAccountDomain;
import com.zoho.data.AccountsDataObject.IAMUser;
import com.zoho.data.AccountsDataObject.IAMUserEmail;
import com.zoho.data.AccountsDataObject.IAMUserScreenName;
import com.zoho.data.AccountsDataObject.IAMUserServiceDetails;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Main class for handling validation of spam requests.
 */
public class AntiSpamHandler
{
	private static final Logger LOGGER = Logger.getLogger(AntiSpamHandler.class.getName());

	// User insertion validator
	public static Row handleAddUser(HandlerInfo handlerInfo) throws Exception
	{
		// Every path that does not throw returns this same row unchanged; the method only vets the
		// insert and rejects it by throwing AS101.
		Row row = handlerInfo.getRow();
		try
		{
			// Close-account, user and DC migrations skip the whole check, and so does a call with
			// no URI.
			if(!HandlerUtil.isCloseAccountMigration(handlerInfo.getURI()) && handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI()) && !HandlerUtil.isDCMigration(handlerInfo.getURI()))
			{
				// A verdict placed on the URI under "asresponse" is reused as is; only when it is
				// absent is a fresh account-creation check made below.
				IAMSpamStatus asresponse = (IAMSpamStatus) handlerInfo.getURI().getAttribute("asresponse");
				IAMUser userRow = new IAMUser(row);
				
				AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
				// Email, screen name and mobile screen name come from rows related to the user
				// row; any of them may be missing, in which case its value stays the empty string.
				Row ueRow = ado.getRow(Accounts.RESOURCE.USEREMAIL.sqlname(),row);
				Row snRow = ado.getRow(Accounts.RESOURCE.SCREENNAME.sqlname(),row);
				Row umScreenName = ado.getRow(Accounts.RESOURCE.MOBILESCREENNAME.sqlname(), row);
				Row accRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
				IAMAccount accObj = new IAMAccount(accRow);
				String emailID = "";
				String userName = "";
				String phoneWithDial = "";
				if(ueRow != null)
				{
					emailID = (String)ueRow.get(Accounts.RESOURCE.USEREMAIL.EMAIL_ID.column());
				}
				if(snRow !=  null)
				{
					userName = (String)snRow.get(Accounts.RESOURCE.SCREENNAME.SCREEN_NAME.column());
				}
				if(umScreenName != null)
				{
					phoneWithDial = (String)umScreenName.get(Accounts.RESOURCE.MOBILESCREENNAME.MOBILE_SCREEN_NAME.column());
				}
				// With no current request the service name stays "AaaServer"; with one, the
				// "servicename" parameter wins, then the invoker's service name, then "AaaServer".
				// Unlike the other checks, the name is not normalised through the service registry
				// here.
				String serviceName = "AaaServer";
				if (URI.getCurrentRequest() != null) {
					serviceName = URI.getCurrentRequest().getParameter("servicename") != null ? URI.getCurrentRequest().getParameter("servicename") : null;
					if(serviceName == null)
					{
						serviceName = Invoker.getRequestServiceName() != null ? Invoker.getRequestServiceName() : "AaaServer";
					}
				}
				String fullName = userRow.getFirstName();
				fullName = IAMUtil.isValid(fullName)?(IAMUtil.isValid(userRow.getLastName())?fullName+userRow.getLastName():fullName):userRow.getLastName();
				if(fullName == null && emailID != null && emailID.indexOf('@') >= 0){
					fullName = emailID.substring(0,emailID.indexOf('@'));
				}
				
				if(asresponse == null) {
					Row umRow = ado.getRow(Accounts.RESOURCE.USERMOBILE.sqlname(),row);
					String zaid = accObj.getZaid();
					// The mobile screen name takes precedence; only when it is empty is the number
					// built from the user mobile row. The row's country code becomes an ISD
					// dialing code, and a missing code leaves the dialing code empty.
					if(umRow != null && !Util.isValid(phoneWithDial)){
						
						// build the phone number with dialing code from the user mobile row
						String phoneNumber = "";
						String dialingCode = "";
						dialingCode = (String)umRow.get(Accounts.RESOURCE.USERMOBILE.COUNTRY_CODE.column());
						dialingCode = Util.isValid(dialingCode) ? ""+SMSUtil.getISDCode(dialingCode) : "";
						phoneNumber = (String)umRow.get(Accounts.RESOURCE.USERMOBILE.MOBILE.column());
						phoneWithDial = UserPhone.formatToIAMMobile(dialingCode, phoneNumber);
					}
					
					String displayName = IAMUtil.isValid(userRow.getDisplayName()) ? userRow.getDisplayName():"";
					
					// org user admin email
					String resType = handlerInfo.getURI().getResourceType();
					String adminEmailID = null;	
					String adminIPAddress = null;
					String orgZaid = null;
					
					// For any resource type other than the account table, the account's zaid is
					// sent as the org zaid, along with the account creator's primary email and
					// registration IP; when the type is null or the account table, all three stay
					// null.
					if(resType!=null && !Accounts.RESOURCE.ACCOUNT.table().equalsIgnoreCase(resType)) {
						
						orgZaid = zaid;
						String adminZuid = accObj.getCreatedBy();
						AccountsProto.Account.User adminUser = null;
						if(IAMUtil.isValid(adminZuid)) {
							// The creator is fetched with its emails as a sub-resource so the
							// primary address can be picked below; only the first email flagged
							// primary is used.
							adminUser = (AccountsProto.Account.User) Accounts.getUserURI(zaid,adminZuid).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).GET();
						}

						if(adminUser != null) {
							adminIPAddress = adminUser.getRegistrationIpAddress();
							
							List<UserEmail> emails = adminUser.getUserEmailList();
							if(emails!=null) {
								for(UserEmail ue : emails){
									if(ue.getIsPrimary()){
										adminEmailID = ue.getEmailId();
										break;
									}
								}
							}
						}
					}
					
					// Converts the user's numeric identity-provider value to its enum name for the
					// check.
					String idpType = IdentityProvider.valueOfInt(userRow.getIdp()).name();
					asresponse = IAMSpamUtil.getAccountCreationASpamResponse(emailID,userName,orgZaid,fullName,displayName,accObj.getAccountType(),adminEmailID,phoneWithDial,idpType,serviceName,adminIPAddress);
				}
				if(asresponse != null)
				{
					// The verdict rejects the insert only if the current service is in its
					// blocked-services list; a spam verdict for other services lets the insert
					// through but is still recorded.
					boolean isBlockedService = IAMSpamUtil.isBlockedService(serviceName, asresponse.getBlockedServicesAsList());
					if(isBlockedService)
					{
						throw new IAMException(IAMErrorCode.AS101, asresponse.getMessage());
					}
					// Username, email and full name are each stored lowercased under the
					// "antispam.validated." prefix on the request; these are the values
					// handleAddUserName, handleAddEmail and handleAddFullName later pass to
					// HandlerUtil.isAntiSpamValidated in the same request.
					HttpServletRequest request = IAMUtil.getCurrentRequest();
					if(request != null){
						if(IAMUtil.isValid(userName)){
							request.setAttribute("antispam.validated."+userName.toLowerCase(), asresponse);
						}
						if(IAMUtil.isValid(emailID)){
							request.setAttribute("antispam.validated."+emailID.toLowerCase(), asresponse);
						}
						if(IAMUtil.isValid(fullName)){
							request.setAttribute("antispam.validated."+fullName.toLowerCase(), asresponse);
						}
					}
					// addSpamStaus reads this attribute from the same URI, so it must run after
					// this handler for the status to be saved.
					handlerInfo.getURI().addAttribute("antispam.status", asresponse);
				}
			}
		}
		catch (ResourceException e) 
		{
			// Only the AS101 rejection escapes; every other ResourceException or exception is
			// logged and the row returned, so a failing spam check does not block the insert.
			if(e.getErrorCodeObj() == IAMErrorCode.AS101)
			{
				throw e;
			}
			LOGGER.log(Level.WARNING, "Error Updating user system properties", e);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Error Updating user system properties", e);
		}
		return row;
	}
	
	// Updating the AS response to DB
	public static void addSpamStaus(HandlerInfo handlerInfo) throws Exception
	{
		// Persists the verdict that handleAddUser left on the URI; with no URI, no verdict or a
		// null spam status, nothing is written.
		IAMSpamStatus status	 = handlerInfo.getURI() != null ? (IAMSpamStatus) handlerInfo.getURI().getAttribute("antispam.status") : null;
		// The exclusion list is a comma-separated config value, "unknown" by default, matched
		// against the lowercased spam status. The list itself is neither trimmed nor lowercased,
		// so entries must be lowercase without spaces. With the default, a status of "UNKNOWN" is
		// not stored.
		String excludedASProperties = AccountsConfiguration.getConfiguration("antispam.db.exclude.properties", "unknown");
		List<String> excProps       = Arrays.asList(excludedASProperties.split(","));
		if (status != null && (status.getSpamStatus() != null && !excProps.contains(status.getSpamStatus().toLowerCase())))
		{
			Row row = (Row)handlerInfo.getRow();
			AccountsDataObject dataObject = (AccountsDataObject) handlerInfo.getDataObject();
			String zaid = dataObject.getIAMAccount().getZaid();
			IAMUser userRow = new IAMUser(row);
			// Writes the status's DB message as the spam check status in the user's system
			// properties, keyed by zaid and zuid; a failure here propagates to the caller.
			Accounts.getUserSystemPropertiesURI(zaid,userRow.getZuid()).POSTONPUT(UserSystemProperties.newBuilder().setSpamCheckStatus(status.getDBMessage()).build());
		}
	}
	
	// Username Validation
	public static Row handleAddUserName(HandlerInfo handlerInfo) throws Exception
	{
		Row row = handlerInfo.getRow();
		try 
		{
			// Skipped for close-account and user migrations, when there is no URI, or when the URI
			// attribute "skip.antispam" is the string "true".
			if(!(HandlerUtil.isCloseAccountMigration(handlerInfo.getURI()) || HandlerUtil.isUserMigration(handlerInfo.getURI())) && handlerInfo.getURI() != null && !("true".equals(handlerInfo.getURI().getAttribute("skip.antispam"))))
			{
				IAMUserScreenName screenNameRow = new IAMUserScreenName(row);
				String userName = screenNameRow.getScreenName();
				
				// A username already vetted earlier in this request, such as by handleAddUser, is
				// not checked again.
				if(!HandlerUtil.isAntiSpamValidated(IAMUtil.getCurrentRequest(), userName)){
					AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
					Row usrRow = ado.getRow(Accounts.RESOURCE.USER.sqlname(),row);
					Row accRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
					IAMAccount accObj = new IAMAccount(accRow);
					IAMUser userRow = new IAMUser(usrRow);
					String zaid = accObj.getZaid();
					String zuid = userRow.getZuid();
					String serviceName = null;
					// The "servicename" parameter is used only if it names a known service;
					// otherwise the invoker's service name or "AaaServer" is used. The result is
					// then replaced by the registry's service name. With no current request the
					// name stays null.
					if (URI.getCurrentRequest() != null) {
						serviceName = URI.getCurrentRequest().getParameter("servicename") != null ? URI.getCurrentRequest().getParameter("servicename") : null;
						if(!IAMUtil.isValid(serviceName) || com.adventnet.iam.internal.Util.getServiceObject(serviceName) == null)
						{
							serviceName = Invoker.getRequestServiceName() != null ? Invoker.getRequestServiceName() : "AaaServer";
						}
						serviceName = com.adventnet.iam.internal.Util.getServiceObject(serviceName).getServiceName();
					}
					
					// Blocked user check
					if(Util.isUserSpamForService(serviceName, zaid, zuid)){
						throw new IAMException(IAMException.IAMErrorCode.AS101,"Marked as SPAM in the Service : " + serviceName);
					}
					
					
					
					// Do Antispam check if username is Zoho designated
					if(screenNameRow.getIsZohoEmailId())
					{					
						// Reached only for usernames flagged as platform email IDs; other screen
						// names pass once the blocked-user check succeeds.
						User user = IAMProxy.getInstance().getUserAPI().getUser(IAMUtil.getLong(zuid));
						IAMSpamStatus asresponse = IAMSpamUtil.getUsernameRegistrationAsResponse(serviceName, userName, IAMUtil.getCurrentRequest(), user, accObj.getAccountType());
						if(asresponse != null)
						{
							boolean isSpamUser = IAMSpamUtil.isBlockedService(serviceName, asresponse.getBlockedServicesAsList());
							if(isSpamUser)
							{
								throw new IAMException(IAMErrorCode.AS101, asresponse.getMessage());
							}
							HttpServletRequest request = IAMUtil.getCurrentRequest();
							// Marks the username as validated so a later handler in the same
							// request skips it.
							if(request != null && IAMUtil.isValid(userName))
							{
								request.setAttribute("antispam.validated."+userName.toLowerCase(), asresponse);
							}
						}
						
						// The verdict is persisted only when this config flag is exactly "true"; a
						// failed write is only logged and does not reject the username.
						if("true".equals(AccountsConfiguration.getConfiguration("update.username.antispamstatus", "false")))
						{
							try
							{
								Accounts.getUserSystemPropertiesURI(zaid,zuid).POSTONPUT(UserSystemProperties.newBuilder().setSpamCheckStatus(asresponse.getDBMessage()).build());	
							}
							catch (Exception e) 
							{
								LOGGER.log(Level.WARNING, "Error Updating user system properties", e);
							}
						}
					}
				}
			}
		} 
		catch (ResourceException e) 
		{
			// As in handleAddUser, only AS101 propagates; other errors are logged and the row is
			// returned.
			if(e.getErrorCodeObj() == IAMException.IAMErrorCode.AS101)
			{
				throw e;
			}
			LOGGER.log(Level.WARNING, "Error while checking spam status for username", e);
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Error while checking spam status for username", e);
		}
		return row;
	}
	
	// Email-ID updation validator
	public static Row handleAddEmail(HandlerInfo handlerInfo) throws Exception
	{
		Row row = handlerInfo.getRow();
		try
		{
			// Only user and DC migrations bypass this check; there is no close-account skip or
			// "skip.antispam" switch here.
			if(handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI()) && !HandlerUtil.isDCMigration(handlerInfo.getURI()))
			{
				IAMUserEmail userEmail = new IAMUserEmail(row);
				String newemailID = userEmail.getEmailId();
				
				// Addresses already validated in this request, or those at the platform
				// mail domain, are accepted without a remote check.
				if(HandlerUtil.isAntiSpamValidated(IAMUtil.getCurrentRequest(), newemailID) || newemailID.toLowerCase().endsWith("@" + IAMProxy.getMailDomain().toLowerCase()))
				{
					return row;
				}
				
				AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
				Row usrRow = ado.getRow(Accounts.RESOURCE.USER.sqlname(),row);
				Row accRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
				IAMAccount accObj = new IAMAccount(accRow);
				IAMUser userRow = new IAMUser(usrRow);
				String zaid = accObj.getZaid();
				String zuid = userRow.getZuid();
				String accType = accObj.getAccountType();
				String serviceName = null;
				// Service name is resolved the same way as in handleAddUserName.
				if (URI.getCurrentRequest() != null) {
					serviceName = URI.getCurrentRequest().getParameter("servicename") != null ? URI.getCurrentRequest().getParameter("servicename") : null;
					if(!IAMUtil.isValid(serviceName) || com.adventnet.iam.internal.Util.getServiceObject(serviceName) == null)
					{
						serviceName = Invoker.getRequestServiceName() != null ? Invoker.getRequestServiceName() : "AaaServer";
					}
					serviceName = com.adventnet.iam.internal.Util.getServiceObject(serviceName).getServiceName();
				}
				
				// Blocked user check
				if(Util.isUserSpamForService(serviceName, zaid, zuid)){
					throw new IAMException(IAMException.IAMErrorCode.AS101,"Marked as SPAM in the Service : " + serviceName);
				}
				
				User user = IAMProxy.getInstance().getUserAPI().getUser(IAMUtil.getLong(zuid));
				// Unlike the username check, an email verdict is never stored on the request, so
				// the same address is checked again if it is added again in that request.
				IAMSpamStatus asresponse = IAMSpamUtil.getEmailAddressAsResponse(serviceName,newemailID,IAMUtil.getCurrentRequest(),user,accType);
				if(asresponse != null)
				{
					boolean isSpamUser = IAMSpamUtil.isBlockedService(serviceName, asresponse.getBlockedServicesAsList());
					if(isSpamUser)
					{
						throw new IAMException(IAMErrorCode.AS101, asresponse.getMessage());
					}
					// Persisted only when "update.email.antispamstatus" is "true", and only after
					// the address has passed the block test.
					if("true".equals(AccountsConfiguration.getConfiguration("update.email.antispamstatus", "false")))
					{
						try
						{
							Accounts.getUserSystemPropertiesURI(zaid,zuid).POSTONPUT(UserSystemProperties.newBuilder().setSpamCheckStatus(asresponse.getDBMessage()).build());	
						}
						catch (Exception e) 
						{
							LOGGER.log(Level.WARNING, "Error Updating user system properties for email", e);
						}
					}
				}
			}
		} 
		catch (ResourceException e) 
		{
			if(e.getErrorCodeObj() == IAMException.IAMErrorCode.AS101)
			{
				throw e;
			}
			LOGGER.log(Level.WARNING, "ResourceException  while checking spam status for email", e);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Error while checking spam status for email", e);
		}
		return row;
	}

	// Fullname updation validator
	public static void handleAddFullName(HandlerInfo handlerInfo) throws ResourceException
	{
		try 
		{
			// Returns nothing: the method only rejects by throwing AS101; otherwise it logs and
			// lets the update go on.
			if(handlerInfo.getURI() != null && !HandlerUtil.isUserMigration(handlerInfo.getURI()) && !HandlerUtil.isDCMigration(handlerInfo.getURI()))
			{
				Row row = handlerInfo.getRow();
				IAMUser userRow = new IAMUser(row);
				AccountsDataObject dataObject = (AccountsDataObject) handlerInfo.getDataObject();
				Row accRow = dataObject.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
				IAMAccount account = new IAMAccount(accRow);
				String zaid = account.getZaid();
				String accType = account.getAccountType();
				String zuid = userRow.getZuid();
				String serviceName = null;
				String fullName = userRow.getFirstName();
				// Built as in handleAddUser (first plus last, no separator) but with no email
				// fallback; a null result becomes "" so the validated-lookup and the remote check
				// get a non-null name.
				fullName = IAMUtil.isValid(fullName)?(IAMUtil.isValid(userRow.getLastName())?fullName+userRow.getLastName():fullName):userRow.getLastName();
				if(fullName == null)
				{
					fullName = "";
				}
				if(!HandlerUtil.isAntiSpamValidated(IAMUtil.getCurrentRequest(), fullName))
				{
					if (URI.getCurrentRequest() != null) {
						serviceName = URI.getCurrentRequest().getParameter("servicename") != null ? URI.getCurrentRequest().getParameter("servicename") : null;
						if(!IAMUtil.isValid(serviceName) || com.adventnet.iam.internal.Util.getServiceObject(serviceName) == null)
						{
							serviceName = Invoker.getRequestServiceName() != null ? Invoker.getRequestServiceName() : "AaaServer";
						}
					
						serviceName = com.adventnet.iam.internal.Util.getServiceObject(serviceName).getServiceName();
					}
					
					// Blocked user check
					if(Util.isUserSpamForService(serviceName, zaid, zuid)){
						throw new IAMException(IAMException.IAMErrorCode.AS101,"Marked as SPAM in the Service : " + serviceName);
					}
					
					String displayName = IAMUtil.isValid(userRow.getDisplayName()) ? userRow.getDisplayName():"";
					User user = IAMProxy.getInstance().getUserAPI().getUser(IAMUtil.getLong(zuid));
					// The display name, or "" when it is invalid, is sent along with the full
					// name.
					IAMSpamStatus spamResponse = IAMSpamUtil.getFullNameAsResponse(serviceName,IAMUtil.getCurrentRequest(),user,accType,fullName,displayName);
					if(spamResponse != null)
					{
						boolean isSpamUser = IAMSpamUtil.isBlockedService(serviceName, spamResponse.getBlockedServicesAsList());
						if(isSpamUser)
						{
							throw new IAMException(IAMException.IAMErrorCode.AS101, spamResponse.getMessage());
						}
					}
				}
			}
		} 
		catch (ResourceException e) 
		{
			if(e.getErrorCodeObj() == IAMException.IAMErrorCode.AS101)
			{
				throw e;
			}
			LOGGER.log(Level.WARNING, "ResourceException  while checking spam status for Full Name", e);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Error while checking spam status for Full Name", e);
		}
	}
	
	//Domain updation/validation
	public static Row handleAddDomain(HandlerInfo handlerInfo) throws Exception 
	{
		Row row = handlerInfo.getRow();
		try
		{
			// DC migrations return the row untouched; this method has no user-migration skip.
			if(HandlerUtil.isDCMigration(handlerInfo.getURI()))
			{
				return row;
			}
			AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
			Row accRow = ado.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), row);
			IAMAccount accObj = new IAMAccount(accRow);
			AccountsConstants.AccountType type = AccountsConstants.AccountType.getAccountType(accObj.getAccountType());
			// Only organisation account types are checked; other accounts, or a type that cannot
			// be resolved, pass without a remote call.
			if(type!=null && type.isOrg())
			{
				AuthHeader header = handlerInfo.getURI().getAuthHeader();
				String accType = accObj.getAccountType();
				String serviceName = null;
				User user = null;
				if (URI.getCurrentRequest() != null) 
				{
					serviceName = URI.getCurrentRequest().getParameter("servicename") != null ? URI.getCurrentRequest().getParameter("servicename") : null;
					if(!IAMUtil.isValid(serviceName) || com.adventnet.iam.internal.Util.getServiceObject(serviceName) == null)
					{
						serviceName = Invoker.getRequestServiceName() != null ? Invoker.getRequestServiceName() : "AaaServer";
					}
					serviceName = com.adventnet.iam.internal.Util.getServiceObject(serviceName).getServiceName();
				}

				// If the URI's auth header lacks a zaid or zuid, the current auth header is tried
				// instead. The acting user is loaded only when the chosen header has both;
				// otherwise the check runs with a null user.
				if(header==null || header.getZaid() == null || header.getZuid()==null)
				{
					if(AccountsUtil.getCurrentAuthHeader()!=null)
					{
						header = AccountsUtil.getCurrentAuthHeader();
					}
				}
				if(header!=null && header.getZaid()!=null && header.getZuid()!=null)
				{
					user = IAMProxy.getInstance().getUserAPI().getUser(IAMUtil.getLong(header.getZuid()));
				}
				IAMAccountDomain accDomain = new IAMAccountDomain(row);
				String domainName = accDomain.getDomain();
				IAMSpamStatus asresponse = IAMSpamUtil.getDomainRegistrationAsResponse(serviceName, IAMUtil.getCurrentRequest(), user, accType,domainName);
				if(asresponse != null)
				{
					// Rejection here does not use blocked services: IAMSpamUtil maps the service
					// and spam status to an error code, and any non-null code rejects with AS103,
					// with that code as the message.
					String asErrorCode = IAMSpamUtil.getASErrorCodeForDomainRegistration(serviceName,asresponse.getSpamStatus());
					if(asErrorCode != null)
					{
						throw new IAMException(IAMErrorCode.AS103, asErrorCode);
					}
				}
			}
		}
		catch (ResourceException e) 
		{
			// Only AS103 propagates; everything else is logged and the row is returned.
			if(e.getErrorCodeObj() == IAMException.IAMErrorCode.AS103)
			{
				throw e;
			}
			LOGGER.log(Level.WARNING, "Error while checking spam status for domain", e);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Error while checking spam status for domain", e);
		}
		return row;
	}

	/**
	 * When user activates the account, the spam check status is reset to NOT_SPAM.
	 * 
	 * @param handlerInfo
	 * @throws Exception
	 */
	public static void checkAndRemoveSpamEntryUponUserActivation (HandlerInfo handlerInfo) throws Exception
	{
		// Acts only when the changed column's new value is the Integer 1; any other value,
		// including null, does nothing.
		Integer changedColumn = (Integer)handlerInfo.getColumnValue();
		
		if(changedColumn != null && changedColumn.intValue() == 1)
		{
			AccountsDataObject adO  = (AccountsDataObject)handlerInfo.getDataObject();
			Row userServiceDetailsRow = (Row) handlerInfo.getRow();/* ServiceObject which include USER,APPLICATION*/
			// The handler row is a user service details row; the user row is found from it, and
			// the account row from the user row.
			Row usrRow = adO.getRow(Accounts.RESOURCE.USER.sqlname(),userServiceDetailsRow);
			
			Row accRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), usrRow);/* ROW of Accounts*/
			IAMAccount accObj = new IAMAccount(accRow);/* Account details Object */
			IAMUser userRow = new IAMUser(usrRow);/* Users Object*/
			UserSystemProperties usp = null;
			if(accObj != null)
			{
				try
				{
					// The properties are read first, so NOT_SPAM is written only for users who
					// already have a system-properties record. A ResourceException from either
					// call is logged, while other exceptions propagate.
					usp = Accounts.getUserSystemPropertiesURI(accObj.getZaid(),userRow.getZuid()).GET();
					if(usp != null)
					{
						Accounts.getUserSystemPropertiesURI(accObj.getZaid(),userRow.getZuid()).PUT(UserSystemProperties.newBuilder().setSpamCheckStatus("NOT_SPAM").build());	
					}
				}
				catch (ResourceException e) 
				{
					LOGGER.log(Level.WARNING, "Exception while deleting UserSystemProperties for removing SPAM details", e);
				}
			}
		}
	}
	
	
	/**
	 * Only users in the IAM administrator, operator or support admin roles may activate a service
	 * for a user marked as spam in that service; all others are rejected.
	 *  
	 * @param handlerInfo
	 * @throws Exception
	 */
	public static Object checkIAMAdminForSpamUserActivation (HandlerInfo handlerInfo) throws Exception
	{
		Integer changedColumn = (Integer)handlerInfo.getColumnValue();
		
		// Guarded as in checkAndRemoveSpamEntryUponUserActivation: only a change to 1 is vetted.
		if(changedColumn != null && changedColumn.intValue() == 1)
		{
			
			AccountsDataObject adO  = (AccountsDataObject)handlerInfo.getDataObject();
			Row userServiceDetailsRow = (Row) handlerInfo.getRow();/* ServiceObject which include USER,APPLICATION*/
			Row usrRow = adO.getRow(Accounts.RESOURCE.USER.sqlname(),userServiceDetailsRow);
			
			Row accRow = adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(), usrRow);/* ROW of Accounts*/
			IAMAccount accObj = new IAMAccount(accRow);/* Account details Object */
			IAMUser userRow = new IAMUser(usrRow);/* Users Object*/
			String appName;
			
			
			IAMUserServiceDetails userServiceDet = new IAMUserServiceDetails(userServiceDetailsRow);
			String serviceIDStr = userServiceDet.getAppId();
			// The app id is parsed as an int to look up the service; a non-numeric id throws
			// NumberFormatException out of the handler.
			int serviceID = Integer.parseInt(serviceIDStr);
			Service service = com.adventnet.iam.internal.Util.SERVICEAPI.getService(serviceID);
			appName = service.getServiceName();
			
			// Users not marked as spam for this service are activated without any role check.
			boolean isSpamUser = Util.isUserSpamForService(appName, accObj.getZaid(), userRow.getZuid());
			if(isSpamUser){
				Object uriObj = handlerInfo.getURI();
				HttpServletRequest request =URI.getCurrentRequest();
				// Returning the column value accepts the change; a caller in any of the three
				// roles on the current request is let through.
				if(request!=null && (request.isUserInRole("IAMAdmininistrator") || request.isUserInRole("IAMOperator") || request.isUserInRole("IAMSupportAdmin"))){
					return handlerInfo.getColumnValue();
				}
				// -1 is logged when there is no current user.
				long accessedUser = -1;
				if(IAMUtil.getCurrentUser() != null){
					accessedUser = IAMUtil.getCurrentUser().getZUID();
				}
				LOGGER.log(Level.WARNING,"trying to update spam user zuid :: "+userRow.getZuid() + "  by "+accessedUser );
				// Any other caller gets R106, which rejects the activation.
				throw new ResourceException(ResourceException.ResourceErrorCode.R106);
			}
		}
		
		// Values other than 1, and users who are not spam for the service, return the column value
		// unchanged.
		return handlerInfo.getColumnValue();
	}
}
