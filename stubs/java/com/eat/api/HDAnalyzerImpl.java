/* STAND-IN for the external heap analysis engine ("com.eat", not served by any registry): only the members the project calls. */
package com.eat.api;

import com.eat.model.common.Response;
import com.eat.model.duplicateclass.ClassItem;
import com.eat.model.heapproblem.HeapProblem;
import com.eat.model.leaksuspect.LeakSuspect;
import com.eat.util.entity.PaginationRequest;

import java.util.List;

import org.eclipse.mat.snapshot.ISnapshot;

/** Finds nothing: no problems, no duplicate classes, an empty leak suspect report. */
public class HDAnalyzerImpl implements HDAnalyzer {
	public Response<HeapProblem> getProblems(ISnapshot snapshot, long threshold) {
		return new Response<>(true, new HeapProblem(), null);
	}

	public Response<?> getDuplicateClasses(ISnapshot snapshot, PaginationRequest request) {
		return new Response<ClassItem>(true, null, List.of());
	}

	public Response<LeakSuspect> getLeakSuspect(ISnapshot snapshot, long threshold) {
		return new Response<>(true, new LeakSuspect(), null);
	}
}
