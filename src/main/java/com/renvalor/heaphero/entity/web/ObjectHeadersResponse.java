package com.renvalor.heaphero.entity.web;

/**
 * Object header overhead section of a report.
 */
public class ObjectHeadersResponse {
	public boolean isObjectHeadersDetected;
	public String ObjectHeaderSize;
	public String allHeaderSize;
	public String objectHeadersHistogram;
}
