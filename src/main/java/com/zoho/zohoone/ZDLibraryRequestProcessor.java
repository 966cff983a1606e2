package com.zoho.zohoone;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.util.RESTUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class is Used to forward ZDirectory library requests to the ZohoOne internal server
 *
 */
public class ZDLibraryRequestProcessor
{
    private static final Logger LOGGER = Logger.getLogger(ZohoOneRequestProcessor.class.getName());

    /**
     * This method forwards the request parameters to the ZDirectory handler and writes its JSON response
     *
     * @param request HttpServletRequest request object
     * @param response HttpServletResponse response object
     */
    public static void processZDLibraryRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // Only the method of the incoming request is passed on; no JSON body is supplied, so the
        // forwarded call carries its data solely as query parameters and without an ISC signature.
        processRequest(getZDlibraryURL(), convertMapToFormURLEncodedString(request.getParameterMap()), request.getMethod(), null, false,response);
    }

    private static String getZDlibraryURL(){
        return AccountsConfiguration.ZOHOONE_INTERNAL_SERVER_URL.getValue() + "/zdirectory/handler" ;
    }

    private static String convertMapToFormURLEncodedString(Map<String, String[]> dataMap)
    {
        StringBuilder encodedString = new StringBuilder();
        try
        {
            // Each key contributes "key=value&", so a non-empty result always ends in '&'. This
            // lets the caller append further parameters with no separator check. Example: {a:[1],
            // b:[x y]} gives "a=1&b=x+y&".
            for (Map.Entry<String, String[]> data : dataMap.entrySet())
            {
                // Only the first value of a multi-valued parameter is forwarded; any later values
                // for the same key are dropped.
                String[] value = data.getValue();
                encodedString.append(URLEncoder.encode(data.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(value[0], "UTF-8"))
                        .append('&');
            }
        }
        catch (Exception e)
        {
            // On an encoding failure the entries appended so far are kept and the rest are lost,
            // so a partial query string is returned rather than an error.
            LOGGER.log(Level.WARNING, "Problem in Encoding");
        }
        return encodedString.toString();
    }

    /**
     *
     * @param url string base url of request deliver
     * @param params string
     * @param method string
     * @param data jsonobject
     * @param includeISCSign whether to append the ISC signature
     * @param response HttpServletResponse the JSON response is written to
     */
    private static void processRequest(String url,String params, String method, JSONObject data, boolean includeISCSign , HttpServletResponse response)
    {
        // The '?' is always added. Every later fragment ends in '&' until "servicename", which is
        // appended last and so closes the query without a trailing separator.
        StringBuilder urlSB = new StringBuilder(url).append('?');
        if (params != null && !params.isEmpty()) {
            urlSB.append(params);
        }
        if (includeISCSign) {
            try {
                // If signing throws, the request still goes out without the signature; the failure
                // is logged only at FINE level.
                String iscsignature = SecurityUtil.sign(); // must include this for ISC APIs
                urlSB.append("iscsignature=").append(iscsignature).append('&');
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, null, ex);
            }
        }

        String ticketParam = getTicketParam();
        if (ticketParam != null) {
            urlSB.append(ticketParam).append('&');
        }
        urlSB.append("servicename=").append(IAMProxy.getServiceName());
        HttpURLConnection connection = null;
        HttpServletRequest req;
        OutputStream os = null;
        try {
            // The full URL, including the ticket or authtoken value, is also logged at FINE level
            // on the next line and after the response.
            connection = (HttpURLConnection) new URL(urlSB.toString()).openConnection();
            LOGGER.log(Level.FINE, "Connecting to {0}", urlSB);
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            // The connect limit is 5 seconds and the read limit is 5 * 60 * 1000 = 300000 ms, i.e.
            // 5 minutes, to allow for slow handler responses.
            connection.setReadTimeout(5 * 60 * 1000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            req = IAMUtil.getCurrentRequest();
            if (req != null) {
                String remoteIp = IAMUtil.getRemoteUserIPAddress(req);
                connection.addRequestProperty("X-Forwarded-For", remoteIp); // Need to verify, its appending to existing value
                connection.addRequestProperty("REMOTE_USER_IP", remoteIp);
            }
            // A body is written only for POST with non-null data. The form-encoded content type is
            // still declared even though the body, when present, is JSON text.
            if (method.equals("POST") && data != null) { // No I18N
                os = connection.getOutputStream();
                os.write(data.toString().getBytes());
                os.flush();
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            LOGGER.log(Level.FINE, "URL : {0}, Response Code : {1}", new Object[] {urlSB.toString(), responseCode});
            // The upstream reply must parse as a JSON object. Otherwise the exception is logged
            // and the client is given an error status.
            JSONObject json = new JSONObject(AccountsUtil.convertToString(connection.getInputStream()));
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().println(json.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            }
        } finally {
            RESTUtil.safeClose(os);
        }
    }

    private static String getTicketParam() {
        String ticket = IAMUtil.getCurrentTicket();
        if (ticket == null) {
            return null;
        }
        // When an ISC ticket hash is present, the ticket is sent as "authtoken=" instead of
        // "ticket=".
        String ticketParamName = IAMUtil.getCurrentISCTicketHash() != null ? "authtoken=" : "ticket=";
        return ticketParamName + ticket;
    }
}
