/*
 * Records a user's sign-in device details in the background. The public enqueue overloads build a
 * task and submit it to the default TaskExecutor, and runTask later writes to the user's sign-in
 * user-agent resource. POST creates an entry with the user-agent id, device and browser under a
 * location. PUT targets existing entries, matched by device and browser under a valid location or
 * otherwise by user-agent id. Any other method does nothing, and failures are logged, never
 * rethrown.
 */
package com.zoho.accounts.internal.signin;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserSigninDeviceUpdater extends TaskRunnable {
	
	private User user = null;
	private String location = null;
	private String device = null;
	private String browser = null;
	private long userAgentId = -1;
	private Transferer.Method httpMethod = null;
	private static final Logger LOGGER = Logger.getLogger(UserSigninDeviceUpdater.class.getName());
	
	/**
	 * Private, so that tasks are built only through enqueue.
	 */
	private UserSigninDeviceUpdater(User user,String location, long userAgentId,String device, String browser, Transferer.Method httpMethod) {
		this.user = user;
		this.location = location;
		this.device = device;
		this.browser = browser;
		this.userAgentId = userAgentId;
		this.httpMethod = httpMethod;
	}
	
	public static void enqueue(User user,String location, long userAgentId,String device, String browser, Transferer.Method httpMethod) {
		enqueue(new UserSigninDeviceUpdater(user, location, userAgentId, device, browser, httpMethod));
	}

	/**
	 * A user-agent id of -1 is passed here, so PUT relies on the location, device and browser
	 * criteria.
	 */
	public static void enqueue(User user,String location,String device, String browser, Transferer.Method httpMethod) {
		enqueue(user, location, -1L, device,browser, httpMethod);
	}

	/**
	 * Location, device and browser are null, so a PUT has only the user-agent id to match on.
	 */
	public static void enqueue(User user, long userAgentId,  Transferer.Method httpMethod) {
		enqueue(user, null, userAgentId,null, null, httpMethod);
	}
	
	/**
	 * Catches every exception from submission, so a scheduling failure only logs a warning and the
	 * caller continues.
	 */
	private static void enqueue(UserSigninDeviceUpdater obj) {
		try {
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.Default).submitTask(obj);
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING,"Exception while scheduling user device details update task",e);
		}
	}
	
	public void runTask() {
		try {
			// Enum identity check; GET, DELETE or a null method fall through both branches and do
			// nothing.
			if(httpMethod == Transferer.Method.POST) {
				AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent agent = AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent.newBuilder().setUserAgentId(userAgentId).setDevice(device).setBrowser(browser).build();
				Accounts.getUserSigninUserAgentURI(user.getZaid(),Long.valueOf(user.getZUID()),location).POST(agent);
			}
			else if(httpMethod == Transferer.Method.PUT) {
				Accounts.UserSigninUserAgentURI uri = null;
				if(Util.isValid(location)) {
					// With a valid location, entries are matched by device and browser together.
					uri = Accounts.getUserSigninUserAgentURI(user.getZaid(),Long.valueOf(user.getZUID()),location).getQueryString()
							.setCriteria(new Criteria(Accounts.RESOURCE.USERSIGNINUSERAGENT.DEVICE,device).and(Accounts.RESOURCE.USERSIGNINUSERAGENT.BROWSER,browser)).build();
				}
				else {
					// Without a valid location, a fixed location token is used and the entry is
					// matched by user-agent id alone.
					uri = Accounts.getUserSigninUserAgentURI(user.getZaid(),Long.valueOf(user.getZUID()),"_@DOUBLE_SLASH@").getQueryString()
							.setCriteria(new Criteria(Accounts.RESOURCE.USERSIGNINUSERAGENT.USER_AGENT_ID,userAgentId)).build();
				}
				
				// Sends an empty UserSigninUserAgent, so the criteria alone pick the entries
				// affected.
				uri.PUT(AccountsProto.Account.User.UserSigninLocation.UserSigninUserAgent.newBuilder().build());				
			}
		}
		catch(ResourceException e) {
			LOGGER.log(Level.WARNING,"Exception while user device details update",e);
		}
	}

}
