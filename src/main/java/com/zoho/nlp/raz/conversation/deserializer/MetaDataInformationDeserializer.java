/*
 * Turns a JSON array of three numbers, read as cluster, table and column ids, into a MetaDataInfo.
 * Each id is mapped with ASUtil.getOriginalID using the database id of the thread's
 * ConversationHistory. The mapped ids are then passed to DataModelAPI.getMetaCandidate.
 */
package com.zoho.nlp.raz.conversation.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.conversation.data.ConversationThreadLocal;

import java.io.IOException;
import java.util.Iterator;

public class MetaDataInformationDeserializer extends StdDeserializer<MetaDataInfo> {

	public MetaDataInformationDeserializer() {
		this(null);
	}

	public MetaDataInformationDeserializer(Class<?> vc) {
		super(vc);
	}

	@Override
	public MetaDataInfo deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
		JsonNode node = jp.getCodec().readTree(jp);
		Iterator<JsonNode> iterator = node.iterator();
		// The ids are read strictly by position; an array with fewer than three elements makes
		// iterator.next throw NoSuchElementException.
		Long clusterID = iterator.next().asLong();
		Long tableID = iterator.next().asLong();
		Long columnID = iterator.next().asLong();
		// ConversationThreadLocal.init should already have run on this thread. Otherwise, the id
		// comes from a freshly created empty ConversationHistory.
		Long zdbid = ConversationThreadLocal.getUserConversation().getDbID();
		clusterID = ASUtil.getOriginalID(zdbid, clusterID);
		tableID = ASUtil.getOriginalID(zdbid, tableID);
		columnID = ASUtil.getOriginalID(zdbid, columnID);
		return DataModelAPI.getMetaCandidate(zdbid, clusterID, tableID, columnID);
	}

}
