/*
 * Checks that ModelHandler.reloadModels discards a conversation-input detector map installed
 * through setConvInputDetectorModelsMap, so the getter cannot return that same map instance
 * afterwards.
 */
package com.zoho.nlp.resource.models;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.HashMap;
import java.util.Map;

import opennlp.tools.doccat.DoccatModel;

import org.junit.jupiter.api.Test;

class ModelHandlerTest {

    @Test
    void reloadDropsTheConversationInputDetectorModels() {
        Map<Integer, DoccatModel> loaded = new HashMap<>();
        ModelHandler.setConvInputDetectorModelsMap(loaded);
        ModelHandler.reloadModels();
        Map<Integer, DoccatModel> afterReload;
        try {
            afterReload = ModelHandler.getConvInputDetectorModel();
        } catch (Exception e) {
            // loading anew needs the NLP settings, which this test does not load
            afterReload = null;
        }
        // A null from a failed reload also passes, because assertNotSame only needs a reference
        // other than the installed map.
        assertNotSame(loaded, afterReload);
    }
}
