/*
 * Runs the RAZDemo console program through RAZDemoModels with typed questions and checks the
 * printed interpretation: NER spans, measures, dimensions, and date and ranking criteria. Each run
 * trains the models first. The last two tests check that the suggestion finder keeps one entry per
 * template token, and that XMLRAZDMMeta reads table flags from a data model XML written to a
 * temporary directory, with DEMO_DM_XML_PATH pointed at it only for the read.
 */
package com.zoho.nlp.raz.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.datamodel.meta.NLPTable;
import com.zoho.nlp.raz.SetupRAZAQL;
import com.zoho.nlp.raz.autosuggestion.suggester.EntityValuesFinder;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.nlp.raz.remotedb.xml.XMLRAZDMMeta;
import com.zoho.nlp.resource.NLPResource;
import com.zoho.nlp.resource.NLPResourceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RAZDemo as a user starts it: a typed question is interpreted against the demo data model
 * (conf/raz/datamodel.xml) and its dimensions, measures and criteria are printed.
 */
class RAZDemoTest {

	@Test
	void questionGivesItsMeasureAndDimension() throws Exception {
		// Each demo test trains first, so it doesn't depend on another test having run before it.
		RAZDemoModels.train();
		// The trailing arguments are the lines typed at the prompt, in order: the question, then
		// exit.
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.RAZDemo", "Enter The ", Collections.emptyList(),
				Arrays.asList("."), "sales by ship mode", "exit");
		// Checks look only after the first OUTPUT marker, so text echoed earlier can't satisfy
		// them; if the marker is missing, indexOf gives -1 and substring throws.
		String result = output.substring(output.indexOf("OUTPUT"));
		assertTrue(result.contains("Column Name: ship_mode"), output);
		assertTrue(result.contains("Column Name: Sales\nFunction: SUM"), output);
		// NER spans are half-open token ranges: "sales" is token 0, "ship mode" is tokens 2 and 3,
		// and "by" is untagged.
		assertTrue(output.contains("NER Output : [[0..1) measure, [2..4) dimension]"), output);
	}

	@Test
	void datePhraseGivesADateCriterion() throws Exception {
		RAZDemoModels.train();
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.RAZDemo", "Enter The ", Collections.emptyList(),
				Arrays.asList("."), "sales by ship mode in 2011", "exit");
		// "in 2011" adds tokens 4 and 5 as a single datecriteria span, and the year becomes a YEAR
		// criterion on Order_Date.
		assertTrue(output.contains("NER Output : [[0..1) measure, [2..4) dimension, [4..6) datecriteria]"), output);
		String result = output.substring(output.indexOf("OUTPUT"));
		assertTrue(result.contains("Criteria (1):\nTable Name: Orders\nColumn Name: Order_Date"), output);
		assertTrue(result.contains("Criteria Type: YEAR\nStandard Criteria Values: [2011]"), output);
	}

	@Test
	void topNQuestionGivesItsRankingCriterion() throws Exception {
		RAZDemoModels.train();
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.RAZDemo", "Enter The ", Collections.emptyList(),
				Arrays.asList("."), "top 5 customers by sales", "exit");
		String result = output.substring(output.indexOf("OUTPUT"));
		assertTrue(result.contains("Column Name: Customer_ID\nFunction: DIMENSION"), output);
		assertTrue(result.contains("Measures (1):\nTable Name: Orders\nColumn Name: Sales\nFunction: SUM"), output);
		// The "top 5" ranking is attached to the Sales SUM measure, not to the Customer_ID
		// dimension.
		assertTrue(result.contains("Column Name: Sales\nFunction: SUM\nisFormulaColumn: false\nCriteria Type: RANKING\nCriteria Values: [top 5]"), output);
	}

	@Test
	void suggestionTemplateKeepsEachOfItsTokens() throws Exception {
		// The template has four tokens and the result keeps one entry for each, including the
		// plain words "show" and "by"; the other arguments are left null or empty.
		assertEquals(4, new EntityValuesFinder().getValuesForEachEntity(new MetaDataInfo[1], null, new String[]{"show", "measure", "by", "dimension"},
				null, new HashMap<>(), null, null, "", null, null, null, null, null).size());
	}

	@Test
	void dataModelTableKeepsItsFavouriteUsageDefaultsAndBlacklist(@TempDir Path dir) throws Exception {
		Path xml = dir.resolve("datamodel.xml");
		// DEFAULT_MEASURE is 2, a COLUMN_ID, so it resolves to Sales; IS_BLACKLISTED set to true
		// is what the exclusion check below reads back.
		Files.write(xml, ("<datamodel><cluster CLUSTER_ID=\"0\"><table TABLE_NAME=\"Orders\" TABLE_TYPE=\"TABLE\" TABLE_ID=\"1\""
				+ " DEFAULT_MEASURE=\"2\" IS_FAVOURITE=\"true\" IS_BLACKLISTED=\"true\" USAGE_COUNT=\"7\">"
				+ "<column COLUMN_NAME=\"Order_ID\" COLUMN_ID=\"1\" TYPE_NAME=\"Positive Number\"/>"
				+ "<column COLUMN_NAME=\"Sales\" COLUMN_ID=\"2\" TYPE_NAME=\"Currency\" USAGE_COUNT=\"3\"/></table></cluster></datamodel>").getBytes(StandardCharsets.UTF_8));
		NLPResource nlpResource = NLPResourceManager.getNLPResource();
		if (nlpResource.getBasePath() == null) {
			nlpResource.setBasePath(new File("conf/raz/sql").getCanonicalPath());
		}
		assertTrue(SetupRAZAQL.init("jdbc:mysql://127.0.0.1:3306", "security", "security"));
		// A copy taken before the change and restored in the finally block, so the temporary
		// DEMO_DM_XML_PATH doesn't reach other tests.
		HashMap<String, String> before = new HashMap<>(nlpResource.getDynamicPropValueMap());
		HashMap<String, String> props = new HashMap<>(before);
		props.put("DEMO_DM_XML_PATH", xml.toString());
		nlpResource.updateDynamicProp(props);
		NLPTable orders;
		try {
			// The second argument matches CLUSTER_ID 0 in the file; the table is read while the
			// property points at the temporary file.
			orders = new XMLRAZDMMeta().getNLPTables(1L, 0L)[0];
		} finally {
			nlpResource.updateDynamicProp(before);
		}
		assertTrue(orders.isFavorite());
		assertEquals(7, orders.getUsageCount());
		assertEquals("Sales", orders.getDefaultTypeVSNLPColMap().get(RAZDefaultType.MEASURE).getColumnName());
		assertFalse(orders.isTableIncludedForZia());
		assertEquals(3, orders.getColumn(2L).getUsageCount());
	}
}
