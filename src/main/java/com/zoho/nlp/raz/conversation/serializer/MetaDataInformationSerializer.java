/*
 * Turns a MetaDataInfo into a JSON array of virtual ids for its cluster, table and column, each
 * built by ASUtil.getVirtualID from the current conversation's dbID.
 */
package com.zoho.nlp.raz.conversation.serializer;

import com.fasterxml.jackson.databind.util.StdConverter;
import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.raz.autosuggestion.ASUtil;
import com.zoho.nlp.raz.conversation.data.ConversationThreadLocal;

import org.json.JSONArray;

public class MetaDataInformationSerializer extends StdConverter<MetaDataInfo, JSONArray> {

    @Override
    public JSONArray convert(MetaDataInfo meta) {
        JSONArray arr = new JSONArray();
        if (meta!= null) {
            // Reads the conversation bound to the current thread, so one must be set there before
            // serializing; without a dbID the array stays empty.
            Long dbID = ConversationThreadLocal.getUserConversation().getDbID();
            if (dbID != null) {
                arr.put(ASUtil.getVirtualID(dbID, meta.getClusterID()));
                arr.put(ASUtil.getVirtualID(dbID, meta.getTableID()));
                // A missing column id passes null for the third position.
                arr.put( meta.getColumnID() !=null ? ASUtil.getVirtualID(dbID, meta.getColumnID()) : null);
            }
        }
        return arr;
    }
}
