package com.zoho.nlp.raz.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nlp.MetaDataInfo;
import com.zoho.nlp.raz.autosuggestion.suggester.EntityValuesFinder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * RAZDemo as a user starts it: a typed question is interpreted against the demo data model
 * (conf/raz/datamodel.xml) and its dimensions, measures and criteria are printed.
 */
class RAZDemoTest {

	@Test
	void questionGivesItsMeasureAndDimension() throws Exception {
		RAZDemoModels.train();
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.RAZDemo", "Enter The ", Collections.emptyList(),
				Arrays.asList("."), "sales by ship mode", "exit");
		String result = output.substring(output.indexOf("OUTPUT"));
		assertTrue(result.contains("Column Name: ship_mode"), output);
		assertTrue(result.contains("Column Name: Sales\nFunction: SUM"), output);
		assertTrue(output.contains("NER Output : [[0..1) measure, [2..4) dimension]"), output);
	}

	@Test
	void datePhraseGivesADateCriterion() throws Exception {
		RAZDemoModels.train();
		String output = RAZDemoModels.run("com.zoho.nlp.raz.demo.RAZDemo", "Enter The ", Collections.emptyList(),
				Arrays.asList("."), "sales by ship mode in 2011", "exit");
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
		assertTrue(result.contains("Column Name: Sales\nFunction: SUM\nisFormulaColumn: false\nCriteria Type: RANKING\nCriteria Values: [top 5]"), output);
	}

	@Test
	void suggestionTemplateKeepsEachOfItsTokens() throws Exception {
		assertEquals(4, new EntityValuesFinder().getValuesForEachEntity(new MetaDataInfo[1], null, new String[]{"show", "measure", "by", "dimension"},
				null, new HashMap<>(), null, null, "", null, null, null, null, null).size());
	}
}
