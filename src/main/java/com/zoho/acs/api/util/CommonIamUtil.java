/*
 * Thin wrappers over the IAM library for the current user's zuid and ticket, the current service
 * name, and the signature AdminUtil sends as "iscsignature".
 */
package com.zoho.acs.api.util;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.acs.common.exception.ACSException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonIamUtil {
	private static Logger logger = Logger.getLogger(CommonIamUtil.class.getName());

	public static String getLoginZUID() throws ACSException {
		try {
			// Concatenating with "" turns the zuid into a string; any failure is logged and
			// surfaces only as ACSException.
			return "" + (IAMUtil.getCurrentUser()).getZUID();
		} catch (Exception exp) {
			logger.log(Level.INFO, "[ACSAPI] VNR --> error while getting login zuid from IAM, error=" + exp.getMessage(), exp);
			throw new ACSException("Unable to getLoginZUID");
		}
	}

	public static String getTicket() {
		Ticket ticket = (Ticket) (Object) IAMUtil.getCurrentUser();
		return ticket.getTicket();
	}

	public static String getServiceName() {
		IAMProxy proxy = IAMProxy.getInstance();
		return proxy.getCurrentServiceName();
	}

	public static String getISCSignature() throws Exception {
		return SecurityUtil.sign();
	}
}
