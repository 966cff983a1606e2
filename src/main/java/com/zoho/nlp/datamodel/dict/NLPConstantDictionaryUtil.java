/*
 * Builds and queries a dictionary of constant terms kept in a DataMatchFinderModel. On the build
 * side, updateConstantDataTrieFromXML parses XML in which each child element of the root carries a
 * "type" attribute and holds child elements with synonym text. Each trimmed synonym goes into the
 * model under the next sequential Long id, and its text is recorded in the caller's id-to-text
 * map. Type strings are turned into byte codes through a static two-way map, and getConstantType
 * turns a code back into its type. On the query side, getConstantDictSpans matches tokens against
 * the model held by ConstantsDictionaryCreator and caches the result per thread, and
 * getExactlyMatchedConstantDictSpans keeps only direct matches with scaled probability.
 */
package com.zoho.nlp.datamodel.dict;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.nlp.datamodel.DataModelUtil;
import com.zoho.nlp.datamodel.dict.constant.ConstantsDictionaryCreator;
import com.zoho.nlp.datamodel.dict.constant.NLPConstantsDataImpl;
import com.zoho.nlp.datastructure.BidirectionalMap;
import com.zoho.nlp.matchfinder.DataDictSpanCategory;
import com.zoho.nlp.matchfinder.DataMatchStage;
import com.zoho.nlp.matchfinder.data.DataDictSpan;
import com.zoho.nlp.matchfinder.data.DataMatchFinder;
import com.zoho.nlp.matchfinder.data.DataMatchFinderModel;
import com.zoho.nlp.matchfinder.data.TreeDataInterface;
import com.zoho.nlp.matchfinder.idholder.data.DataIDHolder;
import com.zoho.nlp.threadlocal.NLPThreadLocal;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.util.NLPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import opennlp.tools.util.Span;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NLPConstantDictionaryUtil {

	private static final Logger LOGGER = Logger.getLogger(NLPConstantDictionaryUtil.class.getName());
	/**
	 * Type string to byte code, shared by every load in the process; codes are handed out by
	 * updateConstantDictMap in order of first appearance, starting at 1.
	 */
	private static BidirectionalMap<String,Byte> constantTypeVSVal = new BidirectionalMap<String, Byte>();

	/**
	 * The key is a fixed prefix plus the joined tokens, so the fuzzy and stemming flags are not
	 * part of it and a cached result is returned whatever flags a later call passes.
	 */
	private static String getConstantDictKey(String[] tokens) {
		String tokensInStr = DataModelUtil.concatStrValues(tokens);
		return "constantDict token" + tokensInStr;
	}

	/**
	 * Matches the tokens against the shared constant model, using the id map from
	 * ConstantsDictionaryCreator to link matched ids back to their text, and stores the result in
	 * the thread-local cache before returning it.
	 */
	public static DataDictSpan getConstantDictSpans(String[] tokens, Boolean doFuzzyMatch, Boolean doStemming) throws IOException, Exception {
		DataDictSpan dataDictSpan = null;
		String constantDictKey = getConstantDictKey(tokens); 

		try {
			// Results are cached per thread, keyed by the token sequence
			Object cachedMetaDict = NLPThreadLocal.getAttribute(constantDictKey);
			// A cached null fails the instanceof test, so a lookup that failed or matched nothing
			// is retried on the next call.
			if (cachedMetaDict != null && cachedMetaDict instanceof DataDictSpan) {
				return (DataDictSpan)cachedMetaDict;
			}
			// Zero allows only exact matches; fuzzy matching takes the configured edit distance
			// instead.
			int editDistance = 0;
			if(doFuzzyMatch){
				editDistance = DataModelUtil.getEditDistanceForFuzzyMatch();
			}

			TreeDataInterface trieDataImpl = new NLPConstantsDataImpl<>(ConstantsDictionaryCreator.getIDVsOrgConstantData());
			DataMatchFinderModel constantDictTrie = ConstantsDictionaryCreator.getReportsConstantDataMatchFinderModel();
			DataMatchFinder dataMatchFinder = new DataMatchFinder(constantDictTrie, trieDataImpl);
			dataDictSpan = dataMatchFinder.findDict(tokens, doStemming, editDistance);
		}  catch(Exception e) {
			// Any failure is logged and swallowed, so callers get null, and that null is still
			// written to the cache below.
			LOGGER.log(Level.SEVERE, "Exception occured while getting constant dict spans", e);
		}
		NLPThreadLocal.setAttribute(constantDictKey, dataDictSpan);
		return dataDictSpan;     
	}

	/**
	 * Keeps only spans that have a category at stage DATA_ACTUAL_DIRECT and scales each one's
	 * probability by the configured base probability, e.g. 0.8 × 0.5 = 0.4. dataDictSpan must be
	 * non-null, although getConstantDictSpans returns null on failure.
	 */
	public static Span[] getExactlyMatchedConstantDictSpans(DataDictSpan dataDictSpan, 
			Boolean allowPartialEntries) {
		Double baseProb = NLPUtil.getReportsConstantsEntitiesDictProb();
		// A LinkedHashSet keeps the spans in the map's iteration order.
		Set<Span> spanList = new LinkedHashSet<Span>();
		Map<Span, List<DataDictSpanCategory>> spanVSDataDictSpanCategory = dataDictSpan.getSpanVSDataDictSpanCategoryMap();
		for (Iterator<Map.Entry<Span, List<DataDictSpanCategory>>> iterator = spanVSDataDictSpanCategory.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Span, List<DataDictSpanCategory>> entry = iterator.next();
			Span span = entry.getKey();
			List<DataDictSpanCategory> dataDictSpanCategories = entry.getValue();
			for(DataDictSpanCategory dataDictSpanCat : dataDictSpanCategories) {
				if(dataDictSpanCat.getDataMatchStage() == DataMatchStage.DATA_ACTUAL_DIRECT) {
					// span is reassigned inside the loop, so if a second direct category exists
					// for the same span, the copy added for it has its probability multiplied by
					// baseProb again.
					span = new Span(span.getStart(), span.getEnd(), span.getType(), span.getProb()*baseProb);
					spanList.add(span);
				}
			}
		}
		return spanList.toArray(new Span[spanList.size()]);
	}

	public static void updateConstantDataTrieFromXML(InputStream constDictFileInputStream, 
			DataMatchFinderModel constantDataMatchFinderModel,
			Map<Long, String> idVSConstantData) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
		Document doc = builder.parse(constDictFileInputStream);
		Element element = doc.getDocumentElement();
		if(element != null) {
			// The model and map passed in are filled in place; nothing is returned.
			handleConstantDictionaryElements(element, constantDataMatchFinderModel, idVSConstantData);
		}
	}

	private static void handleConstantDictionaryElements(Element element, 
			DataMatchFinderModel constantDataMatchFinderModel,
			Map<Long, String> idVSConstantData) throws IOException {
		// All child nodes of the root are visited, including whitespace text and comments, which
		// the entity handler skips.
		NodeList entityNodeList = element.getChildNodes();
		for(int i=0;i<entityNodeList.getLength();i++) {
			Node entityNode = entityNodeList.item(i);
			handleConstantDictionaryEntityNode(entityNode, constantDataMatchFinderModel, idVSConstantData);
		}
	}

	private static void handleConstantDictionaryEntityNode(Node entityNode,
			DataMatchFinderModel constantDataMatchFinderModel, Map<Long, String> idVSConstantData)  throws IOException {
		// Only element nodes become entries; every other node type falls through the switch and is
		// ignored.
		switch(entityNode.getNodeType()) {
		case Node.ELEMENT_NODE:
			Element entityElement = (Element)entityNode;
			String typeAttribute = entityElement.getAttribute("type");			
			NodeList synonymNodeList = entityElement.getChildNodes();
			handleConstantData(synonymNodeList, typeAttribute, constantDataMatchFinderModel, idVSConstantData);
			break;
		}
	}

	/**
	 * Collects the trimmed text content of each child element as one synonym, and all of them are
	 * added under the same type.
	 */
	private static void handleConstantData(NodeList synonymNodeList, String synonymType,
			DataMatchFinderModel constantDataMatchFinderModel,
			Map<Long, String> idVSConstantData) throws IOException {
		ArrayList<String> synonymList = new ArrayList<String>();
		for(int j=0;j<synonymNodeList.getLength();j++) {
			Node synonymNode = synonymNodeList.item(j);
			switch(synonymNode.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element synonymElement = (Element) synonymNode;
				String synonym = synonymElement.getTextContent();
				// Trimming stops the indentation around XML text from becoming part of the stored
				// term.
				synonymList.add(synonym.trim());
				break;
			}			
		}
		addToConstantDictionary(synonymList.toArray(new String[synonymList.size()]), synonymType, constantDataMatchFinderModel, idVSConstantData);
	}

	private static void addToConstantDictionary(String[] synonyms, String synonymType,
			DataMatchFinderModel constantDataMatchFinderModel, Map<Long, String> idVSConstantData) throws IOException {
		updateConstantDataTrie(constantDataMatchFinderModel, synonyms,synonymType, idVSConstantData);

	}

	// IDs continue from the current size of the id map so they stay unique across calls
	public static void updateConstantDataTrie(DataMatchFinderModel constantDataMatchFinderModel, 
			String[] dataArr, String constantType, Map<Long, String> idVSConstantData) {
		// E.g. if the map already holds 5 entries (ids 0–4), three synonyms get ids 5, 6 and 7.
		// This only stays unique while ids in the map are contiguous from 0.
		Long constantDataIDCounter = Long.valueOf(idVSConstantData.size());
		for(String data : dataArr) {
			AbstractIDHolder id = new DataIDHolder<Long>(constantDataIDCounter, (short)0);
			// The first call registers a new type; later iterations get the same code back.
			byte constantDictType = getConstantValue(constantType);
			byte[] constantDictTypes = {constantDictType};
			constantDataMatchFinderModel.updateDataTree(data, constantDictTypes, Boolean.TRUE,Boolean.FALSE, id);
			// The id map is what lets a matched id be turned back into its original text.
			idVSConstantData.put(constantDataIDCounter, data);
			constantDataIDCounter++;
		}
	}

	public static String getConstantType(byte constantVal) {
		return constantTypeVSVal.getKey(constantVal);
	}

	private static byte getConstantValue(String contantType) {
		updateConstantDictMap(contantType);
		return constantTypeVSVal.getVal(contantType);
	}

	private static void updateConstantDictMap(String dictType) {
		if(!constantTypeVSVal.containsKey(dictType)) {
			// Codes start at 1 and rise by one per new type; the byte cast wraps, so the 128th
			// type gets (byte)128 = -128.
			int index = constantTypeVSVal.size()+1;
			constantTypeVSVal.put(dictType, (byte)index);
		}
	}

}
