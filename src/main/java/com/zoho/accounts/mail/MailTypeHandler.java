/*
 * Builds and sends the account e-mails raised by handler events on user, user-email,
 * account-invitation, group-invitation, password and service-org-invitation rows. Each public
 * entry point takes a HandlerInfo and reads the changed row and its related rows from the
 * AccountsDataObject. It also reads the request URI's attributes, auth header and query string,
 * fills a JSONObject of template values, and hands it to a SendMail instance chosen by MailType.
 * The welcome and confirmation flows both end in sendMail, which picks the mail type from the
 * user's status, creator role, password state and verification. The invitation flows attach a
 * Digest builder that carries args data and an expiry time. The invitation and confirmation entry
 * points gate on MailUtil.isMailEnabled for the URI, the welcome path also accepts users who pass
 * isSendMail, and the password-reset notice reads a configuration flag and swallows its own
 * failures.
 */
package com.zoho.accounts.mail;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.User;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.AccountType;
import com.zoho.accounts.AccountsConstants.DigestParams;
import com.zoho.accounts.AccountsConstants.DigestType;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.Invitation.InvitationDetails;
import com.zoho.accounts.AccountsProto.Account.User.UserEmail;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto.ZAID;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.handler.SmsHandler;
import com.zoho.accounts.internal.alert.AlertUtil;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.MailUtil.Generator;
import com.zoho.accounts.mail.MailUtil.MailConstants;
import com.zoho.accounts.mail.SendMail.MailType;
import com.zoho.accounts.phone.SMS;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMAccount;
import com.zoho.data.AccountsDataObject.IAMAccountInvitation;
import com.zoho.data.AccountsDataObject.IAMAccountInvitationDetails;
import com.zoho.data.AccountsDataObject.IAMGroup;
import com.zoho.data.AccountsDataObject.IAMGroupInvitation;
import com.zoho.data.AccountsDataObject.IAMServiceOrg;
import com.zoho.data.AccountsDataObject.IAMServiceOrgInvitation;
import com.zoho.data.AccountsDataObject.IAMServiceOrgSubService;
import com.zoho.data.AccountsDataObject.IAMUser;
import com.zoho.data.AccountsDataObject.IAMUserEmail;
import com.zoho.data.DBUtil;
import com.zoho.iam2.rest.ProtoConverterUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.internal.HandlerInfo;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MailTypeHandler {
	
	 static final Logger LOGGER = Logger.getLogger(MailTypeHandler.class.getName());
	
		/**
		 * Sends the welcome mail for a newly written user row and does nothing during user or DC
		 * migrations. It runs when the user passes isSendMail or mail is enabled for the URI, and
		 * only when a user-email row linked to the user row exists in the data object; without
		 * that row nothing is sent.
		 */
		public static void sendWelcomeUserMail(HandlerInfo handlerInfo) throws Exception
		{
			if(!(HandlerUtil.isUserMigration(handlerInfo.getURI()) || HandlerUtil.isDCMigration(handlerInfo.getURI())))
			{
				if(isSendMail(handlerInfo) || MailUtil.isMailEnabled(handlerInfo.getURI()))
				{
					if(handlerInfo.getURI() != null )
					{
						URI uri = handlerInfo.getURI();
						AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
						AccountsDataObject.IAMAccount iamAccount = adO.getIAMAccount();
						Row userRow = handlerInfo.getRow();
						IAMUser iamUser = new IAMUser(userRow);
						Row emailRow = adO.getRow(Accounts.RESOURCE.USEREMAIL.sqlname(), userRow);
						
						if(emailRow != null)
						{
							IAMUserEmail iamUserEmail = new IAMUserEmail(emailRow);
							String emailId = iamUserEmail.getEmailId();
							// isNewUser starts true and turns false only when the account's ZAID
							// record has the auth type compared below and the email's primary ZUID
							// belongs to a different account. For example, an email already
							// primary in account A that is added to account B gets isNewUser
							// false. In sendMail that suppresses any mail for a user who did not
							// create the account.
							ZAID currentZAID = AgentResource.getZAIDURI(iamAccount.getZaid()).GET();
							boolean isNewUser = true;
							if("ZOHO".equalsIgnoreCase(currentZAID.getAuthType())) {
								ZUID primaryZUID = AuthUtil.getPrimaryZuidFromEmail(emailId);
								if(primaryZUID != null && !primaryZUID.getZaid().equals(iamAccount.getZaid())) {
									isNewUser = false;
								}
							}
							Row passwordRow = adO.getRow(Accounts.RESOURCE.PASSWORD.sqlname(), userRow);
							// A password mail is chosen only when no password row came with the
							// user, the user's IdP equals the default provider value and the email
							// is unverified. If any one of these fails, sendMail picks a
							// confirm-style or plain welcome type instead of a password or OTP
							// type.
							boolean sendPassword = (passwordRow == null && iamUser.getIdp()==IdentityProvider.ZOHO.dbValue() && !iamUserEmail.getIsVerified());
							String appName = MailUtil.getAppName(uri);
							
							sendMail(iamUser, iamAccount, iamUserEmail, appName, sendPassword, isNewUser, handlerInfo);
						}
								
					}
				}
			}
		}

		/**
		 * Returns true for users whose IdP differs from the default provider value or whose status
		 * is 6. Such users get the welcome mail even when MailUtil.isMailEnabled is false for the
		 * URI.
		 */
		private static boolean isSendMail(HandlerInfo handlerInfo) throws DataAccessException, ResourceException
		{
			Row userRow = handlerInfo.getRow();
			IAMUser iamUser = new IAMUser(userRow);
			// user status 6: imported user
			if(iamUser != null && (iamUser.getIdp()!=IdentityProvider.ZOHO.dbValue() || iamUser.getUserStatus() == 6))
			{
				return true;
			}
			return false;
		}
		
		/**
		 * Sends a verification mail only for an unverified user-email row reached through a URI
		 * whose resource type is the user-email table; verified rows and other resource types send
		 * nothing. The SEND.VERIFICATION.CODE URI attribute selects a code mail, and without it a
		 * confirmation mail is built through sendMail.
		 */
		public static void sendConfirmMail(HandlerInfo handlerInfo) throws Exception
		{
			if(MailUtil.isMailEnabled(handlerInfo.getURI())) {
				URI uri = handlerInfo.getURI();
				if(uri != null && uri.getResourceType().equalsIgnoreCase(Accounts.RESOURCE.USEREMAIL.table()))
				{
					String appName = MailUtil.getAppName(uri);
					IAMUserEmail iamUserEmail = new IAMUserEmail(handlerInfo.getRow());

					if(!(iamUserEmail.getIsVerified().booleanValue()))
					{
					
						AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
						AccountsDataObject.IAMAccount iamAccount = adO.getIAMAccount();
						// The user row is looked up from the email row here, the reverse of
						// sendWelcomeUserMail, because the handler row in this flow is the email.
						Row userRow = adO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
						IAMUser iamUser = new IAMUser(userRow);
						if(handlerInfo.getURI().getAttribute("SEND.VERIFICATION.CODE") != null) {
							String abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid","abuse@corp.example");
							String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link","https://help.corp.example/portal/support");
							// The generated code is stored with the account, user and email
							// through SMS.addVerificationCode before the mail is built. The id it
							// returns is put on the URI as GET.VCID so the caller can read it back
							// after this method.
							String code = Generator.VerificationCode.generate();
							String vcid = SMS.addVerificationCode(iamAccount.getZaid(), String.valueOf(iamUser.getZuid()), iamUserEmail.getEmailId(), code);
							String firstName = iamUser.getFirstName();
							JSONObject json = new JSONObject();
							json.put(MailConstants.FIRST_NAME.toString(), firstName);
							json.put(MailConstants.EMAIL_ID.toString(), iamUserEmail.getEmailId());
							json.put(MailConstants.VERIFICATION_CODE.toString(), code);
							json.put("ABUSE_EMAILID",abuseEmailId);
							json.put("IMG_PATH",Util.getServerHome() +File.separator+ ".." +File.separator+ "images");
							json.put("SUPPORT_HELP_LINK",supportHelpLink);
							// The code mail uses a fixed type with no account type or digest and
							// is localised with the user's language code.
							SendMail sendMail = SendMail.getNewInstance(MailType.SECONDARY_EMAIL_CODE_CONFIRMATION, iamUserEmail.getEmailId(), json);
							sendMail.setLanguage(iamUser.getLanguageCode());
							sendMail.send();
							//set to uri and display
							handlerInfo.getURI().addAttribute("GET.VCID", vcid);
						} else {
							JSONObject dataJson = new JSONObject();
							dataJson.put(MailConstants.FIRST_NAME.toString(), iamUser.getFirstName());
							dataJson.put(MailConstants.ACCOUNT_NAME.toString(), iamAccount.getAccountName());
							dataJson.put(MailConstants.EMAIL_ID.toString(), iamUserEmail.getEmailId());
							int confirmationPeriodDays = MailUtil.getConfirmationPeriod(iamAccount.getZaid());
							dataJson.put(MailConstants.EXPIRY_DAYS.toString(), confirmationPeriodDays);
							AuthHeader header = handlerInfo.getURI().getAuthHeader();
							String loginUserEmail = "";
							// Only a complete auth header triggers the lookup. The loop keeps the
							// last email seen and stops at the first one that is both primary and
							// verified: a list [x, y primary and verified, z] yields y, while a
							// list with no such entry yields z. With no header user or an empty
							// list, the value stays empty and current_user_mailId is not set.
							if(header != null && header.getZaid() != null && header.getZuid() != null) {
								AccountsProto.Account.User user = Accounts.getUserURI(header.getZaid(),header.getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).GET();
								if(user != null && user.getUserEmailCount() > 0) {
									for(UserEmail uEmail : user.getUserEmailList()) {
										//set user email id alone if email id verified and primary
										loginUserEmail = uEmail.getEmailId();
										if(uEmail.getIsPrimary() && uEmail.getIsVerified()) {
											break;
										}
									}
								}
							}
							//set login user mail id
							if(Util.isValid(loginUserEmail)) {
								dataJson.put("current_user_mailId",loginUserEmail);
							}
							// Unlike the welcome path, which looks for a password row in the data
							// object, this asks the password resource. A null answer means there
							// is no password, so the creator or a new user gets a password or OTP
							// style mail.
							boolean sendPassword= (Accounts.getPasswordURI(iamAccount.getZaid(),iamUser.getZuid()).GET()==null);
							boolean isNewUser = true;
							String emailId = iamUserEmail.getEmailId();
							ZAID currentZAID = AgentResource.getZAIDURI(iamAccount.getZaid()).GET();
							if("ZOHO".equalsIgnoreCase(currentZAID.getAuthType())) {
								ZUID primaryZUID = AuthUtil.getPrimaryZuidFromEmail(emailId);
								if(primaryZUID != null && !primaryZUID.getZaid().equals(iamAccount.getZaid())) {
									isNewUser = false;
								}
							}
							sendMail(iamUser, iamAccount, iamUserEmail, appName, sendPassword, isNewUser, handlerInfo);
						}
					}
				}
			}
		}
		
		
		/**
		 * Entry point for a new account-invitation row whose send-mail flag is set. Invitation
		 * details come from the related row in the data object when it exists. Otherwise they come
		 * from an InvitationDetails message in the URI's INVITATION_DETAILS attribute, converted
		 * to rows, and only the first row is used. When both are absent invDetails stays null,
		 * which the delegate accepts.
		 */
		public static void sendAccountInvitation(HandlerInfo handlerInfo) throws Exception 
		{
			if(MailUtil.isMailEnabled(handlerInfo.getURI()) && handlerInfo.getURI() != null)
			{
				Row row = handlerInfo.getRow();
				IAMAccountInvitation accountInv = new IAMAccountInvitation(row);
				if(accountInv.getSendMail()) {
					URI uri = handlerInfo.getURI();
					AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
					AccountsDataObject.IAMAccount iamAccount = adO.getIAMAccount();
					Row _invDetails = adO.getRow(Accounts.RESOURCE.INVITATIONDETAILS.sqlname(), row);
					IAMAccountInvitationDetails invDetails = null;

					if (_invDetails != null) {
						invDetails = new IAMAccountInvitationDetails(_invDetails);
					}

					InvitationDetails inv = (InvitationDetails) uri
							.getAttribute("INVITATION_DETAILS");
					if (invDetails == null && inv != null) {
						List<Row> newRows = DBUtil.convertToRows(inv, null);

						if (newRows != null && newRows.size() > 0) {
							invDetails = new IAMAccountInvitationDetails(newRows.get(0));
						}

					}
					sendAccountInvitationDetails(handlerInfo,iamAccount,accountInv,invDetails);
				}
			}
		}


		/**
		 * Repeats the mail-enabled and send-mail checks because, being public, it can be reached
		 * without sendAccountInvitation. A recipient in mobile-number format goes to SmsHandler
		 * unless the args mark an org merge. Every other recipient gets template data, an args
		 * JSON and an invitation digest, then an INVITE_ACCOUNT or INVITE_ACCOUNT_MERGE mail.
		 */
		public static void sendAccountInvitationDetails(HandlerInfo handlerInfo, IAMAccount iamAccount,
				IAMAccountInvitation accountInv, IAMAccountInvitationDetails invDetails) throws Exception {

			if (MailUtil.isMailEnabled(handlerInfo.getURI()) && handlerInfo.getURI() != null) {
				if (accountInv.getSendMail()) {
					URI appUri = handlerInfo.getURI();
					String appName = MailUtil.getAppName(appUri);
					String appDisplayName = MailUtil.getAppDisplayName(appUri);
					// App name precedence, from lowest to highest: the URI's app, the invitation
					// details' app, then APP_NAME in the args data further down. The display name
					// always comes from the URI.
					if(invDetails != null)
						appName = invDetails.getAppName();
					JSONObject dataJson = null;
					URI uri = handlerInfo.getURI();
					String usrEmail = accountInv.getEmailId();
					// Args data kept on the URI under invitation_argsdata_original_value wins over
					// the row's own args data; the row's value is used only when that attribute is
					// absent.
					String serviceArgsData = (String) handlerInfo.getURI().getAttribute("invitation_argsdata_original_value");
					if(serviceArgsData == null) {
						serviceArgsData= accountInv.getArgsData();
					}
					boolean isEmailExists = false;
					JSONObject serviceArgsDataJSON = null;
					if(IAMUtil.isValid(serviceArgsData)) {
						serviceArgsDataJSON = new JSONObject(serviceArgsData);
					}
					// An invitation counts as an org merge only when the args JSON contains the
					// IS_ORG_MERGE key, whatever its value. Args data that is missing or fails
					// IAMUtil.isValid means no merge.
					boolean isOrgMergeInvitation = (serviceArgsDataJSON != null ? serviceArgsDataJSON.has(DigestParams.IS_ORG_MERGE.dbValue()) : false);	
					if(!isOrgMergeInvitation && IAMUtil.isValidIAMMobileFormat(usrEmail)) {
						SmsHandler.sendAccountInvitation(handlerInfo, iamAccount, accountInv, invDetails);
					} else {
						// CUSTOM_PARAM is copied by serialising and reparsing it. The keys put
						// below therefore land in a new object, and the URI's attribute keeps its
						// original contents.
						if(uri.hasAttribute("CUSTOM_PARAM") && uri.getAttribute("CUSTOM_PARAM") instanceof JSONObject) {
							dataJson = new JSONObject((((JSONObject)uri.getAttribute("CUSTOM_PARAM")).toString()));
						} else {
							dataJson = new JSONObject(); 
						}
						AuthHeader header = uri.getAuthHeader();
						String adminEmailId = "";
						String adminUserFullName = null;
						// When the header's user is found, its full name and chosen email identify
						// the inviting admin. The email is chosen with the same rule as in
						// sendConfirmMail: the last one seen, or the first that is primary and
						// verified.
						if(header != null && header.getZaid() != null && header.getZuid() != null) {
							AccountsProto.Account.User user = Accounts.getUserURI(header.getZaid(),header.getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).GET();
							if(user != null) {
								//set org admin's full name
								adminUserFullName = ProtoConverterUtil.getUserFullName(user.getFirstName(), user.getLastName());
								if(user.getUserEmailCount() > 0) {
									for(UserEmail uEmail : user.getUserEmailList()) {
										//set user email id alone if email id verified and primary
										adminEmailId = uEmail.getEmailId();
										if(uEmail.getIsPrimary() && uEmail.getIsVerified()) {
											break;
										}
									}
								}
							}
						}
						// The account name falls back from the display name to the account name to
						// the admin's full name plus "'s Org". For example, no display name and an
						// account name of "Sales Team" gives "Sales Team".
						dataJson.put(MailConstants.ACCOUNT_NAME.toString(), Util.isValid(iamAccount.getDisplayName())?iamAccount.getDisplayName() : (Util.isValid(iamAccount.getAccountName())?iamAccount.getAccountName():(adminUserFullName + "'s Org")));
						dataJson.put(MailConstants.ACCOUNT_TYPE.toString(), iamAccount.getAccountType());
						dataJson.put(MailConstants.EMAIL_ID.toString(), usrEmail);
						dataJson.put(MailConstants.FIRST_NAME.toString(), accountInv.getFirstName());
						//update support email and abuse email id
						dataJson.put("SUPPORT_EMAIL",AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
						
						String abuseEmailId = null;
						abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid","abuse@corp.example");
						dataJson.put("ABUSE_EMAIL",abuseEmailId);
		
						//set ip address
						String ipAddress = Util.isValid(accountInv.getIpAddress()) ? accountInv.getIpAddress():HandlerUtil.getIPAddressFromURI();
						
						dataJson.put(MailConstants.IP_ADDRESS.toString(), ipAddress); 
						//set org invitation expiry days
						dataJson.put(MailConstants.EXPIRY_DAYS.toString(), MailUtil.getConfirmationPeriod(iamAccount.getZaid()));
						//set app name and app display name
						dataJson.put("APP_NAME", appName);
						dataJson.put("APP_DISPLAY_NAME",appDisplayName);
						// The recipient is looked up by email. For an org merge, both the lookup
						// and the template EMAIL_ID switch to the EMAIL_ID in the args data, which
						// must then be present or getString throws.
						User uSer = com.adventnet.iam.internal.Util.USERAPI.getUser(usrEmail);
						String lang = null;
						String localeLanguage = null;
						String orgMergeInviteEmail = null;
						if(isOrgMergeInvitation) {
							orgMergeInviteEmail = (serviceArgsDataJSON != null ? serviceArgsDataJSON.getString(DigestParams.EMAIL_ID.dbValue()) : null);	
							dataJson.put(MailConstants.EMAIL_ID.toString(), orgMergeInviteEmail);
							uSer = com.adventnet.iam.internal.Util.USERAPI.getUser(orgMergeInviteEmail);
						}
						if(uSer != null) {
							// The account is fetched with a ZUID criterion on its users, and a
							// non-empty user list marks the recipient as an existing user. The
							// entry at index 0 is read as the recipient's user. localeLanguage
							// falls back to the raw language string when I18NUtil returns no
							// locale.
							Account account = Accounts.getAccountURI(uSer.getZaid()).addSubResource(Accounts.RESOURCE.USER.table(),new Criteria(Accounts.RESOURCE.USER.ZUID,uSer.getZUID())).GET();
							lang = uSer.getLanguage();
							String country = uSer.getCountry();
							Locale localeInfo = I18NUtil.getLocale(lang, country);
							localeLanguage = (localeInfo!= null ? localeInfo.toString():lang);
							if(account != null && account.getUserCount() > 0)
							{	isEmailExists = true;
								AccountType type = AccountType.getAccountType(account.getAccountType());
								boolean isOrgUser = false;
								// For an existing org account, the mail names that org and says
								// whether the recipient created it. If the recipient did not
								// create it, the creator's email is given as a contact, chosen by
								// the same primary-and-verified rule and left empty when the
								// creator has no emails.
								if(type.isOrg()) {
									isOrgUser = true;
									dataJson.put("EXISTS_ACCOUNT_NAME", Util.isValid(account.getDisplayName())?account.getDisplayName() : (Util.isValid(account.getAccountName())?account.getAccountName():""));
									AccountsProto.Account.User user = account.getUser(0);
									// for org check that the admin user email id is getting displayed
									boolean isOrgAdmin = user.getZuid().equals(account.getCreatedBy());
									if(!isOrgAdmin) {
										String contactEmailId = "";
										UserEmail[] contactEmails = Accounts.getUserEmailURI(account.getZaid(), account.getCreatedBy()).GETS();
										if(contactEmails != null && contactEmails.length > 0) {
											for(UserEmail contactEmail : contactEmails) {
												contactEmailId = contactEmail.getEmailId();
												if(contactEmail.getIsPrimary() && contactEmail.getIsVerified()) {
													break;
												}
											}
										}
										dataJson.put("ACCOUNT_CONTACT_EMAIL_ID", contactEmailId);
									}
									dataJson.put("INVITE_EMAIL_IS_ACCOUNT_ADMIN", isOrgAdmin);
								}
								dataJson.put("IS_EXISTING_ORG_ACCOUNT",isOrgUser);
							}
						}
						// These flags stay false for unknown recipients. ADMIN_FULL_NAME falls
						// back to the admin email, which is empty when no auth-header user was
						// found.
						dataJson.put("INVITE_EMAIL_IS_ACCOUNT_USER", isEmailExists);
						dataJson.put("ADMIN_FULL_NAME", (Util.isValid(adminUserFullName)? adminUserFullName : adminEmailId));
						dataJson.put("ADMIN_EMAIL_ID", adminEmailId);
						if(Util.isValid(adminEmailId)) {
							dataJson.put("current_user_mailId",adminEmailId);
						}
						// The digest's service URL is the invitation's from-URL. When invitation
						// details exist, their accept URL replaces it and their app-account
						// invitation id goes into the args.
						String fromUrl = accountInv.getFromUrl();
						JSONObject argsJSON = new JSONObject();
						if(invDetails != null) {
							argsJSON.put(DigestParams.APPACCONT_INV_ID.dbValue(), invDetails.getAppaccountInvitationId());
							fromUrl = invDetails.getAcceptUrl();
						}
						if(IAMUtil.isValid(serviceArgsDataJSON)){
							// Only the listed keys pass from the caller's args data into the
							// digest args. Other keys are dropped, apart from those handled one by
							// one below.
							String[] keysToCopy = {DigestParams. ACCEPT_CALLBACK_URL.dbValue(),
									DigestParams. REJECT_CALLBACK_URL.dbValue(),
									DigestParams.ZAAID.dbValue(),
									DigestParams.ROLE.dbValue(),
									DigestParams.ZSOID.dbValue(),
									DigestParams.FULL_NAME.dbValue(),
									DigestParams.IS_ACCOUNT_MEMBER.dbValue(),
									DigestParams.OAUTH_CLIENT_ZID.dbValue()};
							 com.adventnet.iam.internal.Util.copyJSONProperties(serviceArgsDataJSON, argsJSON, keysToCopy);
							if(serviceArgsDataJSON.has(DigestParams.ZA_USER_ROLE.dbValue())) {
								// Example: a role-1 admin of this same account who asks for role 1
								// passes, and the role is recorded. Asking for role 2 throws ACL01
								// and nothing is sent. The same happens when the current user
								// belongs to another account, is not an admin, or is absent (role
								// -1, zaid null).
								int userRole = AccountsUtil.getInt(serviceArgsDataJSON.get(DigestParams.ZA_USER_ROLE.dbValue()));
									User alternateUser = IAMUtil.getCurrentUser();
									int currentUserRole = -1;
									String zaid = null;
									if(alternateUser != null) {
										currentUserRole = alternateUser.getUserRole();
										zaid = alternateUser.getZaid();
									}
									// roles 1 and 2 are admin roles; only role 2 may grant role 2
									boolean isAdmin = currentUserRole == 2 || currentUserRole == 1;
									if(isAdmin && iamAccount.getZaid().equals(zaid) && !(userRole == 2 && currentUserRole != 2)) {
										argsJSON.put(DigestParams.ZA_USER_ROLE.dbValue(), userRole);
									} else {
										throw new IAMException(IAMException.IAMErrorCode.ACL01);
									}
							}
							// Org-merge args carry the merge flag as a string and the merge target
							// email. A Cc value in the args is passed to the template unchanged.
							if(isOrgMergeInvitation) {
								argsJSON.put(DigestParams.IS_ORG_MERGE.dbValue(),serviceArgsDataJSON.getString(DigestParams.IS_ORG_MERGE.dbValue()));
								argsJSON.put(DigestParams.EMAIL_ID.dbValue(),orgMergeInviteEmail);
								//check cc values set from apps
								if(serviceArgsDataJSON.has("Cc")) {
									dataJson.put("Cc", serviceArgsDataJSON.get("Cc"));
								}
							}
							if(serviceArgsDataJSON.has(DigestParams.APP_NAME.dbValue())) {
								appName = serviceArgsDataJSON.getString(DigestParams.APP_NAME.dbValue());
								argsJSON.put(DigestParams.APP_NAME.dbValue(),appName);
								dataJson.put("APP_NAME", appName);
							}
							// Template params keep only string values that are valid and pass
							// Util.isSafeString, and other values are left out without notice. A
							// non-string value fails the String cast with an exception.
							if(serviceArgsDataJSON.has("TEMPLATE_PARAMS")) {
								JSONObject allowedTemplatejson = new JSONObject();
								JSONObject templatePrams = serviceArgsDataJSON.getJSONObject("TEMPLATE_PARAMS");
								Iterator<?> keys = templatePrams.keys();
								while( keys.hasNext() ) {
								    String key = (String)keys.next();
								    String value = (String)templatePrams.get(key);
								    if(Util.isValid(value) && Util.isSafeString(value)) {
								    	allowedTemplatejson.put(key, value);
								    }
								}
								dataJson.put(DigestParams.TEMPLATE_PARAM.dbValue(), allowedTemplatejson);
							}
							// A caller-supplied message must have a content key containing the
							// ${ztpl.ACCEPT_URL} placeholder, or a Z105 ResourceException stops
							// the send. When a message is present, delivery later goes through
							// sendOperationMail instead of send.
							if(serviceArgsDataJSON.has("message")) {
								JSONObject messageJSON = serviceArgsDataJSON.getJSONObject("message");
								if(messageJSON.has("sender")) {
									dataJson.put("sender",messageJSON.getString("sender"));
								}
								if(messageJSON.has("subject")) {
									dataJson.put("subject",messageJSON.getString("subject"));
								}
								String content = messageJSON.getString("content");
								//check for template placeholders
								dataJson.put("message",content);
								if(!content.contains("${ztpl.ACCEPT_URL}")) {
									LOGGER.log(Level.WARNING, "ACCEPT_URL missing in Mail Content : {0}",content);
									throw new ResourceException(ResourceException.ResourceErrorCode.Z105,"`ACCEPT_URL` not present in the Mail Content");
								}
							}
						}

						int confirmationPeriodDays = MailUtil.getConfirmationPeriod(iamAccount.getZaid());
						// The long literal keeps the multiplication in long arithmetic. For
						// example, 30 days gives 2,592,000,000 ms, which is above the int maximum
						// of 2,147,483,647 and would wrap in int math.
						long resetPeriodinMilliseconds = System.currentTimeMillis()  + confirmationPeriodDays * (24 * 60 * 60 * 1000L);
						// The digest ties the invitation to the account ZAID with zid type account
						// and digest type ACCOUNT_INVITATION. It carries the args JSON built
						// above, the service URL and the expiry time.
						AccountsProto.Account.Digest.Builder digestBuilder = AccountsProto.Account.Digest.newBuilder().setZid(iamAccount.getZaid())
								.setServiceUrl(fromUrl).setExpiryTime(resetPeriodinMilliseconds).setZidType("account")
								.setEmailId(accountInv.getEmailId()).setAppName(appName).setArgsData(argsJSON.toString())
								.setDigestType(DigestType.ACCOUNT_INVITATION.dbValue());

						SendMail sendMail = null;
						// The account type is parsed from the string stored on the account. The
						// mail language is the recipient's locale when the recipient is an
						// existing user, and null otherwise.
						AccountType accountType = AccountType.valueOf(iamAccount.getAccountType());
						if(isOrgMergeInvitation) {
							sendMail = SendMail.getNewInstance(MailType.INVITE_ACCOUNT_MERGE, orgMergeInviteEmail, accountType ,dataJson);
							LOGGER.log(Level.INFO, "Org Invitation is being sent from org id :{0} to user {1} of Org id : {2}", new Object[] {iamAccount.getZaid() , (uSer != null ? uSer.getZaid() : null), orgMergeInviteEmail});
						}
						else {
							sendMail = SendMail.getNewInstance(MailType.INVITE_ACCOUNT, accountInv.getEmailId(), accountType ,dataJson);
						}
						sendMail.setZaid(iamAccount.getZaid()).setAppName(appName).setDigestBuilder(digestBuilder).setLanguage(localeLanguage);
						if(dataJson.has("message")) {
							sendMail.sendOperationMail();
						} else {
							sendMail.send();
						}
					}
				}
				else{
					LOGGER.log(Level.INFO, " Send mail is set as False ", handlerInfo.getURI());
				}
			}
		}
		
			/**
			 * Sends a group invitation for a group-invitation row, using the group row linked to
			 * it. The digest is keyed by the group's ZGID with zid type group but keeps the
			 * ACCOUNT_INVITATION digest type. No language is set on this mail.
			 */
			public static void sendGroupInvitation(HandlerInfo handlerInfo) throws Exception 
			{
				if(MailUtil.isMailEnabled(handlerInfo.getURI()) && handlerInfo.getURI() != null)
				{
					IAMGroupInvitation groupInv = new IAMGroupInvitation(handlerInfo.getRow());
					String appName = MailUtil.getAppName(handlerInfo.getURI());
					
					AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
					AccountsDataObject.IAMAccount iamAccount = adO.getIAMAccount();
					
					IAMGroup iamGroup = new IAMGroup(adO.getRow(Accounts.RESOURCE.GROUP.sqlname(), handlerInfo.getRow()));
					
					JSONObject dataJson = new JSONObject();
					dataJson.put(MailConstants.ACCOUNT_NAME.toString(), iamAccount.getAccountName());
					dataJson.put(MailConstants.GROUP_DESCRIPTION.toString(), iamGroup.getGroupDescription());
					dataJson.put(MailConstants.EMAIL_ID.toString(), groupInv.getInviteEmailId());
					int confirmationPeriodDays = MailUtil.getConfirmationPeriod(iamAccount.getZaid());
					dataJson.put(MailConstants.EXPIRY_DAYS.toString(), confirmationPeriodDays);
					String argsData = "";

					// Generated_Time makes the args string differ between invitations to the same
					// email and group made at different milliseconds.
					JSONObject json = new JSONObject();
					json.put(DigestParams.EMAIL_ID.dbValue(), groupInv.getInviteEmailId());
					json.put(DigestParams.ZAID.dbValue(), iamAccount.getZaid());
					json.put(DigestParams.ZGID.dbValue(), iamGroup.getZgid());
					json.put(DigestParams.APP_NAME.dbValue(), appName);
					json.put("Generated_Time", System.currentTimeMillis());

					argsData = json.toString();

					// This uses the same expiry arithmetic as account invitations; for example, 7
					// days adds 604,800,000 ms to the current time.
					long resetPeriodinMilliseconds = System.currentTimeMillis()  + confirmationPeriodDays * (24 * 60 * 60 * 1000L);
					AuthHeader header = handlerInfo.getURI().getAuthHeader();
					String loginUserEmail = "";
					// The inviter's email is chosen with the same last-seen or first
					// primary-and-verified rule as above, and it is left out when empty.
					if(header != null && header.getZaid() != null && header.getZuid() != null) {
						AccountsProto.Account.User user = Accounts.getUserURI(header.getZaid(),header.getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).GET();
						if(user != null && user.getUserEmailCount() > 0) {
							for(UserEmail uEmail : user.getUserEmailList()) {
								//set user email id alone if email id verified and primary
								loginUserEmail = uEmail.getEmailId();
								if(uEmail.getIsPrimary() && uEmail.getIsVerified()) {
									break;
								}
							}
						}
					}
					//set login user mail id
					if(Util.isValid(loginUserEmail)) {
						dataJson.put("current_user_mailId",loginUserEmail);
					}
					AccountsProto.Account.Digest.Builder digestBuilder = AccountsProto.Account.Digest.newBuilder().setZid(iamGroup.getZgid())
							.setExpiryTime(resetPeriodinMilliseconds).setZidType("group")
							.setEmailId(groupInv.getInviteEmailId()).setAppName(appName).setArgsData(argsData)
							.setDigestType(DigestType.ACCOUNT_INVITATION.dbValue());
					
					AccountType accountType = AccountType. valueOf(iamAccount.getAccountType());

					SendMail sendMail = SendMail.getNewInstance(MailType.INVITE_GROUP, groupInv.getInviteEmailId(), accountType, dataJson);
					sendMail.setZaid(iamAccount.getZaid()).setAppName(appName).setDigestBuilder(digestBuilder);
					sendMail.send();
				}
			}
			
				/**
				 * Alerts the user whose password row changed, through AlertUtil. Nothing is sent
				 * when the send.passwordreset.notification setting is anything other than "true"
				 * (any case; the default is true), when the account is a client account, or during
				 * an SSOP request. Every exception, including a missing user or account row, is
				 * logged at WARNING and swallowed, so this method never throws to its caller.
				 */
				public static void sendPasswordResetNotificationMail(HandlerInfo handlerInfo)
				{
					try
					{
						if(Boolean.valueOf(AccountsConfiguration.getConfiguration("send.passwordreset.notification","true")))
						{
							AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
							
							Row userRow=adO.getRow(Accounts.RESOURCE.USER.sqlname(), handlerInfo.getRow());
							IAMUser user=new IAMUser(userRow);
							
							IAMAccount account=new IAMAccount(adO.getRow(Accounts.RESOURCE.ACCOUNT.sqlname(),userRow));
							
							if(!account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.toString()) && !HandlerUtil.isSSOPRequest()){
								String appName=MailUtil.getAppName(handlerInfo.getURI());
								User apiUser=com.adventnet.iam.internal.Util.USERAPI.getUserFromZUID(user.getZuid());
								long time=System.currentTimeMillis();
								
								AlertUtil.sendPasswordChangeAlert(apiUser, time, appName, account.getAccountType());
							}
						}
					}
					catch(Exception e)
					{
						LOGGER.log(Level.WARNING, "Exception while sending password reset notifcation email " +e);
					}
				}
		
		/**
		 * Status 6 always gets W_PL_ACCOUNT. The account creator gets a password-style type when
		 * sendPassword holds: the OTP type if the app has OTP enabled, otherwise the partner or
		 * plain variant. Without sendPassword, the creator gets W_ACCOUNT when the email is
		 * verified and a confirm type otherwise. Other users get a password-style user type only
		 * when sendPassword and isNewUser both hold, else a confirm user type when new and
		 * unverified, else nothing. For example, a non-creator with sendPassword false and a
		 * verified email gets null, and no mail is sent.
		 */
		public static void sendMail(IAMUser iamUser, IAMAccount iamAccount, IAMUserEmail iamUserEmail, String appName, boolean sendPassword, boolean isNewUser,HandlerInfo handlerInfo) throws Exception {
			
			MailType mType = null;
			
			// A partner account in the current context switches the non-OTP types to their partner
			// variants and can override the abuse address further down.
			PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
			
			// user status 6: imported user
			if(iamUser.getUserStatus() == 6)
			{
				mType = MailType.W_PL_ACCOUNT;
			}
			else if(iamUser.getZuid().equals(iamAccount.getCreatedBy()))
			{
				if(sendPassword)
					mType = MailUtil.isOTPEnabled(appName) ? MailType.W_OTP_ACCOUNT : partnerAccount != null ? MailType.PARTNER_W_PL_ACCOUNT : MailType.W_PL_ACCOUNT;
				else
					mType = iamUserEmail.getIsVerified() ? MailType.W_ACCOUNT : partnerAccount != null ? MailType.PARTNER_W_C_ACCOUNT : MailType.W_C_ACCOUNT;
			}
			else if(sendPassword && isNewUser)
				mType = MailUtil.isOTPEnabled(appName) ? MailType.W_OTP_USER :partnerAccount != null ? MailType.PARTNET_W_PL_USER : MailType.W_PL_USER;
			else
				mType = isNewUser && !iamUserEmail.getIsVerified() ? partnerAccount != null ? MailType.PARTNER_W_C_USER : MailType.W_C_USER : null;
			
			if(mType != null)
			{
				JSONObject dataJson = new JSONObject();
				// The full name is the first name alone when the last name is not valid.
				String fullName = iamUser.getFirstName() + (Util.isValid(iamUser.getLastName()) ? " " + iamUser.getLastName() : "");
				dataJson.put(MailConstants.FULL_NAME.toString(), fullName);
				dataJson.put(MailConstants.FIRST_NAME.toString(), iamUser.getFirstName());
				String accountName = Util.isValid(iamAccount.getDisplayName()) ? iamAccount.getDisplayName() : iamAccount .getAccountName(); 
				dataJson.put(MailConstants.ACCOUNT_NAME.toString(), accountName);
				dataJson.put("SUPPORT_HELP_LINK",AccountsConfiguration.getConfiguration("support.help.link", "https://help.corp.example/portal/support"));
				dataJson.put("SHOW_QRCODE", AccountsConfiguration.ATTACH_QRCODE_MAIL.toBooleanValue());
				dataJson.put("IMG_PATH", Util.getServerHome() +File.separator+ ".." +File.separator+ "images");
				// SHOW_DIGEST_URL is the inverse of the email's verified flag.
				if(iamUserEmail.getIsVerified()){
					dataJson.put("SHOW_DIGEST_URL", false);
				}else{
					dataJson.put("SHOW_DIGEST_URL", true);
				}
				// For imported users, the template also names the account's creator, looked up by
				// the createdBy ZUID. If that user is not found, the admin keys are left out.
				if(iamUser.getUserStatus() == 6)
				{
					dataJson.put("IMPORTED_USER",true);
					dataJson.put("ACCOUNT_NAME",accountName);
					if(Util.isValid(iamAccount.getCreatedBy())) { 
						User admin = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(iamAccount.getCreatedBy()));
						if(admin != null) {
							dataJson.put("ADMIN_FULL_NAME", Util.isValid(admin.getFullName())?admin.getFullName():admin.getPrimaryEmail());
							dataJson.put("ADMIN_EMAIL_ID", admin.getPrimaryEmail());
						}
					}
				}
				else
				{
					dataJson.put("IMPORTED_USER",false);
				}
				AuthHeader header = handlerInfo.getURI().getAuthHeader();
				// "Administrator" remains the login name when the auth header is incomplete or its
				// user is not found. The login email follows the same selection rule as in
				// sendConfirmMail.
				String loginUserFullName = "Administrator";
				String loginUserEmail = "";
				if(header != null && header.getZaid() != null && header.getZuid() != null) {
					AccountsProto.Account.User user = Accounts.getUserURI(header.getZaid(),header.getZuid()).addSubResource(Accounts.RESOURCE.USEREMAIL.table()).GET();
					if(user != null) {
						//set user full name
						loginUserFullName = ProtoConverterUtil.getUserFullName(user.getFirstName(), user.getLastName());
						if(user.getUserEmailCount() > 0) {
							for(UserEmail uEmail : user.getUserEmailList()) {
								//set user email id alone if email id verified and primary
								loginUserEmail = uEmail.getEmailId();
								if(uEmail.getIsPrimary() && uEmail.getIsVerified()) {
									break;
								}
							}
						}
					}
				}
				dataJson.put(MailConstants.LOGIN_USER_FIRST_NAME.toString(), loginUserFullName);
				dataJson.put(MailConstants.ACCOUNT_TYPE.toString(), iamAccount.getAccountType());
				dataJson.put(MailConstants.EMAIL_ID.toString(), iamUserEmail.getEmailId());
				//set ip address
				String ipAddress = Util.isValid(iamUser.getRegistrationIpAddress()) ? iamUser.getRegistrationIpAddress():HandlerUtil.getIPAddressFromURI();
				IPInfo ipInfo = IPInfo.getIPInfo(ipAddress);
				String countryCode = "US";
				if(ipInfo != null) {
					countryCode = ipInfo.getCountryCode();
				}
				dataJson.put(MailConstants.IP_COUNTRY.toString(), countryCode);
				dataJson.put(MailConstants.IP_ADDRESS.toString(), ipAddress);
				VO partnerConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
				String abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid","abuse@corp.example");
				// A partner configuration's iam.mail.abuse.emailid replaces the configured abuse
				// address only when it is set.
				if(partnerConfig != null) {
					String abuseConfig = partnerConfig.getProperty("iam.mail.abuse.emailid");
					abuseEmailId = (abuseConfig != null ? abuseConfig : abuseEmailId);
				}
				dataJson.put("ABUSE_EMAILID", abuseEmailId);
				//set login user mail id
				if(Util.isValid(loginUserEmail)) {
					dataJson.put("current_user_mailId",loginUserEmail);
				}
				
				// Service URL precedence: a confirm_redirect_url that resolves to a trusted
				// domain, then serviceurl, then service_url, then the app's own URL. For example,
				// an untrusted confirm URL becomes null, so a serviceurl in the query is used
				// instead.
				String serviceURL = Util.getAppURL(appName);
				if(handlerInfo.getURI().hasQueryString()){
					String confirm = handlerInfo.getURI().getQueryString().getParameter("confirm_redirect_url");
					if(confirm!=null){
						confirm = Util.getAppURL(appName , confirm);
						confirm = IAMUtil.isTrustedDomain(confirm) ? confirm : null;
					}
					String squrl = handlerInfo.getURI().getQueryString().getParameter("serviceurl");
					String sqoldurl = handlerInfo.getURI().getQueryString().getParameter("service_url");
					
					if(confirm != null){
						serviceURL = confirm;
					}
					else if(squrl != null){
						serviceURL = Util.getAppURL(appName , squrl);
					}
					else if(sqoldurl != null){
						serviceURL = Util.getAppURL(appName , sqoldurl);
					}
				}
				
				AccountsProto.Account.Digest.Builder digest = null;
				int confirmationPeriodDays = MailUtil.getConfirmationPeriod(iamAccount.getZaid());
				// Only mail types with a URL get a confirmation digest, keyed by the user's ZUID
				// with zid type user and the resolved service URL. Other types pass a null builder
				// to SendMail.
				if(mType.hasURL()){
					JSONObject json = new JSONObject();
					json.put(DigestParams.EMAIL_ID.dbValue(), iamUserEmail.getEmailId());
					json.put(DigestParams.ZAID.dbValue(), iamAccount.getZaid());
					json.put(DigestParams.ZUID.dbValue(), iamUser.getZuid());
					json.put(DigestParams.APP_NAME.dbValue(), appName);
					json.put("Generated_Time", System.currentTimeMillis());
					String argsData = json.toString();
					long resetPeriodinMilliseconds = System.currentTimeMillis()  + confirmationPeriodDays * (24 * 60 * 60 * 1000L);
					digest = AccountsProto.Account.Digest.newBuilder().setZid(iamUser.getZuid())
							.setExpiryTime(resetPeriodinMilliseconds).setArgsData(argsData).setZidType("user")
							.setEmailId(iamUserEmail.getEmailId()).setAppName(appName).setServiceUrl(serviceURL)
							.setDigestType(DigestType.ACCOUNT_CONFIRMATION.dbValue());
				}
				AccountType accountType = AccountType. valueOf(iamAccount.getAccountType());
				SendMail sendMail = SendMail.getNewInstance(mType, iamUserEmail.getEmailId(), accountType ,dataJson);
				sendMail.setZaid(iamAccount.getZaid()).setAppName(appName).setLanguage(iamUser.getLanguageCode()).setDigestBuilder(digest);
				// The per-account confirmation period feeds both the digest expiry and this
				// optional mail value, so the two agree.
				sendMail.addOptData(MailConstants.EXPIRY_DAYS.toString(), confirmationPeriodDays);
				try {
					//add idp check for drive
					if(IAMUtil.getCurrentRequest() != null) {
						Object stateJson = IAMUtil.getCurrentRequest().getAttribute("GOOGLE_STATE_PARAM");
						if(stateJson != null && stateJson instanceof JSONObject) {
							String state = ((JSONObject)stateJson).optString("source");
							if("DRIVE".equals(state)) {
								IdentityProvider idp = IdentityProvider.valueOfInt(new IAMUser(handlerInfo.getRow()).getIdp());
								sendMail.setIdp(idp.name());
							}
						}
					}
				} catch(Exception e) {
					LOGGER.log(Level.WARNING, "Exception while fetching g_source param. Exception :: ", e);
				}
				// For OTP types, a generated password is stored through the password resource as a
				// one-time, unexpired password before sending. The same value and the portal URL
				// are added to the mail, so the mailed password matches the stored one.
				if(mType.isOTP())
				{
					String otp = Generator.Password.generate();
					AccountsProto.Account.User.Password password = AccountsProto.Account.User.Password.newBuilder().
							setPassword(otp).setIsOneTimePassword(true).setIsPasswordExpired(false).build();
					Accounts.getPasswordURI(iamAccount.getZaid(), iamUser.getZuid()).POST(password);
					sendMail.addOptData("ONE_TIME_PASSWORD", otp);
					sendMail.addOptData("PORTAL_URL", MailUtil.getPortalUrl(appName, iamAccount.getZaid()));
				}
				sendMail.send();
			}
			
		}
		
		/**
		 * serviceorg sendinvitations
		 */

		public static void sendSorgInvitation(HandlerInfo handlerInfo) throws Exception {
			// Sends a service-org invitation only when the row's send-mail flag is set and its
			// status is exactly 0; a null status sends nothing. The sub-service row is found from
			// the invitation row, and the service-org row from the sub-service row, so both must
			// exist in the data object.
			if (MailUtil.isMailEnabled(handlerInfo.getURI()) && handlerInfo.getURI() != null) {
				Row row = handlerInfo.getRow();
				IAMServiceOrgInvitation accountInv = new IAMServiceOrgInvitation(row);
				if(accountInv.getSendMail() &&  accountInv.getStatus()!=null &&  accountInv.getStatus() ==0) {
					URI uri = handlerInfo.getURI();
					AccountsDataObject adO = (AccountsDataObject) handlerInfo.getDataObject();
					IAMServiceOrgSubService serviceOrgsubS = new IAMServiceOrgSubService(
							adO.getRow(AccountsInternal.RESOURCE.SERVICEORGSUBSERVICE.sqlname(), row));
					IAMServiceOrg serviceOrg = new IAMServiceOrg(
								adO.getRow(AccountsInternal.RESOURCE.SERVICEORG.sqlname(), serviceOrgsubS.getRow()));
					
					String serviceArgsData = (String) handlerInfo.getURI().getAttribute("invitation_argsdata_original_value");
					if (serviceArgsData == null) {
						serviceArgsData = accountInv.getArgsData();
					}
					JSONObject serviceArgsDataJSON = null;
					// Missing or invalid args data becomes an empty object, so the has() checks
					// below need no null guard.
					if (IAMUtil.isValid(serviceArgsData)) {
						serviceArgsDataJSON = new JSONObject(serviceArgsData);
					}else {
						serviceArgsDataJSON = new JSONObject();
					}
					
						JSONObject dataJson = null;
						URI appUri = handlerInfo.getURI();
						String appName = MailUtil.getAppName(appUri);
						String appDisplayName = MailUtil.getAppDisplayName(appUri);

						if (uri.hasAttribute("CUSTOM_PARAM") && uri.getAttribute("CUSTOM_PARAM") instanceof JSONObject) {
							dataJson = new JSONObject((((JSONObject) uri.getAttribute("CUSTOM_PARAM")).toString()));
						} else {
							dataJson = new JSONObject();
						}
						AuthHeader header = uri.getAuthHeader();
						String adminEmailId = "";
						String adminUserFullName = null;
						// The inviting admin's name and email are resolved the same way as in
						// sendAccountInvitationDetails.
						if (header != null && header.getZaid() != null && header.getZuid() != null) {
							AccountsProto.Account.User user = Accounts.getUserURI(header.getZaid(), header.getZuid())
									.addSubResource(Accounts.RESOURCE.USEREMAIL.table()).GET();
							if (user != null) {
								// set org admin's full name
								adminUserFullName = ProtoConverterUtil.getUserFullName(user.getFirstName(), user.getLastName());
								if (user.getUserEmailCount() > 0) {
									for (UserEmail uEmail : user.getUserEmailList()) {
										// set user email id alone if email id verified and primary
										adminEmailId = uEmail.getEmailId();
										if (uEmail.getIsPrimary() && uEmail.getIsVerified()) {
											break;
										}
									}
								}
							}
						}
						// The account name falls back from the sub-service description to the
						// service-org name to the admin's full name plus "'s Org".
						dataJson.put(MailConstants.ACCOUNT_NAME.toString(),
								Util.isValid(serviceOrgsubS.getDescription()) ? serviceOrgsubS.getDescription()
								: Util.isValid(serviceOrg.getOrgName()) ? serviceOrg.getOrgName()
										: adminUserFullName + "'s Org");
						dataJson.put(MailConstants.EMAIL_ID.toString(), accountInv.getEmailId());
						dataJson.put(MailConstants.FIRST_NAME.toString(), accountInv.getFirstName());

						dataJson.put("ADMIN_FULL_NAME",
								(Util.isValid(adminUserFullName) ? adminUserFullName : adminEmailId));
						dataJson.put("ADMIN_EMAIL_ID", adminEmailId);
						// update support email and abuse email id
						dataJson.put("SUPPORT_EMAIL", AccountsConfiguration.SUPPORT_EMAILID.toStringValue());

						String abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid",
								"abuse@corp.example");
						dataJson.put("ABUSE_EMAIL", abuseEmailId);

						// set ip address
						String ipAddress = Util.isValid(accountInv.getIpAddress()) ? accountInv.getIpAddress()
								: HandlerUtil.getIPAddressFromURI();

						dataJson.put(MailConstants.IP_ADDRESS.toString(), ipAddress);
						// set org invitation expiry days
						dataJson.put(MailConstants.EXPIRY_DAYS.toString(), AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue());
						// set app name and app display name
						dataJson.put("APP_NAME", appName);
						dataJson.put("APP_DISPLAY_NAME", appDisplayName);
						
						JSONObject argsJSON = new JSONObject();
						 
						// The digest's service URL is the invitation's accept URL. Unlike account
						// invitations, this path has no ZA_USER_ROLE check, org-merge handling or
						// APP_NAME override.
						String fromUrl = accountInv.getAcceptUrl();
						if (IAMUtil.isValid(serviceArgsDataJSON)||serviceArgsDataJSON.length()>0) {
							String[] keysToCopy = { DigestParams.ACCEPT_CALLBACK_URL.dbValue(),
									DigestParams.REJECT_CALLBACK_URL.dbValue(), DigestParams.ZAAID.dbValue(),
									DigestParams.ROLE.dbValue(), DigestParams.ZSOID.dbValue(),
									DigestParams.FULL_NAME.dbValue(), DigestParams.IS_ACCOUNT_MEMBER.dbValue(),
									DigestParams.OAUTH_CLIENT_ZID.dbValue() };
							com.adventnet.iam.internal.Util.copyJSONProperties(serviceArgsDataJSON, argsJSON,
									keysToCopy);
						}

						// Template params and the caller message follow the same filtering and
						// placeholder rule as in sendAccountInvitationDetails, including the Z105
						// failure when the accept-URL placeholder is missing.
						if (serviceArgsDataJSON.has("TEMPLATE_PARAMS")) {
							JSONObject allowedTemplatejson = new JSONObject();
							JSONObject templatePrams = serviceArgsDataJSON
									.getJSONObject("TEMPLATE_PARAMS");
							Iterator<?> keys = templatePrams.keys();
							while (keys.hasNext()) {
								String key = (String) keys.next();
								String value = (String) templatePrams.get(key);
								if (Util.isValid(value) && Util.isSafeString(value)) {
									allowedTemplatejson.put(key, value);
								}
							}
							dataJson.put(DigestParams.TEMPLATE_PARAM.dbValue(), allowedTemplatejson);
						}
						
						if (serviceArgsDataJSON.has("message")) {
							JSONObject messageJSON = serviceArgsDataJSON.getJSONObject("message");
							if (messageJSON.has("sender")) {
								dataJson.put("sender", messageJSON.getString("sender"));
							}
							if (messageJSON.has("subject")) {
								dataJson.put("subject", messageJSON.getString("subject"));
							}
							String content = messageJSON.getString("content");
							//check for template placeholders
							dataJson.put("message",content);
							if(!content.contains("${ztpl.ACCEPT_URL}")) {
								LOGGER.log(Level.WARNING, "ACCEPT_URL missing in Mail Content : {0}",content);
								throw new ResourceException(ResourceException.ResourceErrorCode.Z105,"`ACCEPT_URL` not present in the Mail Content");
							}

						}
						
						
						int confirmationPeriodDays = AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue();
						long resetPeriodinMilliseconds = System.currentTimeMillis() + confirmationPeriodDays * (24 * 60 * 60 * 1000L);
						// ORG_TYPE records the sub-service's org type in the digest args. When
						// OrgType.valueOf resolves that type, the digest's app name becomes the
						// org type's service name, while the mail keeps the URI's app name.
						argsJSON.put("ORG_TYPE", serviceOrgsubS.getSubOrgType());
						AccountsProto.Account.Digest.Builder digestBuilder = AccountsProto.Account.Digest.newBuilder().setZid(serviceOrg.getZsoid())
								.setServiceUrl(fromUrl).setExpiryTime(resetPeriodinMilliseconds).setZidType("sorg")
								.setEmailId(accountInv.getEmailId()).setAppName(appName)
								.setDigestType(DigestType.ACCOUNT_INVITATION.dbValue()).setArgsData(argsJSON.toString());
						
						AccountsConstants.OrgType orgType = AccountsConstants.OrgType.valueOf(serviceOrgsubS.getSubOrgType(), true, false);
					    if(orgType != null) {
					    	digestBuilder.setAppName(orgType.getServiceName());
					    } 
					   
						// The mail is sent with the ZAID "system" and account type PERSONAL,
						// whatever the inviting account is. As in account invitations, a caller
						// message switches delivery to sendOperationMail.
						SendMail sendMail = SendMail.getNewInstance(MailType.INVITE_SORG_ACCOUNT, accountInv.getEmailId(), AccountType.PERSONAL, dataJson);
						sendMail.setZaid("system").setAppName(appName).setDigestBuilder(digestBuilder);
						if(dataJson.has("message")) {
							sendMail.sendOperationMail();
						} else {
							sendMail.send();
						}
					
				}
			}
		}
		
}
