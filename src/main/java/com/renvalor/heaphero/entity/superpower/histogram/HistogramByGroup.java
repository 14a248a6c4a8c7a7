/*
 * Holds four groupings of the class histogram as lists of HistogramData: by class, by class
 * loader, by package and by superclass. Each list is stored as passed to its setter, so the
 * groupings are filled independently and any may stay null.
 */
package com.renvalor.heaphero.entity.superpower.histogram;

import com.eat.model.histogram.HistogramData;
import java.util.List;

/**
 * The class histogram, grouped four ways.
 */
public class HistogramByGroup {
	private List<HistogramData> groupByClass;
	private List<HistogramData> groupByClassloader;
	private List<HistogramData> groupByPackage;
	private List<HistogramData> groupBySuperClass;

	public void setGroupByClass(List<HistogramData> groupByClass) {
		this.groupByClass = groupByClass;
	}

	public void setGroupByClassloader(List<HistogramData> groupByClassloader) {
		this.groupByClassloader = groupByClassloader;
	}

	public void setGroupByPackage(List<HistogramData> groupByPackage) {
		this.groupByPackage = groupByPackage;
	}

	public void setGroupBySuperClass(List<HistogramData> groupBySuperClass) {
		this.groupBySuperClass = groupBySuperClass;
	}
}
