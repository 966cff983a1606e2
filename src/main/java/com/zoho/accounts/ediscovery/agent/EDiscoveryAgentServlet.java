/*
 * Passes each POST under /ediscovery/ to the registered EDiscoveryRequestHandler, but only when
 * that handler is an AbstractEDiscoveryHandler; otherwise no response body is written.
 */
package com.zoho.accounts.ediscovery.agent;

import com.zoho.accounts.EDiscoveryRequestHandler;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The AgentServlet will pass all eDiscovery requests to the registered {@link EDiscoveryRequestHandler}
 * 
 *
 */
@WebServlet ("/ediscovery/*")
public class EDiscoveryAgentServlet extends HttpServlet {
    
    @Override
    protected final void doPost (HttpServletRequest request, HttpServletResponse response) {
        
        EDiscoveryRequestHandler eDisInstance = EDiscoveryRequestHandler.getInstance();
        // The boolean from handle is ignored, so a URI that does not match the eDiscovery pattern
        // also gets no body.
        if(EDiscoveryRequestHandler.getInstance() instanceof AbstractEDiscoveryHandler) {
            ((AbstractEDiscoveryHandler)eDisInstance).handle(request, response, request.getRequestURI());
        }
    }
}
