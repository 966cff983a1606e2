/*
 * Reads and writes the encrypted files of one eDiscovery request in DFS, all under a base path
 * built from the request. Reads first resolve a file's block ID by listing its folder, then open a
 * pooled DFS client, and wrap the stream with decryption keyed by the request ID; writes wrap a
 * DFS output stream with encryption. Import-side requests cache the path-to-block-ID map of the
 * whole base folder, and deletes clear that cache. Each DFS client is returned to the pool either
 * in a finally block or when the returned stream is closed. Static helpers read and write
 * unencrypted job data in a shared "space" folder.
 */
package com.zoho.accounts.ediscovery.agent;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.FileInfo;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.ediscovery.common.EDUtil;
import com.zoho.accounts.ediscovery.common.EDiscoveryException;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * EDiscovery File API implementation with DFS for accessing
 */
public class EDiscoveryFileAPIImpl implements EDiscoveryFileAPI {

    private static final Logger LOGGER = Logger.getLogger(EDiscoveryFileAPIImpl.class.getName());

    /**
     * Service name passed to the DFS client pool for every DFS call in this class.
     */
    static final String EDISCOVERY_DFS_SERVICE_NAME = "ZohoEDiscovery";
    /**
     * Used as the user ID (the "space") for shared job data, not as a path prefix.
     */
    static final String DFS_COMMON_JOBS_FOLDER      = "ZohoEDiscovery-JOBS";

    /**
     * Request ID doubles as the DFS user ID and, parsed as a long, as the key ID for encryption.
     */
    protected String requestID;
    /**
     * Prefix added to every relative path given to the public file methods; ends with a slash.
     */
    protected String basePath;
    /**
     * Set only for import-side requests; used by the integration-folder methods.
     */
    protected String integrationBasePath;

    @SuppressWarnings("unused")
    public EDiscoveryFileAPIImpl(){}

    /**
     * For request "100", reInit "7", service "Mail" and zid "55" the base path is
     * "100/7/Mail_55/"; on the import side it becomes "I100/100/7/Mail_55/" and the integration
     * path is "I100/100/integration/".
     */
    public EDiscoveryFileAPIImpl(EDiscoveryRequest request) {
        requestID = request.getRequestID();
        basePath  = constructBasePath(request);
        if(request.getRequestSubType().isImportSideRequest()){
            basePath             = "I"+requestID+"/"+basePath;
            useBlockIdCache      = true;
            integrationBasePath  = "I"+requestID+"/"+requestID+"/integration/";
        }
        LOGGER.log(Level.FINE, "@@@ED_Agent FileApi Base Path : {0} , Integration Path", new Object[]{basePath,integrationBasePath});
    }

    private static String constructBasePath(EDiscoveryRequest request){
        StringBuilder path = new StringBuilder(request.getRequestID()).append("/");
        if(EDUtil.isValid(request.getReInitID())){
            path.append(request.getReInitID()).append("/");
        }
        // Import-side requests keep their files under the old zid, so the path matches the one
        // written at export.
        String zid = request.getRequestSubType().isImportSideRequest()? request.getEquivalentOldZID() : request.getZid();
        path.append(request.getServiceName()).append("_").append(zid).append("/");
        return path.toString();
    }

    public static String getGrid(){
        return EDiscoveryAgentUtil.getDFSNameNode();
    }

    /**
     * Write calls get the grid with a trailing colon, while reads and listings use the plain grid.
     */
    public static String getGridForWrite(){
        return getGrid()+":";
    }

    public int getClientType() throws DFSException {
        return DFSClientPool.getDFSClientType(getGrid());
    }

    /*Storage Layer Utility Methods*/

    private String getBlockIDFromDFS(String requestID,String filePath) throws DFSException {
        return getBlockIDFromDFS(requestID, EDISCOVERY_DFS_SERVICE_NAME,getGrid(),filePath);
    }

    /**
     * Lists the parent folder of the path and matches entries case-insensitively; returns null
     * when no entry matches, which callers treat as file not found.
     */
    protected String getBlockIDFromDFS(String userID, String service, String gridId,String filePath) throws DFSException {
        String basePath = new File(filePath).getParent();
        List<FileInfo> list = getAllFilesInFolder(userID,service,gridId,basePath);
        for(FileInfo fileInfo:list){
            if(filePath.equalsIgnoreCase(fileInfo.getPath())){
               return fileInfo.getBlockId();
            }
        }
        return null;
    }

    /**
     * Turned on only by the request constructor for import-side requests.
     */
    private boolean useBlockIdCache = false;
    /**
     * Starts as an immutable empty map and is swapped for a HashMap when first populated; an empty
     * map means not loaded yet.
     */
    private Map<String,String> fileVsBlockIDCache = Collections.emptyMap();

    /**
     * With the cache on, one listing of the whole base folder serves every later lookup; paths
     * missing from it, or any cache error, fall back to listing the file's own folder.
     */
    private String getBlockID(String filePath) throws DFSException {
        if(useBlockIdCache){
            try{
                // If the base folder has no files the map stays empty, so every call lists it
                // again.
                if(fileVsBlockIDCache.isEmpty()){
                    populateBlockIDCache();
                }
                if(fileVsBlockIDCache.containsKey(filePath)){
                    return fileVsBlockIDCache.get(filePath);
                }
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE,"@@@ED_Agent filePath Vs blockID cache load error",e);
            }
        }
        return getBlockIDFromDFS(requestID, filePath);
    }

    /**
     * Double-checked under the lock so concurrent first reads do only one listing.
     */
    private synchronized void populateBlockIDCache() throws DFSException {
        if(!fileVsBlockIDCache.isEmpty()){
            return;
        }
        fileVsBlockIDCache = getFileVsBlockID(requestID, basePath);
    }

    private Map<String,String> getFileVsBlockID(String userID, String basePath) throws DFSException {
        return getFileVsBlockID(userID, EDISCOVERY_DFS_SERVICE_NAME,getGrid(),basePath);
    }

    /**
     * Directory entries are dropped; if the listing returns the same path twice, the first block
     * ID is kept.
     */
    protected Map<String,String> getFileVsBlockID(String userID, String service, String gridId,String basePath) throws DFSException {
        List<FileInfo> list = getAllFilesInFolder(userID,service,gridId,basePath);
        Map<String, String> filePathVsBlockID = new HashMap<>();
        list.stream().filter(e->!e.isDirectory()).forEach(f->{
            String s = filePathVsBlockID.putIfAbsent(f.getPath(),f.getBlockId());
        });
        return filePathVsBlockID;
    }

    /**
     * Emptying the map makes the next getBlockID reload it, so deleted files are not served stale
     * block IDs.
     */
    private void clearBlockIDCache(){
        fileVsBlockIDCache.clear();
    }

    @Override
    public InputStream getFile(String filePath) throws Exception {
        String fullPath = basePath+filePath;
        String blockID = getBlockID(fullPath);
        if(blockID!=null) {
            InputStream in = getDFSInputStream(requestID, fullPath, blockID);
            return getDecryptedInputStream(in);
        }
        // Reached when the folder listing has no entry for the path.
        throw new FileNotFoundException("Null BlockID for Request:"+requestID+" Path:"+fullPath);
    }

    /**
     * Encrypts with the request ID as a long, so files of one request can only be read back with
     * the same request ID.
     */
    public OutputStream getEncryptedOutputStream(OutputStream out) throws EARException, IOException {
        return FileEncryptAgent.getInstance().getEncryptOutputStream(IAMUtil.getLong(requestID),out,true, EDiscoveryAgentUtil.getEARToken());
    }

    public InputStream getDecryptedInputStream(InputStream in) throws EARException, IOException {
        return FileEncryptAgent.getInstance().getDecryptInputStream(IAMUtil.getLong(requestID),in,true,EDiscoveryAgentUtil.getEARToken());
    }

    @Override
    public void addFile(String fileName, byte[] data, boolean allowOverWrite) throws Exception {
        // Closing the buffered stream closes the encryption and DFS streams too, which flushes the
        // data and returns the client.
        try(BufferedOutputStream out = new BufferedOutputStream(addFile(fileName,allowOverWrite))){
            out.write(data);
        }
    }

    @Override
    public void addFile(String filePath, InputStream inputStream, boolean overWrite) throws Exception {
        try(BufferedOutputStream out = new BufferedOutputStream(addFile(filePath,overWrite))){
            // The caller's input stream is closed here as well once copying ends.
            try(BufferedInputStream bin = new BufferedInputStream(inputStream)) {
                EDUtil.copyStream(bin, out);
            }
        }
    }

    @Override
    public OutputStream addFile(String fileName, boolean overWrite) throws Exception {
        String fullPath = basePath+fileName;
        OutputStream os = getDFSOutputStream(requestID, fullPath, overWrite);
        return getEncryptedOutputStream(os);
    }

    private OutputStream getDFSOutputStream(String requestID,String filePath,boolean overWrite) throws DFSException {
        return getDFSOutputStream(requestID,EDISCOVERY_DFS_SERVICE_NAME,getGridForWrite(),getClientType(),filePath,overWrite);
    }

    /**
     * The client is returned in the wrapper's close after the stream is closed, or at once if
     * opening the stream fails.
     */
    protected OutputStream getDFSOutputStream(String userID, String serviceName,String latestBlock,int clientType,String filePath, boolean overWrite) throws DFSException {
        DFSClient client = DFSClientPool.getDFSClientForWrite(userID,serviceName,latestBlock,clientType);
        try {
            LOGGER.log(Level.INFO, "@@ED_Agent, Writing file: {0}", filePath);
            OutputStream os = client.write(filePath,overWrite,(short)3,true,true);
            os = new BufferedOutputStream(os){
                public void close() throws IOException {
                    super.close();
                    LOGGER.log(Level.INFO, "Returning DFSClient after write : "+ filePath);
                    returnDFSClient(client);
                }
            };
            return os;
        }
        catch (Exception e){
            returnDFSClient(client);
            throw e;
        }
    }

    private InputStream getDFSInputStream(String requestID,String filePath,String blockID) throws Exception {
        return getDFSInputStream(requestID, EDISCOVERY_DFS_SERVICE_NAME, getGrid(), filePath, blockID);
    }

    /**
     * Same pattern as the write side: the client goes back to the pool in close or when opening
     * the read fails.
     */
    protected InputStream getDFSInputStream(String userID, String serviceName,String nameNode,String filePath, String blockID) throws Exception {
        DFSClient client = DFSClientPool.getDFSClient(userID, serviceName, nameNode);
        try{
            InputStream in = client.read(filePath,blockID,true);
            in = new BufferedInputStream(in) {
                public void close() throws IOException {
                    super.close();
                    LOGGER.log(Level.FINE, "Returning DFSClient after read, inside close() " + filePath);
                    returnDFSClient(client);
                }
            };
            return in;
        }
        catch (Exception e){
            returnDFSClient(client);
            throw e;
        }
    }

    @Override
    public boolean isFileExists(String fileName) throws DFSException {
        String fullPath = basePath+fileName;
        return isFileExistsInDFS(requestID, EDISCOVERY_DFS_SERVICE_NAME, getGrid(), fullPath);
    }

    protected boolean isFileExistsInDFS(String userID, String serviceName, String gridId, String filePath) throws DFSException {
        String basePath = new File(filePath).getParent();
        List<FileInfo> list = getAllFilesInFolder(userID,serviceName,gridId,basePath);
        for(FileInfo fileInfo:list){
            if(filePath.equals(fileInfo.getPath())){
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> listAllFiles() throws Exception {
        return listFiles("");
    }

    @Override
    public List<String> listFiles(String folder) throws Exception {
        List<String> files = listFilesInDFS(requestID, EDISCOVERY_DFS_SERVICE_NAME, getGrid(), basePath + folder);
        // Strips the base path so callers get relative paths, e.g. "100/Mail_55/a/b.txt" becomes
        // "a/b.txt".
        return files.stream().map(e->e.replaceFirst(this.basePath,"")).collect(Collectors.toList());
    }

    protected List<String> listFilesInDFS(String userID, String service, String gridId, String folder) throws Exception {
        try{
            List<FileInfo> list = getAllFilesInFolder(userID,service,gridId,folder);
            // Only files are returned; subfolder entries are filtered out.
            return  list.stream().filter(e -> !e.isDirectory()).map(FileInfo::getPath).collect(Collectors.toList());
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"@@@ED_Agent Exception at listing files for Request:"+userID+" Path:"+folder,e);
            throw e;
        }

    }

    /**
     * The client is null if borrowing fails, and returnDFSClient ignores null, so the finally
     * block is harmless in that case.
     */
    private List<FileInfo> getAllFilesInFolder(String userID, String serviceName, String gridId, String path) throws DFSException {
        DFSClient dfsClient = null;
        try{
            dfsClient = DFSClientPool.getDFSClient(userID,serviceName,gridId);
            return dfsClient.list(path);
        }
        finally {
            returnDFSClient(dfsClient);
        }
    }

    @Override
    public void deleteFolder(String folderPath) throws Exception {
        String folderToDelete = basePath + folderPath;
        try{
            deleteFolderInDFS(requestID,EDISCOVERY_DFS_SERVICE_NAME,getGrid(),folderToDelete);
            LOGGER.log(Level.INFO,"@@@EDiscovery_Agent Deleted folder:{0}",folderToDelete);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"@@@EDiscovery_Agent Exception while deleting folder:"+folderToDelete,e);
            throw e;
        }
        finally {
            clearBlockIDCache();
        }
    }

    protected void deleteFolderInDFS(String userId, String serviceName, String gridID, String folderToDelete) throws Exception {
        DFSClient dfsClient = null;
        try{
            dfsClient = DFSClientPool.getDFSClient(userId, serviceName, gridID);
            dfsClient.deleteDirectory(folderToDelete);
        }
        finally {
            returnDFSClient(dfsClient);
        }
    }
    
    @Override
    public void deleteFiles(List<String> filePaths) throws Exception {
        Map<String,String> info = getFileVsBlockID(requestID,basePath);
        Map<String,String> filePathVsBlockIdToDelete = new HashMap<>(filePaths.size());
        try{
            for(String filePath:filePaths){
                String fileToDelete = basePath+filePath;
                // Paths not found in the listing are skipped without error.
                if(info.containsKey(fileToDelete)){
                    String blockID = info.get(fileToDelete);
                    filePathVsBlockIdToDelete.put(fileToDelete,blockID);
                }
            }
            deleteFilesInDFS(requestID,EDISCOVERY_DFS_SERVICE_NAME,getGrid(),filePathVsBlockIdToDelete);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,"@@@EDiscovery_Agent Exception while deleting files : "+filePaths,e);
        }
        finally {
            clearBlockIDCache();
        }
    }

    protected void deleteFilesInDFS(String userId, String serviceName, String gridID, Map<String, String> filePathVsBlockIdToDelete) throws DFSException {
        DFSClient dfsClient = null;
        try{
            dfsClient = DFSClientPool.getDFSClient(userId, serviceName, gridID);
            for(Map.Entry<String, String> fileVsBlock : filePathVsBlockIdToDelete.entrySet()) {
                dfsClient.delete(fileVsBlock.getKey(), fileVsBlock.getValue());
                LOGGER.log(Level.INFO, "@@@ED_Agent Deleted file : {0}", fileVsBlock.getKey());
            }
        }
        finally {
            returnDFSClient(dfsClient);
        }
    }

    /**
     * Reads the zid mapping file from a fixed path under the import folder, outside the base path,
     * and returns its decrypted text.
     */
    public String getIamMappingFile() throws Exception {
        String zidFileName = "I"+requestID+"/"+requestID+"/zidmapping/zidmappingfile.json";
        String blockID = getBlockIDFromDFS(requestID, zidFileName);
        if(EDUtil.isValid(blockID)) {
            InputStream in = getDFSInputStream(requestID, zidFileName, blockID);
            try(InputStream inputStream = getDecryptedInputStream(in)){
                return EDUtil.readStringFromStream(inputStream);
            }
        }
        throw new EDiscoveryException("IAM Mapping file not found for request "+requestID);
    }

    @Override
    public OutputStream addFileToIntegrationFolder(String fileName) throws Exception {
        String filePath = integrationBasePath+fileName;
        OutputStream os = getDFSOutputStream(requestID, filePath, true);
        return getEncryptedOutputStream(os);
    }

    @Override
    public InputStream getFileFromIntegrationFolder(String fileName) throws Exception {
        String filePath = integrationBasePath+fileName;
        String blockID = getBlockIDFromDFS(requestID, filePath);
        if(EDUtil.isValid(blockID)) {
            InputStream in = getDFSInputStream(requestID, filePath, blockID);
            return getDecryptedInputStream(in);
        }
        throw new FileNotFoundException(filePath);
    }


    /**
     * Reads the file without decryption; the space acts as the DFS user ID, and the stream is
     * closed after the text is read.
     */
    public static String readJobDataFromCommonSpace(String spaceName,String filePath) throws Exception {
        EDiscoveryFileAPIImpl fileAPI = (EDiscoveryFileAPIImpl) EDiscoveryRequest.getFileStoreImpl();
        String service = IAMProxy.getInstance().getCurrentServiceName();
        InputStream inputStream = fileAPI.getFileFromCommonSpace(spaceName,service,filePath);
        if(inputStream!=null){
            try(InputStream in = inputStream){
                return EDUtil.readStringFromStream(in);
            }
        }
        throw new EDiscoveryException("no job meta file found for filepath::"+filePath);
    }

    /**
     * Written unencrypted to the shared jobs space, replacing any existing file at that path.
     */
    static void saveJobDataInCommonSpace(String filePath,byte[] data) throws Exception {
        EDiscoveryFileAPIImpl fileAPI = (EDiscoveryFileAPIImpl)EDiscoveryRequest.getFileStoreImpl();
        fileAPI.addFileToCommonSpace(EDiscoveryFileAPIImpl.DFS_COMMON_JOBS_FOLDER,IAMProxy.getInstance().getCurrentServiceName(),filePath,new ByteArrayInputStream(data));
    }

    // Utils
    public static void returnDFSClient(DFSClient dfsClient) {
        if(dfsClient!=null){
            DFSClientPool.returnDFSClient(dfsClient);
        }
    }


    /**
     * Returns null instead of throwing when the file is absent; the stream is not decrypted.
     */
    public InputStream getFileFromCommonSpace(String space,String servicename, String filePath) throws Exception {
        String blockID = getBlockIDFromDFS(space,filePath);
        if(EDUtil.isValid(blockID)) {
            return getDFSInputStream(space, filePath, blockID);
        }
        return null;
    }

    /**
     * The output stream is closed, which returns its client, but the given input stream is left
     * open for the caller to close.
     */
    public void addFileToCommonSpace(String space,String service, String filePath, InputStream inputStream)throws Exception {
        OutputStream outputStream = getDFSOutputStream(space,filePath,true);
        try (OutputStream outputStream1 = outputStream) {
            EDUtil.copyStream(inputStream,outputStream1);
        }
    }

}
