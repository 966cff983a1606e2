/*
 * Turns a free-text criteria phrase into structured query details for one of several criteria
 * kinds (date, numeric, top/bottom, string, multi-date, multi). A static loading step first reads
 * a key=value properties file under a base path into a shared map and then loads the translation,
 * tokenizer and date models, so it must run before any translation. Each translate call then picks
 * a sub-engine by kind, standardizes and tokenizes the text, finds named-entity spans and chunk
 * spans, optionally refines date spans, and lets the sub-engine build the result before plugin
 * filters are added. Per-call date settings live in a thread-local that is set at the start of a
 * call and cleared in finally.
 */
package com.zoho.nlp.translation;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.dictionary.DictionaryHandler;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.threadlocal.TranslationThreadLocal;
import com.zoho.nlp.tokenizer.TokenizerModelHandler;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.translation.core.AggregateNamedEntityRecognizer;
import com.zoho.nlp.translation.core.Chunker;
import com.zoho.nlp.translation.datastructure.StandardCriteria;
import com.zoho.nlp.translation.dictionary.TranslationDictionary;
import com.zoho.nlp.translation.model.ModelHandler;
import com.zoho.nlp.translation.model.TranslationModelUtil;
import com.zoho.nlp.translation.plugin.PluginFilter;
import com.zoho.nlp.translation.plugin.TranslationPlugin;
import com.zoho.nlp.translation.querydetails.TranslationQueryDetails;
import com.zoho.nlp.translation.translator.date.QueryStandardizer;
import com.zoho.nlp.translation.translator.date.util.DateCriteriaRefiner;
import com.zoho.nlp.translation.translator.properties.date.DateProperty;
import com.zoho.nlp.translation.translator.properties.date.DatePropertyAPI;
import com.zoho.nlp.translation.translator.util.TranslatorsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.namefind.DictionaryNameFinder;
import opennlp.tools.namefind.RegexNameFinder;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.Span;

/**
 * Instances hold only per-caller settings (plugin and date property); models and properties are
 * static and shared by every instance.
 */
public class TranslationEngine {

    /**
     * Filled once by addNLPProperties and never reset in the code shown, so later loads with
     * another base path keep the first map; its being non-null is what lets the model loading step
     * run.
     */
    public static Map<String, String> translationPropertiesMap = null;
    /**
     * Overwritten on every three-argument load call, but it only matters while the properties map
     * is still null.
     */
    public static String basePath = null;
    /**
     * When null, pluginTranslation leaves the query details without plugin filters.
     */
    private TranslationPlugin.ZohoPlugin zohoPlugin;
    private String dateDictFile;
    private String numericDictFile;
    private String topBottomDictFile;
    /**
     * Passed to TranslationThreadLocal.init on every translate call; a null value is passed
     * through as is.
     */
    private DateProperty userDateProperty;

    /**
     * Each constant maps to one sub-engine in getTranslationSubEngine; only the first three also
     * have a dictionary in getDict.
     */
    public static enum TranslationType {
        DATE_CRITERIA, NUMERIC_CRITERIA, TOP_BOTTOM_CRITERIA, STRING_CRITERIA, MULTI_DATE_CRITERIA, MULTI_CRITERIA
    };
    private static final Logger LOGGER = Logger.getLogger(TranslationEngine.class.getName());

    /**
     * Uses the WEB-INF directory as the base path and loads models for every translation type.
     */
    public static synchronized void loadTranslationModels() throws Exception {
        loadTranslationModels(TranslationModelUtil.getCanonicalPathToWEBINFDir());
    }
    
    public static synchronized void loadTranslationModels(String basePath) throws Exception {
        loadTranslationModels(basePath, TranslationType.values());
    }
    
    /**
     * Properties must be read before models, because loadTranslationModelsUsingTransProp does
     * nothing while the properties map is null.
     */
    public static synchronized void loadTranslationModels(String basePath,TranslationType... translationTypes) throws Exception {
        TranslationEngine.basePath = basePath;
        loadTranslationProperties();
        loadTranslationModelsUsingTransProp(translationTypes);
    }
    
    /**
     * If the properties map is still null, for example because no base path was ever set, this
     * returns quietly without loading any model.
     */
    public static synchronized void loadTranslationModelsUsingTransProp(TranslationType[] translationTypes) throws Exception {
        if(translationPropertiesMap != null) {
           ModelHandler.loadTranslationModels(translationTypes);
           TokenizerModelHandler.loadTokenizerModel();
           TokenizerModelHandler.loadNewTokenizerModel();
           DatePropertyAPI.loadDateProperties();
       }
   }
    /**
     * Builds an engine with no plugin and no date property.
     */
    public TranslationEngine(){
        this(null);
    }

    public TranslationEngine(TranslationPlugin.ZohoPlugin zohoPlugin) {
        this.zohoPlugin = zohoPlugin;
    }

    /**
     * Unlike the four-argument calendar constructors, this takes a ready-made date property
     * instead of deriving one from a calendar.
     */
    public TranslationEngine(TranslationPlugin.ZohoPlugin zohoPlugin, DateProperty userDateProperty) {
        this.zohoPlugin = zohoPlugin;
        this.userDateProperty = userDateProperty;
    }

    /**
     * The calendar is cloned first so the caller's instance keeps its own week settings. The
     * clone's time zone and week settings, with the locale, are this engine's date property.
     */
    public TranslationEngine(Calendar calendar, Locale locale, int weekStartDay, int minimumDaysInFirstWeek) {
        calendar = (Calendar) calendar.clone();
        calendar.setFirstDayOfWeek(weekStartDay);
        calendar.setMinimalDaysInFirstWeek(minimumDaysInFirstWeek);
        this.zohoPlugin = null;
        // Calendar numbers days from SUNDAY = 1, so adding firstDayOfWeek - 1 to SUNDAY maps it to
        // java.time; for example MONDAY = 2 gives SUNDAY.plus(1), which is MONDAY. The
        // minimal-days value passes straight into WeekFields.
        this.userDateProperty = new DateProperty(calendar.getTimeZone(), locale, WeekFields.of(DayOfWeek.SUNDAY.plus(calendar.getFirstDayOfWeek() - 1), calendar.getMinimalDaysInFirstWeek()), null, null);
    }
    
    /**
     * Derives the date property exactly like the four-argument constructor and also stores the
     * three dictionary file names given.
     */
    public TranslationEngine(Calendar calendar,Locale locale,int weekStartDay,int minimumDaysInFirstWeek,String dateDictionaryFile,String numericDictionaryFile,String topBottomDictFile){
        calendar = (Calendar) calendar.clone();
        calendar.setFirstDayOfWeek(weekStartDay);
        calendar.setMinimalDaysInFirstWeek(minimumDaysInFirstWeek);
        this.zohoPlugin = null;
        this.userDateProperty = new DateProperty(calendar.getTimeZone(), locale, WeekFields.of(DayOfWeek.SUNDAY.plus(calendar.getFirstDayOfWeek() - 1), calendar.getMinimalDaysInFirstWeek()), null, null);
        this.dateDictFile = dateDictionaryFile;
        this.numericDictFile = numericDictionaryFile;
        this.topBottomDictFile = topBottomDictFile;
    }
    
    /**
     * useDefaults is unboxed, so it must not be null; when true, the date criteria in the result
     * are rewritten with default values against the calendar from DatePropertyAPI.
     */
    public TranslationQueryDetails translate(String rawCriteria,TranslationType translationType,Boolean useDefaults) throws IOException, Exception{
        TranslationQueryDetails transaltionQueryDetails = this.translate(rawCriteria, translationType, null, null, null, null);
        if(useDefaults){
                StandardCriteria modifiedCriteriaUsingDefaults = TranslatorsUtil.translateDateCriteriaUsingDefaults(transaltionQueryDetails.getCriteria(), DatePropertyAPI.getCalendar());
                transaltionQueryDetails.setCriteria(modifiedCriteriaUsingDefaults);
        }
        return transaltionQueryDetails;
    }
    
    /**
     * Same as the string overload above, but the given name-finder and chunker models replace the
     * ones looked up by model key.
     */
    public TranslationQueryDetails translate(String rawCriteria, TranslationType translationType,TokenNameFinderModel tokenNameFinder,ChunkerModel chunkerModel,Boolean useDefaults) throws IOException, Exception {
        TranslationQueryDetails transaltionQueryDetails = this.translate(rawCriteria, translationType, null, null, tokenNameFinder, chunkerModel);
        if(useDefaults){
                StandardCriteria modifiedCriteriaUsingDefaults = TranslatorsUtil.translateDateCriteriaUsingDefaults(transaltionQueryDetails.getCriteria(), DatePropertyAPI.getCalendar());
                transaltionQueryDetails.setCriteria(modifiedCriteriaUsingDefaults);
        }
        return transaltionQueryDetails;
    }

    /**
     * Caller-supplied NER and chunk spans skip the model-based span detection; they must index the
     * tokens that this engine produces after standardization.
     */
    public TranslationQueryDetails translate(String rawCriteria, TranslationType translationType, Span[] namedEntitySpans, Span[] groupEntitySpans,Boolean useDefaults)
            throws IOException, Exception {
        TranslationQueryDetails transaltionQueryDetails = this.translate(rawCriteria, translationType, namedEntitySpans, groupEntitySpans, null, null);
        if(useDefaults){
                StandardCriteria modifiedCriteriaUsingDefaults = TranslatorsUtil.translateDateCriteriaUsingDefaults(transaltionQueryDetails.getCriteria(), DatePropertyAPI.getCalendar());
                transaltionQueryDetails.setCriteria(modifiedCriteriaUsingDefaults);
        }
        return transaltionQueryDetails;
    }

    /**
     * Token-array variant: the tokens are used as given rather than re-tokenized, then defaults
     * are applied as in the other overloads.
     */
    public TranslationQueryDetails translate(String[] rawCriteriaTokens, TranslationType translationType, Span[] namedEntitySpans, Span[] groupEntitySpans, Boolean useDefaults)
            throws IOException, Exception {
        TranslationQueryDetails transaltionQueryDetails = this.translate(rawCriteriaTokens, translationType, namedEntitySpans, groupEntitySpans, null, null, null);
        if(useDefaults){
                StandardCriteria modifiedCriteriaUsingDefaults = TranslatorsUtil.translateDateCriteriaUsingDefaults(transaltionQueryDetails.getCriteria(), DatePropertyAPI.getCalendar());
                transaltionQueryDetails.setCriteria(modifiedCriteriaUsingDefaults);
        }
        return transaltionQueryDetails;
    }

    /**
     * Returns only the named-entity spans, using the default NER model for the sub-engine's model
     * key and the type's dictionary.
     */
    public Span[] getNERSpans(String rawCriteria, TranslationType translationType) throws IOException, Exception {

        AbstractEngine subEngine = this.getTranslationSubEngine(translationType);
        // Here the text is standardized before tokenizing, whereas translate tokenizes first and
        // standardizes the rejoined tokens.
        String standardizedCriteria = this.getStandardizedCriteria(subEngine, rawCriteria);
        String[] tokens = this.getTokens(standardizedCriteria);
        String queryFromTokens = this.getQueryUsingTokens(tokens);

        String nlpModelKey = subEngine.getNLPCriteriaModel();
        LOGGER.log(Level.FINER, "nlpMdoelKey =" + nlpModelKey);

        return this.getNERSpans(tokens, nlpModelKey, this.getDict(translationType), null);
    }

    /**
     * Full pipeline: tokenize, rejoin, standardize, split on spaces, find NER and chunk spans
     * unless given, refine date spans, build details, add plugin filters. Any exception is logged
     * and null is returned; timing and tracing are recorded in finally either way.
     */
    public TranslationQueryDetails translate(String rawCriteria, TranslationType translationType, Span[] namedEntitySpans, Span[] groupEntitySpans, TokenNameFinderModel tokenNameFinder, ChunkerModel chunkerModel) {
        long translateStartTime = System.currentTimeMillis();
        try {
            // Must come before any step that reads date settings; the finally block clears it so
            // the next call on this thread starts fresh.
            TranslationThreadLocal.init(userDateProperty);
            NLPTracer.startMethodAction("TranslationEngine.translate",new StringTrace(rawCriteria));
            AbstractEngine subEngine = this.getTranslationSubEngine(translationType);
            // A null type gives a null sub-engine, and a null text returns before any tokenizing;
            // both still pass through the finally cleanup.
            if (translationType == null || rawCriteria == null) {
                return null;
            }
            String[] tokens;
            // Tokenizing and rejoining with single spaces normalizes spacing before the
            // sub-engine's standardization runs on the rejoined text.
            tokens = this.getTokens(rawCriteria);
            String queryFromTokens;
            queryFromTokens = this.getQueryUsingTokens(tokens);
            
            String standardizedCriteria = this.getStandardizedCriteria(subEngine, queryFromTokens);
            // Splits on single spaces, so the spans found below index these space-separated
            // tokens, not the tokenizer's output.
            tokens =standardizedCriteria.split(" ");
            queryFromTokens = standardizedCriteria;
            String nlpModelKey = subEngine.getNLPCriteriaModel();
            NLPTracer.addMessageAction("TranslationEngine.translate",new StringTrace("nlpMdoelKey =" + nlpModelKey));
            Span[] tranNERSpans;
            // Given spans are trusted as is; otherwise the dictionary for the type, which is null
            // for string and multi types, is combined with the NER model.
            if (namedEntitySpans == null) {
                HashMap<DictionaryNameFinder, Double> dictionary = this.getDict(translationType);
                queryFromTokens = this.getQueryUsingTokens(tokens);
                tranNERSpans = this.getNERSpans(tokens, nlpModelKey, dictionary, tokenNameFinder);
            } else {
                tranNERSpans = namedEntitySpans;
            }
            NLPTracer.addMessageAction("TranslationEngine.translate",new StringTrace("ner spans " + getLoggerString(tranNERSpans, tokens)));
            Span[] transChunkSpans;
                // Chunking needs the NER spans found or given above, so this step must follow
                // them.
                if (groupEntitySpans == null) {
                    transChunkSpans = this.getChunkSpans(tokens, tranNERSpans, nlpModelKey, chunkerModel, translationType);
                } else {
                    transChunkSpans = groupEntitySpans;
                }
            NLPTracer.addMessageAction("TranslationEngine.translate",new StringTrace("chunk spans " + getLoggerString(transChunkSpans, tokens)));
    
            // Only the date model key triggers refinement; when the refiner changes the query,
            // sentence, tokens, NER spans and chunk spans are all replaced together so they stay
            // aligned.
            if (nlpModelKey.equals("date_criteria")) {
                DateCriteriaRefiner dateCriteriaRefiner = new DateCriteriaRefiner();
                dateCriteriaRefiner.refineDateCriteria(tranNERSpans, transChunkSpans, tokens, tokenNameFinder, nlpModelKey, chunkerModel, this.getDict(translationType));
                if(dateCriteriaRefiner.isOriginalQueryAltered()) {
                    queryFromTokens=dateCriteriaRefiner.getRefinedSentence();
                    tranNERSpans=dateCriteriaRefiner.getNerSpans();
                    tokens=dateCriteriaRefiner.getTokens();
                    transChunkSpans=dateCriteriaRefiner.getChunkSpans();
                }
            }
    
            TranslationQueryDetails translationQueryDetails;
                // The sub-engine gets the original text, the standardized text, the rebuilt query,
                // and tokens and spans that may have been refined.
                translationQueryDetails = subEngine.getTranslationQueryDetials(rawCriteria, standardizedCriteria, queryFromTokens, tokens, tranNERSpans, transChunkSpans);
            // Plugin filters are derived from the criteria the sub-engine just produced, so this
            // must run after it.
            translationQueryDetails = this.pluginTranslation(this.zohoPlugin, translationQueryDetails);
            
            StandardCriteria transCriteria = translationQueryDetails.getCriteria();
            String criteriaInStringFormat = null;
            if(transCriteria!=null){
                criteriaInStringFormat = transCriteria.toString();
            }
            
        return translationQueryDetails;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while translating the criteria", e);
        } finally {
            // The elapsed time covers the whole call, including early returns and failed calls.
            long translateEndTime = System.currentTimeMillis();
            TranslationThreadLocal.cleanAll();
            NLPTracer.endMethodAction("TranslationEngine.translate",new StringTrace(""));
            NLPTracer.updateStats("TranslationEngine.translate", new LongStats( (translateEndTime - translateStartTime), Boolean.TRUE));

        }
        return null;
    }

    /**
     * The tokens are used unchanged for NER and chunking, and no date refinement or method tracing
     * happens here. Exceptions are logged and null is returned, although the signature declares
     * checked exceptions.
     */
    public TranslationQueryDetails translate(String[] rawCriteriaTokens, TranslationType translationType, Span[] namedEntitySpans, Span[] groupEntitySpans, TokenNameFinderModel tokenNameFinder, ChunkerModel chunkerModel, TokenizerModel tokenizerModel) throws IOException, Exception {
        try {
                TranslationThreadLocal.init(userDateProperty);
            AbstractEngine subEngine = this.getTranslationSubEngine(translationType);
            if (subEngine == null) {
                return null;
            }

            // Joins the tokens with a leading space per token and later drops the first character;
            // for an empty array, substring(1) on an empty string throws, which is caught and
            // yields null.
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < rawCriteriaTokens.length; i++) {
                stringBuffer.append(" ").append(rawCriteriaTokens[i]);
            }
            // The standardized text is lowercased, while the tokens passed to NER and chunking
            // keep their original case.
            String standardizedCriteria = this.getStandardizedCriteria(subEngine, stringBuffer.toString().substring(1));
            String queryFromTokens = this.getQueryUsingTokens(rawCriteriaTokens);

            String nlpModelKey = subEngine.getNLPCriteriaModel();
            NLPTracer.addMessageAction("TranslationEngine.translate",new StringTrace("nlpMdoelKey =" + nlpModelKey));
            Span[] tranNERSpans;
            if (namedEntitySpans == null) {
                HashMap<DictionaryNameFinder, Double> dictionary = this.getDict(translationType);
                tranNERSpans = this.getNERSpans(rawCriteriaTokens, nlpModelKey, dictionary, tokenNameFinder);
            } else {
                tranNERSpans = namedEntitySpans;
            }
            NLPTracer.addMessageAction("TranslationEngine.translate",new StringTrace("ner spans " + getLoggerString(tranNERSpans, rawCriteriaTokens)));
            Span[] transChunkSpans;
            if (groupEntitySpans == null) {
                transChunkSpans = this.getChunkSpans(rawCriteriaTokens, tranNERSpans, nlpModelKey, chunkerModel, translationType);
            } else {
                transChunkSpans = groupEntitySpans;
            }
            NLPTracer.addMessageAction("TranslationEngine.translate",new StringTrace("chunk spans " + getLoggerString(transChunkSpans, rawCriteriaTokens)));

            TranslationQueryDetails translationQueryDetails;
            // The standardized text fills both the raw and standardized slots, because no
            // untouched raw string exists in this overload.
            translationQueryDetails = subEngine.getTranslationQueryDetials(standardizedCriteria, standardizedCriteria, queryFromTokens, rawCriteriaTokens, tranNERSpans, transChunkSpans);
            translationQueryDetails = this.pluginTranslation(this.zohoPlugin, translationQueryDetails);
            return translationQueryDetails;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while translating the criteria", e);
        } finally {
            TranslationThreadLocal.cleanAll();
        }
        return null;
    }

    /**
     * Types without a case here fall through to null, which downstream NER and date refinement
     * receive as the dictionary.
     */
    private HashMap<DictionaryNameFinder, Double> getDict(TranslationType translationType) throws Exception {
        switch (translationType) {
            case DATE_CRITERIA:
                return DictionaryHandler.getDictionaryMap(TranslationDictionary.DATE_CRITERIA);
            case NUMERIC_CRITERIA:
                return DictionaryHandler.getDictionaryMap(TranslationDictionary.NUMERIC_CRITERIA);
            case TOP_BOTTOM_CRITERIA:
                return DictionaryHandler.getDictionaryMap(TranslationDictionary.TOP_BOTTOM_CRITERIA);
        }
        return null;
    }

    public TranslationQueryDetails translate(String rawCriteria, TranslationType translationType) {
        return this.translate(rawCriteria, translationType, null, null, null, null);
    }

    /**
     * A fresh sub-engine is created on every call; a null type returns null instead of throwing,
     * and only an unmapped constant reaches the IllegalArgumentException.
     */
    public AbstractEngine getTranslationSubEngine(TranslationType translationType) {

        if (translationType != null) {
            switch (translationType) {
                case DATE_CRITERIA:
                    return new TemporalEngine();
                case NUMERIC_CRITERIA:
                    return new NumericEngine();
                case TOP_BOTTOM_CRITERIA:
                    return new TopBottomEngine();
                case STRING_CRITERIA:
                    return new StringEngine();
                case MULTI_DATE_CRITERIA:
                    return new MultiDateCriteriaEngine();
                case MULTI_CRITERIA :
                    return new MultiCriteriaEngine();
                default:
                    throw new IllegalArgumentException("No Engine for that translationType");
            }
        }
        return null;
    }

    /**
     * Runs a type-specific regex standardization, prepends the sub-engine's helper string, then
     * trims and lowercases; for example, an empty helper and the text "Last Week" give "last
     * week".
     */
    public String getStandardizedCriteria(AbstractEngine subEngine, String rawCriteria) throws Exception {
        String helperString = subEngine.getHelperString();
        // Only the date path first lowercases the text and collapses a.m/p.m spellings, so the
        // date regex finder sees a single form of those markers.
        if (subEngine instanceof TemporalEngine) {
            rawCriteria = this.getStdRawCriteria(rawCriteria);
            RegexNameFinder dateNameFinder = DictionaryHandler.getRegexNameFinder(TranslationDictionary.DATE_CRITERIA);
            rawCriteria = QueryStandardizer.getStandardizedQuery(rawCriteria, dateNameFinder);
        } else if (subEngine instanceof NumericEngine) {
            RegexNameFinder numericNameFinder = DictionaryHandler.getRegexNameFinder(TranslationDictionary.NUMERIC_CRITERIA);
            rawCriteria = QueryStandardizer.getStandardizedQuery(rawCriteria, numericNameFinder);
        } else if (subEngine instanceof TopBottomEngine) {
            RegexNameFinder topBottomNameFinder = DictionaryHandler.getRegexNameFinder(TranslationDictionary.TOP_BOTTOM_CRITERIA);
            rawCriteria = QueryStandardizer.getStandardizedQuery(rawCriteria, topBottomNameFinder);
        }
        // Trimming removes the joining space when the helper string is empty.
        String modifiedSentence = helperString + " " + rawCriteria;
        String stdSent = modifiedSentence.trim();
        stdSent = stdSent.toLowerCase();
        return stdSent;
    }

    /**
     * Tokenizes with no protected spans; if the core tokenizer throws, the error is logged and the
     * text is split on single spaces instead, and null text yields an empty array.
     */
    public String[] getTokens(String stdSent) throws IOException {
        NLPCoreAPI nlpCoreImpl =  NLPCoreFactory.getNLPCoreImpl();
        String[] tokens;
        try {
            tokens = nlpCoreImpl.tokenize(stdSent,new Span[0]);
            return tokens;
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while tokenizing the query", e);
            return (stdSent!=null)?stdSent.split(" "):new String[0];
        }
    }

    /**
     * Always returns one element, which is null when translate fails or gets null input.
     */
    public TranslationQueryDetails[] parse(String inpQuery, TranslationType type) {
        List<TranslationQueryDetails> queryDetailsList = new ArrayList<>();
        queryDetailsList.add(this.translate(inpQuery, type));
        return queryDetailsList.toArray(new TranslationQueryDetails[queryDetailsList.size()]);
    }

    /**
     * Joins tokens with single spaces; for example, ["last", "week"] gives "last week", and an
     * empty array gives "".
     */
    private String getQueryUsingTokens(String[] tokens) {
        StringBuilder builder = new StringBuilder();
        for (String token : tokens) {
            builder.append(token).append(" ");
        }
        String sentence = builder.toString();
        sentence = sentence.trim();
        return sentence;
    }

    /**
     * A caller-supplied name-finder model takes precedence; otherwise the NER model registered
     * under the model key is used, always together with the given dictionary.
     */
    private Span[] getNERSpans(String[] tokens, String nlpModelKey, HashMap<DictionaryNameFinder, Double> dictionary, TokenNameFinderModel tokenNameFinder) throws NLPException {

        AggregateNamedEntityRecognizer namedEntityRecognizer = new AggregateNamedEntityRecognizer();
        Span[] namedEntitySpan;
        if(tokenNameFinder==null){
			namedEntitySpan = namedEntityRecognizer.find(ModelHandler.getNERModel(nlpModelKey), dictionary, tokens);
		}else{
			namedEntitySpan = namedEntityRecognizer.find(tokenNameFinder, dictionary, tokens);
		}
        return namedEntitySpan;
    }

    /**
     * For example, "10 P.M" becomes "10 pm": lowercasing happens first, so the patterns only need
     * to match lower-case letters.
     */
    private String getStdRawCriteria(String rawCriteria) {
        rawCriteria = rawCriteria.toLowerCase();
        rawCriteria = rawCriteria.replaceAll("a\\.m", "am");
        rawCriteria = rawCriteria.replaceAll("a\\.m.", "am");
        rawCriteria = rawCriteria.replaceAll("p\\.m", "pm");
        rawCriteria = rawCriteria.replaceAll("p\\.m.", "pm");
        return rawCriteria;
    }
    /**
     * A passed chunker model wins over the one registered for the key; if neither exists, an empty
     * span array is returned and no chunking happens.
     */
    private Span[] getChunkSpans(String[] tokens, Span[] namedEntitySpans, String nlpModelKey, ChunkerModel chunkerModel, TranslationType transaltionType) throws IOException, Exception {

        if(chunkerModel==null)	{
            chunkerModel=ModelHandler.getChunkerModel(nlpModelKey);
        }
        if(chunkerModel==null) {
        	return new Span[0];
        }

        // The date, numeric, top/bottom and multi-date types share ChunkerImpl, which takes the
        // NER spans into account through the chosen model.
        if (transaltionType == TranslationType.DATE_CRITERIA || transaltionType == TranslationType.NUMERIC_CRITERIA || transaltionType == TranslationType.TOP_BOTTOM_CRITERIA || transaltionType == TranslationType.MULTI_DATE_CRITERIA) {
            ChunkerImpl chunkerImpl = new ChunkerImpl();
            return chunkerImpl.chunk(tokens, namedEntitySpans, chunkerModel);
        }
        // other translation types use the generic chunker
        Chunker chunker = new Chunker();

            return chunker.chunk(ModelHandler.getChunkerModel(nlpModelKey), tokens, namedEntitySpans);
    }

    
     /**
      * Without a plugin, the details come back unchanged; with one, the criteria are turned into
      * plugin filters and appended, not replaced.
      */
     public TranslationQueryDetails pluginTranslation(TranslationPlugin.ZohoPlugin zohoPlugin,TranslationQueryDetails translationQueryDetails){ 
        if(zohoPlugin!=null){
            TranslationPlugin translationPlugin  = new TranslationPlugin ();
              // The time zone and locale come from DatePropertyAPI rather than from this engine's
              // own date property.
              PluginFilter[] pluginFilters = translationPlugin.transformFilter(zohoPlugin,translationQueryDetails.getCriteria(),DatePropertyAPI.getTimezone(),DatePropertyAPI.getLocale());
              translationQueryDetails.addPluginFilters(pluginFilters);
        }
        return translationQueryDetails;      
    }
    
    
    private static String getLoggerString(Span[] spanArr, String[] tokens) {

        return "";
    }

    /**
     * Reads every line of the file and keeps only non-empty lines; lines with just spaces are
     * kept.
     */
    private static String[] readFileContents(String file) throws FileNotFoundException, IOException {
        List<String> fileContents = new ArrayList<>();

        File outputSingleDatePattern = new File(file);
        BufferedReader br = new BufferedReader(new FileReader(outputSingleDatePattern));
        String line = null;
        while ((line = br.readLine()) != null) {
            if (!line.isEmpty()) {
                fileContents.add(line);
            }
        }
        br.close();
        return fileContents.toArray(new String[fileContents.size()]);
    }
    
     /**
      * Runs only while the map is still null and a base path is set, so a second call never
      * re-reads the file.
      */
     private static synchronized void loadTranslationProperties() throws Exception {
        if (translationPropertiesMap == null && basePath != null) {
            String razPropertiesFilePath = TranslationModelUtil.getFullPath(TranslationModelUtil.getTranslationPropertiesFileName(), basePath);
            File file = new File(razPropertiesFilePath);
            // A missing file throws and leaves the map null, so model loading stays skipped until
            // a later call succeeds.
            if (file.exists() == false) {
                throw new Exception("Unable to find the " + TranslationModelUtil.getTranslationPropertiesFileName() + " File");
            }
            if (razPropertiesFilePath != null) {
                String[] razProperties = readFileContents(razPropertiesFilePath);
                addNLPProperties(razProperties);
            }
        }
    }

    /**
     * Keeps only lines with exactly one '='; for example, "model.date=x" becomes key "model_date"
     * with value "x", while "a=b=c" or "key=" are dropped.
     */
    private static synchronized void addNLPProperties(String[] values) {
        // The map is created even when every line is dropped, which still marks the properties as
        // loaded.
        if (translationPropertiesMap == null) {
            translationPropertiesMap = new HashMap<>();
            if (values != null) {
                for (String value : values) {
                    if (value != null && value.isEmpty() == false) {
                        String[] keyValues = value.split("=");
                        if (keyValues.length == 2) {
                            // Dots in keys become underscores so keys match the underscore form; a
                            // later duplicate key overwrites an earlier one.
                            keyValues[0] = keyValues[0].replace(".", "_");
                            translationPropertiesMap.put(keyValues[0], keyValues[1]);
                        }
                    }
                }
            }
        }
    }
}
