package com.renvalor.util;

/**
 * How this installation is offered. The system property "AppOffering" (as AppOffering.OFFERING)
 * names the offering, e.g. -DAppOffering=enterprise; without it the offering is FREE.
 * An enterprise-hosted installation names its client in the system property "enterpriseHostClient".
 */
public enum AppOfferingEnum {
	FREE, TRIAL, ENTERPRISE, ENTERPRISE_HOSTED;

	public static final String OFFERING_PROPERTY = "AppOffering";
	public static final String ENTERPRISE_HOST_CLIENT_PROPERTY = "enterpriseHostClient";

	public static AppOfferingEnum current() {
		String offering = System.getProperty(OFFERING_PROPERTY);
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
		return System.getProperty(ENTERPRISE_HOST_CLIENT_PROPERTY);
	}
}
