// Stand-in for the reporting client library's ReportClientHelper (URL helpers).
package com.adventnet.zoho.client.report;

public class ReportClientHelper {

    /**
     * Makes sure the URL has a query part, so parameters can be added with "&".
     */
    public static String checkAndAppendQMark(String url) {
        return url.indexOf('?') < 0 ? url + "?" : url;
    }
}
