package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.AuditResource;
import com.zoho.accounts.AuditResourceProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.resource.Criteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CSPersistenceAPIImpl 
{
	private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

	/**
	 * These caches start as null and are not filled anywhere in this class.
	 */
	private static Map<String, Pattern> oAuthClientCache = null;

	private static final String SUGGEST_FN = "$FN$";
	private static final String SUGGEST_LN = "$LN$";
	private static final String SUGGEST_RANDOM_NUMBER = "$RDM_NO$";
	/**
	 * Suggestion templates tried in order. The $FN$, $LN$ and $RDM_NO$ placeholders stand for
	 * first name, last name and a random number, joined directly or with "." or "_".
	 */
	private static final List<String> USERNAME_SUGGESTION_FORMATS = Arrays.asList(new String[]{SUGGEST_FN,SUGGEST_LN,SUGGEST_FN+SUGGEST_LN,SUGGEST_LN+SUGGEST_FN,SUGGEST_FN+"."+SUGGEST_LN,SUGGEST_LN+"."+SUGGEST_FN , SUGGEST_FN+"_"+SUGGEST_LN , SUGGEST_LN+"_"+SUGGEST_FN,SUGGEST_FN+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+"."+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+"."+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+"_"+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+"_"+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+SUGGEST_LN+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+SUGGEST_FN+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+SUGGEST_LN+"."+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+SUGGEST_FN+"."+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+SUGGEST_LN+"_"+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+SUGGEST_FN+"_"+SUGGEST_RANDOM_NUMBER});

	public static Map<Integer, ISCScope> iscScopeIDToScopeCache = null;
	public static Map<String, Map<String, ISCScope>> iscServiceScopeToScopeCache = null;
	private static Map<String, String> serviceNameVsAliasNameCache = null;
	
	public static boolean addSystemConfiguration(String name, String value) throws Exception 
    {
 		AppResourceProto.App.Configuration config  = AppResourceProto.App.Configuration.newBuilder().setConfigName(name).setConfigValue(value).build();
 		RestProtoUtil.POST(AppResource.getConfigurationURI("AaaServer"),config);
 		// The cached configuration is cleared after each write so later reads load the changed
 		// value.
 		AccountsConfiguration.clearConfiguration();
		return true;
    }
	
	public static boolean updateSystemConfiguration(String name, String value) throws Exception 
    {
		AppResource.ConfigurationURI confUri = AppResource.getConfigurationURI("AaaServer", name);
 		RestProtoUtil.PUT(confUri, AppResourceProto.App.Configuration.newBuilder().setConfigValue(value).build());
 		AccountsConfiguration.clearConfiguration();
		return true;
    }

    public static boolean deleteSystemConfiguration(String name) throws Exception 
    {
        // The cache is cleared only when the delete succeeds, but true is returned either way.
        boolean result = RestProtoUtil.DELETE(AppResource.getConfigurationURI("AaaServer", name));
        if(result)
        {
            AccountsConfiguration.clearConfiguration();
        }

        return true;
    }
	
	public static List<Map> getSecretKey(String key) throws Exception 
    {
		List<Map> list = new ArrayList<Map>(1);
		AccountsProto.Account.SecretKey secretKey = (AccountsProto.Account.SecretKey) RestProtoUtil.GET(Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(), key));
		list.add(ProtoToZliteUtil.toIAMSecretKeyMap(secretKey));
		return list;
    }
	
	public static List<Map> getAllSecretKeys() throws Exception 
    {
		AccountsProto.Account.SecretKey[] secretkeys = (AccountsProto.Account.SecretKey[])RestProtoUtil.GETS(Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID()));
		// Null, not an empty list, is returned when there are no keys.
		if(secretkeys!=null && secretkeys.length >= 1)
		{
			List<Map> list = new ArrayList<Map>(secretkeys.length);
			for(AccountsProto.Account.SecretKey secretkey : secretkeys)
			{
				list.add(ProtoToZliteUtil.toIAMSecretKeyMap(secretkey));
			}
			return list;
		}
		return null;
    }

	public static boolean updateSecretKey(String label, int vperiod, String algorithm, int klength, String olabel) throws Exception 
    {
		// The key is found by its old label, olabel, so that label can itself be renamed to label.
		Accounts.SecretKeyURI secretkeyuri = Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(), olabel);
		AccountsProto.Account.SecretKey skb = AccountsProto.Account.SecretKey.newBuilder().setKeyLabel(label).setValidityPeriod(vperiod).setKeyAlgorithm(algorithm).setKeyLength(klength).build();
		RestProtoUtil.PUT(secretkeyuri,skb);
		return true;
    }
	
	public static SystemResourceProto.Listener getListener(String listenerId) throws IAMException
	{
		// A null listener id returns null without a remote call.
		if(listenerId!=null)
		{
			return (SystemResourceProto.Listener)RestProtoUtil.GET(SystemResource.getListenerURI(listenerId));
		}
		return null;
	}
	
	public static int addOpenId( long zuid, String openid, String email, int idpCode) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		OpenIDUtil.addOpenId(zaid, String.valueOf(zuid), email, openid, idpCode);
		return 1;
	}

	public static boolean updateOpenId(String emailId, long ZUID, int idpCode, String openId) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
		return updateOpenId(zaid, emailId, ZUID, idpCode, openId);
	}

	public static boolean updateOpenId(String zaid, String emailId, long ZUID, int idpCode, String openId) throws Exception
	{
		String openIdPermaLink = AccountsUtil.computeAutoPermaLink(openId);
		AccountsProto.Account.User.OpenId o = AccountsProto.Account.User.OpenId.newBuilder().setOpenId(openId).setEmailId(emailId).setIdp(idpCode).build();
		// POSTONPUT is used so the OpenID entry under this permalink can be written whether or not
		// it already exists.
		Accounts.getOpenIdURI(zaid, ZUID, openIdPermaLink).POSTONPUT(o);
		return true;
	}

	public static boolean updateOpenId(String oldOpenId, String newOpenId, String emailId, String zaid, String zuidStr, int idpCode) throws Exception
	{
		String oldOpenIDLink = AccountsUtil.computeAutoPermaLink(oldOpenId);

		AccountsProto.Account.User.OpenId openid = AccountsProto.Account.User.OpenId.newBuilder().setEmailId(emailId).setOpenId(newOpenId).setIdp(idpCode).build();
		// The entry is found by the permalink of the old OpenID, so the new OpenID replaces it in
		// place.
		Accounts.getOpenIdURI(zaid, zuidStr, oldOpenIDLink).PUT(openid);

		return true;
	}
	
	public static boolean deleteOpenIdZuid(long zuid, int fbconnect) throws Exception
	{
	    String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
	    // Deletes every OpenID of the user whose IDP equals fbconnect.
	    return Accounts.getOpenIdURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.IDP,fbconnect)).build().DELETE();
	}
	
	public static boolean deleteOpenIdEmail(long zuid, String emailId) throws IAMException 
	{
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        return RestProtoUtil.DELETE(Accounts.getOpenIdURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.EMAIL_ID,emailId)).build());
    }
	
	public static AccountsProto.Account.User.OpenId[] getOpenIdByZuid(long zuid) throws Exception
	{
	    String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
	    AccountsProto.Account.User.OpenId[] syss = Accounts.getOpenIdURI(zaid, zuid).GETS();
		return syss;
	}
	
	public static boolean addPartner(String domain, long partnerZUID, String name, String emailId, boolean status) throws Exception 
	{
		SystemResourceProto.Partner partner = SystemResourceProto.Partner.newBuilder().setPartnerDomain(domain).setPartnerZuid(String.valueOf(partnerZUID)).setPartnerName(name).setPartnerEmailid(emailId).setPartnerStatus(ProtoConverterUtil.booleanToInt(status)).build();
		RestProtoUtil.POST(SystemResource.getPartnerURI(),partner);
		return true;
	}

	public static boolean updatePartner(String name, long partnerZUID, String emailId, boolean status, String domain) throws Exception 
	{
		SystemResource.PartnerURI partneruri = SystemResource.getPartnerURI(domain);
		SystemResourceProto.Partner partner = (SystemResourceProto.Partner)RestProtoUtil.GET(partneruri);
		// The stored partner is fetched and merged so that fields not set here keep their current
		// values; only the five given fields are overwritten.
		partner = SystemResourceProto.Partner.newBuilder().mergeFrom(partner).setPartnerDomain(domain).setPartnerZuid(String.valueOf(partnerZUID)).setPartnerName(name).setPartnerEmailid(emailId).setPartnerStatus(ProtoConverterUtil.booleanToInt(status)).build();
		RestProtoUtil.PUT(partneruri,partner);
		return true;
	}
	
	public static boolean deletePartner(String domain) throws Exception 
	{
		SystemResource.PartnerURI partneruri = SystemResource.getPartnerURI(domain);
		return RestProtoUtil.DELETE(partneruri);
	}
	
	public static boolean addOrgInvitation(long ZOID, String emailAddress, int status) throws Exception
	{
		Accounts.InvitationURI invitationURI = Accounts.getInvitationURI(ZOID);
		AccountsProto.Account.Invitation invitation = AccountsProto.Account.Invitation.newBuilder().setEmailId(emailAddress).setInviteStatus(status).build();
		RestProtoUtil.POST(invitationURI,invitation);
		return true;
	}

	public static String getHIPPassword(String digest) throws Exception 
	{
		// The captcha is looked up only for a valid digest. An invalid digest or a missing captcha
		// gives null, not an exception.
		AccountsProto.Account.Captcha captcha = Util.isValid(digest) ? (Accounts.getCaptchaURI("system", digest).GET()) : null;
		return captcha!=null?captcha.getCaptchaText():null;
	}

	public static boolean addRegistrationAudit(Object regID, Object appIP, Object remoteIP, String useragent, String referrer, Object serviceID, Object starttime,Object currentZUID) throws Exception 
	{
		// With registration audit disabled nothing is written, yet true is still returned. The
		// Object parameters are cast, so a value of the wrong type throws ClassCastException.
		if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
		{
			AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setRegId((String)regID).setAppIp((String)appIP).setUserAgent(useragent).setReferrer(referrer).setAppId((Integer)serviceID).setCurrentZuid(String.valueOf(currentZUID)).setRemoteIp((String)remoteIP).setCreatedTime((Long)starttime).build(); 
			RestProtoUtil.POST(AuditResource.getRegistrationAuditTemplateURI(),ra);
		}
		return true;
	}
	
	public static boolean addGAPPSRegistrationAudit(Object regID,Object zaid, Object zuid, Object emailId, Object serviceName, Object ipAddress, Object referrer, Object userIDP,Object userAgent, Object createdTime) throws Exception
	{
        if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
        {
            // The new account's ZUID fills both the after-registration and the current ZUID, and
            // start and end time are both the creation time. Status 0 is the same value the
            // success update writes.
            AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setRegId((String)regID).setZaid((String)zaid).setZuidAfterReg((String)zuid).setCurrentZuid((String)zuid).setEmailId((String)emailId).setAppId(Util.getServiceId((String)serviceName)).setRemoteIp((String)ipAddress).setReferrer((String)referrer).setIdp((String)userIDP).setUserAgent((String)userAgent).setCreatedTime((Long)createdTime).setEndTime((Long)createdTime).setStatus(0).build();
            RestProtoUtil.POST(AuditResource.getRegistrationAuditTemplateURI(),ra);
        }
		return true;
        
	}

	public static boolean updateRegistrationAuditCount(Object regID, Object remoteIpAddr) throws Exception
	{
		if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
		{
			AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID,regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP,remoteIpAddr))).build();
			AuditResourceProto.RegistrationAuditTemplate ra = (AuditResourceProto.RegistrationAuditTemplate)RestProtoUtil.GET(rauri);
			// With no record for this registration id and remote IP, nothing is written and false
			// is returned, the same result as when auditing is disabled.
			if(ra!=null)
			{
				// The new builder holds only the incremented count, not the other fields of the
				// fetched record. The PUT sends just that count to the record matched by
				// registration id and remote IP.
				ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setGetCount(ra.getGetCount()+1).build();
				RestProtoUtil.PUT(rauri,ra);
	            return true;
			}
		}
		return false;
	}
	
	public static boolean updateRegistrationAuditError(String emailid, Object errors, Object regID, Object remoteIpAddr) throws Exception
	{
	    if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
		{
			AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID,regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP,remoteIpAddr))).build();
			AuditResourceProto.RegistrationAuditTemplate registrationAudit = rauri.GET();
			if(registrationAudit!=null)
			{
				String nerrors = (String)errors;
				// When the stored record has no errors, the new errors are written as given and
				// are never shortened.
				if(Util.isValid(registrationAudit.getErrors()))
				{
					nerrors = registrationAudit.getErrors()+(registrationAudit.getErrors().endsWith(",")?"":",")+errors;
					// Existing errors are joined to the new ones with a single comma, adding one
					// only when the stored text does not already end in one, so "a," plus "b"
					// gives "a,b". The result is cut only when longer than 250 characters, and
					// then to the first 249.
					nerrors = nerrors!=null && nerrors.length()>250?nerrors.substring(0, 249):nerrors;
				}
				// The update carries only email, errors and status 3; the PUT uses the same
				// registration id and remote IP filter that found the record.
				AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setEmailId(emailid).setErrors(nerrors).setStatus(3).build();
				RestProtoUtil.PUT(rauri,ra);
	            return true;
			}
		}
		return false;
	}
	
	public static boolean updateRegistrationAuditReferrer(Object referrer, Object regID, Object remoteIpAddr) throws Exception
	{
		if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
	    {
			AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setReferrer((String)referrer).build();
	    	AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID,regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP,remoteIpAddr))).build();
        	RestProtoUtil.PUT(rauri,ra);
	    }
		return true;
	}

	public static boolean updateRegistrationAuditStatus(Object status, Object regID, Object remoteIpAddr) throws Exception
	{
		if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
	    {
			// The ZUID after registration is reset to -1 along with the new status.
			AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setStatus((Integer)status).setZuidAfterReg(String.valueOf(-1)).build();
	    	AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID,regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP,remoteIpAddr))).build();
	    	RestProtoUtil.PUT(rauri,ra);
	    }
	    return true;
	}
	
	public static boolean updateRegistrationAuditStatus(Object regID, Object remoteIpAddr) throws Exception
	{
		if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
	    {
			// Status 2 is written with the ZUID after registration reset to -1.
			AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setStatus(2).setZuidAfterReg(String.valueOf(-1)).build();
	    	AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID,regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP,remoteIpAddr))).build();
	    	RestProtoUtil.PUT(rauri,ra);
	    }
        return true;
		
	}

	public static boolean updateRegistrationAuditSuccess(Object time, Object zuid, Object emailid, String reg_id, Object remoteIpAddr) throws Exception 
	{
		if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
	    {
			// Status 0 together with the real ZUID and end time marks the registration as
			// completed.
			AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setEndTime((Long)time).setStatus(0).setZuidAfterReg(String.valueOf(zuid)).setEmailId((String)emailid).build();
	    	AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID,reg_id).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP,remoteIpAddr))).build();
	    	RestProtoUtil.PUT(rauri,ra);
	    }
        return true;
	}

	public static boolean updateRegistrationAuditIdp(Object idp, Object reg_id, Object remoteIP) throws Exception
	{
        if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
        {
        	// Status 4 records the identity provider, with the ZUID after registration reset to
        	// -1.
        	AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setStatus(4).setZuidAfterReg(String.valueOf(-1)).setIdp((String)idp).build();
            AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID,reg_id).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP,remoteIP))).build();
            RestProtoUtil.PUT(rauri,ra);
        }
        return true;
	}
	
	public static boolean addApiAccessAudit(long zuid, String loginName, long currentTimeMillis, String operation, String ipAddress, String referrer, int serviceid, String userAgent, String ticket ) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
		// Auditing is skipped when either the user's ZUID or the account's ZAID is on the disabled
		// list. Only the skipped case logs the ids, and only at FINE level.
		if(!UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) && !UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
		{
			// A ZUID with no resolvable ZAID writes nothing and returns false, with no log line.
			if(zaid!=null)
			{
				// Two exclusions skip the audit. ISC validate operations are skipped only while
				// AUDIT_API_EXCLUDE_VALIDATE_MYSQL is on. Any service id listed in
				// API_AUDIT_EXCLUDE_SERVICES is always skipped.
				if((AccountsConfiguration.AUDIT_API_EXCLUDE_VALIDATE_MYSQL.toBooleanValue() && ProtoConverterUtil.getAuditOperationType(operation).equalsIgnoreCase(AccountsConstants.AuditOperation.ISC_VALIDATE.dbValue())) || AccountsConfiguration.API_AUDIT_EXCLUDE_SERVICES.checkCommaSpearatedList(Integer.toString(serviceid), false))
				{
	                LOGGER.log(Level.FINE, "Skipping API audit of {0}", new Object[]{ProtoUtil.getServiceName(serviceid)});
					return false;
				}
				// The operation name is mapped to an audit operation type first, and then to its
				// id; the ticket is stored as the token digest.
				AuditResourceProto.APIAuditTemplate aa = AuditResourceProto.APIAuditTemplate.newBuilder().setZaid(zaid).setZuid(zuidStr).setAppId(serviceid).setIpAddress(ipAddress).setReferrer(referrer).setOperationId(AccountsConstants.AuditOperation.getOperationId(ProtoConverterUtil.getAuditOperationType(operation))).setUserAgent(userAgent).setTokenDigest(ticket).setScreenName(loginName).setCreatedTime(currentTimeMillis).build();
				RestProtoUtil.POST(AuditResource.getAPIAuditTemplateURI(),aa);
				return true;
			}
		}
		else
		{
		    if(LOGGER.isLoggable(Level.FINE))
		    {
		        LOGGER.log(Level.FINE, "AUDIT_INFOOOOO - IAMAPIACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}", new Object[] {zaid, zuidStr});
		    }
		}
		return false;
	}
	
	
	

}
