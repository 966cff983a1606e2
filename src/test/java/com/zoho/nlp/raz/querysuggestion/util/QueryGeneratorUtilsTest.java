package com.zoho.nlp.raz.querysuggestion.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QueryGeneratorUtilsTest {

    @Test
    void theProjectsIntegrationStringGivesItsOwnType() {
        assertEquals("ZOHO_PROJECTS", QueryGeneratorUtils.getIntegrationTypeFromString("ZOHO_PROJECTS").name());
    }
}
