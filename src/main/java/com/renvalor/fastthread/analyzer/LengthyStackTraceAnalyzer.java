package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.StackSize;

/** Groups threads by stack depth band (StackSize); threads without frames are left out. */
public class LengthyStackTraceAnalyzer extends SameKeyAnalyzer {
	@Override
	protected String key(FThread thread) {
		return thread.getStackTrace() == null ? null : StackSize.of(thread.getStackTrace().getStackLines().size()).toString();
	}
}
