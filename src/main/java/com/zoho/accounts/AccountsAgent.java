package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.URI;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * {@code AccountsAgent} facilitates a variety of operations that can be performed on user accounts, including retrieving account details, generating new accounts, updating information, and more.
 * The class uses IAM tokens for authentication.
 * 
 * @see com.zoho.accounts#AccountsProto.Account
 * @see com.zoho.accounts#AccountsProto.Account.User
 * @see #getInstance(String, String)
 * @see #createOrganization(String, String)
 * 
 * 
 */
public final class AccountsAgent {
	
	private static final Logger LOGGER = Logger.getLogger(AccountsAgent.class.getName());

	/**
	 * {@code UserRole} list of roles to which users can be assigned.
	 * 
	 * 
	 */
	public static enum UserRole {
		/**
		 * The numbers are the values stored as the user role; CLIENT is 10 and is set on users
		 * created by addClientUser.
		 */
		CLIENT(10), SUPERADMIN(1), ADMIN(2), MODERATOR(3), USER(4);

		public int role = -1;

		/**
		 * {@code UserRole} Constructs a new UserRole with the specified role value.
		 * @param role 
		 * 
		 */
		UserRole(int role) {
			this.role = role;
		}
	}
	
	/**
	 * {@code AddressType} the different types of address that can be associated with a user.
	 * 
	 * 
	 */
	public static enum AddressType {
		WORK, RESIDENTIAL_CURRENT, RESIDENTIAL_PERMANENT
	}
	
	private AccountsAgent(String authToken, String domain) {
		// Every request this agent sends that calls setAuthHeader carries this header; calls that
		// skip it go out without the agent's token.
		authHeader = new AuthHeader().setScheme(AuthHeader.Scheme.authtoken).setAuthtoken(authToken, domain);
	}

	private static Map<String, AccountsAgent> instances = new HashMap<>(100);

	/**
	 * Get an instance of the accounts agent
	 * @param authtoken session authtoken of the user
	 * @param domain domain accessed for by the user
	 * @return {@link AccountsAgent}
	 */
	public static synchronized AccountsAgent getInstance(String authtoken, String domain) {
		// Agents are cached per authtoken and domain pair. The map is a plain HashMap guarded by
		// this method's lock and entries are never removed.
		String key = authtoken + '\n' + domain;
		if (!instances.containsKey(key)) {
			instances.put(key, new AccountsAgent(authtoken, domain));
		}
		return instances.get(key);
	}

	/**
	 * {@code authHeader} variable holds the authentication details of the current client that calls this API.
	 * 
	 * 
	 */
	public AuthHeader authHeader;
	
	/**
	 * get user identifier from screen name identifier
	 * 
	 * @param userNameorEmail screen name or email
	 * @return zuid if found return <code>zuid</code> else <code>null</code>
	 */
	public String getZuid(String userNameorEmail) {
		try {
			if (userNameorEmail == null) {
				return null;
			}
			// Any input containing '@' is looked up as an email, everything else as a screen name,
			// so a screen name with '@' in it is treated as an email.
			String resource = userNameorEmail.contains("@") ? Accounts.RESOURCE.USEREMAIL.table() : Accounts.RESOURCE.SCREENNAME.table();
			AccountsProto.Account.User user;
			// The account and the user are both addressed by the same email or screen name, so the
			// path reads the user inside the account that owns that login.
			URI uri = Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table() + '.' + resource, userNameorEmail, Accounts.RESOURCE.USER.table() + '.' + resource, userNameorEmail});
			user = (AccountsProto.Account.User) uri.GET();
			if (user == null) {
				return null;
			}
			return user.getZuid();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
		return null;
	}
	
	/**
	 * method to get account details
	 * @param domainName domain associated with the organization.
	 * @return {@link com.zoho.accounts#AccountsProto.Account}
	 */
	public AccountsProto.Account getOrganization(String domainName) {
		try {
			return (AccountsProto.Account) Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table() + '.' + Accounts.RESOURCE.DOMAIN.table(), domainName}).GET();
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * method to generate account
	 * @param portalName name of the portal
	 * @param user user object of the account owner
	 * @param response servlet response
	 * @return {@link com.zoho.accounts#AccountsProto.Account}
	 * @throws Exception {@link Exception}
	 */
	public AccountsProto.Account createPortal(String portalName, AccountsProto.Account.User user, HttpServletResponse response) throws Exception {
		// The portal name is used as the account name, the primary domain and the enabled auth
		// domain, so all three must accept the same string.
		AccountsProto.Account.Domain domain = AccountsProto.Account.Domain.newBuilder().setDomain(portalName).setIsPrimary(1).build();
		AccountsProto.Account.AuthDomain authDomain = AccountsProto.Account.AuthDomain.newBuilder().setDomainName(portalName).setIsEnabled(true).build();
		AccountsProto.Account account = AccountsProto.Account.newBuilder().setAccountName(portalName).setAccountType("ORG").addUser(user).addDomain(domain).addAuthDomain(authDomain).build();

		// The POST is sent without this agent's auth header; only the follow-up GET carries it.
		Accounts.AccountURI accountURI = Accounts.getAccountURI().POST(account);
		account = accountURI.setAuthHeader(authHeader).GET();
		
		return account;
	}

	/**
	 * method to create organization
	 * 
	 * @param orgName name of the organization
	 * @param domainName domain associated with the organization
	 * @return {@link com.zoho.accounts#AccountsProto.Account}
	 * @throws Exception {@link Exception}
	 */
	public AccountsProto.Account createOrganization(String orgName, String domainName) throws Exception {
		AccountsProto.Account.Builder orgBuilder = AccountsProto.Account.newBuilder();
		if (domainName != null) {
			orgBuilder.addDomain(AccountsProto.Account.Domain.newBuilder().setDomain(domainName).build());
		}
		// A null name is replaced by a placeholder so the POST always has an account name.
		orgBuilder.setAccountName(orgName == null ? "Change it" : orgName);
		Accounts.AccountURI uri = Accounts.getAccountURI().setAuthHeader(authHeader).POST(orgBuilder.build());
		return uri.GET();
	}

	/**
	 * method to create group
	 * @param zaid account identifier
	 * @param groupScreenName group name
	 * @param zuids array of users' identifiers
	 * @return {@link com.zoho.accounts#AccountsProto.Account.Group}
	 * @throws Exception {@link Exception}
	 */
	public AccountsProto.Account.Group createGroup(String zaid, String groupScreenName, String[] zuids) throws Exception {
		AccountsProto.Account.Group.Builder gb = AccountsProto.Account.Group.newBuilder().setGroupName(groupScreenName);
		if (zuids != null) {
			// bulk operation
			for (String zuid : zuids) {
				gb.addGroupMember(AccountsProto.Account.Group.GroupMember.newBuilder().setZuid(zuid).build());
			}
		}
		AccountsProto.Account.Group g = gb.build();
		// The group is created without this agent's auth header. A null zuids array gives a group
		// with no members.
		return Accounts.getGroupURI(zaid).POST(g).GET();
	}

	/**
	 * method to create application account
	 * 
	 * @param zaid account identifier
	 * @param appName name of the application
	 * @param screenName user's screen name
	 * @param description application description
	 * @param ownerZuid user's zuid
	 * @param roleZarid role identifier
	 * @param type type of application service
	 * @return {@link com.zoho.accounts#AccountsProto.Account.AppAccount}
	 * @throws Exception {@link Exception}
	 */
	public AccountsProto.Account.AppAccount createApplicationAccount(String zaid, String appName, String screenName, String description, String ownerZuid, String roleZarid, int type)
			throws Exception {
		AccountsProto.Account.AppAccount.Builder aab = AccountsProto.Account.AppAccount.newBuilder().setAppName(appName).setDescription(description).setServiceType(type);
		if (screenName != null) {
			aab.setScreenName(screenName);
		}
		if (ownerZuid != null) {
			// The owner becomes a member of the app account service with the given role only when
			// ownerZuid is set; otherwise no member is added.
			aab.setZuid(ownerZuid);
				aab.addAppAccountService(AccountsProto.Account.AppAccount.AppAccountService.newBuilder().setAppName(appName)
						.addAccountMember(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(ownerZuid).setZidType("user")
								.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(roleZarid)).build()));
		}
		Accounts.AppAccountURI uri = Accounts.getAppAccountURI(zaid);
		uri = uri.setAuthHeader(authHeader).POST(aab.build());
		return uri.GET();
	}
	
	/**
	 * method to add user in the organization or account
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param zuidArray array of user's zuid
	 * @param zarid role identifier
	 * @throws Exception {@link Exception}
	 */
	public void addUsersUsingZuid(String zaid, String zaaid, String[] zuidArray, String zarid) throws Exception {
		// Users are added one at a time; the first failure stops the loop and earlier users stay
		// added.
		for (String zuid : zuidArray) {
			addUserUsingZuid(zaid, zaaid, zuid, zarid);
		}
	}

	/**
	 * method to add user to account or organization using zuid
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param zuid user identifier
	 * @param zarid role identifier
	 * @return {@link com.zoho.accounts#AccountsProto.Account.User}
	 * @throws Exception {@link Exception}
	 */
	public AccountsProto.Account.User addUserUsingZuid(String zaid, String zaaid, String zuid, String zarid) throws Exception {

		// First looks for the user inside this account; a null result means they are not a member
		// yet.
		AccountsProto.Account.User user = (AccountsProto.Account.User) Accounts.getUserURI(zaid, zuid).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).setAuthHeader(authHeader).GET();
		if (user == null) {
			// not in this account yet: look the user up by zuid and add them to the account
			user = (AccountsProto.Account.User) Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table() + '.' + Accounts.RESOURCE.USER.table(), zuid, Accounts.RESOURCE.USER.table(), zuid}).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).setAuthHeader(authHeader).GET();
			if (user != null) {
				// The user is copied into the account, then read back by zuid so the returned
				// object reflects the account's copy.
				Accounts.getUserURI(zaid).setAuthHeader(authHeader).POST(user);
				user = (AccountsProto.Account.User) Accounts.getUserURI(zaid, user.getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).setAuthHeader(authHeader).GET();
			}
		}
		if (user == null) {
			throw new IAMException(IAMException.IAMErrorCode.U101, "No such user " + zuid);
		}
		// The role is assigned on every path, including when the user was already a member.
		assignRole(zaid, zaaid, user.getZuid(), zarid);
		return user;
	}

	/**
	 * method to add user using their screen name or email
	 * 
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param userNameorEmailArray array of user's screen name or email
	 * @param zarid role identifier
	 * @throws Exception {@link Exception}
	 */
	public void addUsers(String zaid, String zaaid, String[] userNameorEmailArray, String zarid) throws Exception {
		for (String userNameorEmail : userNameorEmailArray) {
			addUser(zaid, zaaid, userNameorEmail, zarid);
		}
	}

	/**
	 * method to add user using their screen name or email
	 * 
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param userNameOrEmail user's screen name or email id
	 * @param zarid role identifier
	 * @return {@link com.zoho.accounts#AccountsProto.Account.User}
	 * @throws Exception {@link Exception}
	 */
	public AccountsProto.Account.User addUser(String zaid, String zaaid, String userNameOrEmail, String zarid) throws Exception {
		// Unlike getZuid, a null userNameOrEmail throws here.
		String resource = userNameOrEmail.contains("@") ? Accounts.RESOURCE.USEREMAIL.table() : Accounts.RESOURCE.SCREENNAME.table();
		AccountsProto.Account.User user = (AccountsProto.Account.User) Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table(), zaid, Accounts.RESOURCE.USER.table() + '.' + resource, userNameOrEmail}).addSubResource(Accounts.RESOURCE.PASSWORD.table())
				.setAuthHeader(authHeader).GET();
		if (user == null) {
			user = (AccountsProto.Account.User) Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table() + '.' + resource, userNameOrEmail, Accounts.RESOURCE.USER.table() + '.' + resource, userNameOrEmail}).setAuthHeader(authHeader)
					.addSubResource(Accounts.RESOURCE.USEREMAIL.table()).GET();
			if (user != null) {
				// A user who exists elsewhere is posted into this account without this agent's
				// auth header.
				user = Accounts.getUserURI(zaid).POST(user).GET();
			}
		}
		if (user == null) {
			// unknown user: create one from the screen name or email
			AccountsProto.Account.User.Builder ub = AccountsProto.Account.User.newBuilder();
			int eIdx = userNameOrEmail.indexOf('@');
			if (eIdx > 0) {
				String tmpName = userNameOrEmail.substring(0, eIdx);
				ub.setFirstName(tmpName).setDisplayName(tmpName).addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(userNameOrEmail).build());
			} else {
				ub.setFirstName(userNameOrEmail).setDisplayName(userNameOrEmail)
						.addScreenName(AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(userNameOrEmail).setIsLoginName(true).build());
			}
			Accounts.UserURI uri = Accounts.getUserURI(zaid);
			uri = uri.setAuthHeader(authHeader).POST(ub.build());
			user = uri.GET();
		}
		// user comes from the creation GET; if that returns null this line throws.
		assignRole(zaid, zaaid, user.getZuid(), zarid);
		return user;
	}
	
	/**
	 * Get the list of users
	 * 
	 * @param zaid account identifier
	 * @param from starting index
	 * @param to last index
	 * @return {@link com.zoho.accounts#AccountsProto.Account.User}
	 * @throws Exception {@link Exception}
	 */
	public AccountsProto.Account.User[] getUserList(String zaid, int from, int to) throws Exception {
		return (AccountsProto.Account.User[]) Accounts.getUserURI(zaid).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.SCREENNAME.table()).getQueryString().setLimit(from, to).build().setAuthHeader(authHeader)
				.GETS();
	}

	/**
	 * Get list of groups wrt their primary id's
	 * 
	 * @param zaid account identifier
	 * @param zgids array of group identifiers
	 * @return {@link java.util#Map<String, AccountsProto#AccountsProto.Account.Group>}
	 * @throws Exception {@link Exception}
	 */
	public Map<String, AccountsProto.Account.Group> getGroupList(String zaid, String[] zgids) throws Exception {
		// All groups of the account are fetched once, so each id in zgids costs one extra request
		// only when it is missing from that list.
		AccountsProto.Account.Group[] groups = (AccountsProto.Account.Group[]) Accounts.getGroupURI(zaid).addSubResource(Accounts.RESOURCE.GROUPMEMBER.table()).setAuthHeader(authHeader).GETS();
		Map<String, AccountsProto.Account.Group> groupMap = new HashMap<>(groups.length);
		for (AccountsProto.Account.Group group : groups) {
			groupMap.put(group.getZgid(), group);
		}
		Map<String, AccountsProto.Account.Group> returnMap = new HashMap<>(zgids.length);
		for (String zgid : zgids) {
			AccountsProto.Account.Group group = groupMap.get(zgid);
			if (group == null) {
				// This fallback GET is sent without the auth header, unlike the bulk read above. A
				// null result is still stored under that id.
				group = Accounts.getGroupURI(zaid, zgid).GET();
			}
			returnMap.put(zgid, group);
		}
		return returnMap;
	}

	/**
	 * Get list of users wrt their primary id's
	 * 
	 * @param zaid Account Identifier
	 * @param zuids Array of user identifiers
	 * @return zuids keys mapped with list of {@link com.zoho.accounts#AccountsProto.Account.User}
	 * @throws Exception {@link Exception}
	 */
	public Map<String, AccountsProto.Account.User> getUserList(String zaid, String[] zuids) throws Exception {
		// All users are read once; ids missing from the bulk result are fetched one by one, and a
		// null result is kept in the map under its id.
		AccountsProto.Account.User[] users = (AccountsProto.Account.User[]) Accounts.getUserURI(zaid).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.SCREENNAME.table()).setAuthHeader(authHeader).GETS();
		Map<String, AccountsProto.Account.User> usersMap = new HashMap<>(users.length);
		for (AccountsProto.Account.User user : users) {
			usersMap.put(user.getZuid(), user);
		}
		Map<String, AccountsProto.Account.User> returnMap = new HashMap<>(zuids.length);
		for (String zuid : zuids) {
			AccountsProto.Account.User user = usersMap.get(zuid);
			if (user == null) {
				user = Accounts.getUserURI(zaid, zuid).setAuthHeader(authHeader).GET();
			}
			returnMap.put(zuid, user);
		}
		return returnMap;
	}
	
	/**
	 * Assign a role to the user
	 * 
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param zuid user identifier
	 * @param zarid role identifier
	 * @throws Exception {@link Exception}
	 * @see com.zoho.accounts#AccountsProto.Account.AppAccount.AppAccountService.AccountMember
	 */
	public boolean assignRole(String zaid, String zaaid, String zuid, String zarid) throws Exception {
		// The member is posted as active with one role; the method returns true whenever the POST
		// does not throw.
		Accounts.getAccountMemberURI(zaid, zaaid, "_@DOUBLE_SLASH@").setAuthHeader(authHeader).POST(
				AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setIsActive(1).setZid(zuid).setZidType("user").addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid)).build());
		return true;
	}
	
	/**
	 * Enable a user
	 * 
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param zuid user's zuid
	 * @return {@link boolean} true when user is enabled
	 * @throws Exception {@link Exception}
	 */
	public boolean enableUser(String zaid, String zaaid, String zuid) throws Exception {
		return changeUserStatus(zaid, zaaid, zuid, 1);
	}
	
	/**
	 * Methode to disable a user
	 * 
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param zuid user's zuid
	 * @return {@link boolean} true when user is disabled
	 * @throws Exception {@link Exception}
	 */
	public boolean disableUser(String zaid, String zaaid, String zuid) throws Exception {
		return changeUserStatus(zaid, zaaid, zuid, 0);
	}
	
	/**
	 * Change user status
	 * 
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param zuid user's zuid
	 * @param status status of the user
	 * @return {@link boolean} true when the status is changed
	 * @throws Exception {@link Exception}
	 */
	public boolean changeUserStatus(String zaid, String zaaid, String zuid, int status) throws Exception {
		// Only isActive is sent, 1 to enable and 0 to disable. No auth header is set here.
		Accounts.getAccountMemberURI(zaid, zaaid,"_@DOUBLE_SLASH@", zuid).POST(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setIsActive(status).build());
		return true;
	}
	
	/**
	 * remove a user from account
	 * @param zoid organization id
	 * @param zuid user's id
	 * @return true if removed or false
	 * @throws Exception {@link Exception}
	 */
	public boolean removeUser(String zoid, String zuid) throws Exception {
		return Accounts.getUserURI(zoid, zuid).setAuthHeader(authHeader).DELETE();
	}
	
	/**
	 * 
	 * @param zoid organization id
	 * @param startIndex starting index
	 * @param limit count to be fetched
	 * @return list of users
	 * @throws Exception {@link Exception}
	 */
	public AccountsProto.Account.User[] getUsers(String zoid, int startIndex, int limit) throws Exception {
		// The second argument is passed to setLimit, the same call getUserList uses with a "to"
		// index.
		Accounts.UserURI uri = Accounts.getUserURI(zoid).getQueryString().setLimit(startIndex, limit).build();
		return uri.setAuthHeader(authHeader).GETS();
	}
	
	/**
	 * Compute display name for a particular user
	 * 
	 * @param user
	 * @return string
	 * @see com.zoho.accounts#AccountsProto.Account.User
	 */
	public static String computeDisplayName(AccountsProto.Account.User user) {
		if (user == null) {
			return null;
		}
		String dName = user.getDisplayName();
		// Falls back from display name to first name, then the first screen name, then the part of
		// the first email before '@'.
		if (dName == null) {
			dName = user.getFirstName();
		}
		if (dName == null && user.getScreenNameCount() > 0) {
			dName = user.getScreenName(0).getScreenName();
		}
		if (dName == null && user.getUserEmailCount() > 0) {
			// An email without '@' makes indexOf return -1 and substring throw.
			dName = user.getUserEmail(0).getEmailId().substring(0, user.getUserEmail(0).getEmailId().indexOf('@'));
		}
		return dName;
	}

	/**
	 * Method to add client user to the given organization
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param authDomainName authenticating domain name
	 * @param userNameOrEmail user's screen name or email id
	 * @param sendOneTimePassword whether the password to be sent to the user or not
	 * @return {@link AccountsProto.Account.User} object or null if the userNameOrEmail passed null
	 */
	public AccountsProto.Account.User addClientUser(String zaid, String zaaid, String authDomainName, String userNameOrEmail, boolean sendOneTimePassword) throws Exception {
		return addClientUser(zaid, zaaid, authDomainName, userNameOrEmail, null, null, sendOneTimePassword);
	}
	
	/**
	 * Method to add client user to the given organization
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param authDomainName authenticating domain name
	 * @param userNameOrEmail user's screen name or email id
	 * @param password password to be set for the user
	 * @param zarid role identifier
	 * @return {@link AccountsProto.Account.User} object or null if the userNameOrEmail passed null
	 */
	public AccountsProto.Account.User addClientUser(String zaid, String zaaid, String authDomainName, String userNameOrEmail, String password, String zarid) throws Exception {
		return addClientUser(zaid, zaaid, authDomainName, userNameOrEmail, password, zarid, false);
	}
	
	/**
	 * Method to add client user to the given organization
	 * @param zaid account identifier
	 * @param zaaid application account identifier
	 * @param authDomainName authenticating domain name
	 * @param userNameOrEmail user's screen name or email id
	 * @param password password to be set for the user
	 * @param zarid role identifier
	 * @param sendOneTimePassword whether the password to be sent to the user or not
	 * @return {@link AccountsProto.Account.User} object or null if the userNameOrEmail passed null
	 */
	public AccountsProto.Account.User addClientUser(String zaid, String zaaid, String authDomainName, String userNameOrEmail, String password, String zarid, boolean sendOneTimePassword) throws Exception {
		if (userNameOrEmail == null) {
			return null;
		}
		AccountsProto.Account.User.Builder user = AccountsProto.Account.User.newBuilder();
		if(userNameOrEmail.contains("@")) {
			user.setFirstName(userNameOrEmail.split("@")[0]);
			user.addUserEmail(AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(userNameOrEmail).setIsPrimary(true).build());
		}
		else {
			user.setFirstName(userNameOrEmail);
			user.addScreenName(AccountsProto.Account.User.ScreenName.newBuilder().setScreenName(userNameOrEmail).setIsLoginName(true).build());
		}
		// A given password wins over sendOneTimePassword; with neither set, no password is sent.
		if(password != null) { // client password
			user.setPassword(AccountsProto.Account.User.Password.newBuilder().setPassword(password).build());
		}
		else if(sendOneTimePassword) {
			user.setPassword(AccountsProto.Account.User.Password.newBuilder().setIsOneTimePassword(true).build());
		}
		user.setUserRole(UserRole.CLIENT.role);
		Accounts.UserURI userUri = Accounts.getUserURI(zaid).POST(user.build());
		AccountsProto.Account.User createdUser = userUri.GET();
		// The new user is linked to the auth domain before the role is assigned. A failure here
		// leaves the user created but without the domain or the role.
		Accounts.getUserDomainURI(zaid, authDomainName).POST(AccountsProto.Account.AuthDomain.UserDomain.newBuilder().setZuid(createdUser.getZuid()).build());
		if (zarid != null) {
			assignRole(zaid, zaaid, createdUser.getZuid(), zarid);
		}
		return createdUser;
	}
	
}
