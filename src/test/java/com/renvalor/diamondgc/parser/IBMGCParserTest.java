/*
 * Parses the IBM gencon sample and checks its three collections, their times and sizes in KB, the
 * JVM run length, and the heap configuration read from the log. StandardFormatAPIServletTest uses
 * the same log and expects these sizes in megabytes.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import org.junit.jupiter.api.Test;

import static com.renvalor.diamondgc.parser.GCLogTestSupport.assertSize;
import static com.renvalor.diamondgc.parser.GCLogTestSupport.parse;
import static org.junit.jupiter.api.Assertions.*;

public class IBMGCParserTest {

	@Test
	public void parsesEachCollectionWithTimesAndSizes() throws Exception {
		GCLog log = parse("ibm-gencon.log");
		assertTrue(log.isIBMGCLog());
		assertEquals(3, log.getGcEvents().size());
		GCEvent first = log.getGcEvents().get(0);
		assertEquals(GCEventType.YOUNG, first.getGcEventType());
		assertEquals(0.0125f, first.getGcTime().getRealTime(), 1e-6);
		assertEquals(0.02f, first.getGcTime().getUserTime(), 1e-6);
		// The overall allocated 524288 is the young 131072 plus the old 393216, the same split the
		// configured flags assert at the end.
		assertSize(131072, 20480, 524288L, first.getOverallSize());
		assertSize(131072, 12288, 131072L, first.getYoungGenSize());
		GCEvent full = log.getGcEvents().get(2);
		assertEquals(GCEventType.FULL, full.getGcEventType());
		assertSize(356352, 98304, 393216L, full.getOldGenSize());
		assertTrue(full.isWhenAbsolute());
		assertEquals(15150, log.getRawJVMDuration());
		assertEquals(524288L, log.getCommandLineFlags().getConfiguredOverallSize());
		assertEquals(131072L, log.getCommandLineFlags().getConfiguredYoungGenSize());
		assertEquals(393216L, log.getCommandLineFlags().getConfiguredOldGenSize());
	}
}
