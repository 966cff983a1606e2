/*
 * Routes data-centre migration requests by their DCMType subtype. handleRequest answers lookup,
 * stop and id-mapping requests within the same call and turns every other subtype into a scheduled
 * job whose id it returns. When that job later runs, AbstractEDiscoveryHandler.executeJob calls
 * handleOneTimeJob, which first performs any re-initiate step and then dispatches to the matching
 * handler hook.
 */
package com.zoho.accounts.ediscovery.agent;

import com.zoho.accounts.ediscovery.common.EDUtil;
import com.zoho.accounts.ediscovery.common.EDUtil.DCMType;
import com.zoho.accounts.ediscovery.common.EDUtil.InitiateType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The DCMRequestHandler will invoke respective DC actions for specific requests.
 *
 */
public class DCMRequestHandler extends AbstractRequestHandler {
    private static final Logger LOGGER = Logger.getLogger(DCMRequestHandler.class.getName());

    DCMRequestHandler(AbstractEDiscoveryHandler handler, EDiscoveryRequest eDiscReq) {
        super(handler, eDiscReq);
    }

    @Override
    protected String getUserSpaceID() throws Exception{
        
        // Besides returning the space id, import subtypes reserve the user's data space here when
        // it is not yet reserved; validateRequest reaches this for every non-lookup request, so
        // the reservation happens before the request is handled.
        String spaceID = super.getUserSpaceID();
        DCMType dcmType = (DCMType) request.getRequestSubType();
        
        if(dcmType.isImport() && !EDUtil.isDataSpaceReserved(spaceID)) {
            handler.reserveDataSpace(request);
        }
        
        return spaceID;
    }
    
    

    @Override
    EDiscoveryRequest checkAndLoadExistingRequestObjectFromFile() throws Exception {
        
        // A re-initiated request keeps the freshly received request instead of resuming from a
        // request file saved by an earlier run.
        if(request.getInitiateType().isReInit()) {
            
            return request;
        }
        
        return super.checkAndLoadExistingRequestObjectFromFile();
    }

    @Override
    JSONObject handleRequest() throws Exception {
        
        DCMType dcmType = (DCMType)request.getRequestSubType();
        
        // Subtypes not listed here fall through to job submission; STOP returns null, so handle()
        // writes no message field.
        switch (dcmType) {
            case LOOKUP: return handler.invokeLookupHandler(request);
            case STOP: handler.handleExportStop(request); return null;
            case ID_MAPPING: return handler.invokeIDMappingHandler(request);
        }

        // add scheduled job for it
        long jobID = handler.submitOneTimeJobForRequest(request);
        
        // For job 42 the caller receives {"job_id": 42}.
        return new JSONObject().put(JOB_ID_KEY, jobID);
    }

    @Override
    public void handleOneTimeJob() throws Exception {
        
        DCMType dcmType = (DCMType) request.getRequestSubType();
        
        InitiateType initType = request.getInitiateType();
        // The re-initiate step runs before the main action of the same subtype, so by default
        // exported files are removed before an export starts again.
        if(initType.isReInit()) {
            handleReinitiate (dcmType);
        }
        
        // Subtypes with no case here, such as LOOKUP, do nothing when run as a job.
        switch (dcmType) {
               
            case EXPORT: handler.handleDcmExport(request); break;
            case DELTA_EXPORT: handler.handleDcmDeltaExport(request); break;
            case IMPORT: handler.handleDcmImport(request); break;
            case DELTA_IMPORT: handler.handleDcmDeltaImport(request); break;
            case IMPORT_CALLBACK: 
                handler.handleDcmImportCallback(request);
                break; 
            case SRC_CALLBACK:
                handler.handleDcmSrcCallback(request);
                break;
            case DEST_CALLACK:
                handler.handleDcmDestCallback(request);
                break;
            case SRC_CLEANUP:
                handler.handleDcmSourceCleanup(request);
                break;
            case DEST_CLEANUP:
                handler.handleDcmDestinationRevert(request);
                break;
        }
    }
    
    public void handleReinitiate (DCMType dcmType) throws Exception {
        
        LOGGER.log(Level.INFO, "@@@ED_Agent invoked handle reinitiate for ZID:{0}", request.getZid());
        
        if(dcmType.isExport()) {
            handler.handleExportReinitite(request);
        }
        else if(dcmType.isImport()) {
            handler.handleImportReInitiate(request);
        }
    }
}
