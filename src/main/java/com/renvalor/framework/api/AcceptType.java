package com.renvalor.framework.api;

import com.renvalor.util.StringUtil;

public enum AcceptType {

	JSON, XML, OBJECT;

	/**
	 * Takes a request parameter or an Accept header ("xml", "application/json", ...). Anything that
	 * names no type gives JSON, the API's default.
	 */
	public static AcceptType lineantValueOf(String acceptType) {
		if (!StringUtil.isValid(acceptType)) {
			return JSON;
		}
		String upper = acceptType.trim().toUpperCase();
		for (AcceptType type : values()) {
			if (upper.contains(type.name())) {
				return type;
			}
		}
		return JSON;
	}
}
