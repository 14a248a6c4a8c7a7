/*
 * Supplies a new CallTreeBuilderTopDown, so the merged tree starts at each thread's entry point.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.analyzer.CallTreeBuilderTopDown;

public class GlobalCallTreeBuilderTopDown extends GlobalCallTreeBuilder {
	@Override
	protected CallTreeBuilder builder() {
		return new CallTreeBuilderTopDown();
	}
}
