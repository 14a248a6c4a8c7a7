package com.renvalor.ycrash.parser;

import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.ycrash.entity.KernelData;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses "sysctl -a" output ("name = value" lines) into the parameters of each group.
 */
public class KernelParser {

	/**
	 * The group of a parameter is the first part of its name ("vm.swappiness" is VM).
	 */
	public enum KernelParameterType {
		ABI, CRYPTO, DEBUG, DEV, FS, KERNEL, NET, SUNRPC, USER, VM, OTHERS;

		public static KernelParameterType fromName(String name) {
			String group = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
			for (KernelParameterType type : values()) {
				if (type.name().equalsIgnoreCase(group)) {
					return type;
				}
			}
			return OTHERS;
		}
	}

	public static KernelData parse(List<String> lines) {
		KernelData data = new KernelData();
		for (String line : lines) {
			int index = line.indexOf('=');
			if (index <= 0) {
				continue;
			}
			String name = line.substring(0, index).trim();
			data.getParameters().computeIfAbsent(KernelParameterType.fromName(name), type -> new ArrayList<>())
					.add(new Pair<>(name, line.substring(index + 1).trim()));
		}
		return data;
	}
}
