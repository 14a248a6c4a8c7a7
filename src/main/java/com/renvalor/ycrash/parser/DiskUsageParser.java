package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.df.DFData;

import java.util.List;

/**
 * Turns one disk usage listing format into DFData rows. DiskUsageParserFactory picks the format.
 */
public abstract class DiskUsageParser {

	public abstract List<DFData> parse(List<String> lines);
}
