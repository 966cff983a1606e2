package com.zoho.iam2.rest;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.AppAccountVOAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Invitation;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.protobuf.Message;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppAccountVOAPIRestProtoImpl extends Cacheable implements AppAccountVOAPI
{
	public static final Logger LOGGER = Logger.getLogger(AppAccountVOAPIRestProtoImpl.class.getName());

	public void validateCurrentUserRoleForAPIAccess(int type, String zaid, long zaaid, String invokerMethod, boolean isPartnerAdminAllowed, boolean isAAppAccountAdminAllowed) throws IAMException
	{
		User currentUser = IAMUtil.getCurrentUser();
		// The caller passes when they are an org admin of exactly this zaid. Otherwise the checks
		// below run in turn: app account admin, then partner admin of the parent org, then an org
		// with no contact, then the IAM roles.
		if(currentUser == null || !(currentUser.isOrgAdmin() && currentUser.getZaid().equals(zaid)))
		{
			if(currentUser != null && isAAppAccountAdminAllowed && isAppAccountAdmin(type, zaid, zaaid, currentUser.getZUID()))
			{
				// current user is an admin of this app account
				return ;
			}
			boolean result = false;
			Org apiOrg = null;
			if(isPartnerAdminAllowed)
			{
				apiOrg = Util.ORGAPI.getOrg(zaid);
				result = currentUser != null && currentUser.isPartnerAdmin() && apiOrg != null && apiOrg.getParentZAID() == currentUser.getZOID();
			}
			if(!result)
			{
				// The org is looked up again only when the partner check above did not already
				// fetch it.
				apiOrg = isPartnerAdminAllowed ? apiOrg : Util.ORGAPI.getOrg(zaid);
				// An org whose contact is -1 lets any caller through, including a null current
				// user.
				if( apiOrg != null && apiOrg.getOrgContact() == -1L)
				{
					result = true;
				}
			}
			String[] roles = {"IAMAdmininistrator", "IAMSupportAdmin"};
			// When result is false, isUserinIAMRole is called even if currentUser is null.
			if(result || Util.isUserinIAMRole(currentUser, roles))
			{
			return;
			}

			LOGGER.log(Level.INFO, "ERROR - API Access Denied for current user role. InvokerMethod is {0}, RequestedZOID is {1}, currentUser is {2}", new Object[]{invokerMethod, zaid, currentUser});
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
	}

	/**
	 * True when the user is a member of any service of the app account and holds that app's
	 * SuperAdmin or Admin role. Roles are compared ignoring case. A missing service list or
	 * missing roles count as not admin.
	 */
	private boolean isAppAccountAdmin(int type, String zaid, long zaaid, long zuid) throws IAMException
	{
		List<AccountsProto.Account.AppAccount.AppAccountService> appServices = getAppAccountServices(zaid, zaaid);
		if(appServices == null)
		{
			return false;
		}
		for (AccountsProto.Account.AppAccount.AppAccountService apS : appServices) {
			AccountMember appAccountMember = Util.appAccountVOAPI.getMember(apS.getSubServiceType(), zaaid, zuid);
			if(appAccountMember != null)
			{
				String superAdminZarid = ProtoUtil.getZarid(apS.getAppName(), "SuperAdmin", false);
				String adminZarid = ProtoUtil.getZarid(apS.getAppName(), "Admin", false);
				if(appAccountMember.getZarids() != null)
				{
					for(String role : appAccountMember.getZarids())
					{
						if(role.equalsIgnoreCase(superAdminZarid) || role.equalsIgnoreCase(adminZarid))
						{
							return true;
						}
					}
				}	
			}
		}
		return false;
	}

	/**
	 * Returns null, not an empty list, when no services are found.
	 */
	private List<AccountsProto.Account.AppAccount.AppAccountService> getAppAccountServices(String zaid, long zaaid) throws IAMException
	{
		Accounts.AppAccountServiceURI aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid);

		AccountsProto.Account.AppAccount.AppAccountService[] aas = (AccountsProto.Account.AppAccount.AppAccountService[]) RestProtoUtil.getAllMessages(aasURI);

		if(aas == null)
		{
			return null;
		}
		return Arrays.asList(aas);
	}

	public void validateAppAccountStatus(int type, long zaaid) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(type, zaaid);
		validateAppAccountStatus(appAcc);
	}

	/**
	 * A null app account gives AA103. Any status other than 1 gives AA111.
	 */
	private void validateAppAccountStatus(AppAccount appAcc) throws IAMException
	{
		if(appAcc == null)
		{
			//APP ACCOUNT NOT AVAILABLE
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		if(appAcc.getAccountStatus() != 1)
		{
			// APPACCOUNT NOT ACTIVE
			throw new IAMException(IAMException.IAMErrorCode.AA111);
		}
	}


	/**
	 * 
	 {@inheritDoc}
	 * 
	 */
	@Override
	public boolean inviteUserToAppAccount(int type, Invitation invitation, String ipAddress, VOMap<Object> customParam, boolean sendMail) throws IAMException
	{
		if(invitation == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.Z101, "Invalid invitation");
		}
		long zaaid = invitation.getZAAID();
		String emailID = invitation.getEmailId();
		int idp = invitation.getIDP();

		// The owning org is resolved before anything else, so an unknown zaaid fails with O101
		// before the status check.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if(zaid == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.O101);
		}

		validateAppAccountStatus(type, zaaid);

		// The user is looked up before emailID is lowercased, so this lookup uses the input as
		// given.
		User u = Util.USERAPI.getUser(emailID);

		boolean isMobileNo = IAMUtil.isValidIAMMobileFormat(emailID);

		if(com.zoho.accounts.internal.util.Util.isValidEmailId(emailID))
		{
			emailID = emailID.toLowerCase();
			// Blocked domains are rejected only for addresses with no existing user.
			if(u == null && (IAMUtil.isEmailHavingBlockedEmailDomain(emailID) || DCLUtil.isBlockedEmailDomain(emailID)))
			{
				throw new IAMException(IAMException.IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
			}
		}
		else if(isMobileNo)
		{
			// do nothing
		}
		else
		{
			throw new IAMException(IAMException.IAMErrorCode.U128, "Invalid mail-id/iamFormatMobileNo "+emailID);
		}
		
		// Inviting someone who already belongs to this org gives O114.
		if(u != null && u.getZaid().equals(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.O114);
		}

		// An idp of -1 means unset and falls back to the ZOHO provider.
		if(idp == -1)
		{
			idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
		}
		
		String retzuid = null;

		AccountsProto.Account.Invitation.InvitationDetails.Builder invDetails = AccountsProto.Account.Invitation.InvitationDetails.newBuilder();
		invDetails.setZaaid(zaaid+"").setRoleName(invitation.getRoleName()).setAppName(ServiceOrgUtil.getServiceNameFromOrgType(type,true));
		if(Util.isValid(invitation.getAcceptUrl()))
		{
			invDetails.setAcceptUrl(invitation.getAcceptUrl());
		}
		if(Util.isValid(invitation.getRejectUrl()))
		{
			invDetails.setRejectUrl(invitation.getRejectUrl());
		}
		if(invitation.getOrgRole() != -1)
		{
			invDetails.setOrgRole(invitation.getOrgRole());
		}
		if(Util.isValid(invitation.getArgsData()))
		{
			invDetails.setArgsData(invitation.getArgsData());
		}
		JSONObject job = null;

		// This uses the lowercased email, so an existing invitation is found regardless of the
		// input's case.
		Invitation inv = (Invitation)RestProtoUtil.GET(Accounts.getInvitationURI(zaid, emailID));
		if(customParam !=null) 
		{
			// A map that fails to convert is logged and dropped, and the invitation is still sent
			// without custom params.
			try
			{
				Set<String> keys = customParam.keySet();
				job = new JSONObject();
				for (String key : keys) {
					job.put(key, customParam.get(key));
				} 
			}catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Invalid param map", e);
			}
		} 
		// An invitation already exists for this email. Any detail for this zaaid is removed first
		// so the email keeps only one entry per app account. Then a new detail is posted and the
		// parent invitation is re-put with status 0.
		if(inv!=null)
		{
			Accounts.InvitationDetailsURI invDetUri = Accounts.getInvitationDetailsURI(zaid, emailID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)).build();
			try {
				if(invDetUri!=null && invDetUri.GET()!=null)
				{
					invDetUri.DELETE();
				}
			} catch(ResourceException e) {
				// A failed delete is logged and the new detail is still posted.
				LOGGER.log(Level.SEVERE, "Exception while deleting the duplicate entry", e);
			}		
			// The id of the new detail is read back so the stored record can be fetched and
			// attached to the invitation update.
			URI invu = RestProtoUtil.POST(Accounts.getInvitationDetailsURI(zaid, emailID),invDetails.build()); 
			retzuid = invu.getResourceInstance();
			AccountsProto.Account.Invitation.InvitationDetails getDet = (AccountsProto.Account.Invitation.InvitationDetails)RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid, emailID, retzuid));
			AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder().setIpAddress(ipAddress).setIdp(idp).setInviteStatus(0);
			
			URI invUri = Accounts.getInvitationURI(zaid, emailID).addAttribute("INVITATION_DETAILS", getDet);
			if(sendMail)
			{
				invUri = invUri.addAttribute("send.mail", "true");
			}
			if(job != null && job.length()>0)
			{
				invUri = invUri.addAttribute("CUSTOM_PARAM",job);
			}
			// The returned URI is not reassigned here, unlike the attributes above.
			invUri.addAttribute("reinvite.restrict", "false"); 
			RestProtoUtil.PUT(invUri, invbuilder.build());
		}
		else
		{
			// No invitation exists yet, so the invitation and its first detail are created in one
			// POST.
			AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder().setEmailId(emailID).setIpAddress(ipAddress).setIdp(idp);
			if(Util.isValid(invitation.getFirstName()))
			{
				invbuilder.setFirstName(invitation.getFirstName());
			}
			if(Util.isValid(invitation.getLastName()))
			{
				invbuilder.setLastName(invitation.getLastName());
			}
			invbuilder.addInvitationDetails(invDetails);

			URI invUri = Accounts.getInvitationURI(zaid);
			if(sendMail)
			{
				invUri = invUri.addAttribute("send.mail", "true");
			}
			if(job != null && job.length()>0)
			{
				invUri = invUri.addAttribute("CUSTOM_PARAM",job);
			}
			URI invu = RestProtoUtil.POST(invUri, invbuilder.build());
			retzuid = invu.getResourceInstance();
		}
		// The result depends only on the POST returning a resource id.
		if(retzuid!=null)
		{
			return true;
		}
		return false;
	}

	/*
	 * Sends an invitation for each entry of the invitations list, skipping repeated email ids.
	 * Emails that fail with Z112 are collected and reported together by a single Z112 error at the end.
	 */
	@Override
	public void inviteUserToAppAccount(int type, List<Invitation> invitations, String ipAddress, VOMap<VOMap<Object>> customParams, boolean sendMail) throws IAMException
	{
		if(invitations == null)
		{
			return;
		}
		// Batches larger than 100 are refused whole before any invitation is sent.
		if(invitations.size() > 100)
		{
			throw new IAMException(IAMException.IAMErrorCode.U122);
		}
		List<String> addedEmailIDS = new ArrayList<>();
		StringBuilder otherDCEmails = new StringBuilder();
		// Duplicates are matched by exact email string, so case variants each get their own
		// invite. An email is only recorded after a successful invite, so a repeat of a Z112
		// failure is retried and listed again.
		for(Invitation inv : invitations)
		{
			if(addedEmailIDS.contains(inv.getEmailId()))
			{
				continue;
			}
			VOMap<Object> customParam = null;
			if(customParams != null)
			{
				customParam = customParams.get(inv.getEmailId());
			}
			try
			{
				inviteUserToAppAccount(type, inv, ipAddress, customParam, sendMail);
				addedEmailIDS.add(inv.getEmailId());	
			}
			catch(IAMException e)
			{
				// A Z112 failure does not stop the batch; its email is gathered and the loop goes
				// on. Any other error is rethrown at once, leaving the invitations sent so far in
				// place.
				if(e.getErrorCode().equals(IAMException.IAMErrorCode.Z112.getErrorCode()))
				{
					if(otherDCEmails.length() > 0){otherDCEmails.append(",");}
					otherDCEmails.append(inv.getEmailId());
				}
				else
				{
					throw e;
				}
			}
		}
		if(otherDCEmails.length() > 0)
		{
			LOGGER.log(Level.WARNING, "Z112 error affected emails: {0}", otherDCEmails.toString());
			throw new IAMException(IAMException.IAMErrorCode.Z112);
		}
	}
	/**
	 {@inheritDoc}
	 */
	@Override
	public boolean deleteInvitation(int orgType, long zaaid, String emailID) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true);

		Criteria detCrt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid).and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME, serviceName);

		// Only details matching both this zaaid and this app name are deleted.
		boolean deleteStatus = RestProtoUtil.DELETE(Accounts.getInvitationDetailsURI(appAcc.getZOID(), emailID).getQueryString().setCriteria(detCrt).build());
		if(deleteStatus)
		{
			AccountsProto.Account.Invitation invLis = (AccountsProto.Account.Invitation)RestProtoUtil.GET(Accounts.getInvitationURI(appAcc.getZOID(), emailID).addSubResource(Accounts.RESOURCE.INVITATIONDETAILS.table()));
			// The parent invitation is removed only once it has no details left and no from URL.
			if(invLis != null && invLis.getInvitationDetailsCount() == 0 && !invLis.hasFromUrl())
			{
				RestProtoUtil.DELETE(Accounts.getInvitationURI(appAcc.getZOID(), emailID));
			}
		}
		return deleteStatus;
	}
	
	/**
	 {@inheritDoc}
	 */
	@Override
	public boolean reInviteUserToAppAccount(int orgType, long zaaid, String emailID, String firstName, String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException
	{
		return reInviteUserToAppAccount(orgType, zaaid, emailID, firstName, lastName, roleName, ipAddress, acceptURL, rejectURL, idp, true);
	}

	/**
	 {@inheritDoc}
	 */
	@Override
	public boolean reInviteUserToAppAccount(int orgType, long zaaid, String emailID, String firstName, String lastName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, boolean sendMail) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);

		Invitation inv =  Util.appAccountVOAPI.getAppAccountInvitation(orgType, zaaid, emailID);
	
		if(inv == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.A102);
		}

		if(idp == -1)
		{
			idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
		}
		AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder().setIpAddress(ipAddress).setIdp(idp).setInviteStatus(0);
		AccountsProto.Account.Invitation.InvitationDetails.Builder invDetails = AccountsProto.Account.Invitation.InvitationDetails.newBuilder();
		
		// Only fields that differ from the stored invitation are put into the detail update. URL
		// comparisons ignore case, and blank URLs are skipped.
		if(!inv.getRoleName().equalsIgnoreCase(roleName))
		{
			invDetails.setRoleName(roleName);
		}
		if(firstName != null)
		{
			invbuilder.setFirstName(firstName);
		}

		if(lastName != null)
		{
			invbuilder.setLastName(lastName);
		}
		if(Util.isValid(acceptURL) && !inv.getAcceptUrl().equalsIgnoreCase(acceptURL))
		{
			invDetails.setAcceptUrl(acceptURL);
		}
		if(Util.isValid(rejectURL) && !inv.getRejectUrl().equalsIgnoreCase(rejectURL))
		{
			invDetails.setRejectUrl(rejectURL);
		}
		// The detail is updated first and then read back, so the invitation PUT carries the stored
		// state.
		RestProtoUtil.PUT(Accounts.getInvitationDetailsURI(appAcc.getZOID(), emailID, inv.getAppaccountInvitationId()).addAttribute("allow.restrict", "true"), invDetails.build());
		AccountsProto.Account.Invitation.InvitationDetails invDet = (AccountsProto.Account.Invitation.InvitationDetails)RestProtoUtil.GET(Accounts.getInvitationDetailsURI(appAcc.getZOID(), emailID, inv.getAppaccountInvitationId()));

		URI invu = RestProtoUtil.PUT(Accounts.getInvitationURI(appAcc.getZOID(), emailID).addAttribute("send.mail", sendMail? "true": "false").addAttribute("INVITATION_DETAILS", invDet), invbuilder.build());
		String retzuid = invu.getResourceInstance();
		if(retzuid!=null)
		{
			return true;
		}
		return false;
	}

	public boolean syncUserToAccountMember(int orgType, long zaaid, long zid, int zidType, String zidAppAccountServiceName, boolean syncUsersInitailly) throws IAMException
	{
		AppAccount appAcc = Util.appAccountVOAPI.getAppAccount(orgType, zaaid);
		validateAppAccountStatus(appAcc);
		long zaid = appAcc.getZOID();
		String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(orgType, true);
		// On development setups the current service name replaces the org type's service name.
		if(Util.isDevelopmentSetup())
		{
			serviceName = Util.getCurrentService() != null ? Util.getCurrentService().getServiceName() : serviceName;
		}
		URI uri = null;
		Message message = null;
		URI usersUri = null;
		// zidType 34 takes the org itself as the source, so zid must equal the org's zaid. App
		// account types must belong to the same org. Any other type skips the config write and
		// leaves usersUri null.
		if(zidType == 34)
		{
			if(zaid != zid)
			{
				throw new IAMException(IAMException.IAMErrorCode.O121);
			}
			AccountsProto.Account.AccountConfiguration conf = (AccountsProto.Account.AccountConfiguration)RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid, "auto_provision_id"));
			String oldValue = conf != null ? conf.getConfigValue() : null;
			// Adds this zaaid and service to the existing auto_provision_id value, or starts a new
			// one when none is stored.
			String polVal = CSUtil.getAddedSyncConfiguration(oldValue, String.valueOf(zaaid),  serviceName, true);
			uri = Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id");
			message = AccountsProto.Account.AccountConfiguration.newBuilder().setConfigName("auto_provision_id")
			.setConfigValue(polVal).build();
			usersUri = Accounts.getUserURI(zaid);
		}
		else if(AccountsConstants.OrgType.isAppAccountType(zidType))
		{
			long zaidZid = Util.appAccountAPI.getZaid(zidType, zid);
			if(zaid != zaidZid)
			{
				throw new IAMException(IAMException.IAMErrorCode.AA111);
			}
			AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration conf = (AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration)RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid, zid, zidType, "auto_provision_id"));
			String oldValue = conf != null ? conf.getConfigValue() : null;
			String polVal = CSUtil.getAddedSyncConfiguration(oldValue, String.valueOf(zaaid),  serviceName, true);
			uri = Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), String.valueOf(zid), zidType, "auto_provision_id");
			message = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id")
			.setConfigValue(polVal).build();
			AccountsProto.Account.AppAccount.AppAccountService dAppAcc = (AccountsProto.Account.AppAccount.AppAccountService)RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid, zid, zidType));
			if(dAppAcc == null)
			{
				LOGGER.log(Level.WARNING, "Source AppAccount is Not available");
				return false;
			}
			usersUri = Accounts.getAccountMemberURI(zaid, zid, dAppAcc.getSubServiceType()).getQueryString().addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table()).build();
		}
		if(uri != null && message != null)		
		{
			// Write the merged config as an update or a create.
			RestProtoUtil.POSTonPUT(uri, message);
		}
		
		if(syncUsersInitailly)
		{
			AccountsProto.Account.AppAccount.AppAccountService aps = (AccountsProto.Account.AppAccount.AppAccountService)RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid, zaaid, orgType));
			if(aps != null)
			{
				Message[] users = RestProtoUtil.GETS(usersUri);
				syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), orgType, zidAppAccountServiceName, zidType);
				// Users are read page by page from usersUri. A ResourceException on a later page
				// is turned into an IAMException; pages already synced stay synced.
				while (usersUri.hasNext()) 
				{
					try
					{
						users =  usersUri.next();
						syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), orgType, zidAppAccountServiceName, zidType);
					}
					catch(ResourceException e)
					{
						LOGGER.log(Level.WARNING, "Exception while syncing users", e);
						throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorCodeObj().getDescription());
					}
				}
			}
		}
		return true;
	}
}
