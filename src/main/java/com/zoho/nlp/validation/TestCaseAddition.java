/*
 * Appends JSON test-case strings as lines to a file and formats the current date as a
 * day-month-year string. The two static helpers share no state, and appends are serialized through
 * the class lock so concurrent callers never interleave within a file write.
 */
package com.zoho.nlp.validation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class TestCaseAddition {

    private static final Logger LOGGER = Logger.getLogger(TestCaseAddition.class.getName());
    
    public static String getDate() {
        String pattern = "dd-MM-yyyy";
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe; the result is a two-digit day and month and a four-digit year joined by
        // hyphens.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(new Date());
    }

    //synchronized to manage in multi thread environment
    public static synchronized void writeTestCase(String testCaseJSON, String testCaseFile) throws IOException, JSONException {
        try {
            // A null path writes nothing and returns normally.
            if (testCaseFile != null) {
                File outputSingleDatePattern = new File(testCaseFile);
                // The writer opens in append mode, so earlier test cases are kept.
                // Try-with-resources flushes and closes it even if the write fails.
                try (BufferedWriter br = new BufferedWriter(new FileWriter(outputSingleDatePattern, true))) {
                    br.write(testCaseJSON);
                    br.newLine();
                }
            }
        } catch (IOException ie) {
            // The IO failure is logged and not rethrown, so the caller returns normally either
            // way.
            LOGGER.log(Level.SEVERE, "error while adding nlp test case{0}", ie);
        }
    }

}
