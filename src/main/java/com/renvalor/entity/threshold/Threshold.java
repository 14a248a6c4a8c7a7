/*
 * Resolves one alert limit for the signed-in user's team. Each constant pairs a default with the
 * YCThreshold getter for its column. value scans the team's rows and returns at once on an
 * app-specific match. Otherwise it keeps the last team-wide value, and it falls back to the
 * default when there is no team, no match, or an error.
 */
package com.renvalor.entity.threshold;

import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A team's device limits: the app's own row of yc_threshold, else the team-wide row (blank app
 * name), else the default of ycrash.util.Threshold.
 */
public enum Threshold {
	CPU_PERCENTAGE(com.renvalor.ycrash.util.Threshold.CPU_PERCENTAGE, YCThreshold::getCpuPercentageLimit),
	DISK_PERCENTAGE(com.renvalor.ycrash.util.Threshold.DISK_PERCENTAGE, YCThreshold::getDiskPercentageLimit),
	MEMORY_PERCENTAGE(com.renvalor.ycrash.util.Threshold.MEMORY_PERCENTAGE, YCThreshold::getMemoryPercentageLimit);

	private static final Logger s_logger = LogManager.getLogger(Threshold.class);

	private final float defaultValue;
	private final Function<YCThreshold, String> limit;

	Threshold(float defaultValue, Function<YCThreshold, String> limit) {
		this.defaultValue = defaultValue;
		this.limit = limit;
	}

	public Float value(HttpServletRequest request) {
		return value(null, request);
	}

	public Float value(String appName, HttpServletRequest request) {
		Float global = null;
		try {
			Org org = CloudUtil.getOrg(request);
			if (org == null) {
				// Without a team in the request there are no rows to read.
				return defaultValue;
			}
			for (YCThreshold row : new YCThresholdDAO().select(org.getOrgId())) {
				String value = limit.apply(row);
				// Rows where this limit is unset are skipped, so an app row without it falls
				// through to the team-wide value.
				if (!StringUtil.isValid(value)) {
					continue;
				}
				if (!StringUtil.isValid(row.getAppName())) {
					global = Float.parseFloat(value);
				} else if (row.getAppName().equalsIgnoreCase(appName)) {
					return Float.parseFloat(value);
				}
			}
		} catch (Exception e) {
			// A parse failure also lands here; a team-wide value found before it is still
			// returned.
			s_logger.error("Failed to read the threshold " + this + ": " + ExceptionUtil.getDetails(e));
		}
		return global != null ? global : defaultValue;
	}
}
