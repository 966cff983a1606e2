/*
 * Checks that only a query table id listed in the `#`-delimited disabled list makes the check
 * return false in its first element.
 */
package com.zoho.columnardb.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QueryTableIssueCheckerTest {

    @Test
    void onlyAQueryTableOfTheDisabledListStopsTheSync() throws Exception {
        System.setProperty("coldb.querytable.disabled.list", "#12#");
        try {
            assertEquals(true, QueryTableIssueChecker.hasNoErrorsOrDDLModified("2", null, false)[0]);
            // `"3, 12"` includes 12, which is in the list, so the check fails; the `finally` block
            // clears the property so other tests are unaffected.
            assertEquals(false, QueryTableIssueChecker.hasNoErrorsOrDDLModified("3, 12", null, false)[0]);
        } finally {
            System.clearProperty("coldb.querytable.disabled.list");
        }
    }
}
