/*
 * Handles a photo upload for a user, account, group, app account, service org or SAML org, chosen
 * by the "t" request parameter. create rejects the call in migration mode, checks the caller
 * through checkPermission and caps the upload at 10 MB. It then applies any orientation transform
 * read from the file and the client's rotation, and crops to the client's rectangle.
 * uploadnewProfilePhoto then stores the original and resized copies, records the view permission
 * and drops the cached photo. For user photos it then also saves the view permission in the user's
 * preferences and publishes an image URL.
 */
package com.zoho.accounts.webclient.handlers.account.user;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.UploadedFileItem;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.accounts.internal.IAMStatusCode;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
import com.zoho.iam2.rest.ProtoConverterUtil;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;



public class PhotoResource extends ICRESTResourceHandler {

	private static final Logger LOGGER = Logger.getLogger(EmailResource.class.getName());

	public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		WriteResourceObject wro = new WriteResourceObject(restURI);
		try {
			request.setCharacterEncoding("UTF-8");
			boolean isAPI = Boolean.parseBoolean(request.getParameter("API"));		
			if(Util.isMigrationMode()) {
		    		throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}	
			UserPreference userPreference = IAMUtil.getCurrentUser().getUserPreference();		
			// Picks the view permission in this order: the request's photo_Permission when it is
			// not -1, then the stored preference, then 3 when the user has no preference.
			int photoViewPermission = resourceObject.getInt("photo_Permission") != -1 ? resourceObject.getInt("photo_Permission"): userPreference != null? userPreference.getPhotoViewPermission(): 3;
		    String userid = IAMUtil.getCurrentUser().getZuid();        
			
			// The request's "t" parameter sets the photo type, and "ParentZID" is the parent id
			// that the SAML org check uses.
			PhotoUtil.PhotoRequestInfo photoRequestInfo = new PhotoUtil.PhotoRequestInfo(IAMUtil.getInt(null), userid, PhotoUtil.PhotoRequestInfo.getFileType(request.getParameter("t")), request.getParameter("ParentZID")).setAPI(isAPI);
			
			if(!checkPermission(photoRequestInfo)) {
				throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION)
				.setCustomErrorCode(IAMStatusCode.StatusCode.ACCESS_DENIED.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.ACCESS_DENIED.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.RESERVE.UNAUTHORIZED.ACCESS"));
			}
			long size=-1;
			InputStream isn = null,isc=null;  
	        // These four values are the crop rectangle sent by the client, handed later to
	        // getCropedImageFile; a missing or non-numeric value throws, and the outer catch turns
	        // it into the generic not-supported error.
	        int h1=Integer.parseInt((String) resourceObject.get("height"));   
	        int w1=Integer.parseInt((String) resourceObject.get("width"));
	        int x1=Integer.parseInt((String) resourceObject.get("x_point"));
	        int y1=Integer.parseInt((String) resourceObject.get("y_point"));
			byte[] file= null;
			UploadedFileItem items = (UploadedFileItem)resourceObject.get("picture");
			size= items.getFileSize();
			// The cap is 10 * 1024 * 1024 = 10,485,760 bytes; a file of exactly that size still
			// passes.
			if (size > 10 * 1024 * 1024) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.UPLOAD.PHOTO.FILESIZE.CAP", 10));
			}
			LOGGER.log(Level.FINE, "The size of the file being uploaded is {0}", size);
			// Try-with-resources closes the file stream when this block ends, so every read of isn
			// while it may still be that stream has to happen inside the block.
			try (InputStream fileIs = new FileInputStream(items.getUploadedFile())) {
			isn = fileIs;
			File imgfile = items.getUploadedFile();
			AffineTransform transform = PhotoConverterUtil.getAffineTransform(imgfile);
			int transformtype=0;
			if (transform != null) {
				transformtype = transform.getType();
			}
			// Type 0 is AffineTransform.TYPE_IDENTITY, so a missing or identity transform skips
			// decoding and re-encoding and keeps the uploaded bytes as they are.
			if (transformtype != 0) {                        
				BufferedImage bimage = null;
				BufferedImage bufimage = PhotoConverterUtil.createBufferedImage(isn);
				bimage = (transform != null) ? PhotoConverterUtil.transformImage(bufimage, transform) : bufimage;
				isn = PhotoConverterUtil.convertPhoto(bimage);                    
			}
			// r_value counts quarter turns; values other than 1, 2 or 3 leave the transform as
			// identity, but the image is still decoded and re-encoded.
			int rotateValue = Integer.parseInt((String) resourceObject.get("r_value"));
			if (rotateValue != 0) {
				BufferedImage toRet=null;
				BufferedImage bufimage = PhotoConverterUtil.createBufferedImage(isn);
				int width = bufimage.getWidth();
				int height = bufimage.getHeight();
				AffineTransform rotate = new AffineTransform();
				switch(rotateValue) {
					case 1:
					// Each turn is a rotation followed by a shift back into positive coordinates.
					// For a 400x300 image, a quarter turn maps (x, y) to (300 - y, x), giving a
					// 300x400 result.
					rotate.translate(height, 0);
					rotate.rotate(Math.PI/2);
					break;	                            
					case 2:
					// A half turn maps (x, y) to (width - x, height - y), so the size stays the
					// same.
					rotate.translate(width, height);
					rotate.rotate(Math.PI);
					break;	                            
					case 3:
					// Three quarter turns map (x, y) to (y, width - x); for 400x300, (0, 0) lands
					// at (0, 400).
					rotate.translate(0, width);
					rotate.rotate(Math.PI * 3 / 2);
					break;
					default:
					break;	                        
				}
				toRet = (rotate != null) ? PhotoConverterUtil.transformImage(bufimage, rotate) : bufimage;                    
				isn = PhotoConverterUtil.convertPhoto(toRet); 
			}
		
			// Reads the final bytes before the try block closes the file stream, which may still
			// be what isn refers to when no transform ran.
			file = getAsBytes(isn);
			}
			// Cropping runs on the rotated bytes, so the client's rectangle is taken to be in the
			// coordinates of the rotated image.
			isc = PhotoConverterUtil.getCropedImageFile(h1, w1, x1, y1, file);
			boolean result=false;
			byte[] pngArrayCroped = getAsBytes(isc);
			byte[] pngArrayNormal = file;
			String i18nMsg = "IAM.UPLOAD.PHOTO.INVALID.IMAGE";
			// When cropping or reading fails and gives null, result stays false and the
			// invalid-image message is reported.
			if (pngArrayCroped != null && pngArrayNormal != null) {
				try
				{   
					// Only the cropped bytes are stored; the uncropped array serves only as the
					// non-null check above.
					result = PhotoResource.uploadnewProfilePhoto(photoRequestInfo, pngArrayCroped, photoViewPermission, true, false);                       
				}catch (Exception e) {
				    // This exact message selects the unsupported-type text; any other failure
				    // keeps the invalid-image key and is only logged here.
				    if(e.getMessage().equals("IAMError:P101:Image type is not supported")) {
						i18nMsg = "IAM.PHOTO.UNSUPPORT.MSG";
					}
					LOGGER.log(Level.WARNING, "Upload unsupported Image Error :: ", e);
				}    
		    }
			if (!result) {
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
				.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
				.addCustomData("localized_message", Util.getI18NMsg(request, i18nMsg));
			}
			if(photoRequestInfo.getType() == PhotoUtil.Type.USER){
				long zuid = IAMUtil.getLong(photoRequestInfo.getZid());		

				// A user with no stored preference gets a new one with the default date format, so
				// that saving it does not leave that field unset.
				if (userPreference == null) {
					userPreference = new UserPreference();
					userPreference.setDateFormat(Util.getDefaultDateFormat());
				}

				// Writes the preference only when the permission changed, which avoids a write on
				// every upload.
				if(userPreference.getPhotoViewPermission() != photoViewPermission) {
					userPreference.setPhotoViewPermission(photoViewPermission);		
					Util.USERAPI.changeUserPreference(zuid, userPreference);
				}
			}   		
			if (photoRequestInfo.getType() == PhotoUtil.Type.USER) {
				try {
					boolean isSecure = "https".equals(request.getScheme());
					// The URL is the contacts server followed by the salted, encrypted zid. A
					// failure here is only logged, so the upload still reports success.
					String url = IAMProxy.getContactsServerURL(isSecure) + "/file?ID=" + CryptoUtil.encryptWithSalt("photo", photoRequestInfo.getZid(), ":", true);
					AccountsSetup.getInstance().setUserImage(photoRequestInfo.getZid(), url);
				}
				catch (Exception ie) { LOGGER.log(Level.WARNING, null, ie); }            
			}     
			restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.PHOTO_UPLODED_SUCCESSFULL.getCode())
			.setMessage(IAMStatusCode.StatusCode.PHOTO_UPLODED_SUCCESSFULL.getMessage())
			.addCustomProperty("localized_message", Util.getI18NMsg(request, "IAM.UPLOAD.PHOTO.SUCCESS"));    
		}
		catch(ICRESTException e)
		{
			// Rethrows REST errors unchanged so the generic handler below does not replace their
			// specific codes and messages.
			throw e;
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Error while uploading photo ::: ", e);
			throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR)
			.setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
			.setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
			.addCustomData("localized_message", Util.getI18NMsg(request, "IAM.UPLOAD.PHOTO.ERROR.IMAGE.NOT.SUPPORTED"));     
		}
		return wro;
	}
	/**
	 * Returns null for a null stream or a read error, and callers treat null as an invalid image.
	 */
	public static byte[] getAsBytes(InputStream is) {
        try {
            if (is == null) {
                return null;
            }
            return is.readAllBytes();
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Exception while converting byte array", ex);
        }
        return null;
    }
	/**
	 * Returns whether the current user may change the photo that info names; types that no branch
	 * rejects fall through to true at the end.
	 */
	private static boolean checkPermission(PhotoUtil.PhotoRequestInfo info) throws IAMException {
		User user = IAMUtil.getCurrentUser();
		// A request with no logged-in user passes only when it is marked as an API call.
		if(user == null && info.isAPI()){
			return true;
		}
		if (user == null) {
			return false;
		}
		long ZID = IAMUtil.getLong(info.getZid());
		if (info.getType() == PhotoUtil.Type.USER) {
			User photoUsr = Util.USERAPI.getUserFromZUID(info.getZid());
			// Changing someone else's photo needs an org admin of the same org as an existing
			// target user; the org policy below is then checked against the target in both cases.
			if (!user.getZuid().equals(info.getZid())) {
				if(!user.isOrgAdmin() || photoUsr == null || user.getZOID() != photoUsr.getZOID()) {
					return false;
				}
			}
			if (!IAMUtil.checkOrgPolicy(photoUsr, OrgPolicy.Policy.CHANGE_PROFILE_PHOTO.getName())) {
				LOGGER.log(Level.INFO,"User not allowed to change profile picture");
				return false;
			}
		} else if (PhotoUtil.Type.ACCOUNT == info.getType()) {
			// A partner admin may act on an org whose parent account is the admin's own; a failed
			// lookup is logged and the normal admin check follows.
			if (user.isPartnerAdmin() && user.getZOID() != ZID) {
				try {
					AccountsProto.Account acc = Accounts.getAccountURI(ZID).GET();
					// Checking only for immediate orgs
					if (acc != null && acc.getParentZaid() != null && acc.getParentZaid().equals(user.getZaid())) {
						return true;
					}
				}catch(ResourceException e) {
					LOGGER.log(Level.WARNING, "Exception while checking partner admin role", e);
				}
			}
			// Callers who are not admins of this org pass only when the org's primary domain is on
			// the allowed list; an org's own admin passes through to the final return.
			if (!user.isOrgAdmin() || user.getZOID() != ZID) 
			{
				return isAllowedDomain(ZID) ? true : false;
			}			
		} else if (PhotoUtil.Type.GROUP == info.getType()) {
			Group g = Util.GROUPAPI.getGroup(ZID);
			if (g == null) {
				return false;
			}
			// Only IAM-type groups are restricted, to group admins or to admins of the org that
			// owns an org group; other group types pass.
			if (g.getType() == AccountsConstants.GroupType.IAM.getType()) {
				return  (g.isGroupAdmin(user.getZUID()) || (g.isOrgGroup() && user.isOrgAdmin() && g.getZOID() == user.getZOID()));
			}
		}
		else if(PhotoUtil.Type.APPACCOUNT == info.getType()){
			// The app account is addressed under its account by the same ZID on both levels of the
			// path.
			URI uri = Accounts.setPath(
					new Object[]{
						Accounts.RESOURCE.ACCOUNT.table()+"."+Accounts.RESOURCE.APPACCOUNT.table(),ZID,
						Accounts.RESOURCE.APPACCOUNT.table(),ZID});
			AccountsProto.Account.AppAccount aa = (AccountsProto.Account.AppAccount) RestProtoUtil.GET(uri);
			try{
				AccountsProto.Account account = Accounts.getAccountURI(aa.getParent().getZaid()).GET();
				// App accounts whose parent account is of CLIENT type, compared without regard to
				// case, are allowed before any ownership check.
				if((account != null) && (AccountsConstants.AccountType.CLIENT.name().toLowerCase().equals(account.getAccountType().toLowerCase())))
				{
				  return true;	
				}
			}catch (ResourceException e) {
				throw new IAMException(IAMException.IAMErrorCode.Z101,e.getMessage());
			}		
			// Otherwise the app account must belong to the caller's account, and the caller must
			// be an org admin or its owner.
			if (!(aa != null && aa.getParent().getZaid().equals(RestProtoUtil.getZAID(user)) && (user.isOrgAdmin() || String.valueOf(user.getZUID()).equals(aa.getZuid())))) {
				return false;
			}
		}		
		else if (PhotoUtil.Type.SERVICEORG == info.getType()) 
		{
			return true;
		}
		else if(PhotoUtil.Type.SAMLORG == info.getType())
		{
			long parentZid = IAMUtil.getLong(info.getParentZid());
			// A SAML org photo needs an admin of the parent org, and the SAML app must exist under
			// that org.
			if (user.isOrgAdmin() && user.getZOID() == parentZid) {
				try {
					String samlappid = info.getZid();
					AccountsProto.Account.SAMLApp sa = Accounts.getSAMLAppURI(info.getParentZid(), samlappid).GET();
					if(sa!=null)
					{
					  return true;	
					}
					else
					{
						LOGGER.log(Level.WARNING, "No such SAML App under Org");
					    return false;	
					}
				}catch (ResourceException e) {
					throw new IAMException(IAMException.IAMErrorCode.Z101,e.getMessage());
				}
			} else {
				LOGGER.log(Level.WARNING, "Exception while checking OrgAdmin role");
				return false;	
			}
		}
		
		return true;
	}
	/**
	 * Stores the photo and marks it as present. Any failure, including P103 when a resize gives
	 * nothing, is logged and rethrown wrapped as Z101.
	 */
	private static boolean uploadnewProfilePhoto(PhotoUtil.PhotoRequestInfo info, byte[] pngarr, int photoViewPermission, boolean jcrop, boolean isCurrentPhoto) throws Exception {
		try {
			// The unset value -1 becomes 0 before it is converted to a permission name.
			if (photoViewPermission == -1) {
				photoViewPermission = 0;
			}
			boolean isFavIcon = PhotoUtil.Size.FAVICON == info.getSize();
			if (isFavIcon && !info.getType().isFaviconSupported()) {
				throw new IllegalArgumentException("Favicon is not supported for "+info.getType()+" photo");
			}
			PhotoUtil.Permission permission = PhotoUtil.Permission.valueOf(ProtoConverterUtil.convertViewPermission(photoViewPermission, true));
			LOGGER.log(Level.FINE, "Photo Info : {0}, Permission : {1}", new Object[]{info, permission});
			String zid = info.getZid();
			String parentZid = info.getParentZid();
			PhotoUtil.Type type = info.getType();
    		String zaid = PhotoUtil.getZAID(info);

    		// A favicon is stored alone, at stamp size, under the favicon file name; the other
    		// sizes are left untouched.
    		if (isFavIcon) {
    			InputStream faviconPhoto = PhotoConverterUtil.resize(pngarr, PhotoUtil.Size.STAMP, false);
    			if (faviconPhoto == null) {
    				throw new IAMException(IAMException.IAMErrorCode.P103);
    			}
    			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.FAVICON.getFileName(type, zid), faviconPhoto);    			
    		}
    		else {
    			InputStream normalPhoto = PhotoConverterUtil.resize(pngarr, PhotoUtil.Size.NORMAL, false);
    			InputStream thumbPhoto = PhotoConverterUtil.resize(pngarr, PhotoUtil.Size.THUMBNAIL, false);
    			InputStream stampPhoto = PhotoConverterUtil.resize(pngarr, PhotoUtil.Size.STAMP, false);
    			InputStream mediumPhoto = PhotoConverterUtil.resize(pngarr, PhotoUtil.Size.MEDIUM, false);

    			// A null normal, thumbnail or stamp image aborts before anything is stored, so no
    			// partial set of files is written.
    			if (normalPhoto == null || thumbPhoto == null || stampPhoto == null) {
    				throw new IAMException(IAMException.IAMErrorCode.P103);
    			}

    			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.ORIGINAL.getFileName(type, zid), pngarr);
    			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.NORMAL.getFileName(type, zid), normalPhoto);
    			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.THUMBNAIL.getFileName(type, zid), thumbPhoto);
    			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.STAMP.getFileName(type, zid), stampPhoto);
    			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.MEDIUM.getFileName(type, zid), mediumPhoto);
    		}
    		LOGGER.fine("Photos are updated in ZFS");
    		// The photo record, with its view permission and exists flag, is posted only after the
    		// files are stored. The cache entry is removed last so that later reads load the new
    		// photo.
    		Message m = AccountsProto.Account.User.UserPhoto.newBuilder().setViewPermission(permission.value).setIsPhotoExists(true).build();
    		URI photoURI = Accounts.getUserPhotoURI(zaid, zid);
    		photoURI.POSTONPUT(m);
    		MemCacheInternalUtil.deletePhoto(zid);
    		return true;
           
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"zfs file upload error:",e);
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		}
	}	
	/**
	 * Returns true when the org's primary domain ends with any entry of the comma-separated
	 * configured list. For example, with ".a.com,.b.com", "x.b.com" matches; an org with no
	 * primary domain is refused.
	 */
	private static boolean isAllowedDomain(long ZOID) throws IAMException
	{
		OrgDomain domain = Util.ORGAPI.getPrimaryOrgDomain(ZOID);
		if(domain != null)
		{
			String[] allowedOrgDomainArr=AccountsConfiguration.getConfiguration("org.photoupload.allowed.domain",".projects.zoho.com").split(",");
			String requestedDomain = domain.getDomainName();
			for(String allowedOrgDomain : allowedOrgDomainArr)
			{
				if(requestedDomain.endsWith(allowedOrgDomain))
				{
					return true;	
				}
			}	
		}
		return false;
	}
}
