/*
 * Pairs a connector name with an IDHolder so the same column can be told apart for each connector.
 * Equality and hashing use both parts, which makes the pair usable as a key in hash maps and sets.
 */
package com.zoho.nlp.datamodel.meta.integration;

import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;

import java.util.Objects;

/**
 * A column of the data model together with the connector (integration) it comes from.
 */
public class ConnectorIDHolder {

    private final String connectorName;
    private final IDHolder idHolder;

    public ConnectorIDHolder(String connectorName, IDHolder idHolder) {
        this.connectorName = connectorName;
        this.idHolder = idHolder;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public IDHolder getIDHolder() {
        return idHolder;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectorIDHolder)) {
            return false;
        }
        ConnectorIDHolder other = (ConnectorIDHolder) obj;
        // The same column id under two connector names gives unequal objects, and a null name or
        // id is equal only to another null.
        return Objects.equals(connectorName, other.connectorName) && Objects.equals(idHolder, other.idHolder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectorName, idHolder);
    }
}
