package com.renvalor.fastthread.parser;

import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.parser.TopParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an upload that holds thread dumps and, optionally, "top -H" output beside them. Lines from a
 * "top - " header up to the next dump header are top output; the rest goes to the thread dump parser.
 */
public class ThreadDumpParserOrchestrator {

	public ThreadDumps parse(List<String> lines, String fileName) {
		List<String> dumpLines = new ArrayList<>(lines.size());
		List<String> topLines = new ArrayList<>();
		boolean inTop = false;
		for (String line : lines) {
			if (line != null && line.startsWith("top - ")) {
				inTop = true;
			} else if (NewThreadDumpParser.isNewThreadDumpStart(line) || NewThreadDumpParser.parseDate(line) != null) {
				inTop = false;
			}
			(inTop ? topLines : dumpLines).add(line);
		}
		List<ThreadDump> threadDumps = new FastThreadParserOrchestrator().parse(dumpLines, fileName);
		List<TopData> topDatas = topLines.isEmpty() ? null : TopParser.parse(topLines);
		return new ThreadDumps(threadDumps, topDatas);
	}
}
