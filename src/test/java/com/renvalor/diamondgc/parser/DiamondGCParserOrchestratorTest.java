/*
 * Checks how DiamondGCParserOrchestrator picks a parser for each sample log, and how parse handles
 * unknown, empty, single-line and time-filtered input. detect is static and takes the raw lines.
 * parse returns a GCLog, or null when no format matches.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static com.renvalor.diamondgc.parser.GCLogTestSupport.lines;
import static org.junit.jupiter.api.Assertions.*;

public class DiamondGCParserOrchestratorTest {

	@Test
	public void detectsEachFormat() throws Exception {
		assertEquals(GCParserType.IBMGCParser, DiamondGCParserOrchestrator.detect(lines("ibm-gencon.log")));
		assertEquals(GCParserType.UnifiedGCParser, DiamondGCParserOrchestrator.detect(lines("unified-g1.log")));
		assertEquals(GCParserType.UnifiedGCParser, DiamondGCParserOrchestrator.detect(lines("unified-serial.log")));
		assertEquals(GCParserType.UnifiedGCParser, DiamondGCParserOrchestrator.detect(lines("unified-z.log")));
		// Shenandoah logs are also unified logs, but they get a parser type of their own, while
		// the other unified collectors share one.
		assertEquals(GCParserType.ShenandoahParser, DiamondGCParserOrchestrator.detect(lines("unified-shenandoah.log")));
		// JDK 8 CMS and G1 logs both map to the single HotSpot parser.
		assertEquals(GCParserType.HotSpotGCParser, DiamondGCParserOrchestrator.detect(lines("jdk8-cms.log")));
		assertEquals(GCParserType.HotSpotGCParser, DiamondGCParserOrchestrator.detect(lines("jdk8-g1.log")));
		assertEquals(GCParserType.JStatParser, DiamondGCParserOrchestrator.detect(lines("jstat-gc.log")));
	}

	@Test
	public void unknownFormatGivesNullAndOneLineIsRefused() throws Exception {
		// Unrecognised text and an empty list both give null rather than an exception.
		assertNull(new DiamondGCParserOrchestrator().parse(Arrays.asList("hello", "world"), null, null));
		assertNull(new DiamondGCParserOrchestrator().parse(Collections.emptyList(), null, null));
		// Two events run together on one line, as when a log loses its line breaks, are refused
		// with IllegalStateException instead of being parsed.
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> new DiamondGCParserOrchestrator().parse(Collections.singletonList("0.1: [GC 10K->5K(20K), 0.01 secs] 0.2: [GC"), null, null));
		assertTrue(e.getMessage().contains("Line Breaks should be preserved"));
	}

	@Test
	public void timeFilterKeepsOnlyEventsInTheWindow() throws Exception {
		// the young GCs at 0.200 s and the full GC at 1.900 s fall outside; the CMS cycle starts at 1.000 s
		GCLog log = new DiamondGCParserOrchestrator().parse(lines("jdk8-cms.log"), new TimeFilterInput(500, 1500L), null);
		// With bounds 500 and 1500 and events at 200, 1000 and 1900 ms, only the CMS cycle
		// remains, so the one event left carries a CMSDetail.
		assertEquals(1, log.getGcEvents().size());
		assertNotNull(log.getGcEvents().get(0).getCMSDetail());
	}
}
