package com.renvalor.framework.cache;

import javax.servlet.http.HttpServletRequest;

/**
 * A team's m3 alert switches. No team setting (yc_threshold, app settings) stores the device
 * generic error switch, so it is off.
 */
public class CacheYCThreshold {

	public static Boolean isDeviceGenericErrorEnabled(HttpServletRequest request) {
		return Boolean.FALSE;
	}
}
