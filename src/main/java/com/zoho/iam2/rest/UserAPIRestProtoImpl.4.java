package com.zoho.iam2.rest;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.internal.announcement.AnnouncementAuditQue;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{                    
	private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());
	@Override
	public boolean closeUserAccount(long ZUID, String reason, String comment,boolean skipPaymentsCheck) throws IAMException {

		boolean result = false;
		User user = Util.USERAPI.getUser(ZUID);
		try {
			if (user == null) {
				return result;
			}
			boolean isClientAccount=false;
			if(ClientPortalUtil.isClientServer())	{
				isClientAccount=ClientPortalUtil.isClientAccount(user.getZaid());
			}
			UserPreference userpref = Util.USERAPI.getUserPreference(user.getZUID());
			// An org user with role 2 cannot be closed unless the account belongs to the client
			// portal on a client server.
			if(!isClientAccount&&user.isOrgUser()&& user.getUserRole() == 2)
			{
				throw new IAMException(IAMException.IAMErrorCode.O112);	
			}

			// The paid-subscription check is skipped when the caller asks for it or the account is
			// a client account.
			if(!skipPaymentsCheck&&!isClientAccount)
			{				
				if(Util.isUserInPaidSubscription(ZUID))
				{
					throw new IAMException(IAMException.IAMErrorCode.U124);
				}	
			}
			List<UserEmail> ues = user.getEmails();
			if (ues == null || ues.isEmpty()) {
				return false;
			}

			String roles[] = new String[] { "IAMAdmininistrator", "IAMOperator", "IAMSupportAdmin" };

			// A user in status 5 may only be closed by one of the IAM roles above
			if(user.getUserStatus()==5&&!Util.isUserinIAMRole(IAMUtil.getCurrentUser(), roles))
			{
				return false;
			}

			CSPersistenceAPIImpl.deleteUserPrecloseNotification((ZUID));

			String zuid = String.valueOf(ZUID);

			// Falls back to the ZUID as login name when no email has status 0; the first email
			// with status 0 wins.
			String loginName = zuid;

			for (UserEmail ue : ues) {
				if (ue.getStatus() == 0) {
					loginName = ue.getEmailId();
					break;
				}
			}

			// An already closed user only has its screen name entry (keyed by ZUID) removed; the
			// dispatcher and CRM sync below are not repeated.
			if (user.isClosed()) {
				result= RestProtoUtil.DELETE(Accounts.getScreenNameURI(RestProtoUtil.getZAID(user),zuid));
				return result;
			}

			String primaryEmail = user.getDisplayId();

			// Service orgs and app accounts are read before the delete, because they cannot be
			// looked up once the user is gone. A failed lookup leaves the list null and the close
			// still goes ahead.
			List<ServiceOrg> serviceOrgs = null;
			try {
				serviceOrgs = ServiceOrgUtil.getUserServiceOrgs(ZUID);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while getting soid group", e);
			}

			List<AccountsProto.Account.AppAccount> appAccs = null;
			try {
				appAccs = Util.appAccountAPI.getAppAccounts(ZUID);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while getting soid group", e);
			}

			if (user.isOrgUser()) {
				ThreadLocalObjects.addToThreadLocal("checkmailbox_" + zuid, "false");
			}
			AnnouncementAuditQue.deleteUserAnnouncementStatus(zuid);
			
			Accounts.UserURI uuri = Accounts.getUserURI(user.getZaid(),zuid);
			// Marks this delete as an account close for the Accounts service.
			uuri.addHeader(AccountsConstants.Header.CLOSE_ACCOUNT_MIGRATION_MODE.getValue(),"true");
			result= (boolean) RestProtoUtil.DELETE(uuri);
			
			// Only the primary email is URL-encoded; the login name goes in as it is.
			String controlQueryString = "&userdb=" + "DELETE" + "&LOGIN_NAME=" + loginName + "&PRIMARY_EMAIL=" + Util.encode(primaryEmail);
			UserUpdateDispatcher.enQ(ZUID,controlQueryString,serviceOrgs,appAccs);
			if(!user.isClientPortalUser())
			{
				// A missing preference counts as not subscribed (0), so only the CRM side is told
				// of the close.
				int pref=userpref!=null?userpref.getNewsLetterSubscription():0;
				if(pref!=0)
				{
					HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(AccountsInternalConst.UserDetailsSyncUseCases.CLOSE_USER_ACCOUNT,user.getZUID()+"@retired-users.example",user.getEmailIds(),user.getCountry());
				}else {
				HandlerUtil.updateUserEmailConfirmStatusToCrmAndCampaign(AccountsInternalConst.UserDetailsSyncUseCases.ONLY_CRM_CLOSE_USER_ACCOUNT,user.getZUID()+"@retired-users.example",user.getEmailIds(),user.getCountry());
					}
			}

			return result;
		} catch (IAMException ex) {
			throw ex;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured", e);
		}

		return result;
	}
	
	@Override
	public boolean deleteUserName(long ZUID, String userName) throws IAMException {
		String zuid = String.valueOf(ZUID);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		if( zaid != null && userName != null){
			if(ZUID == -1)
			{
				return (boolean) RestProtoUtil.DELETE(AgentResource.getUserNameURI(zaid, zuid, userName));
			}
			if(userName.contains("@")){
				return (boolean) RestProtoUtil.DELETE(Accounts.getUserEmailURI(zaid, zuid, userName));
			}else{
				return (boolean) RestProtoUtil.DELETE(Accounts.getScreenNameURI(zaid, zuid, userName));
			}
		}
		return false;
	}
	
	@Override
	public boolean deleteUserPhoto(long ZUID) throws IAMException {
		try {
			User user = (User)Util.USERAPI.getUser(ZUID);
			if (!CSPersistenceAPIImpl
					.isAPIAllowedForCurrentUserRole(user, true, true)) {
				throw new IAMException(IAMErrorCode.ACL01);
			}
			boolean result=SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(ZUID),PhotoUtil.Type.USER));
			// The cached photo is dropped only when the stored file was really deleted and caching
			// is on.
			if(result&&BeanProxy.isCacheEnabled())
			{
				MemCacheInternalUtil.deletePhoto(String.valueOf(ZUID));
			}
			return result;
		} catch (ResourceException ex) {
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}
	public boolean deleteUserProperty(long ZUID,String propertyName) throws IAMException
	{
		User user=Util.USERAPI.getUser(ZUID);
		// Properties of closed or unknown users are left alone and false is returned.
		if(user!=null&&!user.isClosed())
		{
			
			String zaid = user.getZaid();
			
			Accounts.PropertiesURI propuri = Accounts.getPropertiesURI(zaid,ZUID,propertyName);
		    return (boolean) RestProtoUtil.DELETE(propuri);
		}
		
		return false;
	}
	@Override
	public UserAccount getAccount(long ZUID,int serviceId) throws IAMException {
		String serviceName =ProtoUtil.getServiceName(serviceId);
		int status=1;

		long createdTime=-1;
		
		User user = Util.USERAPI.getUser(ZUID);
		
		if(user!= null  && (user.isActive() || user.isActiveGroup())){
			AccountsProto.Account.User.UserServiceDetails usd = RestProtoUtil.getAccounts(user.getZaid(), String.valueOf(user.getZUID()), String.valueOf(serviceId));
			if(usd != null){
				status = usd.getIsActive();
				createdTime = usd.getCreatedTime();
			}
		}else{
			status=0;
			if(user!= null ){
				createdTime= user.getLastModifiedTime();
			}
		}
		
		String roleId = null;
		if(status != 0){
			roleId =ProtoUtil.getUserRoleIds(user, serviceName); 
		}
		HashMap<String,Object> map=new HashMap<String,Object>(5);
		map.put("SERVICE_ID", serviceId);
		map.put("ZUID", ZUID);
		// A null role id is stored as an empty string so the map never holds null.
		map.put("ROLE_IDS",roleId == null ? "" : roleId);
		map.put("CREATED_TIME",createdTime);
		map.put("ACCOUNT_STATUS",status);
		UserAccount ua=new UserAccount(map);
		return ua;
	}
	
	/**
	 * Builds one entry per known service, not only per service the user joined. Services with no
	 * detail row default to status 1 and createdTime -1 for an active user.
	 */
	public List<UserAccount> getAccounts(long ZUID) throws IAMException {
		User user = Util.USERAPI.getUser(ZUID);
		if(user==null){
			throw new IAMException(IAMErrorCode.U102);
		}
		List<UserAccount> accounts = new ArrayList<UserAccount>();
		
		AccountsProto.Account.User.UserServiceDetails[] serviceDetails = RestProtoUtil.getAllUserServiceDetails(null, ZUID);
		HashMap<String,AccountsProto.Account.User.UserServiceDetails> usdmap = null;
		if(serviceDetails != null){
			usdmap = new HashMap<String,AccountsProto.Account.User.UserServiceDetails>(serviceDetails.length);
			for(AccountsProto.Account.User.UserServiceDetails usd : serviceDetails){
				// Keyed by app id as a string, to match the String.valueOf(serviceId) lookup
				// below.
				usdmap.put(usd.getAppId(),usd);
			}
		}
		
		for(Service service : Util.SERVICEAPI.getAllServices()){
			AccountsProto.Account.User.UserServiceDetails usd = usdmap == null ? null : usdmap.get(String.valueOf(service.getServiceId()));
			HashMap<String,Object> accountMap = new HashMap<String,Object>(5);
			
			int  status = 1;
			long createdTime= -1;
			if (!user.isActive() && !user.isActiveGroup()) {
				status = 0;
				createdTime= user.getLastModifiedTime();
			} else {
				if(usd != null){
					status = usd.getIsActive();
					createdTime = usd.getCreatedTime();
				}
			}
			
			String roleId = ProtoUtil.getUserRoleIds(user, service.getServiceName());
			
			accountMap.put("SERVICE_ID", service.getServiceId());
			accountMap.put("ZUID", ZUID);
			accountMap.put("ROLE_IDS",roleId == null ? "" : roleId);
			accountMap.put("CREATED_TIME",createdTime);
			accountMap.put("ACCOUNT_STATUS",status);
			
			UserAccount ua = new UserAccount(accountMap);
			accounts.add(ua);
		}
		return accounts;
	}

	@Override
	public UserEmail getEmail(String emailId) throws IAMException {
		UserEmail userEmail = null;

		if (emailId != null) {
			// Lookups are by lower-cased address, so the match is case-insensitive.
			emailId = emailId.toLowerCase();
			User user = IAMProxy.getInstance().getUserAPI().getUser(emailId);

			if (user != null) {
				userEmail = user.getEmail(emailId);
			}
		}
		return userEmail;
	}
	
	public UserEmail getEmail(long ZUID,String emailId) throws IAMException {
		try{
			if(emailId==null){
				throw new IAMException(IAMErrorCode.U102);
			}
			String zuid=String.valueOf(ZUID);
			// A value without "@" is read as a screen name, not an email. Both branches return the
			// result as a UserEmail.
			if(emailId.indexOf('@')==-1){
				URI uri = Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.SCREENNAME.table(),emailId});
				AccountsProto.Account.User.ScreenName sn = (AccountsProto.Account.User.ScreenName) RestProtoUtil.GET(uri);
				return ProtoToZliteUtil.toUserEmail(sn,zuid);
			}else{
				URI uri = Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.USEREMAIL.table(),emailId});
				AccountsProto.Account.User.UserEmail ue = (AccountsProto.Account.User.UserEmail) RestProtoUtil.GET(uri);
				return ProtoToZliteUtil.toUserEmail(ue,zuid);
			}
		}catch(Exception ex){
			if (ex instanceof IAMException){
				throw (IAMException)ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}

	/**
	 * Returns null, not an empty list, when the ZAID is unknown or no invitation matches. Only
	 * pending invites (status "0") to IAM-type groups are returned.
	 */
	public List<Group> getInvitedGroups(long ZUID) throws IAMException {
		try{
			String zuid = String.valueOf(ZUID);
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			if (zaid == null) {
				return null;
			}

			List<Group> grpList = null;

			Criteria c = new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, ZUID).and(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_STATUS, "0"))
					.and(new Criteria(Accounts.RESOURCE.GROUP.GROUP_TYPE, AccountsConstants.GroupType.IAM.getType()));

			Accounts.GroupURI uri = Accounts.getGroupURI(AccountsConstants.PERSONAL_GROUP_SPACE)
					.getQueryString().setCriteria(c).build();
			
			// With lazy group loading the sub-resources are not fetched up front.
			AccountsProto.Account.Group[] grps = Util.isEnabledLazyGroupLoading() ? 
							(AccountsProto.Account.Group[]) RestProtoUtil.GETS(uri) : 
							(AccountsProto.Account.Group[]) RestProtoUtil.GETS(ProtoToZliteUtil.toGroupURIWithSubResources(uri));
			if (grps != null && grps.length > 0) {
				grpList = new ArrayList<Group>(grps.length);
				for (AccountsProto.Account.Group grp : grps) {
					grpList.add(ProtoToZliteUtil.toGroup(grp));
				}
			}
			return grpList;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101, ex);
		}
	}

	@Override
	public User getTicketUser(String ticket) throws IAMException {
		try {
			LOGGER.log(java.util.logging.Level.FINE, "ticket : :::: :: received");
			if (!Util.isValid(ticket)) {
				return null;
			}

			boolean isTokenPair = AccountsUtil.isTokenPair(ticket);
			
			if (!isTokenPair) {
				return null;
			}
			
			LOGGER.log(java.util.logging.Level.FINE, "@@@TOKENPAIRVALIDATION: ticket received");
			if (AccountsUtil.isTokenPairAPI(ticket)) {
				TokenPairManager.TokenPairAuthHeader header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, null, false);
				Criteria c = new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.CREATED_DOMAIN, IAMProxy.getAPITicketDomain()).and(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, AccountsInternalConst.TokenPairAuthoTokenType.API.getIntValue());
				AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken apiToken = (AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken) Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()).getQueryString().setCriteria(c).build().GET();
				if (apiToken != null) {
					return ProtoToZliteUtil.toUser(apiToken.getParent().getZaid(), apiToken.getParent().getZuid());
				}
				return null;
			}
			TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(ticket, null, false);
			String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);

			if(digestAdt == null) {
				return null;
			}
			String digestBDT = com.zoho.accounts.internal.util.Util.getDigestBDTFromTokenPair(digestAdt, header.getBdtToken());
			
			if(digestBDT == null) {
				return null;
			}
			
			AccountsProto.Account.User.UserAllDomainsToken userADT;
			userADT = (AccountsProto.Account.User.UserAllDomainsToken) Accounts
					.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid(), digestAdt)
					.addSubResource(Accounts.RESOURCE.USERBASEDOMAINTOKEN.table(), new Criteria(Accounts.RESOURCE.USERBASEDOMAINTOKEN.BASE_DOMAIN_TOKEN, digestBDT))
					.GET();

			if (userADT != null && userADT.getUserBaseDomainTokenCount() > 0) {
				return ProtoToZliteUtil.toUser(userADT.getParent().getZaid(), userADT.getParent().getZuid());
			}
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101, ex);
		}
		return null;
	}

	@Override
	public User getISCTicketUser(String iscTicket, long ZUID, String scope) throws IAMException
	{
		return Util.USERAPI.getISCTicketUser(iscTicket, ZUID, scope, true);
	}

	@Override
	public User getISCTicketUser(String iscTicket, long ZUID, String scope, boolean internal) throws IAMException
	{
		return Util.USERAPI.getISCTicketUser(iscTicket, ZUID, scope, -1, internal);
	}
	
	@Override
	public User getISCTicketUser(String iscTicket, long ZUID1, String scope,int serviceID,boolean internal) throws IAMException {

		// Only tickets that are exactly 32 characters after trimming are looked up.
		if( iscTicket != null && iscTicket.trim().length() == 32 && scope != null ){
			AgentResourceProto.ZAID.ZUID.ISCTicket iscTkt = (AgentResourceProto.ZAID.ZUID.ISCTicket) ProtoUtil.getISCTicket(iscTicket,serviceID,scope,internal);
			if(iscTkt != null){
				long zuid = Long.parseLong(iscTkt.getZuid());
				// Internal calls must name the owning ZUID; non-internal calls accept any ticket
				// owner.
				if( zuid == ZUID1 || internal != true ){
					return Util.USERAPI.getUser(zuid);
				} 
			}
		}
		return null;
	}

	@Override
	public User getUser(long zuid) throws IAMException {
		// -1 is used as the "no user" ZUID and never resolves.
		if (zuid == -1L)
			return null;

		String zuidStr = String.valueOf(zuid);
		return getUserFromZUID(zuidStr);
	}
	
	@Override
	public User getUserFromZUID(String zuidStr) throws IAMException {
		// The literal "system_zuid", in any case, is not a real user.
		if (IAMUtil.isValid(zuidStr) &&  !"system_zuid".equalsIgnoreCase(zuidStr)) {
			String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
			if(zaid==null){
				return null;
			}
			
			return ProtoToZliteUtil.toUser(zaid, zuidStr);
		}

		return null;
	}

	@Override
	public User getUser(String emailid) throws IAMException {
		if (emailid == null) {
			return null;
		}

		try {
			emailid = emailid.toLowerCase();
			
			String zuid = RestProtoUtil.getZUIDFromEmail(emailid);
			/**
			 * No user owns this address: if it is a blocked email, look up
			 * the user by the login name it was blocked for.
			 */
			if(zuid == null)
			{
				// An address that matches no user may be a blocked email. In that case the user is
				// found by the login name it was blocked for.
				if(IAMUtil.isValidEmailId(emailid)) {
					String loginName = IAMUtil.getUserNameFromBlockedEmail(emailid);
					if(IAMUtil.isValid(loginName))
					{
						return Util.USERAPI.getUser(loginName);
					}
				}                      
				return null;
			}

			return Util.USERAPI.getUser(IAMUtil.getLong(zuid));
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}

	@Override
	public UserEmail getPrimaryEmail(long ZUID) throws IAMException {
		try {

			String zuid = String.valueOf(ZUID);
			URI uri = Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.USER.table(),zuid,Accounts.RESOURCE.USER.table(),zuid})
					.addSubResource(Accounts.RESOURCE.USEREMAIL.table(), new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY,true));

			AccountsProto.Account.User u = (AccountsProto.Account.User) RestProtoUtil.GET(uri);
			// The criteria restrict the result to primary emails, so the first one is taken.
			// Returns null when the user has none.
			if(u != null && u.getUserEmailCount() > 0){
				return ProtoToZliteUtil.toUserEmail(u.getUserEmail(0), zuid, u.getUserStatus());
			}
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}

		return null;
	}
	
	@Override
	public String getUserName(long ZUID) throws IAMException {
		try {
			String zuid = String.valueOf(ZUID);
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			if (zaid == null) {
				return null;
			}
			User u = ProtoToZliteUtil.toUser(zaid, zuid);
			return u != null ? u.getLoginName() : null;
		} catch (Exception ex) {
			if (ex instanceof IAMException) {
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}
}
