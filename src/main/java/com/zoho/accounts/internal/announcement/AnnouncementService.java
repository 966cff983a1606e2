/*
 * Web action that renders an announcement screen and records the user's answer to it. execute
 * resolves the announcement by the name set through setAnnouncementName. It then either forwards
 * to the announcement's own URL, or builds a data map (from the announcement's
 * AnnouncementInterface plus skip, remind, visited and redirect links) and writes a template to
 * the response. updateAnnouncementStatus either chains to the next pending every-time-mandatory
 * announcement or stores the submitted status, then redirects. nextPreAnnouncementUrl runs in the
 * temporary-token flow: it shows the next pre-announcement or, when none is left, clears the token
 * and either creates a session or redirects to the service.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.signin.ClientPortalDataHandler;
import com.zoho.accounts.internal.signin.DataHandler;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.signin.ZohoDataHandler;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.resource.ResourceException;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementService extends ZohoActionSupport {
    private static final Logger LOGGER = Logger.getLogger(AnnouncementService.class.getName());
	/**
	 * Set from the request before execute or updateAnnouncementStatus runs; both resolve the
	 * announcement from it.
	 */
	private String announcementName = null;
	/**
	 * Cached return target: execute sets it to the announcement's own URL,
	 * updateAnnouncementStatus to the next announcement's URL, and getRedirectUrl otherwise
	 * computes it lazily.
	 */
	private String redirectUrl = null;
	
	public void setAnnouncementName(String announcementName) {
		this.announcementName = announcementName;
	}
	
	public String getRedirectUrl() throws IAMException {
		if(redirectUrl == null) {
			User user = IAMUtil.getCurrentUser();
			// Without a session user, the user is taken from the zuid of the parent of the
			// temporary auth token in the thread local.
			if(user == null && Util.getTempAuthTokenFromThreadLocal() != null) {
				user = Util.USERAPI.getUserFromZUID(Util.getTempAuthTokenFromThreadLocal().getParent().getZuid());
			}
			redirectUrl = Announcement.getReturnUrl(this.request, user);
		}
		return redirectUrl;
	}
    /**
     * Returns "redirect" when the announcement is unknown or rendering fails, "forward" when it
     * has its own URL, and null once the page has been written.
     */
    public String execute () {
    	response.setContentType("text/html");
    	try {
			AppAnnouncement appAnnouncement = Announcement.getAppAnnouncement(announcementName);

			if(appAnnouncement == null) {
				return "redirect";
			}
			if(appAnnouncement.hasUrl()) {
				this.redirectUrl = appAnnouncement.getUrl();
				return "forward";
			}
			Map<String,Object> dataMap = null;
			User user = IAMUtil.getCurrentUser();
			if(user == null && Util.getTempAuthTokenFromThreadLocal() != null) {
				user = Util.USERAPI.getUserFromZUID(Util.getTempAuthTokenFromThreadLocal().getParent().getZuid());
			}
			AnnouncementInterface obj = Announcement.getAnnouncementObject(appAnnouncement);
			if(obj != null) {
				dataMap = obj.getDataMap(request, user);
			}
			if(dataMap == null) {
				dataMap = new HashMap<String, Object>();
			}
			dataMap.put("display_name", IAMEncoder.encodeHTML(user.getDisplayName()));
			// For every-time-mandatory announcements, the skip, remind and visited links all point
			// to the return URL instead of the per-choice URLs from Announcement.
			boolean isEveryTime = AccountsInternalConst.AppAnnouncementType.EVERY_TIME_MANDATORY.getType() == appAnnouncement.getAnnouncementType();
			dataMap.put("skip_url", IAMEncoder.encodeHTML(isEveryTime ? getRedirectUrl():Announcement.getSkipNextURL(request)));
			dataMap.put("remind_me_later_url", IAMEncoder.encodeHTML(isEveryTime ? getRedirectUrl():Announcement.getRemindMeLaterURL(request)));
			// Unlike the other links, visited_url is JavaScript-encoded, so it fits a script
			// context in the template.
			dataMap.put("visited_url", IAMEncoder.encodeJavaScript(isEveryTime ? getRedirectUrl():Announcement.getVisitedNextURL(request)));
			dataMap.put("redirect_url", IAMEncoder.encodeHTML(getRedirectUrl()));
			// Two announcements use fixed screen templates that receive the data map directly; all
			// others are looked up by service and announcement name, with the map nested under the
			// "announcement" tag.
			if("tfa-enforcement".equals(appAnnouncement.getName()))
			{
				dataMap.put("next_pre_announcemt_url", IAMEncoder.encodeHTML(Util.getNextPreAnnouncementUrl(appAnnouncement.getName())));
			    TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.MFA_ENFORCEMENT, dataMap, response.getWriter());
			}
			else if("domain-verify".equals(appAnnouncement.getName())) {
				TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.VERIFY_DOMAIN, dataMap, response.getWriter());
			}
			else
			{
			    Map<String,Object> tagMap = new HashMap<String, Object>(1);
			    tagMap.put("announcement", dataMap);
			    String serviceName =  request.getParameter("servicename");
			    if(serviceName == null) {
			        // Without a servicename parameter, the template is taken from the "AaaServer"
			        // service.
			        serviceName = "AaaServer";
			    }
			    TemplateLoader.loadScreenContent(request, serviceName, this.announcementName, tagMap, response.getWriter());
			}
			return null;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"@@@@ANNOUNCEMENT: Exception at showing the announcement template : ", e);
		}
    	return "redirect";
    }
    
    /**
     * Always ends by redirecting to getRedirectUrl, even after an exception, and returns null
     * because the response is already handled.
     */
    public String updateAnnouncementStatus() throws IOException, IAMException {
    	try {
    		AppAnnouncement appAnnouncement = Announcement.getAppAnnouncement(announcementName);
    		if(appAnnouncement != null) {
        		User user = IAMUtil.getCurrentUser();
        		if(AccountsInternalConst.AppAnnouncementType.EVERY_TIME_MANDATORY.getType() == appAnnouncement.getAnnouncementType()) {
        			// Collects the ids already shown in this chain: the current announcement plus
        			// the comma-separated prev parameter.
        			List<String> prevList = new ArrayList<>();
        			prevList.add(appAnnouncement.getAnnouncementId());
        			List tList = Util.getStringAsList(request.getParameter("prev"),",");
        			if(tList != null) {
        				prevList.addAll(tList);
        			}
                    List<AppAnnouncement> announcementList = Announcement.getAppAnnouncementList(AccountsInternalConst.AppAnnouncementType.EVERY_TIME_MANDATORY);

                    // Each announcement not yet shown is checked, and a non-null URL becomes the
                    // redirect with the grown prev list appended; e.g. showing A with prev=B
                    // yields a URL whose prev holds A and B. A later match in the loop replaces an
                    // earlier one.
                    for(AppAnnouncement announcement : announcementList) {
                    	if(!prevList.contains(announcement.getAnnouncementId())) {
                    		String returnUrl = Announcement.checkAnnouncementRequired(request, response, user, announcement);
                    		if(returnUrl != null) {
                    			this.redirectUrl = IAMUtil.appendParam(returnUrl, "prev", Util.getListAsString(prevList));
                    		}
                    	}
                    }
        		} else {
                    // Other announcement types store the numeric status parameter, mapped to an
                    // AppAnnouncementStatus, for the current user.
                    int status =  IAMUtil.getInt(request.getParameter("status"));
                    Announcement.updateAnnouncmentStatus(user, AccountsInternalConst.AppAnnouncementStatus.getAppAnnouncementStatus(status), appAnnouncement);
        		}
    		}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"@@@@ANNOUNCEMENT: Exception at updating the announcement : ", e);
		}
    	response.sendRedirect(getRedirectUrl());
    	return null;
    }


    /**
     * Needs the thread-local temporary token; its data supplies the service name, the service URL
     * and the authentication_needed flag.
     */
    public void nextPreAnnouncementUrl() throws ServletException, ResourceException, IOException, IAMException {
    	String servicename = Util.getTempAuthTokenDataFromThreadLocal().optString("servicename");
    	String serviceurl = Util.getTempAuthTokenDataFromThreadLocal().optString("serviceurl");
    	SignInParams params = null;
		// When the new sign-in flow is enabled (default "true"), name and URL come from
		// SignInParams rebuilt from the token's stored params JSON, or from the request when none
		// are stored.
		if ("true".equals(AccountsConfiguration.getConfiguration("pa.redirect.new.signin", "true"))) 
    	{
    		JSONObject details = Util.getTempAuthTokenDataFromThreadLocal();
    		if(details.has("params")) {
    			params = new SignInParams(new JSONObject(details.optString("params")));
    		}
    		if(params == null) {
    			params = new SignInParams(request);
    		}
    		servicename = params.getServiceName();
    		serviceurl = params.getServiceUrl();
    	}
    	User user = Util.USERAPI.getUserFromZUID(Util.getTempAuthTokenFromThreadLocal().getParent().getZuid());
    	// A non-null URL means another pre-announcement is pending, so the token is kept for that
    	// step.
    	String returnUrl = Announcement.showPreAnnouncement(request, response, user, servicename, serviceurl);
    	if(returnUrl != null)
    	{
    		response.sendRedirect(returnUrl);
    		return;
    	}
    	else
    	{
    		// No announcements remain, so the temporary token is cleared before leaving the flow.
    		Util.clearTempToken(request, response, AccountsConstants.TokenType.pa);
    		// When no further authentication is needed, a session is created here; otherwise only
    		// a redirect to the trusted service URL is sent.
    		if(!Util.getTempAuthTokenDataFromThreadLocal().optBoolean("authentication_needed"))
    		{
    			// params is still null here when the new sign-in flow is disabled.
    			setCoookieAndRedirectForPA(user,params);
    		}
    		else
    		{
    			serviceurl = Util.getTrustedURL(user.getZUID(), servicename, serviceurl);
    			response.sendRedirect(serviceurl);
    		}
    	}
    }
    
    private void setCoookieAndRedirectForPA(User user, SignInParams params) throws IAMException, JSONException, ResourceException, IOException
	{
    	// The client_portal thread-local value decides which data handler generates the session.
    	DataHandler dataHandler = "true".equals(ThreadLocalObjects.getThreadLocal("client_portal")) ? new ClientPortalDataHandler() : new ZohoDataHandler();
		IAMResponse iamResponse = new IAMResponse(response);
		JSONObject json = SigninUtil.handleTokenPairSessionGeneration(user, params, dataHandler, request, iamResponse, true);
		// Only a returned redirect_uri is followed; without one, no redirect is sent from here.
		if(json != null && json.has("redirect_uri"))
		{
			response.sendRedirect(json.getString("redirect_uri"));
			return ;
		}
	}
}
