package com.zoho.accounts.ediscovery.agent;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.accounts.EDiscoveryRequestHandler;
import com.zoho.accounts.ediscovery.agent.dcmigration.DCMigrationUtil;
import com.zoho.accounts.ediscovery.agent.dcmigration.DefaultDCExporter;
import com.zoho.accounts.ediscovery.agent.dcmigration.DefaultDCImporter;
import com.zoho.accounts.ediscovery.common.EDiscoveryException;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.OneTimeJob;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will contain the eDiscovery agent handler logic.
 * On receiving any eDiscovery request addressed for the current service, {@link #handle(HttpServletRequest, HttpServletResponse, String)} method will invoked.
 * This method will perform functionality for specific request based on the implementation available in the respective methods.
 * 
 * For functionalities that are defined to execute in background, the agent initiates a one time scheduled job, which starts
 * about 60 seconds later. Once the job completes its operation, it notifies the server of either success or failure.
 * 
 * For the request that should be executed in foreground, the agent will execute the action in the same request and return
 * the success or failure result in the response itself.
 */
public abstract class AbstractEDiscoveryHandler extends EDiscoveryRequestHandler {
    
    private static final Logger LOGGER = Logger.getLogger(AbstractEDiscoveryHandler.class.getName());
    
    /**
     * Only paths under one of the three request families, followed by a numeric segment of 1 to 16
     * digits and a non-empty remainder, are handled; a path like "/ediscovery/dcm/123/export"
     * matches, while "/ediscovery/dcm/123/" does not.
     */
    private static final Pattern EDISCOVERY_URI_PATTERN = Pattern.compile("/ediscovery/(dcm|legal|takeout)/[0-9]{1,16}/.+");

    @Override
    public Pattern getURIPattern() {
        return EDISCOVERY_URI_PATTERN;
    }
    
    @Override
    public boolean validateRequest(HttpServletRequest request) {
        try {
            EDiscoveryRequest eDiscReq = new EDiscoveryRequest(request);
            
            // For non-lookup requests, set the user space id as the remote user of the request.
            if(!eDiscReq.getRequestSubType().isLookup()) {
                // For DCM import requests, resolving the space id may reserve a data space as a
                // side effect, so validation can change state before handle runs.
                AbstractRequestHandler reqHandler = AbstractRequestHandler.getInstance(this, eDiscReq);
                String spaceID = reqHandler.getUserSpaceID();
                
                LOGGER.log(Level.INFO, "@@@EDiscovery Request, setting user: {0}, in user principal.", spaceID);
                ((SecurityRequestWrapper) request).addRemoteUser(spaceID);
            }
            
            return true;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
            return false;
        }
    }
    
    /**
     * Find suitable user space id for the request. By default it is the zid of the request.
     * @param eDiscReq
     * @return user space id
     */
    protected String getUserSpaceID(EDiscoveryRequest eDiscReq) {
        
        return eDiscReq.getZid();
    }

    @Override
    public final boolean handle(HttpServletRequest request, HttpServletResponse response, String uri) {
        
        // Returning false for a non-matching URI leaves the request to other handlers, and nothing
        // is written to the response.
        if(EDISCOVERY_URI_PATTERN.matcher(uri).matches()) {
            
             // The eDiscovery response data to be returned to server.
            JSONObject responseData = new JSONObject();
            
            try {
               EDiscoveryRequest eDiscReq = EDiscoveryRequest.getInstance(request);
               
               // The cache is cleared before the handler is resolved, so a "clear-conf" flag takes
               // effect for this same request.
               checkAndClearConfiguration(eDiscReq);
               
               AbstractRequestHandler reqHandler = AbstractRequestHandler.getInstance(this, eDiscReq);
               
               JSONObject reqResponse = reqHandler.handleRequest();
               
               // The "message" key is added only for a non-empty result, so the "submit as job"
               // path always carries job_id while STOP never carries a message.
               if(reqResponse != null && reqResponse.length() > 0) {
                  
                   responseData.put("message", reqResponse);
               }
               
               responseData.put("status", "success");
               
               LOGGER.log(Level.INFO, "@@@ED_Agent. {0} completed handle for Request {1}", new Object[] {eDiscReq.getRequestType(), eDiscReq.getRequestID()});
            }
            catch (Exception e) {
               
                responseData.put("status", "failure");
                responseData.put("error", e.toString());
                
                LOGGER.log(Level.SEVERE, "@@@ED_Agent Exception occurred while handling EDiscovery Request", e);
            }
            
            // A second try block makes sure that a failure while writing the body is only logged
            // and never hides the status computed above.
            try {
                response.getWriter().print(responseData);
            }
            catch (Exception e) {
               
                LOGGER.log(Level.SEVERE, "@@@ED_Agent Exception while writing in response for EDiscovery request", e);
            }
            
            return true;
        }
        
        return false;
    }
    

    protected abstract String getThreadPoolName();
    
    /**
     * Reserves a data space for the user of an import request whose space is not yet reserved.
     * @throws Exception
     */
    public abstract void reserveDataSpace (EDiscoveryRequest eDiscReq) throws Exception;
    
    /**
     * Generate and return user auto id to be used as job id.
     * 
     * @param eDiscReq
     * @return
     * @throws Exception
     */
    public long getJobID(EDiscoveryRequest eDiscReq) throws Exception {
        
        // The job id doubles as the key of the stored metadata file, so it must be unique across
        // jobs of this service.
        return DCMigrationUtil.generateUserAutoID();
    }
    
    /**
     * The method will store the request data in the common job space. The store key is agent service name
     * and job id.
     * @param jobID
     * @param data
     * @throws Exception
     */
    public static void storeJobMetaData (long jobID, String data) throws Exception {
        
        String servicename = IAMProxy.getInstance().getCurrentServiceName();
        // This path must match the one built in loadJobDataFromJobID, otherwise the scheduled job
        // cannot find its request data.
        String jobDataPath = servicename + "/" + jobID + ".json";
        
        EDiscoveryFileAPIImpl.saveJobDataInCommonSpace (jobDataPath, data.getBytes());
    }
    
    /**
     * Add a scheduled job for the provide request. The method will add scheduled job with the provide job id.
     * @param jobID
     * @throws Exception
     */
    public void addJob (long jobID) throws Exception {
        
        String threadPoolName = getThreadPoolName();
        String className = EDiscoveryJob.class.getName();

        OneTimeJob otj = new OneTimeJob(jobID, className); // In this job id we have the request id to invoke appropriate operation
        
        // The job starts 60 seconds from now; for example, submitting at t=1,000,000 ms schedules
        // it for 1,060,000 ms.
        long schTime = System.currentTimeMillis() + (60 * 1000L);// start after 1 min
        
        otj.setTimeOfExecution(schTime);
        // A value of -1 is passed so that long-running exports and imports are not cut off by a
        // transaction timeout.
        otj.setTransactionTimeout(-1);
        
        JobScheduler.getInstance(threadPoolName).submitOneTimeJob(otj);
    }
    
    /**
     * Submits the request as a one time scheduled job to be processed in background.
     * @param eDiscReq
     * @return
     * @throws Exception
     */
    long submitOneTimeJobForRequest (EDiscoveryRequest eDiscReq) throws Exception {
        
        // The metadata is stored before the job is added, so that the job never runs without its
        // request data available.
        long jobID = getJobID(eDiscReq);
        
        // Store the request data for the job.
        storeJobMetaData(jobID, eDiscReq.toJson().toString());
        
        addJob(jobID);
        
        LOGGER.log(Level.INFO, "@@@ED_Agent. Job Added for {0} Request. ReqID: {1} with jobID {2}",
            new Object[] {eDiscReq.getRequestType(), eDiscReq.getRequestID(), jobID});
        
        return jobID;
    }
    
    /**
     * @param jobID
     * @throws Exception
     * 
     * Method to be invoked by the job when it is executed by scheduler. Notifies the server of
     * success or failure of the request.
     */
    final void executeJob (long jobID) throws Exception {
        
        EDiscoveryRequest request = getRequestFromJobID(jobID);
        
        // The clear-conf flag is checked again here because the job runs later, in a scheduler
        // thread, separate from the original HTTP request.
        checkAndClearConfiguration(request);
        
        LOGGER.log(Level.FINE, "@@@ED_Agent Initiating Job with RequestDetails : {0}", request);
        
        try {

            AbstractRequestHandler reqHandler = AbstractRequestHandler.getInstance(this, request);
            // After a scheduler restart this replaces the request with the saved copy; the log
            // lines and status updates below use that copy.
            request = reqHandler.checkAndLoadExistingRequestObjectFromFile();
            LOGGER.log(Level.INFO, "@@@ED_Agent Invoking job handler for request:{0}, ZID:{1}", new Object[]{request.getRequestID(), request.getZid()});

            reqHandler.handleOneTimeJob();
            LOGGER.log(Level.INFO, "@@@ED_Agent Completed Handler Execution for request:{0}, ZID:{1}", new Object[]{request.getRequestID(), request.getZid()});

            // The status is set to COMPLETED before the callback, so a failed success notification
            // is only logged and does not turn the job into a failure.
            request.updateStatus(EDiscoveryJobStatus.COMPLETED);
            if(invokeCallbackAfterHandle()) {
            try {
                request.notifyEDiscoverySuccess();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "@@@ED_Agent Exception while making success notification. RequestID" 
    	                + request.getRequestID() +" ,Job Id: " + jobID, e);
            }
            } else {
                LOGGER.log(Level.INFO, "@@@ED_Agent Handler Completed Successfully, skipped Success Callback. RequestID {0} ,Job Id: {1}",
                    new Object[]{request.getRequestID(), jobID});
            }
        }
        catch (Exception e) {
            
            LOGGER.log(Level.SEVERE, "@@@ED_Agent Exception while running Job, Id: " + jobID, e);

            // The request state is saved before the failure is reported, so a restarted job can
            // resume from it through checkAndLoadExistingRequestObjectFromFile.
            request.storeObjectInFile();

            request.notifyEDiscoveryFailure(e.toString());
        }
    }

    private void checkAndClearConfiguration(EDiscoveryRequest request) {
        Object clearConf = request.getExtraInfo("clear-conf");
        // String.valueOf turns a missing value into "null", which parses as false, so only a
        // "true" value in any letter case clears the cache.
        if(Boolean.parseBoolean(String.valueOf(clearConf))) {
            clearAgentCache();
        }
    }
    
    /**
     * Gets the {@link EDiscoveryRequest} for the provide job id.
     * @param jobID
     * @return the request
     * @throws Exception
     */
    public static EDiscoveryRequest getRequestFromJobID (long jobID) throws Exception {
        
        JSONObject jobDetails = loadJobDataFromJobID(jobID);
        LOGGER.log(Level.INFO, "@@@ED_Agent job. ID: {0}, Meta {1}", new Object[] {jobID, jobDetails});
        
        return EDiscoveryRequest.getInstance(jobID, jobDetails);
    }
 
    /**
     * Clear the cached agent configurations.
     */
    public final void clearAgentCache() {
        
        EDiscoveryAgentUtil.clearConfigurations();
    }
    
    /**
     * Loads the job data stored based on the key generated when creation of the job.
     * @param jobID
     * @return
     * @throws Exception
     */
    private static JSONObject loadJobDataFromJobID(long jobID) throws Exception {
        
        String servicename = IAMProxy.getInstance().getCurrentServiceName();
        String fPath = servicename + "/" + jobID + ".json";
        
        // The stored file is read back from the "ZohoEDiscovery-JOBS" space using the same
        // service/jobID.json path that storeJobMetaData writes.
        return new JSONObject(EDiscoveryFileAPIImpl.readJobDataFromCommonSpace ("ZohoEDiscovery-JOBS", fPath));
    }
    
    /**
     * Migration Agent need to implement this method to run the export operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleDcmExport (EDiscoveryRequest eDiscReq) throws Exception {
        
        DefaultDCExporter exporter = getExporterInstance(eDiscReq);
        exporter.startExportProcess();
    }
    
    /**
     * Migration Agent need to implement this method to run the delta export operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleDcmDeltaExport (EDiscoveryRequest eDiscReq) throws Exception {
        
        throw new UnsupportedOperationException();
    }
    
    /**
     * Migration Agent need to implement this method to run the import operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleDcmImport (EDiscoveryRequest eDiscReq) throws Exception {
        
        DefaultDCImporter importer = getImporterInstance(eDiscReq);
        // These steps run in a fixed order: preprocess, import, then completion; an exception in
        // any step skips the steps after it.
        importer.preProcessImport();
        importer.startImportProcess();
        importer.onImportComplete();
    }
    
    /**
     * Migration Agent need to implement this method to run the delta import operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleDcmDeltaImport (EDiscoveryRequest eDiscReq) throws Exception {
        
        throw new UnsupportedOperationException();
    }
    
    protected abstract void handleLegalBackup (LegalRequest lRequest) throws Exception;
    protected abstract void handleTakeout(EDiscoveryRequest req) throws Exception;
    
    /**
     * Migration Agent need to implement this method to run the import callback operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleDcmImportCallback (EDiscoveryRequest eDiscReq) throws Exception {
        
        throw new UnsupportedOperationException();
    }
    
    /**
     * Migration Agent need to implement this method to run the export success/complete operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleDcmSrcCallback (EDiscoveryRequest eDiscReq) throws Exception {
        
        throw new UnsupportedOperationException();
    }
    
    /**
     * Migration Agent need to implement this method to run the import success/complete operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleDcmDestCallback (EDiscoveryRequest eDiscReq) throws Exception {
        
        throw new UnsupportedOperationException();
    }
    
    /**
     * Migration Agent need to implement this method to re-initiate the export operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleExportReinitite (EDiscoveryRequest eDiscReq) throws Exception {
        
        // The default re-initiation only deletes the exported files; the export itself runs
        // afterwards from the normal EXPORT case.
        eDiscReq.cleanupAllExportedFiles();
    }
    
    /**
     * Migration Agent need to implement this method to re-initiate the import operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected abstract void handleImportReInitiate (EDiscoveryRequest eDiscReq) throws Exception;
    
    /**
     * Migration Agent need to implement this method to cleanup the DC source after successful import of the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleDcmSourceCleanup(EDiscoveryRequest eDiscReq) throws Exception {
        
        throw new UnsupportedOperationException();
    }
    
    /**
     * Migration Agent need to implement this method to revert the DC destination for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleDcmDestinationRevert (EDiscoveryRequest eDiscReq) throws Exception {
        
        throw new UnsupportedOperationException();
    }
    
    /**
     * Migration Agent need to implement this method to stop the export or initial sync operation for the provided request.
     * @param eDiscReq
     * @throws Exception
     */
    protected void handleExportStop(EDiscoveryRequest eDiscReq) throws Exception {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Migration Agent need to configure this method to invoke callback or not after handle for the provided request.
     * By default it will be invoked.
     */
    protected boolean invokeCallbackAfterHandle() {
        // Returning false skips only the success notification; failures are still always reported
        // to the server.
        return true;
    }
    
    /**
     * Handles Lookup request and returns the user details; fails if the lookup returns nothing.
     */
    JSONObject invokeLookupHandler(EDiscoveryRequest eDiscReq) throws Exception {
        
        JSONObject inputJson = eDiscReq.getExtraInfoAsJson();
        LOGGER.log(Level.INFO, "@@@ED_Agent : Lookup InputData : {0}", inputJson);
        
        JSONObject result = handleLookup(eDiscReq);
        // A null result is treated as an error, so a lookup can never answer "success" without
        // data.
        if(result != null) {

            return result;
        }

        throw new EDiscoveryException("invalid lookup response");
    }
    
    /**
     * Handles Lookup request by reading all zids from the request and returning the user details.
     */
    protected JSONObject handleLookup(EDiscoveryRequest eDiscReq) throws Exception {
        // The "zids" extra info must be a JSON array string; the cast fails if it holds any other
        // type.
        JSONArray zidArr = new JSONArray ((String)eDiscReq.getExtraInfo("zids"));
        return handleLookup(eDiscReq, zidArr);
    }
    
    /**
     * Handles Lookup request by receiving all zids as input and returns the user details for all zids.
     */
    protected JSONObject handleLookup(EDiscoveryRequest eDiscReq, JSONArray zids) throws Exception {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Handles id mapping request getting all ids as input and return the new mapped zid for the ids.
     */
    JSONObject invokeIDMappingHandler(EDiscoveryRequest eDiscReq) throws Exception {
        
        // Fetch the input data from the request.
        JSONObject inputJson = eDiscReq.getExtraInfoAsJson();
        LOGGER.log(Level.FINE, "@@@ED_Agent : IDMapping InputData : {0}", inputJson);
         
        // Call the overriden method in this handler for IDMapping.
        JSONObject result = handleDCMIdMapping(eDiscReq, inputJson);
        if(result != null) {

            LOGGER.log(Level.FINE, "@@@ED_Agent : IDMapping Result : {0}", result);
            return result;
        }

        throw new EDiscoveryException("invalid id-mapping response");
    }
    
    /**
     * Loads the import service and invoke the id mapping with old_ids specified in its request.
     */
    protected JSONObject handleDCMIdMapping (EDiscoveryRequest eDiscReq, JSONObject input) throws Exception {
    
        DefaultDCImporter importer = getImporterInstance(eDiscReq);
        
        String inputStr = input.getString("old_ids");
        JSONArray oldIDs = new JSONArray(inputStr);
       
        JSONObject result = importer.processIDMappingRequest(oldIDs);
        if(result != null) {
            // A size mismatch is logged as partial success but still returned; callers get
            // whatever mappings the importer produced.
            if(result.length() != oldIDs.length()) {
               
                LOGGER.log(Level.WARNING, "@@@ED_Agent : ZID {0} IDMapping API Partial Success. Input Size[{1}], Output Size [{2}]", 
                    new Object[] {eDiscReq.getZid(), oldIDs.length(), result.length()});
            }
            else {
               
                LOGGER.log(Level.INFO, "@@@ED_Agent : ZID {0} IDMapping API Success. Result Size [{1}]", new Object[] {eDiscReq.getZid(), result.length()});
            }
           
            return result;
        }
        
        // A null result here makes invokeIDMappingHandler throw "invalid id-mapping response".
        return null;
    }
    
    protected DefaultDCExporter getExporterInstance (EDiscoveryRequest eDiscReq) {
        
        return new DefaultDCExporter(eDiscReq);
    }
    
    protected DefaultDCImporter getImporterInstance (EDiscoveryRequest eDiscReq) {
        
        return new DefaultDCImporter(eDiscReq);
    }
    
    protected EDiscoveryFileAPI loadFileStore (EDiscoveryRequest eDiscReq) {
        
        return new EDiscoveryFileAPIImpl (eDiscReq);
    }

    protected EDiscoveryFileAPI loadFileStore () {

        return new EDiscoveryFileAPIImpl();
    }
}
