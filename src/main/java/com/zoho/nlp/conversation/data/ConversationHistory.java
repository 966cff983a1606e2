/*
 * Mutable record of one conversation step: current and previous query details, a database id, a
 * query JSON string and an action status. The three-argument constructor fills the current
 * details, id and JSON string; previous details and status start null and are set later, and the
 * JSON string cannot change after construction.
 */
package com.zoho.nlp.conversation.data;

import com.zoho.nlp.conversation.ActionStatus;
import com.zoho.nlp.querydetails.QueryDetails;

public class ConversationHistory {

    private QueryDetails previousQueryDetails;
    private QueryDetails currentQueryDetails;
    private Long dbID;
    private String queryJSONString;
    private ActionStatus actionStatus;

    /**
     * Leaves every field null, including the JSON string, which has no setter.
     */
    public ConversationHistory() {

    }

    public ActionStatus getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(ActionStatus actionStatus) {
        this.actionStatus = actionStatus;
    }

    public ConversationHistory(QueryDetails queryDetails, Long dbID, String queryJSONString) {
        this.currentQueryDetails = queryDetails;
        this.dbID = dbID;
        this.queryJSONString = queryJSONString;

    }

    public QueryDetails getPreviousQueryDetails() {
        return previousQueryDetails;
    }

    public void setPreviousQueryDetails(QueryDetails previousQueryDetails) {
        this.previousQueryDetails = previousQueryDetails;
    }

    public QueryDetails getCurrentQueryDetails() {
        return currentQueryDetails;
    }

    public void setCurrentQueryDetails(QueryDetails currentQueryDetails) {
        this.currentQueryDetails = currentQueryDetails;
    }

    public String getQueryJSONString() {
        return queryJSONString;
    }

    public Long getDbID() {
        return dbID;
    }

    public void setDbID(Long dbID) {
        this.dbID = dbID;
    }

}
