/*
 * Timer task that reloads the controller's static settings and then the sync configuration,
 * logging the loader output. It does nothing until ColDBPropsUtil reports the properties as
 * loaded, or when auto-loading is switched off by system property.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.admin.ColDBPropsUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropsLoader extends TimerTask {
    public static final Logger LOGGER = Logger.getLogger(GeoDataPopulator.class.getName());
    /**
    * Reloads the props from the Props API(ColDBPropsAPI). 
    *        
    **/
    @Override
    public void run() {
        Thread.currentThread().setName("PropsLoader - Thread - "+Thread.currentThread().getId()+" - "+System.currentTimeMillis());
        // The reload is on by default when the property is absent. Any value other than a
        // case-insensitive "true" turns it off.
        boolean loadProps = Boolean.parseBoolean(System.getProperty("coldb.auto.load.prop.enable", "true"));
        if(loadProps) 
        {
            try 
            {
                if(ColDBPropsUtil.isPropertiesLoaded()) 
                {
                    ChangeDataController.loadStaticVariables();             
                    StringBuffer loaderStr = SyncConfigurationUtil.loadSyncConfigurationUtil();
                    LOGGER.log(Level.INFO, "Props reloaded successfully \n {0}", loaderStr.toString());
                }
            }
            catch(Exception ex)
            {
                // Failures are logged and not rethrown, so an exception does not cancel the Timer
                // and later runs still happen.
                LOGGER.log(Level.SEVERE, "Exception while loading the props into system props", ex);
            }
        }
    };
}
