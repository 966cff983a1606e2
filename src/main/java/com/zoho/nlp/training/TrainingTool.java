/*
 * Runs one training task: it picks a resource loader, consumes the runner's bookkeeping
 * parameters, lets the loader prepare resources, turns the remaining parameters into a
 * command-line style array, and calls the static main method of the class named by the class
 * parameter. The constructor must run before train, and train sets the loader's directories before
 * loadTrainingResources uses them. Each call opens a thread-local scope holding a DictionaryHolder
 * and closes it in finally, even when training throws.
 */
package com.zoho.nlp.training;

import com.zoho.nlp.DictionaryHolder;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.threadlocal.NLPThreadLocal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrainingTool {

    private final static Logger LOGGER = Logger.getLogger(TrainingTool.class.getName());

    private final TrainingResourceLoader trainerClass;

    public TrainingTool(HashMap<String, String> trainingParams) throws Exception {
        
        // The loader class key is removed here, so it never reaches the argument array.
        if (trainingParams.containsKey(TrainingConstants.TRAINING_PARAM_TRAINING_CLASS)) {
            String className = trainingParams.get(TrainingConstants.TRAINING_PARAM_TRAINING_CLASS);
            trainingParams.remove(TrainingConstants.TRAINING_PARAM_TRAINING_CLASS);
            this.trainerClass = (TrainingResourceLoader) Class.forName(className).newInstance();
        } else {
            this.trainerClass = new TrainingResourceLoader();
        }

        this.trainerClass.setTrainingParams(trainingParams);

    }

    public Pair<String,Boolean> train() throws Exception {

        Pair<String,Boolean> result=null;
        
        try {
            NLPThreadLocal.init();
            DictionaryHolder trainingDictHolder=new DictionaryHolder(Boolean.TRUE);
            NLPThreadLocal.setAttribute("NLP_THREADLOCAL_DICTIONARY_HOLDER",trainingDictHolder);
            
            // Each getTrainingParam call also removes its key, so the type, directories, class and
            // trainer are absent from the loop below.
            String trainingType = trainerClass.getTrainingParam(TrainingConstants.TRAINING_PARAM_TRAINING_TYPE);
            LOGGER.log(Level.INFO,"Started Training the Model for : {0}", trainingType);

            String trainingDir = trainerClass.getTrainingParam(TrainingConstants.TRAINING_PARAM_SRC_DIR);
            String modelDir = trainerClass.getTrainingParam(TrainingConstants.TRAINING_PARAM_MODELS_DIR);

            trainerClass.setModelDir(modelDir);
            trainerClass.setTrainingDir(trainingDir);

            String mainClassName = trainerClass.getTrainingParam(TrainingConstants.TRAINING_PARAM_CLASS);

            Class<?> cls = Class.forName(mainClassName);
            Method meth = cls.getMethod("main", String[].class);

            ArrayList<String> trainingParamsArr = new ArrayList<>();
            
            // The trainer value is added before the loop, so it leads the array with no flag.
            if (trainerClass.getTrainingParams().containsKey(TrainingConstants.TRAINING_PARAM_TRAINER)) {
                String trainerName = trainerClass.getTrainingParam(TrainingConstants.TRAINING_PARAM_TRAINER);
                trainingParamsArr.add(trainerName);
            }

            // Must run after the directories are set and before the loop, because it may remove
            // annfile, txtfile and nlpCoreImplClass, and the loop forwards whatever remains.
            trainerClass.loadTrainingResources();
            
            // HashMap order is unspecified, so the flag pairs reach main in no fixed order.
            Iterator iterator = trainerClass.getTrainingParams().entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                String key = (String) pair.getKey();
                String value = (String) pair.getValue();
                Boolean flag = Boolean.TRUE;

                if (key.equals(TrainingConstants.TRAINING_PARAM_LANGUAGE) || 
                    key.equals(TrainingConstants.TRAINING_PARAM_RECURSIVE) || 
                    key.equals(TrainingConstants.TRAINING_PARAM_ALPHANUM_OPT) || 
                    key.equals(TrainingConstants.TRAINING_PARAM_ENCODING) || 
                    key.equals(TrainingConstants.TRAINING_PARAM_FACTORY) || 
                    key.equals(TrainingConstants.TRAINING_PARAM_SEQUENCE_CODEC) || 
                    key.equals(TrainingConstants.TRAINING_PARAM_FEATUREGEN_DOCCAT)){
                    flag = false;//Should not convert to relative path
                } else if (key.equals(TrainingConstants.TRAINING_PARAM_MODEL)) {
                    value = TrainNLPModels.getRelativePath(modelDir, value);
                    flag = false;
                } else {
                    // Any other value is treated as a path under the source directory, so
                    // data=ner/train.txt with srcDir /data becomes -data /data/ner/train.txt.
                    value = TrainNLPModels.getRelativePath(trainingDir, value);
                }
                
                key = TrainingConstants.HYPHEN + key;
                trainingParamsArr.add(key);
                trainingParamsArr.add(value);
            }

            String[] params = trainingParamsArr.toArray(new String[trainingParamsArr.size()]);

            NLPResource nlpResource=NLPResourceManager.getNLPResource();
            nlpResource.updateDynamicProp(trainerClass.getNlpPropertiesMap());
            
            // main is invoked statically with the array as its single argument; an exception it
            // throws arrives wrapped in InvocationTargetException and propagates.
            meth.invoke(null, new Object[]{params});
            
            // Success is the only outcome returned; a failure leaves by exception instead of a
            // false flag.
            result=new Pair<>(trainingType,Boolean.TRUE);
            
            LOGGER.log(Level.INFO,"Model training completed");
            
        } catch(Exception ex){
            throw ex;
        }finally{
            NLPThreadLocal.close();
        }
     
        return result;
    }

}
