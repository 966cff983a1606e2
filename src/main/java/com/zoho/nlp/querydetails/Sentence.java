package com.zoho.nlp.querydetails;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class constructs sentence details such as userQuery, standardizedQuery,
 * queryFromStandardizedToken,queryFromStemmedTokens,standardizedTokens ,
 * tokensAfterTokenization and stemmed tokens.
 *
 * @accesspublic
 * @serial QueryDetails - Sentence has all query related words preservation.
 */
@JsonFilter("qdSentenceFilter")
public class Sentence implements Cloneable {

    /**
     * Query -
     *
     * @serial QueryDetails - User query is preserved.
     * @optional
     *
     */
    @JsonProperty("uq")
    private String userQuery;

    /**
     * Standardized Query that gets used for further processing.
     *
     * @serial QueryDetails -
     * @optional
     *
     */
    @JsonProperty("sq")
    private String standardizedQuery;

    /**
     * eString queryFromStandardizedTokens.
     *
     * @serial QueryDetails -
     * @optional
     *
     */
    @JsonProperty("qfsdt")
    private String queryFromStandardizedTokens;

    /**
     * eString queryFromStemmedTokens.
     *
     * @serial QueryDetails -
     * @optional
     *
     */
    @JsonProperty("qfsmt")
    private String queryFromStemmedTokens;

    /**
     * eString[] standardizedTokens.
     *
     * @serial QueryDetails -
     * @optional
     *
     */
    @JsonProperty("sdt")
    private String[] standardizedTokens;

    /**
     * eString[] tokensAfterTokenization.
     *
     * @serial QueryDetails -
     * @optional
     *
     */
    @JsonProperty("tat")
    private String[] tokensAfterTokenization;

    /**
     * eString[] stemmedTokens.
     *
     * @serial QueryDetails -
     * @optional
     *
     */
    @JsonProperty("smt")
    private String[] stemmedTokens;

    /**
     * All fields start null. getUserTokens throws a NullPointerException until a user query is
     * set.
     */
    public Sentence() {
    }
    /**
     * Sentence constructor - Initialize the values for all parameters.
     *
     * @param userQuery
     * @param standardizedQuery
     * @param queryFromStandardizedTokens
     * @param queryFromStemmedTokens
     * @param standardizedTokens
     * @param tokensAfterTokenization
     * @param stemmedTokens
     *
     */
    public Sentence(String userQuery, String standardizedQuery, String queryFromStandardizedTokens, String queryFromStemmedTokens, String[] standardizedTokens, String[] tokensAfterTokenization, String[] stemmedTokens) {
        this.userQuery = userQuery;
        this.standardizedQuery = standardizedQuery;
        this.queryFromStandardizedTokens = queryFromStandardizedTokens;
        this.queryFromStemmedTokens = queryFromStemmedTokens;
        this.standardizedTokens = standardizedTokens;
        this.tokensAfterTokenization = tokensAfterTokenization;
        this.stemmedTokens = stemmedTokens;
    }

    /**
     * Sets the user query on the QueryDetails.
     *
     * @param userQuery
     *
     * @internal
     *
     */
    public void setUserQuery(String userQuery) {
        this.userQuery = userQuery;
    }

    public void setStandardizedQuery(String standardizedQuery) {
        this.standardizedQuery = standardizedQuery;
    }

    /**
     * Sets the query from standardized token on queryDetails.
     *
     * @param queryFromStandardizedTokens
     *
     * @internal
     *
     */
    public void setQueryFromStandardizedTokens(String queryFromStandardizedTokens) {
        this.queryFromStandardizedTokens = queryFromStandardizedTokens;
    }

    /**
     * Sets the query from previously stemmed token on queryDetails.
     *
     * @param queryFromStemmedTokens
     *
     * @internal
     *
     */
    public void setQueryFromStemmedTokens(String queryFromStemmedTokens) {
        this.queryFromStemmedTokens = queryFromStemmedTokens;
    }

    /**
     * Sets the standardized token on queryDetails.
     *
     * @param standardizedTokens
     *
     * @internal
     *
     */
    public void setStandardizedTokens(String[] standardizedTokens) {
        this.standardizedTokens = standardizedTokens;
    }

    /**
     * Sets the TokensAfterTokenization on queryDetails.
     *
     * @param tokensAfterTokenization
     *
     * @internal
     *
     */
    public void setTokensAfterTokenization(String[] tokensAfterTokenization) {
        this.tokensAfterTokenization = tokensAfterTokenization;
    }

    /**
     * Sets the StemmedTokens on queryDetails.
     *
     * @param stemmedTokens
     *
     * @internal
     *
     */
    public void setStemmedTokens(String[] stemmedTokens) {
        this.stemmedTokens = stemmedTokens;
    }

    /**
     * String - Returns the user query
     *
     * @return user query
     *
     * @internal
     *
     */
    public String getUserQuery() {
        return userQuery;
    }

    public String getStandardizedQuery() {
        return standardizedQuery;
    }

    /**
     * String - Returns the query from standardized token
     *
     * @return string - standardized converted
     *
     * @internal
     *
     *
     */
    public String getQueryFromStandardizedTokens() {
        return queryFromStandardizedTokens;
    }

    /**
     * String - Returns the query from already stemmed token
     *
     * @return string
     *
     * @internal
     *
     *
     */
    public String getQueryFromStemmedTokens() {
        return queryFromStemmedTokens;
    }

    /**
     * string[] - Returns the standardized token array
     *
     * @return string[]
     *
     * @internal
     *
     *
     */
    public String[] getStandardizedTokens() {
        return standardizedTokens;
    }

    /**
     * string[] - Returns the TokensAfterTokenization token array
     *
     * @return string[]
     *
     * @internal
     *
     *
     */
    public String[] getTokensAfterTokenization() {
        return tokensAfterTokenization;
    }

    /**
     * string[] - Returns the StemmedTokens token array
     *
     * @return
     *
     * @internal
     *
     *
     */
    public String[] getStemmedTokens() {
        return stemmedTokens;
    }
    /**
     * Returns the user query split on single spaces.
     * 
     * @return
     * 
     * @internal
     */
    public String[] getUserTokens() {
        // Splits on each single space, so repeated spaces give empty tokens and trailing spaces
        // are dropped. For example, "a  b " gives ["a", "", "b"].
        return userQuery.split(" ");
    }

    @Override
    public Sentence clone() throws CloneNotSupportedException {
        // Strings are immutable, so sharing them with the original is harmless, and the string
        // setters below only reassign the same values. The token arrays are what need their own
        // copies.
        Sentence clonedSentence = (Sentence) super.clone();
        clonedSentence.setQueryFromStandardizedTokens(queryFromStandardizedTokens);
        clonedSentence.setQueryFromStemmedTokens(queryFromStemmedTokens);
        clonedSentence.setStandardizedQuery(standardizedQuery);
        // Each token array is copied so that editing a token in the clone does not change the
        // original. A null array stays null.
        clonedSentence.setStandardizedTokens(standardizedTokens != null?standardizedTokens.clone():standardizedTokens);
        clonedSentence.setStemmedTokens(stemmedTokens!=null?stemmedTokens.clone(): null);
        clonedSentence.setTokensAfterTokenization(tokensAfterTokenization!=null?tokensAfterTokenization.clone(): null);
        clonedSentence.setUserQuery(userQuery);
        return clonedSentence;
    }

}
