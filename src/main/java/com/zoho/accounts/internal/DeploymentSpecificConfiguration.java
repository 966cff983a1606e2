/*
 * Loads configuration rows for every deployment once and answers lookups for the current
 * deployment, which is named in a file under the conf path. getConfiguration loads lazily through
 * initDeploymentConfigurations, which calls the synchronized reInitDeploymentConfigurations. The
 * three static fields are shared by all callers, and clearConfigMap resets them so the next lookup
 * reloads everything.
 */
package com.zoho.accounts.internal;

import com.adventnet.zoho.Main;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.resource.Criteria;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.util.RESTUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is to get the deployment specific configurations for each server
 * */
public class DeploymentSpecificConfiguration
{

    /**
     * Set to true only after a complete, successful load, and set back to false by clearConfigMap.
     */
    private static Boolean isInited = false;
    /**
     * Keys are the config name, an underscore, then the deployment name, so a config named timeout
     * for EU1 is stored as timeout_EU1. It holds the entries of all deployments, not only the
     * current one.
     */
    private static Map<String,AppResourceProto.DeploymentConfig> configMap = null;
    private static final Logger LOGGER = Logger.getLogger(DeploymentSpecificConfiguration.class.getName());
    /**
     * Stays DEP until the deployment file has been read successfully.
     */
    private static DEPLOYMENTS deployment = DEPLOYMENTS.DEP;

    /**
     * This method used to get is initialized
     * @return isInited
     * */
    public static boolean isInited()
    {
        return isInited;
    }

    /**
     * enum types of DEPLOYMENTS
     * */
    public enum DEPLOYMENTS
    {
        SV4,NY4,LZ,LZRO,DEFAULT,US,EU1,EU2,DEP,US3,US4,CN1,CN2,CN3,IN1,IN2,AU1,AU2
    }

    /**
     * This method to init the deployment specific configs
     * */
    public static void initDeploymentConfigurations()
    {
        synchronized(isInited)
        {
            // The reload method repeats this check under its own lock, so a caller that waited for
            // another caller's load does not load again.
            if(!isInited())
            {
                reInitDeploymentConfigurations();
            }
        }
    }

    /**
     * This method reads the current deployment from the deployment file and loads the configurations of all deployments
     * */
    private static synchronized void reInitDeploymentConfigurations()
    {
        BufferedReader br = null;
        File file = null;
        if(!isInited())
        {
            try
            {
                Map<String,AppResourceProto.DeploymentConfig> map = new HashMap<String, AppResourceProto.DeploymentConfig>();
                file = new File(getDeploymentFilePath());
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                // The first line must match a DEPLOYMENTS constant exactly. An unknown name, or a
                // null line from an empty file, throws and is caught below, which leaves isInited
                // false so that a later lookup tries again.
                deployment = DEPLOYMENTS.valueOf(br.readLine());

                // Runs one REST query per constant, filtering DEPLOYMENTCONFIG rows by
                // DEPLOYMENT_NAME; a deployment without rows adds nothing.
                for(DEPLOYMENTS dep : DEPLOYMENTS.values())
                {
                    AppResource.DeploymentConfigURI uri = AppResource.getDeploymentConfigURI();
                    uri.getQueryString().setCriteria( new Criteria( AppResource.RESOURCE.DEPLOYMENTCONFIG.table(), AppResource.RESOURCE.DEPLOYMENTCONFIG.DEPLOYMENT_NAME.name(), Criteria.Comparator.EQUALS,dep.name(),false));
                    AppResourceProto.DeploymentConfig[] configs = uri.GETS();

                    if(configs != null && configs.length > 0)
                    {
                        for(AppResourceProto.DeploymentConfig c : configs)
                        {
                            // When one deployment has two rows with the same config name, the
                            // later row overwrites the earlier one.
                            map.put(c.getConfigName()+"_"+dep,c);
                        }
                    }
                }
                RESTProperties.getDefaultInstance().setDeployment( deployment.name() );
                LOGGER.log(Level.INFO, "{0} Deployment[ {2} ]Specific Configurations Loadded !!! {1}", new Object[]{ map.size() ,map,deployment });
                // The map is published only after every query has succeeded, so a failure partway
                // through leaves configMap as it was.
                configMap = map;
                isInited = true;
            }
            catch(Exception e)
            {
                LOGGER.log(Level.WARNING, "Error in init deployment configurations", e);
            }
            finally
            {
                RESTUtil.safeClose(br);
            }
        }
    }

    /**
     * Get file path of the deployment file
     * @return deployment file path
     * */
    private static String getDeploymentFilePath()
    {
        StringBuilder builder = new StringBuilder().append(Main.getConfPath()).append("/").append("Accounts").append("/deployment");
        return builder.toString();
    }

    public static String getConfiguration(String confName,String defaultValue)
    {
        String confValue=null;
        // If loading fails, configMap stays null and the get below throws a NullPointerException.
        // That exception is caught, so the default value is returned.
        if(!isInited() || configMap == null)
        {
            initDeploymentConfigurations();
        }
        try
        {
            // With deployment US3, getConfiguration("x", "d") looks up the key x_US3.
            AppResourceProto.DeploymentConfig conf = configMap.get(confName+"_"+ deployment);
            if(conf != null)
            {
                confValue = conf.getConfigValue();
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, "error in get deployment specific config",e);
        }
        // A missing entry and an entry whose value is null both fall back to defaultValue.
        if(confValue == null)
        {
            confValue = defaultValue;
        }
        return confValue;
    }

    public static void clearConfigMap()
    {
        // Only resets the state; the next getConfiguration call reads the deployment file again
        // and reloads all configs.
        isInited = false;
        configMap = null;
        LOGGER.log(Level.INFO, "Cleared Deployment Specific Config "+new Date());
    }

    public static String getDeployment(){
        return deployment.name();
    }
}
