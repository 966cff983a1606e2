package com.zoho.nlp.matchfinder;

import com.zoho.nlp.treedatastructure.AbstractIDHolder;

/**
 * A dictionary entry found for a phrase of the query, with how it matched.
 */
public class DictInfo {

    private final AbstractIDHolder idHolder;
    private final MatchDetails matchDetails;
    /**
     * Taken as given and not checked against the match details or the entry's own word count.
     */
    private final int userPhraseTokensCount;
    private final String query;

    /**
     * All fields are fixed here; the class has no setters.
     */
    public DictInfo(AbstractIDHolder idHolder, MatchDetails matchDetails, int userPhraseTokensCount, String query) {
        this.idHolder = idHolder;
        this.matchDetails = matchDetails;
        this.userPhraseTokensCount = userPhraseTokensCount;
        this.query = query;
    }

    public AbstractIDHolder getIDHolder() {
        return idHolder;
    }

    public MatchDetails getMatchDetails() {
        return matchDetails;
    }

    /**
     * Number of words of the query phrase the entry was searched with.
     */
    public int getUserPhraseTokensCount() {
        return userPhraseTokensCount;
    }

    public String getQuery() {
        return query;
    }
}
