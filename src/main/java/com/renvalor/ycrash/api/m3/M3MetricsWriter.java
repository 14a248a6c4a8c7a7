/*
 * Appends one metric line per call to per-process M3 text files in storage, one file each for GC,
 * thread-dump and top (CPU and memory) figures. Each file path is the M3 storage directory, a
 * separator, and hostPort-de-processName-processID, followed by a kind-specific suffix. The ts
 * parameter is split at T: the part before it becomes a "Date:" header, written only when that
 * date is not already among the file's keys, and the part after it starts each
 * "<time>=<prefix><value>;..." line. Nothing is written when the host-port is invalid, and every
 * failure is logged instead of thrown.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3MetricsWriter {

	private static final Logger s_logger = LogManager.getLogger(M3MetricsWriter.class);
	public static final String TP_PREFIX = "TP:"; // Throughput
	public static final String PAUSE_TIME_PREFIX = "PT:";
	public static final String OCR_PREFIX = "OCR:"; // Object Creation Rate - Allocation Rate
	public static final String GC_FILENAME_SUFFIX = "-m3-gc.txt";
	public static final String CPU_PREFIX = "CPU:";
	public static final String MEM_PREFIX = "MEM:";
	public static final String TOP_FILENAME_SUFFIX = "-macro-top.txt";
	public static final String RUNNABLE_PREFIX = "R:";
	public static final String BLOCKED_PREFIX = "B:";
	public static final String WAITING_PREFIX = "W:";
	public static final String TIMED_WAITING_PREFIX = "TW:";
	public static final String NEW_PREFIX = "N:";
	public static final String TERMINATED_PREFIX = "T:";
	public static final String IN_NATIVE_PREFIX = "IN:";
	public static final String UNABLE_DETERMINE_PREFIX = "UD:";
	public static final String TD_FILENAME_SUFFIX = "-m3-thread-dump.txt";
	public static final String SEMI_COLON = ";";
	public static final String OSTYPE_PREFIX = "OSType:";
	public static final String EQUALS = "=";
	public static final String T = "T";


	/**
	 * Writes one GC line. For example, with ts=xT10-15-30, throughput 99.5, average pause 12.3 and
	 * allocation rate 45.6, the line is "10-15-30=TP:99.5;PT:12.3;OCR:45.6". Unlike the
	 * thread-dump line, it has no trailing semicolon.
	 */
	public static void writeGCMetrics(HttpServletRequest request, GCEasyJSONResponse gcResponse, String processID, String processName) {
		try {
			if (null == gcResponse) {
				return;
			}

			String hostPort  = LCFilter.getHostPort();
			if (StringUtil.isValid(hostPort)) {
				StoreMan storeMan = StoreMan.getInstance(request);

				// The de parameter is stripped of non-alphanumerics, so the same host, de, process
				// name and id always map to the same file.
				StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE).append(storeMan.getStorageHandler().separator()).append(LCFilter.getHostPort()).append("-").append(TextUtil.removeNonAlphanumeric(request.getParameter("de"))).append("-").append(processName).append("-").append(processID);

				String timestamp = request.getParameter("ts");
				// timestamps[0] is the date and timestamps[1] is the time, so the date part must
				// not contain a T. A missing ts throws, which the catch logs.
				String[] timestamps = timestamp.split("T");
				StringBuilder gcMetrics = new StringBuilder(timestamps[1]).append(EQUALS)
						.append(TP_PREFIX).append(gcResponse.getGcKPI().getThroughputPercentage()).append(SEMI_COLON)
						.append(PAUSE_TIME_PREFIX).append(gcResponse.getGcKPI().getAveragePauseTime()).append(SEMI_COLON)
						.append(OCR_PREFIX).append(gcResponse.getGcStatistics().getAvgAllocationRate());
				storeMetrics(storeMan, storagePath + GC_FILENAME_SUFFIX, timestamps[0], gcMetrics.toString());
			}else {
				s_logger.error("Host-port is null");
			}
		}catch (Exception e) {
			s_logger.error("Failed to write the GC metrics to the metrics file: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Writes one thread-state line, read only from the first thread dump report. Each state adds
	 * prefix, count and a semicolon in the order the report lists them; for example, RUNNABLE 20
	 * then WAITING 5 gives "10-15-30=R:20;W:5;".
	 */
	public static void writeTDMetrics(HttpServletRequest request, FastThreadJSONResponse ftResponse, String processID, String processName) {
		try {
			if (null == ftResponse) {
				return;
			}

			String hostPort  = LCFilter.getHostPort();
			if (StringUtil.isValid(hostPort)) {
				StoreMan storeMan = StoreMan.getInstance(request);

				StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE).append(storeMan.getStorageHandler().separator()).append(LCFilter.getHostPort()).append("-").append(TextUtil.removeNonAlphanumeric(request.getParameter("de"))).append("-").append(processName).append("-").append(processID);

				String timestamp = request.getParameter("ts");
				String[] timestamps = timestamp.split("T");
				StringBuilder builder = new StringBuilder(timestamps[1]).append(EQUALS);

				for (ThreadsState threadState : ftResponse.getThreadDumpReport().get(0).getThreadStates()) {
					// Switching on a null enum throws NullPointerException, which the catch turns
					// into a log entry with nothing written.
					switch (ThreadState.fromString(threadState.getThreadState())) {
					case RUNNABLE:
						builder.append(RUNNABLE_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
						break;
					case WAITING:
						builder.append(WAITING_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
						break;
					case TIMED_WAITING:
						builder.append(TIMED_WAITING_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
						break;
					case BLOCKED:
						builder.append(BLOCKED_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
						break;
					case NEW:
						builder.append(NEW_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
						break;
					case IN_NATIVE:
						builder.append(IN_NATIVE_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
						break;
					case TERMINATED:
						builder.append(TERMINATED_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
						break;
					case UNABLE_DETERMINE:
						builder.append(UNABLE_DETERMINE_PREFIX).append(threadState.getThreadCount()).append(SEMI_COLON);
						break;
					}
				}
				storeMetrics(storeMan, storagePath + TD_FILENAME_SUFFIX, timestamps[0], builder.toString());
			}else {
				s_logger.error("Host-port is null");
			}
		}catch (Exception e) {
			s_logger.error("Failed to write the TD metrics to the metrics file: " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * Writes one CPU and memory line, for example "10-15-30=CPU:12.5;MEM:40.0". The OS type is
	 * passed on so that a new date header is followed by an OSType entry. A null processID appears
	 * as "null" in the file name.
	 */
	public static void writeTopMetrics(HttpServletRequest request, float cpu, float memory, Long processID, String processName, OSType osType) {
		try {
			String hostPort = LCFilter.getHostPort();
			
			if (StringUtil.isValid(hostPort)) {
				StoreMan storeMan = StoreMan.getInstance(request);

				StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE).append(storeMan.getStorageHandler().separator()).append(hostPort).append("-").append(TextUtil.removeNonAlphanumeric(request.getParameter("de"))).append("-").append(processName).append("-").append(processID);
				String topFilepath = storagePath + TOP_FILENAME_SUFFIX;

				String timestamp = request.getParameter("ts");
				String[] timestamps = timestamp.split("T");

				StringBuilder topMetrics = new StringBuilder(timestamps[1]).append(EQUALS)
						.append(CPU_PREFIX).append(cpu).append(SEMI_COLON)
						.append(MEM_PREFIX).append(memory);

				storeMetrics(storeMan, topFilepath, timestamps[0], topMetrics.toString(), osType);
			}else {
				s_logger.error("Host-Port is null");
			}
		}catch (Exception e) {
			s_logger.error("Failed to write the CPU & memory to the metrics file: " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * Without an OS type, the date header's second entry is an empty string.
	 */
	private static void storeMetrics(StoreMan storeMan, String filepath, String date, String metric) {
		storeMetrics(storeMan, filepath, date, metric, null);
	}

	/**
	 * The header is written before the metric line, so each new date's first metric follows its
	 * own Date: entry. The date check depends on the keys of the map returned by readM3Metrics,
	 * and a header is added whenever that map has no key equal to the date.
	 */
	private static void storeMetrics(StoreMan storeMan, String filepath, String date, String metric, OSType osType) {
		// If date isn't there in the file, then add the date. If file doesn't exists, then create the file.
		if (storeMan.doesFileExist(filepath)) {
			// The file is read in full on every call, only to check whether the date key is
			// present.
			Map<String, List<String>> runnableMetrics = storeMan.readM3Metrics(filepath);

			if (!runnableMetrics.keySet().contains(date)) {
				// Add the date to the file
				storeMan.createOrAppend(filepath, Arrays.asList("Date:" + date, (osType != null) ? OSTYPE_PREFIX+osType.name() : ""));
			}
		}else {
			// Create the file and write the date.
			storeMan.createOrAppend(filepath, Arrays.asList("Date:" + date, (osType != null) ? OSTYPE_PREFIX+osType.name() : ""));
		}

		// Write the metric line
		storeMan.createOrAppend(filepath, Arrays.asList(metric));
	}
}
