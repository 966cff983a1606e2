package com.zoho.iam2.rest;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.DBUtil;
import com.zoho.photo.servlet.PhotoConverterUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.redis.JedisPoolUtil;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSPersistenceAPIImpl
{
	private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

	public static boolean addUserAccessAudit(long zuid, String loginName, long currentTimeMillis, String operation, String ipAddress, String referrer,
		int serviceid, String userAgent, String ticket) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);

		// Auditing is skipped when either the user's zuid or its zaid is on the disabled list; in
		// that case the method returns false and logs only at FINE.
		if(!UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) && !UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
		{
			// Validate operations are skipped here when configured, yet the method still returns
			// true, so callers see the access as audited even though no row is written.
			if(AccountsConfiguration.AUDIT_ACCOUNT_EXCLUDE_VALIDATE_MYSQL.toBooleanValue() && ProtoConverterUtil.getAuditOperationType(operation).equalsIgnoreCase(AccountsConstants.AuditOperation.VALIDATE.dbValue()))
			{
				return true;
			}
			else if (AccountsConfiguration.MYSQL_AUDIT_REDUCELOAD.toBooleanValue() && "V".equalsIgnoreCase(operation) && AccountsConfiguration.MYSQL_AUDIT_REDUCELOAD_APPS.checkCommaSpearatedList(Integer.toString(serviceid), false))
			{
				return true;
			}

			// A user without a zaid cannot be audited, so false is returned after the skip checks
			// have passed.
			if(zaid != null)
			{
				String auditOperation = ProtoConverterUtil.getAuditOperationType(operation);

				AuditResourceProto.AccountAuditTemplate.Builder aaB = AuditResourceProto.AccountAuditTemplate.newBuilder().setZaid(zaid).setZuid(zuidStr).setAppId(serviceid)
					.setIpAddress(ipAddress).setReferrer(referrer).setOperationId(AccountsConstants.AuditOperation.getOperationId(auditOperation))
					.setUserAgent(userAgent).setTokenDigest(ticket).setCreatedTime(currentTimeMillis);

				RestProtoUtil.POST(AuditResource.getAccountAuditTemplateURI(), aaB.build());
				return true;
			}
			return false;
		}
		else if(LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.log(Level.FINE,  "AUDIT_INFOOOOO - IAMUSERACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}",  new Object[]{zaid, zuidStr});
		}
		return false;
	}

	/**
	 * Logs the passed agent's (zuid) password validation history in Mail Client Password Verify Audit table
	 * @param zuid zuid of the user whose password is audited
	 * @param emailID emailID of the user whose password is audited
	 * @param auditedTime time at which the password was validated
	 * @param ipAddress ip address of the system from which the password is validated
	 * @param serviceName from which the audit is recorded.
	 * @param userAgent User agent of the request (Optional)
	 * 	@see #addUserAccessAudit
	 */
	public static void addMailClientPasswordVerifyAudit(long zuid, String emailID, long auditedTime, String ipAddress, String serviceName, String userAgent) {
		// Mail client success audits are off unless this configuration key is "true", compared
		// case-insensitively; the default is "false".
		if( "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.mail.client.server.success.audit", "false")))
		{
			try
			{
				if( AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
				{
					WriteAuditToKafka.enqMailClientPasswordVerifiedAudit(zuid, emailID, auditedTime, ipAddress, serviceName, userAgent);
				}
				else
				{
					AuditResourceProto.MailClientAuditTemplate.Builder mca = AuditResourceProto.MailClientAuditTemplate.newBuilder().setZuid(zuid+"").setEmailId(emailID)
						.setAppName(serviceName).setIpAddress(ipAddress).setUserAgent(userAgent).setAuditedTime(auditedTime);

					AuditResource.getMailClientAuditTemplateURI().POST(mca.build());
				}
			}
			catch (ResourceException e)
			{
				LOGGER.log(Level.WARNING,  "Exception while auditing mail client password verify", e);
			}
		}
	}

	public static boolean addGAUserAudit(Object zuid, Object emailId,Object serviceName,Object source,Object medium,Object term,Object content,Object campaign,Object segment,Object numVisits,Object ipAddress,Object audited_time) throws Exception{
		throw new Exception("Unsupported Operation.");
	}
	
	public static boolean addUserUpdateAudit(long zuid, String url, int status) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);

		// Uses the same disabled-list check as the access audit, but the config skips are absent
		// and the record goes to Kafka when DFS audit is enabled.
		if(!UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) && !UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
		{
			if(zaid != null)
			{
				if(AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
				{
					WriteAuditToKafka.enqAccountUpdateAudit(zaid, zuidStr, url, status, System.currentTimeMillis());
				}
				else
				{
					AuditResourceProto.AccountUpdateAuditTemplate aua = AuditResourceProto.AccountUpdateAuditTemplate.newBuilder().setZaid(zaid).setZuid(zuidStr)
						.setControlQueryString(url).setResponseStatus(status).build();

					RestProtoUtil.POST(AuditResource.getAccountUpdateAuditTemplateURI(), aua);
				}
				// Returns true whether the record was queued to Kafka or posted over REST.
				return true;
			}
			return false;
		}
		else if(LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.log(Level.FINE,  "AUDIT_INFOOOOO - IAMUSERUPDATEAUDIT DISABLED. ZAID : {0} ZUID : {1}",  new Object[]{zaid, zuidStr});
		}
		return false;
	}

	public static List<Map> getAccessAudit(long zuid, int start, int limit) throws Exception
	{
		return getAccessAudit(zuid, null, start, limit);
	}

	
	public static List<Map> getAccessAudit(long zuid, String operation, int start, int limit) throws Exception
	{
		return ProtoUtil.getLoginHistory(zuid, operation, start, limit);
	}

	
	public static List<Map> getNewsLetter(String emailId) throws Exception
	{
		AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.getActualZUIDFromUserName(emailId);
		if(zuidObj == null)
		{
			return null;
		}
		String zuid = zuidObj.getZuid();
		// Only the primary email counts as a newsletter match; a secondary address of the user
		// yields null.
		Accounts.UserEmailURI euuri = Accounts.getUserEmailURI(zuidObj.getZaid(), zuid, emailId).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, 1)).build();

		AccountsProto.Account.User.UserEmail ue = (AccountsProto.Account.User.UserEmail) RestProtoUtil.GET(euuri);
		if(ue != null)
		{
			List<Map> list = new ArrayList<Map>(1);
			Map<String, String> map = new HashMap<String, String>(1);
			map.put("zuid",zuid);
			list.add(map);
			return list;
		}
		else
		{
			return null;
		}
		
	}

	
	/**
	 * A null ZUID is silently ignored. Otherwise the subscription flag is upserted to 1.
	 */
	public static void addNewsLetter(Object ZUID) throws Exception
	{
		if(ZUID != null)
		{
			String zuid = String.valueOf(ZUID);
			Accounts.PreferenceURI upuri = Accounts.getPreferenceURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid);

			AccountsProto.Account.User.Preference.Builder pbuilder = AccountsProto.Account.User.Preference.newBuilder().setNewsLetterSubscription(1);
			RestProtoUtil.POSTonPUT(upuri, pbuilder.build());
		}

	}

	
	/**
	 * Unsubscribes by upserting the preference with subscription 0; an unknown email is ignored.
	 */
	public static void updateNewsLetter(String emailId) throws Exception
	{
		AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.getActualZUIDFromUserName(emailId);
		if(zuidObj != null)
		{
			int newsletter = 0;

			Accounts.PreferenceURI upuri = Accounts.getPreferenceURI(zuidObj.getZaid(), zuidObj.getZuid());

			AccountsProto.Account.User.Preference.Builder pbuilder = AccountsProto.Account.User.Preference.newBuilder();
			pbuilder.setNewsLetterSubscription(newsletter);
			RestProtoUtil.POSTonPUT(upuri, pbuilder.build());
		}
	}

	
	/**
	 * An empty or absent partner list yields null rather than an empty list.
	 */
	public static List<Map> getAllPartners() throws Exception
	{
		SystemResourceProto.Partner[] partners = SystemResource.getPartnerURI().GETS();
		if(partners != null && partners.length > 0)
		{
			List<Map> list = new ArrayList<Map>(partners.length);
			for(SystemResourceProto.Partner p : partners)
			{
				Map<String, String> map = new HashMap<String, String>(3);
				map.put("PARTNER_NAME", p.getPartnerName());
				map.put("PARTNER_DOMAIN", p.getPartnerDomain());
				map.put("PARTNER_EMAILID", p.getPartnerEmailid());
				list.add(map);
			}
			return list;
		}
		return null;
	}

	
	/**
	 * Unlike getAllPartners, this method also includes PARTNER_STATUS and returns an empty list
	 * when nothing matches.
	 */
	public static List<Map> getPartner(String partner_domain) throws Exception
	{
		com.zoho.accounts.SystemResourceProto.Partner[] partners = SystemResource.getPartnerURI(partner_domain).GETS();
		List<Map> list = new ArrayList<Map>(partners.length);
		for(SystemResourceProto.Partner p : partners)
		{
			Map<String, Object> map = new HashMap<String, Object>(4);
			map.put("PARTNER_NAME", p.getPartnerName());
			map.put("PARTNER_DOMAIN", p.getPartnerDomain());
			map.put("PARTNER_EMAILID", p.getPartnerEmailid());
			map.put("PARTNER_STATUS", p.getPartnerStatus());
			list.add(map);
		}

		return list;
	}

	
	/**
	 * Merges subscribers from the live IAM space and the closed-account space, keyed by ZUID. When
	 * a ZUID appears in both, the live row wins because it is inserted first and closed rows are
	 * added only if absent. Returns null when the statement is not configured.
	 */
	public static List<Map> getAllNewsLetter() throws Exception
	{

		String stmt = CSUtil.getStatement("select.newsletter.subscribed.users");
		if(stmt == null)
		{
			return null;
		}
		Map<String, Map> list = new HashMap<String, Map>();
		ResultTableHandler rth = DBUtil.getResultTable(AccountsService.Space.IAMDB.getValue(), stmt, false, new Object[]
				{
					0, true, true
				});
		for (Object[] objects : rth.rows)
		{
			Map<String, String> map = rth.convertToMap(objects);
			list.put(map.get("ZUID"), map);
		}

		ResultTableHandler rth1 = DBUtil.getResultTable(AccountsService.Space.CLOSEDACCOUNT.getValue(), stmt, false, new Object[]
				{
					0, true, true
				});
		for (Object[] objects : rth1.rows)
		{
			Map<String, String> map = rth1.convertToMap(objects);

			String zuid = (String) map.get("ZUID");
			if(list.containsKey(zuid) == false)
			{
				list.put(zuid, (Map<String, String>) map);
			}
		}
		return new ArrayList<Map>(list.values());

	}

	
	public static long getUserTicketCount(long zuid) throws IAMException
	{
		long count = -1l;
		try
		{
			if(BeanProxy.isCacheEnabled())
			{
				// The key is zuid followed by "_tcnt", so zuid 42 reads and writes the Redis entry
				// "42_tcnt".
				String key = getTicketCountKey(zuid);
				RedisNode mNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
				if(mNode != null)
				{
					String val = mNode.get(key);
					if(IAMUtil.isValid(val))
					{
						count = IAMUtil.getLong(val);
					}
				}
			}
			// -1 marks a cache miss, an unparsable cached value, or a disabled cache; any of these
			// falls through to the REST count, and the result is written back to the ephemeral
			// Redis pool.
			if(count == -1l)
			{
				count = RestProtoUtil.COUNT( Accounts.getUserAllDomainsTokenURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid));
				if(BeanProxy.isCacheEnabled())
				{
					String key = getTicketCountKey(zuid);
					RedisNode mNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
					if(mNode != null)
					{
						mNode.set(key, String.valueOf(count));
					}
				}
			}

		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Exception occurred while get user ticket count "+zuid, ex);
			return 0;
		}
		// A count still at -1 is reported as 0, and any exception also yields 0, so callers can
		// never tell a failed lookup from a user with no tickets.
		return count == -1l ?0:count;
	}

	public static String getTicketCountKey(long zuid)
	{
		return zuid+"_tcnt";
	}

	
	/**
	 * Every email must resolve to a user and the service must exist, or an IAMException is thrown;
	 * roles already granted to earlier emails in the loop stay in place. A null roles array grants
	 * nothing, but still validates the emails and the service.
	 */
	public static boolean createServiceAccount(String[] emailId, String servicename, String[] roles, long expiryTime) throws IAMException
	{
		for(String emails : emailId)
		{
			UserEmail email = Util.USERAPI.getEmail(emails);

			if(email == null)
			{
				throw new IAMException(IAMException.IAMErrorCode.U102);
			}

			long zuid = email.getZUID();

			AppResourceProto.App app = (AppResourceProto.App) RestProtoUtil.GET(AppResource.getAppURI(servicename));
			if(app != null)
			{
				if(roles != null)
				{
					for(String role : roles)
					{
						AppResourceProto.App.AppSystemRole appSystemRole = (AppResourceProto.App.AppSystemRole) RestProtoUtil.GET(AppResource.getAppSystemRoleURI(servicename, role));
						if(appSystemRole != null)
						{
							AppResourceProto.App.AppSystemRole.UserSystemRoles.Builder usb = AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setZuid(String.valueOf(zuid));
							// A non-positive expiryTime leaves the expiry unset on the role grant.
							if(expiryTime > 0)
							{
								usb.setExpiryTime(expiryTime);
							}
							RestProtoUtil.POSTonPUT(AppResource.getUserSystemRolesURI(servicename, role, zuid),usb.build());
						}
						else
						{
							throw new IAMException("Exception : " + "Add Role in Service");
						}
					}
					// Clearing the role cache after granting lets the new roles take effect.
					ProtoUtil.clearRolesCache();
				}
			}
			else
			{
				throw new IAMException(IAMException.IAMErrorCode.S101);
			}

		}
		return true;
	}

	

	
	public static boolean resetPassword(long ZUID, String newPassword) throws IAMException
	{
		return resetPassword(ZUID, newPassword, null);
	}

	
	public static boolean resetPassword(long ZUID, String newPassword, String hashAlgorithm) throws IAMException
	{
		return resetPassword(ZUID, newPassword, hashAlgorithm, false);
	}

	
	/**
	 * A non-blank hashAlgorithm marks newPassword as already hashed with that function; null or
	 * blank means plain text. The password is stored before any session handling, so a failure
	 * closing sessions is only logged and true is still returned.
	 */
	public static boolean resetPassword(long ZUID, String newPassword, String hashAlgorithm, boolean isOTP) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}

		boolean isHashedPassword = hashAlgorithm != null && !hashAlgorithm.trim().equals("");
		AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).setIsOneTimePassword(isOTP).build();
		Accounts.PasswordURI passwordURI = Accounts.getPasswordURI(RestProtoUtil.getZAID(user), ZUID);
		if(isHashedPassword)
			passwordURI.addAttribute("password-hash-function", hashAlgorithm);
		
		RestProtoUtil.POSTonPUT(passwordURI, p);
		
		try
		{
			// A password reset moves a user with a non-zero identity provider back to provider 0.
			if(user.getIDP() != 0)
			{
				Util.USERAPI.changeIdentityProvider(ZUID, 0);
			}
			User currentUser = IAMUtil.getCurrentUser();
			if(currentUser != null)
			{
				// When users reset their own password, the current ticket is kept and their other
				// sessions are closed; a reset by someone else closes every session of the target.
				// With no current user, no sessions are closed.
				if(currentUser.getZUID() == ZUID)
				{
					Util.USERAPI.closeOtherSessions(ZUID,IAMUtil.getCurrentTicket());
				}
				else
				{
					Util.USERAPI.closeAllSessions(ZUID);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception occurred while close old sessions for the ZUID "+ZUID, e);
		}

		return true;
	}

	
	public static ArrayList<Service> getAllServicesByListingOrder() throws IAMException
	{
		return Util.SERVICEAPI.getAllServicesByOrder();
	}

	
	/**
	 * A permission of -1 means the default is chosen from the photo type: group, account, app
	 * account and service org photos get 4, SAML org photos always get 1 whatever value is passed,
	 * and user photos get 1 for org users and 0 otherwise. Any failure other than an IAMException
	 * is wrapped as Z101.
	 */
	public static boolean uploadProfilePhoto(PhotoUtil.PhotoRequestInfo info, byte[] pngArr, int photoViewPermission, boolean jcrop, boolean isCurrentPhoto) throws IAMException 
	{
		PhotoUtil.Type ptype = info.getType();
		
		if(photoViewPermission == -1 && (ptype == PhotoUtil.Type.GROUP || ptype == PhotoUtil.Type.ACCOUNT || ptype == PhotoUtil.Type.APPACCOUNT || ptype == PhotoUtil.Type.SERVICEORG))
		{
			photoViewPermission = 4;
		}
		else 
		{
			if(ptype == PhotoUtil.Type.SAMLORG)
			{
				photoViewPermission = 1;
			}
			else if(photoViewPermission == -1)
			{
				User user  = Util.USERAPI.getUser(Long.parseLong(info.getZid()));
				if(user.isOrgUser())
				{
					photoViewPermission = 1;
				}
				else
				{
					photoViewPermission = 0;
				}
			}			
		}

		try {
			PhotoUtil.Permission per = PhotoUtil.Permission.valueOf(ProtoConverterUtil.convertViewPermission(photoViewPermission, true));
			return uploadProfilePhoto(info, pngArr, per, jcrop, isCurrentPhoto);
		} catch(IAMException ex) {
			throw ex;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while uploading profilephoto", ex);
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}

	public static boolean uploadProfilePhoto(PhotoUtil.PhotoRequestInfo info, byte[] pngArr, PhotoUtil.Permission photoViewPermission, boolean jcrop, boolean iscurrentPhoto) throws IAMException
	{
		try
		{
			SavePhoto.upload(info, photoViewPermission, pngArr, iscurrentPhoto);
			// After an upload, cached photo entries for the zid are dropped. Favicon uploads for a
			// service org or app account also drop the favicon and last-modified keys.
			if(BeanProxy.isCacheEnabled())
			{
				MemCacheInternalUtil.deletePhoto(info.getZid());
				if(info.getType() == PhotoUtil.Type.SERVICEORG && info.getSize() == PhotoUtil.Size.FAVICON)
				{
					MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(info.getOrgType(), IAMUtil.getLong(info.getZid())));
					MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(info.getZid()));
				}
				if(info.getType() == PhotoUtil.Type.APPACCOUNT && info.getSize() == PhotoUtil.Size.FAVICON)
				{
					List<MemCacheKey> keys = new ArrayList<>(2);
					keys.add(MemCacheConstants.getAppAccountFavIconKey(IAMUtil.getLong(info.getZid())));
					keys.add(MemCacheConstants.getServiceOrgFavIconKey(info.getOrgType(), IAMUtil.getLong(info.getZid())));
					MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, keys);
					MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(info.getZid()));
				}
			}			
		} 
		catch (Exception ex)
		{
		    LOGGER.log(Level.SEVERE, "Error while uploading profilephoto", ex);
		    throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
		return true;
	}

	
	public static boolean uploadTempPhoto(PhotoUtil.PhotoRequestInfo info, byte[] pngArr)
	{
		// A service org upload needs an org type; -1 means none was given.
		if(info.getType() == PhotoUtil.Type.SERVICEORG && info.getOrgType() == -1)
		{
		    throw new IllegalArgumentException("ServiceOrgType is must to upload ServiceOrg logo");
		}

		boolean isUpdated = false;
		try
		{
			InputStream normalphoto = PhotoConverterUtil.resize(pngArr, PhotoUtil.Size.NORMAL, true);
			InputStream tempPhoto = new ByteArrayInputStream(pngArr);
			
			// Earlier temp files are removed before the new ones are written.
			deleteTempPhotos(info);
			
			PhotoUtil.Type type = info.getType();
			String id = info.getZid();
			boolean updatedTemp = tempPhoto!=null ? AccountsSetup.getInstance().addTempDFile(PhotoUtil.Size.TEMP.getFileName(type, id), tempPhoto) : false;	
			boolean updatedTempNormal = normalphoto!=null ? AccountsSetup.getInstance().addTempDFile(PhotoUtil.Size.TEMPNORMAL.getFileName(type, id), normalphoto) : false;

			// The result is true only when both the original and the normal-size temp file were
			// stored; any exception is logged and yields false.
			if(updatedTempNormal && updatedTemp)
			{
			    isUpdated = updatedTemp;
			}
		}
		catch (Exception e)
		{
		    LOGGER.log(Level.SEVERE,  "Error while uploading temp photo", e);
		}
		
		return isUpdated;
	}

	
	public static void deleteTempPhotos(PhotoUtil.PhotoRequestInfo info)
	{
		String zid = info.getZid();
		
		try
		{
			PhotoUtil.Type type = info.getType();
			
			boolean isTempNormalExist = AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.TEMPNORMAL.getFileName(type, zid));
			boolean isTempExist = AccountsSetup.getInstance().isDFileExist(PhotoUtil.Size.TEMP.getFileName(type, zid));
			
			// Only one temp file is deleted per call: the normal-size file when it exists,
			// otherwise the original.
			if(isTempNormalExist)
			{
				AccountsSetup.getInstance().deleteTempDFile(PhotoUtil.Size.TEMPNORMAL.getFileName(type, zid));	
			}						
			else if(isTempExist)
			{
				AccountsSetup.getInstance().deleteTempDFile(PhotoUtil.Size.TEMP.getFileName(type, zid));
			}

			deletedTempPhotosFromCache(zid);
		}
		catch (Exception e)
		{
			// The cache is cleared even when the file lookup or delete fails, so cached temp
			// photos are dropped either way.
			deletedTempPhotosFromCache(zid);
			LOGGER.log(Level.FINE,  "Temp photo not available", e);
		}
	}
}
