/* STAND-IN for the external heap analysis engine ("com.eat", not served by any registry): only the members the project calls. */
package com.eat.api;

import org.eclipse.mat.snapshot.ISnapshot;

/** Opens a heap dump as a snapshot; this stand-in's snapshot holds nothing. */
public class EATApplication {
	public ISnapshot getSnapshot(String heapDumpPath, boolean keepUnreachableObjects) {
		return new ISnapshot() {
		};
	}

	public void disposeSnapshot(ISnapshot snapshot) {
	}
}
