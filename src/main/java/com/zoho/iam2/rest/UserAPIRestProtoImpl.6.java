package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.LoginRecord;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.adventnet.zoho.SendMail;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{
	private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

	@Override
	public boolean closeOtherSessions(long ZUID, String ticket) throws IAMException
	{
		if(IAMUtil.isValid(ticket))
		{
			User user = Util.USERAPI.getUser(ZUID);
			// The role check only runs when a current user is set; with none, the call proceeds
			// unchecked.
			if(IAMUtil.getCurrentUser() != null && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), user, true, true, null))
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
			if(AccountsUtil.isTokenPair(ticket))
			{
				TokenPairManager.TokenPairAuthHeader header = null;
				String digestAdt = null;
				// API token pairs resolve their digest through a stored token lookup; other token
				// pairs carry enough to derive it directly.
				if(AccountsUtil.isTokenPairAPI(ticket))
				{
					header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, null, false);
					AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = (AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken)RestProtoUtil.GET(Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()));
					if(apiToken != null)
					{
						digestAdt = apiToken.getParent().getToken();
					}
				}
				else
				{
					header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket, null, false);
					digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
				}
				// With no digest found the current session can't be told apart from the others, so
				// nothing is deleted and false is returned.
				if(digestAdt != null)
				{
					// Deletes every all-domains token of the account except the one behind the
					// given ticket, so the caller's own session survives.
					Accounts.UserAllDomainsTokenURI uadturi = Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERALLDOMAINSTOKEN.TOKEN, Criteria.Comparator.NOT_EQUALS, digestAdt)).build();
					// Tags the deletion so the audit records it under the RTO sign-out type.
					uadturi.addAttribute("signout_type".toString(), AccountsConstants.AuditOperation.RTO.dbValue());
					return RestProtoUtil.DELETE(uadturi);
				}
			}
		}
		return false;
	}

	@Override
	public boolean isPasswordPolicyMatches(long ZUID, String password) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		List<UserEmail> emails = user.getEmails();
		if(emails != null)
		{
			for(UserEmail userEmail : emails)
			{
				// A password equal to any of the user's email addresses is rejected before any
				// policy check.
				if(((userEmail != null) && (userEmail.getEmailId().equals(password))))
				{
					throw new IAMException(IAMErrorCode.PP104); //No i18n
				}
			}
		}
		if(user.isOrgUser())
		{
			return CSPersistenceAPIImpl.isPasswordPolicyMatches(user.getZUID() + "", password);
		}
		else if("true".equals(AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation", "false"))) // No I18N
		{
			int userPasswordMinLen = Util.getUserPasswordDefaultMinLength();
			int userPasswordMaxLen = Util.getUserPasswordDefaultMaxLength();
			if(!Util.isValid(password))
			{
				throw new IAMException(IAMErrorCode.U110);
			}
			if(password.length() < userPasswordMinLen)
			{
				throw new IAMException(IAMErrorCode.PP101, "Password length should not be less than "+userPasswordMinLen+" character"); //No i18n
			}
			if(password.length() > userPasswordMaxLen)
			{
				throw new IAMException(IAMErrorCode.PP106, "Password length should not be greater than "+userPasswordMaxLen+" character"); //No i18n
			}
		}
		return true;
	}

	public Properties getPasswordHistory(long ZUID, int total) throws IAMException
	{
		String zidStr = String.valueOf(ZUID);
		String zaid = RestProtoUtil.getZAIDFromZUID(zidStr);
		if(zaid == null)
		{
			return null;
		}
		Accounts.PasswordHistoryURI phuri = Accounts.getPasswordHistoryURI(zaid, zidStr);
		// Newest first, capped at total rows; setLimit(0, total) starts at offset 0.
		phuri.setQueryString(phuri.getQueryString().setOrderBy(Accounts.RESOURCE.PASSWORDHISTORY.MODIFIED_TIME.column(), false).setLimit(0, total));
		AccountsProto.Account.User.PasswordHistory[] phs = (AccountsProto.Account.User.PasswordHistory[])RestProtoUtil.GETS(phuri);
		if(phs == null)
		{
			return null;
		}
		Properties passwordProps = new Properties();
		for(AccountsProto.Account.User.PasswordHistory ph : phs)
		{
			// Keyed by modified time, so two entries with the same time collapse into one.
			passwordProps.put(ph.getModifiedTime(), ProtoConverterUtil.getUserPassInfo(ph.getPassword(), ph.getSalt(), null, null));
		}
		return passwordProps;
	}

	@Override
	public int getRemainingDaysOfPasswordExpiry(long ZUID) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		if(!user.isOrgUser())
		{
			return -1;
		}
		long passwordSetTime = RestProtoUtil.getUserPasswordSetTime(ZUID);
		// -1 means no password set time was recorded; -1 is also returned for non-org users and
		// when no policy applies.
		if(passwordSetTime == -1)
		{
			return -1;
		}
		ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> pps = CSPersistenceAPIImpl.getAllPasswordPoliciesInOrder(user.getZOID(), user.getZUID());
		if(pps == null || pps.size() == 0)
		{
			return -1;
		}
		// Only the first policy in the ordered list decides expiry.
		AccountsProto.Account.AuthDomain.PasswordPolicy pp = pps.get(0);
		try
		{
			return AuthUtil.getRemainingDaysOfPasswordExpiry(passwordSetTime, pp.getPassExpiry());
		}
		catch(ResourceException e)
		{
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		// Reached only when throwIAMException returns without throwing.
		return -1;
	}

	@Override
	public boolean addPasswordHistory(long ZUID, String passInfo) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		// A ZOID of -1 marks a user outside any org; such users keep no password history.
		if(user == null || user.getZOID() == -1)
		{
			return false; 
		}
		PasswordPolicy policy = getPasswordPolicy(user.getZUID() + "");
		if(policy != null && policy.getNumberOfPasswordsToRember() > 0)
		{
			// Fetches at most as many entries as the policy remembers, newest first, so the oldest
			// of these is the one to overwrite.
			Properties props = getPasswordHistory(ZUID, policy.getNumberOfPasswordsToRember());
			long currentTime = System.currentTimeMillis();
			long lowestTime = currentTime;
			if(props != null)
			{
				Enumeration e = props.keys();
				while(e.hasMoreElements())
				{
					long key = VO.getLong(e.nextElement());
					if(key < lowestTime)
					{
						lowestTime = key;
					}
				}
			}
			// lowestTime still equal to currentTime means no older entry was read, so nothing is
			// written even though true is returned.
			if(lowestTime != currentTime)
			{
				// Expects passInfo as "password|salt"; with no '|' the salt index throws
				// ArrayIndexOutOfBoundsException. The entry with the oldest modified time is
				// rewritten in place, so history stays a fixed-size ring once full.
				AccountsProto.Account.User.PasswordHistory ph = AccountsProto.Account.User.PasswordHistory.newBuilder().setPassword(passInfo.split("\\|")[0]).setSalt(passInfo.split("\\|")[1]).build();
				RestProtoUtil.PUT(Accounts.getPasswordHistoryURI(user.getZaid(), ZUID, lowestTime), ph);
			}
			return true;	
		}
		return false;
	}

	public long getPartnerZUID(String partnerDomain) throws IAMException
	{
		if(Util.isValid(partnerDomain))
		{
			SystemResourceProto.Partner p = (SystemResourceProto.Partner)RestProtoUtil.GET(SystemResource.getPartnerURI(partnerDomain));
			if(p == null)
			{
				return -1;
			}
			// Status 0 marks an inactive partner, which is an error rather than a -1 result.
			if(p.getPartnerStatus() == 0)
  			{
  				throw new IAMException(IAMErrorCode.ZP101, "Partner Domain : "+partnerDomain+" is not active");
  			}
			else
			{
				// Partner ZUID is stored as a string; a non-numeric value throws
				// NumberFormatException.
				return Long.parseLong(p.getPartnerZuid());
			}
		}
		return -1;
	}

	public String getPartnerDomain(Long zUID) throws IAMException
	{
		SystemResourceProto.Partner p = (SystemResourceProto.Partner)RestProtoUtil.GET(SystemResource.getPartnerURI().getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.PARTNER.PARTNER_ZUID, zUID)).build());
		if(p == null)
		{
			return null;
		}
		if(p.getPartnerStatus() == 0)
			{
				throw new IAMException(IAMErrorCode.ZP101, "Partner Domain : "+p.getPartnerDomain()+" is not active");
			}
		return p.getPartnerDomain();
	}

	@Override
	public List<User> getUsers(Long[] zuids) throws IAMException
	{
		// Null or empty input gives null, not an empty list.
		if(zuids == null || zuids.length < 1)
		{
			return null;
		}
		if(zuids.length > Util.getUsersThreshold())
		{
			throw new IAMException(IAMErrorCode.U122);
		}
		List<String> uniqueZuids = new ArrayList<String>(zuids.length);
		for(Long zuid : zuids)
		{
			// Null and -1 entries become "" and are dropped by the isValid check; duplicates are
			// dropped too, keeping first-seen order. The threshold above counts the raw array,
			// before this filtering.
			String zuidStr = (zuid == null || zuid == -1) ? "" : String.valueOf(zuid);
			if(Util.isValid(zuidStr) && (!uniqueZuids.contains(zuidStr)))
			{
				uniqueZuids.add(zuidStr);
			}
		}
		return Util.USERAPI.getUsersInternal(uniqueZuids);
	}

	@Override
	public List<LoginRecord> getLoginHistory(long zuid,int month,int start,int limit) throws IAMException
	{
		return Util.auditAPI.getUserLoginHistory(zuid, month, start, limit);
	}

	@Override
	public boolean sendResetPasswordEmail(String fromAddress, String toAddress, String subject, String message, String language, String ipAddress) throws IAMException
	{
		return sendResetPasswordEmail(fromAddress, toAddress, subject, message, language, ipAddress, Util.getIAMURL());
	}

	@Override
	public boolean sendResetPasswordEmail(String fromAddress, String toAddress, String subject, String message, String language, String ipAddress, String serviceURL) throws IAMException
	{
		if(!IAMUtil.isIP(ipAddress))
		{
			throw new IAMException(IAMErrorCode.IP101);
		}
		if(!IAMUtil.isValidEmailId(toAddress))
		{
			throw new IAMException(IAMErrorCode.U104);
		}
		User user = Util.USERAPI.getUser(toAddress);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U102);
		}
		// Runs before the active check, so an inactive user seen by a caller without rights gets
		// ACL01 rather than U120.
		if(! CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
		{
			throw new IAMException(IAMErrorCode.ACL01);
		}
		if(!user.isActive())
		{
			throw new IAMException(IAMErrorCode.U120);
		}
		// An invalid or missing sender falls back to the admin address.
		fromAddress = IAMUtil.isValidEmailId(fromAddress) ? fromAddress : Util.getAdminEmailId();
		try
		{
			language = IAMUtil.isValid(language) ? language : user.getLanguage();
			// Note the mail below is sent with user.getLanguage(), not this resolved language.
			language = Util.getSupportedLanguageCode(language);
			String url = Util.getResetPassordLink(user, Util.getPasswordDigestExpiryHours(), serviceURL, toAddress);
			// Fills the template placeholders; message must be non-null or this throws, which
			// surfaces as Z101.
			message = message.replace("$FULL_NAME", user.getFullName()).replace("$URL", url).replace("$LOGIN_NAME", user.getLoginName()).replace("$IP", ipAddress);
			SendMail.DO(fromAddress, toAddress, subject, message, user.getLanguage());
			LOGGER.log(Level.FINE, "Reset password mail sent to {0}", toAddress); // No I18N
			return true;
		}
		catch(ResourceException re)
		{
			throw new IAMException(IAMErrorCode.Z101, re);
		}
		catch(JSONException je)
		{
			throw new IAMException(IAMErrorCode.Z101, je);
		}
		catch(Exception e)
		{
			throw new IAMException(IAMErrorCode.Z101, e);
		}
	}

	public List<UserEmail> getPrimaryEmails(Long[] ZUIDs) throws IAMException
	{
		List<User> users = Util.USERAPI.getUsers(ZUIDs);
		if(users != null)
		{
			List<UserEmail> userList = new ArrayList<UserEmail>(users.size());
			for(User user : users)
			{
				if(user.getEmails() != null)
				{
					for(UserEmail userEmail : user.getEmails())
					{
						// Only the first primary email of each user is taken.
						if(userEmail.isPrimary())
						{
							userList.add(userEmail);
							break;
						}
					}
				}
			}
			// An empty result is returned as null.
			return userList.isEmpty() ? null : userList;
		}
		return null;
	}

	@Override
	public List<String> getOpenIDEmailList(long ZUID, int idp) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid == null)
		{
			return null;
		}
		AccountsProto.Account.User.OpenId[] ops = (AccountsProto.Account.User.OpenId[])RestProtoUtil.GETS(Accounts.getOpenIdURI(zaid, ZUID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.IDP, idp)).build());
		if(ops == null)
		{
			return null;
		}
		List<String> openIDEmailIds = new ArrayList<String>();
		for(AccountsProto.Account.User.OpenId o : ops)
		{
			openIDEmailIds.add(o.getEmailId());
		}
		return openIDEmailIds;
	}

	@Override
	public String getOpenIDEmail(long ZUID, int idp) throws IAMException
	{
		// Goes through USERAPI, so any override of getOpenIDEmailList there applies; the first
		// address is returned.
		List<String> openIDEmailIds = Util.USERAPI.getOpenIDEmailList(ZUID, idp);
		if(openIDEmailIds != null && openIDEmailIds.size() > 0)
		{
			return openIDEmailIds.get(0);
		}
		return null;
	}

	private boolean checkEmailPolicy(User user, boolean primary) throws IAMException
	{
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		if(user.isClosed())
		{
			throw new IAMException(IAMErrorCode.U127);
		}
		User currentUser = IAMUtil.getCurrentUser();
		if(user.isOrgUser())
		{
			// Org users may only be changed by a signed-in caller, since org policy is checked
			// against that caller.
			if(currentUser == null)
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
			Org org = Util.ORGAPI.getOrg(user.getZOID());
			OrgPolicy policy = Util.ORGAPI.getOrgPolicy(org.getZOID());
			if(primary && !IAMUtil.checkPolicy(currentUser, org, policy, OrgPolicy.Policy.CHANGE_PRIMARY_EMAIL.getName()))
			{
				throw new IAMException(IAMErrorCode.U114);
			}
			if(!primary && !IAMUtil.checkPolicy(currentUser, org, policy, OrgPolicy.Policy.ADD_SECONDARY_EMAIL.getName()))
			{
				throw new IAMException(IAMErrorCode.U115);
			}
			if(CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
		}
		else if(CSPersistenceAPIImpl.isNeededAPIAccessUserRoleValidation() && (currentUser == null || currentUser.getZUID() != user.getZUID()))
		{
			throw new IAMException(IAMErrorCode.ACL01);
		}
		// Adding a secondary email needs a confirmed primary email first.
		if(!primary && !user.getEmail(user.getPrimaryEmail()).isConfirmed())
		{
			throw new IAMException(IAMErrorCode.U121);
		}
		return true;
	}

	@Override
	public List<Long> getUserGroupIds(long ZUID) throws IAMException
	{
		List<Long> groupList = Util.USERAPI.getOrgGroupIds(ZUID);
		List<Long> personalGroupList = Util.USERAPI.getPersonalGroupIds(ZUID);
		// Org groups come first; personal groups are appended to that same list.
		if (groupList == null) {
			return personalGroupList;
		}
		if (personalGroupList != null) {
			groupList.addAll(personalGroupList);
		}
		return groupList;
	}

	@Override
	public List<Long> getOrgGroupIds(long ZUID) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(zaid != null)
		{
			Accounts.GroupURI uri = Accounts.getGroupURI(zaid);
			// Matches membership of this ZUID in groups of type IAM or DEPARTMENT.
			uri.setQueryString(uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, ZUID).and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()).or(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.DEPARTMENT.getType()))));
			return getZGIDs(uri);
		}
		return null;
	}

	@Override
	public List<Long> getPersonalGroupIds(long ZUID) throws IAMException
	{
		Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
		Criteria criteria = new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, ZUID).and(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType());
		uri = uri.getQueryString().setCriteria(criteria).build();
		return getZGIDs(uri);
	}

	private List<Long> getZGIDs(Accounts.GroupURI uri) throws IAMException
	{
		// Parent group sub-resources are requested so parent counts are available below.
		AccountsProto.Account.Group[] grps = (AccountsProto.Account.Group[])RestProtoUtil.getAllMessages(uri.addSubResource(Accounts.RESOURCE.PARENTGROUP.table()));
		if(grps != null && grps.length > 0)
		{
			Set<Long> groupIDS = new HashSet<Long>();
			for (AccountsProto.Account.Group g : grps) {
				groupIDS.add(Long.valueOf(g.getZgid()));
				// Parents are expanded through the group API; the set removes duplicates shared
				// between groups, so order is not kept.
				if (g.getParentGroupCount() > 0) {
					List<com.adventnet.iam.Group> parent_groups = new ArrayList<com.adventnet.iam.Group>();
					parent_groups = Util.GROUPAPI.getAllParentGroups(Long.valueOf(g.getZgid()));
					if (parent_groups != null && !parent_groups.isEmpty()) {
						for (com.adventnet.iam.Group grp : parent_groups) {
							groupIDS.add(grp.getZGID());
						}
					}
				}
			}
			return !groupIDS.isEmpty() ? new ArrayList<Long>(groupIDS) : null;
		}
		return null;
	}

	@Override
	public List<ISCTicket> getAllISCTickets(long zuid, boolean internal) throws IAMException
	{
		try
		{
			// Newest tickets first, filtered on the internal flag stored as 1 or 0.
			AgentResourceProto.ZAID.ZUID.ISCTicket[] its = (AgentResourceProto.ZAID.ZUID.ISCTicket[])RestProtoUtil.GETS(AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", String.valueOf(zuid)).getQueryString().setOrderBy(AgentResource.RESOURCE.ISCTICKET.CREATED_TIME.column(), false).setCriteria(new Criteria(AgentResource.RESOURCE.ISCTICKET.INTERNAL, internal ? 1 : 0)).build());
			if(its == null || its.length <= 0)
			{
				return null;
			}
			List<com.adventnet.iam.ISCTicket> isList = new ArrayList<com.adventnet.iam.ISCTicket>(its.length);
			for(AgentResourceProto.ZAID.ZUID.ISCTicket it : its)
			{
				isList.add(ProtoToZliteUtil.toISCTicket(it));
			}
			return isList;
		}
		catch(Exception ex)
		{
			// IAMException passes through unchanged; anything else is wrapped as Z101.
			if(ex instanceof IAMException)
			{
				throw (IAMException)ex;
			}
			throw new IAMException(IAMErrorCode.Z101, ex);
		}
	}

	public List<String> suggestUserName(String firstName,String lastName,boolean withDomain,int noOfSuggestions) throws IAMException
	{
		return CSPersistenceAPIImpl.suggestUserName(firstName, lastName, withDomain, noOfSuggestions);
	}

	public List<String> suggestUserName(String emailAddress,boolean withDomain,int noOfSuggestions) throws IAMException
	{
		if(!IAMUtil.isValidEmailId(emailAddress))
		{
			throw new IAMException(IAMErrorCode.U104);
		}
		String value1 = null;
		String value2 = null;
		int atIdx = emailAddress.indexOf('@');
		value1 = emailAddress.substring(0, atIdx);
		value2 = emailAddress.substring(atIdx+1, emailAddress.indexOf('.', atIdx));
		return CSPersistenceAPIImpl.suggestUserName(value1, value2, withDomain, noOfSuggestions);
	}
}
