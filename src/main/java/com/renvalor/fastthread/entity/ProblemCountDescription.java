/*
 * Holds a problem's severity, pattern and counter, which are fixed when it is built, plus five
 * description texts that are set afterwards for different views. Each text stays null until its
 * setter is called.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.framework.entity.Severity;

/** One numbered problem found in a report, with the texts each view shows for it. */
public class ProblemCountDescription {
	private Severity severity;
	private Pattern pattern;
	private int counter;
	private String description;
	private String headerDescription;
	private String detailedDescription;
	private String apiDescription;
	/**
	 * This is a header text kept apart from headerDescription; its getter and setter keep the
	 * capitalised name.
	 */
	private String YCHeaderDescription;

	public ProblemCountDescription(Severity severity, Pattern pattern, Integer counter) {
		this.severity = severity;
		this.pattern = pattern;
		// A null counter becomes 0, so getCounter never unboxes a null.
		this.counter = counter == null ? 0 : counter;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public int getCounter() {
		return counter;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHeaderDescription() {
		return headerDescription;
	}

	public void setHeaderDescription(String headerDescription) {
		this.headerDescription = headerDescription;
	}

	public String getDetailedDescription() {
		return detailedDescription;
	}

	public void setDetailedDescription(String detailedDescription) {
		this.detailedDescription = detailedDescription;
	}

	public String getApiDescription() {
		return apiDescription;
	}

	public void setApiDescription(String apiDescription) {
		this.apiDescription = apiDescription;
	}

	public String getYCHeaderDescription() {
		return YCHeaderDescription;
	}

	public void setYCHeaderDescription(String YCHeaderDescription) {
		this.YCHeaderDescription = YCHeaderDescription;
	}
}
