/*
 * Builds Template objects from an XML file whose root has one child element per section, each
 * holding template elements. A section named default yields plain Templates, and any other name
 * yields IntegrationDBTemplates, whose columnTemplateSpans children are also read. For each
 * template, the text comes from the first actual descendant and the NER form from the first
 * nertemplate descendant, falling back to the text. The groups and constraints children then fill
 * the template's groups and rules. Parsing errors are logged, and the partly built map is returned
 * instead of an exception being thrown.
 */
package com.zoho.nlp.raz.querysuggestion.templatehandler;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.nlp.raz.querysuggestion.datamodel.IntegrationDBTemplate;
import com.zoho.nlp.raz.querysuggestion.datamodel.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateXMLHandlerUtil {

    private static final Logger LOGGER = Logger.getLogger(TemplateXMLHandlerUtil.class.getName());

    /*
     * Load the Templates from the given XML file
     */

    public static HashMap<String, LinkedHashSet<Template>> loadTemplates(String fileName) throws Exception {
        return xmlToTemplates(fileName);
    }


    /**
     * Returns whatever sections were completed before an exception; a failure inside one section
     * drops that section and all later ones, because a section is stored only after it is fully
     * built.
     */
    private static HashMap<String, LinkedHashSet<Template>> xmlToTemplates(String fileName) {
        HashMap<String, LinkedHashSet<Template>> templates = new HashMap<>();
        try {
            // DocumentBuilder.parse(String) interprets fileName as a URI.
            DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
            Document document = builder.parse(fileName);
            //Get the root element
            Element templatesElement = document.getDocumentElement();
            if (templatesElement != null) {
                // Child nodes include whitespace text, so only element nodes are treated as
                // sections.
                NodeList integrationTypeElementArr = templatesElement.getChildNodes();
                Integer count = integrationTypeElementArr.getLength();
                for (int child = 0; child < count; child++) {
                    Node integrationTypeNode = integrationTypeElementArr.item(child);
                    if (integrationTypeNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element integrationTypeElement = (Element) integrationTypeNode;
                        // The element's tag name becomes the map key, and a repeated tag replaces
                        // the earlier section's templates.
                        String integrationType = integrationTypeElement.getNodeName();
                        boolean isIntegrated = true;
                        if (integrationType.equals("default")) {
                            isIntegrated = false;
                        }
                        templates.put(integrationType, xmlToTemplates(integrationTypeElement, isIntegrated));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.toString());
        }

        return templates;
    }


    private static LinkedHashSet<Template> xmlToTemplates(Element integrationTypeElement, boolean isIntegrated) {
        LinkedHashSet<Template> Templates = new LinkedHashSet<>();
        NodeList templateNodeArr = integrationTypeElement.getChildNodes();
        for (int i = 0; i < templateNodeArr.getLength(); i++) {
            // Declared inside the loop so values never carry over from one template to the next.
            String actualTemplate = "";
            String nerTemplate = "";

            Node templateNode = templateNodeArr.item(i);
            if (templateNode.getNodeType() == Node.ELEMENT_NODE) {
                Element templateElement = (Element) templateNode;
                // Each template must contain an actual element, which is searched at any depth;
                // getElementByName returns null when none is found.
                Element actualTemplateElement = getElementByName(TemplateHandlerConstants.ACTUALTEMPLATE, templateElement);
                actualTemplate = actualTemplateElement.getTextContent();

                Element nerTemplateElement = getElementByName(TemplateHandlerConstants.NERTEMPLATE, templateElement);
                // nertemplate is optional; when it is missing or empty, the text of actual is used
                // for both forms.
                if (nerTemplateElement != null) {
                    nerTemplate = nerTemplateElement.getTextContent();
                }

                Template template;
                if (isIntegrated) {
                    if (!nerTemplate.isEmpty()) {
                        template = new IntegrationDBTemplate(actualTemplate, nerTemplate);
                    } else {
                        template = new IntegrationDBTemplate(actualTemplate, actualTemplate);
                    }
                } else {
                    if (!nerTemplate.isEmpty()) {
                        template = new Template(actualTemplate, nerTemplate);
                    } else {
                        template = new Template(actualTemplate, actualTemplate);
                    }
                }

                // Only direct children are examined here, so groups, constraints and
                // columnTemplateSpans must sit directly under the template element; the switch
                // ignores any other tag names.
                NodeList templateAttributeArr = templateElement.getChildNodes();
                for (int j = 0; j < templateAttributeArr.getLength(); j++) {

                    Node templateAttributeNode = templateAttributeArr.item(j);
                    if (templateAttributeNode.getNodeType() == Node.ELEMENT_NODE) {
                        String attributeName = templateAttributeNode.getNodeName();
                        NodeList templateAttributeValueArr = templateAttributeNode.getChildNodes();
                        switch (attributeName) {
                            case TemplateHandlerConstants.GROUPS:
                                for (int k = 0; k < templateAttributeValueArr.getLength(); k++) {
                                    Node templateAttributeValueNode = templateAttributeValueArr.item(k);
                                    templateAttributeValueNode.getNodeName();
                                    // The element check skips the text nodes between tags, and
                                    // each group element becomes one set of its index children's
                                    // numbers; for example,
                                    // <group><index>0</index><index>2</index></group> adds {0,2}.
                                    if (templateAttributeValueNode.getNodeType() == Node.ELEMENT_NODE && templateAttributeValueNode.getNodeName().equals(TemplateHandlerConstants.GROUP)) {
                                        NodeList children = templateAttributeValueNode.getChildNodes();
                                        Set<Integer> list = new HashSet<>();
                                        for (int l = 0; l < children.getLength(); l++) {
                                            Node child = children.item(l);
                                            if (child.getNodeName().equals(TemplateHandlerConstants.INDEX)) {
                                                // A non-numeric index throws NumberFormatException,
                                                // which ends the load through the outer catch.
                                                list.add(Integer.parseInt(child.getTextContent()));
                                            }
                                        }
                                        template.addGroup(list);
                                    }
                                }
                                break;
                            case TemplateHandlerConstants.CONSTRAINTS:
                                for (int k = 0; k < templateAttributeValueArr.getLength(); k++) {
                                    Node templateAttributeValueNode = templateAttributeValueArr.item(k);
                                    templateAttributeValueNode.getNodeName();
                                    if (templateAttributeValueNode.getNodeType() == Node.ELEMENT_NODE && templateAttributeValueNode.getNodeName().equals(TemplateHandlerConstants.CONSTRAINT)) {

                                        Element templateAttributeValueElement = (Element) templateAttributeValueNode;
                                        // The constraint's index is an attribute, not a child
                                        // element; a missing attribute gives an empty string, on
                                        // which parseInt throws.
                                        int index = Integer.parseInt(templateAttributeValueElement.getAttribute(TemplateHandlerConstants.INDEX));
                                        NodeList children = templateAttributeValueElement.getChildNodes();
                                        Set<String> list = new HashSet<>();
                                        for (int l = 0; l < children.getLength(); l++) {
                                            Node child = children.item(l);
                                            if (child.getNodeName().equals(TemplateHandlerConstants.TYPE)) {
                                                list.add(child.getTextContent());
                                            }
                                        }
                                        // A later constraint with the same index replaces the
                                        // earlier type set.
                                        template.addRule(index, list);
                                    }
                                }
                                break;
                            case TemplateHandlerConstants.COLUMNTEMPLATESPANS:
                                // Spans in the default section are ignored, since its templates
                                // are plain Templates and the cast below would fail.
                                if (isIntegrated) {
                                    IntegrationDBTemplate temp = (IntegrationDBTemplate) template;

                                    List<Integer> list = new ArrayList<>();
                                    for (int k = 0; k < templateAttributeValueArr.getLength(); k++) {
                                        Node templateAttributeValueNode = templateAttributeValueArr.item(k);
                                        templateAttributeValueNode.getNodeName();
                                        if (templateAttributeValueNode.getNodeType() == Node.ELEMENT_NODE && templateAttributeValueNode.getNodeName().equals(TemplateHandlerConstants.COLUMNTEMPLATESPAN)) {
                                            // Spans keep document order in the list; for example,
                                            // spans 1 then 3 give [1, 3].
                                            list.add(Integer.parseInt(templateAttributeValueNode.getTextContent()));
                                        }
                                    }
                                    // A later columnTemplateSpans element on the same template
                                    // replaces the earlier list.
                                    temp.addTemplateColumnSpan(list);
                                }
                                break;
                        }
                    }
                }

                // Templates are added only after all their children are read, and the
                // LinkedHashSet keeps document order.
                Templates.add(template);
            }
        }

        return Templates;
    }

    /**
     * Returns the first element with this tag among all descendants in document order, or null
     * when none exists.
     */
    public static Element getElementByName(String name, Element element) {
        // getElementsByTagName matches at any depth, so an element with this tag nested inside
        // another child is also found.
        NodeList nodes = element.getElementsByTagName(name);
        Element resultElement = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals(name)) {
                    resultElement = (Element) node;
                    break;
                }
            }
        }
        return resultElement;
    }
}
