/*
 * Runs the post-update routine as a server component on non-Windows systems only. On Windows,
 * startServer just marks itself started.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.startup.ServerInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

public class PostUpdateHandler implements ServerInterface {

    public boolean isStarted = false;

    @Override
    public void startServer(String[] args) throws Exception {
        try {
            // The flag is set before the work, so isStarted reports true even when the update
            // fails. Such failures are logged by message and not rethrown.
            isStarted = true;
            EUMLog.log("AGENT", "Post installer action has started");
            if (!Util.isWindows()) {
                EUMLog.log("AGENT", "Post installer action for linux/mac has started");
                PostUpdateAction updateAction = new LinuxUpdateHandler();
                updateAction.postUpdateAction();
            }
        }catch (Exception ex){
            EUMLog.log("AGENT", ex.getMessage());
        }
    }

    @Override
    public void shutDown() {
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }
}
