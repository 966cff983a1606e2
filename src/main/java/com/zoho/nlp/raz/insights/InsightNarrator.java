/*
 * Builds one narration in two forms at once by writing each piece to both buffers of a single
 * InsightNarratorBuilder. The plain buffer receives the raw text. The HTML buffer receives the
 * same text, HTML-escaped text, or colored spans from QueryInterpreterUtil. Calls accumulate in
 * order and nothing clears the buffers. The result is read through getInsightNarratorBuilder. The
 * list helpers turn value arrays into joined phrases or count phrases depending on cutOff.
 */
package com.zoho.nlp.raz.insights;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.nlp.raz.narration.QueryInterpreterUtil;
import com.zoho.utils.WordProcessor;

public class InsightNarrator {

    private final InsightNarratorBuilder insightNarratorBuilder = new InsightNarratorBuilder();

    /**
     * The HTML form breaks with a tag and the plain form with a newline, which keeps the two
     * buffers at matching points.
     */
    public void appendLine() {
        insightNarratorBuilder.updateInsightNarrationHtmlBuilder("</br>");
        insightNarratorBuilder.updateInsightNarrationBuilder("\n");
    }

    /**
     * This is the same arrow character as ARROW_SYMBOL and is written unescaped to both forms.
     */
    public void appendBulletin() {
        insightNarratorBuilder.updateInsightNarrationHtmlBuilder("\u2192");
        insightNarratorBuilder.updateInsightNarrationBuilder("\u2192");
    }

    public void appendWhiteSpace() {
        insightNarratorBuilder.updateInsightNarrationHtmlBuilder(" ");
        insightNarratorBuilder.updateInsightNarrationBuilder(" ");
    }

    /**
     * htmlContent goes in as is with no escaping, so the caller must pass ready markup.
     */
    public void append(String content, String htmlContent) {
        insightNarratorBuilder.updateInsightNarrationHtmlBuilder(htmlContent);
        insightNarratorBuilder.updateInsightNarrationBuilder(content);
    }

    /**
     * When encode is true, the content is HTML-escaped before it goes into the HTML buffer.
     */
    public void append(String content, Boolean encode) {
        // A null encode counts as false, since Boolean.TRUE.equals(null) is false, and this avoids
        // an unboxing NullPointerException.
        insightNarratorBuilder.updateInsightNarrationHtmlBuilder(Boolean.TRUE.equals(encode) ? IAMEncoder.encodeHTML(content) : content);
        insightNarratorBuilder.updateInsightNarrationBuilder(content);
    }

    public void appendFullStop() {
        insightNarratorBuilder.updateInsightNarrationHtmlBuilder(".");
        insightNarratorBuilder.updateInsightNarrationBuilder(".");
    }

    /**
     * Color styling exists only in the HTML form; the plain form gets the bare content.
     */
    public void append(String content, String color, Boolean encode) {
        insightNarratorBuilder.updateInsightNarrationHtmlBuilder(QueryInterpreterUtil.getHtmlSpan(content, color, encode));
        insightNarratorBuilder.updateInsightNarrationBuilder(content);
    }

    public void append(String content, String altTag, String color, Boolean encode) {
        insightNarratorBuilder.updateInsightNarrationHtmlBuilder(QueryInterpreterUtil.getHtmlSpanWithAltTag(content, altTag, color, encode));
        insightNarratorBuilder.updateInsightNarrationBuilder(content);
    }

    /**
     * When the array has cutOff or more values, or is null, both strings are null and neither
     * buffer changes. With cutOff 3, ["a","b"] adds "a and b", while three values add nothing.
     */
    public void append(String[] content, int cutOff, String color, Boolean encode){
        String valueStrHtml = getValueStr(content,cutOff,color,encode,Boolean.TRUE);
        String valueStr = getValueStr(content,cutOff,color,encode,Boolean.FALSE);
        if(valueStrHtml != null) {
            insightNarratorBuilder.updateInsightNarrationHtmlBuilder(valueStrHtml);
        }
        if(valueStr != null) {
            insightNarratorBuilder.updateInsightNarrationBuilder(valueStr);
        }
    }

    /**
     * The phrasing depends on the number of values: one gives "Only a", two give "Both a and b",
     * and any other count, including zero, takes the default branch.
     */
    public void append(String[] content, String groupContent, int cutOff, String color, Boolean encode) {
        switch (content.length) {
            case 1:
                insightNarratorBuilder.updateInsightNarrationBuilder("Only ");
                insightNarratorBuilder.updateInsightNarrationBuilder(content[0]);
                insightNarratorBuilder.updateInsightNarrationHtmlBuilder("Only ");
                insightNarratorBuilder.updateInsightNarrationHtmlBuilder(QueryInterpreterUtil.getHtmlSpan(content[0], color, encode));
                break;
            case 2:
                insightNarratorBuilder.updateInsightNarrationBuilder("Both ");
                insightNarratorBuilder.updateInsightNarrationBuilder(content[0]);
                insightNarratorBuilder.updateInsightNarrationBuilder(" and ");
                insightNarratorBuilder.updateInsightNarrationBuilder(content[1]);
                insightNarratorBuilder.updateInsightNarrationHtmlBuilder("Both ");
                insightNarratorBuilder.updateInsightNarrationHtmlBuilder(QueryInterpreterUtil.getHtmlSpan(content[0], color, encode));
                insightNarratorBuilder.updateInsightNarrationHtmlBuilder(" and ");
                insightNarratorBuilder.updateInsightNarrationHtmlBuilder(QueryInterpreterUtil.getHtmlSpan(content[1], color, encode));
                break;
            default:
                // The "Each of the" prefix is used only when cutOff equals the count. For five
                // values with cutOff 5 the output is "Each of the 5" followed by the plural; with
                // cutOff 3 it is "5" followed by the plural.
                if (cutOff == content.length) {
                    String colPlural= WordProcessor.pluralize(groupContent);
                    insightNarratorBuilder.updateInsightNarrationBuilder("Each of the " + content.length);
                    insightNarratorBuilder.updateInsightNarrationBuilder(colPlural);
                    insightNarratorBuilder.updateInsightNarrationHtmlBuilder("Each of the " +content.length);
                    // The plural group name is always black here, whatever color was passed in.
                    insightNarratorBuilder.updateInsightNarrationHtmlBuilder(QueryInterpreterUtil.getHtmlSpan(colPlural, "#000000", encode));
                } else {
                    String colPlural= WordProcessor.pluralize(groupContent);
                    insightNarratorBuilder.updateInsightNarrationBuilder(content.length + "");
                    insightNarratorBuilder.updateInsightNarrationBuilder(colPlural);
                    insightNarratorBuilder.updateInsightNarrationHtmlBuilder(content.length + "");
                    insightNarratorBuilder.updateInsightNarrationHtmlBuilder(QueryInterpreterUtil.getHtmlSpan(colPlural, "#000000", encode));
                }
                break;
        }
    }

    /**
     * Produces the same output as the four-argument append with an alt tag.
     */
    public void updateSnippet(String content, String altValue, String color, Boolean encode) {
        insightNarratorBuilder.updateInsightNarrationHtmlBuilder(QueryInterpreterUtil.getHtmlSpanWithAltTag(content, altValue, color, encode));
        insightNarratorBuilder.updateInsightNarrationBuilder(content);
    }

    /**
     * HTML text read through this builder gains a trailing break on each read.
     */
    public InsightNarratorBuilder getInsightNarratorBuilder() {
        return insightNarratorBuilder;
    }

    // joins values as "a, b and c" when there are fewer than cutOff of them, otherwise returns null
    public static String getValueStr(String[] values, int cutOff, String color, Boolean encode,Boolean htmlContent){
        StringBuilder stringBuilder = new StringBuilder("");
        // A null array, or one with cutOff or more values, returns null instead of a phrase.
        if(values != null && values.length < cutOff) {
            for(int i = 0 ; i < values.length ;i++) {
                // No separator goes before the first value, " and " goes before the last, and ", "
                // goes before each value in between. For example, ["a","b","c"] becomes "a, b and
                // c".
                if(i > 0 && i == values.length - 1 ) {
                    stringBuilder.append(" and ");
                } else if (i > 0 && i != values.length - 1) {
                    stringBuilder.append(", ");
                }
                if(htmlContent) {
                    stringBuilder.append(QueryInterpreterUtil.getHtmlSpan(values[i], color, encode));
                } else {
                    stringBuilder.append(values[i]);
                }
            }
            // The trim removes leading and trailing whitespace that comes from the first and last
            // values.
            return stringBuilder.toString().trim();
        }
        return null;
    }
}
