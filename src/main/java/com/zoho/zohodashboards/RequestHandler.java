/*
 * Receives HTTP requests and matches each request path against fixed patterns for its HTTP method.
 * Each match is forwarded to an upstream service through a ProxyHandler, and that service's JSON
 * reply is written back to the client. Every handler strips a leading "/zd" with removeExtraUri,
 * takes the token from the Authorization header and builds one ProxyHandler for the request; each
 * branch then sets that handler's Apitype, and sometimes its uri, query or body, before calling
 * sendRequest. Some routes go through helper methods that rebuild the request body as drill or
 * filter JSON, or that merge two upstream replies. setStatusCode copies the upstream status onto
 * the response, unmatched paths get a 404 JSON body, and an exception gets a 500 JSON body.
 */
package com.zoho.zohodashboards;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing RequestConstants lets the class use its constants, such as FAILUER1, without
 * qualification. The servlet has no instance fields, so all request state stays in local variables
 * and each call builds its own ProxyHandler objects.
 */
public class RequestHandler extends HttpServlet implements RequestConstants {
	
	/**
	 * Class-wide logger shared by all handlers and helpers. Exception details are written only
	 * here and are kept out of response bodies.
	 */
	private static final Logger LOGGER= Logger.getLogger(RequestHandler.class.getName());
	/**
	 * Handles GET. Pattern.matches must match the whole string, so "/dashboards/12" hits only the
	 * "/dashboards/[0-9]+" branch, and "/dashboards/12/x" falls through to the 404 unless a longer
	 * pattern lists it. Most branches forward the request unchanged apart from the Apitype.
	 */
	@Override
	public void doGet(HttpServletRequest req,HttpServletResponse res)
			throws ServletException, IOException {
		// Content type and encoding are set before getWriter is called, so the writer encodes its
		// output as UTF-8.
		res.setContentType("application/json");
		res.setCharacterEncoding("UTF-8");
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] GET Entered");
		PrintWriter pw=res.getWriter();
		// getRequestURI includes the context path, and removeExtraUri strips only "/zd", so every
		// route pattern below is matched against the path as it is left after that step.
		String uri=removeExtraUri(req.getRequestURI());
		String query=req.getQueryString();
		String requestHost=gethost(req);
		String version=req.getHeader("version");
		String path=req.getContextPath();
		ProxyHandler proxy=null;  
		try {
			// The header is split on single spaces and must give exactly two parts. "Bearer abc"
			// yields "abc", while a bare token or "Bearer  abc" (two spaces, so three parts)
			// leaves oAuth empty. The request is still forwarded with the empty token.
			String headerValue=req.getHeader("Authorization");
			String oAuth="";
			if(headerValue!=null && headerValue.length()>0) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] URL has header value");
					String[] oAuthValuers=headerValue.split(" ");
					 if(oAuthValuers.length==2) {
						 oAuth=oAuthValuers[1];
					 }
				}
			 // A single ProxyHandler serves the whole request. It starts as Apitype.COMMON with an
			 // empty body; branches change its type, uri or query before sendRequest, and
			 // setStatusCode later reads the status from the same object.
			 proxy=new ProxyHandler(oAuth, uri, query, requestHost, "", Method.GET, Apitype.COMMON);
			LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri GET",uri);
			 if(Pattern.matches("/dashboards", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards");
				// Only the exact header value "1.0.6" forwards the listing unchanged. Any other or
				// missing version goes through getAllDashboards, which merges the list with recent
				// views and copies the upstream status itself.
				if("1.0.6".equals(version)) {
					 proxy.setApiType(Apitype.MOBILEBI);
					 pw.write(proxy.sendRequest().toString());
				 }
				 else {
				pw.write(getAllDashboards(oAuth, uri, query,requestHost,res).toString());
				 }
			}
			else if (Pattern.matches("/getuserdetails", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /getuserdetails");
				// Answered locally from the signed-in user instead of being proxied. getUserInfo
				// returns null when there is no current user or building the JSON fails.
				pw.write(getUserInfo());
				
			}
			else if (Pattern.matches("/zrop/getuserdetails", uri)) {
				 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /zrop/getuserdetails");
					proxy.setApiType(Apitype.COMMON);
					// The path is rewritten before forwarding, so "/zrop/getuserdetails" reaches
					// the upstream as "/ipreports/getuserdetails"; the client's query string is
					// kept.
					proxy.setUri("/ipreports/getuserdetails");
					pw.write(proxy.sendRequest().toString());
					setStatusCode(proxy,res);
			} 
		
			else if (Pattern.matches("/zrop/getBuildDetails", uri)) {
			 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /zrop/getuserdetails");
			 proxy.setApiType(Apitype.COMMON);
			 // Same rewrite scheme: "/zrop/getBuildDetails" is sent upstream as
			 // "/ipreports/getBuildDetails".
			 proxy.setUri("/ipreports/getBuildDetails");
			 pw.write(proxy.sendRequest().toString());
			setStatusCode(proxy,res);
			} else if (Pattern.matches("/zrop/getOAuthDetails", uri)) {
				LOGGER.log(Level.INFO, "[DEBUG-RequestHandler] uri /zrop/getuserdetails");
				proxy.setApiType(Apitype.COMMON);
				// "/zrop/getOAuthDetails" is sent upstream as "/ipreports/getOAuthDetails".
				proxy.setUri("/ipreports/getOAuthDetails");
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			 else if (Pattern.matches("/dashboards/[0-9]+", uri)) {
				 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+");
				 // The dashboard-by-id reply is reshaped by getDashboardWithReportMeta, which
				 // copies the upstream status only when the reply is not a success.
				 pw.write(getDashboardWithReportMeta(oAuth, uri, query,version,requestHost,res).toString());
				
			
			}
			else if (Pattern.matches("/dashboards/recentviews", uri)) {
				 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/recentviews");
				 proxy.setApiType(Apitype.MOBILEBI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
				
			} else if (Pattern.matches("/dashboards/[0-9]+/getVMFiltersForDashboard", uri)) {
				 // Suffixed paths are separate branches: "/dashboards/5/getVMFiltersForDashboard"
				 // cannot match "/dashboards/[0-9]+" because [0-9]+ never covers a "/".
				 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+/getVMFiltersForDashboard");
				 proxy.setApiType(Apitype.MOBILEBI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
				
			}
			else if (Pattern.matches("/dashboards/[0-9]+/getVMFiltersValues", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+/getVMFiltersValues");
				 proxy.setApiType(Apitype.MOBILEBI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
				
			}
			else if (Pattern.matches("/dashboards/trashview", uri)) {
				 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/trashview");
				 proxy.setApiType(Apitype.MOBILEBI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/dashboard", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboard");
				 // The RESTAPI routes below all forward the client's path and query unchanged;
				 // only the Apitype differs from the MOBILEBI group above.
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/recentview", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /recentview");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/workspace", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace ");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/workspace/[0-9]+/view", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/view");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/workspace/[0-9]+/trashview", uri)) {
				 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri workspace/[0-9]+/trashview");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/workspace/[0-9]+/folder", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/folder");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/workspace/[0-9]+/view/[0-9]+", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/view/[0-9]+");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/workspace/[0-9]+/view/[0-9]+/userpermission", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/view/[0-9]+/userpermission");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			} 
			else if (Pattern.matches("/favourite", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri  /favourite");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			} 
			else if (Pattern.matches("/view/[0-9]+", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri  /view/[0-9]+");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			} 
			else if (Pattern.matches("/workspace/[0-9]+/reports/[0-9]+/getVMFiltersMeta", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/reports/[0-9]+/getVMFiltersMeta");
				 // Workspace report filter metadata goes out as ANALYTICSAPI, unlike the dashboard
				 // filter routes, which use MOBILEBI.
				 proxy.setApiType(Apitype.ANALYTICSAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/common/userprop/folder", uri)){
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /common/userprop/folder");
		   	   	 proxy.setApiType(Apitype.MOBILEBI);
			   	 pw.write(proxy.sendRequest().toString());
			   	 setStatusCode(proxy,res);
			} 
			else if(Pattern.matches("/common/appconfig", uri)){
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /common/appconfig");
		   	   	 proxy.setApiType(Apitype.MOBILEBI);
			   	 pw.write(proxy.sendRequest().toString());
			   	 setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/common/loaddfsfile", uri)){
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /common/loaddfsfile");
				proxy.setApiType(Apitype.MOBILEBI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/notification", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri  /notification");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/notification/preference", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri  /notification/preference");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/notification/device",uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri  /notification/device");
				 // The device route uses MOBAPP_RESTAPI, while the sibling "/notification" routes
				 // use RESTAPI.
				 proxy.setApiType(Apitype.MOBAPP_RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/sample",uri)) {
				LOGGER.log(Level.INFO,"/sample");
				 proxy.setApiType(Apitype.MOBAPP_RESTAPI);
				 // The client's query string is replaced here, not extended: the forwarded query
				 // is only "iscsignature=" followed by the value returned by SecurityUtil.sign().
				 String sampleDataQuery="iscsignature="+SecurityUtil.sign(); 
				  proxy.setQuery(sampleDataQuery);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/sampleeeee",uri)) {
				LOGGER.log(Level.INFO,"/sampleeeee");
				 // This path returns the same 404 body as an unmatched path and never contacts the
				 // upstream.
				 res.setStatus(404);
				 pw.write("{\"status\":\"failure\",\"message \":\"Incorrect path\"}");
			} 
			 else {
				 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] Incorrect path");
				 res.setStatus(404);
				 // The 404 body is fixed text, and its key is "message " with a trailing space,
				 // while the 500 body uses "message". Clients reading the field must allow for
				 // both.
				 String failureObject="{\"status\":\"failure\",\"message \":\"Incorrect path\"}";
				 pw.write(failureObject);
			 
		 }
	
		} 
		catch(Exception e) 
		{
			// Any exception from routing, forwarding or JSON access ends here. The details go only
			// to the log, and the client gets status 500 with a fixed body.
			LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] doGet Detail", e);
			LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] catch 1");
			res.setStatus(500);
		    e.toString().replaceAll("[\"]","");
		    String failureObject="{\"status\":\"failure\",\"message\":\"Something went wrong\"}";
			pw.write(failureObject);
		     
		}
		finally {
			try {
				if (pw != null) {
					// Closing the writer flushes and commits the response. Setting proxy to null
					// only drops the local reference.
					pw.close();
				}
				proxy=null;
				
			 
			 	}
			catch (Exception e) {
				 LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] finally doGet Detail", e);
				 e.toString().replaceAll("[\"]","");
				 res.setStatus(500);
				 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] catch 2");
				 String failureObject="{\"status\":\"failure\",\"message\":\"Something went wrong\"}";
				 pw.write(failureObject);
			     
			 
			}
		     
			
		  
    }
	}
	/**
	 * Handles POST. It uses the same routing scheme as doGet, but reads the request body first.
	 * Proxy branches get the URL-decoded body, while helper branches get the raw body and decode
	 * it themselves, so each body is decoded exactly once.
	 */
	public void doPost(HttpServletRequest req,HttpServletResponse res) throws ServletException, IOException {
		res.setContentType("application/json"); 
		res.setCharacterEncoding("UTF-8");
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] POST Entered");
		PrintWriter pw=res.getWriter();
		String uri=removeExtraUri(req.getRequestURI());
		String path=req.getContextPath();
		String query=req.getQueryString();
		String requestHost=gethost(req);
		String version=req.getHeader("version");
		StringBuilder buffer=new StringBuilder();
		BufferedReader reader=null;
		ProxyHandler proxy=null;
		try {
			
			LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] POST uri ",uri);
			
			// readLine strips line terminators, so the lines of a multi-line body are joined with
			// no separator: "a\nb" becomes "ab".
			reader=req.getReader();	
			String line;
			while ((line = reader.readLine()) != null) 
			{
				buffer.append(line);
			}
		
			String data = buffer.toString();
			// URLDecoder turns "+" into a space and %XX escapes into UTF-8 bytes, so "x%3D1+2"
			// becomes "x=1 2". A malformed escape such as "%G1" throws IllegalArgumentException,
			// which the catch below turns into a 500.
			String bodydata= URLDecoder.decode(data, "UTF-8");
			
			String headerValue=req.getHeader("Authorization");
			String oAuth="";
			if(headerValue!=null && headerValue.length()>0) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] URL has header value");
				String[] oAuthValuers=headerValue.split(" ");
					if(oAuthValuers.length==2) {
						oAuth=oAuthValuers[1];
					}
			}
			// The token rule is the same as in doGet. The decoded body is attached for every
			// branch that forwards through this handler.
			proxy=new ProxyHandler(oAuth, uri, query, requestHost, bodydata, Method.POST, Apitype.COMMON);
			
			
			if(Pattern.matches("/dashboards/trashview", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/trashview");
				proxy.setApiType(Apitype.MOBILEBI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
				
			}
			else if (Pattern.matches("/dashboards/trashview/[0-9]+",uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/trashview/[0-9]+");
				proxy.setApiType(Apitype.MOBILEBI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			
			}
			else if (Pattern.matches("/dashboards/[0-9]+/favourite", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+/favourite");
				proxy.setApiType(Apitype.MOBILEBI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/dashboards/[0-9]+/getVMFiltersValues", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+/getVMFiltersValues");
				proxy.setApiType(Apitype.MOBILEBI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/dashboards/[0-9]+/getDynamicDrillCols", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+/getDynamicDrillCols");
				// Passes the raw data rather than bodydata because getdynamicdrillcol decodes it.
				// The upstream receives the rebuilt drill_info JSON, not the client's body.
				pw.write(getdynamicdrillcolfordashboardReport(oAuth, uri, data, query, requestHost,res).toString());
			}
			else if(Pattern.matches("/dashboards/recentviews/[0-9]+", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/recentviews/[0-9]+");
				proxy.setApiType(Apitype.MOBILEBI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			
			else if(Pattern.matches("/dashboards/[0-9]+/reports/[0-9]+", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+/reports/[0-9]+");
				// The raw body is reshaped by getdrillReportsAndFilter, which keeps only the
				// drill, filter and timeline parts, and the result is sent under MOBILEBI.
				pw.write(getdashboardReport( oAuth, uri, data, query, requestHost,res).toString());
			}
			
			else if(Pattern.matches("/dashboards/[0-9]+/updateVMFiltersDefValues",uri )) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+/updateVMFiltersDefValues");
				proxy.setApiType(Apitype.MOBILEBI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/workspace/[0-9]+/favourite", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/favourite");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/workspace/[0-9]+/default", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/defaul");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/workspace/[0-9]+/view/[0-9]+/favourite", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri/workspace/[0-9]+/view/[0-9]+/favourite ");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/workspace/[0-9]+/reports/[0-9]+", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/reports/[0-9]+");
				// Workspace variant of the report run: the body is reshaped in the same way, but
				// sent as ANALYTICSAPI.
				pw.write(getworkspaceReport( oAuth, uri, data, query, requestHost,res).toString());
			}
			else if(Pattern.matches("/workspace/[0-9]+/reports/[0-9]+/updateVMFiltersDefValues", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/reports/[0-9]+/updateVMFiltersDefValues");
				proxy.setApiType(Apitype.ANALYTICSAPI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/workspace/[0-9]+/reports/[0-9]+/getVMFiltersValues", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/reports/[0-9]+/getVMFiltersValues");
				proxy.setApiType(Apitype.ANALYTICSAPI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/workspace/[0-9]+/reports/[0-9]+/getDynamicDrillCols", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/reports/[0-9]+/getDynamicDrillCols");
				// Drill columns for workspace reports: the same rebuild as the dashboard variant,
				// but sent as ANALYTICSAPI.
				pw.write(getdynamicdrillcolforReport(oAuth, uri, data, query,requestHost,res).toString());	
			}
			
			else if(Pattern.matches("/common/userprop/folder", uri)){
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /common/userprop/folder");
		   	   	 proxy.setApiType(Apitype.MOBILEBI);
			   	 pw.write(proxy.sendRequest().toString());
			   	 setStatusCode(proxy,res);
			} 
			else if(Pattern.matches("/common/appconfig", uri)){
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /common/appconfig");
		   	   	 proxy.setApiType(Apitype.MOBILEBI);
			   	 pw.write(proxy.sendRequest().toString());
			   	 setStatusCode(proxy,res);
			} 
			else if(Pattern.matches("/notification/device", uri)) {
				LOGGER.log(Level.INFO,"/notification/device");
				proxy.setApiType(Apitype.MOBAPP_RESTAPI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/demo", uri)) {
				LOGGER.log(Level.INFO,"/demo");
				proxy.setApiType(Apitype.MOBAPP_RESTAPI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/sample/workspace/[0-9]+", uri)) {
				LOGGER.log(Level.INFO,"/sample/workspace/[0-9]+");
				proxy.setApiType(Apitype.MOBAPP_RESTAPI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] Incorrect path");
				res.setStatus(404);
		    	String failureObject="{\"status\":\"failure\",\"message \":\"Incorrect path\"}";
			 	pw.write(failureObject);
				}

		} catch (Exception e) {
			// Failures are handled as in doGet: the exception is logged, and the client gets
			// status 500 with the fixed failure body.
			LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] doPost Detail", e);
			String failureObject="{\"status\":\"failure\",\"message\":\"Something went wrong\"}";
			res.setStatus(500);
			pw.write(failureObject);
		}
		finally {
			try {
				// Both closes share one try, and the reader is closed first. If closing the reader
				// throws, the writer close is skipped and control goes to the inner catch.
				if(reader!=null)
				 	reader.close();
				 if (pw != null) {
						pw.close();	
			    	}
				proxy=null;
				}catch (Exception e) {
					 LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] finally doPost Detail", e);
					 String failureObject="{\"status\":\"failure\",\"message\":\"Something went wrong\"}";
					 res.setStatus(500);
					 pw.write(failureObject);
				}
			}
	}
	/**
	 * Handles DELETE. No body is read, so proxy branches forward an empty body. Two routes instead
	 * call helpers that build their own query and send it as POST.
	 */
	public void doDelete(HttpServletRequest req,HttpServletResponse res)
			throws ServletException, IOException {
		res.setContentType("application/json"); 
		res.setCharacterEncoding("UTF-8");
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] POST Entered");
		PrintWriter pw=res.getWriter();
		String uri=removeExtraUri(req.getRequestURI());
		String path=req.getContextPath();
		String query=req.getQueryString();
		String requestHost=gethost(req);
		String version=req.getHeader("version");

		StringBuilder buffer=new StringBuilder();
		BufferedReader reader=null;
		ProxyHandler proxy=null;	
		try {	
			LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] Delete  uri ",uri);
			String headerValue=req.getHeader("Authorization");
			String oAuth="";
			if(headerValue!=null && headerValue.length()>0) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] URL has header value");
				String[] oAuthValuers=headerValue.split(" ");
					if(oAuthValuers.length==2) {
						oAuth=oAuthValuers[1];
					}
			}
			 // The body is empty and the method is DELETE; the token rule is the same as in the
			 // other handlers.
			 proxy=new ProxyHandler(oAuth, uri, query, requestHost, "", Method.DELETE, Apitype.COMMON);
			
			if(Pattern.matches("/dashboards", uri)){
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards");
		    	proxy.setApiType(Apitype.MOBILEBI);
		    	pw.write(proxy.sendRequest().toString());
		    	setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/dashboards/[0-9]+", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+");
		    	proxy.setApiType(Apitype.MOBILEBI);
		    	pw.write(proxy.sendRequest().toString());
		    	setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/dashboards/[0-9]+/favourite", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+/favourite");
				proxy.setApiType(Apitype.MOBILEBI);
				pw.write(proxy.sendRequest().toString());
				setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/workspace/[0-9]+", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+");
				// deleteWorkspace builds its own ProxyHandler with Apitype.INTEG, so the handler
				// created above is not used on this branch.
				pw.write(deleteWorkspace(oAuth, uri, requestHost, res));
			}
			else if(Pattern.matches("/workspace/[0-9]+/report/[0-9]+", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/report/[0-9]+");
				// This path uses the singular "report", while the POST and PUT report routes use
				// "reports". moveToTrash takes the id from the fifth path segment.
				pw.write(moveToTrash(oAuth, uri, requestHost, res));
			}
			else if (Pattern.matches("/workspace/[0-9]+/favourite", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/favourite");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);

			}
			else if (Pattern.matches("/workspace/[0-9]+/default", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/default");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/workspace/[0-9]+/view/[0-9]+/favourite", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/view/[0-9]+/favourite");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if(Pattern.matches("/common/appconfig", uri)){
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /common/appconfig");
		   	   	 proxy.setApiType(Apitype.MOBILEBI);
			   	 pw.write(proxy.sendRequest().toString());
			   	 setStatusCode(proxy,res);
			} 
			else if (Pattern.matches("/notification", uri)) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /notification");
				 proxy.setApiType(Apitype.RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else if (Pattern.matches("/notification/device",uri)) {
				LOGGER.log(Level.INFO,"/notification/device");
				 proxy.setApiType(Apitype.MOBAPP_RESTAPI);
				 pw.write(proxy.sendRequest().toString());
				 setStatusCode(proxy,res);
			}
			else {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] doDelete Incorrect path");
				res.setStatus(404);
		    	String failureObject="{\"status\":\"failure\",\"message \":\"Incorrect path\"}";
			 	pw.write(failureObject);
				}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] doDelete Detail", e);
			String failureObject="{\"status\":\"failure\",\"message\":\"Something went wrong\"}";
			res.setStatus(500);
			pw.write(failureObject);
		}
		finally {
			try {
			
				 if (pw != null) {
						pw.close();	
			    	}
				proxy=null;
			}catch (Exception e) {
	    		LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] finally doPost Detail", e);
	    		String failureObject="{\"status\":\"failure\",\"message\":\"Something went wrong\"}";
				res.setStatus(500);
				pw.write(failureObject);
			}
		}
	}
	/**
	 * Handles PUT. It reads and decodes the body as doPost does, but sets the response content
	 * type to text/html rather than JSON. Only "/dashboards/[0-9]+" forwards the client's body;
	 * the other routes clear it.
	 */
	public void doPut(HttpServletRequest req,HttpServletResponse res) throws ServletException, IOException {
		res.setContentType("text/html");
		res.setCharacterEncoding("UTF-8");
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] PUT Entered");
		PrintWriter pw=res.getWriter();
		String uri=removeExtraUri(req.getRequestURI());
		String query=req.getQueryString();
		String requestHost=gethost(req);
		String version=req.getHeader("version");
		StringBuilder buffer=new StringBuilder();
		BufferedReader reader=null;
		ProxyHandler proxy=null;
		try {
			String headerValue=req.getHeader("Authorization");
			 LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri PUT",uri);
			String oAuth="";
			if(headerValue!=null && headerValue.length()>0) {
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] URL has header value");
				String[] oAuthValuers=headerValue.split(" ");
				if(oAuthValuers.length==2) {
					oAuth=oAuthValuers[1];
				}
			}
				reader=req.getReader();	
				String line;
				while ((line = reader.readLine()) != null) 
				{
					buffer.append(line);
				}
			
				String data = buffer.toString();
				String bodydata= URLDecoder.decode(data, "UTF-8");
				// The decoded body is attached here, but the branches below may replace it before
				// sending.
				proxy=new ProxyHandler(oAuth, uri, query, requestHost, bodydata, Method.PUT, Apitype.COMMON);
				
				if(Pattern.matches("/dashboards/[0-9]+", uri)){
					LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/[0-9]+");
			    	proxy.setApiType(Apitype.MOBILEBI);
			    	pw.write(proxy.sendRequest().toString());
			    	setStatusCode(proxy,res);
				}
				else if(Pattern.matches("/dashboards/reports/[0-9]+/charttype", uri)) {
					LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /dashboards/reports/[0-9]+/charttype");
			    	proxy.setApiType(Apitype.MOBILEBI);
			    	// With the body cleared, the upstream receives nothing from the client's body,
			    	// and only the kept query string carries the request's values.
			    	proxy.setBodydata("");
			    	pw.write(proxy.sendRequest().toString());
			    	setStatusCode(proxy,res);
				}
				else if(Pattern.matches("/workspace/[0-9]+/reports/[0-9]+/charttype", uri)) {
					LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /workspace/[0-9]+/reports/[0-9]+/charttype");
					proxy.setApiType(Apitype.ANALYTICSAPI);
			    	proxy.setBodydata("");
			    	pw.write(proxy.sendRequest().toString());
			    	setStatusCode(proxy,res);
				}
				else if(Pattern.matches("/notification/preference", uri)) {
					LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /notification/preference");
					proxy.setApiType(Apitype.RESTAPI);
			    	proxy.setBodydata("");
			    	pw.write(proxy.sendRequest().toString());
			    	setStatusCode(proxy,res);
				}
				else if(Pattern.matches("/notification", uri)) {
					LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] uri /notification/preference");
					proxy.setApiType(Apitype.RESTAPI);
			    	proxy.setBodydata("");
			    	pw.write(proxy.sendRequest().toString());
			    	setStatusCode(proxy,res);
				}
				else {
					LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] doPut Incorrect path");
					res.setStatus(404);
					pw.write("{\"status\":\"failure\",\"message \":\"Incorrect path\"}");
				}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] doPut Detail", e);
			String failureObject="{\"status\":\"failure\",\"message\":\"Something went wrong\"}";
			res.setStatus(500);
			pw.write(failureObject);
		}
		finally {
			try {
				// Here the writer is closed before the reader, the reverse of the order in doPost.
				// Both closes still share one try.
				if (pw != null) {
					pw.close();	
			    	}
				if (reader != null) {
					reader.close();
				}
				proxy=null;
				}catch (Exception e) {
					LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] finally doPut Detail", e);
					String failureObject="{\"status\":\"failure\",\"message\":\"Something went wrong\"}";
					res.setStatus(500);
					pw.write(failureObject);
				}
			}
		}
	//-----------------------mobile move to trash Methods---------------------

	public String moveToTrash(String oAuth,String uri, String requestHost, HttpServletResponse res) throws Exception {
		// Splitting "/workspace/12/report/34" on "/" gives ["", "workspace", "12", "report",
		// "34"]. The leading slash makes the empty first element, so five parts are expected and
		// index 4 yields the report id "34"; the workspace id is not sent. The id is appended to a
		// fixed action query, which is sent as POST with an empty uri and body under
		// Apitype.INTEG.
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] moveToTrash");
		String[]idsInString=uri.split("/");
		String id="";
		if(idsInString.length==5) {
			LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] moveToTrash has id");
			id =idsInString[4];
			String query = "ZOHO_ACTION=MOVETOTRASH&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0&OBJID=";
			query += id;
			ProxyHandler proxy= new ProxyHandler(oAuth, "", query, requestHost, "", Method.POST, Apitype.INTEG);
			JSONObject resultJson = proxy.sendRequest();
			setStatusCode(proxy, res);
			return resultJson.toString();
		}
		else {
			LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] moveToTrash array lengrh failed");
			// Any other path shape gets status 500 and a failure body from commonErrorReturn,
			// without contacting the upstream.
			res.setStatus(500);
			return commonErrorReturn("id Key NotFound");
		}
	}
	//-----------------------mobile delete workspace Methods---------------------
	public String deleteWorkspace(String oAuth,String uri, String requestHost,HttpServletResponse res) throws Exception {
		// "/workspace/12" splits into ["", "workspace", "12"], three parts, so idsInString[2] is
		// "12". That id ends the fixed delete query, which is sent as POST with an empty uri under
		// Apitype.INTEG.
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] deleteWorkspace");
		String[]idsInString=uri.split("/");
		String id="";
		if(idsInString.length==3) {
			LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] deleteWorkspace has id");
			id =idsInString[2];
			String query = "ZOHO_ACTION=DELETEDATABASE&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0&DBID=";
			query += id;
			ProxyHandler proxy= new ProxyHandler(oAuth, "", query, requestHost, "", Method.POST, Apitype.INTEG);
			JSONObject resultJson = proxy.sendRequest();
			setStatusCode(proxy, res);
			return resultJson.toString();
		}
		else {
			LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] deleteWorkspace array lengrh failed");
			res.setStatus(500);
			return commonErrorReturn("id Key NotFound");
		}
	}
	
	//----------------------------common Error--------------
	public String commonErrorReturn(String message) throws Exception {
		// The failure JSON is built by plain concatenation, so the message goes in unescaped and
		// must contain no quote or backslash. The callers shown pass only "id Key NotFound".
		LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] commonErrorReturn");
		return "{\"status\":\"failure\",\"message\":\""+message+"\"}";
	}
	
	//-------------------------mobile recently accessed dashboards---------------------------
	
	
	public JSONArray getRecentAccess(String oauth,String uri, String query,String host,HttpServletResponse res) throws Exception 
	{
		
		// Sends a GET under MOBILEBI with the caller's uri and query, copies the upstream status,
		// and lets ResponseOptimizer.getRecentlyAccesed turn the reply into an array.
		// getAllDashboards calls it with the same uri and query it used for its own listing
		// request.
		LOGGER.log(Level.WARNING,"[DEBUG-RequestHandler] getRecentAccess");
		ProxyHandler proxy=new ProxyHandler(oauth, uri, query, host, "", Method.GET, Apitype.MOBILEBI);
		JSONObject recentObj = proxy.sendRequest();
		setStatusCode(proxy,res);
		return new ResponseOptimizer().getRecentlyAccesed(recentObj);
    	
	}
	//-----------------------mobile dashboard byId method---------------------
	
    
    public JSONObject getDashboardWithReportMeta(String oauth,String uri, String query,String version,String host,HttpServletResponse res) throws Exception {
    	// On status "success", the method takes data.dashboardInfo, reshapes it with
    	// parseSingledashboard for the given version and returns
    	// {"list":[obj],"count":1,"status":"success"}. Any other status returns the upstream reply
    	// unchanged after copying its status code. A reply without a "status" key or without
    	// data.dashboardInfo makes the getters throw, and doGet turns that into a 500.
    	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getDashboardWithReportMeta");
    	JSONObject dashboardResult=new JSONObject();
    	JSONArray listObject=new JSONArray();
    	ProxyHandler proxy=new ProxyHandler(oauth, uri, query, host, "", Method.GET, Apitype.MOBILEBI);
    	JSONObject dashboard=proxy.sendRequest();
    	// On success the status is not copied, so the response keeps its default status.
    	if(dashboard.getString("status").equals("success")) {
    		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getDashboardWithReportMeta level 1 success");
    		JSONObject obj=new ResponseOptimizer().parseSingledashboard(dashboard.getJSONObject("data").getJSONObject("dashboardInfo"), version);
    		listObject.put(obj);
    		dashboardResult.put("list", listObject);
    		dashboardResult.put("count",listObject.length());
    		dashboardResult.put("status","success");
    		return dashboardResult;
    	}
    	else {
    		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getDashboardWithReportMeta level 1 failed ");
    		setStatusCode(proxy,res);
    		return dashboard;
    	}
    }
    
    //-----------------------mobile dynamic drill for dashboard run report  Methods---------------------
    
    public JSONObject getdynamicdrillcolfordashboardReport(String oAuth,String uri, String colObject,String query, String requestHost,HttpServletResponse res) throws Exception {
    	// The raw client body is rebuilt by getdynamicdrillcol and POSTed under MOBILEBI. If the
    	// body has no drill_info, the forwarded body is "{}".
    	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdynamicdrillcolfordashboardReport");
    	JSONObject dataObject=new JSONObject();
    	String bodyData="";
    	JSONObject derivedObject=getdynamicdrillcol(colObject);
    	bodyData=derivedObject.toString();
    	ProxyHandler proxy= new ProxyHandler(oAuth, uri, query, requestHost, bodyData, Method.POST, Apitype.MOBILEBI);
    	dataObject=proxy.sendRequest();
    	setStatusCode(proxy,res);
    	return dataObject; 
    }
    
    //-----------------------mobile dynamic drill for workspace run report  Methods---------------------
    public JSONObject getdynamicdrillcolforReport(String oAuth,String uri, String colObject,String query, String requestHost,HttpServletResponse res) throws Exception{
    	// Same flow as the dashboard variant: the drill body is rebuilt from the client JSON, but
    	// it is sent under ANALYTICSAPI, and the upstream status is copied to the response.
    	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdynamicdrillcolforReport");
    	String val="";
    	JSONObject derivedObject=getdynamicdrillcol(colObject);
    	val=derivedObject.toString();
    	ProxyHandler proxy= new ProxyHandler(oAuth, uri, query, requestHost, val, Method.POST, Apitype.ANALYTICSAPI);
    	JSONObject resultData=proxy.sendRequest();
    	setStatusCode(proxy,res);
    	return resultData;
    	
    }
    
    //----------------------- Common dynamic drill for run report  Methods---------------------
    public JSONObject getdynamicdrillcol(String colObject) throws Exception{
    	// Decodes colObject and, if it holds a drill_info object, builds a new one: cr is always
    	// "", lvl is copied, path is renamed to pth, and each of drlbyx, DCCID, DCAOT, DCOP and
    	// DCTID is copied only if present. For example,
    	// {"drill_info":{"lvl":2,"path":"a","DCOP":"x"}} becomes
    	// {"drill_info":{"cr":"","lvl":2,"pth":"a","DCOP":"x"}}. A missing lvl or path throws
    	// JSONException.
    	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdynamicdrillcol");
    	JSONObject reportFilterObject=new JSONObject();
		String result=URLDecoder.decode(
						colObject,"UTF-8");
		// A body that does not parse as JSON skips all copying, so an empty object is returned.
		if(result!=null && isJSONValid(result)) {
		JSONObject data=new JSONObject(result);
		if(data.has("drill_info")) {
			JSONObject drillInfo =data.getJSONObject("drill_info");
			String cr="";
			int lvl=drillInfo.getInt("lvl");
			String drillPath=drillInfo.getString("path");
		 	JSONObject drill_object=new JSONObject();
		 	drill_object.put("cr", cr);
		 	drill_object.put("lvl", lvl);
		 	drill_object.put("pth", drillPath);
		 	boolean drlbyx=false;
		 	Long dccid=0L;
		 	String dcaot="";
		 	String dcop="";
		 	Long dctid=0L;
		 	if(drillInfo.has("drlbyx")) {
		 		drlbyx=drillInfo.getBoolean("drlbyx");
		 		drill_object.put("drlbyx", drlbyx);
		 	}
		 	if(drillInfo.has("DCCID")) {
		 		// getLong and getString throw if a present key has the wrong type, for example a
		 		// non-numeric DCCID. The caller's handler then answers with a 500.
		 		dccid=drillInfo.getLong("DCCID");
		 		drill_object.put("DCCID", dccid);
		 	}
		 	if(drillInfo.has("DCAOT")) {
		 		dcaot=drillInfo.getString("DCAOT");
		 		drill_object.put("DCAOT", dcaot);
		 	}
		 	if(drillInfo.has("DCOP")) {
		 		dcop=drillInfo.getString("DCOP");
		 		drill_object.put("DCOP", dcop);
		 	}
		 	if(drillInfo.has("DCTID")) {
		 		dctid=drillInfo.getLong("DCTID");
		 		drill_object.put("DCTID", dctid);
		 	}
			
			LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdrillReportsAndFilter drillData");
			reportFilterObject.put("drill_info", drill_object);
			
		}
		
	}
		return reportFilterObject;
    }
     //-----------------------mobile single report  Methods---------------------
    
    public JSONObject getdashboardReport(String oAuth,String uri, String colObject,String query, String requestHost,HttpServletResponse res) throws Exception {
    	
    	// Rebuilds the body with getdrillReportsAndFilter, POSTs it under MOBILEBI to the client's
    	// path, copies the upstream status and returns the reply unchanged.
    	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdashboardReport ");
    	JSONObject reportFilterObject=getdrillReportsAndFilter(colObject);
    	String val="";
    	val=reportFilterObject.toString();
    	ProxyHandler proxy= new ProxyHandler(oAuth,uri, query, requestHost, val, Method.POST, Apitype.MOBILEBI);
    	JSONObject getresult=proxy.sendRequest();
    	setStatusCode(proxy,res);
    	return getresult;
    }
    
    
   	 //-----------------------mobile single report  Methods---------------------
    
    public JSONObject getworkspaceReport(String oAuth,String uri, String colObject,String query, String requestHost,HttpServletResponse res) throws Exception {
    	
    	// Same as getdashboardReport, but the reshaped body is sent under ANALYTICSAPI for
    	// workspace reports.
    	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getworkspaceReport ");
    	JSONObject reportFilterObject=getdrillReportsAndFilter(colObject);
    	String val=reportFilterObject.toString();
    	ProxyHandler proxy= new ProxyHandler(oAuth, uri, query, requestHost, val, Method.POST, Apitype.ANALYTICSAPI);
    	JSONObject getresult=proxy.sendRequest();
    	setStatusCode(proxy,res);
    	return getresult;
    }
    /**
     * Works like getdynamicdrillcol, but cr is computed by ResponseOptimizer.columnsToDrill from
     * drill_info's columns, yindex and ismultiy, all of which must be present along with lvl and
     * path. The vmf_info and raf_info arrays and the tl_info object are then copied unchanged when
     * present. Every other top-level key of the client body is dropped.
     */
    public JSONObject getdrillReportsAndFilter(String colObject) throws Exception {
    	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdrillReportsAndFilter ");
    	JSONObject runReport=new JSONObject();
    	JSONObject reportFilterObject=new JSONObject();
    	String val="";
    	String result=URLDecoder.decode(
    			colObject,"UTF-8");
    			if(result!=null && isJSONValid(result)) {
    			JSONObject data=new JSONObject(result);
    			if(data.has("drill_info")) {
    		JSONObject drillInfo =data.getJSONObject("drill_info");
    		JSONArray yObj=drillInfo.getJSONArray("yindex");
    		boolean isMultiY=drillInfo.getBoolean("ismultiy");
    		// The yindex JSON array is copied into an int array in order, so [0,2] becomes {0,2}.
    		// A non-integer entry makes getInt throw.
    		int yindex[]=new int[yObj.length()];
    		for(int i=0;i<yObj.length();i++) {
    			yindex[i]=yObj.getInt(i);
    		}
    		String cr=new ResponseOptimizer().columnsToDrill(drillInfo.getJSONArray("columns"),yindex,isMultiY);
    		int lvl=drillInfo.getInt("lvl");
    		String drillPath=drillInfo.getString("path");
    	 	JSONObject drill_object=new JSONObject();
    	 	drill_object.put("cr", cr);
    	 	drill_object.put("lvl", lvl);
    	 	drill_object.put("pth", drillPath);
    	 	boolean drlbyx = false;
    	 	Long dccid=0L;
    	 	String dcaot="";
    	 	String dcop="";
    	 	Long dctid=0L;
    	 	if(drillInfo.has("drlbyx")) {
    	 		drlbyx=drillInfo.getBoolean("drlbyx");
    	 		drill_object.put("drlbyx", drlbyx);
    	 	}
    	 	if(drillInfo.has("DCCID")) {
    	 		dccid=drillInfo.getLong("DCCID");
    	 		drill_object.put("DCCID", dccid);
    	 	}
    	 	if(drillInfo.has("DCAOT")) {
    	 		dcaot=drillInfo.getString("DCAOT");
    	 		drill_object.put("DCAOT", dcaot);
    	 	}
    	 	if(drillInfo.has("DCOP")) {
    	 		dcop=drillInfo.getString("DCOP");
    	 		drill_object.put("DCOP", dcop);
    	 	}
    	 	if(drillInfo.has("DCTID")) {
    	 		dctid=drillInfo.getLong("DCTID");
    	 		drill_object.put("DCTID", dctid);
    	 	}
    		
    		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdrillReportsAndFilter drillData");
    		reportFilterObject.put("drill_info", drill_object);
    	}
    	
    	// These three copies run whether or not drill_info was present. A body holding only
    	// vmf_info is therefore forwarded as {"vmf_info":[...]}.
    	if(data.has("vmf_info")){
    		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdrillReportsAndFilter vmf_info");	
    		reportFilterObject.put("vmf_info",data.getJSONArray("vmf_info"));
    	}
    	if(data.has("raf_info")){
    		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdrillReportsAndFilter raf_info");	
    		reportFilterObject.put("raf_info",data.getJSONArray("raf_info"));
    	}
    		
    	if(data.has("tl_info")) {
    		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getdrillReportsAndFilter tl_info");
    		reportFilterObject.put("tl_info", data.getJSONObject("tl_info"));
    	}
    	}
    		return reportFilterObject;

    }

    /**
     * Returns true if the text parses as either a JSON object or a JSON array: "{}" and "[1]" give
     * true, "abc" and "" give false.
     */
    public boolean isJSONValid(String test) {
    	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] isJSONValid ");
		try { 
	        new JSONObject(test);
	    } catch (JSONException ex) {
	    	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] isJSONValid No JSONObject");
	        try {
	            new JSONArray(test);
	        } catch (JSONException ex1) {
	        	LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] isJSONValid No JSONArray");
	            
	            return false;
	        }
	    }
	    return true;
	}
	
	//--------------------recent view  for dashboard
	
	public JSONObject getAllDashboards(String oauth,String uri, String query,String host,HttpServletResponse res) throws Exception {
		// Makes two upstream calls with the same uri and query. If the first reply's status equals
		// FAILUER1, ignoring case, that reply is returned as is. Otherwise
		// optimiseGetAllDashboards turns it into an array, getRecentAccess fetches the recent
		// views, reorderDashboards merges the two, and the result is wrapped with status, list and
		// count.
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler]getAllDashboards");
		JSONObject dashboards=new JSONObject();
		ProxyHandler proxy=new ProxyHandler(oauth, uri, query, host, "", Method.GET, Apitype.MOBILEBI);
		dashboards=proxy.sendRequest();
		// setStatusCode also runs inside getRecentAccess, so on the success path the status from
		// that second call is the one the client sees.
		setStatusCode(proxy, res);
		if(dashboards.getString("status").equalsIgnoreCase(FAILUER1)) {
			return dashboards;
		}
		else {
			JSONArray dashboardList=new ResponseOptimizer().optimiseGetAllDashboards(dashboards);
			JSONArray recentDashboards=getRecentAccess( oauth, uri, query, host,res);
			
			JSONArray recentModifidData=new ResponseOptimizer().reorderDashboards(dashboardList,recentDashboards);
			JSONObject dash=new JSONObject();
			dash.put("status","success");
			dash.put("list", recentModifidData);
			dash.put("count", recentModifidData.length());
			return dash;
		}
	}
	public String gethost(HttpServletRequest request) {
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] gethost");
		// The port is always included, even when it is the scheme's default.
		return request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort();
	}
	/**
	 * A status of 0 means the proxy recorded none, so the response keeps its current status, which
	 * is 200 unless set earlier. An upstream 404 is passed through to the client as 404.
	 */
	private void setStatusCode(ProxyHandler proxy,HttpServletResponse res) {
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] setStatusCode");
		int statusCode=proxy.getStatuscode();
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] setStatusCode value",statusCode);
		if(statusCode !=0) {
		   	res.setStatus(statusCode);
		}
	}
	public String removeExtraUri(String uri) {
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] removeExtrauri");
		if(uri.startsWith("/zd")) {
			// String.replace removes every "/zd" occurrence, not only the prefix: "/zd/dashboards"
			// becomes "/dashboards" and "/zd/zdx" becomes "/x". Paths without the prefix are
			// returned unchanged.
			uri=uri.replace("/zd","");
		} 
		return uri;
	}

	
	// user details method
	
	protected String getUserInfo() {
		LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getUserInfo ");
		// Builds {"user":{...}} for the user returned by IAMUtil.getCurrentUser, with ids, names,
		// time zone, locale, login and display names, and an emails array.
		User user=IAMUtil.getCurrentUser();
		if(user!= null) {
			try {
				JSONObject response=new JSONObject();
				response.put("zuid", user.getZuid());
				response.put("usertimezone", user.getTimezone());
				response.put("firstname",user.getFirstName());
	            response.put("lastname",user.getLastName());
	            response.put("userlocale",user.getLocaleInfo());
	            response.put("displayname",user.getDisplayName());
	            response.put("loginname",user.getLoginName());
	            response.put("zoid", user.getZOID());
	            JSONArray emails=new JSONArray();
	            List list=user.getEmails();
	            JSONObject email;
                UserEmail mail;
	            // A null email list leaves emails as an empty array.
	            if(list!=null)
	            {
	                for(int i=0,size=list.size();i<size;i++)
	                {
	                    mail=(UserEmail)list.get(i);
	                    email=new JSONObject();
	                    email.put("email",mail.getEmailId());
	                    // The primary address is placed at index 0, and the others are appended in
	                    // list order.
	                    if(mail.isPrimary())
	                    {
	                        emails.put(0,email);
	                    }
	                    else
	                    {
	                        emails.put(email);
	                    }
	                }
	            }
	            response.put("emails",emails);
	            JSONObject result=new JSONObject();
				result.put("user",response);
				return result.toString();
			}
			catch(Exception e) {
				// Any failure while building the JSON is logged, and null is returned, as when no
				// user is signed in.
				LOGGER.log(Level.INFO,"[DEBUG-RequestHandler] getUserInfo Exception ",e);
				return null;
			}
		}
		else 
			return null;
	}
}
