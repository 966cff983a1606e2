/*
 * Stores objects under integer ids in one map: set adds or replaces an entry, remove deletes it,
 * and get returns data only for entries that hold a MetaDataInfo array.
 */
package com.zoho.nlp.raz.datamodel.meta;

import com.zoho.nlp.MetaDataInfo;

import java.util.HashMap;

public class MetaDataCollection {
	
	private final HashMap<Integer, Object> idMapperColumnDetailsMap = new HashMap<Integer, Object>();
	
	// Returns a copy with each element cloned, or null if the entry is not a MetaDataInfo array
	public Object get(Integer uniqueID) {
		Object anObject = idMapperColumnDetailsMap.get(uniqueID);
		if(anObject != null && anObject instanceof MetaDataInfo[]) {
			MetaDataInfo[] metaDataInformationArr = (MetaDataInfo[]) anObject;
			Integer size = metaDataInformationArr.length;
			MetaDataInfo[] newMetaDataInformationArr = new MetaDataInfo[size];
			for(int i=0;i<size;i++) {
				// Each element gets its own clone() call, so a null element in the stored array
				// throws a NullPointerException here.
				newMetaDataInformationArr[i] = metaDataInformationArr[i].clone();
			}
			return newMetaDataInformationArr;
		}
		// Both a missing id and an entry of any other type reach this line, so a null result does
		// not tell them apart.
		return null;
	}
	
	public void set(Integer id, Object object) {
		idMapperColumnDetailsMap.put(id, object);
	}
	
	public void remove(Integer id) {
		if(idMapperColumnDetailsMap.containsKey(id)) {
			idMapperColumnDetailsMap.remove(id);
		}
		return;
	}

}
