package com.renvalor.util;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Turns S3 on for a test with s3/storage.xml (the local s3rver that .ci/s3.sh starts), as if it
 * were the app's storage.xml, and off again as when src/main/resources has none.
 */
public class S3TestSupport {

	public static void useLocalS3() throws Exception {
		Properties properties = new Properties();
		try (InputStream in = S3TestSupport.class.getResourceAsStream("/s3/storage.xml")) {
			properties.loadFromXML(in);
		}
		StorageConfigurations.resetConfiguration();
		StorageConfigurations.s3properties = properties;
		Field configured = StorageConfigurations.class.getDeclaredField("isConfigured");
		configured.setAccessible(true);
		configured.set(null, Boolean.TRUE);
	}

	public static void unset() {
		StorageConfigurations.resetConfiguration();
		StorageConfigurations.isS3Configured();
	}
}
