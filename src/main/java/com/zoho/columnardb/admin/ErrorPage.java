/*
 * Servlet that only logs "Http Error" at INFO for each GET and writes no response body.
 */
package com.zoho.columnardb.admin;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorPage extends HttpServlet{
    /**
     * The logger takes ControllerStatusChecker's name, so these entries appear under that class.
     */
    private static final Logger LOGGER = Logger.getLogger(ControllerStatusChecker.class.getName());
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        LOGGER.log(Level.INFO, "Http Error");
    }
}
