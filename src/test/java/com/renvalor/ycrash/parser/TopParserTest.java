/*
 * Checks that top batch output holding two snapshots becomes one TopData each, carrying the header
 * fields, per-CPU usage breakdowns, memory and swap in bytes, and the task list.
 */
package com.renvalor.ycrash.parser;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class TopParserTest {

	@Test
	void parsesEverySnapshotOfTopBatchOutput() {
		List<TopData> snapshots = TopParser.parse(lines("top.txt"));
		assertEquals(2, snapshots.size());
		TopData first = snapshots.get(0);
		assertEquals(33, first.getTimestamp().get(Calendar.MINUTE));
		assertEquals("12 min", first.getUpTime());
		// Load averages are kept in the order top prints them: the 1, 5 and 15 minute figures.
		assertEquals(List.of(21.31f, 13.36f, 6.25f), first.getLoadAverages());
		assertEquals(126, first.getTotalTasks());
		assertEquals(true, first.isTaskTypeCountPresent(new TaskTypeCount(TaskType.SLEEPING, 125)));
		// CPU usage is a list per CPU line, each holding one usage per CPU type. Index 7 of the
		// first line is the st field.
		assertEquals(88.9f, first.getCpuTypesUsages().get(0).get(0).getUsage());
		assertEquals(CPUType.st, first.getCpuTypesUsages().get(0).get(7).getCpuType());
		// MiB are turned into bytes; the swap line's "avail Mem" does not count as memory
		assertEquals(24104.6 * 1024 * 1024, first.getMemStats().getTotal(), 1);
		assertEquals(1296.5 * 1024 * 1024, first.getMemStats().getUsed(), 1);
		assertEquals(0, first.getSwapStats().getTotal());
		assertEquals(5, first.getTopTasks().size());
		// The second snapshot keeps the task order of the file, and its second entry is the javac
		// process.
		TopTask task = snapshots.get(1).getTopTasks().get(1);
		assertEquals(27954L, task.getPid());
		assertEquals(94.1f, task.getCpu());
		assertEquals(0.5f, task.getMem());
		assertEquals(TaskType.SLEEPING, task.getTaskType());
		assertEquals("javac", task.getCommand());
	}
}
