/*
 * Picks the entities of one query type out of a mapper combination's entity array, groups them by
 * type, or joins per-type arrays back into one array. Selection keeps the original order and
 * matches types by identity. Entities are cast to RAZEntityInfo, so the arrays are expected to
 * hold only that subtype.
 */
package com.zoho.nlp.raz.mapper;

import com.zoho.nlp.mapper.EntityInfo;
import com.zoho.nlp.mapper.MapperCombination;
import com.zoho.nlp.querydetails.QDEntityInfo;
import com.zoho.nlp.querydetails.QDEntityType;
import com.zoho.nlp.raz.querydetails.RAZQDEntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RAZMapperUtil {
	/**
	 * A null combination yields an empty map with no keys, unlike the array overload, which always
	 * has a list for every type.
	 */
	public static Map<QDEntityType, List<RAZEntityInfo>> getEntityTypeVSEntityInfo(MapperCombination mapperComb) {
		if(mapperComb != null) {
			EntityInfo[] entityInfoArr = mapperComb.getEntityInfoArr();
			return getEntityTypeVSEntityInfo(entityInfoArr);
		}
		return new HashMap<QDEntityType, List<RAZEntityInfo>>();
	}
	
	/**
	 * Every type from RAZQDEntityType.getAllValues is first seeded with an empty list, so callers
	 * can read any of them without a null check. Each entity's type must be one of those values,
	 * and the array must not be null.
	 */
	public static Map<QDEntityType, List<RAZEntityInfo>> getEntityTypeVSEntityInfo(EntityInfo[] entityInfoArr) {
		Map<QDEntityType, List<RAZEntityInfo>> entityTypeVSEntityInfo = new HashMap<>();
		QDEntityType[] qdEntityTypes = RAZQDEntityType.getAllValues();
		for(QDEntityType entityType : qdEntityTypes) {
			entityTypeVSEntityInfo.put(entityType, new ArrayList<>());
		}
		for(EntityInfo entityInfo : entityInfoArr) {
			QDEntityType entityType = entityInfo.getQDEntityType();
			entityTypeVSEntityInfo.get(entityType).add((RAZEntityInfo)entityInfo);
		}
		return entityTypeVSEntityInfo;
	}
	
	public static RAZEntityInfo[] getTargetEntityInfo(MapperCombination mapperComb, RAZQDEntityType targetEntityType) {
		if(mapperComb != null) {
			EntityInfo[] entityInfoArr = mapperComb.getEntityInfoArr();
			return getTargetEntityInfo(entityInfoArr, targetEntityType);
		}
		return new RAZEntityInfo[0];
	}
	
	/**
	 * A null array gives an empty result, and the combination overload above also returns an empty
	 * array for a null combination.
	 */
	public static RAZEntityInfo[] getTargetEntityInfo(EntityInfo[] entityInfoArr, RAZQDEntityType targetEntityType) {
		List<RAZEntityInfo> targetEntityInfoList = new ArrayList<>();
		if(entityInfoArr != null) {
			for(EntityInfo entityInfo : entityInfoArr) {
				QDEntityType entityType = entityInfo.getQDEntityType();
				if(entityType == targetEntityType) {
					targetEntityInfoList.add((RAZEntityInfo) entityInfo);
				}
			}
		}
		return targetEntityInfoList.toArray(new RAZEntityInfo[targetEntityInfoList.size()]);
	}
	
	public static QDEntityInfo[] getTargetQDEntityInfo(QDEntityInfo[] entityInfoArr, RAZQDEntityType targetEntityType) {
		List<QDEntityInfo> targetEntityInfoList = new ArrayList<>();
		if(entityInfoArr != null) {
			for(QDEntityInfo entityInfo : entityInfoArr) {
				QDEntityType entityType = entityInfo.getEntityType();
				if(entityType == targetEntityType) {
					targetEntityInfoList.add(entityInfo);
				}
			}
		}
		return targetEntityInfoList.toArray(new QDEntityInfo[targetEntityInfoList.size()]);
	}
	
	/**
	 * Concatenates dimensions, then measures, then criteria. Each argument must be non-null, and
	 * an empty one adds nothing.
	 */
	public static EntityInfo[] getEntityInfoArr(RAZEntityInfo[] dimensionEntityInfoArr, RAZEntityInfo[] measureEntityInfoArr, RAZEntityInfo[] criteriaEntityInfoArr) {
		List<EntityInfo> entityInfoList = new ArrayList<>();
		updateEntityInfoArr(dimensionEntityInfoArr, entityInfoList);
		updateEntityInfoArr(measureEntityInfoArr, entityInfoList);
		updateEntityInfoArr(criteriaEntityInfoArr, entityInfoList);
		return entityInfoList.toArray(new EntityInfo[entityInfoList.size()]);
	}
	
	private static void updateEntityInfoArr(RAZEntityInfo[] childEntityInfoArr, List<EntityInfo> targetEntityInfoList) {
		for(RAZEntityInfo razEntityInfo : childEntityInfoArr) {
			targetEntityInfoList.add(razEntityInfo);
		}
	}
}
