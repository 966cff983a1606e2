/*
 * Turns an autosuggestion request, given as a JSON string, into an ASQueryDetails and stores it on
 * the supplied ASMetaDataHolder. The public entry reads the request keys, records the input type
 * as a stat and hands the values to updateMetaDataHolder. That method builds spans for the current
 * tokens, then may update the holder's cluster and table from them, and only then builds spans for
 * the previous tokens, so the previous tokens are resolved against the updated cluster ID.
 * addOtherInformation then derives standardized, stemmed, original and preprocessed token lists
 * from the current spans. The holder's database and cluster IDs are the state these steps share.
 */
package com.zoho.nlp.raz.autosuggestion.jsonhanlder;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreEngine;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.autosuggestion.datastructure.ASMetaDataHolder;
import com.zoho.nlp.autosuggestion.datastructure.ASQueryDetails;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.dataholder.Pair;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.dict.NERDictMatcher;
import com.zoho.nlp.matchfinder.dbmeta.DBMetaMatchStage;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.ner.MergeSpansInterface;
import com.zoho.nlp.ner.merge.NERMergeSpansImpl;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.datamodelapi.RAZDataModelAPI;
import com.zoho.nlp.raz.util.RAZConstants;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.stats.IntegerStats;
import com.zoho.nlp.stats.LongStats;
import com.zoho.nlp.stats.StringStats;
import com.zoho.nlp.trace.LogTextColor;
import com.zoho.nlp.trace.NLPTracer;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.util.NLPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and a static logger, so callers use it without an instance and all
 * per-request data travels through parameters and the ASMetaDataHolder.
 */
public class JSONToASQueryDetails {
    
    /**
     * Written to only by getRefinedSpans, when merging spans fails and the unmerged spans are
     * returned instead.
     */
    private static final Logger LOGGER = Logger.getLogger(JSONToASQueryDetails.class.getName());
    
    /**
     * Same as the five-argument form with areAlternateSuggestions set to FALSE, so metadata is
     * looked up only for tokens the request marks as valid.
     */
    public static void updatedMetaDataHolder(String queryJSON, Boolean useWhiteSpace, ASMetaDataHolder metaDataHolder, Boolean appendPartiallyEnteredQueryWithTokens) throws org.json.JSONException, Exception{
        updatedMetaDataHolder(queryJSON,useWhiteSpace,Boolean.FALSE,metaDataHolder,appendPartiallyEnteredQueryWithTokens);
    }

    /**
     * Keys eq, sugaf, nextTemplate and peq are optional and left null when absent; nextTemplate is
     * passed through ASUtil.getTranslatedTemplate before use. Any parse or cast failure propagates
     * as an exception, and the holder is then left without new query details.
     */
    public static void updatedMetaDataHolder(String queryJSON, Boolean useWhiteSpace, Boolean areAlternateSuggestions,ASMetaDataHolder metaDataHolder, Boolean appendPartiallyEnteredQueryWithTokens) throws org.json.JSONException, Exception {
        
        NLPTracer.startMethodAction("JSONToASQueryDetails.updatedMetaDataHolder", new StringTrace(queryJSON),Boolean.TRUE,LogTextColor.BLUE);
        
        Long startTime = System.currentTimeMillis();
        
        JSONObject jsonObject = new JSONObject(queryJSON);
        String enteredQuery = null;
        String requestID = null;
        
        // rid is accepted as a String or an Integer, so a value of 42 becomes "42"; any other JSON
        // type, such as a long or a boolean, leaves requestID null.
        if(jsonObject.has("rid")){
            
            Object requestIDObj = jsonObject.get("rid");
            
            if(requestIDObj instanceof String){
                requestID = (String) jsonObject.get("rid");
            }
            else if(requestIDObj instanceof Integer){
                requestID = ((Integer)jsonObject.get("rid"))+"";
            }
        }
        if(jsonObject.has("eq")){
            
            enteredQuery = (String)jsonObject.get("eq");
           
        }
        
        String suggestionsAfter = null;
        if(jsonObject.has("sugaf")){

            suggestionsAfter = (String) jsonObject.get("sugaf");
        }

        String nextTemplate = null;
        if(jsonObject.has("nextTemplate")){

            nextTemplate = (String) jsonObject.get("nextTemplate");
            nextTemplate = ASUtil.getTranslatedTemplate(nextTemplate);
        }
        
        String partiallyEnteredQuery = null;
        
        if(jsonObject.has("peq")){
            
            partiallyEnteredQuery = (String)jsonObject.get("peq");
            
        }
        
        // eqt is mandatory: getJSONArray throws JSONException when the key is missing or its value
        // is not an array.
        JSONArray currentQueryTokensJSONArr = jsonObject.getJSONArray("eqt");
        
        JSONArray prevQueryTokensJSONArr = new JSONArray();
        
        // peqt falls back to an empty array when it is absent or not an array, which later yields
        // an empty list of previous spans.
        if(jsonObject.has("peqt") && jsonObject.get("peqt") instanceof JSONArray){
        
            prevQueryTokensJSONArr = jsonObject.getJSONArray("peqt");
            
        }        
        
        if(jsonObject.has("qit")){
            
            // Casting the Object to int unboxes it, so this works only when the parsed value is an
            // Integer; any other type throws ClassCastException.
            int inputType = (int) jsonObject.get("qit"); 
            
            String inputTypeString = getInputTypeInString(inputType);
            
            // Codes other than 0, 1 or 2 map to an empty string, so an unknown code such as 7 is
            // recorded with the same default as a request with no qit key.
            if(inputTypeString.isEmpty()){
                
                 inputTypeString = "TEXT_BOX_TYPED";
            }
            
           NLPTracer.updateStats("QUERY_INPUT_TYPE", new StringStats(inputTypeString));
           
        } 
        else{
            
            NLPTracer.updateStats("QUERY_INPUT_TYPE", new StringStats("TEXT_BOX_TYPED"));
        }
        
        // The holder is mutated here; nothing is returned to the caller.
        updateMetaDataHolder(enteredQuery, suggestionsAfter, nextTemplate, partiallyEnteredQuery, currentQueryTokensJSONArr,prevQueryTokensJSONArr, useWhiteSpace,areAlternateSuggestions,requestID,metaDataHolder,appendPartiallyEnteredQueryWithTokens);

        Long endTime = System.currentTimeMillis();

        NLPTracer.endMethodAction("JSONToASQueryDetails.updatedMetaDataHolder", new StringTrace(""),Boolean.TRUE,startTime,endTime,TimeNotation.MILLI_SECOND,Boolean.TRUE,LogTextColor.BLUE);
        
        // The elapsed milliseconds are also stored as a stat under this method's name, beside the
        // trace entry above.
        NLPTracer.updateStats("JSONToASQueryDetails.updatedMetaDataHolder", new LongStats((endTime  - startTime), Boolean.TRUE));
        
    }
    
    /**
     * Maps a numeric input-type code to its label, for example 2 to QUERY_SUGGESTION, and returns
     * an empty string for any other code.
     */
    private static String getInputTypeInString(int type){
    
        if(type == 0){
            
            return "TEXT_BOX_TYPED";
        }
        else if (type == 1){
            
            return "TEXT_BOX_ASK";
        }
        else if(type == 2){
            
            return "QUERY_SUGGESTION";
        }
        
        return "";
        
    }

    /**
     * The column string holds IDs separated by underscores at the positions given by RAZConstants.
     * The synonym ID is optional and stays -1 when the string has too few parts; when present it
     * must parse as a byte (-128 to 127) or NumberFormatException is thrown.
     */
    private static Pair<IDHolder, Byte> convertColumnJSONToIDs(Long zdbid, String columnJSON){
        
        String[] virtualColumnIDs = columnJSON.split("_");
        Byte colSynonymID = (byte) -1;
        
         if(virtualColumnIDs.length > RAZConstants.SYNONYM_ID_INDEX){
             
             colSynonymID = Byte.parseByte(virtualColumnIDs[RAZConstants.SYNONYM_ID_INDEX]);
         }

        return getOriginalIDS(Long.parseLong(virtualColumnIDs[RAZConstants.CLUSTER_ID_INDEX]), Long.parseLong(virtualColumnIDs[RAZConstants.TABLE_ID_INDEX]), Long.parseLong(virtualColumnIDs[RAZConstants.COLUMN_ID_INDEX]), colSynonymID,zdbid);
    }
    
   /**
    * Each of the three IDs is mapped separately through ASUtil.getOriginalID for the given
    * database; the synonym ID is passed through unchanged as the second element of the pair.
    */
   public static Pair<IDHolder, Byte> getOriginalIDS(Long clusterID, Long tableID, Long columnID, byte synonymID, Long zdbid){
       
       Long orgClusterID = ASUtil.getOriginalID(zdbid, clusterID);
       Long orgTableID = ASUtil.getOriginalID(zdbid, tableID);
       Long orgColumnID = ASUtil.getOriginalID(zdbid, columnID);
       
       IDHolder idHolder = new IDHolder(orgClusterID, orgTableID, orgColumnID);
       
       return new Pair<>(idHolder,synonymID);
   }

    /**
     * cid may be one string or an array of strings, and every entry is parsed before the validity
     * check, so a malformed ID throws even for a token that is not valid. Metadata is fetched only
     * when the token is valid or alternate suggestions are being built, and each found candidate
     * is appended to columnDetailsList.
     */
    private static void addMetaDataInformationUsingColID(JSONObject tokenJSONObject, Boolean validToken, Boolean areAlternateSuggestions, ArrayList<MetaDataInfo> columnDetailsList, Long zdbid, Long clusterId) throws JSONException, Exception {

        MetaDataInfo columnDetails = null;

        Object columnJSON = tokenJSONObject.get("cid");

        List<Pair<IDHolder, Byte>> columnIDArr = new ArrayList<>();

        if (columnJSON instanceof JSONArray) {

            JSONArray columnIDJSONArr = (JSONArray) columnJSON;

            for (int k = 0; k < columnIDJSONArr.length(); k++) {

                columnIDArr.add(convertColumnJSONToIDs(zdbid, (String) columnIDJSONArr.get(k)));
            }

        } else {

            columnIDArr.add(convertColumnJSONToIDs(zdbid, (String) columnJSON));
        }

        if (validToken || areAlternateSuggestions) {

            for (Pair<IDHolder, Byte> idHolderVSSynonymID : columnIDArr) {

                IDHolder idHolder = idHolderVSSynonymID.getFirst();
                byte synonymID = idHolderVSSynonymID.getSecond();
                // Each lookup has its own try block, so a column whose metadata cannot be fetched
                // is dropped without losing the other columns of the same token.
                try {
                    columnDetails = DataModelAPI.getMetaCandidate(zdbid, idHolder.getClusterID(), idHolder.getTableID(), idHolder.getColumnID());
                    // The pair's synonym ID, or -1 when the column string carried none, is stored
                    // as the candidate's match index.
                    columnDetails.setMatchIndex(synonymID);

                    if (columnDetails != null) {

                        columnDetailsList.add(columnDetails);

                    }
                } catch (Exception e) {
                    // columns whose metadata cannot be resolved are skipped
                }
            }
        }

    }
    
    /**
     * Used when a token names its columns by column and table name under columnIDMeta instead of
     * by ID. If that value is not an array, nothing is added.
     */
    private static void addMetaDataInformationUsingColAndTableName(JSONObject tokenJSONObject,Boolean validToken,Boolean areAlternateSuggestions,ArrayList<MetaDataInfo> columnDetailsList,Long zdbid,Long clusterId) throws JSONException, Exception {

        Object colTableJSON = tokenJSONObject.get("columnIDMeta");
        
        if (colTableJSON instanceof JSONArray) {
            
            JSONArray columnIDJSONArr = (JSONArray) colTableJSON;
            
            for(int k = 0; k < columnIDJSONArr.length();k++){
                
                JSONObject jsonObject = columnIDJSONArr.getJSONObject(k);
                
                String columnName = (String)jsonObject.get("cn");
                
                String tableName = (String)jsonObject.get("tn");

                if(validToken || areAlternateSuggestions){
                    
                    String searchToken = columnName;
                    
                    // Candidates are searched by the column name alone at the DIRECT match stage,
                    // and the table name only filters the ranked results below.
                    MetaDataInfo[] possibleCandidates = RAZDataModelAPI.getMetaCandidatesByEntity(searchToken,Boolean.TRUE,DBMetaMatchStage.DIRECT, zdbid,clusterId).getRankedMatches();
                    
                    MetaDataInfo columnDetails = null;
                    
                    for(MetaDataInfo metaDataInformation:possibleCandidates){
                        
                        // The table name is compared ignoring case, while the column name must
                        // match exactly, case included.
                        if(metaDataInformation.getTableName().equalsIgnoreCase(tableName) && metaDataInformation.getColumnName().equals(columnName)){
                            
                            columnDetails = metaDataInformation;
                            
                            break;
                        }
                    }
                    
                    // With no exact table and column match, the highest-ranked candidate is used;
                    // an empty result adds nothing for this entry.
                    if(columnDetails == null && possibleCandidates.length > 0){
                        
                        columnDetails = possibleCandidates[0];
                    }
                    
                    if(columnDetails != null){

                        columnDetailsList.add(columnDetails);
                    }
                    
                }

            }
            
        }
        
    }
    
     /**
      * Builds one ASSpan per token, plus one extra span for trailing whitespace, with start and
      * end counted in words rather than characters. Each token advances the position by its count
      * of space-separated words, so tokens "sales" and "by region" get spans 0 to 1 and 1 to 3. A
      * null array yields an empty list and a TOKENS_SELECTED stat of 0.
      */
     private static List<ASSpan> getASSpans(JSONArray currentTokensJSONArr ,Boolean useWhiteSpace, Boolean areAlternateSuggestions, Long zdbid,Long clusterId)throws org.json.JSONException, Exception {
       
         long startTime = System.currentTimeMillis();
         
         NLPTracer.startMethodAction("getASSpans", new StringTrace(""),Boolean.TRUE);
                 
        List<ASSpan> asSpanList  = new ArrayList<>();

        StringBuilder currentQueryBuilder = new StringBuilder();
                
        int tokenStartIndex = 0;
        
        int tokenEndIndex = 0;
        
        int totalTokensSelected = 0;
        
        if(currentTokensJSONArr != null){
           
            for(int i = 0 ; i < currentTokensJSONArr.length();i++){
                    
                    // A token is valid when vt is true, or else when ts is true; since ts is read
                    // only when vt did not already set it, a token is counted at most once.
                    // Whitespace-only tokens can be valid but are never counted in
                    // totalTokensSelected.
                    Boolean validToken = false;
                    
                    Boolean inValidCriteriaTokens = null;

                    JSONObject tokenJSONObject = currentTokensJSONArr.getJSONObject(i);

                    String tokenValue = (String) tokenJSONObject.get("tv");

                    String[] tokenWords = getTokens(tokenValue);
                    
                    tokenEndIndex  =  tokenStartIndex+tokenWords.length;
                    
                    if(useWhiteSpace){
                        
                        currentQueryBuilder.append(" ").append(tokenValue);
                        
                    }else{
                        
                       currentQueryBuilder.append(tokenValue);
                        
                    }
                    
                    // itv stays null when absent, and a null value is not copied onto the span, so
                    // its default is kept.
                    if(tokenJSONObject.has("itv")){

                        inValidCriteriaTokens = tokenJSONObject.getBoolean("itv");

                    }
                    
                    if(tokenJSONObject.has("vt")){

                        Boolean validTokenValue = (Boolean) tokenJSONObject.get("vt");

                        if(validTokenValue){

                            validToken = Boolean.TRUE;
                            
                            if(!ASUtil.isWhiteSpace(tokenValue)){
                                totalTokensSelected++;
                            }
                            
                        }
                    }

                    if(Objects.equals(validToken, Boolean.FALSE)){

                        if(tokenJSONObject.has("ts")){

                            Boolean validTokenValue = (Boolean) tokenJSONObject.get("ts");

                            if(validTokenValue){

                                validToken = Boolean.TRUE;
                                
                                if(!ASUtil.isWhiteSpace(tokenValue)){
                                    totalTokensSelected++;
                                }
                            }
                        }
                    }
                    
                    ArrayList<MetaDataInfo> columnDetailsList = new ArrayList<>();
            
                    // When a token has both keys, cid is used and columnIDMeta is ignored.
                    if(tokenJSONObject.has("cid")){

                        addMetaDataInformationUsingColID(tokenJSONObject, validToken, areAlternateSuggestions,columnDetailsList,zdbid,clusterId);
                    }
                    else if(tokenJSONObject.has("columnIDMeta")){

                       addMetaDataInformationUsingColAndTableName(tokenJSONObject, validToken, areAlternateSuggestions,columnDetailsList, zdbid,clusterId);
                    }
                   
                    ASSpan asSpan;
                    
                    Boolean isWhiteSpaceAtEnd = false;
                    
                    String whiteSpace = null;
                    
                    // Trailing whitespace is split off into its own span, and only when both parts
                    // come back non-null. For "sales " the token span holds "sales" over 0 to 1,
                    // and a zero-width "other" span at 1 holds the space. The word count above is
                    // not affected because getTokens drops empty pieces.
                    if(ASUtil.isTokenEndingWithSpace(tokenValue)){ 
                        
                        String[] tokens = ASUtil.getEndSpacedTokens(tokenValue);
                    
                        if(tokens[0] != null && tokens[1] != null){

                        tokenValue = tokens[0];
                        
                        whiteSpace = tokens[1];
                        
                        isWhiteSpaceAtEnd = true;
                        }
                    }
                    
                    // tt may be a numeric string or an Integer code; any other type passes null to
                    // ASUtil.getTemplate. A template of "column" is relabelled "unknown".
                    if(tokenJSONObject.has("tt")){
                        
                        Object tokenTypeObj = tokenJSONObject.get("tt");

                        Integer tokenTypeCode = null;
                        
                        if(tokenTypeObj instanceof String){
                            
                             tokenTypeCode = Integer.valueOf((String)tokenTypeObj);
                        }
                        else if(tokenTypeObj instanceof Integer){
                            
                            tokenTypeCode = (Integer)tokenTypeObj;
                        }

                        String tokenType = ASUtil.getTemplate(tokenTypeCode);
                        
                        if(tokenType != null && tokenType.equals("column")){
                            tokenType = "unknown";
                        }
                        
                         asSpan  = getASSpan(tokenStartIndex,tokenEndIndex, tokenType, tokenValue);
                    }
                    else if(ASUtil.isWhiteSpace(tokenValue)){
                        
                        asSpan = getASSpan(tokenStartIndex,tokenEndIndex,"other",tokenValue);
                    }
                    else if(ASUtil.isWhiteSpace(tokenValue)){
                        
                         asSpan = getASSpan(tokenStartIndex,tokenEndIndex, "tt", tokenValue);
                    }
                    else{
                        
                         asSpan = getASSpan(tokenStartIndex,tokenEndIndex, "unknown", tokenValue);
                    }
                    
                    // An empty array, not null, is set when no metadata was found;
                    // updateClusterIDAndColumnDataHandler relies on the length check to skip such
                    // spans.
                    asSpan.setMetaDataInfo(columnDetailsList.toArray(new MetaDataInfo[columnDetailsList.size()]));

                    // The next token starts where this one ended, and the whitespace span is
                    // appended after the token's span so the list stays in query order.
                    tokenStartIndex = tokenEndIndex;
                    asSpanList.add(asSpan);

                    if(validToken){
                        
                        asSpan.setValidToken(Boolean.TRUE);
                        
                    }
                    
                    if(inValidCriteriaTokens != null){

                        asSpan.setInValidCriteria(inValidCriteriaTokens);
                    }
                    if(tokenJSONObject.has("tsa")){

                        // tsa must be a JSON boolean here, or the cast throws ClassCastException.
                        Boolean isTokenSelectedByAlternateSuggestions = (Boolean) tokenJSONObject.get("tsa");

                        asSpan.setTokenSelectedByAlternateSuggestions(isTokenSelectedByAlternateSuggestions);

                    }
                    
                    if(isWhiteSpaceAtEnd){
                    
                        ASSpan whiteSpaceAsSpan = new ASSpan(tokenStartIndex, tokenStartIndex, "other",whiteSpace);
                        
                        asSpanList.add(whiteSpaceAsSpan);
                        
                    }
                
            }
        }
        
        long endTime = System.currentTimeMillis();
        
        // Records how many non-whitespace tokens were valid in this call; the method runs for both
        // the current and the previous tokens, so the stat is updated twice per request.
        IntegerStats intStats = new IntegerStats(totalTokensSelected);
        
        NLPTracer.updateStats("TOKENS_SELECTED",intStats);
        
        NLPTracer.endMethodAction("getASSpans", new StringTrace(""),Long.valueOf(startTime),Long.valueOf(endTime), TimeNotation.MILLI_SECOND,Boolean.FALSE);
                        
        return asSpanList;
        
    }
    
    /**
     * When appending is on and peq is non-empty, peq is added to the parsed eqt array as a token
     * with only tv. It is therefore not valid and is typed by the whitespace check. It is also
     * concatenated to the entered query with no separator, for example "sales by" plus "reg" gives
     * "sales byreg". Otherwise peq is kept separately as the partial query.
     */
    private static void updateMetaDataHolder(String enteredQuery, String suggestionsAfter, String nextTemplate, String partiallyEnteredQuery, JSONArray currentTokensJSONArr,JSONArray prevTokensJSONArr, Boolean useWhiteSpace, Boolean areAlternateSuggestions, String requestId, ASMetaDataHolder metaDataHolder, Boolean appendPartiallyEnteredQueryWithTokens) throws JSONException, Exception  {
                
        ASQueryDetails asQueryDetails = new ASQueryDetails();
        
         if(appendPartiallyEnteredQueryWithTokens && (partiallyEnteredQuery != null && partiallyEnteredQuery.length() > 0)){
        
            JSONObject tempJSONObject = new JSONObject();
            
            tempJSONObject.put("tv", partiallyEnteredQuery);
            
            currentTokensJSONArr.put(tempJSONObject);
            
            enteredQuery     =  (enteredQuery == null ? "" : enteredQuery)+partiallyEnteredQuery;
            
        }
        else{
        
            asQueryDetails.setPartialEnteredQuery(partiallyEnteredQuery);
            
        }
        
        // Current spans must be built first, because updateClusterIDAndColumnDataHandler may
        // change the holder's cluster ID that the previous-token lookup below reads.
        List<ASSpan> currentASSpanList = getASSpans(currentTokensJSONArr,useWhiteSpace,areAlternateSuggestions, metaDataHolder.getDBID(), metaDataHolder.getClusterID());
        
        updateClusterIDAndColumnDataHandler(metaDataHolder, currentASSpanList);
        
        List<ASSpan> prevASSpanList = getASSpans(prevTokensJSONArr,useWhiteSpace,areAlternateSuggestions,metaDataHolder.getDBID(),metaDataHolder.getClusterID());

        // Computed from the entered query after any partial query was appended, so the key
        // reflects the full text.
        String preProcessKey = RAZUtil.getSpecialCharacterForPreProcessing(enteredQuery);
                
        asQueryDetails.setSetSuggestionsAfter(suggestionsAfter);
        asQueryDetails.setCurrentASSpans(currentASSpanList.toArray(new ASSpan[currentASSpanList.size()]));
        asQueryDetails.setPrevASSpans(prevASSpanList.toArray(new ASSpan[prevASSpanList.size()]));
        asQueryDetails.setCurrentQuery(enteredQuery);
        asQueryDetails.setTokensJSONArray(currentTokensJSONArr);
        asQueryDetails.setNextTemplate(nextTemplate);
        asQueryDetails.setRequestID(requestId);
        asQueryDetails.setPreProcessKey(preProcessKey);        
        // Must run after the current query and spans are set, because it reads both from
        // asQueryDetails and replaces the spans with the refined ones.
        addOtherInformation(asQueryDetails,metaDataHolder, areAlternateSuggestions);
        
        
        metaDataHolder.setASQueryDetails(asQueryDetails);
    }

    /**
     * For each span, builds the standardized query text and the standardized, stemmed and
     * preprocessed token lists. Valid spans are split on whitespace as they are, while other spans
     * are tokenized with the dictionary match spans found for their words. The original query is
     * then split to line up with the standardized tokens, and all results are written back to
     * asQueryDetails.
     */
    public static void addOtherInformation(ASQueryDetails asQueryDetails,ASMetaDataHolder metaDataHolder, Boolean areAlternateSuggestions) throws IOException, JSONException {
        
        long startTime = System.currentTimeMillis();
        
        NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
        
        NLPTracer.startMethodAction("addOtherInformation", new StringTrace(""),Boolean.TRUE);
        
        NLPCoreEngine nlpCoreEngine = new NLPCoreEngine();

        ASSpan[] asSpans = asQueryDetails.getCurrentASSpans();

        String currentQuery = asQueryDetails.getCurrentQuery();
        
        String specialCharForPreProc = RAZUtil.getSpecialCharacterForPreProcessing(currentQuery);
        
        StringBuilder stdQueryBuilder = new StringBuilder();

        List<Span> preProcessedQueryHistoricalSpans = new ArrayList<>();
        
        List<String> stdQueryTokens = new ArrayList<>();

        List<String> preProcessedStdTokensList = new ArrayList<>();

        List<String> stemmedQueryTokens = new ArrayList<>();

        String preProcessedStemmedTokens[] = new String[0]; 
        
        String preProcessedStdTokens[] = new String[0];
                
        Integer startIndex = 0;
        
        Integer endIndex = 0;
        
        int preProcessedQueryTokensIndex = 0;
        
        // Runs of non-valid spans are merged into single spans only when preprocessing is enabled
        // and this is not an alternate-suggestions request.
        if(RAZUtil.isPreProcessingEnabled() && !areAlternateSuggestions){
            
             asSpans = getRefinedSpans(asSpans);
        }
        
        for(ASSpan asSpan : asSpans){

            String asSpanValue = asSpan.getSpanValue();
                      
            String trimmedASSpanValue = asSpanValue.trim();
        
            String lowerCasedStdValue = DataModelUtil.getLowerCasedValue(asSpanValue);
                      
            String stdValue = nlpCoreImpl.standardize(asSpanValue);
            
            // Whitespace spans are appended verbatim so the spacing of the query survives; every
            // other span contributes its lower-cased value, and the final text is trimmed.
            if(ASUtil.isWhiteSpace(asSpanValue)){
            
                stdQueryBuilder.append(asSpanValue);
            }
            else{
                
                stdQueryBuilder.append(lowerCasedStdValue);
            }
            
            // Blank spans add to the standardized query text above but to none of the token lists
            // below.
            if(trimmedASSpanValue.length() > 0){
            
            String[] standardizedTokens = null;
               
            String preProcessedStdToken = null;
                       
                if(asSpan.isValidToken()){

                    standardizedTokens = ASUtil.splitByWhiteSpace(stdValue);
                
                    stdQueryTokens.addAll(Arrays.asList(standardizedTokens));
                    
                    // Only when the query has a preprocessing special character is a valid span
                    // merged by it into one entry. The preprocessed index then advances by the
                    // number of whitespace-separated pieces in the merged value. A span of type
                    // "unknown" advances the index but is not recorded as a historical span.
                    if(specialCharForPreProc != null){ 

                        preProcessedStdToken = ASUtil.mergeBySpecialChar(stdValue, specialCharForPreProc);
                        
                        preProcessedStdTokensList.add(preProcessedStdToken);
                        
                        String[] tempPreProcessedStdTokens = ASUtil.splitByWhilteSpace(preProcessedStdToken);
                        
                        String spanType = asSpan.getSpanType();
                        
                        Span preProcessedQueryTokenSpan = new Span(preProcessedQueryTokensIndex,
                                                                  preProcessedQueryTokensIndex + tempPreProcessedStdTokens.length,
                                                                  spanType,1.0);
                        
                        preProcessedQueryTokensIndex = preProcessedQueryTokensIndex + tempPreProcessedStdTokens.length;
                        
                        if(spanType != null && !spanType.equals("unknown")){
                        
                            preProcessedQueryHistoricalSpans.add(preProcessedQueryTokenSpan);
                        
                        }
                    }
                }
                else{
                    
                    MergeSpansInterface mergeSpanImpl = new NERMergeSpansImpl();
  
                    String[] tokens = RAZUtil.splitByWhiteSpace(stdValue);
                    
                    Span[] dictSpanArr = NERDictMatcher.getDictionaryMatches(tokens, Boolean.FALSE, mergeSpanImpl, metaDataHolder.getDBID(), metaDataHolder.getClusterID(), false);

                    standardizedTokens = NLPUtil.tokenize(stdValue,dictSpanArr);
                    
                    stdQueryTokens.addAll(Arrays.asList(standardizedTokens));
                    
                    // Non-valid spans also advance the preprocessed index, by their token count,
                    // so later historical spans keep correct positions.
                    preProcessedQueryTokensIndex = preProcessedQueryTokensIndex + standardizedTokens.length;
                    
                    if(specialCharForPreProc != null){

                        preProcessedStdTokensList.addAll(Arrays.asList(standardizedTokens));
                    }
                }
                
                endIndex = startIndex + standardizedTokens.length;

                startIndex = endIndex;
            
                String[] stemmedTokens = NLPUtil.stemTokens(standardizedTokens, Boolean.FALSE);

                stemmedQueryTokens.addAll(Arrays.asList(stemmedTokens));
     
                // Rebuilt after every non-blank span, so the values written back are those for the
                // whole list. If no span is non-blank, both stay empty arrays.
                preProcessedStdTokens = preProcessedStdTokensList.toArray(new String[preProcessedStdTokensList.size()]);
                    
                preProcessedStemmedTokens = NLPUtil.stemTokens(preProcessedStdTokens,Boolean.FALSE);

            }    
        }    
        // Aligns the original query text with the standardized tokens, so both token arrays
        // describe the same positions.
        String[] orgQueryTokens = nlpCoreEngine.tokenizeOrgSentence(currentQuery, stdQueryTokens.toArray(new String[stdQueryTokens.size()]));

        // Stores the refined spans back, so later consumers see the merged spans rather than the
        // ones built from the request.
        asQueryDetails.setCurrentASSpans(asSpans);

        asQueryDetails.setStdQuery(stdQueryBuilder.toString().trim());

        asQueryDetails.setStemmedTokens(stemmedQueryTokens.toArray(new String[stemmedQueryTokens.size()]));

        asQueryDetails.setStdQueryTokens(stdQueryTokens.toArray(new String[stdQueryTokens.size()]));

        asQueryDetails.setOrgQueryTokens(orgQueryTokens);

        asQueryDetails.setPreProcessedStdQueryTokens(preProcessedStdTokens);
        
        asQueryDetails.setPreProcessedStemmedTokens(preProcessedStemmedTokens);
        
        asQueryDetails.setPreProcessedHistoricalSpans(preProcessedQueryHistoricalSpans);
        
         long endTime = System.currentTimeMillis();
        
        NLPTracer.endMethodAction("addOtherInformation", new StringTrace(""),Long.valueOf(startTime),Long.valueOf(endTime), TimeNotation.MILLI_SECOND,Boolean.TRUE);
    }
    
    /**
     * Groups spans so that each valid span forms its own group and each maximal run of consecutive
     * non-valid spans forms one group. A one-member group keeps its span, and a longer run becomes
     * one "other" span from the first start to the last end, with the values concatenated. For
     * example, valid A, then b, c, then valid D gives A, "bc", D. A merged span carries no
     * metadata or validity flags. Any exception is logged and the input array is returned
     * unchanged.
     */
    private static ASSpan[] getRefinedSpans(ASSpan[] asSpans) {
        
        try{
            List<ASSpan> refinedASSpans = new ArrayList<>();
            
            ArrayList<ArrayList<Integer> > groupASSpans = new ArrayList<>();
            
            ArrayList<Integer> groupIndeces = new ArrayList<>();
            
            for(int i = 0; i < asSpans.length; i++){
                
                ASSpan asSpan = asSpans[i];
                
                if(asSpan.isValidToken()){

                    if(!groupIndeces.isEmpty()){

                        // A valid span ends the current run of non-valid spans, so that run is
                        // saved as a group before the valid span's own group is added.
                        groupASSpans.add((ArrayList<Integer>) groupIndeces.clone());

                        groupIndeces = new ArrayList<>();
                    }

                    ArrayList<Integer> selectASSpanIndeces = new ArrayList<>();
                    selectASSpanIndeces.add(i);

                    groupASSpans.add(selectASSpanIndeces);
                }
                else{

                   groupIndeces.add(i);
                }
            }
            
            // A run of non-valid spans at the end of the array is saved here, since no valid span
            // follows to close it.
            if(!groupIndeces.isEmpty()){
            
                 groupASSpans.add((ArrayList<Integer>)groupIndeces.clone());
            }
            
            
            
            for(ArrayList<Integer> groupIndexList : groupASSpans){

                if(groupIndexList.size() == 1){

                    refinedASSpans.add(asSpans[groupIndexList.get(0)]);
                }
                else{

                    StringBuilder valueBuilder = new StringBuilder();
                    int start = -1;
                    int end = -1;
                    for(int i = 0; i < groupIndexList.size(); i++){

                        int index = groupIndexList.get(i);

                        ASSpan asSpan = asSpans[index];

                        if(i == 0){

                            start = asSpan.getStart();
                        }

                        if(i == groupIndexList.size() - 1){

                            end = asSpan.getEnd();
                        }

                        valueBuilder.append(asSpan.getSpanValue());
                    }

                    ASSpan asSpan = new ASSpan(start, end, "other", valueBuilder.toString());

                    refinedASSpans.add(asSpan);
                }
            }
            
            return refinedASSpans.toArray(new ASSpan[refinedASSpans.size()]);

        }catch(Exception e){
        
            LOGGER.log(Level.SEVERE,"Exception occured while preprocessing asSpans",e);
        }
        
        return asSpans;
    }
    
    /**
     * A valid token is kept whole as a single entry, while any other value is split into tokens by
     * NLPUtil.tokenize.
     */
    private static ArrayList<String> getStdTokens(String stdValue, Boolean isValidToken) throws IOException{
        
        ArrayList<String> stdTokens = new ArrayList<>();
        
        if(isValidToken){
        
            stdTokens.add(stdValue);
        }
        else{
            
            stdTokens.addAll(Arrays.asList(NLPUtil.tokenize(stdValue)));
        }
        
        return stdTokens;
    }
    
    /**
     * Splits only on single space characters and drops the empty pieces left by repeated or edge
     * spaces, so "a  b " gives two words; tabs and other whitespace do not split.
     */
    private static String[] getTokens(String token) {

        ArrayList<String> tokensList = new ArrayList<>();
        
        String[] tokensArr = token.split(" ");
        
        for(String indvToken : tokensArr){
            
            if(indvToken.length() > 0){

                tokensList.add(indvToken);
            }
            
            
        }
        return tokensList.toArray(new String[tokensList.size()]);
    }

    /**
     * Builds a span with the given word range, type and value.
     */
    private static ASSpan getASSpan(int start, int end, String tokenType, String tokenValue) {

        ASUtil.splitByWhiteSpace(tokenValue);

        return new ASSpan(start, end, tokenType, tokenValue);
    }
    
    /**
     * Reads tp as a numeric string, so {"tp":"3"} gives 3. It returns null when tp is absent,
     * throws ClassCastException when tp is not a string, and throws NumberFormatException when the
     * string is not a number.
     */
    public static Integer getTargetPosition(String targetPosString)throws org.json.JSONException{
        
        JSONObject jsonObject = new JSONObject(targetPosString);
        
        if(jsonObject.has("tp")){
            
          return Integer.parseInt((String)jsonObject.get("tp"));
        }
        
        return null;
        
    }

    /**
     * The first span that is valid and has exactly one metadata candidate sets the holder's
     * cluster and table IDs. Later spans are not examined, and spans with zero or several
     * candidates are skipped. When no span qualifies, the holder keeps its IDs.
     */
    private static void updateClusterIDAndColumnDataHandler(ASMetaDataHolder metaDataHolder, List<ASSpan> asSpans) throws InstantiationException, IllegalAccessException, Exception {
        
        for(ASSpan asSpan : asSpans){
            
            MetaDataInfo[] metaDataInfo = asSpan.getMetaInfo();
            
            Boolean isValidToken = asSpan.isValidToken();
            
            if(isValidToken && metaDataInfo != null && metaDataInfo.length == 1){

                MetaDataInfo topMostColDetails = metaDataInfo[0];

                metaDataHolder.setClusterID(topMostColDetails.getClusterID());

                metaDataHolder.setTableID(topMostColDetails.getTableID());
                
                break;
            }
            
        }
        
    }
    
}
