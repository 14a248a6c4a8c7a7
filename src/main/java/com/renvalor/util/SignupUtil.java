package com.renvalor.util;

import com.renvalor.common.servlet.SignupServletInternal;

import java.util.Arrays;
import java.util.List;

/**
 * E-mail checks of the cloud account forms.
 */
public class SignupUtil {

	/** Free mail providers, as in the review entities' ignored domains. */
	private static final List<String> FREE_EMAIL_DOMAINS = Arrays.asList("gmail", "yahoo", "hotmail", "me", "icloud");

	public static boolean validateEmail(String email) {
		return SignupServletInternal.validateEmail(email);
	}

	/**
	 * False when the domain's first label is a free mail provider (gmail.com, yahoo.co.in, ...).
	 */
	public static boolean isCorporateEmailId(String email) {
		String domain = email.substring(email.indexOf('@') + 1).toLowerCase();
		int dot = domain.indexOf('.');
		return !FREE_EMAIL_DOMAINS.contains(dot == -1 ? domain : domain.substring(0, dot));
	}
}
