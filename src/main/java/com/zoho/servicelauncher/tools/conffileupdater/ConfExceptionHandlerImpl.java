package com.zoho.servicelauncher.tools.conffileupdater;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default ConfExceptionHandler: logs the failure, and asks for the revert of the whole update
 * only when the failed node says failover="true".
 */
public class ConfExceptionHandlerImpl implements ConfExceptionHandler
{
    public static Logger logger = Logger.getLogger(ConfExceptionHandlerImpl.class.getName());

    public int handleException(Exception exception, ConfNode node)
    {
        // A null node prints as "null" here.
        logger.log(Level.WARNING, "Conf change failed for " + node + " : " + exception.getMessage());
        // Compared without regard to case, so "TRUE" also asks for the revert. A null node or an
        // absent attribute only skips the node.
        if(node != null && "true".equalsIgnoreCase(node.getAttribute("failover")))
        {
            return 1;
        }
        return 0;
    }
}
