/*
 * Maintenance endpoints that all answer in plain text. They reinstall setup data, clear the
 * configuration cache, populate the AaaServer app and IAM3 data, or fan one internal call out to a
 * list of nodes. Each returns null, so the action writes the whole response itself.
 */
package com.zoho.accounts.actions.internal;

import com.adventnet.zoho.Main;
import com.zoho.accounts.actions.ZohoActionSupport;
import com.zoho.accounts.internal.util.CSUtil;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.internal.AuditQueue;
import com.google.common.net.HostAndPort;

import java.io.File;

public class SystemSetup extends ZohoActionSupport {
	
	private static final long serialVersionUID = -7532654676842605887L;
	
	public String install() throws Exception {
		response.setContentType("text/plain;charset=UTF-8");
		try {
			// The installed flag is cleared and auditing is paused for the install run. The
			// finally block restores both even when Util.install throws, so a failed install does
			// not leave auditing disabled.
			Util.setInstalled(false);
			AuditQueue.disable();
			Util.install(false);
			response.getWriter().println("Installation completed !!!");
		} finally {
			Util.setInstalled(true);
			AuditQueue.enable();
		}
		return null;
	}

	public String clearConfigurations() throws Exception {
		response.setContentType("text/plain;charset=UTF-8");
		Util.clearConfigurations();
		response.getWriter().println("Configuration Cache cleared !!!");
		return null;
	}

	public String populate() throws Exception {
		response.setContentType("text/plain;charset=UTF-8");
		// Reads seed data from Accounts/data/system under the configured conf path. The IAM3 data
		// is added only after this step succeeds.
		Util.populateApp(new File(Main.getConfPath() + "/Accounts/data/system"), "AaaServer");
		response.getWriter().println("App Aaaserver Populated !!!");
		Util.addIAM3Data();
		response.getWriter().println("IAM3 Data Added !!!");
		return null;
	}

	public String invoke() throws Exception {
		response.setContentType("text/plain;charset=UTF-8");
		String ips = request.getParameter("ips");
		String type = request.getParameter("type");
		// If either parameter is missing, the request ends with an empty body.
		if (ips == null || type == null) {
			return null;
		}
		for (String ip : ips.split(",")) {
			// Entries without a port get 8080: host1 becomes host1:8080, while host2:9090 keeps
			// its port. Each node's output from /accounts/internal/<type> is printed after a
			// banner line that names the node.
			String nip = HostAndPort.fromString(ip).withDefaultPort(8080).toString();
			response.getWriter().println("\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@ " + nip + " @@@@@@@@@@@@@@@@@@@@@@@@@@@@\n");
			response.getWriter().println(CSUtil.connectAndGet("http://" + nip + "/accounts/internal/" + type));
		}
		return null;
	}
}
