// Stand-in for the reports framework's DefaultRSHandlers: result set handlers that write rows out.
package com.zoho.reports.framework.query;

import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.csv.CSVPrinter;

public class DefaultRSHandlers {

    /** Writes the rows of a result set as CSV, with a header row when needColumns is set. */
    public static class CSVFileHandler implements SQLQueryAPI.ResultSetHandler {
        protected Writer underlyingWriter;
        protected CSVPrinter csvPrinter;
        protected boolean needColumns;

        public CSVFileHandler(Writer writer, CSVPrinter csvPrinter, boolean needColumns) {
            this.underlyingWriter = writer;
            this.csvPrinter = csvPrinter;
            this.needColumns = needColumns;
        }

        public void handleResultSetMetaData(ResultSetMetaData rsmd, Object callBackData) throws Exception {
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                csvPrinter.print(rsmd.getColumnLabel(i));
            }
            csvPrinter.println();
        }

        public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
            ResultSetMetaData rsmd = rs.getMetaData();
            if (needColumns) {
                handleResultSetMetaData(rsmd, callBackData);
            }
            int rows = 0;
            while (rs.next()) {
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    csvPrinter.print(rs.getObject(i));
                }
                csvPrinter.println();
                rows++;
            }
            csvPrinter.flush();
            return rows;
        }
    }
}
