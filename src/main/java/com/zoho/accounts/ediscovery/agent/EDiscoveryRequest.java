/*
 * Models one eDiscovery job on the agent side, built either from a job JSON object or from an
 * incoming servlet request whose URI path encodes the request type, sub-type, request id, zid and
 * an optional reinit id. Once built, the object is the job's gateway to its file store, which is
 * resolved lazily through the registered handler. It hands out plain file streams and multi-zip
 * streams. It persists itself by Java serialization into a meta file named after its type and
 * sub-type, and posts success or failure notices to a server URL. Import-side DCM requests copy
 * the export-side metadata out of the serialized export (or delta) meta file while they are being
 * constructed. Status changes and processed-table updates rewrite the meta file.
 */
package com.zoho.accounts.ediscovery.agent;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.EDiscoveryRequestHandler;
import com.zoho.accounts.ediscovery.common.EDUtil;
import com.zoho.accounts.ediscovery.common.EDUtil.DCMType;
import com.zoho.accounts.ediscovery.common.EDUtil.InitiateType;
import com.zoho.accounts.ediscovery.common.EDUtil.RequestSubType;
import com.zoho.accounts.ediscovery.common.EDUtil.RequestType;
import com.zoho.accounts.ediscovery.common.EDUtil.ServiceModel;
import com.zoho.accounts.ediscovery.common.EDiscoveryException;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable so the whole request can be written to and read back from its meta file; the
 * transient fields fileStoreAPI and iamMappingJson are not written, so a deserialized instance
 * rebuilds them on first use.
 */
public class EDiscoveryRequest implements Serializable
{
		
	/**
	 * Fixed so that meta files already written can still be read; changing it makes older .ser
	 * files fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 100L;
	
    private static final java.util.logging.Logger LOGGER = Logger.getLogger(EDiscoveryRequest.class.getName());

	private String serviceName;
	
	/**
	 * Null after construction and after deserialization; only getFileStoreAPI fills it.
	 */
	private transient EDiscoveryFileAPI fileStoreAPI;
	
	private RequestType requestType;
	private RequestSubType requestSubType;
	private EDUtil.ServiceModel appType;
	
	/**
	 * Set to -1 by the single-argument JSON constructor, left at 0 by the servlet constructor, and
	 * changed only through the package-private setJobID.
	 */
	private long jobID;
	
	/**
	 * Stays null for lookup sub-types built from a URI, because initRequestID skips them.
	 */
	private String requestID;
	private String adminZUID;
	
	/**
	 * For import-side requests this holds the new zid, while equivalentOldZID keeps the zid the
	 * URI or the old_zid key supplied.
	 */
	private String zid;
	private String equivalentOldZID;
	
	private InitiateType initiateType;
	/**
	 * Set only when isReInitIDNeeded is true; otherwise null.
	 */
	private String reInitID;
	
	private boolean isRestarted;
	
	private String serverURL;

	/**
	 * Every change made through updateStatus is also written to the meta file.
	 */
	private EDiscoveryJobStatus status = EDiscoveryJobStatus.WAITING;

	/**
	 * Export side fills this through addDCExportMeta and it is serialized with the request;
	 * import-side DCM requests replace it with the map read from the export meta file.
	 */
	private Map<String, Object> dcExportMeta = new HashMap<>();

	/**
	 * Null means no extra info was supplied, as distinct from an empty map; every reader checks
	 * for null.
	 */
	private Map<String, Object> extraInfo = null;
	
	/**
	 * Serialized with the request, so a restarted job can read back which tables it has already
	 * handled.
	 */
	private Set<String> processedTables = new HashSet<>();
	
	public EDiscoveryRequest(JSONObject jobDetails) throws Exception {
		this(-1, jobDetails);
	}
	
	/**
	 * A request_type of LEGAL yields a LegalRequest and every other type yields the base class; a
	 * missing key throws a JSONException and an unknown type name throws IllegalArgumentException
	 * from valueOf.
	 */
	public static EDiscoveryRequest getInstance(long jobID, JSONObject jobDetails) throws Exception {
		String rType = jobDetails.getString("request_type");
		RequestType requestType = RequestType.valueOf(rType);
		switch (requestType) {
		case LEGAL:
			return new LegalRequest(jobID, jobDetails);
		default:
			return new EDiscoveryRequest(jobID, jobDetails);
		}
	}
	
	/**
	 * Order matters here: requestType must be set before the sub-type lookup, and initiateType
	 * must be set before isReInitIDNeeded runs. The keys request_type, req_sub_type, request_id,
	 * zid and initiate_type are required (getString throws when they are absent), while the
	 * optString keys default to an empty string.
	 */
	public EDiscoveryRequest(long jobID, JSONObject jobDetails) throws Exception {
		
		this.jobID = jobID;
		
		serviceName = jobDetails.optString("service_name");
		serverURL = jobDetails.optString("server_url");

		String rType = jobDetails.getString("request_type");
		requestType = RequestType.valueOf(rType);
		
		String rSubType = jobDetails.getString("req_sub_type");
		requestSubType = requestType.getSubTypeByName(rSubType);
		
		requestID = jobDetails.getString("request_id");
		adminZUID = jobDetails.optString("admin_zuid"); //No I18N
		
		zid = jobDetails.getString("zid");
		
		String appType = jobDetails.optString("app_type"); //No I18N
		// An app_type that is present but not a ServiceModel name throws IllegalArgumentException.
		if (EDUtil.isValid(appType)) {
			this.appType = EDUtil.ServiceModel.valueOf(appType);
		}
		
		JSONObject extraInfo = jobDetails.optJSONObject("extra_info"); //No I18N
		initExtraInfo(extraInfo);
		
		String initType = jobDetails.getString("initiate_type"); //No I18N
		initiateType = InitiateType.valueOf(initType); //No I18N
		
		// A reinit_id is mandatory when the initiate type demands one, or for DCM delta
		// migrations.
		if (isReInitIDNeeded()) {
			String reInitID = jobDetails.optString("reinit_id");
			if (!EDUtil.isValid(reInitID)) {
				throw new EDiscoveryException("reinit_id not found for " + initiateType); //No I18N
			}
			this.reInitID = reInitID;
		}
		
		// Reading the export meta needs the file store, so the handler must already be resolvable
		// when an import-side DCM job is built.
		if (isDCMRequest() && requestSubType.isImportSideRequest()) {
			equivalentOldZID = jobDetails.getString("old_zid"); //No I18N
			initDCExportMetaData();
		}
	}
	
	/**
	 * Uses the same keys the JSON constructor reads, so the output can rebuild the request; jobID,
	 * status, dcExportMeta and processedTables are not included, and org.json's put drops any key
	 * whose value is null.
	 */
	public JSONObject toJson() {
		return new JSONObject()
			.put("request_id", getRequestID()) //No I18N
			.put("request_type", getRequestType().name()) //No I18N
			.put("req_sub_type", getRequestSubType().name()) //No I18N
			.put("admin_zuid", getAdminZUID()) //No I18N
			.put("app_type", getAppType()) //No I18N
			.put("zid", getZid()) //No I18N
			.put("old_zid", getEquivalentOldZID()) //No I18N
			.put("initiate_type", getInitiateType().name()) //No I18N
			.put("reinit_id", getReInitID()) //No I18N
			.put("extra_info", getExtraInfoAsJson()) //No I18N
			.put("service_name", serviceName) //No I18N
			.put("server_url", serverURL); //No I18N
	}
	
	@Override
	public String toString() {
		// An indent factor of 1 pretty-prints with one space per nesting level.
		return toJson().toString(1);
	}
	
	/**
	 * Chooses the class from URI segment 1, the same segment parseReqTypeFromURI reads.
	 */
	public static EDiscoveryRequest getInstance(HttpServletRequest request) throws Exception {
		String uri = request.getRequestURI();
		RequestType requestType = parseReqTypeFromURI(uri);
		switch (requestType) {
		case LEGAL:
			return new LegalRequest(request);
		default:
			return new EDiscoveryRequest(request);
		}
	}
	
	/**
	 * The URI, minus its leading slash, must split into at least four segments. Segment 1 selects
	 * the type, segment 2 is the request id (or the zid for lookups), segment 3 is the zid, and
	 * the last segment is the reinit id when one is needed; for example "/p/t/R1/Z1" gives
	 * requestID "R1" and zid "Z1". The servicename and serviceurl parameters may be null, and the
	 * getters fall back for them.
	 */
	public EDiscoveryRequest(HttpServletRequest request) throws Exception
	{
		
		String uri = request.getRequestURI();
		String[] reqPath = uri.substring(1).split("/");
		
		if (reqPath.length < 4) {
			throw new EDiscoveryException("invalid request uri format"); //No l18N
		}
		
		serviceName = request.getParameter("servicename"); //No I18N
		serverURL = request.getParameter("serviceurl");

		requestType = parseReqTypeFromURI(uri);
		
		requestSubType = parseReqSubTypeFromURI(requestType, uri);
		initRequestID(requestSubType,reqPath);
		initZID(requestSubType, request, reqPath);
		
		adminZUID = request.getParameter("admin_zuid"); //NO I18N
		
		String appType = request.getParameter("app_type"); //No I18N
		if (EDUtil.isValid(appType)) {
			this.appType = EDUtil.ServiceModel.valueOf(appType);
		}
		
		// Extra info comes from the JSON POST body rather than from query parameters.
		JSONObject extraInfo = EDUtil.getJSONPostBody(request); 
		LOGGER.log(Level.FINE, "@@@ED_Agent : JSON data From Body : {0}", extraInfo);
		
		initExtraInfo(extraInfo);
		
		// Must run before initReinitID, because isReInitIDNeeded reads initiateType.
		initiateType = parseInitiateTypeFromURI(uri);
		
		initReinitID(reqPath);

		if (isDCMRequest()) {
			if (requestSubType.isImportSideRequest()) {
				initDCExportMetaData();
			}
		}
		
	}
	
	/**
	 * Lookup sub-types carry no request id segment, so requestID stays null for them.
	 */
	private void initRequestID(RequestSubType requestSubType, String[] uriPaths) {
		if (!requestSubType.isLookup()) {
			requestID = uriPaths[2];
		}
	}
	
	/**
	 * Lookups take the zid from segment 2, all other sub-types from segment 3. For import-side
	 * requests the URI zid becomes equivalentOldZID and the new_zid parameter is required: URI zid
	 * "Z1" with new_zid=Z2 gives zid "Z2" and old zid "Z1".
	 */
	private void initZID(RequestSubType requestSubType, HttpServletRequest request, String[] uriPaths) throws EDiscoveryException{
		zid = requestSubType.isLookup() ? uriPaths[2] : uriPaths[3];		
		if (requestSubType.isImportSideRequest()) {
			equivalentOldZID = zid;
			String newZid = request.getParameter("new_zid"); //No I18N
			if (EDUtil.isValid(newZid)) {
				zid = newZid;
			}
			else {
				throw new EDiscoveryException("new_zid data not found in request");
			}
		}
	}
	
	/**
	 * Takes the reinit id from the final path segment and throws when that segment fails
	 * EDUtil.isValid.
	 */
	private void initReinitID(String[] reqPath) throws EDiscoveryException {
		if (isReInitIDNeeded()) {
			String reinitIDVal = reqPath[reqPath.length-1];
			if (EDUtil.isValid(reinitIDVal)) {
				reInitID = reinitIDVal;
			}
			else {
				throw new EDiscoveryException("reinit_id not found"); //No I18N
			}
		}
	}
	
	/**
	 * Compares segment 1 exactly against each RequestType's URI identifier in declaration order
	 * and returns the first match, so the URI needs at least two segments after its leading slash.
	 */
	public static RequestType parseReqTypeFromURI(String uri) throws EDiscoveryException {
		String[] uriParts = uri.substring(1).split("/");
		String typeIdentifier = uriParts[1];
		for (RequestType requestType : RequestType.values()) {
			if (requestType.getUriIdentifier().equals(typeIdentifier)) {
				return requestType;
			}
		}
		throw new EDiscoveryException("no matching request type for uri:"+uri);
	}
	
	public static RequestSubType parseReqSubTypeFromURI(RequestType requestType, String uri) throws EDiscoveryException {
		// drop the reinit segment so the uri matches the sub-type patterns
		uri = uri.replaceFirst("/(reinit|full-reinit)(/\\d+)?", "");
		// String.matches requires the whole stripped URI to match the pattern; sub-types are tried
		// in getSubTypes order, so the first pattern that matches wins, e.g.
		// "/x/t/R1/Z1/reinit/42" is tested as "/x/t/R1/Z1".
		for (RequestSubType subType : requestType.getSubTypes()) {
			if (uri.matches(requestType.getURIPattern(subType))) {
				return subType;
			}
		}
		throw new EDiscoveryException("no matching request sub-type for uri:"+uri);
	}
	
	/**
	 * Initiate types are matched against the raw URI, reinit segment included; types with a null
	 * pattern are skipped, and a URI matching none of them is a NORMAL_REQUEST.
	 */
	public static InitiateType parseInitiateTypeFromURI(String uri) {
		
		for (InitiateType type : InitiateType.values()) {
			if (type.getURIPattern() != null && uri.matches(type.getURIPattern())) {
				return type;
			}
		}
		
		return InitiateType.NORMAL_REQUEST;
	}
	
	/**
	 * Only dcExportMeta is copied from the deserialized export request and its other fields are
	 * discarded. When the meta file is absent, this logs a warning and dcExportMeta stays an empty
	 * map.
	 */
	private void initDCExportMetaData() throws Exception {
		
    	if (getRequestSubType().isImportSideRequest()) {
	    		
	    	if(isExportMetaFileExists()) {
	    		
	    		EDiscoveryRequest exportRequest = readExportMetaFromFile(this);
	    		dcExportMeta = exportRequest.getDcExportMeta();
	    		
	    	}
	    	else {
				LOGGER.log(Level.WARNING, "@@@ EDiscoveryRequest Export Meta file Not Found");
			}
    	}
		
	}

	/**
	 * Falls back to IAMProxy's current service name and stores it in the field, so later calls and
	 * the serialized copy keep that value.
	 */
	public String getServiceName() {
		if(!EDUtil.isValid(serviceName)) {
			serviceName =  IAMProxy.getInstance().getCurrentServiceName();
		}
		return serviceName;
	}
	
	/**
	 * Does nothing; the service name now comes from the request data or from getServiceName's
	 * fallback.
	 */
	@Deprecated
	public static void initServiceName(String serviceName) {
	}

	public long getJobID() {
		return jobID;
	}
	
	void setJobID(long jobID) {
		this.jobID = jobID;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public RequestSubType getRequestSubType() {
		return requestSubType;
	}
	
	public String getRequestID() {
		return requestID;
	}

	public String getAdminZUID() {
		return adminZUID;
	}
	
	public ServiceModel getAppType() {
		return appType;
	}



	public String getZid() {
		return zid;
	}
	
	public String getEquivalentOldZID() {
		return equivalentOldZID;
	}
	
	public InitiateType getInitiateType() {
		return initiateType;
	}

	public String getReInitID() {
		return reInitID;
	}

	public boolean isRestarted() {
		return isRestarted;
	}
	
	/**
	 * One-way flag; no method clears it.
	 */
	public void setRestarted() {
		isRestarted = true;
	}
	
	public EDiscoveryJobStatus getStatus() {
		return status;
	}
	
	/**
	 * Persistence failures inside storeObjectInFile are only logged, so the in-memory status can
	 * be newer than the file.
	 */
	public void updateStatus(EDiscoveryJobStatus status) {
		this.status = status;
		storeObjectInFile();
	}
	
	/**
	 * The first check runs without locking, and loadFileStore repeats the check under the lock, so
	 * only one thread resolves the store.
	 */
	private EDiscoveryFileAPI getFileStoreAPI() {
		if(fileStoreAPI == null) {
			loadFileStore();
		}
		return fileStoreAPI;
	}
	
	private synchronized void loadFileStore()
	{
		if(fileStoreAPI != null){
			return;
		}
		fileStoreAPI = getFileStoreImpl(this);
	}
	
	/**
	 * Works only when the singleton handler is an AbstractEDiscoveryHandler, otherwise throws a
	 * RuntimeException; this overload passes the request to the handler's loadFileStore.
	 */
	public static EDiscoveryFileAPI getFileStoreImpl(EDiscoveryRequest request) {
		EDiscoveryRequestHandler invoker = EDiscoveryRequestHandler.getInstance();
		if(invoker instanceof AbstractEDiscoveryHandler) {
			return ((AbstractEDiscoveryHandler)invoker).loadFileStore(request);
		}
		throw new RuntimeException("EDiscovery Implementation not found"); //No I18N
	}
	
	/**
	 * Same resolution as above, but calls the handler's loadFileStore without a request.
	 */
	public static EDiscoveryFileAPI getFileStoreImpl() {
		EDiscoveryRequestHandler invoker = EDiscoveryRequestHandler.getInstance();
		if(invoker instanceof AbstractEDiscoveryHandler) {
			return ((AbstractEDiscoveryHandler)invoker).loadFileStore();
		}
		throw new RuntimeException("EDiscovery Implementation not found"); //No I18N
	}

	/**
	 * overWrite defaults to false; what happens to an existing file is decided by the
	 * EDiscoveryFileAPI implementation.
	 */
	public OutputStream getOutputStream(String filePath) throws Exception {
		return getOutputStream(filePath, false);
	}

	public OutputStream getOutputStream(String filePath, boolean overWrite) throws Exception {		
		return getFileStoreAPI().addFile(filePath, overWrite);
	}
	
	public void writeFile(String filePath, byte[] data) throws Exception {
		writeFile(filePath, data, false);
	}
	
	public void writeFile(String filePath, byte[] data, boolean overWrite) throws Exception {
		getFileStoreAPI().addFile(filePath, data, overWrite);
	}
	
	public void writeFile(String filePath, InputStream inputStream) throws Exception {
		writeFile(filePath, inputStream, false);
	}
	
	public void writeFile(String filePath, InputStream inputStream, boolean overWrite) throws Exception {
		getFileStoreAPI().addFile(filePath, inputStream, overWrite);
	}

	public InputStream getInputStream(String filePath) throws Exception {
		return getFileStoreAPI().getFile(filePath);
	}
	
	/**
	 * Integration files are stored under "serviceName_zid_fileName", e.g. ("svc", "Z2",
	 * "map.json") gives "svc_Z2_map.json", so a reader must pass the zid the writer's getZid
	 * returned.
	 */
	public InputStream getIntegrationData(String serviceName, String newZid, String fileName) throws Exception {
		String fullFileName = serviceName + "_" + newZid + "_" + fileName;
		return getFileStoreAPI().getFileFromIntegrationFolder(fullFileName);
	}
	
	/**
	 * Uses getServiceName, which may fall back to IAMProxy's current service name.
	 */
	@Deprecated
	public OutputStream writeIntegrationData(String fileName) throws Exception {
		return writeIntegrationData(getServiceName(), fileName);
	}
	
	public OutputStream writeIntegrationData(String serviceName, String fileName) throws Exception {
		String fullFileName = serviceName + "_" + getZid() + "_" + fileName;
		return getFileStoreAPI().addFileToIntegrationFolder(fullFileName);
	}
	
	public List<String> listFiles(String path) throws Exception {
		return getFileStoreAPI().listFiles(path);
	}
	
	/**
	 * Keeps only listed entries matching "/?sql/.+" in full, that is, a path under sql/ with an
	 * optional leading slash and at least one character after the folder.
	 */
	public List<String> getSqlFiles() throws Exception {

		String sqlFolderRegex = "/?sql/.+"; //No I18N
		return getFileStoreAPI().listFiles("sql").stream() //No I18N
			.filter(f -> f.matches(sqlFolderRegex))
			.collect(Collectors.toList());
	}
	
	/**
	 * For example "multi-zip/orders_zip-file_3.zip" becomes "orders_zip-file_3.zip" and then
	 * "orders"; the set collapses all parts of one base into a single entry. Streams created
	 * without a base path ("multi-zip/zip-file...") never match, because the pattern needs at
	 * least one character before "_zip-file".
	 */
	public Set<String> getMultiZipFilesBaseName() throws Exception {
		Pattern pattern = Pattern.compile("multi-zip/.+_zip-file_[\\d]+\\.zip"); //No I18N
		return getFileStoreAPI().listFiles("multi-zip").stream() //No I18N
			.filter(e -> pattern.matcher(e).matches())
			.map(e -> e.substring(e.lastIndexOf("/")+1)) //No I18N
			.map(e -> e.substring(0, e.indexOf("_zip-file"))) //No I18N
			.collect(Collectors.toSet());
	}
	
	public MultiZipOutputStream getMultiZipOutputStream() throws Exception
	{
		return getMultiZipOutputStream(1);
	}
	
	/**
	 * Default base name used when no base path is given; startIndex is passed through as the first
	 * part number.
	 */
	public MultiZipOutputStream getMultiZipOutputStream(int startIndex) throws Exception
	{
		String baseName = "multi-zip/zip-file"; //No I18N
		return createMultiZipOutputStreamInstance(baseName, startIndex);
	}

	public MultiZipOutputStream getMultiZipOutputStream(String basePath) throws Exception
	{
		return getMultiZipOutputStream(basePath, 1);
	}
	
	/**
	 * For example basePath "orders" gives "multi-zip/orders_zip-file", the same prefix that
	 * getMultiZipFilesBaseName strips back to "orders".
	 */
	public MultiZipOutputStream getMultiZipOutputStream(String basePath, int startIndex) throws Exception
	{
		validateBasePath(basePath);
		
		String baseName = "multi-zip/"+basePath+"_zip-file"; //No I18N
		return createMultiZipOutputStreamInstance(baseName, startIndex);
	}

	/**
	 * Rejecting "/" keeps every base name directly under multi-zip/, which is the layout the
	 * listing pattern above expects.
	 */
	protected static void validateBasePath(String basePath) throws Exception {
		if (!EDUtil.isValid(basePath)) {
			throw new EDiscoveryException("invalid base path for zip file"); //No I18N
		}
		if (basePath.contains("/")) {
			throw new EDiscoveryException("base path cannot contain subdirectories('/')"); //No I18N
		}
	}
	
	public MultiZipInputStream getMultiZipInputStream() throws Exception {
		return getMultiZipInputStream(1);
	}
	
	public MultiZipInputStream getMultiZipInputStream(int startIndex) throws Exception {
		String baseName = "multi-zip/zip-file"; //No I18N
		return new MultiZipInputStream(getFileStoreAPI(), baseName, startIndex);
	}
	
	public MultiZipInputStream getMultiZipInputStream(String basePath) throws Exception
	{
		return getMultiZipInputStream(basePath, 1);
	}
	
	/**
	 * Must receive the same basePath and startIndex the writer used, so that the same base name is
	 * built.
	 */
	public MultiZipInputStream getMultiZipInputStream(String basePath, int startIndex) throws Exception {
		validateBasePath(basePath);
		
		String baseName = "multi-zip/"+basePath+"_zip-file"; //No I18N
		return new MultiZipInputStream(getFileStoreAPI(), baseName, startIndex);
	}
	
	/**
	 * Protected factory that subclasses may override; the part size limit comes from
	 * EDiscoveryAgentUtil.getZipSizeLimit.
	 */
	protected MultiZipOutputStream createMultiZipOutputStreamInstance(String baseName, int startIndex) throws Exception {
		return new MultiZipOutputStream(baseName, getFileStoreAPI(), EDiscoveryAgentUtil.getZipSizeLimit(), startIndex);
	}
	
	public boolean isFileExists(String filePath) throws Exception {
		return getFileStoreAPI().isFileExists(filePath);
	}

	/**
	 * Acts only for export sub-types and deletes the whole store root "/"; any failure becomes an
	 * EDiscoveryException that does not carry the original exception.
	 */
	void cleanupAllExportedFiles() throws EDiscoveryException {
		if (getRequestSubType().isExport()) {
			try {
				getFileStoreAPI().deleteFolder("/");
			} catch (Exception e) {
				throw new EDiscoveryException("incomplete cleanup before export reinitate");
			}
		}
	}

    /**
     * Transient cache; empty after deserialization and filled by getIamMappingJSON.
     */
    private transient JSONObject iamMappingJson = null;
    
	/**
	 * Returns null when the store is not an EDiscoveryFileAPIImpl, and then tries again on the
	 * next call. Values under the CLIENT_PORTALS key are JSON-array text that is parsed into
	 * JSONArray in place. If one value fails to parse, the loop stops, and the partly converted
	 * object is still cached.
	 */
	public JSONObject getIamMappingJSON() throws Exception {
	    if(iamMappingJson == null) {
	    	EDiscoveryFileAPI fApi = getFileStoreAPI();
	    	if(fApi instanceof EDiscoveryFileAPIImpl) {
	            JSONObject iamMapping = new JSONObject(((EDiscoveryFileAPIImpl)fApi).getIamMappingFile());
	            try {
		            String key = EDUtil.IAM_MAPPING_KEYS.CLIENT_PORTALS.getKey(); //No I18N
		            if(iamMapping.has(key)) {
			            JSONObject cpJson = iamMapping.optJSONObject(key);
			            for(String key2 : cpJson.keySet()) {
			            	String valStr = cpJson.optString(key2);
			                JSONArray valJson = new JSONArray(valStr);
			                cpJson.put(key2, valJson);
			            }
		            }
	            }catch(Exception ex) {
	            }
	            iamMappingJson = iamMapping;
	    	}
	    }
	    return iamMappingJson;
	}

	public void notifyEDiscoverySuccess() throws Exception {
		String url = getNotifyURL();
		notifyEDiscovery(url, "status=success"); //No I18N
	}
	
	/**
	 * Null becomes "unknown error" and anything longer than 250 characters is cut to its first 250
	 * before URL encoding, so a 300-character message sends 250.
	 */
	public void notifyEDiscoveryFailure(String message) throws Exception {
		
		if(message == null) {
			message = "unknown error"; //No I18N
		}
		else if(message.length() > 250) {
			message = message.substring(0, 250);
		}
		
		String url = getNotifyURL();
		notifyEDiscovery(url, "status=failure&err="+URLEncoder.encode(message, "UTF-8")); //No I18N
	}

	/**
	 * Import-side requests report under equivalentOldZID and all others under zid; the URI from
	 * constructNotifyURI is appended to getServerURL.
	 */
	private String getNotifyURL() {
		String zid = getRequestSubType().isImportSideRequest() ? getEquivalentOldZID() : getZid(); 
		String notifyURI = getRequestType().constructNotifyURI(getRequestSubType(), getRequestID(), getServiceName(), zid, getInitiateType(), getReInitID());
		return getServerURL() + notifyURI;
	}
	
	/**
	 * The signature is joined with "?" or "&" depending on whether the URL already has a query.
	 * Non-2xx responses are logged at INFO and the method returns normally; only exceptions from
	 * connectAndPost or getResponseCode reach the caller.
	 */
	private static void notifyEDiscovery(String notifyUrl, String paramString) throws Exception
    {
		LOGGER.log(Level.FINE, "@@@EDiscovery notify url {0} params {1}", new Object[]{notifyUrl,paramString});
		
    	String url = notifyUrl + (notifyUrl.contains("?") ? "&" : "?") + "iscsignature=" + SecurityUtil.sign(); //No I18N
        if(EDUtil.isValid(paramString)) {
        	url = url+"&"+paramString;
        }
        
        HttpURLConnection conn = EDUtil.connectAndPost(url);
        int resCode = conn.getResponseCode();
        if(resCode >= 200 && resCode < 300)
        {
        	return;
        }
        else
        {
        	LOGGER.log(Level.INFO, "@@@ED_Agent Error Response for EDiscovery Notify. Response Code {0}",resCode);
        }
    }



	/**
	 * Get New Service ZID id from old zid using the IAM mapping data.
	 * <br>All keys of {@link EDUtil.IAM_MAPPING_KEYS} are searched.
	 * @param dependantServiceZid
	 * @return {dependantServiceNewZid}
	 * @throws Exception
	 */
	public String getNewServiceZIDIdFromOldZID(String dependantServiceZid) throws Exception {
		// Keys are searched in enum order and the first mapping containing the old zid wins;
		// optString returns non-string values (such as converted client-portal arrays) as their
		// JSON text.
		JSONObject iamMapping = getIamMappingJSON();
		for(EDUtil.IAM_MAPPING_KEYS key : EDUtil.IAM_MAPPING_KEYS.values()) {
			
			JSONObject value = iamMapping.optJSONObject(key.getKey());
			
			if(value != null && value.has(dependantServiceZid)) {
				return value.optString(dependantServiceZid);
			}
		}
		throw new EDiscoveryException("New ID not found in IAM Mapping for zid:" + dependantServiceZid);
	}
	
	/**
	 * Invokes the ID Mapping API and returns the response JSON.
	 * Old ZID used to get new ZID from IAM Mapping file.
	 * 
	 * <p>Inputs
	 * <br>1. serviceName : String
	 * <br>2. dependantServiceSourceZid : String
	 * <br>3. resourceName : String
	 * <br>4. inputData : JSONArray
	 * 
	 * @param serviceName
	 * @param dependantServiceSourceZid
	 * @param resourceName
	 * @param inputData
	 * @return {@link JSONObject} ID Mapping Response
	 * @throws Exception
	 */
	public JSONObject getIdMappingDataFromService(String serviceName, String dependantServiceSourceZid, String resourceName, JSONArray inputData) throws Exception {
		// The new zid is resolved first, so an unmapped zid throws before any API call is made.
		String newZid = getNewServiceZIDIdFromOldZID(dependantServiceSourceZid);
		return getIdMappingDataFromService(serviceName, dependantServiceSourceZid, newZid, resourceName, inputData);
	}
	
	/**
	 * Invokes the ID Mapping API and returns the response JSON.
	 * <p>Inputs
	 * <br>1. serviceName : String
	 * <br>2. dependantServiceSourceZid : String
	 * <br>3. dependantServiceNewZid : String
	 * <br>4. resourceName : String
	 * <br>5. inputData : JSONArray
	 * 
	 * @param serviceName
	 * @param dependantServiceSourceZid
	 * @param dependantServiceNewZid
	 * @param resourceName
	 * @param inputData
	 * @return {@link JSONObject} ID Mapping Response
	 * @throws Exception
	 */
	public JSONObject getIdMappingDataFromService(String serviceName, String dependantServiceSourceZid, String dependantServiceNewZid, String resourceName, JSONArray inputData) throws Exception {
		String uri = getIdMappingURI(dependantServiceSourceZid, dependantServiceNewZid);
		return EDUtil.invokeIDMappingAPI(serviceName, uri, resourceName, inputData);
	}
	
	/**
     * returns id-mapping api uri for import side operations
     * @param dependantServiceZid - old zid of dependent
     * @param dependantServiceNewZid - new zid of dependent
     * @return id-mapping uri with iscsignature, new_zid and (when set) app_type params, or null for non import side requests
     * @throws Exception
     */
	public String getIdMappingURI(String dependantServiceZid, String dependantServiceNewZid) throws Exception {
		if (!getRequestSubType().isImportSideRequest()) {
			return null;
		}
		
		String uri = RequestType.DCM.constructRequestURI(DCMType.ID_MAPPING, getRequestID(), dependantServiceZid);
		// Joins with "&" when the URI built from the request id and zid already has a query.
		uri = uri + (uri.contains("?") ? "&" : "?");
		// For new zid "Z2" with appType set, the suffix reads
		// "iscsignature=<sig>&new_zid=Z2&app_type=<name>"; without appType the last parameter is
		// left out.
		String params = "iscsignature="+SecurityUtil.sign()+"&new_zid="+dependantServiceNewZid+(appType != null ? "&app_type="+appType.name() : ""); //No I18N

		return uri + params;
	}
	
	public String getMetaFileName() {
		return getMetaFileName(getRequestType(),getRequestSubType());
	}
	
	/**
	 * For example DCM with EXPORT gives "dcm_export_job_meta.ser", since the whole name is
	 * lower-cased.
	 */
	public static String getMetaFileName(RequestType requestType,RequestSubType subType) {
		return (requestType.name()+"_"+subType.name()+JOB_META_FILE_SUFFIX).toLowerCase(); //No I18N
	}
	
	public boolean isMetaFileExists() throws Exception {
		return isFileExists(getMetaFileName());
	}
	
	public boolean isMetaFileExists(RequestType requestType,RequestSubType subType) throws Exception {
		return isFileExists(getMetaFileName(requestType,subType));
	}
	
	/**
	 * JOB_META_FILE_SUFFIX is a compile-time constant, so these static initializers see its value
	 * even though it is declared further down; making it non-constant would put "null" into both
	 * names.
	 */
	public static final String EXPORT_META_FILE_NAME = getMetaFileName(RequestType.DCM,DCMType.EXPORT);
	public static final String DELTA_META_FILE_NAME = getMetaFileName(RequestType.DCM,DCMType.DELTA_EXPORT);
	
	/**
	 * Delta imports read the delta export meta; every other request reads the full export meta.
	 */
	public String getExportMetaFileName() {
		return isDCMDeltaImport() ? DELTA_META_FILE_NAME : EXPORT_META_FILE_NAME;
	}
	
	public boolean isExportMetaFileExists() throws Exception {
		String metaFileName = getExportMetaFileName();
		return isFileExists(metaFileName);
	}
	
	public static final String JOB_META_FILE_SUFFIX = "_job_meta.ser";

	/**
	 * Returns the live map, so changes made through it are serialized with the request.
	 */
	public Map<String, Object> getDcExportMeta() {
		return dcExportMeta;
	}
	
	public Object getDCExportMeta(String keyName) {
		return dcExportMeta.get(keyName);
	}
	
	public void addDCExportMeta(String key, Object data) {
    	dcExportMeta.put(key, data);
    }

	public Object getExtraInfo(String key) {
		return extraInfo != null ? extraInfo.get(key) : null;
	}

	/**
	 * Copies only the top-level entries, keeping nested JSON values as they are; null input leaves
	 * extraInfo null.
	 */
	private void initExtraInfo(JSONObject  extraInfo) {
		
		if(extraInfo != null) {
			Map<String, Object> data = new HashMap<>();
			Iterator<String> itr = extraInfo.keys();
		
			while(itr.hasNext()) {
				String key = itr.next();
				data.put(key, extraInfo.get(key));					
			}		
			this.extraInfo = data;
		}	
	}
	
	/**
	 * Returns null when no extra info exists, so toJson leaves the extra_info key out.
	 */
	JSONObject getExtraInfoAsJson() {
		
		if(extraInfo != null) {
			JSONObject jObj = new JSONObject();
			extraInfo.forEach(jObj::put);
			return jObj;
		}
		return null;
	}
	
	/**
	 * Unlike getServiceName, the fallback is not stored, so the EDUtil lookup runs on every call.
	 */
	public String getServerURL() {
		if(EDUtil.isValid(serverURL)) {
			return serverURL;
		}
		return EDUtil.getEDiscoveryServerURL();
	}

	/**
	 * Expects a String value and splits on "," without trimming, so "a, b" yields {"a", " b"}.
	 */
	public Set<String> getListOfMigratedServices() {
		if (extraInfo != null) {
			String migratedServices = (String) extraInfo.get("migrated_services");
			if (migratedServices != null) {
				return Stream.of(migratedServices.split(",")).collect(Collectors.toSet());
			}
		}
		return Collections.emptySet();
	}
	
	/**
	 * Long.parseLong throws NumberFormatException for a null or non-numeric value, and both cases
	 * end in -1; the stored value must be a String for the cast.
	 */
	public long getInitiateTime() {
		if(extraInfo != null) {
			String initiatedTime = (String) extraInfo.get("initiated_time");
			try {
				return Long.parseLong(initiatedTime);
			}catch(NumberFormatException e) {
			}
		}
		return -1;
	}

	/**
	 * Overwrites the meta file with the full serialized object; errors are logged and never
	 * thrown, so callers cannot tell whether the write succeeded.
	 */
	public void storeObjectInFile() {
		
	     try {
	    	 OutputStream os = getOutputStream(getMetaFileName(),true);
	    	 writeRequestObjectInStream(os, this);
	     } catch (Exception e) {
	    	 LOGGER.log(Level.WARNING, "@@@ED_Agent Exception "
	    	 		+ " while updating request file. Request ID" + getRequestID(), e);
	     }
	}
	
	public boolean isDCMRequest() {
		return requestType == RequestType.DCM;
	}
	
	public boolean isDCMDeltaImport() {
		return getRequestSubType() == DCMType.DELTA_IMPORT;
	}
	
	/**
	 * Needs initiateType to be set first; the cast to DCMType is reached only for DCM requests.
	 */
	public boolean isReInitIDNeeded() {
		return initiateType.isReinitIDRequired() || (isDCMRequest() && ((DCMType)requestSubType).isDeltaMigration());
	}
	
	public Set<String> getProcessedTables() {
		return processedTables;
	}
	
	/**
	 * Writes the meta file when the set size is a multiple of five (5, 10, …) or on every call for
	 * DCM IMPORT. Otherwise up to four recent names can be missing from the file if the job stops,
	 * and a duplicate name can still trigger a write when the size already sits on a multiple of
	 * five.
	 */
	public void updateTableStatus(String tableName) {
		processedTables.add(tableName);
		if (processedTables.size() % 5 == 0 || requestSubType == DCMType.IMPORT) {
			storeObjectInFile();
		}
	}
	/**
	 * Reads back the request's own meta file, i.e. whatever storeObjectInFile last wrote.
	 */
	public static EDiscoveryRequest readRequestDataFromFile(EDiscoveryRequest request) throws Exception {
		
    	InputStream in = request.getInputStream(request.getMetaFileName());
    	return getRequestObjectFromStream(in);
	}
	
	public static EDiscoveryRequest readExportMetaFromFile(EDiscoveryRequest request) throws Exception {
		
	    	InputStream in = request.getInputStream(request.getExportMetaFileName());
	    	return getRequestObjectFromStream(in);
	}
	
    /**
     * The input stream is closed when reading ends; subclasses such as LegalRequest pass the
     * instanceof check, while any other object throws.
     */
    public static EDiscoveryRequest getRequestObjectFromStream(InputStream in) throws Exception {
		
    	try(ObjectInputStream oi =  new ObjectInputStream(in)) {
			
	    	Object obj = oi.readObject();
	    	if(obj instanceof EDiscoveryRequest) {

	    		return (EDiscoveryRequest)obj;
	    	}else {
	    		throw new EDiscoveryException("Invalid EDiscovery Request Object");
	    	}
    	}
	}
    
	/**
	 * Closing the ObjectOutputStream also closes the given stream, so callers cannot reuse it.
	 */
	public static void writeRequestObjectInStream(OutputStream out,  EDiscoveryRequest request) throws Exception {

		try (ObjectOutputStream oo = new ObjectOutputStream(out)) {
			oo.writeObject(request);
		}
	}
}
