/*
 * Handles a GET request that sets one JVM system property from the KEY and VALUE parameters and
 * confirms with a fixed ColDBPropStatus line.
 */
package com.zoho.columnardb.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ColDBPropsLoader extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger( SyncConfigurationLoader.class.getName() );

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        log( "Request from IP:" + request.getRemoteAddr() + " for ColDBPropsLoader");
        String key = request.getParameter("KEY");
        String value = request.getParameter("VALUE");

        // System.setProperty throws NullPointerException if KEY or VALUE is missing and
        // IllegalArgumentException if KEY is empty; the value can later be overwritten when
        // ColDBPropsUtil applies a changed property set containing the same key.
        System.setProperty(key, value);

        PrintWriter out = response.getWriter();

        log( key + "=" + System.getProperty(key) );
        out.print( "ColDBPropStatus:successfully updated/added" );
        out.close();
    }

    private static void log(Object msg) {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
