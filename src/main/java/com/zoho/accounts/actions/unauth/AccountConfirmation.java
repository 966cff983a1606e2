/*
 * Serves the account-confirmation page and its password follow-up for emails verified through a
 * digest link. showAccountConfirmationPage decodes the digest, hands non-client-portal requests to
 * the Confirmation servlet, and otherwise looks up the email, decides via isSecureRequest whether
 * a password is needed, and confirms at once when it is not. When a password is needed, the page's
 * form posts to validatePasswordAndConfirmAccount, which checks the password before calling the
 * same confirmAccount. Confirmation sets the email verified, then marks the digest validated.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.IPInfo;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.accounts.webclient.servlet.Confirmation;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AccountConfirmation extends ZohoActionSupport
{

    private static final long serialVersionUID = -7088500559367266814L;
    private static final Logger LOGGER = Logger.getLogger(AccountConfirmation.class.getName());

    public void showAccountConfirmationPage() throws Exception
    {
        boolean isClientPortal = false;
        String zuid = null;
        String zaid = null;
        String digest = request.getParameter("digest");
        String appName = "AaaServer";
        // A missing digest parameter leaves digestObj null, so zuid and zaid stay null and the
        // client-account check below only passes on a dedicated client server.
        AccountsProto.Account.Digest digestObj=digest!=null? Util.getDigest(digest, null):null;
        if(digestObj!=null)
        {
            zuid = digestObj.getZid();
            zaid = RestProtoUtil.getZAIDFromZUID(zuid);
        }
        if(ClientPortalUtil.isClientServer() || (ClientPortalUtil.isSharedClientServer() && zaid != null && ClientPortalUtil.isClientAccount(zaid)))
        {
            isClientPortal = true;
        }
        if(!isClientPortal)
        {
            Confirmation.showAccountConfirmationPage(request,response);
            return;
        } 
        response.setContentType("text/html");
        Map<String, Object> tagMap = new HashMap<String, Object>();
        String emailId = "";
        // Default target after confirmation: the request's redirect URL when the first Util flag
        // is set, otherwise the IAM base URL; a digest service URL may replace it further down.
        String redirectUrl = com.adventnet.iam.internal.Util.isFujixerox() ? com.adventnet.iam.internal.Util.getRedirectURL(request) : com.adventnet.iam.internal.Util.getIAMURL();
        boolean isValidDigest = false, isConfirmedEmail = false,isPasswordRequired = false;
        String cuZaid = "";
        String reqUri = IAMUtil.getCurrentRequest().getRequestURI();

        if(digestObj!=null)
        {
            isPasswordRequired = isSecureRequest(request, digestObj);
            emailId = digestObj.getEmailId();
            
            // A null result means the digest's email is no longer on that user, so isValidDigest
            // stays false and nothing is confirmed.
            AccountsProto.Account.User.UserEmail ue=Accounts.getUserEmailURI(zaid, zuid, emailId).GET();
            if(ue != null){
                
                isValidDigest = true;
                isConfirmedEmail = ue.getIsVerified();
                if(reqUri.startsWith("/cu") || ClientPortalUtil.isClientServer() || (ClientPortalUtil.isSharedClientServer() && zaid != null && ClientPortalUtil.isClientAccount(zaid)))
                {
                    // The client account id is the second path segment of the request URI
                    cuZaid = reqUri.split("/")[2];
                    // Example: for "/cu/123/confirm", split gives "", "cu", "123", so cuZaid is
                    // "123"; the digest stays valid only if its zaid is also "123", and an
                    // already-invalid digest stays invalid.
                    isValidDigest = isValidDigest ? cuZaid.equals(zaid) : isValidDigest;
                    // Client portal confirmation never asks for a password, overriding whatever
                    // isSecureRequest returned.
                    isPasswordRequired = false;
                }
                
                // Confirms without a password only for a valid digest whose email is not yet
                // verified, so a repeat visit writes nothing.
                if(isValidDigest  && (!isPasswordRequired) && (!isConfirmedEmail)){
                    confirmAccount(digestObj,zaid, zuid);
                }
            }
            // The digest's service URL is passed through getTrustedURL for this user before it
            // replaces the redirect, and is ignored when the first Util flag is set.
            redirectUrl = (!com.adventnet.iam.internal.Util.isFujixerox()) && (digestObj.getServiceUrl() != null) ? com.adventnet.iam.internal.Util.getTrustedURL(IAMUtil.getLong(zuid), digestObj.getServiceUrl()) : redirectUrl;
            if(com.adventnet.iam.internal.Util.isValid(digestObj.getAppName()))
            {
                appName = digestObj.getAppName();
            }
        }
        // The service URL is URL-encoded first and then HTML-attribute encoded, since it is
        // embedded as a query value inside a link attribute; the link is empty when no password is
        // required.
        String resetPasswordLink = (isPasswordRequired) ? com.adventnet.iam.internal.Util.getIAMURL()+"/password"+"?serviceurl="+IAMEncoder.encodeHTMLAttribute(com.adventnet.iam.internal.Util.encode(redirectUrl)) : "";
        tagMap.put("reset_password_link", resetPasswordLink );
        tagMap.put("redirectUrl", IAMEncoder.encodeHTMLAttribute(redirectUrl));
        tagMap.put("emailId", IAMEncoder.encodeHTML(emailId));
        tagMap.put("isConfirmedEmail", isConfirmedEmail);
        tagMap.put("isValidDigest", isValidDigest);
        tagMap.put("resend_help_link", com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.EMAIL.RESENDVERIFICATION.LINK"));
        tagMap.put("copyrightYear", com.adventnet.iam.internal.Util.getCopyRightYear());
        tagMap.put("isPasswordRequired", isPasswordRequired);
        // Same client-portal test as at the top; the first branch loads the standard confirmation
        // screen by app name, the second the client screen with the extra arguments that call
        // takes.
        if(!(ClientPortalUtil.isClientServer() || (ClientPortalUtil.isSharedClientServer() && zaid != null && ClientPortalUtil.isClientAccount(zaid))))
        {
            TemplateLoader.loadScreenContent(request, appName, AccountsConstants.Screen.ACCOUNT_CONFIRMATION.getScreenName(), tagMap, response.getWriter());
        }
        else
        {
            TemplateLoader.loadScreenContent(request, null, appName, AccountsConstants.Screen.CLIENT_ACCOUNT_CONFIRMATION.getScreenName(), tagMap, response.getWriter(),true);
        }
    }

    /**
     * Answers in JSON with "result": "success" on confirmation, or an i18n error message for a bad
     * digest, wrong password, or an A102 resource error.
     */
    public void validatePasswordAndConfirmAccount() throws Exception
    {
        String digest = request.getParameter("digest");
        String password = request.getParameter("password");
        
        AccountsProto.Account.Digest digestObj=Util.getDigest(digest, null);
        AjaxResponse ar= new AjaxResponse(AjaxResponse.Type.JSON).setResponse(response);
        
        if(digestObj!=null)
        {
            String zuid = digestObj.getZid();
            String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
            // The final false argument is passed through unchanged; the password is checked
            // against the user and account named by the digest, not the logged-in session.
            if(AuthUtil.verifyPassword(zaid, zuid, password, false))
            {
                try
                {
                    confirmAccount(digestObj,zaid, zuid);
                    ar.addToData("result", "success").print();
                }
                catch(ResourceException e)
                {
                    // Only A102 is turned into an invalid-request message; any other resource
                    // error propagates to the caller.
                    if(e.getErrorCodeObj() != ResourceException.ResourceErrorCode.A102)
                    {
                        throw e;
                    }
                    ar.addError(com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.INVALID.REQUEST")).print();
                }
            }
            else
            {
                ar.addError(com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.ERROR.INVALID_PASSWORD")).print();
            }
        }
        else {
            ar.addError(com.adventnet.iam.internal.Util.getI18NMsg(request,"IAM.INVALID.REQUEST")).print();
        }
    }

    /**
     * Shared by both entry points, so the password step and the no-password path end in the same
     * two writes.
     */
    private void confirmAccount(AccountsProto.Account.Digest digestObj,String zaid, String zuid) throws Exception
    {
        if(digestObj != null)
        {
            String emailID=digestObj.getEmailId();
            // The email is verified before the digest is marked validated, so the digest update is
            // not reached if the email update throws.
            Accounts.getUserEmailURI(zaid, zuid, emailID).PUT(AccountsProto.Account.User.UserEmail.newBuilder().setIsVerified(true).build());
            Accounts.getDigestURI("system", digestObj.getDigest()).PUT(AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
        }
    }
    
    /**
     * Returns true when confirmation must be guarded by a password. Checks run in order: global
     * configuration, a reAuthRequired flag stored in the digest, a logged-in user who lacks the
     * digest's email on a non-client account, then an IP region mismatch for the digest's user.
     */
    private boolean isSecureRequest(HttpServletRequest request, AccountsProto.Account.Digest digestObj) throws IAMException
    {
        try {
            if("true".equals(AccountsConfiguration.getConfiguration("accounts.verification.with.password","false"))) {
                return true;
            }
            // The digest's argument data must parse as JSON; a parse failure falls to the catch
            // and makes the password required.
            JSONObject args = new JSONObject(digestObj.getArgsData());
            String reAuthRequired = "reAuthRequired";
            if(args != null && args.has(reAuthRequired) && args.getBoolean(reAuthRequired)){
                return true;
            }
            boolean needReAuth = false;
            // A different signed-in user only forces re-authentication when the account named by
            // the digest's ZAID argument is not a client account.
            if (IAMUtil.getCurrentUser() != null && IAMUtil.getCurrentUser().getEmail(digestObj.getEmailId()) == null)
            {
                AccountsProto.Account account = Accounts.getAccountURI(args.getString(AccountsConstants.DigestParams.ZAID.dbValue())).GET();
                needReAuth = !(account.getAccountType().equalsIgnoreCase(AccountsConstants.AccountType.CLIENT.name()));
            }
            if(!needReAuth) {
                User uObj = null;
                // Only user-type digests are checked by IP; other types skip the check and need no
                // password at this step.
                if(digestObj.getZidType().equals(IAMUtil.ZIDType.USER.name())) {
                    uObj = com.adventnet.iam.internal.Util.USERAPI.getUser(IAMUtil.getLong(digestObj.getZid()));
                }
                if(uObj != null) {
                    String ipAddress = uObj.getProperty("IP_ADDRESS", null);
                    String currentIp = request.getRemoteAddr();
                    
                    // A stored IP that differs from the caller's needs the password unless both IPs
                    // resolve to region info and the regions match; a failed lookup also needs it,
                    // as in ConfirmationResource.isPasswordRequired.
                    if(ipAddress != null && !ipAddress.equalsIgnoreCase(currentIp)) {
                        IPInfo info = IPInfo.getIPInfo(ipAddress);
                        IPInfo currentIPinfo = info != null ? IPInfo.getIPInfo(currentIp) : null;
                        if(currentIPinfo == null || !info.getRegion().equalsIgnoreCase(currentIPinfo.getRegion())) {
                            needReAuth = true;
                        }
                    }
                }
            }
            if(needReAuth) {
                // Saving the flag into the digest means later visits with the same link return
                // true at the reAuthRequired check without repeating the lookups.
                args.put(reAuthRequired, true);
                Accounts.getDigestURI("system", digestObj.getDigest()).PUT(AccountsProto.Account.Digest.newBuilder().setArgsData(args.toString()).build());
            }
            return needReAuth;
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while validating digest",e);
        }
        return true;
    }

}
