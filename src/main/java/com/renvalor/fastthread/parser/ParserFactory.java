package com.renvalor.fastthread.parser;

import java.util.List;

/** Picks the line parser whose first-line format most of the file's lines follow. */
public class ParserFactory {

	public static FastThreadParser chooseRightParser(List<String> lines) {
		BaseFastThreadParser[] parsers = { new ThreadLineParser4(), new ThreadLineParser5JRockit(), new ThreadLineParser1(), new ThreadLineParser14ServiceNow() };
		int[] counts = new int[parsers.length];
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			for (int i = 0; i < parsers.length; i++) {
				if (parsers[i].isFirstLine(line)) {
					counts[i]++;
				}
			}
		}
		// ThreadLineParser1 (the classic HotSpot format) when no line fits any format
		int best = 2;
		for (int i = 0; i < parsers.length; i++) {
			if (counts[i] > counts[best]) {
				best = i;
			}
		}
		return parsers[best];
	}
}
