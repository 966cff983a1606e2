/*
 * RAZMapper variant for XML-backed data that accepts every entity/id combination for any database
 * id.
 */
package com.zoho.nlp.raz.remotedb.xml;

import com.zoho.nlp.mapper.MapperEntityType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.mapper.RAZMapper;

import java.util.ArrayList;
import java.util.Map;

public class XMLRAZMapper extends RAZMapper {
	
    /**
     * Ignores both arguments and always returns TRUE.
     */
    @Override
	public Boolean isCombinationValid(Map<MapperEntityType, ArrayList<IDHolder>> entityTypeVsIDs, Long dbID) {
		return Boolean.TRUE;
	}
}
