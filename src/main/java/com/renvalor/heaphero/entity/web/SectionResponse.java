package com.renvalor.heaphero.entity.web;

/**
 * One problem section of a report (duplicates, inefficient containers, boxed numbers).
 */
public class SectionResponse {
	public boolean isDetected;
	public boolean isHistogram;
	public boolean isReferencesHistogram;
	public String totalCount;
	public String uniqueCount;
	public String inefficientCount;
	public String overhead;
	public String histogram;
	public String typeHistogram;
	public String referencesHistogram;
}
