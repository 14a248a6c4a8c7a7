package com.renvalor.ycrash.entity.vmstat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The samples of a vmstat run: the column names (r, b, swpd, free, ... us, sy, id, wa, st), one
 * row of values per sample and, with vmstat -t, each sample's time.
 */
public class VMStatData {

	private List<String> columns = new ArrayList<>();
	private List<long[]> rows = new ArrayList<>();
	private List<Calendar> timestamps;

	public List<String> getColumns() {
		return columns;
	}

	public List<long[]> getRows() {
		return rows;
	}

	public List<Calendar> getTimestamps() {
		return timestamps;
	}

	public void addTimestamp(Calendar timestamp) {
		if (timestamps == null) {
			timestamps = new ArrayList<>();
		}
		timestamps.add(timestamp);
	}
}
