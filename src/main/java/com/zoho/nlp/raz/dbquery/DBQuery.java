/*
 * Turns an AQL query into a query string and runs such a string into a DataProvider.
 */
package com.zoho.nlp.raz.dbquery;

import com.zoho.nlp.aql.dataholder.AQLQuery;
import com.zoho.nlp.datamodel.data.DataProvider;

public interface DBQuery {

    public String getQuery(AQLQuery aqlQuery, Long dbID, Long clusterID);

    public DataProvider fetchData(String qry);
}
