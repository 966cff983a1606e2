/*
 * Turns account, registration, organisation, mail, OAuth, resource and sign-in events into JSON
 * audit records and publishes them to Kafka through one background consumer thread. Each public
 * audit method fills a JSONObject and passes a two-element array {audit type, JSON string} to
 * enqAudit. enqAudit checks the DFS audit flag, starts the consumer on first use and offers the
 * array to a static, shared LinkedBlockingQueue. The run loop takes each entry, resolves the Kafka
 * topic from the integer type through KafkaTopicType, and sends the message through AccountsSetup.
 * Errors at any stage are logged and the record is dropped; none is thrown back to the caller.
 */
package com.adventnet.iam.internal.audit;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.internal.UserAuditTaskRunnableUpdater;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.iam2.rest.IAMTransferer;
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
 * This is to enqueue the audit data to kafka if DFS Audit is enabled
 */
public class WriteAuditToKafka extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(WriteAuditToKafka.class.getName());
	
	public static final int APITYPE = 1;
	public static final int USERTYPE = 2;


	/**
	 * The queue is shared by every producer and by the consumer thread. Each element is an
	 * Object[] whose index 0 holds an Integer audit type and index 1 holds the message. It is
	 * created with no capacity, so its bound is Integer.MAX_VALUE and entries pile up in memory
	 * while the consumer is slow or stalled.
	 */
	private static LinkedBlockingQueue<Object[]> auditQueue = new LinkedBlockingQueue<Object[]>();
	/**
	 * Set to true by run once a consumer thread begins. enqAudit reads it to decide whether to
	 * start a new WriteAuditToKafka thread, so until run has executed, each enqueue can start
	 * another thread.
	 */
	static boolean started=false;
	
	/**
	 * The consumer loop never returns. take() blocks until an entry arrives, so the thread sleeps
	 * while no audits are queued.
	 */
	public void run()
	{
		started=true;
		String topicName = null;
		while(true)
		{
			try
			{
				Object[] object = auditQueue.take();
				// The first element must be an Integer. Any other type, or an array shorter than
				// two, throws here; the catch below logs it and the loop goes on to the next
				// entry.
				int type = (Integer) object[0];
				String msg = object[1].toString();
				// Maps the integer audit type back to its topic enum. An unknown type gives null
				// and the record is only logged, never sent.
				AccountsInternalConst.KafkaTopicType topicType = AccountsInternalConst.KafkaTopicType.getKafkaTopicType(type);
				if(topicType != null)
				{
					// The key is this host's IP address plus a per-topic suffix. All records of
					// one topic from the same host therefore share a key.
					String key = Util.getIpAddress() + topicType.getKeySuffix();
					topicName = topicType.getTopicName();
					AccountsSetup.getInstance().sendMessage(topicName, key, msg);
				}
				else
				{
					LOGGER.log(Level.WARNING,"Invalid kafka topic type for the audittype " + type);
				}
			}
			catch(Exception e)
			{
				// Catching inside the loop keeps the consumer alive after a failed send or a
				// malformed entry. That single record is lost.
				LOGGER.log(Level.WARNING,"Exception occured!!! ",e);
			}
		}
	}

	/**
	 * Records a client-side access event on the ClientUserAudit topic. It returns false when DFS
	 * audit is off or the user or account has access audit disabled. Otherwise it returns true,
	 * even if building or enqueuing the record failed and was only logged.
	 */
	public static boolean accountAuditClient(long ZUID, String loginName, long currentTimeMillis, String operation, String ipAddress, String referrer, int serviceid, String userAgent, String ticket)
	{
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
		{
			return false;
		}
		
		String zuidStr = String.valueOf(ZUID);
		// Agents longer than 250 characters are cut to their first 249. A 300-character agent
		// keeps 249; a 250-character agent is kept whole.
		userAgent = (userAgent != null && userAgent.length()>250)?userAgent.substring(0,249):userAgent;
		
		try
		{
			String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
			// The opt-out is checked for both the user id and its account id, so disabling either
			// one suppresses the record.
			if(UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) || UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
			{
				if(LOGGER.isLoggable(Level.FINE))
				{
				    LOGGER.log(Level.FINE,"AUDIT_INFOOOOO - IAMUSERACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}",new Object[] {zaid,zuidStr});
				}
				return false;
			}
			
			// Zero or -1 means the caller supplied no time, so the current time is used.
			if(currentTimeMillis == 0l || currentTimeMillis==-1)
			{
				currentTimeMillis = System.currentTimeMillis();
			}
			// For "CV", localhost requests are acknowledged with true but not audited. Other
			// requests have their time floored to a 10-second boundary: 1700000012345 becomes
			// 1700000010000.
			if("CV".equals(operation))
			{
				if("localhost".equals(ipAddress))
				{
					return true;
				}
				currentTimeMillis = (currentTimeMillis/10000)*10000;
			}
			
			String serviceName = ProtoUtil.getServiceName(serviceid);
			
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zuid",ZUID);
			jObj.put("AppName",serviceName);
			jObj.put("Operation",operation);
			jObj.put("IpAddress",ipAddress);
			jObj.put("TokenDigest",ticket);
			jObj.put("UserAgent",userAgent);			
			jObj.put("Referrer",referrer);
			jObj.put("ScreenName", loginName);
			jObj.put("AuditedTime",currentTimeMillis);			
			jObj.put("AuditType","ClientUserAudit");
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.ClientUserAudit.getAuditType(),msg);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception occured!  :: ",e);
		}
		return true;
	}	
	
	/**
	 * Same as the full overload, with servicesused passed as null.
	 */
	public static boolean accountAudit(long ZUID, String loginName, long currentTimeMillis, String operation, String ipAddress, String referrer, int serviceid, String userAgent, String ticket,Map<String,JSONObject> attrs) 
	{
		return accountAudit(ZUID, loginName, currentTimeMillis, operation, ipAddress, referrer, serviceid, userAgent, ticket, attrs,null);
	}
	
	/**
	 * Records a user access event. Depending on attrs, the referrer and the operation, it is sent
	 * to the UserAuditSignUp, ApiAudit or UserAudit topic. The return value follows the same rules
	 * as accountAuditClient.
	 */
	public static boolean accountAudit(long ZUID, String loginName, long currentTimeMillis, String operation, String ipAddress, String referrer, int serviceid, String userAgent, String ticket,Map<String,JSONObject> attrs,String servicesused) 
	{
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
		{
			return false;
		}
		

		String zuidStr = String.valueOf(ZUID);
		userAgent = (userAgent != null && userAgent.length()>250)?userAgent.substring(0,249):userAgent;
		
		try
		{
			String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
			if(UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zuidStr) || UserAuditTaskRunnableUpdater.isDisabledUserForAccountAccessAudit(zaid))
			{
				if(LOGGER.isLoggable(Level.FINE))
				{
				    LOGGER.log(Level.FINE,"AUDIT_INFOOOOO - IAMUSERACCESSAUDIT DISABLED. ZAID : {0} ZUID : {1}",new Object[] {zaid,zuidStr});
				}
				return false;
			}
			
			if(currentTimeMillis == 0l || currentTimeMillis==-1)
			{
				currentTimeMillis = System.currentTimeMillis();
			}
			// Same localhost skip and 10-second flooring as the client variant, but keyed on
			// operation "V".
			if("V".equals(operation))
			{
				if("localhost".equals(ipAddress))
				{
					return true;
				}
				currentTimeMillis = (currentTimeMillis/10000)*10000;
			}

			String serviceName = ProtoUtil.getServiceName(serviceid);
			// The operation string is converted to an audit operation type and then to its numeric
			// id, which is stored next to the raw operation.
			int operationId = AccountsConstants.AuditOperation.getOperationId(ProtoConverterUtil.getAuditOperationType(operation));
			
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zuid",ZUID);
			jObj.put("AppName",serviceName);
			jObj.put("Operation",operation);
			jObj.put("IpAddress",ipAddress);
			jObj.put("TokenDigest",ticket);
			jObj.put("UserAgent",userAgent);	
			jObj.put("Referrer",referrer);
			jObj.put("ScreenName", loginName);
			jObj.put("AuditedTime",currentTimeMillis);
			jObj.put("AppId",serviceid);
			jObj.put("OperationId",operationId);
			// org.json drops a key put with a null value, so when servicesused is null the record
			// simply has no Servicesused field.
			jObj.put("Servicesused",servicesused);
			// The optional "zid" field lists the user's app accounts or service orgs for the
			// service. It is only computed when SOID auditing is on and the service id resolved to
			// a name.
			if(AccountsConfiguration.ENABLE_SOID_AUDIT_TO_KAFKA.toBooleanValue() && serviceName != null)
			{
			    try
			    {
					// If the service has an "appaccount.enabled" configuration, zid lists app
					// account ids. Otherwise the service-org path below is tried. Both paths write
					// the same "zid" key.
					AppResourceProto.App.Configuration isAppAccountEnabled = AppConfiguration.getInstance(serviceName).getConfiguration("appaccount.enabled");
					if(isAppAccountEnabled != null)
				    {
				    		int type = -1;
				        	try
				        	{
				        		type = CSUtil.getAppAccountTypeByServiceName(serviceName);
				        		List<AccountsProto.Account.AppAccount> appaccountList = com.adventnet.iam.internal.Util.appAccountAPI.getAllAppAccountsForService(type, serviceName, ZUID);
					        	if(appaccountList != null)
					        	{
					        		StringBuffer zaaidList = new StringBuffer();
					        		for(AccountsProto.Account.AppAccount a : appaccountList)
					        		{
					        			// Ids are joined with a trailing comma that is trimmed
					        			// below: ids 11 and 12 give "11,12,", then "11,12".
					        			zaaidList.append(a.getZaaid()).append(",");
					        		}
					        		// With an empty list, setLength(-1) throws. The catch below
					        		// only logs it, and no zid is added.
					        		zaaidList.setLength(zaaidList.length()-1);
					        	    jObj.put("zid",zaaidList.toString());
					        	    if(LOGGER.isLoggable(Level.FINE))
					        	    {
					        	    	LOGGER.log(Level.FINE,"@@@ZAAIDLIST ServiceName :: "+serviceName+" ZAAID List :: "+zaaidList.toString());
					        	    }
					        	}
				        	}
				        	catch(Exception e)
				        	{
				        		LOGGER.log(Level.WARNING,"Exception during getAllAppAccountsForService Type="+type+" Service="+serviceName);
				        	}
			    	}	
					else
					{
			    		// Service orgs are only looked up when the service has a "soid.service"
			    		// configuration.
			    		AppResourceProto.App.Configuration soidservice = AppConfiguration.getInstance(serviceName).getConfiguration("soid.service");
			    		if(soidservice != null)
			    		{
			    			AccountsConstants.ServiceOrgType sot = null;
			    			AppResourceProto.App.Configuration soidGroupNameConfig = AppConfiguration.getInstance(serviceName).getConfiguration("soid.groupname");
				    		if(soidGroupNameConfig != null)
				    		{
				    			String configValue = soidGroupNameConfig.getConfigValue();
				    			if(configValue != null)
				    			{
					    			// A configured group name ending in "_ORG" has everything from
					    			// its first "_ORG" removed before the enum lookup: "ABC_ORG"
					    			// becomes "ABC".
					    			if(configValue.endsWith("_ORG"))
					    			{
					    				configValue = configValue.substring(0,configValue.indexOf("_ORG"));
					    			}
					    			try
					    			{
					    				// A name that matches no ServiceOrgType makes valueOf
					    				// throw. It is logged at FINE only, sot stays null and no
					    				// zid is added.
					    				sot = AccountsConstants.ServiceOrgType.valueOf(configValue);
					    			}
					    			catch(Exception e)
					    			{
					    				LOGGER.log(Level.FINE,"Exception while getting service org",e);
					    			}
				    			}
				    		}
				    		else
				    		{
				    			// Without a group-name configuration, the org type is derived from
				    			// the service name.
				    			sot = AccountsConstants.ServiceOrgType.getServiceOrgType(serviceName);
				    		}
				    		if(sot != null)
				    		{
				    			List<ServiceOrg> serviceOrgList = com.adventnet.iam.internal.Util.serviceOrgAPI.getAllServiceOrgs(sot.getType(), ZUID);
				    			if(serviceOrgList != null)
				    			{
					        		StringBuffer soidList = new StringBuffer();
					        		for(ServiceOrg s : serviceOrgList)
					        		{
					        			soidList.append(s.getZSOID()).append(",");
					        		}
					        		// As with app accounts, an empty org list makes this throw.
					        		// The outer catch logs it and the record is still sent without
					        		// zid.
					        		soidList.setLength(soidList.length()-1);
					        		jObj.put("zid",soidList.toString());
					        	    if(LOGGER.isLoggable(Level.FINE))
					        	    {
					        	    	LOGGER.log(Level.FINE,"@@@SOIDLIST ServiceName :: "+serviceName+" Service Org List :: "+soidList.toString());
					        	    }
					        	}
				    		}
			    		}
					}
				}
				catch(Exception e)
				{
					LOGGER.log(Level.WARNING,"Exception while adding soid to kafka :: ",e);
				}
			}
			// A non-null attrs map, even an empty one, routes the record to the UserAuditSignUp
			// topic. Its entries are copied as top-level keys and can overwrite fields set above,
			// such as Operation.
			if(attrs !=null)
			{
				jObj.put("AuditType","UserAudit");
				if(!attrs.isEmpty())
				{
					for (Map.Entry<String,JSONObject> entry : attrs.entrySet()) 
					{
					    jObj.put(entry.getKey(),entry.getValue());
					    
					}
				}
				String msg = jObj.toString();
				enqAudit(AccountsInternalConst.KafkaTopicType.UserAuditSignUp.getAuditType(),msg);
				
			}
			else if((Util.isValid(referrer) && IAMProxy.getAPITicketDomain().equals(referrer.trim()))|| "IV".equals(operation) || "IC".equals(operation) || "ID".equals(operation))
			{
				//Referrer-> API ticket domain
				//Validating/Creating/Deleting APITicket -> IV/IC/ID

				jObj.put("AuditType","ApiAudit");
				String msg = jObj.toString();
				enqAudit(AccountsInternalConst.KafkaTopicType.ApiAudit.getAuditType(),msg);
			}
			else
			{
				// Only ordinary user access, not API or sign-up records, refreshes the ticket's
				// last access time before the record is queued.
				IAMTransferer.updateLastAccessTime(ticket, System.currentTimeMillis());
				jObj.put("AuditType","UserAudit");
				String msg = jObj.toString();
				enqAudit(AccountsInternalConst.KafkaTopicType.UserAudit.getAuditType(),msg);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception occured!  :: ",e);
		}		
		return true;
	}
	
	/**
	 * object[0] is the registration audit type; the remaining elements depend on the type.
	 */
	public static boolean registrartionAudit(Object... object)
	{
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
		{
			return false;
		}
		
		try
		{
			// object[0] must be an Integer. A type with no matching case, such as 6, enqueues
			// nothing but still returns true.
			int type = (int) object[0];
			switch(type)
			{
				// Types 1 and 9 share the same nine-element layout and differ only in the caller's
				// type value.
				case 1:
				case 9:
				{
					//type,regId,appIp,remIp,userAgent,referrer,appName,regTime,currentZuid
					JSONObject jObj = new JSONObject();
					jObj.put("RegId",String.valueOf(object[1]));
					jObj.put("AppIp",String.valueOf(object[2]));
					jObj.put("RemoteIp",String.valueOf(object[3]));
					jObj.put("UserAgent",String.valueOf(object[4]));	
					jObj.put("Referrer",String.valueOf(object[5]));
					// object[6] must be an Integer service id, which is resolved to its name.
					// Other cases take the app name as given.
					jObj.put("AppName",ProtoUtil.getServiceName((int) object[6]));
					jObj.put("AuditedTime",String.valueOf(object[7]));
					jObj.put("CurrentZuid",String.valueOf(object[8]));
					jObj.put("AuditType","RegistrationAudit");
					String msg = jObj.toString();
					enqAudit(AccountsInternalConst.KafkaTopicType.RegistrationAudit.getAuditType(),msg);
					break;
				}
				case 2:
				{
					//type,emailId,errors,regId,remIpAddress,errorColumn
					String nerrors = (String.valueOf(object[2])!=null && (String.valueOf(object[2])).length()>250)?(String.valueOf(object[2])).substring(0,249):String.valueOf(object[2]);
					JSONObject jObj2 = new JSONObject();
					jObj2.put("EmailId",String.valueOf(object[1]));					
					jObj2.put("Errors",nerrors);
					jObj2.put("RegId",String.valueOf(object[3]));
					jObj2.put("RemoteIp",String.valueOf(object[4]));
					// Each case writes a fixed Status: 3 here, 0 in cases 3 and 10, 2 in case 5
					// and 4 in case 8. Case 4 takes its status from the caller.
					jObj2.put("Status",3);
					jObj2.put("AuditType","RegistrationAudit");
					jObj2.put("AuditedTime",System.currentTimeMillis());
					// ErrorColumn is added only when the caller passes exactly six elements.
					if(object.length==6)
					{
						jObj2.put("ErrorColumn",String.valueOf(object[5]));
					}
					String msg = jObj2.toString();
					enqAudit(AccountsInternalConst.KafkaTopicType.RegistrationAudit.getAuditType(),msg);
					break;
				}
				case 3:
				{
					//type,endTime,zuidAfterReg,emailId,regId,remIpAddress
					JSONObject jObj6 = new JSONObject();
					// object[1] must be a Long, or the cast throws and the whole record is dropped
					// after logging.
					jObj6.put("EndTime",(long) object[1]);
					jObj6.put("ZuidAfterReg",String.valueOf(object[2]));
					jObj6.put("EmailId",String.valueOf(object[3]));
					jObj6.put("RegId",String.valueOf(object[4]));
					jObj6.put("RemoteIp",String.valueOf(object[5]));
					jObj6.put("Status",0);
					jObj6.put("AuditType","RegistrationAudit");
					jObj6.put("AuditedTime",System.currentTimeMillis());
					String msg = jObj6.toString();
					enqAudit(AccountsInternalConst.KafkaTopicType.RegistrationAudit.getAuditType(),msg);
					break;
				}
				case 4:
				{
					//type,status,regId,remIpAddress
					JSONObject jObj4 = new JSONObject();
					jObj4.put("Status",(int) object[1]);
					jObj4.put("RegId",String.valueOf(object[2]));
					jObj4.put("RemoteIp",String.valueOf(object[3]));
					// Cases 4, 5 and 8 write -1 as text, since no account exists after these
					// outcomes.
					jObj4.put("ZuidAfterReg",String.valueOf(-1));
					jObj4.put("AuditType","RegistrationAudit");
					jObj4.put("AuditedTime",System.currentTimeMillis());
					String msg = jObj4.toString();
					enqAudit(AccountsInternalConst.KafkaTopicType.RegistrationAudit.getAuditType(),msg);
					break;
				}
				case 5:
				{
					//type,regId,remIpAddress
					JSONObject jObj5 = new JSONObject();
					jObj5.put("RegId",String.valueOf(object[1]));
					jObj5.put("RemoteIp",String.valueOf(object[2]));
					jObj5.put("Status",2);
					jObj5.put("ZuidAfterReg",String.valueOf(-1));
					jObj5.put("AuditType","RegistrationAudit");
					jObj5.put("AuditedTime",System.currentTimeMillis());
					String msg = jObj5.toString();
					enqAudit(AccountsInternalConst.KafkaTopicType.RegistrationAudit.getAuditType(),msg);
					break;
				}
				case 7:
				{
					//type,referrer,regId,remIpAddress
					JSONObject jObj3 = new JSONObject();
					jObj3.put("Referrer",String.valueOf(object[1]));
					jObj3.put("RegId",String.valueOf(object[2]));
					jObj3.put("RemoteIp",String.valueOf(object[3]));
					jObj3.put("AuditType","RegistrationAudit");
					jObj3.put("AuditedTime",System.currentTimeMillis());
					String msg = jObj3.toString();
					enqAudit(AccountsInternalConst.KafkaTopicType.RegistrationAudit.getAuditType(),msg);
					break;
				}
				case 8:
				{
					//type,idp,regId,remIpAddress
					JSONObject jObj7 = new JSONObject();
					jObj7.put("Idp",String.valueOf(object[1]));
					jObj7.put("RegId",String.valueOf(object[2]));
					jObj7.put("RemoteIp",String.valueOf(object[3]));
					jObj7.put("Status",4);
					jObj7.put("ZuidAfterReg",String.valueOf(-1));
					jObj7.put("AuditType","RegistrationAudit");
					jObj7.put("AuditedTime",System.currentTimeMillis());
					String msg = jObj7.toString();
					enqAudit(AccountsInternalConst.KafkaTopicType.RegistrationAudit.getAuditType(),msg);
					break;
				}
				case 10:
				{
					//type,regId,zaid,zuidAfterReg,emailId,appName,remIpAddress,referrer,idp,userAgent,auditedTime
					JSONObject jObj8 = new JSONObject();
					jObj8.put("RegId",String.valueOf(object[1]));
					jObj8.put("Zaid",String.valueOf(object[2]));
					jObj8.put("ZuidAfterReg",String.valueOf(object[3]));
					// The same element fills both ZuidAfterReg and CurrentZuid, and object[10]
					// below fills both AuditedTime and EndTime.
					jObj8.put("CurrentZuid",String.valueOf(object[3]));
					jObj8.put("EmailId",String.valueOf(object[4]));
					jObj8.put("AppName",String.valueOf(object[5]));
					jObj8.put("RemoteIp",String.valueOf(object[6]));
					jObj8.put("Referrer",String.valueOf(object[7]));
					jObj8.put("Idp",String.valueOf(object[8]));
					jObj8.put("UserAgent",String.valueOf(object[9]));
					jObj8.put("AuditedTime",String.valueOf(object[10]));
					jObj8.put("EndTime",String.valueOf(object[10]));
					jObj8.put("Status",0);
					jObj8.put("AuditType","RegistrationAudit");
					String msg = jObj8.toString();
					enqAudit(AccountsInternalConst.KafkaTopicType.RegistrationAudit.getAuditType(),msg);
					break;
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception occured at Reg Audit!  :: ",e);
		}
		return true;
	}
	
	/**
	 * Expects seven positional values: zaid, zaaid, zid, zid type, app name, IP address and
	 * audited time. Fewer values throw an index error that is logged, and true is still returned.
	 */
	public static boolean appAccountMemberAudit(Object ...object)
	{
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
		{
			return false;
		}
		
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",String.valueOf(object[0]));
			jObj.put("Zaaid",String.valueOf(object[1]));
			jObj.put("Zid",String.valueOf(object[2]));
			jObj.put("ZidType",String.valueOf(object[3]));
			jObj.put("AppName",String.valueOf(object[4]));
			jObj.put("IpAddress",String.valueOf(object[5]));
			jObj.put("AuditedTime",String.valueOf(object[6]));
			jObj.put("AuditType","AppAccountMemberAudit");
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.AppAccountMemberAudit.getAuditType(),msg);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception occured at AppAccountMemberAudit!  :: ",e);
		}
		return true;
	}
	
	/**
	 * Same layout as appAccountMemberAudit, but tagged ClientAppAccountMemberAudit and sent to
	 * that topic.
	 */
	public static boolean appAccountMemberAuditClient(Object ...object)
	{
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
		{
			return false;
		}
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",String.valueOf(object[0]));
			jObj.put("Zaaid",String.valueOf(object[1]));
			jObj.put("Zid",String.valueOf(object[2]));
			jObj.put("ZidType",String.valueOf(object[3]));
			jObj.put("AppName",String.valueOf(object[4]));
			jObj.put("IpAddress",String.valueOf(object[5]));
			jObj.put("AuditedTime",String.valueOf(object[6]));
			jObj.put("AuditType","ClientAppAccountMemberAudit");
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.ClientAppAccountMemberAudit.getAuditType(),msg);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception occured at AppAccountMemberAudit!  :: ",e);
		}
		return true;
	}
	
	/**
	 * Callers must pass exactly {Integer audit type, message}, because run reads only those two
	 * positions. The flag is checked again here, so the enq* methods without their own check are
	 * gated as well.
	 */
	public static void enqAudit(Object ...obj)
	{
		if(!AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
		{
			return;
		}
		// The consumer thread is started lazily by the first audit rather than at class load.
		if(!started)
		{
			new WriteAuditToKafka().start();
		}
		// offer never blocks. It returns false only when the queue is at capacity, and in that
		// case the record is logged and discarded.
		if(!auditQueue.offer(obj))
		{
			LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while enqueuing  :: ",obj);
		}
	}
	
	/**
	 * Records one transactional mail event on the TransMailAudit topic. Cc and bcc are added only
	 * when IAMUtil.isValid accepts them.
	 */
	public static void enqTransMailAudit(String messageID,
			int errorCode, String email,String currentuserzuid,String mType,
			String from, String projName, String oldMessageID, String cc, String bcc,
			String appName)
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("MessageID",messageID);
			jObj.put("ErrorCode",errorCode);
			jObj.put("OrginalTo", email);
			jObj.put("OrginalFrom",from);
			jObj.put("CurrentUserZuid",currentuserzuid);
			jObj.put("MailType",mType);
			jObj.put("ProjName",projName);
			jObj.put("OldMessageID",oldMessageID);
			jObj.put("AuditedTime",System.currentTimeMillis());
			jObj.put("AppName",appName);
			if(IAMUtil.isValid(cc))
			{
				jObj.put("OriginalCc", cc);
			}
			if(IAMUtil.isValid(bcc))
			{
				jObj.put("OriginalBcc", bcc);
			}
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.TransMailAudit.getAuditType(),msg);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while creating transmail data  :: ",e);
		}
	}
	
	/**
	 * Records a service-org membership change on the shared OrgAudit topic. OperationType is the
	 * numeric form of opType, so a null opType throws and is only logged.
	 */
	public static void enqSOrgMemberAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation opType,String orgID,Integer orgType,String userZuid,
            							Integer userStatus,Integer userRole,boolean isActive,Long userCreatedtime,Long orgSize,Long activeOrgSize,String zuid)
    {
    	try
    	{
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
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while creating sorg memeber addition and deletion data  :: ",e);
    	}
	}

	/**
	 * Records an app-account membership change on the OrgAudit topic. It has the same fields as
	 * the service-org member record, but the org is identified by zaaid and zaid instead of ZSoid.
	 */
	public static void enqAccountMemberAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation opType,String zaaid,String zaid,String appName,String userZuid,
												Integer userStatus,String userRole,Integer isActive,Long userCreatedtime,Long orgSize,Long activeOrgSize,String zuid)
    {
		try
    	{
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
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while creating account memeber addition and deletion data  :: ",e);
    	}
	
	}
	
	/**
	 * Records a service-org creation or removal on the OrgAudit topic.
	 */
	public static void enqSOrgAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation opType, String orgID, Integer orgType,
			int status, Long orgCreatedtime, Long orgSize, Long activeOrgSize, String zuid)
    {
    	try
    	{
    		JSONObject jObj = new JSONObject();
    		jObj.put("AuditedTime", System.currentTimeMillis());
    		jObj.put("OperationType", opType.getOpTypeAsInt());
    		jObj.put("ZSoid", orgID);
    		jObj.put("OrgType", orgType);
    		jObj.put("status", status);
    		// IsActive is derived rather than passed in: status 1 gives true, and any other
    		// status, for example 0, gives false.
    		jObj.put("IsActive", status==1);
    		jObj.put("CreatedTime", orgCreatedtime);
    		jObj.put("OrgSize", orgSize);
    		jObj.put("ActiveOrgSize", activeOrgSize);
    		jObj.put("Zuid", zuid);
    		String msg = jObj.toString();
    		enqAudit(AccountsInternalConst.KafkaTopicType.OrgAudit.getAuditType(),msg);
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while creating sorg addition and deletion data  :: ",e);
    	}
	}
	
	/**
	 * Records an app-account creation or removal on the OrgAudit topic. Unlike enqSOrgAudit,
	 * isActive is taken from the caller.
	 */
	public static void enqAppAccountAudit(AccountsInternalConst.SORGAndAppAccountAuditOperation opType,String zaaid,String zaid,String appName,Integer isActive,Long orgCreatedtime,Long orgSize,Long activeOrgSize,String zuid) {
		try
    	{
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
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while creating app account addition and deletion data  :: ",e);
    	}
	}
	/**
	 * Records a password verification made through a mail client. The caller's time is used as is,
	 * with no substitution for zero.
	 */
	public static void enqMailClientPasswordVerifiedAudit(long zuid, String emailId, long auditedTime, String ipAddress, String serviceName, String userAgent) {
		try
    	{
    		JSONObject jObj = new JSONObject();
    		jObj.put("Zuid",zuid);
    		jObj.put("EmailID",emailId);
    		jObj.put("AuditedTime",auditedTime);
    		jObj.put("IpAddress",ipAddress);
    		jObj.put("ServiceName",serviceName);
    		jObj.put("UserAgent",userAgent);
    		String msg = jObj.toString();
    		enqAudit(AccountsInternalConst.KafkaTopicType.MailClientAudit.getAuditType(),msg);
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while Mail client auditing:: ",e);
    	}
	}

	/**
	 * Records an OAuth token operation on the OAuthAudit topic. The operation is stored as the
	 * caller's integer and the time as addedTime.
	 */
	public static void enqOAuthApiAudit(String zaid, String zid, String appName, String clientZid, int clientType, int operation, String ipAddress,
			String tokenDigest, String parentTokenDigest, String threadId,String appClientId, String userAgent,long addedTime , boolean isclientportal)
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid",zaid);
			jObj.put("Zid",zid);
			jObj.put("AppName",appName);
	    		jObj.put("ClientZid",clientZid);
	    		jObj.put("Operation",operation);
			jObj.put("IpAddress",ipAddress);
			jObj.put("TokenDigest",tokenDigest);
			jObj.put("clientType",clientType);
			jObj.put("ParentTokenDigest",parentTokenDigest);
			jObj.put("ThreadId",threadId);
			jObj.put("AppClientID",appClientId);
			jObj.put("UserAgent",userAgent);
			jObj.put("AuditedTime",addedTime);
			jObj.put("isClientPortal",isclientportal);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.OAuthAudit.getAuditType(),msg);
		}
		catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while OAuth client auditing:: ",e);
    	}
	}
	
	/**
	 * Records a change to a resource on the ResourceAudit topic, with the old and new data stored
	 * as the caller supplies them.
	 */
	public static void enqResourceAudit(String zaid, String zuid, String appName, String requestId, String resourceType, String operation, String oldData, String newData, String restUrl, String tokenDigest, String appIp, String remoteIp, String userAgent,Long audited_time,String ownerZuid,String userIp,String threadId)
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid", zaid);
			jObj.put("Zuid", zuid);
			jObj.put("AppName", appName);
			jObj.put("RequestId", requestId);
			jObj.put("ResourceType", resourceType);
			jObj.put("Operation", operation);
			jObj.put("OldData", oldData);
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
			enqAudit(AccountsInternalConst.KafkaTopicType.ResourceAudit.getAuditType(),msg);
		}
		catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while auditing resource audit:: ",e);
    	}
	}
	
	/**
	 * Records an account closure with its reason, comments and the services used. The email id is
	 * stored under UserName.
	 */
	public static void enqAccountCloseAudit(String zaid, long zuid, String services, String comments, String emailId, String reason, long registeredTime, long currentTimeMillis)
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("Zaid", zaid);
			jObj.put("Zuid", zuid);
			jObj.put("UsedServices", services);
			jObj.put("Comments", comments);
			jObj.put("UserName", emailId);
			jObj.put("Reason", reason);
			jObj.put("RegisteredTime", registeredTime);
			jObj.put("AuditedTime", currentTimeMillis);
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.AccountCloseAudit.getAuditType(),msg);
		}
		catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while auditing account close audit:: ",e);
    	}
	}
	
	/**
	 * Records a failed sign-in attempt on the SignInFailedAudit topic. The sign-in tracking cookie
	 * is stored as SigninId, and a null createdTime leaves AuditedTime out.
	 */
	public static void enqSignInFailedAudit(String loginName, String zuid, String zaid, String ipAddress, String servicename, String referrer, String userAgent, Long createdTime,int errorCode,String country,String signinTrackCookie,int requestType)
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("LoginName", loginName);
			jObj.put("Zuid", zuid);
			jObj.put("Zaid", zaid);
			jObj.put("IpAddress", ipAddress);
			jObj.put("ServiceName", servicename);
			jObj.put("Referrer", referrer);
			jObj.put("UserAgent",userAgent);
			jObj.put("AuditedTime",createdTime);
			jObj.put("ErrorCode",errorCode);
			jObj.put("Country",country);
			jObj.put("SigninId",signinTrackCookie);
			jObj.put("RequestType",requestType);
			
			String msg = jObj.toString();
			enqAudit(AccountsInternalConst.KafkaTopicType.SignInFailedAudit.getAuditType(),msg);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"@@@@WriteAuditToKafka: Exception while auditing SignInFailedAudit:: ",e);
		}
	}
}
