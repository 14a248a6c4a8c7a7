/*
 * Splits raw thread-dump text into one or more ThreadDump objects and names them after the source
 * file. Lines come from one peeking iterator that is shared by the line parser, the new-dump
 * detector and the heap-stats parser, so each may consume lines past the current one. Parsing
 * starts with an empty placeholder dump. Each detected dump header swaps in a new dump, and empty
 * dumps are dropped from the output.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.api.NoLineBreaksValidator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadParserOrchestrator {
	private static final Logger s_logger = LogManager.getLogger(FastThreadParserOrchestrator.class);

	public List<ThreadDump> parse(List<String> originalRawlines, String fileName) {
		List<ThreadDump> threadDumps = new ArrayList<>();
		ThreadDump threadDump = new ThreadDump();
		// This check sits before the try block, so its exception reaches the caller instead of
		// being logged like later failures.
		if (NoLineBreaksValidator.isNoLineBreaks(originalRawlines)) {
			s_logger.error("Either log file you are sending is not valid" +
				 " OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
			throw new IllegalStateException("Either log file you are sending is not valid" +
					" OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
		}

		try {
			threadDumps.add(threadDump);

			FastThreadParser lineParser = ParserFactory.chooseRightParser(originalRawlines);
			s_logger.info(lineParser + " is choosen");

			PeekingIterator<String> iterator = Iterators.peekingIterator(originalRawlines.iterator());
			String currentLine = null;
			
			while (iterator.hasNext()) {
				currentLine = iterator.next();
				if (!StringUtil.isValid(currentLine)) {
					continue;
				}

				// A non-null return means currentLine opened a new dump. If the current dump has
				// no content, it is removed and replaced instead of being kept.
				ThreadDump newThreadDump = new NewThreadDumpParser().parse(currentLine, iterator);
				if (newThreadDump != null) {
					if (threadDump == null || !threadDump.hasAnyContent()) {
						//Last threaddump don't have any content, so remove the last content,
						//and put the new threaddump there.
						threadDumps.remove(threadDumps.size() - 1);
					}
					threadDumps.add(newThreadDump);
					threadDump = newThreadDump;
					// Advances past the title line so it is never fed to the line parser.
					currentLine = iterator.next();  //skip the thread dump title line
				}

				// A failure on one line is logged, and the loop continues with the next line.
				try {
					lineParser.parse(currentLine, iterator, threadDump);

					// Tested on the same line after the line parser has run; the heap parser then
					// reads the following lines from the shared iterator.
					if (HeapStatsParser.isHeapStatsStart (currentLine)) {
						JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iterator);
						threadDump.setHeapStats(heapStats);
					}
				} catch (Exception e) {
					s_logger.error("Failed to parse: " + currentLine + ", " + ExceptionUtil.getDetails(e));
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to handle the error: " + ExceptionUtil.getDetails(e));

		} finally{
			// This runs after success or failure, so an empty trailing dump is dropped either way.
			// If the only dump is empty, an empty list is returned.
			if (threadDump == null || !threadDump.hasAnyContent()) {
				//Last threaddump don't have any content, so remove it.
				threadDumps.remove(threadDumps.size() - 1);
			}
			setThreadDumpsName(threadDumps, fileName);
		}
		return threadDumps;
	}


	/**
	 * A single dump keeps the plain file name. Several dumps get a 1-based suffix: with "dump.txt"
	 * and three dumps, the names are "dump.txt-1", "dump.txt-2" and "dump.txt-3".
	 */
	public void setThreadDumpsName(List<ThreadDump> threadDumps, String fileName) {
		try {
			if (threadDumps == null || threadDumps.size() == 0) {
				return;
			}

			if (threadDumps.size() == 1) {
				threadDumps.get(0).setFileName(fileName);
				return;
			}

			for (int counter = 0; counter < threadDumps.size(); counter ++) {
				threadDumps.get(counter).setFileName(fileName + "-" + (counter + 1));
			}

		} catch (Exception e) {
			s_logger.error("Failed to set thread dump names: " + fileName + " - " + ExceptionUtil.getDetails(e));
		}

	}
}
