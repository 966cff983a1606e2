/*
 * Handles admin requests that add, update or delete a partner record keyed by domain, choosing the
 * action from the "type" parameter. doGet forwards to doPost, which first requires one of two
 * roles and a trusted remote address. Add and update look up the partner's email as a user to get
 * the ZUID that is stored with the record. Update and delete also re-check the current user's
 * password from "pwd". Results are written as plain-text lines: "success", "INVALID_ADMINPASSWORD"
 * or an "ERROR" message.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Implementation to create, update and delete partners
 *
 */
public class Partner extends HttpServlet{
  
    private static final long serialVersionUID = 5175839350416413049L;
    static final Logger logger = Logger.getLogger(Partner.class.getName()); 
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET requests go through the same role, address and password checks as POST and have the
        // same effects.
        doPost(request,response);
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A missing role and an untrusted address both answer 404 with the same message, so the
        // caller cannot tell which check failed.
        if(!(request.isUserInRole("IAMAdmininistrator") || request.isUserInRole("MarketingAdmin"))){
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Permission Denied");
            return;
        }
        if(!IAMUtil.isTrustedIP(request.getRemoteAddr())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Permission Denied");
            return;
			}
        try {
            String type = request.getParameter("type");
            String domain = request.getParameter("partner_domain");
            String name = request.getParameter("partner_name");
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
            // parameter or a value such as "yes" stores false.
            boolean status = Boolean.parseBoolean(request.getParameter("partner_status"));
            String emailId = request.getParameter("partner_emailid");
            User user = null;
            User currentUser =  IAMUtil.getCurrentUser();
            long partnerZUID = -1;
            // A missing or unknown type matches none of the branches and still reaches the final
            // "success" line without changing anything.
            if ("add".equals(type)) {
                // The user lookup runs only for a non-null email; a null email or an unknown user
                // both give the U104 error text and nothing is stored.
                if(emailId!=null && ((user = Util.USERAPI.getUser(emailId)) != null)){
                    partnerZUID = user.getZUID();
                    CSPersistenceAPIImpl.addPartner(domain, partnerZUID, name, emailId, status);
                }
                else{
                    response.getWriter().println("ERROR : "+IAMException.IAMErrorCode.U104.getDescription());
                    return;
                }
            }
            else if("update".equals(type)){
                String admin_pass = request.getParameter("pwd");
                 // The null check comes first, so verifyPassword is never called with a null
                 // password.
                 if (admin_pass == null || !CSPersistenceAPIImpl.verifyPassword(currentUser, admin_pass)) {
                     response.getWriter().println("INVALID_ADMINPASSWORD");
                     return;
                 }
                 else {
                    if(emailId!=null && (user = Util.USERAPI.getUser(emailId)) != null) {
                        partnerZUID = user.getZUID();
                        CSPersistenceAPIImpl.updatePartner(name, partnerZUID, emailId, status, domain);
                    }
                    else {
                        response.getWriter().println("ERROR : "+IAMException.IAMErrorCode.U104.getDescription());
                        return;
                    }
                 }
            }
            else if("delete".equals(type)){
                String admin_pass = request.getParameter("pwd");
                // Delete needs only the domain, not the email, and writes its own "success" before
                // returning, so it never reaches the shared success line.
                if (admin_pass!=null&&CSPersistenceAPIImpl.verifyPassword(currentUser, admin_pass)) {
                    CSPersistenceAPIImpl.deletePartner(domain);
                    response.getWriter().println("success");
                    return;
                }
                else{
                    response.getWriter().println("INVALID_ADMINPASSWORD");
                    return;
                }
            }
            response.getWriter().println("success");
            return;
        }
        catch (Exception ex) {
            // Any exception from the lookups or persistence calls is logged and reported in the
            // body as "ERROR:" plus its message, with a normal response status.
            logger.log(Level.WARNING, null, ex);
            response.getWriter().println("ERROR:"+ ex.getMessage());
            return;
        }
    }
}
