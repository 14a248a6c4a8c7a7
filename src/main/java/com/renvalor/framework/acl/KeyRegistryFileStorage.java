/*
 * Answers whether an API key is registered, using properties loaded from
 * FileUtil.loadKeyRegistryProperties once at class initialisation and reloaded only by reset. A
 * key passes when it maps to any value; fileExist only checks the classpath for key-registry.xml.
 */
package com.renvalor.framework.acl;

import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.util.Properties;

public class KeyRegistryFileStorage {
    private static Properties keyRegistry = readFromFile();

    public static boolean isAuthorized(String apiKey) {
        if(!StringUtil.isValid(apiKey)) {
            return Boolean.FALSE;
        }

        Object value = keyRegistry.get(apiKey);
        return value != null;

    }

    private static Properties readFromFile() {
        return FileUtil.loadKeyRegistryProperties();
    }

    public static boolean fileExist() {
        return FileUtil.fileExistsInClasspath("key-registry.xml");
    }

    public static void reset() {
        keyRegistry = readFromFile();
    }
}
