/*
 * Handles an invitation into an organisation account for a visitor who may not be signed in.
 * validate resolves the invitation digest from the request into fields: the inviting account, the
 * invited id, any existing user, app-account details, URLs and a set of status flags. Every page
 * and action method afterwards reads those fields, so validate must run first in the same request.
 * The show methods render the acceptance or merge page from the flags. The execute and handle
 * methods accept or reject: they move an existing user, register a new one, finish a federated or
 * Google sign-in, or merge the user's whole org, and each accept marks the digest validated and
 * the invitation status 1. Mobile-number invitations first pass an SMS code check whose result is
 * kept in the temp auth token details.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.OAuthResourceProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.AuthenticationParams;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.GoogleOAuthUtil;
import com.zoho.accounts.internal.OpenIDUtil;
import com.zoho.accounts.internal.fs.FSConsumerInterface;
import com.zoho.accounts.internal.fs.FSConsumerUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.saml.SamlProviderUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.OrgMergeData;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.QueryString;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.StorageTransferer;
import com.zoho.resource.util.RESTConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts2.ServletActionContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action class to handle invitation request inside account
 */
public class AccountInvitation extends ZohoActionSupport {

	private static final long serialVersionUID = -5712303214160548604L;
	private static final Logger LOGGER = Logger.getLogger(AccountInvitation.class.getName());

	/**
	 * Template screens for a new invitee, an invitee who already has a user, and an org merge; the
	 * pages pick one from the state validate left.
	 */
	private static final String ZA_ACCEPT_ACCOUNT_INVITATION = AccountsConstants.Screen.ACCEPT_ACCOUNT_INVITATION.getScreenName();
	private static final String ZA_ACCEPT_ACCOUNT_INVITATION_EXISTING = AccountsConstants.Screen.ACCEPT_ACCOUNT_INVITATION_EXISTING.getScreenName();
	private static final String ZA_ACCEPT_ACCOUNT_MERGE_INVITATION = AccountsConstants.Screen.ACCEPT_ACCOUNT_MERGE_INVITATION.getScreenName();
	public static final String FEDERATED_VALUE_DELIM="__IAM_IN__";

	/**
	 * Set true only at the end of validate once every check passes; the accept, reject and
	 * federated handlers act only when it is true, and the existing-user and merge accepts set it
	 * back to false after succeeding.
	 */
	private boolean isValidRequest = false;
	/**
	 * True when the request carries r=true; it lets validate mark the request valid even while a
	 * different user is signed in on the browser.
	 */
	private boolean isReject = false;
	/**
	 * Set when the app account license check in validate reports no room; the page and the accept
	 * action both turn it into an error.
	 */
	private boolean isAppAccountLicenseUserExceeds = false;
	/**
	 * Inviting account, loaded from the digest's zid; it stays null for a missing or unknown
	 * digest.
	 */
	private AccountsProto.Account account = null;
	/**
	 * Invited id copied from the digest; it may be an email address or a number in the format
	 * IAMUtil.isValidIAMMobileFormat accepts, which switches several paths to the SMS flow.
	 */
	private String emailId = null;
	/**
	 * Derived from the invited number's dialing code; set only for mobile-format invitations that
	 * passed validation.
	 */
	private String countryCode = null;
	private String zaid = null;
	private String fromurl = null;
	/**
	 * Stays "AaaServer" when the digest names no app, and falls back to it when the named app is
	 * not known to the service API.
	 */
	private String appName = "AaaServer";
	/**
	 * Taken from the invitation record in validate; the page uses it to choose a federated or
	 * Google sign-in route.
	 */
	private int idpCode = 0;
	private boolean isAlreadyOrgUser = false;
	/**
	 * True while some user is signed in on this browser who is not the invitee; the page then
	 * offers a logout instead of the form.
	 */
	private boolean islogoutNeeded = false; 
	/**
	 * Existing user for the invited id, or for the merge email in an org merge invitation; null
	 * leads to the new-user registration path.
	 */
	private User uSer = null;
	private String currentloggedInuser = null;
	private boolean isOrgAdmin = false;
	private boolean isSingleUserOrg = false;
	/**
	 * Org account the existing invitee currently belongs to; loaded whenever that user exists and
	 * the inviting account is an org.
	 */
	private AccountsProto.Account existingOrg = null;
	private String existingAdminEmail = null;
	/**
	 * True when the digest was already validated or the invitee is already a member of the
	 * inviting org.
	 */
	private boolean isAlreadyJoined = false;
	private String acceptURL = null;
	private String rejectURL = null;
	private String zaaid = null;
	private String appAccRole = null;
	/**
	 * Org role given on join; stays 0 unless the invitation details or digest args carry one.
	 */
	private int userRole = 0;
	private String digest = "";
	private String app_display_name = "";
	private String firstName = "";
	private String lastName = "";
	/**
	 * Args data of the app-account invitation details; when non-empty the accepted user is also
	 * added to a SAML app through SamlProviderUtil.
	 */
	private String argsData="";
	//Set when the app account invitation is no longer active
	boolean inActiveInvitation = false;
	private AccountsProto.Account.Digest digestObj = null;
	boolean isOrgInvitation = false;
	/**
	 * Conflict and migration data for an org merge; built only when the invitee created their
	 * existing org and the request is not a rejection.
	 */
	private OrgMergeData orgMergeData = null;
	/**
	 * Email id read from the digest args of an org merge; the merge page shows it in place of
	 * emailId.
	 */
	private String orgMergeEmailId = null;
	/**
	 * Client zids listed in the digest args; after a new user registers, those created inside the
	 * inviting account become the user's allowed OAuth clients.
	 */
	private JSONArray oauthClientZids = null;

	/**
	 * Fills the fields from the digest and sets isValidRequest only when the digest exists, is
	 * unvalidated and unexpired, the account is an org, the invitee is neither already there nor
	 * blocked as a member of another org, any app-account invitation is active, the license has
	 * room and the invitation status is 0 or 3. Any exception is logged and leaves the request
	 * invalid. Trace: an unexpired digest for a new email into an org, with free seats and no one
	 * signed in, ends with isValidRequest true, uSer null and acceptURL resolved through
	 * Util.getAppURL.
	 */
	@Override
	public void validate() 
	{
		digest = request.getParameter("digest");
		// Remembers the signed-in user so the page can offer a logout; cleared further down when
		// that user is the invitee.
		if(IAMUtil.getCurrentUser() != null) {
			islogoutNeeded = true;
			currentloggedInuser = IAMUtil.getCurrentUser().getPrimaryEmail();
		}

		// With no digest parameter, the digest is read from the parameter map GoogleOAuthUtil
		// builds from the request, so callbacks that carry it only there still resolve.
		JSONObject statePramMap = GoogleOAuthUtil.getParamAsMap(request);
		if(!Util.isValid(digest) && statePramMap != null) {
			digest = statePramMap.optString("digest");
		}

		isReject = "true".equals(request.getParameter("r"));
		if(Util.isValid(digest)) {
			try {
				// The criteria restrict the lookup to account invitation digests, so a digest of
				// another type yields null and the request stays invalid.
				digestObj = Util.getDigest(digest, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));

				if(digestObj != null) {

					//Checking user already joined via link
					if(digestObj.getIsValidated()) {
						// Returning here also skips the accept and reject URL resolution at the
						// end of the method, leaving both null.
						isAlreadyJoined = true;
						return;
					}

					JSONObject digJobj = null;
					if(digestObj.hasArgsData() && Util.isValid(digestObj.getArgsData())){
						digJobj = new JSONObject(digestObj.getArgsData());
					}

					//Handling Org Merging request
					isOrgInvitation = digJobj != null && digJobj.has(AccountsConstants.DigestParams.IS_ORG_MERGE.dbValue()) ? true : false;

					zaid = digestObj.getZid();
					fromurl = digestObj.getServiceUrl();
					emailId = digestObj.getEmailId();

					if(Util.isValid(digestObj.getAppName()))
					{
						this.appName = digestObj.getAppName();
						Service app = IAMProxy.getInstance().getServiceAPI().getService(this.appName);
						if(app == null)
						{
							this.appName = "AaaServer";
							app = IAMProxy.getInstance().getServiceAPI().getService(this.appName);
						}
						app_display_name = app.getDisplayName();
					}

					// The invitee is looked up by the invited id, and for an org merge replaced by
					// the user of the email id carried in the digest args.
					uSer = com.adventnet.iam.internal.Util.USERAPI.getUser(emailId);

					if(isOrgInvitation) {
						orgMergeEmailId = digJobj.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
						uSer = com.adventnet.iam.internal.Util.USERAPI.getUser(orgMergeEmailId);
					}
					
					//If user already logged in and the invitation belongs to the same user that is logged in then dont need to show any org pop
					if(islogoutNeeded && uSer != null && String.valueOf(uSer.getZUID()).equals(IAMUtil.getCurrentUser().getZUID()+"")){
						islogoutNeeded = false;
					}
					
					account = Accounts.getAccountURI(zaid).GET();

					// A missing account or an expired digest skips every remaining check, leaving
					// the request invalid while acceptURL is still resolved below.
					if(account != null && digestObj.getExpiryTime() > System.currentTimeMillis())
					{
						AccountsConstants.AccountType accountType = AccountsConstants.AccountType.getAccountType(account.getAccountType());
						// Only org account types can take these invitations; any other type leaves
						// the request invalid.
						if(accountType!=null && accountType.isOrg())
						{
							if(uSer != null) 
							{
								existingOrg = Accounts.getAccountURI(uSer.getZaid()).GET();
								AccountsConstants.AccountType existingAccountType = AccountsConstants.AccountType.getAccountType(existingOrg.getAccountType());
								if(existingOrg != null && existingAccountType.isOrg()) 
								{
									if(account.getZaid().equals(existingOrg.getZaid())) { //NO I18N
										isAlreadyJoined = true;
									}
									else 
									{
										isAlreadyOrgUser = true;

										// The creator of the existing org is treated as its admin.
										if (existingOrg.getCreatedBy().equalsIgnoreCase(String.valueOf(uSer.getZUID()))) 
										{
											isOrgAdmin = true;
										}
										
										// Clearing isOrgAdmin value to false if the invitation is not for the same user (Secondary Email Case).
										// An org merge invitation's email id is the invited org's zaid (OrgAPI.inviteOrg).
										if(isOrgInvitation && !emailId.equals(uSer.getZaid()) ) {
											isOrgAdmin = false;
										}

										// For Org Merging Calculate services in which conflict are present
										if(isOrgInvitation && isOrgAdmin && !isReject) {
											orgMergeData = OrgMergeData.getInstance(uSer.getZOID(), Long.parseLong(zaid));
											orgMergeData.init();
										}

										// A count of one or less means the invitee is the only
										// member of their current org, reported to the page as
										// isSingleUserOrg.
										long count = Accounts.getUserURI(existingOrg.getZaid()).COUNT();
										if (count <= 1)
										{
											isSingleUserOrg = true;
										}
										// The existing org's creator ZUID gives the admin's
										// primary email shown on the page.
										long orgZuid = Long.parseLong(existingOrg.getCreatedBy());
										UserEmail orgadminId = com.adventnet.iam.internal.Util.USERAPI.getPrimaryEmail(orgZuid);
										existingAdminEmail = orgadminId.getEmailId();

										//Only org merge invitations continue for a user of another org
										if(!isOrgInvitation) {
											return;
										}

									}
								}
							}

							// Invitation record for this account and invited id; its status, idp
							// and from URL feed the final check.
							AccountsProto.Account.Invitation tempinvitation = Accounts.getInvitationURI(zaid, emailId).GET();
							boolean isMaxUSerReachedInappAccount = true;
							
							if(tempinvitation!=null && tempinvitation.hasArgsData())
							{
								JSONObject jobji = new JSONObject(tempinvitation.getArgsData());
								// Before either branch reads them, the name, role, app-account and
								// user role keys listed here are carried between the invitation
								// record's args and the digest args through copyJSONProperties.
								com.adventnet.iam.internal.Util.copyJSONProperties(jobji,digJobj ,new String[]{AccountsConstants.DigestParams.ZAAID.dbValue(),AccountsConstants.DigestParams.ROLE.dbValue(),AccountsConstants.DigestParams.FIRST_NAME.dbValue(),AccountsConstants.DigestParams.LAST_NAME.dbValue(),AccountsConstants.DigestParams.FULL_NAME.dbValue(),AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue()});
							}
							
							// An app-account invitation id in the digest args makes the invitation
							// details record the source of URLs, role, names and app-account id; a
							// missing record makes the request invalid.
							if(digJobj!=null && digJobj.has(AccountsConstants.DigestParams.APPACCONT_INV_ID.dbValue()) && tempinvitation!=null)
							{
								AccountsProto.Account.Invitation.InvitationDetails inviDet=null;
								inviDet=Accounts.getInvitationDetailsURI(zaid, emailId,digJobj.get(AccountsConstants.DigestParams.APPACCONT_INV_ID.dbValue())).GET();

								if(inviDet==null)
								{
									isValidRequest = false;
									return;
								}

								this.acceptURL = inviDet.getAcceptUrl();
								this.rejectURL = inviDet.getRejectUrl();
								this.userRole = inviDet.hasOrgRole() ? inviDet.getOrgRole():this.userRole; 
								this.firstName = tempinvitation.getFirstName();
								this.lastName = tempinvitation.getLastName();
								this.zaaid = inviDet.getZaaid();
								this.appAccRole = inviDet.getRoleName();
								this.argsData=inviDet.getArgsData();
								
								// Any details status other than 1 marks the app-account invitation
								// inactive and stops validation.
								if(inviDet.getStatus()!=1)
								{
									inActiveInvitation = true;
									return;
								}
							}
							else 
							{
								// Without invitation details the values come straight from the
								// digest args, where optString yields "" for absent keys.
								if(digJobj != null){
									if(digJobj.has(AccountsConstants.DigestParams.ZAAID.dbValue()))
									{
										this.zaaid = digJobj.getString(AccountsConstants.DigestParams.ZAAID.dbValue());
										this.appAccRole = digJobj.optString(AccountsConstants.DigestParams.ROLE.dbValue());
									}
									this.acceptURL = digJobj.optString(AccountsConstants.DigestParams.ACCEPT_CALLBACK_URL.dbValue());
									this.rejectURL = digJobj.optString(AccountsConstants.DigestParams.REJECT_CALLBACK_URL.dbValue());
									this.userRole = digJobj.has(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue()) ? AccountsUtil.getInt(digJobj.get(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue())):this.userRole;
									this.firstName = digJobj.optString(AccountsConstants.DigestParams.FIRST_NAME.dbValue());
									this.lastName = digJobj.optString(AccountsConstants.DigestParams.LAST_NAME.dbValue());
									this.firstName = (firstName == null) ? digJobj.optString(AccountsConstants.DigestParams.FULL_NAME.dbValue()) : firstName; // NO I18N
								}
							}
							if(digJobj!=null && digJobj.has(AccountsConstants.DigestParams.OAUTH_CLIENT_ZID.dbValue())) {

								oauthClientZids= digJobj.getJSONArray(AccountsConstants.DigestParams.OAUTH_CLIENT_ZID.dbValue());
							}
							
							// Merge invitations skip the license check and keep the flag true;
							// others take CSUtil's answer on whether the app account license has
							// room for this user.
							if(!isOrgInvitation) {

								isMaxUSerReachedInappAccount = CSUtil.isUserAvailableInAppAccountLicense(appName, zaid, zaaid, true);

								if(!isMaxUSerReachedInappAccount) {
									isAppAccountLicenseUserExceeds = true;
								}
							}

							// Precedence groups the middle part as (not exceeded and no logout
							// needed) or isReject, so a rejection passes with another user signed
							// in, while an invitation record with status 0 or 3 and the license
							// flag are still required. For example, status 3, nobody signed in and
							// a free seat make the request valid.
							if(!inActiveInvitation && !isAlreadyJoined && (!isAppAccountLicenseUserExceeds && islogoutNeeded==false || isReject) && tempinvitation != null && (tempinvitation.getInviteStatus() == 0 || tempinvitation.getInviteStatus() == 3) && isMaxUSerReachedInappAccount){
								AccountsConstants.IdentityProvider provider = AccountsConstants.IdentityProvider.valueOfInt(idpCode);
								this.idpCode = tempinvitation.getIdp();

								// A URL from the digest or details wins; the invitation's from URL
								// is used only when neither gave one.
								acceptURL = !Util.isValid(acceptURL) ? tempinvitation.getFromUrl() : acceptURL;//If the acceptURL is not link on digest means,pick it from invitation table

								// For Google or Yahoo sign-in the app name and the invitation's
								// from URL are stored in the session under the openid keys.
								if(provider == AccountsConstants.IdentityProvider.GOOGLE || provider == AccountsConstants.IdentityProvider.YAHOO) {
									if(appName != null) {
										request.getSession().setAttribute("openid.servicename", appName);
									}

									if(tempinvitation.hasFromUrl()) {
										request.getSession().setAttribute("openid.serviceurl", tempinvitation.getFromUrl());
									}
								}

								// For a mobile-format invitation the country code comes from the
								// number's dialing code; the SMS and registration steps use it.
								if(IAMUtil.isValidIAMMobileFormat(emailId)) {
									UserPhone temp = new UserPhone(emailId);
									countryCode = SMSUtil.getCountryCode(temp.getDialingCode());
								}

								this.isValidRequest = true;
							}
						}
					}
				}
				else{
					//No logout prompt when the digest does not exist
					islogoutNeeded = false;
				}

				// Runs for any resolved digest, even a missing one: a valid accept URL is mapped
				// through Util.getAppURL for the app, otherwise the IAM URL is used; a reject URL
				// outside trusted domains is blanked, so the reject action then tells the client
				// not to redirect.
				acceptURL = Util.isValid(acceptURL) ? Util.getAppURL(appName, acceptURL) : com.adventnet.iam.internal.Util.getIAMURL();
				if (Util.isValid(rejectURL) && (!IAMUtil.isTrustedDomain(rejectURL))) {
					rejectURL = "";
				}

			} catch (ResourceException rex) {
				// Flags set before a failure remain, and isValidRequest stays false because it is
				// only set at the very end.
				LOGGER.log(Level.WARNING, rex.getMessage(), rex);
			} catch (JSONException jex) {
				LOGGER.log(Level.WARNING, jex.getMessage(), jex);
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, ex.getMessage(), ex);
			}
		}
	}

	/**
	 *  To verify the code sent via SMS && the one entered by the user
	 * @throws IOException
	 */
	public void verifyInivitaionOtp() throws IOException {

		// Compares the code the user typed with the stored verification code whose id the temp
		// auth token details keep under "vcid". A wrong code answers INVALID_CODE; a missing
		// token, a missing vcid or any exception answers INVAID_TEMP_TOKEN.
		String vcid=null;
		String userCode = request.getParameter("code");

		AccountsProto.Account.User.AuthToken at = com.adventnet.iam.internal.Util.getTempAuthTokenFromThreadLocal(); 
		JSONObject atdetails = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
		try {
			if(at!=null && atdetails.has("vcid")) {
				vcid = atdetails.getString("vcid");
				Accounts.UserVerificationCodeURI uri = Accounts.getUserVerificationCodeURI("system", "system_zuid", vcid);
				AccountsProto.Account.User.UserVerificationCode uvc = uri.GET();

				if(uvc != null && uvc.getVerificationCode().equals(userCode)) {

					// The number itself becomes the key: details {"mobile": M, "vcid": V} become
					// {"mobile": M, M: "verified"}, the entry sendInvitaionOtpSms, the page and
					// the new-user accept all look for under the invited id.
					atdetails.put(atdetails.optString("mobile"), "verified");
					atdetails.remove("vcid");
					CSPersistenceAPIImpl.updateTempTokenDetails(null, at.getToken(), atdetails.toString());
					// With the record deleted and vcid removed, a repeated call finds no vcid and
					// answers INVAID_TEMP_TOKEN.
					uri.DELETE();
					com.adventnet.iam.internal.Util.setSuccessResponse(response, null, null);
					return;
				} else {
					com.adventnet.iam.internal.Util.setErrorResponse(response, "INVALID_CODE");
					return;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"@@@Exception while verifying the verification code ::",e);
		}

		com.adventnet.iam.internal.Util.setErrorResponse(response, "INVAID_TEMP_TOKEN");
	}

	/**
	 *  To send verification code to the user via SMS
	 * @throws IOException
	 */
	public void sendInvitaionOtpSms() throws IOException {

		// Codes are sent only when the invited id has no existing user; existing users get
		// GEN_ERROR and confirm with their password on the accept path instead.
		if(uSer == null) {

			String country = null,vcid=null, language = null;

			AccountsProto.Account.User.AuthToken at = com.adventnet.iam.internal.Util.getTempAuthTokenFromThreadLocal();
			JSONObject atdetails = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();

			try 
			{
				// First send: with no temp token but a country code from validate, fresh details
				// are built around the invited number; without either, the thread-local details
				// decide, and none means INVAID_TEMP_TOKEN.
				if(at == null && countryCode != null) {
					atdetails = new JSONObject();
					atdetails.put("mobile", emailId);
					atdetails.put("country", countryCode);
				}

				if(atdetails != null) {

					// A number already marked verified is told to redirect instead of receiving
					// another code.
					if("verified".equals(atdetails.optString(emailId, ""))) {

						com.adventnet.iam.internal.Util.setSuccessResponse(response, null, "redirect");
						return;
					}

					String ovcid = atdetails.optString("vcid",null);
					country = atdetails.optString("country");

					// The locale is split on "_": "en_US" gives language "en" and country "US",
					// while a bare "en" passes null as the second part.
					language = request.getLocale() != null ? request.getLocale().toString() : null;
					String cLang = language != null ? language.split("_")[0] : null;
					// A stored vcid makes this a resend, passing the old id with the signup_resend
					// use case; otherwise it is a first signup send.
					vcid = SMS.sendVerificationCode("system", "system_zuid", new UserPhone(atdetails.getString("mobile")).getPhoneNumber(), country, cLang,
							language != null && language.split("_").length > 1 ? language.split("_")[1] : null, com.adventnet.iam.internal.Util.getI18NMsg(cLang,"IAM.ZOHO.TFA.VERIFICATION.MSG",
									"$$CODE$$",com.adventnet.iam.internal.Util.getSetup(cLang),AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue()), 
									SMS.SMSType.verification_sms,ovcid, Util.isValid(ovcid) ? AccountsInternalConst.MobileSMSUseCase.signup_resend : AccountsInternalConst.MobileSMSUseCase.signup);

					// A resend that produced a new vcid rewrites the stored token details; a first
					// send stores the details in a new invite temp token cookie; a resend that
					// returns the same vcid needs no write.
					if(Util.isValid(ovcid) && !ovcid.equals(vcid)) {
						atdetails.put("vcid", vcid);
						CSPersistenceAPIImpl.updateTempTokenDetails(null, at.getToken(), atdetails.toString());
					}
					else if(at == null) {

						atdetails.put("vcid", vcid);
						com.adventnet.iam.internal.Util.setTempTokenCookie(request, response, atdetails.toString(), AccountsConstants.TokenType.invite, null, -1L); //No I18n
					}

					com.adventnet.iam.internal.Util.setSuccessResponse(response, null, "send");
					return;
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING,"@@@Exception while sending invitaiton verification sms",e);
			}
			
			com.adventnet.iam.internal.Util.setErrorResponse(response, "INVAID_TEMP_TOKEN");
		}
		else {

			com.adventnet.iam.internal.Util.setErrorResponse(response, "GEN_ERROR");
		}
	}
	
	/**
	 * Confirmation page to accept the account invitation
	 * 
	 * @throws Exception 
	 */
	public void showAccountInvitationPage() throws Exception   // No need to document
	{	
		//Response Content type should be html
		response.setContentType("text/html");

		// Renders the invitation page from the state validate left; a valid acceptance with no
		// other user signed in may instead be forwarded to a federated sign-in route, Google or
		// the mobile page. A full license turns the request invalid so the page shows the license
		// error.
		if(isAppAccountLicenseUserExceeds) {
			// service maximum capacity
			isValidRequest = false;
		}
		
		if(!isReject && isValidRequest && isAppAccountLicenseUserExceeds == false && !islogoutNeeded) {

			AccountsConstants.IdentityProvider provider = AccountsConstants.IdentityProvider.valueOfInt(this.idpCode);

			/*
			 * FS consumer util 
			 * */
			if(com.adventnet.iam.internal.Util.isCommonFSEnabledFor(provider.name().toLowerCase()))
			{
				// The federated handler receives the provider, the original query string, which
				// keeps the digest, and the encoded digest service URL.
				ServletActionContext.getServletContext().getRequestDispatcher("/accounts/fsr?provider="+provider.name()+"&"+request.getQueryString()+"&serviceurl="+Util.encode(this.fromurl)).forward(request, response);
				return;
			}

			switch(provider) {
			
			case GOOGLE://NO I18N
				
				// Google invitations leave for Google's consent flow with the same redirect URL
				// the callback handler uses; other providers fall through to the normal page.
				GoogleOAuthUtil.handleInvitationRequest(request, response, getRedirectUrlForGoogle(), emailId);
				return;
				
			}
		}

		String orgName = "";
		Map<String, Object> tagMap = new HashMap<String, Object>();
	
		
		if (account != null)
		{
			orgName = Util.isValid(account.getDisplayName()) ? IAMEncoder.encodeHTML(account.getDisplayName()) : IAMEncoder.encodeHTML(account.getAccountName());	//No I18N
		}
		// existingOrg is loaded whenever the invitee already has a user, so these keys also appear
		// for someone already in the inviting org.
		if (existingOrg != null)
		{
			tagMap.put("userexistingorg", IAMEncoder.encodeHTML(existingOrg.getDisplayName()));			//No I18N
			tagMap.put("currentorg", IAMEncoder.encodeHTML(account.getDisplayName()));						//No I18N
			tagMap.put("isSingleUserOrg", isSingleUserOrg);												//No I18N
			tagMap.put("isOrgAdmin", isOrgAdmin);														//No I18N
			tagMap.put("userexistingadminmail", IAMEncoder.encodeHTML(existingAdminEmail));				//No I18N	
		}	

		// The logout link carries this same URL with its query string as serviceurl, so after
		// signing out the visitor lands back here.
		String currentURL = Util.encode(request.getRequestURL()+"?"+request.getQueryString());
		String logOutURL = IAMUtil.getLogoutURL()+"?serviceurl="+currentURL;

		tagMap.put("orgname", orgName);																	//No I18N
		tagMap.put("app_display_name", app_display_name);												//No I18N
		tagMap.put("isvalidrequest", this.isValidRequest);												//No I18N
		tagMap.put("acceptinvitation", !this.isReject);													//No I18N
		tagMap.put("emailid", IAMEncoder.encodeHTML(this.emailId));										//No I18N
		tagMap.put("islicenseexceeds", isAppAccountLicenseUserExceeds);									//No I18N
		tagMap.put("isalreadyorguser", this.isAlreadyOrgUser);											//No I18N
		tagMap.put("islogoutNeeded", this.islogoutNeeded);												//No I18N
		tagMap.put("currentloggedInuser", IAMEncoder.encodeHTML(currentloggedInuser));					//No I18N
		tagMap.put("logouturl", IAMEncoder.encodeHTMLAttribute(logOutURL)); 							//No I18N	
		tagMap.put("loginurl", IAMUtil.getLoginURL());													//No I18N
		
		tagMap.put("isAlreadyJoined", this.isAlreadyJoined);											//No I18N
		tagMap.put("inActiveInvitation", this.inActiveInvitation);										//No I18N
		tagMap.put("firstName",this.firstName != null ? this.firstName : ""); 											//No I18N
		tagMap.put("lastName", this.lastName != null ?this.lastName : "");												//No I18N
		com.zoho.accounts.AppResourceProto.App.Configuration accconf;	// NO I18N
		
		if ((accconf = AppConfiguration.getInstance(appName).getConfiguration("termsurl")) != null){
		
			tagMap.put("tos_link", IAMEncoder.encodeHTMLAttribute(accconf.getConfigValue())); 
		}
		if ((accconf = AppConfiguration.getInstance(appName).getConfiguration("privacyurl")) != null){
			
			tagMap.put("privacy_link", IAMEncoder.encodeHTMLAttribute(accconf.getConfigValue())); 
		}
		// Loads uSer when validate left it null, so the screen choice below reflects any user that
		// exists by now.
		User user = uSer == null ? uSer=com.adventnet.iam.internal.Util.USERAPI.getUser(emailId) : uSer; 
		
		if(isValidRequest && !isReject && IAMUtil.isValidIAMMobileFormat(emailId)) {

			JSONObject atdetails = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();

			// A mobile invitation with no existing user goes to the SMS page until the temp token
			// details mark the number verified; showoi=true forces that page regardless.
			if("true".equals(request.getParameter("showoi")) || (user == null && (atdetails == null || !"verified".equals(atdetails.optString(emailId, "")))) ) { //No I18n

				request.setAttribute("jdigestobj", digestObj); //No I18n
				request.setAttribute("user", user); //No I18n
				request.setAttribute("rurl", rejectURL); //No I18n

				request.getServletContext().getRequestDispatcher("/ui/unauth/mobileinvitation.jsp").forward(request, response);
				return;
			}
		}
		
		// An existing user gets the screen that asks for their password; anyone else gets the
		// new-user signup screen.
		TemplateLoader.loadScreenContent(request,appName,user==null?ZA_ACCEPT_ACCOUNT_INVITATION:ZA_ACCEPT_ACCOUNT_INVITATION_EXISTING,tagMap,response.getWriter());
	}		

	/**
	*  Request parameters
	* password - Login password of the respective user account
	* fullname - Full Name of the respective user
	* newsletter - Signed up for newsletters and other promotional emails
	*/
	
	
	public void executeAcceptAccountInvitation() throws Exception 
	{
		// Accepts a valid invitation by moving an existing user into the inviting org or by
		// registering a new user inside it; anything else gets IAM.ERROR.GENERAL.
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);
		
		if(isAppAccountLicenseUserExceeds) {
			// service maximum capacity
			ar.addError("error", I18NUtil.getMessage("IAM.ERROR.APP.MAXUSERS")).print();//NO I18N
			return;
		}
		
		if(isValidRequest)
		{
			if(uSer != null) //Existing User
			{
				String password = request.getParameter("password");				//No I18N
				ar.addToData("reject", false);

				// The password is checked against the user's current account before anything is
				// moved.
				if(!AuthUtil.verifyPassword(uSer.getZaid(),String.valueOf(uSer.getZUID()), password)) 
				{
					LOGGER.log(Level.SEVERE, "Invalid Password");
					ar.addError( "password","IAM.ERROR.PASSWORD.INVALID").print();																//No I18N
					return;
				}
				
				// The full user with sub-resources is captured before the delete below, because
				// the POST into the inviting org rebuilds the user from this copy with the
				// invitation's role.
				AccountsProto.Account.User user = ProtoToZliteUtil.toUserWithAllSubResources(Accounts.getUserURI(uSer.getZaid(), uSer.getZUID())); 

				//Delete given user From Own Account (DELETE Merge)
				Accounts.getUserURI(uSer.getZaid(),uSer.getZUID()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").DELETE();

				//Add the given user to Org(Add merge mode header) 
				Accounts.getUserURI(account.getZaid()).addHeader(AccountsConstants.Header.USER_MIGRATION_MODE.getValue(), "true").POST(com.zoho.accounts.AccountsProto.Account.User.newBuilder().mergeFrom(user).setUserRole(this.userRole).build());

				// The ticket cache is cleared because the user's account has just changed.
				IAMUtil.clearTicketCache(request,IAMUtil.getCurrentTicket());
				// A validated digest makes a later visit report isAlreadyJoined; status 1 records
				// the acceptance on the invitation.
				Accounts.getDigestURI("system",digestObj.getDigest()).PUT(com.zoho.accounts.AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
				Accounts.getInvitationURI(account.getZaid(),emailId).PUT(com.zoho.accounts.AccountsProto.Account.Invitation.newBuilder().setInviteStatus(1).build());

				//Reload the user with email and mobile sub-resources
				user = (com.zoho.accounts.AccountsProto.Account.User) Accounts.getUserURI(account.getZaid(),user.getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).addSubResource(Accounts.RESOURCE.USERMOBILE.table()).GET();
				addToAppAccount(user.getZuid());
				isValidRequest = false;
				// An accept URL outside the user's trusted domains is wrapped in the
				// authorize-domain page, carrying the original as an encoded serviceurl.
				if(!IAMUtil.isTrustedDomain(IAMUtil.getLong(user.getZuid()), acceptURL)) {
					acceptURL = Util.getServerURL(request,true) + "/authorize-domain?serviceurl=" + Util.encode(acceptURL);
				}

				updateAccountInvitationDetails(account.getZaid(), user.getZuid());
				
				// A browser with no signed-in user gets a session for the moved user here, built
				// from the password just checked. Sessions that were already signed in skip this
				// step.
				if(this.currentloggedInuser==null)
				{
					if(argsData != null && !argsData.isEmpty()) {
						SamlProviderUtil.addUserToSAMLAppViaInvitation(argsData, user.getZuid());
					}

					AuthHeader ah=new AuthHeader();
					ah.setZuid(user.getZuid());
					ah.setPassword(password);
					
					AuthenticationParams params=new AuthenticationParams(request);
					params.setRedirectURL(this.acceptURL);
					
					Authenticator authr = Authenticator.getInstance(response, user, params, ah); 
					authr.validateandGenerateAccountsAgentCookie(request, response, params);
					
					Map<String,Object> cookieProperties=authr.getCookieParamsAndAsProperties();
					// Ajax callers receive the redirect plus token type, access token and any
					// token params and authorize URI from the new session's cookie properties,
					// wrapped as a register representation; others get a plain redirect.
					if(params.isAjax()){
	
							AccountsProto.Register.Builder responseRegisterB=AccountsProto.Register.newBuilder().setRedirectUri(this.acceptURL);
							responseRegisterB.setTokenType((String) cookieProperties.get("token_type"));
							responseRegisterB.setAuthtoken((String)cookieProperties.get("access_token"));
							if(cookieProperties.get("token_params")!=null){
								responseRegisterB.setTokenParams((String) cookieProperties.get("token_params"));
							}
							if(cookieProperties.get("oauthorize_uri")!=null){
								responseRegisterB.setOauthorizeUri((String) cookieProperties.get("oauthorize_uri"));
							}
							responseRegisterB.setZaid(user.getParent().getZaid()).setZuid(user.getZuid());
							
							RepresentationProto.PBRepresentation.Builder pbrB=RepresentationProto.PBRepresentation.newBuilder().setResourceType(Accounts.getRegisterURI().getResourceType());
							pbrB.setHttpResponseCode(200);

							RESTRepresentation output = new RESTRepresentation(pbrB);
							
							output.addMessage(responseRegisterB.build());
	
							ar=new AjaxResponse(AjaxResponse.Type.MESSAGE).addMessage(output.build());
	
							response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(),false));
							
					}
					else{
						response.sendRedirect(this.acceptURL);
					}
					return;
				}

				// Without r=true, validate keeps a request valid for a signed-in browser only when
				// that user is the invitee, so the session is kept and only the redirect is
				// returned.
				if(argsData != null && !argsData.isEmpty()) {
						SamlProviderUtil.addUserToSAMLAppViaInvitation(argsData, user.getZuid());
				}

				RepresentationProto.PBRepresentation.Builder pbrB = RepresentationProto.PBRepresentation.newBuilder().setResourceType(Accounts.getRegisterURI().getResourceType());
				pbrB.setHttpResponseCode(200);

				RESTRepresentation output = new RESTRepresentation(pbrB);
				output.addMessage(com.zoho.accounts.AccountsProto.Register.newBuilder().setRedirectUri(this.acceptURL).build());

				ar = new AjaxResponse(AjaxResponse.Type.MESSAGE).addMessage(output.build());
				String crossResponse = CrossDomainUtil.getResponse(request, response, ar.toString(),false);
				response.getWriter().print(crossResponse);
				return;
			}
			else
			{
				// New-user path: the form's password and name fields feed a registration inside
				// the inviting account.
				String password = request.getParameter("password");
				String fullName = request.getParameter("fullname");
				String firstName = request.getParameter("firstname");
				String lastName = request.getParameter("lastname");
				
				boolean isMobile = IAMUtil.isValidIAMMobileFormat(emailId);

				// A mobile invitation must already have been verified through verifyInivitaionOtp,
				// read from the "verified" entry keyed by the invited number.
				if(isMobile) {
					JSONObject atdetails = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
					if(atdetails==null || !"verified".equals(atdetails.optString(emailId, ""))) {
						ar.addError("error","IAM.ERROR.GENERAL").print();
						return;
					}
				}

				// A full name stands in for a missing first name.
				if(firstName == null && fullName != null) {
					firstName = fullName;
				}
				
				if(!Util.isValid(password))
				{
					ar.addError("password","IAM.ERROR.ENTER.LOGINPASS").print();			//NO I18N
					return;
				}
				
				// CORS headers are set before the preflight check so an OPTIONS request receives
				// them and returns with nothing else done.
				CrossDomainUtil.setAccessControlHeaders(request, response);

				if (CrossDomainUtil.isPreflightedRequest(request)) { 
					return ;
				}				
					
				//New User
				AccountsProto.Register.Builder registerB = AccountsProto.Register.newBuilder().setAcceptTos(true)
							.setAccountType(request.getParameter("accountType"));
				Accounts.RegisterURI registerURI=Accounts.getRegisterURI();
					
				// Setting the inviting account's zaid makes the registration create the user
				// inside that org.
				registerB.setZaid(account.getZaid());
				
				if(firstName!=null)							//NO I18N
				{
					 registerB.setFirstName(firstName);
				}
				
				if(lastName!=null)
				{
					 registerB.setLastName(lastName);
				}

				// The invited address or number is registered pre-marked verified through the
				// <id>_verified attribute; a number also passes countryCode as <number>_cc.
				if(!isMobile) {
					registerB.setEmail(emailId);
					registerURI.addAttribute(emailId + "_verified", "true");	//NO I18N
				}
				else {

					String number = new UserPhone(emailId).getPhoneNumber();
					registerB.setMobile(number);
					registerURI.addAttribute(number + "_cc", countryCode);
					registerURI.addAttribute(number + "_verified", "true");	//NO I18N
				}
				
				registerB.setPassword(password);
				
				//Signed up for newsletters and other promotional emails						
				 if(Boolean.parseBoolean(request.getParameter("newsletter"))) //NO I18N
				 {
					 registerB.setNewsletter(true);
				 }
				  
				 // The registration skips its own captcha and mail, takes the invitation's role,
				 // and gets the app name and acceptURL as query parameters.
				 registerURI.addAttribute("isSkipCaptcha", true);               //To SKip Captcha during User Registration
				 registerURI.addAttribute("user_role", this.userRole);
				 registerURI.addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName(), "true");
				 
				 QueryString qs=registerURI.getQueryString();
				 
				 qs.addParameter("servicename", this.appName).addParameter("redirect_uri", this.acceptURL);
				 qs.addParameter("is_ajax", request.getParameter("is_ajax"));
				 qs.addParameter("portal", request.getParameter("portal"));
				 
				 AccountsProto.Register register = registerB.build();
				 String captcha = request.getParameter("captcha");
				 String cdigest = request.getParameter("cdigest");
				 boolean isValidCaptcha = true;

				 // A captcha is checked only when the form supplies one; a failed check skips the
				 // POST and builds an A110 error representation, which the response below returns.
				 if(Util.isValid(captcha)) {

					isValidCaptcha = JCaptcha.verifyCaptcha(cdigest, captcha);
					AuthHeader authHeader = new AuthHeader().setCaptcha(captcha).setCaptchaDigest(cdigest);
					registerURI.setAuthHeader(authHeader);
				 }

				 try {
					 if(isValidCaptcha) {

						registerURI.addAttribute("ZA_CURRENT_RESPOSE", response);
						registerURI.POST(register);
					 }
					 else {

						 RepresentationProto.PBRepresentation.Builder pbrB = RepresentationProto.PBRepresentation.newBuilder().setResourceType(registerURI.getResourceType());
						 StorageTransferer.handleException(false, registerURI,pbrB, new IAMException(IAMException.IAMErrorCode.A110));
						 registerURI.setRepresentation(new RESTRepresentation(pbrB));
					 }
				 }
				 catch (ResourceException ex) {
					  // An IAMException that PasswordValidator recognises is reported on the
					  // password field with the policy message; other failures fall through and
					  // the registration representation is returned as it stands.
					  LOGGER.log(Level.WARNING, "Exception in Invitation : ",ex);
				  
				      if ( ex instanceof IAMException) {
					    	  String errorMessage = PasswordValidator.getErrorMessage(request, ((IAMException)ex).getErrorCodeObj() );
					    	  if(Util.isValid(errorMessage)) {
					    		  errorMessage = com.adventnet.iam.internal.Util.getPasswordPolicyErrorMessage(((IAMException)ex).getErrorCodeObj());//No I18N
					    		  ar.addError("password",errorMessage).print();
					    		  return;
					    	  }
				    	  }
				}
				RESTRepresentation representation = registerURI.getRepresentation();
				RepresentationProto.PBRepresentationOrBuilder pbr = representation.getPBROrBuilder();

				// Only a 200 registration finalises the invitation: digest validated, status 1,
				// temp token deleted for a number, then the app account, OAuth clients, SAML app
				// and profile data for the new zuid.
				if(pbr.getHttpResponseCode()==200)
				{
					Accounts.getDigestURI("system",digestObj.getDigest()).PUT(com.zoho.accounts.AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
					Accounts.getInvitationURI(account.getZaid(),digestObj.getEmailId()).PUT(com.zoho.accounts.AccountsProto.Account.Invitation.newBuilder().setInviteStatus(1).build());
					
					com.zoho.accounts.AccountsProto.Register reg = (AccountsProto.Register) representation.getMessages().get(0);

					if(isMobile) {
						CSPersistenceAPIImpl.deleteTempToken(com.adventnet.iam.internal.Util.getTempAuthTokenFromThreadLocal().getToken());
					}

					String zuid = reg.getZuid();
					addToAppAccount(zuid);
					if(oauthClientZids != null) {
						addRestrictedOAuthClientstoUser(zuid);
					}
					if(argsData != null && !argsData.isEmpty()) {
						SamlProviderUtil.addUserToSAMLAppViaInvitation(argsData, zuid);
					}
					updateAccountInvitationDetails(account.getZaid(), zuid);
				}
				
				ar=new AjaxResponse(AjaxResponse.Type.MESSAGE).addMessage(representation.build());
				// forceRedirect asks the client to follow the redirect in the returned
				// representation.
				ar.addToData("forceRedirect", true);
				String crossResponse = CrossDomainUtil.getResponse(request, response, ar.toString(),false);
				response.getWriter().print(crossResponse);
			}
			return;
		}
		ar.addError( "error","IAM.ERROR.GENERAL").print();																//No I18N
	}

	public void updateAccountInvitationDetails(String zaid, String zuid) {
		
	
		try{
			// Copies profile data stored in the app-account invitation details args onto the
			// joined user: user info, address, extended info, location, department and groups.
			// Runs only with an app-account id and an app name, and reads the details record
			// filtered by both. Any exception ends the remaining steps, keeps those already
			// written and is logged.
			if(Util.isValid(zaaid) && Util.isValid(appName))
			{
				Criteria crt = new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, zaaid);
				crt = crt.and(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.APP_NAME, appName));
	
				AccountsProto.Account.Invitation.InvitationDetails invDet = (AccountsProto.Account.Invitation.InvitationDetails) RestProtoUtil.GET(Accounts.getInvitationDetailsURI(this.account.getZaid(),this.emailId).getQueryString().setCriteria(crt).build());
				
				if(invDet!=null)
				{
					JSONObject args = new JSONObject(invDet.getArgsData());
					if(args!=null)
					{
						JSONObject userInfo = args.optJSONObject("USER_INFO");
						if(userInfo!=null)
						{
							// optLong gives 0 for an absent date of birth or joining.
							Accounts.getUserURI(zaid,zuid).PUT(AccountsProto.Account.User.newBuilder().setDateOfBirth(
									userInfo.optLong("date_of_birth")).setDateOfJoining(userInfo.optLong("date_of_joining")).build());
						}

						JSONObject address = args.optJSONObject("ADDRESS");
						if(address!=null)
						{

							// Every address field is taken with optString, so absent ones are
							// written as "".
							Accounts.getAddressURI(zaid, zuid,2).POSTONPUT(com.zoho.accounts.AccountsProto.Account.User.Address.newBuilder().setMobile
							(address.optString("mobile")).setPhone(address.optString("phone")).setExtension(address.optString("extension")).setStreetAddress
							(address.optString("street_address")).setPostalCode(address.optString("postal_code")).setCity(address.optString("city")).setState
							(address.optString("state")).setCountry(address.optString("country")).setSeatingLocation(address.optString("seating_location")).
							setFacebookUrl(address.optString("facebook_url")).setLinkedinUrl(address.optString("linkedin_url")).setTwitterUrl
							(address.optString("twitter_url")).build());
						}

						JSONObject userextendedInfo = args.optJSONObject("USER_EXTENDED_INFO");
						if(userextendedInfo!=null)
						{
							AccountsProto.Account.User.UserExtendedInfo.Builder builder = AccountsProto.Account.User.UserExtendedInfo.newBuilder();
							if(userextendedInfo.has("designation_id")) {
								String designationId = userextendedInfo.getString("designation_id");
								
								// A designation is set only when it exists in the account; an
								// unknown one is logged and left out.
								if(Accounts.getDesignationsURI(zaid, designationId).GET() == null) {
									LOGGER.log(Level.WARNING, "Invalid designation in args data : {0}", designationId);
								}
								else {
									builder.setDesignationId(designationId);
								}
							}

							if(userextendedInfo.has("manager_zuid")) {
								String managerZuid = userextendedInfo.getString("manager_zuid");
								User manager = IAMProxy.getInstance().getUserAPI().getUserFromZUID(managerZuid);

								// The manager must exist, differ from the user, be open, not be a
								// group and belong to the same account; otherwise it is logged and
								// left out.
								if(manager == null || managerZuid.equals(zuid) || manager.isClosed() || manager.isGroup() || !manager.getZaid().equals(zaid)) {
									LOGGER.log(Level.WARNING, "Invalid manager Zuid in args data : {0}", managerZuid);
								}
								else {
									builder.setManagerZuid(managerZuid);
								}
							}

							// The employee id is always written, as "" when absent.
							Accounts.getUserExtendedInfoURI(zaid, zuid).POSTONPUT(builder.setEmployeeId(userextendedInfo.optString("employee_id")).build());
						}

						String userLocation = args.optString("USER_LOCATION");
						if(IAMUtil.isValid(userLocation)) {
							Accounts.getUserLocationURI(zaid, zuid).POST(AccountsProto.Account.User.UserLocation.newBuilder().setZuid(zuid).setLocationNameApl(userLocation).build());
						}

						JSONObject department = args.optJSONObject("DEPARTMENT");
						// getInt throws when is_moderator is missing, which ends the whole update
						// through the catch.
						if(department != null && IAMUtil.isValid(department.getInt("is_moderator"))) {
							Accounts.getGroupMemberURI(zaid, department.optString("zgid")).POST(AccountsProto.Account.Group.GroupMember.newBuilder().setZuid(zuid).setIsModerator(department.getInt("is_moderator")).build());
						}

						JSONArray groups = args.optJSONArray("GROUPS");
						if(groups != null) {
							for(int i = 0; i < groups.length(); i++) {
								JSONObject group = groups.getJSONObject(i);
								// Each group needs a valid zgid and is_moderator; groups failing
								// the check are skipped and the loop goes on.
								if(IAMUtil.isValid(group.optString("zgid")) && IAMUtil.isValid(group.getInt("is_moderator"))) {
										Accounts.getGroupMemberURI(zaid, group.optString("zgid")).POST(AccountsProto.Account.Group.GroupMember.newBuilder().setZuid(zuid).setIsModerator(group.getInt("is_moderator")).build());
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception in JSON Object with args data" , e);
		}
	}
	
	/**
	 * Adds the user to the app account
	 * @param zuid
	 * @throws ResourceException
	 */
	private void addToAppAccount(String zuid) throws ResourceException
	{
		// Adds zuid to the app account zaaid with the invitation's role, or "User" when none was
		// given; nothing happens without zaaid, when the app has no app account type (-1) or when
		// the app account is missing.
		if(Util.isValid(zaaid))
		{
			int type = CSUtil.getAppAccountTypeByServiceName(appName);

			if(type == -1){			// Invalid AppAccount Type
				return;
			}

			AccountsProto.Account.AppAccount.AppAccountService appaccount = Accounts.getAppAccountServiceURI(this.account.getZaid(), this.zaaid, type).GET();
			
			if(appaccount != null)
			{
				String role = this.appAccRole;
				if(!Util.isValid(role))
				{
					role = "User";
				}
				
				AppResourceProto.App.Role userRole = AppResource.getRoleURI(appaccount.getAppName(), role).GET();
				
				if(userRole != null)
				{							
					// An existing member gets the role added through POSTonPUT; otherwise a new
					// user member is created with that single role.
					if(RestProtoUtil.GET(Accounts.getAccountMemberURI(this.account.getZaid(),this.zaaid,type,zuid))!= null){			
				     RestProtoUtil.POSTonPUT(Accounts.getAccountMemberRoleURI(this.account.getZaid(),this.zaaid,type,zuid,userRole.getZarid()),AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(userRole.getZarid()).build());
					}else{
							AccountsProto.Account.AppAccount.AppAccountService.AccountMember aam = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(zuid).setZidType("user").addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder().setZarid(userRole.getZarid())).build();
					        Accounts.getAccountMemberURI(this.account.getZaid(),this.zaaid,type,zuid).POST(aam);
					}
                                       
				}
				else
				{
					// An unknown role is only logged and the user is not added.
					LOGGER.log(Level.WARNING, "User Role is null in Adding app account requested role " + this.appAccRole + " user role :: " + role);
				}
			}
		}
	}	
		
	/**
	 * Reject Acount Invitation and revert back to the actual calling URL
	 */
	public void executeRejectAccountInvitation() throws Exception    //No need to document
	{
		// Rejects a valid invitation and replies with whether and where the client should
		// redirect.
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);

		if(isValidRequest)
		{
			ar.addToData("redirect", true);
			// App-account invitations set reject status 2 on the matching details record and lift
			// the reinvite restriction; plain invitations set invite status 2.
			if(zaaid != null) { //App account invitation
				Accounts.InvitationDetailsURI invdet = Accounts.getInvitationDetailsURI(this.account.getZaid(),this.emailId).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.INVITATIONDETAILS.ZAAID, this.zaaid)).build();
				if (invdet.GET() != null) {
					invdet.addAttribute("reinvite.restrict", false).PUT(AccountsProto.Account.Invitation.InvitationDetails.newBuilder().setRejectStatus(2).build()); //reinvite.restrict to revoke reinvite restriction
				} 
				
			}else { //Account invitation
				Accounts.getInvitationURI(this.account.getZaid(),this.emailId).PUT(com.zoho.accounts.AccountsProto.Account.Invitation.newBuilder().setInviteStatus(2).build());
			}
			
			ar.addToData("reject", true);
			// Without a reject URL, whether absent or blanked by validate, the client is told not
			// to redirect.
			if(Util.isValid(this.rejectURL)) {
				ar.addToData("url", this.rejectURL);
			}
			else {
				ar.addToData("redirect", false);
			}
			
			try{
				// Deleting the digest makes the link unusable; a failure here is logged at FINE
				// and the reply still goes out.
				Accounts.getDigestURI("system",digestObj.getDigest()).DELETE();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.FINE, "Exception in deleting digest", e);
			}
		}
		else
		{
			ar.addError("IAM.ERROR.GENERAL");																//No I18N
		}
		response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(),false));
	}	
	
	/**
	 * Account Invitation Request using Federation signup
	 */
	public void handleUserData() throws Exception 
	{

		// Finishes a federated sign-in acceptance: the temp token details name the provider and
		// hold its raw response, which the matching consumer turns into a data map.
		if(isValidRequest)
		{
			AccountsProto.Account.User user = null;  

			JSONObject dataJson = com.adventnet.iam.internal.Util.getTempAuthTokenDataFromThreadLocal();
			String provider = dataJson.getString("provider");

			//Handling Common Federation Signup Account Invitation
			FSConsumerInterface oAuthConsumerImpl = FSConsumerUtil.getFSConsumerImpl(AccountsInternalConst.OAuthProvider.valueOf(provider.toLowerCase()));

			String userDetails = dataJson.getString("fsresponse");
			Map<String, String> userDataMapVal = oAuthConsumerImpl.getDataMap(userDetails);

			// OPEN_ID is read back by handleInvitation(User) for the auth header of the new
			// session.
			request.setAttribute("OPEN_ID", userDataMapVal.get("uid"));

			// A returned user is accepted at once; null hands the flow to the consumer's return
			// URL with the token details and the isOrgInvite flag set on the request.
			user = FSConsumerUtil.handleFederatedSigninUserDetails(response, userDataMapVal, oAuthConsumerImpl, null, account.getZaid(), 0); 		

			if(user != null){

				handleInvitation(user);
			}
			else {

				request.setAttribute("token_details", dataJson); 
				String url = FSConsumerUtil.getReturnUrl(request, response, dataJson, userDataMapVal, oAuthConsumerImpl, null, user, false);

				request.setAttribute("isOrgInvite", true); 

				ServletActionContext.getServletContext().getRequestDispatcher(url).forward(request, response);
				return;
			}
		}
	}

	/**
	 * Handles the accept request for the user carried in the encrypted state parameter
	 * @throws Exception 
	 */
	public void handleInvitation() throws Exception
	{	
		AccountsProto.Account.User user = null;  
		String state = request.getParameter("state");

		// The state parameter decrypts to a zuid whose user is loaded within the inviting account
		// and accepted; without state no response is written here.
		if(Util.isValid(state))
		{
			String zuid = CryptoUtil.decrypt("signin", state, true);

			user = OpenIDUtil.getUserWithSubResource(this.account.getZaid(),zuid);
			handleInvitation(user);
		}
	}

	/**
	 * Adding user to the account
	 * @param user
	 * @throws Exception
	 */
	public void handleInvitation(AccountsProto.Account.User user) throws Exception
	{
		if(isValidRequest)
		{
			// Accepts an already resolved user: app account, validated digest and status 1, then a
			// session if no one is signed in, then a redirect to acceptURL.
			addToAppAccount(user.getZuid());
			Accounts.getDigestURI("system",digestObj.getDigest()).PUT(com.zoho.accounts.AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
			Accounts.getInvitationURI(account.getZaid(),emailId).PUT(com.zoho.accounts.AccountsProto.Account.Invitation.newBuilder().setInviteStatus(1).build());
						
			if(this.currentloggedInuser==null)
			{
				AuthHeader ah=new AuthHeader();
				ah.setZuid(user.getZuid());
				// The auth header carries the OPEN_ID request attribute instead of a password; it
				// is null unless set earlier in the request.
				ah.setOpenid((String) request.getAttribute("OPEN_ID"));

				AuthenticationParams params=new AuthenticationParams(request);
				params.setRedirectURL(this.acceptURL);

				Authenticator authr = Authenticator.getInstance(response, user, params,ah); 
				authr.validateandGenerateAccountsAgentCookie(request, response, params);
				
			}
			
			response.sendRedirect(this.acceptURL);
			return;
		}

	}

	/**
	 * Account Merge Invitation Confirmation Page
	 * 
	 * @throws Exception 
	 */
	public void showAccountMergeInvitationPage() throws Exception   // No need to document
	{	
		//Response Content type should be html
		response.setContentType("text/html");
		
		// Renders the org merge page: the existing org's user and group counts, and when
		// orgMergeData exists, the apps to migrate and any conflicts.
		String orgName = "";
		Map<String, Object> tagMap = new HashMap<String, Object>();
	
		
		if (account != null)
		{
			orgName = Util.isValid(account.getDisplayName()) ? IAMEncoder.encodeHTML(account.getDisplayName()) : IAMEncoder.encodeHTML(account.getAccountName());	//No I18N
		}
		if (existingOrg != null)
		{
			tagMap.put("userexistingorg", IAMEncoder.encodeHTML(existingOrg.getDisplayName()));			//No I18N
			tagMap.put("currentorg", IAMEncoder.encodeHTML(account.getDisplayName()));						//No I18N
			tagMap.put("isSingleUserOrg", isSingleUserOrg);												//No I18N
			tagMap.put("isNotOrgAdmin", !isOrgAdmin);														//No I18N
			tagMap.put("userexistingadminmail", IAMEncoder.encodeHTML(existingAdminEmail));				//No I18N	
			long migratingUserCount = com.adventnet.iam.internal.Util.ORGAPI.getOrgUsersCount(Long.parseLong(existingOrg.getZaid()));
			tagMap.put("migratingUserCount",migratingUserCount);

			//calculating the total groups for an organization
			AccountsProto.Account.Group[] groups = (AccountsProto.Account.Group[]) RestProtoUtil.GETS(Accounts.getGroupURI(Long.parseLong(existingOrg.getZaid())));
				
			if(groups != null){
				tagMap.put("totalGroupsMigratingCount",groups.length);
			}

		}	

		tagMap.put("orgname", orgName);																	//No I18N
		tagMap.put("app_display_name", app_display_name);												//No I18N
		tagMap.put("isvalidrequest", this.isValidRequest);												//No I18N
		tagMap.put("acceptinvitation", !this.isReject);													//No I18N
		tagMap.put("emailid", IAMEncoder.encodeHTML(this.orgMergeEmailId));								//No I18N
		tagMap.put("isalreadyorguser", this.isAlreadyOrgUser);											//No I18N
		tagMap.put("islogoutNeeded", this.islogoutNeeded);												//No I18N
		tagMap.put("currentloggedInuser", IAMEncoder.encodeHTML(currentloggedInuser));					//No I18N
		tagMap.put("isAlreadyJoined", this.isAlreadyJoined);											//No I18N
		tagMap.put("inActiveInvitation", this.inActiveInvitation);										//No I18N
		tagMap.put("firstName",this.firstName != null ? this.firstName : ""); 											//No I18N
		tagMap.put("lastName", this.lastName != null ?this.lastName : "");												//No I18N
		// Defaults to false and is switched on only when orgMergeData reports an error.
		tagMap.put("isError",false);
		
		String currentURL = Util.encode(request.getRequestURL()+"?"+request.getQueryString());
		String logOutURL = IAMUtil.getLogoutURL()+"?serviceurl="+currentURL;
		
		tagMap.put("logouturl", IAMEncoder.encodeHTMLAttribute(logOutURL));				//No I18N

		// orgMergeData is set only for a merge by the existing org's admin that is not a
		// rejection; any other link (a rejection, an invalid one) shows the page without it.
		if(orgMergeData == null) {
			TemplateLoader.loadScreenContent(request,appName,ZA_ACCEPT_ACCOUNT_MERGE_INVITATION,tagMap,response.getWriter());
			return;
		}
		if(orgMergeData.getIsError()) {
			tagMap.put("isError",true);
		}
		//Loading conflict page (or) Migrating page based on any of the services get into conflict
		tagMap.put("conflict", false);

		int appsMigratingCount = 0;
		
		// To get the apps which are migrating
		if((appsMigratingCount = orgMergeData.getTotalAppsMigrating().size()) > 0){

			tagMap.put("totalAppsMigrating", orgMergeData.getTotalAppsMigrating());
			tagMap.put("totalAppsMigratingCount", appsMigratingCount);
		}
		
		if(orgMergeData.hasConflictServices() || orgMergeData.hasDirectoryConflict()) 
		{
			tagMap.put("conflict",true);

			if(orgMergeData.hasConflictServices()) {
				tagMap.put("dataconflict",true);
				// Conflict names are comma-joined, e.g. services A and B give "A,B"; directory
				// conflicts are joined the same way below.
				StringBuilder data = new StringBuilder();
				for(String d : orgMergeData.getConflictServices()) {
					if(data.length() > 0) {
						data.append(",");
					}
					data = data.append(d);
				}
				tagMap.put("conflictservices", data.toString());
			}

			if(orgMergeData.hasDirectoryConflict()) {
				tagMap.put("directoryconflict", true);
				StringBuilder data = new StringBuilder();
				for(String d : orgMergeData.getDirectoryConflict()) {
					if(data.length() > 0) {
						data.append(",");
					}
					data = data.append(d);
				}
				tagMap.put("directoryconflictservices", data.toString());

			}
		}

		com.zoho.accounts.AppResourceProto.App.Configuration accconf;
		
		if ((accconf = AppConfiguration.getInstance(appName).getConfiguration("termsurl")) != null) {
				
				tagMap.put("tos_link", IAMEncoder.encodeHTMLAttribute(accconf.getConfigValue()));
		}
		if ((accconf = AppConfiguration.getInstance(appName).getConfiguration("privacyurl")) != null){
			
				tagMap.put("privacy_link", IAMEncoder.encodeHTMLAttribute(accconf.getConfigValue()));
		}
		User user = uSer == null ? uSer=com.adventnet.iam.internal.Util.USERAPI.getUser(emailId) : uSer; 
		
		TemplateLoader.loadScreenContent(request,appName,ZA_ACCEPT_ACCOUNT_MERGE_INVITATION,tagMap,response.getWriter());
	}
	
	/**
	 * Accept Account Merge Invitation Request Handling Part
	 */
	public void executeAcceptAccountMergeInvitation() throws Exception
	{
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);

		// Accepts an org merge only for a valid request with an existing user, and refuses it
		// while orgMergeData reports any service or directory conflict.
		if(isValidRequest && uSer != null)
		{
			ar.addToData("reject", false);

			//Conflict Cannot accept the request so return the error  
			if(orgMergeData.hasConflictServices() || orgMergeData.hasDirectoryConflict()) {
				ar.addError( "IAM.ERROR.GENERAL").print();																//No I18N
				return;
			}
			// The target org's user limit is checked and raised only for a valid request with no
			// conflict, just before the merge.
			int toOrgLimit = com.adventnet.iam.internal.Util.ORGAPI.getOrgPolicy(Long.parseLong(zaid)).getMaxAllowedUsers();
			long toOrgCount = com.adventnet.iam.internal.Util.ORGAPI.getOrgUsersCount(Long.parseLong(zaid));
			long fromOrgCount = com.adventnet.iam.internal.Util.ORGAPI.getOrgUsersCount(Long.parseLong(uSer.getZaid()));
			long totalAllowedUsersCount = toOrgCount + fromOrgCount;
			// Example: 40 users in the target and 13 in the source give 53 + 53/10 = 58; with a
			// limit of 50 the policy is raised to 58, while a limit of 60 is left alone. Integer
			// division means fewer than 10 combined users add nothing.
			totalAllowedUsersCount+=totalAllowedUsersCount/10L;//Allow 10 percent more than the combined user count
			if(totalAllowedUsersCount > toOrgLimit){
				com.adventnet.iam.internal.Util.ORGAPI.updateOrgPolicy(Long.parseLong(zaid), OrgPolicy.Policy.MAX_USERS.getName(), String.valueOf(totalAllowedUsersCount));
			}

			//Merge and Delete
			
			mergeAccounts();
		}
		else
		{
			ar.addError( "IAM.ERROR.GENERAL").print();							//No I18N
		}
	}

	private void mergeAccounts() throws Exception {
		// Merges the invitee's existing org into the inviting org, migrating or remotely deleting
		// the app accounts orgMergeData chose, then marks the digest and invitation done and
		// replies with the accept URL.
		AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);

		// Merge the user's existing org into the inviting org
		CSUtil.mergeOrgs(existingOrg.getZaid(), zaid, orgMergeData.getZaaidsTobeMigrated(), orgMergeData.getDeleteRemoteZaaids(), true, true, false);

		IAMUtil.clearTicketCache(request,IAMUtil.getCurrentTicket());
		Accounts.getDigestURI("system",digestObj.getDigest()).PUT(com.zoho.accounts.AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
		Accounts.getInvitationURI(account.getZaid(),emailId).PUT(com.zoho.accounts.AccountsProto.Account.Invitation.newBuilder().setInviteStatus(1).build());
		isValidRequest = false;
		// The trusted-domain check uses the invitee's ZUID; an untrusted URL is wrapped in the
		// authorize-domain page.
		if(!IAMUtil.isTrustedDomain(uSer.getZUID(),acceptURL)) {
			acceptURL = Util.getServerURL(request,true) + "/authorize-domain?serviceurl=" + Util.encode(acceptURL);
		}

		RepresentationProto.PBRepresentation.Builder pbrB = RepresentationProto.PBRepresentation.newBuilder().setResourceType(Accounts.getRegisterURI().getResourceType());
		pbrB.setHttpResponseCode(200);

		RESTRepresentation output = new RESTRepresentation(pbrB);
		output.addMessage(com.zoho.accounts.AccountsProto.Register.newBuilder().setRedirectUri(this.acceptURL).build());

		ar=new AjaxResponse(AjaxResponse.Type.MESSAGE).addMessage(output.build());
		String crossResponse = CrossDomainUtil.getResponse(request, response, ar.toString(),false);
		response.getWriter().print(crossResponse);
	}

	/**
	 * Handling the Invitation Request from GoogleAuth Request
	 * @throws Exception
	 */
	public void handleInvitationFromGoogleRequest() throws Exception
	{
		if(isValidRequest)
		{
			// Google callback: GoogleOAuthUtil resolves the user for the inviting account and
			// invited id with the same redirect URL the page sent, then the usual accept steps
			// follow.
			AccountsProto.Account.User user = GoogleOAuthUtil.handleResponse(request, response, this.account.getZaid(), null,appName, this.acceptURL,getRedirectUrlForGoogle(), null, emailId, null);

			addToAppAccount(user.getZuid());

			Accounts.getDigestURI("system",digestObj.getDigest()).PUT(com.zoho.accounts.AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
			Accounts.getInvitationURI(account.getZaid(),emailId).PUT(com.zoho.accounts.AccountsProto.Account.Invitation.newBuilder().setInviteStatus(1).build());
			if(this.currentloggedInuser==null)
			{
				AuthHeader ah=new AuthHeader();
						ah.setZuid(user.getZuid());
						ah.setOpenid((String) request.getAttribute("OPEN_ID"));

						AuthenticationParams params=new AuthenticationParams(request);
						params.setRedirectURL(this.acceptURL);

						Authenticator authr = Authenticator.getInstance(response, user, params,ah); 
						authr.validateandGenerateAccountsAgentCookie(request, response, params);
			}
			response.sendRedirect(this.acceptURL);
			return;
		}
	}

	private String getRedirectUrlForGoogle() {
		// Shared by the outgoing Google request and the callback handling, since OAuth requires
		// the redirect URI to match between the two.
		return com.adventnet.iam.internal.Util.getIAMURL()+"/accounts/gappaccinvite.ac";
	}	
	private void  addRestrictedOAuthClientstoUser(String zuid) 
	{
		// Only clients whose creator belongs to the inviting account are allowed, compared
		// case-insensitively by zaid; a failure for one client is logged and the loop continues.
		for(int i=0;i<oauthClientZids.length();i++) {
			try {
			OAuthResourceProto.OAuthAppGroup.OAuthClient client = OAuth2Util.getClientfromClientZID(oauthClientZids.getString(i));
			if(zaid.equalsIgnoreCase(com.adventnet.iam.internal.Util.USERAPI.getZAIDFromZUID(client.getCreatedBy()))) {
				Accounts.getOAuthAllowedClientsURI(zaid, zuid).POST(com.zoho.accounts.AccountsProto.Account.User.OAuthAllowedClients.newBuilder().setAllowedClientZid(oauthClientZids.getString(i)).build());

							}
						} 
						catch (Exception e) {

							LOGGER.log(Level.SEVERE, "Exception while adding client zid to user ", e);
						}
					}
				}


	}
