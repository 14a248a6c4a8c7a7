package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.WeblogicThreadState;

/** Groups WebLogic execute threads by the state in their name; empty for other servers. */
public class WeblogicThreadStatesAnalyzer extends SameKeyAnalyzer {
	@Override
	protected String key(FThread thread) {
		WeblogicThreadState state = WeblogicThreadState.fromThreadName(thread.getName());
		return state == null ? null : state.name();
	}
}
