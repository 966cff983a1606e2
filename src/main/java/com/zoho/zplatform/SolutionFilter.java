/*
 * For each request, turns the current IAM user into a solution account and account member that are
 * set through SolutionUtil before the chain continues. At init, loads the properties file named by
 * the config-file parameter under WEB-INF into the shared SolutionUtil.solutionProperty.
 */
package com.zoho.zplatform;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.json.JSONObject;

/**
 * Processes each request. Performs necessary operations before doing it.
 * 
 *
 */
public class SolutionFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(SolutionFilter.class.getName());

	@Override
	public void destroy() {
		LOGGER.log(Level.INFO, "Method destroyed");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Without a signed-in user, both account and member stay null and are still passed to the
		// setters below.
		User currentUser = IAMUtil.getCurrentUser();
		SolutionAccount sAccount = null;
		SolutionAccountMember sAccMem = null;

		if (currentUser != null) {
			SolutionUtil.getCurrentServiceName();
			JSONObject json = SolutionUtil.getDefaultAccount(currentUser.getZUID());
			json = json.optJSONObject("org");

			if (json != null) {
				sAccount = new SolutionAccount(json);
			}
			// Building the member also runs the IAM lookup in SolutionAccountMember; any failure
			// here is logged without the exception and the member stays null.
			try {
				json = new JSONObject();
				json.put("zuid", currentUser.getZUID());
				json.put("user_role", currentUser.getUserRole());
				sAccMem = new SolutionAccountMember(json);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while setting user");
			}
		}
		SolutionUtil.setCurrentSolutionAccount(sAccount);
		SolutionUtil.setCurrentSolutionAccountMember(sAccMem);

		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		// The null check makes loading happen once for the shared Properties; since the object is
		// assigned before loading, a failed load is not retried by later init calls.
		if (SolutionUtil.solutionProperty == null) {
			SolutionUtil.solutionProperty = new Properties();

			FileInputStream fin = null;
			try {
				String configFile = fConfig.getInitParameter("config-file");
				fin = new FileInputStream(fConfig.getServletContext().getRealPath("/WEB-INF") + "/" + configFile);
				SolutionUtil.solutionProperty.load(fin);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error in CRMPlus wrapper", e);
			}
			finally {
				try {
					if (fin != null) {
						fin.close();
					}
				}
				catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Error in CRMPlus wrapper", e);
				}
			}
		}
	}
}
