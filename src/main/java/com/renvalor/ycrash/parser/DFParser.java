package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * df output of Linux and Mac: df -k, df -P, df -h and plain df (512-blocks). A file system name
 * too long for its column puts the numbers on the next line; the two lines are joined.
 */
public class DFParser extends DiskUsageParser {

	private static final Logger s_logger = LogManager.getLogger(DFParser.class);

	@Override
	public List<DFData> parse(List<String> lines) {
		List<DFData> dfDatas = new ArrayList<>();
		double blockSize = 0;
		String pending = null;
		for (String line : lines) {
			try {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				if (trimmed.startsWith("Filesystem")) {
					blockSize = blockSize(trimmed.split("\\s+")[1]);
					continue;
				}
				if (pending != null) {
					trimmed = pending + " " + trimmed;
					pending = null;
				}
				String[] tokens = trimmed.split("\\s+");
				if (tokens.length == 1) {
					pending = trimmed;
					continue;
				}
				double total = toBytes(tokens[1], blockSize);
				double used = toBytes(tokens[2], blockSize);
				double available = toBytes(tokens[3], blockSize);
				float usedPercentage = (used + available) > 0 ? (float) (100 * used / (used + available)) : 0f;
				int percentIndex = percentIndex(tokens);
				if (percentIndex > 0) {
					usedPercentage = Float.parseFloat(tokens[percentIndex].replace("%", ""));
				}
				// Mac lists inode columns after the capacity; the mount point follows the last "%".
				int mountIndex = lastPercentIndex(tokens) + 1;
				StringBuilder mountedOn = new StringBuilder();
				for (int i = mountIndex; i < tokens.length; i++) {
					mountedOn.append(i > mountIndex ? " " : "").append(tokens[i]);
				}
				dfDatas.add(new DFData(tokens[0], total, usedPercentage, mountedOn.toString()));
			} catch (Exception e) {
				s_logger.error("Failed to parse df line: " + line + ", " + ExceptionUtil.getDetails(e));
			}
		}
		return dfDatas;
	}

	private static int percentIndex(String[] tokens) {
		for (int i = 4; i < tokens.length; i++) {
			if (tokens[i].endsWith("%")) {
				return i;
			}
		}
		return -1;
	}

	private static int lastPercentIndex(String[] tokens) {
		int index = 4;
		for (int i = 4; i < tokens.length; i++) {
			if (tokens[i].endsWith("%")) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * 1K-blocks, 1024-blocks, 512-blocks; 0 for a human readable Size column.
	 */
	private static double blockSize(String column) {
		if (!column.endsWith("-blocks")) {
			return 0;
		}
		String size = column.substring(0, column.indexOf('-'));
		return size.endsWith("K") ? Double.parseDouble(size.substring(0, size.length() - 1)) * 1024 : Double.parseDouble(size);
	}

	/**
	 * A block count, or with df -h a size such as 252G (powers of 1024).
	 */
	private static double toBytes(String value, double blockSize) {
		if (value.endsWith("i")) {
			value = value.substring(0, value.length() - 1);
		}
		char suffix = Character.toUpperCase(value.charAt(value.length() - 1));
		int power = "BKMGTPE".indexOf(suffix);
		if (power >= 0) {
			return Double.parseDouble(value.substring(0, value.length() - 1)) * Math.pow(1024, power);
		}
		return Double.parseDouble(value) * (blockSize > 0 ? blockSize : 1);
	}
}
