/*
 * Handles an OAuth authorize callback by setting the request attribute ocb to "true" and
 * forwarding to a sign-in page. The state parameter, after Util.encode, is passed on as the
 * serviceurl query value. A request whose portal parameter passes Util.isValid goes to the
 * client-portal sign-in path; every other request goes to /signin.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.internal.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OAuthorizeCallback extends HttpServlet{

    private static final long serialVersionUID = 1L;
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
    {
        request.setAttribute("ocb", "true");
        // The encoded state is put directly into the forward path's query string.
        String serviceurl = Util.encode(request.getParameter("state"));
        if(Util.isValid(request.getParameter("portal"))) {
			request.getRequestDispatcher("/accounts/signin?client_portal=true&serviceurl="+ serviceurl).forward(request, response);
        	// Returning keeps the default forward below from running after the portal forward.
        	return;
        }
        request.getRequestDispatcher("/signin?serviceurl="+ serviceurl).forward(request, response);
    }
     
}
