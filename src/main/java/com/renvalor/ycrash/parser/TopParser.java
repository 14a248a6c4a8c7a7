/*
 * Splits top batch output into snapshots. LineType.fromLine classifies each line: a SUMMARY line
 * starts a new TopData, and each other kind goes to a parser that fills the current snapshot. The
 * process-table header is reset at each summary. Rows are therefore read only after a PID header
 * in the same snapshot, and by that header's column order. Lines before the first summary are
 * ignored, and a line that throws is logged and skipped without ending the parse.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the batch output of top (top -b): one TopData per "top - " snapshot, with its summary
 * lines (uptime, users, load, tasks, CPU, memory, swap) and its process rows.
 */
public class TopParser {

	private static final Logger s_logger = LogManager.getLogger(TopParser.class);

	public enum LineType {
		SUMMARY, TASK_STATS, CPU_STATS, MEM_STATS, SWAP_STATS, TASK_HEADER, TASK, UNKNOWN;

		/**
		 * The order of checks matters. The label tests run after the Tasks and Cpu prefixes, and a
		 * line counts as TASK only while a header is active and the line is not empty. e.g. "KiB
		 * Mem : ..." has the label "KiB Mem", which ends with "Mem".
		 */
		public static LineType fromLine(String line, boolean inTaskTable) {
			String trimmed = line.trim();
			if (trimmed.startsWith("top -")) {
				return SUMMARY;
			}
			if (trimmed.startsWith("Tasks:") || trimmed.startsWith("Threads:")) {
				return TASK_STATS;
			}
			if (trimmed.startsWith("%Cpu") || trimmed.startsWith("Cpu")) {
				return CPU_STATS;
			}
			String label = trimmed.contains(":") ? trimmed.substring(0, trimmed.indexOf(':')).trim() : "";
			if (label.endsWith("Mem")) {
				return MEM_STATS;
			}
			if (label.endsWith("Swap")) {
				return SWAP_STATS;
			}
			if (trimmed.startsWith("PID ")) {
				return TASK_HEADER;
			}
			return inTaskTable && !trimmed.isEmpty() ? TASK : UNKNOWN;
		}
	}

	/**
	 * Groups 1 to 3 hold the time of day, 4 holds the uptime text up to the comma before the user
	 * count, 5 holds the users, and 6 holds the comma-separated load averages.
	 */
	private static final Pattern SUMMARY_PATTERN = Pattern.compile("top - (\\d+):(\\d+):(\\d+) up (.*?),\\s+(\\d+) users?,\\s+load averages?: (.*)");
	private static final Pattern COUNT_PATTERN = Pattern.compile("(\\d+)\\s+(total|running|sleeping|stopped|zombie)");
	private static final Pattern CPU_PATTERN = Pattern.compile("([\\d.]+)\\s*%?\\s*(us|sy|ni|id|wa|hi|si|st)\\b");
	private static final Pattern AMOUNT_PATTERN = Pattern.compile("([\\d.]+)([kKmMgGtT]?)\\+?\\s+(total|used|free)");

	public static List<TopData> parse(List<String> lines) {
		List<TopData> topDatas = new ArrayList<>();
		TopData topData = null;
		List<String> header = null;
		for (String line : lines) {
			try {
				// Passing header != null tells fromLine whether a process table is open.
				LineType lineType = LineType.fromLine(line, header != null);
				if (lineType == LineType.SUMMARY) {
					topData = new TopData();
					topDatas.add(topData);
					header = null;
					parseSummary(line, topData);
					continue;
				}
				// Lines before the first summary have no snapshot to fill.
				if (topData == null) {
					continue;
				}
				switch (lineType) {
					case TASK_STATS:
						parseTasks(line, topData);
						break;
					case CPU_STATS:
						parseCPU(line, topData);
						break;
					case MEM_STATS:
						topData.setMemStats(parseTotalUsedFree(line));
						break;
					case SWAP_STATS:
						topData.setSwapStats(parseTotalUsedFree(line));
						break;
					case TASK_HEADER:
						// Kept until the next summary line; later TASK rows are split by these
						// column names.
						header = Arrays.asList(line.trim().split("\\s+"));
						break;
					case TASK:
						topData.addTopTask(parseTask(line, header));
						break;
					default:
						break;
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse top line: " + line + ", " + ExceptionUtil.getDetails(e));
			}
		}
		return topDatas;
	}

	/**
	 * "top - 02:33:20 up 12 min,  0 user,  load average: 21.31, 13.36, 6.25". top prints only the
	 * time of day, so the snapshot is dated today.
	 */
	private static void parseSummary(String line, TopData topData) {
		Matcher matcher = SUMMARY_PATTERN.matcher(line.trim());
		if (!matcher.find()) {
			return;
		}
		// Only the time of day is set on the current date; e.g. "02:33:20" becomes today at
		// 02:33:20.000.
		Calendar timestamp = Calendar.getInstance();
		timestamp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
		timestamp.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
		timestamp.set(Calendar.SECOND, Integer.parseInt(matcher.group(3)));
		timestamp.set(Calendar.MILLISECOND, 0);
		topData.setTimestamp(timestamp);
		topData.setUpTime(matcher.group(4).trim());
		topData.setUsers(Integer.parseInt(matcher.group(5)));
		for (String loadAverage : matcher.group(6).split(",")) {
			topData.addLoadAverage(Float.valueOf(loadAverage.trim()));
		}
	}

	/**
	 * "Tasks: 126 total,   1 running, 125 sleeping,   0 stopped,   0 zombie"
	 */
	private static void parseTasks(String line, TopData topData) {
		Matcher matcher = COUNT_PATTERN.matcher(line);
		while (matcher.find()) {
			int count = Integer.parseInt(matcher.group(1));
			// "total" goes to its own field, and the other states become TaskTypeCount entries
			// through TaskType.fromText.
			if ("total".equals(matcher.group(2))) {
				topData.setTotalTasks(count);
			} else {
				topData.addTaskTypeCount(new TaskTypeCount(TaskType.fromText(matcher.group(2)), count));
			}
		}
	}

	/**
	 * "%Cpu(s): 88.9 us, 11.1 sy, ..." (or one "%Cpu0 :" line per processor), also the older
	 * "Cpu(s):  1.3%us,  0.3%sy, ..." form.
	 */
	private static void parseCPU(String line, TopData topData) {
		List<CPUTypeUsage> usages = new ArrayList<>();
		// Matching starts after the first ':' so that the digits of a "%Cpu0" label are not read
		// as a value. The pattern accepts both "88.9 us" and "1.3%us". CPUType.valueOf throws
		// unless a constant is named exactly as the matched code.
		Matcher matcher = CPU_PATTERN.matcher(line.substring(line.indexOf(':') + 1));
		while (matcher.find()) {
			usages.add(new CPUTypeUsage(CPUType.valueOf(matcher.group(2)), Float.parseFloat(matcher.group(1))));
		}
		// Each CPU line adds its own list, so per-processor lines give one list each.
		topData.addCpuTypesUsage(usages);
	}

	/**
	 * "MiB Mem :  24104.6 total,  21735.8 free,   1296.5 used, ..." (KiB, MiB, GiB, TiB, PiB), or
	 * the older "Mem:  16318796k total, 15984868k used, ...". Converted to bytes.
	 */
	private static TotalUsedFree parseTotalUsedFree(String line) {
		String label = line.substring(0, line.indexOf(':')).trim();
		// Unsuffixed amounts under a plain "Mem" label default to 1024. For labels such as "MiB
		// Mem", the first letter sets the power: K gives 1024, M gives 1024², up to P at 1024⁵.
		// e.g. "MiB" gives 1048576.
		double unit = 1024;
		if (label.length() > 3 && label.charAt(1) == 'i') {
			unit = Math.pow(1024, "KMGTP".indexOf(label.charAt(0)) + 1);
		}
		double total = 0, used = 0;
		Matcher matcher = AMOUNT_PATTERN.matcher(line.substring(line.indexOf(':') + 1));
		while (matcher.find()) {
			double amount = Double.parseDouble(matcher.group(1));
			// A suffix on the amount overrides the label's unit; e.g. "16318796k total" becomes
			// 16318796 × 1024 bytes.
			if (!matcher.group(2).isEmpty()) {
				amount = amount * Math.pow(1024, "KMGT".indexOf(matcher.group(2).toUpperCase()) + 1);
			} else {
				amount = amount * unit;
			}
			// "free" is matched but not kept; only total and used are passed on.
			if ("total".equals(matcher.group(3))) {
				total = amount;
			} else if ("used".equals(matcher.group(3))) {
				used = amount;
			}
		}
		return new TotalUsedFree(total, used);
	}

	/**
	 * One process row, read by the column names of the header row; the command is the rest of
	 * the line.
	 */
	private static TopTask parseTask(String line, List<String> header) {
		// Limiting the split to header.size() tokens keeps the command, which is the last column,
		// whole with its spaces.
		String[] tokens = line.trim().split("\\s+", header.size());
		if (tokens.length < header.size()) {
			return null;
		}
		// PID is required. %CPU and %MEM come through column, which gives null for a missing name,
		// and Float.parseFloat(null) then throws, so the row is logged and skipped.
		return new TopTask(Long.valueOf(tokens[header.indexOf("PID")]),
				column(tokens, header, "USER"),
				TaskType.fromCode(column(tokens, header, "S")),
				Float.parseFloat(column(tokens, header, "%CPU")),
				Float.parseFloat(column(tokens, header, "%MEM")),
				tokens[tokens.length - 1]);
	}

	/**
	 * Looks a column up by its header name; gives null when the header lacks it.
	 */
	private static String column(String[] tokens, List<String> header, String name) {
		int index = header.indexOf(name);
		return index >= 0 ? tokens[index] : null;
	}
}
