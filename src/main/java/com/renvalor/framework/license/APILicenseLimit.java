package com.renvalor.framework.license;

import javax.servlet.http.HttpServletRequest;

/**
 * Licence limit for API requests. API calls hold no user session, so a concurrent-user licence
 * does not count them; a node-locked licence still takes them only from this host.
 */
public class APILicenseLimit {

	public static boolean accept(HttpServletRequest request) throws IllegalAccessException {
		if (UserLicenseLimit.getUserLicenseType() == UserLicenseLimit.NODE_LOCKED) {
			return NodeLockedLicense.accept(request);
		}
		return Boolean.TRUE;
	}
}
