// Part of the SwisSQL stand-in: the LIMIT clause of a SELECT; MySQL's "LIMIT offset, count" is
// written "LIMIT count OFFSET offset" when converted.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;

public class LimitClause {
    private final String count;
    private final String offset;

    LimitClause(List<String> tokens) {
        List<List<String>> items = Sql.splitCommas(tokens);
        if (items.size() == 2) {
            offset = Sql.text(items.get(0));
            count = Sql.text(items.get(1));
        } else {
            String text = Sql.text(tokens);
            String[] words = text.split("(?i)\\s+OFFSET\\s+");
            count = words[0];
            offset = words.length > 1 ? words[1] : null;
        }
    }

    private LimitClause(String count, String offset) {
        this.count = count;
        this.offset = offset;
    }

    LimitClause convert(int dialect) {
        return new LimitClause(count, offset);
    }

    @Override
    public String toString() {
        return "LIMIT " + count + (offset == null ? "" : " OFFSET " + offset);
    }
}
