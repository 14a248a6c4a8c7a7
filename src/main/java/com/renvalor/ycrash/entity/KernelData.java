package com.renvalor.ycrash.entity;

import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.ycrash.parser.KernelParser.KernelParameterType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The kernel parameters of a device (name and value) by group.
 */
public class KernelData {

	private Map<KernelParameterType, List<Pair<String, String>>> parameters = new EnumMap<>(KernelParameterType.class);

	public Map<KernelParameterType, List<Pair<String, String>>> getParameters() {
		return parameters;
	}
}
