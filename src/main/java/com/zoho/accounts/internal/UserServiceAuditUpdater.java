/*
 * Records, off the caller's thread, that a user has used a given service. enQueue builds a task
 * from its arguments and submits it to the audit executor. Later, runTask checks for a
 * used-account record and then for a user-app entry, and only when neither exists does it post a
 * new user-app entry and, if enabled, write a member audit. Each task keeps its own field values
 * and no other mutable state. Failures in both the submit and the run step are logged, not thrown.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.UserAccount;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.audit.WriteAuditToKafka;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserServiceAuditUpdater extends TaskRunnable
{
	private static final Logger LOGGER = Logger.getLogger(UserServiceAuditUpdater.class.getName());
	/**
	 * -1 marks an unset value; runTask does nothing unless both zuid and serviceId differ from -1.
	 */
	private long zuid = -1L; 
	private int serviceId = -1; 
	private long time = -1L; 
	private String ipAddress = null;
	/**
	 * When this is true, runTask skips all work for the task.
	 */
	private Boolean isClientUser = false;
	private String userAgent = null;
	UserServiceAuditUpdater(long zuid,int serviceId,long time,String ipAddress,boolean isClientUser,String userAgent)
	{
		this.zuid = zuid;
		this.serviceId = serviceId;
		this.time = time;
		this.ipAddress = ipAddress;
		this.isClientUser = isClientUser;
		this.userAgent = userAgent;
	}
	public void runTask()
	{
		if(this.zuid != -1L && this.serviceId != -1 && !isClientUser)
		{
			String appName = ProtoUtil.getServiceName(this.serviceId);
			try
			{
				// Falls back to the numeric id as text when no service name is found, e.g.
				// serviceId 42 with no registered name gives appName "42".
				appName = appName != null ? appName : String.valueOf(serviceId);
				
				// A non-null used account means the user is already recorded for this app, so
				// nothing further happens.
				UserAccount ua = Util.USERAPI.getUsedAccount(zuid, appName);
				if(ua==null)
				{
					// Second check: a user-app lookup for this service filtered by the user's
					// zuid. A new entry is posted only when this also returns null, so a repeat
					// run after a successful post finds the entry and stops.
					SystemResourceProto.UserApp uapp = (SystemResourceProto.UserApp) RestProtoUtil.GET(SystemResource.getUserAppURI(serviceId).getQueryString().setCriteria(new Criteria(SystemResource.RESOURCE.USERAPP.ZUID,zuid)).build());
					if(uapp==null)
					{
						SystemResourceProto.UserApp.Builder uaBuilder = SystemResourceProto.UserApp.newBuilder().setAppId(String.valueOf(serviceId)).setZuid(String.valueOf(zuid)).setIpAddress(this.ipAddress);
						RestProtoUtil.POST(SystemResource.getUserAppURI(), uaBuilder.build());
						// The member audit is written only when the flag is on, and only after the
						// POST returned without throwing.
						if(AccountsConfiguration.ENABLE_DFS_AUDIT.toBooleanValue())
						{
							WriteAuditToKafka.appAccountMemberAudit(RestProtoUtil.getZAIDFromZUID(zuid), appName, String.valueOf(zuid), "User", appName, this.ipAddress, this.time,this.userAgent);
						}
					}
				}
			}
			catch(IAMException ex)
			{
				// Logging defaults to on. When it is configured off, only Z102 errors are silenced
				// and every other error code is still logged.
				boolean logsenable = "true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("logsforuserapp.enable", "true"));
				if(logsenable || !"Z102".equals(ex.getErrorCodeObj().getErrorCode()))
				{
					LOGGER.log(Level.WARNING, "@@@@USERSERVICEAUDITUPDATER: error in proxy build auditAccountCreation for ZUID "+this.zuid, ex);
				}
			}
		}
	}
	public static void enQueue(long zuid,int serviceId,long time,String ipAddress,boolean isClientUser,String userAgent)
	{
		String appName = ProtoUtil.getServiceName(serviceId);
		// Calls for AaaServer are dropped before any task is built.
		if("AaaServer".equalsIgnoreCase(appName)) return;
		// A missing user agent is filled from the current HTTP request, if there is one, before
		// the task is queued; otherwise it stays null.
		if(userAgent==null)
		{
			HttpServletRequest request = IAMUtil.getCurrentRequest();
			if(request!=null)
			{
				userAgent = com.zoho.accounts.internal.util.Util.getUserAgent(request,240);
			}
		}
		UserServiceAuditUpdater usau = new UserServiceAuditUpdater(zuid, serviceId, time, ipAddress, isClientUser, userAgent);
		try
		{
			// A submit failure is logged and swallowed, so the caller is not told and no audit is
			// recorded for this call.
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(usau);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "@@@@USERSERVICEAUDITUPDATER: Exception ",e);
		}
	}
	/**
	 * Defaults isClientUser to false.
	 */
	public static void enQueue(long zuid,int serviceId,long time,String ipAddress,String userAgent)
	{
		enQueue(zuid,serviceId,time,ipAddress,false,userAgent);
	}
	/**
	 * Also leaves the user agent null, so enQueue tries to read it from the current request.
	 */
	public static void enQueue(long zuid,int serviceId,long time,String ipAddress)
	{
		enQueue(zuid,serviceId,time,ipAddress,false,null);
	}
}
