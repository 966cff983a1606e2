/*
 * Extends ConversationHistory with a map from lower-cased result column names to the query
 * entities behind those columns. clearPrevResultMetaMap creates the map and must run before
 * updatePrevResultMeta, which fills it from result meta rows. getMatchingEntityInfo then looks
 * entities up by the stemmed, space-joined tokens and returns null when the map is unset.
 */
package com.zoho.nlp.raz.conversation.data;

import com.zoho.nlp.NLPCoreFactory;
import com.zoho.nlp.conversation.data.ConversationHistory;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.raz.conversation.util.ConvUtil;
import com.zoho.nlp.raz.querydetails.RAZQueryDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class RAZConversationHistory extends ConversationHistory {

	private Map<String, QDEntityInfo[]> prevResultMetaMap;

	public RAZConversationHistory(RAZQueryDetails currentQueryDetails, Long dbID, String nlpStr) {
		super(currentQueryDetails, dbID, nlpStr);
	}

	/**
	 * Each row of metas is expected to hold four arrays: measure, dimension and criteria column
	 * names, then wh-type column names. Position i in each array pairs with entity i of the
	 * matching array in qd. Rows add to earlier entries rather than replacing them, so a name
	 * repeated across rows collects its entities again.
	 */
	public void updatePrevResultMeta(JSONArray metas, RAZQueryDetails qd) throws JSONException {
		int len = metas.length();
		for (int i = 0; i < len; i++) // for each row
		{
			JSONArray meta = metas.getJSONArray(i);
			if (meta != null && meta.length() > 0) {
				JSONArray measureArr = meta.getJSONArray(0);
				JSONArray dimensionArr = meta.getJSONArray(1);
				JSONArray criteriaArr = meta.getJSONArray(2);
				JSONArray whTypeArr = meta.getJSONArray(3);

				updateEntitiesMetaMap(measureArr, qd.getMeasures());
				updateEntitiesMetaMap(dimensionArr, qd.getDimensions());
				updateEntitiesMetaMap(criteriaArr, qd.getCriterias());

				// Here put replaces anything already stored under that column name, including
				// entities added by the calls above, instead of appending.
				if (qd.getQdWhType() != null && whTypeArr.length() > 0) {
					prevResultMetaMap.put(whTypeArr.getString(0).toLowerCase(), new QDEntityInfo[]{qd.getQdWhType()});
				}
			}
		}
	}

	private void updateEntitiesMetaMap(JSONArray entityArr, QDEntityInfo[] entities) throws JSONException {
		int len = entityArr.length();
		// Stops at the shorter of the two arrays. For example, names ["Sales","Region"] with one
		// entity map only "sales".
		for (int i = 0; i < len && i < entities.length; i++) {
			String colName = entityArr.getString(i).toLowerCase();
			if (!prevResultMetaMap.containsKey(colName)) {
				prevResultMetaMap.put(colName, new QDEntityInfo[0]);
			}
			// Appends to the entities already stored for this name: an entry holding [A] becomes
			// [A, B]. The list is then stored back under the same key as a new array.
			List<QDEntityInfo> entitiesList = ConvUtil.toList(prevResultMetaMap.get(colName));
			entitiesList.add(entities[i]);
			prevResultMetaMap.put(colName, entitiesList.toArray(new QDEntityInfo[entitiesList.size()]));
		}
	}

	/**
	 * Gets the entity info of the previous result's meta column matching the
	 * stemmed, space-joined tokens.
	 * 
	 * @param tokens: current NLP tokens
	 * @return matching entity info, or null if there is none
	 */
	public QDEntityInfo[] getMatchingEntityInfo(String[] tokens) {

		if (tokens != null && tokens.length > 0) {
			// ["total","sales"] is joined into "total sales" and stemmed as a single string. Keys
			// stored by updateEntitiesMetaMap are only lower-cased.
			String token = NLPCoreFactory.getNLPCoreImpl().stem(String.join(" ", tokens));

			if (prevResultMetaMap != null) {
				return prevResultMetaMap.get(token);
			}
		}
		return null;
	}

	public void clearPrevResultMetaMap() {
		prevResultMetaMap = new HashMap<>();
	}
}
