/*
 * Holds the object headers section. It keeps whether header overhead was detected, and the header
 * size of one object and of all objects as text. It also keeps a list of TopObjectHeader rows with
 * its count, set apart from the list, and fix advice.
 */
package com.renvalor.heaphero.entity.superpower.objectheader;

import java.util.List;

/**
 * Object headers section of the paged heap dump report.
 */
public class ObjectHeader {
	private boolean detected;
	private String objectHeaderSize;
	private String allHeaderSize;
	private int totalTopObjectHeaders;
	private List<TopObjectHeader> topHeaderObject;
	private String howToFix;

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	public void setObjectHeaderSize(String objectHeaderSize) {
		this.objectHeaderSize = objectHeaderSize;
	}

	public void setAllHeaderSize(String allHeaderSize) {
		this.allHeaderSize = allHeaderSize;
	}

	public void setTotalTopObjectHeaders(int totalTopObjectHeaders) {
		this.totalTopObjectHeaders = totalTopObjectHeaders;
	}

	public void setTopHeaderObject(List<TopObjectHeader> topHeaderObject) {
		this.topHeaderObject = topHeaderObject;
	}

	public void setHowToFix(String howToFix) {
		this.howToFix = howToFix;
	}
}
