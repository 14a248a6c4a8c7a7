/*
 * Loads captured command outputs from the test classpath as lists of lines for the ycrash tests.
 */
package com.renvalor.ycrash;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

public class YCrashTestSupport {

	/** Lines of a captured command output under src/test/resources/ycrash. */
	public static List<String> lines(String name) {
		// Reads the resource as UTF-8; a missing resource or a read error surfaces as
		// IllegalStateException.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				YCrashTestSupport.class.getResourceAsStream("/ycrash/" + name), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.toList());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
