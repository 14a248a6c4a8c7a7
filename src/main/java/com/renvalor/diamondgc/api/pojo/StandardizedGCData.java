/*
 * Collects GC events, in the order addEvent is called, together with the web report link; the
 * event list starts empty and getGcEvents returns that same list.
 */
package com.renvalor.diamondgc.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class StandardizedGCData {
	private String webReport;
	private List<GCEvent> gcEvents = new ArrayList<>();

	public void addEvent(GCEvent gcEvent) {
		gcEvents.add(gcEvent);
	}

	public List<GCEvent> getGcEvents() {
		return gcEvents;
	}

	public String getWebReport() {
		return webReport;
	}

	public void setWebReport(String webReport) {
		this.webReport = webReport;
	}
}
