/*
 * Routes takeout requests by subtype: lookups return the lookup result, stop ends the export and
 * returns null, and every other subtype is submitted as a one-time job and answered with its
 * job_id. When the job runs, only the export subtype triggers the takeout; other subtypes finish
 * without work.
 */
package com.zoho.accounts.ediscovery.agent;

import com.zoho.accounts.ediscovery.common.EDUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class TakeoutRequestHandler extends AbstractRequestHandler {

    public static final Logger LOGGER = Logger.getLogger(TakeoutRequestHandler.class.getName());

    TakeoutRequestHandler(AbstractEDiscoveryHandler handler, EDiscoveryRequest request) {
        super(handler, request);
    }


    @Override
    JSONObject handleRequest() throws Exception {
        EDUtil.TakeoutType takeoutType = (EDUtil.TakeoutType)request.getRequestSubType();
        switch(takeoutType) {
            case LOOKUP:
                return handler.invokeLookupHandler(request);

            case STOP:
                handler.handleExportStop(request);
                return null;

            // The job runs later through handleOneTimeJob, so the response carries only the ID.
            default:
                long jobID = handler.submitOneTimeJobForRequest(request);
                return new JSONObject().put("job_id", jobID);
        }
    }

    @Override
    void handleOneTimeJob() throws Exception {
        EDUtil.TakeoutType takeoutType = (EDUtil.TakeoutType)request.getRequestSubType();
        switch(takeoutType) {
            case EXPORT:
                handler.handleTakeout(request);
                break;
        }
    }
}
