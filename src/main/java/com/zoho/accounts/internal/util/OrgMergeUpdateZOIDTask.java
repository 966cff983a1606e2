/*
 * Background task that tells each opted-in service that an org id changed from oldZaid to newZaid
 * during an org merge. For every service whose update.zoid setting is true, it posts fromZoid and
 * toZoid through OrgMergeUtil.getData with the UPDATE_ZOID action. It logs each service whose
 * reply is not the string "true".
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMUtil;
import com.zoho.resource.task.TaskRunnable;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgMergeUpdateZOIDTask extends TaskRunnable{
    private static final Logger LOGGER = Logger.getLogger(OrgMergeUpdateZOIDTask.class.getName());
    Set<String> serviceSet = new HashSet<String>();
    String oldZaid = null;
    String newZaid = null;

    public OrgMergeUpdateZOIDTask(Set<String> serviceSet, String oldZaid, String newZaid) {
        this.serviceSet = serviceSet;
        this.oldZaid = oldZaid;
        this.newZaid = newZaid;
    }

    @Override
    public void runTask() {
        updateZOIDs();
    }

    public void updateZOIDs() {
        // The catch is outside the loop, so a JSON error ends the run and the remaining services
        // are not called.
        try {
            for(String servicename: serviceSet)
            {
                // Services without this setting default to false and are skipped.
                if("true".equals(AppConfiguration.getConfiguration(servicename,"update.zoid", "false")))
                {
                    JSONObject reqJson = new JSONObject();
                    reqJson.put("fromZoid", oldZaid);
                    reqJson.put("toZoid", newZaid);
                    String serviceResponse = OrgMergeUtil.getData(IAMUtil.Action.UPDATE_ZOID, Long.parseLong(oldZaid),Long.parseLong(newZaid), reqJson, servicename);
                    // A null reply from getData, which stands for any transport or service error,
                    // also counts as a failure; the loop then moves on to the next service.
                    if(!"true".equals(serviceResponse))
                    {
                        LOGGER.log(Level.SEVERE,"Update ZOID failed for service {0} while merging orgs {1} and {2}", new Object[] {servicename,oldZaid,newZaid});
                    }
                }
            }
        }  catch (JSONException e) {
            LOGGER.log(Level.WARNING,"Exception while constructing request json ",e);
        }
    }


}
