package com.zoho.nlp.raz;

/**
 * Type of the class named by the DATAMODEL_CREATOR_IMPL setting (RAZUtil.getDataModelRequest).
 */
public interface DataModelRequestInterface {
}
