/*
 * Dispatches the action in the actionParams JSON to a handler chosen by request URI, calling the
 * matching method by reflection with the data object and writing its result as the response body.
 * Only private addresses are served, and the org and current_user entries are stored through
 * SolutionUtil before the call. Any failure is logged and answered with 500 unless a response is
 * already committed.
 */
package com.zoho.zplatform;

import com.adventnet.iam.IAMUtil;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Processes all incoming solution requests.
 * 
 *
 */
public class SolutionRequestProcessor extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(SolutionRequestProcessor.class.getName());

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("actionParams"));
			// sendError commits the response, so the exception thrown next is only logged and the
			// catch block does not replace the 403 with a 500.
			if (!IAMUtil.isPrivateIP(request.getRemoteAddr())) {
				LOGGER.log(Level.WARNING, "IP {0} not allowed for the invocation {1}", new Object[] {
					request.getRemoteAddr(), jsonData
				});
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				throw new SolutionException(SolutionException.ErrorCode.FORBIDDEN, "IP not allowed for this invocation.");
			}
			else {
				LOGGER.log(Level.FINE, "Processing SolutionRequest. jsonData : {0}", jsonData);
			}

			String action = null;
			try {
				action = jsonData.optString("action").toUpperCase();
			}
			catch (Exception e) {
				LOGGER.log(Level.WARNING, "Unsupported `action` : {0}", jsonData.optString("action"));
				throw new SolutionException(SolutionException.ErrorCode.UNSUPPORTED_OPERATION, "Exception due to invalid action", e);
			}

			String className = "";
			boolean isPartnerConsole = false;
			SolutionHandler solHandler = null;
			PlatformHandler platHandler = null;

			// Executing methods based on solution or platform handler 
			if (request.getRequestURI().contains("/_platform_/vshandler")) {
				className = this.getServletConfig().getInitParameter("vshandler");
				solHandler = (SolutionHandler) Class.forName(className).newInstance();
			}
			else {
				className = this.getServletConfig().getInitParameter("pchandler");
				platHandler = (PlatformHandler) Class.forName(className).newInstance();
				isPartnerConsole = true;
			}

			JSONObject data = jsonData.optJSONObject("data");

			// In case of invalid json request respond with 400
			if ((data != null) && (data.length() < 1)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
			else {
				if (!isPartnerConsole) {
					// Account data is set only on the solution path, and only when org is present.
					if (jsonData.has("org")) {
						JSONObject json = jsonData.optJSONObject("org");
						SolutionAccount zoOrg = new SolutionAccount(json);
						SolutionUtil.setCurrentSolutionAccount(zoOrg);
					}
					
					SolutionUtil.getCurrentSolutionAccount();
					LOGGER.fine("User authorized to perform operation");
				}

				if (jsonData.has("current_user")) {
					JSONObject userJson = jsonData.optJSONObject("current_user");
					SolutionAccountMember zoUser = new SolutionAccountMember(userJson);
					SolutionUtil.setCurrentSolutionAccountMember(zoUser);
				}

				// The upper-cased action is mapped to a method name that must belong to a public
				// method taking exactly one JSONObject; methods with other signatures, such as
				// isServiceAdmin, cannot be reached this way.
				String methodName = SolutionUtil.METHOD_ACTION_MAP.get(action);
				Class classObj = Class.forName(className);
				Class[] cArg = new Class[1];
				cArg[0] = JSONObject.class;
				Method method = classObj.getMethod(methodName, cArg);

				Object resp = null;

				if (isPartnerConsole) {
					resp = method.invoke(platHandler, data);
				}
				else {
					resp = method.invoke(solHandler, data);
				}

				// Response is taken from other platform or solutions
				PrintWriter writer = response.getWriter();
				response.setContentType("application/jsonp");
				writer.print(resp.toString());
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while processing request", e);
			if (!response.isCommitted()) {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Unable to send error response", ex);
				}
			}
		}
	}
}
