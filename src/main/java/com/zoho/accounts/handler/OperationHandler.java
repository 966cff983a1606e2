/*
 * Checks and then carries out queued account operations whose name, target resource URI and JSON
 * parameters arrive in the row of a HandlerInfo. checkOperationalDataExists runs per-operation
 * precondition checks and returns the same row to be stored. handleOperation reads the same three
 * columns and does the work. For most operations that means building a confirmation or invitation
 * Digest and handing it, with template data, to SendMail; one operation instead approves an
 * account join request. Both methods parse OPERATION_PARAMS the same way and map OPERATION_NAME
 * through Operation.valueOf, so an unknown name throws IllegalArgumentException and a null name
 * does nothing.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.Row;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.ProtoConverterUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.HandlerInfo;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This type process the operation send to the HandlerInfo and performs the
 * Operation.
 *
 */
public class OperationHandler {

	/**
	 * Records problems that are logged instead of thrown: a failed remote-user check and failed
	 * app-role or join-request clean-up steps. It also notes invites skipped for blocked domains.
	 */
	private static final Logger LOGGER = Logger.getLogger(OperationHandler.class.getName());

	/**
	 * Fetches the required Operational Data parameters and Proceeding for put or
	 * not the Operation into DB.
	 *
	 * @param HandlerInfo handlerInfo - HandlerInfo for Operation
	 * @return Row - Row to be put into DB
	 * @throws Exception - In case of any Exception
	 */
	public static Row checkOperationalDataExists(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		String operationName = (String) row.get("OPERATION_NAME");
		String operationParams = (String) row.get("OPERATION_PARAMS");
		JSONObject params = null;
		// When Util.isValid rejects the string, params stays null, so every branch must cope with
		// null params. Malformed JSON makes the constructor throw JSONException.
		if (Util.isValid(operationParams)) {
			params = new JSONObject(operationParams);
		}
		if (operationName != null) {
			// valueOf throws IllegalArgumentException for a name that is not an Operation
			// constant, which aborts the check.
			AccountsConstants.Operation op = AccountsConstants.Operation.valueOf(operationName);
			switch (op) {
			case RESEND_CONFIRMATION:
			case INVITATION_CUM_REST_PASSWORD_LINK:
				String resourceUrl = (String) row.get("RESOURCE_URI");
				// The resource at RESOURCE_URI must still resolve; a GET returning null refuses
				// the operation with A102.
				if (Accounts.getInstance(resourceUrl).GET() == null) {
					throw new ResourceException(ResourceException.ResourceErrorCode.A102);
				}
				break;
			case INVITATION_CUM_REGISTER:
				if (params != null) {
					// zaid becomes an empty string when absent, while a missing emailid throws
					// JSONException. The invite is refused with Z102 when the address already
					// exists as a user email under that zaid.
					String zaid = params.optString("zaid");
					String emailId = params.getString("emailid");
					AccountsProto.Account.User.UserEmail usremail = Accounts.getUserEmailURI(zaid,"_@DOUBLE_SLASH@",emailId).GET();
					if (usremail != null) {
						throw new ResourceException(ResourceException.ResourceErrorCode.Z102, "EmailId already exists under this zaid :: "+zaid);
					}
				}
				break;
			case INVITE_USER_ZOHO :
				String resourceUrl1 = (String) row.get("RESOURCE_URI");
				// Only reached with an emailid. doesRemoteUserExist signals a user in another DC
				// by throwing, and whenever it returns normally its value is false.
				if (params != null && params.has("emailid") && doesRemoteUserExist(params)) {
					throw new IAMException(IAMException.IAMErrorCode.Z112);
				}
				break;
			default:
				break;
			}
		}
		return row;
	}
	
	/**
	 * Checks whether the user already exists with remote DC for shared email IDs.
	 * 
	 * @param params
	 * @return false; when the user exists with another DC an exception carrying the location is thrown instead.
	 * @throws ResourceException
	 */
	private static boolean doesRemoteUserExist(JSONObject params) throws ResourceException {
		try {
			// When the multidc.invite.enabled setting is false or unset, the method skips the
			// check and returns false at once.
			if (AccountsConfiguration.getConfigurationTyped("multidc.invite.enabled", false)) {
				String emailID = null;
				if (params != null) {
					emailID = params.getString("emailid");
					// A remote location is looked up only for addresses unknown locally; a locally
					// known address passes.
					if (! (IAMProxy.getInstance().getUserAPI().isEmailExist(emailID))) {
						SystemResourceProto.DCLocation loc = GeoDCHandler.getUserLocation(emailID);
						if (loc != null) {
							JSONObject json = new JSONObject();
							json.put("location", loc.getLocation());
							// The Z112 error carries the location as a JSON string such as
							// {"location":"<loc>"}; this throw is caught by the handler below like
							// any other exception.
							throw new IAMException(IAMException.IAMErrorCode.Z112).setLocalizedMessage(json.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			// ResourceExceptions propagate, which is how the location error leaves this method
			// when its type is one. Any other failure, from the config read, the user API or
			// GeoDCHandler, is only logged and treated as no remote user, so it does not block the
			// invite.
			if(e instanceof ResourceException) {
				throw (ResourceException) e;
			}
			LOGGER.log(Level.WARNING, "exception during remote user check", e);
		}
		return false;
	}

	/**
	 * This is the main handler method which Fetches the parameters for the
	 * Operation and Performs the required Operation Accordingly.
	 *
	 * @param HandlerInfo handlerInfo - HandlerInfo to be processed
	 * @throws Exception - In case of any Exception
	 */
	public static void handleOperation(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		String operationName = (String) row.get("OPERATION_NAME");
		String resourceUrl = (String) row.get("RESOURCE_URI");
		String operationParams = (String) row.get("OPERATION_PARAMS");
		JSONObject params = null;
		if (Util.isValid(operationParams)) {
			params = new JSONObject(operationParams);
		}
		if (operationName != null) {
			AccountsConstants.Operation op = AccountsConstants.Operation.valueOf(operationName);
			switch (op) {
			case RESEND_CONFIRMATION:
				// The resource URI must name a user email. Its parent supplies the zaid and zuid
				// used to load the account, and the user with the PASSWORD sub-resource that the
				// password-link decision reads.
				AccountsProto.Account.User.UserEmail userEmail = (AccountsProto.Account.User.UserEmail) Accounts.getInstance( resourceUrl).GET();
				AccountsProto.Account account = Accounts.getAccountURI(userEmail.getParent().getZaid()).GET();
				AccountsProto.Account.User user = (AccountsProto.Account.User) Accounts.getUserURI(userEmail.getParent().getZaid(),userEmail.getParent().getZuid())
						.addSubResource(Accounts.RESOURCE.PASSWORD.table()).GET();
				boolean sendPasswordLink = false;
				// A password link is the default only for users of the identity provider compared
				// here who have no password or only a one-time password; other users get the
				// confirmation mail type.
				if (user.getIdp() == AccountsConstants.IdentityProvider.ZOHO.dbValue() && (!user.hasPassword() || user.getPassword().getIsOneTimePassword())) {
					sendPasswordLink = true;
				}
				String appName = handlerInfo.getURI().getRemoteAppName();
				JSONObject dataJson = new JSONObject();
				dataJson.put("ACCOUNT_NAME", account.getAccountName());
				dataJson.put("FIRST_NAME", user.getFirstName());
				dataJson.put("EMAIL_ID", userEmail.getEmailId());
				// Expiry is now plus the account's confirmation period. For example, 7 days gives
				// 7*24*60*60 = 604,800 seconds, computed in int, then times 1000L = 604,800,000
				// ms.
				int confirmationPeriodDays = MailUtil.getConfirmationPeriod(account.getZaid());
				dataJson.put("EXPIRY_DAYS", confirmationPeriodDays);
				long resetPeriodinMilliseconds = System.currentTimeMillis() + (confirmationPeriodDays * 24 * 60 * 60 * 1000L);
				if (params != null) {
					// Params can override the password-link choice. Because each key is copied
					// after the defaults, params can also replace ACCOUNT_NAME, FIRST_NAME,
					// EMAIL_ID or EXPIRY_DAYS in the template data.
					sendPasswordLink = params.optBoolean("send_password_link", sendPasswordLink);
					for (Iterator keys = params.keys(); keys.hasNext();) {
						String key = (String) keys.next();
						dataJson.put(key, params.get(key));
					}
				}
				SendMail.MailType mType = SendMail.MailType.W_PL_USER;
				if(sendPasswordLink) {
					mType = SendMail.MailType.W_PL_USER;
				}
				else {
					mType = SendMail.MailType.W_C_USER;
				}
				String argsData = "";
				// The digest args hold the email, zaid, zuid and calling app, plus the generation
				// time, serialized as a JSON string.
				JSONObject json = new JSONObject();
				json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), userEmail.getEmailId());
				json.put(AccountsConstants.DigestParams.ZAID.dbValue(), account.getZaid());
				json.put(AccountsConstants.DigestParams.ZUID.dbValue(), user.getZuid());
				json.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), appName);
				json.put("Generated_Time", System.currentTimeMillis());
				argsData = json.toString();
				// The digest is keyed by the user id, with type ACCOUNT_CONFIRMATION and the
				// expiry computed above. SendMail receives the builder, not a built digest.
				AccountsProto.Account.Digest.Builder digestBuilder = AccountsProto.Account.Digest.newBuilder().setZid(user.getZuid())
						.setExpiryTime(resetPeriodinMilliseconds).setArgsData(argsData).setZidType("user")
						.setEmailId(userEmail.getEmailId()).setAppName(appName).setDigestType(AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue());
				if(params != null && params.has("service_url")) {
					digestBuilder.setServiceUrl(params.getString("service_url"));
				}
				SendMail sendMail = SendMail.getNewInstance(mType, userEmail.getEmailId(), AccountsConstants.AccountType.CLIENT, dataJson);
				sendMail.setZaid(account.getZaid()).setAppName(appName).setLanguage(user.getLanguageCode()).setDigestBuilder(digestBuilder);
				// With a caller-supplied message, the mail goes through sendOperationMail using
				// dataJson as given. Otherwise the standard fields, including the registration IP
				// and a freshly read confirmation period, are added as optional data before send.
				if (params != null && params.has("message")) {
					sendMail.sendOperationMail();
				} else {

					sendMail.addOptData("FIRST_NAME", user.getFirstName());
					sendMail.addOptData("ACCOUNT_NAME", account.getAccountName());
					sendMail.addOptData("ACCOUNT_TYPE", account.getAccountType());
					sendMail.addOptData("EMAIL_ID", userEmail.getEmailId());
					sendMail.addOptData("IP_ADDRESS", user.getRegistrationIpAddress());
					sendMail.addOptData("EXPIRY_DAYS",
							MailUtil.getConfirmationPeriod(account.getZaid()));
					sendMail.send();
				}
				break;

			case INVITATION_CUM_REST_PASSWORD_LINK:
				// Same flow as the resend case, but always a password-link mail with an
				// ACCOUNT_INVITATION digest. The user is read without the password sub-resource,
				// and the raw params, possibly null, serve as mail data.
				appName = handlerInfo.getURI().getRemoteAppName();
				userEmail = (AccountsProto.Account.User.UserEmail) Accounts.getInstance( resourceUrl).GET();
				account = Accounts.getAccountURI(userEmail.getParent().getZaid()).GET();
				user = Accounts.getUserURI(userEmail.getParent().getZaid(),userEmail.getParent().getZuid()).GET();
				argsData = "";
				json = new JSONObject();
				json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), userEmail.getEmailId());
				json.put(AccountsConstants.DigestParams.ZAID.dbValue(), account.getZaid());
				json.put(AccountsConstants.DigestParams.ZUID.dbValue(), user.getZuid());
				json.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), appName);
				json.put("Generated_Time", System.currentTimeMillis());
				argsData = json.toString();
				confirmationPeriodDays = MailUtil.getConfirmationPeriod(account.getZaid());
				resetPeriodinMilliseconds = System.currentTimeMillis() + (confirmationPeriodDays * 24 * 60 * 60 * 1000L);
				digestBuilder = AccountsProto.Account.Digest.newBuilder().setZid(user.getZuid())
						.setExpiryTime(resetPeriodinMilliseconds).setArgsData(argsData).setZidType("user")
						.setEmailId(userEmail.getEmailId()).setAppName(appName).setDigestType(AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue());
				if(params != null && params.has("service_url")) {
					digestBuilder.setServiceUrl(params.getString("service_url"));
				}
				sendMail = SendMail.getNewInstance(SendMail.MailType.W_PL_USER, userEmail.getEmailId(), AccountsConstants.AccountType.CLIENT, params);
				sendMail.setZaid(userEmail.getParent().getZaid()).setAppName(appName).setLanguage(user.getLanguageCode()).setDigestBuilder(digestBuilder);
				if (params != null && params.has("message")) {
					sendMail.sendOperationMail();
				} else {

					sendMail.addOptData("FIRST_NAME", user.getFirstName());
					sendMail.addOptData("ACCOUNT_NAME", account.getAccountName());
					sendMail.addOptData("ACCOUNT_TYPE", account.getAccountType());
					sendMail.addOptData("EMAIL_ID", userEmail.getEmailId());
					sendMail.addOptData("IP_ADDRESS", user.getRegistrationIpAddress());
					sendMail.addOptData("EXPIRY_DAYS",
							MailUtil.getConfirmationPeriod(account.getZaid()));
					sendMail.send();
				}
				break;

			case INVITATION_CUM_REGISTER:
				if (params != null && params.has("emailid")) {
					// Runs only when emailid is present; the duplicate-email check made in
					// checkOperationalDataExists is not repeated here.
					appName = handlerInfo.getURI().getRemoteAppName();
					String emailId = params.getString("emailid");
					String zaid = params.optString("zaid");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailId);
					jsonObject.put(AccountsConstants.DigestParams.ZAID.dbValue(), zaid);
					jsonObject.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), appName);
					jsonObject.put("Generated_Time", System.currentTimeMillis());
					// Uses the global CONFIRMATION_PERIOD, not a per-account one; the cast applies
					// to toIntValue(). For example, 3 days gives now + 259,200,000 ms.
					resetPeriodinMilliseconds = System.currentTimeMillis() + (Integer) AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue() * 24 * 60 * 60 * 1000L;
					// No user exists yet, so the digest is keyed by the account id with zid type
					// account.
					AccountsProto.Account.Digest.Builder digestBuilder1 = AccountsProto.Account.Digest.newBuilder().setZid(zaid).setExpiryTime(resetPeriodinMilliseconds)
							.setArgsData(jsonObject.toString()).setZidType("account").setEmailId(emailId).setAppName(appName).setDigestType(AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue());
					if(params.has("service_url")) {
						digestBuilder1.setServiceUrl(params.getString("service_url"));
					}
					sendMail = SendMail.getNewInstance(SendMail.MailType.INVITE_CLIENT_ACCOUNT, emailId, AccountsConstants.AccountType.CLIENT ,params);
					sendMail.setZaid(zaid).setAppName(appName).setDigestBuilder(digestBuilder1);
					// Register invitations always go through sendOperationMail, whether or not a
					// message is given.
					sendMail.sendOperationMail();
				}
				break;

			case INVITE_USER_ZOHO:
				if (params != null && params.has("emailid")) {
					appName = handlerInfo.getURI().getRemoteAppName();
					String emailId = params.getString("emailid");
					AccountsProto.Account.Digest.Builder digestBuilder2 = null;
					// Invites to blocked domains are dropped without error: return ends
					// handleOperation before any digest or mail is made.
					if(Util.isBlockedEmailDomain(emailId)) {
						LOGGER.log(Level.FINE, "Invited @zoho Email ID : {0}, APP : {1}", new Object[] {emailId, appName});
						return;
					}
					// The locale sets the mail language and the language of the admin label used
					// when no user is logged in.
					String langCode = params.has("locale") ? params.getString("locale") : (String) AccountsConfiguration.DEFAULT_LANGUAGE.getValue();
					resetPeriodinMilliseconds = System.currentTimeMillis() + (Integer) AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue() * 24 * 60 * 60 * 1000L;
					// When email, zsoid and appname are all given, an earlier invite for that same
					// triple is looked up. If it exists and is not yet validated, it is reused
					// with a fresh expiry, and its service URL is replaced only when a different
					// one is passed.
					if(params.has("emailid") && params.has("zsoid") && params.has("appname")) {
					Criteria crt = new Criteria(Accounts.RESOURCE.DIGEST.EMAIL_ID, emailId);
						crt = crt.and(new Criteria(Accounts.RESOURCE.DIGEST.ZID, params.optString("zsoid")));
						crt = crt.and(new Criteria(Accounts.RESOURCE.DIGEST.APP_NAME, params.getString("appname")));
						AccountsProto.Account.Digest dgst = Accounts.getDigestURI("system").getQueryString().setCriteria(crt).build().GET();
						if(dgst != null && !dgst.getIsValidated()) {
							digestBuilder2 = AccountsProto.Account.Digest.newBuilder().mergeFrom(dgst).setExpiryTime(resetPeriodinMilliseconds);
							if(params.has("service_url")) {
								String serviceURL = params.getString("service_url");
								if(!serviceURL.equals(dgst.getServiceUrl())) {
									digestBuilder2.setServiceUrl(serviceURL);
								}
							
							}
							
						}
					}
					// A new SERVICE_INVITATION digest is built only when none was reused. When one
					// is reused, params also lack the EMAIL_ID, IP and inviter-name entries added
					// below.
					if(digestBuilder2 == null) {
					JSONObject jsonObject = new JSONObject();
					if (params.has("TEMPLATE_PARAMS")) {
						JSONObject allowedTemplatejson = new JSONObject();
						JSONObject templatePrams = params.getJSONObject("TEMPLATE_PARAMS");
						// Only template values that pass isValid and isSafeString are kept. A
						// value that is not a String makes the cast throw ClassCastException.
						for (@SuppressWarnings("rawtypes") Iterator keys = templatePrams.keys(); keys.hasNext();) {
							String key = (String) keys.next();
							String value = (String)templatePrams.get(key);
							if(Util.isValid(value) && Util.isSafeString(value))
								allowedTemplatejson.put(key, value);
						}
						jsonObject.put(AccountsConstants.DigestParams.TEMPLATE_PARAM.dbValue(),allowedTemplatejson);
					}
					jsonObject.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailId);
					jsonObject.put(AccountsConstants.DigestParams.APP_NAME.dbValue(), appName);
					jsonObject.put("Generated_Time", System.currentTimeMillis());
					// The link returns to the calling app's URL unless service_url overrides it.
					String returnURL = Util.getAppURL(appName);
					if(params.has("service_url")) {
						returnURL = params.getString("service_url");
					}
					params.put("EMAIL_ID", emailId);
					User currentUser = IAMUtil.getCurrentUser();
					String ipAddress = "";
					// The IP stays empty when the remote request or its address is unavailable.
					if(handlerInfo.getURI().getRemoteRequest() != null && handlerInfo.getURI().getRemoteRequest().getIpAddress() != null) {
						ipAddress = handlerInfo.getURI().getRemoteRequest().getIpAddress();
					}
					params.put(MailUtil.MailConstants.IP_ADDRESS.toString(), ipAddress);
					// The inviter name is the logged-in user's full name, or the IAM.USER.ADMIN
					// text in the invite's locale when there is no current user.
					if(currentUser != null) {
						params.put(MailUtil.MailConstants.LOGIN_USER_FIRST_NAME.toString(), ProtoConverterUtil.getUserFullName(currentUser.getFirstName(), currentUser.getLastName()));
					} else {
						params.put(MailUtil.MailConstants.LOGIN_USER_FIRST_NAME.toString(), I18NUtil.getMessage(I18NUtil.getLocale(langCode), "IAM.USER.ADMIN"));
					}
					digestBuilder2 = AccountsProto.Account.Digest.newBuilder().setExpiryTime(resetPeriodinMilliseconds)
							.setArgsData(jsonObject.toString()).setDigestType(AccountsConstants.DigestType.SERVICE_INVITATION.dbValue())
							.setServiceUrl(returnURL).setEmailId(emailId);
					// zid is set, with zid type SOID, only when zsoid is given. An appname in
					// params takes precedence over the calling app for the digest.
					if(params.has("zsoid")) {
						digestBuilder2.setZid(params.optString("zsoid"))
								.setZidType("SOID");
					}
					if(params.has("appname")) {
						digestBuilder2.setAppName(params.getString("appname"));
					} else {
						digestBuilder2.setAppName(appName);
					}
					}
					SendMail sendMail1 = SendMail.getNewInstance(SendMail.MailType.INVITE_PERSONALACCOUNT, emailId, params);
					sendMail1.setAppName(appName).setDigestBuilder(digestBuilder2).setLanguage(langCode);
					// params is already known to be non-null here, so this test turns only on the
					// message key.
					if (params != null && params.has("message")) {
						sendMail1.sendOperationMail();
					}
					else {
						sendMail1.send();
					}
				}
				break;
				
			case CONFIRM_REQUESTED_USER:
				// Both zaid and zuid are needed; without them nothing happens. A missing join
				// request fails with JR101, while any action other than approve, or a status other
				// than 0, leaves the request untouched.
				if (params != null && params.has("zaid") && params.has("zuid")) {
					String zaid = params.optString("zaid");
					String zuid = params.optString("zuid");
					AccountsProto.Account.AccountJoinRequests acr = Accounts.getAccountJoinRequestsURI(zaid, zuid).GET();
					if (acr != null) {
						if (params.has("action") && params.getString("action").equalsIgnoreCase("approve")) {
							// status 0: join request still pending
							if (acr.getStatus() == 0) {
								// The user's current account is found through AgentResource; if
								// none is found, the approval does nothing. The user may only move
								// out of a PERSONAL account, else JR102.
								AgentResourceProto.ZAID.ZUID oldzuid = AgentResource.getZUIDURI("_@DOUBLE_SLASH@",zuid).GET();
								if (oldzuid != null) {
									String oldzaid = oldzuid.getZaid();
									AccountsProto.Account oldAcc = Accounts.getAccountURI(oldzaid).GET();
									if (!oldAcc.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.PERSONAL.name())) {
										throw new IAMException(IAMException.IAMErrorCode.JR102);
									}
									// The approver must be named fully in the auth header (else
									// JR104) and hold role 1 or 2 (else JR103). They must approve
									// into their own account, compared case-insensitively (else
									// JR105), and that account must not be PERSONAL (else JR106).
									AuthHeader header = handlerInfo.getURI().getAuthHeader();
									if (header != null && header.getZaid() != null && header.getZuid() != null) {
										AccountsProto.Account.User adminUser = (AccountsProto.Account.User) Accounts.getUserURI(header.getZaid(),header.getZuid())
												.addSubResource(Accounts.RESOURCE.USEREMAIL.table()).GET();
										// roles 1 and 2: the approver must be an admin of the account
										if (adminUser != null && (adminUser.getUserRole() == 1 || adminUser.getUserRole() == 2)) {
											if (zaid.equalsIgnoreCase(header.getZaid())) {
												AccountsProto.Account newAcc = Accounts.getAccountURI(zaid).GET();
												if (newAcc.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.PERSONAL.name())) {
													throw new IAMException(IAMException.IAMErrorCode.JR106);
												}
												// Long.parseLong throws NumberFormatException for
												// non-numeric ids. The user is assigned to the org
												// before any app role is granted.
												boolean isSucess = com.adventnet.iam.internal.Util.USERAPI.assignUserToOrg(
														Long.parseLong(zuid), Long.parseLong(zaid),
														0, false);
												// The request's args data may name an app account
												// and role. optString yields an empty string, not
												// null, for a missing key, so missing keys reach the
												// lookups as empty strings. JSON and resource errors
												// here are logged, and the approval still completes.
												if (Util.isValid(acr.getArgsData())) {
													try {
														JSONObject jobji = new JSONObject(acr.getArgsData());
														String zaaid = jobji.optString(AccountsConstants.DigestParams.ZAAID.dbValue());
														String userrole = jobji.optString(AccountsConstants.DigestParams.ROLE.dbValue());
														if (zaaid != null) {
															AccountsProto.Account.AppAccount appAccount = Accounts.getAppAccountURI(zaid, zaaid)
																	.GET();
															if (appAccount != null) {
																if (userrole != null) {
																	AppResourceProto.App.Role role = AppResource.getRoleURI(appAccount.getAppName(),userrole).GET();
																	if(role != null) {
																		AccountsProto.Account.AppAccount.AppAccountService.AccountMember aam = AccountsProto.Account.AppAccount.AppAccountService.AccountMember
																				.newBuilder().setZid(zuid).setZidType("user")
																				.addAccountMemberRole(AccountsProto.Account.AppAccount.AppAccountService.AccountMember.AccountMemberRole.newBuilder()
																						.setZarid(role.getZarid())).build();
																		// The member is posted with the role's zarid under
																		// the app account type that CSUtil derives from the
																		// app name.
																		Accounts.getAccountMemberURI(zaid, zaaid,  Integer.valueOf(CSUtil.getAppAccountTypeByServiceName(appAccount.getAppName()))).POST(aam);
																	}  else {
																		LOGGER.log(Level.WARNING,"User Role is null in Adding app account requested role "+jobji.getString("ROLE")+" user role :: "  + userrole);
																	}
																}
															}
														}

													} catch (JSONException e) {
														LOGGER.log(Level.WARNING, "Error in Adding app account ", e);
													} catch (ResourceException e) {
														LOGGER.log(Level.WARNING, "Error in Adding app account", e);
													}

												}
												// The join request is deleted only after a
												// successful assignment; a failed delete is logged
												// and does not undo the approval.
												if (isSucess) {
													try {
														Accounts.getAccountJoinRequestsURI(zaid, zuid).DELETE();
													} catch (Exception e) {
														LOGGER.log(Level.WARNING, "Error in Adding app account", e);
													}
												}
											} else {
												throw new IAMException(IAMException.IAMErrorCode.JR105);
											}
										} else {
											throw new IAMException(IAMException.IAMErrorCode.JR103);
										}
									} else {
										throw new IAMException(IAMException.IAMErrorCode.JR104);
									}
								}
							}
						}
					}
					else {
						throw new IAMException(IAMException.IAMErrorCode.JR101);
					}
				}
				break;

			case AGENT_API_ALERT:
				// remote_ip is set to "unknown" when there is no current request. params must be
				// non-null here, since put is called on it directly.
				String remoteIp = IAMUtil.getCurrentRequest() != null ? IAMUtil.getCurrentRequest().getRemoteAddr() : "unknown";
				params.put("remote_ip", remoteIp);
				// Alerts go to the ALERT_PICKER address unless the named API service configures
				// its own NOTIFY_EMAIL, with the picker address as the fallback.
				String toEmail = (String) AccountsConfiguration.ALERT_PICKER.getValue();
				if(params.has("apiservicename")) {
					toEmail = AppConfiguration.getInstance(params.getString("apiservicename")).getValue(AccountsConfiguration.NOTIFY_EMAIL.getConfigName(),toEmail);
				}
				SendMail.getNewInstance(SendMail.MailType.AGENT_API_NOTIFICATION, toEmail, params).send();
				break;

			default:
				break;
			}
		}
	}
}
