package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.SamlIssuerDetails;
import com.adventnet.iam.User;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.saml.SAMLEngine;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.saml.RootElement;
import com.zoho.accounts.internal.saml.SamlMetaDataProvider;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.accounts.internal.saml.SamlSignatureUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.TransformerException;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI {

    public static final Logger LOGGER = Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());

    public VOMap<String> getIDPSamlResponse(String zaaid, String appid, JSONObject params) throws IAMException {
        long zaid = getZaid(IAMUtil.getLong(zaaid));
        if (zaid == -1) {
            LOGGER.log(Level.SEVERE, "Invalid App Account Id");
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        try {
            User iam2User = IAMUtil.getCurrentUser();
            if (iam2User == null) {
        		LOGGER.log(Level.SEVERE, "Current User is Null");
        		throw new IAMException(IAMException.IAMErrorCode.JR104);
            }
            AccountsProto.Account.AppAccount.SAMLSpApp app = Accounts.getSAMLSpAppURI(Long.valueOf(zaid), zaaid, appid).GET();
            if (app == null) {
                LOGGER.log(Level.SEVERE, "saml app is not configured.");
                throw new IAMException(IAMException.IAMErrorCode.SAML103);
            }
            if (!app.getIsEnabled()) {
                LOGGER.log(Level.SEVERE, "saml app is disabled.");
                throw new IAMException(IAMException.IAMErrorCode.SAML104);
            }
            boolean isSamlUser = SamlProviderUtil.getSamlSpAppUser(zaaid, appid, iam2User.getZuid());
			if (!isSamlUser) {
				LOGGER.log(Level.WARNING, "saml app is disabled for this user");
				throw new IAMException(IAMException.IAMErrorCode.SAML105);
			}
            
            VOMap<String> map = new VOMap();
            String samlRequest = params.optString("saml_request");
            String requestID = null;
            String issuer = null;
            String acsURL = null;
            if (IAMUtil.isValid(samlRequest)) {
				try {
					samlRequest = SAMLEngine.inflate(CodecUtil.BASE64_DECODE(samlRequest));
				} catch (IOException | DataFormatException e) {
					LOGGER.log(Level.WARNING, "Invalid SAMl Request");
					throw new IAMException(IAMException.IAMErrorCode.SAML111);
				} 
				Document samlReqDocument = SAMLEngine.getAsDocument(samlRequest);
				if (samlReqDocument == null) {
					throw new IAMException(IAMException.IAMErrorCode.SAML111);
				}
				issuer = SamlProviderUtil.getIssuer(samlReqDocument);
				acsURL = SamlProviderUtil.getACSURL(samlReqDocument);
				requestID = SamlProviderUtil.getRequestId(samlReqDocument);
				if(acsURL!= null && !app.getAcsUrl().equals(acsURL)) {
					throw new IAMException(IAMException.IAMErrorCode.SAML112);
				}
				if(issuer!= null && !app.getIdentifier().equals(issuer)) {
					throw new IAMException(IAMException.IAMErrorCode.SAML113);
				}
				Long time = Long.parseLong(AccountsConfiguration.getConfiguration("saml.forefull.auth.validation.seconds", "180"));
				if(SamlProviderUtil.isReauthRequired(samlReqDocument) && Util.isPwdVerificationNeeded(time)) {
					map.put("is_force_auth_required","true");
					return map;
				}
            } else if (!app.getIdpModeSupported() && !Util.isValid(app.getSignInUrl())) {
                LOGGER.log(Level.SEVERE, "either idp mode supported or signinurl is present.");
                throw new IAMException(IAMException.IAMErrorCode.SAML101);
            }else if(!app.getIdpModeSupported()){
            	map.put("signin_url", app.getSignInUrl());
				return map;
            }
            else {				  
        		issuer = app.getIdentifier();
        		acsURL= app.getAcsUrl();
        	}
        	String issuerDetail = params.has("issuer") ? params.optString("issuer") : app.hasIdpIssuer() ? app.getIdpIssuer() : new StringBuilder(Util.getIAMURL()).append("/saml2/idp/").append(app.getAppId()).toString() ;
        	String samlResp = SamlProviderUtil.getSignedSamlAssertionResponse(iam2User, app, acsURL, requestID, issuerDetail, issuer, params);
        	if(!Util.isValid(samlResp)){
        		LOGGER.log(Level.WARNING, "Exception while constructing SAMLresponse");
        		throw new IAMException(IAMException.IAMErrorCode.SAML110);
        	}
			String base64EncodedSamlResponse = CodecUtil.BASE64_ENCODE(samlResp.getBytes());
			map.put("saml_response", base64EncodedSamlResponse);
			map.put("relay_state",params.has("relay_state") ? params.optString("relay_state") :app.getDefaultRelayState());
            return map;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting saml response for app {0} from API, exception {1}", new Object[]{appid, e});
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        } 
        return null;
    }
    
    public boolean deleteSamlUserFromApp(String zuid, String appid) throws IAMException {
        try {
            Org org = IAMUtil.getCurrentUserOrg();
            if(org==null){
            	return false;
            }
            String zoid = String.valueOf(org.getZOID());
            AccountsProto.Account.AppAccount.SAMLSpApp app = Accounts.getSAMLSpAppURI(zoid, "_@DOUBLE_SLASH@", appid).GET();
            if (app == null) {
                LOGGER.log(Level.SEVERE, "saml app is not configured.");
                throw new IAMException(IAMException.IAMErrorCode.SAML103);
            }
            return SamlProviderUtil.deleteSamlAppUser(zoid, "_@DOUBLE_SLASH@", zuid, appid);
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while deleting user {0} to saml app  {1}, excepton {2}", new Object[]{zuid, appid, e});
            com.zoho.accounts.internal.util.Util.throwIAMException(e);
        } 
        return false;
    }
    public SamlIssuerDetails getSamlIssuerDetails(String appid, String algorithm) throws IAMException, ResourceException{
    	long zoid = IAMUtil.getCurrentUserOrg().getZOID();
        if(zoid == -1){
        	return null;
        }
        AccountsProto.Account.AppAccount.SAMLSpApp app = Accounts.getSAMLSpAppURI(Long.valueOf(zoid), "_@DOUBLE_SLASH@", appid).GET();
        
        String samlidpLoginURL = Util.getIAMURL()+"/saml2/idp/"+ app.getAppId();
        String Issuer = Util.getIAMURL()+"/saml2/idp/"+ app.getAppId();
        String publicKey = app.getPublicKey();
        String logoutUrl = Util.getIAMURL()+"/samlSPNotify/"+ app.getAppId();
		String fingerprint = null;
        if(IAMUtil.isValid(algorithm)) {
            try {
        		X509Certificate cert = SamlSignatureUtil.getCertificate(publicKey);
				switch(algorithm) {
        			case "sha-1":
    					fingerprint=DatatypeConverter.printHexBinary(CodecUtil.SHA1().digest(cert.getEncoded())).toLowerCase();
                        break;
        			case "sha-256":
        				fingerprint=DatatypeConverter.printHexBinary(CodecUtil.SHA256().digest(cert.getEncoded())).toLowerCase();
        				break;
        			case "md5":
        				fingerprint=DatatypeConverter.printHexBinary(CodecUtil.MD5().digest(cert.getEncoded())).toLowerCase();
        				break;
        			default :
        		}
			}catch(CertificateException | NoSuchAlgorithmException e) {
				LOGGER.log(Level.INFO,"exception when getting fingerprint from certificate for Org "+zoid+" in app "+appid,e);
			}
        }
        return new SamlIssuerDetails(samlidpLoginURL, Issuer, publicKey, logoutUrl, fingerprint);
    }
	public String createIDPMetadata(String appid, String samlMetaURL, String samlLoginURL, String samlLogoutURL)
			throws IAMException, ResourceException, CertificateException, TransformerException {
		User iam2User = IAMUtil.getCurrentUser();
		AccountsProto.Account.AppAccount.SAMLSpApp app = null;
		if (Util.isValid(appid) && iam2User != null) {
			app = Accounts.getSAMLSpAppURI(iam2User.getZaid(), "_@DOUBLE_SLASH@", appid).GET();
			if (app != null) {
				RootElement rootEle = SamlMetaDataProvider.createMetaData(app.getPublicKey(), samlMetaURL,
						samlLoginURL, samlLogoutURL);
				return SamlProviderUtil.convertDocToString(rootEle.getDocument().getDocumentElement(), false, true);
			}
		}
		return null;
	}
    public boolean updateMaxOrgUsers(int type, long zaaid, String serviceName, long count) throws IAMException {
    	if(Util.getLong(AccountsConfiguration.getConfiguration("max.org.users.update", "2000")) < count) {
    		throw new IAMException(IAMException.IAMErrorCode.O129);
    	}
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(zaid == null) {
        	throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        long zoid = Util.getLong(zaid);
        long activeAccountMembersCount = getAccountMemeberCount(type,zaaid, serviceName,1);
        long activeOrgUsersCount = Util.ORGAPI.getOrgUsersCount(zoid, 1);
        count += count*0.1;
        count +=  activeOrgUsersCount - activeAccountMembersCount ;  
        
        OrgPolicy policy = Util.ORGAPI.getOrgPolicy(zoid);
        if(count <= policy.getMaxAllowedUsers()) {
        	return true;
        }
        return Util.ORGAPI.updateOrgPolicy(zoid, OrgPolicy.Policy.MAX_USERS.getName(), String.valueOf(count));
    }
    @Override
	public List<AccountsProto.Account.AppAccount.SAMLSpApp> getSamlAppsofUser(String zuid, String zaaid) throws IAMException {
		long zaid = Util.appAccountAPI.getZaid(IAMUtil.getLong(zaaid));
		if (zaid != -1) {
			Criteria c1 = new Criteria(Accounts.RESOURCE.SAMLSPUSER.IS_ENABLED, Boolean.valueOf(true));
			Criteria c2 = new Criteria(Accounts.RESOURCE.SAMLSPUSER.ZID, zuid)
					.or(Accounts.RESOURCE.SAMLSPUSER.ZID_TYPE, Integer.valueOf(IAMUtil.ZIDType.GROUP.getOperationType()));
			AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser[] samlUsers = (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser[]) RestProtoUtil.getAllMessages(Accounts.getSAMLSpUserURI(Long.valueOf(zaid), zaaid, "_@DOUBLE_SLASH@")
					.getQueryString().setCriteria(c1.and(c2)).build());
			if (samlUsers != null) {
				List<AccountsProto.Account.AppAccount.SAMLSpApp> samlApps = new ArrayList<>();
				List<String> appIdList = new ArrayList<>();
				for (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser samlUser : samlUsers) {
					if (!appIdList.contains(samlUser.getParent().getAppId())) {
						AccountsProto.Account.AppAccount.SAMLSpApp samlApp = Util.appAccountAPI.getSamlApp(zaaid, samlUser.getParent().getAppId());
						if (samlApp != null && samlApp.getIsEnabled()) {
							if (samlUser.getZidType() == IAMUtil.ZIDType.GROUP.getOperationType()) {
								if (Util.GROUPAPI.isGroupMember(IAMUtil.getLong(samlUser.getZid()),
										IAMUtil.getLong(zuid))) {
									samlApps.add(samlApp);
									appIdList.add(samlApp.getAppId());
								}
							} else {
								samlApps.add(samlApp);
								appIdList.add(samlApp.getAppId());
							}
						}
					}
				}
				return samlApps;
			}
		}
		return null;
	}
	public boolean addAccountAttribute( int orgType, long zaaid, String attributeKey, String attributeValue) throws IAMException {
		if(!IAMUtil.isValid(attributeKey)||!IAMUtil.isValid(attributeValue)) {
			return false;
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		validateAppAccountStatus(orgType, zaid, zaaid);
		RestProtoUtil.POST( Accounts.getAccountAttributeURI(zaid, Long.valueOf(zaaid),attributeKey), 
				AccountsProto.Account.AppAccount.AccountAttribute.newBuilder().setAttributeKey(attributeKey).setAttributeValue(attributeValue).build());
		return true;
	}
	public boolean updateAccountAttribute(int orgType, long zaaid, String attributeKey, String attributeValue) throws IAMException {
		if(!IAMUtil.isValid(attributeKey)||!IAMUtil.isValid(attributeValue)) {
			return false;
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		validateAppAccountStatus(orgType, zaid, zaaid);
		RestProtoUtil.PUT( Accounts.getAccountAttributeURI(zaid, Long.valueOf(zaaid),attributeKey), 
				AccountsProto.Account.AppAccount.AccountAttribute.newBuilder().setAttributeKey(attributeKey).setAttributeValue(attributeValue).build());
		return true;
	}
	
	public boolean deleteAccountAttribute(int orgType, long zaaid, String attributeKey) throws IAMException {
		if(!IAMUtil.isValid(attributeKey)) {
			return false;
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		validateAppAccountStatus(orgType, zaid, zaaid);
		return RestProtoUtil.DELETE( Accounts.getAccountAttributeURI(zaid, Long.valueOf(zaaid),attributeKey));
	}
	public String getAccountAttribute(int orgType, long zaaid, String attributeKey) throws IAMException {
		if(!IAMUtil.isValid(attributeKey)) {
			return null;
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		validateAppAccountStatus(orgType, zaid, zaaid);
		AccountsProto.Account.AppAccount.AccountAttribute attr = (AccountsProto.Account.AppAccount.AccountAttribute) RestProtoUtil.GET( Accounts.getAccountAttributeURI(zaid, Long.valueOf(zaaid),attributeKey));
		if(attr!=null) {
			return attr.getAttributeValue();
		}
		return null;
	}
	public int inviteAddedUsers(int type, long zaaid, String[] emails, String redirectURL) throws IAMException { 			
		AccountsProto.Account.AppAccount appacc = Util.appAccountAPI.getAppAccount(type,zaaid);
		if(appacc==null){
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		String zaid = appacc.getParent().getZaid();
		int count = 0;
		for(String email:emails){
			AccountsProto.Account.User user = (AccountsProto.Account.User) RestProtoUtil.GET( Accounts.getUserURI(zaid, "_@DOUBLE_SLASH@").
				getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, email))
				.addSubResource(Accounts.RESOURCE.USEREMAIL.table(),new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, email))
				.build());
			if(user!=null){
				AccountsProto.Account.User.UserEmail userEmail = user.getUserEmail(0);			
				count++;
				JSONObject json1 = new JSONObject();
				json1.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), userEmail.getEmailId());
				json1.put(AccountsConstants.DigestParams.ZAID.dbValue(), user.getParent().getZaid());
				json1.put(AccountsConstants.DigestParams.ZUID.dbValue(), user.getZuid());
				String appName = "AaaServer";
				if(Util.getCurrentService()!=null){
					appName = Util.getCurrentService().getServiceName();
				}
				json1.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), appName);
				String argsData = json1.toString();
				int confirmationPeriodDays = MailUtil.getConfirmationPeriod("system");
				JSONObject json = new JSONObject();
				json.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), appName);
				json.put("FIRST_NAME",user.getFirstName());
				json.put("ACCOUNT_NAME",appacc.getDisplayName());
				json.put("EMAIL_ID", userEmail.getEmailId());
				json.put("IP_ADDRESS", user.getRegistrationIpAddress());
				json.put("EXPIRY_DAYS", confirmationPeriodDays);
				json.put("Generated_Time", System.currentTimeMillis());
				json.put("SHOW_DIGEST_URL",true);
				
				long resetPeriodinMilliseconds = System.currentTimeMillis()+ (confirmationPeriodDays  * 24 * 60 * 60 * 1000L);
				AccountsProto.Account.Digest.Builder digestBuilder = AccountsProto.Account.Digest.newBuilder()
						.setZid(user.getZuid())
						.setExpiryTime(resetPeriodinMilliseconds)
						.setArgsData(argsData)
						.setZidType("user")
						.setEmailId(userEmail.getEmailId())
						.setAppName(appName)
						.setDigestType(AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue());
				digestBuilder.setServiceUrl(redirectURL);
				SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.W_PL_USER, userEmail.getEmailId(), AccountsConstants.AccountType.ORG, json); 
				sendMail.setZaid( userEmail.getParent().getZaid()).setAppName(appName).setLanguage(user.getLanguageCode()).setDigestBuilder(digestBuilder);
				sendMail.send();
			}
		}
		return count;
	}

	public AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo getSamlAppLogo(String zsaid) throws IAMException {
		Org org = IAMUtil.getCurrentUserOrg();
		if(org==null){
			return null;
		}
		String zoid = String.valueOf(org.getZOID());
		return (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo) RestProtoUtil.GET(Accounts.getSAMLSpAppLogoURI(zoid, "_@DOUBLE_SLASH@", zsaid));
	}
	
}
