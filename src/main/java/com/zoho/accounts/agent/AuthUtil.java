/*
 * Resolves which account space (ZAID) or app-account space (ZAAID) a resource URI refers to, and
 * checks passwords and authtokens for the agent layer. getZAID reads the first path node to choose
 * a lookup: it either reads the id straight from the path or fetches a mapping record through
 * AgentResource or Accounts. The ZUID helpers follow a secondary user to its primary record.
 * verifyPasswordTypes is the single password check that the verifyPassword overloads feed; for
 * hashes stored with the prefix it re-saves the password after a match. verifyPasswordWithExpiry
 * adds one-time-password and policy-expiry rules on top of that check.
 */
package com.zoho.accounts.agent;

import static com.zoho.accounts.AccountsUtil.isValid;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.Header;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.PasswordPolicy;
import com.zoho.accounts.AccountsProto.Account.User;
import com.zoho.accounts.AccountsProto.Account.User.Password;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AgentResourceProto.ZAID;
import com.zoho.accounts.AgentResourceProto.ZAID.AccountName;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.Email;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceException.ResourceErrorCode;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

public class AuthUtil {
	
	private static final Logger LOGGER = Logger.getLogger(AuthUtil.class.getName());
	
	/**
	 * Returns null for a POST to the account resource, because the account being created has no
	 * ZAID yet. Other requests branch on nodes[0] matched case-insensitively against a joined
	 * table name. Each lookup passes nodes[1] through throwIfNull, so a blank identifier fails
	 * with R102 rather than running a query. A lookup that finds nothing, or a node that matches
	 * no branch, falls through to the final null.
	 */
	public static String getZAID(URI uri, Method method) throws ResourceException {
		
		String[] nodes = uri.getNodes();
		
		if(nodes.length == 0) {
			throw new IllegalArgumentException("Empty URI path to find the data space"); // No I18N
		}
		
		if(uri.getResourceType().equalsIgnoreCase(RESOURCE.ACCOUNT.table()) && method.equals(Method.POST)) {
			return null;
		}
		
		if((RESOURCE.ACCOUNT.table() + "." + RESOURCE.SCREENNAME.table()).equalsIgnoreCase(nodes[0]))  { // No I18N
			ZUID zuid = getActualZUIDFromEmail(throwIfNull(nodes[1]));
			if(zuid != null) {
				return zuid.getZaid();
			}
		}
		else if((RESOURCE.ACCOUNT.table() + "." + RESOURCE.DOMAIN.table()).equalsIgnoreCase(nodes[0])) { // No I18N
			AccountName accountName = AgentResource.getAccountNameURI("_@DOUBLE_SLASH@",throwIfNull(nodes[1])).GET(); // No I18N
			if(accountName != null) {
				return accountName.getZaid();
			}
		}
		else if((RESOURCE.ACCOUNT.table() + "." + RESOURCE.USEREMAIL.table()).equalsIgnoreCase(nodes[0])) { // No I18N
			ZUID zuid = getActualZUIDFromEmail(throwIfNull(nodes[1]));
			if(zuid != null) {
				return zuid.getZaid();
			}
		}
		else if((RESOURCE.ACCOUNT.table() + "." + RESOURCE.APPACCOUNT.table()).equalsIgnoreCase(nodes[0])) { // No I18N
			ZAID zaid = (ZAID) Accounts.setPath(new Object[] {AgentResource.RESOURCE.ZAID.table()+ "." +AgentResource.RESOURCE.ZAAID.table(), throwIfNull(nodes[1])}).GET();
			if( zaid != null ) {
				return zaid.getZaid();
			}
		}
		else if((RESOURCE.ACCOUNT.table() + "." + RESOURCE.USER.table()).equalsIgnoreCase(nodes[0]) ) { // No I18N
			ZAID zaid = (ZAID) Accounts.setPath(new Object[] {AgentResource.RESOURCE.ZAID.table()+ "." +AgentResource.RESOURCE.ZUID.table(), throwIfNull(nodes[1])}).GET(); // No I18N
			if( zaid != null ) {
				return zaid.getZaid();
			}
		}
		
		else if((RESOURCE.ACCOUNT.table() + "." + RESOURCE.GROUP.table()).equalsIgnoreCase(nodes[0])) { // No I18N
			ZAID zaid = (ZAID) Accounts.setPath(new Object[] {AgentResource.RESOURCE.ZAID.table()+ "." +AgentResource.RESOURCE.ZGID.table(), throwIfNull(nodes[1])}).GET(); // No I18N
			if(zaid != null) {
				return zaid.getZaid();
			}
		}
		else if((RESOURCE.ACCOUNT.table() + "." + RESOURCE.USER.table() + "." + RESOURCE.AUTHTOKEN.table()).equalsIgnoreCase(nodes[0])) { // No I18N
			// The path value may hold several dash-separated parts, and getValidAuthToken reduces
			// it to the one non-blank token. AuthHeader then supplies the ZAID that the token
			// carries.
			String authToken = getValidAuthToken(nodes[1]);
			if(isValid(authToken)) {
				AuthHeader authHeader = AuthHeader.getInstance(authToken, null);
				return authHeader.getZaid();
			}
		}
		else if(RESOURCE.ACCOUNT.table().equals(nodes[0]) && nodes.length>1) { // No I18N
			return nodes[1];
		}
		
		return null;
	}
	
	/**
	 * Values that are empty after trimming are rejected along with null. For example, "  " throws,
	 * while " 12 " is returned unchanged, still untrimmed.
	 */
	public static String throwIfNull(String value) throws ResourceException {
		if(value == null || value.trim().isEmpty()) {
			throw new ResourceException(ResourceErrorCode.R102, "Invalid value given to identify resource space");// No I18N
		}
		return value;
	}
	
	/**
	 * Needs at least four nodes with the app-account table name as the third node. For a path like
	 * a/b/<appaccount>/X it returns X. A POST whose resource type is the app-account table returns
	 * null, because that account does not exist yet.
	 */
	public static String getZAAID(URI uri, Method method) {
		
		String[] nodes = uri.getNodes();
		
		if(nodes.length == 0) { 
			throw new RuntimeException("Empty URI path to find the data space");
		}
		
		if(uri.getResourceType().equalsIgnoreCase(RESOURCE.APPACCOUNT.table()) && method.equals(Method.POST)) {
			return null;
		}
		
		if (nodes.length>3 && RESOURCE.APPACCOUNT.table().equals(nodes[2])) {
			return nodes[3];
		}
		
		return null;
	}
	
	/**
	 * A URI counts as public in two cases: when migration mode is switched on in configuration and
	 * the URI itself is flagged for migration, or when the method is HEAD. Both migration
	 * conditions must hold.
	 */
	public static boolean isResourcePublic(URI uri, Method operation) {
		if(
			isMigrationModeEnabled() &&
			uri.isMigrationMode()) {
			return true;
		}
		if( operation.equals(Method.HEAD)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isIAMIp(String remoteAddr) {
		return IAMUtil.isPrivateIP(remoteAddr);
	}
	
	/**
	 * Return actual ZUID whether passed one is secondary or not
	 * @param userName email address or user name
	 * @throws ResourceException
	 */
	public static AgentResourceProto.ZAID.ZUID getActualZUIDFromEmail(String userName) throws ResourceException {
		// A value containing '@' is looked up as an email address, and anything else as a user
		// name. If the matched record has the primary auth type and names a different primary
		// ZUID, the primary record is fetched instead. That fetch excludes portal-type accounts.
		// When the primary cannot be found this way, the originally matched record is returned.
		if (userName != null) {
			Criteria criteria = null;
			if(userName.contains("@")) { //No I18N
				criteria = new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID, userName);
			}
			else {
				criteria = new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME, userName);
			}
			ZUID zUID = AgentResource.getZUIDURI("_@DOUBLE_SLASH@").getQueryString().setCriteria(criteria).build().GET(); //No I18N
			if( zUID != null ) {
				if("ZOHO".equalsIgnoreCase(zUID.getAuthType()) && isValid(zUID.getPrimaryZuid())) { //No I18N
					if(!zUID.getZuid().equals(zUID.getPrimaryZuid())) {
						Criteria cri = new Criteria(AgentResource.RESOURCE.ZUID.AUTH_TYPE, "ZOHO"); //No I18N
						cri = cri.and(new Criteria(AgentResource.RESOURCE.ZAID.AUTH_TYPE, Comparator.NOT_EQUALS, "PORTAL")); //No I18N
						ZUID newzUID = AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zUID.getPrimaryZuid()).getQueryString().setCriteria(cri).build().GET(); //No I18N
						if(newzUID != null) {
							return newzUID;
						}
					}
				}
				return zUID;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Return actual ZUID whether passed one is secondary or not
	 * @param zuid
	 * @throws ResourceException
	 */
	public static ZUID getActualZUIDFromZuid(String zuid) throws ResourceException {
		// Follows the same secondary-to-primary rule as getActualZUIDFromEmail, but starts from a
		// direct ZUID fetch instead of a criteria query.
		if (zuid != null) {
			ZUID zUID = AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zuid).GET(); //No I18N
			if( zUID != null ) {
				if("ZOHO".equalsIgnoreCase(zUID.getAuthType()) && isValid(zUID.getPrimaryZuid())) { //No I18N
					if(!zUID.getZuid().equals(zUID.getPrimaryZuid())) {
						Criteria cri = new Criteria(AgentResource.RESOURCE.ZUID.AUTH_TYPE, "ZOHO"); //No I18N
						cri = cri.and(new Criteria(AgentResource.RESOURCE.ZAID.AUTH_TYPE, Comparator.NOT_EQUALS, "PORTAL")); //No I18N
						ZUID newzUID = AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zUID.getPrimaryZuid()).getQueryString().setCriteria(cri).build().GET(); //No I18N
						if(newzUID != null) {
							return newzUID;
						}
					}
				}
				return zUID;
			}
		}
		
		return null;
	}
	
	public static boolean verifyPasswordTypes(Password pwd, String password) throws Exception  {
		return verifyPasswordTypes(pwd, password, true);
	}
	
	/**
	 * With allowOtp false, a stored one-time password fails before any hashing is done. A hash
	 * without the prefix is checked directly with bcrypt against the plain password.
	 */
	public static boolean verifyPasswordTypes(Password pwd, String password, boolean allowOtp) throws Exception {
		if(pwd != null && password != null ) {
			String passwordHash = pwd.getPassword();
			
			if(!allowOtp && pwd.getIsOneTimePassword()) {
				return false;
			}
			if(passwordHash.startsWith(AllowedHashFunctions.getPrefix())) {
				LOGGER.log(Level.FINE, "Checking for Hash password !");
				// The header is the prefix plus three characters. For example, "_CH_-3-" followed
				// by the bcrypt text gives hashAlgo "_CH_-3-"; splitting it on "-" yields "3",
				// which is SHA256. The bcrypt part starts right after the header.
				int length = AllowedHashFunctions.getPrefix().length() + 3;
				String hashAlgo = passwordHash.substring(0, length);
				passwordHash = passwordHash.substring(length);
				int hashInt = Integer.valueOf(hashAlgo.split("-")[1]);
				AllowedHashFunctions hashFunctions = AllowedHashFunctions.getInstanceByInt(hashInt);
				boolean result = false;
				// An unknown number maps to a null enum, getPasswordDigest then returns null, and
				// the check fails. On a match, the plain password is PUT back with the
				// migration-mode header.
				String digest = getPasswordDigest(password, hashFunctions);
				if(digest != null) {
					result = CodecUtil.bCrypt(digest, passwordHash);
					if(result) {
						LOGGER.log(Level.FINE, "Updating the new password !");
						Password newPwd = Password.newBuilder().setPassword(password).build();
						Accounts.getPasswordURI(pwd.getParent().getZaid(), pwd.getParent().getZuid()).addHeader(Header.MIGRATION_MODE.getValue(), "true").PUT(newPwd);
					}
				}
				return result;
			}
			return CodecUtil.bCrypt(password, passwordHash);
		}
		return false;
	}
	
	/**
	 * Turns the plain password into the hex (or NT) digest that was bcrypt-hashed when it was
	 * stored. Any value not listed here yields null.
	 */
	private static String getPasswordDigest(String password, AllowedHashFunctions hashFunctions) {
		String digest = null;
		if(AllowedHashFunctions.MD5 == hashFunctions) {
			digest = IAMUtil.MD5(password);
		}
		else if(AllowedHashFunctions.SHA1 == hashFunctions) {
			digest = DigestUtils.sha1Hex(password);
		}
		else if(AllowedHashFunctions.SHA256 == hashFunctions) {
			digest = DigestUtils.sha256Hex(password);
		}
		else if(AllowedHashFunctions.SHA512 == hashFunctions) {
			digest = DigestUtils.sha512Hex(password);
		}
		else if(AllowedHashFunctions.NT_HASH == hashFunctions) {
			digest = CodecUtil.nthash(password);
		}
		return digest;
	}
	
	/**
	 * Each constant pairs an algorithm name with the number written into the stored-password
	 * header. verifyPasswordTypes decodes that number through getInstanceByInt.
	 */
	public enum AllowedHashFunctions {
		MD5("MD5",1),
		SHA1("SHA-1",2),
		SHA256("SHA-256",3),
		SHA512("SHA-512",4),
		NT_HASH("NTHASH",5);
		
		private String hashFunction = null;
		private int hashInt = -1;
		
		private AllowedHashFunctions(String hashFunction, int hashInt) {
			setHashFunction(hashFunction);
			setHashInt(hashInt);
		}
		
		public static String getPrefix() {
			return "_CH_";
		}
		
		/**
		 * Matches the exact name string. For example, "SHA-256" is found, but "SHA256" and
		 * "sha-256" are not.
		 */
		public static AllowedHashFunctions getInstanceByName(String hashFunction) {
			if(hashFunction != null) {
				for(AllowedHashFunctions hash : values()) {
					if(hash.getHashFunction().equals(hashFunction)) {
						return hash;
					}
				}
			}
			return null;
		}
		
		public static AllowedHashFunctions getInstanceByInt(int hashInt) {
			for(AllowedHashFunctions hash : values()) {
				if(hash.getHashInt()==hashInt) {
					return hash;
				}
			}
			return null;
		}
		
		public static boolean isAllowedHashFunction(String hashFunction) {
			return getInstanceByName(hashFunction) != null;
		}

		public String getHashFunction() {
			return hashFunction;
		}

		public void setHashFunction(String hashFunction) {
			this.hashFunction = hashFunction;
		}

		public int getHashInt() {
			return hashInt;
		}

		public void setHashInt(int hashInt) {
			this.hashInt = hashInt;
		}
	}

	/**
	 * Splits on "-" and keeps the single part that passes isValid, returned untrimmed. For
	 * example, "-abc" gives "abc", while "abc-def" throws because two parts qualify. An input made
	 * only of dashes splits to nothing and returns null. A single-part input is returned as is.
	 */
	public static String getValidAuthToken(String authToken) {
			String[] authTokens = authToken.split("-");
			if(authTokens.length == 0) {
				return null;
			}
			String aToken = authTokens[0];
			if(authTokens.length > 1) {
				boolean isFirstToken = true;
				for(String token : authTokens) {
					if(AccountsUtil.isValid(token.trim())) {
						if(!isFirstToken) {
							throw new UnsupportedOperationException("Multiple authtokens are present. Coflicting!!! :: ");
						}
						isFirstToken = false;
						aToken = token;
					}
				}
			}
			return aToken;
	}


	public static com.zoho.accounts.AgentResourceProto.ZAID.ZUID getPrimaryZuidFromZuid(String zuid) throws Exception {
		AgentResource.ZUIDURI zuidUri = AgentResource.getZUIDURI("_@DOUBLE_SLASH@", zuid);
		com.zoho.accounts.AgentResourceProto.ZAID.ZUID zuidObj = zuidUri.GET();
		if(zuidObj == null) {
			return null;
		}
		// Accounts with another auth type are treated as their own primary. This makes the check
		// below false, so the fetched record is returned unchanged.
		String primaryZuid = zuidObj.getAuthType().equalsIgnoreCase("ZOHO") ? zuidObj.getPrimaryZuid() : zuid;
		if(isValid(primaryZuid) && !zuidObj.getZuid().equals(primaryZuid)) {
			// When the primary record is missing or has a different auth type, the result is null
			// rather than the secondary record.
			zuidObj = AgentResource.getZUIDURI("_@DOUBLE_SLASH@", primaryZuid).GET();
			if(zuidObj != null && zuidObj.getAuthType().equalsIgnoreCase("ZOHO")) {
				return zuidObj;
			}
			return null;
		}
		return zuidObj;
	}


	/**
	 * Finds the email record, restricted by auth type, and then applies getPrimaryZuidFromZuid to
	 * the ZUID it names. It returns null when no email record is found.
	 */
	public static com.zoho.accounts.AgentResourceProto.ZAID.ZUID getPrimaryZuidFromEmail(String emailAddress) throws Exception { 
		AgentResource.EmailURI emailURI = AgentResource.getEmailURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", emailAddress);
		Criteria criteria = new Criteria(AgentResource.RESOURCE.ZUID.AUTH_TYPE, "ZOHO");
		emailURI.getQueryString().setCriteria(criteria).build();
		Email email = emailURI.GET();
		if(email != null) {
			return getPrimaryZuidFromZuid(email.getZuid());
		}
		return null;
	}
	
	/**
	 * Returns false when either id is null or no password record exists. Otherwise the result of
	 * verifyPasswordTypes, which allows one-time passwords, is passed through.
	 */
	public static boolean verifyPassword(String zaid, String zuid, String passwordFromRequest) throws Exception  {
		if(zaid != null && zuid != null) {
			Password pwd = Accounts.getPasswordURI(zaid, zuid).GET();
			if(pwd != null) {
				return verifyPasswordTypes(pwd, passwordFromRequest);
			}
		}
		return false;
	}
	public static boolean verifyPassword(String zaid, String zuid, String passwordFromRequest, boolean allowOtp) throws Exception  {
		if(zaid != null && zuid != null) {
			Password pwd = Accounts.getPasswordURI(zaid, zuid).GET();
			if(pwd != null) {
				return verifyPasswordTypes(pwd, passwordFromRequest, allowOtp);
			}
		}
		return false;
	}
	public static boolean verifyPasswordWithExpiry(User user, String passwordFromRequest) throws Exception {
		return verifyPasswordWithExpiry(user.getParent().getZaid(), user.getZuid(), passwordFromRequest, user.getCreatedTime());
	}
	/**
	 * A correct password that is a one-time password raises PP115. Only the first policy returned
	 * by getAllPasswordPoliciesInOrder is applied, and with no policies the password never
	 * expires.
	 */
	public static boolean verifyPasswordWithExpiry(String zaid, String zuid, String passwordFromRequest, long userCreatedTime) throws Exception  {
		if(zaid != null && zuid != null) {
			Password pwd = Accounts.getPasswordURI(zaid, zuid).GET();
			if(pwd != null) {
				if(verifyPasswordTypes(pwd, passwordFromRequest)) {
					if(pwd.getIsOneTimePassword()) {
						throw new IAMException(IAMErrorCode.PP115);
					}
					ArrayList<PasswordPolicy> passwordPolicies = CSPersistenceAPIImpl.getAllPasswordPoliciesInOrder(IAMUtil.getLong(zaid),IAMUtil.getLong(zuid));
					if(passwordPolicies == null || passwordPolicies.size() == 0) {
						return true;
					}
					PasswordPolicy passwordPolicy = passwordPolicies.get(0);
					// When the password has no modified time, the user's creation time is used as
					// the start of the expiry period.
					long passwordSetTime = pwd.hasModifiedTime() ? pwd.getModifiedTime() : userCreatedTime;
					int expiry = getRemainingDaysOfPasswordExpiry(passwordSetTime, passwordPolicy.getPassExpiry());
					if(expiry == 0) {
						throw new IAMException(IAMErrorCode.PP105);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Counts whole days since the password was set, rounding down. For example, with a 90-day
	 * policy and a password set 30.5 days ago, it returns 60. At 90 or more days it throws PP105
	 * rather than returning zero or a negative number. A value of -1 for either argument skips the
	 * calculation.
	 */
	public static int getRemainingDaysOfPasswordExpiry(long passwordSetTime, int totalExpDays) throws IAMException {
		if(totalExpDays == -1) {	//-1 means password never expires
			return -1;
		}
		if(passwordSetTime == -1) {
			return -1;
		}
		
		long currentPassValidTimeInMills = System.currentTimeMillis() - passwordSetTime;
		long currentPassValidTimeInDays = currentPassValidTimeInMills/86400000L;

		int numberOfDaysToExpire = totalExpDays - (int) currentPassValidTimeInDays;

		if(numberOfDaysToExpire <= 0)	{
			throw new IAMException(IAMErrorCode.PP105);
		}
		
		return numberOfDaysToExpire;
		
	}
	
	
	/**
	 * Disabling the access check takes both the configuration flag and either no address at all or
	 * a private IP address.
	 */
	public static boolean isACCheckDisabled(String remoteAddress) {
		boolean disableAcCheck = AccountsConfiguration.DISABLE_ACCHECK.toBooleanValue();
		return disableAcCheck && (remoteAddress == null || isIAMIp(remoteAddress));
	}

	public static boolean isMigrationModeEnabled() {
		return AccountsConfiguration.MIGRATION_MODE_ENABLED.toBooleanValue();
	}


	/**
	 * Any 32-character string counts, and so does any string without a dot. For example, "abc" is
	 * true, while "a.b" is false. Calling this with a null ticket throws NullPointerException.
	 */
	public static boolean isIAM2Ticket(String ticket) {
		return ticket.length() == 32 || ticket.indexOf('.') == -1;
	}

}
