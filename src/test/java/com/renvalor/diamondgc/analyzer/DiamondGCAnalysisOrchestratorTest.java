/*
 * Builds small GC logs by hand and runs them through DiamondGCAnalysisOrchestrator to check its
 * rules: the long-pause limit, runs of consecutive Full GCs and the leak verdict, throughput flags
 * and duration grouping. Each event is added through the event helper, which also sets the log's
 * JVM duration to that event's time, so the last event added fixes the length of the run. Report
 * builders receive the orchestrator's result through process before they are queried.
 */
package com.renvalor.diamondgc.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * Rules of the GC analysis on hand-made logs (sizes in KB, times in seconds).
 */
public class DiamondGCAnalysisOrchestratorTest {

	/**
	 * atMs is in milliseconds, pause is in seconds and fills every time figure GCTime is given
	 * here, and sizes are in KB against a fixed total of 1,000,000 KB. Because the raw JVM
	 * duration is overwritten on each call, the run length is the time of the last event added.
	 */
	private static GCEvent event(GCLog gcLog, long atMs, GCEventType type, float pause, long startKB, long endKB) {
		GCEvent gcEvent = new GCEvent();
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(atMs);
		gcEvent.setWhen(when);
		gcEvent.setGcEventType(type);
		gcEvent.setGcTime(new GCTime(pause, 0, pause, pause, null));
		gcEvent.setOverallSize(new EventHeapSize(startKB, endKB, 1_000_000L));
		gcLog.addGCEvent(gcEvent);
		gcLog.setRawJVMDuration(atMs);
		return gcEvent;
	}

	@Test
	public void longPauseLimitIsInclusiveAndUserThresholdWins() {
		GCLog gcLog = new GCLog();
		event(gcLog, 1_000, GCEventType.YOUNG, 5f, 500_000, 100_000);
		event(gcLog, 2_000, GCEventType.YOUNG, 4.99f, 500_000, 100_000);
		event(gcLog, 3_000, GCEventType.YOUNG, 1f, 500_000, 100_000);
		// With no threshold given only the 5-second pause counts and 4.99 does not, so the default
		// limit sits at 5 seconds and includes it.
		assertEquals(1, new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "t", null, null).getJVMHeapStats().getGCStats().getLongPauses().size());
		GCThreshold threshold = new GCThreshold(1, 2f, 95f);
		// With this user threshold two of the three pauses count instead of one, so it replaces
		// the default limit.
		assertEquals(2, new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "t", threshold, null).getJVMHeapStats().getGCStats().getLongPauses().size());
	}

	@Test
	public void consecutiveFullGCsReclaimingLittleAtTheEndAreAMemoryLeak() {
		GCLog gcLog = new GCLog();
		for (int i = 0; i < 20; i++) {
			// Twenty young GCs 30 seconds apart, from 0 to 570 seconds, each freeing 400,000 KB,
			// give a healthy start.
			event(gcLog, i * 30_000L, GCEventType.YOUNG, 0.05f, 600_000, 200_000);
		}
		for (int i = 0; i < 6; i++) {
			// Six Full GCs 10 seconds apart at the end each free only 5,000 KB, half a percent of
			// the heap, so the run ends in a row of Full GCs that reclaim little.
			event(gcLog, 620_000 + i * 10_000L, GCEventType.FULL, 2f, 990_000, 985_000);
		}
		GCAnalysisResult result = new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "t", null, null);
		assertTrue(result.getConsecutiveFullGCStats().isProblemAtEnd());
		assertEquals(6, result.getConsecutiveFullGCStats().getConsecutiveGCEvents().get(0).getConsecutiveOccuranceCount());
		assertTrue(result.isMemoryLeak());

		// The last Full GC frees 80% of the heap: memory is still released, no leak.
		event(gcLog, 700_000, GCEventType.FULL, 2f, 990_000, 190_000);
		// The whole log is analysed again on a new orchestrator, with the extra event at the end.
		assertFalse(new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "t", null, null).isMemoryLeak());
	}

	@Test
	public void fewerThanFiveFullGCsInARowAreNoConsecutiveRun() {
		GCLog gcLog = new GCLog();
		for (int i = 0; i < 4; i++) {
			// Four Full GCs one second apart that reclaim little are one short of the five a run
			// needs.
			event(gcLog, 1_000 + i * 1_000L, GCEventType.FULL, 1f, 900_000, 890_000);
		}
		event(gcLog, 9_000, GCEventType.YOUNG, 0.1f, 900_000, 100_000);
		// Calls the static run detection directly, without the rest of the orchestration.
		assertTrue(DiamondGCAnalysisOrchestrator.computeConsecutiveFullGCStats(gcLog).getConsecutiveGCEvents().isEmpty());
	}

	@Test
	public void throughputIsFlaggedAboveFivePercentAndDangerAboveTen() {
		// The percentage is GC time over run length: 30 seconds of a 600-second run is 5%, which
		// is not above the limit, so no icon is shown.
		assertEquals("", throughput(600_000, 30f).fireDrillIcon()); // exactly 5%
		assertEquals(HTMLGCReporter.warning(), throughput(600_000, 36f).fireDrillIcon()); // 6%
		ThroughputHTMLBuilder danger = throughput(600_000, 70f); // 11.7%
		assertEquals(HTMLGCReporter.danger(), danger.fireDrillIcon());
		// 70 seconds out of 600 is 11.666...%, matched here to within 0.01.
		assertEquals(11.67f, danger.getGCTimePercentage(), 0.01f);
		// Runs shorter than 5 minutes are measured but never flagged.
		ThroughputHTMLBuilder shortRun = throughput(200_000, 70f);
		assertEquals("", shortRun.fireDrillIcon());
		// 70 seconds out of 200 is 35%, still measured even though no flag is shown.
		assertEquals(35f, shortRun.getGCTimePercentage(), 0.01f);
	}

	private static ThroughputHTMLBuilder throughput(long durationMs, float gcSeconds) {
		GCLog gcLog = new GCLog();
		// The GC time is split over two events, at 1 second and at durationMs, so the last one
		// makes the run exactly durationMs long.
		event(gcLog, 1_000, GCEventType.YOUNG, gcSeconds / 2, 500_000, 100_000);
		event(gcLog, durationMs, GCEventType.YOUNG, gcSeconds / 2, 500_000, 100_000);
		ThroughputHTMLBuilder builder = new ThroughputHTMLBuilder();
		builder.process(new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "t", null, null));
		return builder;
	}

	@Test
	public void durationGroupsCoverEveryGCWithRoundWidths() {
		// The default group width is a round figure taken from the longest pause: 0.73 s gives 0.2
		// and 4.2 s gives 1.
		assertEquals(0.2f, GCDurationAnalyzer.defaultInterval(0.73f), 1e-6);
		assertEquals(1f, GCDurationAnalyzer.defaultInterval(4.2f), 1e-6);
		GCLog gcLog = new GCLog();
		event(gcLog, 1_000, GCEventType.YOUNG, 0.05f, 500_000, 100_000);
		event(gcLog, 2_000, GCEventType.YOUNG, 0.25f, 500_000, 100_000);
		event(gcLog, 3_000, GCEventType.YOUNG, 0.73f, 500_000, 100_000);
		GCAnalysisResult result = new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "t", null, null);
		// With 0.73 s as the longest pause the width is 0.2 s, and four groups reach up to 0.8 s;
		// the last group holds only the 0.73 pause.
		assertEquals(4, result.getJVMHeapStats().getGCStats().getGcDurationGroups().size());
		assertEquals(1, result.getJVMHeapStats().getGCStats().getGcDurationGroups().get(3).getCount());
	}

	@Test
	public void durationSummaryShowsTheLogsUnitWithoutAGivenOne() {
		GCLog gcLog = new GCLog();
		event(gcLog, 1_000, GCEventType.YOUNG, 0.05f, 500_000, 100_000);
		event(gcLog, 2_000, GCEventType.YOUNG, 0.25f, 500_000, 100_000);
		GCDurationHTMLBuilder builder = new GCDurationHTMLBuilder();
		builder.process(new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "t", null, null));
		// No unit was given, so the summary must use ms both in the column header and as the
		// selected option; the summary itself is the failure message.
		assertTrue(builder.toGCDurationSummary().contains("Duration (ms)"), builder.toGCDurationSummary());
		assertTrue(builder.toGCDurationSummary().contains("<option selected>ms</option>"));
	}
}
