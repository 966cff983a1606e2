/*
 * Groups auto-suggestion spans and the tokens of a template into chunker groups, run as a task
 * through call(). The template tokens are appended after the stemmed tokens, each either expanded
 * to its default stemmed words with an extra NER span or stemmed as one word. The chunker then
 * runs over the combined tokens and spans. Each resulting chunk is matched by its "start_end" key
 * to an auto-suggestion span or a template token and collected by group type. Each template token
 * is finally mapped to the members of its group; any exception is logged and gives null.
 */
package com.zoho.nlp.raz;

import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.chunker.ChunkerUtil;
import com.zoho.nlp.raz.autosuggestion.ASTemplateGenerator;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.trace.NLPTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import opennlp.tools.util.Span;

public class EntitiesGroupCallable implements Callable {

	private ASSpan[] asSpans;
	private Span[] nerSpans;
	private String[] stemmedTokens;
	private String template;

	public EntitiesGroupCallable(ASSpan[] asSpans, Span[] nerSpans, String[] stemmedTokens, String template) {
		this.asSpans = asSpans;
		this.nerSpans = nerSpans;
		this.stemmedTokens = stemmedTokens;
		this.template = template;
	}

	@Override
	public Object call() throws Exception {
		return getEntitiesGroupResult();
	}

	public EntitiesGroupResult getEntitiesGroupResult() {

		NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();

		try {

			// Copied into a mutable list because spans for expanded template tokens are added to
			// it below.
			ArrayList<Span> nerSpanList = new ArrayList<>();
			nerSpanList.addAll(Arrays.asList(nerSpans));

			// Without auto-suggestion spans there is nothing to group, so an empty array cannot
			// go on.
			if (asSpans.length <= 0) {
				return null;
			}

			// Template tokens get positions from here, right after the last stemmed token.
			int newStartSpanIndex = stemmedTokens.length;

			ArrayList<String> stemmedTokensList = new ArrayList<>();
			stemmedTokensList.addAll(Arrays.asList(stemmedTokens));
			Map<String, String> templateSpanMap = new HashMap<>();
			// The map keeps template order, and positions are handed out in that order, so
			// iteration order decides each token's span.
			Map<String, String> defaultStemmedValueForTemplate = getDefaultStemmedValueForTemplate(template);

			// Template tokens are appended after the last stemmed token
			Iterator iterator = defaultStemmedValueForTemplate.entrySet().iterator();
			int start = newStartSpanIndex;

			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry) iterator.next();
				String key = entry.getKey();
				String refinedKey = ASTemplateGenerator.getOriginalKey(key);
				String value = entry.getValue();

				int end;

				// Example: with start 5 and a default value of two words, the span is [5,7) typed
				// with the refined key and recorded as "5_7"; a null value adds one stemmed word,
				// no NER span, and records "5_6".
				if (value != null) {
					String[] tempTokens = value.split(" ");
					int tempSize = tempTokens.length;
					end = start + tempSize;

					Span span = new Span(start, end, refinedKey);
					nerSpanList.add(span);
					stemmedTokensList.addAll(Arrays.asList(tempTokens));
				} else {
					String stemmedKey = nlpCoreImpl.stem(key);
					end = start + 1;
					stemmedTokensList.add(stemmedKey);
				}
				// The raw key is stored, not the refined one, and the "start_end" form must match
				// the keys built for chunk spans below.
				templateSpanMap.put(start + "_" + end, key);
				// The next token starts where this one ended, keeping the appended positions
				// contiguous.
				start = end;
			}

			Long startChunkTime = System.nanoTime();

			Span[] groupSpans = ChunkerUtil.getChunkerSpans(stemmedTokensList.toArray(new String[stemmedTokensList.size()]),
					nerSpanList.toArray(new Span[nerSpanList.size()]));

			Long endChunkTime = System.nanoTime();
			NLPTracer.updatedModuleTimeLog("EntitiesGroupFinder chunk operation", (endChunkTime - startChunkTime));

			Map<String, Integer> asSpanIndexMap = new HashMap<>();
			// If two auto-suggestion spans share start and end, the later index overwrites the
			// earlier.
			for (int i = 0; i < asSpans.length; i++) {
				String key = asSpans[i].getStart() + "_" + asSpans[i].getEnd();
				asSpanIndexMap.put(key, i);
			}

			HashMap<String, List<GroupInfo>> grouperMap = new HashMap<>();
			HashMap<String, String> templateWiseGroupName = new HashMap<>();
			HashMap<String, List<GroupInfo>> templateWiseGroupedData = new HashMap<>();

			for (Span groupSpan : groupSpans) {

				String key = groupSpan.getStart() + "_" + groupSpan.getEnd();
				String groupType = groupSpan.getType();

				boolean isValidGroup = true;
				GroupInfo groupInfo = null;

				// The auto-suggestion match is checked first, so it wins if a key is in both maps;
				// chunks matching neither are dropped.
				if (asSpanIndexMap.containsKey(key)) {
					Integer asSpanIndex = asSpanIndexMap.get(key);
					groupInfo = new GroupInfo(asSpans[asSpanIndex].getSpanValue(), false);
					groupInfo.setASSpanIndex(asSpanIndex);
					
				} else if (templateSpanMap.containsKey(key)) {
					String indvTemplate = templateSpanMap.get(key);
					groupInfo = new GroupInfo(templateSpanMap.get(key), true);
					// Remembers which group type holds this template token, so its group members
					// can be looked up after all chunks are sorted.
					templateWiseGroupName.put(indvTemplate, groupType);
					
				} else {
					isValidGroup = false;
				}

				if (isValidGroup) {
					if (grouperMap.containsKey(groupType)) {
						List<GroupInfo> groupInfoList = grouperMap.get(groupType);
						groupInfoList.add(groupInfo);
					} else {
						ArrayList<GroupInfo> groupInfoList = new ArrayList<>();
						groupInfoList.add(groupInfo);
						grouperMap.put(groupType, groupInfoList);
					}
				}

			}

			Iterator templateIterator = templateWiseGroupName.entrySet().iterator();

			while (templateIterator.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry) templateIterator.next();
				String tempalte = entry.getKey();
				String templateGroup = entry.getValue();
				// Templates in the same group type get the very same list object, which holds the
				// template entries and any auto-suggestion entries of that type.
				templateWiseGroupedData.put(tempalte, grouperMap.get(templateGroup));
			}

			return new EntitiesGroupResult(template, templateWiseGroupedData);

		} catch (Exception e) {
			// A failure returns null, the same as the empty-input case, so callers cannot tell the
			// two apart.
			EntitiesGrouper.LOGGER.log(Level.SEVERE, "Failed unknown error... ", e);
			return null;
		}

	}

	private Map<String, String> getDefaultStemmedValueForTemplate(String template) {
		Map<String, String> templateWiseStemmedValue = new LinkedHashMap<>();

		// A null template gives an empty map, so only the original tokens are chunked and the
		// result has no template entries.
		if (template != null) {
			String[] templateTokens = template.split(" ");

			Map<String, String> templateWiseStemmedDefaultValue = ASUtil.getTemplateWiseDefaultStemmedValue();
			for (String indvTemplate : templateTokens) {
				String defaultStemmedValue = indvTemplate;
				defaultStemmedValue = templateWiseStemmedDefaultValue.get(indvTemplate);
				// Repeated template tokens collapse into one entry that keeps its first position;
				// a token with no default value yields null and is later stemmed as one word.
				templateWiseStemmedValue.put(indvTemplate, defaultStemmedValue);
			}
		}

		return templateWiseStemmedValue;

	}

}
