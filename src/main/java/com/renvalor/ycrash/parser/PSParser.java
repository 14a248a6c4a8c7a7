package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses ps output with a header row (ps -ef, ps aux, ps -eo ...): the PID and TIME columns and
 * the command, which is the last column and may hold spaces.
 */
public class PSParser {

	private static final Logger s_logger = LogManager.getLogger(PSParser.class);

	public static final List<String> COMMAND_COLUMNS = Arrays.asList("CMD", "COMMAND", "ARGS", "COMM");

	public static PSTable parse(List<String> lines) {
		PSTable table = new PSTable();
		List<String> header = null;
		for (String line : lines) {
			try {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				if (header == null) {
					if (trimmed.startsWith("PID ") || trimmed.contains(" PID ")) {
						header = Arrays.asList(trimmed.split("\\s+"));
					}
					continue;
				}
				String[] tokens = trimmed.split("\\s+", header.size());
				if (tokens.length < header.size() || !COMMAND_COLUMNS.contains(header.get(header.size() - 1))) {
					continue;
				}
				int timeIndex = header.indexOf("TIME");
				table.getPSDatas().put(Long.valueOf(tokens[header.indexOf("PID")]),
						new PSData(timeIndex >= 0 ? tokens[timeIndex] : null, tokens[tokens.length - 1]));
			} catch (Exception e) {
				s_logger.error("Failed to parse ps line: " + line + ", " + ExceptionUtil.getDetails(e));
			}
		}
		return table;
	}
}
