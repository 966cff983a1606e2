// Stand-in for the persistence framework's XML data reader (com.adventnet.persistence.xml.Xml2DoConverter):
// a data file holds one element per row under its root, the element named after the row's table and its
// attributes giving the column values (<Data><IAMApp APP_NAME="x" .../></Data>). The values stay strings.
package com.adventnet.persistence.xml;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class Xml2DoConverter {

	/** The rows of the data file; the flag (kept for the callers' form) is not used. */
	public static DataObject transform(URL url, boolean validate) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		WritableDataObject dO = new WritableDataObject();
		try (InputStream in = url.openStream()) {
			NodeList rows = factory.newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
			for (int i = 0; i < rows.getLength(); i++) {
				if (rows.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element e = (Element) rows.item(i);
				Row row = new Row(e.getTagName());
				NamedNodeMap attributes = e.getAttributes();
				for (int a = 0; a < attributes.getLength(); a++) {
					row.set(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
				}
				dO.addRow(row);
			}
		}
		return dO;
	}
}
