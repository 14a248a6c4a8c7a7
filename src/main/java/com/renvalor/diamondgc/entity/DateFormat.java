package com.renvalor.diamondgc.entity;

/**
 * How a graph's time axis labels its values, as the chart script's format string.
 */
public enum DateFormat {
	HIDE_VALUES(" "), hh_mm_ss("HH:mm:ss");

	private String canvasJSFormat;

	DateFormat(String canvasJSFormat) {
		this.canvasJSFormat = canvasJSFormat;
	}

	public String getCanvasJSFormat() {
		return canvasJSFormat;
	}
}
