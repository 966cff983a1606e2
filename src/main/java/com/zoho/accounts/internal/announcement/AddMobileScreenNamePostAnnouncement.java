/*
 * Decides whether an org user with no mobile screen name should see the prompt to add one, based
 * on the org policy. Any exception during the check is logged and gives false.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AppResourceProto;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddMobileScreenNamePostAnnouncement extends AnnouncementInterface {
    
    Logger logger = Logger.getLogger(AddMobileScreenNamePostAnnouncement.class.getName());

    @Override
    public boolean isAnnouncementRequired(HttpServletRequest req, HttpServletResponse res, User user, AppResourceProto.App.AppAnnouncement appannouncement) {
        try {
            OrgPolicy orgPolicy;
            // Short-circuit order matters: the org policy is fetched by ZOID only for a non-null
            // org user with no mobile screen name, and a null policy ends the chain before
            // isAddMobileScreenName is read.
            return user != null 
                && user.getMobileScreenName() == null
                && user.isOrgUser() 
                && (orgPolicy = Util.ORGAPI.getOrgPolicy(user.getZOID())) != null
                && orgPolicy.isAddMobileScreenName();
        } catch(Exception e) {
            logger.log(Level.WARNING, "@@@ADDMOBILEBASEDONORGPOLICY - Exception while checking org Policy", e);
            return false;
        }
    }
    
    
}
