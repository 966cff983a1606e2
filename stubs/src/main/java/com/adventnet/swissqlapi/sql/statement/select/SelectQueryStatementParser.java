// Part of the SwisSQL stand-in: entry from SwisSQLAPI into the select package.
package com.adventnet.swissqlapi.sql.statement.select;

public class SelectQueryStatementParser {
    public static SelectQueryStatement parse(String sql) {
        String text = sql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        return SelectQueryStatement.parse(Sql.tokenize(text));
    }

    public static void setRemovalOption(SelectQueryStatement sqs, int option) {
        sqs.removalOption = option;
    }

    public static void setRemoveLimitAndFetch(boolean remove) {
        SelectQueryStatement.removeLimitAndFetch = remove;
    }
}
