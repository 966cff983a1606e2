package com.zoho.nlp.raz.querysuggestion;

/**
 * The application a workspace's data comes from; query suggestion templates can be kept per type.
 */
public enum IntegrationType {
	NONE, ZOHO_CRM, ZOHO_PROJECTS
}
