/*
 * Handles a support console's admin requests. GET serves the console page. POST picks one action
 * by matching the exact request path, and each action fetches or changes users, emails, domains,
 * org policies, screen names, service orgs, app accounts or invitations. Before any action, POST
 * checks the caller's role and remote address and sets a JSON content type. Most changing actions
 * first verify the acting admin's password from the pwd parameter. Actions reply with short text
 * or JSON in the body rather than an HTTP status. Exceptions a branch does not catch reach one
 * outer handler, which prints and logs them.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.Representation;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request fields, so one servlet instance can serve concurrent requests with all
 * request data kept in locals; the static logger is the only shared member besides the version id.
 */
public class SupportAdminServlet extends HttpServlet {

	private static final long serialVersionUID = -4804394091573123310L;

	/**
	 * Shared by doGet's forward failure and doPost's outer catch, both logging at WARNING level.
	 */
	final static Logger logger = Logger.getLogger(SupportAdminServlet.class.getName());
	
	/**
	 * Only delegates to the superclass, wrapping any exception in a ServletException with the
	 * cause attached, which the container treats as a failed initialization.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		try
		{
			super.init(config);
		}
		catch(Exception e)
		{
			throw new ServletException("Exception while initializing IAM Agent", e);
		}
	}

	/**
	 * Serves only the exact path context plus /supportadmin. For a context of /accounts,
	 * /accounts/supportadmin is forwarded to the console JSP, while /accounts/supportadmin/ or any
	 * other path gets a 404.
	 */
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String uri=request.getRequestURI();
		String cPath = request.getContextPath();
		// Plain string equality: a trailing slash, query-free variant or extra segment does not
		// match.
		if(uri.equals(cPath+"/supportadmin")){
			try
			{
				request.getRequestDispatcher("/ui/support/index.jsp").forward(request,response);
			}
			catch(Exception ex)
			{
				// The failure is logged without a message, and the text written below is what the
				// browser receives instead of the page.
				logger.log(Level.WARNING,null, ex);
				response.getWriter().print("error('error')");
			}
			// Needed so the 404 below is not also sent after the forward or its error output.
			return;
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND, "");
	}

	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The acting admin is used only as the account whose password is checked by the changing
		// actions below.
		User admin = IAMUtil.getCurrentUser();
		String uri=request.getRequestURI();
		String cPath = request.getContextPath();
		// Either role is enough. This check runs before the address check, so a caller lacking
		// both roles gets 401 whatever its address.
		boolean isUserAllowed = request.isUserInRole("IAMAdmininistrator") || request.isUserInRole("IAMSupportAdmin");
		if(!isUserAllowed) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Permission Denied");
			return ; 
		}
		String remoteIP = request.getRemoteAddr();
		// An untrusted address is answered with 404 although the message reads Permission Denied;
		// it is reached only by callers that passed the role check.
		if(!IAMUtil.isTrustedIP(remoteIP)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Permission Denied");
			return ;
		}
		// Set for every action, yet many replies are bare words such as SUCCESS or No Such User,
		// so the console has to tell replies apart by their content.
		response.setContentType("application/json");
		try
		{
			// Lists every address of the user who owns the given email, with its type, creation
			// time and confirmation state.
			if(uri.equals(cPath+"/support/email/fetch"))
			{
				String email = request.getParameter("email");
				User user = Util.USERAPI.getUser(email);
				if(user!=null) {
					try {
						// GETS returns all address records of the user, addressed by the user's
						// account id and numeric user id.
						AccountsProto.Account.User.UserEmail [] ues = Accounts.getUserEmailURI(user.getZaid(),Long.valueOf(user.getZUID())).GETS();
						if(ues!=null && ues.length>0){
							JSONObject job = new JSONObject();
							// Counts primary entries so the console can spot an account with no
							// primary or more than one; two addresses with one primary give
							// PRIMARY 1.
							int prim = 0;
							JSONArray jar = new JSONArray();
							for(AccountsProto.Account.User.UserEmail ue : ues) {
								JSONObject ejson = new JSONObject();
								ejson.put("email", ue.getEmailId());
								ejson.put("type",ue.getIsPrimary()?"Primary":"Secondary");
								ejson.put("created", ue.getCreatedTime());
								if(ue.getIsPrimary()) {
									prim++;
								}
								ejson.put("status",ue.getIsVerified()?  "Confirmed" : "Unconfirmed");
								jar.put(ejson);
							}
							job.put("PRIMARY",prim);
							job.put("EMAILS",jar);
							response.getWriter().print(job);
							return;
						}
						else
						{
							// The literal text null is the reply when the user exists but has no
							// address records.
							response.getWriter().print("null");
							return;
						}
					}
					catch(Exception e) {
						// There is no return here, so after the encoded message the reply
						// continues with No Such User from below.
						response.getWriter().print(IAMEncoder.encodeJavaScript(e.getMessage()));
					}
					
				}
				response.getWriter().print("No Such User");
				return;
				
			}
			else if(uri.equals(cPath+"/support/email/update"))
			{
				String email = request.getParameter("email");
				// The password is checked before the user lookup, so a wrong password is reported
				// even for an unknown address.
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				// The user is found by the very address being changed, so the address must already
				// belong to some user.
				User user = Util.USERAPI.getUser(email);
				if(user!=null) {
					try {
						String type = request.getParameter("type");
						// A missing type parameter throws here and is answered by the catch below
						// with the exception's message.
						if(type.equals("update")) {
							// URI of the single address record, so GET, PUT and DELETE below act
							// on that address only.
							Accounts.UserEmailURI emailuri = Accounts.getUserEmailURI(user.getZaid(),Long.valueOf(user.getZUID()),email);
							AccountsProto.Account.User.UserEmail	e = emailuri.GET();
							// An unconfirmed address may not have its primary flag changed; it is
							// refused before any write.
							if(!e.getIsVerified()) {
								response.getWriter().print("Email Not Confirmed");
								return;
							}
							// The attribute is set on the URI before the PUT so the request
							// carries it.
							emailuri.addAttribute("X_FWD_IAM2_API", "true");
							// A "prim" of 1 asks for primary, any other number for secondary. A
							// missing or non-numeric "prim" throws before any change is made.
							boolean isPrim = Integer.parseInt(request.getParameter("prim")) == 1;
							// This sets the primary flag to the requested state.
							e = AccountsProto.Account.User.UserEmail.newBuilder().mergeFrom(e).setIsPrimary(isPrim).build();
							RestProtoUtil.PUT(emailuri,e);
							response.getWriter().print("SUCCESS");
							return;
						}
						else if(type.equals("delete")) {
							// Deletion has no confirmation check, unlike the update path above.
							Accounts.getUserEmailURI(user.getZaid(),Long.valueOf(user.getZUID()),email).DELETE();
							response.getWriter().print("SUCCESS");
						}
						// Any type other than update or delete ends here with an empty body.
						return;
					}
					catch(Exception e) {
						response.getWriter().print(IAMEncoder.encodeJavaScript(e.getMessage()));
						return;
						
					}
					
				}
				response.getWriter().print("No Such User");
				return;
				
			}
			else if(uri.equals(cPath+"/support/domain/delete"))
			{
				String domainName = request.getParameter("domain");
				// The domain name is validated before the password check, so a bad name is
				// reported first.
				if(!Util.isValid(domainName)) {
					response.getWriter().print("Invalid Domain");
					return;
				}
				
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				// A null account id means no account owns this domain name, which leads to No such
				// Domain below.
				String zoid = RestProtoUtil.getZAIDFromAccountName(domainName);
				if(zoid!=null) {
					AccountsProto.Account.Domain domain = (AccountsProto.Account.Domain) RestProtoUtil.GET(Accounts.getDomainURI(zoid,domainName));
					
					if(domain!=null) {
						// Only a domain that is both verified and hosted is refused; an unverified
						// domain is deleted even if hosted.
						if(domain.getIsVerified() && Util.isDomainHostedWithZoho(domainName)) {
							response.getWriter().print("Domain hosted with Zoho");
							return;
						}
						// A DELETE that returns false falls through to the No such Domain reply.
						if(RestProtoUtil.DELETE(Accounts.getDomainURI(zoid,domainName))) {
							response.getWriter().print("SUCCESS");
							return;	
						}
							
					}
				}
				response.getWriter().print("No such Domain");
				return;
			}
			else if(uri.equals(cPath + "/support/securityqa")) {
				// Fetching needs no password; only the delete type checks it.
				String type = request.getParameter("type");
				String email = request.getParameter("email");
				User user = Util.USERAPI.getUser(email);
				if(user==null) {
					response.getWriter().print("No Such User");
					return;
				}
				// A missing type throws here and is answered by the outer handler; a type other
				// than get or delete writes nothing.
				if(type.equals("get")) {
					AccountsProto.Account.User.SecurityQA sq = Accounts.getSecurityQAURI(user.getZaid(),user.getZUID()).GET();
					if(sq!=null) {
						// The record is turned into a JSON string by Representation and reparsed
						// so it prints as an object.
						JSONObject job = new JSONObject(Representation.toJSONString(sq));
						response.getWriter().print(job);
					}
					else {
						response.getWriter().print("No Security Question Set");
					}
				}
				// Separate from the get test rather than chained, which is harmless because type
				// holds one value.
				if(type.equals("delete")) {
					String admin_pass = request.getParameter("pwd");
					if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
					{
						response.getWriter().print("INVALID_ADMINPASSWORD");
						return;
					}
					
					if(Accounts.getSecurityQAURI(user.getZaid(),user.getZUID()).DELETE()) {
						response.getWriter().print("SUCCESS");
						return;
					}
					else {
						response.getWriter().print("Security Question Deletion Failed");
						return;					
					}
				}
				
			}
			else if(uri.equals(cPath + "/support/orgpolicy/fetch"))
			{
				String zoid = request.getParameter("zoid");
				// Only a string of digits passes, so 12a or an empty value is rejected before any
				// lookup.
				if(zoid==null || !IAMUtil.onlyNumbers.matcher(zoid).matches()) 
				{
					response.getWriter().print("Invalid ZOID Value");
					return;	
				}
				Org org = Util.ORGAPI.getOrg(IAMUtil.getLong(zoid));
				if(org!=null) {
					
					// Policies stored as separate resources are read alongside the org's policy
					// map.
					AccountsProto.Account.Policy [] policies = Accounts.getPolicyURI(zoid).GETS();
					OrgPolicy orgPolicy = Util.ORGAPI.getOrgPolicy(IAMUtil.getLong(zoid));
					// The org policy map forms the base object; the resource policies put below
					// overwrite any entry with the same key.
					JSONObject job = new JSONObject(orgPolicy.getData());
					if(policies!=null && policies.length>0) {
						for(AccountsProto.Account.Policy policy : policies) {
							job.put(policy.getPolicyKey(),policy.getPolicyValue());
						}
					}
					AccountsProto.Account.AppAccount []  apps = Accounts.getAppAccountURI(zoid).GETS();
					if(apps!=null){
						JSONArray jar = new JSONArray();
						// Keeps the first app account seen per app name; later accounts with the
						// same name are left out of APP_ACCOUNT_LIST.
						Set<String> ap = new HashSet<String>();
						for(AccountsProto.Account.AppAccount app : apps) {
							if(!ap.contains(app.getAppName())) {
								ap.add(app.getAppName());
								jar.put(new JSONObject(Representation.toJSONString(app)));
								
							}
							
						}
						job.put("APP_ACCOUNT_LIST",jar);
					}
					response.getWriter().print(job);
				}
				else {
					response.getWriter().print("No Such Org");
					return;	
				}
				
			}
			else if(uri.equals(cPath + "/support/orgpolicy/update"))
			{
				// The password is checked first; zoid, key and value are not validated here, and a
				// bad zoid fails in the calls below.
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				String zoid = request.getParameter("zoid");
				String key = request.getParameter("key");
				String value = request.getParameter("value");
				String type = request.getParameter("type");
				
				try {
					// A missing type throws and is answered by the catch below; an unknown type
					// changes nothing yet still reaches the MFA sync and SUCCESS.
					if(type.equals("add")) {
						Accounts.PolicyURI puri = Accounts.getPolicyURI(zoid);
						RestProtoUtil.POST(puri, AccountsProto.Account.Policy.newBuilder().setPolicyKey(key).setPolicyValue(value).build());
					}
					else if(type.equals("update")) {
						Accounts.PolicyURI puri = Accounts.getPolicyURI(zoid, key);
						// POSTonPUT is used for update, while add uses POST and delete uses DELETE
						// on the keyed URI.
						RestProtoUtil.POSTonPUT(puri, AccountsProto.Account.Policy.newBuilder().setPolicyKey(key).setPolicyValue(value).build());
					}
					else if(type.equals("delete")) {
						Accounts.PolicyURI puri = Accounts.getPolicyURI(zoid, key);
						RestProtoUtil.DELETE(puri);
					}
					// The policy map is read after the change, so the MFA value below reflects the
					// add, update or delete just made.
					Map<String,Object> map = Util.ORGAPI.getOrgPolicy(IAMUtil.getLong(zoid)).getData();
					//Enable MFA policy
					if(key.equals(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG.getName())) {
						// The default auth domain is created if missing, because the MFA policy
						// below is written under it.
						AccountsProto.Account.AuthDomain authDomain = Accounts.getAuthDomainURI(zoid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).GET();
						if(authDomain == null) {
							AccountsProto.Account.AuthDomain domain = AccountsProto.Account.AuthDomain.newBuilder().setDomainName(AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).build();
							Accounts.getAuthDomainURI(zoid, AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME).POST(domain);
						}
						// The stored preference value becomes 1 when it reads "true" (in any case)
						// and 0 otherwise. After a "delete" the key is gone, map.get returns null,
						// and the value is taken as 0.
						AccountsProto.Account.AuthDomain.MFAPolicy mfapolicy = AccountsProto.Account.AuthDomain.MFAPolicy.newBuilder().setEnable(Boolean.parseBoolean(String.valueOf(map.get(OrgPolicy.Policy.ENABLE_TFA_PREF_FOR_ORG.getName())))==true?1:0).build();
						// Written with POSTonPUT so a missing MFA policy record is created as well
						// as an existing one updated.
						RestProtoUtil.POSTonPUT(Accounts.getMFAPolicyURI(zoid,AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME),mfapolicy);
					}
					response.getWriter().print("SUCCESS");
					return;
					
				}
				catch(Exception e) {
					response.getWriter().print(IAMEncoder.encodeJavaScript(e.getMessage()));
					return;
				}
				
				
				
			}
			else if(uri.equals(cPath + "/support/digest"))
			{
				String email = request.getParameter("email");
				// The address must pass both checks before the digest lookup runs.
				if(!(Util.isValid(email)) || !(IAMUtil.isValidEmailId(email))) {
					response.getWriter().print("INVALID EMAIL");
					return;
				}
				// Digests are searched at the system level with a criterion on the email id rather
				// than under a user.
				AccountsProto.Account.Digest[] digests = Accounts.getDigestURI("system").getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DIGEST.EMAIL_ID, email)).build().GETS();
				if(digests!=null && digests.length>=1) {
					JSONObject job = new JSONObject();
					// Groups digests by type. Two digests of type x give {"x":[s1,s2]}, where each
					// entry is the digest's JSON text as a string, not a nested object.
					for(AccountsProto.Account.Digest digest : digests) {
						if(!job.has(digest.getDigestType())) {
							job.put(digest.getDigestType(), new JSONArray());
						}
						// JSONArray.put returns the same array, so this re-puts the grown array
						// under its key.
						job.put(digest.getDigestType(),((JSONArray)job.get(digest.getDigestType())).put(Representation.toJSONString(digest)));
					}
					response.getWriter().print(job);
				}
				else {
					response.getWriter().print("No Digest Present");
				}
			}
			else if(uri.equals(cPath + "/support/screenname/fetch"))
			{
				String email = request.getParameter("email");
				// Validated before the lookup, so a malformed address never reaches the user API.
				if(!(Util.isValid(email)) || !(IAMUtil.isValidEmailId(email))) {
					response.getWriter().print("INVALID EMAIL");
					return;
				}
				User user = Util.USERAPI.getUser(email);

				if(user==null) {
					response.getWriter().print("No Such User");
					return;
					
				}
				JSONObject job = new JSONObject();
				// Each of the three lists below is added only when its GETS result is non-null,
				// and every entry is a JSON string.
				AccountsProto.Account.User.ScreenName [] names = Accounts.getScreenNameURI(user.getZaid(),Long.valueOf(user.getZUID())).GETS();
				if(names!=null) {
					JSONArray jar = new JSONArray();
					for(AccountsProto.Account.User.ScreenName  name : names) {
						jar.put(Representation.toJSONString(name));
					}
					job.put("ScreenName", jar);
				}
				AccountsProto.Account.User.MobileScreenName [] mobilenames = Accounts.getMobileScreenNameURI(user.getZaid(),Long.valueOf(user.getZUID())).GETS();
				if(mobilenames!=null) {
					JSONArray jar = new JSONArray();
					for(AccountsProto.Account.User.MobileScreenName  mobilename : mobilenames) {
						jar.put(Representation.toJSONString(mobilename));
					}	
					job.put("MobileScreenName", jar);
				}
				AccountsProto.Account.User.UserMobile [] mobiles = Accounts.getUserMobileURI(user.getZaid(),Long.valueOf(user.getZUID())).GETS();
				if(mobiles!=null) {
					JSONArray jar = new JSONArray();
					for(AccountsProto.Account.User.UserMobile  mobile : mobiles) {
						jar.put(Representation.toJSONString(mobile));
					}	
					job.put("UserMobile", jar);
				}
				response.getWriter().print(job);
			}
			
			else if(uri.equals(cPath+"/support/screenname/update"))
			{
				// All types of this action need the admin password.
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				String type = request.getParameter("type");
				String id = request.getParameter("id");
				String code = request.getParameter("code");
				// For delete, id is the screen name itself and also serves to find its user.
				if(type.equals("delete")) {
					User user = Util.USERAPI.getUser(id);
					if(user==null) {
						response.getWriter().print("No Such User");
						return;
						
					}
					try {
						// Code 1 deletes a screen name and code 2 a mobile screen name; a missing
						// code makes the string switch throw, which the catch below reports.
						switch(code){
							case "1" : {
							if(Accounts.getScreenNameURI(user.getZaid(),Long.valueOf(user.getZUID()),id).DELETE()) {
								response.getWriter().print("SUCCESS");
							}
							else {
								response.getWriter().print("FAILED TO DELETE SCREENNAME");
							}
							break;
							}
							case "2" : {
								if(Accounts.getMobileScreenNameURI(user.getZaid(),Long.valueOf(user.getZUID()),id).DELETE()) {
									response.getWriter().print("SUCCESS");
								}
								else {
									response.getWriter().print("FAILED TO DELETE MOBILESCREENNAME");
								}

								break;
								
							}
							default :
								response.getWriter().print("INVALID CODDE PASSED");
								return;
								
						}
					}
					catch(Exception e) {
						response.getWriter().print(IAMEncoder.encodeJavaScript(e.getMessage()));
						return;
					}
					
				}
				else {
					// Other types take the account id and user id from the request directly, with
					// id as the mobile number.
					String zaid = request.getParameter("zaid");
					String zuid = request.getParameter("zuid");
					Accounts.UserMobileURI umuri = Accounts.getUserMobileURI(zaid, zuid, id);
					if(type.equals("verify")) {
						try {
							// Marks the number verified and writes a verification code of 0 in the
							// same PUT.
							RestProtoUtil.PUT(umuri, AccountsProto.Account.User.UserMobile.newBuilder().setVerificationCode("0").setIsVerified(true).build());
							response.getWriter().print("SUCCESS");
						} catch (Exception e) {
							response.getWriter().print("Error : "+IAMEncoder.encodeJavaScript(e.getMessage()));
						}
					}
					// A separate test, so verify and update are exclusive only because type holds
					// one value.
					if(type.equals("update")) {
						try {
							Accounts.MobileScreenNameURI msuri = Accounts.getMobileScreenNameURI(zaid, zuid);
							// Only a verified number may become a mobile screen name; the check
							// reads the stored mobile record.
							if(!umuri.GET().getIsVerified())
								{
								response.getWriter().print("Number Not Verified Yet");
								return;
							}
							// The screen name joins the ISD code looked up for code, a hyphen and
							// the number.
							String sname = SMSUtil.getISDCode(code)+"-"+id;
							RestProtoUtil.POST(msuri, AccountsProto.Account.User.MobileScreenName.newBuilder().setMobileScreenName(sname).build());
							response.getWriter().print("SUCCESS");
							return;
						}
						catch(Exception e) {
							response.getWriter().print("Error : "+IAMEncoder.encodeJavaScript(e.getMessage()));
							return;
						}
					}
				}
			}
			else if(uri.equals(cPath + "/support/defserviceorg/fetch")) {
				String email = request.getParameter("email");
				User user = Util.USERAPI.getUser(email);
				if(user==null) {
					response.getWriter().print("No Such User");
					return;
					
				}
				// A missing or non-numeric type throws and is answered by the outer handler.
				int orgType = Integer.parseInt(request.getParameter("type"));
				JSONObject job = new JSONObject();
				// The default service org may be null; it is reported under DEFAULT only when
				// present.
				ServiceOrg def = Util.serviceOrgAPI.getDefaultServiceOrg(orgType, user.getZUID());
				if(def!=null) {
					job.put("DEFAULT", new JSONObject(def.getData()));
				}
				List<ServiceOrg> sOrgs = Util.serviceOrgAPI.getAllServiceOrgs(orgType,user.getZUID());
				// An empty list is reported even when a default was found, and the default is then
				// not printed.
				if(sOrgs==null || sOrgs.size()<1){
					response.getWriter().print("No ServiceOrg For the User");
					return;
					
				}
				
				JSONArray jar = new JSONArray();
				for(ServiceOrg sOrg : sOrgs) {
					// Skips the default so it is not listed twice, once under DEFAULT and once
					// under SORG.
					if(def!=null && (sOrg.getZSOID() == def.getZSOID())) {
						continue;
					}
					// Each listed org is tagged with the user's id so the console can send it back
					// to the set action.
					jar.put(new JSONObject(sOrg.getData()).put("ZUID", user.getZUID()));
				}
				
				job.put("SORG", jar);
				response.getWriter().print(job);
				return;
				
			}
			else if(uri.equals(cPath + "/support/defserviceorg/set")) {
				
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				// All three values are parsed before the try, so bad numbers go to the outer
				// handler rather than the catch below.
				int orgType = Integer.parseInt(request.getParameter("type"));
				Long zsoid = Long.parseLong(request.getParameter("zsoid"));
				Long zuid = Long.parseLong(request.getParameter("zuid"));
				try {
					if(Util.serviceOrgAPI.setDefaultSoid(orgType, zsoid, zuid)) {
						response.getWriter().print("SUCCESS");
						return;
					}
					else {
						response.getWriter().print("Failed : Check for Logs");
					}
				}
				catch(Exception e) {
					response.getWriter().print("Error : "+IAMEncoder.encodeJavaScript(e.getMessage()));
				}
			}
			else if(uri.equals(cPath + "/support/externalusers/fetch")) {
				String zaaid = request.getParameter("zaaid");
				// The account id is derived from the app account id; the attribute key is fixed
				// for this action.
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				AccountsProto.Account.AppAccount.AccountAttribute attr = Accounts.getAccountAttributeURI(zaid, zaaid,"zo.external.users").GET();
				if(attr==null) {
					response.getWriter().print("No External Users");
					return;
				}
				String val = attr.getAttributeValue();
				// An empty value is reported apart from a missing attribute; any other value must
				// parse as a JSON array or the outer handler answers.
				if(val.equals("")) {
					response.getWriter().print("Attribute Present Without Value");
					return;
				}
				response.getWriter().print(new JSONArray(val));
			}
			else if(uri.equals(cPath+"/support/externalusers/update"))
			{
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				
				String zaaid = request.getParameter("zaaid");
				String zuid = request.getParameter("zuid");
				// The account id is derived from the app account id; the attribute is later
				// rewritten or deleted under it.
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				
					try {
						Accounts.AccountAttributeURI attruri = Accounts.getAccountAttributeURI(zaid, zaaid,"zo.external.users");
						AccountsProto.Account.AppAccount.AccountAttribute attr = attruri.GET();
						// The attribute value is a JSON array of objects, each carrying a zuid.
						JSONArray jar = new JSONArray(attr.getAttributeValue());
						// Without a zuid parameter, every listed user's custom field entry is
						// cleared before the whole attribute is deleted.
						if(zuid==null) 
						{
							for(int i=0;i<jar.length();i++) {
								JSONObject job =  (JSONObject) jar.get(i);
								removeUserCustomField(job.optString("zuid"),zaaid);
							}
							attruri.DELETE();
							response.getWriter().print("SUCCESS");
							return;
						}
						// The user's custom field is updated before the attribute, so a failure
						// there leaves the attribute unchanged.
						removeUserCustomField(zuid,zaaid);
						// With two or more entries the list is rewritten without this user; with
						// fewer the attribute is deleted outright.
						if(jar.length()>=2) {
							JSONArray newJson = new JSONArray();
							for(int i=0;i<jar.length();i++) {
								JSONObject job =  (JSONObject) jar.get(i);
								// getString throws for an entry lacking zuid, which the catch
								// below reports.
								if(!job.getString("zuid").equals(zuid)) {
									newJson.put(job);
								}
							}
							AccountsProto.Account.AppAccount.AccountAttribute atr = AccountsProto.Account.AppAccount.AccountAttribute.newBuilder().setAttributeValue(newJson.toString()).build();
							attruri.PUT(atr);
							response.getWriter().print("SUCCESS");
							return;
						}
						else 
						{
							attruri.DELETE();
							response.getWriter().print("SUCCESS");
							return;
						}
					}
					catch(Exception e) {
						response.getWriter().print("Error : "+IAMEncoder.encodeJavaScript(e.getMessage()));
						return;
					}
			}
			else if(uri.equals(cPath + "/support/orgdetails/fetch")) {
				// The org contact is reported by its primary email, or by a placeholder when the
				// contact user is not found.
				Long zoid = Util.getLong(request.getParameter("zoid"));
				Org org = Util.ORGAPI.getOrg(zoid);
				if(org==null) {
					response.getWriter().print("No Such ORG");
					return;
				}
				User user = Util.USERAPI.getUser(org.getOrgContact());
				JSONObject job = new JSONObject();
				job.put("CONTACT" , user!=null ? user.getPrimaryEmail() : "Org Contact Not Present");
				response.getWriter().print(job);
			}
			else if(uri.equals(cPath + "/support/orgdetails/update")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				// The new contact is named by email and must belong to the given org.
				String email = request.getParameter("email");
				User user = Util.USERAPI.getUser(email);
				if(user==null) {
					response.getWriter().print("No Such User Present");
					return;
				}
				Long zoid = Util.getLong(request.getParameter("zoid"));
				// Refuses a user from another org before the contact is changed.
				if(user.getZOID()!=zoid) {
					response.getWriter().print("User Does Not Belong to the ORG");
					return;
				}
				// A false result from the org API is reported as a failure to check the logs.
				if(Util.ORGAPI.updateOrgContact(zoid,user.getZUID())) {
					response.getWriter().print("SUCCESS");
					return;
				}
				else {
					response.getWriter().print("FAILED :: CHECK LOGS");
					return;
				}
			}
			else if(uri.equals(cPath + "/support/group/delete")) {
				
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				String id = request.getParameter("id");
				// With type email, id is the group's email and is replaced by the group's user id;
				// otherwise id is already the group id.
				String type = request.getParameter("type");
				if(type.equals("email")) {
					User user = Util.USERAPI.getUser(id);
					// The address must belong to a group account, not an ordinary user.
					if(user==null || !user.isGroup()) {
						response.getWriter().print("No Such Group Email");
						return;
					}
					id = (user.getZUID())+"";
				}
				String email = request.getParameter("email");
				// With no email, the whole group is deleted.
				if(email==null) {
					try {
						if(Util.GROUPAPI.deleteGroup(Util.getLong(id))) {
							response.getWriter().print("SUCCESS");
							return;
						}
						else {
							response.getWriter().print("FAILED :: CHECK LOGS");
							return;
						}
					} catch (IAMException e) {
						// Error code G101 is reported as No Such Group; any other IAMException
						// ends with an empty body.
						if(IAMException.IAMErrorCode.G101 == e.getErrorCodeObj()){
							response.getWriter().print("No Such Group");
							return;
						}
						return;
					}
				}
				//If an email is given, remove that user from the group 
				Group grp = Util.GROUPAPI.getGroup(Util.getLong(id));
				// Both the pending invitation and the membership are removed, and success of
				// either counts.
				if(grp!=null) {
					User user = Util.USERAPI.getUser(email);
					if(user==null) {
						response.getWriter().print("No Such User");
						return;
					}
					// Deletes invitations of the group matching this user's id, found by criteria
					// rather than a direct path.
					boolean isInvDeleted = RestProtoUtil.DELETE(Accounts.getGroupInvitationURI(grp.getZaid(), id).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.GROUPINVITATION.INVITE_ZUID, Long.valueOf(user.getZUID()))).build());
					boolean isMemberDeleted = RestProtoUtil.DELETE(Accounts.getGroupMemberURI(grp.getZaid(), id, Long.valueOf(user.getZUID())));
					// A user who was only invited gives true then false, which still prints
					// SUCCESS.
					if(isInvDeleted || isMemberDeleted) {
						response.getWriter().print("SUCCESS");
						return;
					}
					else {
						response.getWriter().print("User Doesn't belong to the group");
						return;
					}
					
				}
				else {
					response.getWriter().print("No Such Group");
					return;
				}
			}
			else if(uri.equals(cPath + "/support/pendinguser/delete")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				String zoid = request.getParameter("zoid");
				// The org must exist before its invitation is read.
				Org org = Util.ORGAPI.getOrg(Util.getLong(zoid));
				if(org==null) {
					response.getWriter().print("No Such Org");
					return;
				}
				String email = request.getParameter("email");
				Accounts.InvitationURI invuri = Accounts.getInvitationURI(zoid, email);
				AccountsProto.Account.Invitation inv = invuri.GET();
				if(inv==null) {
					response.getWriter().print("User Not invited to this ORG");
					return;
				}
				// Only an invitation with status 0 is deleted; any other status is reported as not
				// pending.
				if(inv.getInviteStatus()==0) {
					RestProtoUtil.DELETE(invuri);
					response.getWriter().print("SUCCESS");
					return;
				}
				else {
					response.getWriter().print("The Invitaion is not pending");
					return;
				}
				
			}
			else if(uri.equals(cPath+"/support/appaccount/fetch"))
			{
				String zaaid = request.getParameter("zaaid");
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				// A null account id means the app account id maps to no account.
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				AccountsProto.Account.AppAccount app = Accounts.getAppAccountURI(zaid, zaaid).GET();
				if(app==null) {
					response.getWriter().print("No Such AppAccount");
					return;
				}
				response.getWriter().print(Representation.toJSONString(app));
			}
			else if(uri.equals(cPath+"/support/appaccount/delete"))
			{
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				String zaaid = request.getParameter("zaaid");
				String zaid = request.getParameter("zaid");
				// The account id comes from the request, not derived, and DELETE's result is not
				// checked, so SUCCESS is printed whenever no exception is thrown.
				Accounts.getAppAccountURI(zaid, zaaid).DELETE();
				response.getWriter().print("SUCCESS");
			}
			else if(uri.equals(cPath+"/support/appaccount/status"))
			{
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				String zaaid = request.getParameter("zaaid");
				// Parsed before the account lookup, so a bad status is reported by the outer
				// handler first.
				int status = Integer.parseInt(request.getParameter("status"));
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				AccountsProto.Account.AppAccount app = Accounts.getAppAccountURI(zaid, zaaid).GET();
				if(app==null) {
					response.getWriter().print("No Such AppAccount");
					return;
				}
				
				// Uses the fetched account's service type with an empty string argument; a false
				// result leaves the body empty.
				if(Util.appAccountAPI.changeAppAccountStatus(app.getServiceType(), Util.getLong(zaaid), "", status)) {
					response.getWriter().print("SUCCESS");
				}
			}
			else if(uri.equals(cPath+"/support/appaccountservice/fetch")) {
				String zaaid = request.getParameter("zaaid");
				// The subtype selects which service of the app account is read.
				int subtype = Integer.parseInt(request.getParameter("subtype"));
				
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				AccountsProto.Account.AppAccount.AppAccountService app = Accounts.getAppAccountServiceURI(zaid, zaaid,subtype).GET();
				if(app==null) {
					response.getWriter().print("No Such AppAccount Service");
					return;
				}
				response.getWriter().print(Representation.toJSONString(app));
			}
			else if(uri.equals(cPath+"/support/appaccountservice/status"))
			{
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				String zaaid = request.getParameter("zaaid");
				// Only the account id lookup is checked here, not the service's existence; a false
				// result from the status change leaves the body empty.
				int type = Integer.parseInt(request.getParameter("subtype"));
				int status = Integer.parseInt(request.getParameter("status"));
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				if(Util.appAccountVOAPI.changeAppAccountStatus(type, IAMUtil.getLong(zaaid) ,status )) {
					response.getWriter().print("SUCCESS");
				}
			}
			else if(uri.equals(cPath+"/support/appaccountservice/roles")) {
				String zaaid = request.getParameter("zaaid");
				int type = Integer.parseInt(request.getParameter("subtype"));
				
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				AccountsProto.Account.AppAccount.AppAccountService app = Accounts.getAppAccountServiceURI(zaid, zaaid, type).GET();
				if(app==null) {
					response.getWriter().print("No Such AppAccountService");
					return;
				}		
				// Lists the roles defined for the app named by the service record; a null result
				// is reported as an invalid service name.
				AppResourceProto.App.Role [] roles = AppResource.getRoleURI(app.getAppName()).GETS();
				if(roles==null) {
					response.getWriter().print("INVALID SERVICE NAME");
					return;
				}
				JSONObject job = new JSONObject();
				JSONArray jar = new JSONArray();
				for(AppResourceProto.App.Role role : roles) {
					jar.put(Representation.toJSONString(role));
				}
				job.put("ROLES", jar);
				response.getWriter().print(job);
			}
			else if(uri.equals(cPath+"/support/accountmember/update")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				String zaaid = request.getParameter("zaaid");
				int type = Integer.parseInt(request.getParameter("subtype"));
				
				// The json parameter holds optional ROLES and STATUS arrays. For
				// {"ROLES":[{"roleid":"r","zuids":"1,2"}]}, users 1 and 2 get role r.
				String jsonString = request.getParameter("json");
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				AccountsProto.Account.AppAccount app = Accounts.getAppAccountURI(zaid, zaaid).GET();
				if(app==null) {
					response.getWriter().print("No Such AppAccount");
					return;
				}
				JSONObject job = new JSONObject(jsonString);
				if(job.has("ROLES")) {
					JSONArray jar = job.optJSONArray("ROLES");
					for(int i=0;i<jar.length();i++) {
						JSONObject rjob = jar.getJSONObject(i);
						String zarid = rjob.optString("roleid");
						// Ids are split on commas and converted one by one before the batch
						// update.
						String [] zuids = rjob.getString("zuids").split(",");
						Long [] zids = new Long[zuids.length];
						int j = 0;
						for(String zuid : zuids) {
							zids[j++] = IAMUtil.getLong(zuid);
						}
						Util.appAccountVOAPI.updateMembersRole(type, IAMUtil.getLong(zaaid), zids, zarid);
					}
				}
				if(job.has("STATUS")) {
					JSONArray jar = job.optJSONArray("STATUS");
					for(int i=0;i<jar.length();i++) {
						JSONObject rjob = jar.getJSONObject(i);
						// optInt gives 0 for a missing status, so only an explicit 1 sets members
						// active.
						int status =  rjob.optInt("status");
						String [] zuids = rjob.getString("zuids").split(",");
						Long [] zids = new Long[zuids.length];
						int j = 0;
						for(String zuid : zuids) {
							zids[j++] = IAMUtil.getLong(zuid);
						}
						Util.appAccountVOAPI.updateMembersStatus(type, IAMUtil.getLong(zaaid), zids, (status == 1));
					}
				}
				// SUCCESS is printed regardless of what the update calls returned.
				response.getWriter().print("SUCCESS");
			}
			else if(uri.equals(cPath+"/support/accountmember/add"))
			{
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				int type = Integer.parseInt(request.getParameter("subtype"));
				
				Long zaaid = Util.getLong(request.getParameter("zaaid"));
				// Users and roles are paired by index; a missing parameter makes length throw,
				// which the outer handler answers.
				String [] zuids = request.getParameterValues("zuid");
				String [] zarids = request.getParameterValues("zarid");
				if(zarids.length!=zuids.length) {
					response.getWriter().print("INVALID_DATA_PASSED");
					return;
				}
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid.longValue());
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				AccountsProto.Account.AppAccount app = Accounts.getAppAccountURI(zaid, zaaid).GET();
				if(app==null) {
					response.getWriter().print("No Such AppAccount");
					return;
				}
				boolean isUpdated = false;
				// The flag is true only when every add succeeds. For example, if the first add
				// fails and the second succeeds, the reply is Failed.
				for(int i=0;i<zuids.length;i++) {
					if(Util.appAccountVOAPI.addMember(type, zaaid, IAMUtil.getLong(zuids[i]), zarids[i])) {
						isUpdated = (i == 0) || isUpdated;
					}
					else {
						isUpdated = false;
					}
				}
				if(isUpdated) {
					response.getWriter().print("SUCCESS");
				}
				else {
					response.getWriter().print("Failed");
				}
			}
			else if(uri.equals(cPath+"/support/accountmember/delete")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				
				// Every zuid parameter names one member to delete in a single batch call.
				int type = Integer.parseInt(request.getParameter("subtype"));
				Long zaaid = Util.getLong(request.getParameter("zaaid"));
				String [] zuids = request.getParameterValues("zuid");
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid.longValue());
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				AccountsProto.Account.AppAccount app = Accounts.getAppAccountURI(zaid, zaaid).GET();
				if(app==null) {
					response.getWriter().print("No Such AppAccount");
					return;
				}
				Long [] zids = new Long[zuids.length];
				int j = 0;
				for(String zuid : zuids) {
					zids[j++] = IAMUtil.getLong(zuid);
				}
				if(Util.appAccountVOAPI.deleteMembers(type, zaaid, zids)) {
					response.getWriter().print("SUCCESS");
				}
				else {
					response.getWriter().print("Failed");
				}
			}
			else if(uri.equals(cPath+"/support/accountattribute/fetch")) {
				String zaaid = request.getParameter("zaaid");
				String attribute = request.getParameter("attribute");
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				AccountsProto.Account.AppAccount.AccountAttribute attr = Accounts.getAccountAttributeURI(zaid, zaaid, attribute).GET();
				if(attr==null)
				{
					// A missing attribute is reported as the text NULL rather than an error.
					response.getWriter().print("NULL");
					return;
				}
				response.getWriter().print(Representation.toJSONString(attr));
			}
			else if(uri.equals(cPath+"/support/accountattribute/update")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				
				String zaaid = request.getParameter("zaaid");
				String attribute = request.getParameter("attribute");
				String value = request.getParameter("value");
				
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
			
				// The key is set in the body as well as in the URI.
				AccountsProto.Account.AppAccount.AccountAttribute attr = AccountsProto.Account.AppAccount.AccountAttribute.newBuilder().setAttributeKey(attribute).setAttributeValue(value).build();
				try {
					// POSTONPUT writes the value whether or not the attribute exists yet.
					Accounts.getAccountAttributeURI(zaid, zaaid, attribute).POSTONPUT(attr);
					response.getWriter().print("SUCCESS");
				} catch (Exception e) {
					response.getWriter().print(e.getMessage());
				}
				
			}
			else if(uri.equals(cPath+"/support/appaccountlicense/fetch")) {
				String zaaid = request.getParameter("zaaid");
				int type = Integer.parseInt(request.getParameter("subtype"));
				String attribute = request.getParameter("attribute");
				
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}
				AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense  lic = Accounts.getAppAccountLicenseURI(zaid, zaaid,type,attribute).GET();
				// The service name for the subtype is needed only when the account has no value
				// for this license attribute.
				String service = ServiceOrgUtil.getServiceNameFromOrgType(type, true);
				if(lic==null) {
					// Tells an unknown attribute, which has no app license definition, apart from
					// one merely unset on this account, which prints NULL.
					AppResourceProto.App.AppLicense applic = AppResource.getAppLicenseURI(service, attribute).GET();
					if(applic == null) {
						response.getWriter().print("No Such App License");
						return;
					}
					response.getWriter().print("NULL");
					return;
				}
				response.getWriter().print(Representation.toJSONString(lic));
			}
			else if(uri.equals(cPath+"/support/appaccountlicense/update")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				String zaaid = request.getParameter("zaaid");
				int type = Integer.parseInt(request.getParameter("subtype"));
				String attribute = request.getParameter("attribute");
				String value = request.getParameter("value");
				String zaid = RestProtoUtil.getZAIDFromZAAID(zaaid);
				if(zaid==null) {
					response.getWriter().print("AppAccount does not belong to any org");
					return;
				}

				AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense lic = AccountsProto.Account.AppAccount.AppAccountService.AppAccountLicense.newBuilder().setLicenseAttributeKey(attribute).setLicenseAttributeValue(value).build();
				try {
					// Written with POSTONPUT so a missing license value is created as well as an
					// existing one updated.
					Accounts.getAppAccountLicenseURI(zaid, zaaid,type,attribute).POSTONPUT(lic);
					response.getWriter().print("SUCCESS");					
				} catch (Exception e) {
					response.getWriter().print(e.getMessage());
				}
			}
			else if(uri.equals(cPath+"/support/clear/invitation")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				
				String zoid = request.getParameter("zoid");
				String email = request.getParameter("email");
				// Both values must pass the check before the org and invitation lookups.
				if(!Util.isValid(zoid) || !Util.isValid(email)) {
					response.getWriter().print("Enter a valid Data");
					return;
				}
				Org org = Util.ORGAPI.getOrg(Util.getLong(zoid));
				if(org==null) {
					response.getWriter().print("No Such Org");
					return;
				}
				Accounts.InvitationURI invuri = Accounts.getInvitationURI(zoid, email);
				AccountsProto.Account.Invitation inv = invuri.GET();
				if(inv==null) {
					response.getWriter().print("User not invited to this ORG");
					return;
				}
				// Resets the invitation to status 0 with a resend limit of 0, with the reinvite
				// restriction attribute set to false for this request.
				invuri.addAttribute("reinvite.restrict", false).PUT(AccountsProto.Account.Invitation.newBuilder().setInviteStatus(0).setResendLimit(0).build());
				response.getWriter().print("SUCCESS");
				
			}
			else if(uri.equals(cPath+"/support/clear/invitationDetails")){
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				
				String zoid = request.getParameter("zoid");
				String email = request.getParameter("email");
				String appInvID = request.getParameter("appInvid");
				// All three values must pass the check before any lookup.
				if(!Util.isValid(zoid) || !Util.isValid(email) || !Util.isValid(appInvID)) {
					response.getWriter().print("Enter valid Data");
					return;
				}
				Org org = Util.ORGAPI.getOrg(Util.getLong(zoid));
				if(org==null) {
					response.getWriter().print("No Such Org");
					return;
				}
				Accounts.InvitationDetailsURI invdetURI = Accounts.getInvitationDetailsURI(zoid, email,appInvID);
				AccountsProto.Account.Invitation.InvitationDetails invuri = invdetURI.GET();
				if(invuri==null) {
					response.getWriter().print("User Not in the invitation details list");
					return;
				}
				// Resets one app invitation's reject status and resend limit to 0, with the same
				// reinvite attribute as the invitation reset above.
				invdetURI.addAttribute("reinvite.restrict", false).PUT(AccountsProto.Account.Invitation.InvitationDetails.newBuilder().setRejectStatus(0).setResendLimit(0).build());
				response.getWriter().print("SUCCESS");
				
			} 
			else if(uri.equals(cPath + "/support/serviceorg/fetch")) {
				int type = Integer.parseInt(request.getParameter("type"));
				String zsoid = request.getParameter("zsoid");
				// The service org is read from the internal store by org type and id.
				AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = AccountsInternal.getServiceOrgURI(type,zsoid).GET();
				if(sorg==null) {
					response.getWriter().print("No Such ServiceOrg");
					return;
				}
				response.getWriter().print(Representation.toJSONString(sorg));
			}
			else if(uri.equals(cPath + "/support/serviceorg/update")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				
				// Parsed before the null check on zsoid, so a bad type is reported by the outer
				// handler.
				int type = Integer.parseInt(request.getParameter("type"));
				String zsoid = request.getParameter("zsoid");
				if(zsoid==null) {
					response.getWriter().print("No Such ServiceOrg");
					return;
				}
				String orgName = request.getParameter("orgname");
				// Only the org name is sent in the PUT body.
				AccountsInternalProto.ServiceOrgType.ServiceOrg sorg = AccountsInternalProto.ServiceOrgType.ServiceOrg.newBuilder().setOrgName(orgName).build();
				AccountsInternal.getServiceOrgURI(type,zsoid).PUT(sorg);
				response.getWriter().print("SUCCESS");
				
			}
			else if(uri.equals(cPath + "/support/serviceorgsubservice/fetch")) {
				int type = Integer.parseInt(request.getParameter("type"));
				String zsoid = request.getParameter("zsoid");
				int subtype = Integer.parseInt(request.getParameter("subtype"));
				AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService sorgsub = AccountsInternal.getServiceOrgSubServiceURI(type,zsoid,subtype).GET();
				if(sorgsub==null) {
					response.getWriter().print("No Such ServiceOrg");
					return;
				}
				response.getWriter().print(Representation.toJSONString(sorgsub));
			}
			else if(uri.equals(cPath + "/support/serviceorgsubservice/update")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				
				// Both numbers are parsed before the null check on zsoid, so a bad number is
				// reported by the outer handler first.
				int type = Integer.parseInt(request.getParameter("type"));
				String zsoid = request.getParameter("zsoid");
				int subtype = Integer.parseInt(request.getParameter("subtype"));
				if(zsoid==null) {
					response.getWriter().print("No Such ServiceOrg");
					return;
				}
				AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgSubService sorgsub = AccountsInternal.getServiceOrgSubServiceURI(type,zsoid,subtype).GET();
				if(sorgsub==null) {
					response.getWriter().print("No Such ServiceOrg");
					return;
				}
					
				// Each field is compared with the stored record and written only when it differs;
				// a stored status of 1 and a requested 2 mark a change.
				int status = Integer.parseInt(request.getParameter("status"));
				String zuid = request.getParameter("zuid");
				boolean isChanged = false;
				if(status!=sorgsub.getAccountStatus()) {
					isChanged = true;
					sorgsub = sorgsub.toBuilder().setAccountStatus(status).build();
				}
				// A missing zuid throws here and is answered by the outer handler.
				if(!zuid.equals(sorgsub.getZuid())) {
					isChanged = true;
					sorgsub = sorgsub.toBuilder().setZuid(zuid).build();
				}
				// An unchanged record is not written and the reply says No Change.
				if(isChanged) {
					AccountsInternal.getServiceOrgSubServiceURI(type,zsoid,subtype).PUT(sorgsub);
					response.getWriter().print("SUCCESS");
					return;
				}
				else {
					response.getWriter().print("No Change");
					return;
				}

			}
			else if(uri.equals(cPath+"/support/serviceorgmember/add")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				
				int type = Integer.parseInt(request.getParameter("type"));
				String zsoid = request.getParameter("zsoid");
				if(zsoid==null) {
					response.getWriter().print("No Such ServiceOrg");
					return;
				}
				// Users and roles are paired by index; roles are parsed as integers and ids as
				// longs, so any bad value reaches the outer handler.
				String [] zuids = request.getParameterValues("zuid");
				String [] roles = request.getParameterValues("roles");
				if(roles.length!=zuids.length) {
					response.getWriter().print("INVALID_DATA_PASSED");
					return;
				}
				List<ServiceOrgMember> members = new ArrayList<ServiceOrgMember>(zuids.length);
				for(int i=0;i<zuids.length;i++) {
					ServiceOrgMember member = new ServiceOrgMember();
					member.setUserRole(Integer.parseInt((roles[i])));
					member.setZUID(Long.parseLong(zuids[i]));
					members.add(member);
				}
				if(Util.serviceOrgAPI.addMembers(type, Util.getLong(zsoid), members)) {
					response.getWriter().print("SUCCESS");
				}
				else {
					response.getWriter().print("Failed");
				}
				
			}
			
			else if(uri.equals(cPath+"/support/serviceorgmember/update")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				int type = Integer.parseInt(request.getParameter("type"));
				String zsoid = request.getParameter("zsoid");
				if(zsoid==null) {
					response.getWriter().print("No Such ServiceOrg");
					return;
				}
				// Same JSON shape as the app account member update, but role ids here are
				// integers.
				String jsonString = request.getParameter("json");
				JSONObject job = new JSONObject(jsonString);
				if(job.has("ROLES")) {
					JSONArray jar = job.optJSONArray("ROLES");
					for(int i=0;i<jar.length();i++) {
						JSONObject rjob = jar.getJSONObject(i);
						int role =  rjob.optInt("roleid");
						// role ids 10, 11 and 12 map to member roles 0, 1 and 2
						if(role==10) {
							role = 0;
						}
						else if(role==11){
							role = 1;
						}
						else if(role==12) {
							role = 2 ;
						}
						String [] zuidstr = rjob.getString("zuids").split(",");
						Long [] zuids = new Long[zuidstr.length];
						for(int j=0;j<zuidstr.length;j++) {
							zuids[j] = Util.getLong(zuidstr[j]);
						}
						Util.serviceOrgAPI.updateMembersRole(type, Util.getLong(zsoid), zuids, role);
					}
				}
				if(job.has("STATUS")) {
					JSONArray jar = job.optJSONArray("STATUS");
					for(int i=0;i<jar.length();i++) {
						JSONObject rjob = jar.getJSONObject(i);
						boolean status = false;
						// Only a status of 1 makes members active; a missing or other value makes
						// them inactive.
						if(1 == rjob.optInt("status")) {
							status = true;
						}
						String [] zuidstr = rjob.getString("zuids").split(",");
						Long [] zuids = new Long[zuidstr.length];
						for(int j=0;j<zuidstr.length;j++) {
							zuids[j] = Util.getLong(zuidstr[j]);
						}
						Util.serviceOrgAPI.updateMembersStatus(type, Util.getLong(zsoid), zuids, status);
					}
				}
				// SUCCESS is printed regardless of what the update calls returned.
				response.getWriter().print("SUCCESS");
			}
			else if(uri.equals(cPath+"/support/serviceorgmember/delete")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
			
				int type = Integer.parseInt(request.getParameter("type"));
				String zsoid = request.getParameter("zsoid");
				if(zsoid==null) {
					response.getWriter().print("No Such ServiceOrg");
					return;
				}
				// Every zuid parameter is converted and removed in one batch call.
				String [] zuidstr = request.getParameterValues("zuid");
				Long [] zuids = new Long[zuidstr.length];
				for(int i=0;i<zuidstr.length;i++) {
					zuids[i] = Util.getLong(zuidstr[i]);
				}
				if(Util.serviceOrgAPI.deleteMembers(type, Util.getLong(zsoid), zuids)) {
					response.getWriter().print("SUCCESS");
				}
				else {
					response.getWriter().print("Failed");
				}
			}
			else if(uri.equals(cPath + "/support/serviceorg/childorg")) {
				int type = Integer.parseInt(request.getParameter("type"));
				// Replies with HTML option tags, not JSON, starting with an empty choice.
				String opt = "<option value=''>Select SubServiceOrgType</option>";
				for(AccountsInternalConst.OrgTypeDetail ot : AccountsInternalConst.OrgTypeDetail.values()) {
					// Lists each sub-service org type whose parent type equals the requested one.
					if(ot.getParentOrgType()==type) {
						opt += "<option value='"+ot.getServiceOrgType().getType()+"'>"+ot.getServiceOrgType().getServiceName()+"</option>";
					}
				}
				response.getWriter().print(opt);
			}

			else if(uri.equals(cPath+"/support/appaccountowner/update")) {
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				// Parsed before the account lookup, so a bad id or subtype goes to the outer
				// handler.
				long zaaid = IAMUtil.getLong(request.getParameter("zaaid"));
				int type = Integer.parseInt(request.getParameter("subtype"));
				long zuid = IAMUtil.getLong(request.getParameter("zuid"));
				AppAccount app = Util.appAccountVOAPI.getAppAccount(type, zaaid);
				if(app == null) {
					response.getWriter().print("No Such AppAccount");
					return;
				}
				// After the owner change, an optional role is given to the previous owner, who is
				// taken from the account's creator as read before the change.
				if(Util.appAccountVOAPI.updateAppAccountOwner(type, zaaid, zuid)) {
					String zarid = request.getParameter("role");
					if(zarid!=null) {
						long oldzuid = app.getCreatedBy();
						if(Util.appAccountVOAPI.updateMemberRole(type, zaaid, oldzuid, zarid)) {
							response.getWriter().print("SUCCESS");
							return;
						}
						else {
							response.getWriter().print("Old Member Role Update FAILED");
							return;
						}
					}
					// With no role parameter, only the owner change is made.
					response.getWriter().print("SUCCESS");
				}
				else {
					response.getWriter().print("FAILED");
				}
				
			}
			else if(uri.equals(cPath + "/support/app/roles")) {
				int type = Integer.parseInt(request.getParameter("type"));
				String serviceName = ServiceOrgUtil.getServiceNameFromOrgType(type, true);
				AppResourceProto.App.Role [] roles = AppResource.getRoleURI(serviceName).GETS();
				// Replies with HTML option tags of role ids and names, starting with an empty
				// choice; no roles give only that first option.
				String opt = "<option value=''>Select Role</option>";
				if(roles!=null) {
					for(AppResourceProto.App.Role role : roles) {
						opt += "<option value='"+role.getZarid()+"'>"+role.getRoleName()+"</option>";
					}
				}
				response.getWriter().print(opt);
			}
			else if(uri.equals(cPath+"/support/orgrole")){
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}
				Long zuid = Util.getLong(request.getParameter("zuid"));
				int role = Integer.parseInt(request.getParameter("role"));
				User user = Util.USERAPI.getUser(zuid.longValue());
				if(user==null) {
					response.getWriter().print("No Such User");
					return;
				}
				// Only org users can change role; personal users are refused.
				if(!user.isOrgUser()){
					response.getWriter().print("User is a Personal User");
					return;
				}
				// Asking for the user's current role is refused with a message naming it; a false
				// result from the change leaves the body empty.
				if(user.getUserRole()==role){
					response.getWriter().print("User already in Role "+role);
					return;
				}
				if(Util.USERAPI.changeUserRole(zuid, role)){
					response.getWriter().print("SUCCESS");
				}
			} 
			else if(uri.equals(cPath+"/support/userdevice/edit"))
			{
				String admin_pass = request.getParameter("pwd");
				if(admin_pass==null || !CSPersistenceAPIImpl.verifyPassword(admin, admin_pass))
				{
					response.getWriter().print("INVALID_ADMINPASSWORD");
					return;
				}

				String zuid = request.getParameter("zuid");
				
				// The user is found from the zuid string before the device id is checked.
				User user = Util.USERAPI.getUserFromZUID(zuid);
				if(user == null) {
					response.getWriter().print("No Such User");
					return;
				}
				String tokenApl = request.getParameter("id");
				if(!IAMUtil.isValid(tokenApl)) {
					response.getWriter().print("Invalid Id");
					return;
				}
				
				// The device must exist under this user for either option to run.
				AccountsProto.Account.User.UserDevice device = Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(),tokenApl).GET(); 
				if(device == null) {
					response.getWriter().print("No Such Device");
					return;
				}

				String opt = request.getParameter("opt");
				String resp = "";
				if("delete".equals(opt)) {
					if(Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(),tokenApl).DELETE()) {
						// The reply carries the user id, so zuid 42 gives SUCCESS_42.
						resp = "SUCCESS_" + zuid;
					}
					else
					{
						resp = "Deltion Failed";
					}
				}
				else if("restrict".equals(opt)) {
					String restrict = request.getParameter("restrict");
					if(!IAMUtil.isValid(restrict)) {
						resp = "Invalid Input";
					}
					else {
						// parseBoolean gives true only for true in any letter case; any other text
						// unlocks the device.
						boolean rest = Boolean.parseBoolean(restrict);
						Accounts.getUserDeviceURI(user.getZaid(), user.getZuid(),tokenApl).PUT(device.toBuilder().setIsLocked(rest).build());
						// When the device has a valid app version, the user's sign-in restriction
						// preference is set as well as the device lock.
						if(IAMUtil.isValid(device.getAppVersion())) {	
							Accounts.getOneAuthPreferenceURI(user.getZaid(), user.getZuid()).PUT(AccountsProto.Account.User.OneAuthPreference.newBuilder().setRestrictSignin(rest).build());
						}
						resp = "SUCCESS_" + zuid;
					}
				}
				else {
					// An unknown opt is reported with the same text as a missing device.
					resp = "No Such Device";
				}
				response.getWriter().print(resp);
			}
			else {
				// Paths matching no action get this text instead of a 404.
				response.getWriter().write("No Such Action");					
			}
		}
		catch(Exception sqe) {	
			// Resource errors print their error code and description; other exceptions print their
			// encoded message. Both kinds are then logged.
			if(sqe instanceof ResourceException)
			{
				ResourceException ex = (ResourceException) sqe;
				response.getWriter().print("ERROR CODE : "+ex.getErrorCodeObj().getErrorCode()+" \tReason : "+ ex.getErrorCodeObj().getDescription());
			}
			else 
			{
				response.getWriter().print("ERROR :: "+IAMEncoder.encodeJavaScript(sqe.getMessage()));
			}
			logger.log(Level.WARNING, "", sqe);
			return ;
		}
	}
	
	/**
	 * Removes zaaid from the ex_user_orgs array nested in the user's first custom field. For
	 * ["a","b"] and zaaid a, ["b"] is written back. An array of zero or one entries deletes the
	 * custom field record. The rewritten value holds only that nested key.
	 */
	private void removeUserCustomField(String zuid,String zaaid) throws Exception {
		// The user's own account id is derived from the zuid, since it can differ from the app
		// account's.
		String userzaid = RestProtoUtil.getZAIDFromZUID(zuid);
		Accounts.UserCustomFieldURI ucuri = Accounts.getUserCustomFieldURI(userzaid, zuid);
		AccountsProto.Account.User.UserCustomField uc = ucuri.GET();
		JSONObject ucjob = new JSONObject(uc.getC1());
		JSONArray ucjar = ucjob.getJSONObject("ZOHOONE") != null ? ucjob.getJSONObject("ZOHOONE").optJSONArray("ex_user_orgs") : null;
		if(ucjar!=null) {
			if(ucjar.length()>1) 
			{
				JSONObject newucjob = new JSONObject();
				JSONArray newucjar = new JSONArray();
				for(int i=0;i < ucjar.length();i++) {
					// Entries are compared with equals against the zaaid string, so only string
					// entries equal to it are dropped.
					if(!ucjar.get(i).equals(zaaid)) {
						newucjar.put(ucjar.get(i));
					}
				}
				newucjob.put("ZOHOONE", new JSONObject().put("ex_user_orgs", newucjar));
				AccountsProto.Account.User.UserCustomField newuc = AccountsProto.Account.User.UserCustomField.newBuilder().setC1(newucjob.toString()).build();
				ucuri.PUT(newuc);
			}
			else 
			{
				ucuri.DELETE();
			}
		}
	}
}
