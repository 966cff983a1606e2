/*
 * Handles internal reserve and unreserve requests for a principal name and answers each with a
 * java.util.Properties text body. doGet picks the operation from the request URI, and both
 * operations accept only callers whose remote address IAMUtil.isPrivateIP accepts. Each response
 * carries RESULT and OPERATION. A failure also carries CAUSE, which is either a localized message
 * or the encoded text of the IAMException.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Reserve extends HttpServlet
{
	private static final long serialVersionUID = 3457754773841801058L;
	static final Logger logger = Logger.getLogger(Reserve.class.getName());
	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
	}


	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(HttpServletRequest req,HttpServletResponse res) throws ServletException, IOException 
	{
		doGet(req, res);
	}
	public void doGet(HttpServletRequest req,HttpServletResponse res) throws ServletException, IOException 
	{
		HttpServletRequest request=req;
		HttpServletResponse response=res;
		String uri=request.getRequestURI();
		String path=request.getContextPath();
		logger.log(Level.FINE,"Reserve URI {0}", uri);
		// The URI must equal the context path plus the suffix exactly. For example, with context
		// "/accounts" only "/accounts/reserve" matches. Any other URI returns without writing a
		// body.
		if(uri.equals(path+"/reserve"))
		{
			reserve(request, response);
			return;
		}
		if(uri.equals(path+"/unreserve"))
		{
			unreserve(request, response);
			return;
		}
	}

	public static void reserve(HttpServletRequest req,HttpServletResponse res) throws ServletException, IOException
	{
		ServletOutputStream out=res.getOutputStream();
		String username=req.getParameter("ZPRINCIPAL");
		// ZPRINCIPAL wins whenever it is present. The username parameter is used only when
		// ZPRINCIPAL is absent, not when it is empty.
		username=username==null?req.getParameter("username"):username;
		// -1 means no signed-in user.
		long ZUID = -1;
		User u=IAMUtil.getCurrentUser();
		if(u!=null)
			ZUID=u.getZUID();
		String error="";
		String ipAddress = req.getRemoteAddr();
		Properties prop=new Properties();
		if(IAMUtil.isPrivateIP(ipAddress))
		{
			// A reservation proceeds only when no current user was found, so addUserName always
			// receives -1 as the ZUID here.
			if(IAMUtil.isValidUserName(username) && ZUID == -1)
			{
				try 
				{
					// If addUserName returns false without throwing, error stays "" and the
					// failure body has an empty CAUSE.
					if(Util.USERAPI.addUserName(username,ZUID))
					{
						prop.setProperty("RESULT","TRUE"  );
						prop.setProperty("ZPRINCIPAL", username);
						prop.setProperty("OPERATION", "RESERV_PRINCIPAL  ");
						prop.store(out, "");
						return;
					}
				} 
				catch (IAMException sqe) 
				{
					error = sqe.getMessage();
				}
				// Quotes become backticks and the text is then URL-encoded, so "can't go" becomes
				// "can%60t+go".
				error = error.replace('\'','`');
				try
				{
					error= URLEncoder.encode(error , "UTF-8");
				}
				catch(Exception e)
				{
					error = e.getMessage();
				}
			}
			else
				error=Util.getI18NMsg(req,"IAM.RESERVE.INVALID.INPUT");
		}
		else
			error=Util.getI18NMsg(req,"IAM.RESERVE.UNAUTHORIZED.ACCESS");
		// Every path that did not return early ends here: unauthorized caller, invalid input,
		// false result or exception.
		prop.setProperty("RESULT","FALSE"  );
		prop.setProperty("CAUSE", "" + error);
		prop.setProperty("OPERATION", "RESERVE_PRINCIPAL");
		prop.store(out, "");
	}

	public static void unreserve(HttpServletRequest req,HttpServletResponse res)throws ServletException, IOException
	{
		ServletOutputStream out=res.getOutputStream();
		String username=req.getParameter("ZPRINCIPAL");
		username=username==null?req.getParameter("username"):username;
		String error="";
		String ipAddress = req.getRemoteAddr();
		Properties prop=new Properties();
		if(IAMUtil.isPrivateIP(ipAddress))
		{
			// Unreserve checks the name with IAMUtil.isValid rather than isValidUserName, and it
			// does not look at the current user.
			if(!IAMUtil.isValid(username))
				error=Util.getI18NMsg(req,"IAM.RESERVE.INVALID.INPUT");
			else
			{
				try 
				{
					// -1 is passed as the ZUID, so the deletion is keyed by the name alone.
					if(Util.USERAPI.deleteUserName(-1, username))
					{
						prop.setProperty("RESULT","TRUE"  );
						prop.setProperty("OPERATION", "UNRESERVE_PRINCIPAL");
						prop.store(out, "");
						return;
					}
				} 
				catch (IAMException sqe) 
				{
					error = sqe.getMessage();
				}
				error = error.replace('\'','`');
				try
				{
					error= URLEncoder.encode(error , "UTF-8");
				}
				catch(Exception e)
				{
					error = e.getMessage();
				}
			}
		}
		else
			error=Util.getI18NMsg(req,"IAM.RESERVE.UNAUTHORIZED.ACCESS");
		prop.setProperty("RESULT","FALSE"  );
		prop.setProperty("CAUSE", "" + error);
		prop.setProperty("OPERATION", "UNRESERVE_PRINCIPAL");
		prop.store(out, "");
	}
}
