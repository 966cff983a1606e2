/*
 * Serves the REST endpoint as a servlet: each supported HTTP request becomes a URI resource
 * request that is handed to the transferer, and the resulting representation is written back.
 * processRequest reads the content type and charset, derives the resource path, and fills a URI
 * with the query, headers, app name, auth header and remote IP. It then parses any body with
 * getRequestMessage, transfers it, and serializes the result with writeResponse. Static
 * per-request state (current URI, server URL, resource AC data) is set on the way in and reset in
 * a finally block. The two nested enums map service names to numeric type codes for paths under
 * appaccountservice.
 */
package com.zoho.resource.internal;

import com.zoho.data.DBUtil;
import com.google.protobuf.Message;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.Representation;
import com.zoho.resource.Representation.CharacterEncoding;
import com.zoho.resource.Representation.ContentType;
import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentation.ResponseHeader;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceType;
import com.zoho.resource.Transferer.Method;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTConstants.HTTPHeader;
import com.zoho.resource.util.RESTUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RESTServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1467082900029804817L;
	private static final Logger LOGGER = Logger.getLogger(RESTServlet.class.getName());
	public boolean isDebugEnabled = false;
	/**
	 * Context path without its leading slash, filled in init; null when the servlet runs in the
	 * root context.
	 */
	String appName=null;
	/**
	 * Matches segments made only of digits; convertAppNameToType keeps them unchanged.
	 */
	private static final Pattern NUMBERS = Pattern.compile("^[0-9]+$");

	/**
	 * Reads the debug init parameter case-insensitively and caches the app name. For a context
	 * path "/store" appName becomes "store"; for "" it becomes null.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String debug = config.getInitParameter("debug");
		if("true".equalsIgnoreCase(debug)) {
			isDebugEnabled = true;
		}
		appName = config.getServletContext().getContextPath();
		appName=appName.length()>0? appName.substring(1):null;
	}

	/**
	 * Builds the URI, transfers it and writes the result. A ResourceException becomes an error
	 * representation that is still written normally, while any other exception becomes a 500
	 * carrying the cause text.
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		String ct = request.getContentType();
		ContentType contentType=null;CharacterEncoding characterEncoding=null;
		if(ct!=null) {				
			// The part before the first ';' is the media type and the next part is the charset
			// parameter; with no parameter, UTF-8 is used.
			String[] headerstr=ct.split(";");
			contentType = ContentType.getInstance(headerstr[0]);
			characterEncoding = headerstr.length>1?CharacterEncoding.getInstance(headerstr[1]):CharacterEncoding.UTF8;
		}
		else {
			contentType=ContentType.UNDEFINED;
			characterEncoding=CharacterEncoding.UTF8;
		}
		URI uri=null;
		try {			
			String requestUrl = URI.trim_slash(request.getRequestURL().toString());
			String restAPIURI = getRestAPIUrl(request);
			// The path is decoded only after restAPIURI has been kept in raw form, because the
			// server URL below is cut from the equally raw request URL.
			String uniqueResourceName = URI.decodeResourceValues(restAPIURI);
			// Service names are rewritten to numeric codes only when the client sent no api-ver
			// parameter. This contains check is case-sensitive, while convertAppNameToType matches
			// its marker ignoring case.
			if(request.getParameter("api-ver") == null && uniqueResourceName.contains("appaccountservice")) {
				uniqueResourceName = convertAppNameToType(uniqueResourceName);
			}
			String contextPath = request.getContextPath();
			contextPath = contextPath.isEmpty() ? contextPath : contextPath.substring(1);
			// The server URL is the request URL up to the slash before the last occurrence of the
			// resource path. For a request URL ending in "/x/y/z/res/1" with resource path
			// "res/1", it keeps everything before "/res/1". An empty resource path keeps the whole
			// URL.
			int uniqueResourceNameIdx = restAPIURI.isEmpty() ? requestUrl.length() : requestUrl.lastIndexOf(restAPIURI) - 1; 
			URI.setCurrentRESTServerURL(requestUrl.substring(0, uniqueResourceNameIdx));
			RESTProperties rp = RESTProperties.getInstanceByWebApp(contextPath);
			Method httpMethod=httpMethod(request);
			uri = URI.setPath(rp.getLocalContext(),uniqueResourceName).setQueryString(request.getQueryString());
			uri.setRemoteRequest(true);
			
			if(request.getHeader(HTTPHeader.REMOTE_DATA.getName())!=null){
				uri.setRemoteRequest(request.getHeader(HTTPHeader.REMOTE_DATA.getName()));
			}
			String criteriaString = null;
			// A GET may carry a JSON body whose "criteria" value is applied to the query string.
			// getRequestMessage reads bodies only for POST and PUT, so the two never read the same
			// stream.
			if(Method.GET == httpMethod && (criteriaString = getCriteria(request))!=null) {
				uri.getQueryString().setCriteria(criteriaString, true);
			}
			
			Enumeration<String> headers = request.getHeaderNames();
			while(headers.hasMoreElements()) {
				String hName = headers.nextElement();
				uri.addHeader(hName, request.getHeader(hName));
			}
			uri.setAppName(appName);
			AuthHeader header = (AuthHeader) request.getAttribute("authheader");
			if(header!=null) {
				uri.setAuthHeader(header);
			}
			URI.setCurrentURI(uri);			
			uri.setRemoteIp(request.getRemoteAddr());
			
			if(rp.hasRestHandler()){
				rp.getRestHandler().setSkeletonURIForIntrumentationRequest();
			}
			RESTRepresentation output=null; PBRepresentation pbr=null; Message message = null;
			// Thread name is saved because RESTUtil renames the thread for this request; the
			// finally block restores it even when the transfer throws.
			String oldThreadName = Thread.currentThread().getName();
			try {
				RESTUtil.setCurrentThreadName(request);
				message = getRequestMessage(uri,httpMethod,contentType,characterEncoding,request);
				output=URI.getTransferer().transfer(uri,httpMethod,message);
				pbr = output.build();
			} catch(ResourceException rex) {
				PBRepresentation.Builder pbrB= PBRepresentation.newBuilder()
															   .setResourceType(uri.getResourceType());
				StorageTransferer.handleException(uri, message, pbrB, rex);
				pbr = pbrB.build();
			}
			finally {
				Thread.currentThread().setName(oldThreadName);
			}
			
			// With no request content type, a GET on a single instance of the "screen" resource is
			// answered as HTML. HEAD always gets protobuf, and every other case mirrors the
			// request content type.
			if(contentType.equals(ContentType.UNDEFINED) && uri.isInstance() && httpMethod.equals(Method.GET) && uri.getResourceType().equals("screen")) {
				contentType=ContentType.HTML;
			}
			else if(httpMethod == Method.HEAD){
				contentType = ContentType.PROTOBUF;
			}
			writeResponse(response, pbr, httpMethod, contentType, characterEncoding);				
		} 
		catch (Exception ex) {
			// development is true when the URI was never built or is not in development mode; it
			// is passed to getCause to shape the error text.
			boolean development = uri == null || !uri.isDevelopment();
			LOGGER.log(Level.WARNING, null, ex);
			response.sendError(500,StorageTransferer.getCause(ex, development));
			return;
		}
		finally {
			// Reset in finally so the static request state is cleared after success, after an
			// error response, and after the early return.
			URI.setCurrentURI(null);
			URI.clearCurrentRESTServerURL();
			DBUtil.clearCurrentResourceACData();
		}
	}

	/**
	 * Parses the body only when the content length is positive and the method, after any override,
	 * is POST or PUT. getContentLength returns -1 when the length is unknown, so such bodies yield
	 * null. Array URIs parse into a generic PBRepresentation builder; others use the resource's
	 * own builder.
	 */
	public static Message getRequestMessage(URI rid, Method httpMethod, ContentType contentType, CharacterEncoding characterEncoding, HttpServletRequest request) throws Exception {
		int contentLength = request.getContentLength();
		Message representation = null;
		if(contentLength >0 && (httpMethod==Method.POST || httpMethod==Method.PUT))
		{   
			if(rid.containsArray()) {
				PBRepresentation.Builder builder= PBRepresentation.newBuilder();
				representation = Representation.toMessage(contentType, characterEncoding, request.getInputStream(), builder);
			}
			else {
				ResourceType resource=rid.getResource();
				Message.Builder builder=resource.getNewBuilder();
				representation = Representation.toMessage(contentType, characterEncoding, request.getInputStream(), builder);
			}
		}
		return representation;
	}
 
  /**
   * All handlers route to processRequest. HEAD reaches it through HttpServlet's default doHead,
   * which calls doGet; methods without a handler are answered by HttpServlet itself.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	processRequest(request, response);  
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	processRequest(request, response);
  }

  protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	processRequest(request, response);
  }	

  protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	processRequest(request, response);
  }	


  /**
   * Returns the value of the first cookie with the exact name, or null when there are no cookies
   * or none match.
   */
  public static String getCookie(HttpServletRequest request,String name){
    Cookie[] cookies =request.getCookies();
    String cookieValue=null;
    if(cookies != null){
      for(Cookie cookie:cookies){
        if(cookie.getName().equals(name)){
          cookieValue=cookie.getValue();
          break;
        }
      }
    }
    return cookieValue;
  }
  /**
   * The override header is honoured only on POST and is upper-cased, so a POST with override
   * "delete" becomes DELETE. An unknown name makes Method.valueOf throw IllegalArgumentException,
   * which processRequest turns into a 500.
   */
  public static Method httpMethod(HttpServletRequest request){
      String httpMethodVal = request.getMethod();
      if(Method.POST.name().equalsIgnoreCase(httpMethodVal)) {
		  String header = request.getHeader(HTTPHeader.HTTP_METHOD_OVERRIDE.getName());
		  if(header != null) {
			  httpMethodVal = header;
		  }
	  }
	  
	  return Method.valueOf(httpMethodVal.toUpperCase());
  }
  /**
   * Copies the error code and message from the exception, and takes its HTTP code only when the
   * builder has none yet, so a code already set on the builder wins.
   */
  public static void writeResponse(HttpServletRequest request, HttpServletResponse response, PBRepresentation.Builder pbrB, Method httpMethod, ResourceException rex) throws Exception {
	  pbrB.setErrorCode(rex.getErrorCodeObj().getErrorCode())
	  	  .setErrorCause(rex.getMessage());
	  if(!pbrB.hasHttpResponseCode() && rex.getErrorCodeObj().hasHttpResponseCode()) {					
		  pbrB.setHttpResponseCode(rex.getErrorCodeObj().getHttpResponseCode());
	  }
	  writeResponse(request, response, pbrB.build(), httpMethod);
  }
  /**
   * Takes the response content type and charset from the request's own headers.
   */
  public static void writeResponse(HttpServletRequest request, HttpServletResponse response, PBRepresentation pbr, Method httpMethod) throws Exception {
	  writeResponse(response, pbr, httpMethod, ContentType.getInstance(request.getContentType()), CharacterEncoding.getInstance(request.getCharacterEncoding()));
  }
  public static void writeResponse(HttpServletResponse response, PBRepresentation pbr, Method httpMethod, ContentType contentType, CharacterEncoding characterEncoding) throws Exception {
	byte[] content = null;
	// PROTOBUF writes the raw message bytes, UNDEFINED and JSON write JSON text, and HTML renders
	// the screen from the representation's map. Any other content type leaves content null, so no
	// body is written.
	switch (contentType) {
		case PROTOBUF: {
			content = pbr.toByteArray();
			break;
		}
		case UNDEFINED:
		case JSON: {
			String responseStr = Representation.toJSONString(pbr);
			content = responseStr.getBytes(characterEncoding.toString());
			break;
		}
		case HTML: {
			Map<String,Object> htmlMap = DBUtil.getAsMap(pbr);
			String responseHtml = DBUtil.getScreenHTML(htmlMap);
			content = responseHtml.getBytes(characterEncoding.toString());
			break;
		}
	}
	response.setContentType(contentType.toString());
	response.setCharacterEncoding(characterEncoding.toString());
	// Only HEAD uses the representation's HTTP code; every other method gets 200, including error
	// representations built from a ResourceException.
	if(httpMethod.equals(Method.HEAD)) {
		response.setStatus(pbr.getHttpResponseCode());
	}
	else {
		response.setStatus(HttpServletResponse.SC_OK);
	}
	for(ResponseHeader rh : pbr.getResponseHeaderList()) {
		response.addHeader(rh.getHeaderName(), rh.getHeaderValue());
	}
	if(content != null){
		response.getOutputStream().write(content);
	} 
  }
  /**
   * Strips the context path and returns what follows the third '/'. For "x/y/z/res/1" the slashes
   * are at 1, 3 and 5, giving "res/1".
   */
  private String getRestAPIUrl(HttpServletRequest request) {
	String requestURI = URI.trim_slash(request.getRequestURI().substring(request.getContextPath().length()));
	// the resource path starts after the third '/' of the servlet-relative URI
	int slashIdx = requestURI.indexOf('/', requestURI.indexOf('/', requestURI.indexOf('/') + 1) + 1);
	return slashIdx == -1 ? "" : requestURI.substring( slashIdx + 1);
	}
  /**
   * Joins the body lines without separators and parses them as JSON. JSONObject.getString throws
   * when "criteria" is absent; the caller then answers with a 500.
   */
  private static String getCriteria(HttpServletRequest request) throws Exception{
		  int contentLength = request.getContentLength();
		  if(contentLength >0 ) {
				  BufferedReader reader = request.getReader();
				  StringBuilder sb = null;
				  String line = null;
				  while((line = reader.readLine()) != null) {
						  if(sb == null) {
								  sb = new StringBuilder();
						  }
						  sb.append(line);
				  }
				  if(sb!=null) {
						  JSONObject critJson = new JSONObject(sb.toString());
						  return critJson.getString("criteria");
				  }
		  }
		  return null;
  }
  /**
   * Rewrites only the segment right after each "appaccountservice" segment. Empty or all-digit
   * segments stay as they are; a name matching an OrgType or ServiceOrgType service name, ignoring
   * case, becomes its numeric code. Otherwise the name is kept. For "appaccountservice/<name>/5"
   * with <name> mapped to 1003 the result is "appaccountservice/1003/5/".
   */
  private String convertAppNameToType(String path) {
	  if(path == null || path.isEmpty()) {
		  return path;
	  }
	  // split drops trailing empty strings, and every kept segment gets a '/' appended, so the
	  // result always ends with a slash.
	  String[] nodes = path.split("/");
	  StringBuilder sb = new StringBuilder();
	  boolean marker = false;
	  for (String node : nodes) {
		  if(!marker) {
			 sb.append(node).append("/");
			 if(node.equalsIgnoreCase("appaccountservice")) {
				 marker = true;
			 }
		  }
		  else {
			  if(node.isEmpty()) {
				  sb.append(node).append("/");
			  }
			  else if(NUMBERS.matcher(node).matches()) {
				  sb.append(node).append("/");
			  }
			  else {
				  // OrgType is tried first, so a service name present in both enums resolves to
				  // its OrgType code.
				  OrgType type = OrgType.getOrgType(node);
				  if(type != null) {
					  sb.append(type.getType()).append("/");
				  }
				  else {
					  ServiceOrgType sot = ServiceOrgType.getServiceOrgType(node);
					  if(sot != null) {
						  sb.append(sot.getType()).append("/");
					  }
					  else {
						  sb.append(node).append("/");
					  }
				  }
			  }
			  // Clearing the marker limits the rewrite to one segment per marker.
			  marker = false;
		  }
	  }
	  return sb.toString();
  }
  /**
   * Pairs a numeric service type code with a service name. The codes are not contiguous: 6, for
   * example, has no constant.
   */
  public static enum ServiceOrgType {
		RECRUIT(1,"ZohoRecruit"),
		DISCUSSIONS(2,"ZohoDiscussions"),
		SITES(3,"ZohoSitesSiteSpace"),
		MEETING(4,"ZohoMeeting"),
		CRM(5,"ZohoCRM"),
		INVOICE(7,"ZohoInvoice"),
		SUPPORT(8,"ZohoSupport"),
		CAMPAIGN(9,"ZohoCampaigns"),
		LIVESUPPORT(11,"LiveDesk"),
		BOOKS(13,"ZohoBooks"),
		WIKI(14,"ZohoWiki"),
		MAIL_SOID_GROUP(17,"MailAddOn"),
		CONTACTMANAGER(18,"ZohoContactManager"),
		ZSM(19,"ZSM"),
		CONNECT(21,"ZohoPulse"),
		PROJECTS(22,"ZohoProjects"),
		SURVEY(23,"ZohoSurvey"),
		MOTIVATOR(24,"ZohoMotivator"),
		REPORTS(25,"ZohoReports"),
		SALESBOX(26,"SalesInbox"),
		SPOTLIGHT(27,"ZohoSpotLight"),
		SOCIAL(28,"ZohoSocial"),
		CRMPLUS(29,"CRMPlus"),
		DIRECTORY(30,"ZohoDirectory"),
		SHOWTIME(31,"ZohoShowtime"),
		BACKSTAGE(32,"zohobackstage"),
		ZPEOPLE(33,"zohopeople"),
		TEAMDRIVE(35,"TeamDrive"),
		SPRINTS(36,"ZohoSprints"),
		FLOW(37,"ZohoFlow"),
		CODE(38,"ZohoCode"),
		SIGN(39,"ZohoSign"),
		CREATOR(40,"ZohoCreator"),
		SITES_ONE(41,"ZohoSites"),
		TAX(42,"ZohoTax"),
		PAGESENSE(43,"PageSense"),
		ASP(44,"ZohoASP"),
		NAMESERVER(45,"Nameserver"),
		INK(46,"ZohoInk"),
		STARTWITH(47,"Startwith"),
		WORKFLOW(48,"WorkFlow"),
		ASSIST(49,"ZohoAssist"),
		PAY(50,"ZohoPay"),
		PARSER(51,"ZohoParser"),
		BLUEPRINTPLUS(52,"BlueprintPlus"),
		NOTEBOOK(53,"NoteBook"),
		WEBINAR(54,"ZohoWebinar"),
		CLOUDWATCH(55,"CloudWatch"),
		WORKERLY(56,"ZohoWorkerly"),
		PHONEBRIDGE(57,"PhoneBridge"),
		OFFICEAPI(58,"OfficeAPI"),
		LANDINGPAGE(59,"LandingPage"),
		ZIA(60,"ZIAPlatform"),
		KNIT(61,"zohoknit"),
		EMAIL_VALIDATOR(62, "EmailValidator"),
		TRENDS(63, "Trends"),
		DOMAINS(64, "ZohoDomains"),
		BDAAS(65, "BDaaS"),
		TEAMINBOX(66, "TeamInbox"),
		MARKETPLACE(67, "ZohoMarketplace"),
		ZOS(68, "ZOS"),
		SHOW(69, "ZohoShow"),
		CATALYST(70, "ZohoCatalyst"),
		SEARCH(71, "ZohoSearch"),
		OFFICE(72,"ZohoOffice"),
		ZANALYTICS(73,"Jproxy"),
		BOOKINGS(74,"ZohoBookings"),
		CLOUD(75,"ZohoCloud"),
		WRITERAUTOMATION(76,"WriterAutomation"),
		VIDEOPLATFORM(77,"Zohovideoplatform"),
		JEEVES(78,"ZohoJeeves"),
		MTACENTRAL(79,"MTACentral"),
		GSP(80,"ZohoGSP"),
		CONTRACTS(81,"Contracts"),
		MARKETINGHUB(82,"ZohoMarketingHub"),
		ZAPPS(83,"ZApps"),
		GROWTHIQ(84,"GrowthIQ"),
		IOT(85,"ZohoIOT"),
		PILOT(86,"ZohoPilot"),
		FSMWORKER(87,"FSMWorker"),
		CREATORPLUS(88,"ZohoCreatorPlus"),
		PUBLISH(89,"ZohoPublish"),
		TABLES(90,"ZohoTables"),
		SHORTENURL(91,"shortenurl"),
		LENS(92,"ZohoLens")
		;
		private final int type;
		private final String serviceName;
		
		private ServiceOrgType(int type,String serviceName) {
			this.type=type;
			this.serviceName=serviceName;
		}
		public int getType() {
			return type;
		}
		public String getServiceName() {
			return serviceName;
		}
		public static ServiceOrgType valueOf(int type) {
			return valueOf(type, false);
		}
		/**
		 * Linear scan over all constants. An unmatched code returns null when silent, and
		 * otherwise throws IllegalArgumentException.
		 */
		public static ServiceOrgType valueOf(int type, boolean silent) {
			for(ServiceOrgType sot : ServiceOrgType.values()) {
				if(sot.getType()==type) {
					return sot;
				}
			}
			
			if(silent) {
				return null;
			}
			
			throw new IllegalArgumentException("No enum const type " + type);
		}

		/**
		 * Case-insensitive name lookup; returns null for a null or unknown name.
		 */
		public static ServiceOrgType getServiceOrgType(String serviceName) {
			if(serviceName != null) {
				for (ServiceOrgType sot: ServiceOrgType.values()) {
					if(serviceName.equalsIgnoreCase(sot.getServiceName())) {
						return sot;
					}
				}
			}
			return null;
		}
	}
	/**
	 * Org type codes, mostly in the 1000 range, plus DEFAULT with 16, used for appaccountservice
	 * path rewriting and type checks.
	 */
	public static enum OrgType {
		BCOrgType(1000,"BCtype"),
		DEFAULT(16, "default"),
		ACCOUNTS(1001,"AaaServer"),
		DIRECTORY(1002,"ZohoDirectory"),
		ONE(1003,"ZohoOne"),
		INTERNAL(1004,"ZohoCommonservice"),
		MAIL(1005,"VirtualOffice"),
		DOCS(1006,"ZohoPC"),
		SDP(1007,"SDPOnDemand"),
		CHAT(1008,"ZohoChat"),
		PULSE(1009,"ZohoPulse"),
		LOGS(1010,"ZohoLogs"),
		EAR(1011,"EAR"),
		LOGS360(1012,"Logs360Cloud"),
		MDM(1013,"MDMOnDemand"),
		SITE24X7(1014,"Site24x7"),
		TRANSMAIL(1015,"TransMail"),
		VAULT(1016,"ZohoVault"),
		FORMS(1017,"ZohoForms"),
		PATCHMANAGER(1018,"PatchManagerPlusCloud"),
		ALARMSONE(1019,"AlarmsOne"),
		SHORTENURL(1020,"shortenurl"),
		MAILAPPS(1021,"MailApps"),
		IDMPOD(1022,"idmpod"),
		ZBSM(1023,"ZBSM"),
		UEM(1024,"UEM"),
		DCCLOUD(1025,"DCCloud")
		
		;
		private final int type;
		private final String serviceName;
		private OrgType(int type, String serviceName) {
			this.type = type;
			this.serviceName = serviceName;
		}
		public int getType() {
			return type;
		}
		public String getServiceName() {
			return serviceName;
		}
		public static OrgType getOrgType(String serviceName) {
			if(serviceName != null) {
				for (OrgType sot: OrgType.values()) {
					if(serviceName.equalsIgnoreCase(sot.getServiceName())) {
						return sot;
					}
				}
			}
			return null;
		}
		
		/**
		 * True for any code that has an OrgType constant. The explicit BCOrgType and DEFAULT
		 * checks are already covered by valueOf, so 16 gives true and 1 gives false.
		 */
		public static boolean isAppAccountType(int orgType) {
			if(orgType == BCOrgType.getType() || orgType == DEFAULT.getType()
					|| OrgType.valueOf(orgType, true) != null) {
				return true;
			}
			return false;
		}
		
		/**
		 * Same contract as ServiceOrgType.valueOf: null for an unknown code when silent, otherwise
		 * IllegalArgumentException.
		 */
		public static OrgType valueOf(int type, boolean silent) {
			for(OrgType ot : OrgType.values()) {
				if(ot.getType()==type) {
					return ot;
				}
			}
			
			if(silent) {
				return null;
			}
			
			throw new IllegalArgumentException("No enum const type " + type);
		}
	}
}
