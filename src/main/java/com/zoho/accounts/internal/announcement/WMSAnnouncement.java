/*
 * Pushes announcements of the WMS type to a user in the background. When enable.wms.announcement
 * is "true", enqueue builds a task for the user and ticket and schedules it on the notification
 * executor with a 30-second delay. runTask checks each announcement's status and period and asks
 * its handler whether it applies. For each one that applies it renders the screen template, sends
 * it over a token-pair ticket, and records the announcement as NOTIFIED. Scheduling and run
 * failures are logged, not thrown.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.Authenticator;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.templateengine.ScreenTemplateLoader;
import com.zoho.accounts.templateengine.TemplateLoader;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSAnnouncement extends TaskRunnable {

	private static final Logger LOGGER = Logger.getLogger(WMSAnnouncement.class.getName());

	private User user = null;
	private String ticket = null;

	/**
	 * An invalid ticket is rejected with Z101 before anything else. A null user is resolved from
	 * the ticket.
	 */
	WMSAnnouncement(User user, String ticket) throws IAMException {
		if (!Util.isValid(ticket)) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, "Invalid ticket value");
		}
		this.ticket = ticket;
		this.user = user == null ? Util.USERAPI.getTicketUser(ticket) : user;
	}

	public static void enqueue(User user, String ticket) {
		try {
			if ("true".equals(AccountsConfiguration.getConfiguration("enable.wms.announcement", "false"))) {
				WMSAnnouncement wms = new WMSAnnouncement(user, ticket);
				TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.NotificationExecutor).scheduleTaskDelay(wms, 30L,
						TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "@@@@@Exception while scheduling the wms announcmenet task {0}", e);
		}
	}

	@Override
	public void runTask() {
		try {
			List<AppResourceProto.App.AppAnnouncement> wmsAnnouncementList = Announcement
					.getAppAnnouncementList(AccountsInternalConst.AppAnnouncementType.WMS);
			if (wmsAnnouncementList == null || wmsAnnouncementList.isEmpty()) {
				return;
			}
			for (AppResourceProto.App.AppAnnouncement wmsAnnouncement : wmsAnnouncementList) {
				SystemResourceProto.UserAnnouncementStatus status = Util.USERAPI.getUserAnnouncementStatus(user.getZUID(),
						wmsAnnouncement.getAnnouncementId());
				int announcementPeriod = 0;
				// toDays truncates, so a visit 6.5 days ago against a 7-day period gives 6 and the
				// announcement is skipped on this run. A status with no visited time keeps 0.
				if (status != null && status.hasVisitedTime()) {
					announcementPeriod = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - status.getVisitedTime());
				}

				if (status == null || announcementPeriod >= wmsAnnouncement.getPeriodOfDays()) {
					AnnouncementInterface obj = Announcement.getAnnouncementObject(wmsAnnouncement);
					// The handler receives no request or response here, only the user and the
					// announcement.
					if (obj != null && obj.isAnnouncementRequired(null, null, user, wmsAnnouncement)) {
						invoke(wmsAnnouncement, obj);
						long arid = status == null ? 0l : status.getArid();
						Announcement.updateAnnouncmentStatus(user, AccountsInternalConst.AppAnnouncementStatus.NOTIFIED, wmsAnnouncement, arid);
					}
				} else {
					continue;
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "@@@@WMSANNOUNCEMENT: Exception @ invoking to WMS : ZUID :: {0}, Exception : {1} ", new Object[]{user.getZUID(), ex});
		}

	}

	@Override
	public void runNotifyTask() {
		// no implementation
	}

	private void invoke(AppResourceProto.App.AppAnnouncement wmsAnnouncement, AnnouncementInterface obj) throws Exception {

		String serviceName = wmsAnnouncement.getParent().getAppName();
		// The template is looked up by the announcement's name under the parent app's service
		// name. If no template is found, nothing is sent.
		ScreenTemplateLoader stl = new ScreenTemplateLoader(user.getZaid(), serviceName, null);
		stl.findTemplateSource(wmsAnnouncement.getName());
		AccountsProto.Account.AppAccount.Template tpl = stl.getScreenTemplate(wmsAnnouncement.getName());

		if (tpl != null) {
			Map<String, Object> rootMap = new HashMap<>();
			Map<String, Object> dataMap = obj.getDataMap(null, user);

			// The tplMap entries are merged afterwards, so a ztpl key in tplMap would replace the
			// handler's data.
			rootMap.put("ztpl", dataMap);
			Map<String, Object> tplMap = TemplateLoader.getTemplateMap(user.getZaid(), serviceName, null, null, null);
			if (tplMap != null) {
				rootMap.putAll(tplMap);
			}
			String templateHtml = TemplateLoader.loadString(wmsAnnouncement.getName(), tpl.getTemplateHtml(), user.getLanguage(), rootMap);

			// Only a token-pair ticket whose auth token resolves gets the rendered HTML. Otherwise
			// nothing is sent, yet runTask still records NOTIFIED.
			if (AccountsUtil.isTokenPair(ticket)) {
				AccountsProto.Account.User.UserAllDomainsToken.TokenPairAuthToken token = Authenticator.getTokenPairAPIAuthToken(ticket);
				if (token != null) {
					AccountsSetup.getInstance().sendTicketMessage(String.valueOf(user.getZUID()), token.getAuthToken(), templateHtml);
				}
			}
		}
	}

}
