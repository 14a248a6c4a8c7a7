package com.renvalor.diamondgc.reporter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Number and time formatting shared by the GC reports. Times given to prettyTime are in
 * milliseconds.
 */
public class DataFormatter {

	/**
	 * part as a percentage of whole; -1 when either is missing or whole is 0.
	 */
	public static float percentage(Long part, Long whole) {
		if (part == null || whole == null || whole == 0) {
			return -1;
		}
		return part * 100f / whole;
	}

	public static float decimalFormat(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return (float) value;
		}
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).floatValue();
	}

	public static float decimalFormat(double value) {
		return decimalFormat(value, 2);
	}

	public static String decimalFormatAsString(float value) {
		return new DecimalFormat("0.###").format(value);
	}

	/**
	 * 350 gives "350 ms", 2500 gives "2.5 sec", 150000 gives "2.5 min", 9000000 gives "2.5 hrs".
	 */
	public static String prettyTime(float ms) {
		DecimalFormat format = new DecimalFormat("0.##");
		if (ms < 1000) {
			return format.format(ms) + " ms";
		}
		if (ms < 60 * 1000) {
			return format.format(ms / 1000) + " sec";
		}
		if (ms < 60 * 60 * 1000) {
			return format.format(ms / (60 * 1000)) + " min";
		}
		return format.format(ms / (60 * 60 * 1000)) + " hrs";
	}
}
