/*
 * Puts a static ConcurrentHashMap in front of APIAccessDAO. A hit returns the kept record, and a
 * miss reads the database and keeps only a non-null result, so an unknown key is queried again on
 * every call. Entries are never removed or refreshed.
 */
package com.renvalor.framework.cache;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API access records by API key, read from the database once and then kept.
 */
public class CacheAPIAccess {

	private static final Logger s_logger = LogManager.getLogger(CacheAPIAccess.class);
	private static final Map<String, APIAccessData> s_apiAccessByKey = new ConcurrentHashMap<>();

	public static APIAccessData getAPIAccessByAPIKey(String apiKey) {
		if (!StringUtil.isValid(apiKey)) {
			return null;
		}
		APIAccessData apiAccessData = s_apiAccessByKey.get(apiKey);
		if (apiAccessData != null) {
			return apiAccessData;
		}
		try {
			apiAccessData = new APIAccessDAO().select(apiKey);
			if (apiAccessData != null) {
				s_apiAccessByKey.put(apiKey, apiAccessData);
			}
		} catch (Exception e) {
			// On a failed read null is returned, the same as for an unknown key.
			s_logger.error("Failed to read API access for the key: " + ExceptionUtil.getDetails(e));
		}
		return apiAccessData;
	}
}
