/*
 * Builds photo-server URLs and exchanges photo data with the internal photo service for users,
 * groups, organisations, app accounts, service orgs and SAML apps. PhotoRequestInfo carries the
 * target id, Type, optional Size, an org type where -1 means unset, and a parent id.
 * getPhotoParams turns that into the query string shared by uploads and downloads, while
 * getPhotoURL builds a separate public URL against getPhotoServerURL. Metadata lookups run in two
 * steps: getZAID resolves the owning account id through IAMProxy, then getPhotoInfo calls the
 * per-type logo API and converts its result with the matching PhotoInfo.getInstance overload.
 * uploadPhoto, downloadPhoto and isPhotoExists open HttpURLConnections to the internal server and
 * report failures as IAMException.
 */
package com.zoho.accounts;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.VOMap;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import com.zoho.resource.util.RESTUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhotoUtil {
	
	/**
	 * Read once when the class loads; when the property is absent it stays null and
	 * getPhotoServerURL derives the URL from the accounts server URL on every call.
	 */
	private static String photoServerURL = System.getProperty("photo.server.url");
	private static final Logger LOGGER = Logger.getLogger(PhotoUtil.class.getName());

    public enum Permission {
		
		NONE(0),
		ZOHO_USERS(1),
		ORG_USERS(2),
		PUBLIC(3),
		My_BUDDIES(4),
		WITH_IN_GROUP(5);
		
		public final int value;
		
		Permission(int value) {
			this.value = value;
		}
		
		/**
		 * Matching ignores case, so "public" gives PUBLIC. Any failure, including a null or
		 * unknown name, falls back by type: PUBLIC for ACCOUNT and ZOHO_USERS for every other
		 * type.
		 */
		public static Permission get(String permission, Type type) {
			try {
				return Permission.valueOf(permission.toUpperCase());
			} catch (Exception e) {
				return type == Type.ACCOUNT ? PUBLIC : ZOHO_USERS;
			}
		}
		
		/**
		 * Linear search over the stored numeric values, e.g. 2 gives ORG_USERS. An unmatched
		 * number such as 9 throws, and PhotoInfo's constructor relies on this, so an unknown view
		 * permission fails there too.
		 */
		public static Permission valueOf(int viewPermission) {
		    Permission[] values = Permission.values();
		    for(Permission permission: values) {
		        if(permission.value == viewPermission) {
		            return permission;
		        }
		    }
		    throw new IllegalArgumentException("No enumn const found for "+viewPermission);
		}
	}
    
    public enum Type {
		
	  USER(false, Permission.ZOHO_USERS, Permission.My_BUDDIES, Permission.ORG_USERS, Permission.PUBLIC, Permission.NONE),
	  GROUP(false, Permission.ZOHO_USERS, Permission.ORG_USERS, Permission.WITH_IN_GROUP, Permission.PUBLIC),
	  ACCOUNT(true, Permission.PUBLIC, Permission.ZOHO_USERS, Permission.ORG_USERS),
	  APPACCOUNT(true, Permission.PUBLIC, Permission.ZOHO_USERS, Permission.ORG_USERS),
	  SERVICEORG(true, Permission.PUBLIC, Permission.ZOHO_USERS, Permission.ORG_USERS),
      SAMLORG(false, Permission.ORG_USERS);
		
		public final Permission[] permissions;
		private final boolean faviconSupported;
		
		/**
		 * The varargs array is stored as passed, so each type's permission order is the order
		 * written in its constant.
		 */
		Type(boolean faviconSupported, Permission ... permissions) {
			this.permissions = permissions;
			this.faviconSupported = faviconSupported;
		}
		
		public boolean isFaviconSupported() {
			return faviconSupported;
		}
		
		/**
		 * Case-insensitive like the other lookups; a null or unknown name yields USER rather than
		 * an exception.
		 */
		public static Type get(String type) {
			try {
				return Type.valueOf(type.toUpperCase());
			} catch (Exception e) {
				return USER;
			}
		}
	}
    
    public enum Size {
		
		/**
		 * Width and height are pixel bounds, with -1 on ORIGINAL and TEMP where no fixed dimension
		 * applies. The third value is a per-size code; NORMAL and ORIGINAL share the value 1.
		 */
		FAVICON(16, 16,6),
		STAMP(30, 30,3),
		THUMBNAIL(120, 120,2),
		NORMAL(400, 400,1),
		ORIGINAL(-1, -1,1),
		TEMP(-1, -1,4),
		TEMPNORMAL(400, 400,5),
		MEDIUM(350, 350, 7);
		
		public final int width;
		public final int height;
		public final int fileSizeType;
		
		Size(int width, int height, int fileSizeType) {
			this.width = width;
			this.height = height;
			this.fileSizeType = fileSizeType;
		}
		
		/**
		 * Null or unrecognised names fall back to THUMBNAIL.
		 */
		public static Size get(String size) {
			try {
				return Size.valueOf(size.toUpperCase());
			} catch (Exception e) {
				return THUMBNAIL;
			}
		}
		/**
		 * Lower-cases both enum names into a path, e.g. USER, zid "123" and THUMBNAIL give
		 * "user/123/thumbnail.png".
		 */
		public String getFileName(Type type,String zid) {
			return type.name().toLowerCase()+"/"+zid+"/"+this.name().toLowerCase()+".png";
			
		}
	}
    
    public static enum SupportedImageType {
    	
    	JPEG("image/jpeg"),
    	GIF("image/gif"),
    	PNG("image/png"),
    	BMP("image/bmp"),
    	WEBMP("image/vnd.wap.wbmp");

    	private String filetype;
		
		SupportedImageType(String filetype) {
		    this.filetype = filetype;
		}
		
		public String getFileType() {
			return filetype;
		}
		
		/**
		 * Exact, case-sensitive comparison against the MIME strings above, so "image/png" passes
		 * but "IMAGE/PNG" or null returns false.
		 */
		public static boolean isSupported(String detectedFileType) {
			for(SupportedImageType dt :SupportedImageType.values()) {
				if(dt.getFileType().equals(detectedFileType)) {
					return true;
				}
			}
			return false;
		}
	}
    
    /**
     * Immutable snapshot of a photo's view permission, created and modified times, and whether the
     * photo exists, built from whichever record type the lookup returned.
     */
    public static class PhotoInfo {
		
		public final Permission permission;
    	public final long createdTime;
    	public final long modifiedTime;
    	public final boolean photoExists;
    	
    	/**
    	 * The int is converted through Permission.valueOf(int), so an unknown permission number
    	 * throws here instead of producing a partial object.
    	 */
    	public PhotoInfo(int viewPermission, long createdTime, long modifiedTime, boolean photoExists) {
			this.permission = Permission.valueOf(viewPermission);
			this.createdTime = createdTime;
			this.modifiedTime = modifiedTime;
			this.photoExists = photoExists;
		}
    	
    	public static PhotoInfo getInstance(AccountsProto.Account.Logo logo) {
			if(logo == null) {
				return null;
			}
    		return new PhotoInfo(logo.getViewPermission(), logo.getCreatedTime(), logo.getModifiedTime(), true);
		}
    	
    	public static PhotoInfo getInstance(AccountsProto.Account.Group.GroupLogo groupLogo) {
    		if(groupLogo == null) {
				return null;
			}
    		return new PhotoInfo(groupLogo.getViewPermission(), groupLogo.getCreatedTime(), groupLogo.getModifiedTime(), true);
    	}
    	
    	public static PhotoInfo getInstance(AccountsProto.Account.User.UserPhoto userPhoto) {
    		if(userPhoto == null) {
				return null;
			}
    		return new PhotoInfo(userPhoto.getViewPermission(), userPhoto.getCreatedTime(), userPhoto.getModifiedTime(), userPhoto.getIsPhotoExists());
    	}
    	
    	/**
    	 * view_permission is stored as a string and parsed, defaulting to PUBLIC's value 3 when
    	 * absent; missing times become -1. A present but non-numeric permission makes
    	 * Integer.parseInt throw.
    	 */
    	public static PhotoInfo getInstance(VOMap<Object> map) {
    		if(map == null) {
    			return null;
    		}
    		int viewPermission = map.containsKey("view_permission") ? Integer.parseInt((String) map.get("view_permission")) : Permission.PUBLIC.value;
    		long cTime = map.containsKey("created_time") ? (Long) map.get("created_time") : -1;
    		long mTime = map.containsKey("modified_time") ? (Long) map.get("modified_time") : -1;
    		return new PhotoInfo(viewPermission, cTime, mTime, true);
    	}
    	
    	public static PhotoInfo getInstance(AccountsProto.Account.AppAccount.AppAccountLogo aal) {
    		if(aal == null) {
    			return null;
    		}
    		return new PhotoInfo(aal.getViewPermission(), aal.getCreatedTime(), aal.getModifiedTime(), true);
    	}
    	
    	 /**
    	  * SAML logos carry no view permission of their own, so both SAML overloads fix it at
    	  * ORG_USERS and mark the photo as existing.
    	  */
    	 public static PhotoInfo getInstance(AccountsProto.Account.SAMLApp.SAMLAppLogo sal) {
             if(sal == null) {
                 return null;
             }
             return new PhotoInfo(Permission.ORG_USERS.value, sal.getCreatedTime(), sal.getModifiedTime(), true);
         }
    	 public static PhotoInfo getInstance(AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo sal) {
             if(sal == null) {
                 return null;
             }
             return new PhotoInfo(Permission.ORG_USERS.value, sal.getCreatedTime(), sal.getModifiedTime(), true);
         }
    }
    
    /**
     * Mutable request description; every setter returns this so calls can be chained. An orgType
     * of -1 means no org type was given, and the URL builders and validators check for that value.
     */
    public static class PhotoRequestInfo {
		
    	private String zid;
		private Type type;
		private Size size = null;
		private int orgType = -1;
		private boolean isAPI = false;
		private boolean noData = false;
		private String parentZid;
		
		public PhotoRequestInfo(String zid, Type type) {
			this(-1, zid, type, null, null);
		}
		
		public PhotoRequestInfo(String zid, Type type, Size size) {
			this(-1, zid, type, size, null);
		}
		public PhotoRequestInfo(String zid, Type type, Size size, String parentZID) {
					this(-1, zid, type, size,parentZID);
		}
		
		public PhotoRequestInfo(int orgType, String zid, Type type) {
			this(orgType, zid, type, null, null);
		}
		public PhotoRequestInfo(String zid, Type type, String parentZID) {
			this(-1, zid, type, null,parentZID);
		}
		public PhotoRequestInfo(int orgType, String zid, Type type, String parentZID) {
			this(orgType, zid, type, null,parentZID);
		}
		
		/**
		 * Leaves parentZid null; the other constructors delegate to the five-argument form
		 * instead.
		 */
		public PhotoRequestInfo(int orgType, String zid, Type type, Size size) {
			this.orgType = orgType;
			this.zid = zid;
			this.type = type;
			this.size = size;
		}
		
		public PhotoRequestInfo(int orgType, String zid, Type type, Size size, String parentZID) {
			this.orgType = orgType;
			this.zid = zid;
			this.type = type;
			this.size = size;
			this.parentZid = parentZID;
		}
		
		public String getZid() {
			return zid;
		}
		public PhotoRequestInfo setZid(String zid) {
			this.zid = zid;
			return this;
		}
		public Type getType() {
			return type;
		}
		public PhotoRequestInfo setType(Type type) {
			this.type = type;
			return this;
		}
		public Size getSize() {
			return size;
		}
		public PhotoRequestInfo setSize(Size size) {
			this.size = size;
			return this;
		}
		public int getOrgType() {
			return orgType;
		}
		public PhotoRequestInfo setOrgType(int orgType) {
			this.orgType = orgType;
			return this;
		}
		/**
		 * @return the parentZid
		 */
		public String getParentZid() {
			return parentZid;
		}

		/**
		 * @param parentZid the parentZid to set
		 */
		public PhotoRequestInfo setParentZid(String parentZid) {
			this.parentZid = parentZid;
			return this;
		}

		public boolean isAPI() {
			return isAPI;
		}

		public PhotoRequestInfo setAPI(boolean isAPI) {
			this.isAPI = isAPI;
			return this;
		}
		
		public boolean isNoData() {
			return noData;
		}

		public PhotoRequestInfo setNoData(boolean nodata) {
			this.noData = nodata;
			return this;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("Photo Info. ");
			sb.append(" ZID : ").append(zid);
			sb.append(" Type : ").append(type);
			sb.append(" Size : ").append(size);
			sb.append(" SOT : ").append(orgType);
			sb.append(" ParentZID :").append(parentZid);
			return sb.toString();
		}
		
		/**
		 * Maps a request's type string to a Type. Empty or invalid input gives USER, and "org" is
		 * renamed to "account" first, mirroring getPhotoParams, which sends ACCOUNT as "org".
		 */
		public static Type getFileType(String filetype) {
			if(!IAMUtil.isValid(filetype)) {
				return Type.USER;
			}
			filetype = "org".equals(filetype) ? "account" : filetype;
			return Type.get(filetype);
		}
	}
	/**
	 * @param info
	 * @param isSecure
	 * @return the public photo URL for the requested photo
	 */
    public static String getPhotoURL(PhotoRequestInfo info, boolean isSecure) {
		// Produces e.g. the server URL followed by "/r?id=5&t=user&s=thumbnail"; ot and ParentZID
		// are added only when set, and a null type still leaves an empty "t=".
		StringBuilder sb = new StringBuilder(getPhotoServerURL(isSecure));
		sb.append("/r?id=").append(info.getZid()).append("&t=");
		if (info.getType() != null) {
			sb.append(info.getType().name().toLowerCase());
		}
		if(info.getSize() != null) {
			sb.append("&s=").append(info.getSize().name().toLowerCase());
		}
		if(info.getOrgType() != -1) {
			sb.append("&ot=").append(info.getOrgType());
		}
		if(info.getParentZid() != null) {
			sb.append("&ParentZID=").append(info.getParentZid());
		}
		return sb.toString();
	}
	
	/**
	 * Resolves the account id that owns the photo. GROUP and USER read it from the loaded entity,
	 * ACCOUNT uses the zid itself, SAMLORG uses the parent id, and SERVICEORG and unlisted types
	 * yield null.
	 */
	public static String getZAID(PhotoRequestInfo info) throws ResourceException {
		String zid = info.getZid();
		long zidL = IAMUtil.getLong(zid);
		String parentZid = info.getParentZid();
		Type type = info.getType();
		// A zid that IAMUtil.getLong reports as -1 returns null before any remote lookup is made.
		if(zidL == -1) {
			return null;
		}
		try {
			switch (type) {
			case GROUP:
				Group group = IAMProxy.getInstance().getGroupAPI().getGroup(zidL);
				return  group != null ? group.getZaid() : null;
			case USER:
				User user = IAMProxy.getInstance().getUserAPI().getUser(zidL);
				return user != null ? user.getZaid() : null;
			case APPACCOUNT:
			    // Without an org type the account id is looked up under the BCOrgType org type;
			    // otherwise the app account is loaded for the given org type and its ZOID is
			    // returned.
			    if(info.getOrgType() == -1) {
			        LOGGER.log(Level.INFO, "Type Not passed by this service");
			        return String.valueOf(IAMProxy.getInstance().getAppAccountAPI().getZaid(AccountsConstants.OrgType.BCOrgType.getType(), zidL));
			    } else {
			        AppAccount aa = IAMProxy.getInstance().getAppAccountVOAPI().getAppAccount(info.getOrgType(), zidL);
			        return aa != null ? String.valueOf(aa.getZOID()) : null;
			    }
			case ACCOUNT:
				return zid;
			case SAMLORG:
				return parentZid;
			case SERVICEORG:
	        default:
	            break;
			}
		} catch (ResourceException e) {
			if(e instanceof IAMException) {
				throw (IAMException) e;
			}
			throw new  IAMException(IAMException.IAMErrorCode.Z101, e);
		}
		return null;
	}
	
	public static PhotoInfo getPhotoInfo(PhotoRequestInfo pri) throws Exception {
		return getPhotoInfo(getZAID(pri), pri);
	}
    
	/**
	 * A null zaid ends the lookup except for SERVICEORG, which getZAID never resolves; SERVICEORG
	 * instead needs an org type, because its logo info is fetched by org type and numeric zid.
	 */
	public static PhotoInfo getPhotoInfo(String zaid, PhotoRequestInfo info) throws Exception {
		if(zaid == null && info.getType() != Type.SERVICEORG) {
			return null;
		} else if((info.getType() == Type.SERVICEORG && info.getOrgType() == -1)) {
			return null;
		}
		String zid = info.getZid();
		String parentZID = info.getParentZid();
		switch (info.getType()) {
			case GROUP:
				AccountsProto.Account.Group.GroupLogo groupLogo = IAMProxy.getInstance().getGroupAPI().getGroupLogo(zid);
				return PhotoInfo.getInstance(groupLogo);
			case APPACCOUNT:
			    AccountsProto.Account.AppAccount.AppAccountLogo aal = IAMProxy.getInstance().getAppAccountAPI().getAppAccountLogo(info.getOrgType(), zid);
			    return PhotoInfo.getInstance(aal);
			case ACCOUNT:
				// ACCOUNT is the only case keyed by zaid alone; getZAID returns the zid itself for
				// this type.
				AccountsProto.Account.Logo logo = IAMProxy.getInstance().getOrgAPI().getOrgAccountLogo(zaid);
				return PhotoInfo.getInstance(logo);
			case SERVICEORG:
			    VOMap<Object> voMap = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrgLogoInfo(info.getOrgType(), IAMUtil.getLong(zid));
				return PhotoInfo.getInstance(voMap);
			case SAMLORG:   
			    AccountsProto.Account.AppAccount.SAMLSpApp.SAMLSpAppLogo objectAL = IAMProxy.getInstance().getAppAccountAPI().getSamlAppLogo(zid);
                if(objectAL!=null) {
                    return PhotoInfo.getInstance(objectAL);
                }
                // no SAML app logo: fall back to the user photo lookup
			case USER:
			default:
				// USER, unmatched types and SAMLORG without a SAML app logo all end here, querying
				// the user photo by account id and zid.
				AccountsProto.Account.User.UserPhoto userPhoto = IAMProxy.getInstance().getUserAPI().getUserLogo(zaid, zid);
				return PhotoInfo.getInstance(userPhoto);
		}
    }
	
	/*	Uploads the photo as multipart/form-data.
	 */
	public static boolean uploadPhoto(PhotoRequestInfo info, byte photo[]) throws IAMException {
		DataOutputStream dstream = null;
		BufferedReader br = null;
		try {
			// These IllegalArgumentExceptions are caught by the generic handler below and reach
			// the caller as IAMException Z101.
			if((info.getType() == Type.SERVICEORG && info.getOrgType() == -1)) {
				throw new IllegalArgumentException("ServiceOrgType is must to upload ServiceOrg logo");
			} else if((info.getType() == Type.APPACCOUNT && info.getOrgType() == -1)) {
			    throw new IllegalArgumentException("AppAccountType is must to upload AppAccount logo");
			}
			
			StringBuilder urlSB = null;
			
			// With a current ticket the public upload endpoint is used and the ticket goes in the
			// Authorization header; without one the internal endpoint is used and the request is
			// signed through the iscsignature parameter instead.
			if(IAMUtil.isValid(IAMUtil.getCurrentTicket())) {
				urlSB = new StringBuilder(IAMProxy._internalServerURL()).append("/api/upload?").append(getPhotoParams(info));	//No I18N
			} else {
				urlSB = new StringBuilder(IAMProxy._internalServerURL()).append("/api/internal/upload?").append(getPhotoParams(info)).append("&iscsignature="+SecurityUtil.sign());	//No I18N
			}
			
			URL url = new URL(urlSB.toString());
			LOGGER.log(Level.FINE, "Uploading photo to URL : {0}, Photo Info : {1}", new Object[]{url, info});	//No I18N

			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			c.setRequestMethod("POST");	//No I18N
			c.setConnectTimeout(IAMProxy.getInstance().getConnectionTimeout());
			c.setRequestProperty("Connection", "Keep-Alive");	//No I18N

			if(IAMUtil.isValid(IAMUtil.getCurrentTicket())) {
				c.addRequestProperty("Authorization", "Zoho-" + AuthHeader.Scheme.ticket + " " + IAMUtil.getCurrentTicket());	//No I18N
			}
			// The boundary name here must match the delimiter lines written into the body below,
			// or the server cannot split the form parts.
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=__BOUNDARY__");	//No I18N
			if(IAMUtil.getCurrentRequest() != null) {
				c.addRequestProperty("X-Forwarded-For", IAMUtil.getCurrentRequest().getRemoteAddr());	//No I18N
				c.addRequestProperty("REMOTE_USER_IP", IAMUtil.getCurrentRequest().getRemoteAddr());	//No I18N
			}
			
			dstream = new DataOutputStream(c.getOutputStream());
			// Single form part named myfile whose filename is the zid plus ".png", followed by the
			// raw photo bytes and the closing boundary.
			dstream.writeBytes("--__BOUNDARY__\r\n");	//No I18N
			dstream.writeBytes("Content-Disposition: form-data; name=\"myfile\"; filename=\""+info.getZid()+".png\"\r\nContent-Type:application/octet-stream\r\n\r\n");	//No I18N
			dstream.write(photo, 0, photo.length);
			dstream.writeBytes("\r\n--__BOUNDARY__--\r\n\r\n");	//No I18N
			dstream.flush();
			dstream.close();

			c.connect();
			
			LOGGER.log(Level.FINE, "Response Code : {0}, Photo Info : {1}", new Object[]{c.getResponseCode(), info});
			// 201 means stored; 413 maps to P104 and 403 to P105. Any other status falls through
			// to reading the response text.
			if (c.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
				return true;
			} else if(c.getResponseCode() == HttpURLConnection.HTTP_REQ_TOO_LONG) {
				throw new IAMException(IAMException.IAMErrorCode.P104);
			} else if(c.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new IAMException(IAMException.IAMErrorCode.P105);
			}
			
			StringBuilder sb = new StringBuilder();

			br = new BufferedReader(new InputStreamReader(c.getInputStream()));

			// Reading stops at the first empty line or end of stream, so only the leading block of
			// the body is examined.
			for (String eachLine = br.readLine(); eachLine != null && !"".equals(eachLine); eachLine = br.readLine()) {
				sb.append(eachLine);
			}
			String response = sb.toString();
			LOGGER.log(Level.FINE, "Photo Response : {0}, Photo Info : {1}", new Object[]{response, info});
			
			if(response.startsWith("SUCCESS:")) {//No I18N
				return true;
			}
			
			// A body such as "ERROR:reason" raises P100 with the text between the first and second
			// colons as its detail.
			throw new IAMException(IAMException.IAMErrorCode.P100, response.split(":")[1]);
		} catch (IAMException e) {
			throw e;
		} catch (Exception e) {
			throw new IAMException(IAMException.IAMErrorCode.Z101, e);
		} finally {
			RESTUtil.safeClose(dstream);
		}
	}
	
	/**
	 * This method works for type appaccount only
	 * @throws ResourceException
	 */
	public static boolean deletePhoto(String zid, String zsaid, Type type) throws ResourceException {
		// Only app account logos can be deleted here; other types throw before any lookup.
		if(type != Type.APPACCOUNT) {
			throw new UnsupportedOperationException(type+" not supported by this method");
		}
		// zsaid travels as the parent id, and the org type stays -1, so getZAID resolves the
		// account through the BCOrgType branch. A null result means nothing was deleted and false
		// is returned.
		String zaid = PhotoUtil.getZAID(new PhotoRequestInfo(zid, Type.APPACCOUNT, zsaid));
		if(zaid != null) {
			return Accounts.getAppAccountLogoURI(zaid, zid).DELETE();
		}
		return false;
	}
	
	public static byte[] downloadPhoto( PhotoRequestInfo info) throws IAMException {
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			// The argument checks throw unchecked exceptions that pass out of this method, because
			// only IOException is caught and wrapped as Z101.
			if(!IAMUtil.isValid(info.getZid()) && info.getType() == null) {
				throw new IllegalArgumentException("Invalid ZID and Type given");
			}
			long zid = IAMUtil.getLong(info.getZid());
			if(zid == -1) {
				throw new IllegalArgumentException("Invalid ZID : "+info.getZid());
			}
			HttpURLConnection c = getDownloadPhotoConnection(info, false);
			
			// 204 No Content means there is no photo, reported as null rather than an empty array.
			if(c.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				return null;
			}
			
			is = c.getInputStream();
			baos = new ByteArrayOutputStream();
			
			// Copies the stream one byte at a time until read returns -1 at end of stream.
			int r;
			while((r = is.read()) != -1) {
				baos.write(r);
			}
			
			return baos.toByteArray();
		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, null, ex);
			throw new  IAMException(IAMException.IAMErrorCode.Z101, ex);
		} finally {
			RESTUtil.safeClose(is);
			RESTUtil.safeClose(baos);
		}
	}
	
	/**
	 * 
	 * @param info
	 * @return true, if photo is exists for the type. false, otherwise.
	 * @throws IAMException
	 */
    public static boolean isPhotoExists(PhotoRequestInfo info) throws IAMException {
    	
    	try {
			if(!IAMUtil.isValid(info.getZid()) && info.getType() == null) {
				throw new IllegalArgumentException("Invalid ZID and Type given");
			}
			long zid = IAMUtil.getLong(info.getZid());
			if(zid == -1) {
				throw new IllegalArgumentException("Invalid ZID : "+info.getZid());
			}
			// Null and the standard sizes are answered by the per-type existence APIs; FAVICON
			// goes to dedicated favicon checks for SERVICEORG and APPACCOUNT.
			Size size = info.getSize();
			if(size == null || size == Size.STAMP || size == Size.THUMBNAIL || size == Size.NORMAL || size == Size.ORIGINAL) {
				switch(info.getType()) {
					case GROUP:
						return IAMProxy.getInstance().getGroupAPI().isGroupLogoExists(zid);
					case USER:
						return IAMProxy.getInstance().getUserAPI().isUserPhotoExist(zid);
					case APPACCOUNT:
						return IAMProxy.getInstance().getAppAccountVOAPI().isAppAccountLogoExist(info.getOrgType(), zid);
					case SERVICEORG:
					    return IAMProxy.getInstance().getServiceOrgAPI().isServiceOrgLogoExist(info.getOrgType(), zid);
					case ACCOUNT:
						return IAMProxy.getInstance().getOrgAPI().isOrgLogoExist(zid);
					case SAMLORG:
                        return IAMProxy.getInstance().getAppAccountAPI().isSamlAppLogoExist(info.getParentZid(),info.getZid());
				}
			} else if(info.getType() == Type.SERVICEORG && size == Size.FAVICON) {
				return IAMProxy.getInstance().getServiceOrgAPI().isServiceOrgFaviconExist(info.getOrgType(), zid);
			} else if(info.getType() == Type.APPACCOUNT && size == Size.FAVICON) {
				return IAMProxy.getInstance().getAppAccountVOAPI().isAppAccountFaviconExist(info.getOrgType(), zid);
			}
			
			// Other size and type pairs, such as MEDIUM or a user FAVICON, are checked over HTTP
			// with nodata=true, and only a 200 response counts as existing.
			HttpURLConnection c = getDownloadPhotoConnection(info, true);
			
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
		} catch (IOException ex) {
			throw new  IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
		return true;
	}

	/**
	 * The request is sent before this method returns, because the getResponseCode call in the log
	 * arguments runs whatever the log level is. Callers then only read the status and body.
	 */
	private static HttpURLConnection getDownloadPhotoConnection(PhotoRequestInfo info, boolean isExists) throws IAMException {
		try {
			if((info.getType() == Type.SERVICEORG && info.getOrgType() == -1)) {
				throw new IllegalArgumentException("ServiceOrgType is must to download ServiceOrg logo");
			}
			StringBuilder urlSB = new StringBuilder(IAMProxy._internalServerURL()).append("/static/file?").append(getPhotoParams(info));	//No I18N
			// Asks the server for the status alone, without the image bytes, as used by
			// isPhotoExists.
			if(isExists) {
				urlSB.append("&nodata=true");
			}

			URL u = new URL(urlSB.toString());
			LOGGER.log(Level.FINE, "Downloading photo from URL : {0}, Photo Info : {1}, isExists : {2}", new Object[]{u, info, isExists});

			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			c.setRequestMethod("POST");	//No I18N
			c.setConnectTimeout(IAMProxy.getInstance().getConnectionTimeout());
			c.setRequestProperty("Connection", "Keep-Alive");	//No I18N

			if(IAMUtil.isValid(IAMUtil.getCurrentTicket())) {
				c.addRequestProperty("Authorization", "Zoho-" + AuthHeader.Scheme.ticket + " " + IAMUtil.getCurrentTicket());	//No I18N
			}

			LOGGER.log(Level.FINE, "Response Code : {0}, Photo Info : {1}", new Object[]{c.getResponseCode(), info});
			return c;
		} catch (Exception ex) {
			throw new  IAMException(IAMException.IAMErrorCode.Z101, ex);
		}
	}
	
    /**
     * Query string shared by upload and download. EID is the zid encrypted with the "photo" salt;
     * if encryption fails the error is logged and EID is simply left out.
     */
    private static String getPhotoParams(PhotoRequestInfo info) {
		StringBuilder params = new StringBuilder("API=true");	//No I18N
		params.append("&ID=").append(info.getZid());
		try {
			String eid = CryptoUtil.encryptWithSalt("photo", info.getZid(), ":", true);	//No I18N
			params.append("&EID=").append(eid);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		if(info.getOrgType() != -1) {
			params.append("&ot=").append(info.getOrgType());
		}
		if(info.getType() != null) {
			// ACCOUNT is sent as "org" and other types as their lower-case names; the server side
			// maps "org" back to ACCOUNT through getFileType.
			params.append("&t=").append(info.getType() == Type.ACCOUNT ? "org" : info.getType().name().toLowerCase());
		}
		if(info.getSize() != null) {
			params.append("&fs=").append(info.getSize().name().toLowerCase());
		}
		if(info.getParentZid() != null) {
            params.append("&ParentZID=").append(info.getParentZid());
        }
		if(IAMProxy.getServiceName() != null) {
			params.append("&servicename=").append(IAMProxy.getServiceName());
		}
		// The ticket's domain is added only when a ticket is present and its domain is valid.
		if(IAMUtil.isValid(IAMUtil.getCurrentTicket())) {
			String domain = IAMUtil.getCurrentTicketDomain();
			if(IAMUtil.isValid(domain)) {
				params.append("&domain=").append(domain);
			}
		}
		
		return params.toString();
	}

	public static String getPhotoServerURL(boolean secure) {
		String serverURL = photoServerURL;
		if(serverURL == null) {
			String iamServerURL = URI.trim_slash(AccountsUtil.getAccountsServerURL(secure));
			// Without the system property, a trailing "/accounts" is cut from the accounts server
			// URL after URI.trim_slash and "/photo" is appended; a URL without that suffix simply
			// gets "/photo" added.
			serverURL = iamServerURL.endsWith("/accounts") ? (iamServerURL.substring(0, (iamServerURL.length()-"/accounts".length()))) : iamServerURL;	//No I18N
			serverURL += "/photo";	//No I18N
		}
		return serverURL;
	}
	
}
