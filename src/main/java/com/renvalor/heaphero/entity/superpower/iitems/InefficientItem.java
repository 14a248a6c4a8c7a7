/*
 * Carries one inefficient collections or arrays section of the paged report. It holds whether the
 * problem was found, the total and inefficient counts, and the wasted memory size and percentage
 * as text. It also holds a top histogram of inefficient types and the reference chains holding
 * them, each list with its own has-flag and count, plus fix advice. Values are stored exactly as
 * passed, and no setter checks that a flag or count matches its list.
 */
package com.renvalor.heaphero.entity.superpower.iitems;

import com.renvalor.heaphero.entity.ReferenceChain;
import java.util.List;

/**
 * An inefficient collections or arrays section of the paged heap dump report.
 */
public class InefficientItem {
	private boolean detected;
	/**
	 * Both counts arrive as formatted text; no ratio between them is computed here.
	 */
	private String totalCount;
	private String inefficientCount;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	private boolean hasTopInefficientHistogram;
	/**
	 * Set separately from topInefficeintHistogram, so it holds whatever count the caller reports.
	 */
	private int totalTopInefficientHistograms;
	private List<TopInefficientHistogram> topInefficeintHistogram;
	private boolean hasReferencesHistogram;
	/**
	 * Likewise set apart from whoIsHolding and from hasReferencesHistogram.
	 */
	private int totalWhoIsHoldingReferences;
	private List<ReferenceChain> whoIsHolding;
	private String howToFix;

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public void setInefficientCount(String inefficientCount) {
		this.inefficientCount = inefficientCount;
	}

	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public void setHasTopInefficientHistogram(boolean hasTopInefficientHistogram) {
		this.hasTopInefficientHistogram = hasTopInefficientHistogram;
	}

	public void setTotalTopInefficientHistograms(int totalTopInefficientHistograms) {
		this.totalTopInefficientHistograms = totalTopInefficientHistograms;
	}

	public void setTopInefficeintHistogram(List<TopInefficientHistogram> topInefficeintHistogram) {
		this.topInefficeintHistogram = topInefficeintHistogram;
	}

	public void setHasReferencesHistogram(boolean hasReferencesHistogram) {
		this.hasReferencesHistogram = hasReferencesHistogram;
	}

	public void setTotalWhoIsHoldingReferences(int totalWhoIsHoldingReferences) {
		this.totalWhoIsHoldingReferences = totalWhoIsHoldingReferences;
	}

	public void setWhoIsHolding(List<ReferenceChain> whoIsHolding) {
		this.whoIsHolding = whoIsHolding;
	}

	public void setHowToFix(String howToFix) {
		this.howToFix = howToFix;
	}
}
