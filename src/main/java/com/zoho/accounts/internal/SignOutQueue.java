/*
 * Performs sign-out cleanup asynchronously as a task submitted to the sign-out executor. An
 * IDLE_SESSION task deletes the user's all-domain tokens for the given raw ADT when the session
 * has gone idle longer than the ticket allows. An EXISTING_SESSION task deletes the token pair for
 * the ADT unconditionally. The static enq overloads build the matching task and submit it, and
 * submission failures are logged rather than thrown to the caller.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.Ticket;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.URI;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SignOutQueue extends TaskRunnable {

  private static final Logger LOGGER = Logger.getLogger(SignOutQueue.class.getName());

  enum SignOutType {
    IDLE_SESSION,
    EXISTING_SESSION
  }

  Ticket ticket;
  String rawAdt;
  long auditedTime;
  long lastAccessedTime;
  SignOutType type;
  
  SignOutQueue(Ticket ticket, String rawADT, long auditedTime, long lastAccessedTime) {
    this.ticket = ticket;
    this.rawAdt = rawADT;
    this.auditedTime = auditedTime;
    this.lastAccessedTime = lastAccessedTime;
    this.type = SignOutType.IDLE_SESSION;
  }

  /**
   * auditedTime and lastAccessedTime stay 0 here because the EXISTING_SESSION path never reads
   * them.
   */
  SignOutQueue(Ticket ticket, String rawADT) {
    this.ticket = ticket;
    this.rawAdt = rawADT;
    this.type = SignOutType.EXISTING_SESSION;
  }

  public static void enq(Ticket ticket, String rawADT, long auditedTime, long lastAccessedTime) {
    try {
      TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.SignOutExecutor).submitTask(new SignOutQueue(ticket, rawADT, auditedTime, lastAccessedTime));
    }
    catch (Exception e) {
      LOGGER.log(Level.WARNING, "@@@@SIGNOUTQUEUE: Exception while initiating thread to cleanup DB ticket", e);
    }
  }

  public static void enq(Ticket ticket, String rawADT) {
    try {
      TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.SignOutExecutor).submitTask(new SignOutQueue(ticket, rawADT));
    }
    catch (Exception e) {
      LOGGER.log(Level.WARNING, "@@@@SIGNOUTQUEUE: Exception while initiating thread to cleanup DB ticket", e);
    }
  }

  @Override
  public void runTask() {

    switch (type) {
      case IDLE_SESSION:
        // An idle timeout of zero or less means no idle limit, so the task does nothing.
        if (ticket.getIdleSessionTimeOut() > 0) {
  
          // The timeout is in minutes and is converted to milliseconds, for example 30 becomes
          // 1,800,000. The 60000L literal makes the product a long.
          long allowedIdleTimemsec = ticket.getIdleSessionTimeOut() * 60000L;
          
          try {
            // For example, with lastAccessedTime 1,000,000 and a 30-minute timeout the limit is
            // 2,800,000. An auditedTime of 3,000,000 deletes the tokens, while an auditedTime
            // exactly equal to the limit does not.
            if ((lastAccessedTime + allowedIdleTimemsec) < auditedTime) {
              URI authtokenURI = Accounts.getUserAllDomainsTokenURI(ticket.getZaid(), ticket.getZuid(), rawAdt);
              authtokenURI.addAttribute("signout_type", AccountsConstants.AuditOperation.SIGN_OUT_SCHEDULER.dbValue());
              authtokenURI.addAttribute("arm.only.exclude.sql", "true");
              authtokenURI.DELETE();
            }
          }
          catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@@SIGNOUTQUEUE: Exception while fetching DB ticket", e);
          }
        }
        break;
      case EXISTING_SESSION:
        try {
          // Failures are logged per task, so one bad ticket does not stop other queued sign-outs.
          Util.deleteTokenPairADTToken(ticket, rawAdt);
        }
        catch (Exception e) {
          LOGGER.log(Level.WARNING, "@@@@SIGNOUTQUEUE: Exception while fetching DB ticket", e);
        }
        break;
    }
  }
}
