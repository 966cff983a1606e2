/*
 * Creates a new entity match populator on every call, with no caching. It reads a class name from
 * the NLP properties and builds that class through its no-argument constructor. An absent
 * property, or any reflection failure, gives the default populator.
 */
package com.zoho.nlp.matchfinder;

import com.zoho.nlp.NLPConstants;
import com.zoho.nlp.util.NLPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the entity match populator: the class named by ENTITYMATCHPOPULATOR_CLASS in the NLP
 * properties, or NLPEntityMatchPopulator.
 */
public class EntityMatchPopulatorFactory {

    private static final Logger LOGGER = Logger.getLogger(EntityMatchPopulatorFactory.class.getName());

    public static EntityMatchPopulator getEntityMatchPopulator() {
        String populatorClass = NLPUtil.getPropertyValue(NLPConstants.APPPROPERTY_ENTITYMATCHPOPULATOR_CLASS);
        if (populatorClass != null) {
            try {
                // Only a ReflectiveOperationException falls back: a missing class, a missing or
                // inaccessible constructor, or a throwing constructor. A class that is not an
                // EntityMatchPopulator fails the cast instead.
                return (EntityMatchPopulator) Class.forName(populatorClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                LOGGER.log(Level.SEVERE, "Exception occured while getting the entity match populator, so using the default one", e);
            }
        }
        return new NLPEntityMatchPopulator();
    }
}
