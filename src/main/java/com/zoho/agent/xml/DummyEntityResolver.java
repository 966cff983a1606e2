package com.zoho.agent.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external entity of a parsed XML file to nothing, so parsing never reads other
 * files or addresses.
 */
public class DummyEntityResolver implements EntityResolver {

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // An empty source is returned rather than null, since a null would let the parser open the
        // system id itself.
        return new InputSource(new StringReader(""));
    }
}
