package com.zoho.accounts.ediscovery.agent;

import com.zoho.accounts.ediscovery.common.EDiscoveryException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The AbstractRequestHandler will invoke respective handling class for specific requests
 *
 */
public abstract class AbstractRequestHandler {
    
    private static final Logger LOGGER = Logger.getLogger(AbstractRequestHandler.class.getName());
    
    public static final String JOB_ID_KEY = "job_id";
    
    protected EDiscoveryRequest request;
    protected AbstractEDiscoveryHandler handler;

    AbstractRequestHandler (AbstractEDiscoveryHandler handler, EDiscoveryRequest request) {
        
        this.request = request;
        this.handler = handler;
    }
    
    /**
     * Find suitable user space id for the request, as provided by the handler.
     * @return user space id
     */
    protected String getUserSpaceID() throws Exception{
        
        return handler.getUserSpaceID(request);
    }
    
     abstract JSONObject handleRequest() throws Exception;
    
     abstract void handleOneTimeJob() throws Exception;
    
    /**
     * Returns the request handler based on the type of request received from server.
     * @param eDiscReq
     * @return
     */
    public static AbstractRequestHandler getInstance (AbstractEDiscoveryHandler handler, EDiscoveryRequest eDiscReq) throws EDiscoveryException {
        
        // An unknown request type raises EDiscoveryException, which validateRequest and handle
        // turn into a rejection or a "failure" status.
        switch(eDiscReq.getRequestType()) {
            case DCM :  return new DCMRequestHandler(handler, eDiscReq);
            case LEGAL:
                return new LegalRequestHandler(handler, eDiscReq);
            case TAKEOUT:
                return new TakeoutRequestHandler(handler, eDiscReq);
                default: throw new EDiscoveryException("unsupported request type:" + eDiscReq.getRequestType());
        }
    }
    
    /**
     * checks if the request object file is already exists. This can happen due to schedules restarting the job,
     * so the handler can resume from where it left off.
     * @throws Exception
     */
    EDiscoveryRequest checkAndLoadExistingRequestObjectFromFile () throws Exception {
        
        // The schedule have restarted the job. Lets load the request object from file which is already used by previous job execution.
        if(request.isMetaFileExists()) {
            EDiscoveryRequest existingRequestObj = EDiscoveryRequest.readRequestDataFromFile(request);
            // The loaded copy is marked as restarted so that downstream handlers can tell a
            // resumed run apart from a first run.
            existingRequestObj.setRestarted();
            LOGGER.log(Level.INFO, "@@@ED_Agent Using existing request file due to schedule restart for RequestID:{0}", existingRequestObj.getRequestID());
            // The field is replaced as well, so later calls on this handler work on the loaded
            // object.
            request = existingRequestObj;
        }
        
        return request;
    }
}
