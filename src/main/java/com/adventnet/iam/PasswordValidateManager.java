package com.adventnet.iam;

import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Validates Basic-style header credentials and reuses a ticket cached under a hash of the username
 * and password.
 */
public class PasswordValidateManager {
    private static final Logger LOGGER = Logger.getLogger(PasswordValidateManager.class.getName());
    
    /**
     * It validates the password based on the hash stored in ticket.
     * If the hash is found in the ticket, it returns the cached ticket.
     * If the hash is not found in the ticket, it validates the password against the 
     * password sent in the header and generates a ticket if validation is successful.
     * @param header - To get the email Id and password from the header.
     * @param request - HttpServletRequest to get the IpAddress and User agent information from the request.
     * @return Ticket - If validation is successful, ticket is returned.
     */
    public static Ticket validatePassword(AuthHeader header, HttpServletRequest request)
    {
        try
        {
            // The key depends only on the username and password, so the same credentials map to
            // the same ticket whatever the IP or user agent.
            String hash = CodecUtil.sha512Hex(header.getUsername(), header.getPassword());
            Ticket ticket = TicketManager.getTicket(hash, request, null);
            if(ticket == null)
            {
                ticket = TicketManager.loadTicket(hash, header, IAMProxy.getServiceName(), request, null, request.getServerName());
            }
            else
            {
                // Marks a ticket served from cache, as against one just loaded remotely.
                ticket.setIsValidatedFromRemote(false);
            }
            return ticket;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, "@@@@PASSWORDINFO: Exception in validating the header ", e);
            // Any failure gives null, so callers must treat null as not authenticated.
            return null;
        }
    }
}
