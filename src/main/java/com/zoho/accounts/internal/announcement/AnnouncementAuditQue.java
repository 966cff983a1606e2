/*
 * Persists a user's announcement status in the background. The two static entry points build a
 * UserAnnouncementStatus, wrap it in a task with a delete flag, and submit it to the audit task
 * executor, which later calls runTask. runTask does one of three things: it deletes every status
 * row for the zuid, updates the row named by the status's arid, or looks up a row by zuid and
 * announcement id and then updates it or creates one. Failures at submit time and at run time are
 * logged and not rethrown, so callers never learn whether the write happened.
 */
package com.zoho.accounts.internal.announcement;

import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResource.RESOURCE;
import com.zoho.accounts.SystemResourceProto.UserAnnouncementStatus;
import com.zoho.resource.Criteria;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskExecutor.ExecutorConstants;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AnnouncementAuditQue extends TaskRunnable {
	private static final Logger LOGGER = Logger.getLogger(AnnouncementAuditQue.class.getName());
	
	/**
	 * The status to write; when delete is true only its zuid is set, and it serves as the delete
	 * criteria.
	 */
	private UserAnnouncementStatus userAnnouncementStatus = null;
	private boolean delete = false;
	
	private AnnouncementAuditQue(UserAnnouncementStatus aaAudit, boolean delete) {
		this.userAnnouncementStatus = aaAudit;
		this.delete = delete;
	}

	/**
	 * A submission error is logged at SEVERE and swallowed, so the task is silently dropped.
	 */
	private static void enqueue(AnnouncementAuditQue logoutAuditQue) {
       try {
            TaskExecutor.getInstance(ExecutorConstants.AuditExecutor).submitTask(logoutAuditQue);
        }
        catch (Exception ex) {
           LOGGER.log(Level.SEVERE , "Exception in AnnouncementAudit ::" , ex);
        }
	}

	@Override
	public void runTask() {
		try {
			if(userAnnouncementStatus != null) {
				if(delete) {
					SystemResource.getUserAnnouncementStatusURI().getQueryString()
					.setCriteria(new Criteria(RESOURCE.USERANNOUNCEMENTSTATUS.ZUID, userAnnouncementStatus.getZuid()))
					.build().DELETE();
				} else if(userAnnouncementStatus.getArid() != 0) {
					// A nonzero arid addresses the stored row directly, with no lookup.
					SystemResource.getUserAnnouncementStatusURI(userAnnouncementStatus.getArid())
					.PUT(userAnnouncementStatus);
				} else {
					// Without an arid, the row is found by zuid and announcement id together, so
					// repeated calls for the same pair update one row instead of adding more.
					UserAnnouncementStatus status = SystemResource.getUserAnnouncementStatusURI().getQueryString()
					.setCriteria(new Criteria(RESOURCE.USERANNOUNCEMENTSTATUS.ZUID, userAnnouncementStatus.getZuid())
					.and(RESOURCE.USERANNOUNCEMENTSTATUS.ANNOUNCEMENT_ID, userAnnouncementStatus.getAnnouncementId()))
					.build().GET();
					if(status != null) {
						// The PUT targets the arid of the stored row but sends the new status,
						// which carries no arid of its own.
						SystemResource.getUserAnnouncementStatusURI(status.getArid())
						.PUT(userAnnouncementStatus);
					} else {
						SystemResource.getUserAnnouncementStatusURI().POST(userAnnouncementStatus);						
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING ,"Error in AnnouncementAudit " ,e);
		}
	}
	
	public static void updateUserAnnouncementStatus(long zuid, String annId,int annStatus, long visitedTime, long arid) {
		try {
			UserAnnouncementStatus.Builder la = UserAnnouncementStatus.newBuilder()
			.setZuid(String.valueOf(zuid))
			.setAnnouncementId(annId)
			.setStatus(annStatus)
			.setVisitedTime(visitedTime);
			// An arid of 0 means none was given, so the field stays unset and runTask falls back
			// to the lookup; e.g. arid 0 for announcement "x" updates this user's existing "x"
			// row, or creates one if none exists.
			if(arid != 0L) {
				la.setArid(arid);
			}
			
			AnnouncementAuditQue announcementAuditQue = new AnnouncementAuditQue(la.build(), false);
            enqueue(announcementAuditQue);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE , "Exception while adding announcement audit ::" , e);
		}
	}
	public static void deleteUserAnnouncementStatus(String zuid) {
		try {
			UserAnnouncementStatus userAnnouncementStatus = UserAnnouncementStatus.newBuilder()
			.setZuid(zuid)
			.build();
			// Only the zuid is set, so runTask deletes this user's status rows for all
			// announcements.
			AnnouncementAuditQue announcementAuditQue = new AnnouncementAuditQue(userAnnouncementStatus, true);
			enqueue(announcementAuditQue);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE , "Exception while adding announcement audit ::" , e);
		}
	}
}
