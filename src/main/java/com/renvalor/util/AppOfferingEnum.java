package com.renvalor.util;

import com.websina.license.LicenseManager;

/**
 * How this installation is offered: the licence's "AppOffering" feature (AppOffering.OFFERING)
 * names the offering; without one the offering is FREE. An enterprise-hosted licence names its
 * client in the feature "enterpriseHostClient".
 */
public enum AppOfferingEnum {
	FREE, TRIAL, ENTERPRISE, ENTERPRISE_HOSTED;

	public static final String OFFERING_FEATURE = "AppOffering";
	public static final String ENTERPRISE_HOST_CLIENT_FEATURE = "enterpriseHostClient";

	public static AppOfferingEnum current() {
		String offering = LicenseManager.getInstance().getFeature(OFFERING_FEATURE);
		if (StringUtil.isValid(offering)) {
			for (AppOfferingEnum value : values()) {
				if (value.name().equalsIgnoreCase(offering.trim().replace('-', '_'))) {
					return value;
				}
			}
		}
		return FREE;
	}

	public static boolean isFree() {
		return current() == FREE;
	}

	public static boolean isTrial() {
		return current() == TRIAL;
	}

	public static boolean isEnterprise() {
		return current() == ENTERPRISE;
	}

	public static boolean isEnterpriseHosted() {
		return current() == ENTERPRISE_HOSTED;
	}

	public static String getEnterpriseHostClient() {
		return LicenseManager.getInstance().getFeature(ENTERPRISE_HOST_CLIENT_FEATURE);
	}
}
