/*
 * Checks that ps output is keyed by process ID, and that time and command are found through the
 * header's column names.
 */
package com.renvalor.ycrash.parser;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.entity.ps.PSTable;

import org.junit.jupiter.api.Test;

class PSParserTest {

	@Test
	void readsPidTimeAndCommandByHeader() {
		PSTable table = PSParser.parse(lines("ps.txt"));
		assertEquals(5, table.getPSDatas().size());
		// The map is keyed by Long, so the lookup needs a long literal; an int literal would box
		// to Integer and find nothing.
		assertEquals("[kworker/R-rcu_gp]", table.getPSDatas().get(4L).getCommand());
		assertEquals("00:00:00", table.getPSDatas().get(4L).getTime());
	}
}
