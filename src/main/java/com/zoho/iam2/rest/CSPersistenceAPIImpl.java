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
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.internal.AccountsService;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.data.DBUtil;
import com.zoho.photo.servlet.PhotoConverterUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.ResultTableHandler;
import com.zoho.resource.redis.JedisPoolUtil;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.internal.EnterpriseUtil;
import com.adventnet.iam.security.IPUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.internal.oauth2.OAuthScope;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.photo.servlet.DownloadPhoto;
import com.zoho.resource.URI;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgUPAuthToken;
import com.adventnet.iam.UserAccount;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.resource.AuthHeader;
import java.security.SecureRandom;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.UserPhone;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import org.json.JSONException;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.PhoneUtil;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.google.protobuf.Message;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.internal.MFAAuditUpdater;
import com.adventnet.iam.internal.TFAAuditUpdater;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.accounts.internal.UniqueIDGenerator;
import com.zoho.accounts.internal.audit.AuditSubscriber;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.internal.Invoker;
import com.adventnet.iam.internal.UserUpdateDispatcher;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.Properties;
import org.json.JSONArray;
import com.adventnet.iam.AccountMember;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import java.sql.Date;
import java.util.Iterator;
import com.adventnet.iam.IAMProxy;
import com.zoho.accounts.Accounts.PasswordPolicyURI;
import com.zoho.accounts.Accounts.PasswordURI;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsConstants.TokenType;
import com.zoho.accounts.AccountsInternalProto.ISCUserTicketUsage;
import com.zoho.accounts.AccountsProto.Account.AuthDomain;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.PasswordPolicy;
import com.zoho.accounts.AccountsProto.Account.AuthDomain.Saml;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken.AuthTokenDetails;
import com.zoho.accounts.AccountsProto.Account.User.Password;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.TokenPairManager.TokenPairAuthHeader;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;
import java.net.URLEncoder;

public class CSPersistenceAPIImpl 
{
	private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

	/**
	 * Maps an OAuth client id to its compiled client-domain regex.
	 * isClientAuthAllowedForServiceDomain builds it on first use, and clearCache sets it back to
	 * null. The field is volatile, and the map is built in a local variable before it is assigned,
	 * so another thread sees either null or the finished map. Two threads that start at the same
	 * moment may both build it, and the later assignment is kept.
	 */
	private static volatile Map<String, Pattern> oAuthClientCache = null;

	/**
	 * Placeholder tokens that suggestUserName replaces with the cleaned first name, the cleaned
	 * last name and a random number below 1000.
	 */
	private static final String SUGGEST_FN = "$FN$";
	private static final String SUGGEST_LN = "$LN$";
	private static final String SUGGEST_RANDOM_NUMBER = "$RDM_NO$";
	/**
	 * Twenty templates, tried in this order. The first eight combine only the names with no
	 * separator, '.' or '_'. The last twelve append the random number, and suggestUserName
	 * remembers these so it can retry them with fresh numbers when none of the first-round
	 * candidates is free.
	 */
	private static final List<String> USERNAME_SUGGESTION_FORMATS = Arrays.asList(new String[]{SUGGEST_FN,SUGGEST_LN,SUGGEST_FN+SUGGEST_LN,SUGGEST_LN+SUGGEST_FN,SUGGEST_FN+"."+SUGGEST_LN,SUGGEST_LN+"."+SUGGEST_FN , SUGGEST_FN+"_"+SUGGEST_LN , SUGGEST_LN+"_"+SUGGEST_FN,SUGGEST_FN+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+"."+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+"."+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+"_"+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+"_"+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+SUGGEST_LN+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+SUGGEST_FN+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+SUGGEST_LN+"."+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+SUGGEST_FN+"."+SUGGEST_RANDOM_NUMBER,SUGGEST_FN+SUGGEST_LN+"_"+SUGGEST_RANDOM_NUMBER,SUGGEST_LN+SUGGEST_FN+"_"+SUGGEST_RANDOM_NUMBER});

	/**
	 * Scope id to ISCScope. It is filled by initISCScopeCache together with
	 * iscServiceScopeToScopeCache, stays null until the first lookup, and is set to null again by
	 * clearISCCache and clearCache.
	 */
	public static Map<Integer, ISCScope> iscScopeIDToScopeCache = null;
	/**
	 * The outer key is "<appId>_<internal>", where the common-service app uses -1 in place of its
	 * id; the inner map goes from scope name to ISCScope. getISCScope(int, String, int) reads it
	 * with the same key format.
	 */
	public static Map<String, Map<String, ISCScope>> iscServiceScopeToScopeCache = null;
	/**
	 * Lower-cased alias name to app name. initServiceNameForAliasName builds it, and clearCache
	 * resets it so the next alias lookup reloads.
	 */
	private static Map<String, String> serviceNameVsAliasNameCache = null;
	
	/**
	 * Posts a new name/value configuration under the server's own app, then clears
	 * AccountsConfiguration's cached values so the next read sees the new entry. It returns true
	 * whenever the POST does not throw.
	 */
	public static boolean addSystemConfiguration(String name, String value) throws Exception 
    {
 		AppResourceProto.App.Configuration config  = AppResourceProto.App.Configuration.newBuilder().setConfigName(name).setConfigValue(value).build();
 		RestProtoUtil.POST(AppResource.getConfigurationURI("AaaServer"),config);
 		AccountsConfiguration.clearConfiguration();
		return true;
    }
	
	/**
	 * Sends only the value in a PUT onto the named configuration, so the name in the URI decides
	 * which entry changes. The configuration cache is cleared afterwards for the same reason as in
	 * addSystemConfiguration.
	 */
	public static boolean updateSystemConfiguration(String name, String value) throws Exception 
    {
		AppResource.ConfigurationURI confUri = AppResource.getConfigurationURI("AaaServer", name);
 		RestProtoUtil.PUT(confUri, AppResourceProto.App.Configuration.newBuilder().setConfigValue(value).build());
 		AccountsConfiguration.clearConfiguration();
		return true;
    }

    public static boolean deleteSystemConfiguration(String name) throws Exception 
    {
        // The configuration cache is cleared only when the DELETE reports success. The method
        // still returns true when it does not, so a caller learns of a failure only through an
        // exception.
        boolean result = RestProtoUtil.DELETE(AppResource.getConfigurationURI("AaaServer", name));
        if(result)
        {
            AccountsConfiguration.clearConfiguration();
        }

        return true;
    }
	
	/**
	 * Fetches one secret key of the default account by label and wraps its converted map in a
	 * one-element list. The GET result goes to the converter without a null check.
	 */
	public static List<Map> getSecretKey(String key) throws Exception 
    {
		List<Map> list = new ArrayList<Map>(1);
		AccountsProto.Account.SecretKey secretKey = (AccountsProto.Account.SecretKey) RestProtoUtil.GET(Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(), key));
		list.add(ProtoToZliteUtil.toIAMSecretKeyMap(secretKey));
		return list;
    }
	
	/**
	 * Converts every secret key of the default account to a map. It returns null, not an empty
	 * list, when the account has none.
	 */
	public static List<Map> getAllSecretKeys() throws Exception 
    {
		AccountsProto.Account.SecretKey[] secretkeys = (AccountsProto.Account.SecretKey[])RestProtoUtil.GETS(Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID()));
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

	/**
	 * olabel picks the stored key in the URI; label can give it a new name. Validity period,
	 * algorithm and key length are all sent in the same PUT body.
	 */
	public static boolean updateSecretKey(String label, int vperiod, String algorithm, int klength, String olabel) throws Exception 
    {
		Accounts.SecretKeyURI secretkeyuri = Accounts.getSecretKeyURI(ProtoUtil.getDefaultZAID(), olabel);
		AccountsProto.Account.SecretKey skb = AccountsProto.Account.SecretKey.newBuilder().setKeyLabel(label).setValidityPeriod(vperiod).setKeyAlgorithm(algorithm).setKeyLength(klength).build();
		RestProtoUtil.PUT(secretkeyuri,skb);
		return true;
    }
	
	/**
	 * A null id returns null without making a request; otherwise the result is the listener record
	 * or whatever the GET returns for an unknown id.
	 */
	public static SystemResourceProto.Listener getListener(String listenerId) throws IAMException
	{
		if(listenerId!=null)
		{
			return (SystemResourceProto.Listener)RestProtoUtil.GET(SystemResource.getListenerURI(listenerId));
		}
		return null;
	}
	
	/**
	 * OpenId records live under an account and a user, so the account is resolved from the ZUID
	 * first. The return value is a fixed 1 whenever OpenIDUtil.addOpenId does not throw.
	 */
	public static int addOpenId( long zuid, String openid, String email, int idpCode) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		OpenIDUtil.addOpenId(zaid, String.valueOf(zuid), email, openid, idpCode);
		return 1;
	}

	/**
	 * Resolves the account from the ZUID and passes everything to the five-argument overload.
	 */
	public static boolean updateOpenId(String emailId, long ZUID, int idpCode, String openId) throws Exception
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
		return updateOpenId(zaid, emailId, ZUID, idpCode, openId);
	}

	/**
	 * The auto permalink computed from the OpenId string becomes the record key, and the record is
	 * written through POSTONPUT with the id, e-mail and IDP code.
	 */
	public static boolean updateOpenId(String zaid, String emailId, long ZUID, int idpCode, String openId) throws Exception
	{
		String openIdPermaLink = AccountsUtil.computeAutoPermaLink(openId);
		AccountsProto.Account.User.OpenId o = AccountsProto.Account.User.OpenId.newBuilder().setOpenId(openId).setEmailId(emailId).setIdp(idpCode).build();
		Accounts.getOpenIdURI(zaid, ZUID, openIdPermaLink).POSTONPUT(o);
		return true;
	}

	/**
	 * Finds the record through the permalink of oldOpenId and PUTs the new id, e-mail and IDP into
	 * it. Unlike the other overloads, this one takes the account and the user as strings and does
	 * no lookup.
	 */
	public static boolean updateOpenId(String oldOpenId, String newOpenId, String emailId, String zaid, String zuidStr, int idpCode) throws Exception
	{
		String oldOpenIDLink = AccountsUtil.computeAutoPermaLink(oldOpenId);

		AccountsProto.Account.User.OpenId openid = AccountsProto.Account.User.OpenId.newBuilder().setEmailId(emailId).setOpenId(newOpenId).setIdp(idpCode).build();
		Accounts.getOpenIdURI(zaid, zuidStr, oldOpenIDLink).PUT(openid);

		return true;
	}
	
	/**
	 * Deletes the user's OpenId records whose IDP column equals the given code, using a criteria
	 * query on the user's OpenId collection.
	 */
	public static boolean deleteOpenIdZuid(long zuid, int fbconnect) throws Exception
	{
	    String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
	    return Accounts.getOpenIdURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.IDP,fbconnect)).build().DELETE();
	}
	
	/**
	 * Deletes the user's OpenId records bound to the given e-mail. deleteUserEmail calls it before
	 * it removes the address itself, so no OpenId link keeps pointing at the deleted e-mail.
	 */
	public static boolean deleteOpenIdEmail(long zuid, String emailId) throws IAMException 
	{
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        return RestProtoUtil.DELETE(Accounts.getOpenIdURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.EMAIL_ID,emailId)).build());
    }
	
	/**
	 * Returns the user's OpenId records as protobuf messages, resolving the account from the ZUID
	 * first.
	 */
	public static AccountsProto.Account.User.OpenId[] getOpenIdByZuid(long zuid) throws Exception
	{
	    String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
	    return Accounts.getOpenIdURI(zaid, zuid).GETS();
	}
	
	public static boolean addPartner(String domain, long partnerZUID, String name, String emailId, boolean status) throws Exception 
	{
		// The boolean status is stored as an int through ProtoConverterUtil.booleanToInt, and the
		// partner's ZUID is stored as a string.
		SystemResourceProto.Partner partner = SystemResourceProto.Partner.newBuilder().setPartnerDomain(domain).setPartnerZuid(String.valueOf(partnerZUID)).setPartnerName(name).setPartnerEmailid(emailId).setPartnerStatus(ProtoConverterUtil.booleanToInt(status)).build();
		RestProtoUtil.POST(SystemResource.getPartnerURI(),partner);
		return true;
	}

	public static boolean updatePartner(String name, long partnerZUID, String emailId, boolean status, String domain) throws Exception 
	{
		// Reads the stored partner and merges the new fields over it. Fields this method does not
		// set keep their stored values in the PUT body.
		SystemResource.PartnerURI partneruri = SystemResource.getPartnerURI(domain);
		SystemResourceProto.Partner partner = (SystemResourceProto.Partner)RestProtoUtil.GET(partneruri);
		partner = SystemResourceProto.Partner.newBuilder().mergeFrom(partner).setPartnerDomain(domain).setPartnerZuid(String.valueOf(partnerZUID)).setPartnerName(name).setPartnerEmailid(emailId).setPartnerStatus(ProtoConverterUtil.booleanToInt(status)).build();
		RestProtoUtil.PUT(partneruri,partner);
		return true;
	}
	
	public static boolean deletePartner(String domain) throws Exception 
	{
		SystemResource.PartnerURI partneruri = SystemResource.getPartnerURI(domain);
		return RestProtoUtil.DELETE(partneruri);
	}
	
	/**
	 * Creates an invitation under the organisation with the given e-mail and status. It returns
	 * true unless the POST throws.
	 */
	public static boolean addOrgInvitation(long ZOID, String emailAddress, int status) throws Exception
	{
		Accounts.InvitationURI invitationURI = Accounts.getInvitationURI(ZOID);
		AccountsProto.Account.Invitation invitation = AccountsProto.Account.Invitation.newBuilder().setEmailId(emailAddress).setInviteStatus(status).build();
		RestProtoUtil.POST(invitationURI,invitation);
		return true;
	}

	public static String getHIPPassword(String digest) throws Exception 
	{
		// An invalid digest skips the request. The stored captcha text is returned, or null when
		// the digest is invalid or the captcha is unknown.
		AccountsProto.Account.Captcha captcha = Util.isValid(digest) ? (Accounts.getCaptchaURI("system", digest).GET()) : null;
		return captcha!=null?captcha.getCaptchaText():null;
	}

	public static boolean addRegistrationAudit(Object regID, Object appIP, Object remoteIP, String useragent, String referrer, Object serviceID, Object starttime,Object currentZUID) throws Exception 
	{
		// The untyped arguments are cast to String, Integer and Long, so a wrong runtime type
		// fails with ClassCastException. With registration audit off, nothing is written and the
		// method still returns true. Later updates find this row by registration id and remote IP.
		if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
		{
			AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setRegId((String)regID).setAppIp((String)appIP).setUserAgent(useragent).setReferrer(referrer).setAppId((Integer)serviceID).setCurrentZuid(String.valueOf(currentZUID)).setRemoteIp((String)remoteIP).setCreatedTime((Long)starttime).build(); 
			RestProtoUtil.POST(AuditResource.getRegistrationAuditTemplateURI(),ra);
		}
		return true;
	}
	
	public static boolean addGAPPSRegistrationAudit(Object regID,Object zaid, Object zuid, Object emailId, Object serviceName, Object ipAddress, Object referrer, Object userIDP,Object userAgent, Object createdTime) throws Exception
	{
        // Writes a finished registration row in one step. The same timestamp goes into start and
        // end time, status is 0 (the value updateRegistrationAuditSuccess writes), and the ZUID is
        // stored both as the current and the post-registration ZUID. The service name is turned
        // into an app id through Util.getServiceId.
        if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
        {
            AuditResourceProto.RegistrationAuditTemplate ra = AuditResourceProto.RegistrationAuditTemplate.newBuilder().setRegId((String)regID).setZaid((String)zaid).setZuidAfterReg((String)zuid).setCurrentZuid((String)zuid).setEmailId((String)emailId).setAppId(Util.getServiceId((String)serviceName)).setRemoteIp((String)ipAddress).setReferrer((String)referrer).setIdp((String)userIDP).setUserAgent((String)userAgent).setCreatedTime((Long)createdTime).setEndTime((Long)createdTime).setStatus(0).build();
            RestProtoUtil.POST(AuditResource.getRegistrationAuditTemplateURI(),ra);
        }
		return true;
        
	}

	public static boolean updateRegistrationAuditCount(Object regID, Object remoteIpAddr) throws Exception
	{
		if(AccountsConfiguration.ENABLE_REGISTRATION_AUDIT.toBooleanValue())
		{
			// Rows are addressed by registration id AND remote IP, so the same id seen from
			// another IP matches nothing.
			AuditResource.RegistrationAuditTemplateURI rauri = AuditResource.getRegistrationAuditTemplateURI().getQueryString().setCriteria(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REG_ID,regID).and(new Criteria(AuditResource.RESOURCE.REGISTRATIONAUDITTEMPLATE.REMOTE_IP,remoteIpAddr))).build();
			AuditResourceProto.RegistrationAuditTemplate ra = (AuditResourceProto.RegistrationAuditTemplate)RestProtoUtil.GET(rauri);
			if(ra!=null)
			{
				// The PUT body holds only the incremented counter: a stored count of 3 is sent as
				// 4. It returns false when auditing is off or no row matches.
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
				// When the row has no stored errors, the new errors are written unchanged; the
				// cast fails if they are not a String.
				String nerrors = (String)errors;
				if(Util.isValid(registrationAudit.getErrors()))
				{
					// Adds a comma separator only when the stored text does not already end with
					// one: "E1" plus "E2" and "E1," plus "E2" both give "E1,E2".
					nerrors = registrationAudit.getErrors()+(registrationAudit.getErrors().endsWith(",")?"":",")+errors;
					// A merged text longer than 250 characters is cut to its first 249 characters.
					nerrors = nerrors!=null && nerrors.length()>250?nerrors.substring(0, 249):nerrors;
				}
				// Status 3 is written together with the e-mail and the merged errors. The method
				// returns true only when a matching row was found.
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
			// Only the referrer is sent. No lookup is made first, so the method returns true
			// whether or not a row matches, as long as auditing is on and the PUT does not throw.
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
			// Writes the caller's status (it must be an Integer) and resets the post-registration
			// ZUID to "-1".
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
			// Fixed-status overload: it writes status 2 and resets the post-registration ZUID to
			// "-1".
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
			// Marks the row as finished with the end time, status 0, the new ZUID and the e-mail.
			// time must be a Long and emailid a String, or the casts throw.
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
        	// Records the identity provider with status 4 and a post-registration ZUID of "-1".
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
		// Both the user and its account are checked against the disabled-audit list. When either
		// is listed, the method logs at FINE and returns false.
		if(!UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) && !UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
		{
			if(zaid!=null)
			{
				// Two skip rules, both returning false: validate operations when
				// AUDIT_API_EXCLUDE_VALIDATE_MYSQL is on, and services whose id appears in the
				// API_AUDIT_EXCLUDE_SERVICES list.
				if((AccountsConfiguration.AUDIT_API_EXCLUDE_VALIDATE_MYSQL.toBooleanValue() && ProtoConverterUtil.getAuditOperationType(operation).equalsIgnoreCase(AccountsConstants.AuditOperation.ISC_VALIDATE.dbValue())) || AccountsConfiguration.API_AUDIT_EXCLUDE_SERVICES.checkCommaSpearatedList(Integer.toString(serviceid), false))
				{
	                LOGGER.log(Level.FINE, "Skipping API audit of {0}", new Object[]{ProtoUtil.getServiceName(serviceid)});
					return false;
				}
				// The short operation code is first mapped to its audit type and then to the
				// numeric operation id stored with the row. The login name is stored as the screen
				// name and the ticket as the token digest.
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

	public static boolean addUserAccessAudit(long zuid, String loginName, long currentTimeMillis, String operation, String ipAddress, String referrer,
		int serviceid, String userAgent, String ticket) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);

		if(!UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) && !UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
		{
			// Unlike addApiAccessAudit, both skip rules here return true, so the caller cannot
			// tell a skipped audit from a written one.
			if(AccountsConfiguration.AUDIT_ACCOUNT_EXCLUDE_VALIDATE_MYSQL.toBooleanValue() && ProtoConverterUtil.getAuditOperationType(operation).equalsIgnoreCase(AccountsConstants.AuditOperation.VALIDATE.dbValue()))
			{
				return true;
			}
			else if (AccountsConfiguration.MYSQL_AUDIT_REDUCELOAD.toBooleanValue() && "V".equalsIgnoreCase(operation) && AccountsConfiguration.MYSQL_AUDIT_REDUCELOAD_APPS.checkCommaSpearatedList(Integer.toString(serviceid), false))
			{
				return true;
			}

			// A user whose account cannot be resolved returns false after passing the
			// disabled-audit check.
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
		// Nothing is audited unless the enable.mail.client.server.success.audit setting is "true"
		// (case-insensitive). The user agent may be null, as the Javadoc allows.
		if( "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.mail.client.server.success.audit", "false")))
		{
			try
			{
				// With DFS auditing on, the record goes to the Kafka queue instead of a direct
				// POST. Resource failures on either path are logged and not thrown, so a password
				// check is not failed by its audit.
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
		// Throws on every call and writes nothing.
		throw new Exception("Unsupported Operation.");
	}
	
	public static boolean addUserUpdateAudit(long zuid, String url, int status) throws Exception
	{
		String zuidStr = String.valueOf(zuid);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);

		// Skips silently, with a FINE log, when the user or its account is on the disabled-audit
		// list; it returns false in that case.
		if(!UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) && !UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
		{
			if(zaid != null)
			{
				// The Kafka path stamps the current time itself, while the direct POST sets no
				// created time here. Both store the control URL and response status and return
				// true.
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
		// Overload without an operation filter; a null operation is passed on.
		return getAccessAudit(zuid, null, start, limit);
	}

	
	public static List<Map> getAccessAudit(long zuid, String operation, int start, int limit) throws Exception
	{
		// The paged login history comes from ProtoUtil.getLoginHistory, with start and limit
		// passed through unchanged.
		return ProtoUtil.getLoginHistory(zuid, operation, start, limit);
	}

	
	public static List<Map> getNewsLetter(String emailId) throws Exception
	{
		// The identifier may be an e-mail or a user name; it is resolved to the actual account and
		// user ids first. Unknown identifiers return null.
		AgentResourceProto.ZAID.ZUID zuidObj = RestProtoUtil.getActualZUIDFromUserName(emailId);
		if(zuidObj == null)
		{
			return null;
		}
		String zuid = zuidObj.getZuid();
		// The lookup requires the given address to be the user's primary e-mail, so a secondary
		// address returns null even for a known user.
		Accounts.UserEmailURI euuri = Accounts.getUserEmailURI(zuidObj.getZaid(), zuid, emailId).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.IS_PRIMARY, 1)).build();

		AccountsProto.Account.User.UserEmail ue = (AccountsProto.Account.User.UserEmail) RestProtoUtil.GET(euuri);
		if(ue != null)
		{
			// The result is a one-row list holding only the ZUID as a string.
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

	
	public static void addNewsLetter(Object ZUID) throws Exception
	{
		// A null ZUID is ignored. Otherwise the subscription flag is set to 1 in the user's
		// preferences, through POSTonPUT so the preference is written even if the user has none
		// yet.
		if(ZUID != null)
		{
			String zuid = String.valueOf(ZUID);
			Accounts.PreferenceURI upuri = Accounts.getPreferenceURI(RestProtoUtil.getZAIDFromZUID(zuid), zuid);

			AccountsProto.Account.User.Preference.Builder pbuilder = AccountsProto.Account.User.Preference.newBuilder().setNewsLetterSubscription(1);
			RestProtoUtil.POSTonPUT(upuri, pbuilder.build());
		}

	}

	
	public static void updateNewsLetter(String emailId) throws Exception
	{
		// Sets the subscription flag to 0 for the user behind the e-mail. Unknown addresses are
		// ignored without an error.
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

	
	public static List<Map> getAllPartners() throws Exception
	{
		// Lists every partner as a map of name, domain and e-mail, without the status. It returns
		// null, not an empty list, when none exist.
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

	
	public static List<Map> getPartner(String partner_domain) throws Exception
	{
		// Unlike getAllPartners, this returns an empty list instead of null when nothing matches,
		// and each row also carries PARTNER_STATUS.
		com.zoho.accounts.SystemResourceProto.Partner[] partners = SystemResource.getPartnerURI(partner_domain).GETS();
		if(partners == null)
		{
			return new ArrayList<Map>();
		}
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

	
	public static List<Map> getAllNewsLetter() throws Exception
	{

		// The SQL comes from CSUtil's statement store; a missing statement returns null without
		// touching the database.
		String stmt = CSUtil.getStatement("select.newsletter.subscribed.users");
		if(stmt == null)
		{
			return null;
		}
		// Rows are keyed by ZUID so the two spaces can be merged without duplicates.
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

		// The same statement and parameters run against the closed-account space.
		ResultTableHandler rth1 = DBUtil.getResultTable(AccountsService.Space.CLOSEDACCOUNT.getValue(), stmt, false, new Object[]
				{
					0, true, true
				});
		for (Object[] objects : rth1.rows)
		{
			Map<String, String> map = rth1.convertToMap(objects);

			String zuid = map.get("ZUID");
			// A ZUID found in both spaces keeps its row from the main space, because closed-space
			// rows are added only when absent. The order of the returned list follows HashMap
			// iteration and is not defined.
			if(list.containsKey(zuid) == false)
			{
				list.put(zuid, map);
			}
		}
		return new ArrayList<Map>(list.values());

	}

	
	public static long getUserTicketCount(long zuid) throws IAMException
	{
		// -1 marks "not known yet". Any exception returns 0, and a count still at -1 after both
		// steps also comes back as 0.
		long count = -1l;
		try
		{
			if(BeanProxy.isCacheEnabled())
			{
				// When caching is on, the count is first read from the ephemeral Redis pool on the
				// node that owns the key; a missing or invalid value keeps -1.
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
			if(count == -1l)
			{
				// On a miss, the user's all-domain tokens are counted and the result is written
				// back to the same Redis key, so the next call is served from the cache.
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
		return count == -1l ?0:count;
	}

	public static String getTicketCountKey(long zuid)
	{
		// Cache key for the ticket count: ZUID 42 gives "42_tcnt".
		return zuid+"_tcnt";
	}

	
	public static boolean createServiceAccount(String[] emailId, String servicename, String[] roles, long expiryTime) throws IAMException
	{
		// Each address must resolve to a user (U102 otherwise). The service is looked up again for
		// every address, and a missing service throws S101.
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
						// A role missing from the service throws a generic IAMException. Roles
						// already granted before the failure stay in place.
						AppResourceProto.App.AppSystemRole appSystemRole = (AppResourceProto.App.AppSystemRole) RestProtoUtil.GET(AppResource.getAppSystemRoleURI(servicename, role));
						if(appSystemRole != null)
						{
							AppResourceProto.App.AppSystemRole.UserSystemRoles.Builder usb = AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setZuid(String.valueOf(zuid));
							// An expiry is set only for a positive expiryTime; 0 or a negative
							// value leaves the role without one. POSTonPUT lets a grant that
							// already exists be overwritten.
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
					// The roles cache is cleared after each address's roles are written, so later
					// role checks see the new grants.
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
		// Plain-text overload with no hash function.
		return resetPassword(ZUID, newPassword, null);
	}

	
	public static boolean resetPassword(long ZUID, String newPassword, String hashAlgorithm) throws IAMException
	{
		// Overload with a reusable, not one-time, password.
		return resetPassword(ZUID, newPassword, hashAlgorithm, false);
	}

	
	public static boolean resetPassword(long ZUID, String newPassword, String hashAlgorithm, boolean isOTP) throws IAMException
	{
		// An unknown user throws U101 before anything is written.
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}

		// A non-blank hashAlgorithm means newPassword is already hashed. The function name travels
		// as the password-hash-function attribute on the URI, not in the message.
		boolean isHashedPassword = hashAlgorithm != null && !hashAlgorithm.trim().equals("");
		AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(newPassword).setIsOneTimePassword(isOTP).build();
		Accounts.PasswordURI passwordURI = Accounts.getPasswordURI(RestProtoUtil.getZAID(user), ZUID);
		if(isHashedPassword)
			passwordURI.addAttribute("password-hash-function", hashAlgorithm);
		
		RestProtoUtil.POSTonPUT(passwordURI, p);
		
		try
		{
			// After the password write, a user with a non-default identity provider is switched to
			// provider 0.
			if(user.getIDP() != 0)
			{
				Util.USERAPI.changeIdentityProvider(ZUID, 0);
			}
			User currentUser = IAMUtil.getCurrentUser();
			if(currentUser != null)
			{
				// Session handling depends on who resets: resetting your own password keeps the
				// current ticket and closes your other sessions; resetting someone else's closes
				// all of their sessions; with no current user, no session is closed. Errors here
				// are logged and the method still returns true.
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

	
	public static boolean uploadProfilePhoto(PhotoUtil.PhotoRequestInfo info, byte[] pngArr, int photoViewPermission, boolean jcrop, boolean isCurrentPhoto) throws IAMException 
	{
		PhotoUtil.Type ptype = info.getType();
		
		// -1 asks for a default permission. Group, account, app-account and service-org photos
		// default to 4.
		if(photoViewPermission == -1 && (ptype == PhotoUtil.Type.GROUP || ptype == PhotoUtil.Type.ACCOUNT || ptype == PhotoUtil.Type.APPACCOUNT || ptype == PhotoUtil.Type.SERVICEORG))
		{
			photoViewPermission = 4;
		}
		else 
		{
			// SAML-org photos are set to 1 whatever value was passed in.
			if(ptype == PhotoUtil.Type.SAMLORG)
			{
				photoViewPermission = 1;
			}
			else if(photoViewPermission == -1)
			{
				// User photos default to 1 for org users and 0 for personal users. The zid must be
				// a numeric ZUID on this path, or parseLong throws.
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
			// The int is turned into a Permission constant by name, and the upload is handed to
			// the Permission overload. IAMExceptions pass through; other failures become Z101.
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
			// The photo is saved first; cache entries are dropped only after a successful save, so
			// a failed upload keeps the old cached photo.
			SavePhoto.upload(info, photoViewPermission, pngArr, iscurrentPhoto);
			if(BeanProxy.isCacheEnabled())
			{
				MemCacheInternalUtil.deletePhoto(info.getZid());
				// For service-org favicons, the favicon entry for that org type and the favicon
				// last-modified key are cleared as well.
				if(info.getType() == PhotoUtil.Type.SERVICEORG && info.getSize() == PhotoUtil.Size.FAVICON)
				{
					MemCacheInternalUtil.clear(MemCacheConstants.SERVICEORG, MemCacheConstants.getServiceOrgFavIconKey(info.getOrgType(), IAMUtil.getLong(info.getZid())));
					MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, MemCacheConstants.getFavKeyForLastModifiedTime(info.getZid()));
				}
				// App-account favicons clear both the app-account and the service-org favicon keys
				// in one call, plus the favicon last-modified key.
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
		// A service-org upload without an org type (-1) is refused with IllegalArgumentException
		// before any work is done.
		if(info.getType() == PhotoUtil.Type.SERVICEORG && info.getOrgType() == -1)
		{
		    throw new IllegalArgumentException("ServiceOrgType is must to upload ServiceOrg logo");
		}

		boolean isUpdated = false;
		try
		{
			// The NORMAL-size resize is made before the old temp files are removed, so a resize
			// failure leaves the previous temp photo in place.
			InputStream normalphoto = PhotoConverterUtil.resize(pngArr, PhotoUtil.Size.NORMAL, true);
			InputStream tempPhoto = new ByteArrayInputStream(pngArr);
			
			deleteTempPhotos(info);
			
			PhotoUtil.Type type = info.getType();
			String id = info.getZid();
			boolean updatedTemp = tempPhoto!=null ? AccountsSetup.getInstance().addTempDFile(PhotoUtil.Size.TEMP.getFileName(type, id), tempPhoto) : false;	
			boolean updatedTempNormal = normalphoto!=null ? AccountsSetup.getInstance().addTempDFile(PhotoUtil.Size.TEMPNORMAL.getFileName(type, id), normalphoto) : false;

			// The result is true only when both the original and the resized file were stored.
			// Exceptions are logged and give false.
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
			
			// When the TEMPNORMAL file exists, only that file is removed by this call; the TEMP
			// file is removed only when TEMPNORMAL is absent.
			if(isTempNormalExist)
			{
				AccountsSetup.getInstance().deleteTempDFile(PhotoUtil.Size.TEMPNORMAL.getFileName(type, zid));	
			}						
			else if(isTempExist)
			{
				AccountsSetup.getInstance().deleteTempDFile(PhotoUtil.Size.TEMP.getFileName(type, zid));
			}

			// The photo cache is cleared on both the success and the failure path, so stale temp
			// entries are not served after an attempted delete.
			deletedTempPhotosFromCache(zid);
		}
		catch (Exception e)
		{
			deletedTempPhotosFromCache(zid);
			LOGGER.log(Level.FINE,  "Temp photo not available", e);
		}
	}

    private static void deletedTempPhotosFromCache(String id) {
        // Clears the cache keys of both temp sizes and the last-modified key for the id; it does
        // nothing when caching is off.
        if (BeanProxy.isCacheEnabled()) {
            List<MemCacheKey> keys = new ArrayList(3);
            keys.add(MemCacheConstants.getPhotoKey(id, PhotoUtil.Size.TEMP.fileSizeType));
            keys.add(MemCacheConstants.getPhotoKey(id, PhotoUtil.Size.TEMPNORMAL.fileSizeType));
            keys.add(MemCacheConstants.getPhotoKeyForLastModifiedTime(id));
            MemCacheInternalUtil.clear(MemCacheConstants.PHOTO, keys);
        }
    }


    public static byte[] getPhoto(PhotoUtil.PhotoRequestInfo aInfo,PhotoUtil.Size aSize) throws IAMException {
        try {
            // A null size falls back to the size in the request info. A new request info is built
            // so the caller's object is not changed.
            if (aSize == null) {
                aSize = aInfo.getSize();
            }
            return DownloadPhoto.download(new PhotoUtil.PhotoRequestInfo(aInfo.getOrgType(),aInfo.getZid(),aInfo.getType(),aSize));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
        }
    }

    public static Long getPhotoTimestamp(PhotoUtil.PhotoRequestInfo aPhReqInfo) throws IAMException {
        try {
            PhotoUtil.PhotoInfo pInfo = PhotoUtil.getPhotoInfo(aPhReqInfo);
            // Returns the modified time, or the created time when the modified time is 0, or -1
            // when there is no photo. Lookup errors are logged and also give -1.
            return pInfo == null ? -1l : pInfo.modifiedTime == 0 ? pInfo.createdTime : pInfo.modifiedTime;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return -1L;
        }
    }
    
    public static synchronized void initISCScopeCache()throws IAMException{
        // The method is synchronized and checks both maps again inside, so concurrent first
        // callers load only once.
        if(iscScopeIDToScopeCache == null && iscServiceScopeToScopeCache == null){
            Criteria authCriteria = new Criteria(AppResource.RESOURCE.SCOPE.INTERNAL, 0); // 0 - Auth Scope
            Criteria iscCriteira = new Criteria(AppResource.RESOURCE.SCOPE.INTERNAL, 1); // 1 - ISC Scope

            // Loads apps with their scopes in one request, filtered to INTERNAL 0 or 1.
            AppResourceProto.App[] apps =(AppResourceProto.App[])RestProtoUtil.getAllMessages(AppResource.getAppURI().addSubResource(AppResource.RESOURCE.SCOPE.table(), (authCriteria.or(iscCriteira))));
            // When no apps come back, both maps stay null and the next caller tries the load
            // again.
            if(apps != null && apps.length > 0){
                iscScopeIDToScopeCache = new HashMap();
                iscServiceScopeToScopeCache = new HashMap();
                for(AppResourceProto.App app:apps){
                    if(app.getScopeCount() > 0){
                        List<AppResourceProto.App.Scope> scopeList = app.getScopeList();
                        for(AppResourceProto.App.Scope scope:scopeList){
                            ISCScope iscScope = ProtoToZliteUtil.toISCScope(app.getAppId(), scope);
                            // Scope ids arrive as strings and are parsed here; a non-numeric id
                            // throws NumberFormatException out of the load.
                            iscScopeIDToScopeCache.put(Integer.parseInt(scope.getScopeId()), iscScope);
                            // Key is "<appId>_<internal>"; common service scopes are keyed under -1
                            String key = (app.getAppName().equalsIgnoreCase("ZohoCommonService") ? Integer.valueOf(-1) : app.getAppId())+"_"+scope.getInternal();
                            Map<String, ISCScope> serviceScopeCache=iscServiceScopeToScopeCache.get(key);
                            if(serviceScopeCache == null){
                                serviceScopeCache = new HashMap();
                                iscServiceScopeToScopeCache.put(key, serviceScopeCache);
                            }
                            // Within one service key, a later scope with the same name replaces
                            // the earlier one.
                            serviceScopeCache.put(scope.getScope(), iscScope);
                        }
                    }
                }
            }
        }
    }

    public static List<ISCScope> getISCTicketScopes(String iscTicket) throws IAMException{
        // Only 32-character tickets are looked up; any other value returns null with no request.
        if(Util.isValid(iscTicket) && iscTicket.length() == 32){
            AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[] its = (AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope[])RestProtoUtil.GETS(AgentResource.getISCTicketScopeURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));
            if(its != null && its.length > 0){
                List<ISCScope> iscScopes=new ArrayList(its.length);
                for(AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope it :its){
                    // Scope ids missing from the id cache are dropped, so the list can be shorter
                    // than the ticket's scope count, or even empty.
                    ISCScope iscScope = getIDToISCScopeCache().get(it.getScopeId());
                    if(iscScope != null){
                        iscScopes.add(iscScope);
                    }
                }
                return iscScopes;
            }
        }
        return null;
    }


    public static List<EnterpriseDomain> getEnterpriseDomains() throws IAMException {

        // Reads every domain-to-auth-secret mapping and converts each into an EnterpriseDomain. It
        // returns null when there are none.
        AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret[] dvass = (AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret[]) RestProtoUtil.GETS(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@"));
        if(dvass != null && dvass.length > 0){
            List<EnterpriseDomain> enterpriseDomains=new ArrayList(dvass.length);
            for(AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas:dvass){
                enterpriseDomains.add(ProtoToZliteUtil.toEnterpriseDomain(dvas.getZaid(), dvas.getAccountName(), dvas.getAuthSecret()));
            }

            return enterpriseDomains;
        }

        return null;
    }

    public static boolean renewRole(AccountsProto.Account.Digest digest){
        try {
            // The digest's args JSON supplies the role and app names, and the digest's zid is the
            // user.
            String args=digest.getArgsData();
            JSONObject json = new JSONObject(args);
            String roleName = json.optString("roleName");
            String appName = json.optString("appName");
            String zuid = digest.getZid();
            // The new expiry is now plus role.privilege.expiry.default.days, 90 by default: 90 ×
            // 86,400,000 = 7,776,000,000 ms.
            long expiryTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(((Integer)AccountsConfiguration.getConfigurationTyped("role.privilege.expiry.default.days", 90)).longValue());
            RestProtoUtil.PUT(AppResource.getUserSystemRolesURI(appName, roleName, zuid), AppResourceProto.App.AppSystemRole.UserSystemRoles.newBuilder().setExpiryTime(expiryTime).build());
            // The digest is deleted after the role is renewed, so the same digest cannot be used
            // again. If the PUT throws, the digest is kept and the method returns false.
            Accounts.getDigestURI("system",digest.getDigest()).DELETE();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"@@@Exception during renew role for the Digest : "+digest,e);
            return false;
        }
    }

    public static EnterpriseDomain getEnterpriseDomain(String apiKeyOrDomainName, boolean isApi) throws IAMException {

        AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas = null;
        // isApi picks the lookup key: the API key (auth secret) or the domain name.
        if(isApi){
            dvas = (AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret) RestProtoUtil.GET(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", apiKeyOrDomainName));
        }else{
            dvas = (AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret) RestProtoUtil.GET(AgentResource.getDomainVsAuthSecretURI("_@DOUBLE_SLASH@", apiKeyOrDomainName));
        }

        if(dvas == null){
            return null;
        }
        return ProtoToZliteUtil.toEnterpriseDomain(dvas.getZaid(), dvas.getAccountName(), dvas.getAuthSecret());
    }

    /**
     * Add new enterprise domain
     */
    public static boolean addEnterpriseDomain(String domainName,long ownerZUID,int edType,String serviceName,String[] fromIP,String[] toIP) throws IAMException {

        // The domain is created only when no enterprise domain of that name exists and the owner
        // exists; otherwise the method returns false and writes nothing.
        User ossAdmin = Util.USERAPI.getUser(ownerZUID);
        if(EnterpriseUtil.getEnterpriseDomain(domainName) == null && ossAdmin != null){

            AccountsProto.Account.AuthDomain.Builder atB = AccountsProto.Account.AuthDomain.newBuilder().setDomainName(domainName).setAllowedAuthTypes(128);
            for(int i=0; i < fromIP.length; i++){
                String fromIPAddress = fromIP[i];
                String toIPAddress = toIP[i];
                if(IAMUtil.isIP(fromIPAddress)){
                    if(!Util.isValid(toIPAddress)){
                        toIPAddress = fromIPAddress;
                    }else if(!IAMUtil.isIP(toIPAddress)){
                        continue;
                    }
                    long fromIpRangeInLong = IPUtil.IP_LONG(fromIPAddress);
                    long toIpRangeInLong = Util.isValid(toIPAddress) ? IPUtil.IP_LONG(toIPAddress) : -1;
                    if(toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong){
                        throw new IAMException(IAMException.IAMErrorCode.IP102,"Invalid start range IP");
                    }
                    atB.addAuthorizedIp(AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIPAddress).setToIp(toIPAddress).build());
                }
            }

            // The auth secret is sent empty, and edType goes into the IsInternal field together
            // with the service name.
            AccountsProto.Account.AuthDomain.AuthSecret at = AccountsProto.Account.AuthDomain.AuthSecret.newBuilder().setAuthSecret("").setIsInternal(edType).setServiceName(serviceName).build();
            AccountsProto.Account.Domain domain = AccountsProto.Account.Domain.newBuilder().setDomain(domainName).setIsVerified(true).setIsPrimary(1).build();

            // The new ED account is verified, primary-domained and enabled, and its parent is the
            // owner's account.
            AccountsProto.Account account = AccountsProto.Account.newBuilder().addDomain(domain).setAccountName(domainName).setAccountType("ED").setParentZaid(RestProtoUtil.getZAID(ossAdmin)).setCreatedBy(ownerZUID+"").setIsEnabled(true).build();

            URI uri=RestProtoUtil.POST(Accounts.getAccountURI(), account);
            // The new account id is read from the POST URI so the auth domain and its IP list can
            // be attached under it.
            String zaid=uri.getResourceInstance();
            RestProtoUtil.POST(Accounts.getAuthDomainURI(zaid), atB.addAuthSecret(at).build());
            // The enterprise cache is cleared after both writes, so lookups see the new domain.
            EnterpriseUtil.clearEnterpriseCache();
            return true;
        }
        return false;
    }

    public static boolean updateEnterpriseDomain(String apiKey,String domainName,long ownerZUID,int edType, int status,String[] fromIPAddress,String[] toIPAddress) throws IAMException {
        try {
            EnterpriseDomain etrDomain = EnterpriseUtil.getEnterpriseDomainByApikey(apiKey);
            // An unknown API key or an invalid owner ZUID returns false with nothing changed.
            if(etrDomain == null || !Util.USERAPI.isValidZUID(ownerZUID)){
                return false;
            }

            String oldDomainName = etrDomain.getDomainName();

            // The account-name record is read together with only the mapping that carries this API
            // key; no match returns false.
            AgentResourceProto.ZAID.AccountName an =(AgentResourceProto.ZAID.AccountName)  RestProtoUtil.GET(AgentResource.getAccountNameURI("_@DOUBLE_SLASH@", oldDomainName).addSubResource(AgentResource.RESOURCE.DOMAINVSAUTHSECRET.table(), new Criteria(AgentResource.RESOURCE.DOMAINVSAUTHSECRET.AUTH_SECRET, apiKey)));
            if(an != null && an.getDomainVsAuthSecretCount() > 0){

                String zaid= an.getZaid();

                // Owner and enabled state are written first, whether or not the name changes.
                RestProtoUtil.PUT(Accounts.getAccountURI(zaid), AccountsProto.Account.newBuilder().setCreatedBy(ownerZUID + "").setIsEnabled(ProtoConverterUtil.toBoolean(status)).build());

                // On a rename, the Domain record is renamed, the old account-name row is deleted,
                // and a new one is posted with the old mapping's fields merged in, so the auth
                // secret carries over under the new name. The auth domain is renamed last.
                if(!oldDomainName.equals(domainName)){

                    RestProtoUtil.PUT(Accounts.getDomainURI(zaid, oldDomainName), AccountsProto.Account.Domain.newBuilder().setDomain(domainName).build());

                    RestProtoUtil.DELETE(AgentResource.getAccountNameURI(zaid, oldDomainName));

                    AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret dvas =AgentResourceProto.ZAID.AccountName.DomainVsAuthSecret.newBuilder().mergeFrom(an.getDomainVsAuthSecret(0)).setZaid(zaid).setAccountName(domainName).build();

                    AgentResourceProto.ZAID.AccountName newAccountName = AgentResourceProto.ZAID.AccountName.newBuilder().setAccountName(domainName).setZaid(zaid).addDomainVsAuthSecret(dvas).build();

                    RestProtoUtil.POST(AgentResource.getAccountNameURI(zaid), newAccountName);
                    RestProtoUtil.PUT(Accounts.getAuthDomainURI(zaid, oldDomainName), AccountsProto.Account.AuthDomain.newBuilder().setDomainName(domainName).build());


                }
                // From here on the auth domain is addressed by the new name, which is why the
                // rename comes first.
                RestProtoUtil.PUT(Accounts.getAuthSecretURI(zaid, domainName, apiKey), AccountsProto.Account.AuthDomain.AuthSecret.newBuilder().setIsInternal(edType).build());
                // The stored authorized IPs are removed and replaced by the list built below.
                RestProtoUtil.DELETE(Accounts.getAuthorizedIpURI(zaid, domainName));



                // Only the entries accepted by the loop below are collected and posted.
                List<AccountsProto.Account.AuthDomain.AuthorizedIp> aips = new ArrayList<>(fromIPAddress.length);

                // Pairs are read by index. An invalid start skips the pair, a blank end copies the
                // start, and an invalid end skips the pair.
                for(int i=0; i < fromIPAddress.length; i++){
                    String fromIP=fromIPAddress[i];
                    String toIP=toIPAddress[i];
                    if(IAMUtil.isIP(fromIP)){
                        if(!Util.isValid(toIP)){
                            toIP=fromIP;
                        }else if(!IAMUtil.isIP(toIP)){
                            continue;
                        }
                        long fromIpRangeInLong = IPUtil.IP_LONG(fromIP);
                        long toIpRangeInLong = Util.isValid(toIPAddress) ? IPUtil.IP_LONG(toIP) : -1;
                        if(toIpRangeInLong != -1 && fromIpRangeInLong > toIpRangeInLong){
                            throw new IAMException(IAMException.IAMErrorCode.IP102,"Invalid start range IP");
                        }
                        aips.add(AccountsProto.Account.AuthDomain.AuthorizedIp.newBuilder().setFromIp(fromIP).setToIp(toIP).build());
                    }
                }
                RestProtoUtil.POST(Accounts.getAuthorizedIpURI(zaid, domainName), aips.toArray(new AccountsProto.Account.AuthDomain.AuthorizedIp[0]));
                // Enterprise lookups are cached, so the cache is cleared after the last write. Any
                // exception in the update is logged and rethrown as Z101.
                EnterpriseUtil.clearEnterpriseCache();
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
            throw new com.adventnet.iam.IAMException(IAMException.IAMErrorCode.Z101,ex);
        }
        return false;
    }

    /**
     * Delete enterprise domain
     */
    public static boolean deleteEnterpriseDomain(String domainName) throws IAMException {

        EnterpriseDomain etrDomain = EnterpriseUtil.getEnterpriseDomain(domainName);
        boolean deleted = false;
        // Unknown domains return false with nothing changed.
        if(etrDomain != null){
            try {
                String zaid=RestProtoUtil.getZAIDFromAccountName(domainName);
                if(zaid!=null){

                    // The account is disabled and its Domain record deleted; the account itself is
                    // kept.
                    RestProtoUtil.PUT(Accounts.getAccountURI(zaid),AccountsProto.Account.newBuilder().setIsEnabled(false).build());
                    deleted=RestProtoUtil.DELETE(Accounts.getDomainURI(zaid, domainName));

                }
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
                throw new com.adventnet.iam.IAMException(IAMException.IAMErrorCode.Z101,ex);
            }
            // Cached entries for the domain name and its API key, and the enterprise cache, are
            // cleared only when the Domain delete reports success.
            if(deleted){
                if(BeanProxy.isCacheEnabled()){
                    List<MemCacheKey> keys=new ArrayList(2);
                    keys.add(MemCacheConstants.getEnterpriseDomainKey(domainName));
                    keys.add(MemCacheConstants.getEnterpriseApiKey(etrDomain.getApiKey()));
                    MemCacheInternalUtil.clear(MemCacheConstants.ENTERPRISE, keys);
                }
                EnterpriseUtil.clearEnterpriseCache();
            }
        }
        return deleted;
    }

    public static void migrateUser(long ZUID) throws IAMException {

        String zuid = String.valueOf(ZUID);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        // An account must be found for the user; otherwise Z101 "zuid is not in system space".
        if (Util.isValid(zaid)) {
            // The user is read with all sub-resources so the copy placed in the new account
            // carries the same data.
            AccountsProto.Account.User usr = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(zaid, zuid));
            if (usr == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "User is not in iamdb space");
            }
            // The delete and the post both carry the migration-mode header. The new personal
            // account is created only when the delete reports success.
            if (RestProtoUtil.DELETE(Accounts.getUserURI(zaid, zuid).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"))) {
                // The new personal account is named after the user's first name and contains the
                // copied user.
                AccountsProto.Account.Builder aB = AccountsProto.Account.newBuilder().setAccountName(usr.getFirstName()).setIsEnabled(true).addUser(usr).setAccountType(AccountsConstants.AccountType.PERSONAL.toString());
                RestProtoUtil.POST(Accounts.getAccountURI().addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true"), aB.build());
            }
        } else {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "zuid is not in system space");
        }
    }

    public static void clearCache(){
        // Drops every cache this class owns, the helper caches of ProtoUtil and Util, the mail
        // template cache and the roles cache; each reloads on its next use.
        oAuthClientCache = null;
        ProtoUtil.clearCache();
        com.zoho.accounts.internal.util.Util.clearConfigurations();
        serviceNameVsAliasNameCache = null;
        MailUtil.clearTemplateCache();
        clearISCCache();
        ProtoUtil.clearRolesCache();
    }
    
    public static void clearISCCache(){
        // Both maps are cleared together because initISCScopeCache loads only when both are null.
        iscScopeIDToScopeCache = null;
        iscServiceScopeToScopeCache = null;
    }


    public static String generateISCTicket(long zuid,String scope,boolean internal,String ipAddress)throws IAMException{
        // Single-scope overload; ProtoUtil receives null as its first argument.
        return ProtoUtil.generateISCTicket(null,zuid,scope, internal,ipAddress);
    }

    public static String generateISCTicket(long zuid,String[] iscScopes,String description,boolean internal, String ipAddress,String useragent, String referer)throws IAMException{
        // Multi-scope overload with description, user agent and referer; ProtoUtil again receives
        // null first.
        return ProtoUtil.generateISCTicket(null,zuid,iscScopes, description,internal,ipAddress,useragent, referer);
    }

   

    public static void createISCScope(int serviceId,String scope,String description,int parentScopeID,int internal)throws IAMException{
        // Blank names are ignored. A scope with the same name and internal flag already in the
        // cache throws Z101. The cache is not refreshed here, so the new scope is seen by
        // getISCScope only after the ISC cache is cleared.
        if(Util.isValid(scope)){
            ISCScope isc=getISCScope(serviceId, scope, internal);
            if(isc != null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE EXISTS:"+scope);
            }
            String serviceName=ProtoUtil.getServiceName(serviceId);
            RestProtoUtil.POST(AppResource.getScopeURI(serviceName),AppResourceProto.App.Scope.newBuilder().setScope(scope).setDescription(description).setParentScopeId(parentScopeID+"").setInternal(internal).build());
        }
    }

    public static void updateISCScope(int serviceId,String currentScope,String newScope,String description,int parentScopeID,int internal) throws IAMException {
        if(Util.isValid(currentScope) && Util.isValid(newScope)){
            // The cache supplies the stored scope id for the PUT; a scope missing from the cache
            // throws Z101.
            ISCScope isc=getISCScope(serviceId, currentScope, internal);
            if(isc == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE DOES NOT EXIST:"+currentScope);
            }
            String serviceName=ProtoUtil.getServiceName(serviceId);
            RestProtoUtil.PUT(AppResource.getScopeURI(serviceName,isc.scopeID),AppResourceProto.App.Scope.newBuilder().setDescription(description).setScope(newScope).setParentScopeId(parentScopeID+"").setInternal(internal).build());
        }
    }


    /**
     * Creates scope
     */
    public static String createScope(int serviceId,String scope,String description,int type,int isExposed,int allowedOperationType)throws IAMException{
        // Blank names return null without a request.
        if(Util.isValid(scope)){
            Service app=Util.SERVICEAPI.getService(serviceId);
            // An APIKEY-type scope is checked for duplicates through the isApiKey flag, separately
            // from other scopes of the service.
            boolean isApiKey = (AccountsInternalConst.ScopeType.APIKEY.getScopeAsInt() == type);
            OAuthScope scp=OAuthScope.getOAuthScope(app, scope, isApiKey);
            if(scp != null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101,"SCOPE EXISTS:"+scope);
            }
            String serviceName=app.getServiceName();
            URI uri=RestProtoUtil.POST(AppResource.getScopeURI(serviceName),AppResourceProto.App.Scope.newBuilder().setScope(scope).setDescription(description).setInternal(type).setExposed(isExposed).setOperationType(allowedOperationType).build());
            // The new scope id is read from the POST URI, or null when no URI comes back.
            return uri != null ? uri.getResourceInstance() : null;
        }
        return null;
    }

    /*
     * Application Management
     */
    public static String updateScope(int serviceId, String oldScopeId, String newScope, String description, int type,
            int isExposed, int allowedOperation) throws IAMException {
        // A blank id or a blank new name returns null without a request.
        if (!Util.isValid(oldScopeId) || !Util.isValid(newScope)) {
            return null;
        }
        Service app = Util.SERVICEAPI.getService(serviceId);
        // oldScopeId is resolved to an OAuthScope; its group id addresses the stored scope in the
        // PUT and is returned.
        OAuthScope scp = OAuthScope.getOAuthScope(oldScopeId);
        if (scp == null) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "SCOPE DOES NOT EXIST:" + oldScopeId);
        }
        String serviceName = app.getServiceName();
        RestProtoUtil.PUT(AppResource.getScopeURI(serviceName, scp.getGroupID()), AppResourceProto.App.Scope.newBuilder()
                .setDescription(description).setScope(newScope).setInternal(type).setExposed(isExposed)
                .setOperationType(allowedOperation).build());
        return scp.getGroupID();
    }

    public static void deletScope(String serviceName, String scopeId) throws IAMException {
        // Throws Z101 for a blank id, a null service name, or a DELETE that reports false.
        if (!Util.isValid(scopeId) || serviceName == null
                || !RestProtoUtil.DELETE(AppResource.getScopeURI(serviceName, scopeId))) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "SCOPE DOES NOT EXIST:" + scopeId);
        }
    }

    public static ISCScope getISCScope(int serviceId, String scope) throws IAMException {
        // Looks first in the map for non-internal scopes (0), then in the internal one (1).
        if (!Util.isValid(scope)) {
            return null;
        }
        ISCScope iscScope = getISCScope(serviceId, scope, false);
        if (iscScope == null) {
            iscScope = getISCScope(serviceId, scope, true);
        }
        return iscScope;
    }

    public static void deleteISCScope(int serviceId, String scope) throws IAMException {
        // Blank names return silently. The delete matches by scope name, and an unknown service id
        // or a false DELETE throws Z101.
        if (!Util.isValid(scope)) {
            return;
        }
        String serviceName = ProtoUtil.getServiceName(serviceId);
        if (serviceName == null || !RestProtoUtil.DELETE(
                AppResource.getScopeURI(serviceName).getQueryString().setCriteria(new Criteria(AppResource.RESOURCE.SCOPE.SCOPE, scope)).build())) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, "SCOPE DOES NOT EXIST:" + scope);
        }
    }

    /*
     * User Management
     */
    public static List<Service> getUserServices(long ZUID) {
        // Maps the user's used accounts to their services, dropping null accounts and unknown
        // service ids. It returns null when nothing is left or on any error.
        try {
            List<UserAccount> userAccounts = Util.USERAPI.getUsedAccounts(ZUID);
            if (userAccounts == null || userAccounts.isEmpty()) {
                return null;
            }
            List<Service> serviceList = new ArrayList(userAccounts.size());
            for (UserAccount ua : userAccounts) {
                if (ua != null) {
                    Service service = Util.SERVICEAPI.getService(ua.getServiceId());
                    if (service != null) {
                        serviceList.add(service);
                    }
                }
            }
            return serviceList.size() > 0 ? serviceList : null;
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
            return null;
        }
    }

    public static OrgUPAuthToken addOrgUPAuthToken(long ZUID1, Org org, int validityDays) throws IAMException {
        long time = System.currentTimeMillis();
        // ZUID, ZOID and org contact are numbers, so + adds them first; the screen name and the
        // time are then appended as text.
        String key = ZUID1 + org.getZOID() + org.getOrgContact() + org.getScreenName() + time;
        // The time string serves as the encryption key, so two calls in different milliseconds
        // give different tokens.
        String authToken = IAMUtil.encrypt(key, String.valueOf(time));
        long validUpto = -1;
        // -1 days means no expiry and stores -1. Otherwise, for example, 7 days adds 604,800,000
        // ms to now.
        if (validityDays != -1) {
            validUpto = time + (validityDays * 24l * 60l * 60l * 1000l);
        }
        String zuidStr = String.valueOf(ZUID1);
        AgentResourceProto.ZAID.ZUID.OrgUPAuthToken oat = AgentResourceProto.ZAID.ZUID.OrgUPAuthToken.newBuilder().setAuthToken(authToken)
                .setZuid(zuidStr).setValidityUpto(Long.parseLong(String.valueOf(validUpto))).build();
        // The token id is read back from the POST URI and fetched again, so the caller gets the
        // stored record.
        authToken = RestProtoUtil.POST(AgentResource.getOrgUPAuthTokenURI(String.valueOf(org.getZOID()), zuidStr), oat).getResourceInstance();
        return getOrgUPAuthToken(org.getZOID(), ZUID1, authToken);
    }

    public static boolean verifyPassword(User user, String password) {
        // Password verification is delegated to ProtoUtil, using the user's account and ZUID.
        return ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), password);
    }

    public static boolean isClientAuthAllowedForServiceDomain(String serviceName, String serviceDomain) {
        try {
            Map<String, Pattern> clientCache = oAuthClientCache;
            // The cache holds system-group OAuth clients with CLIENT_TYPE 1. It is built outside
            // any lock and published in one assignment.
            if (clientCache == null) {
                clientCache = new HashMap<>();
                OAuthResourceProto.OAuthAppGroup.OAuthClient[] oauthClients = OAuthResource.getOAuthClientURI(OAuth2Util.OAuthAppGroup.SYSTEM.getOAuthAppGroupID())
                        .getQueryString().setCriteria(new Criteria(OAuthResource.RESOURCE.OAUTHCLIENT.CLIENT_TYPE, Integer.valueOf(1)))
                        .build().GETS();
                if (oauthClients != null) {
                    for (OAuthResourceProto.OAuthAppGroup.OAuthClient oAuthClient : oauthClients) {
                        // A client domain that is not a valid regex makes compile throw; the call
                        // then returns false and no cache is stored.
                        clientCache.put(oAuthClient.getClientId(), Pattern.compile(oAuthClient.getClientDomain()));
                    }
                }
                oAuthClientCache = clientCache;
            }
            // A blank domain is refused after the cache is loaded.
            if (!Util.isValid(serviceDomain)) {
                return false;
            }
            Pattern clientDomainPattern = clientCache.get(serviceName);
            // The domain must fully match (matches, not find) the service's own pattern or,
            // failing that, the common-service client's pattern. For example, pattern
            // .*\.example\.com accepts a.example.com but not example.com.evil.
            if (clientDomainPattern != null && clientDomainPattern.matcher(serviceDomain).matches()) {
                return true;
            }
            Pattern defaultDomainPattern = clientCache.get("ZohoCommonService");
            if (defaultDomainPattern == null || !defaultDomainPattern.matcher(serviceDomain).matches()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to retrive OAuthClient:: {0}", ex.getMessage());
            return false;
        }
    }

    public static List<String> suggestUserName(String firstName, String lastName, boolean withDomain,
            int noOfSuggestions) throws IAMException {
        // Spaces are removed and the names lower-cased before validation, so "Ann Marie" becomes
        // "annmarie". An invalid remaining name throws U103.
        if (firstName != null) {
            firstName = firstName.replace(" ", "").toLowerCase();
        }
        if (lastName != null) {
            lastName = lastName.replace(" ", "").toLowerCase();
        }
        if ((firstName != null && !IAMUtil.isValidUserName(firstName, false))
                || (lastName != null && !IAMUtil.isValidUserName(lastName, false))) {
            throw new IAMException(IAMException.IAMErrorCode.U103);
        }
        List<String> suggestionList = new ArrayList(USERNAME_SUGGESTION_FORMATS.size());
        List<String> randomFormats = new ArrayList();
        SecureRandom random = new SecureRandom();
        // One random number below 1000 is shared by the whole first round. For example, 417 gives
        // "ann417", "ann.417" and "annlee_417".
        String randomNumber = String.valueOf(random.nextInt(1000));
        for (String format : USERNAME_SUGGESTION_FORMATS) {
            boolean hasFN = format.contains("$FN$");
            boolean hasLN = format.contains("$LN$");
            // Templates that need a name the caller did not give are skipped, so a first name
            // alone produces at most six candidates.
            if ((hasFN && firstName == null) || (hasLN && lastName == null)) {
                continue;
            }
            String suggestedUserName = format;
            if (hasFN) {
                suggestedUserName = suggestedUserName.replace("$FN$", firstName);
            }
            if (hasLN) {
                suggestedUserName = suggestedUserName.replace("$LN$", lastName);
            }
            if (format.contains("$RDM_NO$")) {
                suggestedUserName = suggestedUserName.replace("$RDM_NO$", randomNumber);
                // Random templates are remembered so the retry round can try them again with new
                // numbers.
                randomFormats.add(format);
            }
            // Candidates that fail the user-name check are dropped before the availability query.
            if (IAMUtil.isValidUserName(suggestedUserName)) {
                suggestionList.add(suggestedUserName);
            }
        }
        try {
            List<String> availableUserNames = getAvailableUserNames(suggestionList);
            // null means every candidate is taken or none was valid. The retry draws one new
            // number per random template and keeps equal results once.
            if (availableUserNames == null) {
                availableUserNames = new ArrayList(randomFormats.size());
                for (String format : randomFormats) {
                    boolean hasFN = format.contains("$FN$");
                    boolean hasLN = format.contains("$LN$");
                    if ((hasFN && firstName == null) || (hasLN && lastName == null)) {
                        continue;
                    }
                    String suggestedUserName = format.replace("$FN$", firstName == null ? "" : firstName).replace("$LN$", lastName == null ? "" : lastName).replace("$RDM_NO$", String.valueOf(random.nextInt(1000)));
                    if (!availableUserNames.contains(suggestedUserName)) {
                        availableUserNames.add(suggestedUserName);
                    }
                }
                // The retried names go through the same availability query. If those are all taken
                // too, the method returns null.
                availableUserNames = getAvailableUserNames(availableUserNames);
            }
            if (withDomain && availableUserNames != null) {
                List<String> userNames = new ArrayList(availableUserNames.size());
                // withDomain appends "@" plus the main domain to each name.
                String domain = "@" + AccountsConfiguration.MAIN_DOMAIN.getValue();
                for (String s : availableUserNames) {
                    userNames.add(s + domain);
                }
                availableUserNames = userNames;
            }
            // For example, six free names with noOfSuggestions 3 keep the first three; -1 keeps
            // them all.
            if (noOfSuggestions != -1 && availableUserNames != null && availableUserNames.size() > noOfSuggestions) {
                availableUserNames = availableUserNames.subList(0, noOfSuggestions);
            }
            return availableUserNames;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }

    private static List<String> getAvailableUserNames(List<String> suggestionList) throws ResourceException {
        // Works on a copy, so the caller's list is not changed.
        List<String> availableUserNames = new ArrayList(suggestionList);
        // One IN query finds the candidates that are already taken.
        AgentResourceProto.ZAID.ZUID.UserName[] userNames = AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString()
                .setCriteria(new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME, Criteria.Comparator.IN, suggestionList))
                .build().GETS();
        if (userNames != null) {
            for (AgentResourceProto.ZAID.ZUID.UserName ue : userNames) {
                // Taken names are removed after lower-casing; a candidate that is not lower-case
                // stays in the list.
                availableUserNames.remove(ue.getUserName().toLowerCase());
            }
        }
        // Returns null instead of an empty list when nothing is free.
        return availableUserNames.isEmpty() ? null : availableUserNames;
    }

    /*
     * Service Authentication
     */
    public static void ssoHandleClientUser(String clientZaid, HttpServletRequest request, HttpServletResponse response, String acpsecret, EnterpriseDomain etrDomain) {
        // A missing client id is answered with a failure JSON at once.
        if (clientZaid == null) {
            sendError("Invalid client id", response);
            return;
        }
        try {
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            // The client account is loaded with the caller's ACP secret, and only accounts of type
            // "client" are accepted.
            AccountsProto.Account clientAccount = Accounts.getAccountURI(clientZaid).setAuthHeader(ah).GET();
            if (clientAccount == null || !clientAccount.getAccountType().equalsIgnoreCase("client")) {
                sendError("Invalid client account", response);
                return;
            }
            String operation = request.getParameter("operation");
            String emailId = request.getParameter("email");
            String firstName = request.getParameter("full_name");
            // Signup and signin here carry no password; other operations get "Invalid operation".
            // Resource errors are only logged, so this method writes no response in that case.
            if ("signup".equals(operation)) {
                handleClientAccountSignup(request, response, emailId, firstName, null, clientAccount, acpsecret, etrDomain);
                return;
            } else if ("signin".equals(operation)) {
                handleAccountSignIn(request, response, emailId, null, clientAccount, acpsecret, etrDomain.getServiceName(), etrDomain.getDomainName(), true, false);
                return;
            } else {
                sendError("Invalid operation", response);
                return;
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.INFO, null, e);
        }
    }

    public static void ssopHandleClientUser(String clientZaid, HttpServletRequest request, HttpServletResponse response, String acpsecret, EnterpriseDomain etrDomain) {
        // A missing client id is answered with a failure JSON at once.
        if (clientZaid == null) {
            sendError("Invalid client id", response);
            return;
        }
        try {
            AuthHeader ah = new AuthHeader();
            ah.setAcpSecret(acpsecret);
            // The client account is loaded with the ACP secret and must be of type "client", as in
            // ssoHandleClientUser.
            AccountsProto.Account clientAccount = Accounts.getAccountURI(clientZaid).setAuthHeader(ah).GET();
            if (clientAccount == null || !clientAccount.getAccountType().equalsIgnoreCase("client")) {
                sendError("Invalid client account", response);
                return;
            }
            String operation = request.getParameter("operation");
            String emailId = request.getParameter("email");
            // Forgot-password needs only the e-mail and is handled before the password check.
            if ("forgotpassword".equals(operation)) {
                handleClientAccountForgotPassword(response, emailId, clientAccount, acpsecret);
                return;
            }
            String firstName = request.getParameter("full_name");
            String password = request.getParameter("password");
            // Signup, signin and change-password need a non-blank password; a blank one is
            // answered with "Invalid Input".
            if (!Util.isValid(password)) {
                sendError("Invalid Input", response);
                return;
            }
            if ("signup".equals(operation)) {
                handleClientAccountSignup(request, response, emailId, firstName, password, clientAccount, acpsecret, etrDomain);
                return;
            } else if ("signin".equals(operation)) {
                handleAccountSignIn(request, response, emailId, password, clientAccount, acpsecret, etrDomain.getServiceName(), etrDomain.getDomainName(), true, false);
                return;
            } else if ("changepassword".equals(operation)) {
                String digest = request.getParameter("DIGEST");
                // Change-password reads the reset digest from the DIGEST parameter.
                handleClientAccountChangePassword(request, response, digest, password, clientAccount, etrDomain);
                return;
            } else {
                sendError("Invalid operation", response);
                return;
            }
        } catch (ResourceException e) {
            LOGGER.log(Level.INFO, null, e);
        }
    }

    private static void handleClientAccountSignup(HttpServletRequest request, HttpServletResponse response, String emailId, String firstName, String password, AccountsProto.Account clientAccount, String acpsecret, EnterpriseDomain etrDomain) {
        try {
            // The e-mail is looked up across all users of the client account before its format is
            // checked.
            AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(), "_@DOUBLE_SLASH@", emailId).GET();
            if (!IAMUtil.isValidEmailId(emailId)) {
                sendError("Invalid EmailId", response);
                return;
            } else if (userEmail != null) {
                sendError("Client EmailAddress already exists", response);
                return;
            } else {
                AccountsProto.Account.User.UserEmail.Builder email = AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).setEmailId(emailId);
                List<AccountsProto.Account.User.UserEmail> ue = new ArrayList();
                ue.add(email.build());
                // The password is checked against the account's default auth-domain policy. A null
                // password or policy skips the check, and a policy failure is sent as a failure
                // with its message.
                AccountsProto.Account.AuthDomain.PasswordPolicy pp = Accounts.getPasswordPolicyURI(clientAccount.getZaid(), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
                checkPasswordPolicy(pp, ue, null, password);
                AuthHeader ah = new AuthHeader();
                ah.setAcpSecret(acpsecret);
                // The new user gets a verified e-mail. A password is attached only when one is
                // given, so the password-less SSO signup creates a user without one.
                AccountsProto.Account.User.Builder clientUserBuilder = AccountsProto.Account.User.newBuilder().setFirstName(firstName).addUserEmail(email);
                if (Util.isValid(password)) {
                    AccountsProto.Account.User.Password.Builder passwdBuilder = AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(false);
                    clientUserBuilder.setPassword(passwdBuilder);
                }
                Accounts.UserURI clientUser = Accounts.getUserURI(clientAccount.getZaid()).setAuthHeader(ah).POST(clientUserBuilder.build());
                // The new user's id comes from the POST URI and a ticket is issued for it straight
                // away.
                getTicket(request, response, clientAccount.getZaid(), clientUser.getResourceInstance(), ah, etrDomain.getServiceName(), etrDomain.getDomainName(), true, false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }

    public static void checkPasswordPolicy(AccountsProto.Account.AuthDomain.PasswordPolicy pp, List<AccountsProto.Account.User.UserEmail> emails, AccountsProto.Account.User.ScreenName[] scNames, String password) throws Exception {
        // A null password or policy means no check and no error.
        if (password == null || pp == null) {
            return;
        }
        if (emails != null) {
            for (AccountsProto.Account.User.UserEmail userEmail : emails) {
                if (userEmail != null && userEmail.getEmailId().toLowerCase().contains(password.toLowerCase())) {
                    throw new IAMException(IAMException.IAMErrorCode.PP104);
                }
            }
        }
        if (scNames != null) {
            for (AccountsProto.Account.User.ScreenName sname : scNames) {
                if (sname != null && sname.getScreenName().toLowerCase().contains(password.toLowerCase())) {
                    throw new IAMException(IAMException.IAMErrorCode.PP104);
                }
            }
        }
        // The length is checked first: with a minimum of 8, "Ab1!x" fails PP101 before the
        // character rules are tested.
        if (pp.getMinLen() > password.length()) {
            throw new IAMException(IAMException.IAMErrorCode.PP101);
        }
        if (pp.getMaxLen() < password.length()) {
            throw new IAMException(IAMException.IAMErrorCode.PP106);
        }
        if (pp.getMinSpecialChars() > 0) {
            // \p{Alnum} covers ASCII letters and digits only, so every other character counts as
            // special; "a_b!c" has 2.
            int numberOfSpecialChars = password.replaceAll("\\p{Alnum}", "").length();
            if (numberOfSpecialChars < pp.getMinSpecialChars()) {
                throw new IAMException(IAMException.IAMErrorCode.PP107);
            }
        }
        if (pp.getMinNumericChars() > 0) {
            // Only ASCII digits 0-9 count.
            int numberOfNumericChars = password.replaceAll("[^0-9]", "").length();
            if (numberOfNumericChars < pp.getMinNumericChars()) {
                throw new IAMException(IAMException.IAMErrorCode.PP108);
            }
        }
        // Any non-zero MixedCase value requires at least one ASCII upper-case and one ASCII
        // lower-case letter.
        if (pp.getMixedCase() != 0) {
            boolean containsMixedCase = false;
            String upperCaseLetters = password.replaceAll("[^A-Z]", "");
            String lowerCaseLetters = password.replaceAll("[^a-z]", "");
            containsMixedCase = upperCaseLetters.length() > 0 && lowerCaseLetters.length() > 0;
            if (!containsMixedCase) {
                throw new IAMException(IAMException.IAMErrorCode.PP109);
            }
        }
    }

    private static void handleClientAccountForgotPassword(HttpServletResponse response, String emailId, AccountsProto.Account clientAccount, String acpsecret) {
        try {
            if (!IAMUtil.isValidEmailId(emailId)) {
                sendError("Invalid EmailId", response);
                return;
            }
            // The e-mail must belong to the client account; "Client EmailAddress already does not
            // exists" is sent otherwise.
            AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(), "_@DOUBLE_SLASH@", emailId).GET();
            if (userEmail == null) {
                sendError("Client EmailAddress already does not exists", response);
                return;
            }
            JSONObject json = new JSONObject();
            // The args JSON carries the user's ZUID and the generation time.
            json.put(AccountsConstants.DigestParams.ZUID.dbValue(), userEmail.getParent().getZuid());
            String currentTime = System.currentTimeMillis() + "";
            json.put("Generated_Time", currentTime);
            String argsData = json.toString();
            // The expiry is now plus the configured hours; for example, 24 hours adds 86,400,000
            // ms.
            long digestExpiry = System.currentTimeMillis() + (Util.getPasswordDigestExpiryHours() * 60 * 60 * 1000);
            Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(userEmail.getParent().getZuid())
                    .setServiceUrl("").setExpiryTime(digestExpiry).setDigestType(AccountsConstants.DigestType.RESET_PASSWORD.dbValue()).setArgsData(argsData).build());
            String digest = digestUri.getResourceInstance();
            // The digest in the POST URI is decrypted with the iamsecret key before it is sent
            // back in the JSON result.
            digest = CryptoUtil.decrypt("iamsecret", digest);
            Map m = new HashMap();
            m.put("result", "success");
            m.put("digest", digest);
            sendResult(m, response);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }

	private static void handleClientAccountChangePassword(HttpServletRequest request, HttpServletResponse response, String digest, String password, AccountsProto.Account clientAccount, EnterpriseDomain etrDomain) {
		try {
			// A blank digest or password is refused before any lookup.
			if(!Util.isValid(digest)) {
				sendError("Invalid URL. Please try again later", response);
				return;
			}
			if(!Util.isValid(password)) {
				sendError("Invalid Password", response);
				return;
			}

			AccountsProto.Account.User user=null;
			// Only RESET_PASSWORD digests are accepted.
			AccountsProto.Account.Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.RESET_PASSWORD.dbValue()));
			if(accDigest!=null){
				try {
					// A digest without a user id, or one whose expiry is not in the future, is
					// refused with the same generic message.
					if(!Util.isValid(accDigest.getZid())) {
						sendError("Invalid URL. Please try again later", response);
						LOGGER.log(Level.WARNING, "Invalid Enteries found in ssop.zp ");
						return;
					}
					if(accDigest.getExpiryTime() <= System.currentTimeMillis()) {
						sendError("Invalid URL. Please try again later", response);
						return;
					}
					long zuid = Long.parseLong(accDigest.getZid());
					// The user is loaded under the client account together with its security
					// questions. Lookup errors are logged and end as "No such user".
					user=(AccountsProto.Account.User) Accounts.getUserURI(clientAccount.getZaid(), zuid).addSubResource(Accounts.RESOURCE.SECURITYQA.table()).GET();
				}
				catch (Exception ex) {
					LOGGER.log(Level.INFO, null, ex);
				}
			}
			// Only users with status 1 may reset. The length must lie within the user's default
			// minimum and maximum, both inclusive.
			if(user != null && user.getUserStatus() == 1){
				if(password.length() >= Util.getUserPasswordDefaultMinLength(user.getZuid()+"") && password.length() <= Util.getUserPasswordDefaultMaxLength(user.getZuid()+"")) {
					String answer = request.getParameter("answer");
					List<AccountsProto.Account.User.SecurityQA> userSecurityQA = user.getSecurityQAList();
					// Only the first security question is compared, exactly and case-sensitively.
					// A user with no questions skips the check.
					if(user.getSecurityQACount() > 0 && userSecurityQA.get(0).getAnswer() != null && !userSecurityQA.get(0).getAnswer().equals(answer)) {
						sendError("Invalid Answer", response);
						return;
					}
					AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(password).setIsOneTimePassword(false).build();
					Accounts.getPasswordURI(clientAccount.getZaid(), user.getZuid()).PUT(p);
					// The digest is deleted after the new password is stored, so the reset link
					// works once.
					Accounts.getDigestURI("system", accDigest.getDigest()).DELETE();
					sendSuccessResponse(response);
					return;
				} else {
					sendError("Password length should be "+Util.getUserPasswordDefaultMinLength(user.getZuid()+"")+" to "+Util.getUserPasswordDefaultMaxLength(user.getZuid()+"")+" characters", response);
					return;
				}
			}
			else {
				sendError("No such user", response);
				return;
			}
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, null, e);
			sendError(e, response);
		}
	}

	public static void handleAccountSignIn(HttpServletRequest request, HttpServletResponse response, String emailId, String password, AccountsProto.Account clientAccount, String acpsecret, String serviceName, String domain, boolean client, boolean fromCentralDesktop) {
		try {
			AuthHeader ah = new AuthHeader();
			// Without an ACP secret, an empty AuthHeader is sent.
			if(acpsecret != null) {
				ah.setAcpSecret(acpsecret);
			}
			// The user is found by e-mail across the client account; an unknown address is
			// answered with "No such user".
			AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(), "_@DOUBLE_SLASH@", emailId).setAuthHeader(ah).GET();
			if(userEmail == null) {
				sendError("No such user", response);
				return;
			}
			// The password and its expiry are checked only when a password is given; the SSO
			// signin path passes null. A wrong password throws INVALID_CREDENTIALS and is sent as
			// a failure.
			if(Util.isValid(password)){
				AccountsProto.Account.User user = Accounts.getUserURI(userEmail.getParent().getZaid(), userEmail.getParent().getZuid()).GET();
				boolean validPasswd = AuthUtil.verifyPasswordWithExpiry(user, password);
				if(!validPasswd) {
					throw new RuntimeException("INVALID_CREDENTIALS");
				}
			}
			// The ticket is issued for the user found under the e-mail's parent.
			getTicket(request, response, clientAccount.getZaid(), userEmail.getParent().getZuid(), ah, serviceName, domain, client, fromCentralDesktop);
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, null, e);
			sendError(e, response);
		}
	}
	public static String generateTFATicket(HttpServletRequest request,User user, String details, int tfaTrustSec) throws IAMException{
		String userAgent = request.getHeader("User-Agent");
		String ipAddress = request.getRemoteAddr();
		// A reusable (not one-time) tfaticket bound to the request's IP and user agent.
		// tfaTrustSec is in seconds, as validateTFATicket multiplies it by 1000.
		AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder().setIpAddress(ipAddress).setUserAgent(userAgent).setTokenType(AccountsConstants.TokenType.tfaticket.name()).setValidityPeriod(tfaTrustSec).setIsOneTimeToken(false);
		if (details != null) {
			authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
		}
		// Returns the new token from the POST URI.
		return RestProtoUtil.POST(Accounts.getAuthTokenURI(RestProtoUtil.getZAID(user), user.getZUID()), authTokenB.build()).getResourceInstance();
	}
	public static boolean updateUserMobile(User user, String countryCode, String mobile, int verifyType,AccountsInternalConst.MobileSMSUseCase mobileSMSUsecase) throws IAMException {

		// Recovery-number shorthand for the six-argument updateUserMobile.
		return updateUserMobile(user, countryCode, mobile, verifyType, AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue(),mobileSMSUsecase);
	}
	public static boolean updateUserVerification(HttpServletRequest request,User user, String emailOrMobile,boolean primary) throws IAMException, ResourceException, JSONException {
		// Defaults: verify type and mobile mode -1, no SMS use case and no country code.
		return updateUserVerification(request,user,emailOrMobile,-1,-1,null,null,primary);

	}
	public static boolean updateUserVerification(HttpServletRequest request,User user, String emailOrMobile,int verifyType,int userMobileMode,AccountsInternalConst.MobileSMSUseCase  mobileSMSUsecase,String countryCode, boolean primary) throws IAMException, ResourceException, JSONException {
		// E-mail branch. The address must not belong to anyone yet; otherwise U106 is thrown.
		if(IAMUtil.isValidEmailId(emailOrMobile) ) {
			UserEmail ue = Util.USERAPI.getEmail(emailOrMobile);
			if(ue == null) {
				AccountsProto.Account.User.UserEmail uemail = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(emailOrMobile).setIsPrimary(primary).setIsVerified(false).build();
				Accounts.UserEmailURI euri = Accounts.getUserEmailURI(user.getZaid(), user.getZUID());
				// These attributes tell the POST to create a verification code and send the mail;
				// the code's id comes back as the GET.VCID attribute on the same URI object.
				euri.addAttribute("SEND.VERIFICATION.CODE", "true");
				euri.addAttribute("send.mail", "true");
				RestProtoUtil.POST(euri, uemail);
				String vcid = (String) euri.getAttribute("GET.VCID");
				AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
				// Inside a temporary-token flow, the id is stored under "vcid" in that token's
				// details; otherwise it goes into the ticket's token-pair details under the e-mail
				// as key. verifyUserVerification reads it back from the same place.
				if(at!=null) {
					String details = at.getAuthTokenDetails().getDetails();
					JSONObject jsonObj = new JSONObject(details);
					jsonObj.put("vcid", vcid);
					updateTempTokenDetails(user, at.getToken(), jsonObj.toString());
				}else {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put(emailOrMobile, vcid);
					AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = getUserTokenPairDetails(user);
					// Existing details are overwritten with a new one-key JSON, not merged; empty
					// or missing details are created instead.
					if(tokenPairDetails != null && tokenPairDetails.hasDetails()) { // details json should not be empty
						updateUserTokenPairDetails(user, jsonObj.toString());	
					}else {
						generateUserTokenPairDetails(user, jsonObj.toString());
					}
					
				}
				// The current user's cache is cleared so the new unverified e-mail shows up on the
				// next read.
				Util.clearCurrentUserCache(user);

				return true;
			}
			else {
				throw new IAMException(IAMException.IAMErrorCode.U106);
			}	
		}
		else if(Util.isValidPhone(emailOrMobile)) {

			// verifyType 2 selects a voice call; any other value selects an SMS.
			SMS.SMSType smsType = verifyType == 2 ? SMS.SMSType.verification_call : SMS.SMSType.verification_sms;				
			UserPhone userPhone = CSPersistenceAPIImpl.getUserPhone(user.getZUID(), emailOrMobile);
			// Goes ahead for a new number, a primary request, or an existing non-primary TFA
			// number; other existing numbers fall to the error branch.
			if(userPhone == null || (userPhone != null && (primary || (AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue() == userPhone.getMode() && !userPhone.isPrimary())))){
				String verCode=null,vcid =null;
				Accounts.UserMobileURI muri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), emailOrMobile);
				if(userPhone != null) {
					// An existing number is reset to unverified in the requested mode, and a fresh
					// code is generated and stored.
					RestProtoUtil.PUT(muri, AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(primary).setIsVerified(false).setMode(userMobileMode).build());
					verCode = MailUtil.Generator.VerificationCode.generate();
					vcid = SMS.addVerificationCode(user.getZaid(), user.getZUID()+"", emailOrMobile, verCode);
				}else {
					muri.addAttribute("SEND.VERIFICATION.CODE", "true");
					// A new number is checked against the mapping count of its IAM-format form.
					// Unless the request is primary, reaching MOBILE_MAP_COUNT_LIMIT throws U129.
					SystemResourceProto.MobileCount mc = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode) + "", emailOrMobile)).GET();
					if(!primary && mc!=null && mc.getCount() >= IAMUtil.getInt((String) AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue())) {
						throw new IAMException(IAMException.IAMErrorCode.U129);
					}
					RestProtoUtil.POST(muri, AccountsProto.Account.User.UserMobile.newBuilder().setCountryCode(countryCode).setMobile(emailOrMobile).setVerifyType(smsType.getIntegerValue()).setMode(userMobileMode).setIsPrimary(primary).setIsVerified(false).build());
					// The new code's id comes back as the GET.VCID attribute, and the stored
					// record is re-read to get its IAM-format number.
					vcid= (String)muri.getAttribute("GET.VCID");
					userPhone=ProtoToZliteUtil.toUserPhoneNumber(muri.GET());
				}
				
				
				//For Change primary mobile number
				 if (primary) {
				      RestProtoUtil.POSTonPUT(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), userPhone.getIAMFormatMobile()).addAttribute("skip_usermobile", "true"), AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(userPhone.getIAMFormatMobile()).setUserMobileStatus(0).build());
				      }
				
				 AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
					if(at!=null) {
						String details = at.getAuthTokenDetails().getDetails();
						JSONObject jsonObj = new JSONObject(details);
						jsonObj.put("vcid", vcid);
						updateTempTokenDetails(user, at.getToken(), jsonObj.toString());
					}else {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put(emailOrMobile, vcid);
						AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = getUserTokenPairDetails(user);
						// Unlike the e-mail branch, token-pair details are replaced whenever they
						// exist, with or without content.
						if(tokenPairDetails == null) {
							generateUserTokenPairDetails(user, jsonObj.toString());
						}else {
							updateUserTokenPairDetails(user, jsonObj.toString());
						}
						
					}
				// The code is fetched again by its id, so the text sent matches the stored code.
				AccountsProto.Account.User.UserVerificationCode uv = Util.getValidUserVerificationCode(user.getZaid(),user.getZUID()+"", vcid);
				verCode = uv.getVerificationCode();


				

				SMS.sendUserPhoneVerification(user.getZaid(), user.getZUID()+"", emailOrMobile, verCode, smsType.getIntegerValue(),countryCode, user.getLanguage(), null, null,mobileSMSUsecase);
				Util.clearCurrentUserCache(user);
				return true;
			}
			else{
				// TFA106 for a number already primary in TFA mode, U118 for other existing
				// numbers.
				if (userPhone != null && AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue() == userPhone.getMode()  && userPhone.isPrimary()) {
					throw new IAMException(IAMException.IAMErrorCode.TFA106);
				} else {
					throw new IAMException(IAMException.IAMErrorCode.U118);
				}
				
			}
		}
		return false;
	}
	public static void isEmailOrMobileExists(User user,String emailOrMobile,boolean primary) throws IAMException {
		// An identifier already used by anyone is refused: U106 for an e-mail, U118 for a number
		// added as primary.
		if(Util.USERAPI.isEmailExist(emailOrMobile)) {
			if(IAMUtil.isValidEmailId(emailOrMobile)) {
				throw new IAMException(IAMException.IAMErrorCode.U106);
			}
			else if(primary){
				throw new IAMException(IAMException.IAMErrorCode.U118);
			}
		}else if(Util.isValidPhone(emailOrMobile) && !primary && CSPersistenceAPIImpl.getUserPhone(user.getZUID(), emailOrMobile) != null) {
			UserPhone up =CSPersistenceAPIImpl.getUserPhone(user.getZUID(), emailOrMobile);

			if (up.getMode() == AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()) {
				if (up.isPrimary()) {
					throw new IAMException(IAMException.IAMErrorCode.TFA106);
				}
			} else {
				throw new IAMException(IAMException.IAMErrorCode.U118);
			}
		}else if(GeoDCHandler.getUserLocation(emailOrMobile)!= null) {
			throw new IAMException(IAMException.IAMErrorCode.Z112);
		}
	}
	public static boolean verifyUserVerification(User user,String emailOrMobile,String verCode,HttpServletRequest request) throws JSONException, ResourceException, IAMException {
		boolean isUnauth =false; 
		String vcid = null;

		AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
		AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = null;
		if(at != null) {
			String details = at.getAuthTokenDetails().getDetails();
			JSONObject json = new JSONObject(details);
			// getString throws JSONException when the temporary details hold no "vcid".
			vcid = json.getString("vcid");
			isUnauth = true;
		}else {
			tokenPairDetails = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			if(tokenPairDetails != null && tokenPairDetails.hasDetails()) {
				String details = tokenPairDetails.getDetails();
				JSONObject json = new JSONObject(details);
				// In the ticket flow the id is keyed by the e-mail or number itself, as
				// updateUserVerification stored it.
				vcid = json.optString(emailOrMobile);
			}
		}

		if(Util.isValid(vcid)) {
			AccountsProto.Account.User.UserVerificationCode vcode = Util.getValidUserVerificationCode(user.getZaid(),user.getZUID()+"",vcid);
			if(vcode != null) {
				if(verCode.equals(vcode.getVerificationCode())) {
					// Anything that is neither a phone number nor an IAM-format mobile is treated
					// as an e-mail.
					if(!Util.isValidPhone(emailOrMobile) && !IAMUtil.isValidIAMMobileFormat(emailOrMobile)) {
						RestProtoUtil.PUT(Accounts.getUserEmailURI(user.getZaid(), user.getZUID(), emailOrMobile), AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).build());
						TicketManager.clearCurrentUserCache();
					}else {
						Accounts.UserMobileURI muri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), new UserPhone(emailOrMobile).getPhoneNumber());
						UserPhone up = ProtoToZliteUtil.toUserPhoneNumber(muri.GET());
						Accounts.MobileScreenNameURI msnCuri = Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), up.getIAMFormatMobile());
						// A mobile without a mobile screen name, and without the request attribute
						// "ms" set to "true", is marked verified with its code reset to "0";
						// otherwise the screen name is written with status 1.
						if(msnCuri.GET() == null && !"true".equals(request.getAttribute("ms"))) {
							RestProtoUtil.PUT(muri, AccountsProto.Account.User.UserMobile.newBuilder().setIsVerified(true).setVerificationCode("0").build());
						} else {
							RestProtoUtil.POSTonPUT(msnCuri, AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(up.getIAMFormatMobile()).setUserMobileStatus(1).build());
						}
						TicketManager.clearCurrentUserCache();
					}
					// The code is deleted after use, and in the ticket flow the token-pair details
					// go too, so the same code cannot verify twice.
					Accounts.getUserVerificationCodeURI(user.getZaid(), user.getZUID(), vcid).DELETE();
					if(!isUnauth && tokenPairDetails != null) {
						Accounts.getUserTokenPairDetailsURI(user.getZaid(),user.getZUID(),tokenPairDetails.getParent().getToken()).DELETE();
					}
					return true;
				}
			}
		}
		// Returns false when no id is stored, the code record is gone, or the text differs.
		return false;		
	}
	public static boolean updateUserMobile(User user, String countryCode, String mobile, int verifyType, int userMobileMode,AccountsInternalConst.MobileSMSUseCase  mobileSMSUsecase) throws IAMException {
		try {
			SMS.SMSType smsType = verifyType == 2 ? SMS.SMSType.verification_call : SMS.SMSType.verification_sms;
			// Existing numbers are found by the raw mobile string under the user.
			UserPhone userPhone = CSPersistenceAPIImpl.getUserPhone(user.getZUID(), mobile);
			AccountsProto.Account.User.UserMobile.Builder mob = AccountsProto.Account.User.UserMobile.newBuilder().setCountryCode(countryCode).setMobile(mobile).setVerifyType(smsType.getIntegerValue()).setMode(userMobileMode);
			Accounts.UserMobileURI muri = Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile);
			if(userPhone == null) {
				// New numbers are checked against the mapping limit, except for signup and
				// blocked-unconfirmed updates.
				if(mobileSMSUsecase != AccountsInternalConst.MobileSMSUseCase.signup_update && mobileSMSUsecase != AccountsInternalConst.MobileSMSUseCase.blockunconfirmed_update) {
					SystemResourceProto.MobileCount mc = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode) + "", mobile)).GET();
					if(mc != null && mc.getCount() >= IAMUtil.getInt((String) AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue())) {
						throw new IAMException(IAMException.IAMErrorCode.U129);
					}
				}
				// A new number is posted unverified and non-primary, with no code sent here.
				RestProtoUtil.POST(muri, mob.setIsPrimary(false).setIsVerified(false).build());
			} else {
				String verCode = null;
				// The stored code is reused while the record is fresh: modified time if set, else
				// created time, within TMP_TOKEN_VALIDTY minutes. With 15 minutes, a record
				// touched 10 minutes ago keeps its code and one touched 20 minutes ago gets a new
				// one.
				if(userPhone.getModifiedTime() != 0) {
					if((System.currentTimeMillis() - userPhone.getModifiedTime()) <= AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()*60*1000){
						AccountsProto.Account.User.UserMobile usermobile = muri.GET();
						verCode = usermobile != null ? usermobile.getVerificationCode(): null;
					}
				} else if(userPhone.getCreatedTime() != 0) {
					if((System.currentTimeMillis() - userPhone.getCreatedTime()) <= AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()*60*1000){
						AccountsProto.Account.User.UserMobile usermobile = muri.GET();
						verCode = usermobile != null ? usermobile.getVerificationCode(): null;
					}
				}
				// "0" is the value verifyUserMobile writes after a successful check, so it is
				// replaced by a newly generated code.
				verCode = Util.isValid(verCode) && !"0".equals(verCode) ? verCode : MailUtil.Generator.VerificationCode.generate();
				// The code is stored before it is sent, so verification can match it as soon as
				// the SMS arrives.
				RestProtoUtil.PUT(muri, mob.setVerificationCode(verCode).build());
				SMS.sendUserPhoneVerification(RestProtoUtil.getZAID(user), user.getZUID()+"", mobile, verCode, smsType.getIntegerValue(), countryCode, user.getLanguage(), null, null, mobileSMSUsecase);
			}
			return true;
		} catch(ResourceException ex) {
			com.zoho.accounts.internal.util.Util.throwIAMException(ex);
			return false;
		}
	}
	public static boolean sendVerificationCode(HttpServletRequest request, User user, AccountsProto.Account.User.UserMobile um) throws Exception{
		// A null mobile record returns false with nothing sent.
		if(um != null){
			String mobileNo = um.getMobile();
			String countryCode = um.getCountryCode();
			String oldVcid = null; 
			String vcid = null;
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetail = CSPersistenceAPIImpl.getUserTokenPairDetails(user);
			if(tokenPairDetail != null && tokenPairDetail.hasDetails()) {
				String details = tokenPairDetail.getDetails();
				JSONObject json = new JSONObject(details);
				// optString gives "" when the number has no stored id, which counts as no id.
				oldVcid = json.optString(mobileNo);
			}
			AccountsProto.Account.User.UserVerificationCode vcode = null;
			if(Util.isValid(oldVcid)) {
				vcode = Util.getValidUserVerificationCode(user.getZaid(),user.getZUID()+"",oldVcid);
			}
			String verCode;
			// A stored id whose code is still valid is reused with its same code; otherwise a new
			// code and id are created.
			if(vcode==null) {
				verCode = MailUtil.Generator.VerificationCode.generate();
				vcid = SMS.addVerificationCode(user.getZaid(), user.getZUID()+"", mobileNo, verCode);
			}else {
				verCode = vcode.getVerificationCode();
				vcid = oldVcid;
			}
			SMS.sendUserPhoneVerification(user.getZaid(), user.getZUID()+"", mobileNo, verCode, SMS.SMSType.sms.getIntegerValue(),countryCode, user.getLanguage(), null, null, AccountsInternalConst.MobileSMSUseCase.recovery);
			// The token-pair details are written only when the id changed, replacing the existing
			// details or creating them.
			if(!vcid.equals(oldVcid)) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put(mobileNo, vcid);

				if(tokenPairDetail != null) {
					updateUserTokenPairDetails(user, jsonObj.toString());
				} else {
					generateUserTokenPairDetails(user, jsonObj.toString());
				}
			}
			return true;
		}
		return false;
	}

    public static boolean verifyUserMobileForTFA(User user, String code, String mobile) throws IAMException
    {

        // The code is checked with makeVerified false, so the number's verified flag is not set by
        // this path.
        if (verifyUserMobile(user, code, mobile, false)) {
            try {
                // On success the user's TFA_RECOVERY_LAST_UPDATED_TIME property is stamped with
                // the current time; a failed stamp is logged only.
                Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), Util.appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).POSTONPUT(
                        AccountsProto.Account.User.Properties.newBuilder()
                                .setPropValue(System.currentTimeMillis() + "")
                                .build()
                );
            } catch (ResourceException e) {
                LOGGER.log(Level.SEVERE, "Error while updating TFA Recovery last modified property for ZUID ::" + user.getZUID(), e);
            }
            return true;
        }
        return false;

    }

    public static boolean setAsTFANumber(User user, String mobileNo) throws IAMException, ResourceException
    {

        AccountsProto.Account.User.UserMobile um = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobileNo));

        // Only a verified number is promoted. It becomes the primary TFA number, and the TFA
        // preference is set to status 1 with SMS as the option.
        if (um != null && um.getIsVerified()) {
            changePrimaryUserMobile(user, mobileNo);
            changeTFAPreference(user.getZUID(), 1, AccountsConstants.MFAPreference.SMS.dbValue());
            return true;
        }
        return false;

    }

    public static boolean verifyUserMobile(User user, String code, String mobile) throws IAMException
    {
        // Overload that marks the number verified on success.
        return verifyUserMobile(user, code, mobile, true);
    }

    public static boolean verifyUserMobile(User user, String code, String mobile, boolean makeVerified) throws IAMException
    {
        AccountsProto.Account.User.UserMobile um = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
        // "0" means no pending code, so it can never be matched.
        if (um != null && !um.getVerificationCode().equals("0") && um.getVerificationCode().equals(code)) {
            boolean primary = um.getIsPrimary();

            // No other verified number exists, so this one becomes primary
            if (RestProtoUtil.COUNT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true).and(new Criteria(Accounts.RESOURCE.USERMOBILE.MOBILE, Criteria.Comparator.NOT_EQUALS, um.getMobile()))).build()) == 0) {
                primary = true;
            }

            // The code is reset to "0" in the same PUT, so it cannot be used again.
            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile),
                    AccountsProto.Account.User.UserMobile.newBuilder()
                            .setIsPrimary(primary)
                            .setIsVerified(makeVerified)
                            .setVerificationCode("0")
                            .build()
            );
            return true;

        }
        return false;

    }

    public static void changeTFAPrimaryMobile(User user, String mobile, String countryCode) throws IAMException, ResourceException
    {

        // A blank number or country code does nothing.
        if (Util.isValid(mobile) && Util.isValid(countryCode)) {
            AccountsProto.Account.User.UserMobile tfaNumber = PhoneUtil.getUserTFANumber(user);
            // Nothing changes when the number is already the TFA number.
            if (Util.isValid(tfaNumber) && mobile.equals(tfaNumber.getMobile())) {
                return;
            }


            AccountsProto.Account.User.UserMobile.Builder mob = AccountsProto.Account.User.UserMobile.newBuilder()
                    .setCountryCode(countryCode)
                    .setMobile(mobile)
                    .setVerifyType(SMS.SMSType.verification_sms.getIntegerValue())
                    .setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue())
                    .setIsPrimary(true)
                    .setIsVerified(true)
                    .setVerificationCode("0");

            // The new number is posted already verified and primary in TFA mode, with code "0", so
            // it needs no verification round.
            Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), mobile).POST(
                    mob.build()
            );


            // The previous TFA number is then demoted to non-primary.
            if (Util.isValid(tfaNumber)) {
                RestProtoUtil.PUT(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), tfaNumber.getMobile()),
                        AccountsProto.Account.User.UserMobile.newBuilder()
                                .setIsPrimary(false)
                                .build()
                );
            }
        }

    }

    public static boolean deleteUserMobile(User user, String mobile) throws IAMException {
        // Deletes the user's record for the given number and reports the DELETE result.
        return RestProtoUtil.DELETE(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
    }

    public static boolean resendUserMobileVerification(User user, String phoneNo, AccountsInternalConst.MobileSMSUseCase usecase) throws IAMException
    {
        try {
            AccountsProto.Account.User.UserMobile um = (AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), phoneNo));
            // An unknown number returns false.
            if (um == null) {
                return false;
            }
            // A new code is generated only when none is pending ("0"); otherwise the pending code
            // is sent again, so earlier messages stay valid.
            String verifyCode = um.getVerificationCode().equals("0") ? MailUtil.Generator.VerificationCode.generate() : um.getVerificationCode();
            AccountsProto.Account.User.UserMobile newUm = AccountsProto.Account.User.UserMobile.newBuilder().setVerificationCode(verifyCode).build();
            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), phoneNo), newUm);

            // A number set up for voice calls switches the use case to tfa_setup_resend_call.
            if (um.getVerifyType() == SMS.SMSType.verification_call.getIntegerValue()) {
                usecase = AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend_call;
            }

            SMS.sendUserPhoneVerification(RestProtoUtil.getZAID(user), um.getParent().getZuid(), phoneNo, verifyCode, um.getVerifyType(), um.getCountryCode(), user.getLanguage(), null, null, usecase);
            return true;
        } catch (ResourceException ex) {
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return false;
    }

    public static boolean changePrimaryUserMobile(User user, String mobile) throws IAMException, ResourceException
    {

        // The current TFA number is compared with the requested one.
        AccountsProto.Account.User.UserMobile primary = PhoneUtil.getUserTFANumber(user);

        // Returns true with nothing written when that number is already primary and equal to the
        // requested one.
        if (primary != null && primary.getIsPrimary() && primary.getMobile().equals(mobile)) {
            return true;
        }

        if (primary != null) {
            AccountsProto.Account.User.UserMobile.Builder usermobileBuilder = AccountsProto.Account.User.UserMobile.newBuilder()
                    .setIsPrimary(false);

            // The old number keeps TFA mode when TFA is enabled for the user; otherwise it moves
            // to recovery mode. Either way it stops being primary.
            if (Util.isTFAEnabled(user)) {
                usermobileBuilder.setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).setIsPrimary(false);
            } else {
                usermobileBuilder.setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue());
            }
            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), primary.getMobile()),
                    usermobileBuilder.build()
            );
        }

        // The requested number is made primary in TFA mode. Its verified flag is not checked here;
        // setAsTFANumber checks it before calling.
        RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile),
                AccountsProto.Account.User.UserMobile.newBuilder()
                        .setIsPrimary(true)
                        .setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue())
                        .build()
        );

        return true;
    }

    public static boolean validateVerificationCode(long zuid, String code, String vcid) throws IAMException {
        try {
            String zuidStr = String.valueOf(zuid);
            // Validation is delegated to SMS.validateCode; resource errors are rethrown as
            // IAMException.
            return SMS.validateCode(zuidStr, code, vcid);
        } catch (ResourceException ex) {
            com.zoho.accounts.internal.util.Util.throwIAMException(ex);
        }
        return false;
    }

    public static boolean validateTFATicket(User user, String ticket) throws IAMException
    {

        if (Util.isValid(ticket)) {
            // Only reusable (not one-time) tfatickets of this user match.
            AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken) RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(), user.getZuid(), ticket).getQueryString().setCriteria(
                    new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket).and(
                            new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)
                    )
            ).build());
            if (at != null) {
                // The age in ms must be within validity × 1000, using SigninUtil's default when no
                // validity is set. A ticket created 3,700 s ago with validity 3,600 s is refused.
                boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : SigninUtil.getTFATicketValidity()) * 1000L);
                if (isValid) {
                    return true;
                } else {
                    LOGGER.log(Level.FINE, "@@@@@TFA ticket gets invalidated. tokenid :: {0}, isValidTicket :: {1}", new Object[]{at.getTokenId(), isValid}); //No I18N
                    // An expired ticket is deleted on the spot, so later checks fail without the
                    // age test.
                    RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
                }
            }
        }
        return false;
    }

    public static AccountsProto.Account.User.UserDevice[] getUserDevices(long zuid) throws IAMException
    {
        AccountsProto.Account.User.UserDevice[] uds = null;
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        // Returns null when the account is unknown or the user has no devices.
        if (zaid != null) {
            uds = (AccountsProto.Account.User.UserDevice[]) RestProtoUtil.GETS(Accounts.getUserDeviceURI(zaid, zuid));
            if (uds != null && uds.length > 0) {
                return uds;
            }
        }
        return null;
    }

    public static UserPhone getUserPhone(long zuid, String phoneNo) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        // Returns null when the account cannot be resolved; otherwise the converted mobile record,
        // or whatever the converter returns for a missing one.
        if (zaid != null) {
            return ProtoToZliteUtil.toUserPhoneNumber((AccountsProto.Account.User.UserMobile) RestProtoUtil.GET(Accounts.getUserMobileURI(zaid, zuid, phoneNo)));

        } else {
            return null;
        }

    }

    public static List<UserSession> getUserTFASession(long zuid) throws IAMException
    {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if (zaid != null) {
            // Lists the reusable tfatickets, the kind generateTFATicket creates, as user sessions.
            return ProtoToZliteUtil.toUserSessions((AccountsProto.Account.User.AuthToken[]) RestProtoUtil.GETS(Accounts.getAuthTokenURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket.name()).and(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)).build()));
        } else {
            return null;
        }
    }

    public static boolean closeAllTFASessions(long zuid) throws IAMException {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if (zaid != null) {
            // Deletes every reusable tfaticket of the user. It returns false when the account
            // cannot be resolved.
            return RestProtoUtil.DELETE(Accounts.getAuthTokenURI(zaid, zuidStr).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket.name()).and(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)).build());
        } else {
            return false;
        }

    }

    public static boolean isRecoveryCodeExist(User user) throws ResourceException
    {

        if (user != null) {
            // Org users whose MFA policy restricts backup codes report false, whatever is stored.
            AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
            if ((mfaPolicy != null) && mfaPolicy.getRestrictBackup()) {
                return false;
            }
            return ((Accounts.getRecoveryCodeURI(user.getZaid(), user.getZuid()).GET() != null) ? true : false);
        }
        return false;
    }

    public static boolean generateRecoveryCodes(User user) throws IAMException
    {

        if (user != null) {
            String zuid = user.getZuid();
            String zaid = user.getZaid();
            // The org policy is checked before the stored codes are deleted, so a restricted user
            // keeps any existing codes.
            AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
            if ((mfaPolicy != null) && mfaPolicy.getRestrictBackup()) {
                LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
                return false;
            }
            int limit = Util.getRecoveryCodeLimit();

            RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid));

            // Util.getRecoveryCodeLimit empty messages are posted; no code value is set here.
            AccountsProto.Account.User.RecoveryCode recoveryCodes[] = new AccountsProto.Account.User.RecoveryCode[limit];
            for (int i = 0; i < limit; i++) {
                recoveryCodes[i] = AccountsProto.Account.User.RecoveryCode.newBuilder().build();
            }

            RestProtoUtil.POST(Accounts.getRecoveryCodeURI(zaid, zuid), (Message[]) recoveryCodes);
            try {
                // Stamps the last-updated time and removes the stored recovery preference and
                // backup-code info. Errors here are logged and the method still returns true.
                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).POSTONPUT(
                        AccountsProto.Account.User.Properties.newBuilder()
                                .setPropValue(System.currentTimeMillis() + "")
                                .build()
                );

                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_RECOVERY_PREFERENCE")).DELETE();

                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_BKPCODES_INFO")).DELETE();

            } catch (ResourceException e) {
                LOGGER.log(Level.SEVERE, "Error while updating TFA Recovery last modified property for ZUID ::" + zuid, e);
            }
            return true;
        }
        return false;
    }

    public static void deleteTFARecoveryCodes(long zuid) throws IAMException
    {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if (zaid != null) {
            RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid));
        }
    }

    public static Map getRecoveryCodes(User user) throws IAMException
    {
        String zuid = user.getZuid();
        String zaid = user.getZaid();
        // Org users under a backup-restricting MFA policy get null.
        AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
        if ((mfaPolicy != null) && mfaPolicy.getRestrictBackup()) {
            LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
            return null;
        }
        if (zaid != null) {
            int limit = Util.getRecoveryCodeLimit();

            // At most the configured limit of codes is read.
            AccountsProto.Account.User.RecoveryCode recoveryCodes[] = (AccountsProto.Account.User.RecoveryCode[]) RestProtoUtil.GETS(Accounts.getRecoveryCodeURI(zaid, zuid).getQueryString().setLimit(0, limit).build());

            if (recoveryCodes != null) {
                Map codes = new HashMap(2);
                StringBuilder sb = new StringBuilder();

                long createdTime = -1L;
                // Codes that fail to decrypt are skipped. CREATED_TIME is that of the last code
                // decrypted.
                for (AccountsProto.Account.User.RecoveryCode recoveryCode : recoveryCodes) {
                    if (recoveryCode.getRecoveryCode() != null) {
                        try {
                            String code = CryptoUtil.decrypt("recovery_secret", recoveryCode.getRecoveryCode()); //No I18N
                            sb.append(code).append(":");
                            createdTime = recoveryCode.getCreatedTime();
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Exception while decrypting recovery code ::{0}", ex); //No I18N
                        }
                    }
                }
                String codesList = sb.toString();
                if (Util.isValid(codesList)) {
                    // Removes the trailing separator, so three codes give "a:b:c".
                    if (codesList.endsWith(":")) {
                        codesList = codesList.substring(0, codesList.length() - 1);
                    }
                    codes.put("RECOVERY_CODES", codesList);
                    codes.put("CREATED_TIME", createdTime);
                    return codes;
                }
            }
        }
        return null;
    }

    public static boolean verifyRecoveryCode(String verCode, User user) throws IAMException
    {
        if (user != null) {
            String zuid = user.getZuid();
            String zaid = user.getZaid();
            // Org users under a backup-restricting policy always fail.
            AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy = user.isOrgUser() ? Util.getUserAuthDomainMFAPolicy(user) : null;
            if ((mfaPolicy != null) && mfaPolicy.getRestrictBackup()) {
                LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
                return false;
            }
            try {
                AccountsProto.Account.User.RecoveryCode recCodes[] = (AccountsProto.Account.User.RecoveryCode[]) RestProtoUtil.GETS(Accounts.getRecoveryCodeURI(zaid, zuid));
                if (recCodes != null) {
                    for (AccountsProto.Account.User.RecoveryCode recCode : recCodes) {
                        if (recCode.getRecoveryCode() != null) {
                            try {
                                String code = CryptoUtil.decrypt("recovery_secret", recCode.getRecoveryCode()); //No I18N
                                // The first exact match is deleted before returning, so each
                                // recovery code works once.
                                if (code.equals(verCode)) {
                                    RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid, recCode.getRecoveryCode()));
                                    return true;
                                }
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "Exception while decrypting recovery code ::", ex); //No I18N
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure outside decryption is logged and ends in false.
                LOGGER.log(Level.WARNING, "Exception while verifying recovery mode", e);
            }
            LOGGER.log(Level.WARNING, "Recovery code Invalid/Not Found");
        }

        return false;
    }

    public static boolean verifyAppPassword(User user, String password) throws IAMException
    {
        // Verification is delegated to the auth API's internal check.
        return Util.AUTHAPI.verifyAppPasswordInternal(user.getZaid(), user.getZUID(), password);
    }

    public static String generateAppPassword(User user, String keyLabel, String ipaddress) throws IAMException
    {
        if (user != null) {
            // A null user gives null.
            return generateAppPassword(user.getZaid(), user.getZuid(), keyLabel, ipaddress, user.isGroup());
        }
        return null;
    }

    public static String generateAppPassword(String zaid, String zuid, String keyLabel, String ipaddress, boolean isGroup) throws IAMException
    {
        try {
            // A blank account, user or label returns null.
            if (!Util.isValid(zaid) || !Util.isValid(zuid) || !Util.isValid(keyLabel)) {
                return null;
            }
            int count = Util.getAppPasswordsLimit();

            // Group users use APP_PASSWORD_LIMIT_GROUP instead of the per-user limit.
            if (isGroup) {
                count = (Integer) AccountsConfiguration.APP_PASSWORD_LIMIT_GROUP.getValue();
            }

            // With a limit of 10 and 10 stored passwords, TFA103 is thrown before anything is
            // generated.
            if (RestProtoUtil.COUNT(Accounts.getAppPasswordURI(zaid, zuid)) >= count) {
                throw new IAMException(IAMException.IAMErrorCode.TFA103);
            }
            AccountsProto.Account.User.AppPassword p = (AccountsProto.Account.User.AppPassword) RestProtoUtil.GET(Accounts.getAppPasswordURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPPASSWORD.KEY_LABEL, keyLabel)).build());

            // A label already in use throws TFA101.
            if (p != null) {
                throw new IAMException(IAMException.IAMErrorCode.TFA101);
            }

            String password = MailUtil.Generator.AppPassword.generate();

            p = AccountsProto.Account.User.AppPassword.newBuilder()
                    .setPassword(password)
                    .setKeyLabel(keyLabel)
                    .setIpAddress(ipaddress)
                    .build();

            RestProtoUtil.POST(Accounts.getAppPasswordURI(zaid, zuid), p);

            // The generated password is returned in plain form to the caller.
            return password;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception in generateAppPassword:: ", e); //No I18N
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        }
        return null;
    }

    public static List<Map> getAppPasswords(long zuid) throws IAMException
    {
        String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        AccountsProto.Account.User.AppPassword[] passwords = (AccountsProto.Account.User.AppPassword[]) RestProtoUtil.GETS(Accounts.getAppPasswordURI(zaid, zuid));
        // Returns null when the user has no app passwords; otherwise one map per password with a
        // non-blank label.
        if (passwords != null) {
            List<Map> labels = new ArrayList<>();
            for (AccountsProto.Account.User.AppPassword val : passwords) {
                Map map = new HashMap(4);
                if (Util.isValid(val.getKeyLabel())) {
                    map.put("label", val.getKeyLabel()); //No I18N
                    map.put("passwordid", val.getPasswordId()); //No I18N
                    // Private generator IPs are shown as "******".
                    if (IAMUtil.isPrivateIP(val.getIpAddress())) {
                        map.put("generated_ip", "******"); //No I18N
                    } else {
                        map.put("generated_ip", val.getIpAddress()); //No I18N
                    }
                    map.put("generated_time", val.getCreatedTime()); //No I18N
                    labels.add(map);
                }
            }
            return labels;
        }
        return null;
    }

    public static boolean deleteAppPassword(User user, String pwdId) throws IAMException{
        if(user != null && Util.isValid(pwdId)){
            // A null user or blank id returns false without a request.
            return RestProtoUtil.DELETE(Accounts.getAppPasswordURI(user.getZaid(), user.getZUID(), pwdId));
        }
        return false;
    }

    public static String generateSecretKey(HttpServletRequest request, User user, AccountsInternalConst.TotpType keyType) throws Exception {
        // The new secret is encrypted with the recovery key before it is stored, and saved
        // unverified and non-primary.
        String secretKey = MailUtil.Generator.SecretKey.generate();
        String encryptedSecretKey = CryptoUtil.encrypt("recovery_secret", secretKey);
        return generateSecretKey(request, user, encryptedSecretKey, false, false, keyType);
    }

    public static String generateSecretKey(HttpServletRequest request, User user, String encryptedSecretKey, boolean isVerified, boolean isPrimary, AccountsInternalConst.TotpType keyType) throws Exception {
        if (user != null) {
            // Time period, HMAC algorithm and code size come from configuration, and the label is
            // "<configured label>:<primary e-mail>".
            String hMacAlgo = (String) AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
            int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
            int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
            String keyLabel = AccountsConfiguration.TFA_GAUTH_SECRETKEY_LABEL.getValue() + ":" + user.getPrimaryEmail();
            String smartPhone = Util.getI18NMsg(request, "IAM.TFA.SMART_PHONE");
            
            AccountsProto.Account.User.UserSecretKey usk = AccountsProto.Account.User.UserSecretKey.newBuilder()
                    .setKeyLabel(keyLabel).setSecretKey(encryptedSecretKey).setType(smartPhone)
                    .setTimePeriod(timePeriod).setHmacAlgorithm(hMacAlgo).setCodeSize(codeSize).setIsVerified(isVerified)
                    .setIsPrimary(isPrimary).setKeyType(keyType.getIntValue()).build();
            // The stored key's token id is read from the POST URI.
            String token = RestProtoUtil.POST(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()), usk).getResourceInstance();
            JSONObject result = new JSONObject();
            // The plain secret and the token are returned as JSON for the caller to show or
            // encode.
            String secretKey = CryptoUtil.decrypt("recovery_secret", encryptedSecretKey);
            result.put("secretkey", secretKey);
            result.put("token", token);
            return result.toString();
        } else {
            return null;
        }
    }

    public static boolean hasVerifiedSecretKey(User user, AccountsInternalConst.TotpType keyType) {
        try {
            if (user != null) {
                // A key counts only when it is primary, verified and of the requested type.
                // Resource errors give false.
                AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(user.getZaid(), user.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true)).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, keyType.getIntValue()))).build());

                return usk != null;
            }
            return false;
        } catch (ResourceException ex) {
            LOGGER.log(Level.WARNING, "Exception in hasValidSecretKey:: ", ex);
            return false;
        }
    }

    public static boolean deleteUserSecretKey(User user) throws IAMException {
        return RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()));
    }

    public static boolean changeTFAPreference(long ZUID, int user_tfa_status, int tfa_pref_option) throws IAMException {

        // Without an account the preference is left alone and false is returned.
        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
        if (zaid == null) {
            return false; //in this case no need to change status.
        }

        AccountsProto.Account.User.Preference.Builder userpref = AccountsProto.Account.User.Preference.newBuilder().setUserTfaStatus(user_tfa_status);
        userpref.setTfaPrefOption(tfa_pref_option);

        // Status and preferred option are written together through POSTonPUT, so a user without
        // preferences gets them created.
        RestProtoUtil.POSTonPUT(Accounts.getPreferenceURI(zaid, ZUID), userpref.build());
        return true;
    }

    public static String generateTOTPQR(User user, String secretKey) throws Exception {

        String str = "otpauth://totp/%s?secret=%s&period=%s&digits=%s&algorithm=%s&issuer=%s";//No I18N
        String hMacAlgo = (String) AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
        int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
        int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
        String keyLabel = AccountsConfiguration.TFA_GAUTH_SECRETKEY_LABEL.getValue() + ":" + user.getPrimaryEmail();
        String code = String.format(str, keyLabel, secretKey, timePeriod, codeSize, hMacAlgo, keyLabel.split(":")[0]);
        int h = 100;
        int w = 100;

        Writer writer = new QRCodeWriter();
        // Rendered as a 100 × 100 QR code, written as PNG and returned Base64-encoded.
        BitMatrix matrix = writer.encode(code, BarcodeFormat.QR_CODE, w, h);
        BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", baos);
        baos.flush();
        byte[] imageInByteArray = baos.toByteArray();
        baos.close();

        return DatatypeConverter.printBase64Binary(imageInByteArray);
    }

    public static void generateQrForCode(HttpServletResponse response, String code) throws IAMException {

        try {
            // The 200 × 200 QR PNG is written straight to the response stream. IAMExceptions pass
            // through; other errors become Z101.
            int h = 200;
            int w = 200;

            Writer writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(code, BarcodeFormat.QR_CODE, w, h);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
            ImageIO.write(bufferedImage, "PNG", response.getOutputStream());

        } catch (Exception ex) {
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    public static BufferedImage getQrForCode(String code) throws IAMException{

        try {
            // Same 200 × 200 QR, returned as an image instead of being written.
            int h = 200;
            int w = 200;
            Writer writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(code, BarcodeFormat.QR_CODE, w, h);
            return MatrixToImageWriter.toBufferedImage(matrix);
        } catch (Exception ex) {
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    public static boolean verifyTOTPCode(HttpServletRequest request, User user, String code, String ticket) throws IAMException {
        try {
            AccountsProto.Account.User.UserSecretKey usk = null;
            // The ticket arrives encrypted with the iamsecret key and decrypts to the token id of
            // a oneauth secret key.
            ticket = ticket != null ? CryptoUtil.decrypt("iamsecret", ticket) : null; // No I18N
            if (ticket != null && user != null) {
                usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), ticket).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, Criteria.Comparator.EQUALS, AccountsInternalConst.TotpType.oneauth.getIntValue())).build());
            }
            // A missing key or a wrong code returns false with nothing changed.
            if (usk == null || !ProtoUtil.validateTOTPCode(usk, code)) {
                return false;
            }

            //mark the key as verified
            RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsVerified(true).build());

            //delete the user's other oneauth secret keys
            RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.TOKEN_ID, Criteria.Comparator.NOT_EQUALS, ticket).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, Criteria.Comparator.EQUALS, AccountsInternalConst.TotpType.oneauth.getIntValue()))).build());

            // Made primary last, after the other oneauth keys are deleted and this one is marked
            // verified, so one primary oneauth key remains.
            RestProtoUtil.PUT(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), usk.getTokenId()), AccountsProto.Account.User.UserSecretKey.newBuilder().setIsPrimary(true).build());

            return true;

        } catch (Exception ex) {
            // IAMExceptions pass through; other errors become Z101.
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in totp code validating Setup:: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    
    public static boolean verifyTOTP(User user, String code, AccountsInternalConst.TotpType keyType) throws IAMException {
        try {
            // Uses the user's primary key of that type, whatever its verified flag.
            AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true).and(new Criteria(Accounts.RESOURCE.USERSECRETKEY.KEY_TYPE, keyType.getIntValue()))).build());
            return verifyTOTP(usk, code);
        } catch (Exception ex) {
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in totp code validating :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    public static boolean verifyTOTP(AccountsProto.Account.User.UserSecretKey usk, String code) throws IAMException {
        try {

            // A null key returns false instead of throwing.
            if (usk == null || !ProtoUtil.validateTOTPCode(usk, code)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            if(ex instanceof IAMException)
                throw (IAMException)ex;
            LOGGER.log(Level.WARNING, "Exception in totp code validating :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }

    public static Long getZIDForUniqueToken(String uniqueToken) {
        try {
            // The token is looked up by value alone.
            AgentResourceProto.ZAID.ZUID.OrgUPAuthToken at = (AgentResourceProto.ZAID.ZUID.OrgUPAuthToken) RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", uniqueToken));
            if (at == null) {
                return null;
            }
            // The token is deleted before the ZUID is returned, so a second call with the same
            // token returns null.
            RestProtoUtil.DELETE(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", uniqueToken));
            return Long.parseLong(at.getZuid());
        } catch (IAMException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    public static Map<Integer,ISCScope> getIDToISCScopeCache()  throws IAMException {
        // Loads lazily, but can still return null when no scopes exist.
        if (iscScopeIDToScopeCache == null) {
            initISCScopeCache();
        }
        return iscScopeIDToScopeCache;
    }
    
    public static ISCScope getISCScope(int serviceID, String iscScopeName, boolean internal) throws IAMException {
        // Maps the boolean to 0 or 1 and uses the int overload.
        return getISCScope(serviceID, iscScopeName, ProtoConverterUtil.booleanToInt(internal));
    }
            
    public static ISCScope getISCScope(int serviceID, String iscScopeName, int internal) throws IAMException {
        if (iscServiceScopeToScopeCache == null) {
            initISCScopeCache();
        }
        // Key example: service 12 with internal 1 reads map "12_1". Common-service scopes live
        // under "-1_<internal>".
        Map<String, ISCScope> serviceScopeCache = iscServiceScopeToScopeCache.get(serviceID+"_"+internal);
        if (serviceScopeCache != null) {
            return serviceScopeCache.get(iscScopeName);
        }
        return null;
    }
    
    public static void sendSuccessResponse(HttpServletResponse response) {
        // Writes {"result":"success"} as the response.
        Map<String, String> m = new HashMap<>();
        m.put("result", "success");
        sendResult(m, response);
    }
    
    public static void sendError(Throwable t, HttpServletResponse response) {
        LOGGER.log(Level.WARNING, null, t);
        // A null throwable is reported with cause "unknown".
        String cause = t == null ? "unknown" : t.getMessage();
        sendError(cause, response);
    }
    public static void sendError(String cause, HttpServletResponse response) {
        // Failure JSON of the form {"result":"failure","cause":...}.
        Map<String, String> m = new HashMap<>();
        m.put("result", "failure");
        m.put("cause", cause);
        sendResult(m, response);
    }

    public static void sendResult(Map m, HttpServletResponse response) {
        try {
            // The JSON is written on one line and the content type is set afterwards. Write errors
            // are logged and not thrown.
            response.getWriter().println(new JSONObject(m).toString());
            response.setContentType("application/json");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }
    
    public static void updateInvokerCredential(Ticket ticket, IAMUtil.TokenType tokenType) {
        // The thread's token type, user and ticket are set from the Ticket first, so the org
        // lookup can read the current user.
        IAMUtil.setCurrentTokenType(tokenType);
        IAMUtil.setCurrentUser(ticket);
        IAMUtil.setCurrentTicket(ticket.getTicket());
        try {
            // An org lookup failure is logged, and the other values stay set.
            IAMUtil.setCurrentOrg(Util.ORGAPI.getOrg(IAMUtil.getCurrentUser().getZOID()));
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "Exception while setting current org", e);
        }
    }
    public static ISCScope getISCScope(int scopeId) throws IAMException {
        
        if(iscScopeIDToScopeCache==null)
        {
            initISCScopeCache();
        }
        // -1, or a cache still null after loading, returns null.
        if (scopeId == -1 || iscScopeIDToScopeCache == null) {
            return null;
        }
        return getIDToISCScopeCache().get(scopeId);
    }
    
    public static boolean deleteOpenIDMapping(String emailID,int idp,User user )
    {
        try {
                // Deletes rows matching both the IDP code and the e-mail. Errors give false.
                return Accounts.getOpenIdURI(user.getZaid(),user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.OPENID.IDP,idp).and(Accounts.RESOURCE.OPENID.EMAIL_ID,emailID)).build().DELETE();
        }
         catch (Exception ex) {
            LOGGER.log(Level.WARNING,null, ex);
        }
        return false;
     }
    
     public static void addZohoEmailID(User user, String username) throws IAMException {
        try {
            // The user is read with screen names; a missing user throws U101.
            AccountsProto.Account.User user1 = (AccountsProto.Account.User) Accounts.getUserURI(user.getZaid(), user.getZUID()).addSubResource(Accounts.RESOURCE.SCREENNAME.table()).GET();
            if (user1 == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }
            List<AccountsProto.Account.User.ScreenName> screenNameList = user1.getScreenNameList();
            boolean hasLoginName = false;
            for (AccountsProto.Account.User.ScreenName screenName : screenNameList) {
                // A screen name already flagged as the hosted e-mail id throws U105.
                if (screenName.getIsZohoEmailId()) {
                    // zoho emailID already exist.
                    throw new IAMException(IAMException.IAMErrorCode.U105);
                }
                if (screenName.getIsLoginName()) {
                    hasLoginName = true;
                }
            }
            // The new screen name becomes the login name only when the user has none yet.
            AccountsProto.Account.User.ScreenName sn = AccountsProto.Account.User.ScreenName.newBuilder().setIsZohoEmailId(true).setIsLoginName(!hasLoginName).setScreenName(username).build();
            Accounts.ScreenNameURI uri = Accounts.getScreenNameURI(user.getZaid(), user.getZUID()).POST(sn);
            // A POST that returns no instance id is treated as a failure (Z101).
            if (uri.getResourceInstance() == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
        } catch (ResourceException re) {
            throw new IAMException(IAMException.IAMErrorCode.Z101, re);
        }
    }

    public static void updateTFAAudit(HttpServletRequest request, HttpServletResponse response, User user, String servicename, int operation, String status, String error, boolean secureOnly) {
        try {
            // The audit id is kept in the tfa_ac session cookie, so one audit entry is used per session.
            String audit_id = getTFAAuditId(request);
            if (audit_id == null) {
                audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
                IAMUtil.addCookie(response, "tfa_ac", CryptoUtil.encrypt("iamsecret", audit_id), null, -1, secureOnly, true); // No I18n
            }
            // The audit is queued, not written here. A non-null error also pushes a TFAFailure
            // event.
            TFAAuditUpdater.enqueue(request, user, audit_id, operation, servicename, status, error);
            if(error!=null)
                AuditSubscriber.pushFailureAudit(error, request, user, AuditSubscriber.AuditEvents.TFAFailure, null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding initialize in tfa audit ::", ex);
        }

    }

    public static void updateMFAAudit(HttpServletRequest request, User user, int operation, String status, String error, String deviceName, String deviceToken, String tempTicket, String location) {
        try {
            // A temporary ticket of "0" gets a new id on each call.
            String audit_id = "0".equals(tempTicket) ? String.valueOf(UniqueIDGenerator.getNextLongID()) : null;
            if(audit_id == null) {
                // Other temporary tickets share one id for 5 minutes (300,000 ms) through
                // memcache, so the steps of one MFA attempt are grouped. With the cache off, each
                // call gets a new id.
                if(BeanProxy.isCacheEnabled()) {
                    audit_id = MemCacheUtil.get(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMfaAuditId(tempTicket));
                    if (audit_id == null || MemCacheUtil.isNullValue(audit_id)) {
                        audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
                        MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getMfaAuditId(tempTicket), audit_id, 5 * 60 * 1000L);
                    }
                }
            }
            if(audit_id == null) {
                audit_id = String.valueOf(UniqueIDGenerator.getNextLongID());
            }
            
            MFAAuditUpdater.enqueueMFA(request, user, audit_id, operation, deviceName, deviceToken, location, status, error);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding initialize in MFA audit ::", ex);
        }

    }

    private static String getTFAAuditId(HttpServletRequest request) throws Exception {
        // Reads the tfa_ac cookie and decrypts it; no cookie gives null.
        String auditId = IAMUtil.getCookie(request, "tfa_ac"); // No I18N
        if (auditId != null) {
            return CryptoUtil.decrypt("iamsecret", auditId); // No I18N
        }
        return null;
    }

    //changing status of user email
    public static boolean changeUserEmailStatus(String emailId, int status) throws IAMException {

        // An unknown e-mail returns false.
        UserEmail ue = Util.USERAPI.getEmail(emailId);

        if (ue == null) {
            return false;
        }

        boolean notify = false;
        // Status 1 and 3 notify listeners when the e-mail was not primary before.
        if (status == 1 || status == 3) {
            notify = !ue.isPrimary();
        }

        Boolean isLoginName = null,isPrimary=null,isVerified=null;

        // Status codes: 0 sets login name on, 5 and 99 set it off; 1 to 4 set (primary, verified)
        // as (true,true), (false,true), (true,false), (false,false). Other values write nothing
        // but still run the hooks below and return true.
        switch (status) {
            case 0:
                isLoginName = true;
                break;
            case 1:
                isPrimary = true;
                isVerified = true;
                break;
            case 2:
                isPrimary = false;
                isVerified = true;
                break;
            case 3:
                isPrimary = true;
                isVerified = false;
                break;
            case 4:
                isPrimary = false;
                isVerified = false;
                break;
            case 5:
            case 99:
                isLoginName = false;
                break;
            default:
                break;
        }
        
        // The account is resolved again from the e-mail's ZUID for the URIs.
        String zaid=RestProtoUtil.getZAIDFromZUID(String.valueOf(ue.getZUID()));
        
        if (isPrimary!=null && isVerified!=null) {
            RestProtoUtil.PUT(Accounts.getUserEmailURI(zaid, ue.getZUID(), emailId), AccountsProto.Account.User.UserEmail.newBuilder().setIsPrimary(isPrimary).setIsVerified(isVerified).build());
        }
        
        if(isLoginName!=null){
            RestProtoUtil.PUT(Accounts.getScreenNameURI(zaid, ue.getZUID(), emailId), AccountsProto.Account.User.ScreenName.newBuilder().setIsLoginName(isLoginName).build());
        }
        
        if (notify) {
            notifyEmailChange(emailId);
        }
        
        try {
            // Refresh hooks run after the writes: a language-change notification with an empty
            // value and a ticket clear for the user. Failures are logged at FINE.
            AccountsSetup.getInstance().notifyLanguageChange(ue.getZUID()+"", "");
            RedisMessageInterface.notifyUserTicketClear(String.valueOf(ue.getZUID()));
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
        }

        return true;
    }

    public static boolean deleteUserEmail(long ZUID, String emailId) throws IAMException {

        User u = Util.USERAPI.getUser(ZUID);
        // Returns false when the user does not exist or the e-mail does not belong to that user.
        if (u == null || u.getEmail(emailId) == null) {
            return false;
        }

        //delete it from openID    
        deleteOpenIdEmail(ZUID, emailId);

        Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(u.getZaid(),ZUID,emailId);
        
        return RestProtoUtil.DELETE(emailuri);

    }

    public static void notifyEmailChange(String emailId) throws IAMException{

        // Queues an UPDATE control call carrying the user's unchanged login name twice and the
        // e-mail, all URL-encoded. Unknown e-mails do nothing.
        User user = Util.USERAPI.getUser(emailId);
        if (user != null) {
            String loginName = user.getLoginName();
            StringBuilder invokeURL = new StringBuilder("&userdb=UPDATE").append("&LOGIN_NAME=").append(Util.encode(loginName)).
                    append("&NEW_LOGIN_NAME=").append(Util.encode(loginName)).append("&EMAIL_ID=").append(Util.encode(emailId));
            UserUpdateDispatcher.enQ(user.getZUID(), invokeURL.toString(), null, null);
        }

    }

    public static boolean isAPIAllowedForCurrentUserRole(User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed) throws IAMException {
        // The current user of the thread is checked against the target user.
        User currentUser = IAMUtil.getCurrentUser();
        return isAPIAllowedForCurrentUserRole(currentUser, apiUser, checkSelfRole, isParentAdminAllowed);
    }

    public static boolean isAPIAllowedForCurrentUserRole(User currentUser, User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed) throws IAMException {
        // Overload using the default IAM roles.
        return isAPIAllowedForCurrentUserRole(currentUser, apiUser, checkSelfRole, isParentAdminAllowed, null);
    }

    public static boolean isAPIAllowedForCurrentUserRole(User currentUser, User apiUser, boolean checkSelfRole, boolean isParentAdminAllowed, String[] roles) throws IAMException {

        // On client-portal servers, targets that are client-portal users are allowed at once.
        if (ClientPortalUtil.isClientServer() || ClientPortalUtil.isSharedClientServer()) {
            if (apiUser.isClientPortalUser()) {
                return true;
            }
        }

        // The thread-local ignore_api_acl flag set to "true" allows the call.
        if (Boolean.TRUE.toString().equals(ThreadLocalObjects.getThreadLocal("ignore_api_acl"))) {
            return true;
        }

        if (apiUser == null) {
            throw new IAMException(IAMException.IAMErrorCode.U101);
        }

        boolean isCurrentUserAllowed = false;
        
        if (currentUser != null) {
            
            if (apiUser.isOrgUser()) {
                
                // Same-org super admins are allowed; same-org admins are allowed unless the target
                // is the org contact.
                if (currentUser.getZOID() == apiUser.getZOID()) {

                    if (currentUser.isOrgSuperAdmin()) {
                        isCurrentUserAllowed = true;
                    } else if (currentUser.isOrgAdmin()) {
                        Org apiUserOrg = Util.ORGAPI.getOrg(apiUser.getZOID());
                        if (apiUser.getZUID() != apiUserOrg.getOrgContact()) {
                            isCurrentUserAllowed = true;
                        }
                    }
                }

                // With isParentAdminAllowed, partner super admins of the parent org are allowed,
                // and partner admins too unless the target is the parent org's contact.
                if (!isCurrentUserAllowed && isParentAdminAllowed) {

                    Org apiUserOrg = Util.ORGAPI.getOrg(apiUser.getZOID());
                    if (apiUserOrg.getParentZAID() == currentUser.getZOID()) {

                        if (currentUser.isPartnerSuperAdmin()) {
                            isCurrentUserAllowed = true;
                        } else if (currentUser.isPartnerAdmin()) {

                            Org apiUserParentOrg = Util.ORGAPI.getOrg(apiUserOrg.getParentZAID());
                            //partner in partner case can't manage partner user
                            if (apiUser.getZUID() != apiUserParentOrg.getOrgContact()) {
                                isCurrentUserAllowed = true;
                            }

                        }
                    }

                }
            }

            // For a group target, members of its service org are allowed.
            if (!isCurrentUserAllowed && apiUser.isGroup()) {
                AccountsConstants.OrgType sot = AccountsInternalConst.OrgTypeDetail.getServiceOrgTypeByZAID(apiUser.getZaid());
                isCurrentUserAllowed = sot != null && Util.serviceOrgAPI.isMember(sot.getType(), apiUser.getZUID(), currentUser.getZUID());
            }

            // With checkSelfRole, users may act on themselves.
            if (!isCurrentUserAllowed && checkSelfRole) {
                isCurrentUserAllowed = currentUser.getZUID() == apiUser.getZUID();
            }

            //Check against IAM Admin role
            if (!isCurrentUserAllowed) {
                // Last, the IAM admin roles decide; the default is the two administrator and
                // support roles. A null current user is denied.
                if (roles == null) {
                    roles = new String[]{"IAMAdmininistrator", "IAMSupportAdmin"};
                }
                isCurrentUserAllowed = Util.isUserinIAMRole(currentUser, roles);
            }

        }

        return isCurrentUserAllowed;
    }

    public static boolean isAPIAllowedForCurrentUserRole(User currentUser, long zoid, boolean isParentAdminAllowed, String[] roles) throws IAMException {

        // The thread-local ignore_api_acl flag set to "true" allows the call.
        if (Boolean.TRUE.toString().equals(ThreadLocalObjects.getThreadLocal("ignore_api_acl"))) {
            return true;
        }

        // Org admins of the org, or partner admins of its parent, pass first; otherwise the IAM
        // roles decide, with the administrator role alone as the default.
        boolean result = checkOrgAdminPermision(currentUser, zoid, isParentAdminAllowed);

        if (!result) {
            if (roles == null) {
                roles = new String[]{"IAMAdmininistrator"};
            }
            result = Util.isUserinIAMRole(currentUser, roles);
        }

        return result;

    }

    private static boolean checkOrgAdminPermision(User currentUser, long zoid, boolean isParentAdminAllowed) throws IAMException {
        boolean result = false;
        // zoid -1 is refused.
        if (zoid != -1) {
            result = currentUser != null && currentUser.isOrgAdmin() && currentUser.getZOID() == zoid;

            if (!result) {
                Org apiOrg = Util.ORGAPI.getOrg(zoid);
                // Partner admins are allowed when the org's parent is their own org.
                result = currentUser != null && currentUser.isPartnerAdmin() && apiOrg.getParentZAID()==currentUser.getZOID();
            }
        }

        return result;
    }

    public static boolean isNeededAPIAccessUserRoleValidation() {
        // The list of services without the check is lower-cased; "all" turns the check off
        // everywhere.
        String servicesStr = AccountsConfiguration.getConfiguration("apiaccess.userrolecheck.disabled.services", "VirtualOffice").toLowerCase();
        String currentService = Invoker.getRequestServiceName() != null ? Invoker.getRequestServiceName() : "AaaServer";
        // The request's service (the server itself when none) is matched as a substring of the
        // list, so service "mail" also matches list "mailbox".
        return !("all".equals(servicesStr) || servicesStr.contains(currentService.toLowerCase()));
    }

    public static boolean addMemberInAppAccount(String zaid, String zaaid, long zuid, int role, boolean updateUserRole, String accountMemberDefaultZarid, boolean isMigrateToOrg, int orgType) throws IAMException {

        if (zaid != null) {

            // An unknown app account returns false.
            AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid));

            if (aa == null) {
                return false;
            }

            User user = Util.USERAPI.getUser(zuid);
            if (user == null) {
                throw new IAMException(IAMException.IAMErrorCode.U101);
            }

            long zoid = Long.parseLong(zaid);
            // Non-org users are moved into the org only when isMigrateToOrg; otherwise SORG113.
            // Users of another org throw SORG114.
            if (!user.isOrgUser()) {
                if (isMigrateToOrg) {
                    // a super admin role (2) is assigned to the org as admin (1)
                    Util.USERAPI.assignUserToOrg(zuid, zoid, updateUserRole ? (role == 2 ? 1 : role) : 0, false, true);
                } else {
                    throw new IAMException(IAMException.IAMErrorCode.SORG113);
                }
            } else if (user.getZOID() != zoid) {
                throw new IAMException(IAMException.IAMErrorCode.SORG114);
            }

            String roleName = accountMemberDefaultZarid;

            // Without accountMemberDefaultZarid, role 2 maps to SuperAdmin, 1 to Admin and
            // anything else to User.
            if (roleName == null) {
                if (role == 2) {
                    roleName = "SuperAdmin";
                } else if (role == 1) {
                    roleName = "Admin";
                } else {
                    roleName = "User";
                }
            }

            String zarid = null;
            try {
                zarid = ProtoUtil.getZarid(aa.getAppName(), roleName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "@@@@SOIDTOORGMIGRATION:: Exception at getting the ZARID", e);
                throw new IAMException(IAMException.IAMErrorCode.Z101, "Exception at getting ZARID for " + aa.getAppName());
            }

            // A role name with no ZARID in the app throws Z101 and adds no member.
            if (zarid == null) {
                LOGGER.log(Level.SEVERE, "@@@@SOIDTOORGMIGRATION:: Member ZARID not exists for this service :: {0}, Role : {1}",new Object[]{aa.getAppName(),roleName});
                throw new IAMException(IAMException.IAMErrorCode.Z101, "Member ZARID not exists for " + aa.getAppName() +", Role : " + roleName);
            }

            AccountsProto.Account.AppAccount.AppAccountService.AccountMember am = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(String.valueOf(zuid)).setZidType("user")
                    .addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid)).build();

            // In migration, an existing member gets the role added; a new member is posted with
            // the ignore.rac attribute. Outside migration a plain member POST is made.
            if (isMigrateToOrg) {
                if(RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid, aa.getServiceType(), am.getZid())) != null) {
                    //Old member will get new role in new organization post users org migration
                    RestProtoUtil.POSTonPUT(Accounts.getAccountMemberRoleURI(zaid, zaaid, aa.getServiceType(), am.getZid(),zarid),AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(zarid).build());
                } else {
                    RestProtoUtil.POST(Accounts.getAccountMemberURI(zaid, zaaid, aa.getServiceType(), am.getZid()).addAttribute("ignore.rac", "true"), am);
                }
            } else {
                RestProtoUtil.POST(Accounts.getAccountMemberURI(zaid, zaaid, aa.getServiceType()), am);
            }

            return true;
        }

        return false;

    }

    public static boolean isEmailHostedInMail(String email) {

        // A blank e-mail returns false.
        if (!Util.isValid(email)) {
            return false;
        }

        String emailHostedKey  = getEmailHostedKeyForThreadLocalCache(email);
        boolean result = false;

        try {
            User user = Util.USERAPI.getUser(email);

            String zuid = "";
            if (user != null) {
                zuid += user.getZUID();
            }

            String canCheckHostedEmailAPI = (String) ThreadLocalObjects.getThreadLocal("checkmailbox_" + zuid);
            String emailExistUrl = AccountsConfiguration.getConfigurationValue("apiurl.hostedemail.availability.check");
            // The feature must be on and the API URL configured; otherwise false.
            if (!"true".equals(AccountsConfiguration.getConfiguration("enable.hostedemail.availability.check", "false")) || emailExistUrl == null) {
                return false;
            }

            if (user == null) {
                return false;
            }

            // A result cached earlier in this thread for the same e-mail is reused. Early false
            // returns above and below it are not cached.
            String threadLocalEmailHostedCache = (String) ThreadLocalObjects.getThreadLocal(emailHostedKey);
            
            if(threadLocalEmailHostedCache != null){
                return Boolean.valueOf(threadLocalEmailHostedCache);
            }

            // A checkmailbox_<zuid> thread flag of "false" gives false.
            if ("false".equalsIgnoreCase(canCheckHostedEmailAPI)) {
                return false;
            }
            LOGGER.log(Level.FINE, "@@@@ Hosted Email check with Mail Api started Email : {0}  @@@@", email);

            // Text after the first '@'. An address without '@' throws here, the fallback throws
            // too, and the result is true.
            String orgDomainStr = email.split("@")[1];
            OrgDomain orgDomain = user.isOrgUser() ? Util.ORGAPI.getOrgDomain(orgDomainStr) : null;
            // The domain must be a verified domain of the user's own org.
            boolean isVerifiedDomain = orgDomain != null && orgDomain.isVerified() && orgDomain.getZOID() == user.getZOID();

            if (!isVerifiedDomain) {
                return false;
            }

            String ticket = IAMUtil.getCurrentTicket();

            // Without a current ticket, the domain-level hosting check decides.
            if (ticket == null) {
                return Util.isDomainHostedWithMail(orgDomainStr);
            }

            // The request is signed and given a 5,000 ms timeout.
            String params = "email=" + Util.encode(email) + "&mode=isemailidexist&iscsignature=" + SecurityUtil.sign();
            int timeout = 5000;
            String apiRespStr = CSUtil.connectAndPost(emailExistUrl, timeout, params, IAMUtil.getRemoteUserIPAddress(IAMUtil.getCurrentRequest()), false);
            // A null response counts as hosted.
            if (apiRespStr == null) {
                return true; // Api Failed
            }
            JSONArray jsonArr = Util.isValid(apiRespStr) ? new JSONArray(apiRespStr) : null;
            // The second array element's "st" decides: "false" means not hosted and anything else
            // means hosted. A shorter array leaves false.
            if (jsonArr != null && jsonArr.length() > 1) {
                JSONObject jsonObj = jsonArr.getJSONObject(1);
                String status = jsonObj.optString("st");
                if ("false".equalsIgnoreCase(status.trim())) {
                    result = false;
                } else {
                    LOGGER.log(Level.INFO, "@@@@ Hosted Email check with Mail Api Email : {0} , status : {1}  @@@@ ", new Object[]{email, status.trim()});
                    result = true;
                }
            }

            LOGGER.log(Level.INFO, "@@@@ Hosted Email check with Mail Api finished Email : {0}  @@@@ ", email);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "", ex);
            try {
                String orgDomainStr = email.split("@")[1];
                // Errors fall back to the domain-level check; if that also fails, the result is
                // true.
                result = Util.isDomainHostedWithMail(orgDomainStr);
            } catch (Exception ex1) {
                LOGGER.log(Level.WARNING, "", ex1);
                result = true; // Api Failed
            }
        }

        // The result is cached per thread as "TRUE"/"FALSE", to be read back at the thread-local
        // check above.
        ThreadLocalObjects.addToThreadLocal(emailHostedKey, (result ? "TRUE" : "FALSE"));

        return result;
    }

    public static OrgUPAuthToken addOrgUPAuthToken(User user, String password, int validityDays) throws IAMException {

        // A wrong password throws U110 and an org-less user O101 before any token is created.
        boolean result = new AuthAPIRestProtoImpl().authenticate(user, password, null, null, null);
        if (!result) {
            throw new IAMException(IAMException.IAMErrorCode.U110);
        }

        Org org = Util.ORGAPI.getOrg(user.getZOID());
        if (org == null) {
            throw new IAMException(IAMException.IAMErrorCode.O101);
        }

        return addOrgUPAuthToken(user.getZUID(), org, validityDays);

    }

    public static boolean deleteAllOrgUPAuthToken(long ZOID) throws IAMException {

        // Deletes every such token of the org, across all its users.
        AgentResource.OrgUPAuthTokenURI oURI = AgentResource.getOrgUPAuthTokenURI(String.valueOf(ZOID), "_@DOUBLE_SLASH@");
        return RestProtoUtil.DELETE(oURI);

    }

    public static OrgUPAuthToken getOrgUPAuthToken(String authToken) throws IAMException {

        if (authToken != null) {
            // Looks the token up by value alone; a null token gives null.
            AgentResourceProto.ZAID.ZUID.OrgUPAuthToken o = (AgentResourceProto.ZAID.ZUID.OrgUPAuthToken) RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", authToken));
            return ProtoToZliteUtil.toOrgUPAuthToken(o);
        }

        return null;

    }

    public static OrgUPAuthToken getOrgUPAuthToken(long ZOID, long ZUID, String authToken) throws IAMException {

        if (authToken != null) {
            // Looks the token up under the given org and user.
            String zoidStr = String.valueOf(ZOID), zuidStr = String.valueOf(ZUID);
            AgentResourceProto.ZAID.ZUID.OrgUPAuthToken o = (AgentResourceProto.ZAID.ZUID.OrgUPAuthToken) RestProtoUtil.GET(AgentResource.getOrgUPAuthTokenURI(zoidStr, zuidStr, authToken));
            return ProtoToZliteUtil.toOrgUPAuthToken(o);
        }

        return null;

    }

    public static long getUserIPID(User user) throws IAMException {

        if (user != null) {

            AccountsProto.Account.User.UserAuthorizedIp uaip = (AccountsProto.Account.User.UserAuthorizedIp) RestProtoUtil.GET(Accounts.getUserAuthorizedIpURI(user.getZaid(), user.getZUID()));
            // Returns -1 when the user or the authorized-IP record is missing.
            return uaip == null ? -1 : uaip.getIpid();

        }

        return -1;
    }

    public static void deleteUserPrecloseNotification(long zuid) {

        // Runs only when iam.deleteuser.notify.service is "true".
        if (!"true".equals(AccountsConfiguration.getConfiguration("iam.deleteuser.notify.service", "false"))) {
            return;
        }
        
        String ticket = IAMUtil.getCurrentTicket();
        java.util.Collection<Service> serviceList = getUserServices(zuid);
        String invokeURL = "&userdb=DELETE&closedusernotify=true&ZUID=" + zuid + "&ticket=" + ticket;

        String iamservice = Util.getIAMServiceName();

        // Users with no used services are logged and skipped.
        if (serviceList == null) {
            LOGGER.log(Level.WARNING, "@@@IAM_INFO_REMOTE_SERVICE_NOTIFICATION Skipped - No used services found for the user ZUID {0}", zuid);
            return;
        }

        for (Service service : serviceList) {
            // The IAM service itself is skipped, as are services whose notify.email.change setting
            // is not "true".
            if (service != null && !iamservice.equals(service.getServiceName())) {

                String isNotifyEnabled = AppConfiguration.getInstance(service.getServiceName()).getValue("notify.email.change", "true");
                if (!"true".equals(isNotifyEnabled)) {
                    continue;
                }

                try {
                    // The signed control URL carries DELETE with the ZUID and the current ticket.
                    // Per-service failures are logged and the loop goes on.
                    String url = service.getWebUrl() + "/internal/iamcontrolurl?" + "iamcontrol=true&iscsignature=" + SecurityUtil.sign("iam") + invokeURL;
                    Properties props = Util.getResponseAsProperties(url);
                    if (Boolean.parseBoolean(props.getProperty("RESULT"))) {
                        LOGGER.log(Level.FINE, "Remote Service notification successful : {0}", service.getWebUrl());
                    } else {
                        LOGGER.log(Level.WARNING, "Remote Service notification failed : {0}", service.getWebUrl());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, null, e);
                }

            }
        }

    }

    private static String getEmailHostedKeyForThreadLocalCache(String email) {
        return "thread_local_hosted_" + email;
    }
   
    /**
     * Expands a ticket's cached comma list into {DOMAIN, DOMAIN_SCHEME:true} objects, each
     * followed by the entries of its "<domain>_sstl7" setting. For "a.com,b.com" with a.com_sstl7
     * "x.a.com", the order is a.com, x.a.com, b.com. Empty entries are skipped, and null comes
     * back when nothing is cached or found.
     */
    @Deprecated
    public static JSONArray getAllBDTDomains(String iamTicket) {

        try {

            if (iamTicket == null) {
                return null;
            }

            JSONArray jsonArr = new JSONArray();
            
            String domainStr = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getIAMTicketBDTDomainsKey(iamTicket));
            if (domainStr == null || MemCacheUtil.isNullValue(domainStr)) {
                return null;
            }

            String[] domains = domainStr.split(",");

            for (String domain : domains) {
                if ("".equals(domain)) {
                    continue;
                }
                //Adding common domain
                JSONObject json = new JSONObject();
                json.put("DOMAIN", domain).put("DOMAIN_SCHEME", true);
                jsonArr.put(json);

                //Adding SSTL7 domain
                String sstL7Domains = AccountsConfiguration.getConfiguration(domain + "_sstl7", null);
                if (Util.isValid(sstL7Domains)) {
                    for (String sstL7Domain : sstL7Domains.split(",")) {
                        json = new JSONObject();
                        json.put("DOMAIN", sstL7Domain.trim()).put("DOMAIN_SCHEME", true);
                        jsonArr.put(json);
                    }
                }
            }

            return jsonArr.length() > 0 ? jsonArr : null;

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }

        return null;

    }
    
    /**
     * Removes the cached domain list of the ticket; errors are logged.
     */
    @Deprecated
    public static void removeBDTDomainFromCache(String iamTicket) {
        try {
            if (iamTicket != null) {
            	MemCacheInternalUtil.clear(MemCacheConstants.TICKET, MemCacheConstants.getIAMTicketBDTDomainsKey(iamTicket));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
    }

	//zuid specific password policy
	public static boolean isPasswordPolicyMatches(String zuid, String password) throws IAMException{	
		// Uses the first of the user's policies in auth-domain order. With none, null is passed on
		// and only the optional default length check applies.
		ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> pps = getAllPasswordPoliciesInOrder(IAMUtil.getLong(RestProtoUtil.getZAIDFromZUID(zuid)),IAMUtil.getLong( zuid ));
		AccountsProto.Account.AuthDomain.PasswordPolicy pp = null;
		if(pps != null &&  pps.size() > 0) {
			pp = pps.get(0);		
		}
		return isPasswordPolicyMatches(pp, password);
	}
	
	public static boolean isPasswordPolicyMatches(long ZOID, String password) throws IAMException{
    	// Unknown orgs throw O101. The org's default auth-domain policy is used.
    	Org org = Util.ORGAPI.getOrg(ZOID);
    	if(org==null){
    		throw new IAMException(IAMException.IAMErrorCode.O101);
    	}
        AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy = (AccountsProto.Account.AuthDomain.PasswordPolicy) RestProtoUtil.GET(Accounts.getPasswordPolicyURI(ZOID, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME));
        return isPasswordPolicyMatches(passwordPolicy, password); 
    }
	
    public static boolean isPasswordPolicyMatches(AccountsProto.Account.AuthDomain.PasswordPolicy passwordPolicy, String password) throws IAMException{
    	try{
    		// Blank passwords throw U110.
    		if(!Util.isValid(password)){
    			throw new IAMException(IAMException.IAMErrorCode.U110);
    		}
    		
    		// Without a policy, lengths are checked only when
    		// enable.defaultpassword.len_validation is "true".
    		if(passwordPolicy == null) {
    			String PASSWORD_LEN_VALIDATION_FLAG = AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation", "false");
    			if("true".equals(PASSWORD_LEN_VALIDATION_FLAG)) {
    				int userPasswordMinLen = Util.getUserPasswordDefaultMinLength();
    				int userPasswordMaxLen = Util.getUserPasswordDefaultMaxLength();
    				if(password.length() < userPasswordMinLen){
    					throw new IAMException(IAMException.IAMErrorCode.PP101, "Password length should not be less than " + userPasswordMinLen + " character");
    	        	}else if(password.length() > userPasswordMaxLen){
    	        		throw new IAMException(IAMException.IAMErrorCode.PP106, "Password length should not be greater than " + userPasswordMaxLen + " character");
    	        	}
    			}
    			return true;
    		}
        	// Checked in order: length, special characters (non-ASCII-alphanumerics), digits, then
        	// mixed case when the flag equals 1.
        	if(passwordPolicy.getMinLen() > password.length()){
        		throw new IAMException(IAMException.IAMErrorCode.PP101);
        	}
        	if(passwordPolicy.getMaxLen() < password.length()){
        		throw new IAMException(IAMException.IAMErrorCode.PP106);
        	}
        	if(passwordPolicy.getMinSpecialChars()>0){
        		int numberOfSpecialChars = password.replaceAll("\\p{Alnum}", "").length();
        		if(numberOfSpecialChars<passwordPolicy.getMinSpecialChars()){
        			 throw new IAMException(IAMException.IAMErrorCode.PP107);
        		}
        	}
        	if(passwordPolicy.getMinNumericChars()>0){
        		int numberOfNumericChars = password.replaceAll("[^0-9]","").length();
        		if(numberOfNumericChars<passwordPolicy.getMinNumericChars()){
        			throw new IAMException(IAMException.IAMErrorCode.PP108);
        		}
        	}
        	if(passwordPolicy.getMixedCase() == 1){
        		String upperCaseLetters = password.replaceAll("[^A-Z]", "");
        		String lowerCaseLetters = password.replaceAll("[^a-z]", "");
        		boolean containsMixedCase = upperCaseLetters.length() > 0 && lowerCaseLetters.length() > 0 ;
        		if(!containsMixedCase){
        			throw new IAMException(IAMException.IAMErrorCode.PP109);
        		}
        	}
        	return true;
    	} catch(IAMException e){
    		// On failure the policy is stored on the current request for the error message before
    		// the exception is rethrown.
    		IAMUtil.getCurrentRequest().setAttribute("PASSWORD_POLICY_ERROR_MESSSAGE", passwordPolicy);
    		throw e;
    	}
    }
	
	/**
	 * 	Time interval to update audit information of the given ISC's last accessed
	 * 		Default is 30 minutes.
	 */
	private static int authISCUsageAuditIntervalTimeInMS = 30*60*1000;
	
	public static void updateISCUserTicketUsageTime(String iscTicket, String serviceName, String iscScope, boolean internal, String accessedIP, long accessedTime, String userAgent) {
		// Turned off by the disable.iscusage.timeupdate setting.
		if("true".equals(AccountsConfiguration.getConfiguration("disable.iscusage.timeupdate", "false"))) {
			return;
		}
		boolean isFineLevelLoggerEnabled = LOGGER.isLoggable(Level.FINE);
		try {
			// A missing statement is logged and the update skipped.
			String sqlQuery = CSUtil.getStatement("iscticket.usagetime.insert.update");
			if(!Util.isValid(sqlQuery)) {
				LOGGER.log(Level.WARNING, "ISCTicketUsage: Could not find SQL query to update iscTicket usage time");
				return;
			}
			
			long tokenPreviuosAccessedTime = -1;
			
			// The previous access time comes from memcache when caching is on, else from the usage
			// table. -1 means unknown.
			if(BeanProxy.isCacheEnabled()) {
				String tokenPreviuosAccessedTimeStr = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket));
				if(tokenPreviuosAccessedTimeStr != null) {
					tokenPreviuosAccessedTime = MemCacheUtil.isNullValue(tokenPreviuosAccessedTimeStr) ? -1 : Util.getLong(tokenPreviuosAccessedTimeStr);
					if(isFineLevelLoggerEnabled) {
						LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is present in memcache. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] {iscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime)});
					}
				} else {
					if(isFineLevelLoggerEnabled) {
						LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is not present in memcache. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] {iscTicket, serviceName, iscScope, internal});
					}
				}
			} else {  // when cache is disabled.
				AccountsInternalProto.ISCUserTicketUsage iscTktUsage = AccountsInternal.getISCUserTicketUsageURI(iscTicket).GET();
				if(iscTktUsage != null) {
					tokenPreviuosAccessedTime = iscTktUsage.getTokenAccessedTime() > 0L ? iscTktUsage.getTokenAccessedTime() : -1; 
					if(isFineLevelLoggerEnabled) {
						LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is present in DB. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] {iscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime)});
					}
				} else {
					if(isFineLevelLoggerEnabled) {
						LOGGER.log(Level.FINE, "ISCTicketUsage: token last accessed time is not present in DB. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] {iscTicket, serviceName, iscScope, internal});
					}
				}
			}
			// With the 30-minute interval, a previous 10:00 and a current 10:20 is skipped, while
			// 10:31 writes. A previous -1 passes for real timestamps, so the first use writes.
			if((accessedTime - tokenPreviuosAccessedTime) < authISCUsageAuditIntervalTimeInMS) { // time interval is less than 30 mins. No need to update token usage time stamp.
				if(isFineLevelLoggerEnabled) {
					LOGGER.log(Level.FINE, "ISCTicketUsage: Not updated. Trying to update last accessed time before the time interval. ISCTicket is {0}, previousAccessedTime is {1}, currentAccessingTime is {2}", new Object[]{iscTicket, new Date(tokenPreviuosAccessedTime), new Date(accessedTime)});
				}
				return;
			}
			// The scope name is resolved to its id for the row.
			int scopeID = ProtoUtil.getScopeID(iscScope, serviceName, internal, -1L);
			
			
			AgentResourceProto.ZAID.ZUID.ISCTicket iscObj = (AgentResourceProto.ZAID.ZUID.ISCTicket) RestProtoUtil.GET(com.zoho.accounts.AgentResource.getISCTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", iscTicket));  // No I18N
			// The ticket's creation time is stored too, -1 when the ticket is not found.
			long iscTicketCreatedTime = iscObj != null ? iscObj.getCreatedTime() : -1; // No I18N
			
			DBUtil.getDataSourceBean(AccountsService.Space.IAMSUB.getDefaultValue()).executeUpdate(sqlQuery, new Object[] {iscTicket, scopeID, iscTicketCreatedTime, accessedTime, accessedIP, userAgent});
			
			if(isFineLevelLoggerEnabled) {
				LOGGER.log(Level.FINE, "ISCTicketUsage: UPDATED. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}, lastAccessTime is {4}, currentAccessingTime is {5}", new Object[] {iscTicket, serviceName, iscScope, internal, new Date(tokenPreviuosAccessedTime), new Date(accessedTime)});
			}
			
			// Refreshes the cached last-access time and drops the cached usage info, so
			// getISCTicketUsageDetails reads the new row.
			if(BeanProxy.isCacheEnabled()) {
				MemCacheInternalUtil.putString(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketLastAccessedTimeKey(iscTicket), String.valueOf(accessedTime));
				MemCacheInternalUtil.clear(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey(iscTicket));
			}
		} catch(Exception e) {
			// Only the last five characters of the ticket are logged.
			String iscTicketToPrintInLog = Util.isValid(iscTicket) ? "***" + iscTicket.substring(iscTicket.length() - 5) : null;
			LOGGER.log(Level.WARNING, "Exception occurred while updating ISCTicketUsage stats. iscTicket is {0}, serviceName is {1}, iscScope is {2}, isInternal is {3}", new Object[] {iscTicketToPrintInLog, serviceName, iscScope, internal});
			LOGGER.log(Level.WARNING, null, e);
		}
	}
	
	//only for CRM+ , check whether service is supported in central ORG
	public static boolean isServiceSupportedInCentralOrg(long zoid, long zuid, int type){
		// Allows every call.
		return true;
	}

	// only for CRM+ , check whether service is supported in central ORG
	public static boolean isServiceSupportedInCentralOrg(long zoid, long zuid, String serviceName){
		
	try {
		// Without the zo.account.type setting the service is allowed.
		AccountsProto.Account.AccountConfiguration config = Accounts.getAccountConfigurationURI(zoid, "zo.account.type").GET(); 
		if(config == null){
			return true;
		}
		
			// A bundle-type org allows only services in BUNDLE_CRMPLUS_SERVICES; other orgs and
			// lookup errors allow.
			if (config.getConfigValue().equalsIgnoreCase("CRM_PLUS")) { // No I18N
				
				return AccountsConfiguration.BUNDLE_CRMPLUS_SERVICES.checkCommaSpearatedList(serviceName.toLowerCase(), false);
			} else {
				return true;
			}
		} catch (ResourceException e)  {	
		
			LOGGER.log(Level.WARNING, e.getMessage()+" ===> ZUID: "+zuid+", serviceName : "+serviceName, e);
			return true;		
		}
	}
	
	public static boolean isServiceAdmin(int type, long zaaid, String appName, long zuid) throws IAMException{
		AccountMember member = Util.appAccountVOAPI.getMember(type, zaaid, zuid);
		
		// Non-members and members without roles are not admins.
		if(member == null || member.getZarids()==null ){
			return false;
		}
		else {
			String saZarid = ProtoUtil.getZarid(appName,"SuperAdmin",false);
			String adminZarid = ProtoUtil.getZarid(appName,"Admin", false);
			// only the first role of the member is checked
			Iterator iterator = member.getZarids().iterator();
			if(iterator.hasNext()){
				String zarid = (String) iterator.next();
				return zarid.equals(saZarid) || zarid.equals(adminZarid);
			}
		}
		return false;
	}
    
    public static String getServiceNameForAliasName(String aliasName) throws IAMException{
    	// Blank aliases return null.
    	if(!Util.isValid(aliasName)) {
    		return null;
    	}
    	String serviceName;
    	// Loads the cache first. It stays null when the app list could not be read, and null is
    	// returned then.
    	if(serviceNameVsAliasNameCache == null ) { initServiceNameForAliasName();}
    	if(serviceNameVsAliasNameCache != null){
    		// Case-insensitive: the alias is lower-cased as the keys are.
    		serviceName = serviceNameVsAliasNameCache.get(aliasName.toLowerCase());
    		return serviceName;
    	}
    	else{
    		return null;
    	}
    }
    
    private synchronized static void initServiceNameForAliasName() throws IAMException{
    	// Synchronized and checked again inside, so only the first caller loads.
    	if(serviceNameVsAliasNameCache == null ) {
    	    Map<String, String> map = null;
    		
    		AppResourceProto.App[] apps = (AppResourceProto.App[]) RestProtoUtil.getAllMessages(AppResource.getAppURI());
    		//null check
    		if(apps==null) {
    			return;
    		}
    		map = new HashMap<String, String>();
			for(AppResourceProto.App app : apps) {
				// Apps without an alias are skipped; a repeated alias keeps the last app's name.
				if(app!=null && Util.isValid(app.getAliasName())) {
					map.put(app.getAliasName().toLowerCase(), app.getAppName());
				}
			}	
    		// The map is built locally and assigned once at the end.
    		serviceNameVsAliasNameCache = map;
    	}
    }
    
    
    public static String generateTempToken(HttpServletRequest request,User user, String details, boolean isTmpTicket, long validity, String tokenType) throws IAMException{
    	// A null user writes under "system"/"system_zuid".
    	return generateTempToken(request, user == null ? "system" : user.getZaid(),(user == null ? "system_zuid" : user.getZuid()),details, isTmpTicket, validity, tokenType);
    }
    
    public static String generateDomainSpecificTempToken(HttpServletRequest request,User user, String details, boolean isTmpTicket, long validity, String tokenType, String serviceurl) throws IAMException{
    	String userAgent = request.getHeader("User-Agent");
		String ipAddress = request.getRemoteAddr();
    	// Same, but the token records the domain of serviceurl.
    	return generateDomainSpecificTempToken(user == null ? "system" : RestProtoUtil.getZAID(user),(user == null ? "system_zuid" : String.valueOf(user.getZUID())),details, isTmpTicket, validity, tokenType,userAgent,ipAddress,serviceurl);
    }
    
    public static String generateTempToken(HttpServletRequest request,String zaid, String zuid,String details, boolean isTmpTicket, long validity, String tokenType) throws IAMException{
		String userAgent = request.getHeader("User-Agent");
		String ipAddress = request.getRemoteAddr();
		// The user agent and IP come from the request.
		return generateTempToken(zaid, zuid, details, isTmpTicket, validity, tokenType, userAgent, ipAddress);
	}
    
    public static String generateTempToken(String zaid,String zuid,String details, boolean isTmpTicket, long validity, String tokenType, String userAgent, String ipAddress) throws IAMException{
		// validity is in seconds; validators multiply it by 1000. isTmpTicket sets the one-time
		// flag, which validateTempToken requires.
		AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder().setIpAddress(ipAddress).setUserAgent(userAgent)
				.setTokenType(tokenType).setValidityPeriod(validity).setIsOneTimeToken(isTmpTicket);
		if(details != null){
			authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
		}
		return RestProtoUtil.POST(Accounts.getAuthTokenURI(zaid, zuid), authTokenB.build()).getResourceInstance();
	}
    
    public static String generateTempTokenForCORS(HttpServletRequest request, String zaid, String zuid) throws IAMException {
    	// With caching, the token is "<zaid>.<zuid>.<SHA-512 ticket>", stored in memcache for
    	// 30,000 ms and mapped to the ZUID. A failure returns null.
    	if(BeanProxy.isCacheEnabled()){
    		String token = zaid + "." + zuid + ".";  // No I18N
    		try {
				token += com.zoho.accounts.internal.util.Util.generateSHA512Ticket(zaid, zuid);
				MemCacheInternalUtil.putString(MemCacheConstants.OPTIONAL_POOL, MemCacheConstants.getTempTokenKey(token, AccountsConstants.TokenType.cors_ott.dbValue()), zuid, 30000L);
				return token;
			}catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception during generating CORS ott", e);
			}
    		return null;
		}else{
	    	String userAgent = request.getHeader("User-Agent");
			String ipAddress = request.getRemoteAddr();  
	    	// Without caching, a one-time cors_ott auth token with validity value 30000 is created
	    	// instead.
	    	return generateTempToken(zaid, zuid, "CORS-ONE_TIME_TOKEN", true, 30000L, AccountsConstants.TokenType.cors_ott.dbValue(), userAgent, ipAddress);
		}
	}
    
    public static String generateDomainSpecificTempToken(String zaid,String zuid,String details, boolean isTmpTicket, long validity, String tokenType, String userAgent, String ipAddress, String serviceurl) throws IAMException{
		AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder().setIpAddress(ipAddress).setUserAgent(userAgent)
				.setTokenType(tokenType).setValidityPeriod(validity).setIsOneTimeToken(isTmpTicket).setServiceDomain(IAMUtil.getDomain(serviceurl));
		if(details != null){
			authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
		}
		return RestProtoUtil.POST(Accounts.getAuthTokenURI(zaid, zuid), authTokenB.build()).getResourceInstance();
	}
    
    public static AccountsProto.Account.User.AuthToken validateTempToken(String tempToken,String tokenType) throws IAMException{
		if(tempToken!= null){
			com.zoho.resource.Criteria criteria = new com.zoho.resource.Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, true);
			if(tokenType != null){
				// tokenType must name a TokenType constant; valueOf throws otherwise.
				criteria.and(new com.zoho.resource.Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.valueOf(tokenType)));
			}
			AccountsProto.Account.User.AuthToken at = (AccountsProto.Account.User.AuthToken)RestProtoUtil.GET(RestProtoUtil.getAuthTokenURI(tempToken).
								getQueryString().
							setCriteria(criteria).
							addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
			if(at != null){
				// The token counts while its age is within validity × 1000 ms
				// (Util.getTempTokenValidity when unset); validity 300 allows 300,000 ms.
				boolean isValid = System.currentTimeMillis() - at.getCreatedTime() <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : Util.getTempTokenValidity())*1000L); 
				if(isValid){
					return at;
				}else{
					LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}", new Object[]{at.getTokenId(), at.hasAuthTokenDetails(), Boolean.valueOf(isValid)});
					// An expired token is deleted and null returned.
					RestProtoUtil.DELETE(com.zoho.accounts.Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));	
					return null;
				}
			}
		}
		return null;
	
	}
    
    public static AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails getUserTokenPairDetails(User user) throws ResourceException{
		String ticket = IAMUtil.getCurrentTicket();
		String rawADT = null;
		
		// The current ticket is mapped to its token-pair auth token, and the details of the parent
		// all-domain token are read.
		AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
		rawADT = userADT.getParent().getToken();
		return Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(), rawADT).GET();
	}

    public static void generateUserTokenPairDetails(User user, String details) throws ResourceException, JSONException{
		String ticket = IAMUtil.getCurrentTicket();
		String rawADT = null;
		// Without a ticket nothing is written.
		if(Util.isValid(ticket)){
			AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
			rawADT = userADT.getParent().getToken();
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails = AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(details);
			// Written through POSTONPUT, so the details are created or replaced.
			Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(), rawADT).POSTONPUT(tokenPairDetails.build());
		}
	}
	
	public static void updateUserTokenPairDetails(User user, String details) throws ResourceException, JSONException{
		String ticket = IAMUtil.getCurrentTicket();
		String rawADT = null;
		// Without a ticket nothing is written; otherwise the details go through a PUT.
		if(Util.isValid(ticket)){
			AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken userADT = Accounts.getTokenPairAuthTokenURI(user.getZaid(), user.getZUID(), "_@DOUBLE_SLASH@", ticket).GET();
			rawADT = userADT.getParent().getToken();
			AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.Builder tokenPairDetails = AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails.newBuilder().setDetails(details);
			Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(), rawADT).PUT(tokenPairDetails.build());
		}
	}
    
    public static AuthToken getAuthTokenForTokenId(String tokenId,String tokenType,User user) throws IAMException
	{
		if(tokenId != null)
		{
			// Only one-time tokens with this id, and the type when given, under the user.
			Criteria criteria = new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_ID,tokenId).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true));
			if(tokenType != null)
			{
			    criteria.and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,TokenType.valueOf(tokenType)));
			}
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(),user.getZUID()).getQueryString().setCriteria(criteria).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
			if(at != null)
			{
                // Same validity rule as validateTempToken; expired tokens are deleted and null
                // returned.
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at;
				}
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getTokenId(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
	}

	public static JSONObject getTempTokenDetail(boolean isEnforcement, User user) throws Exception {
		JSONObject tempTokenDetail = null;
		// In enforcement mode, details come from the thread's temporary token, otherwise from the
		// ticket's token-pair details. Missing details give an empty JSON object.
		if(isEnforcement){
			AuthTokenDetails atd = Util.getTempAuthTokenFromThreadLocal().getAuthTokenDetails();
			tempTokenDetail = atd != null && atd.hasDetails() ? new JSONObject(atd.getDetails()) : new JSONObject();
		}
		else{
			UserAllDomainsToken.UserTokenPairDetails utpd = getUserTokenPairDetails(user);
				tempTokenDetail = utpd != null && utpd.hasDetails() ? new JSONObject(utpd.getDetails()) : new JSONObject();
		}
		return tempTokenDetail;
	}

	public static void updateTokenDetails(boolean isEnforcement, User user, JSONObject tempTokenDetail) throws JSONException, ResourceException, IAMException {
		// Writes back to the same place getTempTokenDetail reads from.
		if(isEnforcement){
			updateTempTokenDetails(user, Util.getTempAuthTokenFromThreadLocal().getToken(), tempTokenDetail.toString());
		}
		else{
			generateUserTokenPairDetails(user,tempTokenDetail.toString());
		}
	}

    public static AuthToken getAuthTokenHavingTokenType(String tokenType,User user) throws IAMException
	{
		if(tokenType != null)
		{
            // One-time tokens of the type, ordered by created time, with details; the GET returns
            // one.
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(),user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,TokenType.valueOf(tokenType)).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true))).setOrderBy(Accounts.RESOURCE.AUTHTOKEN.CREATED_TIME.column(), false).addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()).build());
			if(at != null)
			{
                // Same validity rule; an expired token is deleted.
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at;
				}
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokentype :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getTokenType(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
	} 
    
    public static String getTempTokenForTokenId(String tokenId,String tokenType,User user) throws IAMException
	{
		if(tokenId != null)
		{
            // Needs the id, type and one-time flag to match; returns the token string.
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(),user.getZUID()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_ID,tokenId).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,TokenType.valueOf(tokenType))).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true))).build());
			if(at != null)
			{
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at.getToken();
				}
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have authtoken details. tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getTokenId(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
	}

    public static long getTokenIdForTempToken(String tempToken, User user) throws IAMException
    {
		AuthToken at = getTokenForTempToken(tempToken, user);
        // -1 when no valid token is found.
        return at != null ? at.getTokenId(): -1;
    }

    public static AuthToken getTokenForTempToken(String tempToken, User user) throws IAMException
    {
        if(tempToken != null)
		{
            // Any token type, with no one-time filter.
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(user.getZaid(),user.getZUID(),tempToken));
			if(at != null)
			{
                // Same validity rule; expired tokens are deleted.
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at;
				}
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have tokenID details. tempToken :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getAuthTokenDetails().getDetails(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
    }

    public static AuthToken getTokenForTempToken(String tempToken, AccountsProto.Account.User.UserDevice device, TokenType type) throws IAMException
    {
        if(tempToken != null)
		{
            // Addressed through the device's parent account and user; requires a one-time token of
            // the given type.
            AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(device.getParent().getZaid(),device.getParent().getZuid(),tempToken).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE,type.dbValue()).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN,true))).build().addSubResource(Accounts.RESOURCE.AUTHTOKENDETAILS.table()));
			if(at != null)
			{
                // Same validity rule; expired tokens are deleted.
                boolean isValid = System.currentTimeMillis()-at.getCreatedTime() <= ((at.hasValidityPeriod()?at.getValidityPeriod():Util.getTempTokenValidity())*1000L);
				if(isValid)
				{
					return at;
				}
                LOGGER.log(Level.FINE,"@@@@@Temp token gets invalidated or doesn''t have tokenID details. tempToken :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",new Object[]{at.getAuthTokenDetails().getDetails(),at.hasAuthTokenDetails(),isValid});
                RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(),at.getParent().getZuid(),at.getToken()));
			}
		}			
		
		return null;
    }
	
	/**
	 * Returns the last accessed details of the given iscTicket. Will return <code>null</code> if the ISCTicket is not yet used
	 * Keys for features - LAST_ACCESSED_TIME,LAST_ACCESSED_IP,LAST_ACCESSED_USERAGENT
	 */
	public static Map<String,Object> getISCTicketUsageDetails(String iscTicket) {
		
		try {

			Map<String,Object> usageMap=new HashMap<String,Object>();
			String usageInfo = null;
			final String DELIM = "_ISC_USAGE_";
			// only the tail of the ticket is written to the log
			String maskedTicket = iscTicket != null && iscTicket.length() > 5 ? "***" + iscTicket.substring(iscTicket.length() - 5) : "***";
			
			if(BeanProxy.isCacheEnabled())
			{
				usageInfo = MemCacheUtil.get(MemCacheConstants.TICKET, MemCacheConstants.getISCTicketUsageInfokey(iscTicket));
				
				LOGGER.log(Level.FINE, "ISCTicket usage fetched from cache. ISCTicket is {0}, usageInfo is {1}", new Object[]{maskedTicket,usageInfo});
				if(usageInfo != null)
				{
					if(MemCacheUtil.isNullValue(usageInfo))
                    {
                        return null;
                    }

					String[] usageDetails = usageInfo.split(DELIM);
					usageMap.put("LAST_ACCESSED_TIME", Util.getLong(usageDetails[0]));
					usageMap.put("LAST_ACCESSED_IP", usageDetails.length > 1 ? usageDetails[1] : null);
					usageMap.put("LAST_ACCESSED_USERAGENT", usageDetails.length > 2 ? usageDetails[2] : null);
					return usageMap;
				}
			}
			
			// On a miss the usage row is read; a blank ticket skips the read.
			ISCUserTicketUsage iscUsage = Util.isValid(iscTicket) ? AccountsInternal.getISCUserTicketUsageURI(iscTicket).GET() : null;

			if(BeanProxy.isCacheEnabled())
			{
				// The row is cached in the same format, or as the text "null" when missing, for
				// later calls.
				usageInfo = iscUsage != null ? iscUsage.getTokenAccessedTime()+DELIM+iscUsage.getTokenAccessedIp()+DELIM+iscUsage.getUserAgent() : "null";
				
				LOGGER.log(Level.FINE, "ISCTicket usage fetched from DB. ISCTicket is {0}, usageInfo is {1}", new Object[]{maskedTicket,usageInfo});

				MemCacheInternalUtil.putString(MemCacheConstants.TICKET,MemCacheConstants.getISCTicketUsageInfokey(iscTicket),usageInfo);
			}
			if(iscUsage == null)
            {
                return null;
            }

			
			usageMap.put("LAST_ACCESSED_USERAGENT", iscUsage.getUserAgent());
			usageMap.put("LAST_ACCESSED_TIME", iscUsage.getTokenAccessedTime());
			usageMap.put("LAST_ACCESSED_IP", iscUsage.getTokenAccessedIp());
			
			return usageMap;
		} catch (Exception ex) {
			String ticketReferer = iscTicket != null ? "***" + iscTicket.substring(iscTicket.length() -5,iscTicket.length()) : "***"; 
			LOGGER.log(Level.WARNING, "Exception while getting usage details of the token "+ticketReferer, ex);
		}
		return null;
	}
	
	/**
	* @param details  - any new or modified details can be updated
	*/
	public static boolean updateTempTokenDetails(User loggedInUser, String token, String details) throws IAMException
	{
		// Replaces the token's details; a null user writes under system ids. A null token returns
		// false.
		if(token != null)
		{
			AuthTokenDetails atDetails = AuthTokenDetails.newBuilder().setDetails(details).build();
            RestProtoUtil.POSTonPUT(Accounts.getAuthTokenDetailsURI(loggedInUser == null ? "system" : RestProtoUtil.getZAID(loggedInUser),loggedInUser == null ? "system_zuid" : loggedInUser.getZUID(),token), atDetails);
			return true;
		}
		return false;
	}

    public static void deleteTempToken(String token) throws IAMException
    {
        // Deletes the token found by value; null does nothing.
        if(token != null)
        {
            RestProtoUtil.DELETE(RestProtoUtil.getAuthTokenURI(token));
        }
    }

    public static boolean changePassword(User user, String oldPassword, String newPassword, boolean removeWebSessions) throws IAMException {
		boolean isPasswordVerified = false;
		// The old password must verify; otherwise U110.
		if(Util.isValid(oldPassword) && user != null)
		{
			isPasswordVerified = ProtoUtil.verifyPassword(user.getZaid(), user.getZUID(), oldPassword);
		} 
		if(isPasswordVerified)
		{
			if(Util.isValid(newPassword))
		 	{
				// Trimmed before storing: "  pw1 " is stored as "pw1".
				newPassword = newPassword.trim();
				try 
				{
					PasswordURI passuri = Accounts.getPasswordURI(user.getZaid(),user.getZuid());
					Password p = Password.newBuilder().setPassword(newPassword).build();
					RestProtoUtil.PUT(passuri,p);
					try
					{
						// A non-default identity provider is reset to the default one.
						if(user.getIDP() != 0)
						{
							Util.USERAPI.changeIdentityProvider(user.getZUID(),IdentityProvider.ZOHO.dbValue());
						}
						// With removeWebSessions, other sessions are closed and the current ticket
						// kept. Failures are logged.
						if (removeWebSessions){
                            Util.USERAPI.closeOtherSessions(user.getZUID(), IAMUtil.getCurrentTicket());
							}
					}catch (Exception e) {
						LOGGER.log(Level.WARNING, "Exception occurred while close old sessions for the ZUID "+user.getZUID(),e);
					}
					return true;
				}catch (IAMException ex) {
					// An API109 error returns false; other IAMExceptions propagate.
					if(IAMException.IAMErrorCode.API109 == ex.getErrorCodeObj()) {
						return false;
					} else {
						throw ex;
					}
				}
		  	}
		    else 
		 	{
			     throw new IAMException(IAMException.IAMErrorCode.U110);
		 	}
		}
		else
		{
			throw new IAMException(IAMException.IAMErrorCode.U110);
		}
	}
    
	public static ArrayList<String> getverifiedMobileNumbers(long zuid, String zaid) throws IAMException {
        
        UserMobile[] userMobiles = RestProtoUtil.GETS(Accounts.getUserMobileURI(zaid, zuid));
        ArrayList<String> verifiedMobiles = new ArrayList<>();
        
        // Returns an empty list, not null, when nothing is stored.
        if(userMobiles != null)
        {
            for(UserMobile mobile : userMobiles)
            {
                if(mobile.getIsVerified())
                {
                    verifiedMobiles.add(mobile.getMobile());
                }
            }
        }
        return verifiedMobiles;
    }
    
    public static void getTicket(HttpServletRequest request, HttpServletResponse response, String zaid, String zuid, AuthHeader ah, String serviceName, String domain, boolean client, boolean fromCentralDesktop) throws Exception {
		
        String ticket = null;
        
        AuthenticationParams params = new AuthenticationParams(request);
        
        // Issues a token pair for the user, then a temporary token-pair ticket for the domain. No
        // pair leaves the ticket null.
        TokenPairAuthHeader tokenPairAuthHeader = Authenticator.generateAccountsTokenPair(request, zaid, zuid, params, -1);
        
        if(tokenPairAuthHeader != null)
        {
            String digestAdt = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(tokenPairAuthHeader);

            ticket = Authenticator.checkAndGenerateTokenPairAuthToken(zaid, zuid, digestAdt, TokenPairAuthoTokenType.TEMPORARY, domain);
        }
        
		Service service = Util.SERVICEAPI.getService(serviceName);
		Map m = new HashMap();
		String redirectURL = request.getParameter("redirecturl");
		// A redirect is built only for a known service and a redirecturl on the same domain or
		// with no domain.
		if(service != null && redirectURL != null) {
			String redirectDomain = IAMUtil.getDomain(redirectURL);
			if(domain.equalsIgnoreCase(redirectDomain) ||  "".equals(redirectDomain) ) {
				// The central-desktop path goes through the internal endpoint; otherwise the
				// service's OAuth authorize URL is used, with the ticket as "zacode" for clients
				// or "ticket" otherwise.
				if(fromCentralDesktop)
				{
					redirectURL = IAMProxy.getIAMServerURL()+"/internal/centraldesktop.zp?TICKET="+ticket+"&redirecturl="+URLEncoder.encode(redirectURL, "UTF-8")+"&OPERATION=authenticate&apikey="+URLEncoder.encode(String.valueOf(request.getParameter("apikey")), "UTF-8")+"&load_ifr=true";
				}
				else
				{
                                redirectURL = com.zoho.accounts.internal.util.Util.getOAuthorizeUrl(serviceName, redirectURL,null);
                    String tktParamName = client?"zacode":"ticket";
				redirectURL = IAMUtil.appendParam(redirectURL, tktParamName, ticket);
				}
				m.put("redirect_url", redirectURL);
				
			}
		}
		// The result includes success, the ticket and the ZUID.
		m.put("result", "success");
		m.put("ticket", ticket);
        m.put("zuid", zuid);
		sendResult(m, response);
	}
	
    public static Criteria getUserAuthDomainCriteria(List<AuthDomain> domains) throws IAMException
    {
        Criteria criteria = null;
        // ORs one domain-name criterion per domain; an empty list gives null.
        for (AuthDomain ad: domains)
        {
            Criteria c = new Criteria(Accounts.RESOURCE.AUTHDOMAIN.DOMAIN_NAME,ad.getDomainName());
            criteria = criteria == null ? c : criteria.or(c);
        }
        return criteria;
    }

    public static ArrayList<PasswordPolicy> getAllPasswordPoliciesInOrder(long zoid,long zuid) throws IAMException
    {
        List<AuthDomain> domains = Util.authDomainAPI.getUserAuthDomains(zuid);
        // Returns null when the user has no auth domains.
        if(domains == null || domains.size() == 0)
        {
            return null;
        }
        
        Criteria criteria = getUserAuthDomainCriteria(domains);
        PasswordPolicyURI uri = Accounts.getPasswordPolicyURI(zoid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(criteria).build();
        // Loads all policies in one query.
        PasswordPolicy[] pps = RestProtoUtil.getAllMessages(uri);
        if(pps == null || pps.length == 0)
        {
            return null;
        }
        HashMap<String,PasswordPolicy> map = new HashMap<String,PasswordPolicy>(pps.length);
        for(PasswordPolicy pp : pps)
        {
            // Keyed by domain name, with a later duplicate winning; IAMUtil then orders them by
            // the org's auth-domain order.
            map.put(pp.getParent().getDomainName(), pp);
        }
        return IAMUtil.getDataInAuthDomainNamesOrder(zoid, map);
    }
	
   public static Saml getHighPrioritySAMLAuthDomain(User user) throws IAMException
   {
       Saml saml = null;
       // Domains are taken in the user's order.
       List<AuthDomain> domains = IAMUtil.getUserAuthDomainsInOrder(user);
       if(domains == null || domains.size() == 0)
       {
            return null;
       }
       for(AuthDomain authDomain : domains)
       {
            // The first domain with SAML enabled wins; null when none has it.
            saml = Util.ORGAPI.getSaml(user.getZaid(), authDomain.getDomainName());
            if(saml != null && saml.getIsSamlEnabled())
            {
                return saml;
            }
       }
       return null;
   }
}
