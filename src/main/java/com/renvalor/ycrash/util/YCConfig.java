package com.renvalor.ycrash.util;

import com.renvalor.util.FileUtil;

import java.util.Properties;

/**
 * Settings of the incident receiver, from yc-config.xml on the classpath.
 */
public class YCConfig {

	public static final String TO_EMAIL = "toEmail";

	public static String getToEmail() {
		Properties properties = FileUtil.loadYCProperties();
		return properties != null ? properties.getProperty(TO_EMAIL) : null;
	}
}
