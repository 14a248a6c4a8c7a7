package com.renvalor.fastthread.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Starts each stack at the thread's entry point and goes up to the method it runs (caller tree). */
public class CallTreeBuilderTopDown extends CallTreeBuilder {
	@Override
	protected List<String> orderedFrames(List<String> framesTopFirst) {
		List<String> reversed = new ArrayList<>(framesTopFirst);
		Collections.reverse(reversed);
		return reversed;
	}
}
