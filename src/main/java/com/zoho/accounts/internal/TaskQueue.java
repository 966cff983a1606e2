/*
 * Runs background tasks that send a user-ticket-clear notification through Redis messaging for
 * each member affected by an update. APPACCOUNT_UPDATE reads app account members through an
 * AccountMember URI built from objs[0..2], fetching batch after batch. SERVICEORG_UPDATE iterates
 * service-org members using objs[0] as an Integer and objs[1] as a numeric String. enqueue submits
 * the task to the notification executor, and NONE does nothing.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.ServiceOrgMember;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountService.AccountMember;
import com.zoho.accounts.messaging.RedisMessageInterface;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskQueue extends TaskRunnable {
    private static final Logger LOGGER = Logger.getLogger(TaskQueue.class.getName());

    public enum OPERATION {
        APPACCOUNT_UPDATE,
        SERVICEORG_UPDATE,
        NONE;
    }
    private OPERATION operation = OPERATION.NONE;
    /**
     * Positional arguments whose count and types depend on the operation; they are not checked
     * until the task runs.
     */
    private Object[] objs = null;

    public TaskQueue(OPERATION operation, Object[] entry) {
        this.operation = operation;
        this.objs = entry;
    }

    private void clearAllAppAccountMembers() {

        try {
            // GETS returns the first batch, and hasNext/next fetch the rest. An exception stops
            // the loop but does not undo notifications already sent.
            Accounts.AccountMemberURI uri = Accounts.getAccountMemberURI(objs[0], objs[1], objs[2]);
            notifyForAppAccountMembers(uri.GETS());
            while (uri.hasNext()) {
                notifyForAppAccountMembers(uri.next());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while executing notify task", e);
        }
    }

    private void clearAllServiceOrgMembers() {

        try {
            // A wrong type in objs[0] or a non-numeric objs[1] throws inside the try and is only
            // logged.
            Iterator<ServiceOrgMember> it = IAMProxy.getInstance().getServiceOrgAPI().getMembersIterator((Integer)objs[0], Long.parseLong((String)objs[1]));
            while (it.hasNext()) {
                ServiceOrgMember som = it.next();

                // Null entries from the iterator are skipped instead of ending the loop.
                if (som != null) {
                    RedisMessageInterface.notifyUserTicketClear(String.valueOf(som.getZUID()));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while executing notify task", e);
        }

    }

    private void notifyForAppAccountMembers(AccountMember[] appMemList) {

        // A null batch counts as empty.
        if (appMemList != null) {
            for (AccountMember appMem : appMemList) {
                RedisMessageInterface.notifyUserTicketClear(appMem.getZid());
            }
        }
    }

    @Override
    public void runTask() {

        // NONE has no case, so such a task completes without doing anything.
        switch (operation) {

        case APPACCOUNT_UPDATE:
            clearAllAppAccountMembers();
            break;

        case SERVICEORG_UPDATE:
            clearAllServiceOrgMembers();
            break;
        }

    }

    /**
     * The varargs become objs as given. Submission failures are logged and the task is dropped,
     * with nothing thrown to the caller.
     */
    public static void enqueue(OPERATION operation, Object ...entry) {

        try {
            TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.NotificationExecutor).submitTask(new TaskQueue(operation, entry));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "@@@@LASTLOGINTIMEUPDATER: Exception while submitting the task :: ", e);
        }
    }
}
