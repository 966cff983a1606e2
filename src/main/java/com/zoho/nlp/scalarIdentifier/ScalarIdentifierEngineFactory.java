package com.zoho.nlp.scalarIdentifier;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScalarIdentifierEngineFactory {
    /**
     * static logger initialization
     */
    private static final Logger LOGGER = Logger.getLogger(ScalarIdentifierEngineFactory.class.getName());
        
    /**
     * Always returns an engine: any failure, a missing property, or a bad class name falls back to
     * ScalarIdentifierEngine.
     */
    public static ScalarIdentifierInterface getScalarIdentifierEngine() {

        try {
//          Checking useDefaultImplementations
//            if true return the default implementation else continues the same
            if (Objects.equals(ScalarIdentifierResources.useDefaultImplementations, true)) {
                LOGGER.log(Level.SEVERE, "Using default Combination Validator. This always returns true.");
                return new ScalarIdentifierEngine();
            } else {

//                #Get the scalar identifier impl class
                String implClass = getScalarIdentifierImplClass();

//                #if implClass is not null
                if (implClass != null) {
                    // The named class needs a public no-argument constructor and must implement
                    // ScalarIdentifierInterface, or the catch below applies.
                    return (ScalarIdentifierInterface) Class.forName(implClass).newInstance();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting CombinationValidatorImpl so using the default CombinationValidatorImpl", e);
        }
        return new ScalarIdentifierEngine();
    }
//    Get the class name that contains implementation for the scalar identifier
    private static String getScalarIdentifierImplClass() throws IOException {
        return ScalarIdentifierEngineUtil.getPropertyValue(ScalarIdentifierEngineConstants.SCALAR_IDENTIFIER_IMPL_CLASS);
}
}
