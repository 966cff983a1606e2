/*
 * Reads the current IAM user, service name and request signature for other utilities; AdminUtil
 * signs its admin requests with getISCSignature.
 */
package com.zoho.pns.api.util;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.wms.common.exception.WMSException;

public class CommonIamUtil {

	
	/**
	 * Any exception is printed and rethrown as WMSException with a fixed message, without chaining
	 * the cause.
	 */
	public static String getLoginZUID()throws WMSException {
		try{
			return ""+IAMUtil.getCurrentUser().getZUID();
		}catch(Exception exp)
		{
                        exp.printStackTrace();
			throw new WMSException("Unable to getLoginZUID");
		}
	}
	
	/**
	 * Unlike getLoginZUID, failures here propagate unwrapped: a current user that is not a Ticket
	 * throws ClassCastException.
	 */
	public static String getTicket() {
		Ticket ticket=(Ticket)(Object)IAMUtil.getCurrentUser();
		return ticket.getTicket();
	}

	public static String getServiceName() {
		IAMProxy proxy=IAMProxy.getInstance();
		return proxy.getCurrentServiceName();
	}
	
	public static String getISCSignature() throws Exception {
		return SecurityUtil.sign();
	}

}
