package com.renvalor.heaphero.superpower.util;

/**
 * Settings of one heap dump analysis (see Main's usage text for their meaning).
 */
public class Flags {
	public final String version;
	public boolean fileSizeCheckEnabled;
	/** Problems whose overhead is below this share of the heap (in percent) are not reported. */
	public double minReportedPercent = 0.1;
	/** Size of object references in the dumped JVM; 0 means: work it out from the dump. */
	public int hprofPointerSize;
	public double minTrailingZeroesPercent = 25;
	public double minSparseZeroesPercent = 70;

	public Flags(String version, boolean fileSizeCheckEnabled) {
		this.version = version;
		this.fileSizeCheckEnabled = fileSizeCheckEnabled;
	}
}
