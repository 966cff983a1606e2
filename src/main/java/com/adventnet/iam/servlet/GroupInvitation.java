package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.Group;
import com.adventnet.iam.GroupMember;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.DoUnDo;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.Criteria;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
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
 * Serves both GET and POST through one routing method, and shares only the ServletContext captured
 * in init.
 */
public class GroupInvitation extends HttpServlet {

    private static final long serialVersionUID = 1029060754475452197L;  //No I18N
    static final Logger logger = Logger.getLogger(GroupInvitation.class.getName());
    /**
     * Set in init and used for every forward; it stays null if init has not run, so request
     * handling depends on init having been called first.
     */
    ServletContext context = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first so that the inherited servlet config is stored before this
        // servlet reads the context from it.
        super.init(config);
        context = config.getServletContext();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        String url = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Uses a prefix match, so "/g/nia/extra" is routed too; with context path "/app", the URI
        // "/app/g/nir" calls processNewUserInvitation with accept false.
        if (url.startsWith(contextPath + "/g/nia")) { //No I18N
            processNewUserInvitation(request, response, true);
        } else if (url.startsWith(contextPath + "/g/nir")) { //No I18N
            processNewUserInvitation(request, response, false);
        }
        // An independent if-chain rather than an else branch, but none of its prefixes can match a
        // URI already matched above, so at most one handler runs per request.
        if (url.startsWith(contextPath + "/g/eia") || url.startsWith(contextPath + "/gconfirm")) { //No I18N
            processInvitation(request, response, true);
        } else if (url.startsWith(contextPath + "/g/eir") || url.startsWith(contextPath + "/greject")) { //No I18N
            processInvitation(request, response, false);
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Parameters from a POST form body are read through the same getParameter calls, so both
        // methods behave the same.
        doGet(request, response);
    }

    
    /**
     * Mails an existing user, found by ZUID, confirm and reject links that lead to
     * processInvitation. Returns true once the mail is handed to the sender; any exception is
     * logged at WARNING and gives false.
     */
    public static boolean sendGroupConfirmation(long ZGID, long memberZUID, String redirectUrl, String language, String messageFromUser, String ipAddress) {
        try {
            Group g = Util.GROUPAPI.getGroup(ZGID);
            String groupName = g.getGroupName();
            // When no user is bound to the current request, the group owner's name and primary
            // email are used as the sender instead.
            User currentUser = IAMUtil.getCurrentUser();
            String ownerName = null;
            String ownerEmail = null;
            String accountType = AccountsConstants.AccountType.PERSONAL.name();
            if (currentUser != null) {
                ownerName = currentUser.getFullName();
                ownerEmail = currentUser.getPrimaryEmail();
            } else {
                GroupMember owner = g.getOwner();
                ownerName = owner.getFullName();
                ownerEmail = Util.USERAPI.getUser(owner.getZUID()).getPrimaryEmail();
            }
            User user = Util.USERAPI.getUser(memberZUID);
            // Any valid user whose ZOID is not -1 is mailed under the ORG account type; otherwise
            // PERSONAL is kept.
            if(Util.isValid(user) && user.getZOID() != -1L) {
                accountType = AccountsConstants.AccountType.ORG.name();
            }
            // The language is normalised first, because the templates, the subject, the character
            // set and the owner-message text are all looked up with it.
            language = Util.getSupportedLanguageCode(language);
            String encoding = Util.getCharacterSet(language);
            String confirmation = Confirmation.getMailTemplate("grpconfirmation", language);
            String confirmationTxt = Confirmation.getMailTemplateTxt("grpconfirmation", language);
            String subject = Confirmation.getSubject("IAM.GROUP.MAIL.CONFIRMATION.SUBJECT", language);
            // String.replace substitutes every literal occurrence, not a regex, so names
            // containing "$" or other regex characters are inserted as they are.
            subject = subject.replace("$USER_NAME", ownerName); //No I18N
            subject = subject.replace("$GROUP_NAME", groupName); //No I18N
            // The send time in milliseconds as a decimal string becomes part of both digest forms.
            String currentTime = "" + System.currentTimeMillis();

            // Defaulted so that the digest resource always receives a non-null service URL.
            if (redirectUrl == null) {
                redirectUrl = "";
            }
            
            String digest = null;
            if (Util.isEnabledDoUnDoConfirmation()) {
                digest = DoUnDo.DO(ZGID + ";" + user.getPrimaryEmail() + ";" + currentTime); //No I18N
            } else {
            String argsData = "";
            // The args data records group id, user ZUID, email and generation time;
            // processInvitation later reads back only the ZGID and EMAIL_ID keys.
            JSONObject json = new JSONObject();
            json.put(AccountsConstants.DigestParams.ZGID.dbValue(), ZGID);
            json.put(AccountsConstants.DigestParams.ZUID.dbValue(), user.getZUID());
            json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), user.getPrimaryEmail());
            json.put("Generated_Time", currentTime);
            argsData = json.toString();

            // Registers the digest under the "system" resource with the group id as a string and
            // zid type "group". It is tagged GROUP_INVITATION so the handlers' type-filtered
            // lookups can find it.
            Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder()
            	                                          .setZid(ZGID+"").setServiceUrl(redirectUrl).setZidType("group")
            	                                          .setEmailId(user.getPrimaryEmail())
            	                                          .setDigestType(AccountsConstants.DigestType.GROUP_INVITATION.dbValue())
            	                                          .setArgsData(argsData).build());
            digest = digestUri.getResourceInstance();
            // The returned resource instance is decrypted with CryptoUtil, and that result is what
            // goes into the links and is later looked up by the handlers.
            digest = CryptoUtil.decrypt("iamsecret", digest);
            }
            
            // Util.encode makes the digest usable as a query value; /g/eia and /g/eir both route
            // to processInvitation, with confirm true or false.
            String confirmUrl = Util.getIAMURL() + "/g/eia?DIGEST=" + Util.encode(digest);   //No I18N
            String rejectUrl = Util.getIAMURL() + "/g/eir?DIGEST=" + Util.encode(digest);   //No I18N
            // The HTML body and the plain-text body are filled the same way, so a new placeholder
            // must be added to both chains.
            String message = confirmation.replace("$FULL_NAME", user.getDisplayName()).replace("$OWNER_NAME", ownerName) //No I18N
                    .replace("$OWNER_EMAIL", ownerEmail).replace("$GROUP_NAME", g.getGroupName()).replace("$DESCRIPTION", g.getDescription()) //No I18N
                    .replace("$CONFIRM_URL", confirmUrl).replace("$REJECT_URL", rejectUrl).replace("$IP", ipAddress); //No I18N
            String plainTxt = confirmationTxt.replace("$FULL_NAME", user.getDisplayName()).replace("$OWNER_NAME", ownerName) //No I18N
                    .replace("$OWNER_EMAIL", ownerEmail).replace("$GROUP_NAME", g.getGroupName()).replace("$DESCRIPTION", g.getDescription()) //No I18N
                    .replace("$CONFIRM_URL", confirmUrl).replace("$REJECT_URL", rejectUrl).replace("$IP", ipAddress);  //No I18N
            // A blank or whitespace-only message removes the $MESSAGE placeholder; otherwise the
            // text is wrapped in the localised "message from owner" string.
            if (messageFromUser != null && !messageFromUser.trim().equals("")) {
                message = message.replace("$MESSAGE", Util.getI18NMsg(language, "IAM.TPL.GROUP.MESSAGE.FROM.OWNER", messageFromUser));    //No I18N
                plainTxt = plainTxt.replace("$MESSAGE", Util.getI18NMsg(language, "IAM.TPL.GROUP.MESSAGE.FROM.OWNER", messageFromUser));    //No I18N
            } else {
                message = message.replace("$MESSAGE", "");  //No I18N
                plainTxt = plainTxt.replace("$MESSAGE", "");    //No I18N
            }
            // The account type was kept as an enum name string and is turned back into the enum
            // with valueOf; the mail goes from the owner's email to the user's primary email.
            com.adventnet.zoho.SendMail.DO(ownerEmail, user.getPrimaryEmail(), subject, message, plainTxt, encoding, true, SendMail.MailType.GROUP_INVITATION, AccountsConstants.AccountType.valueOf(accountType));
            logger.log(Level.FINE, "Group Confirmation mail sent to {0}", user.getPrimaryEmail());
            return true;
        } catch (IAMException ex) {
            logger.log(Level.WARNING, null, ex);
        } catch (Exception ex) {
            logger.log(Level.WARNING, null, ex);
        }
        return false;
    }

    /**
     * Invites by email address, where the invitee may have no account yet. It uses the
     * "newusergrpconfirmation" templates and /g/nia and /g/nir links, which lead to
     * processNewUserInvitation.
     */
    public static boolean sendGroupConfirmation(long ZGID, String emailId, String redirectUrl, String language, String messageFromUser, String ipAddress) {
        try {
            Group g = Util.GROUPAPI.getGroup(ZGID);
            String groupName = g.getGroupName();
            User currentUser = IAMUtil.getCurrentUser();
            String ownerName = null;
            String ownerEmail = null;
            String accountType = AccountsConstants.AccountType.PERSONAL.name();
            if (currentUser != null) {
                ownerName = currentUser.getFullName();
                ownerEmail = currentUser.getPrimaryEmail();
            } else {
                GroupMember owner = g.getOwner();
                ownerName = owner.getFullName();
                ownerEmail = Util.USERAPI.getUser(owner.getZUID()).getPrimaryEmail();
            }
            // No user may exist for the address, in which case the account type stays PERSONAL.
            User invitedUser = Util.USERAPI.getUser(emailId);
            if(Util.isValid(invitedUser) && invitedUser.getZOID() != -1L) {
                accountType = AccountsConstants.AccountType.ORG.name();
            }
            accountType = Util.isValid(accountType) ? accountType : AccountsConstants.AccountType.PERSONAL.name();
            language = Util.getSupportedLanguageCode(language);
            String encoding = Util.getCharacterSet(language);
            String confirmation = Confirmation.getMailTemplate("newusergrpconfirmation", language); //No I18N
            String plainTxt = Confirmation.getMailTemplateTxt("newusergrpconfirmation", language); //No I18N
            String subject = Confirmation.getSubject("IAM.GROUP.MAIL.CONFIRMATION.SUBJECT", language);
            subject = subject.replace("$USER_NAME", ownerName); //No I18N
            subject = subject.replace("$GROUP_NAME", groupName); //No I18N

            String fName = emailId.substring(0, emailId.indexOf('@')); //No I18N
            String currentTime = "" + System.currentTimeMillis();

            if (redirectUrl == null) {
                redirectUrl = "";
            }
            
            String digest = null;
            if(Util.isEnabledDoUnDoConfirmation()) {
            	if (redirectUrl != null && !redirectUrl.trim().equals("")) {
                    digest = DoUnDo.DO(ZGID + ";" + emailId + ";" + currentTime + ";" + redirectUrl); //No I18N
                } else {
                    digest = DoUnDo.DO(ZGID + ";" + emailId + ";" + currentTime); 
                }
            } else {
            	
            	// Unlike the ZUID overload, the args data has no ZUID, since the invitee may not
            	// have one; the redirect travels in the digest's service URL instead.
            	JSONObject json = new JSONObject();
            	json.put(AccountsConstants.DigestParams.ZGID.dbValue(), ZGID);
            	json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailId);
            	json.put("Generated_Time", currentTime);
            	String argsData = json.toString();
            	
            	Accounts.DigestURI digestUri = Accounts.getDigestURI("system")
                		                .POST(AccountsProto.Account.Digest.newBuilder()
                				                     .setServiceUrl(redirectUrl).setZid(ZGID+"")
					    	                         .setEmailId(emailId).setZidType("group")
					    	                         .setEmailId(emailId)
					    	                         .setDigestType(AccountsConstants.DigestType.GROUP_INVITATION.dbValue())
					    	                         .setArgsData(argsData).build());
            	
                digest = CryptoUtil.decrypt("iamsecret", digestUri.getResourceInstance());
            }

            String confirmUrl = Util.getIAMURL() + "/g/nia?DIGEST=" + Util.encode(digest); //No I18N
            String rejectUrl = Util.getIAMURL() + "/g/nir?DIGEST=" + Util.encode(digest); //No I18N
            // The greeting uses the email-derived name because no display name can be assumed for
            // an invitee.
            confirmation = confirmation.replace("$FULL_NAME", fName).replace("$OWNER_NAME", ownerName) //No I18N
                    .replace("$OWNER_EMAIL", ownerEmail).replace("$GROUP_NAME", g.getGroupName()).replace("$DESCRIPTION", g.getDescription()) //No I18N
                    .replace("$CONFIRM_URL", confirmUrl).replace("$REJECT_URL", rejectUrl).replace("$IP", ipAddress); //No I18N
            plainTxt = plainTxt.replace("$FULL_NAME", fName).replace("$OWNER_NAME", ownerName) //No I18N
                    .replace("$OWNER_EMAIL", ownerEmail).replace("$GROUP_NAME", g.getGroupName()).replace("$DESCRIPTION", g.getDescription()) //No I18N
                    .replace("$CONFIRM_URL", confirmUrl).replace("$REJECT_URL", rejectUrl).replace("$IP", ipAddress); //No I18N

            if (messageFromUser != null && !messageFromUser.trim().equals("")) {
                confirmation = confirmation.replace("$MESSAGE", Util.getI18NMsg(language, "IAM.TPL.GROUP.MESSAGE.FROM.OWNER", messageFromUser)); //No I18N
                plainTxt = plainTxt.replace("$MESSAGE", Util.getI18NMsg(language, "IAM.TPL.GROUP.MESSAGE.FROM.OWNER", messageFromUser)); //No I18N
            } else {
                confirmation = confirmation.replace("$MESSAGE", ""); //No I18N
                plainTxt = plainTxt.replace("$MESSAGE", ""); //No I18N
            }
            // The mail is addressed to the raw emailId argument, not to any stored primary email.
            com.adventnet.zoho.SendMail.DO(ownerEmail, emailId, subject, confirmation, plainTxt, encoding, true, SendMail.MailType.GROUP_INVITATION, AccountsConstants.AccountType.valueOf(accountType));
            logger.log(Level.FINE, "Group Confirmation mail sent to {0}", emailId);
            return true;
        } catch (IAMException ex) {
            logger.log(Level.WARNING, null, ex);
        } catch (Exception ex) {
            logger.log(Level.WARNING, null, ex);
        }
        return false;
    }

    /**
     * Handles the /g/nia and /g/nir links. Accepting adds an existing email's account to the group
     * or forwards to /register; rejecting writes status 2. Every outcome ends in a forward or in a
     * hand-off to processInvitation.
     */
    public void processNewUserInvitation(HttpServletRequest request, HttpServletResponse response, boolean accept) throws ServletException, IOException {
        String digest = request.getParameter("DIGEST");
        // The requestURI attribute tells the JSP which link was used; processInvitation overwrites
        // it if the flow is handed off.
        if (accept) {
            request.setAttribute("requestURI", "/g/nia"); //No I18N
        } else {
            request.setAttribute("requestURI", "/g/nir"); //No I18N
        }
        // A missing or invalid DIGEST parameter ends here, before any decoding.
        if (!Util.isValid(digest)) {
            request.setAttribute("cause", "INVALID_INVITATION"); //No I18N
            context.getRequestDispatcher("/ui/unauth/groupuserinvite.jsp").forward(request, response);
            return;
        }

        String[] plain = null;
        String redirectUrl = null;
        long zgId = -1;
        String emailId = null;
        
        try {
        	
        	AccountsProto.Account.Digest accDigest = null;
            try {
            	if (Util.isEnabledDoUnDoConfirmation()) {
            		// checkAndUNDO gives back the plain "ZGID;email;time[;redirect]" text, or
            		// null. Fewer than three fields leave zgId at -1 and emailId null, which the
            		// check further down rejects.
            		String undoResult = Util.checkAndUNDO(digest);
            		plain = null;
            		if (undoResult != null && (plain = undoResult.split(";")).length >= 3) { //No I18N
                        zgId = Util.getLong(plain[0]);
                        emailId = plain[1];
                        if (plain.length > 3) {
                            redirectUrl = plain[3];
                        }
                    }
                } else {
                	// The lookup is filtered on digest type GROUP_INVITATION, so a digest of
                	// another type is not accepted here.
                	accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.GROUP_INVITATION.dbValue()));
                	if(accDigest != null) {
                		redirectUrl = accDigest.getServiceUrl();
                		if(Util.isValid(accDigest.getArgsData())) {
                			JSONObject jobj = new JSONObject(accDigest.getArgsData());
                            zgId = AccountsUtil.getLong(jobj.get(AccountsConstants.DigestParams.ZGID.dbValue()));
                            emailId = jobj.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
                		} else {
                			logger.log(Level.WARNING, "Invalid Enteries found in Account Invitation");
                		}
                	}
                }
            } catch(Exception ex) {
                logger.log(Level.INFO, null, ex);
            }

            //checking whether user exist already
            if(Util.USERAPI.getUser(emailId) != null) {
                processInvitation(request, response, accept);
                return;
            }

            // zgId -1 or a null email means the digest did not decode into a usable invitation.
            if (emailId == null || zgId == -1) {
                request.setAttribute("cause", "INVALID_INVITATION"); //No I18N
                context.getRequestDispatcher("/ui/unauth/groupuserinvite.jsp").forward(request, response);
                return;
            }

            User user = Util.USERAPI.getUser(emailId);
            // If the user already belongs to the group, the link reports GROUP_INVITATION_ACCEPTED
            // instead of processing the invitation again.
            if (user != null) {
                List usergroups = Util.USERAPI.getUserGroupIds(user.getZUID());
                if (usergroups != null) {
                    Iterator iterator = usergroups.iterator();
                    while (iterator.hasNext()) {
                        Long usergroup = (Long) iterator.next();
                        if (usergroup.longValue() == zgId) {
                            request.setAttribute("cause", "GROUP_INVITATION_ACCEPTED");
                            context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response); //No I18N
                            return;
                        }
                    }
                }
            }
            // Only resource digests carry an isValidated flag; a DoUnDo digest is never treated as
            // already used here.
            boolean isDigestValidated = false;
            //DoUnDo digests carry no validation status
            if(!Util.isEnabledDoUnDoConfirmation() && accDigest != null) {
            	isDigestValidated = accDigest.getIsValidated();
            }
            //Check whether the request is already validated
            if(isDigestValidated && user == null) {
            	request.setAttribute("cause", "GROUP_INVITATION_REJECTED");
                context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
                return;
            }
            //Check whether the request is valid
            int invitationStatus = Util.GROUPAPI.getGroupInvitationStatus(zgId, emailId);
            if (invitationStatus != 0) {
                request.setAttribute("EMAIL_ID", emailId); //No I18N
                request.setAttribute("cause", "INVALID_INVITATION"); //No I18N
                context.getRequestDispatcher("/ui/unauth/groupuserinvite.jsp").forward(request, response);
                return;
            }
            if (!accept) {
                try {
                    // Rejection writes status 2 and then marks the digest validated, so a later
                    // visit is caught by the isValidated checks.
                    Util.GROUPAPI.updateGroupInvitationStatus(zgId, emailId, 2);
                    //Mark the Validation Column as true in AC
                    try {
						// In DoUnDo mode accDigest stays null, so this call throws; the inner
						// catch logs it at INFO and the rejection still completes.
						Accounts.getDigestURI("system", accDigest.getDigest()).PUT(AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
					} catch (Exception e) {
						logger.log(Level.INFO, "Exception in Delting Invitation", e);
					}
                } catch (IAMException ex) {
                    logger.log(Level.WARNING, "Exception -- {0} -- occured while updating the group ZGID - {1} invitation status for user - {2}", new Object[]{ex.getMessage(), zgId, emailId});
                }
                request.setAttribute("EMAIL_ID", emailId); //No I18N
                request.setAttribute("cause", "REJECT_GROUP_INVITATION"); //No I18N
                context.getRequestDispatcher("/ui/unauth/groupuserinvite.jsp").forward(request, response);
                return;
            }
            // Acceptance for an email that is registered as an email record: its owning ZUID is
            // added to the group, and status 1 is written only if the insert reports success.
            if (Util.USERAPI.isEmailExist(emailId)) {
                UserEmail emailObj = Util.USERAPI.getEmail(emailId);
                boolean inserted = Util.GROUPAPI.addMemberInGroup(zgId, emailObj.getZUID(), false, false, true);
                if (inserted) {
                    Util.GROUPAPI.updateGroupInvitationStatus(zgId, emailId, 1);
                }
              //Mark the Validation Column as true in AC
                try {
					Accounts.getDigestURI("system", accDigest.getDigest()).PUT(AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception in Delting Invitation", e);
				}
                request.setAttribute("cause", "SUCCESS");
                // REDIRECT_URL is set only when it is non-empty, so the JSP sees it only for a
                // real redirect.
                if (redirectUrl != null && !"".equals(redirectUrl)) {
                    request.setAttribute("REDIRECT_URL", redirectUrl);
                }
                context.getRequestDispatcher("/ui/unauth/groupuserinvite.jsp").forward(request, response);
                return;
            }
            // No account holds this email, so the request is forwarded to /register with the group
            // id and email as request attributes. Here an empty redirect URL is still passed on.
            if (redirectUrl != null) {
                request.setAttribute("REDIRECT_URL", redirectUrl);
            }
            request.setAttribute("INVITE_ZGID", zgId);
            request.setAttribute("EMAIL_ID", emailId); //No I18N
            request.setAttribute("Inviation", true);
            context.getRequestDispatcher("/register").forward(request, response);
        } catch (Exception ex) {
            // Any exception in the flow ends on the INVALID_INVITATION page, with the email if it
            // had been decoded.
            request.setAttribute("EMAIL_ID", emailId); //No I18N
            request.setAttribute("cause", "INVALID_INVITATION"); //No I18N
            context.getRequestDispatcher("/ui/unauth/groupuserinvite.jsp").forward(request, response);
        }
    }

    /**
     * Handles the links for existing users. Without a PASSWORD parameter it only renders the
     * confirm page for the digest. With one, it checks the password of the user who owns the
     * invited email and writes a plain-text status word instead of forwarding.
     */
    public void processInvitation(HttpServletRequest request, HttpServletResponse response, boolean confirm) throws ServletException, IOException {

        String digest = request.getParameter("DIGEST");
        String password = request.getParameter("PASSWORD");
        if (confirm) {
            request.setAttribute("requestURI", "/g/eia"); //No I18N
        } else {
            request.setAttribute("requestURI", "/g/eir"); //No I18N
        }

        // An invalid digest skips straight to the INVALID_CONFIRMATION forward at the end of the
        // method.
        if (Util.isValid(digest)) {
            try {

                long ZGID = -1;
                long ZUID = -1;
                String emailId = null;

                boolean isValidDigest = false ;
                boolean isDigestValidated = false;
                String undoResult = null;
                try {
            	    if(Util.isEnabledDoUnDoConfirmation()) {
            		    // In DoUnDo mode only the first two fields are used; a redirect field, if
            		    // present, is ignored by this handler.
            		    undoResult = Util.checkAndUNDO(digest);
    				    String[] plain = null;
    				    if (undoResult != null && (plain = undoResult.split(";")).length >= 3) { //No I18N
                            ZGID = Util.getLong(plain[0]);
                            emailId = plain[1];
                            isValidDigest = true;
                        }
                    } else {
                	    AccountsProto.Account.Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.GROUP_INVITATION.dbValue()));
                	    if(accDigest != null) {
            			    if(Util.isValid(accDigest.getArgsData())) {
            				    JSONObject jobj = new JSONObject(accDigest.getArgsData());
            				    ZGID =  AccountsUtil.getLong(jobj.get(AccountsConstants.DigestParams.ZGID.dbValue()));
            				    emailId = jobj.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
            				    isValidDigest = true;
            				    // The isValidated flag is read only from resource digests; in
            				    // DoUnDo mode it stays false.
            				    isDigestValidated = accDigest.getIsValidated();
            			    } else {
            				    logger.log(Level.WARNING, "Invalid Enteries found in Account Invitation");
            			    }
            		    }
            	    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, null, ex);
                }

                if (!isValidDigest) {
                    request.setAttribute("cause", "INVALID_CONFIRMATION"); //No I18N
                    context.getRequestDispatcher(confirmPagePath(digest)).forward(request, response);
                    return;
                }

                // ZUID stays -1 when no user owns the email, so the membership lookups below use
                // -1.
                User user = Util.USERAPI.getUser(emailId);
                if (user != null) {
                    ZUID = user.getZUID();
                }

                // A used digest or a status other than 0 ends the flow here. Whether the user is
                // now a member decides the message: with status 1 and an existing membership, for
                // example, the page shows GROUP_INVITATION_ACCEPTED.
                if (isDigestValidated || Util.GROUPAPI.getGroupInvitationStatus(ZGID, emailId) != 0) {
                    if (Util.GROUPAPI.getGroupMember(ZGID, ZUID) == null) {
                        request.setAttribute("cause", "GROUP_INVITATION_REJECTED"); //No I18N
                    } else {
                        request.setAttribute("cause", "GROUP_INVITATION_ACCEPTED"); //No I18N
                    }
                    context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response); //No I18N
                    return;
                }

                // The group must still exist for the link to be processed.
                if (!isValidDigest || !Util.GROUPAPI.isGroupExist(ZGID)) {
                    request.setAttribute("cause", "INVALID_CONFIRMATION"); //No I18N
                    context.getRequestDispatcher(confirmPagePath(digest)).forward(request, response);
                    return;
                }
                boolean isValidInvitation = false;
                // The status is read again, and only 0 counts as a live invitation.
                if (Util.GROUPAPI.getGroupInvitationStatus(ZGID, emailId) == 0) {
                    isValidInvitation = true;
                }
                if (!isValidInvitation) {
                	// For an invitation that is no longer live, the stored resource digest is
                	// deleted. DoUnDo digests have nothing stored, so nothing is deleted for them.
                	if(!Util.isEnabledDoUnDoConfirmation()) {

                		//Deleting the Digest in AC
                		try {
							Accounts.getDigestURI("system", digest).DELETE();
						} catch (Exception e) {
							logger.log(Level.INFO, "Exception in deleting expired invitation digest", e);
						}
                	}
                    request.setAttribute("cause", "INVALID_CONFIRMATION"); //No I18N
                    context.getRequestDispatcher(confirmPagePath(digest)).forward(request, response);
                    return;
                }
                // The status word is written to the response before the membership change runs.
                // Success writes SUCCESS_GROUP_CONFIRMATION or SUCCESS_REJECT_CONFIRMATION, and a
                // failed check writes INVALID_PASSWORD.
                if (password != null) {
                    boolean isPassordVerified = CSPersistenceAPIImpl.verifyPassword(Util.USERAPI.getUser(ZUID), password);
                    if (isPassordVerified) {
                        if (isValidInvitation) {
                            if (confirm) {
                                response.getWriter().println("SUCCESS_GROUP_CONFIRMATION");  //No I18N
                                Util.GROUPAPI.confirmGroupMembership(ZGID, ZUID);
                            } else {
                                response.getWriter().println("SUCCESS_REJECT_CONFIRMATION");    //No I18N
                                Util.GROUPAPI.rejectGroupMembership(ZGID, ZUID);
                            }
                            if (!Util.isEnabledDoUnDoConfirmation()) {
                            	//Mark the Validation Column as true in AC
                                try {
                                	// Marking the digest validated makes a repeat visit take the
                                	// already-handled branch above, instead of changing membership
                                	// again.
                                	Accounts.getDigestURI("system", digest).PUT(AccountsProto.Account.Digest.newBuilder().setIsValidated(true).build());
                                } catch (Exception e) {
                                    logger.log(Level.INFO, "Exception in Updating the Validate Column", e);
                                }
                            }
                        } else {
                            response.getWriter().println("INVALID_CONFIRMATION");   //No I18N
                        }
                    } else {
                        response.getWriter().println("INVALID_PASSWORD");    //No I18N
                    }
                    return;
                } else {
                    // Without a password, the confirm page is rendered with no cause attribute and
                    // with the digest passed along as uid.
                    context.getRequestDispatcher(confirmPagePath(digest)).forward(request, response);
                    return;
                }
            } catch (Exception ex) {
                // Exceptions are logged and control falls through to the INVALID_CONFIRMATION
                // forward below.
                logger.log(Level.WARNING, null, ex);
            }
        }
        // Reached when the digest is invalid or when processing threw.
        request.setAttribute("cause", "INVALID_CONFIRMATION");  //No I18N
        context.getRequestDispatcher(confirmPagePath(digest)).forward(request, response);
    }

    private static String confirmPagePath(String digest) throws IOException {
        // String.valueOf turns a null digest into "null", so the path is always well formed. The
        // digest is URL-encoded as UTF-8, so "a+b/c" becomes "a%2Bb%2Fc".
        return "/ui/unauth/confirm.jsp?uid=" + URLEncoder.encode(String.valueOf(digest), "UTF-8"); //No I18N
    }
}
