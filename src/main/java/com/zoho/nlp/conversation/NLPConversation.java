/*
 * Abstract base for one conversation turn over an input string: subclasses decide whether the text
 * is chit-chat or a conversation query, build a response from an NLU result array, derive
 * follow-up query details from the current ones and a database id, and describe the current
 * conversation from arranged queries.
 */
package com.zoho.nlp.conversation;

import com.zoho.nlp.conversation.chitchat.Chat;
import com.zoho.nlp.conversation.data.ConversationHistory;
import com.zoho.nlp.engine.NLPEngine;
import com.zoho.nlp.query.NLPQuery;
import com.zoho.nlp.querydetails.QueryDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NLPConversation {

    protected NLPEngine nlpEngine;
    protected String nlpStr;
    protected Boolean isChitChat;
    protected Chat chat;
    protected ConversationHistory conversation;

    /**
     * With this form the engine stays null.
     */
    public NLPConversation(String nlpStr) {
        this(null, nlpStr);
    }

    public NLPConversation(NLPEngine nlpEngine, String nlpStr) {
        this.nlpStr = nlpStr;
        this.nlpEngine = nlpEngine;
    }

    public abstract boolean isChitChat();

    public abstract boolean isConversationQuery();

    public abstract JSONObject getConversationResponse(JSONArray nluResponse);

    public abstract QueryDetails getFollowUpQueryDetails(QueryDetails currentQueryDetails,Long dbID);

    public abstract JSONArray getCurrentConversationDetails(NLPQuery[] queryArrange);

}
