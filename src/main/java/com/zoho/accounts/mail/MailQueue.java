/*
 * Runs a SendMail delivery as a task on the notification executor and resubmits the same task
 * after each failure until a configured limit is reached. allocate submits the task and reports
 * whether submission worked. runTask calls sendInstantMail. When that throws, it counts the
 * failure, posts a status carrying the running count and, while still under the limit, schedules
 * this same instance again. Because the object itself is resubmitted, failedCount carries across
 * attempts.
 */
package com.zoho.accounts.mail;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.resource.ResourceException;
import com.zoho.resource.task.TaskExecutor;
import com.zoho.resource.task.TaskRunnable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MailQueue extends TaskRunnable
{
    private static final Logger LOGGER = Logger.getLogger(MailQueue.class.getName());
    
    private SendMail sendMail = null;
    
    private int failedCount = 0;
    
    public MailQueue(SendMail sendMail)
    {
        this.sendMail=sendMail;
    }
    
    public static boolean allocate(SendMail sendMail)
    {
    	MailQueue mailQueue = new MailQueue(sendMail);
    	
    	return MailQueue.allocate(mailQueue);
    }
    
    /**
     * Returns false, after logging, when getting the executor or submitting throws. The task then
     * does not run.
     */
    public static boolean allocate(MailQueue mailQueue) 
    {
		try 
		{
			TaskExecutor.getInstance(TaskExecutor.ExecutorConstants.NotificationExecutor).submitTask(mailQueue);
			
			return true;
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Exception whlile scheduling the mail task ", e);
		}
		
		return false;
    }

    @Override
    public void runTask()
    {
        if(sendMail!=null)
        {    
            try
            {
                sendMail.sendInstantMail();
            }
            catch(Exception e)
            {
                LOGGER.log(Level.WARNING, "@@@@@@MAILQUEUE: Error in send transporting message :: ",e);
                
                try
                {
                    updateFailedStatusAndtrigger();
                }
                catch(ResourceException rex)
                {
                    LOGGER.log(Level.WARNING, "@@@@@@MAILQUEUE: Exception in updating mail status :: ",rex);
                }    
            }
        }
    }
    
    /**
     * Posts status 0 while retries remain and status 2 once the limit is reached. With a limit of
     * 3, the first two failures post (0,1) and (0,2) and resubmit. The third posts (2,3) and
     * stops.
     */
    private void updateFailedStatusAndtrigger() throws ResourceException
    {
        boolean triggerAgain = true;
        
        int status = 0;
        
        if(incrementAndCheckIsFailCountExceeded())
        {
            status = 2;
            
            triggerAgain = false;
        }
        
        // The status is posted before resubmitting. If postMailStatusQueue throws, no resubmit
        // happens and runTask logs the ResourceException.
        sendMail.postMailStatusQueue(status,getFailedCount());
            
        if(triggerAgain)
        {    
            MailQueue.allocate(this);
        }    
    }
    
    private boolean incrementAndCheckIsFailCountExceeded()
    {
        incrementFailCount();
        
        return isFailCountExceeded();
    }
    
    private void incrementFailCount()
    {
    	failedCount++;
    }
    
    private int getFailedCount()
    {
        return failedCount;
    }
    
    private boolean isFailCountExceeded()
    {
        return failedCount >= AccountsConfiguration.MAIL_FAILCOUNT_LIMIT.toIntValue();
    }
}
