/*
 * Runs a multi-step sign-in flow over HTTP: a lookup reports which sign-in modes (SAML redirect,
 * password, SMS OTP) an account can use, and the OTP endpoints send a code and then verify it.
 * State between steps goes to the client as encrypted JSON digests. createDigest seals the user's
 * ZUID and a creation time into a "cdigest", and sendOTPSMS seals the stored verification-code id
 * into an "mdigest"; later requests open both with decryptDigest. So the lookup must come before
 * OTP send and verify, which reject a missing, unreadable or stale cdigest. The JSON replies
 * written here are built by constructResponse.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninAction extends HttpServlet
{

    static final Logger LOGGER = Logger.getLogger(SigninAction.class.getName());

    /**
     * Request parameter whose presence makes validateCSRF check its value through
     * Util.validateDCCsrfCookie instead of comparing the ordinary CSRF parameter with the cookie.
     */
    public static final String DCLCSRF_PARAM_NAME = "iamdccsrf";
    /**
     * Request parameter passed with the DCLCSRF_PARAM_NAME value to Util.validateDCCsrfCookie.
     */
    public static final String DCSRC_PARAM_NAME = "dsrc";

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }
    
    /**
     * Handles only the exact URI context path + "/accounts/v1/signin". A trailing slash or any
     * other GET path matches nothing, and this method writes no response for it.
     */
    public void doGet( HttpServletRequest request,HttpServletResponse response ) throws ServletException, IOException
    {
        String uri = request.getRequestURI();
        String path = request.getContextPath();

        if( uri.equals( path+"/accounts/v1/signin" ) )
        {
            showSigninPage( request, response );
        }
    }

    
    public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {            
        // When the config flag remove.iam.opt.signin is "true", every POST returns at once with an
        // empty response, switching off the whole flow. The default is "false".
        if ("true".equals(AccountsConfiguration.getConfiguration("remove.iam.opt.signin", "false"))) {
            return;
        }

        String uri = request.getRequestURI();
        String path = request.getContextPath();

        // Paths are compared exactly and are tried in order. A POST to any other path falls
        // through with nothing written.
        if( uri.equals( path + "/signin/v1/lookup" ) )
        {
            lookUpSigninAction( request, response );
        }
        else if( uri.equals( path + "/signin/v1/password/verify" ) )
        {
            validateSigninWithPassword( request, response );
        }        
        else if( uri.equals( path + "/signin/v1/otp/send" ) )
        {
            sendSigninOTP( request, response );
        }        
        else if( uri.equals( path + "/signin/v1/otp/verify" ) )
        {
            validateSigninWithOTP( request, response );
        }
        
    }  

     /**
      * Returns false only when a check fails and login.csrf.throwerror is "true", which is the
      * default. With that flag set to "false", a mismatch is logged but still returns true.
      */
     public static boolean validateCSRF( HttpServletRequest req, HttpServletResponse res, String userName ) throws IOException
    {
        String csrfParam = req.getParameter(SecurityFilter.getCSRFParamName(req));
        String csrfCookie = SecurityUtil.getCSRFCookie(req);

        // The branch is chosen only by whether the DCLCSRF parameter is present. On that branch
        // the ordinary parameter and cookie are not compared at all.
        if ( req.getParameter( DCLCSRF_PARAM_NAME ) != null )
        {
            if ( ! Util.validateDCCsrfCookie ( userName, req.getParameter( DCLCSRF_PARAM_NAME ), req.getParameter( DCSRC_PARAM_NAME ) ) )
            {
                if ("true".equals(AccountsConfiguration.getConfiguration("log.invalid.login.csrf", "true")))
                {
                    LOGGER.log(Level.WARNING, "@@ Invalid DLCSRF Token : csrf param : " + req.getParameter(DCLCSRF_PARAM_NAME) + " csrfcookie : " + req.getParameter(DCLCSRF_PARAM_NAME));
                }

                if ("true".equals(AccountsConfiguration.getConfiguration("login.csrf.throwerror", "true")))
                {
                    return false;
                }
            }
            
            // Cross-domain access-control headers are added only for POST requests on this branch,
            // and only when the token passed or the error flag is off.
            if ( req.getMethod().equalsIgnoreCase("POST") )
            {
                CrossDomainUtil.setAccessControlHeaders(req, res);
            }
        }
        else 
        {
            // A null parameter, a null cookie or unequal values all count as a mismatch. The
            // comparison is exact and case-sensitive.
            if (csrfParam == null || csrfCookie == null || !(csrfParam.equals(csrfCookie)))
            {
                if ("true".equals(AccountsConfiguration.getConfiguration("log.invalid.login.csrf", "true")))
                {
                    LOGGER.log(Level.WARNING, "@@ Invalid CSRF Token : csrf param : " + csrfParam + " csrfcookie : " + csrfCookie);
                }

                if ("true".equals(AccountsConfiguration.getConfiguration("login.csrf.throwerror", "true")))
                {
                    // The CSRF cookie is removed only on the rejecting path, never on a
                    // logged-but-accepted mismatch.
                    IAMUtil.removeCookie(res, SecurityFilter.getCSRFCookieName(req));
                    return false;
                }
            }
        }    
        return true;
    }

    public static void showSigninPage( HttpServletRequest req, HttpServletResponse res) throws IOException
    {

    }

    /**
     * Resolves loginid through getEmail and answers in JSON. An unknown id gets code PH107 and a
     * closed, inactive user gets U127; otherwise the SAML, OTP-preference, password-first and
     * mobile-only checks run in that order. Each success reply carries a fresh cdigest holding the
     * user's ZUID and the current time.
     */
    public static void lookUpSigninAction( HttpServletRequest req, HttpServletResponse res ) throws IOException, ServletException
    {
        String userName = req.getParameter("loginid");

        res.setContentType("application/json");
        try 
        {
            com.adventnet.iam.UserEmail ue = com.adventnet.iam.internal.Util.USERAPI.getEmail( userName );
            if (ue == null) 
            {
                // The message depends on whether loginid looks like a phone number, but the code
                // is PH107 either way.
                res.getWriter().print(constructResponse("fail", (com.adventnet.iam.internal.Util.isValidPhone(userName) ? com.adventnet.iam.internal.Util.getI18NMsg(req, "IAM.ERROR.INVALID.MOBILE.NUMBER") : com.adventnet.iam.internal.Util.getI18NMsg(req, "IAM.LOGIN.ERROR.INVALID")), "PH107", null, null, null));
                return;
            }
            
            com.adventnet.iam.User user = com.adventnet.iam.internal.Util.USERAPI.getUser(ue.getZUID());
            // Only a user who is both closed and not active is rejected; a closed but still active
            // user goes on.
            if (user.isClosed() && !user.isActive()) 
            {
                res.getWriter().print(constructResponse("fail", com.adventnet.iam.internal.Util.getI18NMsg(req, "IAM.LOGIN.ERROR.INVALID"), "U127", null, null, null));
                return;
            }
            
            boolean hasPassword = false;
            boolean hasMobileForOtp = false;
            boolean hasOtpPref = false;
            
            String redirectUri = null;
            
            // A mobile counts for OTP only if the user has a mobile screen name and that number is
            // also stored as a verified recovery number.
            com.adventnet.iam.UserEmail umsn = user.getMobileScreenName();
            AccountsProto.Account.User.UserMobile um = null;
            String mobile = null;
            if (umsn != null) 
            {

                um = Accounts.getUserMobileURI( user.getZaid(), user.getZUID(), new com.adventnet.iam.UserPhone( umsn.getEmailId() ).getPhoneNumber())
                            .getQueryString()
                            .setCriteria(
                                new Criteria(
                                        Accounts.RESOURCE.USERMOBILE.MODE,
                                        AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()
                                    )   
                                    .and(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true)
                            )
                            .build().GET();
                if (um != null)
                {
                    hasMobileForOtp = true;
                    mobile = um.getMobile();
                }
            }
            
            // OTP preference holds only when the IAM_OTP_SIGNIN_PREF property exists and its value
            // is exactly "true".
            AccountsProto.Account.User.Properties prop = Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), "IAM_OTP_SIGNIN_PREF").GET();
            if (prop != null && "true".equals(prop.getPropValue()))
            {
                hasOtpPref = true;
            }
            
            // A password is assumed when any password record comes back non-null.
            AccountsProto.Account.User.Password pwd = Accounts.getPasswordURI(user.getZaid(), user.getZUID()).GET();
            if (pwd != null)
            {
                hasPassword = true;
            }
            
            JSONArray jarray = new JSONArray();

            // SAML is checked before every other mode. When it applies, the reply lists only SAML
            // with a redirect to samlauthrequest for the user's ZOID, and the method returns
            // without looking at the password or OTP options.
            if (com.adventnet.iam.internal.Util.isEnabledSAMLAuthRedirection() && user != null && user.isOrgUser()) 
            {
                com.adventnet.iam.Org org = com.adventnet.iam.internal.Util.ORGAPI.getOrg(user.getZOID());
                if (org.isUsingSAMLAuthentication() && !com.adventnet.iam.internal.Util.isSAMLExcludedUser(user)) 
                {
                    com.adventnet.iam.internal.Util.setCookieForMobileSigninAuthToken(req, res);
                    redirectUri = com.adventnet.iam.internal.Util.getIAMURL() + "/samlauthrequest?ZOID=" + user.getZOID();
                    JSONObject mjson = new JSONObject();
                    mjson.put("name", "SAML");
                    jarray.put(mjson.toString());
                    res.getWriter().print(constructResponse("success", null, null, jarray.toString(), redirectUri, createDigest(null, user.getZUID() + "")));
                    return;
                }
            }
            // With OTP preference and a usable mobile, the code is sent right away during lookup
            // and OTP is listed first, with its mdigest, and password second if it exists. If
            // sending fails, only password is listed.
            if (hasOtpPref && hasMobileForOtp)
            {
                String mdigest = sendOTPSMS(user, um, null);
                if (mdigest != null) 
                {
                    JSONObject mjson = new JSONObject();
                    mjson.put("name", "OTP");
                    // Unless the user typed the mobile itself as loginid, every digit except the
                    // last three becomes '*'. For example, "9876543210" becomes "*******210". Only
                    // digits are replaced, so other characters in that prefix stay as they are.
                    mjson.put("mobile", mobile.equals(userName) ? mobile : mobile.substring(0, mobile.length() - 3).replaceAll("[0-9]", "*") + mobile.substring(mobile.length() - 3));
                    mjson.put("mdigest", mdigest);
                    jarray.put(mjson.toString());
                    if (hasPassword)
                    {
                        mjson = new JSONObject();
                        mjson.put("name", "PASSWORD");
                        mjson.put("LOGIN_ID", userName);
                        jarray.put(mjson.toString());
                    }
                    res.getWriter().print(constructResponse("success", null, null, jarray.toString(), null, createDigest(null, user.getZUID() + "")));
                    return;
                }
                // Fallback when sendOTPSMS returned null: the reply offers password alone, with no
                // mdigest.
                if (hasPassword)
                {
                    JSONObject mjson = new JSONObject();
                    mjson.put("name", "PASSWORD");
                    mjson.put("LOGIN_ID", userName);
                    jarray.put(mjson.toString());
                }
            }
            else if(hasPassword)
            {
                JSONObject mjson = new JSONObject();
                mjson = new JSONObject();
                mjson.put("name", "PASSWORD");
                mjson.put("LOGIN_ID", userName);
                jarray.put(mjson.toString());
                if(hasMobileForOtp)
                {
                    mjson = new JSONObject();
                    mjson.put("name", "OTP");
                    mjson.put("mobile", mobile.equals(userName) ? mobile : mobile.substring(0, mobile.length() - 3).replaceAll("[0-9]", "*") + mobile.substring(mobile.length() - 3));
                    jarray.put(mjson.toString());
                }
            }
            else if(hasMobileForOtp)
            {
                String mdigest = sendOTPSMS(user, um, null);
                if (mdigest != null) 
                {
                    JSONObject mjson = new JSONObject();
                    mjson.put("name", "OTP");
                    mjson.put("mobile", mobile.equals(userName) ? mobile : mobile.substring(0, mobile.length() - 3).replaceAll("[0-9]", "*") + mobile.substring(mobile.length() - 3));
                    mjson.put("mdigest", mdigest);
                    jarray.put(mjson.toString());
                }
            }
            // Reached by every non-SAML path, including one where no mode was added; redirectUri
            // is still null here.
            res.getWriter().print(constructResponse("success", null, null, jarray.toString(), redirectUri, createDigest(null, user.getZUID() + "")));
        }
        catch (ResourceException | JSONException e) 
        {
            LOGGER.log(Level.WARNING, "exception at lookup", e);
            res.getWriter().print(constructResponse("exeption", com.adventnet.iam.internal.Util.getI18NMsg(req, "IAM.ERROR.GENERAL"), "Z101", null, null, null));
        }
    }

    public static void validateSigninWithPassword( HttpServletRequest req, HttpServletResponse res ) throws IOException
    {

    }
    
    /**
     * Returns an encrypted mdigest holding the verification-code id, or null when user or um is
     * null or a lookup, store or JSON step fails. A code from a previous call is reused while it
     * is younger than TMP_TOKEN_VALIDTY minutes; otherwise a new one is generated and stored.
     */
    public static String sendOTPSMS (com.adventnet.iam.User user, AccountsProto.Account.User.UserMobile um, JSONObject json)
    {
        try 
        {
            if (user == null || um == null) 
             {
                 return null;
             }

            AccountsProto.Account.User.UserVerificationCode uvc = null;
            // json is the client's decrypted mdigest on resend, and null from the lookup. A fresh
            // object is created so a new vcid can be put into it below.
            if (json != null && json.has("vcid"))
            {
                uvc = Accounts.getUserVerificationCodeURI(um.getParent().getZaid(), um.getParent().getZuid(), json.optString("vcid")).GET();
            }
            else
            {
                json = new JSONObject();
            }
            String verCode = null;
            String vcid = null;
            String mobile = um.getMobile();
            // Example: a validity of 10 gives 600,000 ms, so a code created 11 minutes ago is
            // deleted here and replaced below.
            if (uvc != null && (System.currentTimeMillis() - uvc.getCreatedTime()) > AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60000)
            {
                uvc = null;
                Accounts.getUserVerificationCodeURI(um.getParent().getZaid(), um.getParent().getZuid(), json.optString("vcid")).DELETE();
            }
            if (uvc == null)
            {
                verCode = MailUtil.Generator.VerificationCode.generate();
                uvc = AccountsProto.Account.User.UserVerificationCode.newBuilder()
                        .setMobileNo(mobile)
                        .setVerificationCode(verCode).build();
                // The id returned by the POST becomes the vcid that validateSigninWithOTP later
                // uses to load this code.
                vcid = Accounts.getUserVerificationCodeURI(um.getParent().getZaid(), um.getParent().getZuid()).POST(uvc).getResourceInstance();
                json.put("vcid",vcid);
            }
            else
            {
                verCode = uvc.getVerificationCode();
            }

            // The SMS goes out on every call, so a resend within the validity window repeats the
            // same code.
            SMS.sendUserPhoneVerification(um.getParent().getZaid(), um.getParent().getZuid(), mobile, verCode, SMS.SMSType.verification_sms.getIntegerValue(), um.getCountryCode(), user.getLanguage(), null, null, AccountsInternalConst.MobileSMSUseCase.tfa_verify);
            
            // No zuid is passed, so the mdigest gets no ctime of its own. The only age check on it
            // is the code's created time in this method.
            return createDigest(json, null);
        }
        catch (ResourceException | JSONException e) 
        {
            LOGGER.log(Level.WARNING, "exception at sending otp", e);    
        }
        return null;
    }
    
    /**
     * Resend endpoint. It needs a cdigest from the lookup, and without one the general Z101
     * failure at the end is written. The mdigest is optional; when it is given, the code it names
     * is reused if still fresh.
     */
    public static void sendSigninOTP(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        try 
        {
            if(req.getParameter("cdigest")!=null)
            {
                JSONObject cJSON = decryptDigest(req.getParameter("cdigest"));
                // A missing ctime becomes -1, which makes the elapsed time far larger than the
                // limit. With the default of 60 the limit is 3,600,000 ms, so a digest made at
                // time T passes until T + 3,600,000.
                Long dTime = cJSON.optLong("ctime", -1);
                if(System.currentTimeMillis()-dTime<=IAMUtil.getInt(AccountsConfiguration.getConfiguration("signin.digest.validity.minutes", "60"))*60000)
                {
                    String mdigest = null;
                    // A missing zuid is read as -1.
                    com.adventnet.iam.User user = com.adventnet.iam.internal.Util.USERAPI.getUser(cJSON.optLong("zuid", -1));
                    AccountsProto.Account.User.UserMobile um = null;
                    com.adventnet.iam.UserEmail umsn = user.getMobileScreenName();
                    AccountsProto.Account.User.UserMobile um1 = null;
                    boolean isValidRequest = false;
                    String mobile = null;
                    if (umsn != null) 
                    {
                        um = Accounts.getUserMobileURI( user.getZaid(), user.getZUID(), new com.adventnet.iam.UserPhone( umsn.getEmailId() ).getPhoneNumber())
                            .getQueryString()
                            .setCriteria(
                                new Criteria(
                                        Accounts.RESOURCE.USERMOBILE.MODE,
                                        AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue()
                                    )   
                                    .and(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true)
                            )
                            .build().GET();
                        if (um != null)
                        {
                            mobile = um.getMobile();
                            isValidRequest = true;
                        }
                    }
                    // An mdigest that is present but cannot be decrypted throws JSONException,
                    // which leads to the Z101 reply in the catch below rather than to a new code.
                    JSONObject mJSON = com.adventnet.iam.internal.Util.isValid(req.getParameter("mdigest")) ? decryptDigest(req.getParameter("mdigest")) : null;            
                    if (isValidRequest)
                    {    
                        mdigest = sendOTPSMS(user, um, mJSON);
                        if (mdigest != null) 
                        {
                            JSONObject mjson = new JSONObject();
                            mjson.put("name", "OTP");
                            // Unlike the lookup, the number is always masked here, because loginid
                            // is not part of this request.
                            mjson.put("mobile",mobile.substring(0, mobile.length() - 3).replaceAll("[0-9]", "*")+mobile.substring(mobile.length() - 3));
                            mjson.put("mdigest", mdigest);           
                            JSONArray jarray = new JSONArray();
                            jarray.put(mjson.toString());
                            res.getWriter().print(constructResponse("success", null, null, jarray.toString(), null, null));
                            return;
                        }
                    }
                    else if (!isValidRequest)
                    {
                        res.getWriter().print(constructResponse("fail", com.adventnet.iam.internal.Util.getI18NMsg(req, "IAM.INVALID.REQUEST"),"invalid_request", null, null,null));
                        return;
                    }
                }
                // Reached when the cdigest is older than the limit, and also when the user's
                // mobile was valid but sendOTPSMS returned null.
                res.getWriter().print(constructResponse("fail", com.adventnet.iam.internal.Util.getI18NMsg(req, "IAM.INVALID_LOGIN_REQUEST"),"digest_expired", null, null,null));
                return;
            }
        }
        catch (ResourceException | JSONException e) 
        {
            LOGGER.log(Level.WARNING, "exception at sending otp", e);    
            res.getWriter().print(constructResponse("exeption", com.adventnet.iam.internal.Util.getI18NMsg(req, "IAM.ERROR.GENERAL"), "Z101", null, null, null));
            return;
        }
        res.getWriter().print(constructResponse("fail", com.adventnet.iam.internal.Util.getI18NMsg(req, "IAM.ERROR.GENERAL"), "Z101", null, null,null));
    }
    
    /**
     * Needs both a cdigest younger than the configured limit and an mdigest. The PASSWORD
     * parameter is compared with the stored code. On a match, the user is signed in through
     * SignIn.sendSuccessResponse and the code is deleted so it cannot be used twice. Because every
     * exception is caught, any unreadable digest or failed lookup ends in the digest_expired
     * reply.
     */
    public static void validateSigninWithOTP(HttpServletRequest req, HttpServletResponse res) throws IOException 
    {
        try 
        {
            if (com.adventnet.iam.internal.Util.isValid(req.getParameter("cdigest")) && com.adventnet.iam.internal.Util.isValid(req.getParameter("mdigest"))) 
            {
                JSONObject json = decryptDigest(req.getParameter("cdigest"));
                Long dTime = json.optLong("ctime", -1);
                if (System.currentTimeMillis() - dTime <= IAMUtil.getInt(AccountsConfiguration.getConfiguration("signin.digest.validity.minutes", "60")) * 60000) {
                    JSONObject mjson = decryptDigest(req.getParameter("mdigest"));
                    com.adventnet.iam.User user = com.adventnet.iam.internal.Util.USERAPI.getUser(json.optLong("zuid"));
                    if (user != null) 
                    {
                        // getString throws JSONException if the mdigest has no vcid; that lands in
                        // the catch below.
                        Accounts.UserVerificationCodeURI codeURI = Accounts.getUserVerificationCodeURI(user.getZaid(), user.getZUID(), mjson.getString("vcid"));
                        AccountsProto.Account.User.UserVerificationCode uvc = codeURI.GET();
                        if (uvc != null) {
                            String otp = req.getParameter("PASSWORD");                            
                            // Exact string comparison. A missing PASSWORD parameter is null and
                            // never matches.
                            if(uvc.getVerificationCode().equals(otp)) 
                            {
                                // These attributes are set before sendSuccessResponse runs.
                                req.setAttribute("iam.user", user);
                                int remainingDaysForPasswordExpiry = 30;
                                req.setAttribute("isPasswordLess", "true");
                                String ticket = ProtoUtil.generateUserTicket(user, req.getRemoteAddr(), -1);
                                SignIn.sendSuccessResponse(req, res, req.getParameter("servicename"), req.getParameter("serviceurl"), ticket, true, remainingDaysForPasswordExpiry, req.getServletContext());
                                // The code is deleted only after a successful match.
                                codeURI.DELETE();
                                return;
                            }
                            // A wrong OTP gets a script callback rather than a JSON reply, and the
                            // stored code is kept so the user can try again.
                            res.getWriter().print("callback_verify_otp('Invalid OTP');");
                            return;
                        }
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.WARNING, "invalid digest at signin otp validation", e);    
        }
        res.getWriter().print(constructResponse("fail", com.adventnet.iam.internal.Util.getI18NMsg(req, "IAM.INVALID_LOGIN_REQUEST"),"digest_expired", null, null,null));
    }
    
    /**
     * Every decrypt failure, including a null result, becomes JSONException("invalid digest").
     * Callers therefore handle tampered and malformed digests on their JSONException path. Plain
     * text that is not a JSON object also throws from the constructor.
     */
    private static JSONObject decryptDigest(String digest) throws JSONException
    {
        String plain = null;
        try
        {
            plain = CryptoUtil.decrypt("signin", digest);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "exception at digest reading", ex);
        }
        if (plain == null)
        {
            throw new JSONException("invalid digest");
        }
        return new JSONObject(plain);
    }

    /**
     * With a zuid, adds it as a string plus ctime in epoch milliseconds, which the OTP endpoints
     * read back with optLong. Without one, the given or empty object is encrypted unchanged.
     * Returns null if building or encryption fails.
     */
    public static String createDigest(JSONObject json, String zuid)
    {
        try 
        {
            if (json ==  null) 
            {
                json = new JSONObject();
            }
            boolean modified = false;
            if (zuid != null)
            {
                json.put("zuid", zuid);
                json.put("ctime", System.currentTimeMillis());
                modified = true;
            }
            // The key name "signin" must match the one decryptDigest uses, or no digest made here
            // could be read back.
            return CryptoUtil.encrypt( "signin", json.toString());
        } 
        catch (Exception ex) 
        {
            LOGGER.log(Level.INFO, "exception at json/cryptoutil building", ex);
        }
        return null;
    }
    
    /**
     * Each field is added only when Util.isValid accepts it, and "data" is added only when at
     * least one of modes, redirectURI or digest is accepted. For example, ("success", null, null,
     * m, null, d) gives {"status":"success","data":{"modes":m,"cdigest":d}}. modes is a JSON array
     * already turned into a string whose elements are themselves JSON strings, so clients parse it
     * twice.
     */
    public static JSONObject constructResponse (String status , String message , String eCode , String modes, String redirectURI, String digest)
    {
        try 
        {
            JSONObject jObject = new JSONObject();
            if (com.adventnet.iam.internal.Util.isValid(status)) 
            {
                jObject.put("status",status);
            }
            if (com.adventnet.iam.internal.Util.isValid(message)) 
            {
                jObject.put("message",message);
            }
            if (com.adventnet.iam.internal.Util.isValid(eCode)) 
            {
                jObject.put("code",eCode);
            }
            if (com.adventnet.iam.internal.Util.isValid(modes) || com.adventnet.iam.internal.Util.isValid(redirectURI) || com.adventnet.iam.internal.Util.isValid(digest))
            {
                JSONObject data = new JSONObject();
                boolean hasData = false;
                if (com.adventnet.iam.internal.Util.isValid(modes)) 
                {
                    data.put("modes", modes);
                    hasData = true;
                }
                if (com.adventnet.iam.internal.Util.isValid(redirectURI))
                {
                    data.put("redirecturi", redirectURI);
                    hasData = true;
                }
                if (com.adventnet.iam.internal.Util.isValid(digest)) 
                {
                    data.put("cdigest", digest);
                    hasData = true;
                }
                if (hasData)
                {
                    jObject.put("data",data);
                }
            }
            return jObject;
        } 
        catch (JSONException ex) 
        {
            LOGGER.log(Level.INFO, "exception at json building for responce ", ex);            
        }
        // Returned only when building the object throws JSONException.
        return null;
    }
}
