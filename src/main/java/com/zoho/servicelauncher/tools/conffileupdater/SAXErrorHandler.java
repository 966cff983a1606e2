/*
 * Makes recoverable parse errors fatal by rethrowing them; warnings keep DefaultHandler's
 * behaviour of being ignored.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXErrorHandler  extends DefaultHandler
{
    @Override
    public void error(SAXParseException e) throws SAXException
    {
        throw e;
    }

}
