package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.vmstat.VMStatData;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses vmstat output (plain, -w or -t). The group header line ("procs --memory--") and
 * repeated column headers are skipped.
 */
public class VMStatParser {

	private static final Logger s_logger = LogManager.getLogger(VMStatParser.class);

	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Returns null when the output has no column header.
	 */
	public static VMStatData parse(List<String> lines) {
		VMStatData data = null;
		int columnCount = 0;
		for (String line : lines) {
			try {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("procs") || trimmed.startsWith("--procs")) {
					continue;
				}
				String[] tokens = trimmed.split("\\s+");
				if ("r".equals(tokens[0])) {
					if (data == null) {
						data = new VMStatData();
						columnCount = tokens.length;
						// with -t the header ends with the time zone of the timestamp column
						if (!"st".equals(tokens[columnCount - 1]) && !"gu".equals(tokens[columnCount - 1])) {
							columnCount--;
						}
						data.getColumns().addAll(Arrays.asList(tokens).subList(0, columnCount));
					}
					continue;
				}
				if (data == null || tokens.length < columnCount) {
					continue;
				}
				long[] row = new long[columnCount];
				for (int i = 0; i < columnCount; i++) {
					row[i] = Long.parseLong(tokens[i]);
				}
				data.getRows().add(row);
				if (tokens.length >= columnCount + 2) {
					Calendar timestamp = Calendar.getInstance();
					timestamp.setTime(new SimpleDateFormat(TIMESTAMP_FORMAT).parse(tokens[columnCount] + " " + tokens[columnCount + 1]));
					data.addTimestamp(timestamp);
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse vmstat line: " + line + ", " + ExceptionUtil.getDetails(e));
			}
		}
		return data;
	}
}
