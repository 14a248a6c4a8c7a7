package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;

/** Looks at one thread dump for one pattern. */
public interface FastThreadAnalyzer {
	Object analyze(ThreadDump threadDump);
}
