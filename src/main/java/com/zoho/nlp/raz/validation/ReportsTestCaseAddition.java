/*
 * Records a default-model test case. The JSON text gets an addition time and, where it can be
 * built, column metadata from its NLPTEXT eqt spans, and is then written to the reports test case
 * file.
 */
package com.zoho.nlp.raz.validation;

import com.zoho.nlp.raz.autosuggestion.jsonhanlder.SuggestionToJSON;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.validation.TestCaseAddition;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class handles TestCase addition for the Default model
 * </p>
 * 
 *
 */
public class ReportsTestCaseAddition extends TestCaseAddition
{
	private static final Logger LOGGER = Logger.getLogger(ReportsTestCaseAddition.class.getName());
	
	/**
	 * Keys of the test case JSON, kept for other code; this class itself writes only the keys
	 * named inline.
	 */
	public static final String TESTCASE_OWNER = "testCaseOwner";
	public static final String TESTCASE_DBNAME = "dbName";
	public static final String TESTCASE_VALID_OUTPUTS = "validOutputs";
	public static final String TESTCASE_NER_OUPUT_KEY = "nerOutput";
	public static final String TESTCASE_TOKENIZER_OUPUT_KEY = "tokenizedSentence";
	public static final String TESTCASE_CHUNKER_OUTPUT_KEY= "chunkerOutput";
	public static final String TESTCASE_QUERY_OUTPUTS_KEY= "queryOutputs";
	public static final String TESTCASE_OUTPUTS_KEY = "output";
	public static final String TESTCASE_NLP_TRACER_OUTPUT_KEY = "nlpTracerJson";
	public static final String TESTCASE_CONV_RESPONSE = "convResponse";
	
	/**
	 * Returns TRUE after writing and FALSE on any exception, with nothing logged in that case.
	 * Unparsable testCase text or a missing NLPTEXT object ends up here.
	 */
	public static Boolean addTestCase(String testCase, Long zdbid) throws JSONException, IOException
	{
		try
		{
			LOGGER.log(Level.SEVERE, "Entered into testcase addition");
			
			SuggestionToJSON suggestionToJSON = new SuggestionToJSON();
			String testCaseFilePath = RAZUtil.getNLPReportsTestCasesPath();
			JSONObject jsonObject = new JSONObject(testCase);

			jsonObject.put("testCaseAdditionTime", getDate());
			JSONObject nlpText = jsonObject.getJSONObject("NLPTEXT");

			// A metadata failure is contained here. The case is still written, only without
			// columnIDMeta, whereas in the auto-suggest variant the same failure stops the
			// addition.
			try
			{
				jsonObject.put("columnIDMeta", suggestionToJSON.getTableAndColumnNameForASSpans(nlpText.getJSONArray("eqt"), zdbid));
			}
			catch (Exception e)
			{
				
				LOGGER.log(Level.SEVERE, "Error wise adding testcases");
			}

			writeTestCase(jsonObject.toString(), testCaseFilePath);
			
			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			return Boolean.FALSE;
		}
	}
}
