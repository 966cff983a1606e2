/*
 * Chooses which RankingEngine the ranking code gets. When the NLP resource flags default
 * implementations, it returns a DefaultRankingEngine. Otherwise it loads the class named by the
 * RANKINGENGINE_CLASS property and instantiates it reflectively. A missing property, or any
 * exception such as a failed load or cast, falls back to DefaultRankingEngine, so a caller always
 * receives an engine.
 */
package com.zoho.nlp.raz.ranking.factory;

import com.zoho.nlp.ranking.DefaultRankingEngine;
import com.zoho.nlp.ranking.RankingEngine;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.util.NLPUtil;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RankingEngineFactory {

    private static final Logger LOGGER = Logger.getLogger(RankingEngineFactory.class.getName());

    public static RankingEngine getRankingEngine() {

        try {
            NLPResource nlpResource = NLPResourceManager.getNLPResource();
            // Objects.equals treats a null flag like FALSE, so the configured class is tried next.
            if (Objects.equals(nlpResource.getUseDefaultImplementations(), Boolean.TRUE)) {
                LOGGER.log(Level.SEVERE, "Using Default Ranking Engine. There is no Ranking Engine Implementaiton key in raz properties");
                return new DefaultRankingEngine();
            }
            String rankingEngineClass = getRankingEngineClass();
            if (rankingEngineClass != null) {
                // This needs an accessible no-argument constructor; a class that does not
                // implement RankingEngine fails the cast and lands in the catch below.
                return (RankingEngine) Class.forName(rankingEngineClass).newInstance();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting Ranking Engine so using the default Ranking Engine", e);
        }
        return new DefaultRankingEngine();
    }

    private static String getRankingEngineClass() {
        return NLPUtil.getPropertyValue("RANKINGENGINE_CLASS");
    }
}
