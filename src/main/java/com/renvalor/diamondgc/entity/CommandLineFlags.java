/*
 * Gathers the JVM flags found in a log into one space-separated string, and holds the configured
 * sizes in KB, each set on its own. contains searches that joined string, so a flag is found by
 * substring match, even inside a longer flag. Size fields stay null until their setter runs, so a
 * getter returns null for a size that was never configured.
 */
package com.renvalor.diamondgc.entity;

/**
 * The JVM arguments a log names, raw and as the configured sizes (KB) the analysis compares with.
 */
public class CommandLineFlags {
	private StringBuilder rawString = new StringBuilder();
	/**
	 * Null until setConfiguredYoungGenSize runs; the setter takes a primitive long, so once set it
	 * cannot be put back to null.
	 */
	private Long configuredYoungGenSize;
	private Long configuredOldGenSize;
	private Long configuredPermGenSize;
	private Long configuredMetaSpaceSize;
	private Long configuredOverallSize;
	private String newRatioString;

	/**
	 * False for null flags or a null text.
	 */
	public static boolean contains(CommandLineFlags flags, String text) {
		// Plain substring search: "-Xmx" matches inside "-Xmx2g", and so does any text that spans
		// two adjacent flags.
		return flags != null && text != null && flags.rawString.indexOf(text) >= 0;
	}

	/**
	 * Flags are kept space separated; a null one is skipped.
	 */
	public void addRawString(String flag) {
		if (flag == null) {
			return;
		}
		// The space goes only between flags. Adding "-Xmx2g" and then " -Xms1g " gives "-Xmx2g
		// -Xms1g", with no leading space and the second flag trimmed.
		if (rawString.length() > 0) {
			rawString.append(' ');
		}
		rawString.append(flag.trim());
	}

	public String getRawString() {
		return rawString.toString();
	}

	public Long getConfiguredYoungGenSize() {
		return configuredYoungGenSize;
	}

	public void setConfiguredYoungGenSize(long configuredYoungGenSize) {
		this.configuredYoungGenSize = configuredYoungGenSize;
	}

	public Long getConfiguredOldGenSize() {
		return configuredOldGenSize;
	}

	public void setConfiguredOldGenSize(long configuredOldGenSize) {
		this.configuredOldGenSize = configuredOldGenSize;
	}

	public Long getConfiguredPermGenSize() {
		return configuredPermGenSize;
	}

	public void setConfiguredPermGenSize(long configuredPermGenSize) {
		this.configuredPermGenSize = configuredPermGenSize;
	}

	public Long getConfiguredMetaSpaceSize() {
		return configuredMetaSpaceSize;
	}

	public void setConfiguredMetaSpaceSize(long configuredMetaSpaceSize) {
		this.configuredMetaSpaceSize = configuredMetaSpaceSize;
	}

	public Long getConfiguredOverallSize() {
		return configuredOverallSize;
	}

	public void setConfiguredOverallSize(long configuredOverallSize) {
		this.configuredOverallSize = configuredOverallSize;
	}

	public String getNewRatioString() {
		return newRatioString;
	}

	public void setNewRatioString(String newRatioString) {
		this.newRatioString = newRatioString;
	}
}
