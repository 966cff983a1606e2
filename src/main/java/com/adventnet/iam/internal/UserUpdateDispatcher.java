/*
 * Queues user and app-account change notifications and sends them from one background thread to
 * other services' internal control URLs, recording audit entries. Callers use either enQ overload;
 * the first call starts the dispatcher thread, which takes entries from a shared static queue in a
 * loop that never ends. A user entry goes to each service the user uses that has not opted out,
 * plus services derived from the given service orgs and app accounts, each getting its own SOIDS
 * and ZAAIDS lists. An app-account entry goes to one named service. Each request is retried up to
 * three times, five seconds apart.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConstants.OrgType;
import com.zoho.accounts.AccountsProto.Account.AppAccount;
import com.zoho.accounts.internal.util.AccountsInternalConst.ZIDEntities;
import com.zoho.accounts.internal.util.AppConfiguration;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserUpdateDispatcher extends Thread
{
	static final Logger logger = Logger.getLogger(UserUpdateDispatcher.class.getName()); 
	static String iamservice = null;

	/**
	 * Created with no capacity limit, so offer only fails once Integer.MAX_VALUE entries are
	 * waiting; run is the only consumer.
	 */
	private static LinkedBlockingQueue<UserUpdateInfo> userUpdateQueue = new LinkedBlockingQueue<UserUpdateInfo> ();

	public static void enQ(long ZUID,String controlQueryString, List<ServiceOrg>sorgs , List<AppAccount> appAccs)
	{
		enQ(new UserUpdateInfo(ZUID,controlQueryString,sorgs,appAccs));
	}
	public static void enQ(String zaaid,String controlQueryString , String serviceName)
	{
		enQ(new UserUpdateInfo(zaaid,controlQueryString,serviceName));
	}
	private static void enQ(UserUpdateInfo uInfo) 
	{
		logger.log(Level.FINE,"In enQ {0} ",uInfo.controlQueryString);
		// started becomes true only inside run, so the thread is launched on first use and the
		// entry is queued afterwards; take in run waits for it.
		if(!started)
		{
			new UserUpdateDispatcher().start();
		}
		if(!userUpdateQueue.offer(uInfo))
		{
			logger.log(Level.WARNING,"Error in enQ {0} ",uInfo.controlQueryString);
		}
	}
	static boolean started = false;
	public void run()
	{
		started = true;
		// Caches this IAM's own service name so that both notification paths can skip it; it must
		// be set before any entry is handled, since later code calls equals on it.
		this.iamservice = Util.getIAMServiceName();
		while(true)
		{
			try
			{
				// take blocks while the queue is empty; any exception from a notification is
				// caught below and logged, so one failing entry does not stop the thread.
				UserUpdateInfo uInfo = userUpdateQueue.take();
				logger.log(Level.FINE,"Dequed  userUpdateQueue : {0} ",uInfo);
				if(uInfo.updateType == ZIDEntities.APPACCOUNT)
				{
					notifyToAppAccountService(uInfo);
				}
				else
				{
					notifyRemoteServices(uInfo.zid,uInfo.controlQueryString,uInfo.sOrgs,uInfo.appAccs);
				}
				
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING,null, e);
			}
			
		}
	}

	private void notifyRemoteServices(long zuid,String invokeURL,List<ServiceOrg> sOrgs,List<AppAccount> appAccs) throws Exception
	{
		// The ZUID is appended once here; per-service SOIDS and ZAAIDS parameters are added after
		// it.
		invokeURL = invokeURL+"&ZUID="+zuid;
		Collection<Service> serviceList = CSPersistenceAPIImpl.getUserServices(zuid);
		Set<String> serviceSet = new HashSet<String>();
		if(serviceList != null )
		{
			for (Service aService : serviceList)
			{
				// A service opts out by setting notify.email.change to anything but "true"; a
				// missing setting counts as "true".
				if("true".equals(AppConfiguration.getInstance(aService.getServiceName()).getValue("notify.email.change", "true")))
				{
					serviceSet.add(aService.getServiceName());
				}
			}
			logger.log(Level.INFO, "Sending Notification to services : {0}",serviceSet);
		}
		
		Map<String,String> serviceOrgIdMap = new HashMap<String,String>();
		if(sOrgs != null && !sOrgs.isEmpty()){
			for(ServiceOrg sorg : sOrgs)
			{
				int type = sorg.getOrgType();
				// Org types that do not resolve are skipped, so neither their service nor their
				// ZSOID is added.
				OrgType sot = OrgType.valueOf(type, true, false);
				if(sot==null)
				{
					continue;
				}
				String serviceName = sot.getServiceName();
				serviceSet.add(serviceName);
				serviceName = serviceName.toLowerCase();
				// Builds a comma-separated ID list per lower-cased service name, e.g. two orgs of
				// the same type with ZSOIDs 11 and 12 give "11,12".
				if(serviceOrgIdMap.containsKey(serviceName))
				{
					String ids = serviceOrgIdMap.get(serviceName)+","+sorg.getZSOID();
					serviceOrgIdMap.put(serviceName, ids);
				}
				else
				{
					serviceOrgIdMap.put(serviceName, sorg.getZSOID()+"");
				}
			}
		}
		
		Map<String,String> appAccountIdMap = new HashMap<String,String>();
		if(appAccs != null && !appAccs.isEmpty()){
			for(AppAccount ap : appAccs)
			{
				String serviceName = ap.getAppName();
				serviceSet.add(serviceName);
				serviceName = serviceName.toLowerCase();
				if(appAccountIdMap.containsKey(serviceName))
				{
					String ids = appAccountIdMap.get(serviceName)+","+ap.getZaaid();
					appAccountIdMap.put(serviceName, ids);
				}
				else
				{
					appAccountIdMap.put(serviceName, ap.getZaaid());
				}
			}
		}
		if(serviceSet.isEmpty())
		{
			logger.log(Level.WARNING, "@@@IAM_INFO_REMOTE_SERVICE_NOTIFICATION Skipped - No used services found for the user ZUID {0}", zuid);
			return;
		}
		StringBuilder controlURLsb = new StringBuilder (invokeURL);
		for(String service : serviceSet)
		{
			// The IAM's own service is not notified; e.g. with query "?op=x", ZUID 5 and SOIDs
			// "11", that service receives "?op=x&ZUID=5&SOIDS=11". controlURLsb gathers every
			// service's parameters for one combined audit entry, while each service gets only its
			// own.
			if(service != null && !iamservice.equals(service) )
			{
				String params = "";
				String serviceName = service.toLowerCase();
				if(serviceOrgIdMap.containsKey(serviceName))
				{
					 params = "&SOIDS="+serviceOrgIdMap.get(serviceName);
				}
				if(appAccountIdMap.containsKey(serviceName))
				{
					params = params+"&ZAAIDS="+appAccountIdMap.get(serviceName);
				}
				controlURLsb.append(params);
				Service serv = Util.SERVICEAPI.getService(serviceName);
				if(serv != null)
				{
					notify(zuid, serv,invokeURL+params);
				}
			}
		}
		// Written as a success after the loop whatever the individual notify calls returned;
		// failed attempts were already audited inside notify.
		auditUserUpdate(zuid, controlURLsb.toString(),true);
	}
	
	/**
	 * Sends up to three requests with 5000 ms sleeps after each failure, so a service that never
	 * answers RESULT=true costs three failure audits and about 15 seconds of this thread; returns
	 * whether any attempt succeeded.
	 */
	private static boolean notify(long zid,Service service,String invokeURL) throws Exception {
		String url = getControlURL(service)+invokeURL;
		int attempted = 0;
		int retry = 3;
		int delay = 5000;
		while( attempted < retry )
		{
			Properties props = Util.getResponseAsProperties(url);
			if(Boolean.parseBoolean(props.getProperty("RESULT")))
			{
				logger.log(Level.FINE,"Remote Service notification successful : {0}", url);
				return true;
			}
			logger.log(Level.WARNING,"Remote Service notification failed : {0}", url);
			auditUserUpdate(zid, url,false);
			attempted++;
			try {
				Thread.sleep(delay);
			}catch (Exception ex) {
				logger.log(Level.WARNING,"@@@UserUpdateDispatcher Exception occured while delaying thread", ex);
			}
		}
		return false;
	}
	
	public static String getControlURL(Service service) throws Exception
	{
		// Prefixes the service's web URL, the control path and a signature parameter to the
		// caller's query string.
		return service.getWebUrl()+"/internal/iamcontrolurl?iamcontrol=true&iscsignature="+SecurityUtil.sign("iam");
	}
	

	private static void auditUserUpdate(long zuid, String url,boolean status) {
		try {
			CSPersistenceAPIImpl.addUserUpdateAudit(zuid, url, status ? 1 :0);
		} catch (Exception e) {
			logger.log(Level.WARNING,null,e);
		}
		
	}
	/**
	 * Handles one named service, skipped when unknown or when it is the IAM itself; success is
	 * audited here since notify only audits failures.
	 */
	private void notifyToAppAccountService(UserUpdateInfo uinfo) throws Exception
	{
		Service service = Util.SERVICEAPI.getService(uinfo.serviceName);
		if(service != null && !iamservice.equals(service.getServiceName()))
		{
			String invokeURL = uinfo.controlQueryString+"&ZUID="+uinfo.zid;
			if(notify(uinfo.zid, service,invokeURL))
			{
				auditUserUpdate(uinfo.zid, invokeURL,true);
			}
		}
	}

	public static class  UserUpdateInfo
	{
		/**
		 * Defaults describe a user update; the app-account constructor switches updateType, which
		 * decides the path run takes.
		 */
		long zid = -1;
	 	
		String controlQueryString = "";
		List<ServiceOrg> sOrgs = null;
		String serviceName = null;
		ZIDEntities updateType = ZIDEntities.USER;
		List<AppAccount> appAccs = null;
		public UserUpdateInfo(long ZUID,String controlQueryString, List<ServiceOrg>sorgs , List<AppAccount> appAccs)
		{
			this.zid = ZUID;
			this.controlQueryString =  controlQueryString;
			this.sOrgs = sorgs;
			this.appAccs = appAccs;
		}
		
		public UserUpdateInfo(String zaaid,String controlQueryString, String serviceName)
		{
			// The zaaid string is parsed here, so a non-numeric value throws NumberFormatException
			// in the caller of enQ, before anything is queued.
			this.zid = Long.parseLong(zaaid);
			this.controlQueryString = controlQueryString;
			this.serviceName = serviceName;
			this.updateType = ZIDEntities.APPACCOUNT;
		}
		
		@Override
		public String toString()
		{
			return "ZUID = "+zid+" , Control Query String = "+controlQueryString+" , ServiceOrgs = "+sOrgs+", type = "+updateType+", serviceName = "+serviceName;
		}
	}
	
	public static long getQueueSize()
	{
		return userUpdateQueue.size();
	}
	
}
