/*
 * Static handler hooks for user token resources. Each method takes a HandlerInfo that carries
 * either a persistence Row with its DataObject, or a protobuf message or builder. The method then
 * fills in or returns a generated token, or it runs side effects such as ticket counting, sign-in
 * alerts, access audits, presence notices and cache cleanup. Row variants find zaid and zuid by
 * walking parent rows in the DataObject (token row, all-domains token row, user, account), while
 * the ForMessage variants read them from the builder's parent. Many hooks return early on the
 * cache-migration header or a user migration, so copied data keeps its token and side effects are
 * not repeated.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCScope;
import com.adventnet.iam.Org;
import com.adventnet.iam.Service;
import com.adventnet.iam.internal.PresenceDispatcher;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.RESOURCE;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants.AccountType;
import com.zoho.accounts.AccountsConstants.AuditOperation;
import com.zoho.accounts.AccountsConstants.IdentityProvider;
import com.zoho.accounts.AccountsConstants.TokenType;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.UserBaseDomainToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.ISCTicket;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.ISCTicket.ISCTicketScope;
import com.zoho.accounts.AuditResourceProto.AccountAuditTemplate;
import com.zoho.accounts.internal.LastLoginTimeUpdater;
import com.zoho.accounts.internal.alert.AlertUtil;
import com.zoho.accounts.internal.oauth2.OAuth2Util;
import com.zoho.accounts.internal.util.AccountsInternalConst.OAuthTokenRevokeReason;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;
import com.zoho.accounts.internal.util.HandlerUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.data.AccountsDataObject;
import com.zoho.data.AccountsDataObject.IAMAccount;
import com.zoho.data.AccountsDataObject.IAMISCUserTicket;
import com.zoho.data.AccountsDataObject.IAMOrgUPAuthToken;
import com.zoho.data.AccountsDataObject.IAMUser;
import com.zoho.data.AccountsDataObject.IAMUserAllDomainsToken;
import com.zoho.data.AccountsDataObject.IAMUserBaseDomainToken;
import com.zoho.data.AccountsDataObject.IAMUserToken;
import com.zoho.data.AccountsDataObject.IAMUserTokenPairAuthToken;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.RedisMessageProto.IAMNotification;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.HandlerInfo;
import com.zoho.resource.redis.JedisPoolUtil;
import com.zoho.resource.util.RESTConstants.HTTPHeader;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Holds no state besides the shared logger; every hook is a static method driven only by the
 * HandlerInfo it receives.
 */
public class TokenHandler {

	private static final Logger LOGGER = Logger.getLogger(TokenHandler.class.getName());

	/**
	 * Fills the TOKEN column of a new user token row and returns that same row. The token is zaid,
	 * zuid and Util.generateSHA512Ticket joined by dots; for example account 10 and user 20 give
	 * "10.20." followed by the ticket.
	 */
	public static Row generateUserToken(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		IAMUserToken userToken = new IAMUserToken(row);
		// During cache migration, a row that already carries a token passes through unchanged, so
		// the migrated value is not overwritten by a fresh one.
		if(userToken.getToken() != null && "true".equalsIgnoreCase(handlerInfo.getURI().getHeader(HTTPHeader.CACHE_MIGRATION))) {
			return row;
		}
		DataObject dO = handlerInfo.getDataObject();
		// The cast requires the handler's DataObject to be an AccountsDataObject; any other type
		// fails here with ClassCastException.
		AccountsDataObject ado = (AccountsDataObject) dO;
		String zaid = ado.getIAMAccount().getZaid(); 
		// The user row is looked up as the parent of the token row in the same DataObject, so the
		// token row must already be linked to its user.
		IAMUser iamUser = new IAMUser(dO.getRow(RESOURCE.USER.sqlname(), row));
		String zuid = iamUser.getZuid();
		// Authorization against the owning user runs before any token is built; if it throws, the
		// row is left without a token.
		HandlerUtil.checkAuthorization(handlerInfo, zuid);	
    	String token=zaid + "." + zuid + "." + Util.generateSHA512Ticket(zaid, zuid);
		// For td tokens the plain value is exposed to the caller as the tdck URI attribute, and
		// only CodecUtil.sha512Hex of it is stored in the row.
		if(TokenType.td.name().equals(userToken.getTokenType())) {
			handlerInfo.getURI().addAttribute("tdck", token);
			token = CodecUtil.sha512Hex(new String[] {token});
		}
		row.set(RESOURCE.AUTHTOKEN.TOKEN.column(), token);
		
		return row;
	}

	/**
	 * Bumps the per-user ticket count through HandlerUtil, but only with the cache enabled and
	 * when the request is neither a cache migration nor a user migration. Failures are logged as
	 * warnings and never reach the caller.
	 */
	public static void incrementTicketCount(HandlerInfo handlerInfo) throws Exception {
		if (BeanProxy.isCacheEnabled()) {
			if("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(HTTPHeader.CACHE_MIGRATION))||HandlerUtil.isUserMigration(handlerInfo.getURI())) {
				return;
			}
			try {
				DataObject dO = handlerInfo.getDataObject();
				Row userRow=dO.getRow(RESOURCE.USER.sqlname(), handlerInfo.getRow());
				IAMUser iamUser = new IAMUser(userRow);
				HttpServletRequest req = IAMUtil.getCurrentRequest();
				IAMAccount iamAccount = new IAMAccount(dO.getRow(RESOURCE.ACCOUNT.sqlname(), userRow));
				// The successful sign-in count is included only when a request is bound to the
				// thread, its skip.inc.tckt.saml attribute is not true (a missing attribute counts
				// as false), and account locking is enabled for this account and user.
				boolean isIncrementSuccessfulSigninCount = (req!=null && !Util.getBoolean(req.getAttribute("skip.inc.tckt.saml"), false)) && com.adventnet.iam.internal.Util.isEnabledAccountLocking(iamAccount.getZaid(), iamUser.getZuid());
				HandlerUtil.incrementTicketCount(iamUser.getZuid(), isIncrementSuccessfulSigninCount);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while incrementing ticket count ", e);
			}
		}
	}

	/**
	 * Message counterpart of incrementTicketCount: zaid and zuid come from the builder's parent
	 * instead of DataObject rows, and no migration check is made.
	 */
	public static void incrementTicketCountForMessage(HandlerInfo handlerInfo) throws Exception {
		if (BeanProxy.isCacheEnabled()) {
			try {
				// The cast requires a UserAllDomainsToken builder; a ClassCastException is caught
				// and logged like any other failure below.
				UserAllDomainsToken.Builder iamUserADT = (UserAllDomainsToken.Builder) handlerInfo.getMessageBuilder();
				String zuid = iamUserADT.getParent().getZuid();
				HttpServletRequest req = IAMUtil.getCurrentRequest();
				boolean isIncrementSuccessfulSigninCount = (req!=null && !Util.getBoolean(req.getAttribute("skip.inc.tckt.saml"), false)) && com.adventnet.iam.internal.Util.isEnabledAccountLocking(iamUserADT.getParent().getZaid(), zuid);
				HandlerUtil.incrementTicketCount(zuid, isIncrementSuccessfulSigninCount);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while incrementing ticket count ", e);
			}
		}
	}

	/**
	 * Lowers the user's ticket counter in the ephemeral pool when the cache is enabled; errors are
	 * logged, not thrown.
	 */
	public static void decrementTicketCount(HandlerInfo handlerInfo) {
		if (BeanProxy.isCacheEnabled()) {
			try {
				DataObject dO = handlerInfo.getDataObject();
				IAMUser iamUser = new IAMUser(dO.getRow(RESOURCE.USER.sqlname(), handlerInfo.getRow()));
				String key = HandlerUtil.getTicketCountKey(iamUser.getZuid());
				// The ticket-count key selects the pool node that holds the counter; when no node
				// is returned, nothing is decremented.
				RedisNode mNode = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
				if (mNode != null) {
					// Runs the script registered as decrementIfExists with a key count of 1 and
					// the single counter key.
					mNode.evalSHA("decrementIfExists", 1, new String[] {key});
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while decrementing ticket count ", e);
			}
		}
	}

	/**
	 * Sends the sign-in alert and then the alert mail for a newly added all-domains token row,
	 * skipped on cache or user migration. If AlertUtil throws, the mail is not sent, and the
	 * exception is only logged.
	 */
	public static void sendSuspiciousAlert(HandlerInfo handlerInfo) {
		try {
			if("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(HTTPHeader.CACHE_MIGRATION))||HandlerUtil.isUserMigration(handlerInfo.getURI())) {
				return;
			}
			IAMUserAllDomainsToken iamUserADT = new IAMUserAllDomainsToken(handlerInfo.getRow());
			DataObject dO = handlerInfo.getDataObject();
			IAMUser iamUser = new IAMUser(dO.getRow(RESOURCE.USER.sqlname(), handlerInfo.getRow()));
			AlertUtil.sendSigninAlert(iamUser.getZuid(),  iamUserADT);
			HandlerUtil.sendAlertMail(iamUser.getZuid(), iamUserADT);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while sending login alert ", e);
		}
	}

	/**
	 * Message form of sendSuspiciousAlert: the zuid is the builder parent's, and there is no
	 * migration check.
	 */
	public static void sendSuspiciousAlertForMessage(HandlerInfo handlerInfo) {
		try {
			UserAllDomainsToken.Builder iamUserADT = (UserAllDomainsToken.Builder) handlerInfo.getMessageBuilder();
			AlertUtil.sendSigninAlert(iamUserADT.getParent().getZuid(), iamUserADT);
			HandlerUtil.sendAlertMail(iamUserADT.getParent().getZuid(), iamUserADT);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while sending login alert ", e);
		}
	}


	/**
	 * Copies the row's ISC ticket into the CS_TICKET column and returns the same row, so both
	 * columns hold the same value after the add.
	 */
	public static Row handleAddIAMISCUserTicket(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		IAMISCUserTicket iscUserTicket = new IAMISCUserTicket(row);
		row.set(AgentResource.RESOURCE.ISCTICKET.CS_TICKET.column(), iscUserTicket.getIscTicket());
		return row;
	}

	/**
	 * On ISC ticket deletion, deletes the ticket's usage resource, optionally queues an audit
	 * entry, then sends a clearISCTickets notification for each scope that resolves to an
	 * ISCScope. A message without a ticket value does nothing.
	 */
	public static void handleDeleteIAMISCUserTicket(HandlerInfo handlerInfo) throws Exception {
		ISCTicket ticket = (ISCTicket) handlerInfo.getMessage();
		if(ticket.hasIscTicket()) {
			// This DELETE is outside any try block, so if it fails the method throws before
			// auditing or notifying.
			AccountsInternal.getISCUserTicketUsageURI(ticket.getIscTicket()).DELETE();
			if(AccountsConfiguration.ENABLE_ISCTICKET_DELETE_AUDIT.toBooleanValue()) {
				try {
					HttpServletRequest req = IAMUtil.getCurrentRequest();
					// Defaults for missing data are -1 for zuid and service id and empty strings
					// for address, agent and thread, so an audit entry is still queued outside an
					// HTTP request.
					long zuid=-1;
					long time=System.currentTimeMillis();
					int serviceId=-1;
					String ipAddress="";
					String threadId="";
					String userAgent="";
					String zid = ticket.getParent().getZuid();
					if(zid != null) {
						try {
							// A zuid that does not parse as a long is logged and stays -1 instead
							// of aborting the audit.
							zuid = Long.parseLong(zid);
						}catch(Exception e) {
							LOGGER.log(Level.WARNING,"Exception while parsing zuid for auditing ISC Ticket",e);
						}
					}
					if(req != null) {
						ipAddress = req.getRemoteAddr() == null ? ipAddress : req.getRemoteAddr();
						userAgent = req.getHeader("User-Agent") == null ? userAgent : req.getHeader("User-Agent");
						// The service id is resolved only when the servicename request parameter
						// is present; otherwise it stays -1.
						serviceId = req.getParameter("servicename") == null ? serviceId : ProtoUtil.getServiceId(req.getParameter("servicename"));
					}
					threadId = Thread.currentThread().getName();
					// The audit is queued rather than written inline; any failure up to here is
					// logged and does not stop the scope notifications below.
					UserAuditTaskRunnableUpdater.enQ(103, zuid, "", time, "ID", ipAddress, threadId, serviceId, userAgent, ticket.getIscTicket());
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Exception while auditing ISC Ticket", e);
				}
			}
			for(ISCTicketScope scope : ticket.getISCTicketScopeList()) {
				// Scopes without a scope id, or whose id does not resolve to an ISCScope, are
				// skipped without notice.
				if(scope != null && scope.hasScopeId()) {   
					ISCScope iscScope = CSPersistenceAPIImpl.getISCScope(scope.getScopeId());
					if(iscScope != null) {
						String serviceName = HandlerUtil.getServiceName(iscScope.serviceID);
						IAMNotification.Builder builder = IAMNotification.newBuilder();
						builder.setCreatedtime(System.currentTimeMillis());
						builder.setHandler("com.zoho.accounts.messaging.RedisMessageHandler");
						builder.setMethod("clearISCTickets");
						builder.setSource(IAMProxy.getServiceName());
						// A scope whose service id maps to no service name is addressed to GLOBAL;
						// the message body is the ticket value so receivers know which ticket to
						// clear.
						if(serviceName != null) {
							builder.setDestination(serviceName);
						}
						else {
							builder.setDestination("GLOBAL");
						}
						builder.setMessage(ticket.getIscTicket());
						// sendMessageHelper receives the resolved service name, which is null in
						// the GLOBAL case, together with the built notification.
						RedisMessageInterface.sendMessageHelper(serviceName, builder.build());
					}
				}
			}
		}
	}

	/**
	 * Copies the row's auth token into the CS_AUTH_TOKEN column and returns the same row, in the
	 * same way as the ISC ticket add hook.
	 */
	public static Row handleAddIAMOrgUPAuthToken(HandlerInfo handlerInfo) throws Exception {
		Row row = handlerInfo.getRow();
		IAMOrgUPAuthToken orgUpAuthToken = new IAMOrgUPAuthToken(row);
		row.set(AgentResource.RESOURCE.ORGUPAUTHTOKEN.CS_AUTH_TOKEN.column(), orgUpAuthToken.getAuthToken());
		return row;
	}

	/**
	 * Message variant of generateUserToken: zaid and zuid come from the AuthToken builder's
	 * parent, the token is returned rather than written into a row, and there is no
	 * cache-migration pass-through.
	 */
	public static String generateUserTokenForMessage(HandlerInfo handlerInfo) throws Exception {
		AuthToken.Builder atb = (AuthToken.Builder)handlerInfo.getMessageBuilder();
		String zaid = atb.getParent().getZaid();
		String zuid = atb.getParent().getZuid();
		HandlerUtil.checkAuthorization(handlerInfo, zuid);
		String token=zaid + "." + zuid + "." + Util.generateSHA512Ticket(zaid, zuid);

		// Same td handling as the row path: the plain token goes into the tdck attribute and the
		// returned value is its SHA-512 hex form.
		if(TokenType.td.name().equals(atb.getTokenType())) {
			handlerInfo.getURI().addAttribute("tdck", token);
			token = CodecUtil.sha512Hex(new String[] {token});
		}
		return token;
	}


	/**
	 * Returns the all-domains token for a new row, built by HandlerUtil.generateADToken from the
	 * account zaid and user zuid. On cache or user migration, a row that already holds a token
	 * keeps it.
	 */
	public static String generateADToken(HandlerInfo handlerInfo) throws Exception {
		IAMUserAllDomainsToken userAllDomainsToken = new IAMUserAllDomainsToken(handlerInfo.getRow());
		if(userAllDomainsToken.getToken() != null && ("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(HTTPHeader.CACHE_MIGRATION)) || HandlerUtil.isUserMigration(handlerInfo.getURI()))) {
			return userAllDomainsToken.getToken();
		}
		DataObject dO = handlerInfo.getDataObject();
		IAMUser iamUser = new  IAMUser(dO.getRow(RESOURCE.USER.sqlname(), handlerInfo.getRow()));
		// The account is found as the parent of the user row, so the token row, the user and the
		// account must all be present in the DataObject.
		IAMAccount iamAccount = new IAMAccount(dO.getRow(RESOURCE.ACCOUNT.sqlname(),iamUser.getRow()));
		return HandlerUtil.generateADToken(handlerInfo, iamAccount.getZaid(), iamUser.getZuid());
	}

	/**
	 * Message variant: authorization is checked against the parent's zuid before generating from
	 * the parent's zaid and zuid.
	 */
	public static String generateADTokenForMessage(HandlerInfo handlerInfo) throws Exception {
		UserAllDomainsToken.Builder uadt = (UserAllDomainsToken.Builder) handlerInfo.getMessageBuilder();
		String zaid = uadt.getParent().getZaid();
		String zuid = uadt.getParent().getZuid();
		HandlerUtil.checkAuthorization(handlerInfo, zuid);
		return HandlerUtil.generateADToken(handlerInfo, zaid, zuid);
	}

	/**
	 * Sets the base-domain token of a new row and returns that row. The value comes from
	 * HandlerUtil using zaid, zuid, the parent all-domains token and the domain recorded on the
	 * row. A row that already has a token is kept on cache or user migration.
	 */
	public static Row generateBDToken(HandlerInfo handlerInfo) throws Exception {
		IAMUserBaseDomainToken userBaseDomainToken = new IAMUserBaseDomainToken(handlerInfo.getRow());
		if(userBaseDomainToken.getBaseDomainToken() != null && ("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(HTTPHeader.CACHE_MIGRATION)) || HandlerUtil.isUserMigration(handlerInfo.getURI()))) {
			return handlerInfo.getRow();
		}
		DataObject dO = handlerInfo.getDataObject();
		// Walks upward through the parents: the base-domain row leads to its all-domains row, that
		// row to the user, and the user to the account.
		IAMUserAllDomainsToken iamUserADT = new IAMUserAllDomainsToken(dO.getRow(RESOURCE.USERALLDOMAINSTOKEN.sqlname(), handlerInfo.getRow()));
		IAMUser iamUser = new  IAMUser(dO.getRow(RESOURCE.USER.sqlname(), iamUserADT.getRow()));
		IAMAccount iamAccount = new IAMAccount(dO.getRow(RESOURCE.ACCOUNT.sqlname(), iamUser.getRow()));
		String bdToken = HandlerUtil.generateBDToken(handlerInfo, iamAccount.getZaid(), iamUser.getZuid(), iamUserADT.getToken(),
				userBaseDomainToken.getCreatedDomain());
		// The generated token is set through the wrapper, and the wrapper's row is what the hook
		// returns.
		userBaseDomainToken.setBaseDomainToken(bdToken);
		return userBaseDomainToken.getRow();
	}

	/**
	 * Message variant of generateBDToken: every input comes from the builder and its parent, and
	 * authorization is checked before generation.
	 */
	public static String generateBDTokenForMessage(HandlerInfo handlerInfo) throws Exception {
		UserBaseDomainToken.Builder ubdt = (UserBaseDomainToken.Builder) handlerInfo.getMessageBuilder();
		String zaid = ubdt.getParent().getZaid();
		String zuid = ubdt.getParent().getZuid();
		String iamUserADTToken = ubdt.getParent().getToken();

		HandlerUtil.checkAuthorization(handlerInfo, zuid);
		String iamUserBDTDomain = ubdt.getCreatedDomain();
		return HandlerUtil.generateBDToken(handlerInfo, zaid, zuid, iamUserADTToken, iamUserBDTDomain);
	}

	/**
	 * Records a sign-in for a new all-domains token: it queues the last-login update with the
	 * token's created time and IP, then writes an access audit. The audit's operation depends on
	 * the identity provider, the mobile sign-in cookie and the account. Skipped on cache or user
	 * migration.
	 */
	public static void auditSignInAccountForTokenPair(HandlerInfo handlerInfo) throws Exception {
		if("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(HTTPHeader.CACHE_MIGRATION)) || HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			return;
		}
		DataObject dO = handlerInfo.getDataObject();
		IAMUserAllDomainsToken iamUserADT = new IAMUserAllDomainsToken(handlerInfo.getRow());
		IAMUser iamUser = new  IAMUser(dO.getRow(RESOURCE.USER.sqlname(), handlerInfo.getRow()));
		IAMAccount iamAccount = new IAMAccount(dO.getRow(RESOURCE.ACCOUNT.sqlname(), iamUser.getRow()));
		// The last-login update is queued before the audit is built, so it stays queued even if a
		// later step throws.
		LastLoginTimeUpdater.enqueue(iamAccount.getZaid(), iamUser.getZuid(), iamUserADT.getCreatedTime(), iamUserADT.getIpAddress());
		AccountAuditTemplate.Builder accountAuditBuilder = AccountAuditTemplate.newBuilder()
				.setZaid(iamAccount.getZaid())
				.setZuid(iamUser.getZuid())
				.setIpAddress(iamUserADT.getIpAddress())
				.setUserAgent(iamUserADT.getUserAgent());
		HttpServletRequest currentRequest = IAMUtil.getCurrentRequest(); 
		// App id and referrer are added only when an HTTP request is bound to the current thread.
		if(currentRequest != null) {
			Service service = com.adventnet.iam.internal.Util.getServiceObject(currentRequest);
			accountAuditBuilder.setAppId(service.getServiceId());
			accountAuditBuilder.setReferrer(com.adventnet.iam.internal.Util.getReferrer(currentRequest));
		}
		// Without a current request the identity provider is null, and the operation is chosen
		// without it.
		IdentityProvider idp = IAMUtil.getCurrentRequest() != null ? com.adventnet.iam.internal.Util.getIDP(IAMUtil.getCurrentRequest()) : null;
		String cookieValue = IAMUtil.getCookie(IAMUtil.getCurrentRequest(), "_mobile_app_sign_in");
		boolean isSSOMobileSignIn  = false;
		// Boolean.parseBoolean means only a case-insensitive "true" cookie marks a mobile SSO
		// sign-in; a missing or empty cookie leaves it false.
		if(cookieValue != null && !cookieValue.isEmpty()) {
			isSSOMobileSignIn = Boolean.parseBoolean(cookieValue);
		}
		boolean isClientPortal = false;
		// Account type CLIENT, compared case-insensitively, marks a client portal for the audit
		// call; the sign-in operation itself is chosen from the account object.
		if(iamAccount.getAccountType().equalsIgnoreCase(AccountType.CLIENT.name())) {
			isClientPortal = true;
		}
		HandlerUtil.auditUserAccessAccount(HandlerUtil.getIdpSigninOperationForTokenPair(idp, iamAccount,isSSOMobileSignIn), accountAuditBuilder, handlerInfo.getURI(), iamUserADT.getToken(),isClientPortal);
	}


	/**
	 * Audits sign-out when an all-domains token is deleted, taking IP, user agent and referrer
	 * from the current request when there is one. Skipped on cache or user migration.
	 */
	public static void auditSignOutAccountForTokenPair(HandlerInfo handlerInfo) {
		if("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(HTTPHeader.CACHE_MIGRATION)) || HandlerUtil.isUserMigration(handlerInfo.getURI())) {
			return;
		}
		UserAllDomainsToken uadt =  (UserAllDomainsToken)handlerInfo.getMessage();
		AccountAuditTemplate.Builder accountAuditBuilder =  AccountAuditTemplate.newBuilder()
				.setZaid(uadt.getParent().getZaid())
				.setZuid(uadt.getParent().getZuid());
		HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
		if(currentRequest != null) {
			accountAuditBuilder.setIpAddress(currentRequest.getRemoteAddr())
					.setUserAgent(currentRequest.getHeader("User-Agent"))
					.setReferrer(currentRequest.getHeader("Referer"));
			Service service = com.adventnet.iam.internal.Util.getServiceObject(currentRequest);
			accountAuditBuilder.setAppId(service.getServiceId());
			accountAuditBuilder.setReferrer(com.adventnet.iam.internal.Util.getReferrer(currentRequest));
		}

		// SIGN_OUT is the default operation; a signout_type URI attribute naming another
		// AuditOperation constant replaces it.
		AuditOperation audit = AuditOperation.SIGN_OUT;

		if(handlerInfo.getURI().hasAttribute("signout_type")) {
			try {
				Object attribute = handlerInfo.getURI().getAttribute("signout_type");
				// valueOf needs an exact constant name; for example a misspelled value throws
				// IllegalArgumentException, which is caught and logged, leaving SIGN_OUT.
				audit = AuditOperation.valueOf(String.valueOf(attribute));
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception in setting audit operation", e);
			}
		}
		// If the account type cannot be read, the audit still runs with isClientPortal false.
		AccountsDataObject ado = (AccountsDataObject)handlerInfo.getDataObject();
		boolean isClientPortal = false;
		try {
			if(ado.getIAMAccount().getAccountType().equalsIgnoreCase(AccountType.CLIENT.name())) {
				isClientPortal = true;
			}
		} catch (DataAccessException e1) {
			LOGGER.log(Level.WARNING, "Excpetion in getting account type in signOut",e1);
		}
		HandlerUtil.auditUserAccessAccount(audit, accountAuditBuilder, handlerInfo.getURI(), uadt.getToken(), isClientPortal);
	}



	/**
	 * Message variant of sign-in auditing. Here the client-portal flag comes from the org looked
	 * up by zaid, and it drives both the operation choice and the audit call.
	 */
	public static void auditSignInAccountForTokenPairForMessage(HandlerInfo handlerInfo) throws Exception {
		UserAllDomainsToken.Builder uadt = (UserAllDomainsToken.Builder) handlerInfo.getMessageBuilder();
		String zaid = uadt.getParent().getZaid();
		String zuid = uadt.getParent().getZuid();
		LastLoginTimeUpdater.enqueue(zaid, zuid, uadt.getCreatedTime(), uadt.getIpAddress());
		AccountAuditTemplate.Builder accountAuditBuilder =  AccountAuditTemplate.newBuilder()
				.setZaid(zaid)
				.setZuid(zuid)
				.setIpAddress(uadt.getIpAddress())
				.setUserAgent(uadt.getUserAgent());
		HttpServletRequest currentRequest = IAMUtil.getCurrentRequest(); 
		if(currentRequest != null) {
			Service service = com.adventnet.iam.internal.Util.getServiceObject(currentRequest);
			accountAuditBuilder.setAppId(service.getServiceId());
			accountAuditBuilder.setReferrer(com.adventnet.iam.internal.Util.getReferrer(currentRequest));
		}

		IdentityProvider idp = IAMUtil.getCurrentRequest() != null ? com.adventnet.iam.internal.Util.getIDP(IAMUtil.getCurrentRequest()) : null;
		String cookieValue = IAMUtil.getCookie(IAMUtil.getCurrentRequest(), "_mobile_app_sign_in");
		boolean isSSOMobileSignIn  = false;
		if(cookieValue != null && !cookieValue.isEmpty()) {
			isSSOMobileSignIn = Boolean.parseBoolean(cookieValue);
		}
		boolean isClientPortal = false;
		try {
			// A non-numeric zaid or a failed org lookup is logged and leaves isClientPortal false,
			// as does a null org.
			Org org=com.adventnet.iam.internal.Util.ORGAPI.getOrg(Long.parseLong(uadt.getParent().getZaid()));
			if(org!=null){
				isClientPortal = AccountType.CLIENT.name().equalsIgnoreCase(org.getAccountType());
			}
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in getting org object {0} {1}", new Object[] {uadt.getParent().getZaid(), e});
		}

		HandlerUtil.auditUserAccessAccount(HandlerUtil.getIdpSigninOperationForTokenPair(idp, isClientPortal,isSSOMobileSignIn), accountAuditBuilder, handlerInfo.getURI(), uadt.getToken(), isClientPortal);

	}

	/**
	 * Message variant of sign-out auditing: there is no migration check, and the client-portal
	 * flag comes from the org looked up by zaid, defaulting to false.
	 */
	public static void auditSignOutAccountForTokenPairForMessage(HandlerInfo handlerInfo) {
		UserAllDomainsToken.Builder uadt =  (UserAllDomainsToken.Builder)handlerInfo.getMessageBuilder();
		AccountAuditTemplate.Builder accountAuditBuilder =  AccountAuditTemplate.newBuilder()
				.setZaid(uadt.getParent().getZaid())
				.setZuid(uadt.getParent().getZuid());
		HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
		if(currentRequest != null) {
			accountAuditBuilder.setIpAddress(currentRequest.getRemoteAddr())
					.setUserAgent(currentRequest.getHeader("User-Agent"));
			Service service = com.adventnet.iam.internal.Util.getServiceObject(currentRequest);
			accountAuditBuilder.setAppId(service.getServiceId());
			accountAuditBuilder.setReferrer(com.adventnet.iam.internal.Util.getReferrer(currentRequest));
		}

		AuditOperation audit = AuditOperation.SIGN_OUT;

		// Same signout_type override as the row form: a valid AuditOperation name replaces
		// SIGN_OUT, and anything else is logged.
		if(handlerInfo.getURI().hasAttribute("signout_type")) {
			try {
				Object attribute = handlerInfo.getURI().getAttribute("signout_type");
				audit = AuditOperation.valueOf(String.valueOf(attribute));
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception in setting audit operation", e);
			}
		}
		boolean isClientPortal = false;
		try {
			Org org=com.adventnet.iam.internal.Util.ORGAPI.getOrg(Long.parseLong(uadt.getParent().getZaid()));
			if(org!=null){
				isClientPortal = AccountType.CLIENT.name().equalsIgnoreCase(org.getAccountType());
			}
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in getting org object {0} {1}", new Object[] {uadt.getParent().getZaid(), e});
		}
		HandlerUtil.auditUserAccessAccount(audit, accountAuditBuilder, handlerInfo.getURI(), uadt.getToken(), isClientPortal);
	}




	/**
	 * Returns the auth token for a new token-pair row, generated from the account zaid, the user
	 * zuid, the parent all-domains token and the row's created domain. On cache or user migration,
	 * a row that already has an auth token keeps it.
	 */
	public static String generateTokenPairAuthToken(HandlerInfo handlerInfo) throws Exception {
		IAMUserTokenPairAuthToken tknPairAuthTkn = new IAMUserTokenPairAuthToken(handlerInfo.getRow());
		if(tknPairAuthTkn.getAuthToken() != null && ("true".equalsIgnoreCase(handlerInfo.getURI().getHeader(HTTPHeader.CACHE_MIGRATION)) || HandlerUtil.isUserMigration(handlerInfo.getURI()))) {
			return tknPairAuthTkn.getAuthToken();
		}
		DataObject dO = handlerInfo.getDataObject();
		IAMUserAllDomainsToken iamUserADT = new IAMUserAllDomainsToken(dO.getRow(RESOURCE.USERALLDOMAINSTOKEN.sqlname(), handlerInfo.getRow()));
		IAMUser iamUser = new  IAMUser(dO.getRow(RESOURCE.USER.sqlname(), iamUserADT.getRow()));
		IAMAccount iamAccount = new IAMAccount(dO.getRow(RESOURCE.ACCOUNT.sqlname(), iamUser.getRow()));
		IAMUserTokenPairAuthToken iamUserTT = new IAMUserTokenPairAuthToken(handlerInfo.getRow());
		return HandlerUtil.generateTokenPairAuthToken(iamAccount.getZaid(), iamUser.getZuid(), iamUserADT.getToken(), iamUserTT.getCreatedDomain());
	}




	/**
	 * Message variant: authorization against the parent's zuid comes before generation from the
	 * parent token and the builder's created domain.
	 */
	public static String generateTokenPairAuthTokenForMessage(HandlerInfo handlerInfo) throws Exception {

		TokenPairAuthToken.Builder tpat = (TokenPairAuthToken.Builder) handlerInfo.getMessageBuilder();
		String zaid = tpat.getParent().getZaid();
		String zuid = tpat.getParent().getZuid();
		String iamUserADTToken = tpat.getParent().getToken();

		HandlerUtil.checkAuthorization(handlerInfo, zuid);
		String iamUserTTDomain = tpat.getCreatedDomain();
		return HandlerUtil.generateTokenPairAuthToken(zaid, zuid, iamUserADTToken, iamUserTTDomain);
	}
	
	/**
	 * Notifies WMS of the logout when an API or client token pair auth-token is deleted.
	 */
	public static void handleDeleteTokenPairAuthToken(HandlerInfo handlerInfo) throws Exception {
		TokenPairAuthToken tpaToken = (TokenPairAuthToken)handlerInfo.getMessage();
		// Only API and CLIENT types send a presence notice; for example an API token passes false
		// as the last argument and a CLIENT token passes true.
		if(TokenPairAuthoTokenType.API.getIntValue() == tpaToken.getType() || TokenPairAuthoTokenType.CLIENT.getIntValue() == tpaToken.getType()) {
			// The zuid is converted before the try block so the warning below can name it.
			long zuid = IAMUtil.getLong(tpaToken.getParent().getZuid());
			try {
				PresenceDispatcher.enQ(zuid, tpaToken.getAuthToken(), false, TokenPairAuthoTokenType.CLIENT.getIntValue() == tpaToken.getType());
			}catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception while notififying WMS logout in handleDeleteTokenPairAuthToken API for the ZUID "+zuid, e);
			}
		}
	}
	
	/**
	 * Hands the deleted all-domains token to HandlerUtil.monitorTicketDelete; a handler without a
	 * message does nothing.
	 */
	public static void ignoreMonitorTokenPairDeletion(HandlerInfo handlerInfo) throws Exception {
		if(handlerInfo.getMessage()!=null) {
			UserAllDomainsToken adt = (UserAllDomainsToken)handlerInfo.getMessage();
			HandlerUtil.monitorTicketDelete(adt.getToken());
		}
		
	}
	
	/**
	 * When a widget ticket is deleted, reads the token-pair details of the parent all-domains
	 * token as JSON and revokes the OAuth access token stored under this ticket's auth token.
	 * Other types are ignored, and failures inside the try are only logged.
	 */
	public static void deleteWidgetAccessToken(HandlerInfo handlerInfo) throws Exception {
		TokenPairAuthToken tpaToken = (TokenPairAuthToken)handlerInfo.getMessage();
		try {
			if(TokenPairAuthoTokenType.WIDGET_TICKET.getIntValue() == tpaToken.getType()) {
				UserTokenPairDetails details = Accounts.getUserTokenPairDetailsURI(tpaToken.getParent().getZaid(),tpaToken.getParent().getZuid(),tpaToken.getParent().getToken()).GET();
				if(details!=null) {
					JSONObject obj = new JSONObject(details.getDetails());
					// The details map auth tokens to access tokens; for example details
					// {"at1":"ac1"} with auth token at1 give ac1 to revoke.
					String accessToken =obj.optString(tpaToken.getAuthToken());
					OAuth2Util.deleteAccessToken(accessToken, false, OAuthTokenRevokeReason.widget_ticket_delete);
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while deleting access token associated with widget ticket", e);
		}
		
	}
	
	/**
	 * When onpremise.clear.previous.sessions is "true" (default "false") and this is not a user
	 * migration, deletes the user's other all-domains tokens and keeps only the one just added.
	 */
	public static void clearPreviousSessions(HandlerInfo handlerInfo) throws Exception {
		if(!HandlerUtil.isUserMigration(handlerInfo.getURI()) && "true".equals(AccountsConfiguration.getConfiguration("onpremise.clear.previous.sessions", "false"))) {
			DataObject dO = handlerInfo.getDataObject();
			IAMUserAllDomainsToken domainToken = new IAMUserAllDomainsToken(dO.getRow(RESOURCE.USERALLDOMAINSTOKEN.sqlname(),handlerInfo.getRow()));
			IAMUser iamUser = new  IAMUser(dO.getRow(RESOURCE.USER.sqlname(), handlerInfo.getRow()));
			IAMAccount iamAccount = new IAMAccount(dO.getRow(RESOURCE.ACCOUNT.sqlname(), iamUser.getRow()));
			// The criteria select TOKEN not equal to the new row's token, so one DELETE removes
			// every other session of this user while the current session stays.
			RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(iamAccount.getZaid(), iamUser.getZuid()).getQueryString().setCriteria(new Criteria(RESOURCE.USERALLDOMAINSTOKEN.TOKEN, Criteria.Comparator.NOT_EQUALS,domainToken.getToken())).build());
		}
	}
}
