package com.renvalor.util;

/**
 * Deleting whole tables or users' rows is allowed only in test mode.
 */
public class DBDeleteUtil {

	public static void canDelete() {
		if (!TContext.isTest()) {
			throw new IllegalStateException("Deleting is not allowed");
		}
	}
}
