/*
 * Resolves the client portal account id (zaid) for a request on client portal servers, first from
 * the request URI and then from the Authorization header. Login redirects are handed to
 * ClientPortalUtil, and a UTF-8 URL-encoding helper is offered.
 */
package com.zoho.accounts.internal;

import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.ClientHandler;
import com.zoho.accounts.internal.util.ClientPortalUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.util.ThreadLocalObjects;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClientUserAPILoginHandler extends ClientHandler
{
    private static final Logger LOGGER = Logger.getLogger(ClientUserAPILoginHandler.class.getName());
    public static final String IAM_CLIENT_ZAID = "IAM_CLIENT_ZAID";
    public static final String IAM_CLIENT_ZAAID = "IAM_CLIENT_ZAAID";

    public String getClientPortalZAID(HttpServletRequest request)
    {
        String zaid = null;
        // Outside a client or shared client server there is no portal id, so null is returned
        // before the URI or any headers are read.
        if(!ClientPortalUtil.isClientServer() && !ClientPortalUtil.isSharedClientServer())
        {
            return null;
        }
        zaid = ClientPortalUtil.getZAIDFromURI(request);
        if(zaid != null)
        {
            // Only an id taken from the URI is placed in the thread-local store under
            // IAM_CLIENT_ZAID; an id taken from the header below is returned without being stored.
            ThreadLocalObjects.addToThreadLocal(IAM_CLIENT_ZAID,zaid);
            return zaid;
        }
        AuthHeaderManager authHeaderManager = AuthHeaderManager.initFromAuthorizationHeader(request);
        // The header id is used only when the parsed header holds exactly one auth entry; with
        // zero or several entries zaid stays null.
        if(authHeaderManager != null && authHeaderManager.containsAuthHeader(null) && authHeaderManager.getAuthHeaders().size() == 1)
        {
            AuthHeader authHeader = authHeaderManager.getAuthHeaders().get(0);
            zaid = authHeader.getZaid();
        }
        return zaid;
    }

    public void handleClientLogin(HttpServletRequest request, HttpServletResponse response, String zaid)
    {
        ClientPortalUtil.redirectLogin(request, response, zaid);
    }

    public void handleClientUser(Org org, User user,HttpServletRequest request)
    {
        return;
    }

    public static String encode(String url)
    {
        try
        {
            // For example, "a b&c" encodes to "a+b%26c".
            return URLEncoder.encode(url, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 support is required of every Java platform, so this branch is a fallback that
            // returns the input unencoded.
            LOGGER.log(Level.WARNING, null, e);
            return url;
        }
    }


}
