package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails;
import com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails.UserServicePreference;
import com.zoho.resource.Criteria;
import com.zoho.resource.URI;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * App account operations backed by the REST proto layer.
 */
public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI {

	/**
	 * Re-sends an app-account invitation; when no invitation exists for this email and app, falls
	 * back to a fresh invite, and that path ignores sendMail.
	 */
	public boolean reInviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, boolean sendMail) throws IAMException {
		AccountsProto.Account.Invitation invitation = Util.appAccountAPI.getAppAccountInvitation(type, zaaid, emailID, appName);
		if(invitation == null ) {
			return inviteUserToAppAccount(type, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, acceptURL, rejectURL, idp);
		}
		
		// Only the first details entry is used; an invitation carrying several details entries has
		// the rest ignored here.
		AccountsProto.Account.Invitation.InvitationDetails invDet = invitation.getInvitationDetails(0);
		
		if(invDet == null) {
			throw new IAMException(IAMException.IAMErrorCode.A102);
		}
		
		// -1 means no identity provider was given, so the built-in default is applied before it is
		// stored on the invitation.
		if(idp == -1) {
			idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// The account status is checked before any write, so an invalid account stops the call
		// before the invitation is touched.
		validateAppAccountStatus(type, zaid, zaaid);
		AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder().setIpAddress(ipAddress).setIdp(idp).setInviteStatus(0);
		AccountsProto.Account.Invitation.InvitationDetails.Builder invDetails = AccountsProto.Account.Invitation.InvitationDetails.newBuilder();
		boolean isDetailUpdated = false;
		if(!invDet.getRoleName().equalsIgnoreCase(roleName)) {
			isDetailUpdated = true;
			invDetails.setRoleName(roleName);
		}
		// Null names leave the stored first and last name unchanged, since unset proto fields are
		// not written.
		if(firstName != null) {
			invbuilder.setFirstName(firstName);
		}
		if(lastName != null) {
			invbuilder.setLastName(lastName);
		}
		
		if(Util.isValid(acceptURL)) {
			if(!invDet.getAcceptUrl().equalsIgnoreCase(acceptURL)) {
				isDetailUpdated = true;
				invDetails.setAcceptUrl(acceptURL);
			}
		}
		if(Util.isValid(rejectURL)) {
			if(!invDet.getRejectUrl().equalsIgnoreCase(rejectURL)) {
				isDetailUpdated = true;
				invDetails.setRejectUrl(rejectURL);
			}
		}
		// Only changed detail fields are set, so the PUT carries just the role name and URLs that
		// differ (compared case-insensitively); "allow.restrict" is passed on every call, even
		// when nothing changed.
		RestProtoUtil.PUT(Accounts.getInvitationDetailsURI(zaid, emailID, invDet.getAppaccountInvitationId()).addAttribute("allow.restrict", "true"), invDetails.build());
		// Re-read the stored details after the update so the invitation PUT below carries the
		// current values, not the pre-update copy.
		invDet = (AccountsProto.Account.Invitation.InvitationDetails) RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid, emailID, invDet.getAppaccountInvitationId()));
		// The invitation PUT is sent with inviteStatus 0 and the caller's IP and idp, plus the
		// refreshed details and the send.mail flag.
		URI invu = RestProtoUtil.PUT(Accounts.getInvitationURI(zaid, emailID).addAttribute("send.mail", sendMail ? "true" : "false").addAttribute("INVITATION_DETAILS", invDet), invbuilder.build());
		// Success is judged only by whether the returned URI names a resource instance; a null
		// instance yields false, not an exception.
		String retzuid = invu.getResourceInstance();
		if(retzuid != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean reInviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException {
		// This overload always sends the invitation mail.
		return reInviteUserToAppAccount(type, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, acceptURL, rejectURL, idp, true);
	}
	
	@Override
	public boolean removeAccountMember(int type, long zaaid, long zuid, String appName) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		return RestProtoUtil.DELETE(Accounts.getAccountMemberURI(zaid,zaaid,type,zuid));
	}

	public Iterator<AccountMember> getAccountMemberIterator(int type, long zaaid, String appName, int appMemberStaus) throws IAMException {
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}
	
	public Iterator<AccountMember> getAccountMemberIterator(int type, long zaaid, String appName, int appMemberStatus, String zarid) throws IAMException {
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

	@Override
	public List<AccountMember> getAccountMembers(int type, long zaaid, String appName, int appMemberStaus, int start, int limit) throws IAMException {
		try
		{
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			if(!IAMUtil.isValid(zaid) || zaaid == -1L || !IAMUtil.isValid(appName)) {
				return null;	
			}
			if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()) {
				throw new IAMException(IAMException.IAMErrorCode.U122);
			}
			Accounts.AccountMemberURI accMemUri = (Accounts.AccountMemberURI) Accounts.getAccountMemberURI(zaid,zaaid,type).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table());
			// -1 means any status except 2; any other value filters on that exact IS_ACTIVE value.
			if(appMemberStaus != -1)
			{
				accMemUri = accMemUri.getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, appMemberStaus)).build();
			}
			else
			{
				accMemUri = accMemUri.getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Criteria.Comparator.NOT_EQUALS, 2)).build();
			}
			AccountMember[] accMember = (AccountMember[]) RestProtoUtil.getAllMessages(accMemUri, start, limit);
			if(accMember != null && accMember.length > 0) {
				return Arrays.asList(accMember);
			}
		}
		catch (Exception ex) { 
			if(ex instanceof IAMException){
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
		return null;
	}
	
	/**
	 * Same as the unfiltered listing, but restricted to one role; an unknown role, a "-1" role id
	 * or an unresolvable account all return null before paging is validated.
	 */
	public List<AccountMember> getAccountMembers(int type, long zaaid, String appName, int appMemberStatus, String zarid, int start, int limit) throws IAMException {
		try
		{
			if(!IAMUtil.isValid(appName) || !IAMUtil.isValid(zarid) || zaaid == -1L || ("-1").equalsIgnoreCase(zarid)) {
				return null;
			}
			
			//Validate the role and return null if not valid.
			String roleName = ProtoUtil.getRoleName(appName, zarid);
			if(!IAMUtil.isValid(roleName)) {
				return null;
			}
			
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			if(!IAMUtil.isValid(zaid)) {
				return null;	
			}
			
			if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()) {
				throw new IAMException(IAMException.IAMErrorCode.U122);
			}
			
			Accounts.AccountMemberURI accMemUri = Accounts.getAccountMemberURI(zaid,zaaid,type);
			Criteria criteria = null;
			if(appMemberStatus != -1)
			{
				criteria = new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, appMemberStatus);
			}
			else
			{
				criteria = new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Criteria.Comparator.NOT_EQUALS, 2);
			}
			// The role filter is ANDed with the status filter, so both must match.
			criteria = criteria.and(new Criteria(RESOURCE.ACCOUNTMEMBER.ZARID,zarid));
			accMemUri = (Accounts.AccountMemberURI) accMemUri.getQueryString().setCriteria(criteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()).build();
			AccountMember[] accMember = (AccountMember[]) RestProtoUtil.getAllMessages(accMemUri, start, limit);
			
			if(accMember != null && accMember.length > 0) {
				return Arrays.asList(accMember);
			}
		}
		catch (Exception ex) { 
			if(ex instanceof IAMException){
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
		return null;
	}

	@Override
	public List<AccountMember> _getAccountMembers(int type, long zaaid, String appName, Long[] zids) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			return null;
		}
		Accounts.AccountMemberURI accMemUri = (Accounts.AccountMemberURI) Accounts.getAccountMemberURI(zaid,zaaid,type).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()).getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, zids).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Criteria.Comparator.NOT_EQUALS, 2)).build();
		AccountMember[] accMember = (AccountMember[]) RestProtoUtil.getAllMessages(accMemUri);
		if(accMember != null && accMember.length > 0) {
			return Arrays.asList(accMember);
		}
		return null;
	}
	
	@Override
	public boolean changeDefaultAppAccount(int type, long zuid, String appName, long defaultZaaid) throws IAMException {
		return Util.appAccountAPI.changeDefaultAppAccount(type, zuid, appName, AccountsConstants.Environment.PRODUCTION.getasInt(), defaultZaaid);
	}
	
	@Override
	public boolean changeDefaultAppAccount(int type, long zuid, String appName, int environment, long defaultZaaid) throws IAMException {
		environment = AccountsConstants.Environment.getValidEnvironment(environment);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		Service app = IAMProxy.getInstance().getServiceAPI().getService(appName);
		if(environment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated", "false"))){
			// -1 clears the default; if no service details exist, nothing is written and control
			// falls through to the preference path below.
			if(defaultZaaid == -1L){
				if(app == null) {
					throw new IAMException(IAMException.IAMErrorCode.S101);
				}
				UserServiceDetails used = (UserServiceDetails) RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, app.getServiceId()));
				if(used != null) {
					return RestProtoUtil.POSTonPUT(Accounts.getUserServiceDetailsURI(zaid, zuid, app.getServiceId()), UserServiceDetails.newBuilder().setAppId(String.valueOf(app.getServiceId())).setDefaultAppAccount("").build()) != null;
				}
			}
			else {
				// A new default is accepted only when the user is an active member (IS_ACTIVE 1)
				// of that app account; otherwise this branch is skipped and the preference path
				// runs.
				if(zaid != null && RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, defaultZaaid, type, zuid).getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, 1)).build()) != null)
				{
					validateAppAccountStatus(type, zaid, defaultZaaid);
					if(app != null) {
						return RestProtoUtil.POSTonPUT(Accounts.getUserServiceDetailsURI(zaid, zuid, app.getServiceId()), UserServiceDetails.newBuilder().setAppId(String.valueOf(app.getServiceId())).setDefaultAppAccount(String.valueOf(defaultZaaid)).build()) != null;
					}
					else {
						throw new IAMException(IAMException.IAMErrorCode.S101);
					}
				}
			}
		}
		// Reached for non-production environments, when the migrated flag is off, or when the
		// migrated branch did not return.
		if(app == null) {
			throw new IAMException(IAMException.IAMErrorCode.S101);
		}
		String key = Util.getDefaultOrgKey(environment);
		UserServicePreference used = (UserServicePreference) RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid, zuid, app.getServiceId(), key));
		// Clearing with no stored preference is a no-op that still returns true.
		if(defaultZaaid == -1L) {
			if(used != null)	{
				return RestProtoUtil.DELETE(Accounts.getUserServicePreferenceURI(zaid, zuid, app.getServiceId(), key));
			}
		}
		else {
			// If the user is not an active member of defaultZaaid, nothing is written yet the
			// method still returns true.
			if(zaid != null && RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, defaultZaaid, type, zuid).getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, 1)).build()) != null) {
				validateAppAccountStatus(type, zaid, defaultZaaid);
				if(used != null) {
					// Returns false when the stored preference already names this zaaid, so no
					// write happens.
					if(used.getPreferenceValue().equalsIgnoreCase(String.valueOf(defaultZaaid))){
						return false;
					}
					RestProtoUtil.PUT(Accounts.getUserServicePreferenceURI(zaid, String.valueOf(zuid), app.getServiceId(), key), AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(defaultZaaid)).build());
				}
				else {
					UserServiceDetails usd = (UserServiceDetails) RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, app.getServiceId())); 
					// Without service details, the preference is created together with a new
					// details record; otherwise only the preference is added.
					if(usd == null) {
						UserServiceDetails.Builder usdb = UserServiceDetails.newBuilder().setAppId(String.valueOf(app.getServiceId()));
						usdb.addUserServicePreference(UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(defaultZaaid)));
						RestProtoUtil.POST(Accounts.getUserServiceDetailsURI(zaid, String.valueOf(zuid)), usdb.build());
					}
					else {
						RestProtoUtil.POST(Accounts.getUserServicePreferenceURI(zaid, String.valueOf(zuid), app.getServiceId(), key), UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(defaultZaaid)).build());
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public AccountsProto.Account.AppAccount getAppAccountByScreenName(int type, long zaid, String serviceName, String screenName) throws IAMException {
		// Looks up by screen name and app name within the account; the type argument is not used.
		AccountsProto.Account.AppAccount appAcc = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(Long.valueOf(zaid)).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNT.SCREEN_NAME, screenName).and(RESOURCE.APPACCOUNT.APP_NAME, serviceName)).build());
		return appAcc; 
	}

	@Override
	public boolean changeAppAccountDisplayName(int type, long zaaid, String displayName) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		
		return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setDisplayName(displayName).build()) != null;
	}

	@Override
	public boolean changeAppAccountScreenName(int type, long zaaid, String screenName) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setScreenName(screenName).build()) != null;
	}

	@Override
	public boolean updateAppAccountDescription(int type, long zaaid, String description) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		// Unlike the other update methods, this one does not check the app account status before
		// writing.
		return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setDescription(description).build()) != null;
	}

	@Override
	public boolean associateParentAppAccount(int type, long zaaid, int parentzaaidType, long parentZaaid) throws IAMException {
		// -1 is rejected as "no parent" with AA109 before any lookup.
		if(parentZaaid == -1L) {
			throw new IAMException(IAMException.IAMErrorCode.AA109);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		// The result of the PUT is not checked; true is returned whenever no exception is thrown.
		RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setParentZaaid(String.valueOf(parentZaaid)).setParentOrgType(parentzaaidType).build());
		return true;
	}

	@Override
	public boolean associateDirectoryAppAccount(int type, long zaaid, long directoryZaaid) throws IAMException {
		// -1 is rejected as "no directory" with AA109.
		if(directoryZaaid == -1L) {
			throw new IAMException(IAMException.IAMErrorCode.AA109);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setDirectoryZaaid(String.valueOf(directoryZaaid)).build());
		return true;
	}
	
}
