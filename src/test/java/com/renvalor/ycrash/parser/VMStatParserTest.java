/*
 * Checks that timestamped vmstat output gives 17 columns and three rows. The analyzer then turns
 * these into a timestamp list, a series per column and an average per column.
 */
package com.renvalor.ycrash.parser;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class VMStatParserTest {

	@Test
	void parsesTimestampedVmstatIntoSeries() {
		VMStatData data = VMStatParser.parse(lines("vmstat.txt"));
		assertEquals(17, data.getColumns().size());
		assertEquals(3, data.getRows().size());
		VMStatAnalysisResult result = VMStatAnalyzer.analyze(data);
		assertEquals(3, result.getTimestamps().size());
		assertEquals(2026, result.getTimestamps().get(0).get(Calendar.YEAR));
		assertEquals(3, result.getSeries().get("free").size());
		int sum = 0;
		for (int us : result.getSeries().get("us")) {
			sum += us;
		}
		// The average is a float mean of the integer series, so the sum is divided by 3f rather
		// than 3 to keep the fraction.
		assertEquals(sum / 3f, result.getAverages().get("us"));
	}
}
