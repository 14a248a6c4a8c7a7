/*
 * Holds the boxed numbers section of the built-in report: a detected flag, summary figures as
 * preformatted text, a histogram of top boxed numbers, the reference chains holding them and the
 * fix advice. Each part has its own setter and no getter here.
 */
package com.renvalor.heaphero.entity.superpower.boxednumber;

import com.renvalor.heaphero.entity.ReferenceChain;
import java.util.List;

/**
 * Boxed numbers section of the paged heap dump report.
 */
public class BoxedNumber {
	private boolean detected;
	/**
	 * Counts and sizes arrive as text, so no arithmetic is done on them here.
	 */
	private String totalCount;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	/**
	 * The flag, the count and the list are set independently; nothing here keeps hasTopHistogram
	 * in step with whether the list is empty.
	 */
	private boolean hasTopHistogram;
	private int totalTopBoxedNumbers;
	private List<TopBoxedNumberHistogram> topBoxedNumberHistogram;
	/**
	 * The same holds for the holder chains: the flag, totalWhoIsHoldingReferences and whoIsHolding
	 * are separate values.
	 */
	private boolean hasReferencesHistogram;
	private int totalWhoIsHoldingReferences;
	private List<ReferenceChain> whoIsHolding;
	private String howToFix;

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public void setHasTopHistogram(boolean hasTopHistogram) {
		this.hasTopHistogram = hasTopHistogram;
	}

	public void setTotalTopBoxedNumbers(int totalTopBoxedNumbers) {
		this.totalTopBoxedNumbers = totalTopBoxedNumbers;
	}

	public void setTopBoxedNumberHistogram(List<TopBoxedNumberHistogram> topBoxedNumberHistogram) {
		this.topBoxedNumberHistogram = topBoxedNumberHistogram;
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
