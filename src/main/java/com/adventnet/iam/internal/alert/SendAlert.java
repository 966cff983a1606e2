/*
 * Fans an alert out to each delivery channel that configuration enables. sendAlert walks the
 * AlertSubsciberConstants channels, and for each one whose "suspicious.activity.<channel>.alert"
 * flag is true it wraps the alert data in a SendAlert task and submits it to that channel's
 * executor. runTask later passes the stored fields to the channel's subscriber object, so the
 * sending happens off the calling thread. Each channel constant builds its subscriber once, by
 * reflection, when the enum is initialised.
 */
package com.adventnet.iam.internal.alert;

import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.SendMail;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendAlert extends TaskRunnable
{
	private User user;
	private SendMail.MailType mType;
	private AlertSubsciberConstants alertConst;
	private AccountsInternalConst.Services service;
	private Map<String, String> data = new HashMap<String, String>();
	public static final String SIGNIN_ALERT_MAIL_PROPERTY = "SIGNIN_ALERT_MAIL_PROPERTY";
	private static final Logger LOGGER = Logger.getLogger(SendAlert.class.getName());
	
	/**
	 * Private so that tasks are built only by sendAlert, one per enabled channel, all sharing the
	 * same data map.
	 */
	private SendAlert(AlertSubsciberConstants alertConst,SendMail.MailType mType,User user,Map<String, String> data,AccountsInternalConst.Services service) 
	{
		this.alertConst = alertConst;
		this.mType = mType;
		this.user = user;
		this.data = data;
		this.service = service;
	}
	
	public static enum AlertSubsciberConstants
	{
		/**
		 * Only MAIL names a subscriber class; SMS and PUSH_NOTIFY pass null, so their subObj and
		 * threadPool are left unset.
		 */
		MAIL(AlertMailSubscriber.class, TaskExecutor.ExecutorConstants.MailAlertExecutor),SMS(null,TaskExecutor.ExecutorConstants.SMSAlertExecutor),PUSH_NOTIFY(null,TaskExecutor.ExecutorConstants.PushNotifyAlertExecutor);
		
		AlertSubscriberInterface subObj;
		TaskExecutor.ExecutorConstants threadPool;

		AlertSubsciberConstants(Class<?> classObj,TaskExecutor.ExecutorConstants exeConst) 
		{
			try 
			{
				if(classObj != null)
				{
					// Needs an accessible no-argument constructor; a failure is logged and leaves
					// the constant without a subscriber.
					subObj = (AlertSubscriberInterface) classObj.newInstance();
					threadPool = exeConst;
				}
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.WARNING, "Exception while initializing alert subscribers " , e);
			}
		}
		public boolean isEnabled()
		{
			// The key is built from the lowercased constant name, so MAIL reads
			// suspicious.activity.mail.alert; a missing key counts as disabled.
			return Boolean.parseBoolean(AccountsConfiguration.getConfiguration("suspicious.activity."+name().toLowerCase()+".alert", "false"));
		}
		public AlertSubscriberInterface getSubscriberObject()
		{
			return subObj;
		}
		public TaskExecutor.ExecutorConstants getThreadPoolExecutor()
		{
			return threadPool;
		}
	}
	
	public static void sendAlert(SendMail.MailType mailType,User user,Map<String, String> data,AccountsInternalConst.Services service) throws Exception
	{
		for(AlertSubsciberConstants subscriber : AlertSubsciberConstants.values())
		{
			if(subscriber.isEnabled())
			{
				SendAlert alert = new SendAlert(subscriber, mailType, user, data, service);
				TaskExecutor.getInstance(subscriber.getThreadPoolExecutor()).submitTask(alert);
			}
				
		}
	}

	@Override
	public void runTask() 
	{
		// Runs on the executor thread chosen for this task's channel.
		alertConst.getSubscriberObject().sendSubscriberAlert(mType, user, data, service);
	}

}
