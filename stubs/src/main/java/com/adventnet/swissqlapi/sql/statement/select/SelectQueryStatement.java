// Part of the SwisSQL stand-in: a SELECT split into its clauses, printable as SQL and convertible
// from MySQL to PostgreSQL or VectorWise.
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectQueryStatement implements SwisSQLStatement {
    private static final List<String> CLAUSES = Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "FETCH", "UNION", "INTERSECT", "EXCEPT");

    static volatile boolean removeLimitAndFetch;

    private SelectStatement selectStatement;
    private FromClause fromClause;
    private WhereExpression whereExpression;
    private GroupByStatement groupByStatement;
    private HavingStatement havingStatement;
    private List<Object> orderBy;
    private LimitClause limitClause;
    private FetchClause fetchClause;
    private SetOperatorClause setOperatorClause;
    private boolean setOperatorBranch;
    private boolean canCastAllToTextColumns;
    private int currentIndexPosition = -1;
    int removalOption;
    private final Set<Integer> stringLiteralPositions = new LinkedHashSet<>();
    private final Set<Integer> nullStringPositions = new LinkedHashSet<>();

    static SelectQueryStatement parse(List<String> t) {
        SelectQueryStatement sqs = new SelectQueryStatement();
        List<int[]> marks = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < t.size(); i++) {
            String tok = t.get(i);
            if (tok.equals("(")) depth++;
            if (tok.equals(")")) depth--;
            if (depth == 0 && CLAUSES.contains(tok.toUpperCase())) {
                marks.add(new int[]{i, CLAUSES.indexOf(tok.toUpperCase())});
                if (CLAUSES.indexOf(tok.toUpperCase()) >= 8) break;
            }
        }
        if (marks.isEmpty() || marks.get(0)[1] != 0) {
            throw new IllegalArgumentException("Not a SELECT statement: " + String.join("", t));
        }
        for (int m = 0; m < marks.size(); m++) {
            int start = marks.get(m)[0];
            int kind = marks.get(m)[1];
            int end = m + 1 < marks.size() ? marks.get(m + 1)[0] : t.size();
            List<String> body = t.subList(start + 1, end);
            if (kind == 3 || kind == 5) {
                body = body.subList(Sql.nextNonBlank(body, 0) + 1, body.size()); // skip BY
            }
            switch (kind) {
                case 0: sqs.selectStatement = new SelectStatement(body); break;
                case 1: sqs.fromClause = new FromClause(body); break;
                case 2: sqs.whereExpression = new WhereExpression(body); break;
                case 3: sqs.groupByStatement = new GroupByStatement(body); break;
                case 4: sqs.havingStatement = new HavingStatement(Sql.parts(body)); break;
                case 5: sqs.orderBy = Sql.parts(body); break;
                case 6: sqs.limitClause = new LimitClause(body); break;
                case 7: sqs.fetchClause = new FetchClause(Sql.parts(body)); break;
                default:
                    List<String> rest = t.subList(start + 1, t.size());
                    int first = Sql.nextNonBlank(rest, 0);
                    String setClause = t.get(start).toUpperCase();
                    if (first >= 0 && (Sql.isWord(rest.get(first), "ALL") || Sql.isWord(rest.get(first), "DISTINCT"))) {
                        setClause += " " + rest.get(first).toUpperCase();
                        rest = rest.subList(first + 1, rest.size());
                    }
                    rest = unwrap(rest);
                    SelectQueryStatement branch = parse(rest);
                    branch.setOperatorBranch = true;
                    sqs.setOperatorClause = new SetOperatorClause(setClause, branch);
            }
        }
        return sqs;
    }

    private static List<String> unwrap(List<String> t) {
        int first = Sql.nextNonBlank(t, 0);
        if (first >= 0 && t.get(first).equals("(") && Sql.closing(t, first) == lastNonBlank(t)) {
            return t.subList(first + 1, Sql.closing(t, first));
        }
        return t;
    }

    private static int lastNonBlank(List<String> t) {
        for (int i = t.size() - 1; i >= 0; i--) {
            if (!Sql.isBlank(t.get(i))) return i;
        }
        return -1;
    }

    SelectQueryStatement convert(int dialect) {
        SelectQueryStatement c = new SelectQueryStatement();
        c.selectStatement = selectStatement.convert(dialect);
        c.fromClause = fromClause == null ? null : fromClause.convert(dialect);
        c.whereExpression = whereExpression == null ? null : whereExpression.convert(dialect);
        c.groupByStatement = groupByStatement == null ? null : groupByStatement.convert(dialect);
        c.havingStatement = havingStatement == null ? null : new HavingStatement(Sql.convert(havingStatement.parts, dialect));
        boolean remove = removalOption == 3;
        c.orderBy = orderBy == null || remove ? null : Sql.convert(orderBy, dialect);
        c.limitClause = limitClause == null || remove ? null : limitClause.convert(dialect);
        c.fetchClause = fetchClause == null || remove ? null : new FetchClause(Sql.convert(fetchClause.parts, dialect));
        c.setOperatorClause = setOperatorClause == null ? null
                : new SetOperatorClause(setOperatorClause.getSetClause(), setOperatorClause.getSelectQueryStatement().convert(dialect));
        if (c.setOperatorClause != null) {
            c.setOperatorClause.getSelectQueryStatement().setOperatorBranch = true;
        }
        c.setOperatorBranch = setOperatorBranch;
        return c;
    }

    public SelectQueryStatement toPostgreSQLSelect() {
        return convert(Sql.POSTGRES);
    }

    public SelectQueryStatement toVectorWiseSelect() {
        return convert(Sql.VECTORWISE);
    }

    public SelectStatement getSelectStatement() {
        return selectStatement;
    }

    public FromClause getFromClause() {
        return fromClause;
    }

    public WhereExpression getWhereExpression() {
        return whereExpression;
    }

    public GroupByStatement getGroupByStatement() {
        return groupByStatement;
    }

    public HavingStatement getHavingStatement() {
        return havingStatement;
    }

    public LimitClause getLimitClause() {
        return limitClause;
    }

    public void setLimitClause(LimitClause limitClause) {
        this.limitClause = limitClause;
    }

    public FetchClause getFetchClause() {
        return fetchClause;
    }

    public void setFetchClause(FetchClause fetchClause) {
        this.fetchClause = fetchClause;
    }

    public SetOperatorClause getSetOperatorClause() {
        return setOperatorClause;
    }

    public void setSetOperatorClause(SetOperatorClause setOperatorClause) {
        this.setOperatorClause = setOperatorClause;
    }

    public boolean isSetOperatorSelectQueryStatement() {
        return setOperatorBranch;
    }

    public void setCanCastAllToTextColumns(boolean canCast) {
        this.canCastAllToTextColumns = canCast;
    }

    boolean canCastAllToTextColumns() {
        return canCastAllToTextColumns;
    }

    public void setCurrentIndexPosition(int index) {
        this.currentIndexPosition = index;
    }

    /** Positions of select items that call COALESCE, GREATEST or LEAST. */
    public Set<Integer> getCoalesceFunctionIndexList() {
        return selectStatement.positionsWith("COALESCE", "GREATEST", "LEAST");
    }

    /** Positions of select items with an IF function or a CASE expression. */
    public Set<Integer> getIfFunctionListIndexList() {
        return selectStatement.positionsWith("IF", "CASE");
    }

    public void addAllIndexPositionsForStringLiterals(Set<Integer> positions) {
        stringLiteralPositions.addAll(positions);
    }

    /** Casts the select items at the string literal positions to the type, in every branch. */
    public void replaceSelectItemsForSetQueriesDataTypeMismatchedColumns(String type) {
        for (SelectQueryStatement s = this; s != null; s = s.setOperatorClause == null ? null : s.setOperatorClause.getSelectQueryStatement()) {
            for (Integer pos : stringLiteralPositions) {
                s.selectStatement.castItem(pos, type, false);
            }
        }
    }

    public Set<Integer> getIndexPositionsForNULLString() {
        return nullStringPositions;
    }

    public void addIndexPostionForNULLString(int index) {
        nullStringPositions.add(index);
    }

    public void removeIndexPositionForNULLString(int index) {
        nullStringPositions.remove(index);
    }

    /** Casts the bare NULL select items at the NULL positions to the type, in every branch. */
    public void replaceSelectItemsForNULLStringAlone(String type) {
        for (SelectQueryStatement s = this; s != null; s = s.setOperatorClause == null ? null : s.setOperatorClause.getSelectQueryStatement()) {
            for (Integer pos : nullStringPositions) {
                s.selectStatement.castItem(pos, type, true);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(selectStatement.toString());
        append(sb, fromClause);
        append(sb, whereExpression == null ? null : "WHERE " + whereExpression);
        append(sb, groupByStatement);
        append(sb, havingStatement);
        append(sb, orderBy == null ? null : "ORDER BY " + Sql.text(orderBy));
        if (!removeLimitAndFetch) {
            append(sb, limitClause);
            append(sb, fetchClause);
        }
        append(sb, setOperatorClause);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object clause) {
        if (clause != null) {
            sb.append(' ').append(clause);
        }
    }
}
