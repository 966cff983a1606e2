package com.zoho.nlp.matchfinder.dbdata;

import com.zoho.nlp.matchfinder.AbstractMisc;
import com.zoho.nlp.treedatastructure.AbstractIDHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Refinement of the data dictionary matches: every query word that hits a value counts one word
 * of the value of its own, whatever the match category.
 */
public class DBDataMiscImpl extends AbstractMisc {

    @Override
    public ArrayList<Byte> getRefinedMetaTokensList(byte matchCategory, ArrayList<Byte> metaTokensList,
            Map<AbstractIDHolder, Map<String, LinkedHashSet<Byte>>> idHolderVSTokenPositions, Long dbID, AbstractIDHolder idHolder) {
        // Only the id holder, the meta token list and the position map feed this refinement.
        return getRefinedMetaIndeces(idHolder, metaTokensList, idHolderVSTokenPositions);
    }
}
