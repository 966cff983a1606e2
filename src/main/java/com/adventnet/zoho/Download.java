/*
 * Serves a user, group, org or app-account photo as PNG bytes, resolving whose photo is wanted
 * from the request before deciding what to send. The ID is taken as a number, as the signed-in
 * user, or as a salted encrypted token, and an org domain is the fallback. doGet builds a
 * PhotoRequestInfo, picks a size, and sets Last-Modified from getLastModifiedTime so clients can
 * revalidate. It then checks isAllowedToView and loads the bytes from the photo memcache or
 * persistence. When no photo can be shown, a default image from the web app's folder is sent,
 * cached in the shared static fileCache.
 */
package com.adventnet.zoho;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.UserPreference;
import com.adventnet.iam.internal.MemCacheInternalUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto.Account.AppAccount.AppAccountLogo;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.PhotoUtil.PhotoRequestInfo;
import com.zoho.accounts.PhotoUtil.Size;
import com.zoho.accounts.PhotoUtil.Type;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheUtil;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.util.RESTUtil;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Download extends HttpServlet {

	private static final long serialVersionUID = 7167047199758294854L;
	private static final int THUMBNAIL_HEIGHT = 120;
	private static final int THUMBNAIL_WIDTH = 120;
	private static final int STAMPSIZE_HEIGHT = 30;
	private static final int STAMPSIZE_WIDTH = 30;
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(Download.class.getName());
	/**
	 * Default image bytes keyed by their real file path; the map is static and shared by every
	 * servlet instance, so getDefaultPhoto reads and fills it only inside a synchronized block.
	 */
	public static HashMap<String,byte[]> fileCache = new HashMap<String,byte[]>();

	/**
	 * Set in init and used by getDefaultPhoto to turn web paths into file paths, so init must have
	 * run before any request is served.
	 */
	ServletContext context=null;

	@Override
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
		context = config.getServletContext();
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		doGet(req, res);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

		res.setContentType("image/png");

		String userid = req.getParameter("ID");
		String parentZid = req.getParameter("ParentZID");
		try {
			// A numeric ID is normalised through Long; with no valid ID, the signed-in user's ZUID
			// is used. If parsing throws, the catch below treats the ID as a token encrypted with
			// the salt "photo". If both steps fail, the value is only logged and left as it was.
			if(IAMUtil.isValid(userid)) {
				userid = new Long(userid) + "";
			}
			else {
				if(IAMUtil.getCurrentUser() != null) {
					userid = IAMUtil.getCurrentUser().getZUID() + "";
				}
			}
		}
		catch(Exception exp) {
			try {
				userid = userid !=null ? CryptoUtil.decryptWithSalt("photo", userid, ":", false) : (IAMUtil.getCurrentUser().getZUID() + "");
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception while getting user ID : "+userid,e);
			}
		}
		String fileType = req.getParameter("t");
		String domainName = req.getParameter("domain");

		// Only when no user ID was resolved but a domain was given, the org's ZOID is used and the
		// type is forced to "org", even if the domain lookup failed.
		if(!Util.isValid(userid) && Util.isValid(domainName)) {
			try {
				OrgDomain orgDomain = Util.ORGAPI.getOrgDomain(domainName);
				if(orgDomain != null) {
					userid = String.valueOf(orgDomain.getZOID());
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception while getting Org ID from domain : "+domainName,e);
			}
			fileType = "org";
		}
		PhotoRequestInfo info = new PhotoRequestInfo(IAMUtil.getInt(req.getParameter("ot")), userid, PhotoRequestInfo.getFileType(fileType), parentZid);
		info.setAPI(Boolean.parseBoolean(req.getParameter("API"))).setNoData(Boolean.parseBoolean(req.getParameter("nodata")));
		// Service org logos need an org type; -1 from the "ot" parameter is rejected with 400
		// before any lookup.
		if(info.getType() == Type.SERVICEORG && info.getOrgType() == -1) {
			LOGGER.log(Level.WARNING, "ServiceOrgType is must to view ServiceOrg logo");
			res.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		int height = IAMUtil.getInt(req.getParameter("height"));
		int width = IAMUtil.getInt(req.getParameter("width"));
		info.setSize(getFileSizeType(req.getParameter("fs"), height, width));

		// This is thrown before the try below, so it leaves doGet unwrapped rather than as a
		// ServletException.
		if(info.getSize() == Size.FAVICON && !info.getType().isFaviconSupported()) {
			throw new IllegalArgumentException("Favicon is not supported for " + info.getType() + " photo");
		}

		// For example, type USER at size THUMBNAIL gives the file name "user-thumbnail.png".
		res.setHeader("Content-Disposition", "attachment;filename=\"" + info.getType().name().toLowerCase() + "-" + info.getSize().name().toLowerCase() + ".png\"");
		// Truncated to whole seconds to match the second precision of HTTP dates; for example,
		// 1700000000789 becomes 1700000000000, which then equals the If-Modified-Since value the
		// client echoes back.
		long lastModified = getLastModifiedTime (info)/ 1000 * 1000;
		res.setDateHeader ("Last-Modified", lastModified);
		res.setHeader ("Pragma", null);
		res.setHeader ("Expires", null);
		// Clients may reuse the image for 60 seconds, then must revalidate with If-Modified-Since.
		res.setHeader ("Cache-Control", "max-age=60, must-revalidate");

		long imsince = req.getDateHeader("If-Modified-Since");
		boolean isAllowedToView = isAllowedToView(info);
		// getDateHeader gives -1 when the header is absent, so 304 is sent only to a permitted
		// viewer whose copy is at least as new; a viewer who is not permitted never gets 304 for a
		// photo they cannot see.
		if (isAllowedToView && lastModified != -1 && imsince >= lastModified) {
			res.setStatus(304);
			return ;
		}
		boolean isAPI = info.isAPI();
		BufferedImage image = null;
		try {
			byte[] file = null;
			// Viewers who are not permitted get 403 on API calls and the default placeholder image
			// otherwise.
			if(!isAllowedToView) {
				if(isAPI) {
					res.setStatus(403);
					return ;
				}
				res.getOutputStream().write(getDefaultPhoto(info));
				return ;
			}
			else {
				// The size code is part of the memcache key, so each size of a photo is cached
				// separately.
				int wantedSize = info.getSize().fileSizeType;
				// TEMPNORMAL skips the existence check; any other size with no stored photo goes
				// straight to the no-photo handling.
				if(info.getSize() != Size.TEMPNORMAL && !isPhotoExist(info)){
					file = null;
		        	}
		        	else if(BeanProxy.isCacheEnabled()) {
			        	file = MemCacheUtil.getCache(MemCacheConstants.PHOTO).getBytes(MemCacheConstants.getPhotoKey(info.getZid(), wantedSize));
			        	// On a cache miss, the bytes are read from persistence and written back to
			        	// the cache. A cached null marker means "no photo" and is turned into
			        	// null.
			        	if (file == null){
			                	file = CSPersistenceAPIImpl.getPhoto(info, null);
			                	MemCacheInternalUtil.addPhoto(info.getZid(), wantedSize, file);
			        	}
			        	else if (MemCacheUtil.isNullValue(file)) {
						file = null;
				        }
		        	}
		        	else {
			                file = CSPersistenceAPIImpl.getPhoto(info, null);
		        	}
		        	// With no photo, API and nodata requests get 204 with no body; others get the
		        	// default image.
		        	if (file == null) {
					if(isAPI || info.isNoData()) {
						res.setStatus(204);
						return ;
					}
					file = getDefaultPhoto(info);
				}
			}
			// For nodata requests, 200 with an empty body tells the caller that a photo exists.
			if(info.isNoData() && file !=null) {
				res.setStatus(200);
				return;
			}
			res.getOutputStream().write(file);
		}
		catch (Exception e) {
			throw new ServletException(e);
		} finally {
			if(image!=null) {
				image.flush();
			}
		}
	}

	/**
	 * Accounts reuse the org images. The path is built from the type and size code, e.g.
	 * /v2/components/images/user_<fileSizeType>.png. The first read is kept in fileCache for the
	 * life of the class, and holding the lock ensures concurrent first requests read the file
	 * once. The returned array is the shared cached one.
	 */
	private byte[] getDefaultPhoto(PhotoRequestInfo info) throws Exception {
		FileInputStream fis = null;
		try {
			String filetype = info.getType() == Type.ACCOUNT ? "org" : info.getType().name().toLowerCase();
			String fileName = context.getRealPath("/v2/components/images/"+filetype+"_" + info.getSize().fileSizeType + ".png");
			LOGGER.log(Level.FINE,"The default file given is {0}",fileName);
			synchronized(fileCache) {
				byte[] data = fileCache.get(fileName);
				if(data == null) {
					fis = new FileInputStream(fileName);
					data = new byte[fis.available()];
					fis.read(data);
					fileCache.put(fileName,data);
				}
				return data;
			}
		}
		finally {
			RESTUtil.safeClose(fis);
		}
	}

	/**
	 * An explicit "fs" name wins. Otherwise dimensions are compared against the limits: 20x25
	 * gives STAMP, 100x50 gives THUMBNAIL, 100x150 gives NORMAL. Height 20 with width -1 still
	 * gives STAMP, since -1 is below both limits.
	 */
	private Size getFileSizeType(String fileSizeType, int height, int width) {
		if("thumb".equals(fileSizeType)) {
			return Size.THUMBNAIL;
		}
		if("stamp".equals(fileSizeType)) {
			return Size.STAMP;
		}
		if("temp".equals(fileSizeType)) {
			return Size.TEMP;
		}
		if("tempnormal".equals(fileSizeType)) {
			return Size.TEMPNORMAL;
		}
		if("normal".equals(fileSizeType)) {
			return Size.NORMAL;
		}
		if("favicon".equals(fileSizeType)) {
			return Size.FAVICON;
		}
		if("medium".equals(fileSizeType)) {
			return Size.MEDIUM;
		}
		if (height == -1 && width == -1) {
			return Size.NORMAL;
		}
		if (height < STAMPSIZE_HEIGHT && width < STAMPSIZE_WIDTH) {
			return Size.STAMP;
		}
		if (height < THUMBNAIL_HEIGHT && width < THUMBNAIL_WIDTH) {
			return Size.THUMBNAIL;
		}
		return Size.NORMAL;
	}

	/**
	 * Returns the photo's timestamp in milliseconds, or -1 when there is none or the lookup fails.
	 * The value is cached as a string under its own key. On a miss, it is read from persistence
	 * and the result is stored, null included, so later calls see the null marker and return -1
	 * without another read.
	 */
	public static long getLastModifiedTime(PhotoRequestInfo info) {
		try {
			if(BeanProxy.isCacheEnabled()) {
				String time = (String)MemCacheUtil.getCache(MemCacheConstants.PHOTO).get(MemCacheConstants.getPhotoKeyForLastModifiedTime(info.getZid()));
				if(time == null) {
					Long l = CSPersistenceAPIImpl.getPhotoTimestamp(info);
					time =  l != null ? l.toString() : null;
					MemCacheInternalUtil.putString(MemCacheConstants.PHOTO, MemCacheConstants.getPhotoKeyForLastModifiedTime(info.getZid()), time);
					return l == null ? -1 : l.longValue();
				}
				if(MemCacheUtil.isNullValue(time)) {
					return -1;
				}
				return Long.parseLong(time);
			}
			else {
				Long l = CSPersistenceAPIImpl.getPhotoTimestamp(info);
				return l == null ? -1 : l.longValue();
			}
		}
		catch(IAMException e) {
			// An uninitialised cache is reported through MemCacheUtil.cacheNotInited instead of
			// being logged as a warning.
			if(e.getErrorCodeObj() == IAMErrorCode.CACHE_NOT_INITED) {
				MemCacheUtil.cacheNotInited(e);
			}
			else {
				LOGGER.log(Level.WARNING,"",e);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting last modified time. PhotoInfo : "+info, e);
		}
		return -1;
	}

	/**
	 * Only USER photos are restricted. Permission 4 allows anyone; 0 allows only the owner; 1
	 * allows users in the owner's org. Any other value, including 3 when no preference exists,
	 * allows any signed-in user. The owner is always allowed, and lookup errors deny access.
	 */
	public boolean isAllowedToView(PhotoRequestInfo info) {
		if(info.getType() != Type.USER) {
			return true;
		}
		long zuid = IAMUtil.getLong(info.getZid());
		if(zuid == -1) {
			return false;
		}
		try {
			UserPreference userPreference = Util.USERAPI.getUserPreference(zuid);
			int viewPermission = userPreference != null ? userPreference.getPhotoViewPermission() : 3;
			if(viewPermission == 4) {
				return true;
			}
			if(IAMUtil.getCurrentUser() == null) {
				return false;
			}
			if(viewPermission == 0 || (IAMUtil.getCurrentUser().getZUID() == zuid)) {
				return (IAMUtil.getCurrentUser().getZUID() == zuid);
			}
			else if(viewPermission == 1) {
				return IAMUtil.getCurrentUser().getZOID() == IAMProxy.getInstance().getUserAPI().getZOID(zuid);
			}
			else {
				return IAMUtil.getCurrentUser() != null;
			}
		}
		catch(IAMException ex) {
			LOGGER.log(Level.WARNING, null, ex);
			return false;
		}
	}
	/**
	 * Asks the API matching the photo type whether a stored image exists. App accounts need a ZAID
	 * first, and SAML org logos are tried through three lookups in turn. Unknown types and
	 * exceptions yield false.
	 */
	private boolean isPhotoExist(PhotoRequestInfo info) {
		try {
			Type type = info.getType();
			String parentZid = info.getParentZid();
			long zid  = IAMUtil.getLong(info.getZid());
			switch(type) {
				case USER:
					return Util.USERAPI.isUserPhotoExist(zid);
				case GROUP:
					return Util.GROUPAPI.isGroupLogoExists(zid);
				case ACCOUNT:
					return Util.ORGAPI.isOrgLogoExist(zid);
				case APPACCOUNT:
				{
					String zaaid = String.valueOf(zid);
					String zaid = PhotoUtil.getZAID(info);
					if(zaid != null) {
						AppAccountLogo appAccountLogo = Accounts.getAppAccountLogoURI(zaid, zaaid).GET();
						return appAccountLogo != null;
					}
					return false;
				}
				case SERVICEORG:
					return Util.serviceOrgAPI.isServiceOrgLogoExist(info.getOrgType(), zid);
				case SAMLORG:
					return Util.appAccountAPI.isSamlAppLogoExist(info.getParentZid(), info.getZid()) ? true : Util.appAccountAPI.isSamlAppLogoExist(zid) ? true : Util.ORGAPI.isSamlAppLogoExist(parentZid, zid);
			 	default:
					LOGGER.log(Level.INFO, "requested photo type {0} does not match",info.getType());
					break;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, null, e);
		}
		return false;
	}

}
