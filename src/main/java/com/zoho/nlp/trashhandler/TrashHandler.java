package com.zoho.nlp.trashhandler;

import com.zoho.nlp.NLPDetails;

/**
 * Records which entities of a question were left out of its interpretation; the class is named
 * by the NLP_TRASH_HANDLER setting (see NLPUtil.getNLPTrashHandler).
 */
public interface TrashHandler {

    /**
     * Implementations must use this exact method name, spelling included.
     */
    public void updateThrashedEntities(NLPDetails nlpDetails, Long dbID, Long clusterID, Long tableID);
}
