/*
 * Loads enabled app announcements once into two static caches, one keyed by announcement type and
 * one by name, in the order of the priority column. It then picks the announcement a user should
 * be sent to. Callers walk the post-announcement types in order, or the pre-announcement list, and
 * stop at the first announcement whose handler says it is required and whose per-user status
 * allows it. That yields a URL with the service URL and service name appended. Handlers are
 * created reflectively once per announcement id and cached.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto.App.AppAnnouncement;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.IAMResponse;
import com.zoho.accounts.internal.signin.SignInParams;
import com.zoho.accounts.internal.signin.SigninUtil;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AccountsInternalConst.AppAnnouncementStatus;
import com.zoho.accounts.internal.util.AccountsInternalConst.AppAnnouncementType;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.ResourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Announcement {
	
	private static final Logger LOGGER = Logger.getLogger(Announcement.class.getName());
	/**
	 * Type name mapped to the enabled announcements of that type, in load order. It stays null
	 * until a load returns results.
	 */
	private static HashMap<String, ArrayList<AppAnnouncement>> appAnnouncementTypesMap = null;
	/**
	 * Announcement name mapped to the enabled announcement of that name.
	 */
	private static HashMap<String, AppAnnouncement> announcementsMap = null;
	/**
	 * Handler instances keyed by announcement id, filled lazily. clearCache does not empty this
	 * map.
	 */
	private static HashMap<String, AnnouncementInterface> appAnnouncementObjects = new HashMap<>(4);
	/**
	 * This is set even when loading fails, so a failed load is not retried until clearCache resets
	 * it.
	 */
	private static boolean isInited = false;
	
	/**
	 * The method is synchronized and rechecks the flag, so concurrent first callers load only
	 * once.
	 */
	private synchronized static void init(){
		if(isInited) {
			return;
		}
		try {
			AppResource.AppAnnouncementURI uri = AppResource.getAppAnnouncementURI("_@DOUBLE_SLASH@");
			// Each per-type list keeps this priority-column order, and the callers below walk the
			// lists in that order.
			uri.getQueryString().setOrderBy(AppResource.RESOURCE.APPANNOUNCEMENT.PRIORITY.column(), true);
			AppAnnouncement[] announcements=uri.GETS();
			// On a null result the existing maps are left unchanged, and on the first load they
			// stay null.
			if (announcements != null) {
				HashMap<String, AppAnnouncement> tamap = new HashMap<>(announcements.length);
				HashMap<String, ArrayList<AppAnnouncement>> typemap = new HashMap<>(announcements.length);
				for (AppAnnouncement appAnnouncement : announcements) {
					// Disabled announcements are left out of both maps.
					if(appAnnouncement.getIsEnabled()){
						AppAnnouncementType type=AppAnnouncementType.valueOf(appAnnouncement.getAnnouncementType());
						ArrayList<AppAnnouncement> list = null;
						// When the type lookup yields null, the announcement is reachable only by
						// name.
						if(type !=null){
							list = typemap.get(type.toString());
							if(list==null){
								list = new ArrayList<>();
								typemap.put(type.toString(), list);
							}
							list.add(appAnnouncement);
						}
						tamap.put(appAnnouncement.getName(), appAnnouncement);
					}
				}
				// The new maps replace the old ones only after they are fully built.
				appAnnouncementTypesMap = typemap;
				announcementsMap = tamap;
			}
		} catch (ResourceException ex) {
			LOGGER.log(Level.WARNING, "@@@ANNOUNCEMENT: Exception at initialization: " , ex);
		}
		isInited = true;
	}
	
	/**
	 * Returns the cached list itself, so callers must not modify it. It is null when nothing is
	 * loaded or no enabled announcement has this type.
	 */
	public static List<AppAnnouncement> getAppAnnouncementList(AppAnnouncementType type) {
		if(!isInited){
			init();
		}
		if(appAnnouncementTypesMap != null){
			return appAnnouncementTypesMap.get(type.toString()); 
		}
		return null;
	}
	
	public static AppAnnouncement getAppAnnouncement(String announcementName) {
		if(!isInited){
			init();
		}
		if(Util.isValid(announcementName) && announcementsMap != null) {
			return announcementsMap.get(announcementName);
		}
		return null;
	}
	
	/**
	 * The first announcement that yields a URL wins. A ResourceException on one announcement only
	 * moves on to the next. With no match, the user goes to the resolved service URL.
	 */
	public static String announce(HttpServletRequest req, HttpServletResponse res, User user){
		AppAnnouncementType[] types = AppAnnouncementType.postAnnouncementsInOrder();
		for (AppAnnouncementType type : types) {
			List<AppAnnouncement> list = getAppAnnouncementList(type);
			
			if(list == null || list.isEmpty()) {
				continue;
			}
			
			for(AppAnnouncement appAnnouncement : list) {
				try {
					String returnUrl = checkAnnouncementRequired(req, res, user, appAnnouncement);
					if(returnUrl == null) {
						continue;
					}
					return returnUrl;
				} catch(ResourceException e) {
					LOGGER.log(Level.WARNING, "@@@ANNOUNCEMENT: Exception at doing announcement iteration : ", e);
				}
			}
		}
		return getReturnUrl(req, user);
	}

	/**
	 * Like announce, but the URL gets no service parameters appended, and the result is null when
	 * nothing applies.
	 */
	public static String runPostAnnouncement(HttpServletRequest req, HttpServletResponse res, User user){
		
		AppAnnouncementType[] types = AppAnnouncementType.postAnnouncementsInOrder();
		for (AppAnnouncementType type : types) {
			List<AppAnnouncement> list = getAppAnnouncementList(type);
			
			if(list == null || list.isEmpty()) {
				continue;
			}
			
			for(AppAnnouncement appAnnouncement : list) {
				try {
					String returnurl = checkAnnouncement(req, user, appAnnouncement);
					if(returnurl == null) {
						continue;
					}
					return returnurl;
				} catch(ResourceException e) {
					LOGGER.log(Level.WARNING, "@@@ANNOUNCEMENT: Exception at doing announcement iteration : ", e);
				}
			}
		}
		return null;
	}
	
	public static String showPreAnnouncement(HttpServletRequest req, HttpServletResponse res, User user, String servicename, String serviceurl){
		// This overload takes servicename before serviceurl and passes them on in the order the
		// longer overload expects.
		return showPreAnnouncement(req, res, user, serviceurl, servicename, null, false);
	}
	
	/**
	 * Stops at the first announcement that yields a URL. On an exception the result is whatever
	 * URL was held at that point, possibly null.
	 */
	public static String showPreAnnouncement(HttpServletRequest req,HttpServletResponse res, User user, String serviceurl, String servicename, String ticket, boolean fromSignin) {
		String returnUrl = null;
		List<AppAnnouncement> list = getAppAnnouncementList(AppAnnouncementType.PREANNOUNCEMENT);
		try{
			if(list!=null && !list.isEmpty()){
				for(AppAnnouncement appAnnouncement : list) {
					returnUrl = showPreAnnouncement(req, res, user, serviceurl, servicename, ticket, fromSignin, appAnnouncement, false);
					if(returnUrl == null) {
						continue;
					}
					break;
				}
			}
		}catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@ANNOUNCEMENT: Exception at showing preannouncement ", ex);
		}
		return returnUrl;
	}

	public static String showPreAnnouncement(HttpServletRequest req,HttpServletResponse res, User user, String serviceurl, String servicename, String ticket, boolean fromSignin, AppAnnouncement appAnnouncement, boolean authentication_needed) {
		String returnUrl = null;
		try{
			if(appAnnouncement != null){
				returnUrl = checkAnnouncementRequired(req, res, user, appAnnouncement);
				// On the sign-in path the sign-in ticket is deleted. The user, service and query
				// string are stored in a temporary token cookie of type pa, so the flow can resume
				// after the announcement.
				if(returnUrl!= null && fromSignin){
					Util.deleteTicket(ticket);
					JSONObject json = new JSONObject();
					json.put("zuid", user.getZUID());
					json.put("serviceurl", serviceurl);
					json.put("servicename", servicename);
					// The flag is written only when true, so its absence means false.
					if(authentication_needed) {
						json.put("authentication_needed", authentication_needed);
					}
					json.put("qry_Str", req.getQueryString());
					SigninUtil.setModeofSigninToJson(json, SigninUtil.getModeOfSigninAttribute());
					boolean isAjax = req.getAttribute("is_ajax") != null;
					json.put("is_ajax", isAjax);
					Util.setTempTokenCookie(req, res, json.toString(), AccountsConstants.TokenType.pa, user, -1L);
				}
			}
		}catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@ANNOUNCEMENT: Exception at showing preannouncement ", ex);
		}
		return returnUrl;
	}

	public static String runPreAnnouncement(User user,SignInParams params, HttpServletRequest req,IAMResponse iamResponse) {
		String returnUrl = null;
		List<AppAnnouncement> list = getAppAnnouncementList(AppAnnouncementType.PREANNOUNCEMENT);
		try{
			if(list!=null && !list.isEmpty()){
				for(AppAnnouncement appAnnouncement : list) {
					// Uses checkAnnouncement, so the returned URL carries no serviceurl or
					// servicename parameters.
					returnUrl = checkAnnouncement(req, user, appAnnouncement);
					if(returnUrl == null) {
						continue;
					}
					JSONObject json = new JSONObject();
					if(params != null) {
						json.put("params", params.toJson().toString());
					}
					// The token carries the serialized sign-in params. The cookie's max age
					// matches the token validity.
					String tempTicket = CSPersistenceAPIImpl.generateTempToken(req, user, json.toString(), true, Util.getTempTokenValidity(), AccountsConstants.TokenType.pa.name());
					IAMCookie tmpCookie = new IAMCookie("_iamtt", tempTicket);
					tmpCookie.setMaxAge(Util.getTempTokenValidity());
					tmpCookie.setSecure(true);
					tmpCookie.setHttpOnly(true);
					tmpCookie.setCookiePriority(IAMCookie.CookiePriority.HIGH);
					if(params != null) {
						tmpCookie.setCurrentBrowserTime(params.getBrowserTime());
					}
					iamResponse.setCookie(tmpCookie);
					return returnUrl;
				}
			}	
		}catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@ANNOUNCEMENT: Exception at showing preannouncement ", ex);
		}
		return returnUrl;
	}
	
	public static String checkAnnouncementRequired(HttpServletRequest req, HttpServletResponse res, User user, AppAnnouncement appAnnouncement) throws ResourceException{
		// A null URL stays null, because appendParamsAndGetReturnUrl returns null for an invalid
		// URL.
		String url = checkAnnouncement(req,user,appAnnouncement);
		return appendParamsAndGetReturnUrl(url, req, user);
	}

	public static String checkAnnouncement(HttpServletRequest req, User user, AppAnnouncement appAnnouncement) throws ResourceException {
		// Announcements flagged to skip the mobile version are never shown to mobile user agents.
		if(Util.isMobileUserAgent(req) && appAnnouncement.getSkipMobileVersion()){
			return null;
		}		
		if(AccountsConfiguration.ACCOUNTS_NEWUI_DISABLED_ANNOUNCEMENT_LIST.checkCommaSpearatedList(appAnnouncement.getName(), false)){
			return null;
		}

		AnnouncementInterface obj = getAnnouncementObject(appAnnouncement);
		// A null handler means its creation failed, and the announcement is then treated as not
		// required.
		if (obj != null && obj.isAnnouncementRequired(req, user, appAnnouncement)) {
			// Every-time-mandatory announcements and pre-announcements bypass the per-user status
			// checks and show whenever the handler requires them.
			if(AppAnnouncementType.EVERY_TIME_MANDATORY.getType() != appAnnouncement.getAnnouncementType() && AppAnnouncementType.PREANNOUNCEMENT.getType() != appAnnouncement.getAnnouncementType())
			{
				SystemResourceProto.UserAnnouncementStatus status=Util.USERAPI.getUserAnnouncementStatus(user.getZUID(), appAnnouncement.getAnnouncementId());
				if(status!=null){
					// A one-time announcement is shown again only when the user's last status was
					// remind-me-later.
					if(AppAnnouncementType.ONETIMEANNOUNCEMENT.getType() == appAnnouncement.getAnnouncementType() && AppAnnouncementStatus.REMINDMELATER.getType() != status.getStatus()){
						return null;
					}
					long lastVisitedTimeInMillis = status.getVisitedTime();
					// Whole days since the last visit, truncated. With a period of 7, a visit 7.9
					// days ago counts as 7, and 7 >= 7 suppresses the announcement. At 8 days it
					// is shown.
					int periodOfTimeInDays = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastVisitedTimeInMillis);
					if(appAnnouncement.getPeriodOfDays() >= periodOfTimeInDays){
						return null;
					}
					// The visit is recorded against the existing status record before the user is
					// sent to the page.
					updateAnnouncmentStatus(user, AppAnnouncementStatus.VISITED, appAnnouncement, status.getArid());
				}
				else{
					// With no status record yet, the status is written with id 0.
					updateAnnouncmentStatus(user, AppAnnouncementStatus.VISITED, appAnnouncement);
				}
			}
			return getAnnouncementURL(req, appAnnouncement);
		}
		return null;
	}
	
	private static String getAnnouncementURL(HttpServletRequest req,	AppAnnouncement appAnnouncement) {
		String url = null;
		// Pre-announcements and the other types are served under separate paths, both ending in
		// the announcement name.
		if(appAnnouncement.getAnnouncementType() == AccountsInternalConst.AppAnnouncementType.PREANNOUNCEMENT.getType()){
			url = Util.getServerUrl(req) + "/accounts/preannouncement/" + appAnnouncement.getName();
		} else{
			url = Util.getServerUrl(req) + "/accounts/announcement/" + appAnnouncement.getName();
		}
		return url;
	}

	public static void updateAnnouncmentStatus(User user, AppAnnouncementStatus status, AppAnnouncement appAnnouncement) {
		updateAnnouncmentStatus(user, status, appAnnouncement, 0L);
	}

	public static void updateAnnouncmentStatus(User user, AppAnnouncementStatus status, AppAnnouncement appAnnouncement, long arid) {
		if(user == null || appAnnouncement == null) {
			return;
		}
		// The status is passed on with the current time as its time value.
		AnnouncementAuditQue.updateUserAnnouncementStatus(user.getZUID(), appAnnouncement.getAnnouncementId(), status.getType(), System.currentTimeMillis(), arid);
	}
	

	/**
	 * Takes the first valid value in this order: the serviceurl request attribute, then the
	 * parameters serviceurl, backtourl and backto_url. The choice is then passed through the
	 * trusted-domain redirect check along with servicename.
	 */
	public static String getReturnUrl(HttpServletRequest req, User user) {
		String serviceurl = (String) req.getAttribute("serviceurl");
		serviceurl = Util.isValid(serviceurl) ? serviceurl : req.getParameter("serviceurl");
		serviceurl = Util.isValid(serviceurl) ? serviceurl : req.getParameter("backtourl");
		serviceurl = Util.isValid(serviceurl) ? serviceurl : req.getParameter("backto_url");
		return Util.getRedirectURLWithTrustedDomainCheck(user.getZUID(), req, req.getParameter("servicename"), serviceurl);
	}

	public static void clearCache() {
		// Only the flag is reset. The next lookup reloads both maps, while the handler cache is
		// kept.
		isInited = false;
	}

	public static String getSkipNextURL(HttpServletRequest request) {
		return getNextAnnouncementURL(request, AppAnnouncementStatus.SKIPPED);
	}
	
	public static String getVisitedNextURL(HttpServletRequest request) {
		return getNextAnnouncementURL(request, AppAnnouncementStatus.USED);
	}

	public static String getRemindMeLaterURL(HttpServletRequest request) {
		return getNextAnnouncementURL(request, AppAnnouncementStatus.REMINDMELATER);
	}

	private static String getNextAnnouncementURL(HttpServletRequest request, AppAnnouncementStatus announcementStatus) {
		// On a forwarded request this is the URI the client asked for, so "/next" is appended to
		// the announcement page rather than the forward target.
		String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
		if(uri == null) {
			uri = request.getRequestURI();
		}
		// For example, "/accounts/announcement/x" becomes "/accounts/announcement/x/next?status="
		// plus the status type, then "&prev=" and the earlier ids when those are present.
		String announcementUrl = uri + "/next?status=" + announcementStatus.getType();
		
		String prevIds = request.getParameter("prev");
		if(Util.isValid(prevIds)) {
			announcementUrl += "&prev=" + prevIds;
		}
		
		return appendParamsAndGetReturnUrl(announcementUrl, request,IAMUtil.getCurrentUser());
	}

	private static String appendParamsAndGetReturnUrl(String announcementUrl, HttpServletRequest request,User user) {
		if (!IAMUtil.isValid(announcementUrl)) {
			return null;
		}

		StringBuilder b = new StringBuilder(announcementUrl);

		try {
			// Picks "&" when the URL already has a query string, otherwise "?".
			b.append(announcementUrl.contains("?") ? "&" : "?");
			String serviceUrl = getReturnUrl(request,user);
			b.append("serviceurl").append(
					"=" + IAMEncoder.encodeURL(serviceUrl));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		String servicename = request.getParameter("servicename");
		if (Util.isValid(servicename)) {
			// The service name is URL encoded, like the service URL.
			b.append("&servicename=" + IAMEncoder.encodeURL(servicename));
		}
		
		return b.toString();
	}
	
	public static synchronized AnnouncementInterface getAnnouncementObject(AppAnnouncement appAnnouncement){
		// The check is repeated inside the block before creating anything.
		if(!appAnnouncementObjects.containsKey(appAnnouncement.getAnnouncementId())){
			// The method itself is synchronized, which guards the shared map; this lock on the id
			// object adds nothing to it.
			synchronized (appAnnouncement.getAnnouncementId()) {
				if(!appAnnouncementObjects.containsKey(appAnnouncement.getAnnouncementId())){
					try{
						AnnouncementInterface obj=null;
						if(appAnnouncement.hasClassName()){
							// The configured class must be an AnnouncementInterface with an
							// accessible no-argument constructor. Otherwise the exception is
							// logged and null is returned, and nothing is cached, so creation is
							// retried on the next call.
							obj = (AnnouncementInterface) Class.forName(appAnnouncement.getClassName()).newInstance();
						}
						else{
							// With no class name, the base handler is used.
							obj = new AnnouncementInterface();
						}
						appAnnouncementObjects.put(appAnnouncement.getAnnouncementId(), obj);
						return obj;
					}
					catch(Exception ex){
						LOGGER.log(Level.WARNING, "@@@@ANNOUNCEMENT: Exception at creating instance for announcement " , ex);
					}
					return null;
				}				
			}
		}
		return appAnnouncementObjects.get(appAnnouncement.getAnnouncementId());
	}

	public static boolean isAnnouncementEnabled() {
		// Only the exact value "true" enables this, and the default is "false".
		return "true".equals(AccountsConfiguration.getConfiguration("enable.new.announcement", "false"));
	}

	public static AppAnnouncement getPreAnnouncementByName(String anonname) {
		List<AppAnnouncement> list = getAppAnnouncementList(AppAnnouncementType.PREANNOUNCEMENT);
		AppAnnouncement appAnnouncement = null;
		if(list!=null && !list.isEmpty()){
			for(AppAnnouncement ans : list) {
				// Linear search of the pre-announcement list. A null or unmatched name gives null.
				if(ans.getName().equals(anonname)) {
					appAnnouncement = ans;
					break;
				}
			}
		}
		return appAnnouncement;
	}
}
