/*
 * Checks HeapStatsParser.parseHeapStats on a G1 heap summary and on a parallel-collector summary,
 * and that a line which starts a thread instead gives null. The parser takes a Guava
 * PeekingIterator, so it can look at a line before it consumes it.
 */
package com.renvalor.fastthread.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.collect.Iterators;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HeapStatsParserTest {

	@Test
	void g1AndParallelSummaries() {
		// In the G1 summary, total is the overall size and used is the peak overall size, both in
		// K. The Metaspace committed value 2M becomes 2 × 1024 = 2048.
		JVMHeapStats g1 = HeapStatsParser.parseHeapStats(Iterators.peekingIterator(Arrays.asList(
				" garbage-first heap   total 258048K, used 3072K [0x0000000704000000, 0x0000000800000000)",
				"  region size 2048K, 2 young (4096K), 0 survivors (0K)", " Metaspace       used 1M, committed 2M, reserved 1056768K", "").iterator()));
		assertEquals(258048L, g1.getOverallSize());
		assertEquals(3072L, g1.getPeakOverallSize());
		assertEquals(2048L, g1.getMetaSpaceSize());
		// For the parallel collector, each generation line supplies its total as the size. For
		// PSPermGen the used value 2743K is checked as the peak perm size.
		JVMHeapStats parallel = HeapStatsParser.parseHeapStats(Iterators.peekingIterator(Arrays.asList(
				" PSYoungGen      total 38400K, used 2662K [0x00000000d5580000)", " ParOldGen       total 87552K, used 0K [0x0000000080000000)",
				" PSPermGen       total 21248K, used 2743K [0x000000007ae00000)").iterator()));
		assertEquals(38400L, parallel.getYoungGenSize());
		assertEquals(87552L, parallel.getOldGenSize());
		assertEquals(2743L, parallel.getPeakPermGenSize());
		// A thread header where a heap summary should be yields null rather than an empty stats
		// object.
		assertNull(HeapStatsParser.parseHeapStats(Iterators.peekingIterator(Arrays.asList("\"main\" #1").iterator())));
	}
}
