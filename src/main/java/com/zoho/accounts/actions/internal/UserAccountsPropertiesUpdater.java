/*
 * Servlet that takes a batch of user ids and queues a last-activity time update for each one.
 * doPost reads accessType, accessTime and zuidList and passes them to updateLastActivityTime. That
 * method resolves each ZUID's account id and enqueues the update through LastLoginTimeUpdater.
 */
package com.zoho.accounts.actions.internal;

import com.adventnet.iam.internal.Util;
import com.zoho.accounts.internal.LastLoginTimeUpdater;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.iam2.rest.RestProtoUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class UserAccountsPropertiesUpdater extends HttpServlet {
	
	private static final long	serialVersionUID	= 1L;
	private static final Logger LOGGER = Logger.getLogger(UserAccountsPropertiesUpdater.class.getName());

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String accessType  = request.getParameter("accessType");
			String accessTime  = request.getParameter("accessTime");
			String zuidListStr = request.getParameter("zuidList");
			// If accessType is missing or is not a UserActivityType constant, this line throws.
			// The exception is only logged, and nothing is written to the response.
			updateLastActivityTime(accessTime, AccountsInternalConst.UserActivityType.valueOf(accessType), zuidListStr);
	    } catch (Exception e) {
	    	LOGGER.log(Level.WARNING, "@UserAccountsPropertiesUpdater : Exception ", e);
	    }
	}

	public static void updateLastActivityTime (String timestamp, AccountsInternalConst.UserActivityType activityType, String zuidListStr) {
		try {
			// zuidListStr must be a JSON array of numbers, such as [101,102]. Each number is
			// turned back into a decimal string before the lookup.
			JSONArray zuidArray = new JSONArray(zuidListStr);
			if(zuidArray != null) {
				LOGGER.log(Level.INFO, "@UserAccountsPropertiesUpdater : {0} zuid queued for {1} time updation", new Object[] {zuidArray.length(),activityType.name()});
				for (int i = 0; i < zuidArray.length(); i++) {
					String zuid = String.valueOf(zuidArray.getLong(i));
					String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
					// ZUIDs with no resolvable account id are skipped. A bad timestamp or entry
					// throws, and the catch below ends the whole loop, so later ids are not
					// queued.
					if(Util.isValid(zaid)) {
						LastLoginTimeUpdater.enqueue(zaid, zuid, Long.parseLong(timestamp), null, activityType);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@UserAccountsPropertiesUpdater : Exception while queuing last activity time {0}",e);
		}
	}
}
