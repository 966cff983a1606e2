// Part of the SwisSQL stand-in: splits MySQL SELECT text into tokens and clauses, and rewrites
// tokens for a target dialect.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class Sql {
    static final int POSTGRES = 4;
    static final int VECTORWISE = 13;

    static List<String> tokenize(String sql) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(sql.charAt(j))) j++;
            } else if (c == '\'' || c == '"' || c == '`') {
                while (j < n) {
                    char d = sql.charAt(j);
                    if (d == '\\' && c != '`') {
                        j += 2;
                        continue;
                    }
                    j++;
                    if (d == c) {
                        if (j < n && sql.charAt(j) == c) {
                            j++;
                            continue;
                        }
                        break;
                    }
                }
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.') {
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$.".indexOf(sql.charAt(j)) >= 0)) j++;
            } else if ((c == '<' || c == '>' || c == '!') && j < n && (sql.charAt(j) == '=' || sql.charAt(j) == '>')) {
                j++;
            }
            tokens.add(sql.substring(i, Math.min(j, n)));
            i = Math.min(j, n);
        }
        return tokens;
    }

    static boolean isWord(String t, String word) {
        return t.equalsIgnoreCase(word);
    }

    static boolean isBlank(String t) {
        return t.trim().isEmpty();
    }

    /** Index of the token closing the parenthesis opened at start. */
    static int closing(List<String> t, int start) {
        int depth = 0;
        for (int i = start; i < t.size(); i++) {
            if (t.get(i).equals("(")) depth++;
            if (t.get(i).equals(")") && --depth == 0) return i;
        }
        throw new IllegalArgumentException("Unbalanced parenthesis in " + String.join("", t));
    }

    static int nextNonBlank(List<String> t, int from) {
        for (int i = from; i < t.size(); i++) {
            if (!isBlank(t.get(i))) return i;
        }
        return -1;
    }

    /**
     * Turns tokens into parts: a parenthesised SELECT becomes a SelectQueryStatement between "("
     * and ")", every other token stays a string.
     */
    static Vector<Object> parts(List<String> t) {
        Vector<Object> parts = new Vector<>();
        for (int i = 0; i < t.size(); i++) {
            String tok = t.get(i);
            int next = nextNonBlank(t, i + 1);
            if (tok.equals("(") && next > 0 && isWord(t.get(next), "SELECT")) {
                int end = closing(t, i);
                parts.add("(");
                parts.add(SelectQueryStatement.parse(t.subList(i + 1, end)));
                parts.add(")");
                i = end;
            } else {
                parts.add(tok);
            }
        }
        return parts;
    }

    /** Splits at depth-0 commas. */
    static List<List<String>> splitCommas(List<String> t) {
        List<List<String>> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < t.size(); i++) {
            String tok = t.get(i);
            if (tok.equals("(")) depth++;
            if (tok.equals(")")) depth--;
            if (depth == 0 && tok.equals(",")) {
                items.add(t.subList(start, i));
                start = i + 1;
            }
        }
        items.add(t.subList(start, t.size()));
        return items;
    }

    static String text(List<?> parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) sb.append(p);
        return sb.toString().trim();
    }

    /** The parts rewritten for the target dialect; nested statements are converted too. */
    static Vector<Object> convert(List<?> parts, int dialect) {
        Vector<Object> out = new Vector<>();
        for (Object p : parts) {
            if (p instanceof SelectQueryStatement) {
                out.add(((SelectQueryStatement) p).convert(dialect));
                continue;
            }
            String tok = (String) p;
            if (tok.startsWith("`")) {
                // PostgreSQL folds the unquoted names of the column store tables to lower case
                String name = tok.substring(1, tok.length() - 1);
                tok = "\"" + (dialect == POSTGRES ? name.toLowerCase() : name).replace("\"", "\"\"") + "\"";
            } else if (tok.startsWith("\"")) {
                tok = "'" + tok.substring(1, tok.length() - 1).replace("\\\"", "\"").replace("\"\"", "\"").replace("'", "''") + "'";
            } else if (dialect == POSTGRES && isWord(tok, "IFNULL")) {
                tok = "COALESCE";
            }
            out.add(tok);
        }
        return out;
    }

    static boolean contains(List<?> parts, String word) {
        for (Object p : parts) {
            if (p instanceof String && isWord((String) p, word)) return true;
        }
        return false;
    }
}
