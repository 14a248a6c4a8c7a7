package com.renvalor.heaphero.superpower.report;

import java.util.List;

/**
 * Text the report generator writes. A reference chain is written one node a line, each line
 * starting with CHAIN_PREFIX, from the holder of the problem objects up to the GC root, followed
 * by the extra text (matching chains or the root's stack trace).
 */
public class FormattedOutputBuffer {
	public static final String CHAIN_PREFIX = "<- ";
	public static final String COLLAPSED_PREFIX = "[collapsed]";

	private final StringBuilder b = new StringBuilder();

	public void println(String line) {
		b.append(line).append('\n');
	}

	public String getOutput() {
		return b.toString();
	}

	public void printReverseRefChain(List<String> chain, String extra, boolean collapseExtraPrint) {
		for (String node : chain) {
			println(CHAIN_PREFIX + node);
		}
		if (extra != null && !extra.isEmpty()) {
			println((collapseExtraPrint ? COLLAPSED_PREFIX + "\n" : "") + extra);
		}
	}
}
