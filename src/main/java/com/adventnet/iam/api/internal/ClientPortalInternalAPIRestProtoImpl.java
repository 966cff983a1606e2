/*
 * Loads the HTML of an app account's screen template through the Accounts template resource. It
 * returns null for null arguments or a missing template, and turns a ResourceException into an
 * IAMException carrying its error message.
 */
package com.adventnet.iam.api.internal;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.resource.ResourceException;

public class ClientPortalInternalAPIRestProtoImpl implements ClientPortalInternalAPI {
    @Override
    public String getTemplate(String zaid, String zaaid, AccountsInternalConst.ScreenFileTemplate templateName) throws IAMException {
        try {
            // Only nulls are rejected; empty strings still reach the REST call.
            if (zaid == null || zaaid == null || templateName == null) {
                return null;
            }
            AccountsProto.Account.AppAccount.Template template = Accounts.getTemplateURI(zaid, zaaid, templateName).GET();
            if (template == null) {
                return null;
            }
            return template.getTemplateHtml();
        } catch (ResourceException e) {
            throw new IAMException(e.getErrorMessage());
        }
    }
}
