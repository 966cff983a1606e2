/*
 * Receives a serialized method call by POST, resolves it to a reflective Method, converts the
 * posted arguments to the parameter types, applies service and role access rules taken from
 * annotations and per-app configuration, then invokes the bean and writes the result as XML or
 * JSON text. Static caches hold validated OAuth tokens by key, the token keys of each user ZID,
 * and one User per ZID. Tokens are stored without their user, and the user is reattached from the
 * per-ZID cache on each lookup. The clear methods and two pub/sub handlers evict entries from
 * these maps, and each POST ends by invalidating the session and resetting the per-thread logging
 * info.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.Arg;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMPDU;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IAMUtil.TokenType;
import com.adventnet.iam.OAuthToken.ZIDType;
import com.adventnet.iam.Role;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceAPI;
import com.adventnet.iam.ServiceAPIAgentCache;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.VO;
import com.adventnet.iam.XMLData;
import com.adventnet.iam.iterators.VOIterator.UseVOIterator;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.zoho.BeanProxy;
import com.adventnet.zoho.BeanUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.AppRoleOperation;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResourceProto.App.AppAllowedMethods;
import com.zoho.accounts.IAMAPIAccessHandler.IAMAgentAPI;
import com.zoho.accounts.IAMAPIAccessHandler.RoleConfig;
import com.zoho.accounts.IAMAPIAccessHandler.zaidValidation;
import com.zoho.accounts.IAMAPIAccessHandler.zgidValidation;
import com.zoho.accounts.IAMAPIAccessHandler.zuidOrgHierarchySelfAllowedValidation;
import com.zoho.accounts.IAMAPIAccessHandler.zuidOrgHierarchyValidation;
import com.zoho.accounts.IAMAPIAccessHandler.zuidSelfUserOnlyValidation;
import com.zoho.accounts.IAMAPIAccessHandler.zuidValidation;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.accounts.messaging.RedisMessageHandle;
import com.zoho.iam2.rest.OAuthSuperToken;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.RedisMessageProto;
import com.zoho.resource.redis.RedisStats;
import com.zoho.resource.util.ThreadLocalObjects;
import com.zoho.resource.util.logs.Tracker;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Invoker extends HttpServlet /* NO OUTPUTENCODING */ {
	
	private static final long serialVersionUID = -9136409742359571983L;
	
	static final Logger logger = Logger.getLogger(Invoker.class.getName()); 
	
	static final int MAX_ENTRIES = 5000;

	static final int EVICTION_BATCH_SIZE = 500;
	
	/**
	 * 600 * 1000 milliseconds is ten minutes; the value is passed to the three caches below when
	 * the class is initialised, so assigning this field later does not change their validity.
	 */
	static int TICKET_CACHE_VALIDITY = 600 * 1000;
	
	/**
	 * Maps an OAuth token, or an API key plus "_api", to its validated token with the user
	 * removed; an expired token's key is overwritten with null.
	 */
	static final LRUCacheMap<String, OAuthSuperToken> OAUTHTOKEN = new LRUCacheMap<>(MAX_ENTRIES, 
																					EVICTION_BATCH_SIZE,
																					TICKET_CACHE_VALIDITY, 
																					TimeUnit.MILLISECONDS);
	
	/**
	 * Maps a user ZID to the cache keys of that user's tokens, so every cached token of the user
	 * can be evicted together.
	 */
	static final LRUCacheMap<String, List<String>> ZUID_OAUTHTOKEN = new LRUCacheMap<>(MAX_ENTRIES, 
																					EVICTION_BATCH_SIZE,
																					TICKET_CACHE_VALIDITY, 
																					TimeUnit.MILLISECONDS);
	
	/**
	 * One User per ZID, shared by all cached tokens of that user; a null user may be stored when
	 * the lookup by ZID finds none.
	 */
	static final LRUCacheMap<String, User> ZUIDTICKETOBJ = new LRUCacheMap<>(MAX_ENTRIES, 
																				EVICTION_BATCH_SIZE,
																				TICKET_CACHE_VALIDITY, 
																				TimeUnit.MILLISECONDS);

	
    /**
     * Thread-local key under which doPost stores "true" or "false" for whether parameter role
     * validation passed.
     */
    public static final String IGNORE_API_ACL = "ignore_api_acl";
    
    /**
     * Per-thread user info for logs; doPost passes it on only when it holds exactly four entries,
     * and clears it at the end of every request.
     */
    private static final ThreadLocal<String[]> CURRENT_USER_TO_LOGS = new ThreadLocal<String[]>();

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
	}
    
    /**
     * Sets the current user info used for logging
     * @param userInfo
     */
    public static void setCurrentUserToLogs(String... userInfo){
        CURRENT_USER_TO_LOGS.set(userInfo);
    }
    
    /**
     * Returns the current user info used for logging
     * @return
     */
    private String[] getCurrentUserToLogs(){
        return CURRENT_USER_TO_LOGS.get();
    }

	/**
	 * GET is always rejected with 401; calls are accepted only by POST.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Permission Denied");
	}

	/**
	 * Every failure is caught at the end and the IAMException message is written as the response
	 * body, so errors reach the caller as text rather than as an HTTP error status.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		Tracker.startTracking(req.getRequestURI());
		String methodData = req.getParameter("invoker_method");
		String formatStr = req.getParameter("format");
		String clientZaid = req.getParameter("client_zaid");
		// format starts at 1, so initXMLData parses XML and the result is written with
		// toXMLString; formatStr is only used in the error log.
		int format = 1;
		try {
			XMLData xd = initXMLData(format, methodData);
			
        	String methodStr = (String) xd.getData().get("Method");
	       	Method method = BeanUtil.getMethod(methodStr);

	       	// An unknown method name writes "null", the same body a null result produces.
	       	if(method == null) {
	       		logger.log(Level.WARNING, "Method does not exist {0}", methodStr);
				res.getWriter().println("null");

	       		return;
	       	}
	       	
	       	List<Arg> argsList = (List<Arg>) xd.getData().get("com.adventnet.iam.Arg");
	       	// Arguments are positional: entry i of argsList becomes the value for parameter i.
	       	Object[] args = getMethodArguements(argsList, method);
	       	boolean isValidParams = true;
	    
	       	RoleConfig roleConfig = method.getAnnotation(RoleConfig.class);
	       	
			boolean isRestrictMethod = roleConfig != null ? "restrict".equals(roleConfig.value()) : false;
			
			// Without a "restrict" RoleConfig, the per-service ENABLE_AGENT_METHOD_RESTRICTION
			// setting decides, but methods declared on ServiceAPI or ServiceAPIAgentCache are
			// never restricted this way.
			if(!isRestrictMethod) {
				boolean isServiceAPI = method.getDeclaringClass() == ServiceAPIAgentCache.class || method.getDeclaringClass() == ServiceAPI.class;
				
				//Service API methods are not restricted by the agent method restriction setting
				isRestrictMethod = isServiceAPI ?  false : ("true".equals(AccountsInternalConst.ServiceSpecificConfigurations.ENABLE_AGENT_METHOD_RESTRICTION.getValue(getRequestServiceName())));   
			}	       	
			AppAllowedMethods allowedMethod = AppConfiguration.getInstance(getRequestServiceName()).getAllowedMethod(methodStr);

			// A restricted method needs the app's allowed-method entry to allow it; with no entry
			// it needs @IAMAgentAPI instead. Example: restricted, no entry, no annotation gives
			// ACL03 before any role check.
			if(isRestrictMethod && (allowedMethod != null ? !allowedMethod.getIsAllowed() : !method.isAnnotationPresent(IAMAgentAPI.class))) {
				logger.log(Level.SEVERE, "Current Service Not Allowed to use this API :: ServiceName:{0} Class: {1} ,MethodName : {2}", 
						new Object[]{Util.getCurrentService().getServiceName(), method.getDeclaringClass().getCanonicalName(), IAMPDU.getUniqueId(method)});
				throw new IAMException(IAMErrorCode.ACL03,"Current Service is not allowed to use the API");
			}
			
			// Role checks run only for methods with RoleConfig whose app entry is absent or has
			// ACL enabled, and not for a client-portal server call with a valid client_zaid.
			// isRestrictMethod is recomputed here to decide whether a failure throws ACL01 or is
			// only recorded; a non-restrict RoleConfig still throws when
			// "throws.invoker.acl.exception" is true.
			if(roleConfig != null && (allowedMethod == null || allowedMethod.getIsAclEnabled()) && (!(IAMUtil.isValid(clientZaid) && ClientPortalUtil.isClientServer()))) {
				isRestrictMethod = "restrict".equals(roleConfig.value());// No I18N
				if(!isRestrictMethod) {
					isRestrictMethod = Boolean.valueOf(AppConfiguration.getInstance(getRequestServiceName()).getValue("throws.invoker.acl.exception", "false"));// No I18N
				}
				
				boolean selfRoleValidationMatched;
				boolean isAppAccountExternalUserAllowed = false;
				// Without a current user, a restricted call fails; otherwise a "NOUSER" stat is
				// recorded and the method is still invoked.
				if (IAMUtil.getCurrentUser() == null) {
					if (isRestrictMethod) {
						throw new IAMException(IAMErrorCode.ACL01, "Current User should be there for invoking this operation");
					} else {
						try {
							String methodAccessStats = IAMPDU.getUniqueId(method);
							String className = method.getDeclaringClass().getCanonicalName();
							RedisStats.operationStats(getRequestServiceName(), className, methodAccessStats, "NOUSER");
						} catch (Exception e) {
							logger.log(Level.WARNING, "exception while recording api stats", e);
						}
					}
				}
						
				if (IAMUtil.getCurrentUser() != null) {
					String msg = null;
					isValidParams = true;
					boolean orgHeirarchyMatched = true;
					boolean isAllowedOrgRolesMatched = true;
					boolean isUserAppRoleOperationAllowed = false;
					selfRoleValidationMatched = true;
					boolean isZaidValidationMatched = true;
					AccountMember accountMember = IAMUtil.getCurrentAccountMember();
					// An app role of the member whose operations list contains the RoleConfig
					// operation sets isUserAppRoleOperationAllowed, which skips the org role,
					// hierarchy and self checks; a member of user type 4 also skips the ZGID and
					// ZAID checks. DEFAULT_MANAGEMENT operations are never granted this way.
					if (roleConfig.operation() != AppRoleOperation.DEFAULT_MANAGEMENT && accountMember != null) {
						Map<String, Role> roles = ProtoUtil.getRoleOperation(Util.getCurrentService().getServiceName());
						if(roles != null && accountMember.getZarids() != null) {
							for(String zarid : accountMember.getZarids()) {
								Role role = roles.get(zarid);
								if(role != null && (role.getRoleOperations() != null) && (role.getRoleOperations().contains(roleConfig.operation().toString()))) {
									isUserAppRoleOperationAllowed = true;
									if (4 == accountMember.getUserType()) {
										isAppAccountExternalUserAllowed = true;
									}
									break;
								}
							}
						}
					}
					// allowedOrgRoles is a comma-separated list of role numbers; for example "1,2"
					// matches a current user whose role is 2, and any other role fails with ROLEF.
					if(!isUserAppRoleOperationAllowed && IAMUtil.isValid(roleConfig.allowedOrgRoles())) {
						isAllowedOrgRolesMatched = false;
						String[] userroles = roleConfig.allowedOrgRoles().split(",");// No I18N
						for(String role : userroles) {
							if(IAMUtil.getLong(role) == IAMUtil.getCurrentUser().getUserRole()) {
								isAllowedOrgRolesMatched = true;
								break;
							}
						}
					} 
					if(!isAllowedOrgRolesMatched) {
						isValidParams = false;// if current user Org role doesn't match with allowed Org roles,  no more validation is necessary to be performed.
						msg = "ROLEF";
					}
					if(isValidParams) {
						
						// Entry i of the annotation array belongs to parameter i, so args[i] is
						// the value being checked. A ZUID-type argument is resolved as an email or
						// user name when it looks like one, else as a ZUID, and its owner must
						// share the current user's ZAID.
						Annotation[][] parameterAnnotations = method.getParameterAnnotations();
						for (int i = 0; i < parameterAnnotations.length; i++) {
							for (Annotation parameterAnnotation : parameterAnnotations[i]) {
								if ((parameterAnnotation instanceof zuidValidation) || (parameterAnnotation instanceof zuidOrgHierarchyValidation)
										|| (parameterAnnotation instanceof zuidOrgHierarchySelfAllowedValidation)
										|| (parameterAnnotation instanceof zuidSelfUserOnlyValidation)) {
									boolean isEmailorUserName = IAMUtil.isValidEmailId(args[i].toString()) || IAMUtil.isValidUserName(args[i].toString());
									User resourceOwner = isEmailorUserName ? Util.USERAPI.getUser(args[i].toString()) : Util.USERAPI.getUserFromZUID(args[i].toString());
									if(resourceOwner != null && IAMUtil.getCurrentUser().getZaid().equals(resourceOwner.getZaid())) {
										if(!isUserAppRoleOperationAllowed) {
											if (parameterAnnotation instanceof zuidOrgHierarchyValidation || (parameterAnnotation instanceof zuidOrgHierarchySelfAllowedValidation)) {
												// Hierarchy passes only when the current user is an
												// org admin and the owner's role value is at most
												// the current user's role value.
												orgHeirarchyMatched = (IAMUtil.getCurrentUser().isOrgAdmin() && (resourceOwner.getUserRole() <= IAMUtil.getCurrentUser().getUserRole()));
												// The self-allowed variant also records whether the
												// owner is the current user; passing either this or
												// the hierarchy test is enough.
												if(parameterAnnotation instanceof zuidOrgHierarchySelfAllowedValidation) {
													selfRoleValidationMatched = resourceOwner.getZuid().equals(IAMUtil.getCurrentUser().getZuid());
												}
											} else if(parameterAnnotation instanceof zuidSelfUserOnlyValidation) {
												selfRoleValidationMatched = resourceOwner.getZuid().equals(IAMUtil.getCurrentUser().getZuid());
											}
										}
									} else {
										logger.log(Level.WARNING, "currentUser vs ResourceOwner ZUID Validation Failed :: currentuser:{0} resourceowner:{1}", new Object[]{IAMUtil.getCurrentUser(), resourceOwner});
										isZaidValidationMatched = false;
									}
								} else if (parameterAnnotation instanceof zgidValidation) {
									// The ZGID is converted to its ZAID and compared with the
									// current user's ZAID.
									if((!IAMUtil.getCurrentUser().getZaid().equals(RestProtoUtil.getZAIDFromZGID(args[i].toString()))) && !isAppAccountExternalUserAllowed) {
										logger.log(Level.WARNING, "currentUser vs ResourceOwner ZGID Validation Failed :: currentuser:{0} resourceowner:{1}", new Object[]{IAMUtil.getCurrentUser(), args[i]});
										isZaidValidationMatched = false;
									} 
								} else if (parameterAnnotation instanceof zaidValidation) {
									if(!IAMUtil.getCurrentUser().getZaid().equals(args[i].toString()) && !isAppAccountExternalUserAllowed) {
										logger.log(Level.WARNING, "currentUser vs ResourceOwner ZAID Validation Failed :: currentuser:{0} resourceowner:{1}", new Object[]{IAMUtil.getCurrentUser(), args[i]});
										isZaidValidationMatched = false;
									}
								}
								
								// The first failure sets msg, checked in the order ZAIDF, ROLEF,
								// ORGHIESELFF, ORGHIEF, SELFF; both loops then stop, so later
								// parameters are not checked.
								if(!isZaidValidationMatched) {
									msg = "ZAIDF";
								} else if(!isAllowedOrgRolesMatched) {
									msg = "ROLEF";
								} else if((parameterAnnotation instanceof zuidOrgHierarchySelfAllowedValidation) && (!selfRoleValidationMatched && !orgHeirarchyMatched)) {
									msg = "ORGHIESELFF";
								} else if((parameterAnnotation instanceof zuidOrgHierarchyValidation) && (!orgHeirarchyMatched)) {
									msg = "ORGHIEF";
								} else if((parameterAnnotation instanceof zuidSelfUserOnlyValidation) && (!selfRoleValidationMatched)) {
									msg = "SELFF";
								}
								
								if(msg != null) {
									isValidParams = false;
									break;
								}
							}
							if(!isValidParams) {
								break;
							}
						}
					}
					// A failure is logged with request details; a restricted call throws ACL01,
					// otherwise the failure code is recorded as a stat and the method is still
					// invoked.
					if(!isValidParams) {
						logger.log(Level.INFO, "OPERATION vs ROLE CHECK FAILED :: OPERATION:{0} serviceName: {1} zarid : {2} ,zaaid : {3} ,class : {4}, "
								+ "method : {5}, msg : {6}, remoteIP : {7}, remoteuserIP : {8} currentUser : {9}", new Object[]{roleConfig.operation(),
										Util.getCurrentService() != null ? Util.getCurrentService().getServiceName() : null, 
										IAMUtil.getCurrentAccountMember() != null ? IAMUtil.getCurrentAccountMember().getUserRole() : null, 
										IAMUtil.getCurrentAppAccount() != null ? IAMUtil.getCurrentAppAccount().getZaaid() : null, 
										method.getDeclaringClass().getCanonicalName(),IAMPDU.getUniqueId(method), msg, req.getRemoteAddr(), req.getHeader("REMOTE_USER_IP"), IAMUtil.getCurrentUser()});
						if(isRestrictMethod) {
							throw new IAMException(IAMErrorCode.ACL01, "Current User doesn't have required role to modify the resource");
						} else {
 							try {
								String methodAccessStats =IAMPDU.getUniqueId(method);
								String className= method.getDeclaringClass().getCanonicalName();
								RedisStats.operationStats(getRequestServiceName(),className,methodAccessStats,msg);
							} 
							catch (Exception e) {
								logger.log(Level.WARNING, "exception while recording api stats",e);	// No I18N
			                }
						}
					}
					// Stored even when no exception was thrown, so the outcome of parameter
					// validation stays visible on this thread during the invocation.
					ThreadLocalObjects.addToThreadLocal(Invoker.IGNORE_API_ACL,  Boolean.valueOf(isValidParams).toString());
				}
			} 
	       	
			Object result = null;
			try {
				// Streaming applies only when enabled in configuration, the method has
				// @UseVOIterator and returns a Collection; if the writer reports nothing written,
				// the normal invoke path runs.
				if (isXMLEventStreamEnabled() && method.isAnnotationPresent(UseVOIterator.class) && Collection.class.isAssignableFrom(method.getReturnType())) {
					boolean responseWritten = XMLEventStream.writeDataInXMLEventStream(BeanUtil.getBean(method), res, method, args);
					if (responseWritten) {
						return;
					}
				}
				Tracker.traceTime("Invoke Method to fetch result");// No I18N
				Object restBean = BeanUtil.getRestBean(method);
				result = BeanProxy.invokeAPI(restBean, method, args);
				// A failure to record stats is logged and does not fail the call; a missing
				// service name is recorded under a fixed default name.
				try{
					String apiName= method.getDeclaringClass().getSimpleName();
					String servicename = getRequestServiceName();
					if(servicename==null){
						servicename = "AaaServer";			// No I18N
					}
	 				RedisStats.serviceStats(servicename,apiName, method.getName(), null);
	 			}
	            catch(Exception e){logger.log(Level.WARNING,"exception while recording api stats");}
				Tracker.traceTime("Result fetched for the API");// No I18N
			}
			catch (Exception e) {
				throw e;
			}
					
			if(result != null){
				String[] userInfo = getCurrentUserToLogs();
				if(userInfo != null && userInfo.length==4){
					LogsThreadLocal.setvalidateInfo(userInfo[0],userInfo[1],userInfo[2],userInfo[3]);
				}
				// The result is wrapped as an Arg at index 0 and serialized in the format chosen
				// above.
				Arg ret = new Arg(0, result);
				String respString=null;
				if(format == 2)
					respString = ret.toJSONString();
				else
					respString = ret.toXMLString();
				res.getWriter().println(respString);
			} else {
				res.getWriter().println("null");
			}
			Tracker.traceTime("XML Construction End");// No I18N
	
		} catch (Exception ex) {
			// The reply message comes from the exception itself if it is an IAMException, else
			// from its cause if that is one, else from a new Z101 wrapper, and only this last case
			// is logged at WARNING with the request data.
			Throwable th = ex.getCause();
			if(logger.isLoggable(Level.FINE))
			{
				if(th instanceof IAMException){
					//Show internal error cause
					logger.log(Level.FINE, null,th.getCause());
				} else {
					logger.log(Level.FINE, null,th);// No I18N
				}
			}
			IAMException ie=null;
			if(ex instanceof IAMException){ 
				ie=(IAMException)ex;
			}else if((th != null) && (th instanceof IAMException)){ 
				ie=(IAMException)th;
			} else {
				logger.log(Level.WARNING, "Invoker Exception : invoker_method : " + methodData + ", format : " + formatStr, ex);// No I18N
				ie = new IAMException(IAMErrorCode.Z101, ex);
			}
			String msg=ie.getMessage();
			res.getWriter().println(msg);
		} finally{
			// Runs after every request, including the early returns, so no session or logging info
			// from one call stays on the thread for the next.
			try{
				req.getSession().invalidate();
				setCurrentUserToLogs(null);
			}catch(Exception e){
				logger.log(Level.FINE,"Exception in in-validating the session",e);
			}
		}
	}

	/**
	 * Looks the ticket up first and, when none is found, loads it under the IAM service name and
	 * the API ticket domain; null when neither finds it.
	 */
	public static Ticket validateForTicket(String ticket, HttpServletRequest request) {
		Ticket t = TicketManager.getTicket(ticket, request, null);
		if (t == null) {
			t = TicketManager.loadTicket(ticket, Util.getIAMServiceName(), request, null, IAMProxy.getAPITicketDomain());// No I18N
		}
		return t;
	}

	/**
	 * A token that carries no OAuth exception, has an expiry other than -1 and whose expiry is in
	 * the past is replaced by null in the cache and treated as absent. Tokens not yet cached are
	 * validated under the given service name, or a fixed default when it is null, and cached.
	 */
	public static Ticket getOAuthToken(String oauthToken, String serviceName, HttpServletRequest request) throws IAMException {
		OAuthSuperToken t = null;
		if (OAUTHTOKEN.containsKey(oauthToken)) {
			t = OAUTHTOKEN.get(oauthToken);
			if ((t != null) && (t.getOAuthException() == null) && (t.getExpiryTime() != -1L) && (t.getExpiryTime() < System.currentTimeMillis())) {
				logger.log(Level.FINE, "Token  expired need to delete {0}", t);
				OAUTHTOKEN.put(oauthToken, null);
				t = null;
			}
		} else {
			serviceName=serviceName==null?"AaaServer":serviceName;	// No I18N
			t = Util.oAuthInternalAPI.validate(oauthToken, serviceName, request.getRemoteAddr(), IAMUtil.getUserAgent(request));
			loadTokenToCache(oauthToken, t);
		}
		// The user is attached to the object returned by clone(), not to the token held in the
		// cache.
		OAuthSuperToken cloneToken = t != null ? t.clone() : null;
		setCurrentUserInToken(cloneToken);
        if(cloneToken!=null){
			User usr=cloneToken.getUser();
			AccountsUtil.setCurrentOAuthToken(cloneToken);
			// Only a USER-type token with a user yields a Ticket, built from the user's data plus
			// "TICKET" set to the raw token; other tokens still become the current OAuth token but
			// return null.
			if((usr!=null) && (cloneToken.getZIDType()==ZIDType.USER)){
				Map<String,Object> map=usr.getData();
				map.put("TICKET", oauthToken);	// No I18N
				return new Ticket(map);
			}
		}
		return null;
	}
	
	
	/**
	 * Loads the user by ZID once, caches it even when null, and attaches the cached User to the
	 * given token.
	 */
	private static void setCurrentUserInToken(OAuthSuperToken superToken) throws IAMException{
		if (superToken == null) {
			return;
		}
		if (!Invoker.ZUIDTICKETOBJ.containsKey(superToken.getUserZID())) {
			User user = Util.USERAPI.getUserFromZUID(superToken.getUserZID());
			Invoker.ZUIDTICKETOBJ.put(superToken.getUserZID(), user);
		}
			
		superToken.setUser(Invoker.ZUIDTICKETOBJ.get(superToken.getUserZID()));
	}
	
	/**
	 * API keys are cached under the key plus "_api", apart from OAuth token keys; no expiry check
	 * is made here, and the user is attached to the cached token itself rather than to a clone.
	 */
	public static Ticket getOAuthAPIToken(String apiToken, String serviceName, HttpServletRequest request) throws IAMException {
		OAuthSuperToken t = null;
		if (OAUTHTOKEN.containsKey(apiToken + "_api")) {
			t = OAUTHTOKEN.get(apiToken + "_api");
		} else {
			serviceName=serviceName==null?"AaaServer":serviceName;	// No I18N
			t = Util.oAuthInternalAPI.validateOAuthAPIKey(apiToken, serviceName, request.getRemoteAddr(), IAMUtil.getUserAgent(request));
			loadTokenToCache(apiToken + "_api", t);
		}
		
		setCurrentUserInToken(t);
		
		if(t!=null){
			User usr=t.getUser();
			AccountsUtil.setCurrentOAuthToken(t);
			if((usr!=null) && (t.getZIDType()==ZIDType.USER)){
				Map<String,Object> map=usr.getData();
				map.put("TICKET", apiToken);	// No I18N
				return new Ticket(map);
			}
		}
		return null;
	}
	
	/**
	 * Locks on the interned key so concurrent loads of the same key run one at a time; clearCache
	 * uses the same lock. Any exception is logged and swallowed, leaving the key uncached so the
	 * next call validates again.
	 */
	private static void loadTokenToCache(String oAuthToken,OAuthSuperToken oauth){
		synchronized(oAuthToken.intern()){
			try{
				if (!Invoker.ZUIDTICKETOBJ.containsKey(oauth.getUserZID())) {
					Invoker.ZUIDTICKETOBJ.put(oauth.getUserZID(), oauth.getUser());
				}
				// The user is removed so all cached tokens of a ZID share the one User in
				// ZUIDTICKETOBJ, which clearOAuthTokenCacheForUser drops with a single removal.
				oauth.setUser(null);	//User objects are kept separately in ZUIDTICKETOBJ
				Invoker.OAUTHTOKEN.put(oAuthToken, oauth);
				if(oauth!=null && oauth.getUserZID()!=null){
					// A synchronized list, since the same list is shared through the cache by
					// concurrent requests; a key is added only once per ZID.
					List<String> zidtokens = Collections.synchronizedList(new ArrayList<String>());
					if(Invoker.ZUID_OAUTHTOKEN.containsKey(oauth.getUserZID())){
						zidtokens=Invoker.ZUID_OAUTHTOKEN.get(oauth.getUserZID());
					}
					if(!zidtokens.contains(oAuthToken)){
						zidtokens.add(oAuthToken);
						Invoker.ZUID_OAUTHTOKEN.put(oauth.getUserZID(),zidtokens);
					}
				}
			}catch(Exception e){
				logger.log(Level.WARNING,"Exception while adding oauth token to server static cache ",e);
			}
		}
	}

	/**
	 * Removes the token key from its owner's ZID list and then drops the token from OAUTHTOKEN,
	 * under the same interned lock used when loading.
	 */
	public static void clearCache(String oAuthToken){
		synchronized(oAuthToken.intern()){
			if(oAuthToken!=null && Invoker.OAUTHTOKEN.containsKey(oAuthToken)){
				try{
					OAuthSuperToken token = null;
					if((token=Invoker.OAUTHTOKEN.get(oAuthToken))!=null){
						unloadZUIDMap(token.getUserZID(),oAuthToken);
					}
					Invoker.OAUTHTOKEN.remove(oAuthToken);
				} catch(Exception e){
					logger.log(Level.INFO,"Exception while clearing the token static cache ",e);
				}
			}							
		}
	}
	/**
	 * Drops every cached token key listed for the ZID and the ZID's cached User; the list itself
	 * stays in ZUID_OAUTHTOKEN.
	 */
	public static void clearOAuthTokenCacheForUser(String zid){
            if(Invoker.ZUID_OAUTHTOKEN.containsKey(zid)){
                    try{
                            List<String> list=Invoker.ZUID_OAUTHTOKEN.get(zid);
                            for(String token:list){
                                Invoker.OAUTHTOKEN.remove(token);	
                            }
                    } catch(Exception e){
                    	logger.log(Level.WARNING,"Exception while clearing the token static cache for user "+ zid,e);
                    }

            }
            Invoker.ZUIDTICKETOBJ.remove(zid);
	}

	/**
	 * Removes one token key from the ZID's list; does nothing when zid is null or no list is
	 * cached.
	 */
	private static void unloadZUIDMap(String zid,String oauthtoken){
		if(zid!=null && Invoker.ZUID_OAUTHTOKEN.get(zid)!=null){
			try{
				Invoker.ZUID_OAUTHTOKEN.get(zid).remove(oauthtoken);
			}catch(Exception e){
				logger.log(Level.WARNING,"Cant unload zid map for zuid "+zid,e);
			}
		}
	}
	

	/**
	 * Returns the cached token for the current ticket only when the current token type is
	 * OAUTHTOKEN, and null otherwise; the returned object is the cached one, whose user was
	 * removed when it was loaded.
	 */
	public static OAuthSuperToken getCurrentOAuthSuperToken(){
		if(IAMUtil.getCurrentTokenType() == TokenType.OAUTHTOKEN){
			return OAUTHTOKEN.get(IAMUtil.getCurrentTicket());
		}
		return null;
	}

	
	/**
	 * Builds arguments by position and returns null when argsList is null or empty. A list value
	 * becomes a typed array for an array parameter, stays a list when the parameter type accepts
	 * it, else yields its first element. Example: for a String[] parameter, ["a","b"] becomes new
	 * String[]{"a","b"}.
	 */
	private Object[] getMethodArguements(List<Arg> argsList, Method method) throws Exception{
		Object[] args = null;
	   	Object[] margs = method.getParameterTypes();

        if (argsList != null && argsList.size() > 0) {
        	args = new Object[argsList.size()];
        	int i = 0;
        	for (Arg a : argsList) {
        		Object ag = a.getValue();
        		@SuppressWarnings("rawtypes")
				Class cl = (Class) margs[i];
        		boolean array = cl.isArray();
        		
        		if ((ag instanceof List) || (ag instanceof Collection)) {
        			List agl = (List) ag;
        			if(array || (margs[i] instanceof List)) {
	        			args[i] = agl.toArray((Object[])Array.newInstance(cl.getComponentType(), agl.size()));
        			} else if(cl.isInstance(agl)) {
        				args[i] = agl;
					} else {
						args[i] = agl.get(0);
	        		}
	        	} else {
					// Enum values arrive as the constant name and are read through the declared
					// field; an unknown name gives null.
					if(cl.isEnum()) {
						try {
	                       	Field fd = cl.getDeclaredField((String) ag);
	                       	args[i] = fd.get(null);
	                    } catch(NoSuchFieldException ex) {
	                    	args[i] = null;
	                    }
	           		} else {
	           			// Both a null value and the text "null" become a null argument.
	           			if(ag != null && !ag.equals("null")) {
							args[i] = ag;
	           			} else {
	           				args[i] = margs[i].getClass().cast(null);
	           			}
					}
	           	}
	       		i++;
	       	}
	    }
		return args;
	}
	
	/**
	 * Format 2 parses JSON into a VO; any other value parses XML.
	 */
	private XMLData initXMLData(int format, String methodData) throws IAMException {
		XMLData xd = null;
		if(format == 2) {
			VO vo = new VO();
			vo.initializeJSON(methodData);

			xd = vo;
		} else {
			xd = new XMLData();
			xd.initialize(methodData);
		}
		
		return xd;
	}
		
	/**
	 * Null when no current service is set for the request.
	 */
	public static String getRequestServiceName() {
		Service currentService = Util.getCurrentService();
		return currentService != null ? currentService.getServiceName() : null;
	}
	
	/**
	 * Read from configuration on every call, defaulting to false.
	 */
	public boolean isXMLEventStreamEnabled() {
		return "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.xmlevent.stream", "false")); //NO I18N
	}
	
	/**
	 * Invoked via redis pubsub to clear the cached OAuth tokens of a user
	 * @param msg
	 */
	@RedisMessageHandle
	public static void handleIAM2OAuthCacheClear(RedisMessageProto.IAMNotification msg) {
		// The message text is the user ZID; failures are logged so the handler never throws.
		try {			
			clearOAuthTokenCacheForUser(msg.getMessage());			
		} catch (Exception e) {
			logger.log(Level.WARNING,"handle IAM2 cache clear failed : msg : "+msg.getMessage(),e);	// No I18N
		}  
	}
	
	/**
	 * Invoked via redis pubsub
	 * @param msg
	 */
	@RedisMessageHandle
	public static void clearIAM2OAuthToken(RedisMessageProto.IAMNotification msg) {
		// The message text is the token cache key; a null message is ignored.
		String token = msg.getMessage();
		if (token != null) {
			clearCache(token);
		}
	}
}
