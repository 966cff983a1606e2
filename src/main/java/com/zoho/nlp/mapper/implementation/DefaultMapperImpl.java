package com.zoho.nlp.mapper.implementation;

import com.zoho.nlp.datamodel.DataModelAPI;
import com.zoho.nlp.datamodel.graph.DBGraphModel;
import com.zoho.nlp.datamodel.graph.GraphUtil;
import com.zoho.nlp.mapper.MapperEntityType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.mapper.RAZMapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mapper used when no NLP_MAPPER_CLASS is configured: a combination is valid when all its
 * columns lie in one table, or when one of their tables reaches all the others through the
 * relations of the database's graph model.
 */
public class DefaultMapperImpl extends RAZMapper {

	private static final Logger LOGGER = Logger.getLogger(DefaultMapperImpl.class.getName());

	@Override
	public Boolean isCombinationValid(Map<MapperEntityType, ArrayList<IDHolder>> entityTypeVsIDs, Long dbID) {
		Set<IDHolder> tableIDs = new LinkedHashSet<>();
		for (List<IDHolder> columnIDs : entityTypeVsIDs.values()) {
			for (IDHolder columnID : columnIDs) {
				if (columnID != null) {
					// The column is dropped and only cluster and table are kept, so the set counts
					// tables rather than columns.
					tableIDs.add(new IDHolder(columnID.getClusterID(), columnID.getTableID(), null));
				}
			}
		}
		// Zero or one table needs no relation, so the combination is valid without a graph lookup;
		// an empty map is valid too.
		if (tableIDs.size() <= 1) {
			return Boolean.TRUE;
		}
		try {
			// The first table's cluster is used for the whole set.
			DBGraphModel graphModel = DataModelAPI.getGraphModel(dbID, tableIDs.iterator().next().getClusterID());
			// Invalid when there is no graph model, or when no table reaches all the others.
			return graphModel != null && GraphUtil.getBaseTableId(graphModel, tableIDs) != null;
		} catch (Exception e) {
			// Any failure is logged and the combination is treated as invalid instead of being
			// thrown.
			LOGGER.log(Level.SEVERE, "Exception occured while validating the mapper combination", e);
			return Boolean.FALSE;
		}
	}
}
