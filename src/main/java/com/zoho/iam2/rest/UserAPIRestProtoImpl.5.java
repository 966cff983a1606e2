package com.zoho.iam2.rest;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.servlet.Confirmation;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads go to the Accounts REST resources and return proto messages converted to IAM objects;
 * failures other than IAMException are wrapped with code Z101.
 */
public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{
    private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());

	@Override
	public List<UserEmail> getUserEmail(long ZUID) throws IAMException 
	{
        try
        {
            String zuid = String.valueOf(ZUID);

            URI uri = Accounts.setPath(
                            Accounts.RESOURCE.ACCOUNT.table() + "." + Accounts.RESOURCE.USER.table(), zuid, 
                            Accounts.RESOURCE.USER.table(), zuid)
                                    .addSubResource(Accounts.RESOURCE.USEREMAIL.table())
                                    .addSubResource(Accounts.RESOURCE.SCREENNAME.table());

            AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(uri);

            List<UserEmail> l = null;

            if(u != null)
            {
                // Emails come first, then screen names, each converted with the user's status; the
                // list is sized for both.
                l = new ArrayList<>(u.getUserEmailCount() + u.getScreenNameCount());
                
                if(u.getUserEmailCount() > 0)
                {
                    for(AccountsProto.Account.User.UserEmail ue : u.getUserEmailList())
                    {
                        l.add(ProtoToZliteUtil.toUserEmail(ue, zuid, u.getUserStatus()));
                    }
                }

                if (u.getScreenNameCount() > 0)
                {
                    for (AccountsProto.Account.User.ScreenName scr : u.getScreenNameList())
                    {
                        l.add(ProtoToZliteUtil.toUserEmail(scr, zuid, u.getUserStatus()));
                    }
                }
            }

            // Null when the user was not found, an empty list when the user has neither emails nor
            // screen names.
            return l;
        }
        catch(Exception ex)
        {
            if(ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
	}

	@Override
    public UserPreference getUserPreference(long ZUID) throws IAMException {
        try
        {
            String zuidStr = String.valueOf(ZUID);
            String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);

            if (zaid == null)
            {
                return null;
            }

            Accounts.PreferenceURI prefuri = Accounts.getPreferenceURI(zaid, ZUID);
            Accounts.UserPhotoURI photouri = Accounts.getUserPhotoURI(zaid, ZUID);

            AccountsProto.Account.User.UserPhoto p1 = (AccountsProto.Account.User.UserPhoto) RestProtoUtil.GET(photouri);
            AccountsProto.Account.User.Preference p = (AccountsProto.Account.User.Preference) RestProtoUtil.GET(prefuri);

            // A preference is built when either part exists, so the converter may receive a null
            // for one of the two.
            if (p == null && p1 == null)
            {
                return null;
            }

            return ProtoToZliteUtil.toUserPreference(zuidStr, p, p1);
        }
        catch (Exception ex)
        {
            if (ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	@Override
	public List<Group> getUserGroups(long ZUID) throws IAMException 
	{
		// The org list is reused as the result and the personal groups appended to it; when there
		// are no org groups the personal list is returned as is, possibly null.
		List<Group> groupList =  Util.USERAPI.getOrgGroups(ZUID);
		List<Group> personalGroupList = Util.USERAPI.getPersonalGroups(ZUID);
		if(groupList == null)
		{
			return personalGroupList;
		}
		
		if(personalGroupList != null)
		{
			groupList.addAll(personalGroupList);
		}
		return groupList;
	}
	
	@Override
	public List<Group> getOrgGroups(long ZUID) throws IAMException 
	{
		// Both group lookups start at offset 0 and stop at the proxy results threshold, so larger
		// memberships are cut off.
		return Util.USERAPI.internalGetUserOrgGroups(ZUID, 0, Util.getProxyAPIResultsThreshold());
	}
	
	@Override
	public List<Group> getPersonalGroups(long ZUID) throws IAMException 
	{
		return Util.USERAPI.internalGetUserPersonalGroups(ZUID, 0, Util.getProxyAPIResultsThreshold());
	}

	public int getUserGroupsCount(long ZUID) throws IAMException 
	{
		List<Long> orgGrpIDS = Util.USERAPI.getOrgGroupIds(ZUID);
		// Org groups are counted from their ids and personal IAM groups by a count query in the
		// personal group space; a null id list counts as zero.
		int count = orgGrpIDS != null ? orgGrpIDS.size() : 0;
		
		Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE);
		Criteria criteria = (new Criteria(Accounts.RESOURCE.GROUPMEMBER.ZUID, ZUID)).and(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType());
		
		uri = uri.getQueryString().setCriteria(criteria).build();

		count += RestProtoUtil.COUNT(uri);
        
		return count;
	}

	public int getUserRole(long ZUID, long ZOID) throws IAMException 
	{
		try 
		{
			String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

			AccountsProto.Account.User user = (AccountsProto.Account.User)RestProtoUtil.GET(
							Accounts.getUserURI(zaid, ZUID));
			// -1 means the user record was not found.
			return user != null ? user.getUserRole() : -1;
		} 
		catch (Exception ex) 
		{
			if (ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}

	}

	@Override
    public long getZOID(long ZUID) throws IAMException
    {
        try
        {
            // -1 is answered directly for a ZUID of -1, a user without an account, or an account
            // that is not an organization; otherwise the account id is the org id.
            if(ZUID == -1)
            {
                return -1;
            }

            String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

			if(zaid == null)
			{
				return -1;
			}

			AccountsProto.Account acc = (AccountsProto.Account)RestProtoUtil.GET(Accounts.getAccountURI(zaid));

            if (acc == null || !AccountsConstants.AccountType.getAccountType(acc.getAccountType()).isOrg())
            {
                return -1;
            }

            return Long.valueOf(zaid);
        }
        catch (Exception ex)
        {
            if (ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

	@Override
	public boolean isEmailExist(String emailId) throws IAMException 
	{
		// A valid name that is blocked is reported as existing even when no email record holds it.
		if(IAMUtil.isValid(emailId))
		{
			if(Util.isUserNameBlocked(emailId)) // blocked user names count as taken
			{
				return true;
			}
		}
		
		return Util.USERAPI.getEmail(emailId) != null;
	}



	@Override
	public boolean isOrgUser(long ZUID) throws IAMException 
	{
		return Util.USERAPI.getZOID(ZUID) != -1;
	}
	
	@Override
	public boolean isUserExist(String userName) throws IAMException 
	{
		return Util.USERAPI.isEmailExist(userName);
	}

	@Override
	public boolean isUserPhotoExist(long ZUID) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

		if(zaid == null)
		{
			return false;
		}

		Accounts.UserPhotoURI puri = Accounts.getUserPhotoURI(zaid, ZUID);
		AccountsProto.Account.User.UserPhoto userPhoto = (AccountsProto.Account.User.UserPhoto)RestProtoUtil.GET(puri);
		return userPhoto != null && userPhoto.getIsPhotoExists();
	}

	@Override
	public boolean isValidZUID(long ZUID) throws IAMException 
	{
		User user = Util.USERAPI.getUser(ZUID);
		// Statuses 3 and 4 make a ZUID invalid even though the user record exists.
		return user != null && (user.getUserStatus() != 3) && (user.getUserStatus() != 4);
	}

	public boolean resetPassword(long ZUID, String newPassword) throws IAMException 
	{
		User user = Util.USERAPI.getUser(ZUID);
		User currentUser = IAMUtil.getCurrentUser();
		boolean removeAuthTokens = false;

		if (user == null) 
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		} 
		else if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, false, true)) 
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);

		}

		// when an admin of the user's organization resets the password, the user's tokens are removed if so configured
		if (currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == user.getZOID() && AccountsConfiguration.DELETE_USERAUTHTOKEN_RESETPASSWORDBYADMIN.toBooleanValue()) 
		{
			removeAuthTokens = true;
		}
		
		return resetPassword(ZUID, newPassword, removeAuthTokens);
	}

	public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthtokens) throws IAMException 
	{
		return resetPassword(ZUID, newPassword, removeAuthtokens, null);
	}

	public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthTokens, String hashFunction) throws IAMException
	{
		return resetPassword(ZUID, newPassword, removeAuthTokens, hashFunction, false);
	}

	public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthtokens, boolean isOTP) throws IAMException
	{
		return resetPassword(ZUID, newPassword, removeAuthtokens, null, isOTP);
	}

	public boolean resetPassword(long ZUID, String newPassword, boolean removeAuthTokens, String hashFunction, boolean isOTP) throws IAMException 
	{
		// The password is checked before the user is loaded, so an empty password fails with U110
		// even for an unknown ZUID.
		if (!Util.isValid(newPassword)) 
		{
			throw new IAMException(IAMException.IAMErrorCode.U110);
		}
		
		User user = Util.USERAPI.getUser(ZUID);
		
		if(user == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		
		if(user.isClosed())
		{
			throw new IAMException(IAMException.IAMErrorCode.U127);
		}

		if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
		{
			throw new IAMException(IAMException.IAMErrorCode.ACL01);
		}

		boolean result = false;

		try
		{
			result = CSPersistenceAPIImpl.resetPassword(ZUID, newPassword, hashFunction, isOTP);
		}
		catch(IAMException sqe)
		{
			// A password-policy failure is rethrown with the policy text for its error code while
			// keeping the original code; any other failure is rethrown unchanged.
			if(Util.isValid(PasswordValidator.getErrorMessage(IAMUtil.getCurrentRequest(), sqe.getErrorCodeObj())))
			{
				throw new IAMException(sqe.getErrorCode(), Util.getPasswordPolicyErrorMessage(sqe.getErrorCodeObj()));
			}
			throw sqe;
		}

		// Tickets and API sessions are removed only after the reset reports success, so a failed
		// reset leaves existing logins in place.
		if(result && removeAuthTokens)
		{
			Util.AUTHAPI.deleteAllISCTicket(user.getZUID(), false);
			OAuth2Util.removeAllApiSessions(user);
		}
		return result;
	}
	
	public boolean resendConfirmation(String emailId, String ipAddress) throws IAMException 
	{
		User user = Util.USERAPI.getUser(emailId);
		
		// Inactive users are still confirmed when their real status is 6 or 7; any other user
		// yields false without sending.
		if(user != null && (user.isActive() || user.getUserRealStatus() == 6 || user.getUserRealStatus() == 7 ))
		{
			Service service = Util.getCurrentService();

			// The role check is skipped when the current service is named "ZohoProjects"; for
			// every other service, or when no service is set, it applies.
			if(!(service != null && service.getServiceName().equals("ZohoProjects")) && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
			{
				throw new IAMException(IAMException.IAMErrorCode.ACL01);				
			}
			
			AccountsProto.Account.User.Password passwd = null;

			try 
			{
				passwd = Accounts.getPasswordURI(user.getZaid(), user.getZUID() + "").GET();
			} catch (ResourceException e) 
			{
				LOGGER.log(Level.INFO, "Exception while getting user password for Resending confirmation", e);
			}
			// A password is sent with the confirmation only when no password record was read and
			// the identity provider is ZOHO; a failed read counts as no record and is only logged.
			boolean sendPassword = passwd == null && (user.getIDP() == AccountsConstants.IdentityProvider.ZOHO.dbValue());
			String serviceName = service != null ? service.getServiceName() : Util.getIAMServiceName();
			String serviceUrl = service != null ? service.getWebUrl() : Util.getIAMURL();

			return Confirmation.SEND(emailId, user, null, ipAddress, serviceName, serviceUrl, sendPassword);
		}
		return false;
	}

	public List<UserEmail> getLoginNames(Long[] ZUIDs) throws IAMException {
		
		List<User> users = Util.USERAPI.getUsers(ZUIDs);
		List<UserEmail> l = null;
		
		if(users != null)
		{
			l = new ArrayList<>(users.size());
			
			for(User user : users)
			{
				// Only emails marked as login names are collected; a user may contribute none or
				// several.
				for(UserEmail userEmail : user.getEmails())
				{
					if(userEmail.isLoginName())
					{
						l.add(userEmail);
					}
				}
			}			
		}
		return l;
	}

	
	@Override
	public VO getDisplayNames(Long[] listZUID) throws IAMException {
		
		List<User> users = Util.USERAPI.getUsers(listZUID);

		if(users != null)
		{
			Map<String, Object> l = new HashMap<>(users.size());
			for(User user : users)
			{
				// The full name stands in when the display name is null; results are keyed by the
				// ZUID as a string.
				l.put(String.valueOf(user.getZUID()), user.getDisplayName() == null ? user.getFullName() : user.getDisplayName());
			}
			return new VO(l);
		}
		return null;
	}

	@Override
	public List<User> getUsers(String[] userNames) throws IAMException 
	{
		return Util.USERAPI._getUsers(userNames);
	}

	
	@Override
	public VO getDisplayNames(String[] userNames) throws IAMException {
		
		List<User> users = Util.USERAPI.getUsers(userNames);

		if (users == null)
        {
            return null;
        }
        
        Map<String, Object> dissplayMap = new HashMap<>(users.size());
		
		// Each requested name maps to the first returned user holding that email; names matching
		// no user are left out and a null display name is stored as is.
		for(String userName : userNames)
		{
			for(User user : users)
			{
				if (user.getEmail(userName) != null)
				{
					dissplayMap.put(userName, user.getDisplayName());
					break;
				}
			}
		}
        
        return new VO(dissplayMap);
	}

	@Override
	public boolean addAllowedIPForUser(long ZUID, String ipAddress) throws IAMException 
	{
		return addAllowedIPRangeForUser(ZUID, ipAddress, null, null);
	}

	@Override
	public boolean addAllowedIPForUser(long ZUID, String ipAddress, String name) throws IAMException 
	{
		return addAllowedIPRangeForUser(ZUID, ipAddress, null, name);
	}
	
	public boolean addAllowedIPRangeForUser(long ZUID, String fromIpRange, String toIpRange) throws IAMException 
	{
		return addAllowedIPRangeForUser(ZUID, fromIpRange, toIpRange, null);
	}


	@Override
	public boolean addAllowedIPRangeForUser(long ZUID, String fromIpRange, String toIpRange, String name) throws IAMException 
	{
                User user = Util.USERAPI.getUser(ZUID);

                if(user == null)
                {
                    throw new IAMException(IAMException.IAMErrorCode.U101);
                }
                else if(!user.isActive())
                {
                    throw new IAMException(IAMException.IAMErrorCode.U120);
                }
	
	        if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
                {
                    throw new IAMException(IAMException.IAMErrorCode.ACL01);
                }
		
		if (!Util.isValid(fromIpRange))
		{
			throw new IAMException(IAMException.IAMErrorCode.IP101, "Invalid IP Specified");
		}

		long fromIpRangeInLong = IPUtil.IP_LONG(fromIpRange);

		// An empty or invalid end address yields -1, which marks a single-address entry and skips
		// the order check below.
		long toIpRangeInLong = Util.isValid(toIpRange) ? IPUtil.IP_LONG(toIpRange) : -1;

		// The start must not exceed the end; equal values are allowed and describe one address.
		if (toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong)
		{
			throw new IAMException(IAMException.IAMErrorCode.IP102, "Invalid start range IP");
		}

		// Round-tripping through the numeric form stores addresses in the form IP_STRING produces,
		// whatever form the caller passed.
		fromIpRange = IPUtil.IP_STRING(fromIpRangeInLong);
		// A single address is stored as a range whose start and end are equal.
		toIpRange = !Util.isValid(toIpRange) ? fromIpRange : IPUtil.IP_STRING(toIpRangeInLong);

		Accounts.UserAuthorizedIpURI uaiu = Accounts.getUserAuthorizedIpURI(user.getZaid(), user.getZUID());

		AccountsProto.Account.User.UserAuthorizedIp.Builder uaiB = AccountsProto.Account.User.UserAuthorizedIp.newBuilder()
					.setFromIp(fromIpRange)
					.setToIp(toIpRange)
					.setIpName(name);
		
		RestProtoUtil.POST(uaiu, uaiB.build());
		
		return true;
	}

	@Override
	public List<IPRange> getAllowedIPRanges(long ZUID) throws IAMException 
	{
		try
		{
			String ZAID = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

			Accounts.UserAuthorizedIpURI uaiu = Accounts.getUserAuthorizedIpURI(ZAID, ZUID);

			AccountsProto.Account.User.UserAuthorizedIp[] uais = (AccountsProto.Account.User.UserAuthorizedIp[])RestProtoUtil.GETS(uaiu);

			if(uais == null)
			{
				return null;
			}

            List<IPRange> l = new ArrayList<>(uais.length);

			// Entries keep the order the resource returned them in.
			for(AccountsProto.Account.User.UserAuthorizedIp uai : uais)
			{
				IPRange ip = ProtoToZliteUtil.toIPRange(uai);
				l.add(ip);
			}

			return l;
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	public boolean isTrustedDomain(long ZUID, String serviceurl) throws IAMException 
	{
		return IAMUtil.isTrustedDomain(ZUID, serviceurl);
	}

	@Override
	public boolean addTrustedDomain(long ZUID, String domain) throws IAMException 
	{
		return addTrustedDomain(ZUID, domain, null);
	}

	@Override
	public boolean addTrustedDomain(long ZUID, String domain, String ipaddress) throws IAMException 
	{
		// Always returns false; the two-argument overload delegates here.
		return false;
	}
	
	public boolean deleteTrustedDomain(long ZUID, String domain) throws IAMException 
	{
		AccountsProto.Account.User userProto =  RestProtoUtil.getUserByZUID("" + ZUID);
		// Users with status 5 or 2 are skipped and get false.
		if(userProto != null && (userProto.getUserStatus() != 5) && (userProto.getUserStatus() != 2))
        {
            return RestProtoUtil.DELETE(Accounts.getTrustedDomainURI(userProto.getParent().getZaid(), ZUID, domain));
        }
		return false;
	}

	public List<String> getTrustedDomains(long ZUID) throws IAMException {

		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

		if(zaid != null)
		{
			AccountsProto.Account.User.TrustedDomain tds[] = (AccountsProto.Account.User.TrustedDomain[])RestProtoUtil.GETS(Accounts.getTrustedDomainURI(zaid, ZUID));
			// An empty result is returned as null, never as an empty list.
			if(tds != null && tds.length > 0)
			{
				List<String> domainList = new ArrayList<>(tds.length);
				for(AccountsProto.Account.User.TrustedDomain td : tds)
				{
					domainList.add(td.getTrustedDomain());
				}
				return domainList;
			}
		}
		return null;
	}

	@Override
	public List<AccountsProto.Account.User.TrustedDomain> getAllTrustedDomains(long ZUID) throws IAMException {

		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));

		if(zaid != null)
		{
			AccountsProto.Account.User.TrustedDomain tds[] = (AccountsProto.Account.User.TrustedDomain[])RestProtoUtil.GETS(Accounts.getTrustedDomainURI(zaid, ZUID));
			if(tds != null && tds.length > 0)
			{
				List<AccountsProto.Account.User.TrustedDomain> domainList = new ArrayList<>(tds.length);
				for(AccountsProto.Account.User.TrustedDomain td : tds)
				{
					domainList.add(td);
				}
				return domainList;
			}
		}
		return null;
	}

	@Override
	public List<UserSession> getAllSessions(long ZUID) throws IAMException {
        try
        {
			String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);

			if(zaid == null)
			{
				return null;
			}

			AccountsProto.Account.User.UserAllDomainsToken uADTs[] = (AccountsProto.Account.User.UserAllDomainsToken[])Accounts.getUserAllDomainsTokenURI(zaid, ZUID)
												.addSubResource(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.table(), 
												new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue())).GETS();

			// No sessions gives null rather than an empty list.
			if (uADTs == null || uADTs.length <= 0)
			{
				return null;
			}

			List<UserSession> usList = new ArrayList<>(uADTs.length);

			for (AccountsProto.Account.User.UserAllDomainsToken uADT : uADTs)
			{
				String apiToken = null;
				if (uADT.getTokenPairAuthTokenCount() > 0)
				{
					// Only the first attached API token is passed on; without one the session is
					// built with a null token.
					apiToken = uADT.getTokenPairAuthTokenList().get(0).getAuthToken();
				} 
				usList.add(ProtoToZliteUtil.toUserSession(uADT, apiToken));
			}
			return usList;
        }
        catch (Exception ex)
        {
            if (ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
	}

	@Override
	public boolean closeAllSessions(long ZUID) throws IAMException {
		User user = Util.USERAPI.getUser(ZUID);

		String roles[] = {"IAMAdmininistrator","IAMOperator","SupportAdmin","IAMSupportAdmin"}; //NO I18N
        // The role check runs only when a current user exists; without one all of the user's
        // domain tokens are deleted unchecked.
        if (IAMUtil.getCurrentUser() != null)
        {
            if (!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(), user, true, true, roles))
            {
                throw new IAMException(IAMException.IAMErrorCode.ACL01);
            }
        }

		return RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(user.getZaid(), ZUID));
	}

}
