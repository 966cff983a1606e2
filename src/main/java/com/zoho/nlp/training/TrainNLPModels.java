package com.zoho.nlp.training;

import com.zoho.nlp.NLPConstants;
import com.zoho.nlp.dataholder.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For training  the NLP models.
 */
public class TrainNLPModels {

    private final static Logger LOGGER = Logger.getLogger(TrainNLPModels.class.getName());

    /**
     * Expects three arguments: source dir, models dir, and the TrainerTypes class name, then
     * optionally the trainer types to train in place of the class's list. Only an empty array is
     * rejected; fewer than three throws ArrayIndexOutOfBoundsException on the later reads.
     */
    public static void main(String args[]) throws Exception {
        if(args.length ==0){
            throw new Exception("No Arguments passed for Training");
        }
        String srcDir= args[0].trim();
        String modelsDir=args[1].trim(); 
        String trainerTypesClassName = args[2].trim();
        // The trainers write their models into this directory but do not create it.
        new File(modelsDir).mkdirs();

        // The named class must have a public no-arg constructor and implement TrainerTypes, or
        // this throws before any training starts.
        TrainerTypes trainerTypesClass = (TrainerTypes) Class.forName(trainerTypesClassName).newInstance();
        String[] trainerTypesArr = trainerTypesClass.getTrainerTypes();
        if (args.length > 3) {
            trainerTypesArr = Arrays.copyOfRange(args, 3, args.length);
        }
        ArrayList<Pair<String,Boolean>> taskResults=new ArrayList<>();
        
        // Set before the loop so every trainer run in this process sees training mode.
        NLPConstants.isTraining=Boolean.TRUE;
        
        // Trainers run one after another in array order. An exception from any of them ends the
        // whole run, so later types are not trained and no results are logged.
        for (String trainerType : trainerTypesArr) {
            HashMap<String,String> trainingParamsMap=getTrainingParams(srcDir,trainerType,modelsDir);
            TrainingTool trainingTool = new TrainingTool(trainingParamsMap);
            Pair<String,Boolean> result=trainingTool.train();
            taskResults.add(result);
            // One-second pause between consecutive trainers.
            Thread.sleep(1000);
        }

        for(int k=0;k<taskResults.size();k++){
            Pair<String,Boolean> result=taskResults.get(k);
            String modelName=result.getFirst();
            Boolean status=result.getSecond();
            String resultStatus=TrainingConstants.TRAINING_STATUS_FAIL;
            // train() either returns TRUE or throws, so every logged entry here reads PASS.
            if(status.booleanValue()==true){
                resultStatus=TrainingConstants.TRAINING_STATUS_PASS;
            }
            Logger.getLogger(TrainNLPModels.class.getName()).log(Level.INFO, "Model : "+modelName+"    Result : "+resultStatus);
        }
    }
    
    /**
     * Reads srcDir/trainerType/trainingparams.txt as key=value lines, then adds srcDir, modelsDir
     * and the dotted trainer name, overwriting any same-named keys from the file.
     */
    private static HashMap<String, String> getTrainingParams(String srcDir,String trainerType, String modelsDir) throws Exception{
    
        BufferedReader fileReader = null;
        HashMap<String, String> trainingParams=new HashMap<>();
    
        try {
            String pathToTrainParamFile = TrainNLPModels.getRelativePath(
                        TrainNLPModels.getRelativePath(srcDir, trainerType), TrainingConstants.TRAINING_PARAM_FILE);
            
            fileReader = new BufferedReader(new FileReader(pathToTrainParamFile));

            String line = null;
            while ((line = fileReader.readLine()) != null) {
                // Split at the first '=' only, so a value may itself contain '='. A blank line or a
                // line without '=' is skipped. A repeated key keeps its last value.
                String[] paramsPair = line.trim().split(TrainingConstants.TRAINING_PROPERTIES_FILE_SPLITTER, 2);
                if (paramsPair.length < 2) {
                    continue;
                }
                trainingParams.put(paramsPair[0].trim(),paramsPair[1].trim());
            }

            trainingParams.put(TrainingConstants.TRAINING_PARAM_SRC_DIR, srcDir);
            trainingParams.put(TrainingConstants.TRAINING_PARAM_MODELS_DIR, modelsDir);
            trainingParams.put(TrainingConstants.TRAINING_PARAM_TRAINING_TYPE,getTrainerName(trainerType));

        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(TrainNLPModels.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return trainingParams;
    }

    /**
     * Turns a slash path into a dotted name, e.g. "/a/b/c/" becomes "a.b.c". replaceAll takes a
     * regex, but "/" and "." as the replacement need no escaping.
     */
    private static String getTrainerName(String trainerPath) {

        if (trainerPath.startsWith(TrainingConstants.SLASH)) {
            trainerPath=trainerPath.substring(1);
        }

        if (trainerPath.endsWith(TrainingConstants.SLASH)){
            trainerPath=trainerPath.substring(0,trainerPath.length()-1);
        }
        
        return trainerPath.replaceAll(TrainingConstants.SLASH,TrainingConstants.DOT);
    }

    /**
     * returns the relative path of the folder|file
     *
     * @param rootDir : The root directory of the folder|file
     * @param filePath : The absolute path of the folder|file
     * @return : The relative path of the folder|file
     */
    public static String getRelativePath(String rootDir, String filePath) {
        if (!rootDir.endsWith(TrainingConstants.SLASH)) {
            rootDir = rootDir + TrainingConstants.SLASH;
        }
        if (!rootDir.startsWith(TrainingConstants.SLASH)) {
            rootDir = new File(rootDir).getAbsolutePath() + TrainingConstants.SLASH;
        }
        if (filePath.startsWith(TrainingConstants.SLASH)) {
            filePath = filePath.substring(1);
        }
        return rootDir + filePath;
    }
}
