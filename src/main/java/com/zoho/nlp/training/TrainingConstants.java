/*
 * Holds the shared strings for a training run: the name of the parameter file, the keys that a
 * trainingparams.txt file or the runner puts into a trainer's parameter map, the trainer-type
 * directories below the source directory, and the separators and status labels. The key decides
 * how TrainingTool forwards each entry to the trained class's main method: as a hyphen-prefixed
 * flag whose value is either left as written or joined to the source or models directory.
 */
package com.zoho.nlp.training;

public class TrainingConstants {
    
    /**
     * Read from each trainer type's directory, so source dir /data and type
     * trainingdata/autosuggest/creamy/ give
     * /data/trainingdata/autosuggest/creamy/trainingparams.txt.
     */
    public static final String TRAINING_PARAM_FILE = "trainingparams.txt";
    /**
     * The values of this key and of recursive, encoding, alphaNumOpt, factory, sequenceCodec and
     * featureGenerators are forwarded as written, not joined to a directory.
     */
    public static final String TRAINING_PARAM_LANGUAGE = "lang";
    public static final String TRAINING_PARAM_PROPERTIES = "params";
    /**
     * The only key whose value is resolved against the models directory instead of the source
     * directory.
     */
    public static final String TRAINING_PARAM_MODEL = "model";
    public static final String TRAINING_PARAM_ANNOTATION_CONFIG = "annotationConfig";
    public static final String TRAINING_PARAM_FEATUREGEN = "featuregen";
    public static final String TRAINING_PARAM_FEATUREGEN_DOCCAT = "featureGenerators";
    public static final String TRAINING_PARAM_RESOURCES = "resources";
    public static final String TRAINING_PARAM_BRAT_DATA_DIR = "bratDataDir";
    public static final String TRAINING_PARAM_RECURSIVE = "recursive";
    public static final String TRAINING_PARAM_ENCODING = "encoding";
    public static final String TRAINING_PARAM_ALPHANUM_OPT = "alphaNumOpt";
    public static final String TRAINING_PARAM_FACTORY = "factory";
    public static final String TRAINING_PARAM_SEQUENCE_CODEC = "sequenceCodec";
    /**
     * This key and the next are set after the file is read, so they override a same-named entry in
     * the file, and TrainingTool removes both before it builds the arguments.
     */
    public static final String TRAINING_PARAM_SRC_DIR = "srcDir";
    public static final String TRAINING_PARAM_MODELS_DIR = "modelsDir";
    /**
     * If present, its value goes first in the argument array, with no flag before it.
     */
    public static final String TRAINING_PARAM_TRAINER = "trainer";
    public static final String TRAINING_PARAM_POS_MODEL = "posmodel";
    public static final String TRAINING_PARAM_WORDNET = "wordnet";
    public static final String TRAINING_PARAM_DICTIONARY_RESOURCE = "dictionariesDir";
    public static final String TRAINING_PARAM_CONSTANT_DICTIONARY_RESOURCE = "constantDictionariesDir";
    /**
     * Names the class whose static main(String[]) receives the built arguments; it is removed from
     * the map so it is not forwarded as well.
     */
    public static final String TRAINING_PARAM_CLASS = "class";
    /**
     * Set to the trainer type with its outer slashes trimmed and the inner ones turned into dots,
     * so trainingdata/autosuggest/creamy/ becomes trainingdata.autosuggest.creamy; TrainingTool
     * reports this as the model name.
     */
    public static final String TRAINING_PARAM_TRAINING_TYPE = "trainingtype";
    public static final String TRAINING_PARAM_POLARITY_RESOURCE = "polarity";
    public static final String TRAINING_PARAM_ANNFILE = "annfile";
    public static final String TRAINING_PARAM_TXTFILE = "txtfile";
    /**
     * Unlike annfile and txtfile, this key stays in the map, so the converted file is also passed
     * as -data.
     */
    public static final String TRAINING_PARAM_OPENNLPFORMATFILE = "data";
    /**
     * Names a TrainingResourceLoader subclass; TrainingTool removes the key and instantiates the
     * class, and falls back to the base loader when the key is absent.
     */
    public static final String TRAINING_PARAM_TRAINING_CLASS = "resourceLoaderClass";
    public static final String TRAINING_PARAM_DATE_DETECTOR_NER_MODEL = "dateDetectorNERModel";
    public static final String TRAINING_PARAM_DATE_DETECTOR_TOKEN_CLASS_FEATURE = "tokenClassFeatureFile";
    public static final String TRAINING_PARAM_NLP_CORE_IMPL_CLASS = "nlpCoreImplClass";
    public static final String TRAINING_PARAM_CONV_CHITCHAT_RESPONSES = "chitchatResponses";
    public static final String TRAINING_PARAM_CONV_CHITCHAT_SYNONYMS = "chitchatSynonyms";
    public static final String TRAINING_PARAM_CONV_CHITCHAT_RESPONSES_WITH_SENTENCES = "chitchatResponsesWithSentences";
    public static final String TRAINING_PARAM_RAZ_CONSTANT_DICTIONARY="razConstantDictionary";

    //REPORTS Start
    
    public static final String TRAINING_TYPE_GENERAL_NER_BIASED = "trainingdata/zreports/General/ner/trainingparams/biased/";
    /**
     * These trainer-type paths are relative to the source directory and end with a slash, which
     * both path joining and name derivation tolerate.
     */
    public static final String TRAINING_TYPE_GENERAL_NER_UNBIASED = "trainingdata/zreports/General/ner/trainingparams/unbiased/";
    public static final String TRAINING_TYPE_GENERAL_NER_CONVERSATION = "trainingdata/zreports/General/ner/trainingparams/conversation/";
    public static final String TRAINING_TYPE_GENERAL_CHUNKER_BIASED = "trainingdata/zreports/General/chunker/trainingparams/biased/";
    public static final String TRAINING_TYPE_GENERAL_CHUNKER_UNBIASED = "trainingdata/zreports/General/chunker/trainingparams/unbiased/";
    public static final String TRAINING_TYPE_GENERAL_CHUNKER_CONVERSATION = "trainingdata/zreports/General/chunker/trainingparams/conversation/";
    public static final String TRAINING_TYPE_GENERAL_EXPLICIT_CHUNKER = "trainingdata/zreports/General/chunker/trainingparams/explicit/";
    public static final String TRAINING_TYPE_OLD_TOKENIZER = "trainingdata/zreports/tokenization/trainingparams/old_tokenizer/";
    public static final String TRAINING_TYPE_NEW_TOKENIZER = "trainingdata/zreports/tokenization/trainingparams/new_tokenizer/";
    
    //REPORTS End

    //TRANSLATION Start
    
    public static final String TRAINING_TYPE_TRANSLATION_DATE_CRITERIA_NER = "trainingdata/translation/DateCriteria/ner/";
    public static final String TRAINING_TYPE_TRANSLATION_DATE_CRITERIA_CHUNKER = "trainingdata/translation/DateCriteria/chunker/";
    public static final String TRAINING_TYPE_TRANSLATION_MULTI_DATE_CRITERIA_NER = "trainingdata/translation/MultiDateCriteria/ner/";
    public static final String TRAINING_TYPE_TRANSLATION_MULTI_DATE_CRITERIA_CHUNKER = "trainingdata/translation/MultiDateCriteria/chunker/";
    public static final String TRAINING_TYPE_TRANSLATION_NUMERIC_CRITERIA_NER = "trainingdata/translation/NumericCriteria/ner/";
    public static final String TRAINING_TYPE_TRANSLATION_NUMERIC_CRITERIA_CHUNKER = "trainingdata/translation/NumericCriteria/chunker/";
    public static final String TRAINING_TYPE_TRANSLATION_STRING_CRITERIA_NER = "trainingdata/translation/StringCriteria/ner/";
    public static final String TRAINING_TYPE_TRANSLATION_STRING_CRITERIA_CHUNKER = "trainingdata/translation/StringCriteria/chunker/";
    public static final String TRAINING_TYPE_TRANSLATION_TOPBOTTOM_CRITERIA_NER = "trainingdata/translation/TopBottomCriteria/ner/";
    public static final String TRAINING_TYPE_TRANSLATION_TOPBOTTOM_CRITERIA_CHUNKER = "trainingdata/translation/TopBottomCriteria/chunker/";
    public static final String TRAINING_TYPE_TRANSLATION_DATE_DETECTOR_NER = "trainingdata/translation/DateDetector/";
    public static final String TRAINING_TYPE_TRANSLATION_STRING_DETECTOR_NER = "trainingdata/translation/StringCriteriaDetector/";
    
    //TRANSLATION End

    //AUTOSUGGEST Start
    
    public static final String TRAINING_TYPE_AUTOSUGGEST_BACKUP = "trainingdata/autosuggest/backup/";
    public static final String TRAINING_TYPE_AUTOSUGGEST_CREAMY = "trainingdata/autosuggest/creamy/";
    public static final String TRAINING_TYPE_AUTOSUGGEST_NONCREAMY = "trainingdata/autosuggest/noncreamy/";
    
    //AUTOSUGGEST End

    //CONVERSATION Start
    
    public static final String TRAINING_TYPE_CONVERSATION_ACTIONFINDER_NER = "trainingdata/zreports/General/conversation/actionFinderNER/";
    public static final String TRAINING_TYPE_CONVERSATION_INPUTDETECTOR = "trainingdata/zreports/General/conversation/inputDetector/";
    public static final String TRAINING_TYPE_CONVERSATION_CHITCHAT = "trainingdata/zreports/General/conversation/chitchat/";

    //CONVERSATION End

    //INTENT PARSING Start
    
    public static final String TRAINING_TYPE_INTENT_CALENDAR_EVENT = "/trainingdata/intentParsing/calendarEvents/ner/";

    //INTENT PARSING End

    
    
    public static final String HYPHEN = "-";
    /**
     * Used both as the path separator and as the regex in replaceAll, where it matches a literal
     * slash.
     */
    public static final String SLASH = "/";
    /**
     * Used as a replaceAll replacement string, where a dot is inserted literally.
     */
    public static final String DOT = ".";

    /**
     * Passed to split with a limit of 2, so a line breaks only at its first equals sign.
     */
    public static final String TRAINING_PROPERTIES_FILE_SPLITTER = "=";

    /**
     * Logged for a model whose result flag is false; PASS is logged when it is true.
     */
    public static final String TRAINING_STATUS_FAIL = "FAIL";
    public static final String TRAINING_STATUS_PASS = "PASS";
        
}
