/*
 * Loads per-module query settings from the configured XML file into a static map and looks them up
 * by module. Each lookup reparses the whole file and overwrites the map entries keyed by module,
 * so edits to the file take effect on the next lookup. Every Query element becomes one
 * InfoFromXML, and its tablename attribute must name a SDPDCTask.Module constant.
 */
package com.zoho.agent.datasource.sdp;

import com.zoho.agent.configuration.AgentConfig;
import com.zoho.agent.datasource.sdp.task.SDPDCTask;
import com.zoho.agent.datasource.sql.util.GeneralUtil;
import com.zoho.agent.datasource.sql.util.InfoFromXML;
import com.zoho.agent.xml.DummyEntityResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SDPUtil
{
    /**
     * Shared across all calls and never cleared, so a module's entry stays even after its Query
     * element is removed from the file.
     */
    private static final Map<SDPDCTask.Module, InfoFromXML> MODULE_QUERY_MAP = new HashMap<SDPDCTask.Module, InfoFromXML>();
    private static final String DBNAME = "dbname";
    private static final String QUERY = "Query";
    private static final String IMPORT_TYPE = "importtype";
    private static final String MATCHING_COLS = "matchingcols";
    private static final String SELECT_COLS = "selectcols";
    private static final String SKIPTOP = "skiptop";
    private static final String BATCH_SIZE = "batchsize";
    private static final String QUEUE_SIZE = "queuesize";
    private static final String TABLE_NAME = "tablename";

    private static void constructQueryObjectFromXML(final String xmlFileName) throws IOException, SAXException, ParserConfigurationException {
        try {
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new DummyEntityResolver());
            final Document doc = builder.parse(xmlFileName);
            doc.getDocumentElement().normalize();
            final NodeList nl = doc.getElementsByTagName("Query");
            for (int i = 0; i < nl.getLength(); ++i) {
                final Node node = nl.item(i);
                final InfoFromXML entry = new InfoFromXML();
                final Element element = (Element)node;
                entry.setQuery(node.getTextContent());
                // Ids are 1-based positions among Query elements in document order, so the third
                // Query gets id 3.
                entry.setId(i + 1);
                entry.setDbName(element.getAttribute("dbname"));
                entry.setImportType(element.getAttribute("importtype"));
                entry.setMatchingCols(element.getAttribute("matchingcols"));
                entry.setSelectCols(element.getAttribute("selectcols"));
                entry.setSkipTop(GeneralUtil.getObjectAsInt(element.getAttribute("skiptop")));
                final int bSize = GeneralUtil.getObjectAsInt(element.getAttribute("batchsize"));
                // A parsed value of 0 leaves the entry's batch size at whatever InfoFromXML
                // already holds. Queue size below works the same way.
                if (bSize != 0) {
                    entry.setBatchSize(bSize);
                }
                final int qSize = GeneralUtil.getObjectAsInt(element.getAttribute("queuesize"));
                if (qSize != 0) {
                    entry.setQueueSize(qSize);
                }
                entry.setTableName(element.getAttribute("tablename"));
                // valueOf needs an exact, case-sensitive match such as Tasks. Any other name
                // throws, the catch below ends the loop, and later Query elements are not loaded.
                SDPUtil.MODULE_QUERY_MAP.put(SDPDCTask.Module.valueOf(element.getAttribute("tablename")), entry);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static InfoFromXML getInfoFromXMLObjectForModule(final SDPDCTask.Module module) {
        try {
            constructQueryObjectFromXML(AgentConfig.SDP_CONFIG_XML_LOCATION);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (SAXException e2) {
            e2.printStackTrace();
        }
        catch (ParserConfigurationException e3) {
            e3.printStackTrace();
        }
        // Returns null when no Query element named this module.
        return SDPUtil.MODULE_QUERY_MAP.get(module);
    }
}
