package com.zoho.nlp.translation.translator.numericdetector.features;

import com.zoho.nlp.DictionaryHolder;
import com.zoho.nlp.threadlocal.NLPThreadLocal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import opennlp.tools.util.InvalidFormatException;
import opennlp.tools.util.StringUtil;
import opennlp.tools.util.featuregen.CustomFeatureGenerator;
import opennlp.tools.util.featuregen.FeatureGeneratorResourceProvider;

/**
 * The training flag and token class map live in static state on CustomTokenClassFeature, so they
 * are shared by every instance.
 */
public class CustomTokenFeature extends CustomFeatureGenerator{

	private static final Logger LOGGER = Logger.getLogger(CustomTokenFeature.class.getName()); 

    private boolean lowercase;
    private boolean generateWordAndClassFeature;
    
    /**
     * Initializes the {@link CustomTokenFeature} with enabled `lowercase` and disabled
     * `word and class feature`.
     */
    public CustomTokenFeature() {
        this(false, true);
    }

    /**
     * Initializes the {@link CustomTokenFeature} with the given parameters.
     *
     * @param generateWordAndClassFeature If true the word and class feature is generated.
     * @param lowercase If true the feature is generated for a lower cased variant
     *                  of the token.
     */
    public CustomTokenFeature(boolean generateWordAndClassFeature, boolean lowercase) {
        this.lowercase = lowercase;
        this.generateWordAndClassFeature = generateWordAndClassFeature;
        
        
        //if for dev mode FALSE will be passed and if we train TRUE will be passed
        CustomTokenClassFeature.setIsTraining(Boolean.FALSE);
        // Each construction resets the shared state to non-training with no map. init runs after
        // this and may switch training back on, so that order matters.
        CustomTokenClassFeature.setTokenClassFeaturesMap(null);
    }

    /**
     * Calculates the features for the token with the given index and adds
     * them to the feature list.
     *
     * @param features The list of features to which the new generated features
     *                 are added.
     * @param tokens   The array of tokens of the sequence to which the token with
     *                 the given
     *                 index belongs.
     * @param index    The index of the token which is used to generate features.
     * @param preds    The previous predictions of the token classes.
     */
    public void createFeatures(List<String> features, String[] tokens, int index, final String[] preds) {
    	
    	// The word class is always emitted. The other features depend on the two flags.
    	String wordClass = CustomTokenClassFeature.tokenFeature(tokens[index]);
    	features.add("wc=" + wordClass);
    	
        if (generateWordAndClassFeature) {
            features.add("w&c=" + StringUtil.toLowerCase(tokens[index]) + "," + wordClass);
        }
        
        if (lowercase) {
            
        	//Ignore adding word feature for num, 2d & 4d. only word class feature is enough.
        	if((!(wordClass.equals("num"))) && (!(wordClass.equals("2d"))) && (!(wordClass.equals("4d"))))
        		features.add("w=" + StringUtil.toLowerCase(tokens[index]));
        	
        } 
        else {
            // When lowercase is off, the raw token is added even for the num, 2d and 4d classes.
            features.add("w=" + tokens[index]);
        }
    }
	
	
	
    @Override
    public void init(Map<String, String> properties, FeatureGeneratorResourceProvider resourceProvider)
        throws InvalidFormatException {
        
    	Boolean isTraining = Boolean.FALSE;
        HashMap<String, String> tokenClassFeaturesMap = null;
        //have to call the map from NLP threadlocal here
        Object tmpoDictObj = NLPThreadLocal.getAttribute("NLP_THREADLOCAL_DICTIONARY_HOLDER");
		
		// Training is only turned on when the thread-local holds a DictionaryHolder whose training
		// flag is true. In every other case isTraining stays false and the map stays null.
		if (tmpoDictObj != null && tmpoDictObj instanceof DictionaryHolder) {
			Boolean trainingMode = ((DictionaryHolder) tmpoDictObj).getTrainingMode(); 
			if(trainingMode != null && trainingMode) {	
				isTraining = Boolean.TRUE;
				tokenClassFeaturesMap = new HashMap<String, String>();
				tokenClassFeaturesMap = TokenClassLoader.getTokenClassFeatureMap();
			}
		}
		    
		// Both values are written even when not training, so a map left by an earlier training
		// init is cleared.
		CustomTokenClassFeature.setIsTraining(isTraining);
		CustomTokenClassFeature.setTokenClassFeaturesMap(tokenClassFeaturesMap);
    }

	
    @Override
    public void updateAdaptiveData(String[] tokens, String[] outcomes) {
        // no data to update
    }

    @Override
    public void clearAdaptiveData() {
        // no data to clear
    }
}
