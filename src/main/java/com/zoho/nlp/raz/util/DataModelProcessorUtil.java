package com.zoho.nlp.raz.util;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.NLPCoreAPI;
import com.zoho.nlp.NLPCoreFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers shared by the data model processing of RAZ.
 */
public class DataModelProcessorUtil {

	/**
	 * A sorted copy: by cluster ID, then table ID, then column ID (a missing column ID sorts
	 * first).
	 */
	public static List<MetaDataInfo> getSortedMetaDataInformation(List<MetaDataInfo> metaDataInformationList) {
		// Sorts a copy, so the caller's list keeps its order.
		List<MetaDataInfo> sortedList = new ArrayList<>(metaDataInformationList);
		Collections.sort(sortedList, new Comparator<MetaDataInfo>() {
			@Override
			public int compare(MetaDataInfo m1, MetaDataInfo m2) {
				// Cluster and table IDs must be non-null; only the column ID may be null.
				int value = m1.getClusterID().compareTo(m2.getClusterID());
				if (value == 0) {
					value = m1.getTableID().compareTo(m2.getTableID());
				}
				if (value == 0) {
					if (m1.getColumnID() == null || m2.getColumnID() == null) {
						// Null sorts before any column ID, and two nulls count as equal.
						value = m1.getColumnID() == null ? (m2.getColumnID() == null ? 0 : -1) : 1;
					} else {
						value = m1.getColumnID().compareTo(m2.getColumnID());
					}
				}
				return value;
			}
		});
		return sortedList;
	}

	/**
	 * Each token stemmed by the configured NLP core.
	 */
	public static String[] getStemmedTokens(String[] tokens) {
		// Looked up once for the whole array rather than once per token.
		NLPCoreAPI nlpCoreImpl = NLPCoreFactory.getNLPCoreImpl();
		String[] stemmedTokens = new String[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			stemmedTokens[i] = nlpCoreImpl.stem(tokens[i]);
		}
		return stemmedTokens;
	}
}
