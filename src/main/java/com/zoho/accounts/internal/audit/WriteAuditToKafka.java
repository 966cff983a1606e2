/*
 * Builds JSON audit records for account, sign-in, mail, org, OAuth and resource events and hands
 * them to one background thread that publishes them to Kafka. Each producer method fills a
 * JSONObject, serializes it and calls enqAudit with an integer audit type from KafkaTopicType plus
 * the message text. enqAudit starts the consumer thread if the shared started flag is still false,
 * then offers the pair to a static queue. run() takes pairs from that queue, maps the type back to
 * a topic and key, and sends them through AccountsSetup. Failures while building or sending a
 * record are logged and the record is dropped rather than thrown to the caller.
 */
package com.zoho.accounts.internal.audit;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.handler.AuditHandler;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.ProtoConverterUtil;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs as its own thread so callers only pay for building the JSON and a queue insert; the Kafka
 * send happens later in run().
 */
public class WriteAuditToKafka extends Thread{

	private static final Logger LOGGER = Logger.getLogger(WriteAuditToKafka.class.getName());

	public static final int APITYPE = 1;
	public static final int USERTYPE = 2;
	/**
	 * Shared hand-off between every producer method and the consumer thread. Each element is an
	 * Object[] whose index 0 is an Integer audit type and index 1 is the message. No capacity is
	 * given, so the queue is unbounded and grows while the consumer falls behind.
	 */
	private static LinkedBlockingQueue<Object[]> auditQueue = new LinkedBlockingQueue<Object[]>();
	/**
	 * Written at the top of run() and read by enqAudit to decide whether a consumer thread must
	 * still be started.
	 */
	static boolean started = false;

	@Override
	public void run() {
		// Set here rather than by the starter, so it only turns true once the new thread has
		// actually begun running.
		started = true;
		String topicName = null;
		// Loops for the life of the thread; there is no exit condition, so the consumer keeps
		// draining the queue as long as the JVM runs.
		while (true) {
			try {
				// Blocks until a record is available, so an idle consumer uses no CPU.
				Object[] object = auditQueue.take();
				// Relies on the producer putting an Integer first. Any other value throws
				// ClassCastException, which the catch below logs, and that record is lost.
				int type = (Integer) object[0];
				String msg = object[1].toString();
				// Translates the numeric audit type back to its topic definition. An unknown type
				// gives null and the record is logged and skipped instead of sent.
				AccountsInternalConst.KafkaTopicType topicType = AccountsInternalConst.KafkaTopicType.getKafkaTopicType(type);
				if (topicType != null) {
					// The key is this host's IP address followed by the topic's own suffix, so
					// every record for one topic from one server carries the same key.
					String key = Util.getIpAddress() + topicType.getKeySuffix();
					topicName = topicType.getTopicName();
					AccountsSetup.getInstance().sendMessage(topicName, key, msg);	
				} else {
					LOGGER.log(Level.WARNING, "Invalid kafka topic type for the audittype "+type);
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception occured!!! ", e);
			}
		}
	}
	/**
	 * Records a client-portal user access event under the ClientUserAudit type. It returns false
	 * only when DFS audit is off or the user or account is excluded. Otherwise it returns true,
	 * including the cases where the record was skipped or building it threw.
	 */
	public static boolean accountAuditClient(long ZUID,String loginName,long currentTimeMillis,String operation,String ipAddress,String referrer,int serviceid,String userAgent,String ticket){
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return false;}
		String zuidStr = String.valueOf(ZUID);
		// Caps long user agents. A 300-character value keeps its first 249 characters; a
		// 250-character value is kept whole because the test is strictly greater than 250.
		userAgent = userAgent!=null && userAgent.length() > 250?userAgent.substring(0, 249):userAgent;
		try {
			String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
			// The exclusion list is checked for both the user ID and its account ID, so excluding
			// either one suppresses the audit.
			if(UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) || UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid)) {
				if(LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "AUDIT_INFOOOOO - IAMUSERACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}", new Object[] { zaid,zuidStr });
				}
				return false;
			}
			// Treats 0 and -1 as "no time given" and stamps the record with the current clock
			// instead.
			if(currentTimeMillis == 0 || currentTimeMillis == -1) {
				currentTimeMillis =System.currentTimeMillis();
			}
			// A CV operation coming from localhost is reported as success but nothing is enqueued.
			if("CV".equals(operation) && "localhost".equals(ipAddress)) {
				return true;
			}
			// Converts the operation code to its proto enum and then to a numeric ID, which is
			// stored next to the raw code.
			int operationId = AccountsConstants.AuditOperation.getOperationId(ProtoConverterUtil.getAuditOperationType(operation));
			String serviceName = ProtoUtil.getServiceName(serviceid);
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zuid",ZUID);
	    	jObj.put("AppName",serviceName);
	    	jObj.put("AppId",serviceid);
	    	jObj.put("Operation", operation);
	    	jObj.put("OperationId", operationId);
	    	jObj.put("IpAddress", ipAddress);
	    	// Only a digest of the ticket goes into the record, never the ticket itself.
	    	jObj.put("TokenDigest", AuditHandler.digestTokenString(ticket));
	    	jObj.put("UserAgent",userAgent);
	    	jObj.put("Referrer", referrer);
	    	jObj.put("ScreenName", loginName);
	    	jObj.put("AuditedTime", currentTimeMillis);
	    	jObj.put("AuditType", "ClientUserAudit");
	    	String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.ClientUserAudit.getAuditType(),msg);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured!  :: ",e);
		}
		return true;
	}
	
	/**
	 * Same as the full overload with no servicesused value. org.json drops a key whose value is
	 * null, so those records carry no Servicesused field.
	 */
	public static boolean accountAudit(long ZUID,String loginName,long currentTimeMillis,String operation,String ipAddress,String referrer,int serviceid,String userAgent,String ticket,Map<String, JSONObject> attrs) {
		return accountAudit(ZUID, loginName, currentTimeMillis, operation, ipAddress, referrer, serviceid, userAgent, ticket, attrs, null);
	}
	
	/**
	 * Builds a user access record, optionally adds the IDs of the user's app accounts or service
	 * orgs as "zid", and routes it to one of four topics. The first match wins: attrs present,
	 * then API or IV/IC/ID, then non-validate, then validate.
	 */
	public static boolean accountAudit(long ZUID,String loginName,long currentTimeMillis,String operation,String ipAddress,String referrer,int serviceid,String userAgent,String ticket,Map<String, JSONObject> attrs,String servicesused){
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return false;}
		String zuidStr = String.valueOf(ZUID);
		userAgent = userAgent!=null && userAgent.length() > 250?userAgent.substring(0, 249):userAgent;
		try {
			String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
			if(UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) || UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid)) {
				if(LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "AUDIT_INFOOOOO - IAMUSERACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}", new Object[] { zaid,zuidStr });
				}
				return false;
			}
			if(currentTimeMillis == 0 || currentTimeMillis == -1) {
				currentTimeMillis =System.currentTimeMillis();
			}
			// Validate calls from localhost are skipped. Other validate calls have their time
			// floored to a multiple of 10000 ms, e.g. 1700000012345 becomes 1700000010000.
			if("V".equals(operation)) {
				if("localhost".equals(ipAddress)) {
					return true;
				}
				// round validate audits down to a 10 second bucket
				currentTimeMillis = (currentTimeMillis/10000)*10000;
			}
			String serviceName = ProtoUtil.getServiceName(serviceid);
			int operationId = AccountsConstants.AuditOperation.getOperationId(ProtoConverterUtil.getAuditOperationType(operation));
	    	JSONObject jObj = new JSONObject();
		jObj.put("Zaid",zaid);
		jObj.put("Zuid",ZUID);
		jObj.put("AppName",serviceName);
		jObj.put("Operation", operation);
		jObj.put("IpAddress", ipAddress);
		jObj.put("TokenDigest", AuditHandler.digestTokenString(ticket));
		jObj.put("UserAgent",userAgent);
		jObj.put("Referrer", referrer);
		jObj.put("ScreenName", loginName);
		jObj.put("AuditedTime", currentTimeMillis);
		jObj.put("AppId",serviceid);
		jObj.put("OperationId",operationId);
		jObj.put("Servicesused", servicesused);
		// The zid lookup only runs when this second flag is on and the service ID resolved to a
		// name. Any exception inside it is logged by the outer catch, and the record is still sent
		// without zid.
		if(AccountsConfiguration.ENABLE_SOID_AUDIT_TO_KAFKA.toBooleanValue()) {
			if(serviceName != null) {
				int type = -1;
				try {
					// Services with an "appaccount.enabled" configuration list app-account IDs.
					// Otherwise, on a non-client server with "soid.service" configured,
					// service-org IDs are listed instead.
					AppResourceProto.App.Configuration isAppAccountEnabled = AppConfiguration.getInstance(serviceName).getConfiguration("appaccount.enabled");
					if(isAppAccountEnabled!=null){
						try {
							// type starts at -1 so the warning below can still print a value when
							// this lookup itself throws.
							type = CSUtil.getAppAccountTypeByServiceName(serviceName);
							List<AppAccount> appaccountList = com.adventnet.iam.internal.Util.appAccountVOAPI.getAllAppAccounts(type, ZUID);
							if(appaccountList != null) {
								StringBuffer zaaidList = new StringBuffer();
								for(AppAccount a : appaccountList) {
									zaaidList.append(a.getZaaid()).append(",");
								}
								// Drops the trailing comma, e.g. "11,22," becomes "11,22". For an
								// empty list the length is 0, so setLength(-1) throws; the catch
								// below logs it and zid is left unset.
								zaaidList.setLength(zaaidList.length()-1);
								jObj.put("zid", zaaidList.toString());
								if(LOGGER.isLoggable(Level.FINE)) {
									LOGGER.log(Level.FINE, "@@@ZAAIDLIST ServiceName :: "+serviceName+" ZAAID List :: "+zaaidList.toString());
								}
							}
						}catch (Exception e) {
							// Only the type and service are logged here, not the exception.
							LOGGER.log(Level.WARNING, "Exception during getAllAppAccountsForService Type="+type+" Service="+serviceName);
						}
					}else {
						if(!ClientPortalUtil.isClientServer()) {
							AppResourceProto.App.Configuration soidservice = AppConfiguration.getInstance(serviceName).getConfiguration("soid.service");
							if(soidservice != null) {
								AccountsConstants.OrgType sot = null;
								AppResourceProto.App.Configuration soidGroupNameConfig = AppConfiguration.getInstance(serviceName).getConfiguration("soid.groupname");
								if(soidGroupNameConfig != null) {
									// The configured group name chooses the OrgType. A value
									// ending in "_ORG" is cut at its first "_ORG" before the enum
									// lookup, so "X_ORG" is looked up as "X".
									String configValue = soidGroupNameConfig.getConfigValue();
									if(configValue != null) {
										if(configValue.endsWith("_ORG")) {
											configValue = configValue.substring(0, configValue.indexOf("_ORG"));
										}
										try {
											// valueOf throws for a name that matches no constant.
											// That is logged at FINE and sot stays null, so no
											// service-org IDs are added.
											sot = AccountsConstants.OrgType.valueOf(configValue);
										} catch (Exception e) {
											LOGGER.log(java.util.logging.Level.FINE, "Exception while getting service org",e);
										}
									}
								} else {
									// Without a group-name configuration, the org type is derived
									// from the service name itself.
									sot = AccountsConstants.OrgType.getServiceOrgType(serviceName);
								}
								if(sot != null) {
									List<ServiceOrg> serviceOrgList = com.adventnet.iam.internal.Util.serviceOrgAPI.getAllServiceOrgs(sot.getType(), ZUID);
									if(serviceOrgList != null) {
										StringBuffer soidList = new StringBuffer();
										for(ServiceOrg s : serviceOrgList) {
											soidList.append(s.getZSOID()).append(",");
										}
										// Same trailing-comma trim as for app accounts. An empty
										// list throws here and is caught by the outer handler,
										// which also leaves zid unset.
										soidList.setLength(soidList.length()-1);
										jObj.put("zid", soidList.toString());
										if(LOGGER.isLoggable(Level.FINE)) {
											LOGGER.log(Level.FINE, "@@@SOIDLIST ServiceName :: "+serviceName+" Service Org List :: "+soidList.toString());
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while adding soid to kafka :: ", e);
				}
			}
		}
		// A non-null attrs map always selects the UserAuditSignUp type, even when it is empty. The
		// record's AuditType text is still "UserAudit".
		if(attrs != null) {
	    	jObj.put("AuditType", "UserAudit");
		if(!attrs.isEmpty()) {
			// Each entry is stored as a nested object under its key. A key that matches a field
			// set above, such as "Zuid", replaces that field.
			for (Map.Entry<String, JSONObject> entry : attrs.entrySet()) {
				jObj.put(entry.getKey(), entry.getValue());
		    }
		}
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.UserAuditSignUp.getAuditType(),msg);
	    } else if(Util.isValid(referrer) && IAMProxy.getAPITicketDomain().equals(referrer.trim()) || "IV".equals(operation) || "IC".equals(operation) || "ID".equals(operation)) {
	    	jObj.put("AuditType", "ApiAudit");
	    	String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.ApiAudit.getAuditType(),msg);
	    } else if(operationId != AccountsConstants.AuditOperation.VALIDATE.operationId()) {
		    jObj.put("AuditType", "UserSignInAudit");
		    enqAudit(AccountsInternalConst.KafkaTopicType.UserSignInAudit.getAuditType(),jObj.toString());
	    } else {
			jObj.put("AuditType", "UserAudit");
			enqAudit(AccountsInternalConst.KafkaTopicType.UserAudit.getAuditType(),jObj.toString());
	    }
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured!  :: ",e);
		}
		return true;
	}
	
	public static boolean registrartionAudit(Object...object) {
			if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return false;}
		return true;
	}
	/**
	 * Arguments are positional: account ID, app-account ID, member ID, member ID type, app name,
	 * IP, audited time and user agent. Each one goes through String.valueOf, so a null is stored
	 * as the text "null". Fewer than eight arguments throw an index error that is logged, and the
	 * method still returns true.
	 */
	public static boolean appAccountMemberAudit(Object...object) {
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return false;}
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",String.valueOf(object[0]));
			jObj.put("Zaaid",String.valueOf(object[1]));
			jObj.put("Zid",String.valueOf(object[2]));
			jObj.put("ZidType",String.valueOf(object[3]));
			jObj.put("AppName",String.valueOf(object[4]));
			jObj.put("IpAddress",String.valueOf(object[5]));
			jObj.put("AuditedTime",String.valueOf(object[6]));
			jObj.put("UserAgent",String.valueOf(object[7]));
			jObj.put("AuditType", "AppAccountMemberAudit");
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.AppAccountMemberAudit.getAuditType(),msg);
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured at AppAccountMemberAudit!  :: ",e);
		}
	return true;
}
	/**
	 * The client-portal variant takes the same first seven positional arguments with no user
	 * agent, and records them under ClientAppAccountMemberAudit.
	 */
	public static boolean appAccountMemberAuditClient(Object...object) {
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return false;}
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",String.valueOf(object[0]));
			jObj.put("Zaaid",String.valueOf(object[1]));
			jObj.put("Zid",String.valueOf(object[2]));
			jObj.put("ZidType",String.valueOf(object[3]));
			jObj.put("AppName",String.valueOf(object[4]));
			jObj.put("IpAddress",String.valueOf(object[5]));
			jObj.put("AuditedTime",String.valueOf(object[6]));
			jObj.put("AuditType", "ClientAppAccountMemberAudit");
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.ClientAppAccountMemberAudit.getAuditType(),msg);
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured at AppAccountMemberAudit!  :: ",e);
		}
	return true;
}
	/**
	 * Expects exactly a type and a message. The varargs array itself becomes the queued element
	 * that run() reads by index. Methods without their own flag check are still stopped here when
	 * DFS audit is off.
	 */
	public static void enqAudit(Object...obj) {
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return;}
		// Starts a consumer lazily on the first record, so nothing runs until something is
		// audited.
		if(!started) {
			(new WriteAuditToKafka()).start();
		}
		// offer on this capacity-less queue returns false only if the queue ever reaches
		// Integer.MAX_VALUE entries. In that case the record is logged and discarded.
		if(!auditQueue.offer(obj)) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while enqueuing  :: ",obj);
		}
	}
	/**
	 * Records a transactional mail send with the current clock as its time. Cc and Bcc are added
	 * only when IAMUtil reports them valid, so blank values leave those keys out.
	 */
	public static void enqTransMailAudit(String messageID, int errorCode, String email, String currentuserzuid, String mType, String from, String projName, String oldMessageID,String cc,String bcc,String appName,String ipAddress) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("MessageID", messageID);
			jObj.put("ErrorCode", errorCode);
			jObj.put("OrginalTo", email);
			jObj.put("OrginalFrom", from);
			jObj.put("CurrentUserZuid", currentuserzuid);
			jObj.put("MailType", mType);
			jObj.put("ProjName", projName);
			jObj.put("OldMessageID", oldMessageID);
			jObj.put("AuditedTime", System.currentTimeMillis());
			jObj.put("AppName", appName);
			if(IAMUtil.isValid(cc)) {jObj.put("OriginalCc", cc);}
		    if(IAMUtil.isValid(bcc)) {jObj.put("OriginalBcc", bcc);}
			jObj.put("IpAddress", ipAddress);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.TransMailAudit.getAuditType(),msg);
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while creating transmail data  :: ",e);
		}
	}
	
	/**
	 * Same field layout as the transactional mail audit without message IDs or error code, sent
	 * under the MailContentSPAMAudit type.
	 */
	public static void enqMailSPAMAudit(String email, String currentuserzuid, String mType, String from, String projName,String cc,String bcc,String appName,String ipAddress) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("OrginalTo", email);
			jObj.put("OrginalFrom", from);
			jObj.put("CurrentUserZuid", currentuserzuid);
			jObj.put("MailType", mType);
			jObj.put("ProjName", projName);
			jObj.put("AuditedTime", System.currentTimeMillis());
			jObj.put("AppName", appName);
			if(IAMUtil.isValid(cc)) {jObj.put("OriginalCc", cc);}
		    if(IAMUtil.isValid(bcc)) {jObj.put("OriginalBcc", bcc);}
			jObj.put("IpAddress", ipAddress);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.MailContentSPAMAudit.getAuditType(),msg);
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while writing mail SPAM audit data :: ",e );
		}
	}
	/**
	 * Goes to the same TransMailAudit type as enqTransMailAudit, but adds a TransmailType of 0
	 * that those records lack. Its AuditedTime comes from the current clock.
	 */
	public static void enqTransMailFailedAudit(String zaid, String type,int sendBy, String appName,String email,int failCount,int status,String data,String language,long auditedTime) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("SendBy",email);
			jObj.put("AppName",appName);
			jObj.put("Email",email);
			jObj.put("MailType",type);
			jObj.put("FailedCount", failCount);
			jObj.put("Status",status);
			jObj.put("Data", data);
			jObj.put("Language", language);
			jObj.put("AuditedTime",System.currentTimeMillis());
			jObj.put("TransmailType", 0);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.TransMailAudit.getAuditType(),msg);
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while creating transmail data  :: ",e );
		}
	}
	/**
	 * Records a service-org membership change under OrgAudit. The four org and app-account methods
	 * below all share that type and differ only in their fields. OperationType is the integer form
	 * of opType.
	 */
	public static void enqSOrgMemberAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation opType, String orgID, Integer orgType, String userZuid, Integer userStatus, Integer userRole, boolean isActive, Long userCreatedtime, Long orgSize, Long activeOrgSize,String zuid) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("AuditedTime", System.currentTimeMillis());
			jObj.put("OperationType", opType.getOpTypeAsInt());
			jObj.put("ZSoid", orgID);
			jObj.put("OrgType", orgType);
			jObj.put("UserZuid", userZuid);
			jObj.put("UserStatus", userStatus);
			jObj.put("UserRole", userRole);
			jObj.put("IsActive", isActive);
			jObj.put("CreatedTime", userCreatedtime);
			jObj.put("OrgSize", orgSize);
			jObj.put("ActiveOrgSize", activeOrgSize);
			jObj.put("Zuid", zuid);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.OrgAudit.getAuditType(),msg);
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while creating sorg memeber addition and deletion data  :: ",e);
		}
	}
	/**
	 * App-account counterpart of the service-org member audit. Here the role is a string and the
	 * active state an Integer, both stored as given.
	 */
	public static void enqAccountMemberAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation opType,String zaaid,String zaid,String appName, String userZuid, Integer userStatus, String userRole, Integer isActive, Long userCreatedtime,Long orgSize, Long activeOrgSize,String zuid) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("AuditedTime", System.currentTimeMillis());
			jObj.put("OperationType", opType.getOpTypeAsInt());
			jObj.put("Zaaid", zaaid);
			jObj.put("Zaid", zaid);
			jObj.put("AppName", appName);
			jObj.put("UserZuid", userZuid);
			jObj.put("UserStatus", userStatus);
			jObj.put("UserRole", userRole);
			jObj.put("IsActive", isActive);
			jObj.put("CreatedTime", userCreatedtime);
			jObj.put("OrgSize", orgSize);
			jObj.put("ActiveOrgSize", activeOrgSize);
			jObj.put("Zuid", zuid);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.OrgAudit.getAuditType(),msg);
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while creating account memeber addition and deletion data  :: ",e);
		}
	}
	/**
	 * Stores the raw status and also derives IsActive from it: status 1 gives true, and any other
	 * value, e.g. 2, gives false.
	 */
	public static void enqSOrgAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation opType, String orgID, Integer orgType, int status, Long orgCreatedtime,Long orgSize, Long activeOrgSize,String zuid) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("AuditedTime", System.currentTimeMillis());
			jObj.put("OperationType", opType.getOpTypeAsInt());
			jObj.put("ZSoid", orgID);
			jObj.put("OrgType", orgType);
			jObj.put("status", status);
			jObj.put("IsActive", status == 1);
			jObj.put("CreatedTime", orgCreatedtime);
			jObj.put("OrgSize", orgSize);
			jObj.put("ActiveOrgSize", activeOrgSize);
			jObj.put("Zuid", zuid);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.OrgAudit.getAuditType(),msg);
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while creating sorg addition and deletion data  :: ",e);
		}
	}
	/**
	 * App-account counterpart of enqSOrgAudit. Unlike it, IsActive is stored as passed rather than
	 * derived from a status.
	 */
	public static void enqAppAccountAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation opType, String zaaid,String zaid, String appName,Integer isActive,Long orgCreatedtime,Long orgSize, Long activeOrgSize,String zuid) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("AuditedTime", System.currentTimeMillis());
			jObj.put("OperationType", opType.getOpTypeAsInt());
			jObj.put("Zaaid", zaaid);
			jObj.put("Zaid", zaid);
			jObj.put("AppName", appName);
			jObj.put("IsActive", isActive);
			jObj.put("CreatedTime", orgCreatedtime);
			jObj.put("OrgSize", orgSize);
			jObj.put("ActiveOrgSize", activeOrgSize);
			jObj.put("Zuid", zuid);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.OrgAudit.getAuditType(),msg);
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while creating app account addition and deletion data  :: ",e);
		}
	}
	/**
	 * Looks up the account ID from the user ID here. If that lookup throws, the whole record is
	 * logged and dropped.
	 */
	public static void enqMailClientPasswordVerifiedAudit(long zuid, String emailId, long auditedTime, String ipAddress,String serviceName, String userAgent) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zuid",zuid);
			jObj.put("Zaid",RestProtoUtil.getZAIDFromZUID(zuid));
			jObj.put("EmailID",emailId);
			jObj.put("AuditedTime", auditedTime);
			jObj.put("IpAddress", ipAddress);
			jObj.put("ServiceName",serviceName);
			jObj.put("UserAgent", userAgent);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.MailClientAudit.getAuditType(),msg);
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while Mail client auditing:: ",e);
		}
	}
	/**
	 * Both token values are digested before storage. IDP is included only when idp is not -1.
	 * isclientportal picks the ClientOAuthAudit or OAuthAudit type.
	 */
	public static void enqOAuthApiAudit(String zaid, String zid, String appName, String clientZid, int clientType, int operation, String ipAddress, String tokenDigest,String parentTokenDigest,String threadId,String appClientId,String userAgent,long addedTime,boolean isclientportal,String zlHost,int idp) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zid",zid);
			jObj.put("AppName",appName);
			jObj.put("ClientZid",clientZid);
			jObj.put("Operation",operation);
			jObj.put("IpAddress",ipAddress);
			jObj.put("TokenDigest",AuditHandler.digestTokenString(tokenDigest));
			jObj.put("clientType", clientType);
			jObj.put("ParentTokenDigest",AuditHandler.digestTokenString(parentTokenDigest));
			jObj.put("ThreadId",threadId);
			jObj.put("AppClientID",appClientId);
			jObj.put("UserAgent",userAgent);
			jObj.put("AuditedTime",addedTime);
			jObj.put("zlHost", zlHost);
			if(idp != -1) {
				jObj.put("IDP", idp);
			}
			String msg = jObj.toString();
			if(isclientportal) {
				enqAudit(AccountsInternalConst.KafkaTopicType.ClientOAuthAudit.getAuditType(), msg);	
			} else {
				enqAudit(AccountsInternalConst.KafkaTopicType.OAuthAudit.getAuditType(), msg);
			}						
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while OAuth client auditing:: ",e);
		}
	}
	/**
	 * Unlike the OAuth audit, tokenDigest is stored exactly as passed, with no further digesting.
	 * AuditedTime comes from the caller.
	 */
	public static void enqResourceAudit(String zaid, String zuid, String appName,String requestId, String resourceType,String operation, String oldData,String newData, String restUrl,String tokenDigest, String appIp, String remoteIp,String userAgent,Long audited_time, String ownerZuid, String userIp, String threadId){
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zuid",zuid);
			jObj.put("AppName",appName);
			jObj.put("RequestId",requestId);
			jObj.put("ResourceType",resourceType);
			jObj.put("Operation",operation);
			jObj.put("OldData",oldData);
			jObj.put("NewData", newData);
			jObj.put("ThreadId", threadId);
			jObj.put("RestUrl", restUrl);
			jObj.put("TokenDigest", tokenDigest);
			jObj.put("AppIp", appIp);
			jObj.put("UserIp", userIp);
			jObj.put("RemoteIp", remoteIp);
			jObj.put("UserAgent", userAgent);
			jObj.put("AuditedTime", audited_time);
			jObj.put("OwnerZuid", ownerZuid);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.ResourceAudit.getAuditType(), msg);
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while auditing resource audit:: ",e);
		}
	}
	/**
	 * Records an account closure under AccountCloseAudit, using the caller's time and a flag
	 * marking client-portal accounts.
	 */
	public static void enqAccountCloseAudit(String zaid, long zuid, String services, String comments, String emailId, String reason, long registeredTime, long currentTimeMillis,boolean isClientPortal) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zuid",zuid);
			jObj.put("UsedServices",services);
			jObj.put("Comments",comments);
			jObj.put("UserName",emailId);
			jObj.put("Reason", reason);
			jObj.put("RegisteredTime", registeredTime);
			jObj.put("AuditedTime", currentTimeMillis);
			jObj.put("IsClientPortal", isClientPortal);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.AccountCloseAudit.getAuditType(), msg);
			
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while auditing account close audit:: ",e);
		}	
	}
	
	/**
	 * The caller's createdTime becomes AuditedTime, and the sign-in tracking cookie is stored as
	 * SigninId.
	 */
	public static void enqSignInFailedAudit(String loginName,String zuid,String zaid,String ipAddress,String servicename,String referrer,String userAgent,Long createdTime,int errorCode,String country, String signinTrackCookie,int requestType) {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("LoginName",loginName);
			jObj.put("Zuid",zuid);
			jObj.put("Zaid",zaid);
			jObj.put("IpAddress",ipAddress);
			jObj.put("ServiceName",servicename);
			jObj.put("Referrer",referrer);
			jObj.put("UserAgent",userAgent);
			jObj.put("AuditedTime",createdTime);
			jObj.put("ErrorCode", errorCode);
			jObj.put("Country", country);
			jObj.put("SigninId", signinTrackCookie);
			jObj.put("RequestType", requestType);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.SignInFailedAudit.getAuditType(), msg);
		}catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@WriteAuditToKafka: Exception while auditing SignInFailedAudit:: ",e);
		}	
	}
	
	/**
	 * Applies the same flag check, exclusion check, user-agent cap and time defaulting as
	 * accountAudit, but with no localhost skip. Client-portal sign-outs go to ClientUserAudit and
	 * the rest to SignOutAudit. It returns true even when building the record threw.
	 */
	public static boolean enqSignOutAudit(String ZUID,long currentTimeMillis,String operation,String ipAddress,String referrer,int serviceid,String userAgent,String ticket, boolean isClientPortal){
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return false;}
		userAgent = userAgent!=null && userAgent.length() > 250?userAgent.substring(0, 249):userAgent;
		try {
			String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
			if(UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(ZUID) || UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid)) {
				if(LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "AUDIT_INFOOOOO - IAMUSERACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}", new Object[] { zaid,ZUID });
				}
				return false;
			}
			if(currentTimeMillis == 0 || currentTimeMillis == -1) {
				currentTimeMillis =System.currentTimeMillis();
			}
			String serviceName = ProtoUtil.getServiceName(serviceid);
			int operationId = AccountsConstants.AuditOperation.getOperationId(ProtoConverterUtil.getAuditOperationType(operation));
	    	JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zuid",ZUID);
		    jObj.put("AppName",serviceName);
		    jObj.put("Operation", operation);
		    jObj.put("OperationId", operationId);
		    jObj.put("IpAddress", ipAddress);
		    jObj.put("TokenDigest", AuditHandler.digestTokenString(ticket));
		    jObj.put("UserAgent",userAgent);
		    jObj.put("Referrer", referrer);
		    jObj.put("AppId",serviceid);
		    jObj.put("AuditedTime", currentTimeMillis);
			if(isClientPortal) {
				jObj.put("AuditType", "ClientUserAudit");
				enqAudit(AccountsInternalConst.KafkaTopicType.ClientUserAudit.getAuditType(),jObj.toString());
			} else {
				jObj.put("AuditType", "SignOutAudit");
				enqAudit(AccountsInternalConst.KafkaTopicType.SignOutAudit.getAuditType(),jObj.toString());
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured in enqSignOutAudit :: ",e);
		}
		return true;
	}
	
	/**
	 * These last four methods check the DFS flag themselves before building JSON, so nothing is
	 * built while auditing is off.
	 */
	public static void enqZIDAudit(String zid,String type, long auditedTime) {
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return;}
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zid",zid);
			jObj.put("Type",type);
			jObj.put("AuditedTime", auditedTime);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.ZidAudit.getAuditType(), msg);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured in enqZIDAudit :: ",e);
		}
	}
	
	public static void enqAccountUpdateAudit(String zaid,String zuid,String url,int status, long auditedTime) {
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return;}
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zuid",zuid);
			jObj.put("Url",url);
			jObj.put("Status",status);
			jObj.put("AuditedTime", auditedTime);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.AccountUpdateAudit.getAuditType(), msg);
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception occured in enqAccountUpdateAudit :: ",e);
		}
	}
	
	/**
	 * Stores the SMS type, use case, language and response text as given under the ZAIDSMSAudit
	 * type.
	 */
	public static void enqSMSAudit(String zaid,String zuid,String mobile,int type,int usecase,String language,String response,long auditedTime) {
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return;}
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zuid", zuid);
			jObj.put("Mobile",mobile);
			jObj.put("Type",type);
			jObj.put("UseCase",usecase);
			jObj.put("Language", language);
			jObj.put("Response",response);
			jObj.put("AuditedTime",auditedTime);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.ZAIDSMSAudit.getAuditType(),msg);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured in enqSMSAudit :: ",e);
		}
	}
	
	/**
	 * Records which of the CRM and campaign syncs threw for one email, together with the caller's
	 * operation ID and time.
	 */
	public static void enqCampaignCRMSynFailedAudit(String email,String unsubscribeEmailList,int isDoubleOptin,String userDetailsSyncUsecase,boolean hasCRMException,boolean hasCampaignException,int operationId, long auditedTime) {
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue()) {return;}
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("Email", email);
			jObj.put("UnsubscribeEmailList", unsubscribeEmailList);
			jObj.put("IsDoubleOptin", isDoubleOptin);
			jObj.put("UserDetailsSyncUsecase", userDetailsSyncUsecase);
			jObj.put("HasCRMException", hasCRMException);
			jObj.put("HasCampaignException", hasCampaignException);
			jObj.put("OperationId", operationId);
			jObj.put("AuditedTime", auditedTime);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.CampaignCRMSynFailedAudit.getAuditType(),msg);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception occured in enqCampaignCRMSynFailedAudit :: ",e);
		}
	}
}
