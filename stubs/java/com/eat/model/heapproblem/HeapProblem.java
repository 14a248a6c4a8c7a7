/* STAND-IN for the external heap analysis engine ("com.eat", not served by any registry): only the members the project calls. */
package com.eat.model.heapproblem;

import java.util.ArrayList;
import java.util.List;

public class HeapProblem {
	private final List<Problem> leakProblems = new ArrayList<>();

	public List<Problem> getLeakProblems() {
		return leakProblems;
	}
}
