/*
 * Decides whether to warn of password expiry, and only for an ajax request from the sign-in flow.
 * It returns true when the stored password is one-time, when the expiry lookup reports zero
 * remaining days, or when that lookup throws IAMException with code PP105. Any other exception is
 * logged and gives false.
 */
package com.zoho.accounts.internal.announcement;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResourceProto;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PasswordExpiryPreAnnouncement extends AnnouncementInterface {

  private static final Logger LOGGER = Logger.getLogger(PasswordExpiryPreAnnouncement.class.getName());

  @Override
  public boolean isAnnouncementRequired(HttpServletRequest req, HttpServletResponse resp, User user, AppResourceProto.App.AppAnnouncement appAnnouncement) {
    try {
      boolean ajaxFromSignin = false;
      // The ajax flag is read first from the thread-local temp auth token data. If that flag is
      // not set, the request's is_ajax attribute is checked, and its mere presence counts as ajax.
      if (Util.getTempAuthTokenDataFromThreadLocal() != null) {
        ajaxFromSignin = Boolean.parseBoolean(Util.getTempAuthTokenDataFromThreadLocal().optString("is_ajax"));
      }
      if (!ajaxFromSignin) {
        ajaxFromSignin = req.getAttribute("is_ajax") != null;
      }
      if (!ajaxFromSignin) {
        return false;
      }

      int remainingDaysForPasswordExpiry = -1;
      AccountsProto.Account.User.Password passwd = Accounts.getPasswordURI(user.getZaid(), user.getZUID()).GET();
      if (passwd != null && passwd.getIsOneTimePassword()) {
        remainingDaysForPasswordExpiry = 0;
      } else if (user.getZOID() != -1) {
        remainingDaysForPasswordExpiry = Util.USERAPI.getRemainingDaysOfPasswordExpiry(user.getZUID());
      }

      return remainingDaysForPasswordExpiry == 0;
    } catch (Exception e) {
      if (e instanceof IAMException && ((IAMException) e).getErrorCodeObj() == IAMException.IAMErrorCode.PP105) {
        return true;
      }
      LOGGER.log(Level.WARNING, "@@@@Exception while showing password expiry preannouncement for user :: ZUID : {0}, Exception : {1} ",
          new Object[] { user.getZUID(), e });
    }
    return false;
  }

}
