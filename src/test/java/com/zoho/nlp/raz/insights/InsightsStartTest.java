/*
 * Runs the insights program against conf/insights with a fresh SQLite file in a temporary
 * directory, capturing what it prints. It then checks the average, highest and lowest sales and
 * the average profit against the six rows of the sales file. The bare name Test refers to the
 * insights class in this package, which is why the JUnit annotation is written out in full.
 */
package com.zoho.nlp.raz.insights;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

/**
 * The insights start: the sales file goes into SQLite and the insights printed are computed from
 * its six rows.
 */
class InsightsStartTest {

	@org.junit.jupiter.api.Test
	void printsAverageAndPeakYearsOfTheSalesFile(@TempDir Path dir) throws Exception {
		System.setProperty("insights.data.dir", "conf/insights");
		// A new database file for each run keeps rows from earlier runs out of the averages.
		System.setProperty("nlp.sqlite.db", dir.resolve("insights.db").toString());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8, and the original stream is put back in the finally block,
		// even on failure.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(out);
			// Only the database property is cleared; insights.data.dir stays set for the rest of
			// the JVM.
			System.clearProperty("nlp.sqlite.db");
		}
		String text = printed.toString(StandardCharsets.UTF_8.name());
		// (1200.5 + 1450 + 980.75 + 1620 + 1580 + 1105.25) / 6
		assertTrue(text.contains("sales: ") && text.contains("1322.75"), text);
		// The highest sales value, 1620, is reported together with its year, and the lowest,
		// 980.75, likewise below.
		assertTrue(text.contains("1620.0 which had happened in 2018"), text);
		assertTrue(text.contains("980.75 which had happened in 2017"), text);
		// (310.25 + 402.5 + 150 + 455.5 + 390 + 210.75) / 6
		assertTrue(text.contains("profit: ") && text.contains("319.83"), text);
	}
}
