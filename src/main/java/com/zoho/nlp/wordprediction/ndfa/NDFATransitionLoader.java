/*
 * Parses the transition-table XML with DOM and caches the resulting NDFAHolder in static fields,
 * keyed by the last path loaded. getNDFA returns the cached holder when asked for the same path
 * again, and otherwise reparses and replaces it; loadNDFAModel and NDFAWordPredictor both go
 * through it. readTransitionTable walks the root's child elements in two passes. The first pass
 * records symbol codes, state codes and each automaton. The second merges sub-automata into the
 * automata that name them, so a sub-automaton may be declared after the automaton that uses it.
 * readNDFA builds one automaton's start nodes and transitions from its nested state and symbol
 * elements.
 */
package com.zoho.nlp.wordprediction.ndfa;

import com.jalvevia.exception.NLPException;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.resource.NLPResourceExceptions;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAHolder;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFAState;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFASymbol;
import com.zoho.nlp.wordprediction.ndfa.datastructure.NDFATransition;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the NDFA transition table (XML) once per path and keeps it in ndfaHolder. Under the root:
 * <pre>
 * &lt;NDFA_SYMBOL synonnymSymbolCode="dc_conn" symbols="in,for,during"/&gt;      synonym words of a symbol code
 * &lt;NDFA_STATES stateCode="datecriteria" symbols="year,month_year"/&gt;        synonym states of a state code
 * &lt;NDFA startState="measure" mainNDFA="true" ndfaStartNodes="measure" subNDFATransitions="criteria"&gt;
 *   &lt;NDFA_STATES stateName="measure"&gt;
 *     &lt;NDFA_SYMBOL symbol="by"&gt;dimension,datefunction&lt;/NDFA_SYMBOL&gt;     T(measure, by) = {dimension, datefunction}
 *   &lt;/NDFA_STATES&gt;
 * &lt;/NDFA&gt;
 * </pre>
 * Lists are comma separated; an empty item stands for the empty symbol. The transitions of the
 * automata named in subNDFATransitions are added to the naming automaton.
 */
public class NDFATransitionLoader implements NDFAPhrasePredictorConstants {

    private static final Logger LOGGER = Logger.getLogger(NDFATransitionLoader.class.getName());

    /**
     * Loading a different path assigns a new object here, so a holder obtained earlier keeps the
     * old table.
     */
    public static NDFAHolder ndfaHolder;

    /**
     * Compared with equals, so the same file reached through a different path string is parsed
     * again.
     */
    private static String ndfaFilePath;

    /**
     * Loads the table named by NDFA_TRANSITION_FILE_PATH in the NLP properties.
     */
    public static void loadNDFAModel() throws NLPException {
        getNDFA(RAZUtil.getNDFATransitionTablePath());
    }

    /**
     * Synchronized, so the check and both assignments happen together and concurrent callers do
     * not parse the same table at once.
     */
    public static synchronized NDFAHolder getNDFA(String pathToTransitionTable) throws NLPException {
        if (ndfaHolder == null || !pathToTransitionTable.equals(ndfaFilePath)) {
            // The holder is read fully before either field is assigned; if parsing throws, both
            // fields keep their previous values and the earlier table stays cached.
            ndfaHolder = readTransitionTable(pathToTransitionTable);
            ndfaFilePath = pathToTransitionTable;
            LOGGER.log(Level.INFO, "NDFA transition table loaded from {0}", pathToTransitionTable);
        }
        return ndfaHolder;
    }

    private static NDFAHolder readTransitionTable(String pathToTransitionTable) throws NLPException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(pathToTransitionTable));
            NDFAHolder holder = new NDFAHolder();
            // Sub-automaton names are only collected in the first pass and resolved after every
            // NDFA element has been read.
            Map<String, List<String>> subTransitions = new LinkedHashMap<>();
            for (Element element : childElements(document.getDocumentElement())) {
                String name = element.getTagName();
                if (NDFA_NODE_SYMBOL.equals(name)) {
                    // Symbol codes keep empty items, so a code can list the empty symbol among its
                    // words.
                    holder.getSymbolCodeWiseSynonymSymbols().put(element.getAttribute(NDFA_NODE_SYMBOLCODE), toSet(element.getAttribute(NDFA_NODE_SYMBOLS), true));
                } else if (NDFA_NODE_STATES.equals(name)) {
                    // State codes read the same symbols attribute as symbol codes but drop empty
                    // items.
                    holder.getStateCodeWiseSynonymStates().put(element.getAttribute(NDFA_NODE_STATECODE), toSet(element.getAttribute(NDFA_NODE_SYMBOLS), false));
                } else if (NDFA_NODE.equals(name)) {
                    NDFATransition transition = readNDFA(element);
                    // Keyed by start state; a later NDFA element with the same start state
                    // replaces the earlier one.
                    holder.getNDFATransitionMap().put(transition.getStartState(), transition);
                    if (element.hasAttribute(NDFA_SUB_TRANSITIONS)) {
                        // Names are split here and trimmed only when they are looked up in the
                        // second pass.
                        subTransitions.put(transition.getStartState(), Arrays.asList(element.getAttribute(NDFA_SUB_TRANSITIONS).split(",")));
                    }
                }
            }
            for (Map.Entry<String, List<String>> entry : subTransitions.entrySet()) {
                NDFATransition transition = holder.getNDFATransitionMap().get(entry.getKey());
                for (String subNDFA : entry.getValue()) {
                    // A name with no loaded automaton is skipped without error.
                    NDFATransition subTransition = holder.getNDFATransitionMap().get(subNDFA.trim());
                    if (subTransition != null) {
                        // The naming automaton gains the sub-automaton's transitions; the
                        // sub-automaton also stays in the map under its own start state.
                        transition.addTransitions(subTransition);
                    }
                }
            }
            return holder;
        } catch (Exception ex) {
            // Every exception from parsing, reading or merging, including a missing file, is
            // wrapped as NDFA_EXCEPTION.
            throw new NLPException(NLPResourceExceptions.NDFA_EXCEPTION, ex);
        }
    }

    private static NDFATransition readNDFA(Element ndfaElement) {
        String startState = ndfaElement.getAttribute(NDFA_STARTNODE);
        // Marked main only when the attribute equals NDFA_MAINNDFA_TRUE.
        NDFATransition transition = new NDFATransition(startState, NDFA_MAINNDFA_TRUE.equals(ndfaElement.getAttribute(NDFA_MAINNDFA)));
        // Without an ndfaStartNodes attribute, the start state is the only start node.
        String startNodes = ndfaElement.hasAttribute(NDFA_STARTNODES) ? ndfaElement.getAttribute(NDFA_STARTNODES) : startState;
        for (String startNode : toSet(startNodes, false)) {
            transition.getNDFAStartNodes().add(new NDFAState(startNode));
        }
        // Each child element is treated as a state whatever its tag, and each of its children as a
        // symbol leading out of that state.
        for (Element stateElement : childElements(ndfaElement)) {
            String fromState = stateElement.getAttribute(NDFA_STARTSTATE_NAME);
            for (Element symbolElement : childElements(stateElement)) {
                NDFASymbol symbol = new NDFASymbol(symbolElement.getAttribute(NDFA_STATE_SYMBOL));
                // Target states drop empty items, so an empty element body adds no transition for
                // that symbol.
                for (String toState : toSet(symbolElement.getTextContent(), false)) {
                    transition.addTransition(fromState, symbol, new NDFAState(toState));
                }
            }
        }
        return transition;
    }

    private static Set<String> toSet(String commaSeparated, boolean keepEmpty) {
        Set<String> values = new LinkedHashSet<>();
        // A limit of -1 keeps trailing empty items: "in,,for," with keepEmpty gives {in, "", for},
        // because the repeated empty item collapses in the set; without keepEmpty it gives {in,
        // for}.
        for (String value : commaSeparated.split(",", -1)) {
            if (keepEmpty || !value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * Only element children are kept; text and comment nodes between tags are skipped.
     */
    private static List<Element> childElements(Element parent) {
        List<Element> elements = new java.util.ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
