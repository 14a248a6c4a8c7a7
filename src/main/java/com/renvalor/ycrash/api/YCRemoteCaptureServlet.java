package com.renvalor.ycrash.api;

import com.renvalor.util.ExceptionUtil;
import com.websina.license.LicenseManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The remote capture endpoint's licence lookup, the one member the code calls.
 */
public class YCRemoteCaptureServlet {

	private static final Logger s_logger = LogManager.getLogger(YCRemoteCaptureServlet.class);

	public static final String LICENSEE = "licensee";

	/**
	 * The licensee of the installed licence, which names the default organisation unit; null
	 * without a valid licence.
	 */
	public static String getLicenseeName() {
		try {
			LicenseManager manager = LicenseManager.getInstance();
			return manager.isValid() ? manager.getFeature(LICENSEE) : null;
		} catch (Exception e) {
			s_logger.error("Failed to read the licensee: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
