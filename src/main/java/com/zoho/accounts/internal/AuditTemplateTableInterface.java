/*
 * Supplies the audit template table instance ID. It caches the value that AccountsSetup returns
 * and fetches it again whenever the cached value fails Util.isValidString.
 */
package com.zoho.accounts.internal;

import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.TemplateTableInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditTemplateTableInterface implements TemplateTableInterface{

    public static final Logger LOGGER = Logger.getLogger(AuditTemplateTableInterface.class.getName());
    
    private String instanceID = null;
   
    @Override
    public void reInitInstanceID(){
        // A failure is logged and leaves the previous ID unchanged.
        try{
            this.instanceID= AccountsSetup.getInstance().auditTemplateTableInstanceID();
        }catch(Exception ie){
            LOGGER.log(Level.WARNING, "instance ID exception ", ie);
        }
    }
    
    @Override
    public String getInstanceID(){
        // Null or invalid IDs trigger a refetch, so a failed lookup is retried on the next call.
        if(!Util.isValidString(this.instanceID))
        {
            reInitInstanceID();
        }
        return this.instanceID;
    }
}
