/*
 * Supplies the current user's contacts for a lookup: fetchAll returns up to 100 by usage, and
 * search returns a page of name matches. Both methods skip contacts without a primary email. Each
 * remaining contact becomes a JSON record with the email and name encoded for HTML and for
 * JavaScript, plus a photo URL. The photo is the contact's own URL if set, else a thumbnail link
 * on the contacts server built from its ID, else a default image whose location depends on the
 * iam.static.newui setting. Any exception is printed and turned into a null result rather than a
 * REST error.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.ContactAPI;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserContact;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.webclient.util.WebClientUtil;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.DefaultResourceObject;
import com.zoho.iam.rest.representation.ResourceObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ContactsResource extends ICRESTResourceHandler {

    public List<ResourceObject> fetchAll(ICRESTUri restURI) throws ICRESTException {
    	try {
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        List<ResourceObject> arrayList = new ArrayList<>();
        // This is the base thumbnail link, and the contact ID is appended straight after it, so it
        // has to end with the ID= parameter.
        String photoid = IAMProxy.getContactsServerURL(request.isSecure()) + "/file?fs=thumb&ID=";
        ContactAPI capi = IAMProxy.getInstance().getContactAPI();
        User user = IAMUtil.getCurrentUser();
        // A non-blank search value makes this method return null. A value that is only whitespace
        // falls through, and the usage list is returned.
        if (IAMUtil.isValid(restURI.getSearchValue())) {
        	if(IAMUtil.isValid(restURI.getSearchValue().trim())) {
            return  null;
           }
        }
            // Uses a fixed window of offset 0 and at most 100 contacts, with no paging taken from
            // the URI.
            Collection<UserContact> collection = capi.getContactsByUsage(user.getZUID(), true, 0L, 100L);
            if (collection != null) {
                // Only the exact string "true" selects the static image host. Any other value,
                // including the default "false", uses the image under the context path.
                boolean isStatic = "true".equals(AccountsConfiguration.getConfiguration("iam.static.newui", "false"));
                String memberDefaultLogo = isStatic ? WebClientUtil.getIMGURL(request) + "/user_2.png" : (request.getContextPath() + ("/v2/components/images/user_2.png"));
                for (UserContact userContact : collection) {
                    // The email serves as the record's id, so contacts without one are dropped.
                    // The list can therefore be shorter than what was fetched.
                    if (userContact.getPrimaryEmail() == null) {
                        continue;
                    }
                    JSONObject tmpJson = new JSONObject();
                    tmpJson.put("id", IAMEncoder.encodeHTML(userContact.getPrimaryEmail()));
                    tmpJson.put("name", IAMEncoder.encodeHTML(userContact.getFullName()));
                    // The _ejs fields hold the same email and name encoded for JavaScript, while
                    // id and name are HTML-encoded, so the client can use whichever form fits
                    // where it inserts them.
                    tmpJson.put("id_ejs", IAMEncoder.encodeJavaScript(userContact.getPrimaryEmail()));
                    tmpJson.put("name_ejs", IAMEncoder.encodeJavaScript(userContact.getFullName()));
                    if (userContact.getPhotoUrl() != null) {
                        tmpJson.put("photoid", userContact.getPhotoUrl());
                    } else {
                        // An ID of -1 gets the default logo. Any other ID, say 12345, gives the
                        // thumbnail base link followed by 12345.
                        if (userContact.getZohoID() != -1) {
                            tmpJson.put("photoid", photoid + userContact.getZohoID());
                        } else {
                            tmpJson.put("photoid", memberDefaultLogo);
                        }
                    }
                    arrayList.add(new DefaultResourceObject(tmpJson));
                }
            }
            return arrayList;
        }
    	catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<ResourceObject> search(ICRESTUri restURI)
            throws ICRESTException {
    	try {
            HttpServletRequest request = IAMUtil.getCurrentRequest();
            List<ResourceObject> arrayList = new ArrayList<>();
    		String q = restURI.getSearchValue();
            // The offset formula below treats pages as 1-based, so page 1 starts at 0.
            int page = restURI.getPage();
            int perPage =restURI.getPerPage();
            // The offset uses the same perPage as the fetch size, e.g. page 3 with perPage 30
            // starts at 60.
            int start = (page - 1) * perPage;
            User user = IAMUtil.getCurrentUser();
            String photoid = IAMProxy.getContactsServerURL(request.isSecure()) + "/file?fs=thumb&ID=";
            ContactAPI capi = IAMProxy.getInstance().getContactAPI();
            // Results are sorted by contact_firstname and limited to perPage entries from start.
            // The same mapping as fetchAll follows, so a page can hold fewer than perPage records
            // once contacts without an email are skipped.
            Collection<UserContact> uclist = capi.search(user.getZUID(), q, 0, "contact_firstname", true, start, perPage);
            if (uclist != null) {
                boolean isStatic = "true".equals(AccountsConfiguration.getConfiguration("iam.static.newui", "false"));
                String memberDefaultLogo = isStatic ? WebClientUtil.getIMGURL(request) + "/user_2.png" : (request.getContextPath() + ("/v2/components/images/user_2.png"));
                for (UserContact userContact : uclist) {
                    if (userContact.getPrimaryEmail() == null) {
                        continue;
                    }

                    JSONObject tmpJson = new JSONObject();
                    tmpJson.put("id", IAMEncoder.encodeHTML(userContact.getPrimaryEmail()));
                    tmpJson.put("name", IAMEncoder.encodeHTML(userContact.getFullName()));
                    tmpJson.put("id_ejs", IAMEncoder.encodeJavaScript(userContact.getPrimaryEmail()));
                    tmpJson.put("name_ejs", IAMEncoder.encodeJavaScript(userContact.getFullName()));
                    if (userContact.getPhotoUrl() != null) {
                        tmpJson.put("photoid", userContact.getPhotoUrl());
                    } else {
                        if (userContact.getZohoID() != -1) {
                            tmpJson.put("photoid", photoid + userContact.getZohoID());
                        } else {
                            tmpJson.put("photoid", memberDefaultLogo);
                        }
                    }
                    arrayList.add(new DefaultResourceObject(tmpJson));
                }
            }  
            return arrayList;
        } 
    	catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
