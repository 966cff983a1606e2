/*
 * Runs the second sign-in factor, and the entry into two-factor setup, as an HTTP servlet. POST
 * requests resend phone codes and check a submitted proof: a phone code, TOTP, EXO, Yubikey,
 * recovery code, or an offline token derived from the primary device. GET requests pick the
 * verification, recovery, setup, configure or OneAuth page. Both entry points take TFAUserDetails
 * from a per-thread slot, or rebuild it from the temporary auth token in Util's thread-local.
 * Attempt counters in those details are written back with updateTempTokenDetails and compared with
 * lazily cached captcha and lockout thresholds. On success a user ticket is issued and callSuccess
 * audits, checks the org MFA policy and sends the final response.
 */
package com.adventnet.iam.internal;

import static com.zoho.accounts.phone.SMS.SMSType.verification_call;
import static com.zoho.accounts.phone.SMS.SMSType.verification_sms;

import com.adventnet.iam.ExoErrorCode;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.TFAAuditUpdater.TFAAuditError;
import com.adventnet.iam.internal.TFAAuditUpdater.TFAAuditOperation;
import com.adventnet.iam.internal.TFAAuditUpdater.TFAAuditStatus;
import com.adventnet.iam.servlet.SignIn;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.MFAPreference;
import com.zoho.accounts.AccountsConstants.TFAPrefOption;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserDevice;
import com.zoho.accounts.AccountsProto.Account.User.UserMobile;
import com.zoho.accounts.actions.oauth2.OAuthMobileAction;
import com.zoho.accounts.actions.unauth.JCaptcha;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.YubikeyUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst.MobileSMSUseCase;
import com.zoho.accounts.phone.SMSQueue;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Representation.ContentType;
import com.zoho.resource.URI;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Instance state is only the servlet context captured in init; everything per request travels
 * through TFAUserDetails, request attributes and the thread-locals read below.
 */
public class TFAServlet extends HttpServlet
{
	
	private static final long serialVersionUID = 1L;
    
	private static final Logger LOGGER = Logger.getLogger(TFAServlet.class.getName());

	/**
	 * Names shared with other code for request attributes, parameters and JSON keys; in this class
	 * ZUID_KEY is a request attribute, SERVICE_NAME_KEY and SERVICE_URL_KEY are read as request
	 * parameters, and the referer, expiry, OpenID, ajax and enforcement keys fill the JSON handed
	 * to Util.validateTFA.
	 */
	public static final String ZUID_KEY = "zuid";
	public static final String PREF_OPTION_KEY = "prefoption";
	public static final String MOBILE_NO_KEY = "mobileno";
	public static final String VCID_KEY = "vcid";
	public static final String REMEMBER_KEY = "remember";
	public static final String VC_COUNTER_KEY = "vcCounter";
	public static final String RC_COUNTER_KEY = "rcCounter";
	public static final String REMAINING_PASS_EXP_KEY = "remainingDaysForPasswordExpiry";
	public static final String IS_TFA_SUCCESS_CURR_SESSION_KEY = "isTFASuccessForCurrentSession";
	public static final String SERVICE_NAME_KEY = "servicename";
	public static final String SERVICE_URL_KEY = "serviceurl";
	public static final String IS_SIGN_IN_KEY = "issignup";
	public static final String REFERER_KEY = "referer";
	public static final String SIGNIN_STATUS_KEY = "signin_status";
	public static final String WMS_ID_KEY = "wms_id";
	public static final String MFA_SECRET_KEY = "mfa_secret";
	/**
	 * CHALLENGE is the request attribute carrying the Yubikey challenge to the page, while
	 * KEYHANDLE and CLIENTDATA are read as request parameters during Yubikey verification.
	 */
	public static final String CHALLENGE= "challenge";
	public static final String KEYHANDLE= "keyhandle";
	public static final String APPID= "appId";
	public static final String CLIENTDATA= "clientData";
	public static final String PUBLICKEY= "public_key";
	public static final String IS_AJAX_KEY = "isajax";
	/**
	 * Key under which callSuccess passes the user's allowed MFA mode list when the configured mode
	 * does not match the policy.
	 */
	public static final String ENFORCEMENT_MISMATCH = "enforcement.mismatch";

	/**
	 * Caches for configuration values, where -1 means not yet loaded; each getter below reads its
	 * setting on the first call and reuses it afterwards.
	 */
	private static int tfaTicketValidityInSeconds = -1;
	private static int tfaThreshold = -1;
	private static int tfaCapchaThreshold = -1;
	public static final String IS_OPENID_REDIRECT_KEY = "openid";

	/**
	 * Read at the start of doPost and doGet; when it holds nothing for the current thread, both
	 * methods rebuild the details from the temporary auth token instead.
	 */
	private static final ThreadLocal<TFAUserDetails> CURRENT_TFA_USER_DETAILS = new ThreadLocal<>();

	/**
	 * Set in init and used by doGet to obtain request dispatchers for the JSP pages.
	 */
	ServletContext context = null;

	public void init(ServletConfig sc) throws ServletException
	{
		// Calling the parent init keeps getServletConfig and related HttpServlet methods working.
		super.init(sc);
		this.context = sc.getServletContext();
	}

	/**
	 * Chooses a branch by request URI: resend, verify, offline access, recovery-code verify, or
	 * redirect after completion. Each branch writes a short text or JavaScript reply that the
	 * client script interprets. Any exception not handled inside a branch ends in the general
	 * error message at the bottom, and a URI matching no branch gets an empty reply.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
			try
			{
					TFAUserDetails userDetails = getCurrentTFAUserDetails();

					// Fallback when no details were placed on this thread: the temp token's stored
					// JSON and its token string are enough to rebuild them.
					if(userDetails == null) {// NO CHECKSTYLE
		    				AuthToken at = Util.getTempAuthTokenFromThreadLocal();
		    				if(at != null) {// NO CHECKSTYLE
		    					String tmpTicket = at.getToken();
		    					JSONObject jsonMfaAuthDetails = Util.getTempAuthTokenDataFromThreadLocal();
		        				userDetails = new TFAUserDetails(jsonMfaAuthDetails.toString(), tmpTicket);
		    				}
		    			}
		    				
					
					// Without details there is no sign-in in progress, so the temp cookie is
					// cleared and the client is told to switch to the service URL after the
					// trusted-domain check.
					if(userDetails == null)
					{
	                 	LOGGER.log(Level.WARNING,"@@@@ TFA redirecting to service url. Either cookie is null or encrypted value is null");
	                 	Util.clearTempToken(request, response, AccountsConstants.TokenType.tfatemp);
	             		String serviceUrl = Util.getRedirectURLWithTrustedDomainCheck(-1L, request, request.getParameter(SERVICE_NAME_KEY), request.getParameter(SERVICE_URL_KEY));
	             		response.getWriter().print("switchto('"+ IAMEncoder.encodeJavaScript(serviceUrl) +"');");
	                 	return;
					}

					User user = userDetails.getUser();
					String uri = request.getRequestURI();
					// Computed once per request and passed to every audit call; -1 stands in for
					// the org id when the details carry no user.
					boolean secureOnly =  IAMUtil.isSecure(user != null ? user.getZOID() : -1L,userDetails.getServiceUrl()) ;

					// Resend branch; it only issues a new code when a phone number is supplied and
					// the code counter has not passed the lockout threshold.
					if (uri.equals(request.getContextPath()+"/tfa/resend") || uri.equals(request.getContextPath()+"/mfa/resend"))
					{
						
						String reqPhoneNo=request.getParameter("phoneno");
						// The country code of the user's registered TFA number is used to prefix
						// the requested number with a dialing code for the spam check.
						UserMobile um = PhoneUtil.getUserTFANumber(user);
						int type = verification_sms.getIntegerValue();
						MobileSMSUseCase usecase = MobileSMSUseCase.tfa_verify_resend_sms;
						String countryCode = null;
						if(um != null) {// NO CHECKSTYLE
							countryCode = um.getCountryCode();
						}
						
						// Spam check runs before any send; when it throws, the reply is a JSON
						// object with a localized message and no code is sent.
						try
						{
							String phoneNo = Util.getPhoneNumberWithDailingCode(reqPhoneNo, countryCode);
							SMSQueue.checkSpamStatus(phoneNo, String.valueOf(user.getZUID()), user.getZaid(), MobileSMSUseCase.tfa_verify_resend_sms, countryCode, request.getRemoteAddr(),true);
						}
						catch (IAMException e) 
						{
							response.getWriter().print(new JSONObject().put("message", SMSUtil.getErrorMessage(request,e.getErrorCodeObj().getErrorCode())).toString());
							return;
						}


						// With voice calls enabled the "type" parameter chooses the channel: 0
						// means SMS and any other number means a call. A missing or non-numeric
						// value throws, and the outer catch replies with the general error.
						if(Util.isTFAVoiceCallEnabled()){// NO CHECKSTYLE
							int pref = Integer.parseInt(request.getParameter("type"));
							type = pref == 0 ? verification_sms.getIntegerValue() : verification_call.getIntegerValue();
							if(type == verification_call.getIntegerValue())
							{ // NO CHECKSTYLE
								usecase = MobileSMSUseCase.tfa_verify_resend_call;
							}
						}
						if (reqPhoneNo != null)
						{// NO CHECKSTYLE
							// Uses a strict comparison while verify uses >=, so with the default
							// threshold of 9 a counter of 9 still permits a resend and 10 does
							// not. This path writes only an audit entry and no reply text.
							if (userDetails.getVcCounter() > getTFAThreshold())
							{
								CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.MAX_COUNT_EXCEEDED.getValue(),secureOnly);
								return;
							}
							try
							{
								// The current vcid is passed in, so the sender may reuse it;
								// comparing the returned id with the stored one below tells a
								// reused code from a newly created one.
								String newVcid = type == verification_sms.getIntegerValue() ? com.zoho.accounts.phone.SMS.sendVerificationCodeSMS(String.valueOf(user.getZUID()), reqPhoneNo, userDetails.getVcid(), usecase) : com.zoho.accounts.phone.SMS.sendVerificationCodeCALL(String.valueOf(user.getZUID()), reqPhoneNo, userDetails.getVcid(), usecase);
								if (newVcid != null)
								{// NO CHECKSTYLE
									CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), type == verification_sms.getIntegerValue() ? TFAAuditStatus.RESENDSMS.getValue():TFAAuditStatus.RESENDCALL.getValue(), null,secureOnly);
									// Same code but a different number: the stored number is
									// updated so later pages show where the code went.
									if(newVcid.equals(userDetails.getVcid())&& !(userDetails.getMobileNumber().equalsIgnoreCase(reqPhoneNo)))
									{
										// case if there is code using in sms and user changed mobile number, that will be updated and returned at server side 
										userDetails.setMobileNumber(reqPhoneNo);
										CSPersistenceAPIImpl.updateTempTokenDetails(user, userDetails.getResourceInstance(), userDetails.toJsonString());
									}									
									// When the code id is unchanged, nothing needs replacing and
									// the reply is success.
									if(newVcid.equals(userDetails.getVcid()))
									{
										response.getWriter().print("success");
										return;										
									}
									// A new code was issued, so the old id is kept for deletion
									// and the option is reset to the phone method (0). The old
									// code is deleted only after the updated details are stored,
									// so the stored details never point at a deleted code.
									String vcid = userDetails.getVcid();
									userDetails.setPrefOption(0);
									userDetails.setMobileNumber(reqPhoneNo);
									userDetails.setVcid(newVcid);
									if (CSPersistenceAPIImpl.updateTempTokenDetails(user, userDetails.getResourceInstance(), userDetails.toJsonString()))
									{
										// the previous verification code is replaced by the new one
										if(Util.isValid(vcid))
										{
											Accounts.getUserVerificationCodeURI(user.getZaid(), user.getZUID(), vcid).DELETE();
										}										
										response.getWriter().print("success");
										return;
									}
								}
							}
							catch (IAMException e)
							{
								LOGGER.log(Level.SEVERE,e.getMessage(),e);
							}
						}
						// Reached when no phone number was given, the send returned null, the
						// details could not be stored, or sending threw. The audit status is
						// RESENDSMS even when a call was requested.
						CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), TFAAuditStatus.RESENDSMS.getValue(), TFAAuditError.RESEND_FAILED.getValue(),secureOnly);
						response.getWriter().print(Util.getI18NMsg(request, "IAM.ERROR.PHONE.GENERAL"));
					}
					else if (uri.equals(request.getContextPath()+"/tfa/verify") || uri.equals(request.getContextPath()+"/mfa/verify"))
					{
						// The attempt is audited before any check, so every request here leaves a
						// record even if it stops at the captcha.
						if (userDetails.getPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS)
						{// NO CHECKSTYLE
							CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), TFAAuditStatus.VERIFYPHONE.getValue(), null,secureOnly);
						}
						else
						{// NO CHECKSTYLE
							CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), TFAAuditStatus.VERIFYGAUTH.getValue(), null,secureOnly);
						}
						try
						{
							// Once the failed-attempt counter reaches the captcha threshold (3 by
							// default), each further attempt must carry a valid captcha.
							if (userDetails.getVcCounter() >= getCapchaThreshold())
							{
								String cdigest = request.getParameter("cdigest");
								String captcha = request.getParameter("captcha");

								// Asking for a captcha does not count as an attempt; the counter
								// is left unchanged.
								if (!Util.isValid(cdigest) || !Util.isValid(captcha))
								{
									response.getWriter().print("show_captcha");
									return;
								}
								if (!JCaptcha.verifyCaptcha(cdigest, captcha))
								{
									response.getWriter().print("invalid_captcha");
									CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.INVALID_CAPTCHA.getValue(),secureOnly);
									return;
								}
							}
							String code = request.getParameter("code");
                            boolean rememberTfa = "true".equals(request.getParameter("remembertfa")) ;
                            // Smart-phone and TOTP options both verify a TOTP; the option picks
                            // the oneauth or plain TOTP variant below.
                            boolean isSmartPhone = AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE == userDetails.getPrefOption() || AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP == userDetails.getPrefOption();
                            boolean isExo = AccountsConstants.TFAPrefOption.ENABLE_TFA_EXO == userDetails.getPrefOption();
                            boolean isYub = AccountsConstants.TFAPrefOption.ENABLE_TFA_YUBIKEY == userDetails.getPrefOption();
                            String type = isExo ? request.getParameter("type") : null;

		    				// Only the EXO option calls the EXO validator; it returns a status
		    				// string where "success" means verified and other values name the
		    				// failure. For all other options the empty string keeps the later
		    				// "otp_fail_max_hit" comparison false.
		    				String exoResult = isExo ? ExoStarUtil.validateEXO(user, code, type): "";

		    				// Picks one checker: TOTP for smart phone and TOTP, the EXO result for
		    				// EXO, a Yubikey signature check against the stored registration data
		    				// for Yubikey, and otherwise the stored phone verification code id.
		    				boolean isVerCodeVerified = isSmartPhone ? CSPersistenceAPIImpl.verifyTOTP(user, code, AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP == userDetails.getPrefOption() ? com.zoho.accounts.internal.util.AccountsInternalConst.TotpType.oneauth : com.zoho.accounts.internal.util.AccountsInternalConst.TotpType.totp)
											: isExo? exoResult.equals("success") : isYub ? YubikeyUtil.validateResponse(Util.getServerUrl(request), request.getParameter(KEYHANDLE), request.getParameter(CLIENTDATA), request.getParameter("signatureData"), Accounts.getYubikeyRegistrationDataURI(user.getZaid(), user.getZUID()).GET(), user, Util.getTempAuthTokenFromThreadLocal()) : CSPersistenceAPIImpl.validateVerificationCode(user.getZUID(), code, userDetails.getVcid());

							// A recovery code is tried only when the primary check failed, so the
							// same input field accepts either kind of code.
							boolean isBackupCodeVerified = isVerCodeVerified ? false : CSPersistenceAPIImpl.verifyRecoveryCode(code, user);
							
							if (isVerCodeVerified || isBackupCodeVerified)
							{
								if (isBackupCodeVerified)
								{
									// The sign-in mode is recorded as recovery code rather than
									// the user's configured option.
									SignIn.setModeofSigninAttribute(userDetails.getModeOfSignin(),MFAPreference.RECOVERY_CODE.dbValue());
									CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), TFAAuditStatus.VERIFYBACKUP.getValue(), null,secureOnly);
									AccountsSetup.getInstance().incrementAuditStats("TFA-RECOVERY-SIGNIN-SUCCESS");
								}
								else
								{
									user.getUserPreference();
									SignIn.setModeofSigninAttribute(userDetails.getModeOfSignin(), userDetails.getPrefOption());
									if(isSmartPhone) // NO CHECKSTYLE
									{
										if(TFAPrefOption.ENABLE_TFA_TOTP == userDetails.getPrefOption())
										{
											AccountsSetup.getInstance().incrementAuditStats("TFA-SIGNIN-TOTP-SUCCESS");
										}else{

											AccountsSetup.getInstance().incrementAuditStats("TFA-SIGNIN-GAUTH-SUCCESS");
										}
									}else if(isExo)
									{
		    							AccountsSetup.getInstance().incrementAuditStats("TFA-SIGNIN-EXO-SUCCESS");
									}else if(isYub)
									{
		    							AccountsSetup.getInstance().incrementAuditStats("TFA-SETUP-YUB-SUCCESS");
		    						}
									else
									{// NO CHECKSTYLE
									AccountsSetup.getInstance().incrementAuditStats("TFA-SIGNIN-PHONE-SUCCESS");
								}
								}
								
								// Session length depends on remember sign-in: any value other than
								// -1 gives the full ticket expiry, while -1 gives the minimum
								// validity. If no ticket is produced, control falls through and
								// the attempt is counted as a failure.
								String ticket = ProtoUtil.generateUserTicket(user, request.getRemoteAddr(), userDetails.getRememberSignIn() != -1 ? AccountsConfiguration.TICKET_EXPIRY_DAYS.daysToSeconds() : AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds());//User session expiry
								if (ticket != null)
								{// NO CHECKSTYLE
									// "Remember this browser" issues a TFA ticket and stores it in
									// a per-user cookie that lives exactly as long as the ticket.
									if(rememberTfa)
									{
										String tfaToken = CSPersistenceAPIImpl.generateTFATicket(request, user, userDetails.toJsonString(), getTFATicketValidity());
										IAMUtil.addCookie(response, Util.getTFACookieName(user.getZUID()), tfaToken, null, getTFATicketValidity(), secureOnly, true,true);
									}
									// Marking the session complete and storing it before
									// callSuccess lets a later redirect request resume without
									// verifying again.
									userDetails.setTFACompleteForCurrSession(true);
									CSPersistenceAPIImpl.updateTempTokenDetails(user, userDetails.getResourceInstance(), userDetails.toJsonString());
									callSuccess(request, response, userDetails, ticket);
									return;
								}
							}
							// Already at the lockout threshold before counting this attempt: the
							// temp token is cleared and the client is sent back to the referer.
							if (userDetails.getVcCounter() >= getTFAThreshold())
							{
								Util.clearTempToken(request, response, AccountsConstants.TokenType.tfatemp);
								String refererUrl=Util.getRefererURL(request);
								response.getWriter().print("switchto('"+IAMEncoder.encodeJavaScript(refererUrl)+"');");
								return;
							}
							// The failure is counted and stored before the reply is chosen, so the
							// stored counter always includes this attempt.
							userDetails.setVcCounter(userDetails.getVcCounter() +1);
							CSPersistenceAPIImpl.updateTempTokenDetails(user, userDetails.getResourceInstance(), userDetails.toJsonString());
							
							// With the default threshold of 9, a failure at counter 8 makes it 9
							// and ends here with "exceeded". An EXO max-hit result ends it early
							// whatever the count. For EXO no verification code resource is
							// deleted.
							if (userDetails.getVcCounter() >= getTFAThreshold() || exoResult.equals("otp_fail_max_hit")) {
								if (!isExo) {
									Accounts.getUserVerificationCodeURI(user.getZaid(), user.getZUID(), userDetails.getVcid()).DELETE();
								}
			    				response.getWriter().print("exceeded");
								CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.MAX_COUNT_EXCEEDED.getValue(),secureOnly);
								if (isExo) {
									LOGGER.log(Level.WARNING, "@@@EXO@@@" + exoResult + ":" + ExoErrorCode.getErrorDescription(exoResult)); // No I18N
								}
			    				return;
			    			}else if(userDetails.getVcCounter() <= getCapchaThreshold())
			    			{
			    				if(isYub)
			    				{
									CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.YUBIKEY_VER_FAIL.getValue(),secureOnly);
			    					response.getWriter().print("Invalid Key Handle for the request");
			    				}
			    				else if(isExo)
		    					{
									CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, exoResult,secureOnly);
			    					response.getWriter().print(exoResult);
		    					}
		    					else {
									CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.INVALID_CODE.getValue(),secureOnly);
									response.getWriter().print("invalid_code");
		    					}
			    				return;
			    			}else
			    			{
								CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.INVALID_CODE_AND_CAPTCHA.getValue(),secureOnly);
								response.getWriter().print("invalid_code_and_captcha");
			    				return;
						}
						
						}
						catch (IAMException e)
						{
							// Error code U117 from a checker is treated like a wrong code, but the
							// counter is not incremented on this path.
							if(IAMErrorCode.U117 == e.getErrorCodeObj())
				    		{
								CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.INVALID_CODE.getValue(),secureOnly);
				    			response.getWriter().print("invalid_code");
				    			return;
				    		}
							// Any other verification error gets the general message and is audited
							// as a mobile verification failure.
							LOGGER.log(Level.WARNING,e.getMessage(), e);
							response.getWriter().print(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
							CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.MOB_VER_FAIL.getValue(),secureOnly);
						}
					}
					else if (uri.equals("/mfa/offline/access"))
					{
						// Uses the same counter and lockout as verify, so offline and online
						// attempts share one budget.
						if (userDetails.getVcCounter() >= getTFAThreshold())
						{
							Util.clearTempToken(request, response, AccountsConstants.TokenType.tfatemp);
							String refererUrl=Util.getRefererURL(request);
							response.getWriter().print("switchto('"+IAMEncoder.encodeJavaScript(refererUrl)+"');");
							return;
						}
						// A temp auth token on the thread and a WMS id of at least 7 characters
						// are required; otherwise an exception goes to the outer handler.
						String token = request.getParameter("offlineToken");
						String wmsId = userDetails.getWMSId();
						AuthToken at = Util.getTempAuthTokenFromThreadLocal();
						String tmpTicket = at.getToken();
						// The challenge is the last 7 characters of the WMS id.
						String randomCode = wmsId.substring(wmsId.length() - 7);
		   			URI deviceURI = Accounts.getUserDeviceURI(user.getZaid(), user.getZUID());
		   			// The criteria limit the lookup to the user's primary device, whose public key
		   			// string is the HMAC key.
		   			deviceURI.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERDEVICE.IS_PRIMARY, true));
		   			UserDevice userDevice = (UserDevice)deviceURI.GET();
						if(userDevice != null)
						{ // NO CHECKSTYLE
							String PublicKey = userDevice.getPublicKey();
							// HMAC-SHA1 is keyed with the bytes of the public key string in the
							// platform's default charset and run over the challenge's bytes.
							javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(PublicKey.getBytes(), "HmacSHA1");//No i18n
							javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");//No i18n
							mac.init(keySpec);
							byte[] result = mac.doFinal(randomCode.getBytes());
							String fullToken = IAMUtil.BASE64_ENCODE(result);
							int fullTokenLength = fullToken.length();
							// Takes the 7 characters that end one before the last character. For a
							// 20-byte HMAC-SHA1 result encoded as 28 characters, these are indexes
							// 20 to 26.
							String offlineToken = fullToken.substring(fullTokenLength-8,fullTokenLength-1);
							if(offlineToken.equals(token))
							{ // NO CHECKSTYLE
								SignIn.setModeofSigninAttribute(userDetails.getModeOfSignin(),MFAPreference.ONEAUTH_OFFLINE_CODE.dbValue());
								LOGGER.log(Level.FINE,"Mfa SignIn Success by using Offline Access");
								AccountsSetup.getInstance().incrementAuditStats("MFA-OFFLINE-ACCESS-SIGNIN-SUCCESS");
								// The MFA audit records the device name and token along with the
								// temp ticket, tying the sign-in to the device that produced the
								// code.
								CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SIGNIN.getValue(), MFAAuditUpdater.MFAAuditStatus.MFAOFFLINEACCESS.getValue(), null,userDevice.getDeviceName(),userDevice.getDeviceToken(), tmpTicket,null);

								String ticket = ProtoUtil.generateUserTicket(user, request.getRemoteAddr(), userDetails.getRememberSignIn() != -1 ? AccountsConfiguration.TICKET_EXPIRY_DAYS.daysToSeconds() : AccountsConfiguration.MINIMUM_TICKET_VALIDITY_DAYS.daysToSeconds());//User session expiry
								if (ticket != null)
								{// NO CHECKSTYLE
									userDetails.setTFACompleteForCurrSession(true);
									// Signin status 1 makes callSuccess write an MFA audit and
									// delete the temp token instead of writing the TFA completion
									// audit.
									userDetails.setSigninStatus(1);
									CSPersistenceAPIImpl.updateTempTokenDetails(user, userDetails.getResourceInstance(), userDetails.toJsonString());
									callSuccess(request, response, userDetails, ticket);
									return;
								}
							}
							else
							{ // NO CHECKSTYLE
								// A wrong offline code counts as a failed attempt and sends the
								// client back to the referer rather than replying with an error
								// text.
								LOGGER.log(Level.FINE,"Mfa SignIn Wrong code during Signin using Offline Access");
								userDetails.setVcCounter(userDetails.getVcCounter() +1);
								CSPersistenceAPIImpl.updateTempTokenDetails(user, userDetails.getResourceInstance(), userDetails.toJsonString());
								CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SIGNIN.getValue(), null, MFAAuditUpdater.MFAAuditError.INVALID_OFFLINE_CODE.getValue(),userDevice.getDeviceName(),userDevice.getDeviceToken(), tmpTicket,null);
								String refererUrl=Util.getRefererURL(request);
								response.getWriter().print("switchto('"+IAMEncoder.encodeJavaScript(refererUrl)+"');");
							}
						}
						else
						{ // NO CHECKSTYLE
							response.setContentType(ContentType.JSON.name());
							LOGGER.log(Level.SEVERE,"Offline access No primary user device found for user: {0}",user.getZUID());
							JSONObject jsonresp = new JSONObject();
							jsonresp.put("status", "error");
							jsonresp.put("cause", "no_primary_device");
							response.getWriter().print(jsonresp);
						}
					}
					else if (uri.equals("/tfa/bcverify") || uri.equals("/mfa/bcverify"))
					{// NO CHECKSTYLE
						
						CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), TFAAuditStatus.VERIFYBACKUP.getValue(), null,secureOnly);
						if (userDetails.getRcCounter() >= getCapchaThreshold())
						{
							String cdigest = request.getParameter("cdigest");
							String captcha = request.getParameter("captcha");

							if (!Util.isValid(cdigest) || !Util.isValid(captcha))
							{
								response.getWriter().print("show_captcha");
								return;
							}

							if (!JCaptcha.verifyCaptcha(cdigest, captcha))
							{
								CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.INVALID_CAPTCHA.getValue(),secureOnly);
								response.getWriter().print("invalid_captcha");
								return;
							}
						}
						
						String verCode = request.getParameter("code");
						// A valid recovery code gets a ticket of the older fixed validity,
						// whatever the remember sign-in setting.
						if (verCode != null && CSPersistenceAPIImpl.verifyRecoveryCode(verCode, user))
						{
							SignIn.setModeofSigninAttribute(userDetails.getModeOfSignin(),MFAPreference.RECOVERY_CODE.dbValue());
							String ticket = ProtoUtil.generateUserTicket(user, request.getRemoteAddr(), AccountsConfiguration.OLD_TICKET_VALIDITY_DAYS.daysToSeconds());//User session expiry
							if (ticket != null)
							{
								userDetails.setTFACompleteForCurrSession(true);
								CSPersistenceAPIImpl.updateTempTokenDetails(user, userDetails.getResourceInstance(), userDetails.toJsonString());
								
								AccountsSetup.getInstance().incrementAuditStats("TFA-RECOVERY-SIGNIN-SUCCESS");
								callSuccess(request, response, userDetails, ticket);
								return;
							}
						}
						// Lockout before counting: the temp token and the pending verification
						// code are both removed.
						if (userDetails.getRcCounter() >= getTFAThreshold())
						{
							Util.clearTempToken(request, response, AccountsConstants.TokenType.tfatemp);
							Accounts.getUserVerificationCodeURI(user.getZaid(), user.getZUID(), userDetails.getVcid()).DELETE();
							String refererUrl=Util.getRefererURL(request);
							response.getWriter().print("switchto('"+IAMEncoder.encodeJavaScript(refererUrl)+"');");
							return;
						}
						// Example with defaults 3 and 9: a failure at 2 becomes 3 and replies
						// "invalid_code". A failure at 3 becomes 4 and replies
						// "invalid_code_and_captcha". A failure at 8 becomes 9 and replies
						// "threshold_exceed".
						userDetails.setRcCounter(userDetails.getRcCounter()+1);
						CSPersistenceAPIImpl.updateTempTokenDetails(user, userDetails.getResourceInstance(), userDetails.toJsonString());
						if (userDetails.getRcCounter() >= getTFAThreshold())
						{
							response.getWriter().print("threshold_exceed");
							CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.MAX_COUNT_EXCEEDED.getValue(),secureOnly);
							return;
						}
						else if (userDetails.getRcCounter() > getCapchaThreshold())
						{
							response.getWriter().print("invalid_code_and_captcha");
							CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.INVALID_CODE_AND_CAPTCHA.getValue(),secureOnly);
							return;
						} else
						{
							response.getWriter().print("invalid_code");
							CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), null, TFAAuditError.INVALID_BACKUP_CODE.getValue(),secureOnly);
							return;
						}

					}

				 	else if (uri.equals(request.getContextPath()+"/tfa/redirect") || uri.equals(request.getContextPath()+"/mfa/redirect"))
				 	{// NO CHECKSTYLE
				 		// Continues a sign-in whose second factor already passed, reusing the IAM
				 		// session cookie as the ticket. If it has not passed, the temp token is
				 		// cleared and the reply is empty.
				 		if (userDetails.isTFACompleteForCurrSession())
				 		{
							String iamTicket = IAMUtil.getCookie(request, IAMProxy.getIAMCookieName());
				 			callSuccess(request, response, userDetails, iamTicket);
				 			return;
				 		}
						Util.clearTempToken(request, response, AccountsConstants.TokenType.tfatemp);
				 	}

	        } catch(Exception ex)
			{
	            // Covers anything thrown outside the inner handlers, including bad numbers and
	            // missing thread-local tokens, with the general localized error.
	            LOGGER.log(Level.WARNING,ex.getMessage(), ex);
				response.getWriter().print(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
	        }
	    }
	
	/**
	 * Picks the page to show for a TFA or MFA step. The user comes from the current session, or
	 * else from the stored details. URIs that need details and find none, or match no branch, fall
	 * through to the trusted-site redirect at the end.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		// Default return URL from the request parameters; it is replaced by the stored service URL
		// when details exist.
		String serviceUrl=Util.getBackToURL(request.getParameter(SERVICE_NAME_KEY), request.getParameter(SERVICE_URL_KEY));
		
		try
		{
			User user = IAMUtil.getCurrentUser();
			TFAUserDetails userDetails = getCurrentTFAUserDetails();
			if(userDetails == null) {// NO CHECKSTYLE
				AuthToken at = Util.getTempAuthTokenFromThreadLocal();
				if(at != null) {// NO CHECKSTYLE
					String tmpTicket = at.getToken();
					JSONObject jsonMfaAuthDetails = Util.getTempAuthTokenDataFromThreadLocal();
    				userDetails = new TFAUserDetails(jsonMfaAuthDetails.toString(), tmpTicket);
				}
			}
			
			if(userDetails != null)
			{
				 serviceUrl = userDetails.getServiceUrl();
				 // The signed-in user takes precedence; the details' user is used only when no
				 // session user exists.
				 user = user == null ? userDetails.getUser() : user;
			}
			else if(user == null && userDetails == null)
			{
                 	LOGGER.log(Level.WARNING,"@@@@ TFA redirecting to back to referer url. both user and temp token is null");
                 	String refererUrl=Util.getRefererURL(request);
                 	response.sendRedirect(refererUrl);
                 	return;
			}

		String uri = request.getRequestURI();
		String contextpath = request.getContextPath();
		// TFA verification page: the phone number shown is the one stored with the details, or
		// else the user's registered TFA number.
		if (userDetails != null && uri.equals(contextpath+"/tfa/auth"))
		{
			boolean isSmartPhone = AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE == userDetails.getPrefOption();
			boolean isExo = AccountsConstants.TFAPrefOption.ENABLE_TFA_EXO == userDetails.getPrefOption();
			boolean isYuk = AccountsConstants.TFAPrefOption.ENABLE_TFA_YUBIKEY == userDetails.getPrefOption();
			request.setAttribute(ZUID_KEY, user.getZUID());
			if(!Util.isValid(userDetails.getMobileNumber()))
			{
				UserMobile um = PhoneUtil.getUserTFANumber(user);
				if(um != null) {// NO CHECKSTYLE
					request.setAttribute("phoneNo", um.getMobile());
				}
			}else
			{
				request.setAttribute("phoneNo", userDetails.getMobileNumber());
			}
			request.setAttribute("is.smart.phone", isSmartPhone);
			request.setAttribute("is.exo.auth", isExo);

			// The Yubikey flag and challenge are set only for Yubikey users, so the page can start
			// the key signing step.
			if(isYuk)
			{
				request.setAttribute("is.yubikey.auth", isYuk);
				request.setAttribute(CHALLENGE, userDetails.getChallenge());
			}

			context.getRequestDispatcher("/ui/unauth/tfaverify.jsp").forward(request, response);
			return;
		}
		else if (userDetails != null && uri.equals(contextpath+"/mfa/auth"))
		{
			// On the MFA path "is.smart.phone" means the TOTP option, while on the TFA path above
			// it means the smart-phone option.
			boolean isSmartPhone = AccountsConstants.TFAPrefOption.ENABLE_TFA_TOTP == userDetails.getPrefOption();
			request.setAttribute(ZUID_KEY, user.getZUID());

			if(!Util.isValid(userDetails.getMobileNumber()))
			{
				UserMobile um = PhoneUtil.getUserTFANumber(user);
				if(um != null) {// NO CHECKSTYLE
					request.setAttribute("phoneNo", um.getMobile());
				}
			}else
			{
				request.setAttribute("phoneNo", userDetails.getMobileNumber());
			}
			request.setAttribute("is.smart.phone", isSmartPhone);
			request.setAttribute("is.exo.auth", AccountsConstants.TFAPrefOption.ENABLE_TFA_EXO == userDetails.getPrefOption());
			context.getRequestDispatcher("/ui/unauth/tfaverify.jsp").forward(request, response);
			return;
		}
		else if (uri.equals(contextpath+"/tfa/recovery") || uri.equals(contextpath+"/mfa/recovery"))
	   	{
			request.setAttribute("email",user.getPrimaryEmail());
			context.getRequestDispatcher("/ui/unauth/tfarecovery.jsp").forward(request, response);
			return;
		}
		else if (userDetails != null && uri.equals(contextpath+"/tfa/setup"))
		{

			// Setup is skipped in favour of verification when a phone number is already known,
			// when the user is not an org user, or when a smart-phone user already has a verified
			// TOTP secret. Only org users without any of these see the setup page.
			if(Util.isValid(userDetails.getMobileNumber()) || !user.isOrgUser() ||  (userDetails.getPrefOption() == AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE && CSPersistenceAPIImpl.hasVerifiedSecretKey(user, com.zoho.accounts.internal.util.AccountsInternalConst.TotpType.totp)) )
			{
				response.sendRedirect(request.getContextPath()+"/tfa/auth?serviceurl="+Util.encode(serviceUrl));
				return;
			}
			request.setAttribute(ZUID_KEY, user.getZUID());	
			context.getRequestDispatcher("/ui/settings/tfasetup.jsp").forward(request, response);
		    return;
		}
		else if (uri.equals(contextpath+"/tfa/configure"))
		{

			// Configuration requires TFA to be enabled; without a preference or with TFA off, the
			// user is sent to setup first.
			UserPreference up = user.getUserPreference();
			if (up==null || !up.isTFAEnabled())
			{
				response.sendRedirect(request.getContextPath()+"/tfa/setup?serviceurl="+Util.encode(serviceUrl));
				return;
			}
			request.setAttribute(ZUID_KEY, user.getZUID());
			context.getRequestDispatcher("/ui/settings/tfaconfigure.jsp").forward(request, response);
		    return;
		}
		else if (uri.equals(contextpath+"/mfa/oneauth"))
		{
			request.setAttribute(ZUID_KEY, user.getZUID());
			context.getRequestDispatcher("/ui/unauth/oneauth_enforce.jsp").forward(request, response);
		    return;
		}
		
    	}catch(Exception e)
    	{
    		LOGGER.log(Level.SEVERE,e.getMessage(),e);
			throw new ServletException(e);
		}
	                 // Fallback for every request that no branch above answered.
	                 LOGGER.log(Level.WARNING,"@@@@ TFA redirecting to service url. Either cookie is null or encrypted value is null");
			Util.redirectToTrustedSite(-1L, request, response, request.getParameter(SERVICE_NAME_KEY), request.getParameter(SERVICE_URL_KEY));
		}
	
	/**
	 * Converts the configured trusted-day count into seconds once, for example 30 days becomes 30
	 * × 86400 = 2,592,000 seconds. The result is used both as the TFA ticket validity and as the
	 * cookie max age.
	 */
	public static int getTFATicketValidity()
	{
		if(tfaTicketValidityInSeconds == -1){
			tfaTicketValidityInSeconds = AccountsConfiguration.TFA_TRUSTED_DAYS.toIntValue() * 24 * 60 * 60;
		}
		return tfaTicketValidityInSeconds;
	}
	
	/**
	 * Lockout threshold, 9 when unset. A non-numeric setting throws NumberFormatException on each
	 * call until a valid value is read.
	 */
	public static  int getTFAThreshold() {
		if(tfaThreshold == -1){
			tfaThreshold = Integer.parseInt(AccountsConfiguration.getConfiguration("tfa.threshold","9"));
		}
		return tfaThreshold;
	}
	
	/**
	 * Captcha threshold, 3 when unset, cached the same way as the lockout threshold.
	 */
	public static int getCapchaThreshold()
	{
		if(tfaCapchaThreshold == -1)
		{
			tfaCapchaThreshold = Integer.parseInt(AccountsConfiguration.getConfiguration("tfa.capcha.threshold","3"));
		}
		return tfaCapchaThreshold;
	}
    
	/**
	 * Finishes a completed second factor. It reloads the user, writes the completion audit, and
	 * checks the org MFA policy. It then sends one of three responses: a re-enforcement through
	 * validateTFA, an OpenID login switch, or the normal sign-in success. Errors are logged and
	 * answered with the general message.
	 */
	public static void callSuccess(HttpServletRequest request, HttpServletResponse response, TFAUserDetails userDetails, String ticket) throws IOException
	{
		try
		{
			// The user is reloaded by ZUID; if none is found the method returns without writing
			// any reply.
			User user = Util.USERAPI.getUser(userDetails.getZuid());
			if(user == null) {// NO CHECKSTYLE
				return;
			}
			request.setAttribute("iam.user", user);
			boolean secureOnly = IAMUtil.isSecure(user.getZOID(),userDetails.getServiceUrl()) ; 
			// Not a sign-in, so this is the setup flow: the setup completion is audited and the
			// generic success page is rendered instead of issuing a session.
			if (!userDetails.isSignIn())
			{
				CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SETUP.getValue(), TFAAuditStatus.COMPLETE.getValue(), null,secureOnly);
				request.setAttribute("FROM_URL",userDetails.getServiceUrl());
				request.setAttribute(SERVICE_NAME_KEY, userDetails.getServiceName());
				Response.SUCCESS(request, response, request.getServletContext());
				return;
			}
			// Offline-access sign-ins end with an MFA audit and deletion of the temp token, which
			// needs a temp auth token on the thread. Other sign-ins get a TFA completion audit.
			if(userDetails.getSigninStatus() == 1)
			{
				AuthToken at = Util.getTempAuthTokenFromThreadLocal();
				String tmpTicket = at.getToken();
				CSPersistenceAPIImpl.updateMFAAudit(request, user, MFAAuditUpdater.MFAAuditOperation.SIGNIN.getValue(), MFAAuditUpdater.MFAAuditStatus.COMPLETE.getValue(), null, null,null, tmpTicket,null);
				CSPersistenceAPIImpl.deleteTempToken(tmpTicket);
			}
			else
			{
				CSPersistenceAPIImpl.updateTFAAudit(request, response, user, userDetails.getServiceName(), TFAAuditOperation.SIGNIN.getValue(), TFAAuditStatus.COMPLETE.getValue(), null,secureOnly);
			}

			// The user passes when not an org user, when TFA preference is off, or when the policy
			// lists no modes. With a policy list, TFA must be enabled, the option's number must
			// appear in the list, and the user must have that mode's data. For example, with "2,5"
			// and option 5 the split list contains "5". Entries are compared without trimming.
			boolean isUserHavingAllowedMode = false;
			String userAllowedMFAModes = Util.getUserAuthDomainMFAPolicyModes(user);
			if(user.isOrgUser())
			{
				if(Util.USERAPI.isTFAPrefOptionEnabled(user.getZUID()))
				{
					if(userAllowedMFAModes != null)
					{
						List<String> userAllowedMFAModeList = Arrays.asList(userAllowedMFAModes.split(","));
						UserPreference up = Util.USERAPI.getUserPreference(user.getZUID());
						if(up != null && up.isTFAEnabled())
						{
							if(userAllowedMFAModeList != null && userAllowedMFAModeList.contains(String.valueOf(up.getTFAPrefOption())))
							{
								isUserHavingAllowedMode = Util.checkIfUserHasTFASpecificData(user, up);
							}
						}
					}
					else
					{
						isUserHavingAllowedMode = true;
					}
				}
				else
				{
					//TFA Not enabled
					isUserHavingAllowedMode=true;
				}
			}
			else
			{
				isUserHavingAllowedMode=true;
			}

		 // A mismatched mode restarts enforcement through validateTFA with the allowed list
		 // attached, unless the login comes from the SSO app identified by IAM_CID.
		 if(!isUserHavingAllowedMode && !OAuthMobileAction.isLoginFromSSOApp(request.getParameter("IAM_CID")) )
		    {
				JSONObject signinParamsJson = new JSONObject();
	    		signinParamsJson.put(REFERER_KEY, userDetails.getRememberSignIn());
	    		signinParamsJson.put(REMAINING_PASS_EXP_KEY, userDetails.getRemainingDaysOfPasswordExpiry());
	    		signinParamsJson.put(IS_OPENID_REDIRECT_KEY, userDetails.isOpenIDRedirect());
	    		signinParamsJson.put(IS_AJAX_KEY, true);
				signinParamsJson.put(ENFORCEMENT_MISMATCH, userAllowedMFAModes);
		    	Util.validateTFA(request, response, user, null, userDetails.getServiceUrl(), signinParamsJson);
		    }
			else if(userDetails.isOpenIDRedirect())
			{
				// For OpenID the ticket is kept as a request attribute and the client is switched
				// to the login URL carrying the service name and URL.
				request.setAttribute("ticket", ticket);
				String loginParam = "";
				loginParam+="&servicename="+userDetails.getServiceName()+"&serviceurl="+Util.encode(userDetails.getServiceUrl());
				response.getWriter().print("switchto('"+IAMUtil.getLoginURL()+"?"+ IAMEncoder.encodeJavaScript(loginParam)+"');");
			}
			else
			{
				// The fallback name is only passed to getService; sendSuccessResponse below still
				// receives the stored service name as is.
				String serviceName = Util.isValid(userDetails.getServiceName()) ? userDetails.getServiceName(): "AaaServer";// NO I18N

				Util.SERVICEAPI.getService(serviceName);
	
				// These attributes mark the request as a forwarded sign-in that completed TFA, for
				// the success response to read.
				request.setAttribute("signinfwd", "true");
				request.setAttribute("tfafwd", "true");
				request.setAttribute("remember.param", userDetails.getRememberSignIn());
				SignIn.sendSuccessResponse(request, response, userDetails.getServiceName(), userDetails.getServiceUrl(), ticket, true, userDetails.getRemainingDaysOfPasswordExpiry(), request.getServletContext());
			}
			return;
			}
			catch(Exception ex)
	        {
	              LOGGER.log(Level.WARNING, ex.getMessage(),ex );
	    		response.getWriter().print(Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
	        }
	}
	
	/**
	 * Cookie name for the TFA ticket, read from configuration on every call, with a built-in
	 * default.
	 */
	public static String getTFATicketName()
    {
    	return AccountsConfiguration.getConfiguration("tfa.cookie.name","IAMTFATICKET");
    }

	/**
	 * Stores details for the current thread so doPost and doGet can use them without rebuilding
	 * from the temp token.
	 */
	public static void setCurrentTFAUserDetails(TFAUserDetails userDetails) {
		CURRENT_TFA_USER_DETAILS.set(userDetails);
	}

	/**
	 * Returns null when nothing was set on this thread, which sends both entry points to their
	 * temp-token fallback.
	 */
	public static TFAUserDetails getCurrentTFAUserDetails() {
		return CURRENT_TFA_USER_DETAILS.get();
	}
	
}
