/*
 * Serves a stored photo as a PNG download over HTTP GET. doGet builds a PhotoRequestInfo from the
 * request parameters, looks up the photo's metadata, then answers one of four ways: 204 for API
 * callers when no photo exists, a bundled default image for other callers, 304 when
 * If-Modified-Since matches, or the stored bytes read by download. Default images are read from
 * disk once per path and kept in the static defaultPhotoCache, which every instance shares. The
 * context set in init resolves those paths.
 */
package com.zoho.photo.servlet;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.PhotoUtil.PhotoInfo;
import com.zoho.accounts.PhotoUtil.PhotoRequestInfo;
import com.zoho.accounts.PhotoUtil.Size;
import com.zoho.accounts.PhotoUtil.Type;
import com.zoho.accounts.internal.AccountsSetup;
import com.zoho.resource.util.RESTUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadPhoto extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(DownloadPhoto.class
			.getName());

	private static final long serialVersionUID = 2239391867548967386L;
	/**
	 * Set in init and used only to map the default-image path to a real file path.
	 */
	private ServletContext context = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		context = config.getServletContext();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			response.setContentType("image/png");

			// parseBoolean yields true only for "true" in any case, so a missing API parameter
			// counts as false.
			boolean isAPI = Boolean.parseBoolean(request.getParameter("API"));
			int ot = IAMUtil.getInt(request.getParameter("ot"));
			// A value of -1 skips normalisation; download rejects SERVICEORG requests whose org
			// type is still -1.
			if (ot != -1) {
				ot = AccountsConstants.OrgType.valueOf(ot, false, true).getType();
			}

			PhotoRequestInfo photoRequestInfo = new PhotoRequestInfo(ot, request.getParameter("id"),
																	Type.get(request.getParameter("t")),
																	Size.get(request.getParameter("s")),
																	request.getParameter("ParentZID"));

			String zaid = PhotoUtil.getZAID(photoRequestInfo);
			PhotoInfo photoInfo = PhotoUtil.getPhotoInfo(zaid, photoRequestInfo);

			// The name comes from the lowercased enum names, so type X and size Y give "x-y.png".
			response.setHeader("Content-Disposition", "attachment;filename=\""
				+ photoRequestInfo.getType().name().toLowerCase() + "-" + photoRequestInfo.getSize().name().toLowerCase() + ".png\"");

			if (photoInfo == null || !photoInfo.photoExists) {
				if (isAPI) { //if it is API, return 204.
					response.sendError(HttpServletResponse.SC_NO_CONTENT);
					return;
				}
				printDefaultPhoto(response, photoRequestInfo);
				return;
			}

			// HTTP dates carry whole seconds, so 12345678 ms becomes 12345000 and can equal the
			// If-Modified-Since value the client echoes back.
			long lastModified = photoInfo.modifiedTime / 1000 * 1000; // Truncated to whole seconds

			response.setDateHeader("Last-Modified", lastModified);
			response.setHeader("Pragma", null);
			response.setHeader("Expires", null);
			// Clients may reuse the image for 60 seconds and must then revalidate, which sends the
			// If-Modified-Since header checked below.
			response.setHeader("Cache-Control", "max-age=60, must-revalidate");

			final long imsince = request.getDateHeader("If-Modified-Since");
			// Only an exact match gives 304; any other header value, newer or older, resends the
			// full image.
			if (lastModified != -1 && imsince == lastModified) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}

			response.getOutputStream().write(download(photoRequestInfo));
		} catch (Exception e) {
			// Each failure is logged and rethrown, so the container decides the error response.
			LOGGER.log(Level.WARNING, null, e);
			throw new ServletException(e);
		}
	}

	/**
	 * Keyed by the resolved real path, with no entries ever removed.
	 */
	public static Map<String, byte[]> defaultPhotoCache = new ConcurrentHashMap<String, byte[]>();

	private void printDefaultPhoto(HttpServletResponse response, PhotoRequestInfo info){
		FileInputStream fis = null;
		try {
			String fileName = context.getRealPath("/static/" + info.getType().name().toLowerCase() + "_"
					+ info.getSize().name().toLowerCase() + ".gif");
			// The cache is checked before the file is opened, so fis is opened only on a cache
			// miss.
			byte[] data = defaultPhotoCache.get(fileName);
			// Two concurrent first requests may both read the file and put into the concurrent map;
			// the cached bytes are the same file either way.
			if(data==null){
				fis = new FileInputStream(fileName);
				// The buffer is sized from available() and filled with a single read.
				data = new byte[fis.available()];
				fis.read(data);
				defaultPhotoCache.put(fileName, data);
			}
			response.getOutputStream().write(data);
		} catch (Exception ex) {
			// Errors are only logged here, so the client may get an empty body with a PNG content
			// type.
			LOGGER.log(Level.WARNING, null, ex);
		} finally {
			RESTUtil.safeClose(fis);
		}
	}

	/**
	 * Checks the type and size combination, then copies the stored file into memory byte by byte.
	 */
	public static byte[] download(PhotoRequestInfo info) throws Exception {
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			if (info.getType() == Type.SERVICEORG && info.getOrgType() == -1) {
				throw new IllegalArgumentException("ServiceOrgType is must to view ServiceOrg logo");
			}
			if (info.getSize() == Size.FAVICON && !info.getType().isFaviconSupported()) {
				throw new IllegalArgumentException("Favicon is not supported for " + info.getType() + " photo");
			}

			is = AccountsSetup.getInstance().getDFile(info.getSize().getFileName(info.getType(), info.getZid()));
			baos = new ByteArrayOutputStream();
			int r;
			while ((r = is.read()) != -1) {
				baos.write(r);
			}

			return baos.toByteArray();
		} catch (Exception ex) {
			// The exception is rethrown unchanged; finally still closes both streams.
			throw ex;
		} finally {
			RESTUtil.safeClose(baos);
			RESTUtil.safeClose(is);
		}
	}
}
