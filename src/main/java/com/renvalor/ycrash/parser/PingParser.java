package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.PingData;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses ping output: the "time=0.045 ms" of each reply (Linux, Mac; Windows writes "time<1ms"
 * for less than a millisecond, read as 1).
 */
public class PingParser {

	private static final Pattern TIME = Pattern.compile("time[=<]([\\d.]+)\\s*ms");

	public static PingData parse(List<String> lines) {
		PingData data = new PingData();
		for (String line : lines) {
			Matcher matcher = TIME.matcher(line);
			if (matcher.find()) {
				data.getTimes().add(Float.valueOf(matcher.group(1)));
			}
		}
		return data;
	}
}
