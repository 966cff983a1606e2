/*
 * Reads and writes request files on a remote eDiscovery server over HTTP instead of local storage.
 * Per-request paths get basePath prefixed and travel as an encoded file_path query parameter,
 * under a URL built from the server base, request ID, service name and zid. Reads are wrapped in
 * decryption and writes in encryption, both given the numeric request ID and the agent token. The
 * base URL comes from getEDiscoveryServiceURL, whose static override is shared by every instance.
 * Besides these and the common-space read and write, the file operations throw
 * UnsupportedOperationException.
 */
package com.zoho.accounts.ediscovery.agent;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.ediscovery.common.EDUtil;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDiscoveryRemoteFileAPIImpl extends EDiscoveryFileAPIImpl {

	private static final Logger LOGGER = Logger.getLogger(EDiscoveryRemoteFileAPIImpl.class.getName());
	
	private String serviceName;
	private String zid;
	private String serverURL;
	
	public EDiscoveryRemoteFileAPIImpl() {
		;
	}
	
	/**
	 * Process-wide override for the server base URL; once set it wins over each instance's
	 * serverURL.
	 */
	public static String eDiscoveryServerUrl = null;

	/**
	 * Copies the routing values from the request; they are read again into every URL this instance
	 * builds.
	 */
	public EDiscoveryRemoteFileAPIImpl(EDiscoveryRequest request) {
		this.requestID = request.getRequestID();
		this.serviceName = request.getServiceName();
		this.zid = request.getZid();
		this.serverURL = request.getServerURL();
	}
	
	@Override
	public InputStream getFile(String filePath) throws Exception
	{
		String url = getEDiscoveryServiceURL() + "/remote-read/" + requestID + "/" + serviceName + "/" + zid;
		
		// Example: basePath exports/ and filePath a b.txt give exports/a b.txt, which encode turns
		// into exports%2Fa+b.txt, so slashes travel encoded inside the single parameter.
		filePath = (EDUtil.isValid(this.basePath) ? this.basePath : "") + filePath;
		url += "?file_path=" + URLEncoder.encode(filePath);
		
		InputStream inputStream = EDUtil.connectAndGetResponse(url, null, EDUtil.HTTP_METHOD.GET, 10000, 60000, null);
		// The response body is wrapped in a decrypting stream built from the numeric request ID
		// and the agent token, matching how the InputStream addFile encrypts on the way out.
		return FileEncryptAgent.getInstance().getDecryptInputStream(IAMUtil.getLong(requestID), inputStream, true, EDiscoveryAgentUtil.getEARToken());
	}
	
	@Override
	public void addFile(String filePath, byte[] data, boolean overWrite) throws Exception
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addFile(String filePath, InputStream inputStream, boolean overWrite) throws Exception {
		try {
			
			String url = getEDiscoveryServiceURL() + "/remote-write/" + requestID + "/" + serviceName + "/" + zid;
			filePath = (EDUtil.isValid(this.basePath) ? this.basePath : "") + filePath;
			url += "?file_path=" + URLEncoder.encode(filePath);
			
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			OutputStream outputStream = EDUtil.getOutputStreamForConnection(connection, 10000, 6000, EDUtil.HTTP_METHOD.POST, "application/octet-stream");
			// Bytes from inputStream are encrypted as they are copied into the request body.
			outputStream = FileEncryptAgent.getInstance().getEncryptOutputStream(IAMUtil.getLong(requestID), outputStream, true, EDiscoveryAgentUtil.getEARToken());
			
			EDUtil.copyStream(inputStream, outputStream);
			// The body stream is closed before connecting and checking the status so the whole
			// encrypted body is finished first.
			outputStream.close();
			connection.connect();
			EDUtil.getConnectionResponseAndHandleStatusCodeExceptions(connection);
		} catch (Exception e) {
			// Failures are logged and rethrown unchanged, so callers still see the original
			// exception.
			LOGGER.log(Level.SEVERE, "Exception occured while connect and write Agent data to DFS ::: ",e);
			throw e;
		}
	}
	
	/**
	 * Only the InputStream form of addFile writes remotely; this and the byte-array form throw.
	 */
	@Override
	public OutputStream addFile(String filePath, boolean overWrite) throws Exception
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Existence checks, listing and deletion are not available over the remote endpoints.
	 */
	@Override
	public boolean isFileExists(String filePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> listAllFiles() throws Exception {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public List<String> listFiles(String path) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void deleteFolder(String folderPath) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void deleteFiles(List<String> filePaths) throws Exception {
		throw new UnsupportedOperationException();
	}
	/**
	 * Invalid values are ignored, so an override once set cannot be cleared through this method.
	 */
	public static void setEDiscoveryServiceURL(String eDiscoveryServiceURL)
	{
		if(EDUtil.isValid(eDiscoveryServiceURL)) {
			eDiscoveryServerUrl = eDiscoveryServiceURL;
		}
	}
	
	/**
	 * Chooses the base URL in order: the static override, then this request's serverURL, then the
	 * EDUtil default.
	 */
	public String getEDiscoveryServiceURL() {
		if (EDUtil.isValid(eDiscoveryServerUrl)) {
			return eDiscoveryServerUrl;
		} else if (EDUtil.isValid(serverURL)) {
			return serverURL;
		} else {
			return EDUtil.getEDiscoveryServerURL();
		}
	}
	
	@Override
	public InputStream getFileFromCommonSpace(String space, String service, String filePath) throws Exception
	{
		try {
			
			// Common-space paths use a fixed jobs segment and -1 in place of the zid, and basePath
			// is not applied.
			String url = getEDiscoveryServiceURL() + "/remote-read/" + "ZohoEDiscovery-JOBS" + "/" + service + "/" + -1;
			
			url += "?file_path=" + URLEncoder.encode(filePath);
			
			// Unlike getFile, the response is returned without decryption.
			return EDUtil.connectAndGetResponse(url, null, EDUtil.HTTP_METHOD.GET, 10000, 60000, null);
		} catch (Exception e) {
			// Any failure is logged and the method returns null instead of throwing, so callers
			// must check for null; space appears only in this log line.
			LOGGER.log(Level.SEVERE,"Exception occured while read data in filepath::{0} under space name :: {1}", new Object[]{filePath, space});
			LOGGER.log(Level.SEVERE, "Exception trace :: {0}", e);
		}
		return null;
	}
	
	
	@Override
	public void addFileToCommonSpace(String space, String service, String filePath, InputStream inputStream)
			throws Exception {
		// Writes the stream by POST without encryption; space is not part of the URL.
		String url = getEDiscoveryServiceURL() + "/remote-write/" + "ZohoEDiscovery-JOBS" + "/" + service + "/" + -1;
		
		url += "?file_path=" + URLEncoder.encode(filePath);
		
		EDUtil.connectAndGetResponse(url, inputStream, EDUtil.HTTP_METHOD.POST, 10000, 60000, "application/octet-stream");	
	}


	/**
	 * Integration-folder access is not offered by the remote implementation.
	 */
	@Override
	public OutputStream addFileToIntegrationFolder(String fileName) throws Exception{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public InputStream getFileFromIntegrationFolder(String fileName) throws Exception {
		throw new UnsupportedOperationException();
	}
}
