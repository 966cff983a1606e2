package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AppAccountVOAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI {
	public static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIRestProtoImpl.class.getName());

	/**
	 * Creates an org account with the given client as its first user, adds an app account for it
	 * and adds the current user to that app account as an external member with {@code resellerRole}.
	 * @return the new app account's zaaid, or {@code null} if there is no current user or the client e-mail is invalid.
	 */
	public String addResellerOrg(int orgType, String clientEmail, String clientfirstName, String clientlastName,
			String orgName, String screenName, String description, String resellerRole, String clientZarid,
			String orgDomain, int idp) throws IAMException {
		if(IAMUtil.getCurrentUser() != null && IAMUtil.isValidEmailId(clientEmail)) {
			User currentUser = IAMUtil.getCurrentUser();
			if(!validateReseller(currentUser.getZaid())) {
				throw new IAMException(IAMException.IAMErrorCode.RS101);
			}
			if(clientEmail != null && IAMUtil.isValidEmailId(clientEmail)) {
				if(orgDomain != null) {
					String emailDomain = IAMUtil.getDomainFromEmail(clientEmail);
					if(emailDomain.equalsIgnoreCase(orgDomain)) {
						throw new IAMException(IAMException.IAMErrorCode.U133);
					}
					if(!orgDomain.endsWith(".projects.suite.example")) {
						if(orgDomain.endsWith(".business.suite.example")) {
							if(!IAMUtil.isValidSubDomainName(orgDomain.replaceAll(".business.suite.example", ""))) {
								throw new IAMException(IAMException.IAMErrorCode.O104);
							}
						} else if(!IAMUtil.isValidExternalDomainName(orgDomain)) {
							throw new IAMException(IAMException.IAMErrorCode.O104);
						}
					}
				}
				clientEmail = clientEmail.toLowerCase();
				if(!IAMUtil.isEmailHavingBlockedEmailDomain(clientEmail) && !DCLUtil.isBlockedEmailDomain(clientEmail)) {
					if(Util.USERAPI.isEmailExist(clientEmail.toLowerCase())) {
						throw new IAMException(IAMException.IAMErrorCode.U106);
					}
					AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setUserStatus(1).setUserRole(2);
					AccountsProto.Account.User.UserEmail userEmail = AccountsProto.Account.User.UserEmail.newBuilder()
							.setEmailId(clientEmail).setIsPrimary(true).setIsVerified(false).build();
					userBuilder.addUserEmail(userEmail);
					if(IAMUtil.isValid(clientfirstName)) {
						userBuilder.setFirstName(clientfirstName);
					}
					if(IAMUtil.isValid(clientlastName)) {
						userBuilder.setLastName(clientlastName);
					}
					AccountsProto.Account.Builder ab = AccountsProto.Account.newBuilder().setAccountName(orgName)
							.setDisplayName(orgName).setAccountType(AccountsConstants.AccountType.ORG.name()).setIsEnabled(true);
					if(orgDomain != null) {
						String verCode = Util.generateDashFreeUUID();
						AccountsProto.Account.Domain domain = AccountsProto.Account.Domain.newBuilder().setDomain(orgDomain)
								.setIsRegisteredByZoho(0).setVerificationCode(verCode).setIsPrimary(1).build();
						ab.addDomain(domain);
					}
					ab.addUser(userBuilder);
					try {
						Accounts.getAccountURI().addAttribute("send.mail", "true").POST(ab.build());
						User user = Util.USERAPI.getUser(clientEmail);
						AppAccount apac = new AppAccount(user.getZOID(), -1L, orgName, screenName, description, orgType, user.getZUID());
						AccountMember amm = new AccountMember(orgType, clientZarid);
						List<AccountMember> ammLis = new ArrayList<>();
						ammLis.add(amm);
						long zaaid = Util.appAccountVOAPI.addAppAccount(orgType, apac, ammLis);
						Util.appAccountVOAPI.addExternalMember(orgType, zaaid, currentUser.getZUID(), resellerRole);
						return String.valueOf(zaaid);
					}
					catch(ResourceException e) {
						LOGGER.log(Level.WARNING, "Exception while adding  partner Org", e);
						throw new IAMException(IAMException.IAMErrorCode.Z101, e.getMessage());
					}
				}
				throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
			}
			throw new IAMException(IAMException.IAMErrorCode.U104);
		}
		return null;
	}

	// Returns true when the account with the given zaid is of type RESELLER.
	private boolean validateReseller(String zaid) throws IAMException {
		if(zaid != null) {
			AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid));
			if(acc != null) {
				return AccountsConstants.AccountType.RESELLER.name().equalsIgnoreCase(acc.getAccountType());
			}
		}
		return false;
	}
	
	public boolean addAccountJoinRequest(int orgType, String zaaid, String zuid, String roleName, JSONObject argsDataJSON) throws IAMException{
		if(!IAMUtil.isValid(zaaid) || !IAMUtil.isValid(zuid)) {
			return false;
		}

		try {
			AppAccount currAppAcc = Util.appAccountVOAPI.getAppAccount(orgType, Long.valueOf(zaaid));
			if(currAppAcc == null || !currAppAcc.isEnabled()) {
				return false;
			}
			String userZaid = RestProtoUtil.getZAIDFromZUID(zuid);
			if(userZaid == null) {
				return false;
			}
			AccountsProto.Account userAcc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(userZaid));
			if(userAcc == null || !AccountsConstants.AccountType.PERSONAL.name().equalsIgnoreCase(userAcc.getAccountType())) {
				throw new IAMException(IAMException.IAMErrorCode.JR102);
			}
			if(currAppAcc.getZaid().equalsIgnoreCase(userZaid)) {
				throw new IAMException(IAMException.IAMErrorCode.JR102);
			}
			
			AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(Accounts.getAccountURI(currAppAcc.getZaid()));
			AccountsConstants.AccountType acT = AccountsConstants.AccountType.getAccountType(acc.getAccountType()); 
			if(acT == null || !acT.isOrg()) {
				throw new IAMException(IAMException.IAMErrorCode.JR106);
			}
			
			AccountsProto.Account.AccountJoinRequests.Builder ajrsBuilder = AccountsProto.Account.AccountJoinRequests.newBuilder().setZuid(zuid);
			if(argsDataJSON == null) {
				argsDataJSON = new JSONObject();
			}
			
			argsDataJSON.put(AccountsConstants.DigestParams.ZAAID.dbValue(), zaaid); 
			if(IAMUtil.isValid(roleName)) { 
				argsDataJSON.put(AccountsConstants.DigestParams.ROLE.dbValue(), roleName);
			}
			
			ajrsBuilder.setArgsData(argsDataJSON.toString());
			
			RestProtoUtil.POST(Accounts.getAccountJoinRequestsURI(currAppAcc.getZaid()), ajrsBuilder.build());
		}
		catch(Exception e) {
			LOGGER.log( Level.WARNING,"Exception during AccountJoin for {0} - {1} {2}", new Object[] {zaaid, zuid, e});
			throw e;
		}
		
		return true;
	}

	@Override
	public AccountsProto.Account.AccountJoinRequests getAccountJoinRequests(int orgType, String zaaid, String zuid) throws IAMException{
		if(!IAMUtil.isValid(zaaid) || !IAMUtil.isValid(zuid)) {
			return null;
		}
		String requestZoid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(requestZoid)) {
			return null;
		}
		AccountsProto.Account.AccountJoinRequests ajr = (AccountsProto.Account.AccountJoinRequests) RestProtoUtil.GET(Accounts.getAccountJoinRequestsURI(requestZoid, zuid));
		if(ajr != null && ajr.hasArgsData()) {
			JSONObject argsData = new JSONObject(ajr.getArgsData());
			if(zaaid.equalsIgnoreCase(argsData.optString(AccountsConstants.DigestParams.ZAAID.dbValue()))) {
				return ajr;
			}
			throw new IAMException(IAMException.IAMErrorCode.JR108);
		}
		return null;
	}

	public boolean acceptAccountJoinRequest(int orgType, String zaaid, String zuid) throws IAMException{
		if(!IAMUtil.isValid(zaaid) || !IAMUtil.isValid(zuid)) {
			return false;
		}
		
		try {
			AccountsProto.Account.AccountJoinRequests ajr = Util.appAccountVOAPI.getAccountJoinRequests(orgType, zaaid, zuid);
			if(ajr == null || ajr.getStatus() != 0) {
				return false;
			}
			JSONObject dataObj=new JSONObject();
			dataObj.put("zaid", ajr.getParent().getZaid());
			dataObj.put("zuid", zuid);
			dataObj.put("action", "approve");
			
	        AppResourceProto.Operation.Builder oprB = AppResourceProto.Operation.newBuilder().setOperationName(AccountsConstants.Operation.CONFIRM_REQUESTED_USER.getOperation());
			oprB.setOperationParams(dataObj.toString());
			
			RestProtoUtil.POST(AppResource.getOperationURI(), oprB.build());
			
		}
		catch(Exception e) {
			LOGGER.log( Level.WARNING,"Exception during accept AccountJoin Request for {0} - {1} {2}", new Object[] {zaaid, zuid, e});
			throw e;
		}
		return true;
	}

	public boolean rejectAccountJoinRequest(int orgType, String zaaid, String zuid) throws IAMException{
		
		AccountsProto.Account.AccountJoinRequests ajr = Util.appAccountVOAPI.getAccountJoinRequests(orgType, zaaid, zuid);
		if(ajr != null) {
			if(ajr.getStatus()==2) {
				return false;
			}
			User user=IAMUtil.getCurrentUser();
			if(user==null) {
				throw new IAMException(IAMException.IAMErrorCode.JR104);	
			}
			String zaid=ajr.getParent().getZaid();
			if(!zaid.equalsIgnoreCase(user.getZaid())) {
				throw new IAMException(IAMException.IAMErrorCode.JR105);	
			}
			if(!user.isOrgAdmin()) {
				throw new IAMException(IAMException.IAMErrorCode.JR103);	
			}			
			
			RestProtoUtil.PUT(Accounts.getAccountJoinRequestsURI(zaid, zuid),AccountsProto.Account.AccountJoinRequests.newBuilder().setStatus(2).build());
			return true;
			
			
		}
		throw new IAMException(IAMException.IAMErrorCode.JR101);
				
	}
	
	public boolean deleteAccountJoinRequest(int orgType, String zaaid, String zuid) throws IAMException{
		if(!IAMUtil.isValid(zaaid) || !IAMUtil.isValid(zuid)) {
			return false;
		}
		try {
			String requestZoid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			if(!IAMUtil.isValid(requestZoid)) {
				return false;
			}
			AccountsProto.Account.AccountJoinRequests ajr = (AccountsProto.Account.AccountJoinRequests) RestProtoUtil.GET(Accounts.getAccountJoinRequestsURI(requestZoid, zuid));
			if(ajr == null) {
				throw new IAMException(IAMException.IAMErrorCode.JR101);
			}
			return RestProtoUtil.DELETE(Accounts.getAccountJoinRequestsURI(requestZoid, zuid));
		}
		catch(Exception e) {
			LOGGER.log( Level.WARNING,"Exception during delete AccountJoin for {0} - {1} {2}", new Object[] {zaaid, zuid, e});
			throw e;
		}
		
	}
	
	public List<AccountsProto.Account.AccountJoinRequests> getAllAccountJoinRequests(int orgType, String zaaid, int start, int limit) throws IAMException{

		if(!IAMUtil.isValid(zaaid)) {
			return null;
		}
		
		if(limit > 1000) {
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		
		String requestZoid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(requestZoid)) {
			return null;
		}
		AccountsProto.Account.AccountJoinRequests[] reqs = (AccountsProto.Account.AccountJoinRequests[]) RestProtoUtil.GETS(Accounts.getAccountJoinRequestsURI(requestZoid).getQueryString().setLimit(start, limit).build());
		if(reqs != null && reqs.length > 0) {
			ArrayList<AccountsProto.Account.AccountJoinRequests> result = new ArrayList<>();
			for (int i = 0; i < reqs.length; i++) {
				result.add(reqs[i]);
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Checks whether app passwords are supported for the given org type and the app account is valid.
	 * @param orgType type of the org
	 * @param zaaid ID which uniquely identifies a {@code com.adventnet.iam.AppAccount} for the given {@code orgType}.
	 * @return the group {@code com.adventnet.iam.User} associated to the given {@code zaaid}
	 * @throws IAMException if app passwords are not supported or no group user exists for {@code zaaid}
	 */	
	public User validateAppAccountForAppPassword(int orgType, long zaaid) throws IAMException{
		if(!IAMUtil.isAppPasswordSupported(orgType)) {
			throw new IAMException(IAMException.IAMErrorCode.AA121);
		}
		
		AppAccount app = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(app);
		User user = Util.USERAPI.getUser(zaaid);
		if(user == null || !user.isGroup()) {
			throw new IAMException(IAMException.IAMErrorCode.AA124);
		}
		return user;
	}

	/**
	 * Generates an app-specific password for the group user associated to the given {@code zaaid}.
	 * @param orgType type of the org
	 * @param zaaid ID which uniquely identifies a {@code com.adventnet.iam.AppAccount} for the given {@code orgType}.
	 * @param keyLabel String value representing the key.
	 * @param ipAddress Client's IP address
	 * @return App-Specific Password
	 */
	public String generateAppSpecificPassword(int orgType, long zaaid, String keyLabel, String ipAddress) throws IAMException {
		User user = validateAppAccountForAppPassword(orgType, zaaid);
		return CSPersistenceAPIImpl.generateAppPassword(user.getZaid(), user.getZuid(), keyLabel, ipAddress, true);
	}

	/**
	 * This method can be used to verify whether the input {@code password} matches with any of the existing app-specific passwords of the group user.
	 * A successful verification is audited.
	 * @param orgType type of the org
	 * @param zaaid ID which uniquely identifies a {@code com.adventnet.iam.AppAccount} for the given {@code orgType}.
	 * @param password App specific password.
	 * @return {@code true} if the given {@code password} matches with any of the existing app-specific passwords. Otherwise {@code false}
	 * @see #generateAppSpecificPassword(int, long, String, String)
	 */
	public boolean verifyAppPassword(int orgType, long zaaid, String password) throws IAMException {
		User user = validateAppAccountForAppPassword(orgType, zaaid);
		boolean success = Util.AUTHAPI.verifyAppPasswordInternal(user.getZaid(), user.getZUID(), password);
		
		if(success) {
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			String ip = IAMUtil.getRemoteUserIPAddress(request);
			String userAgent = IAMUtil.getUserAgent(request);
			Service ser = Util.getCurrentService();
			String serviceName = ser != null ? ser.getServiceName() : "AaaServer";
			Util.auditAPI.passwordVerifySuccessAudit(zaaid, user.getPrimaryEmail(), serviceName, System.currentTimeMillis(), ip, userAgent, AccountsConstants.AuditOperation.PA.dbValue());
		}
		
		return success;
	}

	/**
	 * Deletes the app-specific password denoted by {@code keyLabel} for the group user associated to the given {@code zaaid}.
	 * @param orgType type of the org
	 * @param zaaid ID which uniquely identifies a {@code com.adventnet.iam.AppAccount} for the given {@code orgType}.
	 * @param keyLabel Label of the app-specific key.
	 * @return {@code true} if the given app-specific password is deleted successfully. Otherwise {@code false}
	 * @see #generateAppSpecificPassword(int, long, String, String)
	 */
	public boolean deleteAppSpecificPassword(int orgType, long zaaid, String keyLabel) throws IAMException {
		User user = validateAppAccountForAppPassword(orgType, zaaid);
		try {
			return Accounts.getAppPasswordURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(
				new Criteria(Accounts.RESOURCE.APPPASSWORD.KEY_LABEL, keyLabel)).build().DELETE();
		}
		catch (ResourceException re) {
			com.zoho.accounts.internal.util.Util.throwIAMException(re);
			return false;
		}
	}

}
