/*
 * Supplies a new CallTreeBuilderBottomUp, so the merged tree starts at each stack's running
 * method.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.analyzer.CallTreeBuilderBottomUp;

public class GlobalCallTreeBuilderBottomUp extends GlobalCallTreeBuilder {
	@Override
	protected CallTreeBuilder builder() {
		return new CallTreeBuilderBottomUp();
	}
}
