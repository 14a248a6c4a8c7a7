package com.renvalor.diamondgc.reporter;

/**
 * A size as written in a log: the number and its unit, e.g. "512.5M" is 512.5 and mb.
 */
public class ValueBytes {
	private float value;
	private BytesFormatter.Format format;

	public ValueBytes(float value, BytesFormatter.Format format) {
		this.value = value;
		this.format = format;
	}

	/**
	 * Drops the unit suffix (suffixLength characters) and reads the rest as the number.
	 */
	public static ValueBytes buildValueBytes(String text, int suffixLength, BytesFormatter.Format format) {
		return new ValueBytes(Float.parseFloat(text.substring(0, text.length() - suffixLength).trim()), format);
	}

	public float getValue() {
		return value;
	}

	public BytesFormatter.Format getFormat() {
		return format;
	}
}
