/*
 * Checks QueryGeneratorUtils' parsing of integration types. It also checks that a best-column pick
 * made by QSTemplateReplacer on one thread is not seen by updateSelectedColumns on another thread.
 * The second test needs the nlp_dm_test schema, set up as the SQL demos are.
 */
package com.zoho.nlp.raz.querysuggestion.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.querysuggestion.QSTemplateReplacer;
import com.zoho.nlp.raz.SetupRAZAQL;
import com.zoho.nlp.raz.demo.SQLRAZDemo;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;
import com.zoho.nlp.threadlocal.NLPThreadLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class QueryGeneratorUtilsTest {

    @Test
    void theProjectsIntegrationStringGivesItsOwnType() {
        // name() gives the enum constant's name, so the parsed value must give back the input
        // string.
        assertEquals("ZOHO_PROJECTS", QueryGeneratorUtils.getIntegrationTypeFromString("ZOHO_PROJECTS").name());
    }

    @Test
    void aColumnPickedForAnotherRequestStaysWithIt() throws Exception {
        // the MariaDB schema nlp_dm_test, set up the way the SQL demos are (see MySQLDataModelTest)
        NLPResource nlpResource = NLPResourceManager.getNLPResource();
        if (nlpResource.getBasePath() == null) {
            nlpResource.setBasePath(new File("conf/raz/sql").getCanonicalPath());
        }
        assertTrue(SetupRAZAQL.init("jdbc:mysql://127.0.0.1:3306", "security", "security"));
        Long dbID = SQLRAZDemo.getDBID("nlp_dm_test");
        AtomicReference<MetaDataInfo> picked = new AtomicReference<>();
        // The pick runs on its own thread, with its own thread-local init and close, so any
        // selection it records belongs to that thread.
        Thread other = new Thread(() -> {
            NLPThreadLocal.init();
            try {
                picked.set(QSTemplateReplacer.getBestColumns("measure", dbID, null, new HashSet<>(), new ArrayList<>(), new HashSet<>()));
            } finally {
                NLPThreadLocal.close();
            }
        });
        other.start();
        // join waits for the pick to finish, and the AtomicReference carries its result back to
        // this thread.
        other.join();
        assertNotNull(picked.get());
        Set<IDHolder> mine = new HashSet<>();
        QSTemplateReplacer.updateSelectedColumns(mine);
        // This thread picked nothing, so the set that updateSelectedColumns fills must stay empty.
        assertTrue(mine.isEmpty(), mine.toString());
    }
}
