/* STAND-IN for the external heap analysis engine ("com.eat", not served by any registry): only the members the project calls. */
package com.eat.api;

import com.eat.model.common.Response;
import com.eat.model.heapproblem.HeapProblem;
import com.eat.model.leaksuspect.LeakSuspect;
import com.eat.util.entity.PaginationRequest;

import org.eclipse.mat.snapshot.ISnapshot;

public interface HDAnalyzer {
	Response<HeapProblem> getProblems(ISnapshot snapshot, long threshold);

	Response<?> getDuplicateClasses(ISnapshot snapshot, PaginationRequest request);

	Response<LeakSuspect> getLeakSuspect(ISnapshot snapshot, long threshold);
}
