/*
 * Routes legal requests by their subtype: lookups are answered directly, stop halts a running
 * export, and any other subtype is queued as a one-time job whose ID is returned. When that job
 * later runs, handleOneTimeJob performs the legal backup only for the export subtype.
 */
package com.zoho.accounts.ediscovery.agent;

import com.zoho.accounts.ediscovery.common.EDUtil;

import org.json.JSONObject;

public class LegalRequestHandler extends AbstractRequestHandler {

    LegalRequestHandler(AbstractEDiscoveryHandler handler, EDiscoveryRequest request) {
        super(handler, request);
    }

    @Override
    JSONObject handleRequest() throws Exception {
        EDUtil.LegalType legalType = (EDUtil.LegalType)request.getRequestSubType();
        switch (legalType) {
        case LOOKUP:
            return handler.invokeLookupHandler(request);
        case STOP:
            handler.handleExportStop(request);
            return null;
        default:
            long jobID = handler.submitOneTimeJobForRequest(request);
            return new JSONObject().put("job_id", jobID);
        }
    }

    @Override
    void handleOneTimeJob() throws Exception {
        EDUtil.LegalType legalType = (EDUtil.LegalType)request.getRequestSubType();
        switch (legalType) {
            // The request must be a LegalRequest here; other subtypes do nothing.
            case EXPORT:
                handler.handleLegalBackup((LegalRequest) request);
                break;
        }
    }
}
