/*
 * Shows a banner to users who have two-factor enabled with SMS or smart-phone as their preferred
 * option. For org users, the banner also depends on the auth-domain MFA policy: it appears when
 * the policy lists no modes, or when any listed mode passes isOneAuthAppMode. The data map carries
 * only the configured link for the banner.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OneAuthBanner extends AnnouncementInterface {
    private static final Logger LOGGER = Logger.getLogger(OneAuthBanner.class.getName());

    @Override
    public boolean isAnnouncementRequired(HttpServletRequest req, User user, 
            com.zoho.accounts.AppResourceProto.App.AppAnnouncement appAnnouncement) {
        try {
            if (Util.isTFAEnabled(user)) {
                UserPreference up = Util.USERAPI.getUserPreference(user.getZUID());
                // Users whose preferred option is anything else get false.
                if(up.getTFAPrefOption()== AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS ||up.getTFAPrefOption()== AccountsConstants.TFAPrefOption.ENABLE_TFA_SMART_PHONE ){
                    if (user.isOrgUser()) {
                        String userAllowedMFAModes = Util.getUserAuthDomainMFAPolicyModes(user);
                        // The policy is a comma-separated string of numeric preference options;
                        // each piece is parsed as an int below.
                        List<String> userAllowedMFAModeList = userAllowedMFAModes != null? Arrays.asList(userAllowedMFAModes.split(",")) : null;
                    
                        // A null policy string means no mode list, so the banner is shown.
                        if(userAllowedMFAModeList == null || userAllowedMFAModeList.isEmpty()) {
                            return true;
                        }
                    
                        boolean isAllowed = false;
                        // The loop stops at the first accepted mode; if no mode is accepted, the
                        // banner is hidden.
                        for (String mode : userAllowedMFAModeList) {
                            int tfaPrefOption = Integer.parseInt(mode);
                            if (AccountsConstants.TFAPrefOption.isOneAuthAppMode(tfaPrefOption)) {
                                isAllowed = true;
                                break;
                            }
                        }
                        return isAllowed;
                    }    
                    // Non-org users with an SMS or smart-phone preference always get the banner.
                    return true;
                }
            }
            return false;
        } catch (IAMException ie) {
            LOGGER.log(Level.WARNING, "@@@@ONEAUTHBANNER: Exception while showing OneAuthBanner Announcement " + user.getZUID(), ie);
            return false;
        }
    }
    
    @Override
    public HashMap<String, Object> getDataMap(HttpServletRequest req, User user) {
        HashMap<String, Object> dataMap = new HashMap<>();
        dataMap.put("one_auth_url", AccountsConfiguration.TFA_BANNER_ONE_AUTH_URL.getValue());
        return dataMap;
    }
}
