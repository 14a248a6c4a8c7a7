package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;

/** Groups threads into daemon ("true") and non-daemon ("false") ones. */
public class ThreadDaemonAnalyzer extends SameKeyAnalyzer {
	@Override
	protected String key(FThread thread) {
		return thread.isDaemon() == null ? null : String.valueOf(thread.isDaemon());
	}
}
