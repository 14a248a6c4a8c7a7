/*
 * Answers whether an API key is listed, using properties read once when the class initialises.
 */
package com.renvalor.framework.acl;

import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.util.Properties;

/**
 * API keys listed in acl.xml on the classpath.
 */
public class ACLFileStorage {
	private static Properties acl = readFromFile();

	public static boolean isAuthorized(String apiKey) {
		// If loading gave null, every key is refused.
		if (!StringUtil.isValid(apiKey) || acl == null) {
			return Boolean.FALSE;
		}
		// A key counts when it is present as a property name, whatever its value.
		return acl.get(apiKey) != null;
	}

	private static Properties readFromFile() {
		return FileUtil.loadACLProperties();
	}

	public static boolean fileExist() {
		return FileUtil.fileExistsInClasspath(FileUtil.ACL_PROPERTIES_LOCATION);
	}
}
