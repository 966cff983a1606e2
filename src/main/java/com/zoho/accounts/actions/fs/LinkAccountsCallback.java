/*
 * Servlet that renders the link-account result page from the request attributes status, provider,
 * email and ERROR_MESSAGE, which are the names LinkedAccounts sets before it forwards; POST is
 * handled exactly like GET.
 */
package com.zoho.accounts.actions.fs;

import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.internal.util.I18NUtil;
import com.zoho.accounts.templateengine.TemplateLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is to handle linked account callback.
 * 
 *
 */
public class LinkAccountsCallback extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html; charset=utf-8");
		String status = (String) request.getAttribute("status");	
		// Read as Object because LinkedAccounts stores an IdentityProvider enum here, not a
		// String.
		Object provider_name = request.getAttribute("provider");
		String email = (String) request.getAttribute("email");
		Map<String,Object> tagMap=new HashMap<>();
		tagMap.put("status",status);
		tagMap.put("provider_name",provider_name);
		tagMap.put("email",email);
		// status must be present; "success" shows the localized success text for the provider, and
		// any other value shows the ERROR_MESSAGE set by the caller.
		if(status.equals("success")) {
			tagMap.put("message",I18NUtil.getMessage("IAM.LINKEDACCOUNTS.LINK.SUCCESS.MESSAGE", provider_name));
		}else {
			tagMap.put("message",request.getAttribute("ERROR_MESSAGE"));
		}
		TemplateLoader.loadScreenContent(request, AccountsInternalConst.ScreenFileTemplate.LINKACCOUNT_CALLBACK,tagMap,response.getWriter());
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}

}
