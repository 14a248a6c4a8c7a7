package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.StringUtil;

/**
 * A subclass tells a thread's first line and reads it; this class then reads the lines under it:
 * the "java.lang.Thread.State:" line, the "at ..." frames and the lock lines ("- locked",
 * "- waiting to lock", "- waiting on", "- parking to wait for", and the entries of "Locked ownable
 * synchronizers:"), until a line that is not indented (the next thread, dump, heap summary, deadlock
 * report) or a line the subclass aborts on. Ids and state a subclass left unset are taken from the
 * first line's "tid=" and "nid=" tokens and the text after "nid=", as jstack prints them.
 */
public abstract class BaseFastThreadParser implements FastThreadParser {
	public static final String THREAD_STATE = "java.lang.Thread.State:";
	public static final String AT = "at ";

	protected abstract boolean isFirstLine(String currentLine);

	protected abstract FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator);

	protected boolean abortProcessingThread(String currentLine) {
		return false;
	}

	@Override
	public void parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
		if (!StringUtil.isValid(currentLine) || !isFirstLine(currentLine)) {
			return;
		}
		FThread thread = parseFirstLine(currentLine, iterator);
		if (thread == null) {
			return;
		}
		threadDump.getThreads().add(thread);
		if (thread.getNativeId() == null && ParserUtil.readValue(currentLine, "nid") != null) {
			thread.setNativeId(ParserUtil.readValue(currentLine, "nid"));
			if (ParserUtil.readValue(currentLine, "tid") != null) {
				thread.setThreadId(ParserUtil.readValue(currentLine, "tid"));
			}
		}
		while (iterator.hasNext()) {
			String line = iterator.peek();
			if (isEndOfThread(line)) {
				break;
			}
			iterator.next();
			parseLine(line.trim(), thread);
		}
		if (thread.getState() == null && ParserUtil.readValue(currentLine, "nid") != null) {
			String afterNid = ParserUtil.plough(currentLine, "nid=");
			int space = afterNid.indexOf(' ');
			thread.setState(space == -1 ? null : ThreadState.fromString(ParserUtil.ploughFromStart(afterNid.substring(space + 1), "[")));
		}
	}

	private boolean isEndOfThread(String line) {
		if (line == null || isFirstLine(line) || abortProcessingThread(line)) {
			return true;
		}
		String trimmed = line.trim();
		return !trimmed.isEmpty() && !Character.isWhitespace(line.charAt(0)) && !trimmed.startsWith(AT) && !trimmed.startsWith("- ")
				&& !trimmed.startsWith(THREAD_STATE);
	}

	private void parseLine(String line, FThread thread) {
		if (line.startsWith(THREAD_STATE)) {
			thread.setState(ThreadState.fromString(line.substring(THREAD_STATE.length()).trim()));
		} else if (line.startsWith(AT)) {
			thread.addStackTraceLine(line);
		} else if (line.startsWith("- <")) {
			// an entry of "Locked ownable synchronizers:"
			thread.addheldLock(parseLock(line));
		} else if (line.startsWith("- ") && !line.equals("- None")) {
			thread.addStackTraceLine(line);
			Lock lock = parseLock(line);
			if (lock == null) {
				return;
			}
			if (line.startsWith("- waiting to lock") || line.startsWith("- waiting on") || line.startsWith("- parking to wait for")
					|| line.startsWith("- waiting to re-lock")) {
				thread.addWaitingLock(lock);
			} else if (!line.startsWith("- eliminated")) {
				thread.addheldLock(lock);
			}
		}
	}

	/** "- locked <0x00000000fc0dd7f0> (a java.lang.Object)" gives the lock 0x00000000fc0dd7f0. */
	public static Lock parseLock(String line) {
		int start = line.indexOf('<');
		int end = line.indexOf('>', start + 1);
		if (start == -1 || end == -1) {
			return null;
		}
		return new Lock(line.substring(start + 1, end), line.substring(start).trim());
	}
}
