/*
 * Runs logs through CyriZoOrchestrator.analyze, then hands the resulting CyriZo to
 * CyriZoSearchEngine.search and the CyriZoHTMLBuilder methods, checking detected columns, grouping
 * of continuation lines, error analytics, durations, timestamp formats and the generated HTML and
 * chart JSON. Logs come either from classpath resources under /cyrizo/ through read or from lines
 * built inline. Search returns a separate CyriZo and leaves the analyzed one unchanged, which
 * log4jLog checks by recounting the original records after searching.
 */
package io.cyrizo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.search.CyriZoSearchEngine;
import io.cyrizo.ui.CyriZoHTMLBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CyriZoOrchestratorTest {

	private static List<String> read(String name) throws Exception {
		// A resource missing from the test classpath makes getResource return null, so the test
		// fails with a NullPointerException on toURI rather than running on an empty log.
		return Files.readAllLines(Paths.get(CyriZoOrchestratorTest.class.getResource("/cyrizo/" + name).toURI()));
	}

	@Test
	void log4jLog() throws Exception {
		CyriZo cyriZo = CyriZoOrchestrator.analyze(read("log4j.log"), CyriZoView.TABLE_VIEW);
		assertArrayEquals(new LogElementType[] {LogElementType.TIMESTAMP, LogElementType.LOG_LEVEL, LogElementType.UNKNOWN,
				LogElementType.CLASS_NAME, LogElementType.MESSAGE}, cyriZo.getTableHeaderElements());
		assertEquals(7, cyriZo.getTableViewRecords().size());
		// WARN and the two ERROR lines are highlighted; the exception and its trace belong to the ERROR line before it
		assertEquals(3, cyriZo.getTableViewLogAnalytics().getErrorStatements());
		// Continuation lines are counted on the last element of the record that owns them, not as
		// records of their own.
		assertEquals(3, cyriZo.getTableViewRecords().get(3).getLastElement().getAdditionalStatements().size());
		assertEquals(1, cyriZo.getTableViewLogAnalytics().getTopErrors().get("java.lang.IllegalStateException"));
		// Top-error keys keep the exception name as it appears in the log, fully qualified or
		// simple, as the pipe log's TimeoutException also shows.
		assertEquals(1, cyriZo.getTableViewLogAnalytics().getTopErrors().get("NullPointerException"));
		assertEquals("5 min 5 sec", cyriZo.getTableViewLogAnalytics().getDuration());
		assertEquals("2024-01-15 10:00:01,123", cyriZo.getTableViewLogAnalytics().getStartTimestamp());

		CyriZo found = CyriZoSearchEngine.search(cyriZo, "payment", null, null, CyriZoView.TABLE_VIEW);
		assertEquals(2, found.getTableViewRecords().size());
		// Re-asserting the original count after the search shows that search did not remove
		// records from the analyzed CyriZo.
		assertEquals(7, cyriZo.getTableViewRecords().size());

		String header = CyriZoHTMLBuilder.buildTableViewHeader(found, "payment", CyriZoView.TABLE_VIEW);
		// The UNKNOWN third column is headed Data_1, while TIMESTAMP, LOG_LEVEL, CLASS_NAME and
		// MESSAGE map to Date, Level, Class and Message.
		assertTrue(header.contains("<th>Date</th><th>Level</th><th>Data_1</th><th>Class</th><th>Message</th>"), header);
		AtomicInteger rowsCount = new AtomicInteger();
		// rowsCount starts at 0 and is filled by the builder with the number of rows it wrote.
		String rows = CyriZoHTMLBuilder.buildTableViewRows(found, 0, 2, "payment", CyriZoView.TABLE_VIEW, rowsCount, null);
		assertEquals(2, rowsCount.get());
		// A WARN line gets the same red row class as an error line.
		assertTrue(rows.contains("<tr class=\"color-bg-red\"><td>2024-01-15 10:01:03,789</td><td>WARN</td>"), rows);
		assertTrue(rows.contains("java.lang.IllegalStateException: Gateway timeout") && rows.contains("rows-loader"), rows);
		// JavaScript Date months are zero-based, so January is 0; the zero seconds in both graphs
		// show that points are grouped per minute, with the first statement at 10:00:01 plotted at
		// 10:00.
		assertTrue(CyriZoHTMLBuilder.buildErrorGraphJSON(cyriZo).startsWith("{y: 1, x: new Date(2024,0,15,10,1,0)},"));
		assertTrue(CyriZoHTMLBuilder.buildStatementsJSON(cyriZo).startsWith("{y: 2, x: new Date(2024,0,15,10,0,0)},"));
		assertEquals(2, CyriZoHTMLBuilder.buildTopErrorJSON(cyriZo).length());
	}

	/** A level padded with a run of spaces stays whole in its column, and the next column keeps its first letter. */
	@Test
	void levelPaddedWithSpaces() {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			// INFO is followed by five spaces and ERROR by four, so both levels are padded to the
			// same width; i runs 0 to 9 so the seconds stay two digits.
			lines.add("2024-01-15 10:00:0" + i + " INFO     com.acme.Foo - started " + i);
			lines.add("2024-01-15 10:00:0" + i + " ERROR    com.acme.Foo - failed " + i);
		}
		CyriZo cyriZo = CyriZoOrchestrator.analyze(lines, CyriZoView.TABLE_VIEW);
		// The message column keeps the leading dash, so the padding is consumed without taking a
		// character from the class column.
		assertEquals(List.of("2024-01-15 10:00:00", "INFO", "com.acme.Foo", "- started 0"), cyriZo.getTableViewRecords().get(0).getElements()
				.stream().map(LogLineElement::getContent).collect(Collectors.toList()));
		// All ten ERROR lines count, one for each loop pass.
		assertEquals(10, cyriZo.getTableViewLogAnalytics().getErrorStatements());
	}

	@Test
	void plainTextLog() throws Exception {
		CyriZo cyriZo = CyriZoOrchestrator.analyze(read("plain.log"), CyriZoView.TEXT_VIEW);
		assertEquals(9, cyriZo.getTextViewRecords().size());
		assertEquals(2, cyriZo.getTextViewLogAnalytics().getErrorStatements());
		assertEquals(Highlight.ERROR, cyriZo.getTextViewRecords().get(3).getHighlight());
		assertEquals(Highlight.ERROR_WITHOUT_ICON, cyriZo.getTextViewRecords().get(6).getHighlight());
		assertEquals(1, cyriZo.getTextViewLogAnalytics().getTopErrors().get("java.io.IOException"));

		AtomicInteger rowsCount = new AtomicInteger();
		String rows = CyriZoHTMLBuilder.buildListView(cyriZo, 0, 1, "backup", CyriZoView.TEXT_VIEW, rowsCount, null);
		assertEquals(3, rowsCount.get());
		// List rows are numbered from 1.
		assertTrue(rows.startsWith("<tr><td>1</td><td>Starting backup job</td></tr>"), rows);
	}

	@Test
	void pipeDelimitedLog() throws Exception {
		CyriZo cyriZo = CyriZoOrchestrator.analyze(read("pipe.log"), CyriZoView.TABLE_VIEW);
		assertArrayEquals(new LogElementType[] {LogElementType.TIMESTAMP, LogElementType.LOG_LEVEL, LogElementType.UNKNOWN,
				LogElementType.CLASS_NAME, LogElementType.MESSAGE}, cyriZo.getTableHeaderElements());
		assertEquals(5, cyriZo.getTableViewRecords().size());
		assertEquals(1, cyriZo.getTableViewLogAnalytics().getErrorStatements());
		assertEquals(1, cyriZo.getTableViewLogAnalytics().getTopErrors().get("TimeoutException"));
		assertEquals("3 min 3 sec", cyriZo.getTableViewLogAnalytics().getDuration());
		CyriZo found = CyriZoSearchEngine.search(cyriZo, "order 4", null, null, CyriZoView.TABLE_VIEW);
		assertEquals(2, found.getTableViewRecords().size());
	}

	@Test
	void oneWordTimestampKeepsItsFormat() {
		CyriZo cyriZo = CyriZoOrchestrator.analyze(List.of("[2024-01-15 10:00:01,123] INFO com.acme.Foo: Started app",
				"[2024-01-15 10:00:09,123] ERROR com.acme.Foo: Failed hard"), CyriZoView.TABLE_VIEW);
		// The square brackets are quoted as literals in the pattern so that the bracketed
		// timestamp still parses.
		assertEquals("'['yyyy-MM-dd HH:mm:ss,SSS']'", cyriZo.getMetaData().getTimeStampFormat());
		// From 10:00:01,123 to 10:00:09,123 is 8 seconds, and a zero minute part is left out of
		// the text.
		assertEquals("8 sec", cyriZo.getTableViewLogAnalytics().getDuration());
	}

	@Test
	void emptyLog() {
		CyriZo cyriZo = CyriZoOrchestrator.analyze(Collections.emptyList(), CyriZoView.TEXT_VIEW);
		// Empty input yields no records in either view, although only TEXT_VIEW was requested.
		assertTrue(cyriZo.getTableViewRecords().isEmpty() && cyriZo.getTextViewRecords().isEmpty());
		String rows = CyriZoHTMLBuilder.buildTableViewRows(cyriZo, 0, 50, null, CyriZoView.TABLE_VIEW, new AtomicInteger(), null);
		assertTrue(rows.contains("No Data Found!"), rows);
		// With no records, the error graph JSON is an empty string rather than an empty list.
		assertEquals("", CyriZoHTMLBuilder.buildErrorGraphJSON(cyriZo));
	}
}
