/*
 * Overrides AbstractMisc's refinement of a meta token list by first decoding the byte match
 * category through DBMetaMatchUtil. For plain or stemmed column names, column synonyms and table
 * names, the list goes to getRefinedMetaIndeces along with the id holder and the position map. Any
 * other category, or an exception thrown while decoding or refining, returns the list unchanged.
 */
package com.zoho.nlp.matchfinder.dbmeta;

import com.zoho.nlp.matchfinder.AbstractMisc;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;
import com.zoho.nlp.treedatastructure.TreeUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class have the methods that do some other work related to
 * DBMetaMatchFinder
 */
public class DBMetaMiscImpl extends AbstractMisc {
	private static final Logger LOGGER = Logger.getLogger(TreeUtil.class.getName());

	@Override
	public ArrayList<Byte> getRefinedMetaTokensList(byte matchCategory, ArrayList<Byte> metaTokensList,
			Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions, Long dbID,
			AbstractIDHolder idHolder) {
		try {
			DBMetaMatchCategory dbMetaMatchCategory = DBMetaMatchUtil.getDBMetaMatchCategory(matchCategory);
			// If decoding gives null, this switch throws NullPointerException, which the catch
			// turns into the unrefined-list fallback.
			switch (dbMetaMatchCategory) {
			case COLUMN_NAME:
			case COLUMN_NAME_STEMMED:
				return getRefinedMetaIndeces(idHolder, metaTokensList, idHolderVSTokenPositions);
			case COLUMN_SYNONYM:
			case COLUMN_SYNONYM_STEMMED:
				return getRefinedMetaIndeces(idHolder, metaTokensList, idHolderVSTokenPositions);
			case TABLE_NAME:
			case TABLE_NAME_STEMMED:
				return getRefinedMetaIndeces(idHolder, metaTokensList, idHolderVSTokenPositions);
			default:
				break;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured in Trie dictionary", e);
		}
		return metaTokensList;
	}

}
