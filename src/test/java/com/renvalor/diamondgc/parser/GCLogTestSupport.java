/*
 * Shared helpers for the parser tests: load a GC log resource as lines, parse it without a time
 * filter, and compare an event's heap sizes.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Reads the GC logs under src/test/resources/gc and parses them the way the API does.
 */
public class GCLogTestSupport {

	/**
	 * Splitting on \r?\n gives the same lines for CRLF and LF files, and split drops trailing
	 * empty strings. The list from Arrays.asList is fixed-size. A missing resource gives a null
	 * stream and then a NullPointerException.
	 */
	public static List<String> lines(String name) throws Exception {
		try (InputStream in = GCLogTestSupport.class.getResourceAsStream("/gc/" + name)) {
			return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"));
		}
	}

	/**
	 * Passes no TimeFilterInput, the same unfiltered call the orchestrator test makes.
	 */
	public static GCLog parse(String name) throws Exception {
		return new DiamondGCParserOrchestrator().parse(lines(name), null, null);
	}

	/**
	 * Sizes in KB.
	 */
	public static void assertSize(long start, long end, Long allocated, EventHeapSize size) {
		// start and end are unboxed, so a null size fails with NullPointerException. allocated is
		// compared as a Long, so a null expected value matches a null field.
		assertEquals(start, size.getStartHeapSize().longValue(), "start");
		assertEquals(end, size.getEndHeapSize().longValue(), "end");
		assertEquals(allocated, size.getAllocatedSize(), "allocated");
	}
}
