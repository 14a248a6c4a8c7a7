package com.renvalor.ycrash.parser;

import java.util.List;

/**
 * Chooses the parser from the listing's header: Windows' "wmic logicaldisk get
 * Caption,FreeSpace,Size" output, else the df output of Linux and Mac.
 */
public class DiskUsageParserFactory {

	public static DiskUsageParser chooseDiskUsageParser(List<String> lines) {
		for (String line : lines) {
			if (line.contains("FreeSpace") && line.contains("Size")) {
				return new WindowsDiskUsageParser();
			}
		}
		return new DFParser();
	}
}
