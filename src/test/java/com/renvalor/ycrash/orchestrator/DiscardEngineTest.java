/*
 * Checks that a discard rule hides any problem text containing its pattern, even when the text is
 * wrapped in HTML tags or qualified by a package name. A list still counts as displayable while at
 * least one entry is unmatched.
 */
package com.renvalor.ycrash.orchestrator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.entity.DiscardRule;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiscardEngineTest {

	@Test
	void discardRuleHidesMatchingProblem() {
		List<DiscardRule> rules = List.of(new DiscardRule("OutOfMemoryError"));
		assertFalse(DiscardEngine.canDisplayError("<b>OutOfMemoryError</b> in thread main", rules));
		assertTrue(DiscardEngine.canDisplayAtleastOneError(List.of("<b>OutOfMemoryError</b>", "Long GC pause"), rules));
		assertFalse(DiscardEngine.canDisplayAtleastOneError(List.of("java.lang.OutOfMemoryError"), rules));
	}
}
