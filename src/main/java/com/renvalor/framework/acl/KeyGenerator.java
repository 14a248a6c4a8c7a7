package com.renvalor.framework.acl;

import java.util.UUID;

public class KeyGenerator {

	/**
	 * A new random API key.
	 */
	public static String generateKey() {
		return UUID.randomUUID().toString();
	}
}
