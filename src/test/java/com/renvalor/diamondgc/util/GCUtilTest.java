/*
 * Checks how GCUtil turns a log's raw JVM duration in milliseconds into text, and how it adds and
 * subtracts EventHeapSize values when some of their fields are null. The log helper fills in only
 * the duration field.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCLog;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class GCUtilTest {

	private static GCLog log(long durationMs) {
		GCLog gcLog = new GCLog();
		gcLog.setRawJVMDuration(durationMs);
		return gcLog;
	}

	@Test
	public void durationTextIsWholeHoursForTheSettingsAnalyzers() {
		// JVMSettingsAnalyzer / JVMHeapSizeAnalyzer read "<n> hrs" and only then check the sizes
		assertEquals("7 hrs", GCUtil.toJVMDuration(log(7 * 3600_000L + 59 * 60_000L)));
		assertEquals("59 mins", GCUtil.toJVMDuration(log(3599_000L)));
		// 93 784 005 ms is 93 784 s and 5 ms: 86 400 s make 1 day, 7 200 s make 2 hrs, and the
		// remaining 184 s make 3 min 4 sec, so the leftover 5 ms is dropped. A value under one
		// second is shown as plain milliseconds.
		assertEquals("1 day 2 hrs 3 min 4 sec", GCUtil.toJVMDurationPrettyFormat(log(93784005L)));
		assertEquals("350 ms", GCUtil.toJVMDurationPrettyFormat(log(350)));
	}

	@Test
	public void addAndSubtractKeepMissingFields() {
		// add keeps a field that only one side has, so the sum is (110, 50, 200).
		EventHeapSize sum = GCUtil.add(new EventHeapSize(100L, 50L, null), new EventHeapSize(10L, null, 200L));
		assertEquals(new EventHeapSize(110L, 50L, 200L), sum);
		// subtractIfNotNull keeps a field only where both sides have it, which gives (90, null,
		// null). A null minuend makes the whole result null.
		assertEquals(new EventHeapSize(90L, null, null), GCUtil.subtractIfNotNull(new EventHeapSize(100L, 50L, null), new EventHeapSize(10L, null, 200L)));
		assertNull(GCUtil.subtractIfNotNull(null, new EventHeapSize(1L, 1L, 1L)));
	}
}
