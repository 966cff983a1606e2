// Stand-in for the reports framework's TemplateAPI: loads named SQL templates from XML files
// (<queries><query name="...">SQL with ${NAME} placeholders</query></queries>) and fills them in.
package com.zoho.reports.framework.query;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TemplateAPI {
    private static final Map<String, String> TEMPLATES = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\}");

    public static void scanAndLoadSQLFiles(String[] fileNames) throws Exception {
        for (String fileName : fileNames) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new File(fileName));
            NodeList queries = doc.getElementsByTagName("query");
            for (int i = 0; i < queries.getLength(); i++) {
                Element q = (Element) queries.item(i);
                TEMPLATES.put(q.getAttribute("name"), q.getTextContent().trim());
            }
        }
    }

    static String getTemplate(String name) {
        String sql = TEMPLATES.get(name);
        if (sql == null) {
            throw new IllegalArgumentException("No SQL template named " + name);
        }
        return sql;
    }

    /**
     * Replaces each ${NAME} with its value: arrays and collections become comma separated lists,
     * and a value written between single quotes in the template has its quotes doubled.
     */
    static String fill(String sql, Object[][] values) {
        Map<String, Object> byName = new java.util.HashMap<>();
        if (values != null) {
            for (Object[] pair : values) {
                byName.put(pair[0].toString(), pair[1]);
            }
        }
        Matcher m = PLACEHOLDER.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            if (!byName.containsKey(name)) {
                throw new IllegalArgumentException("No value for ${" + name + "} in " + sql);
            }
            String text = toText(byName.get(name));
            boolean quoted = m.start() > 0 && sql.charAt(m.start() - 1) == '\'' && m.end() < sql.length() && sql.charAt(m.end()) == '\'';
            if (quoted) {
                text = text.replace("'", "''");
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String toText(Object value) {
        if (value instanceof Object[]) {
            return toText(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof java.util.Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (java.util.Collection<?>) value) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(o);
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }
}
