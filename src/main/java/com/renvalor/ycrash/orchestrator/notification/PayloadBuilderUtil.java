package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.StringUtil;

/**
 * Formats the incident notes' values for notification payloads.
 */
public class PayloadBuilderUtil {

	public static final String NOT_AVAILABLE = "n/a";

	public static String buildCPU(String cpu) {
		return StringUtil.isValid(cpu) ? cpu + "%" : NOT_AVAILABLE;
	}

	/**
	 * Memory is a percentage, except on Windows and Mac devices where it is the used bytes.
	 */
	public static String buildMemory(String memory, OSType osType) {
		if (!StringUtil.isValid(memory)) {
			return NOT_AVAILABLE;
		}
		if (osType == OSType.WINDOWS || osType == OSType.MAC) {
			return BytesFormatter.toStringInputInBytes((long) Double.parseDouble(memory));
		}
		return memory + "%";
	}

	public static String buildTags(String tags) {
		return StringUtil.isValid(tags) ? tags : "none";
	}
}
