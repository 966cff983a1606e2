/*
 * Servlet that returns, as JSON, every configuration value of one service, named by the path
 * segment after the servlet mapping. The name must be valid and known to the service API;
 * otherwise an S101 error response is written. The configuration is reloaded on each request and
 * its entries are written as key/value pairs under data, with an empty data object when none
 * exist.
 */
package com.zoho.accounts.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.actions.rest.RESTActionsUtil;
import com.zoho.accounts.internal.util.AppConfiguration;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONWriter;

public class Configurations extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(Configurations.class.getName());

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// A path info of "/crm" yields "crm"; only the leading slash is dropped.
		String serviceName = request.getPathInfo().substring(1);

		if(IAMUtil.isValid(serviceName) && IAMProxy.getInstance().getServiceAPI().getService(serviceName) != null) {
			AppConfiguration config = AppConfiguration.getInstance(serviceName);
			// The value loadConfiguration returns replaces config, so the map read below comes
			// from the reloaded instance.
			config = config.loadConfiguration();
			Map<String, AppResourceProto.App.Configuration> configMap = config.getAllConfigurations();
			try{
				StringWriter stringWriter = new StringWriter();
				// The writer is left inside the open outer object after key("message"), so each
				// branch must supply a value and close both objects before the buffer is printed.
				JSONWriter jsonResponse = new JSONWriter(stringWriter)
				.object()
				.key("status").value("success")
				.key("message");
				if(configMap != null) {
					jsonResponse = jsonResponse.value("Configurations are loaded successfully")
							.key("data")
							.object();
					for(Map.Entry<String, AppResourceProto.App.Configuration> entry : configMap.entrySet()) {
						// Only getConfigValue of each entry is written; no other Configuration
						// field reaches the response.
						jsonResponse = jsonResponse.key(entry.getKey()).value(entry.getValue().getConfigValue());
					}
					jsonResponse = jsonResponse.endObject().endObject();
					response.getWriter().print(stringWriter.toString());
				} else {
					jsonResponse = jsonResponse.value("No configurations found")
							.key("data")
							.object()
							.endObject()
							.endObject();
					response.getWriter().print(stringWriter.toString());
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				// On failure the partly built buffer is discarded and a generic exception response
				// is printed instead.
				response.getWriter().print(RESTActionsUtil.sendExceptionResponse(null));
			}
		} else {
			response.getWriter().print(RESTActionsUtil.sendErrorResponse(IAMException.IAMErrorCode.S101.getDescription()));
		}		
	}
}
