package com.renvalor.util;

import java.lang.reflect.Field;

/**
 * S3 in tests: on with the app's storage.xml (the local s3rver that .ci/s3.sh starts), or off as when
 * src/main/resources has none.
 */
public class S3TestSupport {

	public static void useLocalS3() throws Exception {
		StorageConfigurations.resetConfiguration();
		if (!StorageConfigurations.isS3Configured()) {
			throw new IllegalStateException("storage.xml sets no S3 keys");
		}
	}

	/** As if storage.xml were unset, until unset() loads it again. */
	public static void off() throws Exception {
		StorageConfigurations.resetConfiguration();
		Field configured = StorageConfigurations.class.getDeclaredField("isConfigured");
		configured.setAccessible(true);
		configured.set(null, Boolean.FALSE);
	}

	public static void unset() {
		StorageConfigurations.resetConfiguration();
		StorageConfigurations.isS3Configured();
	}
}
