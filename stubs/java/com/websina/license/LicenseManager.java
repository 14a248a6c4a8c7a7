/*
 * Stand-in for the licence library, which no package registry serves.
 * It cannot verify any licence, so it refuses: a 'license.lic' file in -DuploadDir is
 * only seen to be there, never accepted, no feature is granted and no day is left.
 */
package com.websina.license;

import java.io.File;

public class LicenseManager {

	private static final LicenseManager s_instance = new LicenseManager();

	public static LicenseManager getInstance() {
		return s_instance;
	}

	public boolean isLicenseFileFound() {
		String uploadDir = System.getProperty("uploadDir");
		return uploadDir != null && new File(uploadDir, "license.lic").isFile();
	}

	public boolean isValid() {
		return false;
	}

	public String getFeature(String name) {
		return null;
	}

	public int daysLeft() {
		return 0;
	}
}
