package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;

/** Reads one thread, starting at its first line, into the dump. */
public interface FastThreadParser {
	void parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump);
}
