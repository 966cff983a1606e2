package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Response;
import com.adventnet.iam.internal.TFAUserDetails;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends HttpServlet
	{
		static final Logger logger = Logger.getLogger(SignUp.class.getName());

		private static final long serialVersionUID = 8298004941515653395L;
		ServletContext context = null;
		public static final String SIGNUP_TRACK_COOKIE = "rtk";//Signup tracking cookie
		public static final String INVALID_IMAGE_TEXT = "INVALID_IMAGE_TEXT";

		@Override
		public void init(ServletConfig config) throws ServletException
			{
				super.init(config);
				this.context = config.getServletContext();
			}

		@Override
		public void doPost(HttpServletRequest request,
				HttpServletResponse response) throws ServletException,
				IOException
			{
				doGet(request, response);
			}

		@Override
		public void doGet(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException
			{
				boolean needtosendconfirmation = true;
				request.setCharacterEncoding("UTF-8");
				response.setContentType("text/html;charset=UTF-8");
				String uri = request.getRequestURI();
				if ("/register/checkusername".equals(uri) && !Util.isEnabledUsernameAvailability())
					{
						response.getWriter().println(Util.getI18NMsg(request, "IAM.USERNAME.AVAILABILITY.DISABLED"));
						return;
					}
				String serviceName = request.getParameter("servicename");
				Service service = null;
				if(Util.isValid(serviceName))
					{
						service = Util.SERVICEAPI.getService(serviceName);
					}
				if(service == null)
					{
						serviceName = "AaaServer";
						service = Util.SERVICEAPI.getService(serviceName);
					}

				long ZOID = -1;
				long ZGID = -1;
				boolean isAllowedRegistration = false;
				if(!Util.isReadOnlyMode()) {
					isAllowedRegistration = Util.isAllowedRegistration() || request.getAttribute("INVITE_ZOID") != null || request.getAttribute("INVITE_ZGID") != null;
				
	//				isAllowedRegistration is true means any user can register himself with any 3rd party email address.
	//				if..else blocks needed to check and assign the invitation org id in prior to that can be used in
	//				subsequent operations.
					if(!isAllowedRegistration)
						{
	//						We may need to GRANT the registration if the user came through org invitation link, or
	//						if it is a AJAX call from signup screen to check the userId entered.
							if ((request.getParameter("INVITE_ZOID") != null && (ZOID = Util.getLong(request.getParameter("INVITE_ZOID").trim())) != -1) 
													|| (request.getParameter("INVITE_ZGID") != null && (ZGID = Util.getLong(request.getParameter("INVITE_ZGID").trim())) != -1) 
										|| "/register/checkusername".equals(uri))
								{
									isAllowedRegistration = true;
								}
						}
					else
						{
							if(request.getParameter("INVITE_ZOID") != null)
								{
									ZOID = Util.getLong(request.getParameter("INVITE_ZOID").trim());
								}
							else if(request.getParameter("INVITE_ZGID") != null)
								{
									ZGID = Util.getLong(request.getParameter("INVITE_ZGID").trim());
								}
							else if(("/iam/register".equals(uri) || "/register".equals(uri)) && (request.getAttribute("Inviation") == null || !((Boolean) request.getAttribute("Inviation")).booleanValue()) && AccountsConfiguration.getConfigurationTyped("iam2.signup.disabled", false))
								{
									request.setAttribute("redirect_to_iam3_signup", "true");
									context.getRequestDispatcher("/ui/unauth/register.jsp").forward(request, response);
									return;
								}
						}
				}
				
				if(!isAllowedRegistration)
					{
						request.getSession().setAttribute("ERROR_MESSAGE", Util.getI18NMsg(request, "IAM.REGISTRATION.NOT.ALLOWED",AccountsConfiguration.SUPPORT_EMAILID.toStringValue()));
						request.getSession().setAttribute("backto_url", Util.getBackToURL(serviceName, request.getParameter("serviceurl")));
						context.getRequestDispatcher("/ui/unauth/orgpolicyerror.jsp").forward(request, response);
						return;
					}

				String username = request.getParameter("LOGIN_ID");
				String emailid = request.getParameter("EMAIL_ID");

				String regCookie = IAMUtil.getCookie(request, SIGNUP_TRACK_COOKIE);

				request.setAttribute(SIGNUP_TRACK_COOKIE, regCookie);

				if (uri.equals(request.getContextPath() + "/register/checkusername"))
					{
						try
							{
								UserAuditTaskRunnableUpdater.enQ(2, 5,
										regCookie, request.getRemoteAddr());
								response.getWriter().println(com.adventnet.iam.internal.Util.USERAPI.isUserExist(username));

							}
						catch (Exception ex)
							{
								logger.log(Level.FINE, null, ex);
							}
						return;
					}

				String failedSignIn_Cookie = IAMUtil.getCookie(request, "stk");
				if (Util.isValid(failedSignIn_Cookie) && request.getParameter("from_sign_in") != null && "true".equals(request.getParameter("from_sign_in")))
					{
						UserAuditTaskRunnableUpdater.enQ(9,
								request.getParameter("email"), -1L, request.getRemoteAddr(), request.getParameter("servicename"),
								request.getHeader("Referer"), Util.getUserAgentForSignin(request), System.currentTimeMillis(), Util.SignInFailedErrorCode.REDIRECTED_TO_SIGNUP.getValue(), 1, failedSignIn_Cookie, "-1");
					}

				if (emailid != null && !uri.equals(request.getContextPath() + "/register"))
					{
						String password = request.getParameter("PASSWORD");
						if(password != null)
							password = password.trim();

						PasswordPolicy passwordPolicy = null;
						if(ZOID != -1)
							{
								try
									{
										passwordPolicy = Util.ORGAPI.getPasswordPolicy(ZOID);
									}
								catch (IAMException e)
									{
										logger.log(Level.WARNING, "Exception occurred while getting password policy object for the org id "+ZOID, e);
										passwordPolicy = null;
									}
							}

						int userPasswordMinLen = passwordPolicy != null ? passwordPolicy.getMinimumPasswordLength() : Util.getUserPasswordDefaultMinLength(ZOID); 
						int userPasswordMaxLen = passwordPolicy != null ? passwordPolicy.getMaximumPasswordLength() : Util.getUserPasswordDefaultMaxLength(ZOID);
						
						String passwordPolicyErrorCode = "ERR_PASSWORD_POLICY";
						if (!Util.isValid(password))
							{
								writerErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.PASS.EMPTY"), passwordPolicyErrorCode);
								return;
							}
						else if (password.length() < userPasswordMinLen)
						   {
								writerErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.PASS.LEN", userPasswordMinLen), passwordPolicyErrorCode);
								return;
						   }
						else if (password.length() > userPasswordMaxLen)
							{
								writerErrorResponse(response, Util.getI18NMsg(request, "IAM.ERROR.PASSWORD.MAXLEN", userPasswordMaxLen), passwordPolicyErrorCode);
								return;
							}						
						else if(password.equals(emailid))
							{
								writerErrorResponse(response, Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.EMAIL_ID", userPasswordMaxLen), passwordPolicyErrorCode);
								return;
						   }
						else if(passwordPolicy != null)
							{
								try
									{
										boolean isMatches = CSPersistenceAPIImpl.isPasswordPolicyMatches(ZOID, password);
										if(!isMatches) {
											writerErrorResponse(response, Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.DOES_NOT_MATCH"), passwordPolicyErrorCode);
											return;
										}
									}
								catch (IAMException e)
									{
										if(IAMException.IAMErrorCode.PP101 == e.getErrorCodeObj())
											{
												writerErrorResponse(response, Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MINIMUMLENGTH", passwordPolicy.getMinimumPasswordLength()), passwordPolicyErrorCode);
											}
										else if(IAMException.IAMErrorCode.PP106 == e.getErrorCodeObj())
											{
												writerErrorResponse(response, Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MAXIMUMLENGTH", passwordPolicy.getMaximumPasswordLength()), passwordPolicyErrorCode);
											}
										else if(IAMException.IAMErrorCode.PP107 == e.getErrorCodeObj())
											{
												writerErrorResponse(response, Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MINSPECIALCHAR", passwordPolicy.getMinimumSpecialChars()), passwordPolicyErrorCode);
										   }
										else if(IAMException.IAMErrorCode.PP108 == e.getErrorCodeObj())
											{
												writerErrorResponse(response, Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MINNUMERICCHAR", passwordPolicy.getMinimumNumericChars()), passwordPolicyErrorCode);
											}
										else if(IAMException.IAMErrorCode.PP109 == e.getErrorCodeObj())
											{
												writerErrorResponse(response, Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.MIXED_CASE"), passwordPolicyErrorCode);
										   }
										else
										   {
										   		logger.log(Level.WARNING, "Error while validating the password", e);
												writerErrorResponse(response, Util.getI18NMsg(request, "IAM.PASSWORD.POLICY.DOES_NOT_MATCH"), passwordPolicyErrorCode);
											}
										return;
								   }
						   }

						String captcha = request.getParameter("captcha");
						String cdigest = request.getParameter("cdigest");
						String ipAddress = request.getRemoteAddr();
						if (Util.isValid(captcha) && Util.isValid(cdigest) && com.zoho.accounts.actions.unauth.JCaptcha.verifyCaptcha(cdigest, captcha))
							{
								if(!com.adventnet.iam.internal.Util.isAllowedRegistration())
									{
										if(ZOID != -1 || ZGID != -1)
											{
												//Registration not allowed(individual)
												//Invited Org user (or) Group user
												OrgInvitation invitation = null;
												int status = -1;
												try
													{
														if(ZOID != -1)
															{
																invitation = Util.ORGAPI.getUserInvitation(ZOID, emailid);
															}
														else
															{
																String oriEmail = request.getParameter("G_EMAIL");
																status = Util.isValid(oriEmail) ? Util.GROUPAPI.getGroupInvitationStatus(ZGID, oriEmail) : status;
															}
													}
												catch (IAMException ex)
													{
														if(ZOID != -1)
															{
																logger.log(Level.WARNING, "Exception occurred while getting org invitation. ZOID : {0}, emailId : {1}, errorMessage : {2}", new Object[]{ZOID, emailid, ex.getMessage()});
																invitation = null;
															}
														else
															{
																logger.log(Level.WARNING, "Exception occurred while checking group invitation status. ZGID : {0}, emailId : {1}, errorMessage : {2}", new Object[]{ZGID, request.getParameter("G_EMAIL"), ex.getMessage()});
																status = -1;
															}
													}

												if(ZOID != -1 && invitation == null
														|| ZGID != -1 && status != 0)
													{
														Response.FAILURE("REGISTRATION.ALLOWED.INVITED_USER", request, response, this.context);
														return;
													}
											}
									}
								//Referrer
								String partner = request.getParameter("PARTNER_DOMAIN");
								String referrer = "";
								if(partner != null && !partner.equals("") && !partner.equals("null"))
									{
										referrer = partner;
									}
								else
									{
										referrer = REFERRER(request);
									}
								
								/* Custom fields for signup */
								
								String contactName=null,companyName=null,phone = null;
								
								if(Util.isCustomFieldEnabledForSignUP()){
									
									contactName = request.getParameter("contactname");
									if(Util.isValid(contactName) && contactName.length()>100){
										Response.FAILURE("CONTACTNAME_MAXLEN", request, response, this.context);
										return;
									}
									
									companyName = request.getParameter("companyname");
								    if(Util.isValid(companyName) && companyName.length()>50){
								    	Response.FAILURE("COMPANYNAME_MAXLEN", request, response, this.context);
										return;
								    }
									
								    phone = request.getParameter("phone");
								    if(Util.isValid(phone)){
								    	if(!Util.isValidPhone(phone)){
								    		Response.FAILURE("INVALID_PHONE", request, response, this.context);
								    		return;
								    	}
								    }
								}
							    
								String fullName = request.getParameter("FULL_NAME");
								fullName = fullName == null ? request.getParameter("FIRST_NAME") : fullName;
								fullName = fullName == null ? contactName : fullName; 							    
								
								String displayName = request.getParameter("DISPLAY_NAME");
								String language = Util.getDefaultLanguage();
								String country = Util.getDefaultCountry();
								String timezone = Util.getDefaultTimeZone();
								//Locale
								Locale locale = request.getLocale();
								if(language == null)
								   {
										language = locale.getLanguage();
								   }

								String result = null;
								User u = null;
								String[] rt = null;
								try
								{
								try
									{
										AccountsProto.Account.Invitation inv = null;
										if(ZOID != -1 && (inv = (AccountsProto.Account.Invitation) RestProtoUtil.GET(Accounts.getInvitationURI(ZOID, emailid))) != null)
											{
												String orgDigest= request.getParameter("ORG_DIGEST");
												AccountsProto.Account.Digest accDigest = (orgDigest == null)?null:com.zoho.accounts.internal.util.Util.getDigest(orgDigest,
														new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ORG_INVITATION.dbValue()).or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue())));
												JSONObject argsDataJSON = null;
												try
													{
														if(accDigest != null) {
															if( !emailid.equalsIgnoreCase(accDigest.getEmailId())) {
																throw new IAMException(IAMException.IAMErrorCode.Z101,"Invalid Digest and Invitation Email. Digest Email : "+accDigest.getEmailId()+", Invitation Email : "+emailid);
															}
															argsDataJSON = Util.isValid(accDigest.getArgsData())?new JSONObject(accDigest.getArgsData()):null;
														}
														else {
															throw new IAMException(IAMException.IAMErrorCode.Z101,"Invitation digest is required. Invitation Email : "+emailid);
														}
														if (Util.isValid(inv.getArgsData())) {
															JSONObject invArgsData = new JSONObject(inv.getArgsData());
															if(argsDataJSON == null) {
																argsDataJSON = invArgsData;
															}
															else if  (!argsDataJSON.has(AccountsConstants.DigestParams.ZAAID.dbValue()) && invArgsData.has(AccountsConstants.DigestParams.ZAAID.dbValue())) {
																Util.copyJSONProperties(invArgsData, argsDataJSON, new String[] {AccountsConstants.DigestParams.ZAAID.dbValue(),AccountsConstants.DigestParams.ROLE.dbValue()});
															}
														}
													}
												catch(JSONException e)
													{
														logger.log(Level.WARNING, null, e);
													}
												if (argsDataJSON != null && argsDataJSON.has(AccountsConstants.DigestParams.FULL_NAME.dbValue())) {
													fullName = argsDataJSON.optString(AccountsConstants.DigestParams.FULL_NAME.dbValue());
												}
												result = com.adventnet.iam.internal.Util.USERAPI.addUserToOrg(emailid, username, ZOID, password, fullName, displayName, country, language, timezone, ipAddress, referrer, request.getHeader("User-Agent"));
												if ( argsDataJSON != null) {
													try {
														String[] spt = result.split(":");
														String zuid = spt[1];
														if (argsDataJSON.has(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue())) {
															try {
																int userRole = AccountsUtil.getInt(argsDataJSON.get(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue()));
																Accounts.getUserURI(ZOID,zuid).PUT(AccountsProto.Account.User.newBuilder().setUserRole(userRole).build());
															}
															catch(Exception e) {
																logger.log(Level.WARNING,"On updating Invited User's Role "+argsDataJSON.optDouble(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue()),e);
															}
														}
														String zaaid = argsDataJSON.optString(AccountsConstants.DigestParams.ZAAID.dbValue());
														String role = argsDataJSON.optString(AccountsConstants.DigestParams.ROLE.dbValue());
														if (Util.isValid(zaaid)) {
															AccountsProto.Account.AppAccount appaccount = Accounts.getAppAccountURI(ZOID,zaaid).GET();
															if (appaccount != null) {
																if(!Util.isValid(role)) {
																	role = "User";
																}
																AppResourceProto.App.Role userRole = AppResource.getRoleURI(appaccount.getAppName(),role).GET();
																if (userRole != null) {
																	AccountsProto.Account.AppAccount.AppAccountService.AccountMember aam = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(zuid).setZarid(userRole.getZarid()).setZidType("user").build();
																	Accounts.getAccountMemberURI(ZOID, zaaid, appaccount.getAppName()).POST(aam);
																}
																else {
																	logger.log(Level.WARNING, "User Role is null in Adding app account requested role "+argsDataJSON.getString("ROLE")+" user role :: "+role);
																}
															}
														}
													}
													catch(JSONException e) {
														logger.log(Level.WARNING, "Error in Adding app account ", e);
													}
													catch(ResourceException e) {
														logger.log(Level.WARNING, "Error in Adding app account", e);
													}
												}
												
											}
										else
											{
												result = com.adventnet.iam.internal.Util.addPersonalUser(emailid, username, password, fullName, displayName, country, language, timezone, ipAddress, referrer, request.getHeader("User-Agent"));
											}
									}
								catch (Exception e)
									{
										String cause = null;
										if(e instanceof IAMException)
										{
											if(IAMException.IAMErrorCode.AS105.equals(((IAMException)e).getErrorCodeObj())){
												UserAuditTaskRunnableUpdater.enQ(2, 2, regCookie, request.getRemoteAddr(), e.getMessage(), emailid);
												cause = Util.getI18NMsg(request, "IAM.REGISTER.ANTISPAM.ERROR",AccountsConfiguration.SUPPORT_EMAILID.toStringValue());
											}
											else
												{
													cause = PasswordValidator.getErrorMessage(request, ((IAMException)e).getErrorCodeObj());
													if(Util.isValid(cause))
													{
														cause = Util.getPasswordPolicyErrorMessage(((IAMException)e).getErrorCodeObj());													
										   			}
										    }
										if(IAMUtil.isValid(cause)){
										com.zoho.accounts.actions.unauth.JCaptcha.deleteCaptcha(cdigest);
										request.getSession().setAttribute("ERROR_MESSAGE", cause);
										request.getSession().setAttribute("backto_url", Util.getBackToURL(serviceName, request.getParameter("serviceurl")));
										String url = request.getContextPath() + "/signupresp";
										response.getWriter().print("switchto('" + url + "');");
										return;
										}
									}else{
										logger.log(Level.WARNING, null, e);
									}													
								}

								if (result == null || !result.startsWith("SUCCESS"))
									{
										Response.FAILURE(result, request, response, this.context);
										return;
									}
								else
									{
										com.zoho.accounts.actions.unauth.JCaptcha.deleteCaptcha(cdigest);
										rt = result.split(":");
										long ZUID = Long.parseLong(rt[1]);
										String zaid = rt[2];
										AccountsProto.Account.User.UserSystemProperties.Builder userPropBuilder = AccountsProto.Account.User.UserSystemProperties.newBuilder(); 
										try {
											IPInfo signupIP = IPInfo.getIPInfo(ipAddress);
											if (signupIP != null) {
												userPropBuilder.setSignupCountry(signupIP.getCountryName());
											}
										}
										catch(Exception e) {
											logger.log(Level.WARNING, "Error while Updating user signup country", e);
										}
										try {
											Accounts.getUserSystemPropertiesURI(zaid,ZUID).POSTONPUT(userPropBuilder.setCaptchaEnteredStatus(true).build());
										}
										catch(ResourceException e) {
											logger.log(Level.WARNING, "Error updating user system properties", e);
										}
										auditSignUpSuccess(request, response, ZUID, emailid);
										
										if (Util.getGooglrAnalyticsCode() != null)
											{
												auditTrackView(request, ZUID, emailid, serviceName);
											}
					
										u = com.adventnet.iam.internal.Util.USERAPI.getUser(ZUID);
										//User preference subscription
										String newsLetter = request.getParameter("newsletter");
										if(newsLetter != null && newsLetter.trim().equals("true"))
										   {
												try
												   {
														UserPreference up = new UserPreference();
														up.setNewsLetterSubscription(1);
														com.adventnet.iam.internal.Util.USERAPI.changeUserPreference(ZUID, up);
												   }
												catch (Exception e)
												   {
														logger.log(Level.WARNING, "Exception while adding the user prefrence.{0}", e.getMessage());
												   }
										   }
										//invitation
										if(ZOID != -1)
											{
												try
													{
														com.adventnet.iam.internal.Util.ORGAPI.acceptInvitation(ZOID, u.getPrimaryEmail());
														UserAuditTaskRunnableUpdater.enQ(2, 7, regCookie, request.getRemoteAddr(), "org_" + ZOID);
														CSPersistenceAPIImpl.changeUserEmailStatus(u.getPrimaryEmail(), 1);
														needtosendconfirmation = false;
														u = com.adventnet.iam.internal.Util.USERAPI.getUser(ZUID);
													}
												catch (IAMException ex)
													{
														logger.log(Level.WARNING, "Exception while accept org invitation. ZOID : {0}, emailId : {1}, errorMessage : {2}", new Object[]{ZOID, u.getPrimaryEmail(), ex.getMessage()});
													}
											}
										else if(ZGID != -1)
											{
												try
													{
														String oriEmail = request.getParameter("G_EMAIL");
														String groupDigest = request.getParameter("G_DIGEST");
														AccountsProto.Account.Digest gDigest = Util.isValid(groupDigest) ? com.zoho.accounts.internal.util.Util.getDigest(groupDigest,
																new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.GROUP_INVITATION.dbValue())) : null;
														if(oriEmail != null //If the user registered using the email to which the invitation has been sent, with that invitation's digest.
																&& Util.isValidServiceInvitation(gDigest, oriEmail) && String.valueOf(ZGID).equals(gDigest.getZid())
																&& Util.GROUPAPI.getGroupInvitationStatus(ZGID, oriEmail) == 0)
															{
																Util.GROUPAPI.addMemberInGroup(ZGID, u.getZUID(), false, false, true);
																Util.GROUPAPI.updateGroupInvitationStatus(ZGID, oriEmail, 1);
																if(oriEmail != null && oriEmail.equals(u.getPrimaryEmail()))
																	{
																		CSPersistenceAPIImpl.changeUserEmailStatus(u.getPrimaryEmail(), 1);
																		needtosendconfirmation = false;
																	}
																UserAuditTaskRunnableUpdater.enQ(2, 7, regCookie, request.getRemoteAddr(), "group_" + ZGID);
															}
													}
												catch (Exception e)
													{
														logger.log(Level.WARNING, "Exception -- {2} -- while adding the member in the group {0} for the user {1}", new Object[]{ZGID, u.getZUID(), e.getMessage()});
													}
											}
									}
								}
								catch (IAMException sqe)
									{
										if(sqe.getErrorCodeObj() == IAMException.IAMErrorCode.Z101)
											{
												Response.FAILURE("CODE." + IAMException.IAMErrorCode.Z101, request, response, this.context);
											}
										else
											{
												String errorMessage = PasswordValidator.getErrorMessage(request, sqe.getErrorCodeObj());
												if(Util.isValid(errorMessage))
													{
														errorMessage = Util.getPasswordPolicyErrorMessage(sqe.getErrorCodeObj());
														response.getWriter().println("showError('" + IAMEncoder.encodeJavaScript(String.valueOf(sqe.getErrorCodeObj())) + "', '" + IAMEncoder.encodeJavaScript(errorMessage) + "');");
													}
												else
													{
														Response.FAILURE("CODE." + sqe.getErrorCodeObj(), request, response, this.context);
													}
											}
										return;
									}

					String invDigest = request.getParameter("invdigest");
				
					if(invDigest != null)
						{
							try
								{
									AccountsProto.Account.Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(invDigest,
														new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.SERVICE_INVITATION.dbValue()));
									boolean isValidInvitation = Util.isValidServiceInvitation(accDigest, u.getPrimaryEmail());
									if(isValidInvitation) 
										{
											request.setAttribute("FROM_URL", accDigest.getServiceUrl());
											CSPersistenceAPIImpl.changeUserEmailStatus(u.getPrimaryEmail(), 1);
											needtosendconfirmation = false;
										} 
								}
							catch (Exception e)
								{
									logger.log(Level.WARNING, "Exception -- {1} -- while updating user status from invitation the user {0} ", new Object[]{u.getZUID(), e.getMessage()});
								}
						}
					request.setAttribute("iam.user", u);

					if (needtosendconfirmation)
						{
							String serviceURL = request.getParameter("serviceurl");
							if(Util.isValid(serviceURL) && serviceURL.length() > 100 && serviceURL.startsWith("http")) {
								String scheme = serviceURL.startsWith("http://")?"http://":(serviceURL.startsWith("https://")?"https://":"");
								serviceURL = scheme+IAMUtil.getDomain(serviceURL);
							}
							else {
								serviceURL = Util.getBackToURL(serviceName, serviceURL);
							}
							Confirmation.SEND(emailid, u, language, ipAddress, serviceURL);
						}
					else
						{
							try
								{
									request.setAttribute("iam.user", Util.USERAPI.getUser(u.getZUID()));
								}
								catch(IAMException e)
								{
								}
								
						}
				
				if(Util.isCustomFieldEnabledForSignUP()){
					try{
						if(Util.isValid(contactName)){
							Util.USERAPI.addUserProperty(u.getZUID(), "name", contactName);
						}
						if(Util.isValid(companyName)){
							Util.USERAPI.addUserProperty(u.getZUID(), "company", companyName);
						}
						if(Util.isValid(phone)){
							Util.USERAPI.addUserProperty(u.getZUID(), "phone", phone);
						}
					}catch(Exception ex){
						logger.log(Level.WARNING,"Exception while adding user properties for the ZUDI "+u.getZUID(),ex);
					}
				}
					
				try{
						if(Util.isTFAEnabled(u)){
								String serviceurl = Util.getBackToURL(request.getParameter("servicename"), request.getParameter("serviceurl"));
								String details = new TFAUserDetails(u.getZUID(), 0, null, null, -1, 0, 0, -1, false, serviceName, serviceurl, false, null, false,SignIn.toModeofSigninString(null, AccountsConstants.UserOperation.SIGNUP.getValue(), AccountsConstants.IdentityProvider.ZOHO.dbValue())).toJsonString();
								String url = request.getContextPath() + "/tfa/setup?serviceurl="+Util.encode(serviceurl);
								if(details != null){
									Util.setTempTokenCookie(request, response, details, AccountsConstants.TokenType.tfatemp, u, -1L);
									logger.log(Level.FINE, "@@@@Generated temporary ticket for TFA and cookie set... zuid :: {0}", u.getZUID());
									if(url != null)
									{
										if (Util.isValid(serviceName))
										   {
												url = url + "&servicename=" + Util.encode(serviceName);
										   }
										response.getWriter().print("switchto('" + IAMEncoder.encodeJavaScript(url) + "');");
										return;
									   }
								}
									
								}
				}catch(Exception ex)
					{
						logger.log(Level.WARNING, ex.getMessage(),ex);
						return;
					}
					Response.SUCCESS(request, response, this.context);
							}
						else
							{
								Response.FAILURE(INVALID_IMAGE_TEXT, request, response, this.context);
								return;
							}
				}
				
				else
				{
					try
						{
							if (regCookie != null && !"".equals(regCookie)){
								UserAuditTaskRunnableUpdater.enQ(2, 6, regCookie, request.getRemoteAddr());
							}
							else
								{
									String ticket = IAMUtil.getTicket(request);
									long ZUID = -1;
									if (ticket != null)
										{
											User user = com.adventnet.iam.internal.Util.USERAPI.getTicketUser(ticket);
											ZUID = user == null ? ZUID : user.getZUID();
										}
									if(Util.isValid(failedSignIn_Cookie)){
										IAMUtil.addCookie(response, SignUp.SIGNUP_TRACK_COOKIE , failedSignIn_Cookie, -1, true);
										IAMUtil.removeCookie(request, response, "stk");
										UserAuditTaskRunnableUpdater.enQ(2, 9, failedSignIn_Cookie ,com.zoho.accounts.internal.util.Util.getIpAddress(),request.getRemoteAddr(),request.getHeader("User-Agent"),request.getHeader("Referer"),service.getServiceId(),System.currentTimeMillis(), ZUID);									
									}else{
										regCookie = generateRTCookie();
										IAMUtil.addCookie(response, SIGNUP_TRACK_COOKIE, regCookie, -1, true);
										UserAuditTaskRunnableUpdater.enQ(2, 1, regCookie, com.zoho.accounts.internal.util.Util.getIpAddress(), request.getRemoteAddr(), request.getHeader("User-Agent"), request.getHeader("Referer"),service.getServiceId(), System.currentTimeMillis(), ZUID);
									}
								
								}
						}
					catch (Exception e)
						{
							logger.log(Level.WARNING, null, e);
						}
					context.getRequestDispatcher("/ui/unauth/register.jsp").forward(request, response);
				}
			}

		public static String REFERRER(HttpServletRequest request)
			{
				String referrer = request.getParameter("serviceurl");
				referrer = referrer == null ? request.getParameter("backtourl") : referrer;
				if(!IAMUtil.isValid(referrer))
					{
						referrer = (String)request.getAttribute("serviceurl");
						if(!IAMUtil.isValid(referrer))
							{
								referrer = Util.getIAMURL();
							}
					}
				String servicename = request.getParameter("servicename");
				if(!IAMUtil.isValid(servicename))
					{
						servicename = (String)request.getAttribute("servicename");
						if(!IAMUtil.isValid(servicename))
							{
								servicename = Util.getIAMServiceName();
							}
					}
				if (referrer != null && referrer.startsWith("http") && (servicename == null || Util.getIAMServiceName().equalsIgnoreCase(servicename) || !Util.skipReferrerDomain(IAMUtil.getDomain(referrer))))
					{
						return IAMUtil.getDomain(referrer);
					}
				else
					{
						Service service = (servicename != null) ? Util.SERVICEAPI.getService(servicename) : null;
						return (service != null) ?service.getHostNameWithPort(): "";
					}
			}

		public static String generateRTCookie()
			{
				return UUID.randomUUID().toString();
			}

		public static void auditSignUpSuccess(HttpServletRequest request, HttpServletResponse response, long ZUID, String emailId)
			{
				try
					{
						String regCookie = IAMUtil.getCookie(request, SIGNUP_TRACK_COOKIE);
						
						if (regCookie != null)
							{
								//remove the cookie
								IAMUtil.removeCookie(request, response, SIGNUP_TRACK_COOKIE);

								UserAuditTaskRunnableUpdater.enQ(2, 3, System.currentTimeMillis(), ZUID, emailId, regCookie, request.getRemoteAddr());
							}
					}
				catch (Exception e)
					{
						logger.log(Level.WARNING, null, e);
					}
			}

		public static void auditTrackView(HttpServletRequest request, long ZUID, String emailId, String serviceName)
			{
				try
					{
						String source = request.getParameter("Source");
						
						source = Util.isValid(source) ? source : "-";
						if ("-".equals(source) || "(direct)".equals(source))
							{
								return;
							}

						String medium = request.getParameter("Medium");
						String term = request.getParameter("Term");
						String content = request.getParameter("Content");
						String campaign = request.getParameter("Campaign");
						String segment = request.getParameter("Segment");
						int numVisits = IAMUtil.getInt(request.getParameter("NumVisits"));

						medium = Util.isValid(medium) ? medium : "-";
						term = Util.isValid(term) ? term : "-";
						content = Util.isValid(content) ? content : "-";
						campaign = Util.isValid(campaign) ? campaign : "-";
						segment = Util.isValid(segment) ? segment : "(not set)";

						UserAuditTaskRunnableUpdater.enQ(3, ZUID, emailId, serviceName, source, medium, term, content, campaign, segment, numVisits, request.getRemoteAddr(), System.currentTimeMillis());
					}
				catch (Exception ex)
					{
						logger.log(Level.WARNING, null, ex);
					}
			}
		
		private void writerErrorResponse(HttpServletResponse response, String message, String code) throws IOException
		{
			response.getWriter().println("showError('" + IAMEncoder.encodeJavaScript(code) + "', '" + IAMEncoder.encodeJavaScript(message) + "');");
		}
		
	}
