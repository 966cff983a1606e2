/*
 * Accepts any combination of mapped entity IDs for any database, since isCombinationValid returns
 * true without reading its arguments.
 */
package com.zoho.nlp.raz.remotedb.mysql;

import com.zoho.nlp.mapper.MapperEntityType;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.mapper.RAZMapper;

import java.util.ArrayList;
import java.util.Map;

public class MySQLRAZMapper extends RAZMapper {

  @Override
  public  Boolean isCombinationValid(Map<MapperEntityType, ArrayList<IDHolder>> entityTypeVsIDs,
        Long dbID){
	  return Boolean.TRUE;
  }
}
