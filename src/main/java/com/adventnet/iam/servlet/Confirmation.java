/*
 * Serves email-confirmation and organization-invitation links and builds the localized
 * confirmation, invitation and close-account emails that carry them. doGet picks a handler by
 * exact URI under the context path and hands it the servlet context saved in init, so handlers can
 * forward to JSP pages. The mail senders fill a .tpl file through getMailTemplate or
 * getMailTemplateTxt, which cache the filled text in the shared static confirmationTemplates map.
 * They then create a stored digest record with an expiry time and put a link to it into the
 * template. The link handlers find that record again by the DIGEST request parameter and its
 * digest type, check expiry, ownership and invitation status, update email or organization state,
 * and answer with a JSP forward, a redirect or a plain-text status word.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.DigestURI;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.AccountType;
import com.zoho.accounts.AccountsConstants.DigestParams;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.AccountsProto.Account.Digest;
import com.zoho.accounts.AccountsProto.Account.Invitation;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto.App;
import com.zoho.accounts.internal.AuditUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Confirmation extends HttpServlet{
	private static final long serialVersionUID = -6305128358776623873L;
	public static final Logger logger = Logger.getLogger(Confirmation.class.getName());
	/**
	 * Shared by every request. Keys are the template file name, an optional partner name and the
	 * normalized language, for example "password_fr" for HTML or "password_txt_fr" for the text
	 * form. Values are templates whose language placeholders are already filled but whose per-mail
	 * placeholders such as $URL or $FULL_NAME are still present. The getters put only after a
	 * successful load, so a failed load is retried on the next call.
	 */
	public static Map<String, String> confirmationTemplates = new HashMap<String, String>();
	/**
	 * Appended to the file name by both getters, so the HTML and plain-text variants are read from
	 * the same .tpl file; the text form is derived from it by extractText.
	 */
	static final String FILE_EXTENSION = ".tpl";
	/**
	 * Set once in init and used by doGet, which passes it to the handlers so they can get request
	 * dispatchers for forwards.
	 */
	ServletContext context = null;
	
	/**
	 * super.init must run first so that the servlet's stored config and getServletContext keep
	 * working for the container and subclasses.
	 */
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		context = config.getServletContext();
	}
		
	/**
	 * POST is handled exactly like GET, so a link can be opened directly or a form can submit a
	 * password to the same URI.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}
		
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{	
		HttpServletRequest request = req;
		HttpServletResponse response = res;	
		// The URI is compared exactly against the context path plus a suffix. For example, with
		// context path "/accounts" the URI "/accounts/oir" calls ORG_INVITATION with accept false.
		// Any other URI matches no branch and nothing is written to the response.
		String uri = request.getRequestURI();
		String path = request.getContextPath();
		logger.log(Level.FINE, "Confirmation URI {0}", uri);
		if (uri.equals(path + "/confirm") ) {
			try {
				com.zoho.accounts.webclient.servlet.Confirmation.showAccountConfirmationPage(request, response);
			} catch (Exception e) {
				// Any checked or unchecked failure of the delegated page is wrapped so it fits the
				// IOException that doGet declares.
				throw new IOException(e);
			}
		} 
		else if(uri.equals(path + "/oia")) 
		{	
			// "/oia" and "/oir" serve invitees who already have an account; the boolean selects
			// accept (true) or reject (false).
			ORG_INVITATION(request, response, context,true);
		}
		else if(uri.equals(path + "/oir")) 
		{
			ORG_INVITATION(request, response, context,false);
		}
		else if(uri.equals(path + "/noia")) 
		{	
			// "/noia" and "/noir" serve invitees with no account yet, using the same accept or
			// reject flag.
			ORG_INVITATION_NEWUSER(request, response, context, true);
		}
		else if(uri.equals(path + "/noir")) 
		{
			ORG_INVITATION_NEWUSER(request, response, context, false);
		}
	}
	/**
	 * Returns the HTML template for a file and language, filling it on first use and answering
	 * later calls from the cache. The key includes the current partner's name when one exists, so
	 * each partner gets its own cached copy. If loading or filling throws, the exception is logged
	 * and the method returns whatever the map holds for the key, which is null when the key was
	 * never stored. Callers that call replace on that result then fail inside their own try
	 * blocks.
	 */
	public static String getMailTemplate(String fileName, String language){
		PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
		String partnerName = partnerAccount != null ? partnerAccount.getPartnerName() : null;
		// The language is normalized before the key is built, so language codes that map to the
		// same supported code share one cache entry.
		language = Util.getSupportedLanguageCode(language);
		String key = partnerName != null ? fileName+"_"+partnerName+"_"+language : fileName+"_"+language; 
		if(!confirmationTemplates.containsKey(key)){
			try{	
				// The template path is the IAM path plus "/template/" plus the file name and
				// ".tpl", for example ".../template/confirmation.tpl".
				String templateDirectory=Main.getIAMPath()+"/template/";
				String confirmationtemplate = templateDirectory+fileName+FILE_EXTENSION;
				String confirmMail = null;
				// The alternate filler is chosen only when Util.isFB() holds and the file is
				// "password" or "newuserorginvitation". Every other file goes through
				// getI18NTemplate.
				if(Util.isFB() && ("password".equals(fileName) || "newuserorginvitation".equals(fileName))){
					confirmMail = Confirmation.getI18NFBTemplate(fileName,Main.loadAsString(confirmationtemplate),language);
				}else{
					confirmMail = Confirmation.getI18NTemplate(fileName,Main.loadAsString(confirmationtemplate),language);
				}
				
				confirmationTemplates.put(key, confirmMail);
			}catch(Exception e){
				logger.log(Level.WARNING,null,e);
			}
		}
		return confirmationTemplates.get(key);
	}
	
	/**
	 * Text counterpart of getMailTemplate. The key carries "_txt_", so the text and HTML entries
	 * for the same file and language never collide in the shared map. The same template file is
	 * filled and then reduced to plain text by extractText before it is cached. Here the alternate
	 * filler is used only for "password", not for "newuserorginvitation".
	 */
	public static String getMailTemplateTxt(String fileName, String language){
		PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
		String partnerName = partnerAccount != null ? partnerAccount.getPartnerName() : null;
		language = Util.getSupportedLanguageCode(language);
		String txtKey = partnerName != null ? fileName+"_txt_"+partnerName+"_"+language : fileName+"_txt_"+language; 
		if(!confirmationTemplates.containsKey(txtKey)){
			try{	
				String templateDirectory=Main.getIAMPath()+"/template/";
				String confirmationtemplateTxt = templateDirectory+fileName+FILE_EXTENSION;
				String confirmMailTxt = null;
				if(Util.isFB() && "password".equals(fileName)){
					confirmMailTxt = Confirmation.getI18NFBTemplate(fileName,Main.loadAsString(confirmationtemplateTxt),language);
				}else{
					confirmMailTxt = Confirmation.getI18NTemplate(fileName,Main.loadAsString(confirmationtemplateTxt),language);
				}
				// extractText runs after the language fill, so translated messages that contain
				// markup are also stripped. $-placeholders survive because they are not tags.
				confirmationTemplates.put(txtKey, extractText(confirmMailTxt));
			}catch(Exception e){
				logger.log(Level.WARNING,null,e);
			}
		}
		return confirmationTemplates.get(txtKey);
	}
	
	/**
	 * Converts HTML to rough plain text through ordered regex passes and returns null for null
	 * input. For example, "<p>Hi</p>\n<p>Bye</p>" becomes "<p>Hi</p> <p>Bye</p>" after whitespace
	 * is collapsed, then "<p>Hi\n <p>Bye\n" after closing tags are turned into newlines, and
	 * finally "Hi\n Bye\n" once the remaining tags are stripped.
	 */
	private static String extractText(String content){
		if(content != null){
			// Whitespace is collapsed first because "." does not match line breaks by default.
			// Without this step, the comment and head patterns below could not span multi-line
			// blocks.
			content = content.replaceAll("\\s+", " ");
			content = content.replaceAll("<!--.*?-->", "");
			content = content.replaceAll("<head>.*?</head>", "");
			// Matches <br>, <br/> and <br> with attributes, lazily up to the first ">".
			content = content.replaceAll("<br.*?>", "\n");
			content = content.replaceAll("</li>", "\n");
			content = content.replaceAll("</div>", "\n");
			content = content.replaceAll("</p>", "\n");
			content = content.replaceAll("</tr>", "\n");
			content = content.replaceAll("</h[1-6]>", "\n");
			// Cell ends become a space rather than a newline, so the cells of one table row stay
			// on one line.
			content = content.replaceAll("</t[dh]>"," ");
			// Strips every remaining tag. This must come after the tag-to-newline passes, or the
			// line breaks they add would be lost.
			content = content.replaceAll("<.*?>", "");
			content = content.replaceFirst("^\\s+", "");
			// Leading whitespace is dropped, and any trailing run of whitespace is replaced by
			// exactly one newline.
			content = content.replaceFirst("\\s+$", "\n");
			// Entities are replaced only after tag stripping. "&nbsp;" becomes a space while
			// "&#160;" is removed entirely.
			content = content.replaceAll("&nbsp;", " ");
			content = content.replaceAll("&#160;", ""); //Space equivalent char in UTF
		}
		return content;
	}
	
	/**
	 * Alternate filler: it replaces file-specific placeholders for "password" or
	 * "newuserorginvitation", then three common ones. String.replace swaps every literal
	 * occurrence, and placeholders absent from the template are left as they are. Unlike
	 * getI18NTemplate, it does not apply the common greeting, team or abuse replacements.
	 */
	public static String getI18NFBTemplate(String fileName, String templateFile, String language){
		if("password".equals(fileName)){
			templateFile = templateFile.replace("$RESET_PASS",Util.getI18NMsg(language,"IAM.TPL.PASSWORD.RESETPASS")).
			replace("$DOESNOT_WORK_RESETPASS",Util.getI18NMsg(language,"IAM.TPL.DOESNOT.WORK.URL")).
			replace("$USE_USERNAME",Util.getI18NMsg(language,"IAM.TPL.PASSWORD.USE.USERNAME"));
		}else if("newuserorginvitation".equals(fileName)){
			templateFile = templateFile.replace("$NEWUSER.CONTENT.TXT1",Util.getI18NMsg(language,"IAM.TEMPLATE.NEWUSERORG.TXT1"))
										.replace("$NEWUSER.CONTENT.TXT2",Util.getI18NMsg(language,"IAM.TEMPLATE.NEWUSERORG.TXT2"))
										.replace("$ACCEPT_REQUEST",Util.getI18NMsg(language,"IAM.CONTACTS.ACCEPT"))
										.replace("$REJECT_REQUEST",Util.getI18NMsg(language,"IAM.INVITE.REJECT"));
		}
		templateFile = templateFile.replace("$DEAR_FULLNAME",Util.getI18NMsg(language,"IAM.TEMPLATE.WELCOME.EMAIL")).
		replace("$THANKYOU",Util.getI18NMsg(language,"IAM.TEMPLATE.THANKYOU")).
		replace("$SPAM_TEXT",Util.getI18NMsg(language,"IAM.TPL.SPAM.TEXT",AccountsConfiguration.getConfiguration("support.emailid", "servicedesk@partner.example")));
		return templateFile;
	}
	
	/**
	 * Main filler. It first settles support and abuse addresses and help text, then replaces
	 * placeholders specific to the file name, and finally replaces placeholders common to all
	 * templates. File names not listed get only the common step. The order matters because
	 * "$HELLO" is a prefix of "$HELLO_WELCOME": the confirmation branch must replace
	 * "$HELLO_WELCOME" before the common step replaces "$HELLO", or the result would be the hello
	 * text followed by "_WELCOME".
	 */
	public static String getI18NTemplate(String fileName, String templateFile, String language){
		PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
		VO partnerConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
		
		// The global support and abuse addresses and the help link are the defaults.
		// supportHelpContent starts as help-link text and is used only by the password branch.
		String supportEmailId = (String) AccountsConfiguration.SUPPORT_EMAILID.getValue();
		String abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid", "abuse@company.example");
		String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link","https://help.company.example/portal/support");
		String supportHelpContent = Util.getI18NMsg(language,"IAM.TPL.CONFIRMATION.SUPPORT.LINK",supportHelpLink);
		String supportHelpText = Util.getI18NMsg(language,"IAM.USER.EMAIL.SUPPORT.TEXT",supportHelpLink);
		// When a partner account exists, its own support and abuse addresses override the globals
		// where configured. supportHelpContent then switches to the reply-email message built from
		// the resulting support address, even when the partner sets no support address of its own.
		if(partnerConfig != null){
			String supportConfig = partnerConfig.getProperty("iam.mail.support.emailid");
			String abuseConfig = partnerConfig.getProperty("iam.mail.abuse.emailid");
			supportEmailId = supportConfig != null ? supportConfig : supportEmailId;
			abuseEmailId = abuseConfig != null ? abuseConfig : abuseEmailId;
			supportHelpContent = Util.getI18NMsg(language,"IAM.TPL.CONFIRMATION.REPLY_EMAIL",supportEmailId);
		}
		if("confirmation".equals(fileName)){
			templateFile = templateFile.replace("$THANKYOU_BYZOHO",Util.getI18NMsg(language,"IAM.USER.MAIL.CONFIRMATION.WELCOME"))
			.replace("$CONFIRM_ACCOUNT_TEXT",Util.getI18NMsg(language,"IAM.USER.MAIL.CONFIRMATION.CONFIRM.ACCOUNT.TEXT"))
			.replace("$BOTTOM_NOTE",Util.getI18NMsg(language,"IAM.TPL.CONFIRMATION.BOTTOM.NOTE"))
			.replace("$EMAIL_SUBSCRIPTION",Util.getI18NMsg(language,"IAM.TPL.CONFIRMATION.SUBSCRIPTION"))
			.replace("$CHEERS",Util.getI18NMsg(language,"IAM.TPL.CHEERS"))
			.replace("$HELLO_WELCOME",Util.getI18NMsg(language,"IAM.TPL.SIGNUP.HELLO.WELCOME"));
			// Under the deployment check on this line, the reply block is hidden by prefixing a
			// display:none style onto the element whose id starts with "noreplydiv", and its
			// placeholder is blanked with a non-breaking space. Otherwise the placeholder gets the
			// support help text.
			if(Util.isFujixerox()){
				templateFile = templateFile.replace("id=\"noreplydiv", "style=\"display:none;\" id=\"noreplydiv").replace("$CONFIRM_REPLY_EMAIL","&nbsp;");
			}else{
				templateFile = templateFile.replace("$CONFIRM_REPLY_EMAIL",supportHelpText);
			}
		}
		else if("password".equals(fileName)){
			templateFile = templateFile.replace("$RESETPASS_TXTNEXT",Util.getI18NMsg(language,"IAM.TPL.PASSWORD.RESETPASS.TEXT"))
			.replace("$RESET_PASS_TXT",Util.getI18NMsg(language,"IAM.TPL.PASSWORD.RESETPASS"))
			.replace("$RESET_PASS_NOT_REQUESTED",Util.getI18NMsg(language,"IAM.TPL.PASSWORD.NOT.REQUESTED"))
			.replace("$PASSWORD_ALERT",Util.getI18NMsg(language,"IAM.PASSWORD.RESET.QUERIES",AccountsConfiguration.SUPPORT_EMAILID.toStringValue()))
			.replace("$EMAIL_SUBSCRIPTION",Util.getI18NMsg(language,"IAM.TPL.PASSWORD.SUBSCRIPTION"));
			if(Util.isFujixerox()){
				templateFile = templateFile.replace("id=\"noreplydiv", "style=\"display:none;\" id=\"noreplydiv").replace("$PASSWORD_REPLY_EMAIL","&nbsp;");
			}else{
				templateFile = templateFile.replace("$PASSWORD_REPLY_EMAIL",supportHelpContent);
			}
		}
		else if("grpconfirmation".equals(fileName)){
			templateFile = templateFile.replace("$GROUP_OWNER_INVITED_YOU",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.OWNER.INVITED.YOU"))
			.replace("$DESCRIPTION_OFTHE_GRP",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.DESCRIPTION.OFTHE.GRP"))
			.replace("$ACCEPT_TEXT",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.ACCEPT.TEXT"))
			.replace("$ACCEPT_REQUEST",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.TOACCEPT.GRPINVITATION"))
			.replace("$GROUP_ALREADYINFO",Util.getI18NMsg(language,"IAM.TPL.GROUP.ALREADY.INVITED",supportEmailId))
			.replace("$REJECT_TEXT",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.REJECT.TEXT"))
			.replace("$REJECT_REQUEST",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.TOREJECT.GRPINVITATION"));
		}
		else if("newusergrpconfirmation".equals(fileName))
		{
			templateFile = templateFile.replace("$GROUP_OWNER_INVITED_YOU",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.OWNER.INVITED.YOU"))
			.replace("$DESCRIPTION_OFTHE_GRP",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.DESCRIPTION.OFTHE.GRP"))
			.replace("$ACCEPT_TEXT",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.ACCEPT.INVITATION"))
			.replace("$ACCEPT_REQUEST",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.TOACCEPT.GRPINVITATION"))
			.replace("$REJECT_TEXT",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.REJECT.INVITATION"))
			.replace("$GROUP_ALREADYINFO",Util.getI18NMsg(language,"IAM.TPL.GROUP.ALREADY.INVITED",supportEmailId))
			.replace("$REJECT_REQUEST",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.TOREJECT.GRPINVITATION"));
		}
		else if("orginvitation".equals(fileName)){
			templateFile = templateFile.replace("$WELCOME_TO_ORG",Util.getI18NMsg(language,"IAM.TPL.ORG.WELCOME.TEXT"))
			.replace("$WELCOME_TO_ZOHO",Util.getI18NMsg(language,"IAM.TPL.ORG.WELCOME"))
			.replace("$ACCEPT_TEXT",Util.getI18NMsg(language,"IAM.TPL.GRPCONFIRM.ACCEPT.TEXT"))
			.replace("$ACCEPT_REQUEST",Util.getI18NMsg(language,"IAM.TPL.ORGINVITATION.TOACCEPT"))
			.replace("$ORG_ALREADYPART",Util.getI18NMsg(language,"IAM.TPL.ORG.ALREADY.PART",supportEmailId))
			.replace("$REJECT_REQUEST",Util.getI18NMsg(language,"IAM.TPL.ORGINVITATION.TOREJECT"));
		}
		else if("newuserorginvitation".equals(fileName)){
			templateFile = templateFile.replace("$WELCOME_TO_ORG",Util.getI18NMsg(language,"IAM.TPL.NEWUSERORG.WELCOME.TEXT"))
			.replace("$ACCEPT_TEXT",Util.getI18NMsg(language,"IAM.TPL.ORGINVITATION.NEWUSER.ACCEPT"))
			.replace("$ACCEPT_REQUEST",Util.getI18NMsg(language,"IAM.TPL.ORGINVITATION.TOACCEPT"))
			.replace("$ORG_ALREADYPART",Util.getI18NMsg(language,"IAM.TPL.ORG.ALREADY.PART",supportEmailId))
			.replace("$REJECT_REQUEST",Util.getI18NMsg(language,"IAM.TPL.ORGINVITATION.TOREJECT"));
		}
		else if("closeaccount".equals(fileName)){
			// The close-account message gets the home-link message nested as its argument, so the
			// link text appears inside the localized sentence.
			templateFile = templateFile.replace("$CLOSEACCOUNT_MSG", Util.getI18NMsg(language,"IAM.TPL.CLOSEACCOUNT.MSG", Util.getI18NMsg(language,"IAM.HOME.LINK")) )
			.replace("$IAMCLOSE_THANKS",Util.getI18NMsg(language,"IAM.TPL.CLOSE.EMAIL.THANKS"))
			.replace("$CLOSE_NOTE_BOTTOM", Util.getI18NMsg(language,"IAM.TPL.CLOSE.NOTE.BOTTOM",supportEmailId))
			.replace("$CLOSE_FOOTER", Util.getI18NMsg(language, "IAM.CLOSE.FOOTER"));
		}
		else if ("confirmation_secondary".equals(fileName)){
			templateFile = templateFile.replace("$DEAR_USER",Util.getI18NMsg(language,"IAM.TPL.DEAR.NAME"))
			.replace("$SECONDARY_CONFIRM_ACCOUNT_TEXT",Util.getI18NMsg(language,"IAM.TPL.SECONDARY.EMAIL.TXT"))
			.replace("$BOTTOM_NOTE",Util.getI18NMsg(language,"IAM.TPL.SECONDARY.EMAIL.NOTE"))
			.replace("$EMAIL_SUBSCRIPTION",Util.getI18NMsg(language,"IAM.TPL.CONFIRMATION.SUBSCRIPTION"));
			if(Util.isFujixerox()){
				templateFile = templateFile.replace("id=\"noreplydiv", "style=\"display:none;\" id=\"noreplydiv").replace("$CONFIRM_REPLY_EMAIL","&nbsp;");
			}else{
				templateFile = templateFile.replace("$CONFIRM_REPLY_EMAIL",Util.getI18NMsg(language,"IAM.TPL.SECONDARY.MAIL.ALERT",supportEmailId));
			}
		}
		else if ("confirmation_email".equals(fileName)){
			// $ZOHO_ADDRESS is also replaced in the common step below; filling it here first
			// leaves nothing for that step to change.
			templateFile = templateFile.replace("$ZOHO_ADDRESS",Util.getI18NMsg(language,"IAM.TPL.ZOHO.ADDRESS"))
			.replace("$CHEERS",Util.getI18NMsg(language,"IAM.TPL.CHEERS"));
			if(Util.isFujixerox()){
				// Under this deployment check, only the reply block is hidden and $SUPPORT_TEXT is
				// blanked. In the other case $SUPPORT_TEXT is left for sendConfirmation to fill
				// per mail type.
				templateFile = templateFile.replace("id=\"noreplydiv", "style=\"display:none;\" id=\"noreplydiv").replace("$SUPPORT_TEXT","&nbsp;");
			}
		}
		// Common placeholders filled for every file name handled by this method, after the
		// branch-specific ones. The abuse text uses abuseEmailId, so a partner's abuse address
		// applies here.
		templateFile = templateFile.replace("$HI_FULLNAME",Util.getI18NMsg(language,"IAM.TPL.HI.FULLNAME"))
		.replace("$HELLO",Util.getI18NMsg(language,"IAM.TPL.HELLO"))
		.replace("$IGNORE_EMAIL_TEMPLATE",Util.getI18NMsg(language,"IAM.TPL.EMAIL.IGNORE"))
		.replace("$THANKS",Util.getI18NMsg(language,"IAM.TPL.THANKS"))
		.replace("$ZOHO_TEAM",Util.getI18NMsg(language,"IAM.TPL.ZOHO.TEAM"))
		.replace("$HOME_LINK",Util.getI18NMsg(language,"IAM.HOME.LINK"))
		.replace("$ZOHO_ADDRESS",Util.getI18NMsg(language,"IAM.TPL.ZOHO.ADDRESS"))
		.replace("$ABUSE_COMPLAINT_TEXT",Util.getI18NMsg(language,"IAM.TPL.SPAM.TEXT.CONFIG",abuseEmailId));
		return templateFile;
	}
	
	/**
	 * Each SEND overload fills one more default and delegates: no preloaded user, the IAM URL as
	 * the service URL, no service name, and iam3Mail false.
	 */
	public static boolean SEND(String emailid, String language, String ip)
	{	
		return SEND(emailid,null,language,ip);
	}
	
	public static boolean SEND(String emailid, User user, String language, String ip)
	{	
		return SEND(emailid,user,language,ip,Util.getIAMURL());	
	}
	
	public static boolean SEND(String emailid, User user, String language, String ip, String serviceURL)
	{	
		return SEND(emailid,user,language,ip,null,serviceURL);	
	}
	
	public static boolean SEND(String emailid, User user, String language, String ip, String serviceName, String serviceURL)
	{	
		return SEND(emailid,user,language,ip,serviceName,serviceURL, false);	
	}
	
	/**
	 * Sends a confirmation mail for an address and reports whether it was handed off. The user is
	 * loaded from the address when not given, and the email record comes from the user's own list
	 * or a global lookup. If neither finds a record, the method returns false. On the iam3Mail or
	 * rebrand path, the sending is delegated to MailUtil and no digest is made here. Otherwise
	 * primary addresses get the "confirmation" mail and secondary ones go to
	 * sendSecondaryWelcomeEmail. Any exception is logged and yields false.
	 */
	public static boolean SEND(String emailid, User user, String language, String ip, String serviceName, String serviceURL, boolean iam3Mail)
	{
		AccountType accountType = AccountType.PERSONAL;
		try {
			Account account = null;
	    	UserEmail ue = null;
	    	if(user == null){
	    		user = Util.USERAPI.getUser(emailid);
	    	}
	    	if(user != null){
	    		ue = user.getEmail(emailid);
	    		ue = ue == null ? Util.USERAPI.getEmail(emailid) : ue;
	    	}
	    	if(ue == null){
	    		logger.log(Level.FINE,"No such email present {0}", emailid);
	    		return false;
	    	}
	    	// ue can only be non-null when user was non-null, so reading the user's language here
	    	// cannot start from a null user.
	    	language = language == null ? user.getLanguage() : language;
	    	serviceURL = Util.isValid(serviceURL) ? serviceURL : Util.getIAMURL();
	    	// This path returns true as soon as the delegated call returns, without building a
	    	// template or digest in this class.
	    	if(iam3Mail || Util.isRebrandSupported(serviceName)){
	    		account = Accounts.getAccountURI(user.getZaid()).GET();
	    		MailUtil.resendConfirmation(account, String.valueOf(user.getZUID()), emailid, false, user.getIDP(), user.getFirstName(), user.getLastName(), language, ip, serviceName, serviceURL);
	    		return true;
	    	}
	    	
	    	// A ZOID of -1 means the user has no organization, so the mail is sent as PERSONAL;
	    	// any other value makes it ORG.
	    	if(user != null && user.getZOID() != -1){
	    		accountType = AccountType.ORG;
	        }
	    	if(ue.isPrimary()){
	    		language = Util.getSupportedLanguageCode(language);
				String confirmation = Confirmation.getMailTemplate("confirmation",language);
				String confirmationTxt = Confirmation.getMailTemplateTxt("confirmation",language);
				// The day count shown in the mail is the raw "confirmation.period" string with "7"
				// as its default. The real expiry comes from getConfirmationPeriod, which reads
				// CONFIRMATION_PERIOD.
				String alloweddays = AccountsConfiguration.getConfiguration("confirmation.period", "7");			
				String subject = Confirmation.getSubject("IAM.USER.MAIL.CONFIRMATION.SUBJECT",language);
				String fName = user.getDisplayName();  
				String from = Util.getAdminEmailId();
				String currentTime = ""+System.currentTimeMillis(); 
				String argsData= ""; 
				// The args JSON stores the address under the EMAIL_ID digest key plus the
				// generation time. CONFIRM later reads the address back from this JSON to find the
				// email record.
				JSONObject json = new JSONObject();
				json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailid);
				json.put("Generated_Time", currentTime); 
				argsData = json.toString();
				// For example, a 7-day period gives an expiry of now plus 604,800,000 ms.
				long expiryTime = System.currentTimeMillis() + Confirmation.getConfirmationPeriod();
				// Creates a digest record of type ACCOUNT_CONFIRMATION owned by the user's ZUID.
				// CONFIRM's lookup criteria accept this type, and it compares the stored zid with
				// the address owner.
				DigestURI digestUri = Accounts.getDigestURI("system")
				.POST(
						AccountsProto.Account.Digest.newBuilder()
						.setZid(user.getZUID()+"")
						.setZidType("user")
						.setEmailId(emailid)
						.setServiceUrl(serviceURL)
						.setDigestType(AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue())
						.setArgsData(argsData)
						.setExpiryTime(expiryTime)
						.build()
						);
				// The link token is taken from the created record's resource instance through
				// CryptoUtil.decrypt and is then URL-encoded into the /confirm link. The handlers
				// pass that DIGEST parameter to getDigest to find the record again.
				String digest = digestUri.getResourceInstance();	
				digest = CryptoUtil.decrypt("iamsecret",digest);//No I18N
				String url = Util.getIAMURL()+ "/confirm?DIGEST=" + Util.encode(digest);
				// The HTML body HTML-encodes the display name, while the plain-text body uses it
				// raw because it has no markup. A null ip makes replace throw, and the catch below
				// then returns false.
				String message = confirmation.replace("$FULL_NAME",IAMEncoder.encodeHTML(fName))    //No I18N
				.replace("$URL",url)
				.replace("$EXPIRY_DAYS",alloweddays) 
				.replace("$IP",ip);
				String plainTxt = confirmationTxt.replace("$FULL_NAME",fName) //No I18N
				.replace("$URL",url)	
				.replace("$EXPIRY_DAYS",alloweddays)
				.replace("$IP",ip);
				com.adventnet.zoho.SendMail.DO(from,emailid,subject,message,plainTxt,language, false, SendMail.MailType.CONFIRM_EMAIL, accountType);
				logger.log(Level.FINE,"Confirmation mail sent to {0}",fName);
				return true;
	    	}else{
	    		return sendSecondaryWelcomeEmail(emailid, user, language, ip, serviceURL);
	    	}    	
		} catch (Exception e) {
			logger.log(Level.WARNING, "",e);
		}
		return false;
	}
	
	/**
	 * Days are converted to milliseconds using a long literal, so the product is computed in long.
	 * For example, 30 days is 2,592,000,000 ms, which is more than an int can hold.
	 */
	private static long getConfirmationPeriod(){
		// Configured days converted to milliseconds
		return AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue()*24L*60*60*1000;
	}
	
	/**
	 * Handles a confirmation link. It finds the digest among ACCOUNT_CONFIRMATION and
	 * ACCOUNT_INVITATION records. An already-validated record shows "already confirmed".
	 * Otherwise, while the record is unexpired, it reads the address, checks that it exists and
	 * belongs to the digest's zid, and checks that it is not yet confirmed. For an active owner it
	 * then marks the address confirmed and the digest validated. Every failure path ends on
	 * confirm.jsp with a cause attribute, unless the password step answers in plain text.
	 */
	public static void CONFIRM(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws ServletException, IOException
	{
		String digest = request.getParameter("DIGEST");
		String password = request.getParameter("PASSWORD");
		UserEmail ue = null;
		
		if(Util.isValid(digest)){
			try{
				// Tells the JSP which endpoint produced the page, so it can post a password back
				// to the same URI.
				request.setAttribute( "requestURI" , "/confirm");
				String email = null;
				Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue());
				criteria.or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
				Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, criteria);
				
				// A validated record short-circuits before any expiry check, so a used link still
				// shows "already confirmed" after it expires.
				if(accDigest != null && accDigest.getIsValidated()){
					request.setAttribute("cause", "ACCOUNT_ALREADY_CONFRIMED");
					context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
					return;
				}
				
				if(accDigest != null && !accDigest.getIsValidated()){
					try{
						if(Util.isValid(accDigest.getArgsData())){
							JSONObject jobj = new JSONObject(accDigest.getArgsData());
							// For an expired record, email stays null, and the request ends at
							// INVALID_CONFIRMATION.
							if(accDigest.getExpiryTime() > System.currentTimeMillis()){
								email = jobj.getString(DigestParams.EMAIL_ID.dbValue());
								ue = email != null ?  Util.USERAPI.getEmail(email) : null;
								long digestZUID = Util.getLong(accDigest.getZid());
								// A zid of -1 skips the ownership check. For example, a digest zid
								// of 100 with an address owned by ZUID 200 gives
								// INVALID_CONFIRMATION.
								if(ue == null || (digestZUID != -1 && digestZUID != ue.getZUID())){
									request.setAttribute("cause", "INVALID_CONFIRMATION");
									context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
									return;
								}
								else if(ue.isConfirmed()){
									request.setAttribute("cause", "ACCOUNT_ALREADY_CONFRIMED");
									context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
									return;
								}
							}
						}else{
							logger.log(Level.WARNING, "Invalid Enteries found in Account Invitation");
						}
					}catch(Exception ex){
						logger.log(Level.INFO, null, ex);
					}						
				}
				
				// The email record is read again here. The user must exist and be active, or the
				// page shows INVALID_CONFIRMATION.
				if(email != null && (ue = Util.USERAPI.getEmail(email)) != null){
					User u = Util.USERAPI.getUser(ue.getZUID());
					if(u != null && u.isActive())
					{
						// Password-gated confirmation is on only when the setting is exactly the
						// string "true"; its default is "false".
						boolean isPasswordRequired = "true".equals(AccountsConfiguration.getConfiguration("accounts.verification.with.password", "false"));
						if(accDigest != null && accDigest.getExpiryTime() > System.currentTimeMillis()){
									if(isPasswordRequired){
										// The first visit carries no PASSWORD, so the page is
										// shown without a cause and can ask for one. The
										// resubmission is checked, and a wrong password gets the
										// plain text INVALID_PASSWORD with nothing changed.
										if(password == null)
										{
											context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
											return;
										}
										if(!CSPersistenceAPIImpl.verifyPassword(Util.USERAPI.getUser(email), password))
										{
											response.getWriter().println("INVALID_PASSWORD");
											return;
										}
									}
									// The flag is set on the record first, so the status passed to
									// changeUserEmailStatus is read from the updated object.
									ue.setConfirmed(true);
									CSPersistenceAPIImpl.changeUserEmailStatus(ue.getEmailId(), ue.getStatus());
									//Updating digest validation status
									try{
										// Marking the digest validated makes a second click take
										// the "already confirmed" branch. A failure here is only
										// logged, and the address stays confirmed.
										Accounts.getDigestURI("system", accDigest.getDigest()).PUT(Digest.newBuilder().setIsValidated(true).build());
									}catch (Exception e) {
										logger.log(Level.INFO,"Exception in Updating Invitation Status",e);
									}
									
									// unconfirmed account counts for tracking
              	 					if(request.getParameter("sch") != null){
              	 	 					String serviceName = accDigest.getAppName();
              	 	 					String day = request.getParameter("sch");
              	 	 					if(serviceName != null && AccountsConfiguration.UNCONFIRMED_EMAIL_NOTIFY_DAYS.checkCommaSpearatedList(day,false)){
              	 	 					    AuditUtil.incrementConfirmationCountInRedis(day, serviceName);
              	 	 					}
                      				}
									// In password mode the answer is a plain-text word, presumably
									// for a script that posted the password; otherwise the
									// confirmation page is shown.
									if(isPasswordRequired){
										response.getWriter().println("SUCCESS_CONFIRMATION");
										return;
									}else{
										request.setAttribute("cause", "ACCOUNT_INVITATION_ACCEPTED");
										context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
										return;
									}
									
								}else{
									//Activating Users in Org
									if(u.isOrgUser() && u.isOrgAdmin()){
										// For an org admin, this sets the organization status to 1
										// and activates its users, then returns without writing
										// any response.
										Util.ORGAPI.updateOrgStatus(u.getZOID(), 1);
										Util.ORGAPI.activateOrgUsers(u.getZOID(),true);
									}
									return;
								}
					}else{
						request.setAttribute("cause", "INVALID_CONFIRMATION");
						context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
						return;
					}
				}else{
					request.setAttribute("cause", "INVALID_CONFIRMATION");
					context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
					return;
				}
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING,null,e);
			}
		}
		// Reached when DIGEST is missing or empty, or when the outer try caught an exception.
		request.setAttribute("cause", "INVALID_CONFIRMATION");
		context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
	}

	/**
	 * The subject line is simply the localized message for the given key.
	 */
	public static String getSubject(String key , String language)
	{		
		return Util.getI18NMsg(language,key);
	}
	
	/**
	 * Handles accept or reject links for invitees who have no account yet. It reads the address,
	 * the organization id and an optional callback from the digest's args JSON. With no DIGEST
	 * parameter it returns without writing a response. Accept forwards to /register with the
	 * invitation details once the organization's user limit allows it. Reject marks the invitation
	 * rejected and then redirects or shows a success page.
	 */
	public static void ORG_INVITATION_NEWUSER(HttpServletRequest request, HttpServletResponse response, ServletContext context, boolean accept) throws ServletException, IOException
	{
		String digest = request.getParameter("DIGEST");
		if(Util.isValid(digest)){
			try
			{
				String emailId = null;
				String fromurl = "";
				Org org = null;
				String[] plain = null;
				// The organization id stays -1 when the args JSON holds neither a ZOID nor a ZAID
				// key. ZOID is preferred when both are present.
				long zoId = -1;
				Digest accDigest = null;
				String callbackURL = null;				
				if(accept){
					request.setAttribute("requestURI", "/noia");
				}else{
					request.setAttribute("requestURI", "/noir");
				}
				try{
					Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ORG_INVITATION.dbValue());
					criteria.or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
					accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, criteria);
					if(accDigest != null){
						fromurl = accDigest.getServiceUrl();
						if(Util.isValid(accDigest.getArgsData())){
							JSONObject jobj = new JSONObject(accDigest.getArgsData());
							emailId =  jobj.getString(DigestParams.EMAIL_ID.dbValue());
							if(jobj.has(DigestParams.ZOID.dbValue())){
								zoId = AccountsUtil.getLong(jobj.get(DigestParams.ZOID.dbValue()));							  								
							}else if(jobj.has(DigestParams.ZAID.dbValue())){
								zoId = AccountsUtil.getLong(jobj.get(DigestParams.ZAID.dbValue()));
							}
							// The callback key depends on the action, so accept and reject links
							// can lead to different URLs.
							String callbackURLProperty = accept ? DigestParams.ACCEPT_CALLBACK_URL.dbValue() : DigestParams.REJECT_CALLBACK_URL.dbValue();
							if(jobj.has(callbackURLProperty)){
								callbackURL = jobj.getString(callbackURLProperty);
								callbackURL = callbackURL!= null && (callbackURL.startsWith("http://") || callbackURL.startsWith("https://")) ? callbackURL : null;
							}						
							org = Util.ORGAPI.getOrg(zoId);
						}else{
							logger.log(Level.WARNING, "Invalid Enteries found in Account Invitation");
						}
					}						
				}catch(Exception ex){
					logger.log(Level.INFO, null, ex);
				}
				
				boolean isEmailExist = Util.USERAPI.isEmailExist(emailId);
				OrgInvitation invitation = org != null ? Util.ORGAPI.getUserInvitation(zoId,emailId) : null;
				// If the address now exists and the invitation is gone or has status 1, an accept
				// click is sent to the callback or the digest's http(s) service URL, when there is
				// one. With neither, the request falls through to INVALID_INVITATION.
				if(accept && isEmailExist && (invitation == null || invitation.getStatus() == 1)){
					if(callbackURL != null){
						response.sendRedirect(callbackURL);
						return;
					}else if(Util.isValid(fromurl) && (fromurl.startsWith("http://") || fromurl.startsWith("https://"))){
		                response.sendRedirect(fromurl);
		                return;
		            }
				}
				// Only a pending invitation (status 0) for an address with no account yet
				// continues. A missing organization also ends here, because the invitation lookup
				// is then skipped.
				if(isEmailExist || invitation == null || invitation.getStatus() != 0){
					request.setAttribute("cause", "INVALID_INVITATION");
					if(org == null){
						logger.log(Level.WARNING, "Organization is not present for requested ZOID {0}", zoId);
					}
					context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request,response);
					return;
				}
				
				if(accept){
					OrgPolicy policy = Util.ORGAPI.getOrgPolicy(zoId);
					long count = Util.ORGAPI.getOrgUsersCount(zoId);
					// The limit check uses "<=": with a maximum of 10 and 10 current users, the
					// request gets error O116 along with the organization name and its contact's
					// primary address.
					if(policy.getMaxAllowedUsers() <= count){
						request.setAttribute("cause", IAMErrorCode.O116);
						request.setAttribute("ORG", org.getDisplayName());
						request.setAttribute("ORG_CONTACT", Util.USERAPI.getPrimaryEmail(org.getOrgContact()).getEmailId());
						context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request,response);
						return;
					}
					
					// These attributes feed the /register page. FROM_URL prefers the validated
					// callback over the digest's service URL.
					request.setAttribute("INVITE_ZOID", zoId);
					if(accDigest!=null){
						request.setAttribute("ORG_DIGEST", digest);
					}
					request.setAttribute("EMAIL_ID", emailId);
					request.setAttribute("FROM_URL", callbackURL != null ? callbackURL : fromurl);
					request.setAttribute("Inviation", true);
					context.getRequestDispatcher("/register").forward(request,response);
					return;
				}
				else
				{
					// On reject, the callback, when present, replaces the success page.
					Util.ORGAPI.rejectInvitation(zoId,emailId);
					if(callbackURL != null){
						response.sendRedirect(callbackURL);
						return;
					}
					request.setAttribute("INVITE_EMAIL", emailId);
					request.setAttribute("orgname", org.getDisplayName());
					request.setAttribute("cause", "SUCCESS_REJECT_ORG_INVITATION");
					context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request,response);
					return;
				}
			}
			catch(IAMException sqe)
			{
				logger.log(Level.WARNING,null,sqe);
				request.setAttribute("cause", sqe.getErrorCodeObj().getErrorCode());
				context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request,response);
				return;
			}	
		}
	}
	/**
	 * When true, the full exception is passed to the log in the acceptInvitation handler; when
	 * false, only its message is.
	 */
	public static boolean tmpDebug = true;
	/**
	 * Handles accept or reject links for invitees who already have an account. It loads the digest
	 * and resolves the organization, the user and the callback. It continues only for a pending
	 * invitation and checks the user limit and existing membership in another organization.
	 * Without a PASSWORD, the invitation page is shown. With a correct password, it accepts or
	 * rejects and writes a plain-text result. On accept it also applies roles and app-account
	 * membership carried in the args JSON, then deletes the digest.
	 */
	public static void ORG_INVITATION(HttpServletRequest request, HttpServletResponse response, ServletContext context, boolean accept) throws ServletException, IOException
	{
		String digest = request.getParameter("DIGEST");
		String password = request.getParameter("PASSWORD");
		String fromurl = "";
		if(Util.isValid(digest)){
			try
			{
				if(accept){
					request.setAttribute("requestURI", "/oia");
				}else{
					request.setAttribute("requestURI", "/oir");
				}
				
				long ZOID = -1;
				long ZUID = -1;
				User user = null;
				Org org = null;
				String[] plain = null;
				String callbackURL = null;
				JSONObject argsDataJSON = null;
				String invitedEmailId = null;
				Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ORG_INVITATION.dbValue());
				criteria.or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
				Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, criteria);
				if(accDigest != null){
					try{
						fromurl = accDigest.getServiceUrl();
						// FROM_URL is set as soon as the record is found, before the args are
						// parsed, so the page has it even if parsing fails.
						request.setAttribute("FROM_URL", fromurl);
						if(Util.isValid(accDigest.getArgsData())){
							argsDataJSON = new JSONObject(accDigest.getArgsData());
							if(argsDataJSON.has(DigestParams.ZOID.dbValue())){
								ZOID = AccountsUtil.getLong(argsDataJSON.get(DigestParams.ZOID.dbValue()));
							}else if(argsDataJSON.has(DigestParams.ZAID.dbValue())){
								ZOID = AccountsUtil.getLong(argsDataJSON.get(DigestParams.ZAID.dbValue()));
							}
							// A ZUID key takes precedence over EMAIL_ID. With a ZUID, the invited
							// address is the user's primary address; with only an address, the
							// user is looked up by it, and ZUID stays -1 when none exists.
							if(argsDataJSON.has(DigestParams.ZUID.dbValue())){
								ZUID = AccountsUtil.getLong(argsDataJSON.get(DigestParams.ZUID.dbValue()));
								user = ZUID != -1 ? Util.USERAPI.getUser(ZUID) : null;
								invitedEmailId = user.getPrimaryEmail();
							}
							else if(argsDataJSON.has(DigestParams.EMAIL_ID.dbValue())){
								invitedEmailId = argsDataJSON.getString(DigestParams.EMAIL_ID.dbValue());
								user = invitedEmailId != null ? Util.USERAPI.getUser(invitedEmailId) : null;
								ZUID = user != null ? user.getZUID() : -1;
							}
							String callbackURLProperty = accept ? DigestParams.ACCEPT_CALLBACK_URL.dbValue() : DigestParams.REJECT_CALLBACK_URL.dbValue();
							if(argsDataJSON.has(callbackURLProperty)){
								callbackURL = argsDataJSON.getString(callbackURLProperty);
								callbackURL = callbackURL!= null && (callbackURL.startsWith("http://") || callbackURL.startsWith("https://")) ? callbackURL : null;
								request.setAttribute("CALLBACK_URL", callbackURL);
							}
							org = Util.ORGAPI.getOrg(ZOID);
						}else{
							logger.log(Level.WARNING, "Invalid Enteries found in Account Invitation");
						}
					}catch(Exception ex){
						logger.log(Level.INFO, null, ex);
					}
				}
				// Here the invitation is keyed by ZUID, whereas the new-user handler keys it by
				// address.
				OrgInvitation invitation = user != null && org != null ? Util.ORGAPI.getUserInvitation(ZOID,ZUID) : null;
				// An accept click on an invitation already at status 1 is redirected to the
				// callback or the http(s) service URL instead of being processed again.
				if(accept && user != null && invitation != null && invitation.getStatus() == 1){
					if(callbackURL != null){
						response.sendRedirect(callbackURL);
						return;
					}else if(Util.isValid(fromurl) && (fromurl.startsWith("http://") || fromurl.startsWith("https://"))){
		                response.sendRedirect(fromurl);
		                return;
		            }
				}
				if(user == null || invitation == null || invitation.getStatus() != 0){
					request.setAttribute("cause", "INVALID_INVITATION");
					if(org == null){
						logger.log(Level.WARNING, "Organization is not present for requested ZOID {0}", ZOID);
					}
					context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request,response);
					return;
				}
				
				if(accept){
					OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);
					long count = Util.ORGAPI.getOrgUsersCount(ZOID);
					// Same limit rule as for new users: reaching the maximum returns O116 before
					// any password is checked.
					if(policy.getMaxAllowedUsers() <= count){
						request.setAttribute("cause", IAMErrorCode.O116);
						request.setAttribute("ORG", org.getDisplayName());
						request.setAttribute("ORG_CONTACT", Util.USERAPI.getPrimaryEmail(org.getOrgContact()).getEmailId());
						context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request,response);
						return;
					}
				}
				
			// A ZOID of -1 means the user belongs to no organization. For example, a member of
			// organization 5 accepting an invitation to organization 9 gets O113. The flags tell
			// the page whether the user is that organization's contact and whether they are its
			// only user. This check runs before any password is asked for.
			if(accept && user.getZOID() != -1 && user.getZOID() != ZOID)
				{
					request.setAttribute("cause", IAMErrorCode.O113);
					Org currentOrg = Util.ORGAPI.getOrg(user.getZOID());
					request.setAttribute("currentOrg", currentOrg);
					request.setAttribute("inviteEmail", invitedEmailId); 
					request.setAttribute("isSingleOrgUser", false);         
                    if(currentOrg.getOrgContact() == user.getZUID()){
                    	 request.setAttribute("isorgcontact", true);
                    	 if(Util.ORGAPI.getOrgUsersCount(currentOrg.getZOID()) == 1){
                    		 request.setAttribute("isSingleOrgUser", true);
                    	 }
                    }else{
                    	request.setAttribute("isorgcontact", false);
                    }
                    request.setAttribute("ORG", org.getDisplayName());
					context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request,response);
					return;
				}
			else if(password != null)
			{
				if(CSPersistenceAPIImpl.verifyPassword(user,password))
				{
					if(accept ) {
						try
						{
							// The invitation is accepted for the user's primary address, which may
							// differ from invitedEmailId when the digest held only an address.
							Util.ORGAPI.acceptInvitation(ZOID,user.getPrimaryEmail());
							try
                            {
								if(argsDataJSON != null){
	                                try{
	                                	//Copy ZAAID and ROLE from the stored invitation when the digest lacks them
	                                	try{
	                                		// If the digest has no ZAAID but has an address, the
	                                		// ZAAID and ROLE are copied from the stored invitation
	                                		// for this organization and address. A failure is
	                                		// logged and processing continues.
	                                		if(!argsDataJSON.has(DigestParams.ZAAID.dbValue()) && argsDataJSON.has(DigestParams.EMAIL_ID.dbValue())){
		                                		Invitation inv = Accounts.getInvitationURI(ZOID, argsDataJSON.getString(DigestParams.EMAIL_ID.dbValue())).GET();
		                                		if(inv != null && IAMUtil.isValid(inv.getArgsData())){
		                                			JSONObject invArgsData = new JSONObject(inv.getArgsData());
		                                			Util.copyJSONProperties(invArgsData, argsDataJSON, new String[]{DigestParams.ZAAID.dbValue(), DigestParams.ROLE.dbValue()});
		                                		}
		                                	}
	                                	}catch (Exception e) {
	                                		logger.log(Level.WARNING,null,e);
	                                	}
	                                	
	                                	// A numeric ZA_USER_ROLE in the args sets the user's role
	                                	// within the organization. Failure is logged only and does
	                                	// not stop the acceptance.
	                                	if(argsDataJSON.has(DigestParams.ZA_USER_ROLE.dbValue())){
	                                		try{
	                                			int userRole = AccountsUtil.getInt(argsDataJSON.get(DigestParams.ZA_USER_ROLE.dbValue()));
	                                			Accounts.getUserURI(ZOID, ZUID).PUT(AccountsProto.Account.User.newBuilder().setUserRole(userRole).build());
	                                		}catch (Exception e) {
	                                			logger.log(Level.WARNING,"On updating Invited User's Role "+argsDataJSON.optDouble(DigestParams.ZA_USER_ROLE.dbValue()),e);
	                                		}
	                                	}
	                                	
	                                	// optString gives an empty string for a missing key, so
	                                	// the app-account step runs only when a usable ZAAID is
	                                	// present.
	                                	String zaaid = argsDataJSON.optString(DigestParams.ZAAID.dbValue());
	                                	String role = argsDataJSON.optString(DigestParams.ROLE.dbValue());
	                                	if(Util.isValid(zaaid)){
	                                		AppAccount appaccount = Accounts.getAppAccountURI(ZOID, zaaid).GET();
	                                		if(appaccount != null){
	                                			//Defaults to the User role
	                                			if(!Util.isValid(role)){
		                                    		role = "User";
		                                    	}
	                                			App.Role userRole = AppResource.getRoleURI(appaccount.getAppName(), role).GET();
		                                    	if(userRole != null){
		                                    		// The member is keyed by the user's ZUID as a "user"
		                                    		// zid and carries the role's zarid. It is posted
		                                    		// under the app account's own service type.
		                                    		AccountMember aam = AccountMember.newBuilder()
		                                    				.setZid(String.valueOf(ZUID))
		                                    				.setZidType("user")
		                                    				.addAccountMemberRole(AccountMember.AccountMemberRole.newBuilder().setZarid(userRole.getZarid()))
		                                    				.build();
		                                    		Accounts.getAccountMemberURI(ZOID, zaaid, appaccount.getServiceType()).POST(aam);
		                                    	}
		                                    	else{
		                                    		logger.log(Level.WARNING,"User Role is null in Adding app account requested role "+argsDataJSON.optString(DigestParams.ROLE.dbValue())+" user role :: "+role);
		                                    	}
	                                		}
	                                		
	                                	}
	                                }catch(ResourceException e){
	                                	logger.log(Level.WARNING,"Error in Adding app account",e);
	                                }
                            	}else{
                            		logger.log(Level.INFO,"Invitation null");
                            	}
								// Deletes the digest the link points to, limited to the two
								// invitation types. A failure is logged and the acceptance still
								// reports success.
								Accounts.getDigestURI("system",accDigest.getDigest())
								.getQueryString()
								.setCriteria(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ORG_INVITATION)
								.or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE,AccountsConstants.DigestType.ACCOUNT_INVITATION)))
				                .build()
				                .DELETE();
                            }catch(Exception e){
                            	logger.log(Level.INFO,"Exception in deleting acceptInvitation",e);
                            }
                            // Success is printed once acceptInvitation returns, even when the
                            // follow-up role, app-account or delete steps failed inside their own
                            // catches.
                            response.getWriter().println("SUCCESS_ACCEPT_ORG_INVITATION");
						}
					catch(IAMException ie)
					{
						if(tmpDebug)
                        {
                            logger.log(Level.WARNING,"Exception ORGAPI.acceptInvitation {0}",ie);
                        }else
                        {
                            logger.log(Level.WARNING,"Exception ORGAPI.acceptInvitation {0}",ie.getMessage());
                        }
						// O113 means the user already belongs to another organization. The message
						// differs depending on whether the user is that organization's contact,
						// and every inserted name or address is HTML-encoded.
						if(ie.getErrorCodeObj() == IAMErrorCode.O113){
                            Org currentOrg = Util.ORGAPI.getOrg(user.getZOID());
                            if(currentOrg.getOrgContact() == user.getZUID()){
                                response.getWriter().println(Util.getI18NMsg(request,"IAM.ORG.INVITATION.CONTACT.PERSON.FAILURE",IAMEncoder.encodeHTML(currentOrg.getDisplayName()),IAMEncoder.encodeHTML(org.getDisplayName()),IAMEncoder.encodeHTML(invitedEmailId))); // No I18N
                            }else{
                                response.getWriter().println(Util.getI18NMsg(request,"IAM.ORG.INVITATION.ALREADY.ORGUSER",IAMEncoder.encodeHTML(currentOrg.getDisplayName()),IAMEncoder.encodeHTML(Util.USERAPI.getPrimaryEmail(currentOrg.getOrgContact()).getEmailId()),IAMEncoder.encodeHTML(org.getDisplayName()),IAMEncoder.encodeHTML(invitedEmailId))); // No I18N
                            }
                            return;
                        }
						else if(ie.getErrorCodeObj() == IAMErrorCode.TFA105){
                            //The error description carries the mobile number after ':'
                            String mobileNo = ie.getErrorDescription().split(":")[1];
                            response.getWriter().println(Util.getI18NMsg(request,"IAM.TFA.MOBILE.ALREADY.EXIST.NEW.ORG",IAMEncoder.encodeHTML(mobileNo))); // No I18N
                            return;
                        }
						else{
							// Any other error code gets the generic Z101 message.
							response.getWriter().println(Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
						}
					}
					}
					else
					{
						try
						{
							// Rejection uses the user's primary address. Any failure is logged
							// together with the organization id and address and answered with the
							// generic Z101 message.
							Util.ORGAPI.rejectInvitation(ZOID,user.getPrimaryEmail());
							response.getWriter().println("SUCCESS_REJECT_ORG_INVITATION");
						}
						catch(Exception e)
						{
							logger.log(Level.WARNING,"Exception while rejectInvitation. ZOID is {0}, emailId is {1}",new Object[]{ZOID, user.getPrimaryEmail()});
							logger.log(Level.WARNING,null,e);
							response.getWriter().println(Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
						}
					}
				}
				else
				{
					// A wrong password changes nothing and answers with the plain text
					// INVALID_PASSWORD.
					response.getWriter().println("INVALID_PASSWORD");
				}
			}
			else
				context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request,response);
		}catch(Exception e){
			logger.log(Level.WARNING,null,e);
		}
	}else{
		// Unlike the new-user handler, a missing DIGEST here shows INVALID_INVITATION.
		request.setAttribute("cause", "INVALID_INVITATION");
		context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request,response);
	}
	}
	
	/**
	 * Sends the close-account notice. It fills the cached "closeaccount" templates with the
	 * HTML-encoded name in the HTML body and the raw name in the text body, plus the address. Any
	 * exception, including one caused by a template that failed to load, is logged and returns
	 * false.
	 */
	public static boolean sendCloseAccountNotification(String fullName , String emailid, String language, String signUpURL){
		try{
			language = Util.getSupportedLanguageCode(language);
			String closeaccount = Confirmation.getMailTemplate("closeaccount",language);
			String closeaccountTxt = Confirmation.getMailTemplateTxt("closeaccount",language);
			String subject = Confirmation.getSubject("IAM.TPL.CLOSEACCOUNT.SUBJECT",language);			
			String message = closeaccount.replace("$FULL_NAME",IAMEncoder.encodeHTML(fullName)).replace("$PRIMARY_EMAIL",emailid);			
			String plainTxt =closeaccountTxt.replace("$FULL_NAME",fullName).replace("$PRIMARY_EMAIL",emailid);			
			com.adventnet.zoho.SendMail.DO(Util.getAdminEmailId(),emailid,subject,message,plainTxt,language, true, SendMail.MailType.CLOSE_ACCOUNT, AccountType.PERSONAL);
			logger.log(Level.FINE,"Close account notifycation mail sent to {0}",emailid);
			return true;
		}
		catch(Exception e){
			logger.log(Level.WARNING,null,e);
			return false;
		}
	}
	/**
	 * Secondary-address version of the confirmation mail. It uses the "confirmation_secondary"
	 * templates, also fills $EMAIL_ID, and creates the same kind of ACCOUNT_CONFIRMATION digest.
	 * The account type comes from the user's account record through AccountType.valueOf, which
	 * throws for a string that names no constant; the catch then returns false.
	 */
	private static boolean sendSecondaryWelcomeEmail(String emailid, User user, String language, String ip, String serviceURL){
		try{
			language = language == null ? user.getLanguage() : language;
			language = Util.getSupportedLanguageCode(language);
			String confirmation = Confirmation.getMailTemplate("confirmation_secondary",language);
			String confirmationTxt = Confirmation.getMailTemplateTxt("confirmation_secondary",language);
			String alloweddays = AccountsConfiguration.getConfiguration("confirmation.period", "7");
			String subject = Confirmation.getSubject("IAM.USER.SECONDARY.MAIL.CONFIRMATION.SUBJECT",language);
			serviceURL = Util.isValid(serviceURL) ? serviceURL : Util.getIAMURL();
			String fName = user.getDisplayName();  
			String from = Util.getAdminEmailId();
			String currentTime = ""+System.currentTimeMillis(); 
			String argsData= ""; 
			Account account = Accounts.getAccountURI(user.getZaid()).GET();
			String accountType = account.getAccountType();
			JSONObject json = new JSONObject();
			json.put(DigestParams.EMAIL_ID.dbValue(), emailid);
			json.put("Generated_Time", currentTime); 
			argsData = json.toString();
			// The expiry uses the same period rule as SEND, so links from both paths last equally
			// long.
			long expiryTime = System.currentTimeMillis() + Confirmation.getConfirmationPeriod();
			DigestURI digestUri = Accounts.getDigestURI("system")
			.POST(
					AccountsProto.Account.Digest.newBuilder()
					.setZid(user.getZUID()+"")
					.setZidType("user")
					.setEmailId(emailid)
					.setServiceUrl(serviceURL)
					.setDigestType(AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue())
					.setArgsData(argsData)
					.setExpiryTime(expiryTime)
					.build()
					);
			String digest = digestUri.getResourceInstance();	
			digest = CryptoUtil.decrypt("iamsecret",digest);
			String url = Util.getIAMURL()+ "/confirm?DIGEST=" + Util.encode(digest);
			String message = confirmation.replace("$FULL_NAME",IAMEncoder.encodeHTML(fName))
			.replace("$URL",url)
			.replace("$EXPIRY_DAYS",alloweddays) 
			.replace("$IP",ip)
			.replace("$EMAIL_ID",emailid);
			String plainTxt = confirmationTxt.replace("$FULL_NAME",fName)	
			.replace("$URL",url)
			.replace("$EXPIRY_DAYS",alloweddays)
			.replace("$IP",ip)
			.replace("$EMAIL_ID",emailid);
			com.adventnet.zoho.SendMail.DO(from,emailid,subject,message,plainTxt,language, true, SendMail.MailType.SECONDARY_CONFIRMATION, AccountType.valueOf(accountType));
			logger.log(Level.FINE,"Confirmation mail sent to {0}",fName);
			return true;
		}
		catch(Exception e){
			logger.log(Level.WARNING, "",e);
			return false;
		}
	}
	/**
	 * Sends the "confirmation_email" mail in one of three forms. mailType 0 is a resend notice,
	 * mailType 1 a changed-address notice that differs for primary and secondary addresses, and
	 * any other value a notice for a newly added secondary address. The user must be non-null: a
	 * null user makes the first call throw, and the method returns false.
	 */
	public static boolean sendConfirmation(String emailid, User user, String language, String ip, String serviceURL, int mailType){
		try{
	    	UserEmail ue = user.getEmail(emailid);
	    	ue = ue == null ? Util.USERAPI.getEmail(emailid) : ue;
	    	if(ue == null){
	    		logger.log(Level.FINE,"No such email present {0}", emailid);
	    		return false;
	    	}
	    	language = language == null ? user.getLanguage() : language;
	    	serviceURL = Util.isValid(serviceURL) ? serviceURL : Util.getIAMURL();
	    	language = language == null ? user.getLanguage() : language;
	    	language = Util.getSupportedLanguageCode(language);
			String confirmation = Confirmation.getMailTemplate("confirmation_email",language);
			String confirmationTxt = Confirmation.getMailTemplateTxt("confirmation_email",language);
			String alloweddays = AccountsConfiguration.getConfiguration("confirmation.period", "7");
			String subject = null;
			// For mailType 0, both the HTML and text bodies get the notify, message and
			// bottom-note texts and, unless the deployment check holds, the support help text.
			if(mailType == 0){
				subject = Confirmation.getSubject("IAM.USER.MAIL.CONFIRMATION.RESEND.SUBJECT",language);
				confirmation = confirmation.replace("$NOTIFY",Util.getI18NMsg(language,"IAM.TPL.CONFIRMATION.NOTIFY")).
				replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.MESSAGE")).replace("$MESSAGE",Util.getI18NMsg(language,"IAM.TPL.PRIMARY.UPDATE.MESSAGE")).
				replace("$BOTTOM_NOTE",Util.getI18NMsg(language,"IAM.TPL.SECONDARY.UPDATE.BOTTOM.NOTE"));
				confirmationTxt = confirmationTxt.replace("$NOTIFY",Util.getI18NMsg(language,"IAM.TPL.CONFIRMATION.NOTIFY")).
				replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.MESSAGE")).replace("$MESSAGE",Util.getI18NMsg(language,"IAM.TPL.PRIMARY.UPDATE.MESSAGE")).
				replace("$BOTTOM_NOTE",Util.getI18NMsg(language,"IAM.TPL.SECONDARY.UPDATE.BOTTOM.NOTE"));
				if(!Util.isFujixerox()){
					String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link","https://help.company.example/portal/support");
					String supportHelpText = Util.getI18NMsg(language,"IAM.TPL.CONFIRMATION.SUPPORT",supportHelpLink);
					confirmation = confirmation.replace("$SUPPORT_TEXT",supportHelpText);
					confirmationTxt = confirmationTxt.replace("$SUPPORT_TEXT",supportHelpText);
				}
	    	} 
			else if(mailType == 1){
				if(ue.isPrimary()){
					subject = Confirmation.getSubject("IAM.USER.PRIMARY.MAIL.EDIT.SUBJECT",language);
					confirmation = confirmation.replace("$NOTIFY",Util.getI18NMsg(language,"IAM.TPL.PRIMARY.UPDATE.NOTIFY")).
					replace("$MESSAGE",Util.getI18NMsg(language,"IAM.TPL.PRIMARY.UPDATE.MESSAGE")).
					replace("$BOTTOM_NOTE",Util.getI18NMsg(language,"IAM.TPL.PRIMARY.UPDATE.BOTTOM.NOTE"));
					confirmationTxt = confirmationTxt.replace("$NOTIFY",Util.getI18NMsg(language,"IAM.TPL.PRIMARY.UPDATE.NOTIFY")).
					replace("$MESSAGE",Util.getI18NMsg(language,"IAM.TPL.PRIMARY.UPDATE.MESSAGE")).
					replace("$BOTTOM_NOTE",Util.getI18NMsg(language,"IAM.TPL.PRIMARY.UPDATE.BOTTOM.NOTE"));
					if(!Util.isFujixerox()){
						String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link","https://help.company.example/portal/support");
						String supportHelpText = Util.getI18NMsg(language,"IAM.TPL.PRIMARY.UPDATE.SUPPORT",supportHelpLink);
						confirmation = confirmation.replace("$SUPPORT_TEXT",supportHelpText);
						confirmationTxt = confirmationTxt.replace("$SUPPORT_TEXT",supportHelpText);
					}
				}else{
					subject = Confirmation.getSubject("IAM.USER.SECONDARY.MAIL.EDIT.SUBJECT",language);
					// For secondary addresses, the notify block is hidden by injecting a
					// display:none style before its id, and the notify and bottom-note
					// placeholders are blanked.
					confirmation = confirmation.replace("$NOTIFY","").replace("id=\"notify", "style=\"display:none;\" id=\"notify").
					replace("$MESSAGE",Util.getI18NMsg(language,"IAM.TPL.SECONDARY.UPDATE.MESSAGE")).
					replace("$BOTTOM_NOTE","");
					confirmationTxt = confirmationTxt.replace("$NOTIFY","").replace("id=\"notify", "style=\"display:none;\" id=\"notify").
					replace("$MESSAGE",Util.getI18NMsg(language,"IAM.TPL.SECONDARY.UPDATE.MESSAGE")).
					replace("$BOTTOM_NOTE","");
					if(!Util.isFujixerox()){
						String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link","https://help.company.example/portal/support");
						String supportHelpText = Util.getI18NMsg(language,"IAM.TPL.SECONDARY.UPDATE.SUPPORT",supportHelpLink);
						confirmation = confirmation.replace("$SUPPORT_TEXT",supportHelpText);
						confirmationTxt = confirmationTxt.replace("$SUPPORT_TEXT",supportHelpText);
					}
				}
			}else{
				subject = Confirmation.getSubject("IAM.USER.SECONDARY.MAIL.ADD.SUBJECT",language);
				confirmation = confirmation.replace("$NOTIFY","").replace("id=\"notify", "style=\"display:none;\" id=\"notify").
				replace("$MESSAGE",Util.getI18NMsg(language,"IAM.TPL.SECONDARY.ADD.MESSAGE")).
				replace("$BOTTOM_NOTE","");
				confirmationTxt = confirmationTxt.replace("$NOTIFY","").replace("id=\"notify", "style=\"display:none;\" id=\"notify").
				replace("$MESSAGE",Util.getI18NMsg(language,"IAM.TPL.SECONDARY.ADD.MESSAGE")).
				replace("$BOTTOM_NOTE","");
				if(!Util.isFujixerox()){
					String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link","https://help.company.example/portal/support");
					String supportHelpText = Util.getI18NMsg(language,"IAM.TPL.SECONDARY.ADD.SUPPORT",supportHelpLink);
					confirmation = confirmation.replace("$SUPPORT_TEXT",supportHelpText);
					confirmationTxt = confirmationTxt.replace("$SUPPORT_TEXT",supportHelpText);
				}
			}
			serviceURL = Util.isValid(serviceURL) ? serviceURL : Util.getIAMURL();
			String fName = user.getDisplayName();  
			String from = Util.getAdminEmailId();
			String currentTime = ""+System.currentTimeMillis(); 
			String argsData= ""; 
			JSONObject json = new JSONObject();
			json.put(DigestParams.EMAIL_ID.dbValue(), emailid);
			json.put("Generated_Time", currentTime); 
			argsData = json.toString();
			long expiryTime = System.currentTimeMillis() + Confirmation.getConfirmationPeriod();
			DigestURI digestUri = Accounts.getDigestURI("system")
			.POST(
					AccountsProto.Account.Digest.newBuilder()
					.setZid(user.getZUID()+"")
					.setZidType("user")
					.setEmailId(emailid)
					.setServiceUrl(serviceURL)
					.setDigestType(AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue())
					.setArgsData(argsData)
					.setExpiryTime(expiryTime)
					.build()
					);
			String digest = digestUri.getResourceInstance();	
			digest = CryptoUtil.decrypt("iamsecret",digest);//No I18N
			String url = Util.getIAMURL()+ "/confirm?DIGEST=" + Util.encode(digest);
			String message = confirmation.replace("$FULL_NAME",IAMEncoder.encodeHTML(fName))    //No I18N
			.replace("$URL",url)
			.replace("$EXPIRY_DAYS",alloweddays) 
			.replace("$IP",ip)
			.replace("$EMAIL_ID",emailid);
			String plainTxt = confirmationTxt.replace("$FULL_NAME",fName) //No I18N
			.replace("$URL",url)	
			.replace("$EXPIRY_DAYS",alloweddays)
			.replace("$IP",ip)
			.replace("$EMAIL_ID",emailid);
			// The account type follows the same ZOID rule as SEND: -1 is PERSONAL and any other
			// value is ORG.
			AccountType accountType = user.getZOID() != -1 ? AccountType.ORG : AccountType.PERSONAL;
			com.adventnet.zoho.SendMail.DO(from,emailid,subject,message,plainTxt,language, false, SendMail.MailType.CONFIRM_EMAIL, accountType);
			logger.log(Level.FINE,"Confirmation mail sent to {0}",fName);
			return true;	    	
		} catch (Exception e) {
			logger.log(Level.WARNING, "",e);
			return false;
		}
	}
}
