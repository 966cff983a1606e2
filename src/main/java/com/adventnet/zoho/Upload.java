/*
 * Receives photo uploads and crop requests over HTTP, checks that the caller may change the target
 * photo, and stores the resulting image bytes. doGet sends private-IP calls to /update/logo
 * straight to updateLogo; every other request passes authentication, the migration and read-only
 * checks, and checkPermission, in that order. The image comes either from cropping a stored photo
 * or from the first multipart item, and getAsBytes reads it before the persistence layer stores
 * it. The current user that checkPermission reads from IAMUtil may be set earlier in the same
 * request from a ticket parameter. API callers get plain "SUCCESS"/"FAILURE:" text, and browser
 * callers get a script that calls back into the parent window.
 */
package com.adventnet.zoho;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicket;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResourceProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.iam2.rest.ProtoToZliteUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.photo.servlet.PhotoConverterUtil;
import com.google.protobuf.Message;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


public class Upload extends HttpServlet {
    
    private static final long serialVersionUID = 8147153181860657030L;
    
    static final Logger logger = Logger.getLogger(Upload.class.getName());
    
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
    }
    
    /**
     * POST and GET share one handler, so parameters and paths behave the same for both methods.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	doGet(req, res);
    }
    
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	try {
	    req.setCharacterEncoding("UTF-8");
	    res.setContentType("text/html;charset=UTF-8");
	    // Boolean.parseBoolean returns false for a missing parameter, so API, crop and
	    // current-photo modes are all off unless requested explicitly.
	    boolean isAPI = Boolean.parseBoolean(req.getParameter("API"));
            boolean jcrop = Boolean.parseBoolean(req.getParameter("jcrop"));
            boolean isCurrentPhoto = Boolean.parseBoolean(req.getParameter("currentphoto"));
            // The logo path needs no user ticket, only a private remote address; any exception
            // from updateLogo is returned as its message text.
            if("/update/logo".equals(req.getRequestURI()))
            {
        	if(!IAMUtil.isPrivateIP(req.getRemoteAddr())) {
        	    res.getWriter().print("FAILURE:Not authorized");
        	    return;
        	}
        	int type = IAMUtil.getInt(req.getParameter("type"));
        	long zid = IAMUtil.getLong(req.getParameter("zid"));
        	boolean isDelete = Boolean.parseBoolean(req.getParameter("isdel"));
        	try {
        	    // "NoLogo" covers an unknown type, an unknown app account, or a delete that the
        	    // resource layer reports as not done.
        	    res.getWriter().print(updateLogo(type , zid, isDelete) ? "SUCCESS" : "NoLogo");
        	    return;
        	} catch (Exception e) {
        	    res.getWriter().print(e.getMessage());
        	    return;
        	}
            }
            
            //Check if the requested user is authenticated, if not show an error message
	    if(!"/api/upload".equalsIgnoreCase(req.getRequestURI()) && !"/mobileupload".equalsIgnoreCase(req.getRequestURI()) && IAMUtil.getTicket(req) == null  && !IAMUtil.isPrivateIP(req.getRemoteAddr())) {
		if(isAPI){
		    PrintWriter writer = res.getWriter();
		    writer.println("FAILURE:Not authorized");
		}
		else{
		    printErrorResponse(res, Util.getI18NMsg(req, "IAM.RESERVE.UNAUTHORIZED.ACCESS"));
                }
		return;
	    }
            else if("/api/upload".equalsIgnoreCase(req.getRequestURI()) || "/mobileupload".equalsIgnoreCase(req.getRequestURI()))
            {
                // For these paths authentication is checked here, also allowing a ticket passed as a parameter.
                boolean isUserAuthenticated = IAMUtil.getCurrentTicket() != null;
                // The ticket parameter is used only when no ticket is already present, the
                // parameter is non-empty, the configuration flag is on, and the caller is on a
                // private address.
                if(!isUserAuthenticated && Util.isValid(req.getParameter("ticket")) && AccountsConfiguration.ENABLE_PHOTO_UPLOAD_ISCTICKET_ACCESS.toBooleanValue() && IAMUtil.isPrivateIP(req.getRemoteAddr())) {
                    String reqTicket      = req.getParameter("ticket");
                    User user             = null;
                    // A ticket longer than 32 characters is resolved as a user ticket, and a
                    // shorter one as an ISC ticket, whose ZUID then gives the user.
                    if(reqTicket.length() > 32) {
                        user = Util.USERAPI.getTicketUser(reqTicket);
                    } else {
                        ISCTicket iscTicket = getISCTicket(reqTicket);
                        if(iscTicket != null) {
                            user = Util.USERAPI.getUser(iscTicket.getZUID());
                        }else {
                        	String ticketReferer = TicketManager.maskTicket(reqTicket);
                        	logger.log(Level.INFO,"API_FAILURE: Requested invalid ISCTicket {0} to upload photo", ticketReferer);
                        }

                    }

                    if(user != null) {
                        // Storing the user here lets the later ID default and checkPermission
                        // treat the ticket owner as the current user.
                        IAMUtil.setCurrentUser(user);
                        isUserAuthenticated = true;
                    }
                }
                
		if(!isUserAuthenticated) {
		    if(isAPI){
			PrintWriter writer = res.getWriter();
			writer.println("FAILURE:Not authorized");
            }
			else{
            	printErrorResponse(res, Util.getI18NMsg(req, "IAM.RESERVE.UNAUTHORIZED.ACCESS"));
            }
            return;
		}
            }
            
	     if(Util.isMigrationMode()){
		 if(isAPI) {
		     PrintWriter writer = res.getWriter();
		     writer.println("FAILURE:Temporarily Unavailable");
		 } else {
		     printErrorResponse(res,Util.getI18NMsg(req,"IAM.ERROR.REMOTE_SERVER_ERROR"));
		 }
		 return;
	     }
	     else if(Util.isReadOnlyMode())
	     {
		 if(isAPI) {
		     PrintWriter writer = res.getWriter();
		     writer.println("FAILURE:Operation not allowed in Read-Only mode");
		 } else {
		     printErrorResponse(res, Util.getI18NMsg(req,"IAM.WRITEOPERATION.NOT.ALLOWED"));
		 }
		 return;
	     }
            
            // This value may be replaced below by the stored preference when a current user photo
            // is cropped; it later decides whether the user preference is rewritten.
            int photoViewPermission = IAMUtil.getInt(req.getParameter("photoViewPermission"));
            String userid = req.getParameter("EID");
            if (Util.isValid(userid)) {
            	try {
            		// EID is decrypted with the same "photo" salt and ":" separator that build the
            		// /file URL further down, and it takes precedence over a plain ID.
            		userid = CryptoUtil.decryptWithSalt("photo", userid, ":", false);
                        }
            	catch(Exception e) {
            		throw new ServletException(e);
            	}
            }
            else {
            	userid = req.getParameter("ID");
            	// With neither EID nor ID given, the target defaults to the current user's own
            	// ZUID.
            	userid = userid != null ? userid : IAMUtil.getCurrentUser().getZUID()+"";
            }
            PhotoUtil.PhotoRequestInfo photoRequestInfo = new PhotoUtil.PhotoRequestInfo(IAMUtil.getInt(req.getParameter("ot")),userid,PhotoUtil.PhotoRequestInfo.getFileType(req.getParameter("t")),req.getParameter("ParentZID")).setAPI(isAPI);
            String fs = req.getParameter("fs");
            if(fs != null)
            {
        	// The size name is upper-cased before lookup, so "small" and "SMALL" select the same
        	// size.
        	photoRequestInfo.setSize(PhotoUtil.Size.valueOf(fs.toUpperCase()));
            }
	    //check for permission
            if(!checkPermission(photoRequestInfo)) {
                if(isAPI){
                    res.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    PrintWriter writer = res.getWriter();
                    writer.println("FAILURE:Not authorized");
                }
                else{printErrorResponse(res, Util.getI18NMsg(req, "IAM.RESERVE.UNAUTHORIZED.ACCESS"));
                }
                return;
            }
            long size = -1;
	    InputStream is              = null;
	    InputStream fileIs          = null;
            if(jcrop) {
                // Crop coordinates are mandatory in crop mode; a missing or non-numeric value
                // throws NumberFormatException, which the outer catch wraps in a ServletException.
                int h1 = Integer.parseInt(req.getParameter("h"));
                int w1 = Integer.parseInt(req.getParameter("w"));
                int x1 = Integer.parseInt(req.getParameter("x"));
                int y1 = Integer.parseInt(req.getParameter("y"));
                byte[] file = null;
                // Cropping the current photo starts from the stored NORMAL image; otherwise it
                // starts from TEMPNORMAL, the copy that uploadTempPhoto stores for a non-crop
                // browser upload.
                if (isCurrentPhoto) {
                if(photoRequestInfo.getType()==PhotoUtil.Type.USER)
				{
					file = CSPersistenceAPIImpl.getPhoto(photoRequestInfo,PhotoUtil.Size.NORMAL);
					UserPreference userPreference = Util.USERAPI.getUserPreference(IAMUtil.getCurrentUser().getZUID());
					// For a user photo the stored view permission is reused, falling back to 3
					// when the user has no preference record.
					photoViewPermission = userPreference == null ? 3 : userPreference.getPhotoViewPermission();
                }
                else
                {
					file = CSPersistenceAPIImpl.getPhoto(photoRequestInfo,PhotoUtil.Size.NORMAL);
				}
	  	}
        else
        {
			file = CSPersistenceAPIImpl.getPhoto(photoRequestInfo,PhotoUtil.Size.TEMPNORMAL);
		}
                is = PhotoConverterUtil.getCropedImageFile(h1,w1,x1,y1,file);
            }else {
				// The multipart items are read from a request attribute; if the list is empty, the
				// stream stays null, getAsBytes returns null and the invalid-format message is
				// shown.
				List<UploadedFileItem> items = (List<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
				Iterator iterator = items.iterator();
				// Only the first uploaded item is used
				if(iterator.hasNext()){
					UploadedFileItem item = (UploadedFileItem) iterator.next();
					size = item.getFileSize ();
					req.setAttribute("file.content.type",item.getDetectedContentType());
					// 10485760 bytes is 10 × 1024 × 1024; larger files are refused before any
					// stream is opened.
					if(size > 10485760L) {
						if(isAPI) {
						    printErrorResponse(res,Util.getI18NMsg(req, "IAM.UPLOAD.NOTE2",Integer.valueOf(2)));
							res.setStatus(413);
						}
						else{
						    printErrorResponse(res,Util.getI18NMsg(req, "IAM.UPLOAD.NOTE2",Integer.valueOf(2)));
						}
						return;
					}
					logger.log(Level.FINE,"The size of the file being uploaded is {0}", size);
					is = fileIs = new FileInputStream(item.getUploadedFile());
					File imgfile 				= item.getUploadedFile();
					// A transform type of 0 is AffineTransform.TYPE_IDENTITY, so the image is
					// decoded, transformed and re-encoded only when the transform would actually
					// change it; otherwise the file bytes pass through unchanged.
					AffineTransform transform 	= PhotoConverterUtil.getAffineTransform(imgfile);
					BufferedImage bimage 		= null;		//Buffered Image is kept Null so that Original Image will be unchanged
					int transformtype			= 0;
					if(transform != null) {
						transformtype 				= transform.getType();
					}
					if(transformtype != 0) {
						BufferedImage bufimage	= PhotoConverterUtil.createBufferedImage(is);
						bimage 					= transform != null ? PhotoConverterUtil.transformImage(bufimage, transform):bufimage;
						is 				    	= PhotoConverterUtil.convertPhoto(bimage);
				    }
				}
		   }
		  // In crop mode size stays -1, so a successful API crop answers "SUCCESS:-1".
		  boolean updated = false;
		  // The bytes are read before the file stream is closed, because the stream being read may
		  // itself be that file stream.
		  byte[] pngArray = getAsBytes(is);
		  if(fileIs != null) {
			  fileIs.close();
		  }
		  String i18nMsg = "IAM.ERROR.INVALID.IMAGEFORMAT"; //No i18n
		  if(pngArray !=null)
		  {
			try
			{
				// Crops and API uploads are saved as the profile photo; a plain browser upload
				// only stores a temporary photo, which a later crop request turns into the real
				// one.
				if(jcrop || isAPI)
				{
					updated = CSPersistenceAPIImpl.uploadProfilePhoto(photoRequestInfo,pngArray,photoViewPermission,jcrop,isCurrentPhoto);
				}
				else
				{
					updated = CSPersistenceAPIImpl.uploadTempPhoto(photoRequestInfo,pngArray) ;
				}
			}
			catch(Exception e)
			{
			 	// Only this exact error message switches to the unsupported-type text; any other
			 	// failure keeps the invalid-format message.
			 	if("IAMError:P101:Image type is not supported".equals(e.getMessage())) //No i18n
				{
					i18nMsg = "IAM.PHOTO.UNSUPPORT.MSG";
				}
				logger.log(Level.WARNING,"Upload unsupported Image Error :: ",e);
			}
		}
		if(updated) {
		    if(photoRequestInfo.getType() == PhotoUtil.Type.USER)
		    {
			long zuid = IAMUtil.getLong(photoRequestInfo.getZid());
			UserPreference userPreference = Util.USERAPI.getUserPreference(zuid);
			// A user without a preference record gets a new one with the default date format, so
			// the change call below has a complete record to save.
			if(userPreference == null){
			    userPreference = new UserPreference();
			    userPreference.setDateFormat(Util.getDefaultDateFormat());
                        }
			// The preference is rewritten only when a permission was supplied (not -1) and it
			// differs from the stored value; the photo-exists flag is set at the same time.
			if(photoViewPermission != -1 && userPreference.getPhotoViewPermission()!=photoViewPermission)
			{
			    userPreference.setPhotoViewPermission(photoViewPermission);
			    userPreference.setIsUserPhotoExist(true);
			    Util.USERAPI.changeUserPreference(zuid,userPreference);
			}
		    }
		    if (photoRequestInfo.getType() == PhotoUtil.Type.USER) {
					try {
					boolean isSecure = "https".equals(req.getScheme());
						// A failure to build or store the image URL is only logged, so the upload
						// is still reported as successful.
						String url =IAMProxy.getContactsServerURL(isSecure)+"/file?ID="+CryptoUtil.encryptWithSalt("photo", photoRequestInfo.getZid(), ":",true);
						AccountsSetup.getInstance().setUserImage(photoRequestInfo.getZid(),url);
					} catch(Exception ie) {
						logger.log(Level.WARNING,null,ie);
					}
			}
                    if(isAPI){
                        res.setStatus(HttpServletResponse.SC_CREATED);
                        PrintWriter writer = res.getWriter();
                        writer.println("SUCCESS:"+size);
                    }
                    else{
                        if(jcrop) {
                        	res.getWriter().print("success");
                        }	
                        else{
                            // The script calls parent.showPhoto("u"); if that throws, it widens
                            // document.domain by one label (for example "a.b.c" becomes "b.c") in
                            // browsers other than Opera and IE, then calls it again.
                            res.getWriter().println("<script>try{parent.showPhoto(\"u\");}catch(e){var opera_browser=(((navigator.userAgent).indexOf(\"Opera\")!=-1));var ie_browser = !opera_browser && /msie/i.test(navigator.userAgent);if(!opera_browser && !ie_browser){var dd = location.hostname;if(dd.indexOf(\".\") != -1) {document.domain = dd.substring(dd.indexOf(\".\")+1,dd.length);}} parent.showPhoto(\"u\");}</script>");
                        }    
                    }
                }
                else{
                    if(isAPI){
                        // The outer catch wraps this in a ServletException, so API callers see a
                        // server error rather than a written FAILURE line.
                        throw new IAMException("FAILURE:Invalid image format");
                    }
                    else{
                        printErrorResponse(res,Util.getI18NMsg(req, i18nMsg));
                    }
                }
            }
            catch(Exception e){
                logger.log(Level.WARNING,"Error while uploading photo ::: ",e);
                throw new ServletException(e);
            }
    }  
	private static void printErrorResponse(HttpServletResponse response, Object obj) throws IOException
	{
		// The message is JavaScript-encoded before it is placed in the single-quoted string, and
		// it is passed to parent.showUplloadPhotoError, with the same document.domain retry used
		// for success.
		response.getWriter().println("<script>try{parent.showUplloadPhotoError('"+ IAMEncoder.encodeJavaScript(obj.toString())+"');}catch(e){var opera_browser=(((navigator.userAgent).indexOf(\"Opera\")!=-1));var ie_browser = !opera_browser && /msie/i.test(navigator.userAgent);if(!opera_browser && !ie_browser){var dd = location.hostname;if(dd.indexOf(\".\") != -1) {document.domain = dd.substring(dd.indexOf(\".\")+1,dd.length);}} parent.showUplloadPhotoError('"+ IAMEncoder.encodeJavaScript(obj.toString()) +"')}</script>");
	}
	/**
	 * Decides per photo type whether the current user may change the target photo; types with no
	 * branch here fall through to true.
	 */
	private static boolean checkPermission(PhotoUtil.PhotoRequestInfo info) throws IAMException
	{
		User user = IAMUtil.getCurrentUser();
		// Without a current user, API requests pass and browser requests fail.
		if(user == null && info.isAPI()) return true;
		if(user == null) return false;
		long ZID  = IAMUtil.getLong(info.getZid()); 
		if(info.getType() == PhotoUtil.Type.USER)
		{
			User photoUsr = Util.USERAPI.getUserFromZUID(info.getZid());
		    if(!user.getZuid().equals(info.getZid()))
		    {
               // Changing another user's photo needs an org admin whose org matches the target
               // user's org; a target that cannot be found is refused.
               if(!user.isOrgAdmin() || photoUsr == null || user.getZOID() != photoUsr.getZOID())
                {
			   		return false;
                } 
		    }
		    // Even the user's own photo is refused when the org policy for changing profile photos
		    // does not allow it.
		    if(!IAMUtil.checkOrgPolicy(photoUsr,OrgPolicy.Policy.CHANGE_PROFILE_PHOTO.getName()))
			{
				logger.log(Level.INFO,"User not allowed to change profile picture");
				return false;
			}
		}
		else if(info.getType() == PhotoUtil.Type.ACCOUNT) {
				// A partner admin may change the logo of an account whose parent ZAID is the
				// admin's own; if the lookup fails or does not match, the normal checks below
				// apply.
				if(user.isPartnerAdmin() && user.getZOID() != ZID){//Partner Admin should only be able to access the applicable clients/managed orgs
					try {
						AccountsProto.Account acc = Accounts.getAccountURI(ZID).GET();
						if(acc!=null && acc.getParentZaid()!=null && acc.getParentZaid().equals(user.getZaid())){
							return true;
						}
					}
					catch(ResourceException e) {
						logger.log(Level.WARNING,"Exception while checking partner admin role",e);
					}
				}
				// Anyone who is not an org admin of this exact org passes only if the org's
				// primary domain matches an allowed suffix; the org's own admin falls through to
				// true.
				if(!user.isOrgAdmin() || user.getZOID() != ZID) {
					return isAllowedDomain(ZID);
				}
		    }
		    else if(info.getType() == PhotoUtil.Type.GROUP) {
		    	Group g=Util.GROUPAPI.getGroup(ZID);
				if(g==null){
					return false;
				}
				
				// Only IAM-type groups can be changed, by a group admin or by an org admin of the
				// same org for org groups.
				if(g.getType() == AccountsConstants.GroupType.IAM.getType()){
					return g.isGroupAdmin(user.getZUID())|| (g.isOrgGroup() && user.isOrgAdmin() && g.getZOID() == user.getZOID());
				}
				return false;
		    }
		    else  if (info.getType() == PhotoUtil.Type.APPACCOUNT) {
		    	URI uri  = Accounts.setPath(Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.APPACCOUNT.table(), ZID    , Accounts.RESOURCE.APPACCOUNT.table(),ZID);
		    	AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(uri);
		    	if(aa == null) {
		    		return false;
		    	}
		    	try {
		    		AccountsProto.Account account = Accounts.getAccountURI(aa.getParent().getZaid()).GET();
					// App accounts under a CLIENT-type parent account (matched case-insensitively)
					// are allowed for any user; a lookup failure becomes a Z101 IAMException.
					if(account!=null && AccountsConstants.AccountType.CLIENT.name().toLowerCase().equals(account.getAccountType().toLowerCase())){
						return true;
					}
		    	}
		    	catch(ResourceException e) {
					throw new IAMException(IAMException.IAMErrorCode.Z101,e.getMessage());
				}
		    	// Otherwise the parent account must be the user's own, and the user must be an org
		    	// admin or the app account's owner.
		    	if((aa != null && aa.getParent().getZaid().equals( RestProtoUtil.getZAID(user) ) && (user.isOrgAdmin() || String.valueOf(user.getZUID()).equals(aa.getZuid() )) ) ){//Check whether he has admin role or  owner of client
		    		return true;
		    	}
		    	return false;
			}
		    else if(info.getType() == PhotoUtil.Type.SERVICEORG)
		    {
		    return true;
		    }
		    else if(info.getType() == PhotoUtil.Type.SAMLORG)
		    {
		    // SAML org photos need an org admin of the parent org; the ZID must then name either a
		    // SAML SP app or a SAML app under that org.
		    long parentZid = IAMUtil.getLong(info.getParentZid());
		    if(!user.isOrgAdmin() || user.getZOID() != parentZid) {
                        logger.log(Level.WARNING, "Exception while checking OrgAdmin role");
                        return false;
		    }
		    try {
		    	String samlappid = info.getZid();
		    	AccountsProto.Account.AppAccount.SAMLSpApp sa = Accounts.getSAMLSpAppURI(info.getParentZid(),"_@DOUBLE_SLASH@", samlappid).GET();
		    	if(sa!=null)
		    	{
				    return true;
				}
				
				AccountsProto.Account.SAMLApp s= Accounts.getSAMLAppURI(info.getParentZid(), samlappid).GET();
				if(s!=null) {
					return true;
				}
						logger.log(Level.WARNING, "No such SAML App under Org");
						return false;
		    }
		    catch(ResourceException e) {
					throw new IAMException(IAMException.IAMErrorCode.Z101,e.getMessage());
				}
		    }
	return true;
	}
	/**
	 * Returns null for a null or empty ticket, an unknown ticket, or any lookup error, so callers
	 * treat all three as an invalid ticket.
	 */
	public ISCTicket getISCTicket (String iscTicket) throws IAMException {
		if(iscTicket == null || iscTicket.length() == 0) {
			return null;
		}else {
			try {
				// The same placeholder string fills both outer path segments, so the ticket is
				// looked up by its value alone.
				AgentResourceProto.ZAID.ZUID.ISCTicket it = (AgentResourceProto.ZAID.ZUID.ISCTicket)
					RestProtoUtil.GET(AgentResource.getISCTicketURI(
					"_@DOUBLE_SLASH@", 
					"_@DOUBLE_SLASH@",
					iscTicket));

				return it == null ? null :  ProtoToZliteUtil.toISCTicket(it);
			}catch(Exception ex) {
				logger.log(Level.WARNING,"Error while getting ISC ticket photo ::: ",ex);
				return null;
			}
		}
	}
     
    /**
     * Returns true when the org's primary domain ends with any entry of the comma-separated
     * configured list; for example, with ".x.test,.y.test" the domain "team.y.test" matches the
     * second entry, and an org without a primary domain is refused.
     */
    private static boolean isAllowedDomain(long ZOID) throws IAMException {
        OrgDomain domain = Util.ORGAPI.getPrimaryOrgDomain(ZOID);
 		if( domain != null) {
 		    String[] allowedOrgDomainArr = AccountsConfiguration.getConfiguration("org.photoupload.allowed.domain", ".projects.example").split(",") ;
		    String requestedDomain = domain.getDomainName();
            for(String allowedOrgDomain: allowedOrgDomainArr){
                if(requestedDomain.endsWith(allowedOrgDomain)){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Reads the whole stream into memory without closing it, and returns null for a null stream or
     * a read error, both of which doGet treats as an invalid image.
     */
    public static byte[] getAsBytes(InputStream is)
    {
	try
	{
	    if(is==null)
	    {
		return null;
	    }
	    return is.readNBytes(Integer.MAX_VALUE);
	}
	catch (IOException ex)
	{
	    logger.log(Level.WARNING,"Exception while converting byte array",ex);
	    return null;
	}
    }
    /**
     * Creates or deletes a public logo for a service org or an app account; the caller prints
     * "SUCCESS" only when this returns true.
     */
    private static boolean updateLogo(int type, long zid, boolean isDelete) throws Exception {
	/* Resolve whether the type is a service org type or an app account type;
	 * unknown types are rejected.
	 */
	boolean isAppAccount = false;
	// A type that fails the first lookup but passes the second is treated as an app-account type;
	// failing both rejects the call.
	if (AccountsConstants.OrgType.valueOf(type, true, false)==null) {
	    if(AccountsConstants.OrgType.valueOf(type, true, true)==null) {
		logger.log(Level.WARNING, "Invalid Type Passed");
		return false;
	    }
	    isAppAccount = true;
	}

	Message o = null;
	URI uri = null;
	if(isAppAccount) {
	    // For app accounts zid is a ZAAID, whose owning ZAID is needed to build the logo URI.
	    String zaid = RestProtoUtil.getZAIDFromZAAID(zid);
	    if(zaid == null) {
		logger.log(Level.WARNING, "No Such ZAAID");
		return false;
	    }
	    if(!isDelete) {
		o = AccountsProto.Account.AppAccount.AppAccountLogo.newBuilder().setViewPermission(PhotoUtil.Permission.PUBLIC.value).build();
	    }
	    uri = Accounts.getAppAccountLogoURI(zaid,zid); 
	} else {
	    if(!isDelete) {
		o = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo.newBuilder().setViewPermission(PhotoUtil.Permission.PUBLIC.value).build();    
	    }
	    uri = AccountsInternal.getServiceOrgLogoURI(type,zid);
	}
	// A delete returns the resource layer's result, while a create always returns true once
	// POSTONPUT completes without throwing.
	if(isDelete) {
	    return uri.DELETE();
	} else {
	    uri.POSTONPUT(o);
	}
	return true;
    }
}
