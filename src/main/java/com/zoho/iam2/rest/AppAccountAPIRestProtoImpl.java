/*
 * Implements the app-account internal API by turning each call into resource requests. It builds
 * URIs with the Accounts helpers, runs them through RestProtoUtil GET, GETS, POST, PUT, POSTonPUT,
 * DELETE and COUNT, and exchanges AccountsProto messages. Most methods first resolve the owning
 * org id (zaid) from the app-account id (zaaid). They then check the account's service type, its
 * active status or the current user's rights before writing. The class keeps no state of its own;
 * context comes from arguments, the current user and thread-local flags read through IAMUtil and
 * ThreadLocalObjects. Overloads without a type argument fix the type to the BC org type and go
 * back through Util.appAccountAPI, while further groups handle invitations, auto-provision sync
 * configuration, SAML service-provider apps and account attributes.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.api.AppAccountInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.AccountMemberURI;
import com.zoho.accounts.Accounts.AppAccountServiceURI;
import com.zoho.accounts.Accounts.AppAccountURI;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.Accounts.UserEmailURI;
import com.zoho.accounts.AccountsConstants.OrgType;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.resource.Criteria;
import com.zoho.resource.Criteria.Comparator;
import com.zoho.resource.util.ThreadLocalObjects;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.zoho.accounts.Accounts.AccountMemberURI.AccountMemberURIQueryString;
import com.zoho.accounts.Accounts.AppAccountServiceURI.AppAccountServiceURIQueryString;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.Builder;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.resource.ResourceException;
import java.util.Arrays;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.VOMap;
import com.zoho.accounts.AccountsProto.Account.Invitation;
import com.zoho.accounts.AccountsProto.Account.Invitation.InvitationDetails;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.resource.URI;
import java.util.Set;
import org.json.JSONObject;
import com.adventnet.iam.IAMProxy;
import com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails;
import com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails.UserServicePreference;
import java.util.Iterator;
import static com.adventnet.iam.IAMException.IAMErrorCode.AA101;
import static com.adventnet.iam.IAMException.IAMErrorCode.AA103;
import static com.adventnet.iam.IAMException.IAMErrorCode.AA110;
import static com.adventnet.iam.IAMException.IAMErrorCode.O104;
import static com.adventnet.iam.IAMException.IAMErrorCode.U122;
import static com.zoho.accounts.Accounts.RESOURCE;
import static com.zoho.accounts.Accounts.getAccountMemberURI;
import static com.zoho.accounts.Accounts.getAppAccountURI;
import static com.zoho.resource.Criteria.Comparator.IN;
import com.adventnet.iam.UserLite;
import com.zoho.accounts.AccountsProto.Account.AccountConfiguration;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountFinancialSettings;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountPreference;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration;
import com.google.protobuf.Message;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountLogo;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountPolicy;
import com.zoho.accounts.AccountsProto.Account.Policy;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.Accounts.SAMLSpAppLogoURI;
import com.zoho.accounts.Accounts.SAMLSpUserURI;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppAttribute;
import com.zoho.accounts.AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.photo.servlet.SavePhoto;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.SamlIssuerDetails;
import com.adventnet.iam.saml.SAMLEngine;
import com.zoho.accounts.internal.saml.RootElement;
import com.zoho.accounts.internal.saml.SamlMetaDataProvider;
import com.zoho.accounts.internal.saml.SamlSignatureUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.resource.CodecUtil;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.DataFormatException;
import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.TransformerException;
import org.w3c.dom.Document;

/**
 * Has no instance fields, only the static logger; every method works from its arguments, the
 * current request's user and thread-local values.
 */
public class AppAccountAPIRestProtoImpl extends Cacheable implements AppAccountInternalAPI
{
	public static final Logger LOGGER = Logger.getLogger(AppAccountAPIRestProtoImpl.class.getName());
	
	/**
	 * Returns null without a remote call when zaid or zaaid fails IAMUtil.isValid. Otherwise reads
	 * the app account and passes it to validateAppAccountType, which throws AA115 on a
	 * service-type mismatch. When the read finds nothing, the null passes the type check and is
	 * returned as is.
	 */
	private AccountsProto.Account.AppAccount getAppAccount(int type,String zaid,long zaaid) throws IAMException
	{
		if(IAMUtil.isValid(zaid) && IAMUtil.isValid(zaaid))
		{
			AppAccount appAccount= RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid));
			
			validateAppAccountType(type, appAccount);
			
			
			return appAccount;
		}
		
		return null;
	}
	
	/**
	 * The three types BC, DEFAULT and INTERNAL bypass the check, so they match any app account.
	 * Any other type is first converted with ServiceOrgUtil.getconvertedOrgType and then must
	 * equal the account's serviceType, else AA115. A null account never fails, so callers can pass
	 * an unfound result straight in.
	 */
	private void validateAppAccountType(int type, AppAccount appAccount) throws IAMException
	{
		if(type != OrgType.BCOrgType.getType()&&type != OrgType.DEFAULT.getType()&&type != OrgType.INTERNAL.getType())
		{
			// The parameter is overwritten, so the comparison uses the converted type, not the
			// value the caller passed.
			type = ServiceOrgUtil.getconvertedOrgType(type, true);
		
			if(appAccount != null && appAccount.getServiceType() != type)
			{
				throw new IAMException(IAMException.IAMErrorCode.AA115);
			}
		}
	}


	@Override
	public AccountsProto.Account.AppAccount getAppAccount(int type, long zaaid) throws IAMException 
	{
		// The zaid comes from the zaaid; when the zaaid is unknown, the zaid fails validation in
		// the private overload and null is returned.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		return getAppAccount(type, zaid, zaaid);
	}
	
	@Override
	public AccountMember getAccountMember(int type, long zaaid,long zuid,String serviceName) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// All four inputs must be valid or null is returned. serviceName is only checked here; the
		// member URI is built from type and zuid, and the role sub-resource is added so
		// getAccountMemberRoleList is filled.
		if(IAMUtil.isValid(zaid) && IAMUtil.isValid(zaaid) && IAMUtil.isValid(zuid) && IAMUtil.isValid(serviceName))
		{
			return RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid, type, zuid).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));
		}
		return null;
	}

	@Override
	public List<AppAccount> getAppAccounts(long zuid) throws IAMException 
	{
		// The user's org is found from the zuid; with no org there are no app accounts and null is
		// returned.
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		
		if(!IAMUtil.isValid(zaid))
		{
			return null;
		}
		
		// Keeps member rows of this zuid whose IS_ACTIVE is anything other than 2.
		Criteria memberCriteria = new Criteria(RESOURCE.ACCOUNTMEMBER.ZID,zuid).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Comparator.NOT_EQUALS, 2);
		// Only services with ACCOUNT_STATUS 1 qualify, and the "AaaServer" app is left out.
		Criteria serviceCrt = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS,1).and(RESOURCE.APPACCOUNTSERVICE.APP_NAME, Comparator.NOT_EQUALS, "AaaServer");
		
		// First request: the app-account records matching both criteria, with the _@DOUBLE_SLASH@
		// token in the zaaid slot of the URI instead of a single zaaid.
		AppAccountURI appAccountURI = Accounts.getAppAccountURI(zaid,"_@DOUBLE_SLASH@").getQueryString().setCriteria(serviceCrt.and(memberCriteria)).build();
		
		AppAccount[] aas = RestProtoUtil.getAllMessages(appAccountURI);
		
		if(aas == null)
		{
			return null;
		}

		// Second request: the matching services themselves, each carrying its account-member rows
		// filtered again by memberCriteria plus their roles. The merge below attaches them to the
		// accounts from the first request.
		AppAccountServiceURI appAccountServURI = Accounts.getAppAccountServiceURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(serviceCrt.and(memberCriteria)).build();
		
		AppAccountService[] appAccService = RestProtoUtil.getAllMessages(appAccountServURI.addSubResource(RESOURCE.ACCOUNTMEMBER.table(),memberCriteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));
		
		// Type -1 with typeCheckNeeded false, so no service-type check is made on the accounts
		// here.
		return mergeAppAccountServiceTopAppAccount(-1, aas, appAccService,false);
	}
	
	/**
	 * Joins services onto their app accounts by zaaid. Accounts are indexed by getZaaid, then each
	 * service is appended to the account named by its parent's zaaid; every service's parent zaaid
	 * must be present in aas. Returns null if either array is null. The list follows HashMap
	 * order, not input order; e.g. accounts A and B with services sA1, sA2, sB1 give A with [sA1,
	 * sA2] and B with [sB1], in no set order.
	 */
	public List<AppAccount> mergeAppAccountServiceTopAppAccount(int type,AppAccount[] aas,AppAccountService[] appAccService,boolean typeCheckNeeded) throws IAMException
	{
		if(aas == null || appAccService == null)
		{
			return null;
		}
		
		Map<String,AppAccount> appAccMap = new HashMap<String,AppAccount>(aas.length);
		
		for(AppAccount a : aas)
		{
			// A single mismatching account throws AA115 and aborts the whole merge.
			if(typeCheckNeeded)
			{
				validateAppAccountType(type, a);
			}
			
			// If two accounts share a zaaid, the later one replaces the earlier.
			appAccMap.put(a.getZaaid(), a);
		}
		
		for(AppAccountService aps:appAccService)
		{
			AppAccount ap = appAccMap.get(aps.getParent().getZaaid());
			// Proto messages are immutable, so the account is rebuilt with the service added and
			// stored back; repeated services for one zaaid accumulate in array order.
			ap = ap.toBuilder().addAppAccountService(aps).build();
			appAccMap.put(aps.getParent().getZaaid(), ap);
		}
		
		return new ArrayList<AppAccount>(appAccMap.values());
	}
	
	@Override
	public List<AppAccount> _getAppAccountsCredentails(int type, Long[] zaaids) throws IAMException
	{
		// A batch is capped at 1000 ids (U122); an empty array falls through and returns null.
		if(zaaids.length > 1000)
		{
			throw new IAMException(IAMErrorCode.U122);
		}
		else if(zaaids.length > 0)
		{
			// The org is taken from the first id only, so every id in the batch is expected to
			// belong to that same org.
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaids[0]);
			
			if(!IAMUtil.isValid(zaid))
			{
				return null;
			}
			
			// Same query as _getAppAccounts plus the APPACCOUNTPOLICY sub-resource. The (Object[])
			// cast spreads the Long array into the IN values instead of passing it as one object.
			AppAccount[] aas = RestProtoUtil.GETS((Accounts.getAppAccountURI(zaid).getQueryString().addSubResource(RESOURCE.APPACCOUNTPOLICY.table()).setCriteria(new Criteria(RESOURCE.APPACCOUNT.ZAAID,Comparator.IN, (Object[])zaaids))).build());
			// Every returned account is type-checked; one mismatch throws AA115 for the whole
			// batch.
			return aas != null ? checkAndConvertAsList(type, aas) : null;
		}
		
		return null;
		
	}
	
	@Override
	public List<AppAccount> _getAppAccounts(int type, Long[] zaaids) throws IAMException
	{
		// Same limits as the credentials variant: over 1000 ids throws U122, an empty array
		// returns null, and the org comes from the first id.
		if(zaaids.length > 1000)
		{
			throw new IAMException(IAMErrorCode.U122);
		}
		else if(zaaids.length > 0)
		{
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaids[0]);
			
			if(!IAMUtil.isValid(zaid))
			{
				return null;
			}
			
			AppAccount[] aas = RestProtoUtil.GETS((Accounts.getAppAccountURI(zaid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNT.ZAAID,Comparator.IN, (Object[])zaaids))).build());
			return aas != null ? checkAndConvertAsList(type, aas) : null;
		}
		
		return null;
	}
	
	@Override
	public boolean isServiceAdmin(long zuid) throws IAMException
	{
		// Goes through Util.appAccountAPI rather than this class's getAppAccounts, so the
		// membership view is whatever that shared instance returns. The result is true as soon as
		// any service in any app account gives the user a role whose zarid equals that service's
		// SuperAdmin or Admin role zarid, ignoring case.
		List<AccountsProto.Account.AppAccount> allAppAccounts = Util.appAccountAPI.getAppAccounts(zuid);
		
		if(allAppAccounts != null)
		{
			for(AppAccount aa :allAppAccounts)
			{
				// An S101 anywhere in this try abandons the remaining services of this app account
				// only; the loop goes on with the next account.
				try
				{
					if(aa.getAppAccountServiceList() != null && aa.getAppAccountServiceCount() > 0)
					{
						for(AppAccountService aps:aa.getAppAccountServiceList())
						{
							String superAdminZarid = ProtoUtil.getZarid(aps.getAppName(), "SuperAdmin", false);
							String adminZarid = ProtoUtil.getZarid(aps.getAppName(), "Admin", false);
							
							// Only the first member entry is read; getAppAccounts filters the
							// member sub-resource to this zuid, so that entry is the user's own.
							if(aps.getAccountMember(0).getAccountMemberRoleCount() > 0)
							{
								for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole memberRole:aps.getAccountMember(0).getAccountMemberRoleList())
								{
									String zarid = memberRole.getZarid();
									
									if(zarid.equalsIgnoreCase(superAdminZarid) || zarid.equalsIgnoreCase(adminZarid))
									{
										return true;
									}
								}
							}
						}
					}
				}
				catch(IAMException e)
				{
					if(IAMErrorCode.S101 == e.getErrorCodeObj())
					{
						LOGGER.log(Level.WARNING,"Unknown App : "+aa.getAppName(),e);
					}
					else
					{
						// Any error other than S101 stops the scan and propagates.
						throw e;
					}
				}
				
			}
		}
		
		return false;
	}
	
	@Override
	public boolean addAppAccountEmail(int type, long zaaid, String email) throws IAMException {
		// Same as the four-argument form with no password.
		return addAppAccountEmail(type, zaaid, email, null);
	}
	
	@Override
	public boolean addAppAccountEmail(int type, long zaaid, String email, String password) throws IAMException
	{
		// Checks run in this order: email format (U104), email already used by any user (U106),
		// zaaid resolves to an org (AA103), type and status of the app account, then the caller's
		// rights.
		if(!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMErrorCode.U104);
		}
		
		if(Util.USERAPI.isEmailExist(email))
		{
			throw new IAMException(IAMErrorCode.U106);
		}

		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMErrorCode.AA103);
		}
		
		AppAccount appAcc = getAppAccount(type,zaid, zaaid);
			
		validateAppAccountStatus(appAcc, zaid, zaaid);
		
		// Partner admins and app-account admins are both allowed by this call.
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "addAppAccountEmail",true);

		AccountsProto.Account.User.UserEmail ue = AccountsProto.Account.User.UserEmail.newBuilder().setEmailId(email).build();

		// The app account's user is the one whose zuid equals the zaaid; the new user built below
		// also takes the zaaid as its zuid.
		User user = Util.USERAPI.getUser(zaaid);

		String referrer = null;
		
		// The referrer stored on a new user is the web URL of the service for this org type, or
		// the IAM URL when no such service exists.
		OrgType ot = OrgType.valueOf(type,false,true);

		Service service = Util.SERVICEAPI.getService(ot.getServiceName());

		if(service != null)
		{
			referrer = service.getWebUrl();
		}
		else
		{
			referrer = Util.getIAMURL();
		}

		// First email for this account: a user of type "group" with status 3 is created, named
		// after the account's screen name, carrying the email and, if given, the password.
		if(user == null)
		{			
			AccountsProto.Account.User.Builder uB=AccountsProto.Account.User.newBuilder().setZuid(String.valueOf(zaaid))
					.setDisplayName(appAcc.getScreenName())
					.setFirstName(appAcc.getScreenName())
					.setAboutMe("APP : "+appAcc.getAppName())
					.setUserStatus(3)
					.setUserType("group")
					.setReferrer(referrer)
					.addUserEmail(ue);
			
			if(password != null)
			{
				AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder().setPassword(password).build();
				uB.setPassword(p);
			}
			
			RestProtoUtil.POST(Accounts.getUserURI(zaid), uB.build());
			
			return true;
		}

		// A user that already holds this id but is not a group is refused with AA103.
		if(!user.isGroup())
		{
			throw new IAMException(IAMErrorCode.AA103);
		}
		else
		{
			// A supplied password must match the group user's current one (U110) before the email
			// is added; with no password the email is added directly.
			if(password != null && !ProtoUtil.verifyPassword(user.getZaid(),user.getZUID(), password))
			{
				throw new IAMException(IAMErrorCode.U110);
			}
			
			RestProtoUtil.POST(Accounts.getUserEmailURI(zaid, user.getZUID()), ue);
		}

		return true;
	}

	@Override
	public boolean validateRunAsAppAccount(int type, long zaaid, long zuid, String serviceName) throws IAMException 
	{
		// The type must convert to a known org type; -1 from the conversion throws AA115 before
		// any lookup.
		int ot = ServiceOrgUtil.getconvertedOrgType(type, true);
		if(ot == -1)
		{
			throw new IAMException(IAMErrorCode.AA115);
		}

		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid) )
		{
			return false;
		}
		
		// The app account must have ACCOUNT_STATUS 1, and member rows with IS_ACTIVE 2 are
		// excluded.
		Criteria criteria = new Criteria(RESOURCE.APPACCOUNT.ACCOUNT_STATUS,1).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Comparator.NOT_EQUALS, 2);
		
		AccountMemberURI uri = null;
		// DEFAULT type puts the _@DOUBLE_SLASH@ token in the service slot of the member URI; other
		// types address that service type directly.
		if(type == OrgType.DEFAULT.getType())
		{
			uri = Accounts.getAccountMemberURI(zaid, zaaid, "_@DOUBLE_SLASH@", zuid);
		}
		else
		{
			uri = Accounts.getAccountMemberURI(zaid, zaaid, type, zuid);
		}
		
		AccountMember member = RestProtoUtil.GET(uri.getQueryString().setCriteria(criteria).build());
		
		// Only IS_ACTIVE exactly 1 counts; e.g. a member found with IS_ACTIVE 0 yields false.
		return member != null && member.getIsActive() == 1;
	}

	@Override
	public long getZaid(int type, long zaaid) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// -1 when the zaaid does not resolve to an org; type plays no part.
		return zaid != null ? IAMUtil.getLong(zaid) : -1;
	}

	@Override
	public List<UserEmail> getAppAccountEmails(int type, long zaaid) throws IAMException
	{
		// The emails are those of the user whose id is the zaaid; type plays no part and no status
		// or rights check is made.
		return Util.USERAPI.getUserEmail(zaaid);
	}

	@Override
	public boolean deleteAppAccountEmail(int type, long zaaid, String email) throws IAMException
	{
		// Same guard order as adding: format (U104), org (AA103), account status, then rights. The
		// result is the DELETE outcome.
		if (!IAMUtil.isValidEmailId(email))
		{
			throw new IAMException(IAMErrorCode.U104);
		}

		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMErrorCode.AA103);
		}
		
		validateAppAccountStatus(type, zaid, zaaid);
		
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "deleteAppAccountEmail",true);
		
		UserEmailURI emailuri = Accounts.getUserEmailURI(zaid, zaaid, email);
		return RestProtoUtil.DELETE(emailuri);
	}

	@Override
	public boolean resetAppAccountPassword(int type, long zaaid, String password) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		
		// Rights are checked before status here, the reverse of the email methods. The reset
		// itself is delegated to CSPersistenceAPIImpl.resetPassword with the zaaid as the user id.
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "resetAppAccountPassword",true);
		
		validateAppAccountStatus(type, zaid, zaaid);
		
		return CSPersistenceAPIImpl.resetPassword(zaaid, password);
	}
	
	/**
	 * Default overload: app-account admins are allowed.
	 */
	public void validateCurrentUserRoleForAPIAccess(int type, String zaid, long zaaid, String invokerMethod,boolean isPartnerAdminAllowed) throws IAMException {
		validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, invokerMethod, isPartnerAdminAllowed,true);
	}
	
	
	/**
	 * Throws ACL01 unless the current user passes one of these, tried in order: the ignore_api_acl
	 * thread flag, org admin of the same org, app-account admin (when allowed), partner admin of
	 * the parent org (when allowed), an org whose contact is -1, or the IAMAdmininistrator role.
	 * Returns normally on success.
	 */
	public void validateCurrentUserRoleForAPIAccess(int type, String zaid, long zaaid, String invokerMethod,boolean isPartnerAdminAllowed,boolean isAAppAccountAdminAllowed) throws IAMException {
		User currentUser = IAMUtil.getCurrentUser();
		
		// The thread-local flag must hold exactly the string "true"; it skips every other check.
		if(Boolean.TRUE.toString().equals(ThreadLocalObjects.getThreadLocal("ignore_api_acl")))
		{
			return;
		}
		
		// Org admins whose org is zaid pass at once; everyone else, including a null current user,
		// goes through the fallbacks below.
		if(((currentUser == null || !currentUser.isOrgAdmin())) || !currentUser.getZaid().equals(zaid))
		{
			// Looks up the current user's member row for each service; this costs one remote read
			// per service of the app account.
			if( currentUser != null && isAAppAccountAdminAllowed &&  isAppAccountAdmin(type, zaid, zaaid, currentUser.getZUID()))
			{
				return;
			}
			
			boolean result = false;
			
			Org apiOrg = null;
			if(isPartnerAdminAllowed)
			{
				apiOrg = Util.ORGAPI.getOrg(zaid);
			    // A partner admin passes when the target org's parent ZAID equals the user's own
			    // ZOID; a null user short-circuits to false.
			    result = currentUser != null && currentUser.isPartnerAdmin() && apiOrg.getParentZAID() == currentUser.getZOID();
			}
			
			if(!result)
			{
				// Reuses the org fetched for the partner check, fetching it only when that check
				// was skipped.
				apiOrg = isPartnerAdminAllowed?apiOrg:Util.ORGAPI.getOrg(zaid);
				// An org whose contact is -1 lets any caller through.
				if(apiOrg != null && apiOrg.getOrgContact() == -1)
				{
					result = true;
				}
			}
			
			String[] roles = {"IAMAdmininistrator"};
			// Last fallback: the IAMAdmininistrator role. Failing it logs the method, org and
			// user, then throws ACL01.
			if(!result && !Util.isUserinIAMRole(currentUser, roles))
			{
				LOGGER.log(Level.INFO,"ERROR - API Access Denied for current user role. InvokerMethod is {0}, RequestedZOID is {1}, currentUser is {2}",new Object[]{invokerMethod,zaid,currentUser});
				throw new IAMException(IAMErrorCode.ACL01);
			}
		}
	}
	
	private boolean isAppAccountAdmin(int type,String zaid,long zaaid,long zuid) throws IAMException {
	
		// Null when the org is unknown or the account has no services, making the answer false.
		List<AppAccountService> appSerices = getAppAccountServices(zaid, zaaid);
		
		if(appSerices == null)
		{
			return false;
		}
		
		for(AppAccountService apS:appSerices)
		{
			// getAccountMember builds its URI from type, so the same member row is read for each
			// service; what varies per service is the pair of role zarids compared below.
			AccountMember appAccountMember = Util.appAccountAPI.getAccountMember(type, zaaid, zuid, apS.getAppName());
			
			if(appAccountMember != null)
			{
				String superAdminZarid = ProtoUtil.getZarid(apS.getAppName(), "SuperAdmin", false);
				String adminZarid = ProtoUtil.getZarid(apS.getAppName(), "Admin", false);
				
				if(appAccountMember.getAccountMemberRoleCount() > 0)
				{
					for(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole memberRole:appAccountMember.getAccountMemberRoleList())
					{
						String zarid = memberRole.getZarid();
						
						// Matches ignore case; the first SuperAdmin or Admin zarid found answers
						// true.
						if(zarid.equalsIgnoreCase(superAdminZarid) || zarid.equalsIgnoreCase(adminZarid))
						{
							return true;
						}
					}
				}
				
			}
		}
		
		return false;
	}


	@Override
	public List<AppAccount> getAllAppAccountsForService(int type, String serviceName, long zuid) throws IAMException
	{
		// Same two-step fetch as getAppAccounts, but narrowed to one service name and with type
		// checking on.
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		
		if(zaid == null)
		{
			return null;
		}
		
		Criteria memberCriteria = new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, zuid).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Comparator.NOT_EQUALS, 2);
		// The service must have ACCOUNT_STATUS 1 and APP_NAME equal to serviceName; memberCriteria
		// restricts to this user and drops IS_ACTIVE 2.
		Criteria appServiceCrit = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, 1).and(RESOURCE.APPACCOUNTSERVICE.APP_NAME, Comparator.EQUALS, serviceName);
		AppAccountURI appAccountURI = Accounts.getAppAccountURI(zaid, "_@DOUBLE_SLASH@").getQueryString().setCriteria(appServiceCrit.and(memberCriteria)).build();
		
		AppAccount[] aas = RestProtoUtil.getAllMessages(appAccountURI);
		
		if(aas == null)
		{
			return null;
		}
		
		AppAccountServiceURI appAccountServURI = Accounts.getAppAccountServiceURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(appServiceCrit.and(memberCriteria)).build();
		
		AppAccountService[] appAccService = RestProtoUtil.getAllMessages(appAccountServURI.addSubResource(RESOURCE.ACCOUNTMEMBER.table(), memberCriteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));
		
		// typeCheckNeeded is true, so one account of a different service type throws AA115 for the
		// whole result.
		return mergeAppAccountServiceTopAppAccount(type,aas, appAccService,true);
	}


	@Override
	public List<AppAccount> getAllAppAccountsCredentialsForService(int type, String serviceName, long zuid) throws IAMException
	{
		// Identical to getAllAppAccountsForService except that the first query also brings the
		// APPACCOUNTPOLICY sub-resource with each account.
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);

		if (zaid == null)
		{
			return null;
		}

		Criteria memberCriteria = new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, zuid)
		.and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Comparator.NOT_EQUALS,2);
		Criteria appServiceCrit = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, 1)
		.and(RESOURCE.APPACCOUNTSERVICE.APP_NAME,Comparator.EQUALS,serviceName);

		AppAccountURI appAccountURI = (AppAccountURI) Accounts.getAppAccountURI(zaid,"_@DOUBLE_SLASH@").getQueryString().addSubResource(RESOURCE.APPACCOUNTPOLICY.table()).setCriteria(appServiceCrit.and(memberCriteria)).build();
		AppAccount[] aas = (AppAccount[]) RestProtoUtil.getAllMessages(appAccountURI);

		if (aas == null)
		{
			return null;
		}

		AppAccountServiceURI appAccountServURI = Accounts.getAppAccountServiceURI(zaid,"_@DOUBLE_SLASH@","_@DOUBLE_SLASH@").getQueryString().setCriteria(appServiceCrit.and(memberCriteria)).build();
		AppAccountService[] appAccService = (AppAccountService[]) RestProtoUtil.getAllMessages(appAccountServURI.addSubResource(RESOURCE.ACCOUNTMEMBER.table(),memberCriteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));

		return mergeAppAccountServiceTopAppAccount(type, aas, appAccService, true);
	}

	@Override
	public long getDefaultZaaid(int type, long zuid, String serviceName) throws IAMException 
	{
		// Production environment default.
		return Util.appAccountAPI.getDefaultZaaid(type,zuid,serviceName, AccountsConstants.Environment.PRODUCTION.getasInt());
	}
	
	@Override
	public long getDefaultZaaid(int type, long zuid, String serviceName,int environment) throws IAMException 
	{
		// The service id keys the user's service details and preferences; the org id comes from
		// the user.
		int serviceID = ProtoUtil.getServiceId(serviceName);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);

		if (!IAMUtil.isValid(zaid))
		{
			return -1L;
		}

		// Two storage schemes. In production with "default.servicedetails.migrated" set to "true",
		// the default lives in the defaultAppAccount field of UserServiceDetails. In every other
		// case it is a UserServicePreference under the key from
		// Util.getDefaultOrgKey(environment).
		if(environment==AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated", "false")))
		{
			com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails usd= (com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails) RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, serviceID));

			// In the migrated scheme a missing or empty field gives -1 without falling back to the
			// preference.
			if( usd != null && usd.hasDefaultAppAccount() && Util.isValid(usd.getDefaultAppAccount()))
					return IAMUtil.getLong(usd.getDefaultAppAccount());
		}

		else
		{
			String key = Util.getDefaultOrgKey(environment);
			com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails.UserServicePreference   pref  = (com.zoho.accounts.AccountsProto.Account.User.UserServiceDetails.UserServicePreference) RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid,String.valueOf(zuid),String.valueOf(serviceID),key));

			// A valid preference value is parsed as the zaaid; e.g. "12345" gives 12345L.
			if( pref != null && Util.isValid(pref.getPreferenceValue()))
				return IAMUtil.getLong(pref.getPreferenceValue());
		}
		
		// -1 means no default is set or the user has no org.
		return -1L;
	}

	@Override
	public List<AppAccountService> getAppAccountServices(int type, long zaaid) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// type is not used; every service of the app account is returned.
		return getAppAccountServices(zaid,zaaid);
	}

	private List<AppAccountService> getAppAccountServices(String zaid, long zaaid) throws IAMException 
	{
		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}

		AppAccountServiceURI aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid);
		AppAccountService[] aas = (AppAccountService[]) RestProtoUtil.getAllMessages(aasURI);

		if (aas == null)
		{
			return null;
		}

		// Arrays.asList returns a fixed-size list backed by the fetched array; adding to it throws
		// UnsupportedOperationException.
		return Arrays.asList(aas);
	}

	@Override
	public AppAccountService getAppAccountService(int type, long zaaid, String serviceName) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
	
		// The service is addressed by type; serviceName is not part of the URI.
		AppAccountServiceURI aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid, type);
		return (AppAccountService) RestProtoUtil.GET(aasURI);
	}

	@Override
	public List<AppAccountService> getAppAccountService(int type, long zaaid, long zuid) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}

		// No criteria are set on the services themselves; their member rows are limited to zuid
		// with IS_ACTIVE 2 excluded, and the rows' roles are attached.
		AppAccountServiceURIQueryString aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid).getQueryString();
		AppAccountService[] aas = (AppAccountService[]) RestProtoUtil
				.getAllMessages(aasURI.build().addSubResource(RESOURCE.ACCOUNTMEMBER.table(),
						new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, zuid).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,
								Comparator.NOT_EQUALS,2))
						.addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));

		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	@Override
	public List<AppAccountService.AccountMember> getAccountMember(int type, long zaaid, long zuid) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
	
		// The _@DOUBLE_SLASH@ token fills the service slot, so rows of this zuid are requested
		// without naming one service type; roles are attached.
		AccountMemberURIQueryString aasURI = Accounts.getAccountMemberURI(zaid,zaaid,"_@DOUBLE_SLASH@", zuid).getQueryString().addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table());
		AppAccountService.AccountMember[] aas = (AppAccountService.AccountMember[]) RestProtoUtil.getAllMessages(aasURI.build());

		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	@Override
	public List<AppAccountService.AccountMember> _getAccountMember(int type, long zaaid, long zuid,String[] serviceNames) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
		// Restricted to services whose APP_NAME is in serviceNames.
		AccountMemberURIQueryString aasURI = Accounts.getAccountMemberURI(zaid,zaaid,"_@DOUBLE_SLASH@", zuid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME,Comparator.IN,serviceNames)).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table());
		AppAccountService.AccountMember[] aas = (AppAccountService.AccountMember[]) RestProtoUtil.getAllMessages(aasURI.build());

		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	@Override
	public List<AppAccountService> _getAppAccountServices(int type, long zaaid, String[] serviceNames) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
		// No member data is attached; only the services whose APP_NAME is listed.
		AppAccountServiceURIQueryString aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME,Comparator.IN,serviceNames));
		AppAccountService[] aas = (AppAccountService[]) RestProtoUtil.getAllMessages(aasURI.build());

		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	@Override
	public List<AppAccountService> _getAppAccountServices(int type, long zaaid,long zuid, String[] serviceNames) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

		if (!IAMUtil.isValid(zaid))
		{
			return null;
		}
		 
		// memberCriteria is applied twice. In the top criteria it keeps only services where this
		// zuid has a row with IS_ACTIVE other than 2. On the member sub-resource it attaches only
		// that zuid's row.
		Criteria memberCriteria = new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, zuid)
		.and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Comparator.NOT_EQUALS,2);
		
		AppAccountServiceURIQueryString aasURI = Accounts.getAppAccountServiceURI(zaid, zaaid).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME,Comparator.IN,serviceNames).and(memberCriteria));
		
		AppAccountService[] aas = (AppAccountService[]) RestProtoUtil.getAllMessages(aasURI.build().addSubResource(RESOURCE.ACCOUNTMEMBER.table(),memberCriteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()));
		
		if (aas == null)
		{
			return null;
		}

		return Arrays.asList(aas);
	}

	public long createAppAccount(int type, String zaid, long zuid, String serviceName, String screenName,
			String displayName, boolean addAccountMember, String accountMemberRoleZARID) throws IAMException 
	{
		// Defaults: NORMAL_ORG exposure and PRODUCTION environment.
		return createAppAccount(type,zaid,zuid,serviceName,screenName,displayName,addAccountMember,accountMemberRoleZARID,AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType(),AccountsConstants.Environment.PRODUCTION.getasInt());
	}
	
	public long createAppAccount(int type, String zaid, long zuid, String serviceName, String screenName, String displayName,boolean addAccountMember, String accountMemberRoleZARID,int isExposed,int environment) throws IAMException 
	{
		// A missing zaid is taken from the user's org; it can still be null when the user has
		// none.
		if (zaid == null)
		{
			zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		}
		
		// An unknown exposure value falls back to NORMAL_ORG, and the environment is normalised by
		// getValidEnvironment.
		if(AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed)==null){
			isExposed=AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType();
		}
		environment=AccountsConstants.Environment.getValidEnvironment(environment);
		
		boolean addOrg = false;
		// The account is read only to learn its type; null when zaid is null or nothing is found.
		Account acc = zaid != null ? (Account) RestProtoUtil.GET(Accounts.getAccountURI(zaid)) : null;
		AccountsConstants.AccountType accType = acc != null ? AccountsConstants.AccountType.getAccountType(acc.getAccountType()) : null;

		// An account that is not an org gets a new org first.
		if(zaid == null || (accType!=null && !accType.isOrg()))
		{
			addOrg = true;
		}
		// A new org is created, named by screenName and displayName with zuid, and its id becomes
		// zaid; -1 from addOrg throws O101.
		if (zaid == null || addOrg)
		{
			long zoid = Util.ORGAPI.addOrg(screenName, displayName, zuid);
			if ( zoid == -1)
			{
				throw new IAMException(IAMException.IAMErrorCode.O101);
			}
			else
			{
				zaid = zoid + "";
			}
		}

		// When the current user is the zuid being served, it is replaced with a fresh read of that
		// user.
		if(IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getZUID() == zuid)
		{
			IAMUtil.setCurrentUser(Util.USERAPI.getUser(zuid));
		}
		
		// Only for an existing org or client account. An org refuses types that
		// CSUtil.isValidAppAccountType rejects, and a CLIENT account refuses types invalid for the
		// client portal, both with AA115. Freshly created orgs skip this.
		if( (!addOrg && (((accType.isOrg() && !CSUtil.isValidAppAccountType(type)) || (AccountsConstants.AccountType.CLIENT.equals(accType)  &&  !CSUtil.isValidAppAccountTypeForClientPortal(type)))))
		)
		{
			throw new IAMException(IAMException.IAMErrorCode.AA115);
		}

		// Service entry for the new account; subServiceType keeps the raw type, while the
		// account's serviceType below uses the converted one.
		Builder accBuilder = AppAccountService.newBuilder().setAppName(serviceName).setZuid(String.valueOf(zuid)).setSubServiceType(type).setIsExposed(isExposed).setEnvironment(environment);
		if (addAccountMember)
		{
			accBuilder.addAccountMember(AccountMember.newBuilder().setZid(String.valueOf(zuid))
					.addAccountMemberRole(AccountMemberRole.newBuilder().setZarid(accountMemberRoleZARID)));
		}
	
		// Duplicate check: an app account in the org with this screen name and app name, its
		// services limited to this app name or this sub type. Any hit throws the Z102 resource
		// error.
		AppAccount oldacc = (AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(zaid).getQueryString()
				.setCriteria(new Criteria(RESOURCE.APPACCOUNT.SCREEN_NAME, screenName)
						.and(RESOURCE.APPACCOUNT.APP_NAME, serviceName))
				.addSubResource(
						RESOURCE.APPACCOUNTSERVICE.table(), new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME, serviceName)
								.or(new Criteria(RESOURCE.APPACCOUNTSERVICE.SUB_SERVICE_TYPE, type)))
				.build());

		if (oldacc != null)
		{
			throw new IAMException(ResourceException.ResourceErrorCode.Z102.name(), ResourceException.ResourceErrorCode.Z102.getDescription());
		}
		
		// serviceType is the converted org type, and the account's app name is derived from it.
		int serviceType=ServiceOrgUtil.getconvertedOrgType(type,true);
		
		String appName = ServiceOrgUtil.getServiceNameFromOrgType(serviceType,true,true);
		
		// BC, default and internal types take the requested service name
		
		if(appName.equalsIgnoreCase(AccountsConstants.OrgType.BCOrgType.getServiceName()) || appName.equalsIgnoreCase(AccountsConstants.OrgType.DEFAULT.getServiceName()) || appName.equalsIgnoreCase(AccountsConstants.OrgType.INTERNAL.getServiceName()))
		{
			LOGGER.log(Level.INFO, "BCType or Default used by {0}", serviceName);
			appName=serviceName;
		}

		AppAccountURI appuri= Accounts.getAppAccountURI(zaid);
		
		// When conversion changed the type, the POST carries the x-appaccount-type-missmatch
		// attribute set to true.
		if(serviceType != type )
		{
			appuri.addAttribute("x-appaccount-type-missmatch",true);
		}
		// The created zaaid is the resource instance of the returned URI, parsed as a long.
		String zaaid = RestProtoUtil
				.POST(appuri,
						AppAccount.newBuilder().setAppName(appName).setScreenName(screenName)
								.setDisplayName(displayName).setZuid(zuid + "").setIsExposed(isExposed).setEnvironment(environment)
								.addAppAccountService(accBuilder).setServiceType(serviceType).build())
				.getResourceInstance();

		// After creation, a ticket-clear notification for zuid is sent through
		// RedisMessageInterface.
		com.zoho.accounts.messaging.RedisMessageInterface.notifyUserTicketClear(zuid+""); 
		return Long.parseLong(zaaid);
	}

	@Override
	public boolean changeAppAccountStatus(int type, long zaaid, String appName, int status) throws IAMException 
	{
		// appName is not used; the new status is written as given, and true means the PUT returned
		// a resource instance.
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		String retappName = RestProtoUtil
				.PUT(Accounts.getAppAccountURI(zaid, zaaid),
						AppAccount.newBuilder().setAccountStatus(status).build())
				.getResourceInstance();
		if (retappName != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean changeAppAccountServiceStatus(int type, long zaaid, String appName, int status) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		// The service is addressed by type; no status check is made on the app account first.
		String retappName = RestProtoUtil
				.PUT(Accounts.getAppAccountServiceURI(zaid, zaaid, type),
						AppAccount.AppAccountService.newBuilder().setAccountStatus(status).build())
				.getResourceInstance();
		if (retappName != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean associateAppAccountToApp(int type, long zaaid, long zuid, String appName, boolean addAccountMember,
			String accountMemberRoleZARID) throws IAMException 
	{
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid))
		{
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		// Read without a type check; only the status check applies.
		AppAccount appAcc = (AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(zaid, zaaid));
		validateAppAccountStatus(appAcc, zaid, zaaid);
		// The service's subServiceType is the converted type here, whereas createAppAccount stores
		// the raw type.
		int serviceType=ServiceOrgUtil.getconvertedOrgType(type,true);
		
		Builder accBuilder = AppAccountService.newBuilder().setAppName(appName).setSubServiceType(serviceType)
				.setZuid(zuid + "");
		if (addAccountMember)
		{
			accBuilder.addAccountMember(AccountMember.newBuilder().setZid(zuid + "").addAccountMemberRole(
					AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(accountMemberRoleZARID)));
		}

		String retappName = RestProtoUtil.POST(Accounts.getAppAccountServiceURI(zaid, zaaid), accBuilder.build())
				.getResourceInstance();
		if (retappName != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean addAccountMember(int type, long zaaid, long zuid, String appName, String accountMemberRoleZARID)
			throws IAMException 
	{
		// Builds one member with a single role and hands it to the single-member overload.
		return addAccountMember(type,zaaid,appName,AppAccountService.AccountMember.newBuilder().setZid(zuid+"").addAccountMemberRole(AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(accountMemberRoleZARID)).build());
	}

    @Override
    public boolean addAccountMember(int type, long zaaid, String appName,AppAccountService.AccountMember[] accMember)throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type,zaid,zaaid);
        // All members go in one POST. The result is true whenever the POST returns; the resource
        // instance is read but does not affect it.
        URI uri= RestProtoUtil.POST(Accounts.getAccountMemberURI(zaid,zaaid,type),accMember);
        uri.getResourceInstance();       
        return true;
    }

    @Override
    public boolean addAccountMember(int type, long zaaid, String appName, AppAccountService.AccountMember accMember) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type,zaid,zaaid);
        // False when the POST returns no resource instance.
        URI uri= RestProtoUtil.POST(Accounts.getAccountMemberURI(zaid,zaaid,type),accMember);
        String retzuid=uri.getResourceInstance();
        if(retzuid!=null){
            return true;
        }
        return false;
    }

    @Override
    public boolean changeAccountMemberStatus(int type, long zaaid, long zuid, String appName, int status) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type,zaid,zaaid);
        // Only IsActive is sent, so other member fields stay as stored.
        URI uri= RestProtoUtil.PUT(Accounts.getAccountMemberURI(zaid,zaaid,type,zuid),AppAccountService.AccountMember.newBuilder().setIsActive(status).build());
        String retzuid=uri.getResourceInstance();
        if(retzuid!=null){
            return true;
        }
        return false;
    }

    /**
     * Aligns the user's org role with their role in this app account. Returns true when the role
     * is left alone and the changeUserRole result when it changes. Returns false for a missing or
     * inactive member, or for an Admin role in a skipped service. An ACL01 from any step counts as
     * true.
     */
    @Override
    public boolean changeOrgUserRole(int type, long zaaid, long zuid, String serviceName) throws IAMException {
        try {

            AccountMember member = Util.appAccountAPI.getAccountMember(type, zaaid, zuid, serviceName);

            if (member == null || member.getIsActive() !=1) {  //not an active member
                return false;
            }

            // Service names for which an app Admin role does not change the org role; a SuperAdmin
            // role is not affected by this list.
            List<String> skipChangeAsAdmin = (List) AccountsConfiguration.SKIP_CHANGE_USER_ROLE_WHEN_APPACCOUNT_MEMBER_ROLE_AS_ADMIN.getValue();

            
            boolean isMailMigrated = false;
            User user = Util.USERAPI.getUser(zuid);

            // Org super admins are never changed.
            if (user.isOrgSuperAdmin()) {
                return true;
            }

            boolean isSuperAdminInApp = false;
            boolean isAdminInApp = false;
            if (member.getAccountMemberRoleCount() > 0) {
                // The loop stops at the first SuperAdmin or Admin role; both flags are reassigned
                // on each pass, so after the loop they describe only the last role examined.
                for (AccountMember.AccountMemberRole memberRole : member.getAccountMemberRoleList()) {
                    String memberRoleName = ProtoUtil.getRoleName(serviceName, memberRole.getZarid());
                    
                    isSuperAdminInApp = "SuperAdmin".equalsIgnoreCase(memberRoleName);
                    isAdminInApp = "Admin".equalsIgnoreCase(memberRoleName);

                    if (isSuperAdminInApp || isAdminInApp) {
                        break;
                    }
                }
            }

            // App admin case: an org admin already has the role (true). Otherwise SuperAdmin, or
            // Admin in a service not on the skip list, promotes with changeUserRole(zuid, 1);
            // Admin in a skipped service returns false.
            if (isSuperAdminInApp || isAdminInApp) {
                if (user.isOrgSuperAdmin() || user.isOrgAdmin()) {
                    return true;
                }

                if (isSuperAdminInApp || (isAdminInApp && !skipChangeAsAdmin.contains(serviceName))) {
                    return Util.USERAPI.changeUserRole(zuid, 1);
                }

                return false;
            }

            // Not an app admin but an org admin: demote to role 0 unless the user is still an
            // admin elsewhere or, when no "virtualoffice" app account was seen, the org has a
            // verified domain.
            if (user.isOrgAdmin() || user.isOrgSuperAdmin()) {

                List<AppAccount> allAppAccounts = Util.appAccountAPI.getAppAccounts(zuid);
                // The scan of other accounts runs only with more than one app account, so
                // isMailMigrated stays false for a user with one.
                if (allAppAccounts.size() > 1) { //must be a member in any other app account
                    for (AppAccount aa : allAppAccounts) {
                        
                        // Set only when an account named "virtualoffice" is reached before an
                        // early return.
                        if (!isMailMigrated && aa.getAppName().equalsIgnoreCase("virtualoffice")) {
                            isMailMigrated = true;
                        }
                        
                        if (IAMUtil.getLong(aa.getZaaid()) == zaaid) { //just consider other app accounts
                            continue;
                        }

                        List<AppAccountService> appAccountServiceList = aa.getAppAccountServiceList();

                        for (AppAccountService aas : appAccountServiceList) {

                            String appName = aas.getAppName();
                            // Only the first member entry is read; getAppAccounts filters members
                            // to this zuid.
                            AccountMember accountMember = aas.getAccountMember(0);
                            if (accountMember.getAccountMemberRoleCount() > 0) {
                                for (AccountMember.AccountMemberRole memberRole : accountMember.getAccountMemberRoleList()) {
                                    String accMemberRoleName = ProtoUtil.getRoleName(appName, memberRole.getZarid());
                                    
                                    // SuperAdmin anywhere, or Admin in a service not on the skip
                                    // list, keeps the org role and returns true.
                                    if (accMemberRoleName.equalsIgnoreCase("SuperAdmin") || 
                                            !skipChangeAsAdmin.contains(appName) && accMemberRoleName.equalsIgnoreCase("Admin")) {  //still an admin in another app account
                                        return true;
                                    }
                                    
                                }
                            }

                        }
                    }
                }
                
                // Without a "virtualoffice" app account, any verified domain of the org keeps the
                // org role and returns true.
                if(!isMailMigrated){
                    
                    long zaid = Util.appAccountAPI.getZaid(type, zaaid);
                    
                    List<OrgDomain> allOrgDomain = Util.ORGAPI.getAllOrgDomain(zaid);
                    
                    if(allOrgDomain != null){
                        
                        for(OrgDomain orgDomain : allOrgDomain){
                            
                            if(orgDomain.isVerified()){
                                return true;
                            }
                        }
                        
                    }
                    

                }

                // Demotes to org role 0; e.g. an org admin with no admin role in any other app
                // account and no verified org domain.
                return Util.USERAPI.changeUserRole(zuid, 0);
            }

            // Neither an app admin nor an org admin: nothing to change.
            return true;

        } catch (IAMException ex) {
            // Rights failures from the calls above are treated as success.
            if (ex.getErrorCodeObj() == IAMErrorCode.ACL01) {
                return true;
            }

            throw ex;
        }
    }
    
    @Override
    public boolean changeAccountMemberRole(int type, long zaaid, long zuid, String appName, String zarid) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        // Status check before the role swap.
        validateAppAccountStatus(type,zaid,zaaid);
        // Targets the member's role rows, skipping members whose IS_ACTIVE is 2; the same URI
        // serves the delete and the post.
        URI uri=Accounts.getAccountMemberRoleURI(zaid,zaaid,type,zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Criteria.Comparator.NOT_EQUALS,2)).build(); 
        //deleting
        RestProtoUtil.DELETE(uri);
        //creating
        uri= RestProtoUtil.POST(uri,AccountMemberRole.newBuilder().setZarid(zarid).build());
        // The delete and the post are separate requests, so an error on the post leaves the member
        // with its old roles removed.
        String retzuid=uri.getResourceInstance();
        if(retzuid!=null){
            return true;
        }
        return false;
    }

    @Override
    public boolean changeAccountMemberType(int type, long zaaid, String serviceName, long zuid, int memType) throws IAMException {
        // Single user through the batch method.
        return changeAccountMembersType(type, zaaid, serviceName, new Long[]{zuid}, memType);
    }

    @Override
    public boolean changeAccountMembersType(int type, long zaaid, String serviceName, Long[] zuids, int memType) throws IAMException {
        // Up to 500 zuids per call; more throws U122.
        if(zuids.length>500){
            throw new IAMException(IAMErrorCode.U122);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        Accounts.AccountMemberURI uri=Accounts.getAccountMemberURI(zaid,zaaid,type);
        uri.getQueryString().
                setCriteria(new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID,Criteria.Comparator.IN,(Object[])zuids).
                        and(Accounts.RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,Criteria.Comparator.NOT_EQUALS,2));
        //patching
        RestProtoUtil.PUT(uri,AccountMember.newBuilder().setUserType(memType).build());
        // Returns true whenever the PUT returns; the PUT sets only userType.
        return true;
    }

    @Override
    public InvitationDetails getInvitaion(int type, long zaaid, String appName, String emailID) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            return null;
        }
        // Narrowed to this zaaid and app name within the address's invitation details.
        Criteria crt=(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)).and(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,appName));
        InvitationDetails invDet=(InvitationDetails)RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid,emailID).getQueryString().setCriteria(crt).build());
        if(invDet!=null){
           return invDet;
        }
        return null;
    }
    @Override
    public List<InvitationDetails> _getInvitaions(int type, long zaaid, String appName, String[] emails) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            return null;
        }
        Criteria crt=(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)).and(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,appName));
        // Adds an IN filter on the invitation emails to the zaaid and app filter.
        Criteria crt1=crt.and(Accounts.RESOURCE.INVITATION.EMAIL_ID,Criteria.Comparator.IN,emails);
        InvitationDetails[] invDet=(InvitationDetails[])RestProtoUtil.GETS(Accounts.getInvitationDetailsURI(zaid,"_@DOUBLE_SLASH@").getQueryString().setCriteria(crt1).build());
        if(invDet!=null){
           // Copied into a mutable ArrayList, unlike the Arrays.asList results elsewhere.
           List<InvitationDetails> lis=new ArrayList<>();
           for(InvitationDetails inv:invDet){
               lis.add(inv);
           }
           return lis;
        }
        return null;
    }
    @Override
    public List<InvitationDetails> getInvitaions(int type, long zaaid, String appName) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            return null;
        }
        Criteria crt=(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid)).and(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,appName));
        // Leaves out invitations whose INVITE_STATUS is 1.
        Criteria crt1=crt.and(new Criteria(Accounts.RESOURCE.INVITATION.INVITE_STATUS,Criteria.Comparator.NOT_EQUALS,1));
        InvitationDetails[] invDet=(InvitationDetails[])RestProtoUtil.GETS(Accounts.getInvitationDetailsURI(zaid,"_@DOUBLE_SLASH@").getQueryString().setCriteria(crt1).build());
        if(invDet!=null){
           List<InvitationDetails> lis=new ArrayList<>();
           for(InvitationDetails inv:invDet){
               lis.add(inv);
           }
           return lis;
        }
        return null;
    }

    @Override
    public boolean updateInvitaion(int type, long zaaid, String appName, String emailID, int status, String roleName,int orgRole,String invitationDetails) throws IAMException {
        String zaid=RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)){
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type,zaid,zaaid);
        InvitationDetails invDet=(InvitationDetails)RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid,emailID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID,zaaid).and(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME,appName))).build());        
        // The builder starts empty so the PUT carries only the fields set here.
        InvitationDetails.Builder invBuilder=InvitationDetails.newBuilder();
        if(invDet!=null){
            // -1 means leave the status as is.
            if(status!=-1){
                invBuilder.setStatus(status);
            }
            if(roleName!=null){
                invBuilder.setRoleName(roleName);
            }
            // orgRole is written only when a status is also given; its own value is not checked,
            // so a call with status -1 never changes orgRole.
            if(status!=-1){
                invBuilder.setOrgRole(orgRole);
            }
            if(invitationDetails!=null){
                invBuilder.setArgsData(invitationDetails);
            }
                
            RestProtoUtil.PUT(Accounts.getInvitationDetailsURI(zaid,emailID,invDet.getAppaccountInvitationId()),invBuilder.build());
            return true;
        }
        // false when no details exist for this zaaid and app name.
        return false;
    }


    @Override
    public boolean inviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException {

        // No org role for the invitation (-1).
        return inviteUserToAppAccount(type, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, acceptURL, rejectURL, idp, -1);
    }

    @Override
    public boolean inviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, int userOrgRole) throws IAMException {

        // Sends mail, with no custom parameters and no extra details.
        return inviteUserToAppAccount(type, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, acceptURL, rejectURL, idp, userOrgRole, true, null,null);
    }

    @Override
    public boolean inviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, int userOrgRole,
            boolean sendMail, VOMap<Object> customParam,String invitationDetails) throws IAMException {
        // The org of the app account; an unknown zaaid throws AA103.
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if (zaid == null) {
            throw new IAMException(IAMErrorCode.AA103);
        }
        validateAppAccountStatus(type, zaid, zaaid);
        // The user is looked up with the address as given, before it is lowercased below.
        User u = Util.USERAPI.getUser(emailID);
        
        boolean isMobileNo = IAMUtil.isValidIAMMobileFormat(emailID);

        // Email addresses are lowercased, and a new user's address in a blocked domain is refused
        // with U112. An input that is neither an email nor a valid mobile number throws U128.
        if (com.zoho.accounts.internal.util.Util.isValidEmailId(emailID)) {
            emailID = emailID.toLowerCase();
            if (u == null && (IAMUtil.isEmailHavingBlockedEmailDomain(emailID) || DCLUtil.isBlockedEmailDomain(emailID))) {
                throw new IAMException(IAMErrorCode.U112, IAMUtil.getBlockedEmailDomainsPattern() + " mail id cannot be added");
            }
        } else if (!isMobileNo) {
            throw new IAMException(IAMErrorCode.U128);
        }

        // Someone already in this org cannot be invited (O114).
        if (u != null && u.getZaid().equals(zaid)) {
            throw new IAMException(IAMErrorCode.O114);
        }
        // -1 selects the default identity provider.
        if (idp == -1) {
            idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
        }
        String retzuid = null;
        // Details for this app-account invitation: zaaid, role and app always; accept and reject
        // URLs, org role and extra data only when given.
        InvitationDetails.Builder invDetails = InvitationDetails.newBuilder();
        invDetails.setZaaid(zaaid + "").setRoleName(roleName).setAppName(appName);
        if (Util.isValid(acceptURL)) {
            invDetails.setAcceptUrl(acceptURL);
        }
        if (Util.isValid(rejectURL)) {
            invDetails.setRejectUrl(rejectURL);
        }
        if (userOrgRole != -1) {
            invDetails.setOrgRole(userOrgRole);
        }
        if(Util.isValid(invitationDetails)){
            invDetails.setArgsData(invitationDetails);
        }
        JSONObject job = null;
        // An existing invitation for this address in the org decides between updating it and
        // creating a new one.
        Invitation inv = (Invitation) RestProtoUtil.GET(Accounts.getInvitationURI(zaid, emailID));

        // Custom parameters are copied into JSON; an error is logged, and the keys copied before
        // it are kept.
        if (customParam != null) {
            try {
                Set<String> keys = customParam.keySet();
                job = new JSONObject();
                for (String key : keys) {
                    job.put(key, customParam.get(key));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Invalid param map", e);
            }
        }

        if (inv != null) {
            //deleting existing InvitationDetails if present
            Accounts.InvitationDetailsURI invDetUri = Accounts.getInvitationDetailsURI(zaid, emailID);
            invDetUri = invDetUri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)).build();
            try {
                // A failed delete is logged and the new details are still posted.
                if (invDetUri != null && invDetUri.GET() != null) {
                    invDetUri.DELETE();
                }
            } catch (ResourceException e) {
                LOGGER.log(Level.SEVERE, "Exception while deleting the duplicate entry", e);
            }
            // New details are posted and read back by their returned id, so the invitation PUT can
            // carry them as INVITATION_DETAILS.
            URI invu = RestProtoUtil.POST(Accounts.getInvitationDetailsURI(zaid, emailID), invDetails.build());
            retzuid = invu.getResourceInstance();
            InvitationDetails getDet = (InvitationDetails) RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid, emailID, retzuid));
            // The invitation is reset to status 0; first and last name are not changed on this
            // path.
            Invitation.Builder invbuilder = Invitation.newBuilder().setIpAddress(ipAddress).setIdp(idp).setInviteStatus(0);
            URI invUri = Accounts.getInvitationURI(zaid, emailID).addAttribute("INVITATION_DETAILS", getDet);
            if (sendMail) {
                invUri = invUri.addAttribute("send.mail", "true");
            }
            if (job != null && job.length() > 0) {
                invUri = invUri.addAttribute("CUSTOM_PARAM", job);
            }
            invUri.addAttribute("reinvite.restrict", "false");
            // Updates the existing invitation with the attributes set above; retzuid is the id of
            // the newly posted details.
            RestProtoUtil.PUT(invUri, invbuilder.build());
        } else {
            // New invitation: the details are embedded and posted together in one request.
            Invitation.Builder invbuilder = Invitation.newBuilder().setEmailId(emailID).setIpAddress(ipAddress).setIdp(idp);
            if (Util.isValid(firstName)) {
                invbuilder.setFirstName(firstName);
            }
            if (Util.isValid(lastName)) {
                invbuilder.setLastName(lastName);
            }
            invbuilder.addInvitationDetails(invDetails);
            URI invUri = Accounts.getInvitationURI(zaid);
            if (sendMail) {
                invUri = invUri.addAttribute("send.mail", "true");
            }
            if (job != null && job.length() > 0) {
                invUri = invUri.addAttribute("CUSTOM_PARAM", job);
            }
            URI invu = RestProtoUtil.POST(invUri, invbuilder.build());
            retzuid = invu.getResourceInstance();
        }
        // true when the request returned an id.
        if (retzuid != null) {
            return true;
        }
        return false;
    }

	public boolean reInviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, boolean sendMail) throws IAMException {
		// With no invitation for this account and app, a fresh invite is sent through the
		// eleven-argument form, which always sends mail whatever sendMail says.
		AccountsProto.Account.Invitation invitation = Util.appAccountAPI.getAppAccountInvitation(type, zaaid, emailID, appName);
		if(invitation == null ) {
			return inviteUserToAppAccount(type, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, acceptURL, rejectURL, idp);
		}
		
		// The first details entry, which getAppAccountInvitation filters to this zaaid and app.
		AccountsProto.Account.Invitation.InvitationDetails invDet = invitation.getInvitationDetails(0);
		
		if(invDet == null) {
			// A102 if the entry is null.
			throw new IAMException(IAMException.IAMErrorCode.A102);
		}
		
		if(idp == -1) {
			idp = AccountsConstants.IdentityProvider.ZOHO.dbValue();
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// zaid is resolved only here, after the invitation lookup.
		validateAppAccountStatus(type, zaid, zaaid);
		AccountsProto.Account.Invitation.Builder invbuilder = AccountsProto.Account.Invitation.newBuilder().setIpAddress(ipAddress).setIdp(idp).setInviteStatus(0);
		AccountsProto.Account.Invitation.InvitationDetails.Builder invDetails = AccountsProto.Account.Invitation.InvitationDetails.newBuilder();
		boolean isDetailUpdated = false;
		// The role is sent only when it differs from the stored one ignoring case; e.g. stored
		// "Admin" and new "admin" sends nothing. The invitation builder always resets status to 0.
		if(!invDet.getRoleName().equalsIgnoreCase(roleName)) {
			isDetailUpdated = true;
			invDetails.setRoleName(roleName);
		}
		if(firstName != null) {
			invbuilder.setFirstName(firstName);
		}
		if(lastName != null) {
			invbuilder.setLastName(lastName);
		}
		
		// URLs are sent only when given and different from the stored value.
		if(Util.isValid(acceptURL)) {
			if(!invDet.getAcceptUrl().equalsIgnoreCase(acceptURL)) {
				isDetailUpdated = true;
				invDetails.setAcceptUrl(acceptURL);
			}
		}
		if(Util.isValid(rejectURL)) {
			if(!invDet.getRejectUrl().equalsIgnoreCase(rejectURL)) {
				isDetailUpdated = true;
				invDetails.setRejectUrl(rejectURL);
			}
		}
		// The details PUT is always sent with allow.restrict set to true, even when nothing
		// changed; the stored details are then read back for the invitation PUT.
		RestProtoUtil.PUT(Accounts.getInvitationDetailsURI(zaid, emailID, invDet.getAppaccountInvitationId()).addAttribute("allow.restrict", "true"), invDetails.build());
		invDet = (AccountsProto.Account.Invitation.InvitationDetails) RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid, emailID, invDet.getAppaccountInvitationId()));
		// send.mail follows the flag; the invitation update carries the refreshed details.
		URI invu = RestProtoUtil.PUT(Accounts.getInvitationURI(zaid, emailID).addAttribute("send.mail", sendMail ? "true" : "false").addAttribute("INVITATION_DETAILS", invDet), invbuilder.build());
		String retzuid = invu.getResourceInstance();
		if(retzuid != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean reInviteUserToAppAccount(int type, long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException {
		return reInviteUserToAppAccount(type, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, acceptURL, rejectURL, idp, true);
	}
	
	@Override
	public boolean removeAccountMember(int type, long zaaid, long zuid, String appName) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		// Deletes the member row of this service type; appName is not used.
		return RestProtoUtil.DELETE(Accounts.getAccountMemberURI(zaid,zaaid,type,zuid));
	}

	public Iterator<AccountMember> getAccountMemberIterator(int type, long zaaid, String appName, int appMemberStaus) throws IAMException {
		// Iterator access is not offered; both overloads always throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}
	
	public Iterator<AccountMember> getAccountMemberIterator(int type, long zaaid, String appName, int appMemberStatus, String zarid) throws IAMException {
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

	@Override
	public List<AccountMember> getAccountMembers(int type, long zaaid, String appName, int appMemberStaus, int start, int limit) throws IAMException {
		try
		{
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			// An unknown org, zaaid -1 or an invalid appName give null rather than an error.
			if(!IAMUtil.isValid(zaid) || zaaid == -1L || !IAMUtil.isValid(appName)) {
				return null;	
			}
			// Paging guard: start must be at least 0 and limit between 1 and
			// IAMUtil.getIteratorThreshold(), else U122.
			if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()) {
				throw new IAMException(IAMException.IAMErrorCode.U122);
			}
			Accounts.AccountMemberURI accMemUri = (Accounts.AccountMemberURI) Accounts.getAccountMemberURI(zaid,zaaid,type).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table());
			// -1 means every status except IS_ACTIVE 2; any other value selects that exact status.
			if(appMemberStaus != -1)
			{
				accMemUri = accMemUri.getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, appMemberStaus)).build();
			}
			else
			{
				accMemUri = accMemUri.getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Criteria.Comparator.NOT_EQUALS, 2)).build();
			}
			// Returns null rather than an empty list when the page is empty.
			AccountMember[] accMember = (AccountMember[]) RestProtoUtil.getAllMessages(accMemUri, start, limit);
			if(accMember != null && accMember.length > 0) {
				return Arrays.asList(accMember);
			}
		}
		catch (Exception ex) { 
			// IAMExceptions pass through; any other exception is wrapped as Z101.
			if(ex instanceof IAMException){
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
		return null;
	}
	
	public List<AccountMember> getAccountMembers(int type, long zaaid, String appName, int appMemberStatus, String zarid, int start, int limit) throws IAMException {
		try
		{
			// "-1" as zarid, an invalid zarid or appName, or zaaid -1 give null.
			if(!IAMUtil.isValid(appName) || !IAMUtil.isValid(zarid) || zaaid == -1L || ("-1").equalsIgnoreCase(zarid)) {
				return null;
			}
			
			//Validate the role and return null if not valid.
			String roleName = ProtoUtil.getRoleName(appName, zarid);
			if(!IAMUtil.isValid(roleName)) {
				return null;
			}
			
			String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
			if(!IAMUtil.isValid(zaid)) {
				return null;	
			}
			
			if(start < 0 || limit <= 0 || limit > IAMUtil.getIteratorThreshold()) {
				throw new IAMException(IAMException.IAMErrorCode.U122);
			}
			
			Accounts.AccountMemberURI accMemUri = Accounts.getAccountMemberURI(zaid,zaaid,type);
			Criteria criteria = null;
			if(appMemberStatus != -1)
			{
				criteria = new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, appMemberStatus);
			}
			else
			{
				criteria = new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Criteria.Comparator.NOT_EQUALS, 2);
			}
			// Adds the ZARID filter, so only members holding that role come back.
			criteria = criteria.and(new Criteria(RESOURCE.ACCOUNTMEMBER.ZARID,zarid));
			accMemUri = (Accounts.AccountMemberURI) accMemUri.getQueryString().setCriteria(criteria).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()).build();
			AccountMember[] accMember = (AccountMember[]) RestProtoUtil.getAllMessages(accMemUri, start, limit);
			
			if(accMember != null && accMember.length > 0) {
				return Arrays.asList(accMember);
			}
		}
		catch (Exception ex) { 
			if(ex instanceof IAMException){
				throw (IAMException)ex;
			}
			throw new IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
		return null;
	}

	@Override
	public List<AccountMember> _getAccountMembers(int type, long zaaid, String appName, Long[] zids) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			return null;
		}
		// Members of this service type among the listed zids, IS_ACTIVE 2 excluded, with roles; no
		// cap on the number of zids here.
		Accounts.AccountMemberURI accMemUri = (Accounts.AccountMemberURI) Accounts.getAccountMemberURI(zaid,zaaid,type).addSubResource(RESOURCE.ACCOUNTMEMBERROLE.table()).getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.ZID, Criteria.Comparator.IN, zids).and(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Criteria.Comparator.NOT_EQUALS, 2)).build();
		AccountMember[] accMember = (AccountMember[]) RestProtoUtil.getAllMessages(accMemUri);
		if(accMember != null && accMember.length > 0) {
			return Arrays.asList(accMember);
		}
		return null;
	}
	
	@Override
	public boolean changeDefaultAppAccount(int type, long zuid, String appName, long defaultZaaid) throws IAMException {
		// Production environment default.
		return Util.appAccountAPI.changeDefaultAppAccount(type, zuid, appName, AccountsConstants.Environment.PRODUCTION.getasInt(), defaultZaaid);
	}
	
	@Override
	public boolean changeDefaultAppAccount(int type, long zuid, String appName, int environment, long defaultZaaid) throws IAMException {
		// Same two storage schemes as getDefaultZaaid. In migrated production the default is set
		// or cleared on UserServiceDetails; when that branch writes nothing, control falls through
		// to the preference scheme below.
		environment = AccountsConstants.Environment.getValidEnvironment(environment);
		String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.U101);
		}
		Service app = IAMProxy.getInstance().getServiceAPI().getService(appName);
		if(environment == AccountsConstants.Environment.PRODUCTION.getasInt() && "true".equals(AccountsConfiguration.getConfiguration("default.servicedetails.migrated", "false"))){
			// -1 clears the default by writing an empty defaultAppAccount, but only when service
			// details already exist.
			if(defaultZaaid == -1L){
				if(app == null) {
					throw new IAMException(IAMException.IAMErrorCode.S101);
				}
				UserServiceDetails used = (UserServiceDetails) RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, app.getServiceId()));
				if(used != null) {
					return RestProtoUtil.POSTonPUT(Accounts.getUserServiceDetailsURI(zaid, zuid, app.getServiceId()), UserServiceDetails.newBuilder().setAppId(String.valueOf(app.getServiceId())).setDefaultAppAccount("").build()) != null;
				}
			}
			else {
				// A new default must be an app account where the user is a member with IS_ACTIVE
				// exactly 1, and that account must pass the status check.
				if(zaid != null && RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, defaultZaaid, type, zuid).getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, 1)).build()) != null)
				{
					validateAppAccountStatus(type, zaid, defaultZaaid);
					if(app != null) {
						return RestProtoUtil.POSTonPUT(Accounts.getUserServiceDetailsURI(zaid, zuid, app.getServiceId()), UserServiceDetails.newBuilder().setAppId(String.valueOf(app.getServiceId())).setDefaultAppAccount(String.valueOf(defaultZaaid)).build()) != null;
					}
					else {
						throw new IAMException(IAMException.IAMErrorCode.S101);
					}
				}
			}
		}
		// Preference scheme: a missing service throws S101.
		if(app == null) {
			throw new IAMException(IAMException.IAMErrorCode.S101);
		}
		String key = Util.getDefaultOrgKey(environment);
		UserServicePreference used = (UserServicePreference) RestProtoUtil.GET(Accounts.getUserServicePreferenceURI(zaid, zuid, app.getServiceId(), key));
		// -1 deletes the existing preference and returns the delete result; with none stored, the
		// result is true.
		if(defaultZaaid == -1L) {
			if(used != null)	{
				return RestProtoUtil.DELETE(Accounts.getUserServicePreferenceURI(zaid, zuid, app.getServiceId(), key));
			}
		}
		else {
			if(zaid != null && RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, defaultZaaid, type, zuid).getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, 1)).build()) != null) {
				validateAppAccountStatus(type, zaid, defaultZaaid);
				if(used != null) {
					// Setting the same default again returns false and writes nothing.
					if(used.getPreferenceValue().equalsIgnoreCase(String.valueOf(defaultZaaid))){
						return false;
					}
					RestProtoUtil.PUT(Accounts.getUserServicePreferenceURI(zaid, String.valueOf(zuid), app.getServiceId(), key), AccountsProto.Account.User.UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(defaultZaaid)).build());
				}
				else {
					// With no preference yet, service details carrying the preference are created
					// when they do not exist; otherwise the preference alone is posted.
					UserServiceDetails usd = (UserServiceDetails) RestProtoUtil.GET(Accounts.getUserServiceDetailsURI(zaid, zuid, app.getServiceId())); 
					if(usd == null) {
						UserServiceDetails.Builder usdb = UserServiceDetails.newBuilder().setAppId(String.valueOf(app.getServiceId()));
						usdb.addUserServicePreference(UserServiceDetails.UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(defaultZaaid)));
						RestProtoUtil.POST(Accounts.getUserServiceDetailsURI(zaid, String.valueOf(zuid)), usdb.build());
					}
					else {
						RestProtoUtil.POST(Accounts.getUserServicePreferenceURI(zaid, String.valueOf(zuid), app.getServiceId(), key), UserServicePreference.newBuilder().setPreferenceKey(key).setPreferenceValue(String.valueOf(defaultZaaid)).build());
					}
				}
			}
		}
		// Also true when the user is not an active member of defaultZaaid, in which case nothing
		// was written.
		return true;
	}
	
	@Override
	public AccountsProto.Account.AppAccount getAppAccountByScreenName(int type, long zaid, String serviceName, String screenName) throws IAMException {
		// Takes zaid directly; no type or status check, and null when no account matches screen
		// and app name.
		return (AccountsProto.Account.AppAccount) RestProtoUtil.GET(Accounts.getAppAccountURI(Long.valueOf(zaid)).getQueryString().setCriteria(new Criteria(RESOURCE.APPACCOUNT.SCREEN_NAME, screenName).and(RESOURCE.APPACCOUNT.APP_NAME, serviceName)).build());
	}

	@Override
	public boolean changeAppAccountDisplayName(int type, long zaaid, String displayName) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		
		// true when the PUT returns a URI.
		return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setDisplayName(displayName).build()) != null;
	}

	@Override
	public boolean changeAppAccountScreenName(int type, long zaaid, String screenName) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setScreenName(screenName).build()) != null;
	}

	@Override
	public boolean updateAppAccountDescription(int type, long zaaid, String description) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		// Unlike display and screen name changes, no status check is made.
		return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setDescription(description).build()) != null;
	}

	@Override
	public boolean associateParentAppAccount(int type, long zaaid, int parentzaaidType, long parentZaaid) throws IAMException {
		// A parent id of -1 is refused with AA109.
		if(parentZaaid == -1L) {
			throw new IAMException(IAMException.IAMErrorCode.AA109);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		// Stores the parent zaaid and its org type; always true once the PUT returns.
		RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setParentZaaid(String.valueOf(parentZaaid)).setParentOrgType(parentzaaidType).build());
		return true;
	}

	@Override
	public boolean associateDirectoryAppAccount(int type, long zaaid, long directoryZaaid) throws IAMException {
		if(directoryZaaid == -1L) {
			throw new IAMException(IAMException.IAMErrorCode.AA109);
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if(!IAMUtil.isValid(zaid)) {
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		validateAppAccountStatus(type, zaid, zaaid);
		RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid, zaaid), AccountsProto.Account.AppAccount.newBuilder().setDirectoryZaaid(String.valueOf(directoryZaaid)).build());
		return true;
	}
    @Override
    public boolean disassociateParentAppAccount(int type, long zaaid) throws IAMException {
        // Read through the shared API with the caller's type, so a type mismatch throws AA115; no
        // account throws AA103.
        Account.AppAccount aa = Util.appAccountAPI.getAppAccount(type, zaaid);
        if(aa == null){
            throw  new IAMException(AA103);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        validateAppAccountStatus(aa,zaid,zaaid);
        // No parent, or a parent of -1, throws AA110.
        long existingParentZaaid = aa.hasParentZaaid() ? IAMUtil.getLong(aa.getParentZaaid()) : -1;
        if( existingParentZaaid == -1) throw new IAMException(AA110);

        // The URI uses the org id held in the account's parent field.
        Accounts.AppAccountURI aaURI = getAppAccountURI( aa.getParent().getZaid(), zaaid);
        aaURI.addAttribute("aa.disassociate.parentappaccount", "true");

        // Clearing writes "-1", with the disassociate attribute set on the URI.
        RestProtoUtil.PUT(aaURI, Account.AppAccount.newBuilder().setParentZaaid("-1").build());

        return true;
    }

    @Override
    public boolean disassociateDirectoryAppAccount(int type, long zaaid) throws IAMException {
        Account.AppAccount aa = Util.appAccountAPI.getAppAccount(type, zaaid);
        if(aa == null) throw  new IAMException(AA103);

        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        validateAppAccountStatus(aa,zaid,zaaid);
        // Same rule as the parent case: without a directory link, AA110.
        long existingParentZaaid = aa.hasDirectoryZaaid() ? IAMUtil.getLong(aa.getDirectoryZaaid()) : -1;
        if( existingParentZaaid == -1) throw new IAMException(AA110);

        Accounts.AppAccountURI aaURI = getAppAccountURI( aa.getParent().getZaid(), zaaid);
        // Uses the same attribute name as the parent disassociation.
        aaURI.addAttribute("aa.disassociate.parentappaccount", "true");

        RestProtoUtil.PUT(aaURI, Account.AppAccount.newBuilder().setDirectoryZaaid("-1").build());

        return true;
    }

    @Override
    public List<Account.Invitation> _getAppAccountInvitations(int type, long zaaid, String[] emailIds, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) return null;

        // The zaaid and app filter applies both to the invitations and to their details
        // sub-resource, so each invitation carries only this account's details.
        Criteria detCrt =  new Criteria(RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)
                .and(RESOURCE.INVITATIONDETAILS.APP_NAME,serviceName);

        // Invitations whose email is among emailIds.
        Account.Invitation[] inv = RestProtoUtil.GETS(Accounts.getInvitationURI(zaid)
                .getQueryString().setCriteria(detCrt
                        .and(new Criteria(RESOURCE.INVITATION.EMAIL_ID, IN, emailIds)))
                .addSubResource(RESOURCE.INVITATIONDETAILS.table(),detCrt).build());
        if(inv == null) {
            return null;
        }
        return Arrays.asList(inv);

    }

    @Override
    public Account.Invitation getAppAccountInvitation(int type, long zaaid, String emailId, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) return null;

        Criteria detCrt =  new Criteria(RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)
                .and(RESOURCE.INVITATIONDETAILS.APP_NAME,serviceName);

        // null when the org is unknown or no invitation matches.
        return RestProtoUtil.GET(Accounts.getInvitationURI(zaid, emailId)
                .getQueryString().setCriteria(
                        detCrt).addSubResource(RESOURCE.INVITATIONDETAILS.table(),detCrt).build());
    }

    @Override
    public List<Account.Invitation> getAppAccountInvitations(int type, long zaaid, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) return null;

        Criteria detCrt =  new Criteria(RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)
                .and(RESOURCE.INVITATIONDETAILS.APP_NAME,serviceName);

        Account.Invitation[] inv = RestProtoUtil.GETS(Accounts.getInvitationURI(zaid)
                .getQueryString().setCriteria(
                        detCrt).addSubResource(RESOURCE.INVITATIONDETAILS.table(),detCrt).build());
        if(inv == null) {
            return null;
        }
        return Arrays.asList(inv);
    }

    @Override
    public boolean addDomain(int type, long zaaid, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho) throws IAMException {
        // An invalid domain throws O104 before the org is resolved.
        if (!Util.isValid(orgDomain)) {
            throw new IAMException(O104);
        }
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);
        // Rights check under the name "addOrgDomain", partner admins allowed; the domain is added
        // to the whole org, not only to this app account.
        validateCurrentUserRoleForAPIAccess(type,zaid,zaaid,"addOrgDomain",true);
        return Util.ORGAPI.addOrgDomain(zaid, orgDomain, isPrimary,isRegisteredByZoho)!= null;
    }

    @Override
    public boolean deleteInvitation(int type, long zaaid, String emailID, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);

        validateAppAccountStatus(type,zaid,zaaid);
        Criteria detCrt =  new Criteria(RESOURCE.INVITATIONDETAILS.ZAAID, zaaid)
                .and(RESOURCE.INVITATIONDETAILS.APP_NAME,serviceName);
        // Removes this account's details for the address within this app.
        boolean deleteStatus  =  RestProtoUtil.DELETE(Accounts.getInvitationDetailsURI(zaid,emailID).getQueryString().setCriteria(detCrt).build());

        if(deleteStatus) {
            Account.Invitation invLis = RestProtoUtil.GET(Accounts.getInvitationURI(zaid, emailID).addSubResource(RESOURCE.INVITATIONDETAILS.table()));
            // When no details remain and the invitation has no fromUrl, the invitation itself is
            // deleted.
            if(invLis !=null && invLis.getInvitationDetailsCount() == 0 && !invLis.hasFromUrl()){
                RestProtoUtil.DELETE(Accounts.getInvitationURI(zaid, emailID));
            }
        }
        return deleteStatus;
    }

    @Override
    public long getAccountMemeberCount(int type, long zaaid, String serviceName, int status) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        // -1 for an unknown org.
        if(!IAMUtil.isValid(zaid)) return -1;

        Accounts.AccountMemberURI accURI = getAccountMemberURI(zaid,zaaid,type);
        // -1 counts every status except IS_ACTIVE 2; any other value counts that status only.
        if(status != -1 ) {
            accURI = accURI.getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE,status)).build();
        }else {
            accURI = accURI.getQueryString().setCriteria(new Criteria(RESOURCE.ACCOUNTMEMBER.IS_ACTIVE, Criteria.Comparator.NOT_EQUALS,2 )).build();
        }
        return RestProtoUtil.COUNT(accURI);
    }

    @Override
    public boolean isAppAccountLogoExist(int type, long zaaid) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) return false;
        // true when a logo resource exists; false also for an unknown org.
        return  RestProtoUtil.GET(Accounts.getAppAccountLogoURI(zaid,zaaid)) != null;
    }

    @Override
    public Account.AppAccount.AppAccountLogo getAppAccountLogo(int type, String zaaid) throws IAMException {
        // The string zaaid is used for both the org lookup and the URI; no type check.
        return RestProtoUtil.GET(Accounts.getAppAccountLogoURI(RestProtoUtil.getZAIDFromZAAID(zaaid),zaaid));
    }

    @Override
    public boolean closeAppAccountService(int type, long zaaid, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw new IAMException(AA103);

        validateAppAccountStatus(type,zaid,zaaid);

        // Status 2 marks the service closed; disableAppAccountService returns true unless it
        // throws.
        boolean disabled = disableAppAccountService(type, zaaid, serviceName, 2);

        if (disabled) {

            // All member rows of this service type are deleted.
            RestProtoUtil.DELETE(getAccountMemberURI(zaid,zaaid,type));

        }
        // Runs even when disabling returned false.
        checkAndCloseAppAccount(type,zaid,zaaid);
        return disabled;

    }

    // Closes the app account once every one of its services is closed.
    private void checkAndCloseAppAccount(int type, String zaid, long zaaid) {


        try {
            // Goes through the shared API; a null list leaves the account untouched.
            List<Account.AppAccount.AppAccountService> ser =  Util.appAccountAPI.getAppAccountServices(type, zaaid);

            if(ser != null) {
                for(Account.AppAccount.AppAccountService s:ser) {

                    // Any service not at status 2 keeps the account open.
                    if(s.getAccountStatus() != 2) {
                        return;
                    }

                }

                Account.AppAccount ap =  getAppAccountURI(zaid,String.valueOf(zaaid)).GET();
                if(ap!= null && ap.getAccountStatus()!= 2) {
                    // Closing sets status 2 and appends "_closed_" plus the current milliseconds
                    // to the screen name, e.g. "sales" becomes "sales_closed_1700000000000";
                    // createAppAccount's duplicate check by screen name then no longer matches the
                    // old name.
                    getAppAccountURI(zaid,String.valueOf(zaaid)).PUT(Account.AppAccount.newBuilder().setAccountStatus(2).setScreenName(ap.getScreenName()+"_closed_"+System.currentTimeMillis()).build());
                }
            }

        }
        catch (Exception e) {
            // Failures are logged and never reach the caller.
            LOGGER.log(Level.WARNING,null,e);
        }

    }

    @Override
    public boolean disableAppAccountService(int type, long zaaid, String serviceName, int status) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);

        // The service is addressed by type; serviceName is not used and status is written as
        // given.
        RestProtoUtil.PUT(Accounts.getAppAccountServiceURI(zaid,zaaid,type),Account.AppAccount.AppAccountService.newBuilder()
                .setAccountStatus(status)
                .build());

        return true;
    }

    @Override
    public void inviteUserToAppAccount(int type, long zaaid, String[] emailIds, String serviceName, String roleName, String ipAddress, String acceptURL, String rejectURL,int idp) throws IAMException {
        // A null array is a no-op; more than 100 addresses throw U122.
        if(emailIds == null) return;

        if(emailIds.length > 100 ) throw new IAMException(U122);

        List<String> addedEmailIDS = new ArrayList();
        StringBuilder otherDCEmails = new StringBuilder();
        // Repeated addresses are invited once; e.g. ["a", "b", "a"] sends two invitations.
        for(String email:emailIds) {
            if(!addedEmailIDS.contains(email)) {
                try {
                    inviteUserToAppAccount(type,zaaid,email,null,null,serviceName,roleName,ipAddress,acceptURL,rejectURL,idp);
                    addedEmailIDS.add(email);
                }catch(IAMException e) {
                    // Z112 failures are collected and the loop continues; any other error stops
                    // it, and invitations already sent stay.
                    if(e.getErrorCode().equals(IAMException.IAMErrorCode.Z112.getErrorCode())) {
                        if(otherDCEmails.length()> 0) otherDCEmails.append(",");
                        otherDCEmails.append(email);
                    }else {
                        throw e;
                    }
                }
            }

        }

        // After the loop, any collected Z112 failure is reported as one Z112.
        if(otherDCEmails.length() > 0){
            LOGGER.log(Level.WARNING, "Z112 error affected emails", otherDCEmails.toString());
            throw new IAMException(IAMException.IAMErrorCode.Z112);
        }

    }

    @Override
    public void inviteUserToAppAccount(int type, long zaaid, List<UserLite> userLite, String serviceName, String roleName, String ipAddress, String acceptURL, String rejectURL,int idp) throws IAMException {
        // Same flow as the address array, keyed on each entry's primary email and passing its
        // first and last name.
        if(userLite == null) return;

        if(userLite.size() > 100 ) throw new IAMException(U122);

        List<String> addedEmailIDS = new ArrayList();
        StringBuilder otherDCEmails = new StringBuilder();
        for(UserLite uLite:userLite) {
            if(!addedEmailIDS.contains(uLite.getPrimaryEmail())) {
                try {
                    inviteUserToAppAccount(type,zaaid,uLite.getPrimaryEmail(),uLite.getFirstName(),uLite.getLastName(),serviceName,roleName,ipAddress,acceptURL,rejectURL,idp);
                    addedEmailIDS.add(uLite.getPrimaryEmail());
                }catch(IAMException e) {
                    if(e.getErrorCode().equals(IAMException.IAMErrorCode.Z112.getErrorCode())) {
                        if(otherDCEmails.length()> 0) otherDCEmails.append(",");
                        otherDCEmails.append(uLite.getPrimaryEmail());
                    }else {
                        throw e;
                    }
                }
            }

        }

        if(otherDCEmails.length() > 0){
            LOGGER.log(Level.WARNING, "Z112 error affected emails", otherDCEmails.toString());
            throw new IAMException(IAMException.IAMErrorCode.Z112);
        }

    }


    @Override
    public List<Account.AppAccount> getAllAppAccountForAccount(int type, String zaid, String serviceName) throws IAMException {
        if(IAMUtil.isValid(zaid) && IAMUtil.isValid(serviceName)) {
            // Services must match the name and have a status other than 2; only services with this
            // name are attached.
            Criteria crt = new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME, serviceName);

            Criteria serviceCrt = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, Criteria.Comparator.NOT_EQUALS,2);

            Account.AppAccount[] appacc = RestProtoUtil.GETS(Accounts.getAppAccountURI(zaid).getQueryString()
                    .setCriteria(crt.and(serviceCrt))
                    .addSubResource(RESOURCE.APPACCOUNTSERVICE.table(), crt)
                    .build());

            // Each account is type-checked; one mismatch throws AA115.
            return appacc != null ? checkAndConvertAsList(type, appacc):null;

        }
        return null;
    }

    @Override
    public Account.AppAccount getAppAccountWithAppAccService(int type, long zaaid, String serviceName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(IAMUtil.isValid(zaid) && IAMUtil.isValid(serviceName)) {
            Criteria crt = new Criteria(RESOURCE.APPACCOUNTSERVICE.APP_NAME, serviceName);

            Criteria serviceCrt = new Criteria(RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, Criteria.Comparator.NOT_EQUALS,2);

            Account.AppAccount appacc = RestProtoUtil.GET(Accounts.getAppAccountURI(zaid,zaaid).getQueryString()
                    .setCriteria(crt.and(serviceCrt))
                    .addSubResource(RESOURCE.APPACCOUNTSERVICE.table(), crt)
                    .build());
            // A null result passes the type check and is returned as null.
            validateAppAccountType(type,appacc);
            return appacc;
        }
        return null;
    }

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountPolicy> getAllAppAccountPolicy(int type, long zaaid) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) return  null;

        // All policies of the app account, or null.
        Account.AppAccount.AppAccountPolicy[] app = RestProtoUtil.GETS(Accounts.getAppAccountPolicyURI(zaid,zaaid));
        if(app != null) {
            return Arrays.asList(app);
        }

        return null;
    }

    @Override
    public boolean addAppAccountPolicy(int type, long zaaid, String policyName, String policyValue) throws IAMException {

        // A cap of 30 policies per app account; the count is read before the org is resolved.
        List<Account.AppAccount.AppAccountPolicy> pol = Util.appAccountAPI.getAllAppAccountPolicy(type, zaaid);
        if(pol != null && pol.size() >= 30) throw new IAMException(IAMException.IAMErrorCode.AA112);

        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);
        validateAppAccountStatus(type,zaid, zaaid );
        Account.AppAccount.AppAccountPolicy.Builder appPolicy = Account.AppAccount.AppAccountPolicy.newBuilder();
        appPolicy.setPolicyKey(policyName);
        appPolicy.setPolicyValue(policyValue);

        // Written with POSTonPUT at the policy's own URI; true when a URI comes back.
        return RestProtoUtil.POSTonPUT(Accounts.getAppAccountPolicyURI(zaid, zaaid, policyName), appPolicy.build()) != null;
    }

    @Override
    public boolean updateAppAccountPolicy(int type, long zaaid, String policyName, String policyValue) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);

        validateAppAccountStatus(type,zaid, zaaid );

        Account.AppAccount.AppAccountPolicy.Builder appPolicy = Account.AppAccount.AppAccountPolicy.newBuilder();
        appPolicy.setPolicyKey(policyName);
        appPolicy.setPolicyValue(policyValue);

        // Plain PUT to the named policy; true when a URI comes back.
        return RestProtoUtil.PUT(Accounts.getAppAccountPolicyURI(zaid, zaaid, policyName), appPolicy.build()) != null;
    }

    @Override
    public boolean deleteAppAccountPolicy(int type, long zaaid, String policyName) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);
        validateAppAccountStatus(type,zaid, zaaid );
        // Returns the DELETE result.
        return RestProtoUtil.DELETE(Accounts.getAppAccountPolicyURI(zaid,zaaid,policyName));
    }

    @Override
    public boolean changeAppAccountOwner(int type, long zaaid, long zuid) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid)) throw  new IAMException(AA103);
        validateAppAccountStatus(type,zaid, zaaid );
        // The new owner must be a member of the app account in some service, else AA101; the owner
        // change is sent with aa.sync.appaccount set to true.
        if(RestProtoUtil.GET(Accounts.getAccountMemberURI(zaid, zaaid, "_@DOUBLE_SLASH@", zuid)) != null) {
            return RestProtoUtil.PUT(Accounts.getAppAccountURI(zaid,zaaid).addAttribute("aa.sync.appaccount","true"), Account.AppAccount.newBuilder().setZuid(String.valueOf(zuid)).build()) != null;
        }
        throw new IAMException(AA101);
    }

    @Override
    public boolean updateAppAccountFinancialSettings(int type, long zaaid, AccountsProto.Account.AppAccount.AppAccountFinancialSettings settings) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        // Partner admins are refused here, while app-account admins are still allowed; no status
        // check is made.
        validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "updateOrgFinancialSettings", false);
        // Written with POSTonPUT; always true once it returns.
        RestProtoUtil.POSTonPUT(Accounts.getAppAccountFinancialSettingsURI(zaid, zaaid), settings);
            
        return true;
    }

    @Override
    public boolean updateAppAccountPreference(int type, long zaaid, AccountsProto.Account.AppAccount.AppAccountPreference preference) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        // Same rights rule as the financial settings update.
        validateCurrentUserRoleForAPIAccess(type, zaid, zaaid, "updateOrgPreference", false);
        RestProtoUtil.POSTonPUT(Accounts.getAppAccountPreferenceURI(zaid, zaaid), preference);
            
        return true;
    }
    
    @Override
    public AppAccountFinancialSettings getAppAccountFinancialSettings(int type, long zaaid) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid))
        {
            // An unknown org throws here, while the preference getter returns null.
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        return (AppAccountFinancialSettings) RestProtoUtil.GET(Accounts.getAppAccountFinancialSettingsURI(zaid, zaaid));
    }

    @Override
    public AppAccountPreference getAppAccountPreference(int type, long zaaid) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        if(!IAMUtil.isValid(zaid))
        {
            return null;
        }
        
        return (AppAccountPreference) RestProtoUtil.GET(Accounts.getAppAccountPreferenceURI(zaid, zaaid));
    }
    
    /**
     * Updating the role and role name details for the invited user.
     * 
     * @param zaaid     the unique id of the appAccount.
     * @param emailID    email-id of the invited user.
     * @param appName    name of the application or service.
     * @param appAccountRoleName    name of the app account role of the invited user.
     * @param orgRole    org role of the invited user.
     * @return    returns boolean value, if the details changes returns true.
     * @throws IAMException    if the given zaaid is invalid.
     */
    @Override
    public boolean updateInvitedRoleDetails(int type, long zaaid, String emailID, String appName, String appAccountRoleName, int orgRole) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(zaid == null)
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        // Status check on the app account before reading the invitation.
        this.validateAppAccountStatus(type, zaid, zaaid);
        
        // Narrowed to this zaaid and app name. When no invitation exists, nothing is changed and
        // false is returned.
        InvitationDetails invDet = (InvitationDetails) RestProtoUtil.GET(Accounts.getInvitationDetailsURI(zaid, emailID).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid).and(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME, appName)).build());
        
        if(invDet == null)
        {
            return false;
        }
        boolean isChanged = false;
        // Starts empty so the PUT carries only what changed.
        InvitationDetails.Builder invDetails = InvitationDetails.newBuilder();
        
        // if org role has changed
        if(orgRole != invDet.getOrgRole())
        {
            isChanged = true;
            invDetails.setOrgRole(orgRole);
        }

        // if app account role has changed
        if(appAccountRoleName != null && invDet.hasRoleName() && !invDet.getRoleName().equalsIgnoreCase(appAccountRoleName))
        {
            isChanged = true;
            invDetails.setRoleName(appAccountRoleName);
        }
        // false when neither the org role nor the role name changed.
        if(isChanged)
        {
            return RestProtoUtil.PUT(Accounts.getInvitationDetailsURI(zaid, emailID, invDet.getAppaccountInvitationId()), invDetails.build())!=null;
        }
        return false;
        
    }
    
    /*
     *Adds the app account to the auto-provision sync configuration of the given org or app account and optionally syncs its existing users as account members
     */
    @Override
    public boolean syncUserToAccountMember(int type, long zaaid, long zid, int zidType, String serviceName, String zidAppAccountServiceName, boolean syncUsersInitailly) throws IAMException
    {
        // -1 when the zaaid has no org.
        long zaid = Util.appAccountAPI.getZaid(type, zaaid);
        this.validateAppAccountStatus(type, String.valueOf(zaid), zaaid);
        URI uri = null;
        Message message = null;
        URI usersUri = null;
                        
        // zidType 34 takes the org branch: zid must be this org's id (O121), and the org's
        // auto_provision_id configuration receives the entry.
        if(zidType == 34)
        {
            if(zaid != zid)
            {
                throw new IAMException(IAMErrorCode.O121);    //No I18N
            }

            AccountConfiguration conf = (AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid, "auto_provision_id"));
            String oldValue = (conf != null) ? conf.getConfigValue() : null;
            // Adds zaaid and serviceName to the existing value through
            // CSUtil.getAddedSyncConfiguration; a missing configuration counts as a null old
            // value.
            String polVal = CSUtil.getAddedSyncConfiguration(oldValue, String.valueOf(zaaid), serviceName, true);

            uri = Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id");
            message = AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(polVal).build();
            // Source users for the initial sync are all users of the org.
            usersUri = Accounts.getUserURI(zaid);
        }
        
        else if(OrgType.isAppAccountType(zidType))
        {
            // The source is another app account in the same org (AA111 otherwise). Its service
            // type comes from zidAppAccountServiceName, and is INTERNAL when that name maps to no
            // app-account type.
            long zaidZid = Util.appAccountAPI.getZaid(type, zid);
            if(zaid != zaidZid)
            {
                throw new IAMException(IAMErrorCode.AA111);    //No I18N
            }

            AppAccountConfiguration conf = (AppAccountConfiguration) RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid, zid, (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType() : AccountsConstants.OrgType.INTERNAL.getType(), "auto_provision_id"));
            String oldValue = (conf != null) ? conf.getConfigValue() : null;
            String polVal = CSUtil.getAddedSyncConfiguration(oldValue, String.valueOf(zaaid), serviceName, true);
            
            uri = Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), String.valueOf(zid), ((AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType() : OrgType.INTERNAL.getType()), "auto_provision_id");
            message = AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(polVal).build();
            
            AppAccountService dAppAcc = (AppAccountService) RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid, zid, (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? ((AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType()) : OrgType.INTERNAL.getType()));
            // Source users are the member rows of the source service with their roles; without
            // that service nothing is synced.
            if(dAppAcc != null)
            {
                usersUri = Accounts.getAccountMemberURI(zaid, zid, dAppAcc.getSubServiceType()).addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table());
            }
            else
            {
                LOGGER.log(Level.WARNING, "Source AppAccount is Not available");
            }
        }
        
        // The configuration is written with POSTonPUT before any users are copied. A zidType
        // matching neither branch writes nothing and still returns true.
        if(uri != null && message != null)
        {
            RestProtoUtil.POSTonPUT(uri, message);
        }
        
        // The initial copy needs this app account's service for type to exist and a source URI.
        if(syncUsersInitailly)
        {
            AppAccountService aps = (AppAccountService) RestProtoUtil.GET(Accounts.getAppAccountServiceURI(zaid, zaaid, type));
            // usersUri stays null when the source org or app account could not be resolved
            if(aps != null && usersUri != null)
            {
                Message[] users = RestProtoUtil.GETS(usersUri);
                syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), serviceName, zidAppAccountServiceName, zidType);

                // Further pages come from the same URI. A ResourceException on a page becomes an
                // IAMException, and pages already copied stay.
                while(usersUri.hasNext())
                {
                    try
                    {
                        users = usersUri.next();
                        syncUserAsMembers(users, String.valueOf(zaid), String.valueOf(zaaid), serviceName, zidAppAccountServiceName, zidType);
                    }
                    catch(ResourceException e)
                    {
                        LOGGER.log(Level.WARNING, "Exception while syncing users", e);
                        throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getErrorCodeObj().getDescription());
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Copies one page of source rows into the target app account's service, found through the org
     * type of serviceName (INTERNAL when unknown). Returns false when that service does not exist.
     */
    private static boolean syncUserAsMembers(Message[] users, String zaid, String zaaid, String serviceName, String zidAppAccountServiceName, int zidType) throws IAMException
    {
        try
        {
            AppAccountService aps = Accounts.getAppAccountServiceURI(zaid, zaaid, (AccountsConstants.OrgType.getAppAccountOrgType(serviceName) != null) ? ((AccountsConstants.OrgType.getAppAccountOrgType(serviceName)).getType()) : OrgType.INTERNAL.getType()).GET();
            if(aps == null)
            {
                return false;
            }
            // The array's actual type must match zidType: User rows for 34, account-member rows
            // for app-account types.
            if(zidType == 34){
                CSUtil.addUserToAccountMember(zaid, zaaid, aps.getAppName(), (AccountsProto.Account.User[]) users);
             }else if(OrgType.isAppAccountType(zidType)){
                    CSUtil.addAccountMemberToAccountMember(zaid, zaaid, aps.getAppName(), (AppAccountService.AccountMember[]) users);
             }
            return true;
        }
        catch(ResourceException e)
        {
            // Resource errors become IAMExceptions with the same error code.
            throw new IAMException(e.getErrorCodeObj().getErrorCode(), e.getMessage());
        }
    }
    
    
    /*
     *Removes the app account from the auto-provision sync configuration of the given org or app account
     */
    @Override
    public boolean removeAccountMemberSync(int type, long zaaid, long zid, int zidType, String serviceName, String zidAppAccountServiceName) throws IAMException
    {
        // Mirrors syncUserToAccountMember's two branches, but acts only where a configuration
        // already exists.
        long zaid = Util.appAccountAPI.getZaid(type, zaaid);
        this.validateAppAccountStatus(type, String.valueOf(zaid), zaaid);
        URI uri = null;
        String newpolVal = null;
        Message message = null;
        
        if(zidType == 34)
        {
            if(zaid != zid)
            {
                throw new IAMException(IAMErrorCode.O121);    //No I18N
            }

            AccountConfiguration conf = (AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid, "auto_provision_id"));
            if(conf != null)
            {
                // Removes zaaid and serviceName from the value through
                // CSUtil.getRemovedSyncConfiguration.
                newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(), String.valueOf(zaaid), serviceName, true);

                uri = Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id");
                message = AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
            }
        }

        else if(OrgType.isAppAccountType(zidType))
        {
            long zaidZid = Util.appAccountAPI.getZaid(type, zid);
            if(zaid != zaidZid)
            {
                throw new IAMException(IAMErrorCode.AA111);    //No I18N
            }

            AppAccountConfiguration conf = (AppAccountConfiguration) RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid, zid, (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType() : AccountsConstants.OrgType.INTERNAL.getType(), "auto_provision_id"));
            if(conf != null)
            {
                newpolVal = CSUtil.getRemovedSyncConfiguration(conf.getConfigValue(), String.valueOf(zaaid), serviceName, true);

                uri = Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), String.valueOf(zid), ((AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName) != null) ? (AccountsConstants.OrgType.getAppAccountOrgType(zidAppAccountServiceName)).getType() : OrgType.INTERNAL.getType()), "auto_provision_id");
                message = AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build();
            }
        }
        
        // An empty remaining value deletes the configuration; otherwise the reduced value is
        // written. The method returns false after either.
        if(uri != null && newpolVal != null)
        {
            if(!newpolVal.isEmpty())
            {
                RestProtoUtil.POSTonPUT(uri, message);
            }
            else
            {
                RestProtoUtil.DELETE(uri);
            }
            return false;
        }

        // Nothing to update, including an unknown zidType or a missing configuration, throws
        // AA114.
        throw new IAMException(IAMErrorCode.AA114);
    }
    
    /*
     *Removes the app account from the auto-provision sync configurations of its org and of every app account in it
     */
    @Override
    public void removeAllAccountMemberSync(int type, long zaaid, String serviceName) throws IAMException
    {
        // Removes the entry everywhere in the org: first the org configuration, then every app
        // account's auto_provision_id configuration.
        long zaid = Util.appAccountAPI.getZaid(type, zaaid);
        boolean isOrgSyncRemoved = false;
        boolean isAppAccSyncRemoved = false;
        AccountConfiguration orgConf = (AccountConfiguration) RestProtoUtil.GET(Accounts.getAccountConfigurationURI(zaid, "auto_provision_id"));
        if(orgConf != null)
        {
            String newpolVal = CSUtil.getRemovedSyncConfiguration(orgConf.getConfigValue(), String.valueOf(zaaid), serviceName, true);

            // A null from getRemovedSyncConfiguration leaves that configuration as is; any other
            // value marks a removal.
            if(newpolVal != null)
            {
                isOrgSyncRemoved = true;
                if(!newpolVal.isEmpty())
                {
                    RestProtoUtil.POSTonPUT(Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id"), AccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
                }
                else
                {
                    RestProtoUtil.DELETE(Accounts.getAccountConfigurationURI(String.valueOf(zaid), "auto_provision_id"));
                }
            }
        }
        
        // The _@DOUBLE_SLASH@ token fills both the zaaid and the service slots of the
        // configuration URI.
        AppAccountConfiguration[] appConfs = (AppAccountConfiguration[]) RestProtoUtil.GETS(Accounts.getAppAccountConfigurationURI(zaid, "_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", "auto_provision_id"));
        if(appConfs != null)
        {
            for(AppAccountConfiguration appConf : appConfs)
            {
                String newpolVal = CSUtil.getRemovedSyncConfiguration(appConf.getConfigValue(), String.valueOf(zaaid), serviceName, true);

                if(newpolVal != null)
                {
                    isAppAccSyncRemoved = true;
                    if(!newpolVal.isEmpty())
                    {
                        // Each app account's configuration is addressed through its parent
                        // service's zaaid and sub service type.
                        RestProtoUtil.POSTonPUT(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), appConf.getParent().getZaaid(), appConf.getParent().getSubServiceType(), "auto_provision_id"), AppAccountConfiguration.newBuilder().setConfigName("auto_provision_id").setConfigValue(newpolVal).build());
                    }
                    else
                    {
                        RestProtoUtil.DELETE(Accounts.getAppAccountConfigurationURI(String.valueOf(zaid), appConf.getParent().getZaaid(), appConf.getParent().getSubServiceType(), "auto_provision_id"));
                    }
                }
            }
        }
        
        // AA114 when neither the org nor any app-account configuration held the entry.
        if(isAppAccSyncRemoved || isOrgSyncRemoved)
        {}
        else
        {
            throw new IAMException(IAMErrorCode.AA114);
        }
        
    }
        
    /**
     * Add an Application/service configuration for the app account.
     *
     * @param zaaid - the unique id of the app account.
     * @param configName - Name of the configuration.
     * @param configValue - Value of the configuration.
     * @return returns boolean value, if the configuration is added returns true.
     * @throws IAMException if the given zaaid is invalid.
     */
    @Override
    public boolean addAppAccountConfiguration(int type, long zaaid, String serviceName, String configName, String configValue) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        // Status check before the write; serviceName is not used.
        this.validateAppAccountStatus(type, zaid, zaaid);
            
        AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.Builder appConfig = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName(configName).setConfigValue(configValue);
        // Written with POSTonPUT at the configuration's URI for this service type and name.
        return RestProtoUtil.POSTonPUT(Accounts.getAppAccountConfigurationURI(zaid, zaaid, type, configName),appConfig.build())!=null;
    }

    /**
     * Update an Application/service configuration for the app account.
     *
     * @param zaaid - the unique id of the app account.
     * @param configName - Name of the configuration.
     * @param configValue - update the new value of the configuration.
     * @return returns boolean value, if the configuration is updated returns true.
     * @throws IAMException if the given zaaid is invalid.
     */
    @Override
    public boolean updateAppAccountConfiguration(int type, long zaaid, String serviceName, String configName, String configValue) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        this.validateAppAccountStatus(type, zaid, zaaid);
            
        AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.Builder appConfig = AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration.newBuilder().setConfigName(configName).setConfigValue(configValue);
        // Plain PUT to the same URI as the add.
        return RestProtoUtil.PUT(Accounts.getAppAccountConfigurationURI(zaid, zaaid, type, configName),appConfig.build())!=null;
    }
    
    /**
     * Remove an Application/service configuration for the app account.
     *
     * @param zaaid - the unique id of the app account.
     * @param configName - name of the configuration.
     * @return returns boolean value, if the configuration is removed returns true.
     * @throws IAMException if the given zaaid is invalid.
     */
    @Override
    public boolean deleteAppAccountConfiguration(int type, long zaaid, String serviceName, String configName) throws IAMException
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMErrorCode.AA103);     //throw exception if the given zaaid is invalid
        }
        
        this.validateAppAccountStatus(type, zaid, zaaid);
        
        // Returns the DELETE result.
        return RestProtoUtil.DELETE(Accounts.getAppAccountConfigurationURI(zaid, zaaid, type, configName));
    }
            
    /**
     * Get an Application/service configuration for the app account.
     *
     * @param zaaid - the unique id of the app account.
     * @param configName name of the configuration.
     * @return returns the configuration, null if the given zaaid is invalid.
     * @throws IAMException if the configuration could not be fetched.
     */
    @Override
    public AppAccountService.AppAccountConfiguration getAppAccountConfiguration(int type, long zaaid, String serviceName, String configName) throws IAMException 
    {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        
        if(!IAMUtil.isValid(zaid))
        {
            return null;
        }
        
        // null when no configuration with this name exists for the service type.
        return (AppAccountService.AppAccountConfiguration) RestProtoUtil.GET(Accounts.getAppAccountConfigurationURI(zaid, zaaid, type, configName));
    }
    
    @Override
    public AccountsProto.Account.AppAccount getAppAccountDetails (int type, String zaaidstr, long zuid, String serviceName)throws IAMException{
        String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        if(!IAMUtil.isValid(zaid))
        {
            return null;
        }

        // Only the user's id is filtered; IS_ACTIVE is not checked here.
        Criteria memberCriteria = new Criteria(Accounts.RESOURCE.ACCOUNTMEMBER.ZID, zuid);

        // The service must be active (ACCOUNT_STATUS 1) and belong to serviceName.
        Criteria appServiceCrit=new Criteria(Accounts.RESOURCE.APPACCOUNTSERVICE.ACCOUNT_STATUS, 1 ).and(Accounts.RESOURCE.APPACCOUNTSERVICE.APP_NAME, Criteria.Comparator.EQUALS, serviceName);
        
        AccountsProto.Account.AppAccount aas = null;
        
        Accounts.AppAccountURI appAccountURI =  (Accounts.AppAccountURI)Accounts.getAppAccountURI(zaid, zaaidstr)
                                        .getQueryString()
                                        .addSubResource(Accounts.RESOURCE.APPACCOUNTPOLICY.table())
                                        .setCriteria(appServiceCrit.and(memberCriteria))
                                        .build();
        aas = (AccountsProto.Account.AppAccount)RestProtoUtil.GET(appAccountURI);
        
        if(aas == null)
        {
            return null; // not member or suspend
        }
        
        // The service of this type, with the member rows matching the user and their roles.
        Accounts.AppAccountServiceURI appAccountServURI = (Accounts.AppAccountServiceURI)Accounts.getAppAccountServiceURI(zaid, zaaidstr, type)
                                                .getQueryString()
                                                .setCriteria(memberCriteria)
                                                .addSubResource(Accounts.RESOURCE.ACCOUNTMEMBER.table())
                                                .addSubResource(Accounts.RESOURCE.ACCOUNTMEMBERROLE.table())
                                                .build();
        
        AccountsProto.Account.AppAccount.AppAccountService appAccService = (AccountsProto.Account.AppAccount.AppAccountService)RestProtoUtil.GET(appAccountServURI);
        // Returned only when the service has at least one member row; otherwise null, as for a
        // missing account.
        if(appAccService != null && appAccService.getAccountMemberCount() > 0)
        {
            return  aas.toBuilder().addAppAccountService(appAccService).build();
        }
        return null;
    }
    @Override
    public boolean updateIsExposed(int type, long zaaid, int isExposed) throws IAMException {
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(!IAMUtil.isValid(zaid))
        {
            throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        // An unknown exposure type falls back to NORMAL_ORG; the PUT is sent with
        // aa.sync.appaccount set to true.
        if(AccountsConstants.OrgExposedTypes.getOrgExposedTypes(isExposed) == null ) {
            isExposed = AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType();
        }
        return RestProtoUtil.PUT(
                    Accounts.getAppAccountURI(zaid, zaaid)
                    .addAttribute("aa.sync.appaccount", "true")
                    , AccountsProto.Account.AppAccount.newBuilder().setIsExposed(isExposed).build()) != null;
    }
    @Override
    public boolean deleteAppAccountLogo(int type, long zaaid) throws IAMException
    {
        String zid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        // false when the zaaid has no org.
        if(zid != null)
        {
            return RestProtoUtil.DELETE(Accounts.getAppAccountLogoURI(zid, zaaid));
        }
        return false;
    }
    
    @Override
    public boolean deleteAppAccountFavicon(int type, long zaaid) throws IAMException
    {
        try {
            // The favicon is a stored file named from the app-account type and zaaid; any error is
            // logged and gives false.
            String appAccountLogoFileName = PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid));
            return AccountsSetup.getInstance().deleteDFile(appAccountLogoFileName);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "AppAccount Favicon Deletion Failed", e);
        }
        return false;
    }

    @Override
    public boolean isAppAccountFaviconExist(int type, long zaaid) throws IAMException {
        try {
            // The account must be visible for this type before the file is checked; errors are
            // logged and give false.
            AccountsProto.Account.AppAccount account = Util.appAccountAPI.getAppAccount(type, zaaid);
            if (account == null) {
                return false;
            }
            String fileName = PhotoUtil.Size.FAVICON.getFileName(PhotoUtil.Type.APPACCOUNT, String.valueOf(zaaid));
            AccountsSetup as = AccountsSetup.getInstance();
            return as.isDFileExist(fileName);
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return false;
    }
    
    /**
     * Reads the app account with type checking, then applies the status rule.
     */
    public void validateAppAccountStatus(int type, String zid, long zaaid) throws IAMException
    {
        AccountsProto.Account.AppAccount appAcc = getAppAccount(type, zid, zaaid);
        validateAppAccountStatus(appAcc, zid, zaaid);
    }

    private void validateAppAccountStatus(AccountsProto.Account.AppAccount appAcc, String zid, long zaaid) throws IAMException{
        // Missing or closed means no account at all, or an account whose status is set to anything
        // other than 1. An account with no status set passes.
        if (appAcc == null || (appAcc.hasAccountStatus() && appAcc.getAccountStatus() != 1 )) {
            
            // With "activeappaccount.check.enable.log" at its default "true", the case is only
            // logged and the caller continues; AA111 is thrown only when that setting holds
            // another value.
            if ("true".equals(AccountsConfiguration.getConfiguration("activeappaccount.check.enable.log", "true"))) {
                LOGGER.log(Level.WARNING, "closed/inactive app account zaaid: " + zaaid + " zaid: " + zid);
            }
            else {
                throw new IAMException(IAMException.IAMErrorCode.AA111);
            }
            
        }
    }

    @Override
    public List<AccountsProto.Account.AppAccount> _getAppAccounts(long zaid, Long[] zaaids) throws IAMException
    {
        // Up to 1000 ids; a zaid of -1 gives null; no type check on the results.
        if (zaaids.length > 1000) {
            throw new IAMException(IAMException.IAMErrorCode.U122);
        }
        if(zaid == -1)
        {
            return null;
        }
        AccountsProto.Account.AppAccount[] aas = (AccountsProto.Account.AppAccount[]) RestProtoUtil.GETS(Accounts.getAppAccountURI(zaid)
                                                .getQueryString()
                                                .setCriteria(new Criteria(Accounts.RESOURCE.APPACCOUNT.ZAAID, Criteria.Comparator.IN, (Object[]) zaaids))
                                                .build());
        return aas!= null ? Arrays.asList(aas) : null;
        
    }
    
    @Override
    public List<AccountsProto.Account.AppAccount> getAllAppAccountForService(long zaid, String type, long zuid) throws IAMException {
        // zaid is not used; the string named type is the service name passed to the BC-type
        // lookup.
        return getAllAppAccountsForService(type, zuid);
    }
    @Override
    public boolean validateRunAsAppAccount(long zaaid, long zuid) throws IAMException {

        // Type -1 for the account read.
        AccountsProto.Account.AppAccount ap = Util.appAccountAPI.getAppAccount(-1, zaaid);
        // The account must have status 1.
        if (ap == null || ap.getAccountStatus() != 1) {
            return false; // Account not active or closed
        }
        List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> members = Util.appAccountAPI.getAccountMember(-1, zaaid, zuid);
        if (members == null) {
            return false;
        }

        for (AccountsProto.Account.AppAccount.AppAccountService.AccountMember member : members) {

            // For each member row, the service is fetched by the name derived from the row's sub
            // service type; the first active service with an active member answers true.
            AccountsProto.Account.AppAccount.AppAccountService appacc = Util.appAccountAPI.getAppAccountService(-1, zaaid, ServiceOrgUtil.getServiceNameFromOrgType(member.getParent().getSubServiceType(), true));

            if (appacc.getAccountStatus() == 1 && member.getIsActive() == 1) {
                return true;
            }
        }
        
        return false;
     }
    @Override
    public AccountsProto.Account.AppAccount getAppAccount(long zaid, long zaaid) throws IAMException {

        // Type -1.
        return getAppAccount( -1, zaid+"", zaaid);
    }

    @Override
    public boolean isServiceAdmin(long zuid, long zaaid) throws IAMException {
        // zaaid is not used; the answer covers every app account of the user.
        return Util.appAccountAPI.isServiceAdmin(zuid);
    }

    @Override
    public boolean validateRunAsAppAccount(long zuid, long zaaid, long userId) throws IAMException {
        
        // The first argument fills the zaid slot of the member URI and userId the member slot; the
        // account must have status 1.
        Criteria criteria=new Criteria(Accounts.RESOURCE.APPACCOUNT.ACCOUNT_STATUS, 1);

        AccountsProto.Account.AppAccount.AppAccountService.AccountMember
        member = (AccountsProto.Account.AppAccount.AppAccountService.AccountMember) RestProtoUtil.GET( Accounts.getAccountMemberURI(zuid, zaaid, "_@DOUBLE_SLASH@", userId).getQueryString().setCriteria(criteria).build());

        // Only IS_ACTIVE exactly 1 counts.
        return (member != null && member.getIsActive() == 1);
        
    }
    
    @Override
    public long getDefaultZaaid(long zuid, long zaaid, String serviceName) throws IAMException {
        // zaaid is not used; the lookup goes by zuid and service name only.
        return Util.appAccountAPI.getDefaultZaaid(-1, zuid, serviceName);
    }

    @Override
    public boolean addAppAccountEmail(long zuid, long zaaid, String email) throws IAMException {
        // zuid is not used further; the chain ends in the type -1 form.
        return addAppAccountEmail(zuid, zaaid, email, null);
    }
    
    @Override
    public boolean addAppAccountEmail(long zuid, long zaaid, String email, String password) throws IAMException {
        return addAppAccountEmail(-1, zaaid, email, password);
    }

    @Override
    public boolean deleteAppAccountEmail(long zuid, long zaaid, String email) throws IAMException {
        return deleteAppAccountEmail(-1, zaaid, email);
    }

    @Override
    public boolean resetAppAccountPassword(long zuid, long zaaid, String password) throws IAMException {
        return resetAppAccountPassword(-1, zaaid, password);
    }

    @Override
    public boolean inviteUserToAppAccount(long zaaid, String emailID, String firstName, String lastName, String appName, String roleName, String ipAddress, String returnURL, int idp) throws IAMException {
        // The return URL becomes the accept URL, with no reject URL.
        return inviteUserToAppAccount(-1, zaaid, emailID, firstName, lastName, appName, roleName, ipAddress, returnURL, null, idp);
    }

    @Override
    public boolean reInviteUserToAppAccount(long appaccountId, String emailId, String firstName, String lastName, String appName, String zaRoleId, String ipAddress, String returnURL, int idp) throws IAMException
    {
        return reInviteUserToAppAccount(-1, appaccountId, emailId, firstName, lastName, appName, zaRoleId, ipAddress, returnURL, null, idp);
    }

    @Override
    public AccountsProto.Account.AppAccount getAppAccountInternal(long zaaid) throws IAMException {
        // Read without any type or status check.
        String zainaid = RestProtoUtil.getZAIDFromZAAID(zaaid);

        if (IAMUtil.isValid(zainaid) && IAMUtil.isValid(zaaid))
        {
            return (AccountsProto.Account.AppAccount)RestProtoUtil.GET(Accounts.getAppAccountURI(zainaid, zaaid));
        }
        return null;
	}

    /**
     * Type-checks each account and copies them into a new list; one mismatch throws AA115.
     */
    private List<AccountsProto.Account.AppAccount> checkAndConvertAsList(int type, AccountsProto.Account.AppAccount[] aas) throws IAMException {
        if (aas == null) {
            return null;
        }
        List<AccountsProto.Account.AppAccount> apacc = new ArrayList<AccountsProto.Account.AppAccount>();
        for (AccountsProto.Account.AppAccount a : aas) {
            validateAppAccountType(type, a);
            apacc.add(a);
        }
        return apacc;
    }

    @Override
    public List<AccountsProto.Account.AppAccount> _getAppAccounts( Long[] zaaid) throws IAMException {
        // From here on, type-less overloads fix the type to the BC org type and dispatch through
        // Util.appAccountAPI.
        return Util.appAccountAPI._getAppAccounts(AccountsConstants.OrgType.BCOrgType.getType(), zaaid);
    }

    @Override
    public List<AccountsProto.Account.AppAccount> _getAppAccountsCredentails( Long[] zaaid) throws IAMException {
        return Util.appAccountAPI._getAppAccountsCredentails(AccountsConstants.OrgType.BCOrgType.getType(), zaaid);
    }

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountService> _getAppAccountServices( long zaaid, String[] serviceName) throws IAMException {
        return Util.appAccountAPI._getAppAccountServices(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName);
    }

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> _getAccountMember( long zaaid, long zuid, String[] serviceName) throws IAMException {
        return Util.appAccountAPI._getAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName);
    }

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountService> _getAppAccountServices( long zaaid, long zuid, String[] serviceNames) throws IAMException {
        return Util.appAccountAPI._getAppAccountServices(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceNames);
    }

    @Override
    public boolean addAppAccountEmail(long zaaid, String email) throws IAMException {
        return Util.appAccountAPI.addAppAccountEmail(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, email);
    }

    @Override
    public boolean addAppAccountEmail(long zaaid, String email, String password) throws IAMException {
        return Util.appAccountAPI.addAppAccountEmail(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, email, password);
    }

    @Override
    public boolean deleteAppAccountEmail(long zaaid, String email) throws IAMException {
        return Util.appAccountAPI.deleteAppAccountEmail(AccountsConstants.OrgType.BCOrgType.getType(), zaaid,email);
    }

    @Override
    public boolean resetAppAccountPassword(long zaaid, String password) throws IAMException {
        return Util.appAccountAPI.resetAppAccountPassword(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, password);
    }

    @Override
    public long createAppAccount( String zaid, long zuid, String serviceName, String appOrgName, String appOrgDomain, boolean confirmAppOrgDomain, String zaroleid, int isExposedToUser) throws IAMException {

        // The type comes from the service name. appOrgName becomes the screen name, appOrgDomain
        // the display name, confirmAppOrgDomain whether zuid is added as a member, and zaroleid
        // that member's role.
        int type = CSUtil.getAppAccountTypeByServiceName(serviceName);

        return createAppAccount(type, zaid, zuid, serviceName, appOrgName, appOrgDomain, confirmAppOrgDomain, zaroleid, isExposedToUser, AccountsConstants.Environment.PRODUCTION.getasInt());
    }

    @Override
    public long createAppAccount( String zaid, long zuid, String serviceName, String appOrgName, String appOrgDomain, boolean confirmAppOrgDomain, String zaroleid) throws IAMException {
        return createAppAccount(zaid, zuid, serviceName, appOrgName, appOrgDomain, confirmAppOrgDomain, zaroleid, AccountsConstants.OrgExposedTypes.NORMAL_ORG.getType());
    }

    @Override
    public boolean changeAppAccountStatus(long zaaid, String serviceorgName, int status) throws IAMException {
        return Util.appAccountAPI.changeAppAccountStatus(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceorgName, status);
    }

    @Override
    public boolean changeAppAccountServiceStatus(long zaaid, String serviceName, int status) throws IAMException {
        return Util.appAccountAPI.changeAppAccountServiceStatus(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, status);
    }

    @Override
    public boolean associateAppAccountToApp(long zaaid, long zuid, String serviceName, boolean confirm, String zarid) throws IAMException {
        // confirm decides whether zuid is added as a member with role zarid.
        return Util.appAccountAPI.associateAppAccountToApp(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName, confirm, zarid);
    }

    @Override
    public boolean addAccountMember(long zaaid, long zuid, String serviceName, String zarid)
            throws IAMException {
        return Util.appAccountAPI.addAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName, zarid);
    }

    @Override
    public boolean changeAccountMemberStatus(long zaaid, long zuid, String serviceName, int status) throws IAMException {
        return Util.appAccountAPI.changeAccountMemberStatus(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName, status);
    }

    @Override
    public boolean changeAccountMemberRole(long zaaid, long zuid, String serviceName, String roleName)
            throws IAMException {
        // roleName is passed where the typed method expects a role zarid.
        return Util.appAccountAPI.changeAccountMemberRole(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName, roleName);
    }

    @Override
    public boolean changeOrgUserRole(long zaaid, long zuid, String orgRoleName) throws IAMException {
        // orgRoleName is passed as the serviceName argument.
        return Util.appAccountAPI.changeOrgUserRole(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid,orgRoleName);
    }

    @Override
    public boolean changeAccountMemberType(long zaaid, String serviceName, long zuid, int accMemberStatus)
            throws IAMException {
        // accMemberStatus is passed as the member type.
        return Util.appAccountAPI.changeAccountMemberType(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, zuid, accMemberStatus);
    }

    @Override
    public boolean changeAccountMembersType(long zaaid, String serviceName, Long[] zuids,
            int accMemberStatus) throws IAMException {
        return Util.appAccountAPI.changeAccountMembersType(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, zuids, accMemberStatus);
    }

    @Override
    public boolean addAccountMember(long zaaid, String serviceName, AccountsProto.Account.AppAccount.AppAccountService.AccountMember accMember) throws IAMException {
        return Util.appAccountAPI.addAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, accMember);
    }

    @Override
    public boolean addAccountMember(long zaaid, String serviceName, AccountsProto.Account.AppAccount.AppAccountService.AccountMember[] accountMember)
            throws IAMException {
        return Util.appAccountAPI.addAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName,  accountMember);
    }

    @Override
    public boolean inviteUserToAppAccount(long zaaid, String emailID, String firstName, String lastName, String appName, String appAccRoleName, String ipAddress, String acceptURL, String rejectURL, int idp)
            throws IAMException {
      return Util.appAccountAPI.inviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, emailID, firstName, lastName, appName, appAccRoleName, ipAddress, acceptURL,rejectURL, idp);
    }

    @Override
    public boolean inviteUserToAppAccount(long zaaid, String emailID, String firstName, String lastName, String appName, String appAccRoleName, String ipAddress, String acceptURL, String rejectURL, int idp,
            int userOrgRoleForInvitation) throws IAMException {
        return Util.appAccountAPI.inviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, emailID, firstName, lastName, appName, appAccRoleName, ipAddress, acceptURL,rejectURL, idp, userOrgRoleForInvitation);
    }

    @Override
    public void inviteUserToAppAccount(long zaaid, String[] emailIds, String appName, String appAccRoleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException {
        Util.appAccountAPI.inviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, emailIds, appName, appAccRoleName, ipAddress, acceptURL,rejectURL, idp);
    }

    @Override
    public void inviteUserToAppAccount(long zaaid, List<UserLite> userLites, String appName, String appAccRoleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException {
        Util.appAccountAPI.inviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, userLites, appName, appAccRoleName, ipAddress, acceptURL,rejectURL, idp);
    }

    @Override
    public boolean reInviteUserToAppAccount(long zaaid, String emailID, String firstName, String lastName, String appName, String appRoleName, String ipAddress, String acceptURL, String rejectURL, int idp) throws IAMException
    {
        return Util.appAccountAPI.reInviteUserToAppAccount(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, emailID, firstName, lastName, appName, appRoleName, ipAddress, acceptURL, rejectURL, idp);
    }

    @Override
    public boolean removeAccountMember(long zaaid, long zuid, String serviceName)
            throws IAMException {
        return Util.appAccountAPI.removeAccountMember(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, zuid, serviceName);
    }

	@Override
	public Iterator<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> getAccountMemberIterator(long zaaid, String serviceName, int optionalAccountMemberStatus) throws IAMException {
		throw new UnsupportedOperationException("VOIterator is not Supported here.");
	}

    @Override
    public List<AccountsProto.Account.AppAccount.AppAccountService.AccountMember> _getAccountMembers( long zaaid, String serviceName, Long[] zuids)
            throws IAMException {
        return Util.appAccountAPI._getAccountMembers(AccountsConstants.OrgType.BCOrgType.getType(), zaaid, serviceName, zuids);
    }

	@Override
	public boolean changeDefaultAppAccount(long zuid,String serviceName, long defaultZaaid) throws IAMException
	{
		return Util.appAccountAPI.changeDefaultAppAccount(OrgType.BCOrgType.getType(), zuid,serviceName, defaultZaaid);
	}

	@Override
	public boolean changeAppAccountDisplayName(long zaaid, String displayName) throws IAMException
	{
		return Util.appAccountAPI.changeAppAccountDisplayName(OrgType.BCOrgType.getType(), zaaid, displayName);
	}

	@Override
	public boolean changeAppAccountScreenName(long zaaid, String screenName) throws IAMException
	{
		return Util.appAccountAPI.changeAppAccountScreenName(OrgType.BCOrgType.getType(), zaaid, screenName);
	}

	@Override
	public boolean updateAppAccountDescription(long zaaid, String description) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountDescription(OrgType.BCOrgType.getType(), zaaid, description);
	}

	@Override
	public List<Invitation> _getAppAccountInvitations(long zaaid, String[] emailIds,String serviceName) throws IAMException
	{
		return Util.appAccountAPI._getAppAccountInvitations(OrgType.BCOrgType.getType(), zaaid, emailIds,serviceName);
	}

	@Override
	public boolean associateParentAppAccount(long zaaid, long parentZaaid) throws IAMException
	{
		// The parent is read without a type or status check.
		AccountsProto.Account.AppAccount parAp = Util.appAccountAPI.getAppAccountInternal(parentZaaid);
		// service type of the parent app account, -1 when it is not found
		int type = (parAp != null)? parAp.getServiceType() : -1;
		return Util.appAccountAPI.associateParentAppAccount(OrgType.BCOrgType.getType(), zaaid, type,parentZaaid);
	}

	@Override
	public boolean disassociateParentAppAccount(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.disassociateParentAppAccount(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public boolean addDomain(long zaaid, String orgDomain, boolean isPrimary, boolean isRegisteredByZoho) throws IAMException
	{
		return Util.appAccountAPI.addDomain(OrgType.BCOrgType.getType(), zaaid, orgDomain, isPrimary, isRegisteredByZoho);
	}

	@Override
	public boolean deleteInvitation(long zaaid, String emailID , String serviceName) throws IAMException
	{
		return Util.appAccountAPI.deleteInvitation(OrgType.BCOrgType.getType(), zaaid, emailID,serviceName);
	}

	@Override
	public boolean closeAppAccountService(long zaaid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.closeAppAccountService(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public boolean disableAppAccountService(long zaaid, String serviceName, int newStatus) throws IAMException
	{
		return Util.appAccountAPI.disableAppAccountService(OrgType.BCOrgType.getType(), zaaid, serviceName, newStatus);
	}

	@Override
	public boolean addAppAccountPolicy(long zaaid, String policyName, String policyValue) throws IAMException
	{
		return Util.appAccountAPI.addAppAccountPolicy(OrgType.BCOrgType.getType(), zaaid, policyName, policyValue);
	}

	@Override
	public boolean updateAppAccountPolicy(long zaaid, String policyName, String policyValue) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountPolicy(OrgType.BCOrgType.getType(), zaaid, policyName, policyValue);
	}

	@Override
	public boolean deleteAppAccountPolicy(long zaaid, String policyName) throws IAMException
	{
		return Util.appAccountAPI.deleteAppAccountPolicy(OrgType.BCOrgType.getType(), zaaid, policyName);
	}

	@Override
	public boolean changeAppAccountOwner(long zaaid, long newOwnerZuid) throws IAMException
	{
		return Util.appAccountAPI.changeAppAccountOwner(OrgType.BCOrgType.getType(), zaaid, newOwnerZuid);
	}

	@Override
	public boolean updateAppAccountPreference(long zaaid,AppAccountPreference appAccountPreference) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountPreference(OrgType.BCOrgType.getType(), zaaid, appAccountPreference);
	}

	@Override
	public boolean updateAppAccountFinancialSettings(long zaaid,AppAccountFinancialSettings appAccountFinancialSettings) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountFinancialSettings(OrgType.BCOrgType.getType(), zaaid,appAccountFinancialSettings);
	}

	@Override
	public boolean updateInvitedRoleDetails(long zaaid, String emailID, String serviceName , String appAccountRoleName, int orgRole) throws IAMException
	{
		return Util.appAccountAPI.updateInvitedRoleDetails(OrgType.BCOrgType.getType(), zaaid, emailID,serviceName, appAccountRoleName,orgRole);
	}
	
	@Override
	public boolean syncUserToAccountMember(long zaaid, long zid, int zidType, String serviceName, String zidAppAccountServiceName, boolean syncUsersInitially) throws IAMException {
		return Util.appAccountAPI.syncUserToAccountMember(OrgType.BCOrgType.getType(), zaaid, zid, zidType, serviceName,zidAppAccountServiceName, syncUsersInitially);
	}
	
	@Override
	public boolean removeAccountMemberSync(long zaaid, long zid,int zidType, String serviceName, String zidAppAccountServiceName) throws IAMException {
		return Util.appAccountAPI.removeAccountMemberSync(OrgType.BCOrgType.getType(),zaaid, zid, zidType, serviceName,zidAppAccountServiceName);
	}

	@Override
	public void removeAllAccountMemberSync(long zaaid, String serviceName) throws IAMException {
		Util.appAccountAPI.removeAllAccountMemberSync(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public boolean addAppAccountConfiguration(long zaaid, String serviceName, String configName, String configValue) throws IAMException
	{
		return Util.appAccountAPI.addAppAccountConfiguration(OrgType.BCOrgType.getType(), zaaid, serviceName, configName, configValue);
	}

	@Override
	public boolean updateAppAccountConfiguration(long zaaid, String serviceName, String configName, String configValue) throws IAMException
	{
		return Util.appAccountAPI.updateAppAccountConfiguration(OrgType.BCOrgType.getType(), zaaid, serviceName, configName, configValue);
	}

	@Override
	public boolean deleteAppAccountConfiguration(long zaaid, String serviceName, String configName) throws IAMException
	{
		return Util.appAccountAPI.deleteAppAccountConfiguration(OrgType.BCOrgType.getType(), zaaid, serviceName, configName);
	}

	@Override
	public boolean updateInvitaion(long zaaid, String appName, String emailID , int status, String roleName, int orgRole, String invitationDetails) throws IAMException
	{
		return Util.appAccountAPI.updateInvitaion(OrgType.BCOrgType.getType(), zaaid, appName,emailID ,status, roleName,orgRole,invitationDetails);
	}

	@Override
	public boolean updateIsExposed(long zaaid, int isExposed) throws IAMException
	{
		return Util.appAccountAPI.updateIsExposed(OrgType.BCOrgType.getType(), zaaid, isExposed);
	}

	@Override
	public List<InvitationDetails> _getInvitaions(long zaaid, String appName, String[] emailIDs) throws IAMException
	{
		return Util.appAccountAPI._getInvitaions(OrgType.BCOrgType.getType(), zaaid, appName,emailIDs);
	}

	@Override
	public boolean inviteUserToAppAccount(long zaaid, String emailID, String firstName , String lastName, String appName, String roleName, String ipAddress, String acceptURL, String rejectURL, int idp, int userOrgRole, boolean sendMail, VOMap<Object> customParam, String invitationDetails) throws IAMException
	{
		return Util.appAccountAPI.inviteUserToAppAccount(OrgType.BCOrgType.getType(),zaaid, emailID,firstName, lastName,appName, roleName, ipAddress,acceptURL,rejectURL,idp,userOrgRole,sendMail,customParam,invitationDetails);
	}

	@Override
	public boolean associateDirectoryAppAccount(long zaaid, long directoryZaaid) throws IAMException
	{
		return Util.appAccountAPI.associateDirectoryAppAccount(OrgType.BCOrgType.getType(), zaaid,directoryZaaid);
	}

	@Override
	public boolean disassociateDirectoryAppAccount(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.disassociateDirectoryAppAccount(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public boolean deleteAppAccountLogo(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.deleteAppAccountLogo(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public boolean deleteAppAccountFavicon(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.deleteAppAccountFavicon(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public AppAccount getAppAccount(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccount(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public AccountMember getAccountMember(long zaaid, long zuid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAccountMember(OrgType.BCOrgType.getType(), zaaid, zuid, serviceName);
	}

	@Override
	public List<AppAccount> getAllAppAccountsForService(String serviceName, long zid) throws IAMException
	{
		return Util.appAccountAPI.getAllAppAccountsForService(OrgType.BCOrgType.getType(), serviceName, zid);
	}

	@Override
	public boolean validateRunAsAppAccount(long appAccountId, long zuid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.validateRunAsAppAccount(OrgType.BCOrgType.getType(), appAccountId, zuid, serviceName);
	}

	@Override
	public long getDefaultZaaid(long zid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getDefaultZaaid(OrgType.BCOrgType.getType(), zid, serviceName);
	}

	@Override
	public long getZaid(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getZaid(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public List<UserEmail> getAppAccountEmails(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountEmails(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public List<AppAccountService> getAppAccountServices(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountServices(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public AppAccountService getAppAccountService(long zaaid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountService(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public List<AppAccountService> getAppAccountService(long zaaid, long zuid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountService(OrgType.BCOrgType.getType(), zaaid, zuid);
	}

	@Override
	public List<AccountMember> getAccountMember(long zaaid, long zuid) throws IAMException
	{
		return Util.appAccountAPI.getAccountMember(OrgType.BCOrgType.getType(), zaaid, zuid);
	}

	@Override
	public List<AccountMember> getAccountMembers(long oid, String serviceName, int appMemberStatus,	int start, int limit) throws IAMException
	{
		// oid is passed as the zaaid.
		return Util.appAccountAPI.getAccountMembers(OrgType.BCOrgType.getType(), oid, serviceName,appMemberStatus,start,limit);
	}

	@Override
	public AppAccount getAppAccountByScreenName(long zoid, String serviceName, String screenName) throws IAMException
	{
		// zoid is passed as the org id.
		return Util.appAccountAPI.getAppAccountByScreenName(OrgType.BCOrgType.getType(), zoid, serviceName, screenName);
	}

	@Override
	public Invitation getAppAccountInvitation(long zaaid, String emailID, String appName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountInvitation(OrgType.BCOrgType.getType(),zaaid, emailID, appName);
	}

	@Override
	public List<Invitation> getAppAccountInvitations(long zaaid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountInvitations(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public long getAccountMemeberCount(long zaaid, String serviceName, int  appMemberStatus) throws IAMException
	{
		return Util.appAccountAPI.getAccountMemeberCount(OrgType.BCOrgType.getType(), zaaid, serviceName, appMemberStatus);
	}

	@Override
	public List<AppAccount> getAllAppAccountForAccount(String zaid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAllAppAccountForAccount(OrgType.BCOrgType.getType(), zaid,serviceName);
	}

	@Override
	public AppAccount getAppAccountWithAppAccService(long zaaid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountWithAppAccService(OrgType.BCOrgType.getType(), zaaid, serviceName);
	}

	@Override
	public boolean isAppAccountLogoExist(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.isAppAccountLogoExist(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public List<AppAccountPolicy> getAllAppAccountPolicy(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAllAppAccountPolicy(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public List<AppAccount> getAllAppAccountsCredentialsForService(String serviceName, long zuid) throws IAMException
	{
		return Util.appAccountAPI.getAllAppAccountsCredentialsForService(OrgType.BCOrgType.getType(), serviceName, zuid);
	}

	@Override
	public AppAccountPreference getAppAccountPreference(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountPreference(OrgType.BCOrgType.getType(),zaaid);
	}

	@Override
	public AppAccountFinancialSettings getAppAccountFinancialSettings(long zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountFinancialSettings(OrgType.BCOrgType.getType(), zaaid);
	}

	@Override
	public com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AppAccountConfiguration getAppAccountConfiguration(long zaaid, String serviceName, String configName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountConfiguration(OrgType.BCOrgType.getType(), zaaid,serviceName, configName);
	}

	@Override
	public List<InvitationDetails> getInvitaions(long zaaid, String appName) throws IAMException
	{
		return Util.appAccountAPI.getInvitaions(OrgType.BCOrgType.getType(), zaaid, appName);
	}

	@Override
	public InvitationDetails getInvitaion(long zaaid, String appName, String emailID) throws IAMException
	{
		return Util.appAccountAPI.getInvitaion(OrgType.BCOrgType.getType(), zaaid, appName, emailID);
	}

	@Override
	public AppAccount getAppAccountDetails(String zaaid, long zuid, String serviceName) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountDetails(OrgType.BCOrgType.getType(), zaaid, zuid, serviceName);
	}

	@Override
	public boolean isAppAccountFaviconExist(long appAccountId) throws IAMException
	{
		return Util.appAccountAPI.isAppAccountFaviconExist(OrgType.BCOrgType.getType(), appAccountId);
	}

	@Override
	public AppAccountLogo getAppAccountLogo(String zaaid) throws IAMException
	{
		return Util.appAccountAPI.getAppAccountLogo(OrgType.BCOrgType.getType(),zaaid);
	}

	public void increaseAppAccountCount(int type, long zaaid, String serviceName, int count) throws IAMException
	{
		// An invalid service name, zaaid -1 or unknown org returns silently; type is not used.
		if (!IAMUtil.isValid(serviceName) || zaaid == -1)
			return;
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid)) return;
		// count must be between 1 and APPACCOUNT_COUNT_LIMIT inclusive, else AA116; e.g. 0, or any
		// value above the limit, throws.
		if (count <=  AccountsConfiguration.APPACCOUNT_COUNT_LIMIT.toIntValue() && count > 0)
		{
			// Stored as an org policy keyed by the service name plus "_APP_ACCOUNT_COUNT_SUFIX",
			// written with POSTONPUT.
			Policy appAccPol = Policy.newBuilder().setPolicyKey(serviceName + "_APP_ACCOUNT_COUNT_SUFIX").setPolicyValue(count+"").build();
			try
			{
				Accounts.getPolicyURI(zaid, serviceName + "_APP_ACCOUNT_COUNT_SUFIX").POSTONPUT(appAccPol);
			}
			catch(ResourceException e)
			{
				LOGGER.log(Level.WARNING,"Exception while increasing appaccount policy",e);
				com.zoho.accounts.internal.util.Util.throwIAMException(e);
			}
		}
		else
		{
			throw new IAMException(IAMErrorCode.AA116);
		}
	}

	public long getAppAccountCount(int type, long zaaid, String serviceName) throws IAMException {
		// -1 for an invalid service name, zaaid -1 or unknown org.
		if (!IAMUtil.isValid(serviceName) || zaaid == -1)
			return -1;
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		if (!IAMUtil.isValid(zaid)) return -1;
		long count = -1;
		try
		{
			Policy policy = Accounts.getPolicyURI(zaid, serviceName + "_APP_ACCOUNT_COUNT_SUFIX").GET();
			if (policy != null)
			{
				// The org policy wins when present; a non-numeric value throws
				// NumberFormatException, which the ResourceException handler does not catch.
				count = Long.parseLong(policy.getPolicyValue());
			}
			else
			{
				String confName = "default.appaccount.service.count";
				String defaultCount = "10";

				// Without a policy, the count comes from the service's "default.appaccount.count"
				// setting, then the global "default.appaccount.service.count", then "10"; e.g. no
				// policy and no settings give 10.
				String appConfig = AppConfiguration.getConfiguration(serviceName,"default.appaccount.count",null);

				appConfig = appConfig != null ? appConfig : AccountsConfiguration.getConfiguration(confName, defaultCount);

				if (Util.isValid(appConfig))
				{
					count = Long.parseLong(appConfig);
				}

			}
		}
		catch(ResourceException e)
		{
			LOGGER.log(Level.WARNING,"Exception while fetching appaccount policy",e);
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return count;
	}

	public boolean addAccountMemberCU(int type, String zuid, String serviceName, String zarid) throws IAMException
	{
		// The app account of the current request receives zuid with role zarid.
		return Util.appAccountAPI.addAccountMember(type, IAMUtil.getCurrentAppAccount().getZAAID(), IAMUtil.getLong(zuid), serviceName, zarid);
	}
	
	public String addSamlApp(String zaaid, String appName, String acsUrl, String issuer, String nameId, String signinUrl,boolean isIdp_supported,String description,String defaultRelayState,boolean enableLogout,String logoutUrl,String algorithm) throws IAMException
	{
		// No IdP issuer.
		return addSamlApp(zaaid, appName, acsUrl, issuer, nameId, signinUrl, isIdp_supported, description, defaultRelayState, enableLogout, logoutUrl, algorithm, null);
	}
	
	/**
	 * Add a trusted SAML application
	 * @param appName String application Name.
	 * @param acsUrl string trusted Assertion Consumer URL.
	 * @param issuer string trusted Issuer.
	 * @param nameId trusted Name ID.
	 * @param signinUrl local application sign in URL.
	 * @return String ID of Saml App.
	 * @throws IAMException
	 */
	public String addSamlApp(String zaaid, String appName, String acsUrl, String issuer, String nameId, String signinUrl,	boolean isIdp_supported, String description, String defaultRelayState, boolean enableLogout, String logoutUrl,	String algorithm, String idpIssuer) throws IAMException
	{
		// The org of the current user, not that of the zaaid, owns the app; null when there is
		// none.
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		String zoid = String.valueOf(org.getZOID());
		List<String> certKey = null;
		String cert = null;
		String key = null;
		// A certificate and key are generated for the algorithm; the list holds the certificate
		// first, then the key. An empty list passes both as null.
		certKey = Util.generateCertificate(algorithm);
		if(!certKey.isEmpty())
		{
			cert = certKey.get(0);
			key = certKey.get(1);
		}
		return  SamlProviderUtil.addSpApp(zoid,zaaid,appName,acsUrl,issuer,nameId,signinUrl,isIdp_supported,description,key,cert,defaultRelayState,enableLogout,logoutUrl,idpIssuer);
		
	}

	public boolean updateSamlApp(String appid,String appName,String acsUrl,String issuer,String nameId,String signinUrl,boolean isIdp_supported,String description,String defaultRelayState,boolean enableLogout,String logoutUrl) throws IAMException
	{
		try
		{
			// Acts on the current user's org; a null org gives false.
			Org org = IAMUtil.getCurrentUserOrg();
			if(org == null)
			{
				return false;
			}
			String zoid = String.valueOf(org.getZOID());
			return SamlProviderUtil.updateSpApp(zoid,appid,appName,acsUrl,issuer,nameId,signinUrl,description,defaultRelayState,enableLogout,isIdp_supported,logoutUrl);
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING,"Exception while updating saml app {0},exception {1}",new Object[]{appid,e});
			// Resource errors are converted to IAMExceptions.
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return false;
	}

	public boolean updateSamlAppStatus(String appid, boolean isEnabled) throws IAMException
	{
		try
		{
			Org org = IAMUtil.getCurrentUserOrg();
			if(org == null)
			{
				return false;
			}
			String zoid = String.valueOf(org.getZOID());
			return SamlProviderUtil.updateSpAppStatus(zoid, appid, isEnabled);
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING,"Exception while updating saml app status {0}, exception {1}",new Object[]{appid,e});
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return false;

	}

	public boolean updateSamlAppStatus(String zaaid, String appid, boolean isEnabled) throws IAMException
	{
		// The org comes from the zaaid through the BC-type getZaid.
		long zaid = Util.appAccountAPI.getZaid(IAMUtil.getLong(zaaid));
		return SamlProviderUtil.updateSpAppStatus(String.valueOf(zaid), appid, isEnabled);
	}

	public boolean deleteSamlApp(String appid) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		String zoid = String.valueOf(org.getZOID());
		return SamlProviderUtil.deleteSpApp(zoid,appid);
	}

	@Override
	public SAMLSpApp getSamlApp(String zaaid, String appid) throws IAMException
	{
		// -1 for an unknown zaaid gives null.
		long zaid = getZaid(IAMUtil.getLong(zaaid));
		if(zaid!=-1)
			return RestProtoUtil.GET(Accounts.getSAMLSpAppURI(zaid, zaaid, appid));
		return null;
	}

	@Override
	public SAMLSpApp getSamlApp(String appid) throws IAMException
	{
		try
		{
			Org org = IAMUtil.getCurrentUserOrg();
			if (org == null)
			{
				return null;
			}
			String zoid = String.valueOf(org.getZOID());
			// Looks up the app in the current user's org with the _@DOUBLE_SLASH@ token in the
			// zaaid slot.
			return Accounts.getSAMLSpAppURI(zoid, "_@DOUBLE_SLASH@", appid).GET();
		}
		catch (IAMException e)
		{
			LOGGER.log(Level.WARNING, "Exception while fetching samlapp {0} ", appid);
			throw e;
		}
		catch (ResourceException e)
		{
			LOGGER.log(Level.WARNING, "Exception while fetching saml app {0}, exception {1}", new Object[] { appid, e });
			com.zoho.accounts.internal.util.Util.throwIAMException(e);
		}
		return null;
	}
	
	public List<SAMLSpApp> getAllSamlApp(String zaaid) throws IAMException
	{
		// null for an unknown org or when the app account has no SAML apps.
		long zaid = getZaid(IAMUtil.getLong(zaaid));
		if(zaid != -1)
		{
			
			SAMLSpApp[] apps = RestProtoUtil.GETS(Accounts.getSAMLSpAppURI(zaid, zaaid));
			if (apps != null)
			{
				return Arrays.asList(apps);
			}
		}
		return null;
	}

	public List<SAMLSpUser> getSamlUsers(String appid) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		String zoid = String.valueOf(org.getZOID());
		SAMLSpUserURI uri=Accounts.getSAMLSpUserURI(zoid, "_@DOUBLE_SLASH@", appid);
		// Users filtered by the app id.
		uri=uri.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.SAMLSPAPP.APP_ID, appid)).build();
		SAMLSpUser users[] = RestProtoUtil.getAllMessages(uri);
		if(users == null)
		{
			return null;
		}
		List<SAMLSpUser> userList = new ArrayList<SAMLSpUser>(users.length);
		for(SAMLSpUser user:users)
		{
			userList.add(user);
		}
		return userList;
	}

	public boolean deleteSamlAppLogo(String zaid, long zid) throws IAMException
	{
		try
		{
			// Deletes the stored logo file of type SAMLORG for zid in org zaid.
			return SavePhoto.deleteFile(new PhotoUtil.PhotoRequestInfo(String.valueOf(zid), PhotoUtil.Type.SAMLORG, null, zaid));
		}
		catch (ResourceException ex)
		{
			LOGGER.log(Level.WARNING,"Exception while deliting saml app logo {0}, exception {1}", new Object[]{zid,ex});
			com.zoho.accounts.internal.util.Util.throwIAMException(ex);
		}
		return false;
	}

	/**
	 * @param appid appid of SAML Application
	 * @return boolean true if logo exist otherwise false
	 * @throws IAMException IAMException
	 */
	@Override
	public boolean isSamlAppLogoExist(String zaaid, String appid) throws IAMException
	{
		// false for an unknown zaaid.
		long zaid = getZaid(IAMUtil.getLong(zaaid));
		if (zaid != -1)
		{
			SAMLSpAppLogoURI logoURI = Accounts.getSAMLSpAppLogoURI(zaid, "_@DOUBLE_SLASH@", appid);
			return RestProtoUtil.GET(logoURI) != null;
		}
		return false;
	}

	@Override
	public boolean isSamlAppLogoExist(long zsaid) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if (org == null)
		{
			return false;
		}
		String zoid = String.valueOf(org.getZOID());
		SAMLSpAppLogoURI sauri = Accounts.getSAMLSpAppLogoURI(zoid, "_@DOUBLE_SLASH@", zsaid);
		return (RestProtoUtil.GET(sauri) != null);
	}
	
	public boolean addUserstoSamlApp(String zaaid, String appid, String[] zids) throws IAMException
	{
		// The org comes from the zaaid.
		long zaid = getZaid(IAMUtil.getLong(zaaid));
		return addUsertoSamlApp(zaid, zaaid, appid, zids);
	}
	
	private boolean addUsertoSamlApp(long zaid, String zaaid, String appid, String[] zids) throws IAMException
	{
		try
		{
			// The app is looked up in the org with the _@DOUBLE_SLASH@ token in the zaaid slot, so
			// the zaaid argument plays no part in this lookup.
			SAMLSpApp app = Accounts.getSAMLSpAppURI(zaid, "_@DOUBLE_SLASH@", appid).GET();
			if (app == null)
			{
				return false;
			}
			List<SAMLSpUser> samluserlist = new ArrayList<SAMLSpUser>(zids.length);
			for (String zid : zids)
			{
				SAMLSpUser.Builder samlUser = SAMLSpUser.newBuilder().setZid(zid).setIsEnabled(true);
				// A group id is marked with the group zid type; any other id must be an existing
				// user, else U101 is thrown before anything is posted.
				if (Util.GROUPAPI.isGroupExist(Util.getLong(zid)))
				{
					samlUser.setZidType(IAMUtil.ZIDType.GROUP.getOperationType());
				}
				else if (Util.USERAPI.getUserFromZUID(zid) == null)
				{
					throw new IAMException(IAMException.IAMErrorCode.U101);
				}
				samluserlist.add(samlUser.build());
			}
			SAMLSpUserURI uri = Accounts.getSAMLSpUserURI(zaid, "_@DOUBLE_SLASH@", app.getAppId());
			// One user is posted as a single message, several as an array.
			if (samluserlist.size() == 1)
			{
				RestProtoUtil.POST(uri, samluserlist.get(0));
			}
			else
			{
				RestProtoUtil.POST(uri, samluserlist.toArray(new SAMLSpUser[samluserlist.size()]));
			}
			return true;
		}
		catch (ResourceException ex)
		{
			LOGGER.log(Level.WARNING, "Exception while adding users to  saml app {0}, exception {1}", new Object[]{appid, ex});
			com.zoho.accounts.internal.util.Util.throwIAMException(ex);
		}
		return false;
	}

	/**
	 * @param appid appid
	 * @param zids List of ZID
	 * @return boolean true,if users added to saml app otherwise false
	 * @throws IAMException IAMException
	 */
	public boolean addUserstoSamlApp(String appid, String[] zids) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if (org == null)
		{
			return false;
		}
		// Uses the current user's org, with the token in the zaaid slot.
		return addUsertoSamlApp(org.getZOID(), "_@DOUBLE_SLASH@", appid, zids);
	}

	public boolean updateUsertoSamlApp(String appid, String zid, boolean isEnabled) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		return updateUsertoSamlApp(org.getZOID(), "_@DOUBLE_SLASH@", appid, zid, isEnabled);
	}

	private boolean updateUsertoSamlApp(long zoid, String zaaid, String appid, String zuid,boolean isEnabled) throws IAMException
	{
		SAMLSpApp app = RestProtoUtil.GET(Accounts.getSAMLSpAppURI(zoid, zaaid, appid));
		if(app == null)
		{
			LOGGER.log(Level.SEVERE,"saml app is not present.");
			throw new IAMException(IAMErrorCode.SAML102);
		}
		SAMLSpUser samluser = RestProtoUtil.GET(Accounts.getSAMLSpUserURI(zoid, zaaid, appid, zuid));
		if(samluser == null)
		{
			throw new IAMException(IAMErrorCode.SAML103);
		}
		boolean isModified = false;
		SAMLSpUser.Builder samlUserbuildr = SAMLSpUser.newBuilder();
		// Writes only when the stored flag differs; e.g. stored true and isEnabled false give
		// !false == true, so the PUT runs and true is returned.
		if(!isEnabled == samluser.getIsEnabled())
		{
			samlUserbuildr.setIsEnabled(isEnabled);
			isModified = true;
		}
		if(isModified)
		{
			RestProtoUtil.PUT(Accounts.getSAMLSpUserURI(zoid, zaaid, appid, zuid), samlUserbuildr.build());
			return true;
		}
		// false when the flag already had the requested value.
		return false;
	}

	public boolean updateUsertoSamlApp(String zaaid, String appid, String zid, boolean isEnabled) throws IAMException
	{
		// The org comes from the zaaid.
		long zaid = Util.appAccountAPI.getZaid(IAMUtil.getLong(zaaid));
		return updateUsertoSamlApp(zaid, zaaid, appid, zid, isEnabled);
	}

	public boolean updateSAMLAppAttribute(String appid,String attributename,String oldattributename,String attributevalue) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		String zoid = String.valueOf(org.getZOID());
		return SamlProviderUtil.updateSpAttribute(zoid,appid,attributename,oldattributename,attributevalue);
	}

	public boolean deleteSAMLAppAttribute(String appid, String attributename) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		String zoid = String.valueOf(org.getZOID());
		return SamlProviderUtil.deleteSpAttribute(zoid,appid,attributename);
	}

	public String addSAMLAppUsingMetaData(String zaaid, String metadata, String appName, String algorithm) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		if(!Util.isValid(appName))
		{
			throw new IAMException(IAMErrorCode.SAML107);
		}
		// Parses the metadata; a null result throws SAML109.
		SAMLSpApp appbuilder = SamlProviderUtil.parseMetaDataValuesForSAMLSpApp(metadata);
		String nameID = null;
		if(appbuilder == null)
		{
			throw new IAMException(IAMErrorCode.SAML109);
		}
		// A name-id field of -1 throws SAML106. Otherwise the app is added with name id
		// "EMAIL_ID", IdP mode on, and no sign-in URL, description or relay state. Logout is
		// enabled only when the metadata has a valid logout URL.
		if(appbuilder.getNameIdField() != -1)
		{
			nameID = "EMAIL_ID";
			return addSamlApp(zaaid, appName, appbuilder.getAcsUrl(), appbuilder.getIdentifier(), nameID, null, true, null, null, IAMUtil.isValid(appbuilder.getLogoutUrl()), appbuilder.getLogoutUrl(), algorithm);
		}
		else
		{
			throw new IAMException(IAMErrorCode.SAML106);
		}
	}
	
	public boolean updateSAMLAppUsingMetaData(String appid,String metadata) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return false;
		}
		// The existing app must exist in the current org (SAML108).
		SAMLSpApp samlapp = getSamlApp(appid);
		if(!Util.isValid(samlapp))
		{
			throw new IAMException(IAMErrorCode.SAML108);
		}
		SAMLSpApp appbuilder = SamlProviderUtil.parseMetaDataValuesForSAMLSpApp(metadata);
		String nameID = null;
		if(appbuilder == null)
		{
			throw new IAMException(IAMErrorCode.SAML109);
		}
		if(appbuilder.getNameIdField() != -1)
		{
			nameID = "EMAIL_ID";
			// Takes the ACS URL, issuer and logout URL from the metadata and keeps the stored
			// name, sign-in URL, IdP mode, description and relay state.
			return updateSamlApp(appid, samlapp.getAppName(), appbuilder.getAcsUrl(), appbuilder.getIdentifier(), nameID, samlapp.getSignInUrl(), samlapp.getIdpModeSupported(), samlapp.getDescription(), samlapp.getDefaultRelayState(), IAMUtil.isValid(appbuilder.getLogoutUrl()), appbuilder.getLogoutUrl());
		}
		else
		{
			throw new IAMException(IAMErrorCode.SAML106);
		}
	}
	
	public List<SAMLSpAppAttribute> getSAMLAttributes(String appid) throws IAMException
	{
		Org org = IAMUtil.getCurrentUserOrg();
		if(org == null)
		{
			return null;
		}
		String zoid = String.valueOf(org.getZOID());
		// All attributes of the app in the current user's org.
		SAMLSpAppAttribute sa[] = RestProtoUtil.GETS(Accounts.getSAMLSpAppAttributeURI(zoid, "_@DOUBLE_SLASH@", appid));
		if(sa == null)
		{
			return null;
		}
		List<SAMLSpAppAttribute> attList = new ArrayList<>();
		for(SAMLSpAppAttribute att : sa)
		{
			attList.add(att);
		}
		return attList;
	}

    public VOMap<String> getIDPSamlResponse(String zaaid, String appid, JSONObject params) throws IAMException {
        // Builds the sign-in answer for the current user. Checks run in order: the zaaid's org
        // (AA103), current user (JR104), app exists (SAML103), app enabled (SAML104), user
        // assigned to the app (SAML105).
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
            // With a saml_request parameter, the request is base64-decoded and inflated. Its ACS
            // URL and issuer, when present, must equal the app's (SAML112, SAML113).
            String samlRequest = params.optString("saml_request");
            String requestID = null;
            String issuer = null;
            String acsURL = null;
            if (IAMUtil.isValid(samlRequest)) {
				try {
					// Decoding or inflating failures throw SAML111.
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
				// Re-authentication window in seconds, default 180. When the request asks for it
				// and Util.isPwdVerificationNeeded agrees, the map holds only
				// is_force_auth_required.
				Long time = Long.parseLong(AccountsConfiguration.getConfiguration("saml.forefull.auth.validation.seconds", "180"));
				if(SamlProviderUtil.isReauthRequired(samlReqDocument) && Util.isPwdVerificationNeeded(time)) {
					map.put("is_force_auth_required","true");
					return map;
				}
            } else if (!app.getIdpModeSupported() && !Util.isValid(app.getSignInUrl())) {
                // Without a request, an app with neither IdP mode nor a sign-in URL throws
                // SAML101. An app with a sign-in URL but no IdP mode returns only signin_url.
                LOGGER.log(Level.SEVERE, "either idp mode supported or signinurl is present.");
                throw new IAMException(IAMException.IAMErrorCode.SAML101);
            }else if(!app.getIdpModeSupported()){
            	map.put("signin_url", app.getSignInUrl());
				return map;
            }
            else {				  
        		// IdP-initiated: issuer and ACS URL come from the app and no request id is set.
        		issuer = app.getIdentifier();
        		acsURL= app.getAcsUrl();
        	}
        	// Issuer detail precedence: the issuer parameter, then the app's IdP issuer, then the
        	// IAM URL plus "/saml2/idp/" plus the app id.
        	String issuerDetail = params.has("issuer") ? params.optString("issuer") : app.hasIdpIssuer() ? app.getIdpIssuer() : new StringBuilder(Util.getIAMURL()).append("/saml2/idp/").append(app.getAppId()).toString() ;
        	String samlResp = SamlProviderUtil.getSignedSamlAssertionResponse(iam2User, app, acsURL, requestID, issuerDetail, issuer, params);
        	// An empty signed response throws SAML110.
        	if(!Util.isValid(samlResp)){
        		LOGGER.log(Level.WARNING, "Exception while constructing SAMLresponse");
        		throw new IAMException(IAMException.IAMErrorCode.SAML110);
        	}
			// The map carries the base64 response and the relay state, taken from the relay_state
			// parameter or the app default.
			String base64EncodedSamlResponse = CodecUtil.BASE64_ENCODE(samlResp.getBytes());
			map.put("saml_response", base64EncodedSamlResponse);
			map.put("relay_state",params.has("relay_state") ? params.optString("relay_state") :app.getDefaultRelayState());
            return map;
        } catch (ResourceException e) {
            LOGGER.log(Level.WARNING, "Exception while getting saml response for app {0} from API, exception {1}", new Object[]{appid, e});
            // Resource errors go through Util.throwIAMException.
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
            // The app must exist in the current org (SAML103) before its user is deleted.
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
    	// Uses the current user's org.
    	long zoid = IAMUtil.getCurrentUserOrg().getZOID();
        if(zoid == -1){
        	return null;
        }
        AccountsProto.Account.AppAccount.SAMLSpApp app = Accounts.getSAMLSpAppURI(Long.valueOf(zoid), "_@DOUBLE_SLASH@", appid).GET();
        
        // The login URL and the issuer are both the IAM URL plus "/saml2/idp/" plus the app id;
        // the logout URL uses "/samlSPNotify/".
        String samlidpLoginURL = Util.getIAMURL()+"/saml2/idp/"+ app.getAppId();
        String Issuer = Util.getIAMURL()+"/saml2/idp/"+ app.getAppId();
        String publicKey = app.getPublicKey();
        String logoutUrl = Util.getIAMURL()+"/samlSPNotify/"+ app.getAppId();
		String fingerprint = null;
        // Fingerprint of the certificate in lowercase hex for "sha-1", "sha-256" or "md5". Other
        // names leave it null, and certificate or digest errors are logged with it left null.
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
		// null without an app id, a current user or a matching app.
		if (Util.isValid(appid) && iam2User != null) {
			app = Accounts.getSAMLSpAppURI(iam2User.getZaid(), "_@DOUBLE_SLASH@", appid).GET();
			if (app != null) {
				// Metadata is built from the app's public key and the given URLs, then serialized.
				RootElement rootEle = SamlMetaDataProvider.createMetaData(app.getPublicKey(), samlMetaURL,
						samlLoginURL, samlLogoutURL);
				return SamlProviderUtil.convertDocToString(rootEle.getDocument().getDocumentElement(), false, true);
			}
		}
		return null;
	}
    public boolean updateMaxOrgUsers(int type, long zaaid, String serviceName, long count) throws IAMException {
    	// A request above "max.org.users.update" (default 2000) throws O129.
    	if(Util.getLong(AccountsConfiguration.getConfiguration("max.org.users.update", "2000")) < count) {
    		throw new IAMException(IAMException.IAMErrorCode.O129);
    	}
        String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
        if(zaid == null) {
        	throw new IAMException(IAMException.IAMErrorCode.AA103);
        }
        long zoid = Util.getLong(zaid);
        // Active members of this service and active users of the org are both counted.
        long activeAccountMembersCount = getAccountMemeberCount(type,zaaid, serviceName,1);
        long activeOrgUsersCount = Util.ORGAPI.getOrgUsersCount(zoid, 1);
        // Adds 10 percent, truncated by the long compound assignment, then the org users outside
        // the app account. E.g. count 100, 50 active org users and 30 active members give 110,
        // then 130.
        count += count*0.1;
        count +=  activeOrgUsersCount - activeAccountMembersCount ;  
        
        OrgPolicy policy = Util.ORGAPI.getOrgPolicy(zoid);
        // No write when the current maximum already covers the result.
        if(count <= policy.getMaxAllowedUsers()) {
        	return true;
        }
        // Otherwise the org's MAX_USERS policy is set to the result.
        return Util.ORGAPI.updateOrgPolicy(zoid, OrgPolicy.Policy.MAX_USERS.getName(), String.valueOf(count));
    }
    @Override
	public List<AccountsProto.Account.AppAccount.SAMLSpApp> getSamlAppsofUser(String zuid, String zaaid) throws IAMException {
		long zaid = Util.appAccountAPI.getZaid(IAMUtil.getLong(zaaid));
		if (zaid != -1) {
			// Enabled SAML user rows that name this user or any group.
			Criteria c1 = new Criteria(Accounts.RESOURCE.SAMLSPUSER.IS_ENABLED, Boolean.valueOf(true));
			Criteria c2 = new Criteria(Accounts.RESOURCE.SAMLSPUSER.ZID, zuid)
					.or(Accounts.RESOURCE.SAMLSPUSER.ZID_TYPE, Integer.valueOf(IAMUtil.ZIDType.GROUP.getOperationType()));
			AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser[] samlUsers = (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser[]) RestProtoUtil.getAllMessages(Accounts.getSAMLSpUserURI(Long.valueOf(zaid), zaaid, "_@DOUBLE_SLASH@")
					.getQueryString().setCriteria(c1.and(c2)).build());
			if (samlUsers != null) {
				List<AccountsProto.Account.AppAccount.SAMLSpApp> samlApps = new ArrayList<>();
				List<String> appIdList = new ArrayList<>();
				for (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpUser samlUser : samlUsers) {
					// An app is skipped only after it has been added; an app whose group row
					// failed membership is checked again for another row.
					if (!appIdList.contains(samlUser.getParent().getAppId())) {
						AccountsProto.Account.AppAccount.SAMLSpApp samlApp = Util.appAccountAPI.getSamlApp(zaaid, samlUser.getParent().getAppId());
						if (samlApp != null && samlApp.getIsEnabled()) {
							// Group rows count only when the user is a member of that group; user
							// rows count directly. Disabled apps are skipped.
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
		// An invalid key or value returns false without a call.
		if(!IAMUtil.isValid(attributeKey)||!IAMUtil.isValid(attributeValue)) {
			return false;
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		// Status check, then a POST of the attribute at its key's URI; true once the POST returns.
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
		// Same checks as the add, then a PUT.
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
		// Returns the DELETE result.
		return RestProtoUtil.DELETE( Accounts.getAccountAttributeURI(zaid, Long.valueOf(zaaid),attributeKey));
	}
	public String getAccountAttribute(int orgType, long zaaid, String attributeKey) throws IAMException {
		if(!IAMUtil.isValid(attributeKey)) {
			return null;
		}
		String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
		validateAppAccountStatus(orgType, zaid, zaaid);
		AccountsProto.Account.AppAccount.AccountAttribute attr = (AccountsProto.Account.AppAccount.AccountAttribute) RestProtoUtil.GET( Accounts.getAccountAttributeURI(zaid, Long.valueOf(zaaid),attributeKey));
		// null when the attribute does not exist.
		if(attr!=null) {
			return attr.getAttributeValue();
		}
		return null;
	}
	public int inviteAddedUsers(int type, long zaaid, String[] emails, String redirectURL) throws IAMException { 			
		// The app account is read with a type check; a missing one throws AA103.
		AccountsProto.Account.AppAccount appacc = Util.appAccountAPI.getAppAccount(type,zaaid);
		if(appacc==null){
			throw new IAMException(IAMException.IAMErrorCode.AA103);
		}
		String zaid = appacc.getParent().getZaid();
		int count = 0;
		// Each address is looked up among the org's users; unknown addresses are skipped, and only
		// found ones are counted.
		for(String email:emails){
			AccountsProto.Account.User user = (AccountsProto.Account.User) RestProtoUtil.GET( Accounts.getUserURI(zaid, "_@DOUBLE_SLASH@").
				getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, email))
				.addSubResource(Accounts.RESOURCE.USEREMAIL.table(),new Criteria(Accounts.RESOURCE.USEREMAIL.EMAIL_ID, email))
				.build());
			if(user!=null){
				AccountsProto.Account.User.UserEmail userEmail = user.getUserEmail(0);			
				count++;
				JSONObject json1 = new JSONObject();
				// Digest arguments: email, org id, user id and app name, as JSON.
				json1.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), userEmail.getEmailId());
				json1.put(AccountsConstants.DigestParams.ZAID.dbValue(), user.getParent().getZaid());
				json1.put(AccountsConstants.DigestParams.ZUID.dbValue(), user.getZuid());
				// The app name is the current service's, or "AaaServer" when there is none.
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
				
				// Expiry is now plus the confirmation period in days; e.g. 7 days adds
				// 7*24*60*60*1000 = 604800000 ms. The L suffix keeps the product in long
				// arithmetic.
				long resetPeriodinMilliseconds = System.currentTimeMillis()+ (confirmationPeriodDays  * 24 * 60 * 60 * 1000L);
				AccountsProto.Account.Digest.Builder digestBuilder = AccountsProto.Account.Digest.newBuilder()
						.setZid(user.getZuid())
						.setExpiryTime(resetPeriodinMilliseconds)
						.setArgsData(argsData)
						.setZidType("user")
						.setEmailId(userEmail.getEmailId())
						.setAppName(appName)
						.setDigestType(AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue());
				// The redirect URL is stored on the digest as its service URL.
				digestBuilder.setServiceUrl(redirectURL);
				SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.W_PL_USER, userEmail.getEmailId(), AccountsConstants.AccountType.ORG, json); 
				sendMail.setZaid( userEmail.getParent().getZaid()).setAppName(appName).setLanguage(user.getLanguageCode()).setDigestBuilder(digestBuilder);
				// One invitation mail per found user, sent in the user's language.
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
		// The logo of a SAML app in the current user's org, or null.
		return (AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo) RestProtoUtil.GET(Accounts.getSAMLSpAppLogoURI(zoid, "_@DOUBLE_SLASH@", zsaid));
	}}
