/*
 * Declares an abstract connector-meta base that adds nothing to NLPDMConnectorMeta.
 */
package com.zoho.nlp.raz.datamodel.meta;

import com.zoho.nlp.datamodel.meta.NLPDMConnectorMeta;

public abstract class RAZDMConnectorMeta extends NLPDMConnectorMeta {
	
}
