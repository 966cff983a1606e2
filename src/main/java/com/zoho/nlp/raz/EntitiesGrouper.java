/*
 * Finds the chunk group that holds one target auto-suggestion span. The chunker runs over the
 * stemmed tokens and NER spans, and each chunk is matched to an auto-suggestion span through the
 * start/end keys built by ASUtil. Chunks are bucketed by group type, and the bucket of the type
 * whose chunk matched the target index is returned.
 */
package com.zoho.nlp.raz;

import com.zoho.nlp.autosuggestion.datastructure.ASSpan;
import com.zoho.nlp.autosuggestion.datastructure.GroupInfo;
import com.zoho.nlp.chunker.ChunkerUtil;
import com.zoho.nlp.raz.autosuggestion.ASUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import opennlp.tools.util.Span;

public class EntitiesGrouper {

	public static final Logger LOGGER = Logger.getLogger(EntitiesGrouper.class.getName());

	public ArrayList<GroupInfo> getEntititesGroupInfo(ASSpan[] asSpans, Span[] nerSpans, String[] standardizedTokens, String[] stemmedTokens, Integer targetIndex) throws Exception{

		Map<String, ArrayList<GroupInfo>> chunkWiseGroupInfo = new HashMap<>();
		String targetGroupName = null;
		
		// A null target index skips chunking entirely and the method returns null.
		if(targetIndex != null) {
			Span[] groupSpans = ChunkerUtil.getChunkerSpans(stemmedTokens, nerSpans);

			Map<String, Integer> asSpanIndexMap = new HashMap<>();
			for(int i=0; i<asSpans.length; i++) {
				String key = ASUtil.getASSpanStartEnd(asSpans[i]);
				asSpanIndexMap.put(key, i);
			}
		
			for(Span groupSpan : groupSpans) {
				String groupName = groupSpan.getType();
				String key = ASUtil.getSpanStartEnd(groupSpan);
				Integer asSpanIndex = asSpanIndexMap.get(key);
				
				GroupInfo groupInfo = null;
				
				// A chunk with no matching span still adds a null element to its group's list, so
				// the returned list may contain nulls.
				if(asSpanIndex != null) {
					String asSpanValue = asSpans[asSpanIndex].getSpanValue();
					if(asSpanIndex.equals(targetIndex)) {
						// Only the matching chunk is flagged true; the returned list holds every
						// chunk that shares its group type name.
						targetGroupName = groupName;
						groupInfo = new GroupInfo(asSpanValue, true);
					}
					else {
						groupInfo = new GroupInfo(asSpanValue, false);
					}
					groupInfo.setASSpanIndex(asSpanIndex);
				}
				
				if(chunkWiseGroupInfo.containsKey(groupName)) {
					ArrayList<GroupInfo> tempGroupInfo = chunkWiseGroupInfo.get(groupName);
					tempGroupInfo.add(groupInfo);
				}
				else {
					ArrayList<GroupInfo> tempGroupInfo = new ArrayList<>();
					tempGroupInfo.add(groupInfo);
					chunkWiseGroupInfo.put(groupName, tempGroupInfo);
				}
			}
		}
		
		// If no chunk matched the target span the result is null.
		if(targetGroupName != null) {
			return chunkWiseGroupInfo.get(targetGroupName);
		}
		
		return null;
		
	}

}
