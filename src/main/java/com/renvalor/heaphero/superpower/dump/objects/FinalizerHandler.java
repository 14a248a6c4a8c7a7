package com.renvalor.heaphero.superpower.dump.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the objects waiting for finalization: the referents of the java.lang.ref.Finalizer
 * objects that are still queued (their "next" link is not the Finalizer itself).
 */
public class FinalizerHandler {
	private final JClass finalizerClass;

	public FinalizerHandler(JClass finalizerClass) {
		this.finalizerClass = finalizerClass;
	}

	public List<JObject> getUnfinalizedObjects(Heap heap) {
		List<JObject> result = new ArrayList<>();
		int referentIdx = finalizerClass.getLastDefinedFieldIdxForNameAsOption("referent").orElse(-1);
		int nextIdx = finalizerClass.getLastDefinedFieldIdxForNameAsOption("next").orElse(-1);
		if (referentIdx < 0) {
			return result;
		}
		for (int i = 0; i < heap.numObjects(); i++) {
			JObject finalizer = heap.getObjectForObjTableIdx(i);
			if (finalizer.getClazz() != finalizerClass || (nextIdx >= 0 && finalizer.readField(nextIdx) == finalizer.id)) {
				continue;
			}
			JObject referent = heap.getJObject(finalizer.readField(referentIdx));
			if (referent != null) {
				result.add(referent);
			}
		}
		return result;
	}
}
