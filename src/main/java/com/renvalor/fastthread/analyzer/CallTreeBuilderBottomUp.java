package com.renvalor.fastthread.analyzer;

import java.util.List;

/** Starts each stack at the method the thread runs and goes down to its callers. */
public class CallTreeBuilderBottomUp extends CallTreeBuilder {
	@Override
	protected List<String> orderedFrames(List<String> framesTopFirst) {
		return framesTopFirst;
	}
}
