package com.renvalor.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Test hooks. Tests put values here; in a normal run the context stays empty, so every check is
 * false and every value null.
 */
public class TContext {

	public static final String IS_TEST = "isTest";
	public static final String IS_USAGE_COUNT = "isUsageCount";
	public static final String IS_NETWORK_ERROR = "isNetworkError";
	public static final String IS_SLEEP = "isSleep";
	public static final String TEST_COUPON = "testCoupon";
	public static final String TEST_DISCOUNT = "testDiscount";
	public static final String DATE = "date";
	public static final String STORAGE_PATH = "storagePath";

	private static final Map<String, Object> s_context = Collections.synchronizedMap(new HashMap<String, Object>());

	public static Map<String, Object> getTContext() {
		return s_context;
	}

	public static boolean isTest() {
		return Boolean.TRUE.equals(s_context.get(IS_TEST));
	}

	public static boolean isUsageCount() {
		return Boolean.TRUE.equals(s_context.get(IS_USAGE_COUNT));
	}

	public static boolean isNetworkError() {
		return Boolean.TRUE.equals(s_context.get(IS_NETWORK_ERROR));
	}

	public static boolean isSleep() {
		return Boolean.TRUE.equals(s_context.get(IS_SLEEP));
	}

	public static String getTestCoupon() {
		return (String) s_context.get(TEST_COUPON);
	}

	public static String getTestDiscount() {
		return (String) s_context.get(TEST_DISCOUNT);
	}

	/**
	 * Date used in test mode, in the form "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDate() {
		return (String) s_context.get(DATE);
	}

	public static String storagePath() {
		return (String) s_context.get(STORAGE_PATH);
	}
}
