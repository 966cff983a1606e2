/*
 * Carries one token through replacement: its text, NER form, metadata, token type, the query text
 * chosen for it, and whether it has been replaced. NOREPLACE tokens are fixed at construction,
 * because every constructor copies the token into the query token and marks it replaced,
 * overriding any query token or flag passed in. After that, setMetaDataInformation ignores tokens
 * that are NOREPLACE or already replaced, so callers must set metadata before calling
 * setReplaced(true). Related token indexes and preferred column types are held by reference and
 * replaced wholesale by the add methods.
 */
package com.zoho.nlp.raz.querysuggestion.datamodel;

import com.zoho.nlp.MetaDataInfo;

import java.util.HashSet;
import java.util.Set;

public class TokenMetaHolder {

    private String token;
    private String nerToken;
    private MetaDataInfo metaDataInformation;
    private TokenType tokentype;
    /**
     * Null until addRelatedTokens is called, since no constructor sets it.
     */
    private Set<Integer> relatedTokens;
    private Set<String> preferedColumnType;
    /**
     * querytoken and isReplaced have package access, so other classes in this package can change
     * them directly without going through the setters.
     */
    String querytoken;
    boolean isReplaced;

    public TokenMetaHolder(String token, MetaDataInfo meta, TokenType tokenType, String nerToken, Set<String> preferedColumnType) {
        this.token = token;
        this.metaDataInformation = meta;
        this.tokentype = tokenType;
        this.isReplaced = false;
        this.preferedColumnType = preferedColumnType;
        // Runs after isReplaced is set to false, so a NOREPLACE token ends up replaced, with its
        // own text as the query token.
        if (this.tokentype == TokenType.NOREPLACE) {
            this.querytoken = token;
            this.isReplaced = true;
        }
        this.nerToken = nerToken;
    }

    public TokenMetaHolder(String token, MetaDataInfo meta, TokenType tokenType, String queryToken, String nerToken, boolean isReplaced, Set<String> preferedColumnType) {
        this.token = token;
        this.metaDataInformation = meta;
        this.tokentype = tokenType;
        this.querytoken = queryToken;
        this.isReplaced = isReplaced;
        this.preferedColumnType = preferedColumnType;
        // Overrides the queryToken and isReplaced arguments for NOREPLACE tokens; for example, a
        // NOREPLACE token passed isReplaced=false still ends up replaced.
        if (this.tokentype == TokenType.NOREPLACE) {
            this.querytoken = token;
            this.isReplaced = true;
        }
        this.nerToken = nerToken;
    }

    @Deprecated
    public TokenMetaHolder(String token, MetaDataInfo meta, TokenType tokenType, String nerToken) {
        this.token = token;
        this.metaDataInformation = meta;
        this.tokentype = tokenType;
        this.isReplaced = false;
        // Gives an empty mutable set in place of the caller-supplied set that the newer
        // constructors take.
        this.preferedColumnType = new HashSet<>();
        if (this.tokentype == TokenType.NOREPLACE) {
            this.querytoken = token;
            this.isReplaced = true;
        }
        this.nerToken = nerToken;
    }

    @Deprecated
    public TokenMetaHolder(String token, MetaDataInfo meta, TokenType tokenType, String queryToken, String nerToken, boolean isReplaced) {
        this.token = token;
        this.metaDataInformation = meta;
        this.tokentype = tokenType;
        this.querytoken = queryToken;
        this.isReplaced = isReplaced;
        this.preferedColumnType = new HashSet<>();
        if (this.tokentype == TokenType.NOREPLACE) {
            this.querytoken = token;
            this.isReplaced = true;
        }
        this.nerToken = nerToken;
    }

    public void setMetaDataInformation(MetaDataInfo metaDataInformation) {
        // Metadata is frozen once a token is replaced or NOREPLACE, and the call is silently
        // ignored in that case.
        if ((this.tokentype != TokenType.NOREPLACE) && (!this.isReplaced)) {
            this.metaDataInformation = metaDataInformation;
        }
    }

    /**
     * Only the flag changes and the query token is untouched; setting false lets
     * setMetaDataInformation work again for other token types, but NOREPLACE tokens stay frozen.
     */
    public void setReplaced(boolean isReplaced) {
        this.isReplaced = isReplaced;
    }

    public void setQueryToken(String token) {
        this.querytoken = token;
    }

    public String getQueryToken() {
        return this.querytoken;
    }

    public String getToken() {
        return this.token;
    }

    public String getNerToken() {
        return this.nerToken;
    }

    public TokenType getTokenType() {
        return this.tokentype;
    }

    public MetaDataInfo getMetaDataInformation() {
        return this.metaDataInformation;
    }

    public boolean isReplaced() {
        return this.isReplaced;
    }

    public Set<Integer> getRelatedTokens() {
        return this.relatedTokens;
    }

    public Set<String> getPreferedColumnTypes() {
        return this.preferedColumnType;
    }

    /**
     * Stores the caller's set itself, replacing any earlier one rather than adding to it.
     */
    public void addRelatedTokens(Set<Integer> relatedTokens) {
        this.relatedTokens = relatedTokens;
    }

    public void addPreferedColumnTypes(Set<String> preferedColumnType) {
        this.preferedColumnType = preferedColumnType;
    }
}
