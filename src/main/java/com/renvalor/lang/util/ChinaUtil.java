package com.renvalor.lang.util;

import java.util.Locale;

public class ChinaUtil {

	/**
	 * true when the server runs with a Chinese default locale.
	 */
	public static boolean isChinese() {
		return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}
}
