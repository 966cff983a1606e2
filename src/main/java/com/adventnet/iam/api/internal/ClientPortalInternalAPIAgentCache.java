package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.internal.util.AccountsInternalConst;

/**
 * This interface manages Client Portal Internal APIs with agent cache impl
 */
public interface ClientPortalInternalAPIAgentCache {
    /**
     * Returns the HTML of the given screen template of an app account.
     *
     * @param zaid
     * @param zaaid
     * @param templateName
     * @return the template HTML, or null if there is none
     * @throws IAMException
     */

    String getTemplate(String zaid, String zaaid, AccountsInternalConst.ScreenFileTemplate templateName) throws IAMException;
}
