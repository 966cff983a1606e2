/*
 * Runs the forgot-password and reset-password flows over HTTP, routing each request by URI suffix
 * to a static handler or an inline block. A request naming an account (SEND) finds the user and
 * either relays the request to the user's DC location, refuses it, or calls sendEmail; sendEmail
 * mails reset links or, through isBackupEmailorMobile, returns masked recovery emails and mobiles
 * for the user to pick from. State passes between requests in stored digests (RESET_PASSWORD and
 * PASSWORDRESET_OPTION) and in the fp temp token, whose JSON carries the SMS verification id from
 * selectpref to verifyotp and resendcode. CONFIRM checks a reset digest and shows the password
 * page; CHANGE checks the same digest again, applies the password and deletes the digest.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.BruteForceController;
import com.adventnet.iam.internal.DosControllerUtil;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.dcl.DCLUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.announcement.Announcement;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler is static and receives the ServletContext as an argument, so the only per-instance
 * state is the context captured in init.
 */
public class Password extends HttpServlet {

    private static final long serialVersionUID = -6516888381038529061L;
    public static final Logger LOGGER = Logger.getLogger(Password.class.getName());
    /**
     * Stays null until init runs; the static handlers use it only to forward to the forgot and
     * password JSPs.
     */
    ServletContext context = null;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = config.getServletContext();
    }
    
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
       // POST and GET are handled the same way, since every value is read with getParameter
       // whichever verb was used.
       doGet(req,res);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        HttpServletRequest request = req;
        HttpServletResponse response = res;
        String uri = request.getRequestURI();
        String path = request.getContextPath();
        LOGGER.log(Level.FINE, "Password URI {0}",uri);
        // Each route needs an exact match on context path plus suffix; a URI that matches none of
        // them gets an empty response.
        if(uri.equals(path+"/password"))
        {
            Password.DO(request,response,context);
            return;
        }
        if(uri.equals(path+"/password/reset"))
        {
            Password.CHANGE(request,response,context);
            return;
        }
        if(uri.equals(path+"/password/selectpref"))
        {
            String prefOption= request.getParameter("prefOption");
            try {
                User user =  IAMUtil.getCurrentUser();
                String portalid=request.getParameter("portal_id");
                String portalName=request.getParameter("portal_name");
                String portalDomain=request.getParameter("portal_domain");
                // A portal_id, when given, must equal the current user's getZaid() ignoring case,
                // so one portal's page cannot start recovery for a user of another.
                if(Util.isValid(portalid) && !portalid.equalsIgnoreCase(user.getZaid())){
                    Util.setErrorResponse(response,Util.getI18NMsg(request,"IAM.UNAUTHORIZED.REQUEST"));
                    return;
                }
                // A missing prefOption makes equals throw, and the catch below turns that into the
                // generic Z101 error; any value other than otp or email writes nothing from this
                // branch.
                if(prefOption.equals("otp"))
                {
                    String phoneNumber = request.getParameter("mobile");
                    boolean isRecoveryNumber = false;
                    // The submitted mobile must equal one of the user's recovery numbers exactly
                    // as stored, with no normalising of format; anything else raises PH107, which
                    // is reported as the generic error.
                    AccountsProto.Account.User.UserMobile[] recoveryMobiles = PhoneUtil.getUserRecoveryNumbers(user);
                    if(recoveryMobiles != null && phoneNumber != null){
                        for(AccountsProto.Account.User.UserMobile recoveryMobile : recoveryMobiles){
                            if(phoneNumber.equals(recoveryMobile.getMobile())){
                                isRecoveryNumber = true;
                                break;
                            }
                        }
                    }
                    if(!isRecoveryNumber){
                        throw new IAMException(IAMException.IAMErrorCode.PH107);
                    }
                    // The value returned by sendVerificationCode is saved as "vcid" in the temp
                    // token JSON; verifyotp and resendcode later read it back, so this call must
                    // finish before either endpoint can work.
                    updateTempTokenForUser(user, phoneNumber, SMS.sendVerificationCode(String.valueOf(user.getZUID()), phoneNumber, SMS.SMSType.verification_sms, null, SMSUtil.getMobileVerificationMessage(user.getZUID(), user.getLanguage(),null), AccountsInternalConst.MobileSMSUseCase.fp) , req,res);
                    String verifyMobileUrl=Util.getCurrentIAMServerURL(request)+"/ui/unauth/verifyMobile.jsp";
                    // Only one portal parameter is carried to the verify page, in the order
                    // portal_id, then portal_domain, then portal_name.
                    if(Util.isValid(portalid)){
                        verifyMobileUrl+="?portal_id="+Util.encode(portalid);
                    }else if(Util.isValid(portalDomain)){
                        verifyMobileUrl+="?portal_domain="+Util.encode(portalDomain);
                    }else if(Util.isValid(portalName)){
                        verifyMobileUrl+="?portal_name="+Util.encode(portalName);
                    }
                    // serviceurl is URL-encoded before it is appended, while servicename is
                    // appended as it was received.
                    verifyMobileUrl=Util.isValid(request.getParameter("serviceurl"))? (IAMUtil.appendParam(verifyMobileUrl, "serviceurl", Util.encode(request.getParameter("serviceurl")))) : verifyMobileUrl;
                    verifyMobileUrl=Util.isValid(request.getParameter("servicename"))?(IAMUtil.appendParam(verifyMobileUrl, "servicename", request.getParameter("servicename"))) : verifyMobileUrl;
                    Util.setSuccessResponse(response,verifyMobileUrl,null);
                    return;
                }
                else if(prefOption.equals("email"))
                {
                    String emailid = request.getParameter("email");
                    // The chosen address must resolve to the same getZUID() as the current user;
                    // if no user is found for it, the call throws and the catch answers with the
                    // generic error.
                    if(Util.USERAPI.getUser(emailid).getZUID()!=user.getZUID()){
                        throw new IAMException(IAMException.IAMErrorCode.PH107);
                    }
                    // sendEmail is called while prefOption is still on the request, so
                    // isBackupEmailorMobile returns false and the links are really mailed;
                    // clearing the fp temp token afterwards ends the OTP path for this attempt.
                    String msg = sendEmail(request,response,emailid,user,"", AccountsConstants.AccountType.PERSONAL.name());
                    Util.clearTempToken(request, response, AccountsConstants.TokenType.fp);
                    // Any string that sendEmail returns, such as "success-" plus a hint or a
                    // localised error, is written as plain text; only a null result leads to the
                    // JSON success reply with the masked address.
                    if(msg != null)
                    {
                        response.setHeader("Content-Type", "text/plain");
                        response.getWriter().print(msg);
                    }
                    else
                    {
                        Util.setSuccessResponse(response,null,Util.getI18NMsg(request,"IAM.FORGOTPASS.SUCCESS.TXT",formatEmail(emailid)));
                    }
                    return;
                }
            } catch (Exception e) {
                Util.setErrorResponse(response,Util.getI18NMsg(request,"IAM.ERROR.CODE.Z101"));
                LOGGER.log(Level.WARNING,"Exception occurred while sending OTP code for password reset",e);
            }
        }
        if (uri.equals(path+"/password/verifyotp")) {
            String otpcode = request.getParameter("otpcode");
            try {
                // A missing code gives an empty response, with no error message.
                if(otpcode==null)
                {
                	return;
                }
                // The thread-local temp token data is expected to hold the "vcid" stored by
                // updateTempTokenForUser during the selectpref otp step.
                JSONObject jsonResponse = Util.getTempAuthTokenDataFromThreadLocal();
                String vcid=jsonResponse.getString("vcid");
                AccountsProto.Account.User.AuthToken at=Util.getTempAuthTokenFromThreadLocal();
                // The stored code must still be valid for the token owner's getZaid()/getZuid()
                // and must equal the submitted code exactly.
                AccountsProto.Account.User.UserVerificationCode uv = Util.getValidUserVerificationCode(at.getParent().getZaid() ,at.getParent().getZuid() , vcid );
                if(uv != null && uv.getVerificationCode().equals(otpcode) ){
                    User user = Util.USERAPI.getUser(IAMUtil.getLong(at.getParent().getZuid()));
                    // Overwriting the stored code with "0" means the code just used no longer
                    // matches if it is submitted again.
                    AccountsProto.Account.User.UserVerificationCode verificationCode=AccountsProto.Account.User.UserVerificationCode.newBuilder().setVerificationCode("0").build();
                    RestProtoUtil.PUT(Accounts.getUserVerificationCodeURI(user.getZaid(),user.getZUID(),vcid),verificationCode);
                    String serviceurl = Announcement.getReturnUrl(request, user);
                    // The reset link is issued for the mobile number on the verification record
                    // and returned as the success URL; the fp temp token is then cleared so the
                    // flow cannot be replayed.
                    String url = Util.getResetPassordLink(user,Util.getPasswordDigestExpiryHours(),serviceurl,uv.getMobileNo(),request);
                    Util.setSuccessResponse(response,url,null);
                    Util.clearTempToken(request, response, AccountsConstants.TokenType.fp);
                }
                else
                {
                    Util.setErrorResponse(response,Util.getI18NMsg(request,"IAM.PHONE.INVALID.VERIFY.CODE"));

                }
            } catch (Exception e) {
            	Util.setErrorResponse(response,Util.getI18NMsg(request,"IAM.ERROR.CODE.Z101"));
                LOGGER.log(Level.WARNING,"Exception occurred while verifying OTP code for password reset",e);
            }
        }
        // A resend reuses the same vcid, so the new SMS updates the existing verification record
        // and verifyotp keeps working with the temp token it already has; the language comes from
        // the "lang" saved earlier.
        if(uri.equals(path+"/password/resendcode"))
        {
            try
            {
                JSONObject jsonResponse = Util.getTempAuthTokenDataFromThreadLocal();
                AccountsProto.Account.User.AuthToken at=Util.getTempAuthTokenFromThreadLocal();
                // With no temp auth token there is no user to send to, so the token data is logged
                // and a generic error returned.
                if(at!=null)
                {
                    String vcid=jsonResponse.getString("vcid");
                    AccountsProto.Account.User.UserVerificationCode uv = Util.getValidUserVerificationCode(at.getParent().getZaid() ,at.getParent().getZuid() , vcid );
                    SMS.sendVerificationCode(String.valueOf(at.getParent().getZuid()),uv.getMobileNo(), SMS.SMSType.verification_sms, vcid, SMSUtil.getMobileVerificationMessage(IAMUtil.getLong(at.getParent().getZuid()), jsonResponse.optString("lang"),null), AccountsInternalConst.MobileSMSUseCase.fp_resend);
                    Util.setSuccessResponse(response,null,Util.getI18NMsg(request,"IAM.RECOVERY.CODE.SENT"));

                }
                else
                {
                    LOGGER.log(Level.WARNING,"user is null. Response: {0}",jsonResponse.toString());
                    Util.setErrorResponse(response,Util.getI18NMsg(request,"IAM.ERROR.CODE.Z101"));
                }
            }
            catch (Exception e)
            {
                Util.setErrorResponse(response,Util.getI18NMsg(request,"IAM.ERROR.CODE.Z101"));
                LOGGER.log(Level.WARNING, "@@@@FEDERATED SIGNIN: Exception in Authenticating user", e);
            }
        }
    }

    /**
     * Dispatch order matters when several parameters are present: crossdcDigest wins, then DIGEST,
     * then email, then the password-option pair; with none of them the forgot page is shown.
     */
    public static void DO(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws ServletException,IOException
    {
        String digest = request.getParameter("DIGEST");
        String emailid = request.getParameter("email");
        String resetoptiondigest = request.getParameter("resetoptiondigest");
        String userEmailcount = request.getParameter("count");
        String ispasswordOption = request.getParameter("ispasswordOption");
        String crossdcDigest = request.getParameter("crossdcDigest");
        if(Util.isValid(crossdcDigest))
        {
            TOREMOTEDC(request,response,context);
        }
        else if(Util.isValid(digest))
        {
            CONFIRM(request,response,context);
        }
        else if(Util.isValid(emailid))
        {
            SEND(request,response,context);
        }
        else if((Util.isValid(resetoptiondigest) || Util.isValid(userEmailcount))&&Util.isValid(ispasswordOption))
        {
            PASSWORDOPTIONS(request,response);
        }
        else
        {
            context.getRequestDispatcher("/ui/unauth/forgot.jsp").forward(request,response);
        }
    }

    /**
     * Validates a RESET_PASSWORD digest from a mailed link and either forwards to password.jsp
     * with the digest as uid, which CHANGE later reads, or returns to the forgot page with a
     * localised message.
     */
    public static void CONFIRM(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws ServletException,IOException
    {
        String digest = request.getParameter("DIGEST");
        // A DIGEST exactly 32 characters long is turned away before any lookup, with the
        // invalid-reset message.
        if(digest.length() == 32)
        {
            request.setAttribute("msg",Util.getI18NMsg(request,"IAM.ERROR.INVALID_PASSWORD_RESET"));
            context.getRequestDispatcher("/ui/unauth/forgot.jsp").forward(request,response);
            return;
        }
        String failure = null;
        String serviceurl = null;
        User user = null;
        try
        {
            // The lookup is limited to the RESET_PASSWORD digest type, so a digest of another
            // type, such as PASSWORDRESET_OPTION, is not found here.
            AccountsProto.Account.Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest,new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.RESET_PASSWORD.dbValue()));
            if(accDigest != null)
            {
                try
                {
                    serviceurl = accDigest.getServiceUrl();
                    // A usable digest needs a non-empty getZid() and an expiry time later than
                    // now; otherwise the failure key is set.
                    if(Util.isValid(accDigest.getZid()))
                    {
                        if(accDigest.getExpiryTime() > System.currentTimeMillis())
                        {
                            long zuid = Long.parseLong(accDigest.getZid());
                            user = Util.USERAPI.getUser(zuid);
                            String digestEmail = accDigest.getEmailId();
                            // When the digest target is an email address it must still be one of
                            // the user's emails; when it is a phone number it must be a registered
                            // user mobile or equal the primary email; a target that is neither
                            // gets no further check.
                            if(IAMUtil.isValidEmailId(digestEmail) && user.getEmail(digestEmail)==null)
                            {
                                failure = "IAM.ERROR.INVALID_PASSWORD_RESET";
                            }else if(Util.isValidPhone(digestEmail)){
                                AccountsProto.Account.User.UserMobile um= Accounts.getUserMobileURI(user.getZaid(),user.getZUID(),digestEmail).GET();
                                if(um==null && !user.getPrimaryEmail().equals(digestEmail)) {
                                    failure = "IAM.ERROR.INVALID_PASSWORD_RESET";
                                }
                            }
                        }
                        else
                        {
                            failure = "IAM.ERROR.INVALID_PASSWORD_RESET";
                        }
                    }
                    else
                    {
                        failure = "IAM.ERROR.INVALID_PASSWORD_RESET";
                        LOGGER.log(Level.WARNING, "Invalid Enteries found in Password reset");
                    }
                }
                catch(Exception ex)
                {
                    // Exceptions in this block are only logged at INFO; they do not set a failure
                    // key.
                    LOGGER.log(Level.INFO, null, ex);
                }
            }
            else
            {
                failure = "IAM.ERROR.INVALID_PASSWORD_RESET";
            }
            // Only a found user with no failure key reaches the reset page; the security question
            // is attached so the page can ask for the answer that CHANGE checks.
            if (user != null && failure == null) {
                AccountsProto.Account.User.SecurityQA qa = Accounts.getSecurityQAURI(user.getZaid(),user.getZUID()).GET();
                if(qa!=null)
                {
                    request.setAttribute("passInfo",qa.getQuestion());//NO I18N
                }
                request.setAttribute("USER", user);//NO I18N
                if(Util.isValid(serviceurl.trim()))
                {

                    request.setAttribute("serviceurl", serviceurl);//NO I18N
                }
                context.getRequestDispatcher("/ui/unauth/password.jsp?uid=" + digest).forward(request,response);//NO I18N
                return;
            }
        }
        catch(Exception sqe)
        {
            LOGGER.log(Level.WARNING,"Exception occured while processing password DIGEST", sqe);
            // Any failure outside the inner block is shown as the remote-server error.
            failure = "IAM.ERROR.REMOTE_SERVER_ERROR";
        }
        // The stored value is a message key until here; if translating it throws, the raw key
        // stays in failure and is shown as is.
        try{
            failure = Util.getI18NMsg(request,failure);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO,"@@@Password : Exception occured while getting I18N message",e);
        }
        request.setAttribute("msg",failure);
        context.getRequestDispatcher("/ui/unauth/forgot.jsp").forward(request,response);
    }


    /**
     * Applies the new password for a RESET_PASSWORD digest passed as uid and writes a plain-text
     * status: "success", "loginName_same", "invalid_answer" or a localised error.
     */
    public static void CHANGE(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws ServletException,IOException
    {
        String password = request.getParameter("pwd");
        String digestEmailid = "";
        // Boolean.valueOf gives true only for "true" in any case, so a missing flag leaves those
        // sessions untouched.
        boolean removedevicesessions = Boolean.valueOf(request.getParameter("removedevicesessions"));
        boolean removewebsessions = Boolean.valueOf(request.getParameter("removewebsessions"));
        // Surrounding spaces are removed from both the password and the security answer before
        // they are compared or stored.
        if(password != null)
        {
            password = password.trim();
        }
        String answer = request.getParameter("ans");
        if(answer != null)
        {
            answer = answer.trim();
        }
        String digest = request.getParameter("uid");
        if(!Util.isValid(digest))
        {
            request.setAttribute("msg",Util.getI18NMsg(request,"IAM.ERROR.INVALID_PASSWORD_RESET"));
            context.getRequestDispatcher("/ui/unauth/forgot.jsp").forward(request,response);
            return;
        }
        User user = null;
        try
        {
            AccountsProto.Account.Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest,new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.RESET_PASSWORD.dbValue()));
            if(accDigest != null)
            {
                try
                {
                    // The digest's target is kept apart so that, after a successful reset, it can
                    // be compared with the user's only email address.
                    digestEmailid = accDigest.getEmailId();
                    if(Util.isValid(accDigest.getZid()))
                    {

                        if(accDigest.getExpiryTime() > System.currentTimeMillis())
                        {
                            Long zuid = Long.parseLong(accDigest.getZid());
                            user = Util.USERAPI.getUser(zuid.longValue());
                            String digestEmail = accDigest.getEmailId();
                            // Stricter than CONFIRM: any non-empty target that is neither one of
                            // the user's emails nor a registered mobile clears the user, so the
                            // request ends with the invalid-reset message.
                            if (Util.isValid(digestEmail) && user.getEmail(digestEmail) == null) {
                                if(Accounts.getUserMobileURI(user.getZaid(),user.getZUID(),digestEmail).GET() == null) { //No i18n
                                    user = null;
                                    LOGGER.log(Level.INFO, "Reset Password - Trying to reset password with the DIGEST which is sent to user disassociated email address. ZUID is {0}, disassociated email is {1}", new Object[]{zuid, digestEmail}); //No i18n
                                }
                            }
                        }
                        else
                        {
                            // An expired digest is deleted here; user stays null, so the reply is
                            // the invalid-reset message.
                            LOGGER.log(Level.INFO, "Failed - Expired digest given to reset password");
                            try
                            {
                               Accounts.getDigestURI("system",accDigest.getDigest()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.RESET_PASSWORD.dbValue())).build().DELETE();
                            }
                            catch(Exception e)
                            {
                                LOGGER.log(Level.INFO, "Exception in Deleting Invitation", e);
                            }
                        }
                    }
                    else
                    {
                        LOGGER.log(Level.WARNING, "Invalid Enteries found in Password reset");
                    }
                }
                catch(Exception ex)
                {
                    LOGGER.log(Level.INFO, null, ex);
                }
            }
            if(user != null)
            {

                if(Util.isValid(password))
                {
                    LOGGER.log(Level.FINE,"The user to be updated is {0}", user);
                    AccountsProto.Account.User.SecurityQA qa = Accounts.getSecurityQAURI(user.getZaid(),user.getZUID()).GET();
                    // The answer check passes when there is no security QA, when its question is
                    // empty, when the stored answer is null, or when the answers match ignoring
                    // case; for example a stored "Paris" and a submitted " paris " (trimmed to
                    // "paris") pass.
                    if(qa == null ||  (qa!= null && (!Util.isValid(qa.getQuestion()) || qa.getAnswer() == null || qa.getAnswer().equalsIgnoreCase(answer))))
                    {
                        // A password equal to the user's getZohoID() value is refused with
                        // "loginName_same".
                        if(user.getZohoID() == null || !user.getZohoID().equals(password))
                        {
                                // A false result is reported as an expired link; an IAMException
                                // thrown by the reset is handled further down with the
                                // password-policy message.
                                if(CSPersistenceAPIImpl.resetPassword(user.getZUID(),password))
                                {
                                    try
                                    {
                                        // Deleting the digest after a successful reset keeps the
                                        // link from being used again; a failed delete is only
                                        // logged and the reset still stands.
                                        Accounts.getDigestURI("system",accDigest.getDigest()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.RESET_PASSWORD.dbValue())).build().DELETE();
                                    }
                                    catch(Exception e)
                                    {
                                        LOGGER.log(Level.INFO, "Exception in Deleting reset password digest", e);
                                    }
                                    try
                                    {
                                        // Each cleanup sits in its own try, so a failure closing
                                        // web sessions still lets the device and API sessions be
                                        // removed and the success reply go out.
                                        if(removewebsessions)
                                        {
                                            Util.USERAPI.closeAllSessions(user.getZUID());
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        LOGGER.log(Level.WARNING,"Exception occurred while close old sessions for the ZUID "+ user.getZUID() , e);
                                    }
									try
									{
										if(removedevicesessions)
										{
											Util.AUTHAPI.deleteAllISCTicket(user.getZUID(),false);
											OAuth2Util.removeAllApiSessions(user);
										}
									}
									catch(Exception e)
									{
										LOGGER.log(Level.WARNING,"Exception occurred while deleting existing authtokens for the ZUID "+user.getZUID(), e);
									}								
                                    // When the user has exactly one real email address, the digest
                                    // was sent to it, and it is the unconfirmed primary address,
                                    // its status is set to 1, since the reset link reached that
                                    // address.
                                    List<UserEmail> email_ids = user.getEmails();
                                    List<UserEmail>email_only = new ArrayList<UserEmail>();
                                    for (UserEmail userEmail : email_ids) {
                                        if(userEmail.isEmailId()){
                                            email_only.add(userEmail);
                                        }
                                    }
                                    if(email_only.size() ==1)
                                    {
                                        String invitedEmail = email_only.get(0).getEmailId();
                                        if(digestEmailid.equals(invitedEmail))
                                        {
                                            boolean isConfirmedMail = user.getEmail(invitedEmail).isConfirmed();
                                            if(!isConfirmedMail)
                                            {
                                                try
                                                {
                                                    if(user.getEmail(invitedEmail).isPrimary())
                                                    {
                                                        boolean changeEmailStatus = CSPersistenceAPIImpl.changeUserEmailStatus(invitedEmail,1);
                                                        LOGGER.log(Level.INFO, "email status Changed successfully " , changeEmailStatus);
                                                    }

                                                }
                                                catch(Exception e)
                                                {
                                                    LOGGER.log(Level.WARNING, "Exception occured while change Email Status");
                                                }

                                            }
                                        }
                                    }
                                    response.getWriter().println("success");//No I18N
                                }
                                else
                                {
                                    response.getWriter().println(Util.getI18NMsg(request,"IAM.PASS.LINK.EXPIREDIAM.PASSWORD.ERROR.PASSWORD_LINK_EXPIRED"));//No I18N
                                }
                        }
                        else
                        {
                            response.getWriter().println("loginName_same");//No I18N
                        }
                    }
                    else
                    {

                        response.getWriter().println("invalid_answer");//No I18N
                    }
                }
                else
                {
                    response.getWriter().println(Util.getI18NMsg(request,"IAM.ERROR.PASS.EMPTY"));//No I18N
                }
            }
            else
            {
                response.getWriter().println(Util.getI18NMsg(request,"IAM.ERROR.INVALID_PASSWORD_RESET"));//No I18N
            }
        }
        catch(IAMException sqe)
        {
            // Password-policy violations arrive as IAMException and are answered with the message
            // for their error code.
            response.getWriter().println(Util.getPasswordPolicyErrorMessage(sqe.getErrorCodeObj()));
            LOGGER.log(Level.WARNING, "Error while resetting the password ",sqe);
            LOGGER.log(Level.WARNING,"Password update failed {0}",sqe.getMessage());
            LOGGER.log(Level.WARNING,"For user {0}",user);
            LOGGER.log(Level.WARNING,null,sqe);
        }
        catch(Exception e)
        {
            response.getWriter().println(Util.getI18NMsg(request,"IAM.ERROR.GENERAL"));//No I18N
            LOGGER.log(Level.WARNING,"Password update failed {0}",e.getMessage());
            LOGGER.log(Level.WARNING,"For user {0}",user);
            LOGGER.log(Level.WARNING,null,e);

        }
    }





    /**
     * Starts a reset from an entered email or mobile; it needs a valid captcha unless the call is
     * a POST relayed from another DC location carrying a valid dcdigest for this address.
     */
    public static void SEND(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws ServletException,IOException
    {
        String captcha = request.getParameter("captcha");
        // A request with no captcha parameter at all just renders the forgot page with a blank
        // message.
        if(captcha == null)
        {
            request.setAttribute("msg","");
            context.getRequestDispatcher("/ui/unauth/forgot.jsp").forward(request,response);
            return;
        }
        String emailid = request.getParameter("email");
        String cdigest = request.getParameter("cdigest");
        String dcCSRFDigest = request.getParameter("dcdigest");

        // DO routes here only when email is valid, so emailid is non-null; lower-casing makes
        // lookups and the DC CSRF check ignore case.
        emailid = emailid.toLowerCase();

        if(!Util.isValid(captcha) || !Util.isValid(cdigest) || !com.zoho.accounts.actions.unauth.JCaptcha.verifyCaptcha(cdigest,captcha))
        {
            // A failed captcha is tolerated only for the relayed cross-DC POST; access-control
            // headers are then set so the originating location can read this response.
            if(("post".equalsIgnoreCase(request.getMethod())) && dcCSRFDigest != null && com.zoho.accounts.internal.util.Util.validateDCCsrfCookie(emailid,dcCSRFDigest,request.getParameter("dsrc")))
            {
                CrossDomainUtil.setAccessControlHeaders(request,response);
            }
            else
            {
                response.getWriter().println("invalid_hip");//No I18N
                return;
            }
        }
        // The captcha is removed once checked, so the same answer cannot be reused for a second
        // request.
        com.zoho.accounts.actions.unauth.JCaptcha.deleteCaptcha(cdigest);

        long ZUID = -1;
        User user = null;
        String accountType = AccountsConstants.AccountType.PERSONAL.name();
        String msg = "success";
        try
        {
            user = Util.USERAPI.getUser(emailid);
            String orgemail = null;
            if(user != null)
            {
                AccountsProto.Account.AuthDomain.Saml saml = Util.getSamlAuthDomainForUser(user);
                // The reset is refused for SAML users when SAML is enabled, other sign-in is
                // disallowed (value 0), and the user either belongs to a different getZaid() than
                // the SAML domain or is not the org super admin.
                if (saml != null && saml.getIsSamlEnabled() && ((!saml.getParent().getZaid().equals(user.getZaid()) || !user.isOrgSuperAdmin())) && saml.getOtherSigninAllowed() == 0) {
                    //SAML user - forgot password
                    Org org = Util.ORGAPI.getOrg(user.getZOID());
                    Long orgContact = org.getOrgContact();
                    response.setHeader("Content-Type","text/plain");//No i18N
                    // When getOrgContact() is -1 the generic SAML message is sent without a
                    // contact address.
                    if(orgContact != -1){
                        UserEmail userPrimaryEmail = Util.USERAPI.getPrimaryEmail(orgContact);
                        orgemail = (userPrimaryEmail != null) ? userPrimaryEmail.getEmailId() : orgemail;
                        response.getWriter().println("saml_user:"+Util.getI18NMsg(request,"IAM.SAML.FORGET.PASSWORD.ERRORMSG",orgemail));//No i18N
                        return;
                    }
                    response.getWriter().println("saml_user:"+Util.getI18NMsg(request,"IAM.SAML.FORGET.PASSWORD.ERROR"));//No i18N
                    return;
                }
                // The fp temp token cookie set here is what the selectpref, verifyotp and
                // resendcode endpoints later rely on.
                Util.setTempTokenCookie(request,response,null, AccountsConstants.TokenType.fp,user, Long.valueOf(-1L));
            }
        }
        catch(Exception sqe)
        {
            LOGGER.log(Level.WARNING,"Exception occured while getting the user " + ZUID, sqe);
        }
        Boolean isPhoneNumberSignupEnabled = AccountsConfiguration.SIGNUP_PHONENUMBER_REQUIRED.toBooleanValue();
        if(user == null)
        {
            // An address unknown here is looked up by DC location; if one is found, the original
            // parameters plus dcdigest, dsrc and crossdc=true are POSTed to that location's
            // /password and its reply is passed back word for word.
            SystemResourceProto.DCLocation location = GeoDCHandler.getUserLocation(emailid);
            if(location!=null)
            {
                HashMap<String, String> headersMap = new HashMap<String, String>();
                headersMap.put("Origin",DCLUtil.getPresentLocation().getServerUrl());
                headersMap.put("Referer",DCLUtil.getPresentLocation().getServerUrl());
                String dcMsg = CSUtil.connectAndPost(location.getServerUrl().concat("/password"),IAMUtil.getParameterString(request).concat("&dcdigest="+ com.zoho.accounts.internal.util.Util.generateDCCsrfCookie(emailid)).concat("&dsrc="+DCLUtil.getLocation()).concat("&crossdc=true"),headersMap);
                DCLUtil.setDCLCookies(response,location);
                response.getWriter().println(dcMsg);//No I18N
            }
            else
            {
                LOGGER.log(Level.FINE, "Wrong emailid for password reset {0}", emailid);
                // The not-found reply names mobile numbers too when phone-number signup is
                // required by configuration.
                if(isPhoneNumberSignupEnabled){
                    response.getWriter().println("no_such_email_or_mobile");
                }
                else{
                response.getWriter().println("no_such_email");//No I18N
                }
            }
            return;
        }
        String portalid = request.getParameter("portal_id");
        String portalDomain=request.getParameter("portal_domain");
        OrgDomain od=null;
        if(Util.isValid(portalDomain)){
            try{
                od=Util.ORGAPI.getOrgDomain(portalDomain);
            }catch(IAMException iex){
                LOGGER.log(Level.WARNING,"Exception occured while getting org domain object "+portalDomain,iex);
            }
        }
        // portal_id must equal the user's getZaid(), and portal_domain must resolve to an org
        // domain with the user's getZOID(); a failed domain lookup leaves od null and is refused
        // as well.
        if((Util.isValid(portalid) && !portalid.equalsIgnoreCase(user.getZaid())) || (Util.isValid(portalDomain) && (od==null || od.getZOID()!=user.getZOID()))){
            response.setHeader("Content-Type","text/plain");//No i18N
            response.getWriter().println("not_authorized_access");
            return;
        }
        if(!user.isActive())
        {
            LOGGER.log(Level.FINE, "in active user{0}", emailid);
            response.setHeader("Content-Type","text/plain");//No i18N
            response.getWriter().println("inactive_user");//No I18N
            return;
        }
        else if((!user.isConfirmed()) && (user.getMobileScreenName() != null)){
            LOGGER.log(Level.FINE, " Unverified Mobile number for password reset {0}", emailid);
            response.setHeader("Content-Type","text/plain");
            response.getWriter().println("unconfirmed_primary_number");
            return;
        }
        accountType = AccountsConstants.AccountType.ORG.name();
        Org org = null;
        try
        {
            org = user.isOrgUser() ? Util.ORGAPI.getOrg(user.getZOID()) : null;
            // For an org that uses SAML authentication, non-excluded users get "success" without
            // any mail being sent.
            if (org != null && org.isUsingSAMLAuthentication() && !Util.isSAMLExcludedUser(user)) {
                LOGGER.log(Level.FINE, "Password reset request for SAML account. emailId is {0}, SAML is {1}", new Object[]{emailid, org.getChangePasswordURL()});//No i18N
                response.setHeader("Content-Type","text/plain");//No i18N
                response.getWriter().print("success");//No i18N
                return;
            }
        }
        catch (IAMException ex)
        {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        try
        {
            // An IAMException from sendEmail is logged and msg keeps its "success" value.
            msg = sendEmail(request, response, emailid, user, msg, accountType);
        } catch (IAMException e) {
            LOGGER.log(Level.SEVERE, "Exception ocurred while sending mail for password reset", e);
        }
        // "selectpref" means isBackupEmailorMobile has already written the JSON reply, so nothing
        // more may be written.
        if("selectpref".equals(msg))
        {
            return;
        }
        response.setHeader("Content-Type","text/plain");//No i18N
        response.getWriter().println(msg);
    }

    /**
     * Masks an email for display and returns non-email input unchanged; only letters, marks,
     * digits and dots are starred, so characters such as '-' or '_' stay visible.
     */
    public static String formatEmail(String emailId) {
        try {
            if (!com.zoho.accounts.internal.util.Util.isValidEmailId(emailId)) {
                return emailId;
            }
            int index = emailId.indexOf('@');
            // Keeps the first two characters and the characters around the '@', masking the rest
            return emailId.substring(0, 2) + //No I18N
                    ((((index - 1) >= 2) ? emailId.substring(2, index - 1).replaceAll("[\\p{L}\\p{M}\\p{N}.]", "*") : "")) //No I18N
                    + emailId.substring(((index > 2) ? index - 1 : (index + 2)), index + 2) //No I18N
                    + emailId.substring(index + 2).replaceAll("[\\p{L}\\p{M}\\p{N}.]", "*"); //No I18N

        } catch (Exception e) {
            // On any exception the input is returned unmasked.
            LOGGER.log(Level.SEVERE, "Exception while "
                    + "formatting email", emailId);
        }
        return emailId;

    }
    /**
     * Returns true once it has written a response (the option JSON, a cross-DC redirect JSON, or
     * an error) and false when it wrote nothing, so the caller goes on to mail links.
     */
    public static boolean isBackupEmailorMobile(HttpServletRequest request,HttpServletResponse response,User user,String emailid)
    {
        // A request that already carries prefOption comes from the selectpref step, where the user
        // has picked a channel, so the list is not offered again.
        if(request.getParameter("prefOption")!=null){
            return false;
        }// No i18N
        try
        {
            response.setContentType("application/json");// No i18N
            String crossdc=request.getParameter("crossdc");// No i18N
            JSONObject json = new JSONObject();
            JSONArray jsonArray= new JSONArray();
            AccountsProto.Account.User.UserMobile [] userMobiles=PhoneUtil.getUserRecoveryNumbers(user);
            ArrayList<String> recoveryMobiles=new ArrayList<String>();
            if(userMobiles!=null){
                for(AccountsProto.Account.User.UserMobile mobile:userMobiles){
                    recoveryMobiles.add(mobile.getMobile());
                }
            }
            List<String> confirmeduserEmails = getBlockedDomainReoveryOptions(user);
            if(confirmeduserEmails != null && confirmeduserEmails.size() > 0) {
                for (String ue : confirmeduserEmails) {
                    String formattedEmail = formatEmail(ue);
                    if(Util.isValid(formattedEmail))
                    {
                        // Each address is sent as a masked display value plus its real value
                        // encrypted under a named key; only addresses whose masked form is
                        // non-empty are listed.
                        jsonArray.put(new JSONObject().put("email", formattedEmail).put("encryptedval", CryptoUtil.encrypt("tfasecret", ue)));//No i18N
                    }
                }
            }
            boolean noRecovery=true;
            json.put("listofemails",jsonArray);//No i18N
            if(jsonArray.length() != 0){
                noRecovery=false;
            }
            jsonArray=new JSONArray();
            for(String mobile :recoveryMobiles) {
                // All digits except the last two are starred, for example "+919876543210" becomes
                // "+**********10"; a number shorter than two characters throws and ends in the
                // error reply.
                jsonArray.put(new JSONObject().put("mobile", mobile.substring(0, mobile.length() - 2).replaceAll("[0-9]", "*") + mobile.substring(mobile.length() - 2)).put("encryptedval", CryptoUtil.encrypt("tfasecret", mobile)));//No i18N
            }
            json.put("listofmobiles",jsonArray);//No i18N
            if(jsonArray.length() != 0){
                noRecovery=false;
            }
            // With no email and no mobile to offer it returns false, and the caller falls back to
            // its normal path.
            if(noRecovery){
                return false;
            }
            json.put("status","select_prefoption");//No i18N
            if(crossdc!=null)
            {
                // For a cross-DC request the option JSON is stored as the args of a
                // PASSWORDRESET_OPTION digest that expires 86400000 ms (24 hours) from now, and
                // the reply is a URL on this location that TOREMOTEDC consumes.
                long resetPeriodinMilliseconds = System.currentTimeMillis()+86400000l;
                String serviceurl=request.getParameter("serviceurl") !=null ? request.getParameter("serviceurl") : Util.getIAMURL();// No i18N
                String servicename=request.getParameter("servicename") !=null ? request.getParameter("servicename") : Util.getIAMServiceName();// No i18N
                AccountsProto.Account.Digest.Builder digestBuilder = AccountsProto.Account.Digest.newBuilder().setZid(user.getZaid()).setServiceUrl(serviceurl).setExpiryTime(resetPeriodinMilliseconds).setZidType("account").setEmailId(emailid).setAppName(servicename).setArgsData(json.toString()).setDigestType(AccountsConstants.DigestType.PASSWORDRESET_OPTION.dbValue());
                Accounts.DigestURI digestURI = Accounts.getDigestURI("system").POST(digestBuilder.build());//No I18N
                String digest = digestURI.getResourceInstance();
                // The posted digest's resource instance is decrypted with a named key before it is
                // placed in the URL as crossdcDigest.
                digest = CryptoUtil.decrypt("iamsecret",digest);//No I18N
                JSONObject urlJson = new JSONObject();
                urlJson.put("crossdc",crossdc);// No i18N
                urlJson.put("load_password_url",DCLUtil.getPresentLocation().getServerUrl()+"/password?crossdcDigest="+digest+"&email="+Util.encode(request.getParameter("email")));// No i18N
                response.getWriter().print(urlJson);
                return true;
            }
            response.getWriter().print(json);
            return true;
        }
        catch(Exception e)
        {
            // Any failure still returns true, because the error reply has already been written and
            // the caller must not write again.
            LOGGER.log(Level.SEVERE,"Exception ocurred while sending OTP to the mobile : "+ emailid, e);
            Util.setErrorResponse(response,Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
            return true;
        }
    }
    /**
     * Chooses among three cases by the domain of emailid: the blocked email domain, a domain not
     * hosted with mail for the user's org, or a hosted one; only the middle case mails links.
     * Returns "selectpref", a localised error, or "success-" plus a recovery hint.
     */
    public static String sendEmail(HttpServletRequest request, HttpServletResponse response, String emailid,
                                   User user, String msg, String accountType) throws  IAMException {
        // The domain is the text after the '@'; an address with no '@' or several '@' gives an
        // empty domain.
        String emailIdDomain = emailid.split("@").length == 2 ? emailid.split("@")[1] : "";//No i18N
        OrgDomain orgDomain = null;
        boolean isHostedDomain = false;
        UserEmail orgSuperAdminEmailid = null;
        if (user.isOrgUser()) {
            try {
                orgDomain = user.isOrgUser() ? Util.ORGAPI.getOrgDomain(emailIdDomain) : null;
            } catch (IAMException ex) {
                LOGGER.log(Level.SEVERE, "Exception ocurred while getting Org domain", ex);
            }
            // A domain counts as hosted only when it is verified, belongs to the user's getZOID(),
            // and isDomainHostedWithMail confirms it.
            isHostedDomain = (orgDomain != null && orgDomain.isVerified()
                    && orgDomain.getZOID() == user.getZOID()) ? Util.isDomainHostedWithMail(orgDomain.getDomainName()) : false;
            Org org1 = user.isOrgUser() ? Util.ORGAPI.getOrg(user.getZOID()) : null;

            try {
                orgSuperAdminEmailid = Util.USERAPI.getPrimaryEmail(org1.getOrgContact());
            } catch (IAMException e) {
                LOGGER.log(Level.SEVERE, "Exception ocurred while getting OrgContact", e);
            }
        }
        String language = user.getLanguage();
        String country = user.getCountry();
        Locale localeInfo = I18NUtil.getLocale(language, country);
        String localeLanguage = localeInfo != null ? localeInfo.toString() : language;
        String fName = user.getFirstName();
        String secondaryEmails = getVerifiedSecondaryEmail(user);
        boolean emailHaveSecondaryEmail = Util.isValid(secondaryEmails);
        String primaryAndSecEmails = emailHaveSecondaryEmail ? emailid + "," + secondaryEmails : emailid;
        String primaryEmail = user.getPrimaryEmail();
        boolean isPrimaryEmail = primaryEmail.equals(emailid);
        String to = isPrimaryEmail ? primaryAndSecEmails : primaryEmail + "," + emailid;
        String serviceurl = request.getParameter("serviceurl");//No i18N
        // The requested service URL is kept only when it is trusted for this user; otherwise links
        // return to the default IAM URL.
        serviceurl = Util.isValid(serviceurl) && IAMUtil.isTrustedDomain(user.getZUID(), serviceurl) ? serviceurl : Util.getIAMURL();
        List<String> recoveryEmailIDs = new ArrayList<String>();
        String list = "";
        Boolean isPhoneNumberSignupEnabled = AccountsConfiguration.SIGNUP_PHONENUMBER_REQUIRED.toBooleanValue();
        // For the blocked domain no mail is sent: it offers choices when phone signup is on, or
        // computes a hint for the reply.
        if (Util.getBlockedEmailIdDomain().equals(emailIdDomain)) {
            recoveryEmailIDs =  getBlockedDomainReoveryOptions(user);
            if(isPhoneNumberSignupEnabled) {
                if (isBackupEmailorMobile(request, response, user, emailid)) {
                    return "selectpref";
                }
            }
            if((recoveryEmailIDs == null || recoveryEmailIDs.isEmpty()) && user.isOrgUser() && !user.isOrgSuperAdmin())
            {
                list = orgSuperAdminEmailid != null ? getHiddenEmail(orgSuperAdminEmailid.getEmailId()) : "";
            }

        } else if (!isHostedDomain) {
            try {
                if(isPhoneNumberSignupEnabled) {
                    if (isBackupEmailorMobile(request, response, user, emailid)) {
                        return "selectpref";
                    }
                }
                String[] params= {user.getZuid()};
                // The per-user limit is checked before any mail goes out, and
                // BruteForceController.increment counts the request only after all mails are sent.
                if(DosControllerUtil.isUserTransactionLimitExceeded(params)) {
                    LOGGER.log(Level.INFO, "@@@@@Email sent is blocked due to threshold reach - zuid:{0}, mail_type:{1}", new Object[]{IAMUtil.getCurrentUser().getZuid(), SendMail.MailType.RESET_PASSWORD.name()});
                    return Util.getI18NMsg(request, "IAM.USER.TRANSACTION.LIMIT.REACHED");
                }
                String supportEmailID = (String) AccountsConfiguration.SUPPORT_EMAILID.getValue();
                JSONObject dataJson = new JSONObject();
                dataJson.put(MailUtil.MailConstants.FIRST_NAME.toString(), fName);//No i18N
                dataJson.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".." + File.separator + "images");//No i18N
                dataJson.put("SUPPORT_EMAIL_ID", supportEmailID);
                // Each recipient gets its own reset link; dataJson is reused and its "URL"
                // overwritten each time, and entries that are not valid addresses are skipped.
                String[] toAddress = to.split(",");
                for (String address : toAddress) {
                    if (IAMUtil.isValidEmailId(address)) {
                        String url = Util.getResetPassordLink(user, Util.getPasswordDigestExpiryHours(), serviceurl, address,request);
                        dataJson.put("URL", url);//No i18N
                        SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.RESET_PASSWORD, address, dataJson);
                        sendMail.setLanguage(localeLanguage);
                        sendMail.send();
                    }
                }
                BruteForceController.increment(AccountsInternalConst.AdvanceBruteForceControllerUsecases.userTn.name(), params);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occured while send reset password template for the emailId " + emailid, e);
                return Util.getI18NMsg(request, "IAM.ERROR.REMOTE_SERVER_ERROR");
            }

        } else {
            recoveryEmailIDs = getUserAletrnateEmailAddress(user);
            if(isPhoneNumberSignupEnabled) {
                if (isBackupEmailorMobile(request, response, user, emailid)) {
                    return "selectpref";
                }
            }
            if((user.isOrgUser() && !user.isOrgSuperAdmin()) && ( recoveryEmailIDs == null || recoveryEmailIDs.isEmpty())) {
                list = orgSuperAdminEmailid != null ? getHiddenEmail(orgSuperAdminEmailid.getEmailId()) : "";
            }
        }
        // The hint after "success-" is "norecoveryoptions" for the blocked domain with no
        // alternates, "contactsupport" for a super admin on a hosted domain, or a masked
        // super-admin address; with none of these the reply is just "success-".
        if (!Util.isValid(list) && Util.getBlockedEmailIdDomain().equals(emailIdDomain) && (recoveryEmailIDs == null || recoveryEmailIDs.isEmpty())) {
            list = "norecoveryoptions";//No i18N
        } else if (!Util.isValid(list) && isHostedDomain && (recoveryEmailIDs == null || recoveryEmailIDs.isEmpty())) {
            if(user.isOrgSuperAdmin()){
                list = "contactsupport";
            }
            else{
            list = orgSuperAdminEmailid != null ? getHiddenEmail(orgSuperAdminEmailid.getEmailId()) : "";
            }
        }
        msg = "success-" + list;//No i18N
        return msg;
    }
    public static String getHiddenEmail(String email) {
        String[] emailPartition = email.split("@");
        String name = emailPartition[0];
        String domain = null;
        if (emailPartition.length > 1) {
            domain = emailPartition[1];
        }
        int n = Math.round(name.length() / 3);
        String nameFirst = name.substring(0, n);
        String nameLast = name.substring(n, name.length()).replaceAll(".", "*");//No i18N
        String emailid = nameFirst + nameLast;
        if (IAMUtil.isValid(domain)) {

            // A domain without a dot makes indexOf return -1 and this substring throw.
            String firstDomain = domain.substring(0, domain.indexOf('.'));//No i18N
            String lastDomain = domain.substring(firstDomain.length(), domain.length());
            int m = Math.round(firstDomain.length() / 3);
            String firsDomainFirst = firstDomain.substring(0, m);
            String firstDomainLast = firstDomain.substring(m, firstDomain.length()).replaceAll(".", "*");//No i18N
            emailid = emailid + "@" + (firsDomainFirst + firstDomainLast) + lastDomain;
        }


        return emailid;
    }

    /**
     * Returns up to two confirmed, non-primary email addresses, each followed by a comma, or an
     * empty string when there are none.
     */
    private static String getVerifiedSecondaryEmail(User user) {
        List<UserEmail> listEmail = user.getEmails();
        String emailList = "";//No i18N
        int i = 0;
        for (UserEmail userEmail : listEmail) {
            if (userEmail.isConfirmed() && !userEmail.isPrimary() && userEmail.isEmailId()) {
                if (i == 2) {
                    break;
                }
                emailList = emailList + userEmail.getEmailId() + ",";//NO I18N
                i++;
            }
        }
        return emailList;
    }
    /**
     * Handles a choice from a PASSWORDRESET_OPTION digest: its JSON args hold emailCount,
     * requestedEmail and email0, email1 and so on; count picks indexes into that list, links go to
     * the picked addresses and the digest is deleted. With ispasswordOption false, the digest is
     * deleted and the reply is a cancel token.
     */
    public static void PASSWORDOPTIONS(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
    {
        String resetoptiondigest = request.getParameter("resetoptiondigest");
        String requestedEmail = "";
        String userEmailcount = request.getParameter("count");
        String serviceurl=request.getParameter("serviceurl");//No i18N
        Boolean ispasswordOption = Boolean.valueOf(request.getParameter("ispasswordOption"));
        long ZUID = -1;
        User user = null;
        AccountsProto.Account.Digest digest=null;
        String to="";
        String accountType= AccountsConstants.AccountType.PERSONAL.name();
        if(Util.isValid(resetoptiondigest))
		{
			try
			{
				digest = com.zoho.accounts.internal.util.Util.getDigest(resetoptiondigest,new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.PASSWORDRESET_OPTION.dbValue()));
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.WARNING,"",ex);
			}
		}
		String[] emailIds=null;
		// Everything needs a found, unexpired digest with args, a count, and ispasswordOption
		// true; any other case drops to the cancel or invalid branch below.
		if((Util.isValid(resetoptiondigest) && Util.isValid(digest) && Util.isValid(digest.getArgsData()) && digest.getExpiryTime()>System.currentTimeMillis()) && (Util.isValid(userEmailcount)) && ispasswordOption)
        {
            try{
                JSONObject jobj=new JSONObject(digest.getArgsData());
                int emailCount=Integer.parseInt(jobj.getString("emailCount"));
                requestedEmail=jobj.getString("requestedEmail");
                emailIds=new String[emailCount];
                for(int count=0;count<emailCount;count++){
                    // A JSON error while reading the args is only logged; requestedEmail may then
                    // stay empty, and the user lookup below answers "no_such_email".
                    emailIds[count]=(jobj.getString("email"+count)!=null?jobj.getString("email"+count):"");
                }
            }catch(Exception e){
                LOGGER.log(Level.WARNING,"jsonException: "+requestedEmail,e);
            }
            try
            {
                user = Util.USERAPI.getUser(requestedEmail);
                if(user != null)
                {
                    ZUID = user.getZUID();
                }
            }
            catch(Exception sqe)
            {
                LOGGER.log(Level.WARNING,"Exception occured while getting the user " + ZUID, sqe);
            }
            if(user == null)
            {
                LOGGER.log(Level.FINE, "Wrong emailid for password reset {0}", requestedEmail);
                response.getWriter().println("no_such_email");
                return;
            }
            if(!user.isActive())
            {
                LOGGER.log(Level.FINE, "in active user{0}", requestedEmail);
                response.getWriter().println("inactive_user");
                return;
            }
            if(Util.isValid(userEmailcount) && user!=null && Util.isValid(emailIds)){
                accountType = AccountsConstants.AccountType.ORG.name();
                for(int i=0;i<emailIds.length;i++){
                    // A single index with more than one stored email picks that one address;
                    // otherwise each comma-separated index is used, for example count "0,2" over
                    // [a, b, c] gives to = "a,c,". A single index over one stored email also takes
                    // this path and gains a trailing comma.
                    if(userEmailcount.indexOf(',') == -1&&user!=null&&emailIds.length>1){
                        int ueCount=Integer.parseInt(userEmailcount);
                        if(i == ueCount){
                            to=emailIds[i];
                        }
                    } else {
                        String[] userEmailNumber = userEmailcount.split(",");
                        for (String ueNumber : userEmailNumber) {
                            int counts = Integer.parseInt(ueNumber);
                            if (i == counts) {
                                to = to + emailIds[i] + ",";
                            }
                        }
                    }
                }
            }
            try {
                String language = user.getLanguage();
                String country = user.getCountry();
                Locale localeInfo = I18NUtil.getLocale(language, country);
                String localeLanguage = localeInfo != null ? localeInfo.toString() : language;
                String fName = user.getFirstName();
                serviceurl = Util.isValid(serviceurl) && IAMUtil.isTrustedDomain(user.getZUID(), serviceurl) ? serviceurl : Util.getIAMURL();
                String supportEmailID = (String)AccountsConfiguration.SUPPORT_EMAILID.getValue();
                JSONObject dataJson = new JSONObject();
                dataJson.put(MailUtil.MailConstants.FIRST_NAME.toString(), fName);//No i18N
                dataJson.put("IMG_PATH", com.zoho.accounts.internal.util.Util.getServerHome() + File.separator + ".." + File.separator + "images");//No i18N
                dataJson.put("SUPPORT_EMAIL_ID", supportEmailID);
                // A comma in to means a list: it is split and only valid addresses are mailed; the
                // single-address path sends to to as it is.
                if(to.indexOf(',')!=-1){
                    String[] toAddress=to.split(",");
                    for(String address:toAddress){
                        if(IAMUtil.isValidEmailId(address)){
                            String url = Util.getResetPassordLink(user ,Util.getPasswordDigestExpiryHours() , serviceurl, address,request);
                            dataJson.put("URL",url);//No i18N
                            SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.RESET_PASSWORD, address,dataJson);
                            sendMail.setLanguage(localeLanguage);
                            sendMail.send();
                        }
                    }
                }
                else{
                    String url = Util.getResetPassordLink(user ,Util.getPasswordDigestExpiryHours() , serviceurl, to,request);
                    dataJson.put("URL",url);//No i18N
                    SendMail sendMail = SendMail.getNewInstance(SendMail.MailType.RESET_PASSWORD, to,dataJson);
                    sendMail.setLanguage(localeLanguage);
                    sendMail.send();
                }
                // The option digest is deleted only after every mail has gone out, so a failure
                // keeps it for a retry before expiry.
                Accounts.getDigestURI("system",digest.getDigest()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.PASSWORDRESET_OPTION.dbValue())).build().DELETE();
                response.getWriter().println("password_reset_email_sent");
                return;
            }
            catch(Exception e)
            {
                LOGGER.log(Level.WARNING,"Exception occured while send reset password template for the emailId " + requestedEmail, e);
                response.getWriter().println(Util.getI18NMsg(request,"IAM.ERROR.REMOTE_SERVER_ERROR"));
                return;
            }
        }
        else if(!ispasswordOption && Util.isValid(digest))
        {
            try
            {
                Accounts.getDigestURI("system",digest.getDigest()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.PASSWORDRESET_OPTION.dbValue())).build().DELETE();
            }
            catch(ResourceException ex)
            {
                LOGGER.log(Level.WARNING,"",ex);
            }
            response.getWriter().println("cancel_password_option");
            return;
        }
        response.getWriter().println("invalid_password_reset");//No I18N
    }
    /**
     * Consumes a crossdcDigest made by isBackupEmailorMobile: the stored option JSON becomes the
     * prefData attribute, crossdc is flagged, the digest is deleted, and an fp temp token is set
     * for the digest's user before forgot.jsp is shown.
     */
    public static void TOREMOTEDC(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws ServletException,IOException
    {
        String digest = request.getParameter("crossdcDigest");//No i18N
        String failure = null;
        try
        {
            AccountsProto.Account.Digest digestObj = com.zoho.accounts.internal.util.Util.getDigest(digest,new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.PASSWORDRESET_OPTION.dbValue()));
            // A missing or expired digest skips this block with failure still null, so getI18NMsg
            // is then called with null and its result becomes msg.
            if(digestObj!=null && digestObj.getExpiryTime()>System.currentTimeMillis())
            {
                String digestArgs = digestObj.getArgsData();
                request.setAttribute("prefData",digestArgs);
                request.setAttribute("crossdc",true);
                try
                {
                    Accounts.getDigestURI("system",digestObj.getDigest()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.PASSWORDRESET_OPTION.dbValue())).build().DELETE();
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.WARNING,"Exception while deleting cross dc digest",e);
                }
                User user = Util.USERAPI.getUser(digestObj.getEmailId());
                if(user != null)
                {
                    Util.setTempTokenCookie(request,response,null, AccountsConstants.TokenType.fp,user, Long.valueOf(-1L));
                }
                context.getRequestDispatcher("/ui/unauth/forgot.jsp").forward(request,response);
                return;
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING,"Exception while handling password reset from remote dc",e);
            failure = "IAM.ERROR.REMOTE_SERVER_ERROR";
        }
        try{
            failure = Util.getI18NMsg(request,failure);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING,null,e);
        }
        request.setAttribute("msg",failure);
        context.getRequestDispatcher("/ui/unauth/forgot.jsp").forward(request,response);
    }

    /**
     * For org users returns getUserAletrnateEmailAddress; otherwise returns every address outside
     * the blocked domain, confirmed or not. An address without '@' makes index 1 throw.
     */
    public static List<String> getBlockedDomainReoveryOptions(User user)
    {

        List<UserEmail> userEmails = user.getEmails();
        List<String> userEmailList=new ArrayList<String>();
        if(user.isOrgUser())
        {
            userEmailList = getUserAletrnateEmailAddress(user);
        }
        else
        {
            for(UserEmail userEmail:userEmails)
            {
                String ue=userEmail.getEmailId();
                if(userEmail.isEmailId()) {
                    String useremailIdDomain = (ue.split("@")!=null )?ue.split("@")[1]:"";
                    if (!Util.getBlockedEmailIdDomain().equals(useremailIdDomain)) {
                        userEmailList.add(ue);
                    }
                }
            }
        }
        return userEmailList;
    }
    /**
     * Like getBlockedDomainReoveryOptions but returns UserEmail objects, and for org users uses
     * getOrgUserAletrnateEmailAddress, which does not require addresses to be confirmed.
     */
    public static List<UserEmail> getOtherDomainUserEmails(User user)
    {

        List<UserEmail> userEmails = user.getEmails();
        List<UserEmail> userEmailList=new ArrayList<UserEmail>();
        if(!user.isOrgUser())
        {
            for(UserEmail userEmail:userEmails)
            {
                String ue=userEmail.getEmailId();
                if(userEmail.isEmailId()) {
                    String useremailIdDomain = (ue.split("@")!=null )?ue.split("@")[1]:"";
                    if (!Util.getBlockedEmailIdDomain().equals(useremailIdDomain)) {
                        userEmailList.add((userEmail));
                    }
                }
            }
        }
        if(user.isOrgUser())
        {
            userEmailList = getOrgUserAletrnateEmailAddress(user);
        }
        return userEmailList;
    }
    public static List<UserEmail> getOrgUserAletrnateEmailAddress(User user)
    {
        // Caches the hosted result per domain, so each distinct domain triggers only one
        // getOrgDomain lookup; a failed lookup skips that address and is not cached.
        Map<String, Boolean> isDomainHosted = new HashMap<String, Boolean>();
        List<UserEmail> alternateEmails = new ArrayList<UserEmail>();
        if (user.isOrgUser()) {
            boolean isOrgUserHostedDomain =false;
            List<UserEmail> userEmails = user.getEmails();
            for (UserEmail email : userEmails) {
                if(email.isEmailId())
                {
                    String userEmail = email.getEmailId();
                    String userEmailDomain = userEmail.split("@")!=null? userEmail.split("@")[1] : "";
                    OrgDomain orgDomain;
                    try {
                        if (!isDomainHosted.containsKey(userEmailDomain)) {
                            orgDomain = Util.ORGAPI.getOrgDomain(userEmailDomain);
                            isOrgUserHostedDomain = ((orgDomain != null) && orgDomain.isVerified() && (orgDomain.getZOID() == user.getZOID()) && (!userEmailDomain.equals(Util.getBlockedEmailIdDomain()))) ? Util.isDomainHostedWithMail(orgDomain.getDomainName()) : false;
                            isDomainHosted.put(userEmailDomain, isOrgUserHostedDomain);
                        } else {
                            isOrgUserHostedDomain= isDomainHosted.get(userEmailDomain);
                        }
                        if (!isOrgUserHostedDomain) {
                            alternateEmails.add(email);
                        }
                    } catch (IAMException e) {
                        LOGGER.log(Level.SEVERE, "Exception ocurred while getting the org domain", e);
                    }

                }
            }
        }
        return alternateEmails;
    }
    public static String getuserHiddenEmail(String email) {
        String[] emailPartition = email.split("@");
        String name = emailPartition[0];
        String domain = emailPartition[1];
        String nameLast = "";
        String nameMiddle = "";
        String nameFirst = "";
        int n= Math.round(name.length() / 3);
        if(name.length() < 10) {
            nameFirst = name.substring(0,n);
            nameLast = name.substring(n, name.length()).replaceAll(".", "*");

        }
        else if(name.length() >= 10)
        {
            nameFirst = name.substring(0,3);
            nameMiddle = name.substring(3,(name.length()-2)).replaceAll(".", "*");
            nameLast = name.substring((name.length()-2),name.length());

        }
        String firstDomain = domain.substring(0, domain.indexOf('.'));
        String lastDomain = domain.substring(firstDomain.length(), domain.length());
        int m = Math.round(firstDomain.length() / 3);
        String firsDomainFirst = firstDomain.substring(0, m);
        String firstDomainLast = firstDomain.substring(m, firstDomain.length()).replaceAll(".", "*");
        return nameFirst + nameMiddle + nameLast + "@" + (firsDomainFirst + firstDomainLast) + lastDomain;
    }
    public static List<String> getUserAletrnateEmailAddress(User user)
    {
        // Lists only confirmed addresses on domains that are not hosted with mail for the user's
        // org; getOrgDomain runs for every address, while the hosted check itself is worked out
        // once per domain. A non-org user gets an empty list.
        Map<String, Boolean> isDomainHosted = new HashMap<String, Boolean>();
        List<String> alternateEmails = new ArrayList<String>();
        if (user.isOrgUser()) {
            boolean isOrgUserHostedDomain =false;
            List<UserEmail> userEmails = user.getEmails();
            for (UserEmail email : userEmails) {
                if(email.isEmailId())
                {
                    String userEmail = email.getEmailId();
                    String userEmailDomain = userEmail.split("@")!=null? userEmail.split("@")[1] : "";
                    OrgDomain orgDomain;
                    try {
                        orgDomain = Util.ORGAPI.getOrgDomain(userEmailDomain);
                        if (!isDomainHosted.containsKey(userEmailDomain)) {
                            isOrgUserHostedDomain = ((orgDomain != null) && orgDomain.isVerified() && (orgDomain.getZOID() == user.getZOID()) && (!userEmailDomain.equals(Util.getBlockedEmailIdDomain()))) ? Util.isDomainHostedWithMail(orgDomain.getDomainName()) : false;
                            isDomainHosted.put(userEmailDomain, isOrgUserHostedDomain);
                        } else {
                            isOrgUserHostedDomain = isDomainHosted.get(userEmailDomain);
                        }
                        if (!isOrgUserHostedDomain && email.isConfirmed()) {
                            alternateEmails.add(userEmail);
                        }
                    } catch (IAMException e) {
                        LOGGER.log(Level.SEVERE, "Exception ocurred while getting the org domain", e);
                    }

                }
            }
        }
        return alternateEmails;
    }
    /**
     * Saves vcid, mobile and, when present, the language as JSON on the current temp auth token;
     * the verifyotp and resendcode endpoints read them back. A failure is only logged, so a later
     * verifyotp fails when it tries to read vcid.
     */
    private static void updateTempTokenForUser(User user,String mobile,String verificationCode, HttpServletRequest request,HttpServletResponse response)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("vcid",verificationCode);
            json.put("mobile", mobile);
            json.putOpt("lang",user.getLanguage());
            AccountsProto.Account.User.AuthToken at=Util.getTempAuthTokenFromThreadLocal();
            CSPersistenceAPIImpl.updateTempTokenDetails(user, at.getToken(), json.toString());
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception ocurred while updating temp token for the user. Mobile : "+mobile , e);
        }

    }
}
