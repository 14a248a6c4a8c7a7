/*
 * Carries one duplicates section of the paged report. It holds whether duplicates were found, the
 * total and unique counts, and the wasted memory size and percentage as text. It also holds three
 * lists, each with its own count: top duplicates, duplicate types, and the reference chains
 * holding them. Two of those lists also get a has-flag, and the section ends with fix advice.
 * Every value is stored as passed to its setter, and nothing here checks that a count or flag
 * agrees with its list.
 */
package com.renvalor.heaphero.entity.superpower.ditems;

import com.renvalor.heaphero.entity.ReferenceChain;
import java.util.List;

/**
 * A duplicate strings, objects or primitive arrays section of the paged heap dump report.
 */
public class DuplicateItem {
	private boolean detected;
	/**
	 * Counts and sizes are strings, so any number formatting happens before the setter is called.
	 */
	private String totalCount;
	private String uniqueCount;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	private boolean hasTopDuplicateHistogram;
	private int totalTopDuplicateHistograms;
	private List<TopDuplicateHistogram> topDuplicateHistogram;
	/**
	 * The duplicate types list has a count but no has-flag, unlike the other two lists.
	 */
	private int totalDuplicateTypes;
	private List<DuplicateTypeHistogram> duplicateTypeHistogram;
	/**
	 * Flag and count for whoIsHolding, set independently of that list.
	 */
	private boolean hasReferencesHistogram;
	private int totalWhoisHoldingReferences;
	private List<ReferenceChain> whoIsHolding;
	private String howToFix;

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public void setUniqueCount(String uniqueCount) {
		this.uniqueCount = uniqueCount;
	}

	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public void setHasTopDuplicateHistogram(boolean hasTopDuplicateHistogram) {
		this.hasTopDuplicateHistogram = hasTopDuplicateHistogram;
	}

	public void setTotalTopDuplicateHistograms(int totalTopDuplicateHistograms) {
		this.totalTopDuplicateHistograms = totalTopDuplicateHistograms;
	}

	public void setTopDuplicateHistogram(List<TopDuplicateHistogram> topDuplicateHistogram) {
		this.topDuplicateHistogram = topDuplicateHistogram;
	}

	public void setTotalDuplicateTypes(int totalDuplicateTypes) {
		this.totalDuplicateTypes = totalDuplicateTypes;
	}

	public void setDuplicateTypeHistogram(List<DuplicateTypeHistogram> duplicateTypeHistogram) {
		this.duplicateTypeHistogram = duplicateTypeHistogram;
	}

	public void setHasReferencesHistogram(boolean hasReferencesHistogram) {
		this.hasReferencesHistogram = hasReferencesHistogram;
	}

	public void setTotalWhoisHoldingReferences(int totalWhoisHoldingReferences) {
		this.totalWhoisHoldingReferences = totalWhoisHoldingReferences;
	}

	public void setWhoIsHolding(List<ReferenceChain> whoIsHolding) {
		this.whoIsHolding = whoIsHolding;
	}

	public void setHowToFix(String howToFix) {
		this.howToFix = howToFix;
	}
}
