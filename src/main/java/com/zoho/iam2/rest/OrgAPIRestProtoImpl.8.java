package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.User;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.OrgInternalAPI;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgAPIRestProtoImpl  extends Cacheable implements OrgInternalAPI{
	private static final Logger LOGGER = Logger.getLogger(OrgAPIRestProtoImpl.class.getName());

	@Override
	public boolean updateSAMLAppAttribute(String zaid, String appid, String attributename, String oldattributename,
			String attributevalue) throws IAMException {
		return SamlProviderUtil.updateAttribute(zaid, appid, attributename, oldattributename, attributevalue);
	}

	@Override
	public boolean deleteSAMLAppAttribute(String zaid, String appid, String attributename) throws IAMException {
		return SamlProviderUtil.deleteAttribute(zaid, appid, attributename);
	}
	
	@Override
	public String addSAMLAppUsingMetaData(String zaid, String metadata, String appName) throws IAMException {
		if(!Util.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.O102);
		}
		if(!Util.isValid(appName)) {
			throw new IAMException(IAMException.IAMErrorCode.SAML107);
		}
		com.zoho.accounts.AccountsProto.Account.SAMLApp appbuilder = SamlProviderUtil.parseMetaDataValuesForSAMLApp(metadata);
		String nameID = null;
		if(appbuilder==null) {
			throw new IAMException(IAMException.IAMErrorCode.SAML109);
		}
		// A metadata nameID field of -1 is rejected as SAML106. Any other nameID format is mapped
		// to EMAIL_ID.
		if(appbuilder.getNameIdField()!=-1) {
			nameID="EMAIL_ID";
			// An app added from metadata always has IdP mode enabled. Single logout is enabled
			// only when the metadata carries a valid logout URL.
			return addSamlApp(zaid, appName, appbuilder.getAcsUrl(), appbuilder.getIdentifier(), nameID, null, true, null, zaid, null, IAMUtil.isValid(appbuilder.getLogoutUrl()), appbuilder.getLogoutUrl());
		}
		else {
			throw new IAMException(IAMException.IAMErrorCode.SAML106);
		}
	}


	@Override
	public boolean updateSAMLAppUsingMetaData(String zaid, String appid, String metadata) throws IAMException {
		if(!Util.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.O101);
		}
		if(!Util.isValid(appid)) {
			throw new IAMException(IAMException.IAMErrorCode.SAML102);
		}
		com.zoho.accounts.AccountsProto.Account.SAMLApp samlapp = getSamlApp(zaid, appid);
		if(!Util.isValid(samlapp)) {
			throw new IAMException(IAMException.IAMErrorCode.SAML108);
		}
		com.zoho.accounts.AccountsProto.Account.SAMLApp appbuilder = SamlProviderUtil.parseMetaDataValuesForSAMLApp(metadata);
		String nameID = null;
		if(appbuilder==null) {
			throw new IAMException(IAMException.IAMErrorCode.SAML109);
		}
		if(appbuilder.getNameIdField()!=-1) {
			nameID="EMAIL_ID";
			// The metadata supplies only the ACS URL, identifier and logout URL. The app name,
			// sign-in URL, IdP mode, description and relay state are kept from the existing app.
			return updateSamlApp(zaid, appid, samlapp.getAppName(), appbuilder.getAcsUrl(), appbuilder.getIdentifier(), nameID, samlapp.getSignInUrl(), samlapp.getIdpModeSupported(), samlapp.getDescription(), zaid, samlapp.getDefaultRelayState(), IAMUtil.isValid(appbuilder.getLogoutUrl()), appbuilder.getLogoutUrl());
		}
		else {
			throw new IAMException(IAMException.IAMErrorCode.SAML106);
		}
	}
	
	@Override
	public List<AccountsProto.Account.SAMLApp.SAMLAttribute> getSAMLAttributes(String zaid, String appid) throws IAMException {
		AccountsProto.Account.SAMLApp.SAMLAttribute sa[] = (AccountsProto.Account.SAMLApp.SAMLAttribute[]) RestProtoUtil.GETS(Accounts.getSAMLAttributeURI(zaid, appid));
		// A null from the REST layer is passed on as null, not converted to an empty list.
		if(sa==null)
			return null;
		final List<AccountsProto.Account.SAMLApp.SAMLAttribute> attList = new ArrayList<AccountsProto.Account.SAMLApp.SAMLAttribute>();
		for(AccountsProto.Account.SAMLApp.SAMLAttribute att:sa) {
			attList.add(att);
		}
		return attList;
	}
	
	public boolean hasUserDomainsforSAML(String zoid) throws IAMException {
		long count = 0;
		try {
			// This counts only auth domains that are SAML-enabled and also excluded.
			count = Accounts.getAuthDomainURI(zoid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SAML.IS_SAML_ENABLED, true).and(Accounts.RESOURCE.USERDOMAIN.IS_EXCLUDED, true)).build().COUNT();
			return count > 0;
		} catch (ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e.getErrorMessage());
		}
	}

	public void inviteOrg(Long invitingZoid, Long inviteZoid, List<String> ccEmails, boolean sendMail, String notifyUrl, String ipAddress, VOMap<Object> customData) throws IAMException {
		// Rejects a -1 sentinel on either side, and an org inviting itself. The values are
		// compared with longValue() because == on two Long objects compares references for values
		// outside the small-integer cache. If either argument is null, the -1 comparison unboxes
		// it and throws NullPointerException.
		if(invitingZoid == -1 || inviteZoid == -1 || (invitingZoid.longValue() == inviteZoid.longValue())) {
			throw new IAMException(IAMException.IAMErrorCode.O121);
		}
		Org inviteOrg = Util.ORGAPI.getOrg(inviteZoid);
		if(inviteOrg == null) {
			throw new IAMException(IAMException.IAMErrorCode.O121);
		}
		Long inviteZuid = inviteOrg.getOrgContact();
		User user = Util.USERAPI.getUser(inviteZuid.longValue());
		if(user == null) {
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		final OrgInvitation invitation = Util.ORGAPI.getUserInvitation(invitingZoid, String.valueOf(inviteZoid));
		// A notifyUrl that is missing or not absolute http/https falls back to the IAM base URL,
		// so the invitation always carries a usable redirect.
		if(!Util.isValid(notifyUrl) || (Util.isValid(notifyUrl) && !notifyUrl.startsWith("http://") && !notifyUrl.startsWith("https://"))) {
			notifyUrl = Util.getIAMURL();
		}
		JSONObject argsJson = new JSONObject();
		try {
			if(ccEmails != null) {
				StringBuilder data = new StringBuilder();
				for(String d : ccEmails) {
					if(data.length()>0) {
						data.append(",");
					}
					data=data.append(d);
				}
				argsJson.put("Cc", data.toString());
			}
			// The args payload always flags the invitation as an org merge and carries the invited
			// org contact's primary email.
			argsJson.put(AccountsConstants.DigestParams.IS_ORG_MERGE.dbValue(), "true");
			argsJson.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), user.getPrimaryEmail());
			JSONObject customDataJson = null;
			if(customData != null) {
				try {
					Set<String> keys = customData.keySet();
					customDataJson = new JSONObject();
					for(String key:keys) {
						customDataJson.put(key, customData.get(key));
					}
				}
				catch(Exception e) {
					LOGGER.log(Level.WARNING,"Invalid param map", e);
				}
			}
			// customDataJson only decides whether the key is written. The stored value is
			// customData.toString(), not the JSON built from it. If building the JSON fails
			// partway, any keys added before the failure still count toward the length check.
			if(customDataJson != null && customDataJson.length() > 0){
				argsJson.put("customdata", customData.toString());
			}
			// invite status 3 marks an org merge invitation
			AccountsProto.Account.Invitation.Builder invBuilder = AccountsProto.Account.Invitation.newBuilder()
					.setInviteStatus(3)
					.setSendMail(sendMail);
			if(argsJson != null) {
				invBuilder.setArgsData(argsJson.toString());
			}
			if(ipAddress != null) {
				invBuilder.setIpAddress(ipAddress);
			}
			if(Util.isValid(notifyUrl)) {
				invBuilder.setFromUrl(notifyUrl);
			}
			// If no invitation exists for this org pair, a new one is POSTed with the invited ZOID
			// as its email id. Otherwise the existing invitation, keyed by that ZOID, is
			// overwritten with PUT. In both cases the same send.mail and X-Org-Merge attributes
			// are added.
			if(invitation == null) {
				invBuilder.setEmailId(String.valueOf(inviteZoid));
				URI invitationUri = com.zoho.accounts.Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(invitingZoid));
				if(sendMail) {
					invitationUri = invitationUri.addAttribute("send.mail", "true");
				}
				invitationUri = invitationUri.addAttribute("X-Org-Merge", "true");
				RestProtoUtil.POST(invitationUri, invBuilder.build());
			}
			else {
				URI invitationUri = com.zoho.accounts.Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(invitingZoid), String.valueOf(inviteZoid));
				if(sendMail) {
					invitationUri = invitationUri.addAttribute("send.mail", "true");
				}
				invitationUri = invitationUri.addAttribute("X-Org-Merge", "true");
				RestProtoUtil.PUT(invitationUri, invBuilder.build());
			}
		}
		catch(JSONException e) {
			LOGGER.log(Level.WARNING,"JSONException while inviting org " + inviteZoid, e);
		}
	}

	public List<AccountsProto.Account.Invitation> getAllOrgMergeInvitations(Long ZOID) throws IAMException {
		if(!Util.isValid(ZOID)) {
			throw new IAMException(IAMException.IAMErrorCode.O121);
		}
		Accounts.InvitationURI uri = Accounts.getInvitationURI(ZOID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS, 3)).build();
		AccountsProto.Account.Invitation[] invitations = (AccountsProto.Account.Invitation[]) RestProtoUtil.getAllMessages(uri);
		if(invitations == null) {
			return null;
		}
		List<AccountsProto.Account.Invitation> invList = new ArrayList<AccountsProto.Account.Invitation>(invitations.length);
		for(AccountsProto.Account.Invitation invitation : invitations) {
			invList.add(invitation);
		}
		return invList;	
	}

	public List<VOMap<Object>> getUsersMigratedInOrgMerge(Long invitingZoid) throws IAMException {
		throw new UnsupportedOperationException("Database operation is not supported for this api");
	}

	public Iterator<OrgInvitation> getOrgInvitationIterator(long zoid) throws IAMException {
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

	public Iterator<OrgInvitation> getOrgInvitationIterator(long zoid, int inviteStatus) throws IAMException {
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

	public Collection<OrgInvitation> getOrgInvitations(long zoid, int start, int limit) throws IAMException {
		// Status 0 is passed straight through as a filter, not as the -1 "all states" value.
		return Util.ORGAPI.getOrgInvitations(zoid, 0, start, limit);
	}

	@Override
	public Collection<OrgInvitation> getOrgInvitations(long zoid, int inviteStatus, int start, int limit) throws IAMException {
		try {
			if(zoid == -1) {
				return null;
			}
			// The page window must satisfy start >= 0 and 0 < limit <= iterator threshold. For
			// example, start=0 and limit=0 is rejected with U122.
			if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()) {
				throw new IAMException(IAMException.IAMErrorCode.U122);
			}
			com.zoho.accounts.Accounts.InvitationURI inviteUri = com.zoho.accounts.Accounts.getInvitationURI(RestProtoUtil.getZAIDFromZOID(zoid));
			Criteria statusCri = null;
			if(inviteStatus != -1) {
				statusCri = new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,inviteStatus);
				inviteUri = inviteUri.getQueryString().setCriteria(statusCri).build();
			}
			else {
				Criteria cri = new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,1);
				cri=cri.or(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,3))
						.or(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,0))
						.or(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,2));
				inviteUri = inviteUri.getQueryString().setCriteria(cri).build();
			}
			AccountsProto.Account.Invitation[] invites = (AccountsProto.Account.Invitation[]) RestProtoUtil.getAllMessages(inviteUri, start, limit);
			// An empty result is returned as null rather than an empty collection, so callers must
			// null-check.
			if(invites == null || invites.length <= 0) {
				return null;
			}
			Collection<OrgInvitation> orgInvites = new ArrayList<OrgInvitation>(invites.length);
			for(AccountsProto.Account.Invitation invite:invites) {
				OrgInvitation oi = ProtoToZliteUtil._toOrgInvitation(zoid+"", invite);
				orgInvites.add(oi);
			}
			return orgInvites;
		} catch(Exception ex) {
			if(ex instanceof IAMException) {
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}
	
	public Collection<OrgInvitation> _getOrgInvitations(long zoid, String[] emailIds) throws IAMException {
		try {
			if(zoid == -1) {
				return null;
			}
			// The query is keyed by the ZOID, but the converted invitations are labelled with the
			// ZAID resolved next. If that ZAID cannot be resolved, the result is null even when
			// invitations were found.
			com.zoho.accounts.Accounts.InvitationURI inviteUri = com.zoho.accounts.Accounts.getInvitationURI(Long.valueOf(zoid)).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATION.EMAIL_ID, Criteria.Comparator.IN, (Object[]) emailIds)).build();
			AccountsProto.Account.Invitation[] invites = (AccountsProto.Account.Invitation[]) RestProtoUtil.getAllMessages(inviteUri);
			String zaid = RestProtoUtil.getZAIDFromZOID(zoid);
			if(zaid == null || zaid.isEmpty()) {
				return null;
			}
			if(invites == null || invites.length <= 0) {
				return null;
			}
			List<OrgInvitation> orgInvites = new ArrayList<OrgInvitation>(invites.length);
			for(AccountsProto.Account.Invitation invite:invites) {
				OrgInvitation u = ProtoToZliteUtil._toOrgInvitation(zaid, invite);
				orgInvites.add(u);
			}
			return orgInvites;
		} catch(Exception ex) {
			if(ex instanceof IAMException) {
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	public boolean updateTimeZoneForAllOrgUsers(long ZOID, String timeZone) throws IAMException {
		// The role check runs before the org lookup, so a caller without permission gets ACL01
		// even for an org that does not exist.
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), ZOID, false, null)) {
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}
		Org org = Util.ORGAPI.getOrg(ZOID);
		if(org == null) {
			throw new IAMException(IAMException.IAMErrorCode.O101);
		}
		// This is a single bulk PUT. It targets only users with status 0 or 1 whose timezone
		// differs from the new one, so users already on that timezone are not rewritten.
		Criteria criteria = new Criteria(Accounts.RESOURCE.USER.TIMEZONE, Criteria.Comparator.NOT_EQUALS, timeZone).and(new Criteria(Accounts.RESOURCE.USER.USER_STATUS, 1).or(Accounts.RESOURCE.USER.USER_STATUS, 0));
		AccountsProto.Account.User userBuilder = AccountsProto.Account.User.newBuilder().setTimezone(timeZone).build();
		RestProtoUtil.PUT(
				com.zoho.accounts.Accounts.getUserURI(String.valueOf(ZOID)).addAttribute("profile_data_sync_disable", "true").getQueryString().setCriteria(criteria).build()
				,userBuilder);	
		return true;
	}

	@Override
	public boolean updateOrgPolicy(long zoid, String policyKey, String policyValue) throws IAMException {
		if(zoid == -1) {
			return false;
		}
		Accounts.AccountURI auri = Accounts.getAccountURI(Long.valueOf(zoid));
		AccountsProto.Account acc = (AccountsProto.Account) RestProtoUtil.GET(auri);
		// A disabled account is treated the same as a missing one (O101).
		if(acc == null || !acc.getIsEnabled()) {
			throw new IAMException(IAMException.IAMErrorCode.O101);		
		}
		OrgPolicy.Policy policy = OrgPolicy.Policy.getPolicy(policyKey);
		if(policy == null) {
			throw new IAMException(IAMException.IAMErrorCode.O130);
		}
		String zaid = RestProtoUtil.getZAIDFromZOID(zoid);
		try {
			com.zoho.accounts.Accounts.PolicyURI puri = com.zoho.accounts.Accounts.getPolicyURI(zaid, policy.getName());
			// A blank policyValue deletes the policy. Any other value must match the policy's
			// format before it is written with POST-or-PUT.
			if(IAMUtil.isValid(policyValue)) {
				if(!policy.matches(policyValue)) {
					throw new IAMException(IAMException.IAMErrorCode.O133);
				}
				if(OrgPolicy.Policy.ENABLE_DOMAIN_RESTRICTION_FOR_INVITE_USERS == policy) {
					List<OrgDomain> orgDomain = Util.ORGAPI.getAllOrgDomain(zoid);
					// Domain restriction on invites cannot be set for an org with no domains. It
					// returns false without writing anything.
					if(orgDomain == null) {
						return false;
					}
				}
				RestProtoUtil.POSTonPUT(puri,
						AccountsProto.Account.Policy.newBuilder().setPolicyKey(policy.getName()).setPolicyValue(policyValue).build());
				
				
				// The TFA preference is mirrored into the MFA policy of the default auth domain.
				// That domain is created first if it does not exist. The value maps to 1 only for
				// "true", case-insensitive; any other value maps to 0.
				if(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG == policy) {
					AccountsProto.Account.AuthDomain authDomain = com.zoho.accounts.Accounts.getAuthDomainURI(zaid,AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
					if(authDomain == null) {
						com.zoho.accounts.Accounts.getAuthDomainURI(zaid,AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME)
						.addAttribute("ignore.rac", "true")
						.POST(AccountsProto.Account.AuthDomain.newBuilder().setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build());
					}
					RestProtoUtil.POSTonPUT(com.zoho.accounts.Accounts.getMFAPolicyURI(zaid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME)
							.addAttribute("ignore.rac", "true")
							,com.zoho.accounts.AccountsProto.Account.AuthDomain.MFAPolicy.newBuilder().setEnable(Boolean.parseBoolean(policyValue)?1:0).build());				
				}
			}
			else {
				RestProtoUtil.DELETE(puri);
			}
			return true;
		} catch(Exception ex) {
			if(ex instanceof com.adventnet.iam.IAMException) {
				throw (com.adventnet.iam.IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	public void dissociateUserFromOrg(long zoid, long zuid, boolean forceDissociate) throws IAMException {
		if(zoid == -1) {
			throw new IAMException(IAMException.IAMErrorCode.O111);
		}
		List<OrgDomain> domains = Util.ORGAPI.getAllOrgDomain(zoid);
		if(domains != null) {
			for(OrgDomain domain : domains) {
				// Any verified domain blocks dissociation unless it is forced.
				if(domain.isVerified() && !forceDissociate) {
					throw new IAMException(IAMException.IAMErrorCode.O131);	
				}
			}
		}
		try {
			List<AccountsProto.Account.AppAccount> apps = Util.appAccountAPI.getAppAccounts(zuid);
			// A user can be dissociated only if every one of their app accounts is listed in the
			// org's auto_provision_id config. When that config is absent, the list is empty, so
			// any app account blocks removal with O132.
			AccountsProto.Account.AccountConfiguration config = Accounts.getAccountConfigurationURI(Long.valueOf(zoid), "auto_provision_id").GET();
			// each entry is "<zaaid>--<...>"; only the zaaid part is compared
			ArrayList<String> zaaids = new ArrayList<String>();
			if(config != null) {
				String confs[] = config.getConfigValue().split(",");
				for(String conf : confs) {
					zaaids.add(conf.split("--")[0]);
				}
			}
			// If the user has no app accounts, this check passes and the user is removed.
			for(AccountsProto.Account.AppAccount app : apps) {
				if(!zaaids.contains(app.getZaaid())) {
					throw new IAMException(IAMException.IAMErrorCode.O132);
				}
			}
		}
		catch(ResourceException e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		removeUserFromOrg(zuid, zoid);		
	}
	
	public AccountsProto.Account.Logo getOrgAccountLogo(String zaid) throws IAMException {
		return (AccountsProto.Account.Logo) RestProtoUtil.GET(Accounts.getLogoURI(zaid));
	}
	
	@Override
	public OrgDomain addOrgDomain(String ZOID, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho) throws IAMException {
		if(addOrgDomain(IAMUtil.getLong(ZOID), orgDomain, isPrimary, isRegisteredByZoho)) {
			// The domain is re-read after it is added, so the caller receives the stored record
			// rather than the input values.
			return ProtoToZliteUtil.toOrgDomain((AccountsProto.Account.Domain) RestProtoUtil.GET(Accounts.getDomainURI(ZOID, orgDomain)));
		}
		return null;
	}
	
	@Override
	public boolean verifyOrgDomain(String orgDomain, int verificationType, String verifiedBy) throws IAMException {
		OrgDomain domain = Util.ORGAPI.getOrgDomain(orgDomain);
		if(domain == null) {
			throw new IAMException(IAMException.IAMErrorCode.O134);	
		}
		com.zoho.accounts.Accounts.DomainURI domainUri = com.zoho.accounts.Accounts.getDomainURI(Long.valueOf(domain.getZOID()), domain.getDomainName());
		boolean isVerified = false;
		// 0: HTML file, 1: CNAME record, 2: TXT record
		switch(verificationType) {
			case 0:
				if(com.zoho.accounts.internal.util.Util.verifyOrgDomainByHTML(domain)) {
					isVerified = true;
				}
				break;
			case 1:	
				if(com.zoho.accounts.internal.util.Util.verifyOrgDomainByCNAME(domain)) {
					isVerified = true;
				}
				break;
			case 2:
				if(com.zoho.accounts.internal.util.Util.verifyOrgDomainByTxt(domain)) {
					isVerified = true;
				}
				break;
			default:
				break;
		}
		// An unknown verificationType, or a failed check, leaves the domain unchanged and returns
		// false. On success, the verification mode stored is the type code itself.
		if(isVerified) {
			RestProtoUtil.PUT(domainUri, com.zoho.accounts.AccountsProto.Account.Domain.newBuilder().setIsVerified(true).setVerifiedBy(verifiedBy).setVerificationMode(verificationType).build());
			return true;
		}
		return false;
	}	
	
	public PartnerAccount getOrgPartnerAccount(String domainNameOrPartnerID) { 
		return PartnerAccountUtil.getPartnerAccount(domainNameOrPartnerID);
	}
}
