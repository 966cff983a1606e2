/*
 * Records a user's password strength asynchronously. enqueue builds a task holding the account id,
 * user id and strength, and submits it to the audit executor unless the system is in read-only
 * mode. runTask later writes the value into the user's accounts properties with "exclude.audit"
 * set. Failures at both stages are logged, not propagated.
 */
package com.zoho.accounts.internal;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordStrengthUpdater extends TaskRunnable {
    private static final Logger LOGGER = Logger.getLogger(PasswordStrengthUpdater.class.getName());
    private String zaid;
    private String zuid;
    private long passwordStrength;
    
    /**
     * Runs on the executor thread. POSTONPUT writes only the strength field of the properties.
     */
    @Override
    public void runTask() {
        try {
            Accounts.getUserAccountsPropertiesURI(zaid,zuid).addAttribute("exclude.audit", "true").POSTONPUT(AccountsProto.Account.User.UserAccountsProperties.newBuilder().setPasswordStrength(passwordStrength).build());
        }catch (Exception e) {
            LOGGER.log(Level.WARNING,"@@@@PASSWORDSTRENGTH: Exception while executing the task :: ",e);
        }
        
    }
    
    public PasswordStrengthUpdater(String zaid, String zuid, long passwordStrength) {
        this.zaid = zaid;
        this.zuid = zuid;
        this.passwordStrength = passwordStrength;
    }

    /**
     * In read-only mode nothing is submitted, and the strength is not recorded.
     */
    public static void enqueue(String zaid, String zuid, long passwordStrength) {
        try {
            if(!Util.isReadOnlyMode()) {
                TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.AuditExecutor).submitTask(new PasswordStrengthUpdater(zaid,zuid,passwordStrength));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"@@@@PASSWORDSTRENGTH: Exception while submitting the task :: ",e);
        }
    }
}
