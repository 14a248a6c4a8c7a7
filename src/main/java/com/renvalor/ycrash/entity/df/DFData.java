/*
 * Holds one df file system. The constructor derives available as 100 minus used and the display
 * total from the raw byte size. RCA report item ids are gathered in a list created on first add.
 */
package com.renvalor.ycrash.entity.df;

import java.util.ArrayList;
import java.util.List;

/**
 * One file system of a df listing. Used and available are percentages of the file system's
 * size; rawTotal is the size in bytes, total the same for display.
 */
public class DFData {

	private String fileSystem;
	private String total;
	private double rawTotal;
	private float used;
	private float available;
	private String mountedOn;
	private List<Integer> rcaReportItems;

	public DFData(String fileSystem, double rawTotal, float used, String mountedOn) {
		this.fileSystem = fileSystem;
		this.rawTotal = rawTotal;
		this.total = formatBytes(rawTotal);
		this.used = used;
		// Used 72.5 gives available 27.5; both are percentages.
		this.available = 100 - used;
		this.mountedOn = mountedOn;
	}

	public static String formatBytes(double bytes) {
		String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
		int unit = 0;
		// Divides by 1024 until the value is under 1024 or the unit reaches PB. For example, 1536
		// gives "1.50 KB".
		while (bytes >= 1024 && unit < units.length - 1) {
			bytes = bytes / 1024;
			unit++;
		}
		// String.format without a locale uses the default one, so the decimal separator can differ
		// between hosts.
		return String.format("%.2f %s", bytes, units[unit]);
	}

	public void addRCAReportItem(Integer rcaReportItem) {
		// The list stays null until the first item is added, so getRcaReportItems returns null
		// when there are none.
		if (rcaReportItems == null) {
			rcaReportItems = new ArrayList<>();
		}
		rcaReportItems.add(rcaReportItem);
	}

	public String getFileSystem() {
		return fileSystem;
	}

	public String getTotal() {
		return total;
	}

	public double getRawTotal() {
		return rawTotal;
	}

	public float getUsed() {
		return used;
	}

	public float getAvailable() {
		return available;
	}

	public String getMountedOn() {
		return mountedOn;
	}

	public List<Integer> getRcaReportItems() {
		return rcaReportItems;
	}
}
