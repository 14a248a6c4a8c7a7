package com.renvalor.util;

import java.math.BigInteger;

public class MathUtil {

	/**
	 * "0x1f" or "1f" gives "31". Returns null for an invalid value.
	 */
	public static String convertHexToDecimal(String hex) {
		if (!StringUtil.isValid(hex)) {
			return null;
		}
		String value = hex.trim();
		if (value.startsWith("0x") || value.startsWith("0X")) {
			value = value.substring(2);
		}
		try {
			return new BigInteger(value, 16).toString();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * true when the text is made of digits only.
	 */
	public static boolean isNumeric(String text) {
		return StringUtil.isValid(text) && text.matches("\\d+");
	}
}
