package com.zoho.nlp.tools;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Turns brat standoff annotations into OpenNLP name finder training data. The text file holds one
 * sentence a line; the annotation file its text-bound entities ("T1&lt;TAB&gt;type start end&lt;TAB&gt;text",
 * character offsets into the text). Each sentence is written as its whitespace tokens, with
 * "&lt;START:type&gt; ... &lt;END&gt;" around the tokens an entity covers.
 */
public class BratToOpennlpNER {

    public void convertToOpenNLPFormat(String annFile, String txtFile, String openNLPFormatFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(txtFile)), StandardCharsets.UTF_8);
        // Sorted by start offset, so ceilingKey finds the next entity at or after a token. Each
        // value holds the end offset and the index into entityTypes. An entity with a start
        // already used replaces the earlier one.
        TreeMap<Integer, int[]> entityStarts = new TreeMap<>();
        List<String> entityTypes = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(annFile), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            // Only text-bound annotations, whose IDs start with T, are read; relations, events and
            // notes are skipped.
            if (fields.length < 2 || !fields[0].startsWith("T")) {
                continue;
            }
            // "type start end" or, for a broken entity, "type start end;start end": first start, last end
            String[] typeAndOffsets = fields[1].split(" ");
            int start = Integer.parseInt(typeAndOffsets[1]);
            // Example: "Org 0 5;10 15" gives start 0 and end 15.
            int end = Integer.parseInt(typeAndOffsets[typeAndOffsets.length - 1]);
            entityStarts.put(start, new int[]{end, entityTypes.size()});
            entityTypes.add(typeAndOffsets[0]);
        }
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(openNLPFormatFile), StandardCharsets.UTF_8)) {
            int lineStart = 0;
            // lineStart adds one character for each '\n'. With '\r\n' endings the '\r' stays in
            // the sentence, where it counts as whitespace.
            for (String sentence : text.split("\n", -1)) {
                String converted = convertSentence(sentence, lineStart, entityStarts, entityTypes);
                // Empty and whitespace-only lines write nothing, so the output has no blank lines.
                if (!converted.isEmpty()) {
                    writer.write(converted);
                    writer.newLine();
                }
                lineStart += sentence.length() + 1;
            }
        }
    }

    private static String convertSentence(String sentence, int offset, TreeMap<Integer, int[]> entityStarts, List<String> entityTypes) {
        StringBuilder builder = new StringBuilder();
        // -1 while no entity is open; otherwise the absolute end offset of the open entity.
        int openEntityEnd = -1;
        int i = 0;
        while (i < sentence.length()) {
            if (Character.isWhitespace(sentence.charAt(i))) {
                i++;
                continue;
            }
            int tokenStart = i;
            while (i < sentence.length() && !Character.isWhitespace(sentence.charAt(i))) {
                i++;
            }
            int absoluteStart = offset + tokenStart;
            int absoluteEnd = offset + i;
            // Entities do not nest: a start inside an open entity is never opened.
            if (openEntityEnd < 0) {
                // an entity opens on the token that holds its first character
                Integer entityStart = entityStarts.ceilingKey(absoluteStart);
                // The first entity start at or after the token start must fall inside the token.
                // An entity whose start lies in the whitespace between tokens is never opened.
                if (entityStart != null && entityStart < absoluteEnd) {
                    int[] entity = entityStarts.get(entityStart);
                    builder.append("<START:").append(entityTypes.get(entity[1])).append("> ");
                    openEntityEnd = entity[0];
                }
            }
            builder.append(sentence, tokenStart, i).append(' ');
            // brat ends are exclusive, so the entity closes on the token that reaches or passes
            // its end; end 15 closes on a token ending at 15 or later.
            if (openEntityEnd >= 0 && absoluteEnd >= openEntityEnd) {
                builder.append("<END> ");
                openEntityEnd = -1;
            }
        }
        // An entity that runs past the end of the line is closed with the line.
        if (openEntityEnd >= 0) {
            builder.append("<END> ");
        }
        // trim drops the space left after the last token.
        return builder.toString().trim();
    }
}
