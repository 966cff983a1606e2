package com.zoho.nlp.query;

import com.zoho.nlp.NLPDetails;
import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.trashhandler.TrashedEntityDetails;

import org.json.JSONObject;

/**
 * This is parent class for NLPQuery containing NLPDetails, TrashedEntityDetails,
 * the DB id, the DB query and the AQL query.
 *
 * @internal
 */
public class NLPQuery {

    protected NLPDetails nlpDetails;
    protected TrashedEntityDetails[] trashedEntitiesDetails;
    protected Long dbID;
    protected String dbQuery;
    protected AQLQuery aqlQuery;

    /**
     * Sets DBQuery of the current query.
     *
     * @param dbQuery
     *
     * @internal
     */
    public void setDBQuery(String dbQuery) {
        this.dbQuery = dbQuery;
    }

    /**
     * Sets AQLQuery of the current query.
     *
     * @param aqlQuery
     *
     * @internal
     */
    public void setAQLQuery(AQLQuery aqlQuery) {
        this.aqlQuery = aqlQuery;
    }

    
    /**
     * The JSON argument is not read, so an instance built this way has a null NLPDetails until one
     * is supplied elsewhere. The trashed list still starts empty.
     */
    public NLPQuery(JSONObject razDetailsJSON) {
        // Starts as an empty array rather than null, so callers can iterate over
        // getThrashedEntityDetails() without a null check. This holds until a caller passes null
        // to the setter.
        this.trashedEntitiesDetails = new TrashedEntityDetails[0];
    }

    public NLPQuery(NLPDetails nlpDetails) {
        this.nlpDetails = nlpDetails;
        // Same empty-array default as the JSON constructor, so both construction paths give the
        // same non-null trashed list.
        this.trashedEntitiesDetails = new TrashedEntityDetails[0];
    }

    /**
     * Sets the DBID of NLPQuery.
     *
     * @param dbID
     *
     * @internal
     */
    public void setDBID(Long dbID) {
        this.dbID = dbID;
    }

    /**
     * Sets the trashed entity details.
     *
     * @param trashedEntitiesDetails
     *
     * @internal
     *
     * @nooverride
     */
    public void setThrashedEntities(TrashedEntityDetails[] trashedEntitiesDetails) {
        // The caller's array is stored as is. Later changes to it by the caller show through this
        // query, and passing null removes the empty-array default.
        this.trashedEntitiesDetails = trashedEntitiesDetails;
    }

    /**
     * Returns the trashed entity details.
     *
     * @return TrashedEntityDetails
     *
     * @internal
     */
    public TrashedEntityDetails[] getThrashedEntityDetails() {
        // Returns the stored array itself, so callers share it with this query.
        return this.trashedEntitiesDetails;
    }

    /**
     * Returns the NLPDetails.
     *
     * @return NLPDetails
     *
     * @internal
     */
    public NLPDetails getNLPDetails() {
        return nlpDetails;
    }
    
    
    /**
     * Returns the DBID.
     *
     * @return Long
     *
     * @internal
     */
    public Long getDBID() {
        return this.dbID;
    }
    
    /**
     * Returns the DbQuery present in the current NLPQuery.
     * 
     *@return String
     * 
     * @internal
     */

    public String getDBQuery() {
        return dbQuery;
    }

     /**
     * Returns the AQLQuery present in the current NLPQuery.
     * 
     *@return AQLQuery
     * 
     * @internal
     */
    public AQLQuery getAQLQuery() {
        return aqlQuery;
    }
}
