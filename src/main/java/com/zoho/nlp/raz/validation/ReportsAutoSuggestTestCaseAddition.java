/*
 * Records an auto-suggest test case. The JSON text is parsed and stamped with its addition time,
 * column metadata is added to two of its sections, and the result is written to the auto-suggest
 * test case file through the inherited writeTestCase.
 */
package com.zoho.nlp.raz.validation;

import com.zoho.nlp.raz.autosuggestion.jsonhanlder.SuggestionToJSON;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.validation.TestCaseAddition;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class handles TestCase addition for the AutoSuggestion model
 * </p>
 * 
 *
 */
public class ReportsAutoSuggestTestCaseAddition extends TestCaseAddition
{
	private static final Logger LOGGER = Logger.getLogger(ReportsAutoSuggestTestCaseAddition.class.getName());

	/**
	 * Returns TRUE once the case is written. Any exception, such as unparsable testCase text or a
	 * missing section, is logged and returned as FALSE rather than thrown. The request argument is
	 * not read here.
	 */
	public static Boolean addTestCase(String testCase, Long zdbid, HttpServletRequest request) throws JSONException, IOException
	{
		try
		{
			SuggestionToJSON suggestionToJSON = new SuggestionToJSON();
			String testCaseFilePath = RAZUtil.getNLPReportsAutoSuggestTestCasesPath();
			JSONObject jsonObject = new JSONObject(testCase);

			jsonObject.put("testCaseAdditionTime", getDate());
			JSONObject nlpText = jsonObject.getJSONObject("NLPTEXT");
			JSONObject zohoTokens = jsonObject.getJSONObject("ZOHO_TOKENS");

			// Both sections must hold an eqt array, whose spans are resolved against zdbid; if
			// either lookup fails, nothing is written.
			nlpText.put("columnIDMeta", suggestionToJSON.getTableAndColumnNameForASSpans(nlpText.getJSONArray("eqt"), zdbid));
			zohoTokens.put("columnIDMeta", suggestionToJSON.getTableAndColumnNameForASSpans(zohoTokens.getJSONArray("eqt"), zdbid));

			writeTestCase(jsonObject.toString(), testCaseFilePath);

			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "AutoSuggest test case additon failed ", e);
			return Boolean.FALSE;
		}
	}
}
