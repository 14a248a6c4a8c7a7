package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

/** Groups threads by the method they run ("all roads led to Rome"). */
public class TopMethodsAnalyzer extends SameKeyAnalyzer {
	@Override
	protected String key(FThread thread) {
		return ThreadUtil.getCurrentMethodName(thread);
	}
}
