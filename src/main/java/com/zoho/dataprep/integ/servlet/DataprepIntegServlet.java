/*
 * Servlet that routes GET requests to the interface's static adapters by the last path segment.
 * The adapters receive a handler created at init from a configured class name. If that creation
 * fails, init only logs the problem. doGet turns any exception from routing or handling into
 * status 500 and a log entry.
 */
package com.zoho.dataprep.integ.servlet;

import com.zoho.conf.Configuration;
import com.zoho.dataprep.integ.DataPrepIntegInterface;
import com.zoho.dataprep.integ.DataprepIntegConstants;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataprepIntegServlet extends HttpServlet implements DataprepIntegConstants {
  private static final Logger LOGGER = Logger.getLogger(DataprepIntegServlet.class.getName());

  /**
   * Static, so every instance of this servlet shares whichever handler was created last. It stays
   * null when init finds no class name or cannot create the class.
   */
  private static DataPrepIntegInterface dataprepIntegHandler;

  public void init(ServletConfig config) {
    String dataprepAuthHandlerImpl = Configuration.getString(INTEG_HANDLER_KEY, null);
    if (dataprepAuthHandlerImpl != null) {
      try {
        // newInstance needs an accessible no-argument constructor; a class that does not implement
        // the interface fails the cast with ClassCastException, which the catch below handles.
        dataprepIntegHandler = (DataPrepIntegInterface) Class.forName(dataprepAuthHandlerImpl).newInstance();
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "DataPrepInteg - Check whether the class {0} implements DataprepIntegInterface", dataprepAuthHandlerImpl);
      }
    } else {
      LOGGER.severe("DataPrepInteg - Add property com.zoho.dataprep.integ.handler in Configurations.properties");
    }
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      handleOperation(req, resp);
    } catch (NoSuchMethodException e) {
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LOGGER.severe("DataPrepInteg - Add property com.zoho.dataprep.integ.handler in Configurations.properties and check the handler implements DataprepIntegInterface");
    } catch (Exception e) {
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LOGGER.log(Level.SEVERE, "DataPrepInteg - {0}", e.getMessage());
    }
  }

  // Dispatches to the static method of DataPrepIntegInterface named by the last path segment
  private void handleOperation(HttpServletRequest req, HttpServletResponse resp) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // A null path info throws NullPointerException here, which doGet reports as 500. Trailing
    // empty strings are dropped by split, so /x/isportaluser/ still selects isportaluser.
    String[] reqPaths = req.getPathInfo().split(URL_SEPERATOR);
    // getMethod matches only public methods with exactly this parameter list and an exact,
    // case-sensitive name. Interface static methods are public, so the three adapters qualify.
    Method operation = DataPrepIntegInterface.class.getMethod(reqPaths[reqPaths.length - 1], HttpServletRequest.class, HttpServletResponse.class, DataPrepIntegInterface.class);
    // The null receiver works because the target is static. Exceptions thrown inside an adapter
    // arrive wrapped in InvocationTargetException.
    operation.invoke(null, req, resp, dataprepIntegHandler);
  }

}
