/*
 * Builds the per-token features that the OpenNLP name finder reads for the date detector. The
 * constructor resets the static training flag and token class map shared through
 * CustomTokenClassFeature, and init then sets them from the thread's dictionary holder. For
 * training to see the map, init must run after construction, and a later construction resets it
 * for every generator. createFeatures reads each token's class through that shared state.
 */
package com.zoho.nlp.translation.translator.datedetector.features;

import com.zoho.nlp.DictionaryHolder;
import com.zoho.nlp.threadlocal.NLPThreadLocal;

import java.util.List;
import java.util.Map;

import opennlp.tools.util.InvalidFormatException;
import opennlp.tools.util.StringUtil;
import opennlp.tools.util.featuregen.CustomFeatureGenerator;
import opennlp.tools.util.featuregen.FeatureGeneratorResourceProvider;

/**
 * Token features of the date detector: the word's class (CustomTokenClassFeature), optionally
 * the word with its class, and the word itself except for plain numbers. While training, the
 * classes come from the loaded token class map.
 */
public class CustomTokenFeature extends CustomFeatureGenerator {

    /**
     * When true, the w= feature is lowercased and left out for tokens classed num, 2d or 4d; when
     * false, the token is added exactly as written whatever its class.
     */
    private final boolean lowercase;
    private final boolean generateWordAndClassFeature;

    /**
     * Default: no w&c= feature, lowercased words.
     */
    public CustomTokenFeature() {
        this(false, true);
    }

    public CustomTokenFeature(boolean generateWordAndClassFeature, boolean lowercase) {
        this.lowercase = lowercase;
        this.generateWordAndClassFeature = generateWordAndClassFeature;
        CustomTokenClassFeature.setIsTraining(Boolean.FALSE);
        CustomTokenClassFeature.setTokenClassFeaturesMap(null);
    }

    @Override
    public void createFeatures(List<String> features, String[] tokens, int index, String[] preds) {
        String wordClass = CustomTokenClassFeature.tokenFeature(tokens[index]);
        features.add("wc=" + wordClass);
        if (generateWordAndClassFeature) {
            features.add("w&c=" + StringUtil.toLowerCase(tokens[index]) + "," + wordClass);
        }
        // Example: with lowercase on, a token classed 4d yields only wc=4d (plus w&c= when
        // enabled), so no feature carries the number itself.
        if (!lowercase) {
            features.add("w=" + tokens[index]);
        } else if (!wordClass.equals("num") && !wordClass.equals("2d") && !wordClass.equals("4d")) {
            features.add("w=" + StringUtil.toLowerCase(tokens[index]));
        }
    }

    /**
     * Training mode (and the token class map) is taken from the thread's dictionary holder.
     */
    @Override
    public void init(Map<String, String> properties, FeatureGeneratorResourceProvider resourceProvider) throws InvalidFormatException {
        Object dictionaryHolder = NLPThreadLocal.getAttribute("NLP_THREADLOCAL_DICTIONARY_HOLDER");
        // Training holds only when the attribute is a DictionaryHolder whose mode is Boolean.TRUE;
        // a missing attribute or a null mode counts as not training.
        boolean isTraining = dictionaryHolder instanceof DictionaryHolder && Boolean.TRUE.equals(((DictionaryHolder) dictionaryHolder).getTrainingMode());
        CustomTokenClassFeature.setIsTraining(isTraining);
        // Outside training the map is null; in training it is whatever TokenClassLoader last
        // loaded, which is empty if nothing was loaded.
        CustomTokenClassFeature.setTokenClassFeaturesMap(isTraining ? TokenClassLoader.getTokenClassFeatureMap() : null);
    }

    /**
     * No adaptive data is kept, so both hooks do nothing.
     */
    @Override
    public void updateAdaptiveData(String[] tokens, String[] outcomes) {
    }

    @Override
    public void clearAdaptiveData() {
    }
}
