/*
 * Reads wmic disk output into DFData rows. The first non-empty line containing "FreeSpace" becomes
 * the header, and each later line is read by the header's column positions, so the column order
 * does not matter.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Windows' "wmic logicaldisk get Caption,FreeSpace,Size" output (columns in any order, sizes in
 * bytes). Drives without a size (empty drives) are skipped.
 */
public class WindowsDiskUsageParser extends DiskUsageParser {

	private static final Logger s_logger = LogManager.getLogger(WindowsDiskUsageParser.class);

	@Override
	public List<DFData> parse(List<String> lines) {
		List<DFData> dfDatas = new ArrayList<>();
		List<String> header = null;
		for (String line : lines) {
			try {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				if (header == null) {
					if (trimmed.contains("FreeSpace")) {
						header = Arrays.asList(trimmed.split("\\s+"));
					}
					continue;
				}
				// Rows with fewer tokens than header columns, such as a drive listed without
				// sizes, are skipped.
				String[] tokens = trimmed.split("\\s+");
				if (tokens.length < header.size()) {
					continue;
				}
				double size = Double.parseDouble(tokens[header.indexOf("Size")]);
				double free = Double.parseDouble(tokens[header.indexOf("FreeSpace")]);
				String caption = tokens[header.indexOf("Caption")];
				// Used percent is 100 × (size − free) / size; e.g. size 200 and free 50 give 75.0.
				// A zero size gives 0 instead of a division by zero. The caption is passed as both
				// the first and the last argument.
				dfDatas.add(new DFData(caption, size, size > 0 ? (float) (100 * (size - free) / size) : 0f, caption));
			} catch (Exception e) {
				s_logger.error("Failed to parse disk line: " + line + ", " + ExceptionUtil.getDetails(e));
			}
		}
		return dfDatas;
	}
}
