// Stand-in for the logging configuration scanner: reads <logger name=".." level=".." file=".."/>
// elements of a logging.xml and sets up those java.util.logging loggers.
package com.adventnet.logging;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoggingScanner {
    /** Logger name to its logger element. */
    public Map<String, Element> loggers = new LinkedHashMap<>();

    public void parse(URL url) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList list = dbf.newDocumentBuilder().parse(url.openStream()).getElementsByTagName("logger");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            loggers.put(e.getAttribute("name"), e);
        }
    }

    public Logger getLoggerForName(String name) throws Exception {
        Element e = loggers.get(name);
        Logger logger = Logger.getLogger(name);
        if (e == null) {
            return logger;
        }
        if (!e.getAttribute("level").isEmpty()) {
            logger.setLevel(Level.parse(e.getAttribute("level")));
        }
        if (!e.getAttribute("file").isEmpty() && logger.getHandlers().length == 0) {
            FileHandler handler = new FileHandler(e.getAttribute("file"), true);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        }
        return logger;
    }
}
