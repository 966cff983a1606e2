/*
 * Stores an uploaded photo as a group's logo through a REST create call. The call fails during
 * migration mode or when checkPermission rejects the caller for the parent identifier, and uploads
 * above 10 MB are refused. A non-identity image transform is applied before the bytes are read.
 * uploadGroupPhoto then writes the original and four resized copies to file storage, records a
 * public logo entry and clears the cached photo. Known failures become ICRESTException with a
 * custom code and localized message; any other exception becomes a general error.
 */
package com.zoho.accounts.webclient.handlers.account.user.groups;

import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.User;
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
import com.zoho.accounts.webclient.handlers.account.user.EmailResource;
import com.zoho.iam.rest.ICRESTResourceHandler;
import com.zoho.iam.rest.ICRESTUri;
import com.zoho.iam.rest.exception.ICRESTErrorCode;
import com.zoho.iam.rest.exception.ICRESTException;
import com.zoho.iam.rest.representation.ResourceObject;
import com.zoho.iam.rest.representation.WriteResourceObject;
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



public class GroupsUploadphotoResource extends ICRESTResourceHandler
{
    /**
     * Log records from this handler go under the EmailResource logger name, so filter by that name
     * when reading them.
     */
    private static final Logger LOGGER = Logger.getLogger(EmailResource.class.getName());
	
	
    @Override
    public WriteResourceObject create(ICRESTUri restURI, ResourceObject resourceObject) throws ICRESTException
    {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		WriteResourceObject wro = new WriteResourceObject(restURI);
        try
        {
			// The encoding must be set before any parameter is read, or the servlet container
			// ignores it.
			request.setCharacterEncoding("UTF-8");    
            // A missing parameter, or any value other than a case-insensitive "true", gives false.
            boolean isAPI = Boolean.parseBoolean(request.getParameter("API"));

			// Checked before permission and file work, so nothing is read or stored while
			// migration mode is on.
			if(Util.isMigrationMode()) 
            {
                LOGGER.log(Level.INFO,"Group Photo Upload Resource : Migration Header set");
				throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GROUP_PHOTO_MIGRATION_MODE_SET.getCode())
				.setCustomErrorMessage(IAMStatusCode.StatusCode.GROUP_PHOTO_MIGRATION_MODE_SET.getMessage())
                .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
			}
            Object Gid = restURI.getParentIdentifier();
            // The parent identifier becomes the request's zid. The API flag lets checkPermission
            // accept a call that has no current user.
            PhotoUtil.PhotoRequestInfo photoRequestInfo = new PhotoUtil.PhotoRequestInfo(IAMUtil.getInt(null),(String)Gid,PhotoUtil.PhotoRequestInfo.getFileType("group")).setAPI(isAPI);
            if(!checkPermission(photoRequestInfo))
            {
                throw new ICRESTException(ICRESTErrorCode.NO_PERMISSION).setCustomErrorCode(IAMStatusCode.StatusCode.GROUP_PHOTO_UPLOAD_NOT_ALLOWED.getCode())
                .setCustomErrorMessage(IAMStatusCode.StatusCode.GROUP_PHOTO_UPLOAD_NOT_ALLOWED.getMessage())
                .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.UPLOAD.PHOTO.ERROR.NO.PERMISSION"));
            }
            long size = -1L;
            InputStream is = null;
            byte[] file = null;
            // If no "picture" item is present, items is null and the next line throws; the general
            // catch below reports that as a general error.
            UploadedFileItem items = (UploadedFileItem) resourceObject.get("picture");
            size = items.getFileSize();        
            
            // The limit is 10 * 1024 * 1024 = 10485760 bytes, and a file of exactly that size
            // still passes.
            if(size > (10 * 1024 * 1024)) 
            {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GROUP_PHOTO_UPLOAD_FILE_SIZE_HUGE.getCode())
                .setCustomErrorMessage(IAMStatusCode.StatusCode.GROUP_PHOTO_UPLOAD_FILE_SIZE_HUGE.getMessage())
                .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.UPLOAD.PHOTO.FILESIZE.CAP", 2 ));
            }
            LOGGER.log(Level.FINE, "The size of the file being uploaded is {0}", size);
            // The try-with-resources closes the file stream even after is is reassigned to the
            // converted image stream below.
            try (InputStream fileIs = new FileInputStream(items.getUploadedFile()))
            {
            is = fileIs;
           
            File imgfile = items.getUploadedFile();
            AffineTransform transform = PhotoConverterUtil.getAffineTransform(imgfile);
    
            // When no transform is found, transformtype stays 0, which equals
            // AffineTransform.TYPE_IDENTITY, so the file bytes are used unchanged.
            int transformtype = 0;
    
            if(transform != null)
            {
               transformtype = transform.getType();
            }
    
            if (transformtype != AffineTransform.TYPE_IDENTITY)
            {
                BufferedImage bimage = null;
                // The image is decoded from the still-unread file stream, transformed, then
                // re-encoded as a new stream. Either path ends with is holding the bytes to store.
                BufferedImage bufimage = PhotoConverterUtil.createBufferedImage(is);			
                bimage = (transform != null) ?  PhotoConverterUtil.transformImage(bufimage, transform) : bufimage;
                is = PhotoConverterUtil.convertPhoto(bimage);
            }
            
            // getAsBytes returns null on a read error; the null then leads to the invalid-format
            // error below.
            file = getAsBytes(is);
            }
            boolean result = false;
            byte[] pngArray = file;
            // This default key is replaced only when the upload fails with exactly the
            // unsupported-type message text.
            String i18nMsg = "IAM.UPLOAD.PHOTO.INVALID.IMAGE";
            if (pngArray != null) 
            {	
                try 
                {
                    
                    result = uploadGroupPhoto(photoRequestInfo, pngArray);
                }
                catch(Exception e) 
                {
                    if("IAMError:P101:Image type is not supported".equals(e.getMessage())) 
                    {
                        i18nMsg = "IAM.PHOTO.UNSUPPORT.MSG";
                    }
                    LOGGER.log(Level.WARNING,"Upload unsupported Image Error :: ",e);
                }
            }
            // result stays false when the bytes are null or uploadGroupPhoto threw.
            if (!result) 
            {
                throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GROUP_PHOTO_UPLOAD_INVALID_FILE_FORMAT.getCode())
                .setCustomErrorMessage(IAMStatusCode.StatusCode.GROUP_PHOTO_UPLOAD_INVALID_FILE_FORMAT.getMessage())
                .addCustomData("localized_message", Util.getI18NMsg(request, i18nMsg));
            }
            // On success the status code and localized message are placed on the REST
            // representation; wro carries no further data.
            restURI.getRESTRepresentation().addCustomProperty("code", IAMStatusCode.StatusCode.GROUP_PHOTO_UPDATE_SUCCESS.getCode())
            .setMessage(IAMStatusCode.StatusCode.GROUP_PHOTO_UPDATE_SUCCESS.getMessage())
            .addCustomProperty("localized_message", Util.getI18NMsg(IAMUtil.getCurrentRequest(), "IAM.GROUP.PHOTO.SUCCESS.UPDATE"));
            return wro;
        } 
        catch (ICRESTException e1) 
        {
        	throw e1;
        }   
        catch(Exception e)
		{
            LOGGER.log(Level.WARNING,"Error while uploading photo ::: ",e);
            throw new ICRESTException(ICRESTErrorCode.GENERAL_ERROR).setCustomErrorCode(IAMStatusCode.StatusCode.GENERAL_ERROR.getCode())
            .setCustomErrorMessage(IAMStatusCode.StatusCode.GENERAL_ERROR.getMessage())
            .addCustomData("localized_message", Util.getI18NMsg(request, "IAM.ERROR.GENERAL"));
        }
    }
	/**
	 * Checks run in order: a missing user passes only for API calls, then the rules depend on the
	 * photo type. Any type without a branch falls through to true.
	 */
	private static boolean checkPermission(PhotoUtil.PhotoRequestInfo info) throws IAMException 
    {
		User user = IAMUtil.getCurrentUser();
		
        if(user == null && info.isAPI()) 
        {
			
			return true;
		}
        if(user == null) 
        {
            return false;
        }
        
        // The zid is parsed as a long and used as the user, org, group or account id, depending on
        // the type.
        long ZID = IAMUtil.getLong(info.getZid());
      
        if (info.getType() == PhotoUtil.Type.USER) {
			User photoUsr = Util.USERAPI.getUser(ZID);
			// Passes for the user's own photo, or for an org admin whose org matches the photo
			// owner's org.
			if(user.getZUID() == ZID || (user.isOrgAdmin() && photoUsr != null && user.getZOID() == photoUsr.getZOID())) 
            {
				return true;
			}
			
			return false;
        }
        else if(info.getType() == PhotoUtil.Type.ACCOUNT ) 
        {
			
			// A partner admin acting on another org passes when that account's parent ZAID equals
			// the admin's own. Lookup errors are only logged, and the later checks still run.
			if (user.isPartnerAdmin() && user.getZOID() != ZID)
			{
                try {
    
                    com.zoho.accounts.AccountsProto.Account acc = Accounts.getAccountURI(ZID).GET();
                    if(acc != null && acc.getParentZaid() != null)
                    {
                        if(acc.getParentZaid().equals(user.getZaid())) 
                        {
                            return true;
                        }
                    }
    
                } 
                catch (ResourceException e) 
                {
                    LOGGER.log(Level.WARNING, "Exception while checking partner admin role", e);
                }
			}
			
			if(user.isOrgAdmin() && user.getZOID() == ZID) 
            {
				return true;
			}
			// The last resort for account photos is the configured list of allowed domain
			// suffixes.
			return isAllowedDomain(ZID);
        }
        else if(info.getType() == PhotoUtil.Type.GROUP)
        {
            Group g = Util.GROUPAPI.getGroup(ZID);
            if(g == null)
            {
                return false;
            }
            // Only IAM-type groups can pass. The caller must be a group admin, or an org admin of
            // the same org when the group is an org group.
            if(g.getType() == AccountsConstants.GroupType.IAM.getType())
            {
                return g.isGroupAdmin(user.getZUID()) || (g.isOrgGroup() && user.isOrgAdmin() && g.getZOID() == user.getZOID());
                
            }
            return false;
        }
        else if(info.getType() == PhotoUtil.Type.APPACCOUNT) 
        {
            
            URI uri = Accounts.setPath(new Object[]{Accounts.RESOURCE.ACCOUNT.table() + "."+ Accounts.RESOURCE.APPACCOUNT.table(), ZID, Accounts.RESOURCE.APPACCOUNT.table(), ZID });
            com.zoho.accounts.AccountsProto.Account.AppAccount aa = (com.zoho.accounts.AccountsProto.Account.AppAccount)RestProtoUtil.GET(uri);
			
            try
            {
                com.zoho.accounts.AccountsProto.Account account = Accounts.getAccountURI(aa.getParent().getZaid()).GET();
                // A parent account whose type is client, compared case-insensitively, passes for
                // any logged-in caller.
                if (account != null && com.zoho.accounts.AccountsConstants.AccountType.CLIENT.name().toLowerCase().equals(account.getAccountType().toLowerCase())) 
                {
                	return true;
                }
            } 
            catch (ResourceException e) 
            {
                // The IAMException leaves create's inner logic and is reported there as a general
                // error.
                throw new com.adventnet.iam.IAMException(com.adventnet.iam.IAMException.IAMErrorCode.Z101,e.getMessage());
            }

			// Otherwise the app account's parent must be the caller's account, and the caller must
			// be an org admin or the app account's own user.
			if(aa != null && aa.getParent().getZaid().equals(RestProtoUtil.getZAID(user)) && (user.isOrgAdmin() || String.valueOf(user.getZUID()).equals(aa.getZuid()))) 
            {
				return true;
			}
			
			return false;
        }
        else if(info.getType() == PhotoUtil.Type.SERVICEORG) 
        {
			
			// Any logged-in caller passes for this type.
			return true;
		}
        else if(info.getType() == PhotoUtil.Type.SAMLORG) 
        {
			
			// For SAML photos the zid is the SAML app id and the parent zid is the org. The caller
			// must be that org's admin, and the app must exist under it.
			long parentZid = IAMUtil.getLong(info.getParentZid());
			if(user.isOrgAdmin() && user.getZOID() == parentZid) 
            {
                try 
                {
                    String samlappid = info.getZid();
    
                    com.zoho.accounts.AccountsProto.Account.SAMLApp sa = Accounts.getSAMLAppURI(info.getParentZid(), samlappid).GET();

                    if(sa != null) 
                    {
                        return true;
                    }
                    else 
                    {
                        LOGGER.log(Level.WARNING,"No such SAML App under Org");
                        return false;
                    }
    
                } 
                catch (ResourceException e) 
                {
                    throw new com.adventnet.iam.IAMException(com.adventnet.iam.IAMException.IAMErrorCode.Z101,e.getMessage());
                }
			}
			
			else 
            {
                LOGGER.log(Level.WARNING,"Exception while checking OrgAdmin role");
				return false;
			}
        }
		return true;
	}

	/**
	 * Produces four resized streams from the same bytes. A null normal, thumbnail or stamp result
	 * aborts with P103 before anything is written.
	 */
	private static boolean uploadGroupPhoto(PhotoUtil.PhotoRequestInfo info, byte[] photo) throws Exception {
		try {
			LOGGER.log(Level.FINE, "Photo Info : {0}}", info);
			InputStream normalPhoto = PhotoConverterUtil.resize(photo, PhotoUtil.Size.NORMAL, false);
			InputStream thumbPhoto = PhotoConverterUtil.resize(photo, PhotoUtil.Size.THUMBNAIL, false);
			InputStream stampPhoto = PhotoConverterUtil.resize(photo, PhotoUtil.Size.STAMP, false);
			InputStream mediumPhoto = PhotoConverterUtil.resize(photo, PhotoUtil.Size.MEDIUM, false);
			if (normalPhoto == null || thumbPhoto == null || stampPhoto == null) {
				throw new com.adventnet.iam.IAMException(com.adventnet.iam.IAMException.IAMErrorCode.P103);
			}
            
			String zid = info.getZid();
			PhotoUtil.Type type = info.getType();
			
			// The untouched upload is stored as the original. Each file name is derived from the
			// photo type and zid, so a new upload replaces the previous files for the same group.
			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.ORIGINAL.getFileName(type, zid), photo);
			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.NORMAL.getFileName(type, zid), normalPhoto);
			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.THUMBNAIL.getFileName(type, zid), thumbPhoto);
			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.STAMP.getFileName(type, zid), stampPhoto);
			AccountsSetup.getInstance().addDFile(PhotoUtil.Size.MEDIUM.getFileName(type, zid), mediumPhoto);
            LOGGER.fine("Photos are updated in ZFS");
			
			// Records the logo with public view permission under the group's account ZAID, using
			// POSTONPUT against the group logo URI.
			Message m = AccountsProto.Account.Group.GroupLogo.newBuilder().setViewPermission(PhotoUtil.Permission.PUBLIC.value).build();
		
			String zaid = PhotoUtil.getZAID(info);
			URI photoURI = Accounts.getGroupLogoURI(zaid, zid);
		
			photoURI.POSTONPUT(m);
			// The cached photo is removed only after storage and the logo record succeed, so later
			// reads load the new files.
			MemCacheInternalUtil.deletePhoto(zid);
			
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "zfs file upload error:", ex);
			// Rethrown after logging so create can choose the unsupported-type or invalid-format
			// message.
			throw ex;
		}
	}
	/**
	 * Reads the stream to its end. A null stream or an IOException both yield null, and the
	 * exception is only logged.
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
	private static boolean isAllowedDomain(long ZOID) throws com.adventnet.iam.IAMException{
        OrgDomain domain = Util.ORGAPI.getPrimaryOrgDomain(ZOID);
        if(domain != null)
        {
            // The setting is a comma-separated list of suffixes with a default. Entries are not
            // trimmed, so a space after a comma becomes part of the suffix.
            String[] allowedOrgDomainArr = AccountsConfiguration.getConfiguration("org.photoupload.allowed.domain", ".projects.example").split(",");
            String requestedDomain = domain.getDomainName();
            for(String allowedOrgDomain : allowedOrgDomainArr) 
            {
                // This is a case-sensitive suffix match: for example, "team.projects.example" ends
                // with ".projects.example" and passes. An org without a primary domain returns
                // false.
                if(requestedDomain.endsWith(allowedOrgDomain)) 
                {
                    return true;
                }
            }
        }
        return false;
	}
}
