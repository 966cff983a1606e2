package com.zoho.nlp.util;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads XML settings files into their JAXB classes.
 */
public class XMLUtil {

    /**
     * Builds a new JAXB context on every call; the caller casts the result to rootClass.
     */
    public static Object parseXMLToObject(Class<?> rootClass, String xmlFilePath) throws JAXBException {
        return JAXBContext.newInstance(rootClass).createUnmarshaller().unmarshal(new File(xmlFilePath));
    }
}
