/*
 * Checks that the comparators pair baseline and benchmark records by a key, and that the compare
 * report builder turns those pairs into HTML. Storage rows are paired by mount point, network
 * counts by host and by TCP state, and process rows by task type. Where a key is present on one
 * side only, the other side is left null rather than zero.
 */
package com.renvalor.ycrash.comparator;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.analyzer.NetstatAnalyzer;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.DFParser;
import com.renvalor.ycrash.parser.NetstatParser;
import com.renvalor.ycrash.report.DashboardCompareReportHTMLBuilder;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompareTest {

	@Test
	void storageRowsPairFileSystemsByMountPoint() {
		// The baseline comes from the df.txt fixture and the benchmark from the df-h.txt fixture,
		// and both are read with the same parser.
		CompareTable table = StorageComparator.compare(new DFParser().parse(lines("df.txt")), new DFParser().parse(lines("df-h.txt")));
		assertEquals(4, table.getRows().size());
		// Row index 2 holds the root mount, so its benchmark side is a DFData whose mount point is
		// the root.
		DFData rootBenchmark = (DFData) table.getRows().get(2).getData().getBenchmarkValue();
		assertEquals("/", rootBenchmark.getMountedOn());
		// Row 0 found no benchmark file system with its mount point, so its benchmark side is
		// null.
		assertNull(table.getRows().get(0).getData().getBenchmarkValue());
		// The storage report labels each row with a MountedOn prefix followed by the mount point.
		String html = DashboardCompareReportHTMLBuilder.buildStorageCompareReport(table);
		assertTrue(html.contains("MountedOn: /sys/fs/cgroup"));
	}

	@Test
	void networkCountsPerHostProtocolAndState() {
		// The benchmark is one established TCP connection built inline, so hosts that appear only
		// in netstat.txt have no benchmark value.
		CompareReportNetstat report = NetstatComparator.compare(NetstatAnalyzer.analyze(NetstatParser.parse(lines("netstat.txt"))),
				NetstatAnalyzer.analyze(NetstatParser.parse(List.of("tcp 0 0 10.0.0.1:5000 10.0.0.9:443 ESTABLISHED"))));
		// The loopback host has three baseline connections, and because it is absent from the
		// benchmark its benchmark value is null, not zero.
		assertEquals(3, report.getHosts().get("127.0.0.1").getBaseLineValue());
		assertNull(report.getHosts().get("127.0.0.1").getBenchmarkValue());
		assertEquals(1, report.getHosts().get("10.0.0.9").getBenchmarkValue());
		// TCP state counts are compared as well, and the baseline's four LISTEN sockets agree with
		// the count in the parser test.
		assertEquals(4, report.getTcpStates().get("LISTEN").getBaseLineValue());
		assertTrue(DashboardCompareReportHTMLBuilder.buildNetworkHostsCompareReport(report.getHosts()).contains("<td>10.0.0.9</td>"));
	}

	@Test
	void processRowsPairTaskTypesByType() {
		// The process comparison is fed hand-built analysis results instead of parsed top output,
		// so only the task type counts matter here.
		TopAnalysisResult baseline = new TopAnalysisResult();
		baseline.setTaskTypeCount(List.of(new TaskTypeCount(TaskType.RUNNING, 1), new TaskTypeCount(TaskType.SLEEPING, 125)));
		TopAnalysisResult benchmark = new TopAnalysisResult();
		benchmark.setTaskTypeCount(List.of(new TaskTypeCount(TaskType.SLEEPING, 300), new TaskTypeCount(TaskType.ZOMBIE, 2)));
		CompareTable table = new CompareTable();
		table.addRow(new CompareRow("top", new CompareData(baseline, benchmark)));
		// Whitespace is stripped from the HTML so that cell sequences can be matched whatever the
		// formatting.
		String html = DashboardCompareReportHTMLBuilder.buildProcessCompareReport(table).replaceAll("\\s+", "");
		// Each task type gets one row with the baseline count followed by the benchmark count. A
		// type found on one side only prints null for the other side, as RUNNING and ZOMBIE show.
		assertTrue(html.contains("<td>RUNNING</td><td>1</td><td>null</td>"), html);
		assertTrue(html.contains("<td>SLEEPING</td><td>125</td><td>300</td>"), html);
		assertTrue(html.contains("<td>ZOMBIE</td><td>null</td><td>2</td>"), html);
	}
}
