/*
 * Parses JDK 17 unified logging samples for G1, parallel, serial, Shenandoah and ZGC, plus a JDK
 * 25 generational ZGC log. It checks event kinds, causes, sizes in KB and times in seconds. For
 * the concurrent collectors it checks how pauses are grouped: the list of per-phase STW times in a
 * cycle, and the STW total that matches their sum. Some results are kept on the log rather than on
 * events, such as safepoints and ZGC allocation stalls.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.g1.G1Detail;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.renvalor.diamondgc.parser.GCLogTestSupport.assertSize;
import static com.renvalor.diamondgc.parser.GCLogTestSupport.parse;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Logs written on this machine by JDK 17 with -Xlog:gc* (shortened to a few collections).
 */
public class UnifiedGCParserTest {

	@Test
	public void g1() throws Exception {
		GCLog log = parse("unified-g1.log");
		assertTrue(log.isG1GCLog() && log.isUnifiedGCLog());
		List<GCEvent> events = log.getGcEvents();
		assertEquals(4, events.size());
		GCEvent first = events.get(0);
		assertEquals(GCEventType.YOUNG, first.getGcEventType());
		assertEquals(0.010534f, first.getGcTime().getSTWTime(), 1e-6);
		assertEquals(45, first.getWhen().getTimeInMillis());
		assertSize(13312, 13312, 32768L, first.getOverallSize());
		// eden 13->0, survivor 0->2 regions of 1M; old and archive 2->13
		assertSize(13312, 2048, 5120L, first.getYoungGenSize());
		// 13 regions of 1024 KB give the young start of 13312, and 2 regions give the end of 2048.
		// The allocated 5120 and 27648 add up to the overall 32768.
		assertSize(2048, 13312, 27648L, first.getOldGenSize());
		assertSize(77, 77, 320L, first.getMetaSpaceSize());
		assertEquals(GCCauseType.G1_EVACUATION_PAUSE, first.getGCCauseType());
		assertEquals(GCEventSubType.INITIAL_MARK, events.get(1).getGCEventSubType());
		G1Detail cycle = events.get(2).getG1Detail();
		assertEquals(0.000413f, cycle.getRemark().getGcTime().getSTWTime(), 1e-7);
		assertEquals(0.000024f, cycle.getCleanup().getGcTime().getSTWTime(), 1e-7);
		assertEquals(0.006197f, cycle.getConcurrentMarking().getGcTime().getConcurrentTime(), 1e-7);
		// The cycle's STW time 0.000437 is the remark 0.000413 plus the cleanup 0.000024;
		// concurrent marking is counted separately.
		assertEquals(0.000437f, events.get(2).getGcTime().getSTWTime(), 1e-7);
		assertEquals(GCEventType.FULL, events.get(3).getGcEventType());
		assertEquals(GCCauseType.G1_COMPACTION, events.get(3).getGCCauseType());
	}

	@Test
	public void parallel() throws Exception {
		GCLog log = parse("unified-parallel.log");
		List<GCEvent> events = log.getGcEvents();
		assertEquals(3, events.size());
		assertSize(8688, 1008, 9728L, events.get(0).getYoungGenSize());
		assertSize(0, 320, 22016L, events.get(0).getOldGenSize());
		// Allocated sizes again sum by generation: 9728 + 22016 = 31744.
		assertSize(8192, 1024, 31744L, events.get(0).getOverallSize());
		assertEquals(0.01f, events.get(0).getGcTime().getSysTime(), 1e-6);
		assertEquals(3, log.getSafePoints().size());
		// Safepoint times are doubles with nine decimals, hence the 1e-12 delta.
		assertEquals(0.006790241, log.getSafePoints().get(0).getSafePointDuration(), 1e-12);
		assertEquals(0.000005999, log.getSafePoints().get(0).getTimeToSafePoint(), 1e-12);
		assertEquals(GCEventType.FULL, events.get(2).getGcEventType());
		assertEquals(GCCauseType.SYSTEM_GC, events.get(2).getGCCauseType());
	}

	@Test
	public void serialWithDateDecorations() throws Exception {
		GCLog log = parse("unified-serial.log");
		List<GCEvent> events = log.getGcEvents();
		assertEquals(2, events.size());
		// Date decorations make event times absolute and keep the zone offset as a string.
		assertTrue(events.get(0).isWhenAbsolute());
		assertEquals("+0000", events.get(0).getTimeZoneStr());
		assertSize(8670, 1088, 9792L, events.get(0).getYoungGenSize());
		// The run length asserted next is the 34 ms between the first and last stamps plus the
		// 2.014 ms pause, 36.014, kept as 36.
		assertSize(12486, 13575, 21888L, events.get(1).getOldGenSize());
		// 02:37:26.289 to 02:37:26.323 plus the 2.014 ms pause
		assertEquals(36, log.getRawJVMDuration());
	}

	@Test
	public void shenandoah() throws Exception {
		GCLog log = parse("unified-shenandoah.log");
		assertTrue(log.isShenandoahGCLog());
		List<GCEvent> events = log.getGcEvents();
		assertEquals(2, events.size());
		ShenandoahDetail detail = events.get(0).getShenandoahDetail();
		assertEquals(0.001731f, detail.getPauseInitMark().getGcTime().getRealTime(), 1e-7);
		// four pauses of the first cycle
		assertEquals(4, events.get(0).getGcTime().getPhaseSTWTimes().size());
		// The STW total matches the sum of the phase pauses: 0.001731 + 0.000321 + 0.000004 +
		// 0.000006 = 0.002062.
		assertEquals(0.001731f + 0.000321f + 0.000004f + 0.000006f, events.get(0).getGcTime().getSTWTime(), 1e-6);
		assertEquals(3, events.get(1).getGcTime().getPhaseSTWTimes().size());
		assertNotNull(events.get(0).getOverallSize().getStartHeapSize());
		assertEquals(GCCauseType.FREE_MEMORY_BELOW_THRESHOLD, events.get(0).getGCCauseType());
	}

	@Test
	public void zgc() throws Exception {
		GCLog log = parse("unified-z.log");
		// Only the overall size is asserted for this single-generation log.
		assertTrue(log.isZGCLog() && log.isSingleGeneration());
		List<GCEvent> events = log.getGcEvents();
		assertEquals(2, events.size());
		assertSize(32768, 8192, 32768L, events.get(0).getOverallSize());
		assertEquals(3, events.get(0).getGcTime().getPhaseSTWTimes().size());
		assertEquals(0.000044f, events.get(0).getGcTime().getSTWTime(), 1e-7);
		assertEquals(GCCauseType.SYSTEM_GC, events.get(1).getGCCauseType());
		// Allocation stalls are listed on the log apart from the events, each with its own real
		// time.
		assertEquals(2, log.getAllocationStalls().size());
		assertEquals(0.008897f, log.getAllocationStalls().get(0).getGcTime().getRealTime(), 1e-7);
	}

	@Test
	public void generationalZgcOfJdk25() throws Exception {
		List<GCEvent> events = parse("unified-zgen-jdk25.log").getGcEvents();
		assertEquals(2, events.size());
		// major: three young-generation pauses and two old-generation ones
		assertEquals(5, events.get(0).getGcTime().getPhaseSTWTimes().size());
		assertEquals(3, events.get(1).getGcTime().getPhaseSTWTimes().size());
		assertSize(32768, 10240, 32768L, events.get(1).getOverallSize());
		assertEquals(GCCauseType.WARM_UP, events.get(0).getGCCauseType());
	}
}
