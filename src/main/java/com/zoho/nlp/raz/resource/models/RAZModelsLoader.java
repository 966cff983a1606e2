/*
 * Loads the models and configuration that RAZ needs, in a fixed sequence of static loader calls.
 */
package com.zoho.nlp.raz.resource.models;

import com.zoho.nlp.raz.autosuggestion.phrasepredictor.markov.MarkovModelLoader;
import com.zoho.nlp.raz.autosuggestion.suggester.reportstype.ReportsTypeLoader;
import com.zoho.nlp.raz.querysuggestion.util.TemplateHandler;
import com.zoho.nlp.raz.service.ServiceConfLoader;
import com.zoho.nlp.resource.models.ModelLoader;
import com.zoho.nlp.wordprediction.ndfa.NDFATransitionLoader;

public class RAZModelsLoader {
    /**
     * Each loader runs in turn, and an exception from any step stops all later steps, including
     * the service-conf and model loads.
     */
    public void loadModels() throws Exception {
        MarkovModelLoader.loadMarkovModels();
        NDFATransitionLoader.loadNDFAModel();
        ReportsTypeLoader.loadReportsType();
        TemplateHandler.loadTemplates();
        ServiceConfLoader.loadServiceConf();
        ModelLoader.loadConvNERModels();
        ModelLoader.loadConvInputDetectorModel();
    }
}
