/*
 * Serves a user who is held at a block page until their email is confirmed. The user is found
 * through an encrypted sign-in ticket passed in the user parameter. Any action other than mail,
 * email or back forwards to the block page JSP. The three actions answer with plain status tokens:
 * SUCCESS, FAILED, ERROR, NOT_ALLOWED or ALREADY_REGISTERED. mail resends the confirmation, email
 * keeps or replaces the primary address and sends the confirmation to it, and back only
 * acknowledges.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BlockUnconfirmedUser extends HttpServlet {

    /**
     * Set in init and used only to forward unknown actions to the block page JSP.
     */
    private ServletContext context = null;

    public BlockUnconfirmedUser() {
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = config.getServletContext();
    }
    private static final Logger LOGGER = Logger.getLogger(BlockUnconfirmedUser.class.getName());

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        request.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
        
        String action = request.getParameter("action");
        // The literal is on the left of equals, so a missing action (null) is forwarded too, and
        // the try block below only ever sees mail, email or back.
        if(!"mail".equals(action) &&  !"email".equals(action) && !"back".equals(action)) {
            context.getRequestDispatcher("/ui/unauth/blockunconfirmeduser.jsp").forward(request, response);
            return;
        }
        
        String ticket = null;
        // Cleared on ERROR and ALREADY_REGISTERED so the finally block keeps the ticket in those
        // cases and deletes it after every other outcome.
        boolean isClear = true;
        try {
            String user = request.getParameter("user");
            // A missing or invalid user parameter leaves ticket, userTicket and u all null, which
            // ends in ERROR. Because that path clears isClear, deleteTicket is only reached once a
            // user was resolved from a non-null ticket.
            ticket = Util.isValid(user) ? CryptoUtil.decrypt("signin", user) : null;
            // the sign-in's link carries a user ticket (ProtoUtil.generateUserTicket): the user of its agent record
            AgentResourceProto.ZAID.ZUID.UserTicket userTicket = ticket != null ? AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@", ticket).GET() : null;
            User u = userTicket != null ? Util.USERAPI.getUser(IAMUtil.getLong(userTicket.getZuid())) : null;
            if (u == null) {
                response.getWriter().print("ERROR");
                isClear = false;
                return;
            }

            // The user's stored language wins, and the browser locale's language is the fallback,
            // for example when no language is stored.
            String language = u.getLanguage();
            if (language == null) {
                language = request.getLocale().getLanguage();
            }
            String redirectURL = request.getParameter("serviceurl");
            if ("mail".equals(action)) {
                String servicename = Util.isValid(request.getParameter("servicename")) ? request.getParameter("servicename") : null;
                if (Confirmation.SEND(u.getPrimaryEmail(), u, language, request.getRemoteAddr(), servicename, redirectURL)) {
                    response.getWriter().print("SUCCESS");
                    return;
                }
                response.getWriter().print("FAILED");
                return;
            } else if ("email".endsWith(action)) {
                String servicename = Util.isValid(request.getParameter("servicename")) ? request.getParameter("servicename") : null;
                String newEmail = request.getParameter("email");
                String oldEmail = u.getPrimaryEmail();
                IAMUtil.setCurrentUser(u); //for email change notification's "changedBy" 
                // Re-entering the current address, in any letter case, changes nothing and resends
                // the confirmation. The result of SEND is ignored, so the reply is always SUCCESS
                // here.
                if (oldEmail.equalsIgnoreCase(newEmail))
                {
                    Confirmation.SEND(oldEmail, u, language, request.getRemoteAddr(), servicename, redirectURL);
                    response.getWriter().print("SUCCESS::" + IAMEncoder.encodeHTML(newEmail));
                    return;
                } else if (!Util.AUTHAPI.isUserAllowed(u.getZUID(), "CHANGE_PRIMARY_EMAIL")) {
                    // An org contact of -1 yields an empty owner string in the NOT_ALLOWED reply.
                    long orgOwnerZUID = Util.ORGAPI.getOrg(u.getZOID()).getOrgContact();
                    String orgOwner = orgOwnerZUID != -1 ? Util.USERAPI.getPrimaryEmail(orgOwnerZUID).getEmailId() : "";
                    response.getWriter().print("NOT_ALLOWED::" + IAMEncoder.encodeHTML(orgOwner));
                    return;
                }
                UserEmail userEmail = Util.USERAPI.getEmail(newEmail);
                if (userEmail != null) {
                    // The address is already recorded; it is refused only when it belongs to a
                    // different ZUID.
                    if (u.getZUID() != userEmail.getZUID()) {
                        response.getWriter().print("ALREADY_REGISTERED");
                        isClear = false;
                        return;
                    }
                    if (Util.USERAPI.changePrimaryEmail(u.getZUID(), newEmail)) {
                        Confirmation.SEND(newEmail, u, language, request.getRemoteAddr(), servicename, redirectURL);
                        response.getWriter().print("SUCCESS::" + IAMEncoder.encodeHTML(newEmail));
                        return;
                    }
                    response.getWriter().print("FAILED");
                    return;
                }
                // The old address is deleted only after the new one was added, so a failed add
                // leaves the user with the old address and a FAILED reply.
                if (Util.USERAPI.addEmail(u.getZUID(), newEmail, false, true)) {
                    Util.USERAPI.deleteEmail(oldEmail);
                    Confirmation.SEND(newEmail, u, language, request.getRemoteAddr(), servicename, redirectURL);
                    response.getWriter().print("SUCCESS::" + IAMEncoder.encodeHTML(newEmail));
                }
                else{
                    response.getWriter().print("FAILED");
                }
                return;
            } else if ("back".endsWith(action)) {
                response.getWriter().print("SUCCESS");
                return;
            }
        } catch (Exception ex) {
            response.getWriter().print("ERROR");
            isClear = false;
            LOGGER.log(Level.SEVERE, null, ex);
        } finally {
            try {
                // This test is true for mail as well as email, so the current user is reset after
                // both. For back it is false.
                if("email".endsWith(action)) {
                    IAMUtil.setCurrentUser(null);
                }
                if (isClear) {
                    Util.deleteTicket(ticket);
                }
            } catch (IAMException ex){
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
    }


    /**
     * GET and POST are handled the same way.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }
 
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }
 
    public String getServletInfo() {
        return "Short description";
    }
}
