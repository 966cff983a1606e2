package com.zoho.nlp.engine;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.resource.NLPResourceExceptions;

import java.util.Map;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

/**
 * Part-of-speech tags of tokens from the loaded POS model (the one at index 0, else the first).
 */
public class POSTagger {

    public String[] tag(Map<Integer, POSModel> posModels, String[] tokens) throws NLPException {
        POSModel posModel = null;
        if (posModels != null) {
            // Index 0 is taken when present, else whichever model the map iterates first.
            posModel = posModels.containsKey(0) ? posModels.get(0) : posModels.values().stream().findFirst().orElse(null);
        }
        // A null or empty map, or a null model at index 0, ends here.
        if (posModel == null) {
            throw new NLPException(NLPResourceExceptions.POS_MODEL_NOT_LOADED);
        }
        return new POSTaggerME(posModel).tag(tokens);
    }
}
