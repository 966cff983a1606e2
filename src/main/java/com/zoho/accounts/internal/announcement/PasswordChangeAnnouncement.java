/*
 * Shows the announcement only when the request carries a valid PASSWORD parameter, the user has no
 * password policy, and the validator rates that password weak. getDataMap gives the template a
 * help-document link, which is configurable with a default, and the IAM base URL.
 * hasPasswordPolicy is public and static, so callers can use it outside this check.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.PasswordValidator;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AppResourceProto;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordChangeAnnouncement extends AnnouncementInterface {

    private static final Logger LOGGER = Logger.getLogger(PasswordChangeAnnouncement.class.getName());

    @Override
    public boolean isAnnouncementRequired(HttpServletRequest req, HttpServletResponse resp, User user, AppResourceProto.App.AppAnnouncement appAnnouncement) {

        String password = req.getParameter("PASSWORD");
        if (Util.isValid(password)) {
            // When a policy exists the announcement is never shown, whatever the strength of the
            // password.
            if (hasPasswordPolicy(user)) {
                return false;
            }
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("user", user);
            // The validator receives the user together with the skip_history flag, and only its
            // isPasswordWeak verdict is used here.
            data.put("skip_history", true);
            PasswordValidator validator = new PasswordValidator(password, data);
            if (validator.isPasswordWeak()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HashMap<String, Object> getDataMap(HttpServletRequest req, User user) {

        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("wiki_url", AccountsConfiguration.getConfiguration("password.strength.document", "https://en.wikipedia.org/wiki/Password_strength"));
        dataMap.put("iam_url", Util.getIAMURL());
        
        return dataMap;
    }

    /**
     * Returns true only for an org user whose ZUID has a password policy. A non-org user, a user
     * with no policy, and a lookup that throws IAMException all give false.
     */
    public static boolean hasPasswordPolicy(User user) {

        if (user.isOrgUser()) {
            try {
                if (!Util.USERAPI.isPasswordPolicyExists(user.getZUID() + "")) {
                    return false;
                }
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, "@@@@PasswordChangeAnnouncement: ZUID : {0}, Exception : {1} ", new Object[]{user.getZUID(), e});

                return false;
            }

            return true;
        }

        return false;
    }

}
