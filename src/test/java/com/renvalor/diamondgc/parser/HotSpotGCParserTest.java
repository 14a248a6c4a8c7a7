/*
 * Parses the JDK 8 sample logs for the parallel, serial, CMS and G1 collectors, plus a jstat log.
 * It checks event kinds, causes, sizes in KB, times in seconds and the generation sizes derived
 * from the flags. Every test goes through GCLogTestSupport.parse, so the orchestrator's format
 * detection runs first. Events are indexed in file order, and float times are compared with small
 * deltas.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.cms.CMSDetail;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.renvalor.diamondgc.parser.GCLogTestSupport.assertSize;
import static com.renvalor.diamondgc.parser.GCLogTestSupport.parse;
import static org.junit.jupiter.api.Assertions.*;

/**
 * JDK 8 -XX:+PrintGCDetails logs, written by hand in that format.
 */
public class HotSpotGCParserTest {

	@Test
	public void parallel() throws Exception {
		GCLog log = parse("jdk8-parallel.log");
		List<GCEvent> events = log.getGcEvents();
		assertEquals(3, events.size());
		assertTrue(events.get(0).isWhenAbsolute());
		assertSize(8192, 1016, 9216L, events.get(0).getYoungGenSize());
		assertSize(0, 1344, 20480L, events.get(0).getOldGenSize());
		// Overall is the sum of the two generations: 8192 + 0 at the start, 1016 + 1344 = 2360 at
		// the end, and 9216 + 20480 = 29696 allocated.
		assertSize(8192, 2360, 29696L, events.get(0).getOverallSize());
		assertEquals(0.0031234f, events.get(0).getGcTime().getSTWTime(), 1e-7);
		// Safepoint records are kept on the log, apart from the GC events.
		assertEquals(1, log.getSafePoints().size());
		assertEquals(0.00002, log.getSafePoints().get(0).getTimeToSafePoint(), 1e-12);
		GCEvent full = events.get(2);
		assertEquals(GCEventType.FULL, full.getGcEventType());
		assertEquals(GCCauseType.ERGONOMICS, full.getGCCauseType());
		assertSize(19800, 10000, 20480L, full.getOldGenSize());
		assertSize(2624, 2624, 1056768L, full.getMetaSpaceSize());
		assertEquals(0.03f, full.getGcTime().getUserTime(), 1e-6);
		// -XX:NewRatio=2 of a 32M heap: young a third, old the rest
		assertEquals(10922L, log.getCommandLineFlags().getConfiguredYoungGenSize());
		// 32768 KB / 3 truncates to 10922, and the remaining 32768 - 10922 is 21846.
		assertEquals(21846L, log.getCommandLineFlags().getConfiguredOldGenSize());
	}

	@Test
	public void serial() throws Exception {
		List<GCEvent> events = parse("jdk8-serial.log").getGcEvents();
		assertEquals(3, events.size());
		assertSize(8192, 1024, 9216L, events.get(0).getYoungGenSize());
		assertEquals(0.0041f, events.get(0).getGcTime().getRealTime(), 1e-7);
		assertEquals(456, events.get(2).getWhen().getTimeInMillis());
		assertSize(2976, 1500, 20480L, events.get(2).getOldGenSize());
		assertEquals(GCCauseType.SYSTEM_GC, events.get(2).getGCCauseType());
	}

	@Test
	public void cms() throws Exception {
		GCLog log = parse("jdk8-cms.log");
		assertTrue(log.isCMSGCLog());
		List<GCEvent> events = log.getGcEvents();
		assertEquals(3, events.size());
		assertSize(8192, 1024, 9216L, events.get(0).getYoungGenSize());
		// The second event is the whole CMS cycle, with its phases held in one CMSDetail rather
		// than as separate events.
		CMSDetail detail = events.get(1).getCMSDetail();
		assertEquals(0.001f, detail.getPauseInitMark().getGcTime().getSTWTime(), 1e-7);
		assertEquals(0.039f, detail.getConcurrentAbortablePreClean().getGcTime().getConcurrentTime(), 1e-7);
		assertEquals(0.002f, detail.getPauseFinalReMark().getGcTime().getSTWTime(), 1e-7);
		assertNotNull(detail.getConcurrentReset());
		// 0.003 equals the init mark 0.001 plus the final remark 0.002.
		assertEquals(0.003f, events.get(1).getGcTime().getSTWTime(), 1e-6);
		assertEquals(0.066f, events.get(1).getGcTime().getConcurrentTime(), 1e-6);
		assertEquals(GCCauseType.FULL_GC_ALLOCATION_FAILURE, events.get(2).getGCCauseType());
		assertSize(20000, 15000, 20480L, events.get(2).getOldGenSize());
	}

	@Test
	public void g1() throws Exception {
		GCLog log = parse("jdk8-g1.log");
		assertTrue(log.isG1GCLog());
		List<GCEvent> events = log.getGcEvents();
		// Concurrent phases are events of their own here. Index 1 is the initial mark, 3 the
		// concurrent mark, 4 the remark, 6 a mixed collection and 7 the full one.
		assertEquals(8, events.size());
		assertSize(14336, 2048, 14336L, events.get(0).getYoungGenSize());
		assertSize(14336, 2560, 32768L, events.get(0).getOverallSize());
		assertEquals(0.01f, events.get(0).getGcTime().getUserTime(), 1e-6);
		assertEquals(GCEventSubType.INITIAL_MARK, events.get(1).getGCEventSubType());
		assertEquals(GCEventSubType.G1_CONCURRENT_MARK, events.get(3).getGCEventSubType());
		assertEquals(0.006f, events.get(3).getGcTime().getConcurrentTime(), 1e-7);
		assertEquals(GCEventSubType.G1_REMARK, events.get(4).getGCEventSubType());
		assertEquals(GCEventSubType.MIXED_GC, events.get(6).getGCEventSubType());
		assertEquals(GCEventType.FULL, events.get(7).getGcEventType());
		assertSize(2600, 2600, 1056768L, events.get(7).getMetaSpaceSize());
	}

	@Test
	public void jstat() throws Exception {
		GCLog log = parse("jstat-gc.log");
		// The jstat metrics carry their own total of 0.06 s, in addition to the two events.
		assertEquals(0.06, log.getJstatMetrics().computeTotalGCTime(), 1e-9);
		List<GCEvent> events = log.getGcEvents();
		assertEquals(2, events.size());
		assertEquals(GCEventType.YOUNG, events.get(0).getGcEventType());
		assertEquals(0.01f, events.get(0).getGcTime().getRealTime(), 1e-6);
		assertSize(4096, 2024, 10240L, events.get(0).getYoungGenSize());
		assertEquals(GCEventType.FULL, events.get(1).getGcEventType());
		assertEquals(3000, events.get(1).getWhen().getTimeInMillis());
	}
}
