/*
 * Accepts a multipart photo upload, stores resized copies of the image as files, and records the
 * photo's view permission on the account resource that owns it. doPost reads the query parameters
 * as defaults and lets same-named form fields override them. It buffers the "photo" part into a
 * byte array and passes it to upload. upload writes each size through AccountsSetup.addDFile under
 * Size.getFileName(type, zid), then POSTONPUTs a logo message to a URI chosen by the photo type.
 * deleteFile removes stored files and deletes the same resource. Callers get either HTTP status
 * codes (API) or a script that calls a JavaScript callback.
 */
package com.zoho.photo.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsInternal;
import com.zoho.accounts.AccountsInternalProto;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.PhotoUtil.Permission;
import com.zoho.accounts.PhotoUtil.PhotoRequestInfo;
import com.zoho.accounts.PhotoUtil.Type;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.iam2.rest.ServiceOrgUtil;
import com.google.protobuf.Message;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SavePhoto extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(SavePhoto.class.getName());
	private static final long serialVersionUID = 214582340418975985L;
	
    /**
     * Form fields are applied in the order they arrive. "permission" is resolved against the type
     * known at that moment, so a "t" field that comes after it does not re-resolve the permission.
     * The API flag comes from query parameter "API" but from form field "isAPI".
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {    	
    	InputStream originalPhoto = null;
    	ByteArrayOutputStream baos = null;
    	
    	try {
    		FileItemFactory factory = new DiskFileItemFactory();
    		ServletFileUpload fileUpload = new ServletFileUpload(factory);
    		List<FileItem> items = fileUpload.parseRequest(request);
    		boolean isCurrentPhoto = Boolean.parseBoolean(request.getParameter("currentphoto"));
    		String callback = request.getParameter("callback");
    		Boolean.parseBoolean(request.getParameter("jcrop"));
    		PhotoUtil.PhotoRequestInfo photoRequestInfo = new PhotoUtil.PhotoRequestInfo(IAMUtil.getInt(request.getParameter("ot")), request.getParameter("id"),  PhotoUtil.Type.get(request.getParameter("t")));
    		photoRequestInfo.setAPI(Boolean.parseBoolean(request.getParameter("API")));
    		Permission permission = PhotoUtil.Permission.get(request.getParameter("permission"), photoRequestInfo.getType());
    		
    		for (FileItem item : items) {
    			String fname = item.getFieldName();
    			if("t".equals(fname)) {
    				photoRequestInfo.setType(Type.get(item.getString()));
    			}
    			else if("id".equals(fname)) {
    				photoRequestInfo.setZid(item.getString());
    			}
    			else if("ot".equals(fname)) {
    				photoRequestInfo.setOrgType(IAMUtil.getInt(item.getString()));
    			}
    			else if("isAPI".equals(fname)) {
    				photoRequestInfo.setAPI(Boolean.parseBoolean(item.getString()));
    			}
    			else if("callback".equals(fname)) {
    				callback = item.getString();
    			}	
    			else if("permission".equals(fname)) {
    				permission = PhotoUtil.Permission.get(item.getString(), photoRequestInfo.getType());
    			}
    			else if(!item.isFormField() &&  "photo".equals(fname)) {
    				// The limit is 1024 * 1024 = 1,048,576 bytes, so a part of exactly that size
    				// passes and 1,048,577 bytes is rejected before anything is read. API callers
    				// get 413; others get a script reply carrying photo_too_large.
    				if(item.getSize() > (1024 * 1024)) {
						LOGGER.log(Level.FINE, "Photo Size {0} Bytes is more than One Mega Byte", item.getSize());
    		    		if(photoRequestInfo.isAPI()) {
    		    			response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "File size should be less than 1 MB");
    		    		}
    		    		else{
    			    	response.getWriter().print(getResonseString(IAMEncoder.encodeJavaScript(callback), "{photo_too_large:true}"));//No I18N
    		    		}
    		    		return;
    				}
    				else {
    					originalPhoto = item.getInputStream();
    				}
    			}
    		}
    		// A request without an accepted photo part ends here with 400 and reaches neither
    		// upload nor the store.
    		if(originalPhoto == null) {
    			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    			return;
    		}
    		
    		baos = new ByteArrayOutputStream();
    		int r = -1;
    		// The whole image is buffered because upload resizes the same bytes several times and
    		// may also store them unchanged.
    		while((r=originalPhoto.read()) != -1 ) {
    			baos.write(r);
    		}
  
    		LOGGER.log(Level.FINE, "Original photo available: {0}", originalPhoto.available());
            
            byte[] photo = baos.toByteArray();
            upload(photoRequestInfo, permission, photo, isCurrentPhoto);
    		// API callers get 201 with no body. Others get a script holding the NORMAL-size photo
    		// URL, which uses https when the request scheme was https.
    		if(photoRequestInfo.isAPI()) {
    			response.setStatus(HttpServletResponse.SC_CREATED); 
    			return;
    		}
    		else {
            	response.getWriter().print(getResonseString(IAMEncoder.encodeJavaScript(callback), "{success:true, url:'"+PhotoUtil.getPhotoURL(new PhotoUtil.PhotoRequestInfo(photoRequestInfo.getOrgType(),photoRequestInfo.getZid(), photoRequestInfo.getType(), PhotoUtil.Size.NORMAL, photoRequestInfo.getParentZid()), request.getScheme().equals("https"))+"'}"));//No I18N
        	}		
    	}
        catch(Exception ex) {
        	// Every failure, including the IAMException from upload, is logged and rethrown as
        	// ServletException.
        	LOGGER.log(Level.WARNING, null, ex);
            throw new ServletException(ex);
        }
        finally {
        	// Runs on the early returns too, so the part stream is closed after a 400 or a
        	// too-large reply.
        	if(originalPhoto != null) {
        		try {
        			originalPhoto.close();
        		}
        		catch(IOException ioex) {
        			LOGGER.log(Level.FINE, null, ioex);
        		}
        	}
        	if(baos != null) {
        		try {
        			baos.close();
        		}
        		catch(IOException ioex) {
        			LOGGER.log(Level.FINE, null, ioex);
        		}
        	}
        }
    }
    
    /**
     * A SERVICEORG photo needs an org type other than -1. A FAVICON-size request stores only the
     * favicon file and leaves the resource untouched. Otherwise it stores five sizes and then
     * updates the resource. Every exception inside, including its own IllegalArgumentException and
     * P103, leaves as IAMException Z101 with the original as cause.
     */
    public static void upload(PhotoUtil.PhotoRequestInfo info, Permission permission, byte[] photo, boolean iscurrentPhoto) throws Exception{

        InputStream normalPhoto = null;
        InputStream thumbPhoto = null;
        InputStream stampPhoto = null;
        InputStream faviconPhoto = null;
        InputStream mediumPhoto = null;
        try
        {
        	if(info.getType() == Type.SERVICEORG && info.getOrgType() == -1) {
    			throw new IllegalArgumentException("ServiceOrgType is must to upload ServiceOrg logo");
    		}
        	boolean isFavIcon = (info.getSize() == PhotoUtil.Size.FAVICON);
    		if(isFavIcon && !(info.getType().isFaviconSupported())) {
    			throw new IllegalArgumentException("Favicon is not supported for "+info.getType()+" photo"); 
    		}
    		
            String zid = info.getZid();
            String parentZid = info.getParentZid();
            Type type = info.getType();
            
            LOGGER.log(Level.FINE, "Photo Info : {0}, Permission : {1}", new Object[] {info, permission});
    	    String zaid = PhotoUtil.getZAID(info);

    		if(isFavIcon) {
    			// The favicon is resized to STAMP size with an extra flag set, then stored under
    			// the FAVICON file name.
    			faviconPhoto = PhotoConverterUtil.resize(photo, PhotoUtil.Size.STAMP, false, true);
				if(faviconPhoto == null) {
					throw new IAMException(IAMErrorCode.P103);
				}
				AccountsSetup.getInstance().addDFile(PhotoUtil.Size.FAVICON.getFileName(type, zid), faviconPhoto);
    		}
    		else {
    			normalPhoto = PhotoConverterUtil.resize(photo, PhotoUtil.Size.NORMAL, false);
                thumbPhoto = PhotoConverterUtil.resize(photo, PhotoUtil.Size.THUMBNAIL, false);
                stampPhoto = PhotoConverterUtil.resize(photo, PhotoUtil.Size.STAMP, false);
                mediumPhoto = PhotoConverterUtil.resize(photo, PhotoUtil.Size.MEDIUM, false);
                
                
                // A null from resize counts as a failed conversion. The check runs before any
                // addDFile call, so a failed conversion writes no file.
                if(normalPhoto == null || thumbPhoto == null || stampPhoto == null) {
                     throw new IAMException(IAMErrorCode.P103);
                }
                // API uploads store the uploaded bytes as ORIGINAL and their resized copy as
                // NORMAL.
                if(info.isAPI()) {
                	AccountsSetup.getInstance().addDFile(PhotoUtil.Size.ORIGINAL.getFileName(type, zid), photo);
                	AccountsSetup.getInstance().addDFile(PhotoUtil.Size.NORMAL.getFileName(type, zid), normalPhoto);
 
                }
                else {
                    // Outside the API, ORIGINAL and NORMAL are copied from files already stored,
                    // not built from the upload. With iscurrentPhoto true, the current ORIGINAL
                    // and NORMAL are read back and rewritten under the same names. With false,
                    // TEMP and TEMPNORMAL are promoted to ORIGINAL and NORMAL.
                    byte[] originalImage = iscurrentPhoto ? DownloadPhoto.download(new PhotoRequestInfo(info.getOrgType(), zid, type, PhotoUtil.Size.ORIGINAL, parentZid)) : DownloadPhoto.download(new PhotoRequestInfo(info.getOrgType(), zid, type, PhotoUtil.Size.TEMP, parentZid));
                    byte[] normalImage = iscurrentPhoto ? DownloadPhoto.download(new PhotoRequestInfo(info.getOrgType(), zid, type, PhotoUtil.Size.NORMAL, parentZid)) : DownloadPhoto.download(new PhotoRequestInfo(info.getOrgType(),zid, type, PhotoUtil.Size.TEMPNORMAL, parentZid));
                    AccountsSetup.getInstance().addDFile(PhotoUtil.Size.ORIGINAL.getFileName(type, zid), originalImage);
                    AccountsSetup.getInstance().addDFile(PhotoUtil.Size.NORMAL.getFileName(type, zid), normalImage);
                }
                
                // Thumbnail, stamp and medium always come from the uploaded bytes, on both paths.
                AccountsSetup.getInstance().addDFile(PhotoUtil.Size.THUMBNAIL.getFileName(type, zid), thumbPhoto);
                AccountsSetup.getInstance().addDFile(PhotoUtil.Size.STAMP.getFileName(type, zid), stampPhoto);
                AccountsSetup.getInstance().addDFile(PhotoUtil.Size.MEDIUM.getFileName(type, zid), mediumPhoto);
   			}
    		LOGGER.fine("Photos are updated in ZFS");
			
            //update resource
    		Object o = null;
    		URI photoURI = null;
			// The resource update is skipped for favicons. Each case pairs a logo message carrying
			// the view permission with the URI of the object that owns the photo.
			if(!isFavIcon) {
				switch(type) {
				case ACCOUNT:
					o = AccountsProto.Account.Logo.newBuilder().setViewPermission(permission.value).build();
	    			photoURI = Accounts.getLogoURI(zaid);
					break;
				case GROUP:
					o = AccountsProto.Account.Group.GroupLogo.newBuilder().setViewPermission(permission.value).build();
					photoURI = Accounts.getGroupLogoURI(zaid, zid);
					break;
				case USER:
					// Only the user photo also sets isPhotoExists to true.
					o = AccountsProto.Account.User.UserPhoto.newBuilder().setViewPermission(permission.value).setIsPhotoExists(true).build();
					photoURI = Accounts.getUserPhotoURI(zaid, zid);
					break;
				case APPACCOUNT:
					o = AccountsProto.Account.AppAccount.AppAccountLogo.newBuilder().setViewPermission(permission.value).build();
					photoURI = Accounts.getAppAccountLogoURI(zaid, zid);
					break;
				case SERVICEORG:
					o = AccountsInternalProto.ServiceOrgType.ServiceOrg.ServiceOrgLogo.newBuilder().setViewPermission(permission.value).build();
					// The org type passes through ServiceOrgUtil.getconvertedOrgType before the
					// URI is built. deleteFile passes the raw org type.
					photoURI = AccountsInternal.getServiceOrgLogoURI(ServiceOrgUtil.getconvertedOrgType(info.getOrgType()), zid);
					break;
				case SAMLORG:
					// A SAML photo first looks for an SP app under the "_@DOUBLE_SLASH@" segment
					// and falls back to a SAML app only when none is found. Both SAML logo
					// messages are built without the permission, so the permission is not recorded
					// for them.
					AccountsProto.Account.AppAccount.SAMLSpApp app = Accounts.getSAMLSpAppURI(zaid, "_@DOUBLE_SLASH@", zid).GET();
					if(app == null) {
						AccountsProto.Account.SAMLApp ap = Accounts.getSAMLAppURI(zaid, zid).GET();
						if(ap != null) {
							o = AccountsProto.Account.SAMLApp.SAMLAppLogo.newBuilder().build();
							photoURI = Accounts.getSAMLAppLogoURI(zaid, zid);
						}
					}
					else {
						o = AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo.newBuilder().build();
						photoURI = Accounts.getSAMLSpAppLogoURI(zaid, "_@DOUBLE_SLASH@", zid);
					}
					break;
					
				}
				photoURI.POSTONPUT((Message)o);
			}
		} catch (Exception e) {
			// Logged here before wrapping, so doPost logs the same failure a second time at
			// WARNING.
			LOGGER.log(Level.WARNING, "zfs file upload error:", e);
		    throw new IAMException(IAMErrorCode.Z101, e);
		}
	    finally{
		// Closes the resized streams whether or not storing succeeded.
		RESTUtil.safeClose(faviconPhoto);
		RESTUtil.safeClose(stampPhoto);
		RESTUtil.safeClose(thumbPhoto);
		RESTUtil.safeClose(normalPhoto);
	    }
    }
    
    /**
     * A null or empty callback returns msg unchanged, e.g. "{success:true}". With callback "cb"
     * the result is "<script type='text/javascript'>cb({success:true});</script>". doPost encodes
     * the callback with IAMEncoder.encodeJavaScript before passing it in.
     */
    public static String getResonseString(String callback, String msg) {
    	if(callback == null || callback.isEmpty()) {
    		return msg;
    	}
    	return "<script type='text/javascript'>"+callback+"("+msg+");</script>";//No I18N
    }
 
    /**
     * Returns false without touching anything when zid is not valid, or when there is no zaid and
     * the photo is not a service org with an org type. Otherwise it returns the result of DELETE
     * on the resource URI.
     */
    public static boolean deleteFile(PhotoUtil.PhotoRequestInfo info) throws ResourceException{
    	String zid = info.getZid();
    	if(IAMUtil.isValid(zid)) {
        	Type type = info.getType();
    		String zaid = PhotoUtil.getZAID(info);
        	// A service org can go ahead without a zaid as long as its org type is not -1. Every
        	// other type needs a non-null zaid.
        	if(zaid != null || (info.getType() == Type.SERVICEORG && info.getOrgType() != -1)) {
            	// The list names the ORIGINAL, NORMAL, THUMBNAIL and STAMP files only. MEDIUM and
            	// FAVICON files written by upload are not in it.
            	ArrayList<String> fileList = new ArrayList<>();
        		fileList.add(PhotoUtil.Size.ORIGINAL.getFileName(type, zid));
        		fileList.add(PhotoUtil.Size.NORMAL.getFileName(type, zid));
        		fileList.add(PhotoUtil.Size.THUMBNAIL.getFileName(type, zid));
        		fileList.add(PhotoUtil.Size.STAMP.getFileName(type, zid));
        		try {
       			 AccountsSetup.getInstance().deleteDFile(fileList);
        		}
        		catch(Exception e) {
        			// A failed file delete is only logged, so the resource is still deleted and
        			// its result returned.
        			LOGGER.log(Level.WARNING, "zfs file delete error:", e);
        		}
        		URI photoURI = null;
        		switch(type) {
    				case ACCOUNT:
    	    			photoURI = Accounts.getLogoURI(zaid);
    					break;
    				case GROUP:
    					photoURI = Accounts.getGroupLogoURI(zaid, zid);
    					break;
    				case USER:
    					photoURI = Accounts.getUserPhotoURI(zaid, zid);
    					break;
    				case APPACCOUNT:
    					photoURI = Accounts.getAppAccountLogoURI(zaid, zid);
    					break;
    				case SERVICEORG:
    					photoURI = AccountsInternal.getServiceOrgLogoURI(info.getOrgType(), zid);
    					break;
    				// Uses the same SP-app-then-SAML-app lookup as upload, so both methods resolve
    				// the same logo URI.
    				case SAMLORG:
    					AccountsProto.Account.AppAccount.SAMLSpApp app = Accounts.getSAMLSpAppURI(zaid, "_@DOUBLE_SLASH@", zid).GET();
    					if(app == null) {
    						AccountsProto.Account.SAMLApp ap = Accounts.getSAMLAppURI(zaid, zid).GET();
    						if(ap != null) {
    							photoURI = Accounts.getSAMLAppLogoURI(zaid, zid);
    						}
    					}
    					else {
    						photoURI = Accounts.getSAMLSpAppLogoURI(zaid, "_@DOUBLE_SLASH@", zid);
    					}
    					break;
    			}
    			return photoURI.DELETE();
    		}
    	}
    	return false;    	
    }
    
}
