/*
 * Serves the page and actions behind a service-organization invitation link. validate() resolves
 * the request's "digest" parameter into a stored invitation digest and fills the instance fields.
 * showInvitationPage, executeAcceptInvitation and executeRejectInvitation then work only from
 * those fields, so validate() has to run first. Accepting registers a new account for the invited
 * email, marks the digest validated, sets the invitation status to 1 and adds the new user to the
 * org with the invited role. Rejecting sets the status to 2 and deletes the digest.
 */
package com.zoho.accounts.actions.unauth;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.servlet.PasswordValidator;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.CrossDomainUtil;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.ajax.AjaxResponse;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.QueryString;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.RepresentationProto;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.StorageTransferer;
import com.zoho.resource.util.RESTConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SOrgInvitation extends ZohoActionSupport {
    private static final long serialVersionUID = -5712303214160548604L;
    private static final Logger LOGGER = Logger.getLogger(SOrgInvitation.class.getName());

    /**
     * Raw digest string from the request; validate() overwrites the empty default with the
     * "digest" parameter, which may be null.
     */
    private String digest = "";
    /**
     * App whose templates and configuration are used; validate() falls back to this default when
     * the digest names an unknown service.
     */
    private String appName = "AaaServer";
    private String app_display_name = "";
    private String emailId = null;
    /**
     * True when someone other than the invited user is signed in, so the page can offer a logout
     * first.
     */
    private boolean islogoutNeeded = false;
    private String currentloggedInuser = null;
    private AccountsProto.Account.Digest digestObj = null;
    private String acceptURL = null;
    private String rejectURL = null;
    /**
     * Set only when the stored service-org invitation was found; every action method checks it
     * before doing any work.
     */
    private boolean isValidRequest = false;
    /**
     * True when the digest was already validated or the invitation status is nonzero, meaning the
     * link was used before.
     */
    private boolean isValidated = false;
    private boolean isReject = false;
    private String serviceUrl = null;
    private User user = null;
    /**
     * True for an enabled org invitation to a new email, and also whenever the invited email
     * already has an account.
     */
    private boolean isSorgInvite = false;
    private AccountsConstants.OrgType ot = null;
    /**
     * Service-org id parsed from the digest's zid; it stays -1 when the org branch is not reached.
     */
    private long zsoid = -1l;
    private String firstName = "";
    private String lastName = "";
    /**
     * Role copied from the invitation and used when the accepted user is added as an org member.
     */
    private int userRole = 0;
    String orgName = "";

    @Override
    public void validate() {
        digest = request.getParameter("digest");
        if (IAMUtil.getCurrentUser() != null) {
            this.islogoutNeeded = true;
            this.currentloggedInuser = IAMUtil.getCurrentUser().getPrimaryEmail();
        }
        // Parameter "r" equal to "true" selects the reject view of the page; any other value shows
        // acceptance.
        this.isReject = "true".equals(request.getParameter("r"));

        if(!Util.isValid(digest)){
            return;
        }

        try {
            // The lookup is limited to ACCOUNT_INVITATION digests, so a digest of another type
            // yields null and nothing is filled.
            this.digestObj = Util.getDigest(digest, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
            if(this.digestObj == null) {
                return;
            }
            if (!digestObj.getIsValidated()) {
                JSONObject digJobj = null;
                if (digestObj.hasArgsData() && Util.isValid(digestObj.getArgsData())) {
                    digJobj = new JSONObject(digestObj.getArgsData());    
                }
                if (IAMUtil.isValid(digestObj.getServiceUrl())) {
                    this.serviceUrl = digestObj.getServiceUrl();
                }
                if (Util.isValid(digestObj.getAppName())) {
                    this.appName = digestObj.getAppName();
                    // An unknown service name falls back to the default app, so app_display_name
                    // is always read from an existing service.
                    Service app = IAMProxy.getInstance().getServiceAPI().getService(this.appName);
                    if (app == null) {
                        this.appName = "AaaServer";
                        app = IAMProxy.getInstance().getServiceAPI().getService(this.appName);
                    }
                    this.app_display_name = app.getDisplayName();
                    if (this.serviceUrl == null) {
                        this.serviceUrl = Util.getAppURL(this.appName);
                    }
                }

                this.emailId = digestObj.getEmailId();
                // Looks up an existing account for the invited email; a non-null user changes both
                // the page and the accept path.
                this.user = com.adventnet.iam.internal.Util.USERAPI.getUser(this.emailId);
                // ZUIDs are compared as strings. If the signed-in user is the invited user, no
                // logout prompt is needed.
                if (islogoutNeeded && (user != null && String.valueOf(user.getZUID()).equals(IAMUtil.getCurrentUser().getZUID() + ""))) {
                    islogoutNeeded = false;
                }
                // Only digests with zid type "sorg" whose args carry ORG_TYPE are treated as
                // service-org invitations.
                if (digJobj.has("ORG_TYPE") && "sorg".equalsIgnoreCase(digestObj.getZidType())) {
                    // Invitation details are loaded only for an email that has no account yet.
                    if (user == null) {

                        this.ot = AccountsConstants.OrgType.valueOf(digJobj.getInt("ORG_TYPE"), true,false);
                        if (this.ot != null) {
                            // The org type's own service replaces the app from the digest; its
                            // display name falls back to the raw service name when the service is
                            // missing.
                            if (!appName.equalsIgnoreCase(ot.getServiceName())) {
                                appName = ot.getServiceName();
                                Service app = IAMProxy.getInstance().getServiceAPI().getService(this.appName);
                                if(app != null) {
                                    this.app_display_name = app.getDisplayName();
                                } else {
                                    this.app_display_name = appName;
                                }
                            }

                            this.zsoid = Long.valueOf(digestObj.getZid());
                            ServiceOrg sorg = com.adventnet.iam.internal.Util.serviceOrgAPI.getServiceOrg(this.ot.getType(), this.zsoid);
                            // A disabled or missing org leaves isSorgInvite false. The invitation
                            // can still be found below, but accept will refuse it.
                            if (sorg != null && sorg.isEnabled()) {
                                isSorgInvite = true;
                                orgName = sorg.getOrgName();
                            } 
                        }
                        // The invitation resource is addressed by the converted org type plus the
                        // raw type, the org id and the email; the accept and reject paths repeat
                        // this same addressing.
                        int type = ServiceOrgUtil.getconvertedOrgType(ot.getType());
                        AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation invite = AccountsInternal.getServiceOrgInvitationURI(type, this.zsoid, this.ot.getType(), this.emailId).GET();
                        if (invite != null) {

                            // A nonzero status means the invitation was already accepted (1) or
                            // rejected (2) by the actions below.
                            if (invite.getStatus() != 0) {
                                this.isValidated = true;
                            }
                            if (IAMUtil.isValid(invite.getFirstName())) {
                                firstName = invite.getFirstName();
                            }
                            if (IAMUtil.isValid(invite.getLastName())) {
                                lastName = invite.getLastName();
                            }
                            if (IAMUtil.isValid(invite.getAcceptUrl())) {
                                acceptURL = invite.getAcceptUrl();
                            }
                            if (IAMUtil.isValid(invite.getRejectUrl())) {
                                rejectURL = invite.getRejectUrl();
                            }
                            userRole = invite.getUserRole();
                            isValidRequest = true;
                        } else {
                            isValidRequest = false;
                        }


                    }
                    // An existing account marks the request as an org invite without setting
                    // isValidRequest, so accept still refuses and the page uses isUserExist.
                    if (user != null) {
                        isSorgInvite = true;
                    }

                }
            } else {
                this.isValidated = true;
            }
        } catch (ResourceException rex) {
            LOGGER.log(Level.WARNING, rex.getMessage(), rex);
        } catch (JSONException jex) {
            LOGGER.log(Level.WARNING, jex.getMessage(), jex);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    /**
     * Renders the SORG_SIGNUP_INVITATION screen of appName, using a tag map built entirely from
     * the fields set in validate().
     */
    public void showInvitationPage() throws Exception {
        this.response.setContentType("text/html");
        Map<String, Object> tagMap = new HashMap<String, Object>();

        // The logout link carries the full current URL, query included, as serviceurl, so the user
        // comes back to this invitation after signing out.
        String currentURL = Util.encode(request.getRequestURL() + "?" + request.getQueryString());
        String logOutURL = IAMUtil.getLogoutURL() + "?serviceurl=" + currentURL;

        tagMap.put("app_display_name", app_display_name);
        tagMap.put("isSorgInvite", isSorgInvite);
        tagMap.put("isvalidrequest", isValidRequest);
        tagMap.put("acceptinvitation", !isReject);
        // Email and current-user values are HTML-encoded because they are written into the page.
        tagMap.put("emailid", IAMEncoder.encodeHTML(emailId));
        tagMap.put("islogoutNeeded", islogoutNeeded);
        tagMap.put("currentloggedInuser", IAMEncoder.encodeHTML(currentloggedInuser));
        tagMap.put("logouturl", IAMEncoder.encodeHTMLAttribute(logOutURL));
        tagMap.put("loginurl", IAMUtil.getLoginURL());
        tagMap.put("firstName", firstName != null ? firstName : "");
        tagMap.put("lastName", lastName != null ? lastName : "");
        tagMap.put("isUserExist", user != null);
        tagMap.put("validated", isValidated);
        tagMap.put("orgname", orgName);
        AppResourceProto.App.Configuration accconf = null;
        // Terms and privacy links are added only when the app has the matching configuration
        // entry; otherwise the template gets no such tag.
        if ((accconf = AppConfiguration.getInstance(appName).getConfiguration("termsurl")) != null) {
            tagMap.put("tos_link",
                    IAMEncoder.encodeHTMLAttribute(accconf.getConfigValue()));
        }

        if ((accconf = AppConfiguration.getInstance(appName).getConfiguration("privacyurl")) != null) {
            tagMap.put("privacy_link",
                    IAMEncoder.encodeHTMLAttribute(accconf.getConfigValue()));
        }
        TemplateLoader.loadScreenContent(request, appName,
                AccountsConstants.Screen.SORG_SIGNUP_INVITATION.getScreenName(), tagMap, response.getWriter());
    }

    /**
     * Registers a new account for the invited email and, on a 200 response, completes the
     * invitation.
     */
    public void executeAcceptInvitation() throws Exception {
        AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
        // Both flags are required. An existing account sets isSorgInvite but not isValidRequest,
        // so it is refused here.
        if(!isValidRequest || !isSorgInvite) {
            ar.addError("IAM.INVALID.INVITATION").print();
            return;
        }

        // Also refuses when the email was registered after the invitation was loaded.
        if(Accounts.getUserEmailURI("system", "_@DOUBLE_SLASH@", emailId).GET() != null) {
            ar.addError("IAM.ERROR.EMAIL.EXISTS").print();
            return;
        }

        String password = request.getParameter("password");
        if(!Util.isValid(password)) {
            ar.addError("password", "IAM.ERROR.ENTER.LOGINPASS").print();
            return;
        }
        String fullName = request.getParameter("fullname");
        String firstName = request.getParameter("firstname");
        String lastName = request.getParameter("lastname");
        // With no "firstname" parameter, "fullname" is used as the first name.
        if(firstName == null && fullName != null){
            firstName = fullName;
        }
        // CORS headers are set before the preflight check, so an OPTIONS preflight returns with
        // headers but without registering.
        CrossDomainUtil.setAccessControlHeaders(request, response);
        if (CrossDomainUtil.isPreflightedRequest(request)) {
            return;
        }

        AccountsProto.Register.Builder registerB = AccountsProto.Register.newBuilder().setAcceptTos(true);
        Accounts.RegisterURI registerURI = Accounts.getRegisterURI();
        if(firstName != null) {
            registerB.setFirstName(firstName);
        }
        if(lastName != null) {
            registerB.setLastName(lastName);
        }
        registerB.setEmail(this.emailId);
        // Marks the invited email as verified for the registration call, since the invitation link
        // itself reached that address.
        registerURI.addAttribute(this.emailId + "_verified", "true");
        registerB.setPassword(password);
        if(Boolean.parseBoolean(request.getParameter("newsletter"))) {
            registerB.setNewsletter(true);
        }
        // Registration skips its own captcha check and, through the header, its mails; the captcha
        // is handled here instead.
        registerURI.addAttribute("isSkipCaptcha", true);
        registerURI.addHeader(RESTConstants.HTTPHeader.DISABLE_MAIL.getName(), "true");
        QueryString qs  = registerURI.getQueryString();
        // After registration the user is sent to the invitation's accept URL, which may be null.
        qs.addParameter("servicename", this.appName).addParameter("redirect_uri", this.acceptURL);
        qs.addParameter("is_ajax", request.getParameter("is_ajax"));
        AccountsProto.Register register = registerB.build();
        String captcha = request.getParameter("captcha");
        String cdigest = request.getParameter("cdigest");

        // The captcha is checked only when one was submitted; with no captcha parameter the
        // request counts as valid.
        boolean isValidCaptcha =true;
        if (Util.isValid(captcha)) {
            isValidCaptcha = JCaptcha.verifyCaptcha(cdigest, captcha);
            AuthHeader authHeader = new AuthHeader().setCaptcha(captcha).setCaptchaDigest(cdigest);
            registerURI.setAuthHeader(authHeader);			
        }
        try {
            if (isValidCaptcha) {
                registerURI.addAttribute("ZA_CURRENT_RESPOSE", this.response);
                registerURI.POST(register);	
            } else {
                RepresentationProto.PBRepresentation.Builder pbrB = RepresentationProto.PBRepresentation.newBuilder().setResourceType(registerURI.getResourceType());
                StorageTransferer.handleException(false, registerURI, pbrB, new IAMException(IAMException.IAMErrorCode.A110));
                registerURI.setRepresentation(new RESTRepresentation(pbrB));
            }
        } catch (ResourceException ex) {
            LOGGER.log(Level.WARNING, "Exception in Invitation : ", ex);
            // For IAM errors that map to a password validator message, the reply uses the
            // password-policy message for the same error code, under the "password" field, and
            // stops.
            if(ex instanceof IAMException){
                String errorMessage = PasswordValidator.getErrorMessage(request, ((IAMException) ex).getErrorCodeObj());
                if(Util.isValid(errorMessage)){
                    errorMessage = com.adventnet.iam.internal.Util.getPasswordPolicyErrorMessage(((IAMException) ex).getErrorCodeObj());
                    ar.addError("password", errorMessage).print();
                    return;
                }

            }
        }

        RESTRepresentation representation = registerURI.getRepresentation();
        RepresentationProto.PBRepresentationOrBuilder pbr = representation.getPBROrBuilder();
        // Only a successful registration validates the digest, sets the invitation status to 1 and
        // adds the new ZUID as a member with userRole.
        if (pbr.getHttpResponseCode()  == 200) {
            Accounts.getDigestURI("system", this.digestObj.getDigest()).PUT(AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
            int type = ServiceOrgUtil.getconvertedOrgType(ot.getType());
            AccountsInternal.getServiceOrgInvitationURI(type, this.zsoid, this.ot.getType(), this.emailId).PUT(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation.newBuilder().setStatus(1).build());
            // The first message of the registration response is the created Register record, which
            // carries the new ZUID.
            AccountsProto.Register reg = (AccountsProto.Register) representation.getMessages().get(0);
            String zuid = reg.getZuid();
            com.adventnet.iam.internal.Util.serviceOrgAPI.addMember(type, this.zsoid, new ServiceOrgMember(Long.valueOf(zuid), this.userRole));
        }

        // The registration representation is returned as is, success or error, with forceRedirect
        // set and wrapped for cross-domain callers.
        ar = new AjaxResponse(AjaxResponse.Type.MESSAGE).addMessage(representation.build());
        ar.addToData("forceRedirect", true);
        String crossResponse = CrossDomainUtil.getResponse(request, response, ar.toString(), false);
        response.getWriter().print(crossResponse);
    }

    /**
     * Marks a valid invitation as rejected, deletes its digest and replies with where to redirect.
     */
    public void executeRejectInvitation() throws Exception {
        AjaxResponse ar = new AjaxResponse(AjaxResponse.Type.JSON).setResponse(this.response);
        if(isValidRequest) {
            ar.addToData("redirect", true);
        } else {
            ar.addError("IAM.ERROR.GENERAL");
        }
        // Invalid requests skip all updates and only reply IAM.ERROR.GENERAL.
        if(isValidRequest) {
            int type = ServiceOrgUtil.getconvertedOrgType(ot.getType());
            AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation invite = AccountsInternal.getServiceOrgInvitationURI(type, this.zsoid, this.ot.getType(), this.emailId).GET();
            // The status is set to 2 only when the invitation still exists.
            if(invite != null) {
                AccountsInternal.getServiceOrgInvitationURI(type, this.zsoid, this.ot.getType(), this.emailId).PUT(AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService.ServiceOrgInvitation.newBuilder().setStatus(2).build());
            }
            ar.addToData("reject", true);
            // Without a reject URL, the "redirect" flag set above is overwritten with false.
            if(Util.isValid(this.rejectURL)) {
                ar.addToData("url", this.rejectURL);
            }  else {
                ar.addToData("redirect", false);
            }
            // A failure to delete the digest is logged at FINE, and the reply is still sent.
            try {
                Accounts.getDigestURI("system", this.digestObj.getDigest()).DELETE();
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception in deleting digest", e);
            }
        }
        this.response.getWriter().print(CrossDomainUtil.getResponse(request, response, ar.toString(), false));
    }


}
