/*
 * Supplies the fixed list of training-directory paths that the TrainerTypes interface exposes. The
 * list is built once when the class loads, and getTrainerTypes copies it into an array for each
 * call.
 */
package com.zoho.nlp.raz.training.resources;

import com.zoho.nlp.training.TrainerTypes;

import java.util.ArrayList;

public class RAZTrainerTypes implements TrainerTypes {

    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass that is filled in its
     * instance initialiser. The order in which entries are added here is the order callers see in
     * the returned array.
     */
    private static final ArrayList<String> TRAINING_TOOL_NAMES= new ArrayList<String>() {{
        add("trainingdata/zreports/tokenization/trainingparams/old_tokenizer/");
        add("trainingdata/zreports/tokenization/trainingparams/new_tokenizer/");
        add("trainingdata/translation/DateDetector/");
        add("trainingdata/translation/StringCriteriaDetector/");
        add("trainingdata/zreports/General/ner/trainingparams/unbiased/");
        add("trainingdata/zreports/General/ner/trainingparams/conversation/");
        add("trainingdata/zreports/General/chunker/trainingparams/unbiased/");
        add("trainingdata/zreports/General/chunker/trainingparams/explicit/");
        add("trainingdata/translation/DateCriteria/ner/");
        add("trainingdata/translation/DateCriteria/chunker/");
        add("trainingdata/translation/MultiDateCriteria/ner/");
        add("trainingdata/translation/MultiDateCriteria/chunker/");
        add("trainingdata/translation/NumericCriteria/ner/");
        add("trainingdata/translation/NumericCriteria/chunker/");
        add("trainingdata/translation/StringCriteria/ner/");
        add("trainingdata/translation/StringCriteria/chunker/");
        add("trainingdata/translation/TopBottomCriteria/ner/");
        add("trainingdata/translation/TopBottomCriteria/chunker/");
        add("trainingdata/autosuggest/creamy/");
        add("trainingdata/autosuggest/noncreamy/");
        add("/trainingdata/intentParsing/calendarEvents/ner/");
        add("trainingdata/zreports/General/conversation/actionFinderNER/");
        add("trainingdata/zreports/General/conversation/inputDetector/");
        add("trainingdata/zreports/General/conversation/chitchat/");        
    }
    };

    @Override
    public String[] getTrainerTypes() {
        // The array is sized to the list, so toArray fills it and returns it. Changes a caller
        // makes to that array do not reach the shared list.
        return RAZTrainerTypes.TRAINING_TOOL_NAMES.toArray(new String[RAZTrainerTypes.TRAINING_TOOL_NAMES.size()]);
    }
    
}
